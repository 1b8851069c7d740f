/*
 * Stand-in for androidjhlabs' GammaFilter (the Android port of the JH Labs filters, which no registry
 * serves). The real com.jhlabs.image.GammaFilter (com.jhlabs:filters) does the filtering; this adds the
 * int[] pixel form the callers use.
 */
package com.jabistudio.androidjhlabs.filter;

public class GammaFilter extends com.jhlabs.image.GammaFilter {

    public int[] filter(int[] src, int width, int height) {
        return IntPixels.filter(this, src, width, height);
    }
}
