package com.nornetec.arielle.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.scores.Score;
import com.nornetec.arielle.model.scores.SimpleScore;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Product;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Everything about one benchmark run: the tests it runs, its workload sets and workloads with
 * their settings, the results and errors, and application information. It is the root of the
 * setting tree.
 */
public class BenchmarkRunState extends AbstractWorkloadSettingSource {
  private Product product;
  private Version productVersion;
  private ApplicationInfo applicationInfo = new ApplicationInfo();
  private final List<BenchmarkTestInfoItem> benchmarkTestInfoItems = new ArrayList<BenchmarkTestInfoItem>();
  private final List<WorkloadSet> sets = new ArrayList<WorkloadSet>();
  private final Set<WorkloadSetTypeEnum> selectedWorkloadSetTypes = new LinkedHashSet<WorkloadSetTypeEnum>();
  private final List<BenchmarkResult> results = new ArrayList<BenchmarkResult>();
  private final List<BenchmarkRunError> runErrors = new ArrayList<BenchmarkRunError>();
  private final Map<WorkloadType, Version> installedWorkloads = new LinkedHashMap<WorkloadType, Version>();
  private BmRunExecutionState bmRunExecutionState = BmRunExecutionState.INITIAL_FSM_STATE;

  public BenchmarkRunState(Product product, Version productVersion) {
    this.product = product;
    this.productVersion = productVersion;
  }

  public BenchmarkRunState(Product product, Version productVersion, BenchmarkTestInfoItem item) {
    this(product, productVersion);
    benchmarkTestInfoItems.add(item);
  }

  @Override
  public AbstractWorkloadSettingSource getParent() {
    return null;
  }

  public Product getProduct() {
    return product;
  }

  public void setProduct(Product product) {
    this.product = product;
  }

  public Version getProductVersion() {
    return productVersion;
  }

  public void setProductVersion(Version productVersion) {
    this.productVersion = productVersion;
  }

  public ApplicationInfo getApplicationInfo() {
    return applicationInfo;
  }

  public void setApplicationInfo(ApplicationInfo applicationInfo) {
    this.applicationInfo = applicationInfo;
  }

  public ImmutableList<BenchmarkTestInfoItem> getBenchmarkTestInfoItems() {
    return ImmutableList.copyOf(benchmarkTestInfoItems);
  }

  public void setBenchmarkTestInfoItems(List<BenchmarkTestInfoItem> items) {
    benchmarkTestInfoItems.clear();
    benchmarkTestInfoItems.addAll(items);
  }

  public void addBenchmarkTestInfoitem(BenchmarkTestInfoItem item) {
    benchmarkTestInfoItems.add(item);
  }

  /**
   * Null when the test is not in this run state.
   */
  public BenchmarkTestInfoItem findBenchmarkTestInfoItem(TestAndPresetType test) {
    for (BenchmarkTestInfoItem item : benchmarkTestInfoItems) {
      if (item.getTestAndPresetType() == test) {
        return item;
      }
    }
    return null;
  }

  public BenchmarkTestInfoItem getBenchmarkTestInfoItem(TestAndPresetType test) {
    BenchmarkTestInfoItem item = findBenchmarkTestInfoItem(test);
    if (item == null) {
      throw new IllegalArgumentException("Test not in run state: " + test);
    }
    return item;
  }

  /**
   * Null when no test was chosen explicitly.
   */
  public BenchmarkTestInfoItem findFirstExplicitBenchmarkTestInfoitem() {
    for (BenchmarkTestInfoItem item : benchmarkTestInfoItems) {
      if (item.isExplicitlySelectedToRun()) {
        return item;
      }
    }
    return null;
  }

  public ImmutableSet<TestAndPresetType> getSelectedTestAndPresetTypes() {
    ImmutableSet.Builder<TestAndPresetType> ret = ImmutableSet.builder();
    for (BenchmarkTestInfoItem item : benchmarkTestInfoItems) {
      if (item.isSelectedToRun()) {
        ret.add(item.getTestAndPresetType());
      }
    }
    return ret.build();
  }

  public ImmutableSet<BenchmarkTestFamily> getBenchmarkTestFamilies() {
    ImmutableSet.Builder<BenchmarkTestFamily> ret = ImmutableSet.builder();
    for (BenchmarkTestInfoItem item : benchmarkTestInfoItems) {
      ret.add(item.getTestAndPresetType().getBenchmarkTestFamily());
    }
    return ret.build();
  }

  public ImmutableList<WorkloadSet> getSets() {
    return ImmutableList.copyOf(sets);
  }

  public void setSets(List<WorkloadSet> sets) {
    this.sets.clear();
    this.sets.addAll(sets);
  }

  public void addSet(WorkloadSet set) {
    sets.add(set);
  }

