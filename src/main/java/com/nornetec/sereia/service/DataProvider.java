/*
 * Supplies the device-list bytes, a local fallback copy and an image path.
 */
package com.nornetec.sereia.service;

public interface DataProvider {
  public byte[] getData();
  public String getImagePath();
  
  public byte[] getLocalData();
}
