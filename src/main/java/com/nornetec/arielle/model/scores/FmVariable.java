package com.nornetec.arielle.model.scores;

import com.google.common.collect.ImmutableSet;

/**
 * A value of a score script. Its dependencies are the variables it was computed from.
 */
public abstract class FmVariable {
	private final double number;
	private ImmutableSet<FmVariable> dependencies = ImmutableSet.of();

	protected FmVariable(double number) {
		this.number = number;
	}

	public double getNumber() {
		return number;
	}

	public ImmutableSet<FmVariable> getDependencies() {
		return dependencies;
	}

	public void setDependencies(ImmutableSet<FmVariable> dependencies) {
		this.dependencies = dependencies;
	}

	/**
	 * Equal numbers, or both NaN.
	 */
	public static boolean valueEquals(double n1, double n2) {
		return Double.compare(n1, n2) == 0 || n1 == n2;
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o.getClass() == getClass() && valueEquals(number, ((FmVariable) o).number);
	}

	@Override
	public int hashCode() {
		return Double.hashCode(number == 0.0 ? 0.0 : number);
	}

	@Override
	public String toString() {
		return Double.toString(number);
	}
}
