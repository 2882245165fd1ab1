package com.belnovo.songs.ikhits;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Facts about the device's screen.
 */
public final class DisplayUtils {

    /**
     * Not instantiated
     */
    private DisplayUtils() {
    }

    /**
     * Returns whether the screen's smallest width is that of a tablet, 600dp or more
     */
    public static boolean isTablet(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * Returns the screen's width in pixels as the device is held upright, its
     * shorter side, so that it stays the same when the device turns
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
