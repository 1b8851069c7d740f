/*
 * Holds a set of constants of one enum class as a value. Jackson rebuilds it from a list of
 * constant names and the enum class name, while the Java constructors take the class and a HashSet
 * directly. trySet replaces the whole set and tryAdd merges into a copy of it. Both reject input
 * that holds an object whose class does not fit the enum class.
 */
package com.nornetec.arielle.model.structure;

import com.google.common.collect.Sets;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class EnumSetValue extends AbstractValueSet {
	
	/**
	 * Checked with isAssignableFrom, so constants declared with their own bodies still pass, since
	 * their runtime class is a subclass of the enum.
	 */
	private Class<? extends Enum<?>> enumClass;
	
	// Jackson constructor
	@JsonCreator
	@SuppressWarnings("unchecked")
	public EnumSetValue(@JsonProperty("value") List<String> value, @JsonProperty("valueClass") String className, @JsonProperty("immutable") boolean immutable) throws ClassNotFoundException {
		super(null, false);
		Class<?> clazz = Class.forName(className);
		if (!clazz.isEnum()) throw new IllegalArgumentException("given class is not an enum class " + className);
		this.enumClass = (Class<? extends Enum<?>>) clazz;
		HashSet<Enum<?>> valueSet = new HashSet<Enum<?>>();
		// Names that match no constant are dropped without error and repeats collapse, so ["A",
		// "Z", "A"] against constants A and B gives {A}.
		for (String enumString: value) {
			for (Enum<?> e: enumClass.getEnumConstants()) {
				if (e.name().equals(enumString)) {
					valueSet.add(e);
					break;
				}
			}
		}
		this.setValue(valueSet);
		this.setImmutable(immutable);
	}
	
	public EnumSetValue(Class<? extends Enum<?>> enumClass) {
		this(enumClass, new HashSet<Enum<?>>(), false);
	}
	
	public EnumSetValue(Class<? extends Enum<?>> enumClass, HashSet<? extends Enum<?>> value, boolean immutable) {
		super(value, immutable);
		this.enumClass = enumClass;
	}

	@Override
	@JsonIgnore
	public boolean isValid(Object value) {
		// An immutable instance accepts only a set equal to its own; a mutable one accepts any
		// non-empty HashSet, without checking the classes of its elements.
		if (value instanceof HashSet<?>) {
			HashSet<?> v = (HashSet<?>) value;
			if (this.isImmutable()) {
				return v.equals(this.getValue());
			} else {
				return !v.isEmpty();
			}
		}
		return false;
	}
	
	public Class<? extends Enum<?>> getValueClass() {
		return this.enumClass;
	}

	@Override
	@JsonIgnore
	public ValuePrototype getValuePrototype() {
		return ValuePrototype.ENUM_SET;
	}

	@Override
	@JsonIgnore
	public boolean trySet(Object value) {
		if (value instanceof Collection<?>) {
			Collection<?> c = (Collection<?>) value;
			for (Object o: c) {
				if (!this.enumClass.isAssignableFrom(o.getClass())) {
					return false;
				}
			}
			return this.setValue(Sets.newHashSet(c));
		} else if (value != null && this.enumClass.isAssignableFrom(value.getClass())) {
			HashSet<Enum<?>> valueHashSet = Sets.newHashSetWithExpectedSize(1);
			Collections.addAll(valueHashSet, (Enum<?>) value);
			return this.setValue(valueHashSet);
		} else {
			return false;
		}
	}
	
	@SuppressWarnings("unchecked")
	@Override
	@JsonIgnore
	public boolean tryAdd(Object value) {
		if (!this.isImmutable()) {
			boolean result = false;
			// Works on a copy, so an early return on a wrong element leaves the stored set
			// untouched.
			HashSet<Enum<?>> hs = Sets.newHashSet((HashSet<Enum<?>>) this.getValue());
			if (value instanceof Collection<?>) {
				Collection<Enum<?>> c = (Collection<Enum<?>>) value;
				for (Object o: c) {
					if (!this.enumClass.isAssignableFrom(o.getClass())) {
						return result;
					}
				}
				result = false;
				for (Enum<?> e: c) {
					hs.add(e);
					// Turns true only if the collection has at least one element; an empty
					// collection returns false and stores nothing.
					result = true;
				}
			} else if (value != null && this.enumClass.isAssignableFrom(value.getClass())) {
				hs.add((Enum<?>) value);
				result = true;
			}
			if (result) {
				this.setValue(hs);
			}
			return result;
		} else {
			return false;
		}
	}

    public static JsonDeserializer<? extends EnumValue> getDeserializer() {
    	return null;
    }
}
