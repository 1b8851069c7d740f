package com.nornetec.arielle.model.types;

import com.google.common.collect.ImmutableMultimap;

/**
 * Workload types that newer ones replace, each with its replacements, for results written before
 * the replacement. None of the workload types this code base knows has been replaced.
 */
public final class DeprecatedWorkloadTypes {

    public static final ImmutableMultimap<WorkloadType, WorkloadType> DEPRECATED_WORKLOAD_TYPES_TO_GOOD_TYPES =
            ImmutableMultimap.of();

    private DeprecatedWorkloadTypes() {
    }
}
