/*
 * One-shot timer that, after a short or a slow delay, posts a POLLING_TIMER_FIRED event to the run
 * activity's state machine. At most one timer may be pending: scheduling while one is active fails
 * the precondition, so callers must let it fire or call cancelPoller first. The handler reference
 * doubles as the active flag and is cleared on cancel and also when the runnable fires, before the
 * event is dispatched, so the event handling may schedule the next poll.
 */
package com.nornetec.booga.workload;

import android.os.Handler;

import com.nornetec.arielle.bmrun.BmRunFsmEventType;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Poller {
	public static final int POLLING_DELAY_MS = 500;
	public static final int SLOW_POLLING_DELAY_MS = 5000;
	protected static final Logger log = LoggerFactory.getLogger(Poller.class);
	private volatile Handler pollerHandler;
	private int slowPollingDelay = SLOW_POLLING_DELAY_MS;

	public Poller(BaseBenchmarkRunActivity runActivity) {
		this.runActivity = runActivity;
	}

	public Poller(BaseBenchmarkRunActivity runActivity, int slowPollingDelay) {
		this.slowPollingDelay = slowPollingDelay;
		this.runActivity = runActivity;
	}

	private BaseBenchmarkRunActivity runActivity;

	public void schedulePollingTimer() {
		schedulePollingTimer(POLLING_DELAY_MS);
	}

	public void scheduleSlowPollingTimer() {
		schedulePollingTimer(slowPollingDelay);
	}

	private void schedulePollingTimer(int delayMs) {
		Preconditions.checkState(!isPollerActive());
		log.debug("Scheduling polling event in {} ms.", delayMs);
		// new Handler() binds to the calling thread's Looper, so the runnable later runs on the
		// thread that scheduled it.
		pollerHandler = new Handler();
		pollerHandler.postDelayed(pollerRunnable, delayMs);
	}

	public void cancelPoller() {
		log.debug("cancelPoller called, active {}", isPollerActive());
		if (pollerHandler != null) {
			pollerHandler.removeCallbacks(pollerRunnable);
			pollerHandler = null;
		}
	}

	public boolean isPollerActive() {
		return pollerHandler != null;
	}

	private final Runnable pollerRunnable = new Runnable() {
		@Override
		public void run() {
			log.debug("poller timer firing");
			pollerHandler = null;
			runActivity.processFsmEvent(BmRunFsmEventType.POLLING_TIMER_FIRED);
		}
	};
}
