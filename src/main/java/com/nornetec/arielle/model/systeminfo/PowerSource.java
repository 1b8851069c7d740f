package com.nornetec.arielle.model.systeminfo;

/**
 * The current power source and the most external one seen since the last reset.
 */
public class PowerSource {
  private PowerSourceType type = PowerSourceType.UNKNOWN;
  private PowerSourceType maxDetectedType = PowerSourceType.UNKNOWN;

  public PowerSourceType getType() {
    return type;
  }

  public void setType(PowerSourceType type) {
    this.type = type;
  }

  public PowerSourceType getMaxDetectedType() {
    return maxDetectedType;
  }

  /**
   * Keeps the higher of the current maximum and the given type.
   */
  public void setMaxDetectedType(PowerSourceType detected) {
    if (detected != null && detected.compareTo(maxDetectedType) > 0) {
      maxDetectedType = detected;
    }
  }

  public void resetMaxDetectedType() {
    maxDetectedType = type;
  }

  @Override
  public String toString() {
    return type + " (max " + maxDetectedType + ")";
  }
}
