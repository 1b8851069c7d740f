package com.nornetec.arielle.model;

/**
<<<<<<< HEAD
 * Names one score of one pass (-1 is the overall result) in an export.
 */
public interface PassResultTypeKey {

=======
 * A score of one pass (or -1 for the whole run) as exports name it.
 */
public interface PassResultTypeKey {
>>>>>>> core
  String getExportName();

  String getUiName();

  int getPassIndex();
}
