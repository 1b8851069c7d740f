/*
 * Switches an action bar between two layouts according to the current screen orientation.
 */
package com.nornetec.booga.util;

import android.app.ActionBar;
import android.app.Activity;
import android.content.res.Configuration;

public class MenuUtil {

    public static void updateActionBarLayout(Activity activity, ActionBar actionBar, int logoId) {

        int orientation = activity.getResources().getConfiguration().orientation;

        // Portrait uses list navigation with home and logo shown, and landscape uses tabs with
        // both hidden; any other orientation leaves these settings as they were.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {

            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayUseLogoEnabled(true);

        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {

            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayUseLogoEnabled(false);

        }
        // A logo id of 0 keeps the current logo; the title is hidden in every orientation.
        if (!(logoId == 0)) {
            actionBar.setLogo(logoId);
        }

        actionBar.setDisplayShowTitleEnabled(false);
    }

}
