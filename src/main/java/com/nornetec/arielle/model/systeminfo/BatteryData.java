/*
 * Mutable bean holding one battery reading, filled through setters. Fields start at false, 0 and
 * null.
 */
package com.nornetec.arielle.model.systeminfo;

/**
 * Battery state; temperature in tenths of a degree Celsius, level in percent.
 */
public class BatteryData {
  private boolean present;
  private int level;
  private int temperature;
  private int voltage;
  private int scale;
  private String health;
  private String status;

  public boolean isPresent() {
    return present;
  }

  public void setPresent(boolean present) {
    this.present = present;
  }

  public int getLevel() {
    return level;
  }

  public void setLevel(int level) {
    this.level = level;
  }

  public int getTemperature() {
    return temperature;
  }

  public void setTemperature(int temperature) {
    this.temperature = temperature;
  }

  public int getVoltage() {
    return voltage;
  }

  public void setVoltage(int voltage) {
    this.voltage = voltage;
  }

  public int getScale() {
    return scale;
  }

  public void setScale(int scale) {
    this.scale = scale;
  }

  public String getHealth() {
    return health;
  }

  public void setHealth(String health) {
    this.health = health;
  }

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  @Override
  public String toString() {
    // Prints only level and temperature. Dividing by 10.0 yields a double, so a level of 80 with
    // temperature 365 prints "level 80%, temperature 36.5".
    return "level " + level + "%, temperature " + temperature / 10.0;
  }
}
