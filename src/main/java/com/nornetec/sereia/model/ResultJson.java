/*
 * Carries one benchmark result for JSON: an overall score, sub-scores, the test-and-preset type, a
 * capped flag and an OS version, with value equality over all five fields. The static of factories
 * build a result from a BenchmarkRunState. They read the scores the run state returns for pass
 * index -1, choose which sub-scores to keep by test family, and convert them through
 * SubScoreJson.listOf. They then look up the overall score through TestDb. Results built this way
 * always have capped set to false.
 */
package com.nornetec.sereia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.nornetec.arielle.model.BenchmarkRunState;
import com.nornetec.arielle.model.Workload;
import com.nornetec.arielle.model.WorkloadResult;
import com.nornetec.arielle.model.WorkloadResultItem;
import com.nornetec.arielle.model.scores.Score;
import com.nornetec.arielle.model.testdb.TestDb;
import com.nornetec.arielle.model.testdbloaders.AllResultTypes;
import com.nornetec.arielle.model.types.BenchmarkTestFamily;
import com.nornetec.arielle.model.types.ResultBaseType;
import com.nornetec.arielle.model.types.ResultLevelType;
import com.nornetec.arielle.model.types.ResultType;
import com.nornetec.arielle.model.types.TestAndPresetType;
import com.nornetec.arielle.util.ScoreUtility;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultJson {

	/**
	 * Set to 0 by the of factory when no overall-level score is found.
	 */
	private int overallScore;
	private List<SubScoreJson> subScores = new ArrayList<>();
	private TestAndPresetType testAndPresetType;
	private boolean capped;
	private String osVersion;

	public ResultJson() {
	}

	public ResultJson(int overallScore, TestAndPresetType testAndPresetType, boolean capped, String osVersion) {
		this.overallScore = overallScore;
		this.testAndPresetType = testAndPresetType;
		this.capped = capped;
		this.osVersion = osVersion;
	}

	public ResultJson(int overallScore, List<SubScoreJson> subScores, TestAndPresetType testAndPresetType, boolean capped, String osVersion) {
		this.overallScore = overallScore;
		this.subScores = subScores;
		this.testAndPresetType = testAndPresetType;
		this.capped = capped;
		this.osVersion = osVersion;
	}

	public int getOverallScore() {
		return overallScore;
	}

	public void setOverallScore(int overallScore) {
		this.overallScore = overallScore;
	}

	public List<SubScoreJson> getSubScores() {
		return subScores;
	}

	public void setSubScores(List<SubScoreJson> subScores) {
		this.subScores = subScores;
	}

	public TestAndPresetType getTestAndPresetType() {
		return testAndPresetType;
	}

	public void setTestAndPresetType(TestAndPresetType testAndPresetType) {
		this.testAndPresetType = testAndPresetType;
	}

	public boolean isCapped() {
		return capped;
	}

	public void setCapped(boolean capped) {
		this.capped = capped;
	}

	public String getOsVersion() {
		return osVersion;
	}

	public void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	@Override
	public String toString() {
		return "ResultJson{" +
				"overallScore=" + overallScore +
				", subScores=" + subScores +
				", testAndPresetType=" + testAndPresetType +
				", capped=" + capped +
				", osVersion='" + osVersion + '\'' +
				'}';
	}

	/**
	 * Requires exactly the same class, not a subclass. Sub-scores are compared with List.equals,
	 * so order matters, and null fields are equal only to null.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		ResultJson that = (ResultJson) o;

		if (overallScore != that.overallScore) return false;
		if (capped != that.capped) return false;
		if (subScores != null ? !subScores.equals(that.subScores) : that.subScores != null) return false;
		if (testAndPresetType != null ? !testAndPresetType.equals(that.testAndPresetType) : that.testAndPresetType != null)
			return false;
		return osVersion != null ? osVersion.equals(that.osVersion) : that.osVersion == null;

	}

	/**
	 * Combines the same five fields as equals with the multiply-by-31 scheme, so equal results
	 * hash alike; capped adds 1 or 0.
	 */
	@Override
	public int hashCode() {
		int result = overallScore;
		result = 31 * result + (subScores != null ? subScores.hashCode() : 0);
		result = 31 * result + (testAndPresetType != null ? testAndPresetType.hashCode() : 0);
		result = 31 * result + (capped ? 1 : 0);
		result = 31 * result + (osVersion != null ? osVersion.hashCode() : 0);
		return result;
	}

	public static ResultJson of(TestAndPresetType testAndPresetType, BenchmarkRunState runState, String osVersion) {
		// This one map supplies the component-test scores, the battery work score and the overall
		// score below.
		final ImmutableMap<ResultType, Score> resultTypes = runState.getScoresForPassIndex(-1);

		ImmutableMap<ResultType, Score> scores;
		// The six work families, plain, V2 and V3 and their battery variants, skip the workload
		// walk. Every other family gets its component-test scores plus workload scores.
		if (testAndPresetType.getBenchmarkTestFamily() != BenchmarkTestFamily.PCMA_WORK
			&& testAndPresetType.getBenchmarkTestFamily() != BenchmarkTestFamily.PCMA_WORK_BATTERY
			&& testAndPresetType.getBenchmarkTestFamily() != BenchmarkTestFamily.PCMA_WORK_V2
			&& testAndPresetType.getBenchmarkTestFamily() != BenchmarkTestFamily.PCMA_WORK_V2_BATTERY
			&& testAndPresetType.getBenchmarkTestFamily() != BenchmarkTestFamily.PCMA_WORK_V3
			&& testAndPresetType.getBenchmarkTestFamily() != BenchmarkTestFamily.PCMA_WORK_V3_BATTERY) {
			// Rest of the tests have workload scores added to them
			ImmutableMap.Builder<ResultType, Score> workloadScores = new ImmutableMap.Builder<>();
			// For each workload result, the primary item is added when present, and secondary
			// items only at TEST_PART or TEST_SECONDARY level. Guava's builder throws
			// IllegalArgumentException at build time if two items share a result type.
			for (Workload workload : runState.getAllWorkloads()) {
				for (WorkloadResult wr : workload.getResults()) {

					if (wr.getPrimaryResultItem() != null) {
						workloadScores.put(wr.getPrimaryResultItem().getResultType(), wr.getPrimaryResultItem().getAsScore());
					}
					if (wr.getSecondaryResultItems() != null) {
						for (WorkloadResultItem secondaryResultItem : wr.getSecondaryResultItems()) {
							if (secondaryResultItem.getResultType().getResultLevelType() == ResultLevelType.TEST_PART
								|| secondaryResultItem.getResultType().getResultLevelType() == ResultLevelType.TEST_SECONDARY) {
								workloadScores.put(secondaryResultItem.getResultType(), secondaryResultItem.getAsScore());
							}
						}
					}
				}
			}
			ImmutableMap<ResultType, Score> componentTestScores = ScoreUtility.filterByLevel(resultTypes, ResultLevelType.COMPONENT_TEST);

			// A result type present in both the component scores and the workload scores is a
			// duplicate key, so build throws IllegalArgumentException.
			scores = ImmutableMap.<ResultType, Score>builder()
					.putAll(componentTestScores)
					.putAll(workloadScores.build())
					.build();
		} else {
			// Work tests only have component scores
			scores = ScoreUtility.filterByLevel(resultTypes, ResultLevelType.COMPONENT_TEST);

			// Battery variants also get the PCMARK base-type score under PCMA_WORK_SCORE; Guava's
			// builder rejects a null score with NullPointerException.
			if (testAndPresetType.getBenchmarkTestFamily() == BenchmarkTestFamily.PCMA_WORK_BATTERY
				|| testAndPresetType.getBenchmarkTestFamily() == BenchmarkTestFamily.PCMA_WORK_V2_BATTERY
				|| testAndPresetType.getBenchmarkTestFamily() == BenchmarkTestFamily.PCMA_WORK_V3_BATTERY) {
				// Work tests with battery condition test also have work score
				scores = ImmutableMap.<ResultType, Score>builder()
						.putAll(scores)
						.put(AllResultTypes.PCMA_WORK_SCORE, ScoreUtility.findSingleScoreByType(resultTypes, ResultBaseType.PCMARK))
						.build();
			}
		}


		ImmutableList<SubScoreJson> subScores = SubScoreJson.listOf(scores);
		int overallScore;
		// The overall result type comes from the test type at OVERALL level; if the run has no
		// score under that type, overallScore is 0.
		final Score score = resultTypes.get(TestDb.getResultTypeByTestAndLevel(testAndPresetType, ResultLevelType.OVERALL));
		if (score == null) {
			overallScore = 0;
		} else {
			overallScore = score.getIntValue();
		}

		return new ResultJson(overallScore, subScores, testAndPresetType, false, osVersion);
	}

	public static ResultJson of(BenchmarkRunState runState) {
		// The test type is taken from the run's first explicit benchmark test info item, and the
		// OS version is empty.
		final TestAndPresetType type = runState.findFirstExplicitBenchmarkTestInfoitem().getTestAndPresetType();
		return of(type, runState, "");
	}

	public static ResultJson of(BenchmarkRunState runState, String osVersion) {
		// Same as the one-argument form, but the caller supplies the OS version.
		final TestAndPresetType type = runState.findFirstExplicitBenchmarkTestInfoitem().getTestAndPresetType();
		return of(type, runState, osVersion);
	}
}
