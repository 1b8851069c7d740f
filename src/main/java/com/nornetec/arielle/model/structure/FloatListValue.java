/*
 * Holds a list of floats as one comma-separated string. isValid accepts only a String whose every
 * comma-separated piece parses as a float; a value of any other type is invalid.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FloatListValue extends AbstractValueSet {
	
	private static final Logger log = LoggerFactory.getLogger(FloatListValue.class);
	
	

	/**
	 * The first comma-separated field becomes the value and the second sets the immutable flag,
	 * which is true only for "true" in any letter case.
	 */
	@JsonCreator
	public FloatListValue(String value) {
		super("", false);
		String[] splitStr = value.split(",");
		setValue(splitStr[0]);
		setImmutable(Boolean.parseBoolean(splitStr[1]));
	}
	
	public FloatListValue(String value, boolean immutable) {
		super(value, immutable);
		setValue(value);
		setImmutable(immutable);
	}
	
	@Override
	@JsonIgnore
	public ValuePrototype getValuePrototype() {
		return ValuePrototype.FLOAT_LIST;
	}

	@Override
	@JsonIgnore
	public boolean trySet(Object value) {
		return true;
	}

	@Override
	@JsonIgnore
	public boolean tryAdd(Object value) {
		return true;
	}

	@Override
	@JsonIgnore
	public boolean isValid(Object value) {
		boolean isValid = false;
		if (value instanceof String) {
			isValid = true;
			// Every piece is checked. For example, "1.5, 2" passes because Float.parseFloat trims
			// spaces, "1.5,x" fails, and "" fails because it splits to one empty piece.
			for(Object stringFloat: getStringList((String)value)) {
				if (stringFloat instanceof String) {
		        	// The parsed number is discarded. An entry that is not a float makes
		        	// isValid return false.
		        	try {
		        		Float.parseFloat((String)stringFloat);
		        	} catch (NumberFormatException e) {
		        		isValid = false;
		        	}
		        }
				else {
					isValid = false;
				}
			}
		}
		return isValid;
	}

	private List<String> getStringList(String str) {
		List<String> floatListString = new ArrayList<String>();
		// String.split drops trailing empty pieces, so "1,2," yields two entries.
		String[] splitStr = str.split(",");
		for (String f : splitStr) {
			floatListString.add(f);
		}
		return floatListString;
	}
}
