/*
 * Defines the view of one exported result: descriptive strings, a score map keyed by
 * PassResultTypeKey, name/value lists of hardware and settings details, and an error text.
 * copyWithOnlyPass returns a model restricted to a single pass.
 */
package com.nornetec.arielle.export.impl;

import com.google.common.collect.ImmutableMap;
import com.nornetec.arielle.model.PassResultTypeKey;
import com.nornetec.arielle.model.scores.Score;

import java.util.List;

public interface ExportJsonModel {

  ExportJsonModel copyWithOnlyPass(int passIndex);

  String getSourceId();

  String getTitle();

  String getHeader();

  Score getScore();

  String getGpu();

  String getCpu();

  String getName();

  String getDescription();

  ImmutableMap<PassResultTypeKey, NameValueUnitJson> getScores();

  List<NameValueJson> getResultDetails();

  String getBenchmarkRunId();

  List<NameValueJson> getSettings();

  List<NameValueJson> getOpenCLs();

  List<NameValueJson> getGpuInfo();

  List<NameValueObjectJson> getSecondaryGpus();

  List<NameValueJson> getCpuInfo();

  List<NameValueJson> getGeneralInfo();

  /**
   * setError is the only mutator this interface declares, so code that holds just this type can
   * record a failure on a model but cannot change any other field.
   */
  void setError(String error);

  String getError();

  boolean hasError();

}
