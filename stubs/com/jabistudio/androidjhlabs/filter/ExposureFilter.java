/*
 * Stand-in for androidjhlabs' ExposureFilter (the Android port of the JH Labs filters, which no registry
 * serves). The real com.jhlabs.image.ExposureFilter (com.jhlabs:filters) does the filtering; this adds the
 * int[] pixel form the callers use.
 */
package com.jabistudio.androidjhlabs.filter;

public class ExposureFilter extends com.jhlabs.image.ExposureFilter {

    public int[] filter(int[] src, int width, int height) {
        return IntPixels.filter(this, src, width, height);
    }
}
