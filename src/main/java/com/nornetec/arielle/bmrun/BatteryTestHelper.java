package com.nornetec.arielle.bmrun;

import com.nornetec.arielle.model.BenchmarkResult;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.ConcreteSetting;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.SettingType;

/**
 * Battery bookkeeping of a battery-life run: the level needed to start, the level at which the
 * run stops, the charge at start and how fast the battery drains.
 */
public class BatteryTestHelper {
  static final int DEFAULT_MIN_BATTERY_REQUIRED = 80;
  static final int DEFAULT_STOP_BATTERY_LEVEL = 20;

  private final BenchmarkRunState runState;
  private final boolean batteryTest;
  private final ResultType chargeAtBeginType;
  private final ResultType chargeAtEndType;
  private int batteryChargeAtStart = -1;
  private long startNanos;
  private int batteryLevel = -1;
  private long batteryChangeTime;

  public BatteryTestHelper(BenchmarkRunState runState, boolean batteryTest, ResultType chargeAtBeginType,
      ResultType chargeAtEndType) {
    this.runState = runState;
    this.batteryTest = batteryTest;
    this.chargeAtBeginType = chargeAtBeginType;
    this.chargeAtEndType = chargeAtEndType;
  }

  public boolean isBatteryTest() {
    return batteryTest;
  }

  private int getLevelSetting(SettingType type, int defaultLevel) {
    ConcreteSetting setting = runState.getSettingByType(type);
    if (setting == null && !runState.getAllWorkloads().isEmpty()) {
      setting = runState.getAllWorkloads().get(0).getSettingByType(type);
    }
    return setting == null ? defaultLevel : setting.getIntValue();
  }

  public int getMinBatteryRequired() {
    return getLevelSetting(SettingType.BATTERY_TEST_START_LEVEL, DEFAULT_MIN_BATTERY_REQUIRED);
  }

  public int getStopBatteryLevel() {
    return getLevelSetting(SettingType.BATTERY_TEST_STOP_LEVEL, DEFAULT_STOP_BATTERY_LEVEL);
  }

  /**
   * Records the charge the workloads start from.
   */
  public void start(int level, long nanos) {
    batteryChargeAtStart = level;
    startNanos = nanos;
    batteryLevel = level;
    batteryChangeTime = nanos;
  }

  /**
   * Takes a new battery reading; the change time moves only when the level changes.
   */
  public void update(int level, long nanos) {
    if (level != batteryLevel) {
      batteryLevel = level;
      batteryChangeTime = nanos;
    }
  }

  public int getBatteryChargeAtStart() {
    return batteryChargeAtStart;
  }

  public int getBatteryLevel() {
    return batteryLevel;
  }

  public long getBatteryChangeTime() {
    return batteryChangeTime;
  }

  public boolean isStopLevelReached() {
    return batteryLevel <= getStopBatteryLevel();
  }

  /**
   * Seconds the battery took per percent so far; 0 before the first percent has gone.
   */
  public double getSecondsPerPercentDrain() {
    int drained = batteryChargeAtStart - batteryLevel;
    return drained <= 0 ? 0 : (batteryChangeTime - startNanos) / 1e9 / drained;
  }

  /**
   * Stores the charge at start and end as results of the run.
   */
  public void addResults() {
    runState.addResult(new BenchmarkResult(-1, chargeAtBeginType, batteryChargeAtStart));
    runState.addResult(new BenchmarkResult(-1, chargeAtEndType, batteryLevel));
  }
}
