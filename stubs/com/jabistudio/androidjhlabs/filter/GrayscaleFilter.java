/*
 * Stand-in for androidjhlabs' GrayscaleFilter (the Android port of the JH Labs filters, which no
 * registry serves). The real com.jhlabs.image.GrayscaleFilter (com.jhlabs:filters) does the filtering:
 * the callers use its per-pixel filterRGB(x, y, rgb).
 */
package com.jabistudio.androidjhlabs.filter;

public class GrayscaleFilter extends com.jhlabs.image.GrayscaleFilter {
}
