package com.nornetec.arielle.productdb;

/**
 * Flags of a whole DLC.
 */
public enum DlcFlag {
  HIDDEN,
  REQUIRED
}
