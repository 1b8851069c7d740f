package com.nornetec.arielle.model.scores;

/**
 * A local or an intermediate value; name is null for a value no variable holds yet.
 */
public class FmUntypedVariable extends FmVariable {
	private final String name;

	public FmUntypedVariable(double number, String name) {
		super(number);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name == null ? super.toString() : name + "=" + getNumber();
	}
}
