package com.dallator.util.beans;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The BeanDescriptor class is used by the {@link BeanProperty} to supply
 * general information about a single bean class.  Instances of this class are
 * created by the {@link BeanDescriptors} class, which caches them for use by
 * property objects created for instances of the class.
 *
 */
final class BeanDescriptor {

	/**
	 * The Class object for which this object provides reflected access.
	 */
	private Class beanClass;

	/**
	 * The Method to use for adding an unnamed listener.
	 * <code>addPropertyChangeListener (PropertyChangeListener listener)</code>.
	 */
	private Method addMethod;

	/**
	 * The Method to use for removing an unnamed listener.
	 * <code>removePropertyChangeListener (PropertyChangeListener listener)</code>.
	 */
	private Method removeMethod;

	/**
	 * The Method to use for adding a named listener.
	 * <code>addPropertyChangeListener (String name, PropertyChangeListener
	 * listener)</code>.
	 */
	private Method namedAddMethod;

	/**
	 * The Method to use for removing a named listener.
	 * <code>removePropertyChangeListener (String name, PropertyChangeListener
	 * listener)</code>.
	 */
	private Method namedRemoveMethod;

	/**
	 * The map of bean properties for this bean class, indexed by name.
	 */
	private HashMap properties;


	/**
	 * Constructs a new instance which uses reflection to provide introspection
	 * access to the specified class object.
	 *
	 * @param clazz the class to introspect.
	 */
	public BeanDescriptor (Class clazz) {
		// The listener methods and the property map start empty and are filled in by
		// BeanDescriptors.introspect.
		beanClass = clazz;
	}

	/**
	 * Returns the class for which this bean provides introspection access.
	 *
	 * @return the class for which this bean provides introspection access.
	 */
	public Class getBeanClass () {
		return beanClass;
	}

	/**
	 * Sets the reflected method to use for adding an unnamed listener for
	 * <code>PropertyChangeEvent</code> events.
	 *
	 * @param method the reflected method
	 * <code>addPropertyChangeListener (PropertyChangeListener listener)</code>.
	 */
	void setAddMethod (Method method) {
		addMethod = method;
	}

	/**
	 * Returns the reflected method to use for adding an unnamed listener for
	 * <code>PropertyChangeEvent</code> events.
	 *
	 * @return the reflected method
	 * <code>addPropertyChangeListener (PropertyChangeListener listener)</code>.
	 * If no such method was found, null is returned.
	 */
	public Method getAddMethod () {
		return addMethod;
	}

	/**
	 * Sets the reflected method to use for removing an unnamed listener for
	 * <code>PropertyChangeEvent</code> events.
	 *
	 * @param method the reflected method.
	 */
	void setRemoveMethod (Method method) {
		removeMethod = method;
	}

	/**
	 * Returns the reflected method to use for removing an unnamed listener for
	 * <code>PropertyChangeEvent</code> events.
	 *
	 * @return the reflected method
	 * <code>removePropertyChangeListener (PropertyChangeListener listener)</code>.
	 * If no such method was found, null is returned.
	 */
	public Method getRemoveMethod () {
		return removeMethod;
	}

	/**
	 * Sets the reflected method to use for adding a named listener for
	 * <code>PropertyChangeEvent</code> events.
	 *
	 * @param method the reflected method.
	 */
	void setNamedAddMethod (Method method) {
		namedAddMethod = method;
	}

	/**
	 * Returns the reflected method to use for adding a named listener for
	 * <code>PropertyChangeEvent</code> events.
	 *
	 * @return the reflected method
	 * <code>addPropertyChangeListener (String name, PropertyChangeListener
	 * listener)</code>.
	 * If no such method was found, null is returned.
	 */
	public Method getNamedAddMethod () {
		return namedAddMethod;
	}

	/**
	 * Sets the reflected method to use for removing a named listener for
	 * <code>PropertyChangeEvent</code> events.
	 *
	 * @param method the reflected method.
	 */
	void setNamedRemoveMethod (Method method) {
		namedRemoveMethod = method;
	}

