package com.dallator.util.action;

import com.dallator.util.beans.BeanObject;
import com.dallator.util.beans.BooleanReadOnlyProperty;

/**
 * Base implementation of a simple boolean requirement property.
 * The boolean value is read-only.
 */
public class BaseRequirement extends BeanObject
		implements BooleanReadOnlyProperty {

	/** The name of the property representing the boolean value */
	public static final String BOOLEAN_VALUE_PROPERTY = "booleanValue";

	/**
	 * Starts false; subclasses change it only through setBooleanValue so every change is
	 * announced.
	 */
	private boolean booleanValue;

	/**
	 * Initializer.
	 */
	public BaseRequirement() {
		super();
	}

	/**
	 * Setter for the boolean value property.
	 */
	protected final void setBooleanValue(boolean newBooleanValue) {
		// Equal values are ignored, so listeners only hear about real transitions and a repeated
		// set fires no event.
		if (newBooleanValue != booleanValue) {
			boolean oldBooleanValue = booleanValue;
			booleanValue = newBooleanValue;
			firePropertyChange(BOOLEAN_VALUE_PROPERTY, oldBooleanValue, newBooleanValue);
		}
	}

	/**
	 * Returns the boolean value.
	 */
	public final boolean getBooleanValue() {
		return booleanValue;
	}
}
