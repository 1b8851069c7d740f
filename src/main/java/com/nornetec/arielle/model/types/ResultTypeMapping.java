/*
 * Builds an immutable multimap once, at class initialization, from (workload type, result
 * position) keys to mappings that each carry one ResultType, then answers lookups in both
 * directions. The static block runs the PCMark 8 builder and then the 3DMark Android builder, and
 * each derives workload types from result type names. The table is checked before any lookup can
 * run, so a bad table fails class loading. Forward lookups return the mapped result type or
 * UNKNOWN, and can retry with the replacements of deprecated workload types. The reverse lookup
 * relies on two mappings being equal whenever their result types are.
 */
package com.nornetec.arielle.model.types;

import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResultTypeMapping {

    private static final Logger log = LoggerFactory.getLogger(ResultTypeMapping.class);

    private static final ImmutableMultimap<ResultTypeMappingKey, ResultTypeMapping> instances;

    static {
        final ImmutableMultimap.Builder<ResultTypeMappingKey, ResultTypeMapping> builder = ImmutableMultimap.builder();

        buildPcmark8CompoundAndPrimaryScoreMappings(builder);
        build3DMarkAndroidScoreMappings(builder);

        instances = builder.build();

        // validation: each key must map to exactly one result type
        for (final ResultTypeMappingKey key : instances.keySet()) {
            final ImmutableCollection<ResultTypeMapping> mappings = instances.get(key);

            Set<ResultType> r = new HashSet<>();
            for (final ResultTypeMapping mapping : mappings) {
                r.add(mapping.getResultType());
            }

            if (r.size() != 1) {
                throw new IllegalStateException(
                        "Conflicting mappings for key " + key + "\n" + mappings);
            }
        }
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        ResultTypeMapping other = (ResultTypeMapping) obj;
        if (this.resultType != other.resultType) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        return this.resultType.hashCode();
    }

    private static void build3DMarkAndroidScoreMappings(
            final ImmutableMultimap.Builder<ResultTypeMappingKey, ResultTypeMapping> instances) {
        for (final TestAndPresetType testAndPresetType : TestAndPresetType
                .getByProduct(Product.DM_ANDROID)) {
            ImmutableCollection<ResultType> resultTypes = ResultType
                    .getByTestPresetAndLevel(testAndPresetType.getBenchmarkTestFamily(),
                            testAndPresetType.getPreset(),
                            ResultLevelType.TEST_PART);

            ImmutableCollection<ResultType> defaultTypes = ResultType
                    .getByTestPresetAndLevel(testAndPresetType.getBenchmarkTestFamily(),
                            Preset.DEFAULT,
                            ResultLevelType.TEST_PART);

            // DEFAULT-preset result types are merged in for every preset of the family. When a
            // family has several presets, the same defaults can be registered more than once, and
            // the validation tolerates that.
            resultTypes = ImmutableSet.<ResultType>builder()
                    .addAll(resultTypes)
                    .addAll(defaultTypes)
                    .build();

            for (final ResultType resultType : resultTypes) {
                final String camelCaseNameWithoutPreset = resultType
                        .getCamelCaseNameWithoutPreset();
                // The workload name is the camel-case name without preset, with no preset suffix,
                // unlike in the PCMark 8 builder.
                final WorkloadType workloadType = WorkloadType.findByName(camelCaseNameWithoutPreset);

                // Skipping result types whose preset differs from the workload type's preset keeps
                // the constructor's preset check from throwing for them.
                if (resultType.getPreset() != workloadType.getPreset()) {
                    continue;
                }

                if (workloadType.getProduct() != Product.DM_ANDROID) {
                    throw new RuntimeException(resultType + " expected WorkloadType named "
                            + camelCaseNameWithoutPreset + " belonging to DM_ANDROID not "
                            + workloadType);
                }

                registerMapping(instances,
                        new ResultTypeMappingKey(workloadType,
                                ResultPosition.WORKLOAD_PRIMARY_RESULT),
                        resultType);
            }
        }
    }

    private static void buildPcmark8CompoundAndPrimaryScoreMappings(
            final ImmutableMultimap.Builder<ResultTypeMappingKey, ResultTypeMapping> instances) {
        for (final TestAndPresetType testAndPresetType : TestAndPresetType
                .getByProduct(Product.PCMARK_8)) {
            ImmutableCollection<ResultType> resultTypes = ResultType
                    .getByTestPresetAndLevel(testAndPresetType.getBenchmarkTestFamily(),
                            testAndPresetType.getPreset(),
                            ResultLevelType.TEST_PART);

            ImmutableCollection<ResultType> defaultTypes = ResultType
                    .getByTestPresetAndLevel(testAndPresetType.getBenchmarkTestFamily(),
                            Preset.DEFAULT,
                            ResultLevelType.TEST_PART);

            resultTypes = ImmutableSet.<ResultType>builder()
                    .addAll(resultTypes)
                    .addAll(defaultTypes)
                    .build();

            for (final ResultType resultType : resultTypes) {
                // Appends the preset's short name to the camel-case name without preset, so a name
                // "Abc" with short name "Q" looks up "AbcQ".
                final String workloadName = resultType.getCamelCaseNameWithoutPreset()
                        + resultType.getPreset().getShortName();
                final WorkloadType workloadType = WorkloadType.findByName(workloadName);

                if (workloadType.getProduct() != Product.PCMARK_8) {
                    throw new RuntimeException(resultType + " expected WorkloadType named "
                            + workloadName + " belonging to PCMark 8 not " + workloadType);
                }

                // Each PCMark 8 result type is registered under both the primary and the compound
                // position of one workload type. No preset filter runs first, so a preset mismatch
                // throws from the constructor during class loading, unless the workload's preset
                // is UNKNOWN.
                registerMapping(instances,
                        new ResultTypeMappingKey(workloadType, ResultPosition.WORKLOAD_PRIMARY_RESULT),
                        resultType);
                registerMapping(instances,
                        new ResultTypeMappingKey(workloadType, ResultPosition.WORKLOAD_COMPOUND_RESULT),
                        resultType);
            }
        }

    }

    public static synchronized ImmutableCollection<ResultTypeMapping> getAll() {
        return instances.values();
    }

    /**
     * Creating the mapping runs the constructor's preset check before the mapping goes into the
     * builder under its own key.
     */
    public static synchronized void registerMapping(
            final ImmutableMultimap.Builder<ResultTypeMappingKey, ResultTypeMapping> instances, final ResultTypeMappingKey key,
            ResultType resultType) {
        ResultTypeMapping rtm = new ResultTypeMapping(key, resultType);
        instances.put(rtm.key, rtm);
    }

    @Override
    public final String toString() {
        return "[key=" + key + ", resultType=" + resultType + "]";
    }

    private final ResultTypeMappingKey key;
    private final ResultType resultType;

    private ResultTypeMapping(final ResultTypeMappingKey key, final ResultType resultType) {
        this.key = key;
        this.resultType = resultType;

        // A null key skips the check; in this class only getWorkloadType's probe passes one. A key
        // whose workload preset is UNKNOWN is also exempt.
        if (key != null && key.getPreset() != Preset.UNKNOWN) {
            if (key.getPreset() != resultType.getPreset()) {
                throw new IllegalArgumentException(
                        "Incompatible preset mapping key:" + key + " vs resultType:" + resultType);
            }
        }
    }

    public static synchronized ResultType getResultType(final ResultTypeMappingKey key) {
        // Validation leaves one distinct result type per key, so the first mapping stands for all
        // of them.
        if (instances.containsKey(key)) {
            return getMapping(key).resultType;
        } else {
            return ResultType.UNKNOWN;
        }
    }

    private static ResultTypeMapping getMapping(final ResultTypeMappingKey key) {
        final ImmutableCollection<ResultTypeMapping> mappings = instances.get(key);
        // Returns null for an unmapped key, which find passes on, where getResultType gives
        // UNKNOWN instead.
        return mappings.size() == 0 ? null : mappings.iterator().next();
    }

    public static synchronized ResultTypeMapping find(final ResultTypeMappingKey key) {
        return getMapping(key);
    }

    public final ResultType getResultType() {
        return resultType;
    }

    public static ResultType getResultType(final Preset preset, final WorkloadType wlType,
                                           final ResultPosition resultPosition) {
        return getResultType(new ResultTypeMappingKey(wlType, resultPosition));
    }

    /***
     * Looks up the result type for the given key. If none is mapped, tries the good workload types
     * that replace the key's deprecated workload type and have the given preset.
     *
     * @param shouldBePresetIfUnknown - preset a replacement workload type must have
     * @param key                     - requested workload type and result position
     * @return found result type or ResultType.UNKNOWN if not found
     */
    private static ResultType findResultType(final Preset shouldBePresetIfUnknown, final ResultTypeMappingKey key) {
        ResultType resultType = getResultType(key);
        if (resultType == ResultType.UNKNOWN) {
            // Fallback for deprecated workload types: replacements are tried in the order the
            // table returns them, and those with another preset are skipped. The first replacement
            // that has a mapping at the same result position wins.
            for (WorkloadType wlt : DeprecatedWorkloadTypes.DEPRECATED_WORKLOAD_TYPES_TO_GOOD_TYPES.get(key.getWorkloadType())) {
                if (wlt.getPreset() == shouldBePresetIfUnknown) {
                    resultType = getResultType(new ResultTypeMappingKey(wlt, key.getResultPosition()));
                    if (resultType != ResultType.UNKNOWN) {
                        return resultType;
                    }
                }
            }
            return ResultType.UNKNOWN;
        } else {
            return resultType;
        }
    }

    public static ResultType getResultTypeOrThrow(final Preset shouldBePresetIfUnknown, final WorkloadType wlType,
                                                  final ResultPosition resultPosition) {
        final ResultTypeMappingKey resultTypeMappingKey = new ResultTypeMappingKey(wlType, resultPosition);
        final ResultType resultType = findResultType(shouldBePresetIfUnknown, resultTypeMappingKey);
        // An UNKNOWN left after the fallback becomes an IllegalArgumentException that names the
        // key and the preset used for replacements.
        if (resultType == ResultType.UNKNOWN) {
            throw new IllegalArgumentException(
                    "Unknown result type " + resultTypeMappingKey + ". shouldBePresetIfUnknown:" + shouldBePresetIfUnknown);
        }
        return resultType;
    }

    public static WorkloadType getWorkloadType(final ResultType resultType) {
        // Inverts the multimap and looks up a mapping with a null key. Equality ignores the key,
        // so this finds every key registered for the result type.
        final ImmutableCollection<ResultTypeMappingKey> mappings = instances.inverse()
                .get(new ResultTypeMapping(null, resultType));

        final Set<WorkloadType> s = new HashSet<>();
        for (final ResultTypeMappingKey key : mappings) {
            s.add(key.getWorkloadType());
        }

        // PCMark 8 registers a result type under the primary and compound positions of one
        // workload type, so both keys collapse to one entry here. Only several distinct workload
        // types throw, and an empty set gives WorkloadType.UNKNOWN.
        if (s.size() > 1) {
            throw new RuntimeException("Can't determine single " + mappings);
        }

        return s.size() == 0 ? WorkloadType.UNKNOWN : s.iterator().next();
    }
}
