/*
 * Progress snapshot that is rebuilt from each state-machine event and serialized to JSON by
 * Jackson through its bean getters. For normal runs, completion is the current workload index over
 * the workload count. For battery tests it is how far the battery has drained from its starting
 * charge toward the stop level, with remaining time estimated from the measured drain rate. Update
 * and JSON output are synchronized, while the volatile fields let single getters be read from
 * other threads without the lock.
 */
package com.nornetec.booga.workload;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.bmrun.BatteryTestHelper;
import com.nornetec.arielle.bmrun.BmRunFsmEvent;
import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.booga.services.IWorkloadEventService;
import com.google.common.collect.ImmutableSet;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgressModel {
	private static final ObjectMapper mapper = new ObjectMapper();
	private static final Logger logger = LoggerFactory.getLogger(ProgressModel.class);
	private volatile WorkloadType previous;
	private volatile double minutesLeft;
	private volatile WorkloadType next;
	private volatile int percentageCompleted;
	private volatile int index;
	private volatile int total;
	private volatile int lastScore;
	private volatile int pass;
	private volatile boolean batteryTest;
	private volatile ImmutableSet<WorkloadSetType> selectedWorkloadSetTypes;

	public ProgressModel() {}

	@Override
	public String toString() {
		return String.format(Locale.ROOT, "previous %s next %s completed %d index/total %d/%d lastScore %d",
				previous, next, percentageCompleted, index, total, lastScore);
	}

	public synchronized String toJson() {
		try {
			return mapper.writeValueAsString(this);
		}
		catch (JsonProcessingException e) {
			logger.info("JSON mapping failed.", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Recomputes progress from scratch on each call; reset runs first so counters from an earlier
	 * event never carry over.
	 */
	public synchronized void update(BmRunFsmEvent fsmEvent, BatteryTestHelper batteryTestHelper,
			IWorkloadEventService workloadEventService) {
		batteryTest = batteryTestHelper.isBatteryTest();
		reset();

		index = fsmEvent.getExecutionState().getCurrentWorkloadIndex();
		// getMaxWorkloadIndex is zero-based, so adding one gives the count: a max index of 4 means
		// 5 workloads.
		total = fsmEvent.getMaxWorkloadIndex() + 1;

		if (batteryTest) {
			final int minBattery = batteryTestHelper.getMinBatteryRequired();
			final int stopBattery = batteryTestHelper.getStopBatteryLevel();
			final int max = batteryTestHelper.getBatteryChargeAtStart();
			final int batteryLevel = batteryTestHelper.getBatteryLevel();
			// Maps the span from starting charge to stop level onto 0..100. For example, start 90,
			// stop 20 and current 55 give batteries 70 and progressBattery 35, so progress is (1 -
			// 35/70) * 100 = 50.
			final double batteries = max - stopBattery;
			final double progressBattery = batteryLevel - stopBattery;
			final double progressBySystem = 1 - progressBattery / batteries;
			final double progress = progressBySystem * 100;// scale between 0 and 100, not 0 and 1
			if (fsmEvent.getExecutionState().isWorkloadsRun()) { // do not update time if not running workloads
				final double minToMs = 60.0;
				final double sToNs = 1E9;
				final double secondsPerPercentageOfBattery = batteryTestHelper.getSecondsPerPercentDrain();
				// One test percent covers batteries/100 battery percents, so 70 points of range at
				// 60 s per battery percent gives 42 s per test percent.
				final double secondsPerPercentageOfTest = batteries / 100.0 * secondsPerPercentageOfBattery;
				final double ns = fsmEvent.getCurrentNanos();
				// Both values are nanoseconds, so dividing by 1e9 gives the seconds since the
				// battery level last changed. Subtracting them lets the estimate count down
				// between level changes. The result is floored at zero, which also absorbs the -1
				// returned at 5 percent or below.
				final double secondsSinceLastBatteryChange = (ns - batteryTestHelper.getBatteryChangeTime()) / sToNs;
				final double secondsLeft = Math.max(0.0, calculateSecondsLeft(progress, secondsPerPercentageOfTest)
						- secondsSinceLastBatteryChange);
				minutesLeft = secondsLeft / minToMs;
				logger.info(
						"transforming battery range {} - {} to test range {} - {}, " +
								"seconds per percent of battery {} seconds per percent of test {}, minutes left:{}, " +
								"secondsSinceLastBatteryChange:{}",
						max, batteryLevel, minBattery, stopBattery, secondsPerPercentageOfBattery,
						secondsPerPercentageOfTest, minutesLeft, secondsSinceLastBatteryChange);
			}
			percentageCompleted = (int) progress;
		} else {
			// Index 3 of total 8 gives 0.375, which is truncated to 37 percent.
			final double completed = (double) index / total;
			final double completedPercents = completed * 100.0;
			percentageCompleted = (int) completedPercents;
		}

		//safety
		percentageCompleted = Math.min(100, percentageCompleted);
		percentageCompleted = Math.max(0, percentageCompleted);

		selectedWorkloadSetTypes = fsmEvent.getSelectedTestAndPresetTypes();

		pass = fsmEvent.getExecutionState().getLoopingCounter();
		logger.info("Progress model in json {}, fsmEvent: {}", toJson(), fsmEvent);
	}

	/**
	 * Clears only the computed counters and the time estimate; previous, next, lastScore, pass and
	 * the battery flag keep their values.
	 */
	public void reset() {
		percentageCompleted = 0;
		index = 0;
		total = 0;
		minutesLeft = 0;
	}

	/**
	 * Returns -1 when progress is 5 percent or less, as too little data to extrapolate. Otherwise
	 * it multiplies the remaining percents by the seconds per percent, e.g. 50 percent done at 42
	 * s per percent gives 2100 s.
	 */
	protected static double calculateSecondsLeft(double percentCompleted, double secondsPerPercent) {
		double seconds;
		if (percentCompleted > 5) { // no estimates below 5%
			seconds = secondsPerPercent * (100 - percentCompleted);
			logger.info(
					"calculating remaining test time: secondsPerPercent {} percentCompleted {} secondsRemaining {}",
					secondsPerPercent, percentCompleted, seconds);
		} else {
			seconds = -1;
			logger.info("not enough data to estimate remaining test time");
		}
		return seconds;
	}

	/**
	 * Truncates fractional minutes to whole minutes, which is also the value Jackson writes to
	 * JSON.
	 */
	public int getMinutesLeft() {
		return (int) minutesLeft;
	}

	public void setMinutesLeft(int minutesLeft) {
		this.minutesLeft = minutesLeft;
	}

	public WorkloadType getPrevious() {
		return previous;
	}

	public void setPrevious(WorkloadType previous) {
		this.previous = previous;
	}

	public WorkloadType getNext() {
		return next;
	}

	public void setNext(WorkloadType next) {
		this.next = next;
	}

	public int getPercentageCompleted() {
		return percentageCompleted;
	}

	public void setPercentageCompleted(int percentageCompleted) {
		this.percentageCompleted = percentageCompleted;
	}

	/**
	 * @return 0 based index of current workload
	 */
	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getTotal() {
		return total;
	}

	public void setTotal(int total) {
		this.total = total;
	}

	public int getLastScore() {
		return lastScore;
	}

	public void setLastScore(int lastScore) {
		this.lastScore = lastScore;
	}

	public boolean isBatteryTest() {
		return batteryTest;
	}

	public int getPass() {
		return pass;
	}

	public ImmutableSet<WorkloadSetType> getSelectedWorkloadSetTypes() {
		return selectedWorkloadSetTypes;
	}
}
