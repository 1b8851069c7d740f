package com.nornetec.arielle.model.structure;

/**
 * What a setting's value depends on.
 */
public enum SettingClassifier {
    CONSTANT_FOR_WORKLOAD,
    BDP_FEATURE,
    DEPENDS_ON_HW_INTERNAL
}
