/*
 * Part of the stand-in for androidjhlabs (com.jabistudio.androidjhlabs.filter), the Android port of the
 * JH Labs filters, which no registry serves. The filtering itself is done by the real JH Labs filters
 * (com.jhlabs:filters); this moves the Android ARGB int[] pixels the callers pass in and out of them.
 */
package com.jabistudio.androidjhlabs.filter;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

final class IntPixels {

    private IntPixels() {
    }

    /** Runs op over width x height ARGB pixels and returns width x height ARGB pixels. */
    static int[] filter(BufferedImageOp op, int[] src, int width, int height) {
        BufferedImage in = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        in.setRGB(0, 0, width, height, src, 0, width);
        BufferedImage out = op.filter(in, new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB));
        return out.getRGB(0, 0, width, height, null, 0, width);
    }
}
