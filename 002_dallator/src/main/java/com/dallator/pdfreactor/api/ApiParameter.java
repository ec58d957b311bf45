/*
 * Describes one parameter of an exposed method: its name, index, default value, optional enum and
 * the Java types it accepts. The type list starts with the constructor's type and grows through
 * addType without duplicates. getTypeNames renders that list as canonical names, moving String to
 * the front when the list pairs String with enum types. The no-argument constructor builds an
 * unnamed placeholder whose type list holds a single null.
 */
package com.dallator.pdfreactor.api;

import java.util.ArrayList;
import java.util.List;

public class ApiParameter {

	private final String name;

	private final Class<?> type;

	/**
	 * Accepted types in insertion order; the first element is the constructor's type, which is
	 * null for the placeholder.
	 */
	@SuppressWarnings("rawtypes")
	private final List<Class> types;

	private final Object defaultValue;

	private final ApiEnum enumType;

	private final boolean optional;

	private boolean array;

	private final int index;

	public ApiParameter() {

		this(null, null, 0, null, null, false);

	}

	public ApiParameter(String name, Class<?> type, int index, Object defaultValue,
			ApiEnum enumType, boolean optional) {

		this.name = name;

		this.type = type;

		this.defaultValue = defaultValue;

		this.enumType = enumType;

		this.optional = optional;

		this.index = index;

		this.types = new ArrayList<Class>();

		this.types.add(type);

	}

	public String getName() {

		return this.name;

	}

	public Class<?> getType() {

		return this.type;

	}

	public String getTypeName() {

		return this.canonicalName(this.type);

	}

	/**
	 * The array length equals the list size, so every slot is filled. When isStringEnumPair holds,
	 * String goes first and the others follow in list order, e.g. [SomeEnum, String] yields
	 * String's name and then the enum's; otherwise names follow list order.
	 */
	public String[] getTypeNames() {

		String[] typeNames = new String[this.types.size()];

		if (this.isStringEnumPair()) {

			int i = 0;

			typeNames[i++] = this.canonicalName(String.class);

			for (Class<?> type : this.types) {

				if (type != String.class) {

					typeNames[i++] = this.canonicalName(type);

				}
			}

		} else {

			for (int i = 0; i < this.types.size(); i++) {

				typeNames[i] = this.canonicalName(this.types.get(i));

			}

		}

		return typeNames;

	}

	/**
	 * Cuts after the last dot, e.g. java.lang.Integer gives Integer; nested classes also use dots
	 * in canonical names, so only the innermost name remains.
	 */
	public String getSimpleTypeName() {

		if (this.getTypeName() != null) {

			if (this.getTypeName().contains(".")) {

				return this.getTypeName().substring(this.getTypeName().lastIndexOf(".") + 1);

			} else {

				return this.getTypeName();

			}

		} else {

			return null;

		}

	}

	/**
	 * List.contains filters repeats, so several overloads of one setter with the same type add
	 * that type only once.
	 */
	public void addType(Class<?> type) {

		if (!this.types.contains(type)) {

			this.types.add(type);

		}

	}

	public Object getDefaultValue() {

		return this.defaultValue;

	}

	public ApiEnum getEnum() {

		return this.enumType;

	}

	public boolean isEnum() {

		return this.enumType != null;

	}

	public void setArray(boolean array) {

		this.array = array;

	}

	public boolean isArray() {

		return this.array;

	}

	public boolean isOptional() {

		return this.optional;

	}

	public int getIndex() {

		return this.index;

	}

	private String canonicalName(Class<?> type) {

		return type.getCanonicalName();

	}

	/**
	 * A type that is neither String nor an enum clears only the flags set before it. So [Integer,
	 * String, SomeEnum] returns true, while [String, SomeEnum, Integer] returns false.
	 */
	private boolean isStringEnumPair() {

		boolean string = false;
		boolean enumeration = false;

		for (Class<?> type : this.types) {

			if (type == String.class) {

				string = true;

			} else if (type.isEnum()) {

				enumeration = true;

			} else {

				string = false;
				enumeration = false;

			}

		}

		return string && enumeration;

	}

}
