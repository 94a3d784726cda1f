package com.garvano.ramadan;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. It sets the screen's layout, makes R.id.toolbar the action bar and
 * reports the toolbar colors once they are known. The other methods are hooks for the screens.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    /** Sets the screen's layout; called first in onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        if (this.isToolbarEnabled()) {
            Toolbar toolbar = this.findViewById(R.id.toolbar);
            if (toolbar != null) {
                this.setSupportActionBar(toolbar);
                this.getSupportActionBar().setDisplayHomeAsUpEnabled(this.isParentReachable());
            }
        }
    }

    /**
     * The colors are reported after the subclass's onCreate, so views it inflates there (e.g. from
     * a ViewStub) exist. The background is the theme's colorPrimary, -1 when the theme has none;
     * the foreground -1 leaves it to the theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (this.isToolbarEnabled()) {
            int color = ThemeUtils.getThemeColor(this, R.attr.colorPrimary);
            this.onToolbarSwatchReady(color != 0 ? color : -1, -1);
        }
    }

    protected void setToolbarTitle(int titleId) {
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setTitle(titleId);
        } else {
            this.setTitle(titleId);
        }
    }

    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    /** Screens add their own items before calling this; true shows the menu. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return true;
    }

    /** Called when a deferred ad may be loaded; the ads are left to AdHelper. */
    public void onDelayedAdLoad() {
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(this.getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return this.getClass().getSimpleName();
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /** Class names (relative to the package) of the screens this one may return to. */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    public static class NavigationHelper {
        /**
         * A parent is reachable when the screen's parent list names a screen other than itself.
         * The style name ("material") does not change the answer.
         */
        public boolean isReachable(Activity activity, String style) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }

            String self = activity.getClass().getName();
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                if (!self.equals(activity.getPackageName() + "." + name)) {
                    return true;
                }
            }

            return false;
        }
    }
}
