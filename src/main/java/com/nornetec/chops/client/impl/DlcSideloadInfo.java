package com.nornetec.chops.client.impl;

import com.google.common.base.MoreObjects;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.File;

/**
 * Info about a zip "package" dlc: the outer zip file and the name of the inner zip entry holding the dlc.
 */
public class DlcSideloadInfo {

  /**
   * Neither location nor entry name is checked for null on construction.
   */
  private final File outerZipFileLocation;
  private final String innerZipEntryName;

  /**
   * The JSON keys must match these property names, so renaming a parameter's annotation changes
   * the serialized form.
   */
  @JsonCreator
  public DlcSideloadInfo(
      @JsonProperty("outerZipFileLocation") File outerZipFileLocation,
      @JsonProperty("innerZipEntryName") String innerZipEntryName
  ) {
    this.outerZipFileLocation = outerZipFileLocation;
    this.innerZipEntryName = innerZipEntryName;
  }

  public String getInnerZipEntryName() {
    return innerZipEntryName;
  }

  public File getOuterZipFileLocation() {
    return outerZipFileLocation;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("outerZipFileLocation", outerZipFileLocation)
      .add("innerZipEntryName", innerZipEntryName)
      .toString();
  }
}
