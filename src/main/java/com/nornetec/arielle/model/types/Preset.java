package com.nornetec.arielle.model.types;

/**
 * A preset of a benchmark test. The short name is what pages and launchers pass around.
 */
public enum Preset {
  UNKNOWN("Unknown", "unknown"),
  DEFAULT("Default", "default"),
  CUSTOM("Custom", "custom"),
  PERFORMANCE("Performance", "performance"),
  EXTREME("Extreme", "extreme"),
  ULTRA("Ultra", "ultra"),
  UNLIMITED("Unlimited", "unlimited"),
  ACCELERATED("Accelerated", "accelerated"),
  CONVENTIONAL("Conventional", "conventional"),
  ES_30("OpenGL ES 3.0", "es30"),
  ES_31("OpenGL ES 3.1", "es31"),
  ES_30_UNLIMITED("OpenGL ES 3.0 Unlimited", "es30unlimited"),
  ES_31_UNLIMITED("OpenGL ES 3.1 Unlimited", "es31unlimited"),
  ES_30_HDR_UNLIMITED("OpenGL ES 3.0 HDR Unlimited", "es30hdrunlimited"),
  ES_31_HDR_UNLIMITED("OpenGL ES 3.1 HDR Unlimited", "es31hdrunlimited"),
  DX_11("DirectX 11", "dx11"),
  DX_11_UNLIMITED("DirectX 11 Unlimited", "dx11unlimited");

  private final String name;
  private final String shortName;

  Preset(String name, String shortName) {
    this.name = name;
    this.shortName = shortName;
  }

  public String getName() {
    return name;
  }

  public String getShortName() {
    return shortName;
  }

  public boolean isCustom() {
    return this == CUSTOM;
  }

  /**
   * The name where it tells something about the test, "" for UNKNOWN and DEFAULT.
   */
  public String getSensibleNameOrEmpty() {
    return this == UNKNOWN || this == DEFAULT ? "" : name;
  }

  /**
   * UNKNOWN when no preset has this short name.
   */
  public static Preset getPresetByShortName(String shortName) {
    for (Preset preset : values()) {
      if (preset.shortName.equalsIgnoreCase(shortName)) {
        return preset;
      }
    }
    return UNKNOWN;
  }
}
