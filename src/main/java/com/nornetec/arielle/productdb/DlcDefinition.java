/*
 * Describes one DLC entry from a product version's dlcs.json: its name, optional size, flags and
 * the benchmark tests it provides. Jackson builds it through the annotated constructor. The
 * repository reads an array of these and then loads each provided test's curated settings.
 * getBenchmarkTests projects the provided tests onto their test-and-preset types.
 */
package com.nornetec.arielle.productdb;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import javax.annotation.Nonnull;

public class DlcDefinition {
  private final Integer size;
  @Nonnull
  private final String dlcName;
  @Nonnull
  private final ImmutableSet<DlcFlag> flags;
  @Nonnull
  private final ImmutableList<DlcProvidedBenchmarkTest> providedBenchmarkTests;

  @JsonCreator
  public DlcDefinition(
      @JsonProperty("dlcName") @Nonnull String dlcName,
      @JsonProperty("size") Integer size,
      @JsonProperty("providedBenchmarkTests") @Nonnull ImmutableList<DlcProvidedBenchmarkTest> providedBenchmarkTests,
      @JsonProperty("flags") @Nonnull ImmutableSet<DlcFlag> flags
      ) {
    // The name is mandatory. A null providedBenchmarkTests becomes an empty list, so the
    // repository loop and getBenchmarkTests can iterate without a null check; flags is stored
    // exactly as passed.
    Preconditions.checkNotNull(dlcName);
    this.size = size;
    this.dlcName = dlcName;
    this.flags = flags;
    if (providedBenchmarkTests == null) {
      this.providedBenchmarkTests = ImmutableList.of();
    } else {
      this.providedBenchmarkTests = providedBenchmarkTests;
    }
  }

  /**
   * Name-only entry with no size, no provided tests and no flags.
   */
  public DlcDefinition(String dlcName) {
    this(dlcName, null, ImmutableList.<DlcProvidedBenchmarkTest>of(), ImmutableSet.<DlcFlag>of());
  }

  @Nonnull
  public String getDlcName() {
    return dlcName;
  }

  public Integer getSize() {
    return size;
  }

  @Nonnull
  public ImmutableList<DlcProvidedBenchmarkTest> getProvidedBenchmarkTests() {
    return providedBenchmarkTests;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("dlcName", dlcName)
        .add("flags", flags)
        .add("providedBmTests", providedBenchmarkTests).toString();
  }

  @Nonnull
  public ImmutableSet<DlcFlag> getFlags() {
    return flags;
  }

  /**
   * Kept out of JSON because it is derived; its order follows providedBenchmarkTests.
   */
  @JsonIgnore
  public ImmutableList<TestAndPresetType> getBenchmarkTests() {
    ImmutableList.Builder<TestAndPresetType> benchmarkTests = new ImmutableList.Builder<>();
    for (DlcProvidedBenchmarkTest benchmarkTest : providedBenchmarkTests) {
      benchmarkTests.add(benchmarkTest.getBenchmarkTest());
    }
    return benchmarkTests.build();
  }


}
