/*
 * Parses, compares and prints dotted version numbers. The String constructor doubles as the JSON
 * creator and getVersionString as the JSON value, so a version round-trips as its text. Missing
 * parts read as 0 in the getters, in comparison and in printing.
 */
package com.nornetec.arielle.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * A dotted version number such as "2.0.3". The no-arg instance has no parts and is not valid.
 */
public final class Version implements Comparable<Version> {

  public enum Bitness {
    UNKNOWN, BIT32, BIT64
  }

  /**
   * Digit groups joined by single dots, checked after trimming: "2.0.3" matches, while "2.", ".2"
   * and "v2" do not.
   */
  private static final Pattern VERSION_PATTERN = Pattern.compile("\\d+(\\.\\d+)*");

  private final int[] parts;

  public Version() {
    this.parts = new int[0];
  }

  @JsonCreator
  public Version(String version) {
    if (!isValid(version)) {
      throw new IllegalArgumentException("Invalid version: " + version);
    }
    String[] split = version.trim().split("\\.");
    parts = new int[split.length];
    for (int i = 0; i < split.length; i++) {
      // The pattern allows any number of digits, so a part beyond the int range throws
      // NumberFormatException here.
      parts[i] = Integer.parseInt(split[i]);
    }
  }

  public Version(int[] parts) {
    // Cloned so that later changes to the caller's array cannot alter this version.
    this.parts = parts.clone();
  }

  public Version(int major, int minor) {
    this(new int[]{major, minor});
  }

  public static boolean isValid(String version) {
    return version != null && VERSION_PATTERN.matcher(version.trim()).matches();
  }

  public boolean isValid() {
    return parts.length > 0;
  }

  public int getMajor() {
    return getPart(0);
  }

  public int getMinor() {
    return getPart(1);
  }

  private int getPart(int index) {
    return index < parts.length ? parts[index] : 0;
  }

  @JsonValue
  public String getVersionString() {
    return getVersionString(parts.length);
  }

  /**
   * The first partCount parts; missing parts are written as 0.
   */
  public String getVersionString(int partCount) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < partCount; i++) {
      if (i > 0) {
        sb.append('.');
      }
      sb.append(getPart(i));
    }
    return sb.toString();
  }

  public boolean isGreaterThan(Version other) {
    return compareTo(other) > 0;
  }

  public boolean isGreaterThanOrEquals(Version other) {
    return compareTo(other) >= 0;
  }

  @Override
  public int compareTo(Version o) {
    // Walks the longer length and reads missing parts as 0. So "2" and "2.0" compare as 0, while
    // equals below compares whole arrays and tells them apart.
    for (int i = 0; i < Math.max(parts.length, o.parts.length); i++) {
      int c = Integer.compare(getPart(i), o.getPart(i));
      if (c != 0) {
        return c;
      }
    }
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof Version && Arrays.equals(parts, ((Version) o).parts);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(parts);
  }

  @Override
  public String toString() {
    return getVersionString();
  }
}
