/*
 * Ties a value to a memory-size condition built from up to four thresholds in megabytes, each
 * disabled by -1. matches(int) reports whether an amount meets any enabled threshold, so the
 * thresholds act as alternatives, not as a range. equals and hashCode cover the value and all four
 * thresholds.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(value = JsonInclude.Include.NON_DEFAULT)
public class MemoryMapping
{
	private Object value = null;

	/**
	 * -1 marks a threshold as unset. Any value of 0 or more is active, including 0.
	 */
	private int memoryAmountMoreThanMB = -1;
	private int memoryAmountLessThanMB = -1;

	private int memoryAmountMoreThanOrEqualMB = -1;
	private int memoryAmountLessThanOrEqualMB = -1;

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public int getMemoryAmountMoreThanMB()
	{
		return memoryAmountMoreThanMB;
	}

	public void setMemoryAmountMoreThanMB(int memoryAmountMoreThanMB)
	{
		this.memoryAmountMoreThanMB = memoryAmountMoreThanMB;
	}

	public int getMemoryAmountLessThanMB()
	{
		return memoryAmountLessThanMB;
	}

	public void setMemoryAmountLessThanMB(int memoryAmountLessThanMB)
	{
		this.memoryAmountLessThanMB = memoryAmountLessThanMB;
	}

	public int getMemoryAmountMoreThanOrEqualMB()
	{
		return memoryAmountMoreThanOrEqualMB;
	}

	public void setMemoryAmountMoreThanOrEqualMB(int memoryAmountMoreThanOrEqualMB)
	{
		this.memoryAmountMoreThanOrEqualMB = memoryAmountMoreThanOrEqualMB;
	}

	public int getMemoryAmountLessThanOrEqualMB()
	{
		return memoryAmountLessThanOrEqualMB;
	}

	public void setMemoryAmountLessThanOrEqualMB(int memoryAmountLessThanOrEqualMB)
	{
		this.memoryAmountLessThanOrEqualMB = memoryAmountLessThanOrEqualMB;
	}

	@Override
	public boolean equals(Object o)
	{
		//@formatter:off
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		MemoryMapping that = (MemoryMapping) o;

		if (memoryAmountMoreThanMB != that.memoryAmountMoreThanMB) return false;
		if (memoryAmountLessThanMB != that.memoryAmountLessThanMB) return false;
		if (memoryAmountMoreThanOrEqualMB != that.memoryAmountMoreThanOrEqualMB) return false;
		if (memoryAmountLessThanOrEqualMB != that.memoryAmountLessThanOrEqualMB) return false;
		return value != null ? value.equals(that.value) : that.value == null;

		//@formatter:on
	}

	@Override
	public int hashCode()
	{
		//@formatter:off
		int result = value != null ? value.hashCode() : 0;
		result = 31 * result + memoryAmountMoreThanMB;
		result = 31 * result + memoryAmountLessThanMB;
		result = 31 * result + memoryAmountMoreThanOrEqualMB;
		result = 31 * result + memoryAmountLessThanOrEqualMB;
		return result;
		//@formatter:on
	}

	@JsonIgnore
	public boolean matches(int memoryAmountMB)
	{
		// The checks are ORed, and the first enabled threshold that is met returns true. For
		// example, with lessThan 1024 and moreThanOrEqual 4096, both 512 and 4096 match but 2048
		// does not. With no threshold set, the result is false.
		if (memoryAmountLessThanMB > -1)
		{
			if (memoryAmountLessThanMB > memoryAmountMB)
			{
				return true;
			}
		}
		if (memoryAmountMoreThanMB > -1)
		{
			// Strict comparison: moreThan 1024 rejects exactly 1024, while moreThanOrEqual 1024
			// accepts it.
			if (memoryAmountMoreThanMB < memoryAmountMB)
			{
				return true;
			}
		}
		if (memoryAmountLessThanOrEqualMB > -1)
		{
			if (memoryAmountLessThanOrEqualMB >= memoryAmountMB)
			{
				return true;
			}
		}
		if (memoryAmountMoreThanOrEqualMB > -1)
		{
			if (memoryAmountMoreThanOrEqualMB <= memoryAmountMB)
			{
				return true;
			}
		}
		return false;
	}
}
