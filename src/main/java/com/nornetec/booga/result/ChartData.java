/*
 * Holds one chart series as parallel time and value lists, appended in pairs.
 */
package com.nornetec.booga.result;

import java.util.ArrayList;
import java.util.List;

public class ChartData {

  private ChartType type = ChartType.SINGLE;
  private List<Double> data = new ArrayList<>();
  private List<Double> time = new ArrayList<>();

  public void addPoint(double t, double d) {
    time.add(t);
    data.add(d);
  }

  public ChartType getType() {
    return type;
  }

  public List<Double> getData() {
    return data;
  }

  public List<Double> getTime() {
    return time;
  }

  /**
   * Both lists are pruned with the same indices, keeping pairs aligned; nothing changes at
   * dataCount points or fewer.
   */
  public void forceDataAmount(int dataCount) {
    if (data.size() <= dataCount) {
      return;
    }
    data = HiloChartData.pruneData(dataCount, data);
    time = HiloChartData.pruneData(dataCount, time);
  }

}
