/*
 * A script number tied to a result type. ScoreEvaluator creates one for each global it seeds, and
 * toString shows the type's constant name, for example "NAME=1.5".
 */
package com.nornetec.arielle.model.scores;

import com.nornetec.arielle.model.types.ResultType;

/**
 * A global: the value of a result type.
 */
public class FmTypedVariable extends FmVariable {
	private final ResultType resultType;

	public FmTypedVariable(double number, ResultType resultType) {
		super(number);
		this.resultType = resultType;
	}

	public ResultType getResultType() {
		return resultType;
	}

	@Override
	public String toString() {
		return resultType.getJavaConstantName() + "=" + getNumber();
	}
}
