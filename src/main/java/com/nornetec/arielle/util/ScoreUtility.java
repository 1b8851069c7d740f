package com.nornetec.arielle.util;

import com.google.common.collect.ImmutableMap;
import com.nornetec.arielle.model.scores.Score;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.ResultLevelType;
import com.nornetec.arielle.model.types.ResultType;

import java.util.Map;

/**
 * Picks scores out of a run's result-type-to-score map.
 */
public final class ScoreUtility {

  private ScoreUtility() {
  }

  /**
   * The scores whose result type is of the given level, in the map's order.
   */
  public static ImmutableMap<ResultType, Score> filterByLevel(ImmutableMap<ResultType, Score> scores, ResultLevelType level) {
    ImmutableMap.Builder<ResultType, Score> builder = ImmutableMap.builder();
    for (Map.Entry<ResultType, Score> entry : scores.entrySet()) {
      if (entry.getKey().getResultLevelType() == level) {
        builder.put(entry);
      }
    }
    return builder.build();
  }

  /**
   * The first score whose result type has the given base type, or null.
   */
  public static Score findSingleScoreByType(ImmutableMap<ResultType, Score> scores, ResultBaseType baseType) {
    for (Map.Entry<ResultType, Score> entry : scores.entrySet()) {
      if (entry.getKey().getResultBaseType() == baseType) {
        return entry.getValue();
      }
    }
    return null;
  }
}
