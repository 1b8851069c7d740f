package com.nornetec.arielle.monitoring;

import com.nornetec.arielle.model.types.WorkloadSetType;
import com.nornetec.arielle.model.types.WorkloadSetTypeEnum;
import com.nornetec.arielle.model.types.WorkloadType;
import com.nornetec.arielle.util.WorkloadSetTypeUtil;

/**
 * A benchmark event used in the MonitoringData domain object. It can be parsed from and written to
 * a colon separated string.
 */
public class Event {
    /**
     * The separator must not occur in the name or in type and workload names; an extra colon
     * changes the part count and the string no longer parses.
     */
    private static final String SEPARATOR = ":";
    private static final char[] separatorInCharArray = SEPARATOR.toCharArray();
    public static final Event EMPTY_EVENT = new Event(BenchmarkEventType.UNKNOWN, WorkloadSetTypeEnum.UNKNOWN, WorkloadType.UNKNOWN, 0, 0);

    public final BenchmarkEventType type;
    public final WorkloadSetType workloadSet;
    public final WorkloadType workload;
    public final int setIndex;
    public final int repeatIndex;
    public final String name;

    /**
     * @param type        This is the type of event. This together with name identifies events.
     * @param workloadSet This is the workloadSet type.
     * @param workload    This is describing the workload of the event.
     * @param setIndex    The ordinal index of the current instance.
     * @param repeatIndex The ordinal index of the repetition of the current instance.
     * @param name        Name of the event, may be null.
     */
    public Event(BenchmarkEventType type, WorkloadSetType workloadSet, WorkloadType workload, int setIndex, int repeatIndex, String name) {
        // Fields are stored as given; name may be null.
        this.type = type;
        this.workloadSet = workloadSet;
        this.workload = workload;
        this.setIndex = setIndex;
        this.repeatIndex = repeatIndex;
        this.name = name;
    }

    /**
     * Event without a name; in equals such an event matches events of any name.
     */
    public Event(BenchmarkEventType type, WorkloadSetType workloadSet, WorkloadType workload, int setIndex, int repeatIndex) {
        this(type, workloadSet, workload, setIndex, repeatIndex, null);
    }

    /**
     * Five parts are type:workloadSet:workload:setIndex:repeatIndex; six parts insert the name
     * right after the type. Any other count throws IllegalArgumentException.
     */
    public Event(String eventString) {
        // A limit of -1 keeps trailing empty parts, so "X:Y:Z::" still yields five parts with
        // empty indices.
        String[] parts = eventString.split(SEPARATOR, -1);
        if (parts == null || (parts.length != 5 && parts.length != 6)) {
            throw new IllegalArgumentException("String can not be parsed as monitoring event " + eventString);
        }
        if (parts.length == 5) {
            this.type = BenchmarkEventType.getByName(parts[0]);
            this.workloadSet = WorkloadSetTypeUtil.safeFindByName(parts[1]);
            this.workload = WorkloadType.get(parts[2]);
            // An empty index field reads as 0; a non-numeric one makes Integer.parseInt throw
            // NumberFormatException.
            this.setIndex = parts[3].length() > 0 ? Integer.parseInt(parts[3]) : 0;
            this.repeatIndex = parts[4].length() > 0 ? Integer.parseInt(parts[4]) : 0;
            this.name = null;
        } else {
            this.type = BenchmarkEventType.getByName(parts[0]);
            this.name = parts[1];
            this.workloadSet = WorkloadSetTypeUtil.safeFindByName(parts[2]);
            this.workload = WorkloadType.get(parts[3]);
            this.setIndex = parts[4].length() > 0 ? Integer.parseInt(parts[4]) : 0;
            this.repeatIndex = parts[5].length() > 0 ? Integer.parseInt(parts[5]) : 0;
        }
    }

    public BenchmarkEventType getType() {
        return type;
    }

    public String getEventTypeString() {
        return type.getName();
    }

    public String getName() {
        return name;
    }

    /**
     * Writes the six-part form only when a name is set, matching the layouts the string
     * constructor accepts.
     */
    @Override
    public String toString() {
        if (name != null) {
            return getEventTypeString() +
                    SEPARATOR +
                    name +
                    SEPARATOR +
                    workloadSet.getName() +
                    SEPARATOR +
                    workload.getName() +
                    SEPARATOR +
                    setIndex +
                    SEPARATOR +
                    repeatIndex;
        } else {
            return getEventTypeString() +
                    SEPARATOR +
                    workloadSet.getName() +
                    SEPARATOR +
                    workload.getName() +
                    SEPARATOR +
                    setIndex +
                    SEPARATOR +
                    repeatIndex;
        }
    }

    public WorkloadSetType getWorkloadSet() {
        return workloadSet;
    }

    public WorkloadType getWorkloadType() {
        return workload;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Event event = (Event) o;

        if (repeatIndex != event.repeatIndex) return false;
        if (setIndex != event.setIndex) return false;
        if (type != event.type) return false;
        if (workload != event.workload) return false;
        if (workloadSet != null
                ? !workloadSet.equals(event.workloadSet)
                : event.workloadSet != null) return false;

        // If event names are both given then use it to distinguish similar events. Otherwise
        // use it as wild card to match all events of same type.
        return name == null || event.getName() == null || name.equals(event.getName());
    }

    @Override
    public int hashCode() {
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (workload != null ? workload.hashCode() : 0);
        result = 31 * result + (workloadSet != null ? workloadSet.hashCode() : 0);
        result = 31 * result + setIndex;
        result = 31 * result + repeatIndex;
        // The name is not hashed: equals treats a null name as matching any name.
        result = 31 * result;
        return result;
    }
}
