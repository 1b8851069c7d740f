/*
 * Pairs a product with a version to form a value key. Equality and hash combine both fields, so
 * two keys built separately for the same product and version find the same map entry. isValid
 * rejects the UNKNOWN product and a missing or invalid version.
 */
package com.nornetec.arielle.model.types;

import com.nornetec.arielle.model.Version;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * A product at one version; selects a version folder of the product database.
 */
public final class ProductVersionKey {
  private final Product product;
  private final Version version;

  public ProductVersionKey(Product product, Version version) {
    this.product = product;
    this.version = version;
  }

  public Product getProduct() {
    return product;
  }

  public Version getVersion() {
    return version;
  }

  public boolean isValid() {
    // The && stops at a null version before version.isValid() is reached, so a key without a
    // version returns false instead of throwing.
    return product != Product.UNKNOWN && version != null && version.isValid();
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ProductVersionKey)) {
      return false;
    }
    ProductVersionKey other = (ProductVersionKey) o;
    return product == other.product && Objects.equal(version, other.version);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(product, version);
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("product", product).add("version", version).toString();
  }
}
