package com.dallator.util.beans;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A class representing a binding relationship between two properties.
 * Instances of this class use the {@link BeanProperty} class to access
 * properties and keep their values synchronized based on the binding
 * mode.
 */
public final class BeanBinding {

	public static final int MODE_NONE = 0;
	public static final int MODE_FORWARD = 1;
	public static final int MODE_REVERSE = 2;
	public static final int MODE_BOTH = 3;

	/**
	 * The binding mode associated with this binding, one of:
	 * <ul>
	 * <li><code>MODE_NONE</code>
	 * <li><code>MODE_FORWARD</code>
	 * <li><code>MODE_REVERSE</code>
	 * <li><code>MODE_BOTH</code>
	 * </ul>
	 */
	private int mode = MODE_NONE;

	/**
	 * The bean property for the 'a' (first) side of the binding.
	 */
	private BeanProperty first;

	/**
	 * A bean listener for keeping the 'b' (second) property synchronized with
	 * the value of the 'a' (first) property in the <code>MODE_FORWARD</code>
	 * and <code>MODE_BOTH</code> cases only.
	 */
	private ValueSyncListener forwardListener;

	/**
	 * The bean property for the 'b' (second) side of the binding.
	 */
	private BeanProperty second;

	/**
	 * A bean listener for keeping the 'a' (first) property synchronized with
	 * the value of the 'b' (second) property in the <code>MODE_REVERSE</code>
	 * and <code>MODE_BOTH</code> cases only.
	 */
	private ValueSyncListener reverseListener;


	/**
	 * Constructs a new instance which provides a bean-based synchronization
	 * between the specified properties, with synchronization initially turned
	 * off.
	 * Synchronization can be initiated using the {@link #setMode(int mode)}
	 * method.
	 *
	 * @param aBean the first side of the binding.
	 * @param aPropertyName the name of the first side property.
	 * @param bBean the second side of the binding.
	 * @param bPropertyName the name of the second side property.
	 * @see #setMode(int)
	 */
	public BeanBinding (Object aBean, String aPropertyName, Object bBean, String bPropertyName) {
		this(aBean, aPropertyName, bBean, bPropertyName, MODE_NONE);
	}

	/**
	 * Constructs a new instance which provides a bean-based synchronization
	 * between the specified properties, with an initial synchronization mode
	 * as specified.
	 * <p>
	 * Notes:
	 * <ul>
	 * <li>Specified properties must be bean properties which can be handled
	 * by a {@link BeanProperty} object.
	 * <li>If bindMode is <code>MODE_NONE</code>, no values are copied
	 * between the bean properties.
	 * <li>This method behaves as if the {@link #setMode} method had been called
	 * later with the specified bindMode.  The mode is set as the last step
	 * of this constructor.
	 * </ul>
	 *
	 * @param aBean the first side of the binding.
	 * @param aPropertyName the name of the first side property.
	 * @param bBean the second side of the binding.
	 * @param bPropertyName the name of the second side property.
	 * @param bindMode the binding mode to use initially, one of:
	 * <ul>
	 * <li><code>MODE_NONE</code>
	 * <li><code>MODE_FORWARD</code>
	 * <li><code>MODE_REVERSE</code>
	 * <li><code>MODE_BOTH</code>
	 * </ul>
	 * <p>
	 * Any other setting may result in unpredictable behavior.
	 * @see #setMode(int)
	 */
	public BeanBinding (Object aBean, String aPropertyName, Object bBean, String bPropertyName, int bindMode) {
		// With bindMode MODE_NONE, setMode does nothing and no values are copied.
		first = new BeanProperty(aBean, aPropertyName);
		second = new BeanProperty(bBean, bPropertyName);
		setMode(bindMode);
	}


