package com.nornetec.arielle.model.systeminfo;

/**
 * What powers the device. Declared from least to most external power; a higher constant wins as
 * the maximum detected type.
 */
public enum PowerSourceType {
  UNKNOWN, BATTERY, USB, AC, WIRELESS;

  /**
   * From BatteryManager's EXTRA_PLUGGED value: 0 battery, 1 AC, 2 USB, 4 wireless.
   */
  public static PowerSourceType fromAndroidPluggedId(int plugged) {
    switch (plugged) {
      case 0:
        return BATTERY;
      case 1:
        return AC;
      case 2:
        return USB;
      case 4:
        return WIRELESS;
      default:
        return UNKNOWN;
    }
  }

  public boolean isPlugged() {
    return this == AC || this == USB || this == WIRELESS;
  }
}
