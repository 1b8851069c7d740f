/*
 * Jackson mixin for the model used in XML export. Its annotations leave settings, hardware, title,
 * header and overall-score properties out of the serialized tree, and write scores under "result"
 * through ScoreMapXmlExportSerializer. That serializer throws when given more than one pass, so
 * each model must already hold a single pass, which exportAsMaps ensures with copyWithOnlyPass.
 */
package com.nornetec.arielle.export.impl;

import com.google.common.collect.ImmutableMap;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.nornetec.arielle.model.PassResultTypeKey;
import com.nornetec.arielle.model.scores.Score;

import java.util.List;

interface XmlExportJsonModelMixin extends ExportJsonModel {

  @Override
  @JsonIgnore
  List<NameValueJson> getSettings();

  @Override
  @JsonProperty("benchmarkRunId")
  String getBenchmarkRunId();

  @Override
  @JsonIgnore
  String getGpu();

  @Override
  @JsonIgnore
  String getTitle();

  @Override
  @JsonIgnore
  String getCpu();

  @JsonIgnore
  @Override
  @JsonSerialize(using = SystemInfoXmlExportSerializer.class)
  List<NameValueJson> getResultDetails();

  /**
   * Redeclared without annotations, so name and description keep default serialization.
   */
  @Override
  String getName();

  @Override
  String getDescription();

  /**
   * Scores go out under "result" as a flat name-to-value object, one pass per row.
   */
  @Override
  @JsonProperty("result")
  @JsonSerialize(using = ScoreMapXmlExportSerializer.class)
  ImmutableMap<PassResultTypeKey, NameValueUnitJson> getScores();

  /**
   * The overall score is left out, so only the per-pass values under result reach each row.
   */
  @Override
  @JsonIgnore
  Score getScore();

  @Override
  @JsonIgnore
  String getHeader();

  /**
   * These hardware lists are ignored as well, so none of them becomes a flattened column.
   */
  @Override
  @JsonIgnore
  List<NameValueJson> getOpenCLs();

  @Override
  @JsonIgnore
  List<NameValueObjectJson> getSecondaryGpus();

  @Override
  @JsonIgnore
  List<NameValueJson> getCpuInfo();

  @Override
  @JsonIgnore
  List<NameValueJson> getGpuInfo();

  @Override
  @JsonIgnore
  List<NameValueJson> getGeneralInfo();

}
