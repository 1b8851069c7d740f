/*
 * Implements the export model as a mutable bean. Its getters serve the interface, but all of its
 * setters except setError exist only on this class, so code that fills a model must hold the
 * concrete type. The collections start as empty immutable instances, error and sourceId start as
 * empty strings, and the other strings and score start as null. copyWithOnlyPass builds on the
 * copy constructor, then swaps in a filtered score map and records the pass index. equals and
 * hashCode use the same fifteen descriptive and collection fields.
 */
package com.nornetec.arielle.export.impl;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.nornetec.arielle.model.PassResultTypeKey;
import com.nornetec.arielle.model.scores.Score;

import java.util.List;

public final class ExportJsonModelImpl implements ExportJsonModel {

  private String title;
  private String header;
  private Score score;
  private String gpu;
  private String cpu;
  private String name;
  private String description;
  /**
   * Each key carries a pass index, which copyWithOnlyPass uses to filter the map. toString calls
   * size() on this map and on every list below, so none of them may be set to null.
   */
  private ImmutableMap<PassResultTypeKey, NameValueUnitJson> scores = ImmutableMap.of();

  /**
   * The setters store the list they are given as is, without copying it, so the model reflects any
   * later change to a mutable list passed in.
   */
  private List<NameValueJson> resultDetails = ImmutableList.of();
  private String benchmarkRunId;
  private List<NameValueJson> settings = ImmutableList.of();
  private List<NameValueJson> openCLs = ImmutableList.of();
  private List<NameValueJson> gpuInfo = ImmutableList.of();
  private List<NameValueObjectJson> secondaryGpus = ImmutableList.of();
  private List<NameValueJson> cpuInfo = ImmutableList.of();
  private List<NameValueJson> generalInfo = ImmutableList.of();

  private String error = "";

  private String sourceId = "";

