package com.nornetec.arielle.util;

import com.a.a.c.bm;
import com.a.a.c.bv;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.ResultLevelType;
import com.nornetec.arielle.model.types.ResultType;

public class ResultTypeUtil {

    /**
     * Keeps every ResultType linked to testType whose score level is among levelTypes.
     */
    public static bm<ResultType> getByTestTypeAndLevel(
            BenchmarkTestFamily testType,
            bv<ResultLevelType> levelTypes) {

        bm.a<ResultType> returned = bm.h();

        for (ResultType currentType : ResultType.values()) {
            if (currentType.getBenchmarkTests().contains(testType)
                    && levelTypes.contains(currentType.getResultBaseType().getScoreLevel())) {
                returned.c(currentType);
            }
        }
        return returned.b();
    }
}
