/*
 * Package helpers for the template classes: one turns setting templates into model settings, the
 * other replaces a null list with an empty one.
 */
package com.nornetec.arielle.model.structure;

import com.google.common.collect.ImmutableList;
import com.nornetec.arielle.model.ConcreteSetting;

import java.util.List;

final class TemplateUtil {
    private TemplateUtil() {
    }

    /**
     * Keeps input order. Iterating a null list throws NullPointerException, so the callers shown
     * pass lists that have already gone through orEmpty.
     */
    static ImmutableList<ConcreteSetting> toModelSettings(List<SettingTemplate> settings) {
        ImmutableList.Builder<ConcreteSetting> ret = ImmutableList.builder();
        for (SettingTemplate setting : settings) {
            ret.add(setting.toModelSetting());
        }
        return ret.build();
    }

    static <T> ImmutableList<T> orEmpty(ImmutableList<T> list) {
        return list == null ? ImmutableList.<T>of() : list;
    }
}
