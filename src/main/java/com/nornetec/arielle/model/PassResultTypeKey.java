package com.nornetec.arielle.model;

/**
 * A score of one pass (or -1 for the whole run) as exports name it.
 */
public interface PassResultTypeKey {
  String getExportName();

  String getUiName();

  int getPassIndex();
}
