/*
 * Periodically samples system information on a single daemon thread and forwards each sample as
 * JSON to the workload event service. The executor starts lazily in startHardwareBroadcast, and
 * the system info service is created on the first tick. pause stops both; resume restarts sampling
 * only if the service already exists. The polling interval is a static setting shared by all
 * instances and is read only when an executor starts, so a change takes effect at the next start.
 */
package com.nornetec.booga.workload;

import android.content.Context;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nornetec.arielle.model.systeminfo.CpuData;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.booga.services.IWorkloadEventService;
import com.nornetec.booga.services.SystemInfoService;
import com.nornetec.booga.services.impl.SystemInfoServiceImpl;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfoPoller {
	private static final Logger logger = LoggerFactory.getLogger(SystemInfoPoller.class);
	public static final int POLLING_DELAY_DEFAULT = 1000;
	public static final int POLLING_DELAY_BATTERY = 5000;
	private static int pollingInterval = POLLING_DELAY_DEFAULT;
	private static final ObjectMapper mapper = new ObjectMapper();
	private volatile SystemInfoService systemInfoService;
	private int broadcastCounter;
	private final IWorkloadEventService workloadEventService;
	private ScheduledThreadPoolExecutor hwPollingExecutors;
	private final Context context;

	public SystemInfoPoller(Context context, IWorkloadEventService updater) {
		this.context = context;
		workloadEventService = updater;
	}

	public static synchronized void setPollingInterval(int newInterval) {
		pollingInterval = newInterval;
	}

	public static synchronized int getPollingInterval() {
		return pollingInterval;
	}

	protected void startHardwareBroadcast() {
		if (hwPollingExecutors == null) {
			hwPollingExecutors = new ScheduledThreadPoolExecutor(1, threadFactory);
			// Fixed delay rather than fixed rate means a slow refresh pushes later ticks back
			// instead of bunching them; the first tick runs immediately.
			hwPollingExecutors.scheduleWithFixedDelay(pollingOperation, 0L, getPollingInterval(), TimeUnit.MILLISECONDS);
		} else {
			logger.info("hardware broadcast already started");
		}
	}

	private final Runnable pollingOperation = new Runnable() {
		@Override
		public void run() {
			sendHardwareBroadcast();
		}
	};

	private final ThreadFactory threadFactory = new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread p = new Thread(r, "hw-polling-thread");
			p.setDaemon(true);
			return p;
		}
	};

	/**
	 * Catches Throwable because an exception escaping a scheduleWithFixedDelay task would suppress
	 * all further runs.
	 */
	private void sendHardwareBroadcast() {
		try {
			createSystemInfoService();
			final SystemInfo systemInfo = systemInfoService.refresh();
			sendHardwareBroadcast(systemInfo);
		} catch (Throwable e) {
			logger.error("Sending system info broadcast failed", e);
		}
	}

	/**
	 * Runs on the polling thread and resumes the service once on creation; later resumes come from
	 * resume().
	 */
	private void createSystemInfoService() {
		if (systemInfoService == null) {
			logger.info("Creating system info service");
			systemInfoService = new SystemInfoServiceImpl(context);
			systemInfoService.resume();
		}
	}

	/**
	 * Logs each CPU's core frequencies at debug level, then counts the broadcast and sends JSON
	 * only if a service was supplied; the counter rises even without a service.
	 */
	protected void sendHardwareBroadcast(final SystemInfo systemInfo) throws JsonProcessingException {
		logger.info("Sending system info broadcast {}, battery: {}", broadcastCounter, systemInfo.getBattery());
		int cpuNumber = 1;
		for (CpuData x : systemInfo.getCpus()) {
			logger.debug("cpu #" + cpuNumber++ + " corefrequencies:");
			String cores = "";
			for (int c : x.getCoreFrequenciesHz()) {
				cores += c + " ";
			}
			logger.debug(cores);
			logger.debug("avg of corefrequencies: " + x.getAvgOfCoreFrequenciesMhz());
		}

		broadcastCounter++;
		if (workloadEventService != null) {
			final String json = mapper.writeValueAsString(systemInfo);
			workloadEventService.receiveSystemInfoEvent(json);
		}
	}

	/**
	 * shutdown cancels further periodic runs of the task; the field is cleared so a later
	 * startHardwareBroadcast creates a fresh executor.
	 */
	public void pause() {
		logger.info("Stopping. Broadcasts sent:{}", broadcastCounter);
		if (systemInfoService != null) {
			systemInfoService.pause();
		}
		if (hwPollingExecutors != null) {
			hwPollingExecutors.shutdown();
			logger.info("Executor shutdown");
			hwPollingExecutors = null;
		}
	}

	/**
	 * Does nothing until the first tick has created the service, so the initial start has to go
	 * through startHardwareBroadcast.
	 */
	public void resume() {
		logger.info("Resuming. Broadcasts sent:{}", broadcastCounter);
		if (systemInfoService != null) {
			systemInfoService.resume();
			startHardwareBroadcast();
		}
	}
}
