package com.dallator.util.action;

import com.dallator.util.SystemUtils;
import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BeanProperty;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Boolean readonly requirement bound to the value of a bean property.
 */
public class BeanPropertyRequirement extends BaseRequirement {

	private BeanProperty property;
	private Object expectedValue;
	private PropertyWatcher watcher;

	/**
	 * Initializes the requirement with the given object and property name.
	 * Has no effect if the requirement is already initialized.
	 * The value is true if the value of the bean property of the
	 * given object is equal to the expected value.
	 */
	public void init(BeanObject object, String propertyName, Object expectedValue) {
		if (object == null) {
			throw new IllegalArgumentException("property object may not be null");
		}
		if (propertyName == null) {
			throw new IllegalArgumentException("property name may not be null");
		}
		// A second init call is ignored, even with a different object or property; call release
		// first to rebind.
		if (property == null) {
			property = new BeanProperty(object, propertyName);
			this.expectedValue = expectedValue;
			watcher = new PropertyWatcher();
			property.addPropertyChangeListener(watcher);
			// Computes the initial value at once, since the watcher only reacts to later changes.
			updateValue();
		}
	}

	/**
	 * Resets the requirements to an unset state
	 */
	public void release() {
		if (property != null) {
			property.removePropertyChangeListener(watcher);
			watcher = null;
			property = null;
			expectedValue = null;
			// With no property bound the value drops to false, firing a change if it was true.
			updateValue();
		}
	}

	/**
	 * True only while bound and the property value equals the expected value; SystemUtils.areEqual
	 * decides equality, including for null.
	 */
	void updateValue() {
		setBooleanValue(property != null ? SystemUtils.areEqual(property.getPropertyObjectValue(), expectedValue) : false);
	}

	/**
	 * Recomputes on any change the bean property reports, whatever its old and new values.
	 */
	final class PropertyWatcher implements PropertyChangeListener {
		public void propertyChange(PropertyChangeEvent event) {
			updateValue();
		}
	}
}
