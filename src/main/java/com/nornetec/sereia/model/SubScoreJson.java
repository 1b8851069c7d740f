/*
 * Jackson bean pairing a ResultType with a double score. It is read back through
 * SereiaJsonDeserializeModule, which looks ResultType up by constant name. listOf turns an
 * immutable score map into these beans, keeping only each Score's value.
 */
package com.nornetec.sereia.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.fasterxml.jackson.databind.ser.std.ToStringSerializer;
import com.nornetec.arielle.model.scores.Score;
import com.nornetec.arielle.model.types.ResultType;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * One subscore of a result: its result type (written as its Java constant name) and value.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubScoreJson {

	/**
	 * The text written is whatever ResultType.toString() returns.
	 */
	@JsonSerialize(using = ToStringSerializer.class)
	private ResultType resultType;
	private double score;

	/**
	 * Jackson creates the bean through this no-argument constructor and then fills it through the
	 * setters.
	 */
	public SubScoreJson() {
	}

	public SubScoreJson(ResultType resultType, double score) {
		this.resultType = resultType;
		this.score = score;
	}

	/**
	 * One subscore per map entry, in the map's order.
	 */
	public static ImmutableList<SubScoreJson> listOf(ImmutableMap<ResultType, Score> scores) {
		ImmutableList.Builder<SubScoreJson> builder = ImmutableList.builder();
		for (Map.Entry<ResultType, Score> entry : scores.entrySet()) {
			// Only the Score's numeric value is kept; for example, an entry whose Score has value
			// 150.0 becomes a subscore of 150.0.
			builder.add(new SubScoreJson(entry.getKey(), entry.getValue().getValue()));
		}
		return builder.build();
	}

	public ResultType getResultType() {
		return resultType;
	}

	public void setResultType(ResultType resultType) {
		this.resultType = resultType;
	}

	public double getScore() {
		return score;
	}

	public void setScore(double score) {
		this.score = score;
	}
}
