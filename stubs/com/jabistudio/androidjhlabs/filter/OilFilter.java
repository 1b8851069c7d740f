/*
 * Stand-in for androidjhlabs' OilFilter (the Android port of the JH Labs filters, which no registry
 * serves). The real com.jhlabs.image.OilFilter (com.jhlabs:filters) does the filtering; this adds the
 * int[] pixel form the callers use.
 */
package com.jabistudio.androidjhlabs.filter;

public class OilFilter extends com.jhlabs.image.OilFilter {

    public int[] filter(int[] src, int width, int height) {
        return IntPixels.filter(this, src, width, height);
    }
}
