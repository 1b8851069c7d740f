package com.nornetec.arielle.model.types;

/**
 * Why a test is part of a run: chosen by the user (EXPLICIT), pulled in by another test
 * (IMPLICIT), or not run (NONE).
 */
public enum TestRunType {
  UNKNOWN, NONE, IMPLICIT, EXPLICIT;

  public boolean isSelectedToRun() {
    return this == EXPLICIT || this == IMPLICIT;
  }

  public boolean isExplicitlySelectedToRun() {
    return this == EXPLICIT;
  }
}
