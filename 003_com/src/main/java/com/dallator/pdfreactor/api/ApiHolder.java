/*
 * Scans an API class by reflection once, at construction. It collects @Expose public static final
 * fields as constants, and @Expose methods as ApiMethod objects keyed by lowercased name, all held
 * in sorted TreeMaps. apply then copies a configuration bean onto an API object: each public getX
 * getter is matched to the exposed method with key x, and its value goes through invokeMethod.
 * With logging on, apply also keeps the configuration as formatted JAXB XML for getLog.
 */
package com.dallator.pdfreactor.api;

import java.io.StringWriter;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public class ApiHolder {

	private final Map<String, ApiMethod> methodMap;

	private final Map<String, Object> constantMap;

	private final Map<String, ApiEnum> enumMap;

	private final boolean logEnabled;

	private String log = null;

	public ApiHolder(Class<?> apiClass) {
		this(apiClass, false);
	}

	public ApiHolder(Class<?> apiClass, final boolean logEnabled) {
		methodMap = new TreeMap<String, ApiMethod>();
		constantMap = new TreeMap<String, Object>();
		enumMap = new TreeMap<String, ApiEnum>();
		this.logEnabled = logEnabled;

		try {
			// An instance is created only to read field values. If the class has no usable
			// no-argument constructor, or any read fails, the catch leaves constantMap with
			// whatever was added so far, possibly nothing.
			final Object instance = apiClass.newInstance();
			for (final Field field : apiClass.getFields()) {
				final Expose expose = field.getAnnotation(Expose.class);
				if (expose != null && Modifier.isPublic(field.getModifiers()) && Modifier.isStatic(field.getModifiers()) && Modifier.isFinal(field.getModifiers())) {
					constantMap.put(field.getName(), field.get(instance));
				}
			}
		}
		catch (final Exception e) {
			// Ignore
		}
		// Method scanning runs even when constant scanning failed. Keys are lowercased, so
		// overloads or names differing only in case share one key, and the last put wins in
		// getMethods order.
		for(final Method method : apiClass.getMethods()) {
			final Expose expose = method.getAnnotation(Expose.class);
			if (expose != null) {
				final ApiMethod apiMethod = new ApiMethod(method, this);
				methodMap.put(apiMethod.getName().toLowerCase(), apiMethod);
			}
		}
	}

	public Map<String, ApiMethod> getMethodMap() {
		return methodMap;
	}

	public Map<String, Object> getConstantMap() {
		return constantMap;
	}

	public Map<String, ApiEnum> getEnumMap() {
		// Nothing in this class adds to enumMap. While it is empty, every call runs getParameters
		// on each method with failures ignored, then returns the map as it stands, which stays
		// empty if no call added to it.
		if (enumMap.size() == 0) {
			final Collection<ApiMethod> methods = getMethodMap().values();
			for (final ApiMethod apiMethod : methods) {
				try {
					apiMethod.getParameters();
				}
				catch (final Exception e) {
				}
			}
		}
		return enumMap;
	}

	public static List<Object> asList(final Object object) {
		// Lists are returned as they are and object arrays are wrapped in a fixed-size view; any
		// other value, such as a single String, yields an empty list. object must be non-null
		// because getClass is called on it.
		if (object instanceof List) {
			return (List<Object>) object;
		}
		else if (object.getClass().isArray()) {
			return Arrays.asList((Object[]) object);
		}
		return new ArrayList<Object>();
	}

	public void apply(final Object apiObject, final Object configuration) throws ApiException {
		final Method[] methods = configuration.getClass().getMethods();
		for (final Method method : methods) {
			String name;
			// Only getX getters count, so isX boolean getters are never applied. For example
			// getPageNumber maps to key pagenumber, and the inherited getClass maps to key class.
			if ((name = method.getName()).startsWith("get")) {
				final ApiMethod apiMethod = getMethod(toMethodKey(name));
				if (apiMethod != null) {
					Object value = null;
					try {
						// A getter that throws is treated like one returning null, and its
						// property is skipped.
						value = method.invoke(configuration);
					}
					catch (final Exception e) {
					}
					if (value != null) {
						// Repeatable methods are called once per element, each in an array of the
						// varargs type, so an empty list calls nothing.
						if (apiMethod.isRepeatable()) {
							for (final Object singleValue : asList(value)) {
								// The one-element array takes the component type of the exposed
								// method's first parameter, which must therefore be an array type.
								final Object array = Array.newInstance(apiMethod.getParameterTypes()[0].getComponentType(), 1);
								Array.set(array, 0, singleValue);
								invokeMethod(apiMethod, apiObject, array);
							}
						}
						else {
							if (value != null) {
								invokeMethod(apiMethod, apiObject, value);
							}
						}
					}
				}
			}
		}
		// The XML is made after all calls have run; a JAXBException leaves log as an earlier apply
		// set it, or null.
		if (logEnabled) {
			JAXBContext ctx;
			try {
				ctx = JAXBContext.newInstance(configuration.getClass());
				final Marshaller marshaller = ctx.createMarshaller();
				marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
				final StringWriter writer = new StringWriter();
				marshaller.marshal(configuration, writer);
				log = writer.toString();
			}
			catch (final JAXBException e) {
				;
			}
		}
	}

	/**
	 * Picks a call form. Complex values go to the ApiComplexType overload, and one-parameter
	 * methods get the value itself. Any other method is called with no arguments only when the
	 * value's text parses as true, so Boolean.FALSE or "yes" skip it and null calls it.
	 */
	private void invokeMethod(final ApiMethod method, final Object object, final Object value) throws ApiException {
		if (value instanceof ApiComplexType) {
			method.invoke(object, (ApiComplexType) value);
		}
		else if (method.getParameterCount() == 1) {
			method.invoke(object, value);
		}
		else {
			boolean setIt = true;
			if (value != null) {
				setIt = Boolean.parseBoolean(value.toString());
			}
			if (setIt) {
				method.invoke(object);
			}
		}
	}

	private String toMethodKey(final String name) {
		// Drops the three-letter get prefix and lowercases the rest, which matches the lowercased
		// keys of methodMap.
		return name.substring(3).toLowerCase();
	}

	public boolean hasMethod(final String name) {
		// name must already be lowercased to match a key.
		return methodMap.containsKey(name);
	}

	public boolean hasConstant(final String name) {
		return constantMap.containsKey(name);
	}

	public Object getConstantValue(final String name) {
		return constantMap.get(name);
	}

	public ApiMethod getMethod(final String key) {
		return methodMap.get(key);
	}

	public Object getEnumValue(final Class<?> clazz, final Object value) {
		// Looks up the ApiEnum by the class's simple name, after getEnumMap may have filled the
		// map; an unknown class gives a NullPointerException.
		return getEnumMap().get(clazz.getSimpleName()).getValue(value.toString());
	}

	public String getLog() {
		return log;
	}
}
