/*
 * Immutable pairing of a value with an optional key and UI label, used as an allowed choice.
 * createWithValue builds one from a parsed JSON value. writeJson writes it back either as a bare
 * primitive or as an object with value, key and uiValue fields. Equality and hash use the value
 * alone, so choices that differ only in key or label are equal.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.util.Map;

public class SelectableValue<T>
{
	private final T value;
	private final String key;
	private final String uiValue;

	public SelectableValue(T value, String key, String uiValue)
	{
		this.value = value;
		this.key = key;
		this.uiValue = uiValue;
	}

	/**
	 * A String becomes its own key and an Integer its own UI label. A Map supplies the three
	 * fields by name, and anything else is kept as a bare value.
	 */
	@JsonCreator
	public static SelectableValue createWithValue(Object value)
	{
		//noinspection rawtypes
		return value instanceof String ? new SelectableValue<>(value, value.toString(), null) :
			   value instanceof Integer ? new SelectableValue<>(value, null, value.toString()) :
			   (value instanceof Map) ?
					   new SelectableValue<>(((Map) value).get("value"), (String) ((Map) value).get("key"), (String) ((Map) value).get("uiValue")) :
			   new SelectableValue<>(value, null, null);
	}

	public void writeJson(JsonGenerator gen)
			throws IOException
	{
		// The object form is used only when a key or label is present. For example, a String "x"
		// made by createWithValue has key "x", so it is written as {"value":"x","key":"x"}.
		if (key != null || uiValue != null)
		{
			gen.writeStartObject();
			gen.writeFieldName("value");
			writePrimitive(gen);
			if (key != null)
			{
				gen.writeStringField("key", key);
			}
			if (uiValue != null)
			{
				gen.writeStringField("uiValue", uiValue);
			}
			gen.writeEndObject();
		}
		else
		{
			writePrimitive(gen);
		}
	}

	/**
	 * Types other than Integer, Double, Boolean, String and Double[] produce no output.
	 */
	private void writePrimitive(JsonGenerator gen)
			throws IOException
	{
		//@formatter:off
		if      (value instanceof Integer) gen.writeNumber((Integer) value);
		else if (value instanceof Double)  gen.writeNumber((Double) value);
		else if (value instanceof Boolean) gen.writeBoolean((Boolean) value);
		else if (value instanceof String)  gen.writeString(value.toString());
		else if (value instanceof Double[])
		{
			gen.writeStartArray();
			for (Double val : (Double[]) value)
			{
				gen.writeNumber(val);
			}
			gen.writeEndArray();
		}
		//@formatter:on
	}

	public String getKey()
	{
		return key;
	}

	public String getUiValue()
	{
		return uiValue;
	}

	public T getValue()
	{
		return value;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		// Uses instanceof, not a class comparison, so a subclass instance can compare equal.
		if (!(o instanceof SelectableValue))
		{
			return false;
		}

		SelectableValue<?> that = (SelectableValue<?>) o;

		return !(value != null ? !value.equals(that.value) : that.value != null);

	}

	@Override
	public int hashCode()
	{
		return value != null ? value.hashCode() : 0;
	}
}
