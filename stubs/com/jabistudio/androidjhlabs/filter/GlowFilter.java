/*
 * Stand-in for androidjhlabs' GlowFilter (the Android port of the JH Labs filters, which no registry
 * serves). The real com.jhlabs.image.GlowFilter (com.jhlabs:filters) does the filtering; this adds the
 * int[] pixel form the callers use.
 */
package com.jabistudio.androidjhlabs.filter;

public class GlowFilter extends com.jhlabs.image.GlowFilter {

    public int[] filter(int[] src, int width, int height) {
        return IntPixels.filter(this, src, width, height);
    }
}
