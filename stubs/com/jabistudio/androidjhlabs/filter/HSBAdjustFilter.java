/*
 * Stand-in for androidjhlabs' HSBAdjustFilter (the Android port of the JH Labs filters, which no registry
 * serves). The real com.jhlabs.image.HSBAdjustFilter (com.jhlabs:filters) does the filtering; this adds the
 * int[] pixel form the callers use.
 */
package com.jabistudio.androidjhlabs.filter;

public class HSBAdjustFilter extends com.jhlabs.image.HSBAdjustFilter {

    public int[] filter(int[] src, int width, int height) {
        return IntPixels.filter(this, src, width, height);
    }
}
