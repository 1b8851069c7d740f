/*
 * Mutable bean holding the operating system version and the kernel architecture and version. Each
 * string is null until its setter runs, and each getter returns exactly what was set.
 */
package com.nornetec.arielle.model.systeminfo;

public class SoftwareData {
  private String osVersion;
  private String kernelArchitecture;
  private String kernelVersion;

  public String getOsVersion() {
    return osVersion;
  }

  public void setOsVersion(String osVersion) {
    this.osVersion = osVersion;
  }

  public String getKernelArchitecture() {
    return kernelArchitecture;
  }

  public void setKernelArchitecture(String kernelArchitecture) {
    this.kernelArchitecture = kernelArchitecture;
  }

  public String getKernelVersion() {
    return kernelVersion;
  }

  public void setKernelVersion(String kernelVersion) {
    this.kernelVersion = kernelVersion;
  }
}
