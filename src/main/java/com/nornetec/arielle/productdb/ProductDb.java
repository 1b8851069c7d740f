/*
 * Holds run templates and DLC definitions per product version. Loaders fetch an entry with
 * getOrCreateEntry and fill it, and readers get immutable copies in insertion order.
 */
package com.nornetec.arielle.productdb;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.nornetec.arielle.model.structure.PresetTemplate;
import com.nornetec.arielle.model.types.ProductVersionKey;
import com.nornetec.arielle.model.types.TestAndPresetType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The whole product database in memory, one entry per product version.
 */
public class ProductDb {
  private final Map<ProductVersionKey, Entry> entries = new LinkedHashMap<>();

  /**
   * Creates and stores an empty entry on the first request, so later calls with an equal key fill
   * the same entry.
   */
  public Entry getOrCreateEntry(ProductVersionKey key) {
    Entry entry = entries.get(key);
    if (entry == null) {
      entry = new Entry();
      entries.put(key, entry);
    }
    return entry;
  }

  public ImmutableMap<ProductVersionKey, Entry> getEntries() {
    // A snapshot: entries added afterwards do not appear in the returned map, but the entries in
    // it are the same mutable objects.
    return ImmutableMap.copyOf(entries);
  }

  public static class Entry {
    private final Map<TestAndPresetType, PresetTemplate> runTemplates = new LinkedHashMap<>();
    private ImmutableList<DlcDefinition> dlcDefinitions = ImmutableList.of();

    public void putBenchmarkTestRunTemplate(PresetTemplate template) {
      // A second template with the same test and preset replaces the first but keeps its original
      // position.
      runTemplates.put(template.getTestAndPresetType(), template);
    }

    public ImmutableMap<TestAndPresetType, PresetTemplate> getBenchmarkTestRunTemplates() {
      return ImmutableMap.copyOf(runTemplates);
    }

    public void setDlcDefinitions(ImmutableList<DlcDefinition> dlcDefinitions) {
      this.dlcDefinitions = dlcDefinitions;
    }
  }
}
