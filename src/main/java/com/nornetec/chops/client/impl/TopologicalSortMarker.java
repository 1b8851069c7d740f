package com.nornetec.chops.client.impl;

/**
 * Enum with visiting markers for topological sorting.
 */
enum TopologicalSortMarker {
  /**
   * Depth-first marks: TEMPORARY while on the current path, PERMANENT once finished.
   */
  TEMPORARY, PERMANENT, NONE
}
