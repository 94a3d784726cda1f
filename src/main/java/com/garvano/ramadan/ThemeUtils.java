package com.garvano.ramadan;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/** Reads colors and resource ids from a context's theme. */
public class ThemeUtils {
    /** The color of attr, 0 when the theme lacks it. */
    public static int getThemeColor(Context context, int attr) {
        return getColor(context, attr, 0);
    }

    /** The resource id attr refers to (e.g. a style), 0 when the theme lacks it. */
    public static int getResourceId(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int id = values.getResourceId(0, 0);
        values.recycle();
        return id;
    }

    public static int getTextColor(Context context) {
        return getColor(context, android.R.attr.textColorPrimary, 0);
    }

    public static int getSecondaryTextColor(Context context, int fallback) {
        return getColor(context, android.R.attr.textColorSecondary, fallback);
    }

    public static Context getThemedContext(Context context, int themeId) {
        return new ContextThemeWrapper(context, themeId);
    }

    private static int getColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, fallback);
        values.recycle();
        return color;
    }
}
