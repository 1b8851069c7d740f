package com.nornetec.arielle.bmrun;

import com.nornetec.arielle.model.BenchmarkRunState;

import java.util.ArrayList;
import java.util.List;

public final class FsmConfigUtil {
  private FsmConfigUtil() {
  }

  /**
   * The platform independent FSMs of a run, as a list the caller may add its own to.
   */
  public static List<BmRunFsm> getConfiguredFsmChain(BenchmarkRunState runState, BatteryTestHelper batteryTestHelper) {
    List<BmRunFsm> fsms = new ArrayList<BmRunFsm>();
    fsms.add(new DefaultBmRunFsm(batteryTestHelper));
    return fsms;
  }
}
