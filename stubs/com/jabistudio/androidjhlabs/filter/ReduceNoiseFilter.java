/*
 * Stand-in for androidjhlabs' ReduceNoiseFilter (the Android port of the JH Labs filters, which no registry
 * serves). The real com.jhlabs.image.ReduceNoiseFilter (com.jhlabs:filters) does the filtering; this adds the
 * int[] pixel form the callers use.
 */
package com.jabistudio.androidjhlabs.filter;

public class ReduceNoiseFilter extends com.jhlabs.image.ReduceNoiseFilter {

    public int[] filter(int[] src, int width, int height) {
        return IntPixels.filter(this, src, width, height);
    }
}
