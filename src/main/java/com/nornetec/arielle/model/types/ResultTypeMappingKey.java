/*
 * Pairs a workload type with a result position to form the lookup key of the result type mapping
 * table. Both fields are compared by reference.
 */
package com.nornetec.arielle.model.types;

final class ResultTypeMappingKey {

    private final WorkloadType workloadType;
    private final ResultPosition resultPosition;

    public ResultTypeMappingKey(final WorkloadType workloadType,
                                final ResultPosition resultPosition) {
        this.workloadType = workloadType;
        this.resultPosition = resultPosition;
    }

    @Override
    public final String toString() {
        return "[" + workloadType + ", " + resultPosition + "]";
    }

    public final WorkloadType getWorkloadType() {
        return workloadType;
    }

    public final ResultPosition getResultPosition() {
        return resultPosition;
    }

    public final Preset getPreset() {
        return workloadType.getPreset();
    }

    @Override
    public final int hashCode() {
        // Starts at 1 and folds in the position and then the workload with prime 31, counting null
        // fields as 0. That gives 961 + 31 * positionHash + workloadHash, so a key with both
        // fields null hashes to 961.
        final int prime = 31;
        int result = 1;
        result = prime * result +
                ((resultPosition == null) ? 0 : resultPosition.hashCode());
        result = prime * result +
                ((workloadType == null) ? 0 : workloadType.hashCode());
        return result;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        ResultTypeMappingKey other = (ResultTypeMappingKey) obj;
        // Both fields are compared with ==, so equal keys hold the same objects and therefore
        // share a hash code.
        if (resultPosition != other.resultPosition) return false;
        if (workloadType != other.workloadType) return false;
        return true;
    }

}
