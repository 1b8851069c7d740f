/*
 * Stand-in for androidjhlabs' AndroidUtils (the Android port of the JH Labs filters, which no registry
 * serves): the Bitmap to ARGB int[] conversion the callers use.
 */
package com.jabistudio.androidjhlabs.filter.util;

import android.graphics.Bitmap;

public final class AndroidUtils {

    private AndroidUtils() {
    }

    /** The bitmap's pixels as ARGB ints, row by row. */
    public static int[] bitmapToIntArray(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        return pixels;
    }
}
