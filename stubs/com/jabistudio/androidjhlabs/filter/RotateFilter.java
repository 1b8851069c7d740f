/*
 * Stand-in for androidjhlabs' RotateFilter (the Android port of the JH Labs filters, which no registry
 * serves). The real com.jhlabs.image.RotateFilter (com.jhlabs:filters) does the filtering; this adds the
 * int[] pixel form the callers use. The rotated image keeps the source's size, as the callers write it
 * back into a bitmap of that size.
 */
package com.jabistudio.androidjhlabs.filter;

public class RotateFilter extends com.jhlabs.image.RotateFilter {

    public RotateFilter() {
        super(0f, false);
    }

    public int[] filter(int[] src, int width, int height) {
        return IntPixels.filter(this, src, width, height);
    }
}
