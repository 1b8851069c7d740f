/*
 * Holds a provided test's device requirements as read from JSON: a minimum SDK version, a minimum
 * GLES version, the required GLES extensions as a set of sets, and excluded drivers. The
 * constructor sets them and getters only read them. Any of them may be null.
 */
package com.nornetec.arielle.productdb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.Version;

import java.util.Set;

public class CompatibilityRequirements {
  private Integer minSdkVersion;
  private Version minGlesVersion;
  private Set<Set<String>> glesExtensions;
  private Set<String> incompatibleGlesDrivers;

  /**
   * JSON keys differ from the field names: "sdkVersion" fills minSdkVersion and "glesVersion"
   * fills minGlesVersion.
   */
  @JsonCreator
  public CompatibilityRequirements(
      @JsonProperty("sdkVersion") Integer minSdkVersion,
      @JsonProperty("glesVersion") Version minGlesVersion,
      @JsonProperty("glesExtensions") Set<Set<String>> glesExtensions,
      @JsonProperty("incompatibleGlesDrivers") Set<String> incompatibleGlesDrivers) {

    this.minSdkVersion = minSdkVersion;
    this.minGlesVersion = minGlesVersion;
    this.glesExtensions = glesExtensions;
    this.incompatibleGlesDrivers = incompatibleGlesDrivers;
  }

  public Integer getMinSdkVersion() {
    return minSdkVersion;
  }

  public Version getMinGlesVersion() {
    return minGlesVersion;
  }

  public Set<Set<String>> getGlesExtensions() {
    return glesExtensions;
  }

  public Set<String> getIncompatibleGlesDrivers() {
    return incompatibleGlesDrivers;
  }
}
