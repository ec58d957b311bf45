/*
 * Models an exposed enumeration as a name plus members sorted by member name, each mapping a name
 * to a value. Members arrive one at a time through addMember, and the first value fixes the enum's
 * value type. getValue turns input into member values: a single item is looked up by its string
 * form, while a list or array is OR-ed into one int flag set. The visibility checks read the
 * Expose annotation of the original type.
 */
package com.dallator.pdfreactor.api;

import com.dallator.util.StringUtil;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ApiEnum {

	public static class ApiEnumMember {

		private final ApiEnum owner;

		private final Object value;

		private final String name;
		
		private final String originalMemberName;

		public ApiEnumMember(ApiEnum owner, String name, String originalMemberName, Object value) {

			this.owner = owner;
			this.value = value;
			this.name = name;
			this.originalMemberName = originalMemberName;

		}

		public String getName() {

			return this.name;

		}

		/**
		 * Joins the owner's original name and the unprefixed member name with an underscore, so
		 * owner A and member B give A_B.
		 */
		public String getOriginalName() {

			return this.owner.getOriginalName() + "_" + this.originalMemberName;

		}

		public Object getValue() {

			return this.value;

		}

	}

	private final String originalName;

	private final String name;

	private final Expose annotation;

	private final boolean stringValue;
	
	private final Class<?> originalType;

	/**
	 * TreeMap keyed by the possibly prefixed member name, so members iterate in name order.
	 */
	private final Map<String, ApiEnumMember> members = new TreeMap<String, ApiEnumMember>();

	private Class<?> type = null;

	public ApiEnum(String originalName, String name, boolean stringValue, Class<?> originalType, ApiMethod owner) {

		this.originalName = originalName;
		this.stringValue = stringValue;

		// isJavaOnly, isWebserviceOnly, isHidden and isInternal all read this annotation, so they
		// need the original type to carry Expose.
		this.annotation = originalType.getAnnotation(Expose.class);
		
		this.originalType = originalType;

		// A null or empty name leads to a camel-cased form of the original name.
		if (StringUtil.isEmpty((CharSequence) name)) {

			this.name = ApiEnum.toCamelCase(originalName);

		} else {

			this.name = name;

		}

	}

	public void addMember(String memberName, Object value) {

		String originalMemberName = memberName;

		// memberName must not be empty. A name that starts with a digit is not a valid identifier,
		// so it gets a TYPE_ prefix, e.g. 1 becomes TYPE_1; getOriginalName still uses the
		// unprefixed name.
		if (Character.isDigit(memberName.charAt(0))) {

			memberName = "TYPE_" + memberName;

		}

		// Only the first member's value sets the type; later values of another class leave it
		// unchanged.
		if (this.type == null) {

			this.type = value.getClass();

		}

		ApiEnumMember member = new ApiEnumMember(this, memberName, originalMemberName, value);

		// A member with the same prefixed name replaces the earlier one.
		this.members.put(memberName, member);

	}

	public String getName() {

		return this.name;

	}

	public String getOriginalName() {

		return this.originalName;

	}

	public Class<?> getType() {

		return this.type;

	}
	
	public Class<?> getOriginalType() {

		return this.originalType;

	}

	public Map<String, ApiEnumMember> getMembers() {

		return this.members;

	}

	/**
	 * Null input gives 0 when the original type is int, otherwise null.
	 */
	public Object getValue(Object value) {
		if (value == null) {
			if (originalType == int.class) {
				return 0;
			}
			return null;
		}
		
		Object returnValue = null;

		// Lists and arrays are flag sets: each item is resolved recursively and OR-ed, so members
		// with values 1 and 4 give 5. Every item must resolve to an Integer.
		if ((value instanceof List<?>) || (value.getClass().isArray())) {

			final List<?> valueList = ApiType.asList(value);

			int intValue = 0;

			for (Object item : valueList) {

				if (intValue == 0) {

					intValue = (Integer) this.getValue(item);

				} else {

					intValue = intValue | ((Integer) this.getValue(item));

				}

			}

			returnValue = intValue;

		} else {

			// The input's string form must equal a member name exactly, including any TYPE_
			// prefix.
			returnValue = this.getMembers().get(value.toString()).getValue();

		}
		
		// A null member value on an int-typed enum becomes 0.
		if (returnValue == null && originalType == int.class) {
			return 0;
		}
		return returnValue;
	}

	/**
	 * Resolves each element by its string form to an Integer member value, in the same order; a
	 * null array gives null.
	 */
	public int[] getValueArray(Object[] value) {

		if (value == null) {

			return null;

		}

		int intValue = 0;
		int[] arrayValue = new int[value.length];

		for (int i = 0; i < value.length; i++) {

			intValue = (Integer) this.getMembers().get(value[i].toString()).getValue();

			arrayValue[i] = intValue;

		}

		return arrayValue;

	}

	public boolean hasStringValue() {

		return this.stringValue;
	}

	public boolean isJavaOnly() {

		return this.annotation.api() == Api.JAVA;

	}

	public boolean isWebserviceOnly() {

		return this.annotation.api() == Api.WEBSERVICE;

	}

	/**
	 * Internal enums count as hidden as well.
	 */
	public boolean isHidden() {

		return this.annotation.hidden() || this.annotation.internal();

	}

	public boolean isInternal() {

		return this.annotation.internal();

	}

	/**
	 * Splits on underscores, lower-cases each part, capitalizes it through StringUtil and joins
	 * the parts with no separator.
	 */
	private static String toCamelCase(String s) {

		String[] parts = s.split("_");

		String camelCaseString = "";

		for (String part : parts) {

			camelCaseString = camelCaseString +

					StringUtil.capitalize(part.toLowerCase());

		}

		return camelCaseString;

	}

}
