/*
 * Holds a mutable string name and value with bean-style accessors, and compares and hashes pairs
 * by both fields.
 */
package com.nornetec.arielle.export.impl;

/**
 * A name/value pair of the export. It is mutable, so changing one after using it as a hash key
 * breaks lookups.
 */
public class NameValueJson {
	private String name;
	private String value;

	public NameValueJson() {
	}

	public NameValueJson(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof NameValueJson)) return false;

		NameValueJson that = (NameValueJson) o;

		// Two null names count as equal, while a null on only one side makes the pairs unequal;
		// the value below follows the same rule.
		if (name != null ? !name.equals(that.name) : that.name != null) return false;
		if (value != null ? !value.equals(that.value) : that.value != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		// Mixes the same two fields that equals compares, with null counting as 0, so equal pairs
		// hash alike; name and value both null give 0.
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + (value != null ? value.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "NameValueJson{" +
				"name='" + name + '\'' +
				", value='" + value + '\'' +
				'}';
	}
}
