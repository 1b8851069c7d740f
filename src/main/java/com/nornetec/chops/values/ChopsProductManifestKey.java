/*
 * Key of one product version, ordered by product, then version, so all versions of a product sit
 * together in a sorted map. minVersion and maxVersion give the bounds of that run of keys, such as
 * for subMap(key.minVersion(), key.maxVersion()).
 */
package com.nornetec.chops.values;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.Version;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.chops.types.ChopsManifestKeyType;

/**
 * One version of a product; ordered by product, then version.
 */
public final class ChopsProductManifestKey implements ChopsManifestKey, Comparable<ChopsProductManifestKey> {

    /**
     * Shared key for an unknown product, with a default Version.
     */
    public static final ChopsProductManifestKey UNKNOWN = new ChopsProductManifestKey(Product.UNKNOWN, new Version());

    private final Product product;
    private final Version version;

    @JsonCreator
    public ChopsProductManifestKey(@JsonProperty("product") Product product, @JsonProperty("version") Version version) {
        this.product = product;
        this.version = version;
    }

    public Product getProduct() {
        return product;
    }

    public Version getVersion() {
        return version;
    }

    /**
     * Lowest key of this product (inclusive bound).
     */
    public ChopsProductManifestKey minVersion() {
        // Uses the default Version as the lower bound of this product's range.
        return new ChopsProductManifestKey(product, new Version());
    }

    /**
     * Bound above every version of this product (exclusive bound).
     */
    public ChopsProductManifestKey maxVersion() {
        // The single component Integer.MAX_VALUE is meant to sort above every real version of the
        // product; the bound itself is not included.
        return new ChopsProductManifestKey(product, new Version(new int[]{Integer.MAX_VALUE}));
    }

    @Override
    public ChopsManifestKeyType getType() {
        return ChopsManifestKeyType.PRODUCT;
    }

    @Override
    public int compareTo(ChopsProductManifestKey o) {
        // The product is compared first, so the version decides order only within one product.
        int c = product.compareTo(o.product);
        return c != 0 ? c : version.compareTo(o.version);
    }

    @Override
    public boolean equals(Object o) {
        // Defined through compareTo, which keeps equality consistent with the ordering used in
        // sorted maps.
        return o instanceof ChopsProductManifestKey && compareTo((ChopsProductManifestKey) o) == 0;
    }

    @Override
    public int hashCode() {
        return product.hashCode() * 31 + version.hashCode();
    }

    @Override
    public String toString() {
        return product + "@" + version;
    }
}
