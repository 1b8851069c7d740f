package com.nornetec.booga.bmrun;

import com.nornetec.arielle.bmrun.BmRunFsmEvent;
import com.nornetec.arielle.bmrun.BmRunFsmEventFactory;
import com.nornetec.arielle.bmrun.BmRunFsmEventType;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.BmRunExecutionState;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.systeminfo.SystemInfo;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.monitoring.BenchmarkEventType;
import com.nornetec.arielle.monitoring.Event;
import com.nornetec.booga.services.IWorkloadEventService;

/**
 * Makes the run FSM's events on Android from the run activity's run state and its workload event
 * service, which holds the latest system information the poller sent.
 */
public abstract class AbstractBmRunFsmEventFactory implements BmRunFsmEventFactory {
    /** System information older than this request does not count as refreshed. */
    private long freshSystemInfoRequestNanos = Long.MIN_VALUE;

    protected abstract BenchmarkRunState getBenchmarkRunState();

    protected abstract boolean isWorkloadCleanedUp();

    protected abstract IWorkloadEventService getWorkloadEventService();

    /**
     * Asks for system information newer than now before the FSM goes on.
     */
    public void requestFreshSystemInfo() {
        freshSystemInfoRequestNanos = System.nanoTime();
    }

    /**
     * The latest valid system information, or an invalid one while there is none.
     */
    public SystemInfo getSystemInfo() {
        IWorkloadEventService service = getWorkloadEventService();
        SystemInfo info = service == null ? null : service.getLatestSystemInfo();
        return info == null ? SystemInfo.getInvalidInstance() : info;
    }

    public boolean isSystemInfoRefreshed() {
        SystemInfo info = getSystemInfo();
        return info.isValid() && info.getRelativeTimestampNs() >= freshSystemInfoRequestNanos;
    }

    /**
     * An event of the workload the run is at, for the monitoring data.
     */
    public Event getMonitoringEvent(BenchmarkEventType type) {
        BenchmarkRunState state = getBenchmarkRunState();
        BmRunExecutionState execution = state.getBmRunExecutionState();
        Workload workload = state.findByIndex(execution.getCurrentWorkloadIndex());
        return workload == null
            ? new Event(type, WorkloadSetTypeEnum.UNKNOWN, WorkloadType.UNKNOWN, execution.getCurrentWorkloadIndex(),
                execution.getLoopingCounter())
            : new Event(type, workload.getParentWorkload().getType(), workload.getType(),
                execution.getCurrentWorkloadIndex(), execution.getLoopingCounter());
    }

    @Override
    public BmRunFsmEvent createFsmEvent(BmRunFsmEventType type) {
        return new BmRunFsmEvent(type, getBenchmarkRunState(), getSystemInfo(), isSystemInfoRefreshed(),
            isWorkloadCleanedUp(), System.nanoTime());
    }
}
