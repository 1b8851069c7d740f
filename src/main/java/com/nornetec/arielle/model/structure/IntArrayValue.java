/*
 * Holds an Integer array setting with an inclusive range, an immutable flag and allowed values,
 * which the superclass keeps under the key "allowedValues". Strings are parsed as comma-separated
 * integers, checked by isValid and stored through the superclass setValue. initWithRange can reset
 * the range while reading. Jackson output is one encoded string, while the field hooks write and
 * read the array as a plain number list.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;

import java.io.IOException;
import java.util.Arrays;

public class IntArrayValue extends AbstractValueSet<Integer[]>
{
	/**
	 * Bounds are stored as double. The no-argument constructor uses the full int range, which
	 * isRanged reads as unbounded.
	 */
	private double min;
	private double max;

	public IntArrayValue()
	{
		this(Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	public IntArrayValue(double min, double max)
	{
		this(null, false, min, max, ImmutableList.of());
	}

	/**
	 * Wraps the allowed list into a multimap under "allowedValues" and starts with no overridden
	 * value.
	 */
	public IntArrayValue(Integer[] value, boolean immutable, double min, double max,
			ImmutableList<SelectableValue<Integer[]>> allowed)
	{
		super(value, null, immutable,
				ImmutableMultimap.<String, SelectableValue<Integer[]>>builder().putAll("allowedValues", allowed).build(),
				"allowedValues");
		this.min = min;
		this.max = max;
	}

	/**
	 * Takes the allowed-value multimap as is, which lets copy and copyMutable carry every entry
	 * across.
	 */
	public IntArrayValue(Integer[] value,
			Integer[] overriddenValue,
			boolean immutable,
			double min, double max,
			ImmutableMultimap<String, SelectableValue<Integer[]>> allowed)
	{
		super(value, overriddenValue, immutable, allowed, "allowedValues");
		this.min = min;
		this.max = max;
	}

	@Override
	public ValueSet copy()
	{
		// Passes the superclass's disabledValue as the overridden value, so the copy keeps it.
		return new IntArrayValue(getValue(), disabledValue, isImmutable(), min, max, getAllAllowedValues());
	}

	@Override
	public ValueSet copyMutable()
	{
		return new IntArrayValue(getValue(), disabledValue, false, min, max, getAllAllowedValues());
	}

	/**
	 * For example, value {1, 2}, mutable, range 0 to 10 gives "[1, 2],false,0.0,10.0". A null
	 * value puts "null" first.
	 */
	@JsonValue
	public String toEncodedValue()
	{
		return Arrays.toString(getValue()) + "," + isImmutable() + "," + min + "," + max;
	}

	@Override
	public Number getMinValue()
	{
		return min;
	}

	@Override
	public Number getMaxValue()
	{
		return max;
	}

	@Override
	@JsonIgnore
	public boolean isValid(Integer[] value)
	{
		// An immutable value accepts only an array equal element by element to the current one,
		// and the range is not checked.
		if (isImmutable())
		{
			return Arrays.equals(value, getValue());
		}
		else
		{
			// Otherwise each element must lie in [min, max] inclusive, so an empty array passes.
			// Allowed values are not consulted here.
			for (Integer aValue : value)
			{
				if (aValue < min || aValue > max)
				{
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public ValuePrototype getValuePrototype()
	{
		return ValuePrototype.FLOAT;
	}

	@Override
	public boolean trySetString(String value)
	{
		try
		{
			// Splits on commas only, so "3,7" gives {3, 7}. Input such as " 7" or an empty string
			// makes parseInt throw, and the method returns false.
			ImmutableList.Builder<Integer> builder = ImmutableList.builder();
			for (String v : value.split(","))
			{
				builder.add(Integer.parseInt(v));
			}
			return trySet(builder.build().toArray(new Integer[0]));
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	@Override
	public boolean isValidString(String value)
	{
		try
		{
			ImmutableList.Builder<Integer> builder = ImmutableList.builder();
			for (String v : value.split(","))
			{
				builder.add(Integer.parseInt(v));
			}
			return isValid(builder.build().toArray(new Integer[0]));
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	@Override
	@JsonIgnore
	public boolean trySet(Integer[] values)
	{
		// setValue runs only when the array is valid, and its result is returned.
		return isValid(values) && setValue(values);
	}

	@Override
	@JsonIgnore
	public boolean tryAdd(Integer[] values)
	{
		// Appending is not supported, so this always refuses.
		return false;
	}

	@Override
	public boolean isRanged()
	{
		// True only when both bounds differ from the int extremes. For example, min 0 with max
		// Integer.MAX_VALUE counts as unranged.
		return getMinValue().doubleValue() != Integer.MIN_VALUE && getMaxValue().doubleValue() != Integer.MAX_VALUE;
	}

	@Override
	public String toString()
	{
		return "IntArrayValue [max=" + max + ", min=" + min + ", valueOrOverride()=" + String.valueOf(getValue()) + ", isImmutable()=" + isImmutable() + "]";
	}

	/**
	 * Writes a bare number list, while writeValueField writes the same list under a field name.
	 */
	@Override
	protected void writeArrayField(Integer[] value, JsonGenerator gen) throws IOException
	{
		gen.writeStartArray();
		for (Integer aValue : value)
		{
			gen.writeNumber(aValue);
		}
		gen.writeEndArray();
	}

	@Override
	protected void writeValueField(String fieldName, Integer[] value, JsonGenerator gen) throws IOException
	{
		gen.writeArrayFieldStart(fieldName);
		for (Integer aValue : value)
		{
			gen.writeNumber(aValue);
		}
		gen.writeEndArray();
	}

	@Override
	protected Integer[] readValueField(JsonNode valueField, ObjectMapper mapper)
			throws JsonProcessingException
	{
		return mapper.treeToValue(valueField, Integer[].class);
	}

	@Override
	protected void initWithRange(Number min, Number max)
	{
		// Bounds are truncated to int, and a missing bound falls back to the matching int extreme.
		this.min = min == null ? Integer.MIN_VALUE : min.intValue();
		this.max = max == null ? Integer.MAX_VALUE : max.intValue();
	}

	@Override
	protected SelectableValue<Integer[]> createAsSelectableValue(Integer[] value)
	{
		return new SelectableValue<>(value, null, null);
	}

	/**
	 * Elements come back as raw SelectableValue instances, so their Integer[] type is not checked
	 * here.
	 */
	@Override
	protected SelectableValue<Integer[]>[] readAllowedValueArray(JsonNode allowedValuesField, ObjectMapper mapper)
			throws JsonProcessingException
	{
		//noinspection unchecked
		return mapper.treeToValue(allowedValuesField, SelectableValue[].class);
	}
}