  /**
   * Throws IllegalArgumentException when the run state has no such set.
   */
  public WorkloadSet getWorkloadSet(WorkloadSetType type) {
    for (WorkloadSet set : sets) {
      if (set.getType() == type) {
        return set;
      }
    }
    throw new IllegalArgumentException("No workload set " + type);
  }

  public ImmutableSet<WorkloadSetTypeEnum> getSelectedWorkloadSetTypes() {
    return ImmutableSet.copyOf(selectedWorkloadSetTypes);
  }

  public void setSelectedWorkloadSetTypes(Set<? extends WorkloadSetType> types) {
    selectedWorkloadSetTypes.clear();
    for (WorkloadSetType type : types) {
      addSelectedWorkloadSetType(type);
    }
  }

  public void addSelectedWorkloadSetType(WorkloadSetType type) {
    selectedWorkloadSetTypes.add((WorkloadSetTypeEnum) type);
  }

  /**
   * All workloads of all sets, in run order.
   */
  public ImmutableList<Workload> getAllWorkloads() {
    ImmutableList.Builder<Workload> ret = ImmutableList.builder();
    for (WorkloadSet set : sets) {
      ret.addAll(set.getWorkloads());
    }
    return ret.build();
  }

  public ImmutableMap<WorkloadType, Workload> getAllWorkloadsMap() {
    ImmutableMap.Builder<WorkloadType, Workload> ret = ImmutableMap.builder();
    for (Workload workload : getAllWorkloads()) {
      ret.put(workload.getType(), workload);
    }
    return ret.build();
  }

  /**
   * The workload at this position of getAllWorkloads(), or null.
   */
  public Workload findByIndex(int index) {
    ImmutableList<Workload> all = getAllWorkloads();
    return index >= 0 && index < all.size() ? all.get(index) : null;
  }

  public void removeWorkload(Workload workload) {
    workload.getParentWorkload().removeWorkload(workload);
  }

  public void addInstalledWorkload(WorkloadType type, Version version) {
    installedWorkloads.put(type, version);
  }

  public ImmutableMap<WorkloadType, Version> getInstalledWorkloads() {
    return ImmutableMap.copyOf(installedWorkloads);
  }

  public BmRunExecutionState getBmRunExecutionState() {
    return bmRunExecutionState;
  }

  public void setBmRunExecutionState(BmRunExecutionState bmRunExecutionState) {
    this.bmRunExecutionState = bmRunExecutionState;
  }

  /**
   * Adds the result to the workload the run is at.
   */
  public void integrateCurrentWorkloadResult(WorkloadResult result) {
    Workload workload = findByIndex(bmRunExecutionState.getCurrentWorkloadIndex());
    if (workload == null) {
      throw new IllegalStateException("No current workload in " + bmRunExecutionState);
    }
    workload.addResult(result);
  }

  /**
   * The index of the run's last pass over the workloads (0 for a single pass): callers size their
   * per-pass arrays getRunCount() + 1 and visit pass indices up to and including it.
   */
  public int getRunCount() {
    int count = 0;
    for (Workload workload : getAllWorkloads()) {
      count = Math.max(count, workload.getResults().size());
    }
    return count - 1;
  }

  public void addResult(BenchmarkResult result) {
    results.add(result);
  }

  public ImmutableList<BenchmarkResult> getResults() {
    return ImmutableList.copyOf(results);
  }

  /**
   * The scores of one pass (-1 is the overall one) by result type, in the order they were added;
   * a later result of the same type replaces an earlier one.
   */
  public ImmutableMap<ResultType, Score> getScoresForPassIndex(int passIndex) {
    Map<ResultType, Score> scores = new LinkedHashMap<ResultType, Score>();
    for (BenchmarkResult result : results) {
      if (result.getPassIndex() == passIndex) {
        ResultType type = result.getResultType();
        scores.put(type, new SimpleScore(type.getUiName(), result.getValue(), type.getFormatter().getSuffixEnglishUnit()));
      }
    }
    return ImmutableMap.copyOf(scores);
  }

  /**
   * The overall score of the given result type, null when the run has none.
   */
  public Score getResult(ResultType resultType) {
    return getScoresForPassIndex(-1).get(resultType);
  }

  /**
   * False when an explicitly selected test ran with custom settings.
   */
  public boolean isDefaultSettings() {
    for (BenchmarkTestInfoItem item : benchmarkTestInfoItems) {
      if (item.isExplicitlySelectedToRun() && item.getTestAndPresetType().isCustom()) {
        return false;
      }
    }
    return true;
  }

  public void addRunError(BenchmarkRunError error) {
    runErrors.add(error);
  }

  public ImmutableList<BenchmarkRunError> getRunErrors() {
    return ImmutableList.copyOf(runErrors);
  }

  /**
   * The run's error when there is exactly one, else null.
   */
  public BenchmarkRunError findSingleError() {
    return runErrors.size() == 1 ? runErrors.get(0) : null;
  }
}
