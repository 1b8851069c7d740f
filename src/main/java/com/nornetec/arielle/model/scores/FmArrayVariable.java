package com.nornetec.arielle.model.scores;

import com.google.common.collect.ImmutableList;

/**
 * Several values, e.g. every value of one name; only functions take it. As a single number it is
 * NaN.
 */
public class FmArrayVariable extends FmVariable {
	private final ImmutableList<FmVariable> numbers;

	public FmArrayVariable(ImmutableList<FmVariable> numbers) {
		super(Double.NaN);
		this.numbers = numbers;
	}

	public ImmutableList<FmVariable> getNumbers() {
		return numbers;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof FmArrayVariable && numbers.equals(((FmArrayVariable) o).numbers);
	}

	@Override
	public int hashCode() {
		return numbers.hashCode();
	}

	@Override
	public String toString() {
		return numbers.toString();
	}
}
