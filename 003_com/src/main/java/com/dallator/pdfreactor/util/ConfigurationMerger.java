/*
 * Copies bean-style properties between objects by reflection. Each zero-argument get* method
 * declared on the target's class is read from the source ("defaults") object, and each non-null
 * value is written to the target through the matching set* method, so non-null source values
 * overwrite the target's. In deep mode, properties whose class passes isCloneableComplexType are
 * merged recursively into the target's own value or a fresh instance. Lists may become arrays for
 * array setters. Reflection failures throw IllegalArgumentException in strict mode and are
 * otherwise printed to System.err.
 */
package com.dallator.pdfreactor.util;

import com.dallator.pdfreactor.Configuration;
import com.dallator.util.annotations.CodeMarker;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

@CodeMarker(enabled = true)
public class ConfigurationMerger {

	private static final String SET = "set";
	private static final String GET = "get";

	private static final boolean VERBOSE = true;

	/**
	 * Sorting by name, then by return type name, gives a fixed visiting order, because
	 * getDeclaredMethods returns methods in no particular order.
	 */
	private static final Comparator<Method> METHOD_COMPARATOR = new Comparator<Method>() {
		@Override
		public int compare(Method m1, Method m2) {
			int test = m1.getName().compareTo(m2.getName());
			if (test == 0) {
				test = m1.getReturnType().getName().compareTo(m2.getReturnType().getName());
			}
			return test;
		}
	};
	private final boolean deep;
	/**
	 * When false (the default), failures are printed and skipped instead of thrown.
	 */
	private boolean strict;
	private String[] instantiatableClassPackageNames;

	public ConfigurationMerger(boolean deep) {
		this.deep = deep;
	}

	public ConfigurationMerger withStrict(boolean strict) {
		this.strict = strict;
		return this;
	}

	public ConfigurationMerger withInstantiatableClassPackageNames(String... instantiatableClassPackageNames) {
		this.instantiatableClassPackageNames = instantiatableClassPackageNames;
		return this;
	}

	public void merge(Object target, Object defaults) {
		mergeObjects(target, defaults);
	}

	public void merge(Configuration target, Configuration defaults) {
		mergeObjects(target, defaults);
	}

	/**
	 * Returns a new targetClass instance filled from source when that class is cloneable.
	 * Otherwise it returns the same source reference, so a String or an enum comes back as is.
	 */
	public <T> T clone(T source, Class<? extends T> targetClass) {
		try {
			if (isCloneableComplexType(targetClass)) {
				T clone = newInstance(targetClass);
				mergeObjects(clone, source);
				return clone;
			} else {
				return source;
			}
		} catch (java.lang.IllegalArgumentException e) {
			throwException("Could not clone " + source.getClass() + " object", e);
			return source;
		}
	}

	/**
	 * A null target yields defaults itself; this is how a nested value that could not be
	 * instantiated falls back to the default object. A defaults object that is null, or not an
	 * instance of the target's class, leaves the target untouched.
	 */
	private <T> T mergeObjects(T target, T defaults) {
		if (target == null) {
			return defaults;
		}
		Class clazz = target.getClass();
		if (!target.getClass().isInstance(defaults)) {
			return target;
		}

		// Only methods declared on this exact class are visited, so properties inherited from a
		// superclass are not merged.
		Method[] getters = getMethods(clazz, true);
		for (Method getterMethod : getters) {
			Class valueClass = getterMethod.getReturnType();
			Object defaultValue = invokeGetter(getterMethod, defaults);

			if (defaultValue != null) {
				// Merging into the target's existing nested object keeps the target's values
				// wherever the default's nested properties are null. For example, a target cache
				// with enabled=true plus a default with only a directory set gives both.
				if (deep && isCloneableComplexType(valueClass)) {
					Object targetValue = invokeGetter(getterMethod, target);
					if (targetValue == null) {
						targetValue = newInstance(valueClass);
					}
					defaultValue = mergeObjects(targetValue, defaultValue);
				}

				Method setterMethod = findSetter(clazz, getterMethod, defaultValue);
				if (setterMethod != null) {
					if (defaultValue instanceof List) {
						// A list whose elements are all null has no component type. The setter is
						// then called with null, which clears the property.
						if (getComponentType(defaultValue) == null) {
							invokeSetter(setterMethod, target, null);
							continue;
						}
						List<Object> defaultList = (List<Object>) defaultValue;
						// An empty list is never written, so the target keeps its current value.
						if (defaultList.size() == 0) {
							defaultValue = null;
						} else if (setterMethod.getParameterTypes()[0].isArray()) {
							// Lists are passed to array setters, cloning each element
							Class componentType = setterMethod.getParameterTypes()[0].getComponentType();
							Object[] array = (Object[]) Array.newInstance(componentType, defaultList.size());
							int i = 0;
							for (Object defaultObject : defaultList) {
								// Each element goes through clone, so elements of cloneable types
								// become new objects while others, such as Strings, are shared.
								array[i++] = clone(defaultObject, componentType);
							}
							defaultValue = array;
						}
					}

					if (defaultValue != null) {
						invokeSetter(setterMethod, target, defaultValue);
					}
				}
			}
		}
		return target;
	}

