package com.nornetec.booga.bmrun;

import com.nornetec.arielle.bmrun.BmRunFsmEvent;
import com.nornetec.arielle.bmrun.BmRunFsmEventFactory;
import com.nornetec.arielle.bmrun.BmRunFsmEventType;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.booga.services.IWorkloadEventService;

/**
 * Makes the run FSM's events from the run activity's run state and its monitoring service's latest
 * system information.
 */
public abstract class AbstractBmRunFsmEventFactory implements BmRunFsmEventFactory {

    /** System information older than this (System.nanoTime()) does not count as refreshed. */
    private volatile long freshSystemInfoRequestedNs = 0;

    protected abstract BenchmarkRunState getBenchmarkRunState();

    protected abstract boolean isWorkloadCleanedUp();

    protected abstract IWorkloadEventService getWorkloadEventService();

    @Override
    public BmRunFsmEvent createFsmEvent(BmRunFsmEventType type) {
        return new BmRunFsmEvent(type, getBenchmarkRunState(), getSystemInfo(), isSystemInfoRefreshed(),
                isWorkloadCleanedUp(), System.nanoTime());
    }

    public SystemInfo getSystemInfo() {
        SystemInfo systemInfo = getWorkloadEventService().getLatestSystemInfo();
        return systemInfo == null ? SystemInfo.getInvalidInstance() : systemInfo;
    }

    /**
     * True once valid system information newer than the last requestFreshSystemInfo has arrived.
     */
    public boolean isSystemInfoRefreshed() {
        SystemInfo systemInfo = getSystemInfo();
        return systemInfo.isValid() && systemInfo.getRelativeTimestampNs() >= freshSystemInfoRequestedNs;
    }

    public void requestFreshSystemInfo() {
        freshSystemInfoRequestedNs = System.nanoTime();
    }

    /**
     * A monitoring event of the given type for the current workload of the run.
     */
    public Event getMonitoringEvent(BenchmarkEventType type) {
        BenchmarkRunState runState = getBenchmarkRunState();
        Workload workload = runState.findByIndex(runState.getBmRunExecutionState().getCurrentWorkloadIndex());
        return new Event(type, workload == null ? null : workload.getParent().getType(),
                workload == null ? null : workload.getType(), -1,
                runState.getBmRunExecutionState().getLoopingCounter());
    }
}
