/*
 * Mutable bean with total and available RAM in whole megabytes as ints, both zero until set.
 */
package com.nornetec.arielle.model.systeminfo;

public class MemoryData {
  private int totalRamMB;
  private int availableRamMB;

  public int getTotalRamMB() {
    return totalRamMB;
  }

  public void setTotalRamMB(int totalRamMB) {
    this.totalRamMB = totalRamMB;
  }

  public int getAvailableRamMB() {
    return availableRamMB;
  }

  public void setAvailableRamMB(int availableRamMB) {
    this.availableRamMB = availableRamMB;
  }
}
