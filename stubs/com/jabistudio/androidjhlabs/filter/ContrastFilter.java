/*
 * Stand-in for androidjhlabs' ContrastFilter (the Android port of the JH Labs filters, which no registry
 * serves). The real com.jhlabs.image.ContrastFilter (com.jhlabs:filters) does the filtering; this adds the
 * int[] pixel form the callers use.
 */
package com.jabistudio.androidjhlabs.filter;

public class ContrastFilter extends com.jhlabs.image.ContrastFilter {

    public int[] filter(int[] src, int width, int height) {
        return IntPixels.filter(this, src, width, height);
    }
}
