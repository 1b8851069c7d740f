package com.nornetec.arielle.model.types;

/**
 * Products whose results and tests the model knows. The short name names the product's
 * /productdb/&lt;short&gt;/ folder.
 */
public enum Product {
  UNKNOWN("Unknown", "unknown"),
  DM("3DMark", "3dm"),
  DM_ANDROID("3DMark Android", "3dma"),
  DM_ANDROID_SLING_SHOT("3DMark Sling Shot", "3dmass"),
  PCMARK_8("PCMark 8", "pcm8"),
  PCM_ANDROID("PCMark for Android", "pcma"),
  TEST("Test", "test");

  private final String name;
  private final String shortName;

  Product(String name, String shortName) {
    this.name = name;
    this.shortName = shortName;
  }

  public String getName() {
    return name;
  }

  public String getShortName() {
    return shortName;
  }

  /**
   * UNKNOWN when no product has this short name.
   */
  public static Product parseShortName(String shortName) {
    for (Product product : values()) {
      if (product.shortName.equalsIgnoreCase(shortName)) {
        return product;
      }
    }
    return UNKNOWN;
  }
}
