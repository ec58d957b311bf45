package com.dallator.util.beans;

import java.beans.PropertyChangeListener;

/**
 * An object with bound properties: listeners can be registered for changes of all properties or
 * of one named property.
 */
public interface JavaBean {

	void addPropertyChangeListener(PropertyChangeListener listener);

	void addPropertyChangeListener(String propertyName, PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(String propertyName, PropertyChangeListener listener);
}
