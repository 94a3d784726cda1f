package com.garvano.ramadan;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stands in for the ad service: it shows no ads. The ad slot is hidden so the screen keeps no
 * empty space for it.
 */
public class AdHelper {
    public static void showContentAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void reset() {
    }
}
