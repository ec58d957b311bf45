package com.dallator.util.beans;

import java.beans.Introspector;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * Creates {@link BeanDescriptor} objects by introspecting bean classes and
 * caches them for use by property objects created for instances of the class.
 *
 */
final class BeanDescriptors {

	/**
	 * Hash map (indexed by Class) of BeanDescriptor objects for all
	 * introspected classes.
	 */
	private static final HashMap cache = new HashMap();


	/**
	 * Returns the BeanDescriptor for the specified class.  The class is
	 * introspected on the first request and the result is cached.
	 *
	 * @return a BeanDescriptor providing introspection access to the specified
	 * class, or null if beanClass is null.
	 */
	public static synchronized BeanDescriptor getDescriptor (Class beanClass) {
		// The method is synchronized, so each class is introspected only once, even when several
		// threads ask at the same time.
		if (beanClass != null) {
			BeanDescriptor descriptor = (BeanDescriptor) cache.get(beanClass);
			if (descriptor == null) {
				descriptor = introspect(beanClass);
				// The cache holds strong references to each class and is never cleared.
				cache.put(beanClass, descriptor);
			}
			return descriptor;
		}
		return null;
	}

	/**
	 * Uses reflection to introspect the specified class and create a new
	 * BeanDescriptor describing the information obtained by introspection.
	 * Only the public, non-static methods returned by
	 * <code>Class.getMethods()</code> are considered: property getters
	 * (<code>get</code>/<code>is</code>), setters (<code>set</code>) and the
	 * methods for adding and removing property change listeners.  All
	 * matching methods are made accessible.
	 *
	 * @return a BeanDescriptor providing introspection access to the specified
	 * class.
	 */
	private static BeanDescriptor introspect (Class beanClass) {

		BeanDescriptor descriptor = new BeanDescriptor(beanClass);

		/*
		 * Get the public methods of the class indicated by the 'beanClass'
		 * parameter.  This does NOT include 'protected' methods.
		 */
		Method[] methods = beanClass.getMethods();
		for (Method method : methods) {
			int modifiers = method.getModifiers();

			// Ignore all static methods and all non-public methods.
			if ((modifiers & Modifier.PUBLIC) == 0 || (modifiers & Modifier.STATIC) != 0) {
				continue;
			}

			// Methods not used for property access are ignored.
			String name = method.getName();
			// A "get" method with parameters is ignored. A bare "get" gives the empty property
			// name.
			if (name.startsWith("get")) {
				// If the method is used for reading the value of a property
				// of the bean, store the reflected method (and its return
				// type) into the property descriptor for that property.
				if (method.getParameterTypes().length == 0) {
					// Making the method accessible allows calls on public methods declared in
					// non-public classes.
					method.setAccessible(true);
					// Introspector.decapitalize keeps names that start with two capitals
					// unchanged: "getURL" maps to "URL", while "getName" maps to "name".
					descriptor.putReadMethod(Introspector.decapitalize(name.substring(3)), method, method.getReturnType());
				}
			} else if (name.startsWith("set")) {
				// If the method is used for writing the value of a property
				// of the bean, store the reflected method (and its parameter
				// type) into the property descriptor for that property.
				if (method.getReturnType() == void.class) {
					Class[] paramClasses = method.getParameterTypes();
					if (paramClasses.length == 1) {
						method.setAccessible(true);
						descriptor.putWriteMethod(Introspector.decapitalize(name.substring(3)), method, paramClasses[0]);
					}
				}
			} else if (name.startsWith("is")) {
				// If the method is used for reading the value of a boolean
				// property of the bean, store the reflected method (and its
				// return type) into the property descriptor for that property.
				if (method.getReturnType() == boolean.class && method.getParameterTypes().length == 0) {
					method.setAccessible(true);
					descriptor.putReadMethod(Introspector.decapitalize(name.substring(2)), method, method.getReturnType());
				}
			} else if (name.equals("addPropertyChangeListener")) {
				// If the method is used for registering a change listener,
				// store the reflected method into the descriptor for this
				// class.
				if (method.getReturnType() == void.class) {
					Class[] paramClasses = method.getParameterTypes();
					switch (paramClasses.length) {
						case 1:
							if (paramClasses[0] == PropertyChangeListener.class) {
								method.setAccessible(true);
								descriptor.setAddMethod(method);
							}
							break;
						case 2:
							// The named form must take the name String first and the listener
							// second; any other signature is ignored.
							if (paramClasses[1] == PropertyChangeListener.class && paramClasses[0] == String.class) {
								method.setAccessible(true);
								descriptor.setNamedAddMethod(method);
							}
							break;
					}
				}
			} else if (name.equals("removePropertyChangeListener")) {
				// If the method is used for de-registering a change
				// listener, store the reflected method into the
				// descriptor for this class.
				if (method.getReturnType() == void.class) {
					Class[] paramClasses = method.getParameterTypes();
					switch (paramClasses.length) {
						case 1:
							if (paramClasses[0] == PropertyChangeListener.class) {
								method.setAccessible(true);
								descriptor.setRemoveMethod(method);
							}
							break;
						case 2:
							if (paramClasses[1] == PropertyChangeListener.class && paramClasses[0] == String.class) {
								method.setAccessible(true);
								descriptor.setNamedRemoveMethod(method);
							}
							break;
					}
				}
			}
		}

		return descriptor;
	}

}
