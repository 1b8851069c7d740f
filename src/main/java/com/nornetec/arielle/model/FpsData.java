package com.nornetec.arielle.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One frame rate sample a native workload reports: the player time, the rate, and whether it was
 * logged by the benchmark's own (BDP) logger.
 */
public class FpsData {
  private final boolean bdpLogged;
  private final float time;
  private final float fps;

  @JsonCreator
  public FpsData(@JsonProperty("bdpLogged") boolean bdpLogged, @JsonProperty("time") float time,
      @JsonProperty("fps") float fps) {
    this.bdpLogged = bdpLogged;
    this.time = time;
    this.fps = fps;
  }

  public boolean isBdpLogged() {
    return bdpLogged;
  }

  public float getTime() {
    return time;
  }

  public float getFps() {
    return fps;
  }
}