	/**
	 * True only for non-interface, non-enum, non-array classes other than String with a public
	 * no-arg constructor whose package name starts with a configured prefix; prefix
	 * "com.dallator.pdfreactor" matches "com.dallator.pdfreactor.useragent".
	 */
	private boolean isCloneableComplexType(Class<?> returnType) {
		if (returnType.isPrimitive() || returnType.isInterface() || returnType.isEnum() || returnType.isArray() || returnType == String.class) {
			return false;
		} else {
			Package returnTypePackage = returnType.getPackage();
			if (instantiatableClassPackageNames != null && returnTypePackage != null && hasZeroArgConstructor(returnType)) {
				return Arrays.stream(instantiatableClassPackageNames)
						.anyMatch((name) -> returnType.getPackage().getName().startsWith(name));
			} else {
				return false;
			}
		}
	}

	/**
	 * First looks for set<Name> taking exactly the getter's return type. Failing that, it scans
	 * single-argument set<Name> methods and takes the first whose parameter component type accepts
	 * the value's. Example: getFoo() returns a List of Strings and only setFoo(String[]) exists.
	 * The exact lookup fails, the value's component type is String, String[] yields String, so
	 * setFoo(String[]) is chosen.
	 */
	private Method findSetter(Class<?> clazz, Method getterMethod, Object defaultValue) {
		Method setterMethod = null;
		// Replaces the three-letter get prefix, so getMaxEntries becomes setMaxEntries.
		String setterName = SET + getterMethod.getName().substring(GET.length());
		try {
			setterMethod = clazz.getMethod(setterName, getterMethod.getReturnType());
		} catch (NoSuchMethodException | SecurityException e) {
		}
		if (setterMethod == null) {
			Class componentType = getComponentType(defaultValue);
			Method[] setters = getMethods(clazz, false);

			for (Method setter : setters) {
				if (setter.getName().equals(setterName) && setter.getParameterCount() == 1) {
					if (componentType == null) {
						// Any will do, type defaulted as null
						setterMethod = setter;
						break;
					} else {
						// Could still be inappropriate type, but hopefully the best possible
						Class setterComponent = getComponentType(setter.getParameterTypes()[0]);
						if (setterComponent.isAssignableFrom(componentType)) {
							setterMethod = setter;
							break;
						}
					}
				}
			}
		}
		return setterMethod;
	}

	/**
	 * Accepts either a value or a Class object. For a non-empty list it returns the class of the
	 * first non-null element, or null if all elements are null. For an object array it returns the
	 * element class, and for a primitive array the array class itself, so int[] stays int[].
	 * Anything else, including an empty list, yields its own class.
	 */
	private Class<?> getComponentType(Object defaultValue) {
		if (defaultValue != null) {
			Class valueClass = defaultValue.getClass() == Class.class ? (Class) defaultValue : defaultValue.getClass();
			Object representativeValue;
			if (defaultValue instanceof List && ((List<Object>) defaultValue).size() > 0) {
				representativeValue = ((List<Object>) defaultValue).stream().filter((candidate) -> candidate != null).findFirst().orElse(null);
				if (representativeValue != null) {
					return representativeValue.getClass();
				} else {
					return null;
				}
			} else if (valueClass.isArray()) {
				Class componentType = valueClass.getComponentType();
				if (componentType.isPrimitive()) {
					return valueClass;
				} else {
					return componentType;
				}
			} else {
				return valueClass;
			}
		} else {
			return null;
		}
	}

	private boolean hasZeroArgConstructor(Class<?> clazz) throws SecurityException {
		try {
			// getConstructor sees only public constructors, so a class whose only no-arg
			// constructor is not public is not cloneable.
			return clazz.getConstructor() != null;
		} catch (NoSuchMethodException e) {
			return false;
		}
	}

	private void throwException(String message, Exception e) {
		if (strict) {
			throw new IllegalArgumentException(message, e);
		} else {
			System.err.println(message);
		}
	}

	private void invokeSetter(Method setterMethod, Object target, Object defaultValue) {
		try {
			setterMethod.invoke(target, defaultValue);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throwException("Could not invoke " + setterMethod.getName() + "(" + setterMethod.getParameters()[0].getType()
					+ ") with argument of " + defaultValue.getClass(), e);
		}
	}

	private Object invokeGetter(Method getterMethod, Object defaults) {
		try {
			return getterMethod.invoke(defaults);
		} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			throwException("Could not invoke " + getterMethod.getName() + "()", e);
			return null;
		}
	}

	private <T> T newInstance(Class<T> componentClass) {
		try {
			return componentClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throwException("Could not instantiate " + componentClass.getName(), e);
			return null;
		}
	}

	/**
	 * With getter true it keeps zero-argument get* methods; with false it keeps one-argument set*
	 * methods. Boolean is* accessors are therefore never merged.
	 */
	private Method[] getMethods(Class<?> clazz, boolean getter) {
		return Arrays.stream(clazz.getDeclaredMethods())
				.filter(method -> {
					return method.getParameterCount() == (getter ? 0 : 1)
							&& (method.getName().startsWith(getter ? GET : SET));
				})
				.sorted(METHOD_COMPARATOR)
				.toArray(size -> new Method[size]);
	}

	/**
	 * Later arguments are merged first, so earlier ones win. join(a, b) copies b's non-null values
	 * into a new Configuration, then overwrites them with a's. Returns null for a null or empty
	 * argument array.
	 */
	public static Configuration join(Configuration... configurations) {
		if (configurations == null || configurations.length <= 0) {
			return null;
		} else {
			Configuration target = new Configuration();
			ConfigurationMerger merger = new ConfigurationMerger(true);
			merger.withInstantiatableClassPackageNames(Configuration.class.getPackage().getName());
			for (int i = configurations.length - 1; i >= 0; i--) {
				merger.merge(target, configurations[i]);
			}
			return target;
		}
	}

}
