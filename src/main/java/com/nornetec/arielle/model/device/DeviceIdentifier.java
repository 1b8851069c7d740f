/*
 * Immutable device build identity that Jackson reads through its creator; the three strings are
 * stored unchecked and exposed only through getters.
 */
package com.nornetec.arielle.model.device;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What tells one device build from another (board, hardware, build fingerprint).
 */
public class DeviceIdentifier {
  private final String board;
  private final String hardware;
  private final String fingerprint;

  /**
   * Each property name matches its getter, so Jackson writes the same names it reads.
   */
  @JsonCreator
  public DeviceIdentifier(@JsonProperty("board") String board, @JsonProperty("hardware") String hardware,
      @JsonProperty("fingerprint") String fingerprint) {
    this.board = board;
    this.hardware = hardware;
    this.fingerprint = fingerprint;
  }

  public String getBoard() {
    return board;
  }

  public String getHardware() {
    return hardware;
  }

  public String getFingerprint() {
    return fingerprint;
  }
}
