package com.nornetec.booga.workload;

import android.os.Handler;
import android.os.Looper;

import com.nornetec.arielle.bmrun.BmRunFsmEventType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Posts WORKLOAD_WATCHDOG_FIRED to the run activity when a started workload has not returned its
 * result within the timeout. At most one timer is pending at a time.
 */
public class Watchdog {
	public static final int WATCHDOG_TIMEOUT_MS = 10000;
	private static final Logger log = LoggerFactory.getLogger(Watchdog.class);
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final BaseBenchmarkRunActivity runActivity;

	public Watchdog(BaseBenchmarkRunActivity runActivity) {
		this.runActivity = runActivity;
	}

	public void startWatchdog() {
		log.debug("starting watchdog, {} ms", WATCHDOG_TIMEOUT_MS);
		handler.removeCallbacks(watchdogRunnable);
		handler.postDelayed(watchdogRunnable, WATCHDOG_TIMEOUT_MS);
	}

	public void cancelWatchdog() {
		handler.removeCallbacks(watchdogRunnable);
	}

	private final Runnable watchdogRunnable = new Runnable() {
		@Override
		public void run() {
			log.info("watchdog fired");
			runActivity.processFsmEvent(BmRunFsmEventType.WORKLOAD_WATCHDOG_FIRED);
		}
	};
}
