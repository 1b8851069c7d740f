package com.nornetec.arielle.model;

/**
 * Names one score of one pass (-1 is the overall result) in an export.
 */
public interface PassResultTypeKey {

  String getExportName();

  String getUiName();

  int getPassIndex();
}
