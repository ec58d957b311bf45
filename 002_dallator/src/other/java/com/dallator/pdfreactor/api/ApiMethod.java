/*
 * Describes one Expose-annotated method: a public name, a type name, the parameter count and flags
 * read from the annotation. The name comes from the annotation when it has at least two
 * characters; otherwise it is derived from the method name by removing set, add, get or is and
 * turning adder names into plurals. Parameter types and ApiParameter objects are built on first
 * request and then cached. The call that builds the parameters throws if any parameter is left
 * unnamed; names are given only when there is exactly one parameter.
 */
package com.dallator.pdfreactor.api;

import com.dallator.util.StringUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class ApiMethod {

	private final Method method;

	private final Expose expose;

	private final String name;

	private final String type;

	private final int parameterCount;

	private final String[] fixedConstructor;

	private final boolean isPublic;

	private final boolean varArgs;

	private ApiParameter[] parameters = null;

	private Class<?>[] parameterTypes = null;

	private String[] enumNames = null;

	public ApiMethod(Method method, ApiType type) {

		this.method = method;

		this.expose = method.getAnnotation(Expose.class);

		this.parameterCount = method.getParameterTypes().length;

		// A legacyConstructor value of a single empty string means none and is stored as null; any
		// other array is kept as given.
		this.fixedConstructor = (this.expose.legacyConstructor().length == 1 &&
				this.expose.legacyConstructor()[0].length() == 0) ?
						null :
						this.expose.legacyConstructor();

		this.isPublic = Modifier.isPublic(method.getModifiers());

		this.varArgs = method.isVarArgs();

		// Define optional pretty name, otherwise use property name from POJO

		if (this.expose.name().length() > 1) {

			// Annotation names shorter than two characters, one-letter names included, fall back
			// to the derived property name.
			this.name = this.expose.name();

		} else {

			this.name = this.toPropertyName(method.getName());

		}

		// Default type name is property name

		this.type = this.toTypeName(this.name);

	}

	public String getName() {

		return this.name;

	}

	public String getType() {

		return this.type;

	}

	public String getOriginalName() {

		return this.method.getName();

	}

	public int getParameterCount() {

		return this.parameterCount;

	}

	public boolean hasParameters() {

		return this.getParameterCount() > 0;

	}

	public String[] getFixedConstructor() {

		return this.fixedConstructor;

	}

	/**
	 * Built once and cached. boolean and int become Boolean and Integer so values can be handled
	 * as objects; other primitives keep their class.
	 */
	public Class<?>[] getParameterTypes() {

		if (this.parameterTypes == null) {

			this.parameterTypes = new Class<?>[this.parameterCount];
			this.enumNames = new String[this.parameterCount];

			for (int i = 0; i < this.parameterCount; i++) {

				Class<?> parameterType = this.method.getParameterTypes()[i];

				if (parameterType.equals(boolean.class)) {

					parameterType = Boolean.class;

				} else if (parameterType.equals(int.class)) {

					parameterType = Integer.class;

				}

				this.parameterTypes[i] = parameterType;

			}

		}

		return this.parameterTypes;

	}

	public String getEnumName(int parameterIndex) {

		// enumNames is allocated inside getParameterTypes, so that method runs first when the
		// array is missing.
		if (this.enumNames == null) {

			this.getParameterTypes();

		}

		return this.enumNames[parameterIndex];

	}

	public ApiParameter getParameter(int parameter) throws Exception {

		return this.getParameters()[parameter];

	}

	public ApiParameter[] getParameters() throws Exception {

		// Counts unnamed parameters only while the array is being filled, so the check below
		// applies to the call that fills the cache.
		int unnamedParameters = 0;

		if (this.parameters == null) {

			this.parameters = new ApiParameter[this.parameterCount];

			for (int i = 0; i < this.parameterCount; i++) {

				String name = null;

				Class<?> type = this.getParameterTypes()[i];

				Object defaultValue = null;

				ApiEnum apiEnum = null;

				boolean optional = false;

				if (this.getParameterCount() > 1) {

					name = null;

				}

				// Single parameter methods are treated as setter for eponymous
				// property, the method name is the property name

				if (this.getParameterCount() == 1) {

					name = this.getName();

				}

				if (name == null) {

					// Unnamed placeholder, counted so that the call fails below.
					this.parameters[i] = new ApiParameter();

					unnamedParameters++;

				} else {

					// Named parameters get no default value, no enum, and are not optional.
					this.parameters[i] =
							new ApiParameter(name, type, i, defaultValue, apiEnum,
									optional);

				}

			}

		}

		// Ensure all parameters are named

		if (unnamedParameters == 0) {

			return this.parameters;

		}

		// Reached for methods with two or more parameters, since none of their parameters gets a
		// name.
		throw new Exception("Parameter name(s) missing for method " + this.method.getName());

	}

	public String getCliShorthand() {

		return this.expose.cliShorthand();

	}

	/**
	 * A method counts as repeatable exactly when it is varargs.
	 */
	public boolean isRepeatable() {

		return this.isVarArgs();

	}

	public boolean isRequired() {

		return this.expose.required();

	}

	public boolean isJavaOnly() {

		return this.expose.api() == Api.JAVA;

	}

	public boolean isWebserviceOnly() {

		return this.expose.api() == Api.WEBSERVICE;

	}

	/**
	 * Internal methods count as hidden as well.
	 */
	public boolean isHidden() {

		return this.expose.hidden() || this.expose.internal();

	}

	public boolean isInternal() {

		return this.expose.internal();

	}

	public boolean isVarArgs() {

		return this.varArgs;

	}

	/**
	 * Names without a set, add, get or is prefix are returned unchanged. A prefixed name needs at
	 * least one character after the prefix for the substring calls.
	 */
	private String toPropertyName(String s) {

		String propertyName = null;

		boolean isSetter = s.startsWith("set");
		boolean isAdder = s.startsWith("add");
		boolean isGetter = s.startsWith("get");
		boolean isBooleanGetter = s.startsWith("is");

		if (isSetter || isAdder || isGetter) {

			// Removes the three-letter prefix and lower-cases the next character, e.g.
			// setPageOrder gives pageOrder.
			propertyName = s.substring(3, 4).toLowerCase() + s.substring(4);

		}

		if (isBooleanGetter) {

			propertyName = s.substring(2, 3).toLowerCase() + s.substring(3);

		}

		// Plurals for adders: addProperty gives properties, addClass gives classes, addStyleSheet
		// gives styleSheets. The y step runs first, and its ie stem then takes the plain s.
		if (isAdder && s.endsWith("y")) {

			propertyName = propertyName.substring(0, propertyName.length() - 1) + "ie";

		}

		if (isAdder && s.endsWith("s")) {

			propertyName = propertyName + "es";

		} else if (isAdder) {

			propertyName = propertyName + "s";

		}

		if (propertyName == null) {

			propertyName = s;

		}

		return propertyName;

	}

	private String toTypeName(String name) {

		return StringUtil.capitalize(name);

	}

}
