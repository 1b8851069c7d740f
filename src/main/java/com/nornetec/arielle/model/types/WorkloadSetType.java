package com.nornetec.arielle.model.types;

/**
 * A group of workloads run together. WorkloadSetTypeEnum holds the known ones.
 */
public interface WorkloadSetType {
  String name();

  String getName();

  String getUiName();

  boolean isDemo();
}
