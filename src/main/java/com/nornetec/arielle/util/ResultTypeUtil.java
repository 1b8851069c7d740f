/*
 * Filters every ResultType constant by test family and score level, and returns the matches as an
 * immutable list.
 */
package com.nornetec.arielle.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.ResultLevelType;
import com.nornetec.arielle.model.types.ResultType;

public class ResultTypeUtil {

    /**
     * Keeps every ResultType linked to testType whose score level is among levelTypes.
     */
    public static ImmutableList<ResultType> getByTestTypeAndLevel(
            BenchmarkTestFamily testType,
            ImmutableSet<ResultLevelType> levelTypes) {

        ImmutableList.Builder<ResultType> returned = ImmutableList.builder();

        // Constants are visited in declaration order, so the result keeps that order, and an empty
        // levelTypes set gives an empty list.
        for (ResultType currentType : ResultType.values()) {
            // A type linked to several test families matches when any one of them equals testType.
            if (currentType.getBenchmarkTests().contains(testType)
                    && levelTypes.contains(currentType.getResultBaseType().getScoreLevel())) {
                returned.add(currentType);
            }
        }
        return returned.build();
    }
}
