package com.nornetec.arielle.resultpackage;

import com.nornetec.arielle.model.types.Product;

/**
 * What every view of a result package has: its product, where it came from, and caches to drop.
 */
public interface BaseResultPackage {

    public Product getProduct();

    public String getSourceId();

    public void evictCaches();
}
