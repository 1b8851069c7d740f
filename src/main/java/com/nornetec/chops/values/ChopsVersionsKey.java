/*
 * Key of a product's versions manifest. It holds only the product, so each product has exactly one
 * such key.
 */
package com.nornetec.chops.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.chops.types.ChopsManifestKeyType;

/**
 * Key of the manifest listing every version of a product.
 */
public final class ChopsVersionsKey implements ChopsManifestKey {

    private final Product product;

    @JsonCreator
    public ChopsVersionsKey(@JsonProperty("product") Product product) {
        this.product = product;
    }

    public Product getProduct() {
        return product;
    }

    @Override
    public ChopsManifestKeyType getType() {
        // The fetcher passes this type to JsonService, which then reads the body as a versions
        // manifest.
        return ChopsManifestKeyType.VERSIONS;
    }

    @Override
    public boolean equals(Object o) {
        // Equal when both keys hold the same product reference; hashCode also uses only the
        // product.
        return o instanceof ChopsVersionsKey && product == ((ChopsVersionsKey) o).product;
    }

    @Override
    public int hashCode() {
        return product.hashCode();
    }

    @Override
    public String toString() {
        return product + " versions";
    }
}
