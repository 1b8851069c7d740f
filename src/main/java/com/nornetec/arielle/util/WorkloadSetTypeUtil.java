/*
 * Maps a name to a WorkloadSetTypeEnum constant, either strictly or with UNKNOWN as the fallback.
 */
package com.nornetec.arielle.util;

import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;

public final class WorkloadSetTypeUtil {
  private WorkloadSetTypeUtil() {
  }

  /**
   * Throws IllegalArgumentException when no set has this name.
   */
  public static WorkloadSetType getByName(String name) {
    WorkloadSetType type = safeFindByName(name);
    // safeFindByName also returns UNKNOWN on a miss, so UNKNOWN counts as an error only when the
    // name asked for is not UNKNOWN's own name.
    if (type == WorkloadSetTypeEnum.UNKNOWN && !WorkloadSetTypeEnum.UNKNOWN.getName().equals(name)) {
      throw new IllegalArgumentException("Unknown workload set " + name);
    }
    return type;
  }

  /**
   * UNKNOWN when no set has this name.
   */
  public static WorkloadSetType safeFindByName(String name) {
    // Looks for an exact, case-sensitive match, in declaration order.
    for (WorkloadSetTypeEnum type : WorkloadSetTypeEnum.values()) {
      if (type.getName().equals(name)) {
        return type;
      }
    }
    return WorkloadSetTypeEnum.UNKNOWN;
  }
}
