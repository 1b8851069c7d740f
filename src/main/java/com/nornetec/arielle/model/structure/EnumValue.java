/*
 * Holds at most one constant of a given enum class as a value. Jackson rebuilds it from a constant
 * name and the enum class name, and trySet accepts only instances of that class. Adding is not
 * supported, so tryAdd always returns false.
 */
package com.nornetec.arielle.model.structure;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class EnumValue extends AbstractValueSet {
	
	private Class<? extends Enum<?>> clazz;
	
	public EnumValue(Class<? extends Enum<?>> clazz) {
		this(null, clazz, false);
	}

	public EnumValue(Enum<?> value, Class<? extends Enum<?>> enumClass, boolean Immutable) {
		super(value, Immutable);
		this.clazz = enumClass;
	}
	
	// Jackson constructor
	@JsonCreator
	@SuppressWarnings("unchecked")
	public EnumValue(@JsonProperty("value") String value, @JsonProperty("valueClass") String className, @JsonProperty("immutable") boolean immutable) throws ClassNotFoundException {
		super(null, false);
		Class<?> clazz = Class.forName(className);
		if (!clazz.isEnum()) throw new IllegalArgumentException("given class is not an enum class " + className);
		this.clazz = (Class<? extends Enum<?>>) clazz;
		// A name that matches no constant leaves the value unset by this loop instead of failing.
		for (Enum<?> e: this.clazz.getEnumConstants()) {
			if (e.name().equals(value)) {
				this.setValue(e);
				break;
			}
		}
		this.setImmutable(immutable);
	}
	
	@JsonProperty("valueClass")
	public Class<? extends Enum<?>> getEnumClass() {
		return this.clazz;
	}

	@Override
	@JsonIgnore
	public boolean isValid(Object value) {
		if (this.isImmutable()) {
			// An immutable instance accepts only the very same constant, compared by reference; a
			// mutable one accepts any instance of the class, and null fails isInstance.
			return value == this.getValue();
		} else {
			return clazz.isInstance(value);
		}
	}

	@Override
	public ValuePrototype getValuePrototype() {
		return ValuePrototype.ENUM;
	}

	@Override
	@JsonIgnore
	public boolean trySet(Object value) {
		if (clazz.isInstance(value)) {
			return this.setValue(value);
		} else {
			return false;
		}
	}

	@Override
	@JsonIgnore
	public boolean tryAdd(Object value) {
		return false;
	}
}
