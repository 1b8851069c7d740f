/*
 * Hashable key combining a benchmark test family, a result base type and a preset. forResultType
 * expands one ResultType into one key per benchmark test family it lists, and each key shares that
 * type's base type and preset. Equality and hashing use all three fields, so keys built from
 * different result types are equal when they share family, base type and preset.
 */
package com.nornetec.arielle.model.types.internal;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.Preset;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.ResultType;

public final class BenchmarkTestAndBaseTypeKey {
    private final BenchmarkTestFamily bmTest;
    private final ResultBaseType resultBaseType;
    private final Preset preset;

    public BenchmarkTestAndBaseTypeKey(BenchmarkTestFamily benchmarkTest, ResultBaseType resultBaseType, Preset preset) {
        this.bmTest = benchmarkTest;
        this.resultBaseType = resultBaseType;
        this.preset = preset;
    }

    /**
     * For a result type listing two families, the list holds two keys that differ only in bmTest,
     * in the set's iteration order. An empty family set gives an empty list.
     */
    public static ImmutableList<BenchmarkTestAndBaseTypeKey> forResultType(ResultType resultType) {
        ImmutableList.Builder<BenchmarkTestAndBaseTypeKey> builder = ImmutableList.builder();
        for (BenchmarkTestFamily bmTest : resultType.getBenchmarkTests()) {
            builder.add(new BenchmarkTestAndBaseTypeKey(bmTest, resultType.getResultBaseType(), resultType.getPreset()));
        }
        return builder.build();
    }


    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("[");
        builder.append(bmTest);
        builder.append(", ");
        builder.append(resultBaseType);
        builder.append(", ");
        builder.append(preset);
        builder.append("]");
        return builder.toString();
    }

    @Override
    public final int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field contributes 0, so a key whose three fields are all null hashes to
        // ((31*1+0)*31+0)*31+0 = 29791.
        result = prime * result + ((bmTest == null) ? 0 : bmTest.hashCode());
        result = prime * result + ((preset == null) ? 0 : preset.hashCode());
        result = prime * result + ((resultBaseType == null) ? 0 : resultBaseType.hashCode());
        return result;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BenchmarkTestAndBaseTypeKey other = (BenchmarkTestAndBaseTypeKey) obj;
        // Fields are compared with != by reference, so keys are equal only when each field holds
        // the same instance or both are null. The getClass check above also rejects any other
        // class.
        if (bmTest != other.bmTest)
            return false;
        if (preset != other.preset)
            return false;
        if (resultBaseType != other.resultBaseType)
            return false;
        return true;
    }

}
