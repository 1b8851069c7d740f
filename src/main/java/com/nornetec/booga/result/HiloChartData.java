/*
 * Holds a series of high, average and low values per time point, appended and downsampled
 * together.
 */
package com.nornetec.booga.result;

import java.util.ArrayList;
import java.util.List;

public class HiloChartData {

  private ChartType type = ChartType.HILO;
  private List<Double> avg = new ArrayList<>();
  private List<Double> high = new ArrayList<>();
  private List<Double> low = new ArrayList<>();
  private List<Double> time = new ArrayList<>();

  public void addPoint(double t, double h, double a, double l) {
    time.add(t);
    avg.add(a);
    high.add(h);
    low.add(l);
  }

  public ChartType getType() {
    return type;
  }

  public List<Double> getAvg() {
    return avg;
  }

  public List<Double> getHigh() {
    return high;
  }

  public List<Double> getLow() {
    return low;
  }

  public List<Double> getTime() {
    return time;
  }

  public void forceDataAmount(int dataCount) {
    // avg stands for all four lists, since addPoint grows them together.
    if (avg.size() <= dataCount) {
      return;
    }
    avg = pruneData(dataCount, avg);
    high = pruneData(dataCount, high);
    low = pruneData(dataCount, low);
    time = pruneData(dataCount, time);
  }

  /**
   * Picks dataCount entries at index round(i * size / dataCount). Example: 10 entries, dataCount
   * 4: step 2.5 gives indices 0, 3, 5, 8.
   */
  static <T extends Number> List<T> pruneData(int dataCount, List<T> data) {
    List<T> resizedData = new ArrayList<>(dataCount);
    float step = (float)data.size() / dataCount;
    for (int i=0; i<dataCount; ++i) {
      resizedData.add(data.get(Math.round(i * step)));
    }
    return resizedData;
  }
}
