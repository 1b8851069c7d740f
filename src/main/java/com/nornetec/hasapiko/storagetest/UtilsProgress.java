package com.nornetec.hasapiko.storagetest;

import android.content.res.Resources;

public class UtilsProgress {

	/**
	 * Converts a value in dp to pixels, rounded by adding 0.5.
	 */
    public static float dp2px(Resources resources, float dp) {
        final float scale = resources.getDisplayMetrics().density;
        // For example, 10 dp at density 1.33 gives 13.8, which truncates to 13 when cast to int.
        return dp * scale + 0.5f;
    }

    /**
     * This method converts scale pixels to device specific pixels.
     * 
     * @param resources Resources to get device specific display metrics
     * @param sp A value in sp (scale pixels) unit. Which we need to convert into pixels
     * @return A float value to represent px equivalent to sp depending on device density
     */
    public static float sp2px(Resources resources, float sp){
        final float scale = resources.getDisplayMetrics().scaledDensity;
        // scaledDensity includes the user's font-size setting, so the result changes with it.
        return sp * scale;
    }

}