	/**
	 * Sets the synchronization mode to the specified mode, immediately cancelling
	 * all current synchronization behavior applied to the bean.
	 * <br><br>
 	 * This cancellation may be used both to change the synchronization
	 * mode, or to stop all activity if the mode is set to <code>MODE_NONE</code>.
	 *
	 * @param newMode the binding mode to set, one of following:
	 * <ul>
	 * <li><code>MODE_NONE</code>
	 * <li><code>MODE_FORWARD</code>
	 * <li><code>MODE_REVERSE</code>
	 * <li><code>MODE_BOTH</code>
	 * </ul>
	 * <p>
	 * Any other setting may result in unpredictable behavior.
	 */
	public void setMode (int newMode) {
		// Setting the current mode again does nothing, so the initial copy is not repeated.
		if (newMode != mode) {

			// 1. Get rid of old handlers.
			if (forwardListener != null) {
				// Old listeners are removed before new ones are added, so no source ever has two
				// sync listeners at once.
				first.removePropertyChangeListener(forwardListener);
				forwardListener = null;
			}
			if (reverseListener != null) {
				second.removePropertyChangeListener(reverseListener);
				reverseListener = null;
			}

			// 2. Determine existance of new handlers to set
			if (newMode == MODE_FORWARD || newMode == MODE_BOTH) {
				forwardListener = new ValueSyncListener(second);
				first.addPropertyChangeListener(forwardListener);
			}
			if (newMode == MODE_REVERSE || newMode == MODE_BOTH) {
				reverseListener = new ValueSyncListener(first);
				second.addPropertyChangeListener(reverseListener);
			}

			// 3. If there are any new handlers, make a single update to overwrite
			// one of the values, depending on which mode is set
			mode = newMode;
			if (newMode != MODE_NONE) {
				// FORWARD and BOTH copy first to second; only REVERSE copies second to first.
				copyValue(newMode == MODE_REVERSE);
			}
		}
	}

	/**
	 * Unbinds the binding between these two components.  This removes all
	 * listeners that had been set up to manage the binding.
	 */
	public void unbind () {
		// Set mode to none.  This will remove all listeners.
		setMode(MODE_NONE);

		// Clear out all references to the bound components.
		first = null;
		// Once unbind() has run, calling setMode or copyValue with any mode other than NONE throws
		// NullPointerException.
		second = null;
	}

	/**
	 * Returns the synchronization mode set on this binding, one of following:
	 * <ul>
	 * <li><code>MODE_NONE</code>
	 * <li><code>MODE_FORWARD</code>
	 * <li><code>MODE_REVERSE</code>
	 * <li><code>MODE_BOTH</code>
	 * </ul>
	 * <p>
	 * This method returns one of these mode settings.
	 */
	public int getMode () {
		return mode;
	}

	/**
	 * Performs a bean update, overwriting the value of one of the bean properties
	 * with the value from the other property, based on the specified mode of the copy.
	 *
	 * @param reverse true if the copy is to be done 'in reverse' from
	 * <code>bBean</code> to <code>aBean</code>, false if it is to be done 'forward'.
	 */
	public void copyValue (boolean reverse) {
		if (reverse) {
			// The copy only happens if the source has a getter; a missing setter on the target is
			// left to BeanProperty.
			if (second.hasReadMethod()) {
				first.setPropertyObjectValue(second.getPropertyObjectValue());
			}
		} else {
			if (first.hasReadMethod()) {
				second.setPropertyObjectValue(first.getPropertyObjectValue());
			}
		}
	}


	/**
	 * An internal listener class used to synchronize values between two
	 * {@link BeanProperty} objects.  Binding behavior is set up by creating
	 * an instance of this class and registering it as a property change
	 * listener on the source property, depending on the desired synchronization
	 * behavior.
	 */
	final static class ValueSyncListener implements PropertyChangeListener {

		/**
		 * The {@link BeanProperty} to update based on events from the
		 * source property.
		 */
		private final BeanProperty target;

		/**
		 * Constructs a new instance which updates the specified target property
		 * based on changes in any property to which this objec is added as
		 * a change listener.
		 */
		public ValueSyncListener (BeanProperty target) {
			this.target = target;
		}

		/**
		 * {@inheritDoc}
		 *
		 * This implementation simply sets the value of the target property
		 * to the new value of the source property.
		 *
		 * @param evt {@inheritDoc}
		 */
		@Override
		public void propertyChange (PropertyChangeEvent evt) {
			// In MODE_BOTH, setting the target fires back to the source; the loop ends because
			// listeners are not notified when the values are equal.
			target.setPropertyObjectValue(evt.getNewValue());
		}
	}
}
