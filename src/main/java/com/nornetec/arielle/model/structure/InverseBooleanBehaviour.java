/*
 * Bean holding a value, a list of target setting types and a Boolean target value that is stored
 * negated but read back as it was set. Jackson writes its properties in alphabetical order and
 * applies NON_DEFAULT inclusion.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.nornetec.arielle.model.types.SettingType;
import com.google.common.collect.ImmutableList;

@JsonPropertyOrder(alphabetic = true)
@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
public final class InverseBooleanBehaviour
{
	private Object value;
	private Boolean targetValue;
	private ImmutableList<SettingType> targets;

	public Object getValue()
	{
		return value;
	}

	public Object getTargetValue()
	{
		// Negated back, so the value read, and written out, is the one that was set.
		return targetValue == null ? null : !targetValue;
	}

	public void setTargetValue(Boolean value)
	{
		// Stores the negation, which getTargetValue() negates back. A null argument throws on
		// unboxing.
		targetValue = !value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public ImmutableList<SettingType> getTargets()
	{
		return targets;
	}

	public void setTargets(ImmutableList<SettingType> targets)
	{
		this.targets = targets;
	}

	@Override public boolean equals(final Object o)
	{
		//@formatter:off
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		final InverseBooleanBehaviour that = (InverseBooleanBehaviour) o;

		// Compares the stored, negated targetValue. Negation is one-to-one, so this gives the same
		// result as comparing the values as they were set.
		if (value != null ? !value.equals(that.value) : that.value != null) return false;
		if (targetValue != null ? !targetValue.equals(that.targetValue) : that.targetValue != null) return false;
		// Equal only if both target lists are equal or both are null.
		return !(targets != null ? !targets.equals(that.targets) : that.targets != null);

		//@formatter:on
	}

	@Override public int hashCode()
	{
		//@formatter:off
		int result = value != null ? value.hashCode() : 0;
		// Hashes the stored negated Boolean, which keeps the hash consistent with equals.
		result = 31 * result + (targetValue != null ? targetValue.hashCode() : 0);
		result = 31 * result + (targets != null ? targets.hashCode() : 0);
		return result;
		//@formatter:on
	}
}