	/**
	 * Returns the reflected method to use for removing a named listener for
	 * <code>PropertyChangeEvent</code> events.
	 *
	 * @return the reflected method
	 * <code>removePropertyChangeListener (String name, PropertyChangeListener
	 * listener)</code>.
	 * If no such method was found, null is returned.
	 */
	public Method getNamedRemoveMethod () {
		return namedRemoveMethod;
	}

	/**
	 * Registers the reflected method to use for reading the object value
	 * of the specified property.  Property is assumed to occur in an object
	 * of the type associated with this descriptor.  The class type of the
	 * property value is assumed to be the return type of the method.
	 *
	 * @param name the property name.
	 * @param method the reflected method to use for reading the object
	 * value of the property.
	 */
	void putReadMethod (String name, Method method, Class propertyClass) {
		// The getter, or the "is" method for booleans, supplies the type recorded with the read
		// side.
		getOrCreateProperty(name).setReadMethod(method, propertyClass);
	}

	/**
	 * Registers the reflected method to use for writing the object value
	 * of the specified property.  Property is assumed to occur in an object
	 * of the type associated with this descriptor.  The class type of the
	 * property value is assumed to be the parameter type of the method.
	 *
	 * @param name the property name
	 * @param method the reflected method to use for writing the object value
	 * of the property.
	 */
	void putWriteMethod (String name, Method method, Class propertyClass) {
		getOrCreateProperty(name).setWriteMethod(method, propertyClass);
	}

	/**
	 * Returns the PropertyInfo for the property with the specified name.  If
	 * no such PropertyInfo exists in the internal collection, one is created,
	 * added, and returned.
	 * @param propertyName the name of the property, which will also be the
	 * property name of any resulting PropertyInfo.
	 * @return an existing PropertyInfo, or a new PropertyInfo which has been
	 * added to the internal collection.
	 */
	private PropertyInfo getOrCreateProperty (String propertyName) {
		// The map is created lazily, so it stays null until the first read or write method is
		// registered.
		if (properties == null) {
			properties = new HashMap();
		}
		PropertyInfo property = (PropertyInfo) properties.get(propertyName);
		if (property == null) {
			// A getter and a setter with the same name share one PropertyInfo, which is how a
			// read/write pair is joined.
			property = new PropertyInfo(propertyName);
			properties.put(propertyName, property);
		}
		return property;
	}

	/**
	 * Returns the PropertyInfo for the specified property name, or null
	 * if no such property is defined for this bean class.
	 *
	 * @param propertyName the name of the property to return.
	 * @return the PropertyInfo for the specified property name, or null
	 * if no such property is defined for this bean class.
	 */
	public PropertyInfo getProperty (String propertyName) {
		// The map may still be null if no accessor was registered, so the lookup returns null
		// instead of failing.
		if (properties != null) {
			return (PropertyInfo) properties.get(propertyName);
		}
		return null;
	}

	/**
	 * Indicates whether the class associated with this descriptor provides
	 * appropriate support for use as a bindable bean.  This means that it must
	 * provide methods to add and remove property listeners (either named or
	 * unnamed), and it must provide at least one bindable (properly
	 * read/write) property.
	 *
	 * @return true if this descriptor indicates the class is bindable,
	 * false otherwise.
	 */
	public boolean isBindable () {
		// Either the unnamed or the named add/remove pair is enough; a pair is only usable when
		// both of its methods were found.
		if (beanClass != null && ((addMethod != null && removeMethod != null) || (namedAddMethod != null && namedRemoveMethod != null))) {
			// The properties map is created only by getOrCreateProperty, so this throws
			// NullPointerException for a class that has listener methods but no getters or
			// setters.
			Iterator properties = this.properties.values().iterator();
			while (properties.hasNext()) {
				PropertyInfo property = (PropertyInfo) properties.next();
				if (property.isBindable()) {
					return true;
				}
			}
		}
		return false;
	}

}