  /**
   * The value stays -2 until copyWithOnlyPass sets it on a copy, and the copy constructor carries
   * it over. NON_DEFAULT compares against a default-constructed instance, so Jackson omits
   * passIndex while it still equals -2.
   */
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_DEFAULT)
  private int passIndex = -2;

  /**
   * Leaves every field at its initializer. This constructor is needed for bean-style creation
   * followed by setter calls.
   */
  public ExportJsonModelImpl() {
  }

  /**
   * Makes a shallow copy. Strings, score, the map and the lists are shared with the source object
   * rather than cloned, so a mutable list stored through a setter is visible through both objects.
   */
  public ExportJsonModelImpl(ExportJsonModelImpl model) {
    this.passIndex = model.passIndex;
    this.title = model.title;
    this.header = model.header;
    this.score = model.score;
    this.gpu = model.gpu;
    this.cpu = model.cpu;
    this.name = model.name;
    this.description = model.description;
    this.scores = model.scores;
    this.resultDetails = model.resultDetails;
    this.settings = model.settings;
    this.openCLs = model.openCLs;
    this.gpuInfo = model.gpuInfo;
    this.secondaryGpus = model.secondaryGpus;
    this.cpuInfo = model.cpuInfo;
    this.generalInfo = model.generalInfo;
    this.error = model.error;
    this.sourceId = model.sourceId;
    this.benchmarkRunId = model.benchmarkRunId;
  }

  /** Returns a copy that keeps only the scores of the given pass. */
  @Override
  public ExportJsonModel copyWithOnlyPass(int passIndex) {
    // Starting from a full copy keeps every field other than scores and passIndex equal to this
    // model's.
    ExportJsonModelImpl copy = new ExportJsonModelImpl(this);
    ImmutableMap.Builder<PassResultTypeKey, NameValueUnitJson> copyScores = ImmutableMap.builder();
    // Keeps only the entries whose key has the requested pass. For example, with keys for passes
    // 0, 0 and 1 and passIndex 1, one entry survives. An index that matches no key gives an empty
    // map, not an error. The keys come from keySet, so the builder never sees a duplicate.
    for (PassResultTypeKey key : scores.keySet()) {
      if (key.getPassIndex() == passIndex) {
        copyScores.put(key, scores.get(key));
      }
    }
    // Only the copy's reference changes, so this model's score map is untouched.
    copy.scores = copyScores.build();
    // After this the copy serializes passIndex, unless -2 itself was passed, which still counts as
    // the default.
    copy.passIndex = passIndex;
    return copy;
  }

  /**
   * This method is not declared on ExportJsonModel, so callers need the concrete type to read the
   * pass index.
   */
  public int getPassIndex() {
    return passIndex;
  }

  @Override
  public String getSourceId() {
    return sourceId;
  }

  public void setSourceId(String sourceId) {
    this.sourceId = sourceId;
  }

  @Override
  public String getTitle() {
    return title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  @Override
  public String getHeader() {
    return header;
  }

  public void setHeader(String header) {
    this.header = header;
  }

  @Override
  public Score getScore() {
    return score;
  }

  public void setScore(Score score) {
    this.score = score;
  }

  @Override
  public String getGpu() {
    return gpu;
  }

  public void setGpu(String gpu) {
    this.gpu = gpu;
  }

  @Override
  public String getCpu() {
    return cpu;
  }

  public void setCpu(String cpu) {
    this.cpu = cpu;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public ImmutableMap<PassResultTypeKey, NameValueUnitJson> getScores() {
    return scores;
  }

  /**
   * The map is stored as given, and copyWithOnlyPass later filters whatever is held here.
   */
  public void setScores(ImmutableMap<PassResultTypeKey, NameValueUnitJson> scores) {
    this.scores = scores;
  }

  @Override
  public List<NameValueJson> getResultDetails() {
    return resultDetails;
  }

  public void setResultDetails(List<NameValueJson> resultDetails) {
    this.resultDetails = resultDetails;
  }

  @Override
  public String getBenchmarkRunId() {
    return benchmarkRunId;
  }

  public void setBenchmarkRunId(String benchmarkRunId) {
    this.benchmarkRunId = benchmarkRunId;
  }

  @Override
  public List<NameValueJson> getSettings() {
    return settings;
  }

  public void setSettings(List<NameValueJson> settings) {
    this.settings = settings;
  }

  @Override
  public List<NameValueJson> getOpenCLs() {
    return openCLs;
  }

  public void setOpenCLs(List<NameValueJson> openCLs) {
    this.openCLs = openCLs;
  }

  @Override
  public List<NameValueJson> getGpuInfo() {
    return gpuInfo;
  }

  public void setGpuInfo(List<NameValueJson> gpuInfo) {
    this.gpuInfo = gpuInfo;
  }

  @Override
  public List<NameValueObjectJson> getSecondaryGpus() {
    return secondaryGpus;
  }

  public void setSecondaryGpus(List<NameValueObjectJson> secondaryGpus) {
    this.secondaryGpus = secondaryGpus;
  }

  @Override
  public List<NameValueJson> getCpuInfo() {
    return cpuInfo;
  }

  public void setCpuInfo(List<NameValueJson> cpuInfo) {
    this.cpuInfo = cpuInfo;
  }

  @Override
  public List<NameValueJson> getGeneralInfo() {
    return generalInfo;
  }

  @Override
  public void setError(String error) {
    this.error = error;
  }

  @Override
  public String getError() {
    return error;
  }

  @Override
  public boolean hasError() {
    // Returns true only for a non-null, non-empty message, so setError(null) and setError("") both
    // mark the model as having no error.
    return error != null && !error.isEmpty();
  }

  public void setGeneralInfo(List<NameValueJson> generalInfo) {
    this.generalInfo = generalInfo;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // The instanceof test also rejects null. The class is final, so no subclass can make the
    // comparison asymmetric.
    if (!(o instanceof ExportJsonModelImpl)) return false;

    ExportJsonModelImpl that = (ExportJsonModelImpl) o;

    // Each check is null-safe: two nulls match, and null against a non-null value does not.
    if (cpu != null ? !cpu.equals(that.cpu) : that.cpu != null) return false;
    if (cpuInfo != null ? !cpuInfo.equals(that.cpuInfo) : that.cpuInfo != null) return false;
    if (description != null ? !description.equals(that.description) : that.description != null)
      return false;
    if (generalInfo != null ? !generalInfo.equals(that.generalInfo) : that.generalInfo != null)
      return false;
    if (gpu != null ? !gpu.equals(that.gpu) : that.gpu != null) return false;
    if (gpuInfo != null ? !gpuInfo.equals(that.gpuInfo) : that.gpuInfo != null) return false;
    if (header != null ? !header.equals(that.header) : that.header != null) return false;
    if (name != null ? !name.equals(that.name) : that.name != null) return false;
    if (openCLs != null ? !openCLs.equals(that.openCLs) : that.openCLs != null) return false;
    if (score != null ? !score.equals(that.score) : that.score != null) return false;
    if (secondaryGpus != null ? !secondaryGpus.equals(that.secondaryGpus) : that.secondaryGpus != null)
      return false;
    if (settings != null ? !settings.equals(that.settings) : that.settings != null) return false;
    if (scores != null ? !scores.equals(that.scores) : that.scores != null) return false;
    if (resultDetails != null ? !resultDetails.equals(that.resultDetails) : that.resultDetails != null)
      return false;
    if (title != null ? !title.equals(that.title) : that.title != null) return false;

    return true;
  }

  @Override
  public int hashCode() {
    // Combines the fields in order with multiplier 31 and counts null as 0. It reads the same
    // fields as equals, so equal objects always hash alike.
    int result = title != null ? title.hashCode() : 0;
    result = 31 * result + (header != null ? header.hashCode() : 0);
    result = 31 * result + (score != null ? score.hashCode() : 0);
    result = 31 * result + (gpu != null ? gpu.hashCode() : 0);
    result = 31 * result + (cpu != null ? cpu.hashCode() : 0);
    result = 31 * result + (name != null ? name.hashCode() : 0);
    result = 31 * result + (description != null ? description.hashCode() : 0);
    result = 31 * result + (scores != null ? scores.hashCode() : 0);
    result = 31 * result + (resultDetails != null ? resultDetails.hashCode() : 0);
    result = 31 * result + (settings != null ? settings.hashCode() : 0);
    result = 31 * result + (openCLs != null ? openCLs.hashCode() : 0);
    result = 31 * result + (gpuInfo != null ? gpuInfo.hashCode() : 0);
    result = 31 * result + (secondaryGpus != null ? secondaryGpus.hashCode() : 0);
    result = 31 * result + (cpuInfo != null ? cpuInfo.hashCode() : 0);
    result = 31 * result + (generalInfo != null ? generalInfo.hashCode() : 0);
    return result;
  }

  @Override
  public String toString() {
    // Prints only the sizes of the score map and the lists, not their contents, and the label
    // systemInfo stands for resultDetails.
    return MoreObjects.toStringHelper(this)
        .add("title", title)
        .add("header", header)
        .add("score", score)
        .add("gpu", gpu)
        .add("cpu", cpu)
        .add("name", name)
        .add("description", description)
        .add("scores", scores.size())
        .add("systemInfo", resultDetails.size())
        .add("settings", settings.size())
        .add("openCLs", openCLs.size())
        .add("gpuInfo", gpuInfo.size())
        .add("secondaryGpus", secondaryGpus.size())
        .add("cpuInfo", cpuInfo.size())
        .add("generalInfo", generalInfo.size())
        .add("error", error)
        .add("sourceId", sourceId)
        .toString();
  }
}
