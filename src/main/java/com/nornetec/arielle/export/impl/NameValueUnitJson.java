/*
 * Adds a unit to NameValueJson. The HTML array serializer reads the value and the unit, while the
 * XML module's mixin reduces it to the value alone.
 */
package com.nornetec.arielle.export.impl;

public class NameValueUnitJson extends NameValueJson {

  private String unit;

  public NameValueUnitJson() {
  }

  public NameValueUnitJson(String name, String value, String unit) {
    super(name, value);
		this.unit = unit;
  }

  public String getUnit() {
    return unit;
  }

	public void setUnit(String unit) {
		this.unit = unit;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof NameValueUnitJson)) return false;
    // Checks the inherited name and value first, and only then compares the unit.
    if (!super.equals(o)) return false;

		NameValueUnitJson that = (NameValueUnitJson) o;

		if (unit != null ? !unit.equals(that.unit) : that.unit != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = super.hashCode();
		// Builds on the parent hash, so objects that are equal here also hash the same.
		result = 31 * result + (unit != null ? unit.hashCode() : 0);
		return result;
	}

  @Override
  public String toString() {
    return "NameValueUnitJson{" +
        "unit='" + unit + '\'' +
        "} " + super.toString();
  }
}
