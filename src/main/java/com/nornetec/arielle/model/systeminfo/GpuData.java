/*
 * Mutable bean holding a graphics processor's vendor and renderer strings, both null until set.
 */
package com.nornetec.arielle.model.systeminfo;

public class GpuData {
  private String vendor;
  private String renderer;

  public String getVendor() {
    return vendor;
  }

  public void setVendor(String vendor) {
    this.vendor = vendor;
  }

  public String getRenderer() {
    return renderer;
  }

  public void setRenderer(String renderer) {
    this.renderer = renderer;
  }
}
