/*
 * Records start events with their times in parallel lists; forceDataAmount does not sample but
 * empties both once they exceed dataCount.
 */
package com.nornetec.booga.result;

import java.util.ArrayList;
import java.util.List;

public class EventChartData {

  private List<String> startEvent = new ArrayList<>();
  private List<Double> time = new ArrayList<>();

  public void addStartPoint(double t, String s) {
    time.add(t);
    startEvent.add(s);
  }

  public List<String> getStartEvent() {
    return startEvent;
  }

  public List<Double> getTime() {
    return time;
  }

  public void forceDataAmount(int dataCount) {
    if (time.size() > dataCount) {
      startEvent.clear();
      time.clear();
    }
  }

}
