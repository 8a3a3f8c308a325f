/*
 * Reports whether a display's pixel height exceeds 500, reading metrics from an Activity's default
 * display or otherwise from the context's resources.
 */
package com.ralvedex.maha;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class DisplayUtils {

    /**
     * Only height is compared, whatever the width: a height of 800 pixels returns true and 480
     * returns false.
     */
    public static boolean isLargeScreen(Context c) {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        if(c != null) {
            if(c instanceof Activity) {
                ((Activity) c).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
            } else {
                Resources resources = c.getResources();
                displayMetrics = new DisplayMetrics();
                if(resources != null) {
                    // Replaces the empty metrics object only when resources are available.
                    displayMetrics = resources.getDisplayMetrics();
                }
            }
        }

        // Without a context or metrics the screen is treated as large
        return c != null && displayMetrics != null ? (displayMetrics.heightPixels > 500) : true;
    }

}
