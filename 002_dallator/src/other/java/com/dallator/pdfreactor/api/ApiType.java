/*
 * Builds a reflective model of a class for the API. It instantiates the class to read exposed
 * static final constants, wraps each exposed setter in an ApiMethod keyed by its lower-cased name,
 * and models nested classes recursively, with nested enums becoming ApiEnum entries and other
 * nested classes becoming child ApiTypes. Overloaded setters that share a name are merged by
 * adding the later parameter type to the first method's parameter. The constructor throws when an
 * exposed setter has no matching getter, unless that setter is internal or webservice-only. The
 * maps are TreeMaps, so iteration follows key order.
 */
package com.dallator.pdfreactor.api;

import com.dallator.pdfreactor.Configuration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ApiType {

	private final boolean nested;

	private final Map<String, ApiMethod> methods = new TreeMap<String, ApiMethod>();

	private final Map<String, Object> constants = new TreeMap<String, Object>();

	private final Map<String, ApiEnum> enums = new TreeMap<String, ApiEnum>();

	private final Map<String, ApiType> types = new TreeMap<String, ApiType>();

	private String[] fixedConstructorArgs = null;

	private String name = null;

	private String log = null;

	/**
	 * Stays ALL unless instantiation succeeds and the class carries Expose.
	 */
	private Api api = Api.ALL;

	public ApiType(Class<?> type) throws ApiException {

		this(type, false);

	}

	public ApiType(Class<?> type, boolean nested) throws ApiException {

		this.nested = nested;

		// Instantiation comes first, so a class that newInstance cannot create gets no name, api
		// ALL and no constants, but its methods and nested types are still processed.
		try {

			final Object inspector = type.newInstance();

			// Inspect class annotation

			final Expose classAnnotation = type.getAnnotation(Expose.class);

			if (classAnnotation != null) {

				// Determine api availability of this class

				api = classAnnotation.api();

				// An empty annotation name falls back to the simple class name; a class without
				// Expose keeps a null name.
				this.name = classAnnotation.name();

				if (this.name == null || this.name.length() == 0) {

					this.name = type.getSimpleName();

				}

			}

			// Inspect class fields for constants

			for (final Field field : type.getDeclaredFields()) {

				final Expose fieldAnnotation = field.getAnnotation(Expose.class);

				// Only exposed static final fields count. Public ones store their value, and for
				// static fields Field.get ignores the instance; other fields store their own field
				// name in place of a value.
				if ((fieldAnnotation != null) &&
						Modifier.isStatic(field.getModifiers()) &&
						Modifier.isFinal(field.getModifiers())) {

					if (Modifier.isPublic(field.getModifiers())) {

						this.constants.put(field.getName(), field.get(inspector));

					} else {

						this.constants.put(field.getName(), field.getName());

					}

				}

			}
		} catch (Exception e) {
			// Ignore errors (just for constants)
		}

		// Inspect class methods

		List<Method> methodList = new LinkedList<Method>();
		// getDeclaredMethods leaves out inherited methods, so only setters declared in this class
		// are modelled.
		methodList.addAll(Arrays.asList(type.getDeclaredMethods()));
		for (final Method method : methodList) {
			final Expose methodAnnotation = method.getAnnotation(Expose.class);

			// Only exposed methods whose names start with set become API methods; getters are used
			// only in the symmetry check below.
			if (methodAnnotation != null && method.getName().startsWith("set")) {
				final ApiMethod tm = new ApiMethod(method, this);

				// Keys are lower-cased, so setFoo overloads merge into one entry whose first
				// parameter collects both types. If getParameter throws, as for multi-parameter
				// setters, the trace is printed and the loop goes on.
				if (this.methods.containsKey(tm.getName().toLowerCase())) {
					try {
						this.methods.get(tm.getName().toLowerCase()).getParameter(0).addType(tm.getParameter(0).getType());
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					this.methods.put(tm.getName().toLowerCase(), tm);
				}

				// Internal or webservice-only setters skip the getter check.
				boolean isPOJO = (tm.isInternal() || tm.isWebserviceOnly());

				if (!isPOJO && method.getName().startsWith("set")) {
					for (Method potentialGetter : methodList) {
						// The getter must be declared in the same class with the same suffix, e.g.
						// setPageOrder needs getPageOrder; an isPageOrder method does not count.
						if (potentialGetter.getName().equals("get" + method.getName().substring(3))) {
							isPOJO = true;
							break;
						}
					}
				}
				if (!isPOJO) {
					throw new ApiException("Type '" + type.getCanonicalName() + "' is not a POJO: Getter and setter for property '" + tm.getName() + "' must be symmetrical!");
				}
			}
		}

		// Determine fixed constructor arguments
		Expose expose = type.getAnnotation(Expose.class);
		// An annotation listing two or more constructor names wins; otherwise a class whose simple
		// name matches Configuration.KeyValuePair gets key and value.
		if (expose != null && expose.legacyConstructor().length > 1) {
			fixedConstructorArgs = expose.legacyConstructor();
		} else if (type.getSimpleName().equals(Configuration.KeyValuePair.class.getSimpleName())) {
			fixedConstructorArgs = new String[]{"key", "value"};
		}

		// Process nested types

		List<Class<?>> classList = new LinkedList<Class<?>>();
		// Every declared nested class is registered, and nested ApiTypes get this type's nested
		// flag.
		classList.addAll(Arrays.asList(type.getDeclaredClasses()));
		for (final Class<?> nestedClass : classList) {

			this.registerType(nestedClass);

		}

	}

	/**
	 * Enums become ApiEnum entries keyed by simple name, each constant valued by its getValue
	 * result when that is callable, or else by its toString. Any other class is modelled
	 * recursively as a child ApiType.
	 */
	private void registerType(Class<?> nestedClass) throws ApiException {
		if (nestedClass.isEnum()) {
			// Check if the enum defines getValue()
			boolean hasValue = false;
			try {
				// getMethod throws when there is no public getValue instead of returning null, so
				// the catch leaves hasValue false.
				if (nestedClass.getMethod("getValue") != null) {
					hasValue = true;
				}
			} catch (Exception e) {
				// Ignore
			}

			// The original name is empty, so member original names start with an underscore.
			ApiEnum apiEnum = new ApiEnum("", nestedClass.getSimpleName(), hasValue, nestedClass, null);

			for (Object nestedValue : nestedClass.getEnumConstants()) {
				Object value = (Object) (nestedValue.toString());
				try {
					// If the lookup or the call fails, the member keeps its toString value.
					Method valueGetter = nestedValue.getClass().getMethod("getValue");
					if (valueGetter != null) {
						value = valueGetter.invoke(nestedValue);
                    }
				} catch (Throwable e) {
					// Ignore if getValue() isn't defined
				}
				apiEnum.addMember(nestedValue.toString(), value);
			}

			// A later enum with the same simple name, for example one added through inject,
			// replaces this entry.
			this.enums.put(nestedClass.getSimpleName(), apiEnum);
		} else {
			this.types.put(nestedClass.getSimpleName(), new ApiType(nestedClass, this.nested));
		}
	}

	public Map<String, ApiMethod> getMethodMap() {
		return this.methods;
	}

	public Map<String, Object> getConstantMap() {
		return this.constants;
	}

	public Map<String, ApiType> getTypeMap() {
		return this.types;
	}

	/**
	 * When no enums are registered, each method's parameters are resolved first and failures are
	 * ignored; the map is then returned as it stands.
	 */
	public Map<String, ApiEnum> getEnumMap() {

		// Resolve the parameters of all methods

		if (this.enums.size() == 0) {

			for (final ApiMethod method : this.getMethodMap().values()) {

				try {

					method.getParameters();

				} catch (Exception e) {

				}

			}

		}

		return this.enums;

	}

	/**
	 * A List comes back as is, an object array is wrapped in a fixed-size view, and anything else
	 * gives an empty list. Arrays must hold objects because of the cast to Object[].
	 */
	public static List<Object> asList(Object value) {

		if (value instanceof List<?>) {
			return (List<Object>) value;
		} else if (value.getClass().isArray()) {
			return Arrays.asList((Object[]) value);
		}

		return new ArrayList<Object>();
	}

	/**
	 * Method keys are lower-cased names, so callers must pass lower case.
	 */
	public boolean hasMethod(String name) {

		return this.methods.containsKey(name);

	}

	public boolean hasConstant(String name) {

		return this.constants.containsKey(name);

	}

	public Object getConstantValue(String name) {

		return this.constants.get(name);

	}

	public ApiMethod getMethod(String name) {

		return this.methods.get(name);

	}

	/**
	 * The enum type must already be registered, as a nested type or through inject, under its
	 * simple name; the value is resolved by its string form.
	 */
	public Object getEnumValue(Class<?> enumType, Object enumValue) {

		final Map<String, ApiEnum> enums = this.getEnumMap();

		final ApiEnum apiEnum = enums.get(enumType.getSimpleName());

		return apiEnum.getValue(enumValue.toString());

	}

	public String getLog() {

		return this.log;

	}

	public String getName() {

		return this.name;

	}

	public String[] fixedConstructor() {

		return this.fixedConstructorArgs;

	}

	public Api getApi() {

		return this.api;

	}

	/**
	 * Registers an outside class as if it were nested: an enum joins the enum map, and any other
	 * class becomes a child type.
	 */
	public void inject(Class<?> importClass) throws ApiException {

		this.registerType(importClass);

	}

}
