package com.dallator.util.beans;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A binding between two properties determines how they behave.
 * 
 */
public final class PropertyBinding
{
	/**
	 * Mode values: BOTH is FORWARD | BACKWARD, which is 3. setMode tests for exact values, so any
	 * other nonzero value adds no listener but still triggers a forward copy.
	 */
	public final static int NONE = 0;
	public final static int FORWARD = 1;
	public final static int BACKWARD = 2;
	public final static int BOTH = FORWARD | BACKWARD;

	private int mode = NONE;
	private BeanProperty firstProperty;
	private BeanProperty secondProperty;
	private PropertyForwarder toSecondListener;
	private PropertyForwarder toFirstListener;

	/**
	 * Construct a default binding between two properties.
	 * Default behavior of a binding is <code>NONE</code>.
	 *
	 * @param firstObject the first property object
	 * @param firstPropertyName the name of the first property
	 * @param secondObject the second property object
	 * @param secondPropertyName the name of the second property
	 */
	public PropertyBinding(final Object firstObject, final String firstPropertyName, final Object secondObject, final String secondPropertyName)
	{
		this(firstObject, firstPropertyName, secondObject, secondPropertyName, NONE);
	}

	/**
	 * Construct a binding between two properties.
	 *
	 * @param firstObject the first property object
	 * @param firstPropertyName the name of the first property
	 * @param secondObject the second property object
	 * @param secondPropertyName the name of the second property
	 * @param mode the behavior of the binding
	 */
	public PropertyBinding(final Object firstObject, final String firstPropertyName, final Object secondObject, final String secondPropertyName, final int mode)
	{
		super();
		firstProperty = new BeanProperty(firstObject, firstPropertyName);
		secondProperty = new BeanProperty(secondObject, secondPropertyName);
		setMode(mode);
	}

	/**
	 * Set the behavior of the binding.
	 *
	 * @param mode the desired behavior: one of <code>NONE</code>,
	 * <code>FORWARD</code>, <code>BACKWARD</code> and <code>BOTH</code>
	 */
	public void setMode(final int mode)
	{
		// Setting the current mode again does nothing, including no fresh copy of the value.
		if (mode != this.mode)
		{
			// Both forwarders are detached before new ones are attached, so going from FORWARD to
			// BOTH never leaves two listeners on the first property.
			if (toSecondListener != null)
			{
				firstProperty.removePropertyChangeListener(toSecondListener);
				toSecondListener = null;
			}

			if (toFirstListener != null)
			{
				secondProperty.removePropertyChangeListener(toFirstListener);
				toFirstListener = null;
			}

			if (mode == FORWARD || mode == BOTH)
			{
				toSecondListener = new PropertyForwarder(secondProperty);
				firstProperty.addPropertyChangeListener(toSecondListener);
			}

			if (mode == BACKWARD || mode == BOTH)
			{
				toFirstListener = new PropertyForwarder(firstProperty);
				secondProperty.addPropertyChangeListener(toFirstListener);
			}

			this.mode = mode;

			// Initial sync: only BACKWARD copies second to first. FORWARD and BOTH copy first to
			// second, so under BOTH the first property's value wins.
			if (mode != NONE)
				copyValue(mode == BACKWARD);
		}
	}

	/**
	 * Dispose binding. Unbinds the properties and sets the mode to
	 * <code>NONE</code>.
	 */
	public void unbind()
	{
		setMode(NONE);
		// After this, copyValue or setMode with a non-NONE value throws NullPointerException
		// because both properties are gone.
		firstProperty = null;
		secondProperty = null;
	}

	/**
	 * @return the current binding behavior.
	 */
	public int getMode()
	{
		return mode;
	}

	/**
	 * Copy a value from one property to the other.
	 *
	 * @param backward if set, the value is copied from the second to the
	 * first property, and vice versa otherwise
	 */
	public void copyValue(final boolean backward)
	{
		// Nothing is copied when the source property has no read method.
		if (backward)
		{
			if (secondProperty.hasReadMethod())
				firstProperty.setPropertyObjectValue(secondProperty.getPropertyObjectValue());
		}
		else if (firstProperty.hasReadMethod())
			secondProperty.setPropertyObjectValue(firstProperty.getPropertyObjectValue());
	}

	/**
	 * Utility class for forwarding property changes.
	 */
	final static class PropertyForwarder implements PropertyChangeListener
	{
		private final BeanProperty target;

		/**
		 * Construct a PropertyForwarder forwarding changes to a
		 * given property.
		 *
		 * @param target the property to forward changes to
		 */
		public PropertyForwarder(final BeanProperty target)
		{
			super();
			this.target = target;
		}

		/**
		 * This method gets called when a property of the observed object
		 * changes. It forwards the new value to the target property.
		 */
		@Override
		public void propertyChange(final PropertyChangeEvent ev)
		{
			// Passes the event's new value through unchanged; PropertyChangeEvent allows it to be
			// null.
			target.setPropertyObjectValue(ev.getNewValue());
		}
	}
}
