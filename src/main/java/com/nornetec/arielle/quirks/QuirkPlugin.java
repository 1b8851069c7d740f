package com.nornetec.arielle.quirks;

import com.nornetec.arielle.model.types.Product;

import org.w3c.dom.Document;

/**
 * Rewrites a result document of an older format in place, before it is deserialized.
 */
public interface QuirkPlugin {

    void handleQuirk(Document document, Product product);
}
