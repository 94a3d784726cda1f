package com.garvano.ramadan;

import android.content.Context;

/**
 * Titles of the screens listed in activity_000_classes. Each screen's title is the string named
 * after its class, e.g. "Audio525168_activity_title".
 */
public class ActivityNames {
    public static String getTitle(Context context, int index) {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length) {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        }

        int titleId = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
        return titleId != 0 ? context.getString(titleId) : classNames[index];
    }
}
