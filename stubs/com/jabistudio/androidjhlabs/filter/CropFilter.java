/*
 * Stand-in for androidjhlabs' CropFilter (the Android port of the JH Labs filters, which no registry
 * serves): the callers only construct it, so it is the real com.jhlabs.image.CropFilter
 * (com.jhlabs:filters).
 */
package com.jabistudio.androidjhlabs.filter;

public class CropFilter extends com.jhlabs.image.CropFilter {
}
