/*
 * A mutable bean pairing a name with a list of NameValueJson entries. Equality and hash are based
 * on both fields, and nulls are allowed.
 */
package com.nornetec.arielle.export.impl;

import java.util.List;

public class NameValueObjectJson {
	private String name;
	private List<NameValueJson> value;

	public NameValueObjectJson() {
	}

	public NameValueObjectJson(String name, List<NameValueJson> value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<NameValueJson> getValue() {
		return value;
	}

	public void setValue(List<NameValueJson> value) {
		this.value = value;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		// Uses instanceof, so an instance of a subclass can compare equal to this class.
		if (!(o instanceof NameValueObjectJson)) return false;

		NameValueObjectJson that = (NameValueObjectJson) o;

		// Two null names count as equal; a null on only one side makes the objects unequal.
		if (name != null ? !name.equals(that.name) : that.name != null) return false;
		if (value != null ? !value.equals(that.value) : that.value != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		// Combines the field hashes with the usual factor of 31, with a null field contributing 0.
		result = 31 * result + (value != null ? value.hashCode() : 0);
		return result;
	}

	@Override
	public String toString() {
		return "NameValueObjectJson{" +
				"name='" + name + '\'' +
				", value=" + value +
				'}';
	}
}
