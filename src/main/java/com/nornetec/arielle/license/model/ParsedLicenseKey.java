/*
 * Immutable value that pairs a product with the licence type it grants, the key string and its
 * hashed form. Jackson builds it through the annotated constructor, and equals and hashCode cover
 * all four fields.
 */
package com.nornetec.arielle.license.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.types.Product;

import java.util.Objects;

/**
 * A key that passed its checksum, with what it grants; without a key it is BASIC.
 */
public class ParsedLicenseKey {
  /**
   * Shared keyless instance: product UNKNOWN, type BASIC, and an empty key and hash.
   */
  public static final ParsedLicenseKey EMPTY_LICENSE_KEY = new ParsedLicenseKey(Product.UNKNOWN);

  private final Product product;
  private final LicenseType licenseType;
  private final String key;
  private final String hashedKey;

  public ParsedLicenseKey(Product product) {
    // Empty strings keep getKey and getHashedKey non-null for keyless instances.
    this(product, LicenseType.BASIC, "", "");
  }

  @JsonCreator
  public ParsedLicenseKey(@JsonProperty("product") Product product,
      @JsonProperty("licenseType") LicenseType licenseType, @JsonProperty("key") String key,
      @JsonProperty("hashedKey") String hashedKey) {
    this.product = product;
    this.licenseType = licenseType;
    this.key = key;
    this.hashedKey = hashedKey;
  }

  public Product getProduct() {
    return product;
  }

  public LicenseType getLicenseType() {
    return licenseType;
  }

  public String getKey() {
    return key;
  }

  public String getHashedKey() {
    return hashedKey;
  }

  @JsonIgnore
  public boolean isRegistedLicense() {
    return licenseType != LicenseType.BASIC;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof ParsedLicenseKey)) {
      return false;
    }
    ParsedLicenseKey that = (ParsedLicenseKey) o;
    // The enum fields compare by identity, and the strings through Objects.equals, so a null key
    // matches only a null key.
    return product == that.product && licenseType == that.licenseType
        && Objects.equals(key, that.key) && Objects.equals(hashedKey, that.hashedKey);
  }

  @Override
  public int hashCode() {
    return Objects.hash(product, licenseType, key, hashedKey);
  }

  @Override
  public String toString() {
    // Prints the product and type but leaves out the key and its hash.
    return "ParsedLicenseKey [product=" + product + ", licenseType=" + licenseType + "]";
  }
}
