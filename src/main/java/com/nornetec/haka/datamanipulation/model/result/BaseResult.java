/*
 * Named numeric measurement with its unit, set in the constructor and read through getters; the
 * subclasses shown always pass "ms" as the unit.
 */
package com.nornetec.haka.datamanipulation.model.result;

public class BaseResult {
	String name;
	double value;
	String unitOfMeasure;

	public BaseResult(String name, double value, String unitOfMeasure) {
		super();
		this.name = name;
		this.value = value;
		this.unitOfMeasure = unitOfMeasure;
	}

	public String getName() {
		return name;
	}

	public double getValue() {
		return value;
	}

	public String getUnitOfMeasure() {
		return unitOfMeasure;
	}

}
