package com.dallator.util.beans;

import com.dallator.util.ListenerList;
import com.dallator.util.SystemUtils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.util.HashMap;

/**
 * Keeps property change listeners for a single bean, both unnamed ones and ones registered per
 * property, and fires events to them. Listener lists are created lazily and set back to null once
 * they become empty, so a null list means there are no listeners.
 */
public final class BeanChangeSupport {

	private final Object bean;
	private ListenerList<PropertyChangeListener> allListeners;
	private HashMap<String, ListenerList<PropertyChangeListener>> namedListeners;

	public BeanChangeSupport (Object bean) {
		// A source is required because every PropertyChangeEvent built by this class uses the bean
		// as its source.
		if (bean == null) {
			throw new IllegalArgumentException ("Bean object must be specified");
		}
		this.bean = bean;
	}

	/**
	 * Adds the specified property listener as a listener for all named property
	 * value change events.
	 * @param listener the <code>PropertyChangeListener</code> to add.
	 */
	public void addPropertyChangeListener (PropertyChangeListener listener) {
		if (listener != null) {
			// A proxy is unwrapped and stored under its property name, so it is only ever notified
			// for that property.
			if (listener instanceof PropertyChangeListenerProxy) {
				PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy) listener;
				addPropertyChangeListener(proxy.getPropertyName(), proxy.getListener());
			} else {
				if (allListeners == null) {
					allListeners = new ListenerList<PropertyChangeListener> ();
				}
				allListeners.add(listener);
			}
		}
	}

	/**
	 * Removes the specified property listener as a listener for all named
	 * property value change events.
	 * @param listener the <code>PropertyChangeListener</code> to remove.
	 */
	public void removePropertyChangeListener (PropertyChangeListener listener) {
		if (listener != null) {
			if (listener instanceof PropertyChangeListenerProxy) {
				PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy) listener;
				removePropertyChangeListener(proxy.getPropertyName(), proxy.getListener());
			} else if (allListeners != null) {
				allListeners.remove(listener);
				// Setting the list back to null keeps hasListeners() returning false once the last
				// unnamed listener is gone.
				if (allListeners.isEmpty()) {
					allListeners = null;
				}
			}
		}
	}

	/**
	 * Adds the specified property listener as a listener for the specified
	 * named property value change event.
	 * @param propertyName the name of the property for which the listener is
	 * to be added.
	 * @param listener the <code>PropertyChangeListener</code> to add.
	 */
	public void addPropertyChangeListener (String propertyName, PropertyChangeListener listener) {
		if (propertyName != null && listener != null) {
			if (namedListeners == null) {
				namedListeners = new HashMap<String, ListenerList<PropertyChangeListener>> ();
			}
			ListenerList<PropertyChangeListener> listeners = namedListeners.get(propertyName);
			if (listeners == null) {
				listeners = new ListenerList<PropertyChangeListener> ();
				namedListeners.put(propertyName, listeners);
			}
			listeners.add(listener);
		}
	}

	/**
	 * Removes the specified property listener as a listener for the specified
	 * named property value change event.
	 * @param propertyName the name of the property for which the listener is
	 * to be removed.
	 * @param listener the <code>PropertyChangeListener</code> to remove.
	 */
	public void removePropertyChangeListener (String propertyName, PropertyChangeListener listener) {
		if (namedListeners != null && listener != null) {
			ListenerList<PropertyChangeListener> listeners = namedListeners.get(propertyName);
			if (listeners != null) {
				listeners.remove(listener);
				// Empty per-name lists and an empty map are dropped, so hasListeners() can test
				// whether an entry exists instead of checking its size.
				if (listeners.isEmpty()) {
					namedListeners.remove(propertyName);
					if (namedListeners.isEmpty()) {
						namedListeners = null;
					}
				}
			}
		}
	}

	/**
	 * Notifies any property change listeners that a property value has
	 * changed.
	 * @param propertyName the name of the property that is changing.
	 * @param oldValue the old value of the property.
	 * @param newValue the new value of the property.
	 */
	public void firePropertyChange (String propertyName, Object oldValue, Object newValue) {
		// Checking for listeners before comparing values skips the equality test when nobody is
		// listening; equal values, including two nulls, never fire.
		if (hasListeners(propertyName) && !SystemUtils.areEqual(oldValue, newValue)) {
			fireEvent(propertyName, oldValue, newValue, null);
		}
	}

	/**
	 * Notifies any property change listeners that a boolean property value
	 * has changed.
	 * @param propertyName the name of the property that is changing.
	 * @param oldValue the old value of the property.
	 * @param newValue the new value of the property.
	 */
	public void firePropertyChange (String propertyName, boolean oldValue, boolean newValue) {
		// The primitive overloads compare with != before boxing, so nothing is allocated when the
		// values are equal. For floats and doubles, a NaN on both sides still counts as a change.
		if (oldValue != newValue && hasListeners(propertyName)) {
			fireEvent(propertyName, Boolean.valueOf(oldValue), Boolean.valueOf(newValue), null);
		}
	}

	/**
	 * Notifies any property change listeners that a byte property value
	 * has changed.
	 * @param propertyName the name of the property that is changing.
	 * @param oldValue the old value of the property.
	 * @param newValue the new value of the property.
	 */
	public void firePropertyChange (String propertyName, byte oldValue, byte newValue) {
		if (oldValue != newValue && hasListeners(propertyName)) {
			fireEvent(propertyName, new Byte(oldValue), new Byte(newValue), null);
		}
	}

	/**
	 * Notifies any property change listeners that a short property value
	 * has changed.
	 * @param propertyName the name of the property that is changing.
	 * @param oldValue the old value of the property.
	 * @param newValue the new value of the property.
	 */
	public void firePropertyChange (String propertyName, short oldValue, short newValue) {
		if (oldValue != newValue && hasListeners(propertyName)) {
			fireEvent(propertyName, new Short(oldValue), new Short(newValue), null);
		}
	}

	/**
	 * Notifies any property change listeners that an integer property value
	 * has changed.
	 * @param propertyName the name of the property that is changing.
	 * @param oldValue the old value of the property.
	 * @param newValue the new value of the property.
	 */
	public void firePropertyChange (String propertyName, int oldValue, int newValue) {
		if (oldValue != newValue && hasListeners(propertyName)) {
			fireEvent(propertyName, new Integer(oldValue), new Integer(newValue), null);
		}
	}

	/**
	 * Notifies any property change listeners that a float property value
	 * has changed.
	 * @param propertyName the name of the property that is changing.
	 * @param oldValue the old value of the property.
	 * @param newValue the new value of the property.
	 */
	public void firePropertyChange (String propertyName, float oldValue, float newValue) {
		if (oldValue != newValue && hasListeners(propertyName)) {
			fireEvent(propertyName, new Float(oldValue), new Float(newValue), null);
		}
	}

	/**
	 * Notifies any property change listeners that a double property value
	 * has changed.
	 * @param propertyName the name of the property that is changing.
	 * @param oldValue the old value of the property.
	 * @param newValue the new value of the property.
	 */
	public void firePropertyChange (String propertyName, double oldValue, double newValue) {
		if (oldValue != newValue && hasListeners(propertyName)) {
			fireEvent(propertyName, new Double(oldValue), new Double(newValue), null);
		}
	}

	/**
	 * Notifies any property change listeners that a string property value
	 * has changed.
	 * @param propertyName the name of the property that is changing.
	 * @param oldValue the old value of the property.
	 * @param newValue the new value of the property.
	 */
	public void firePropertyChange (String propertyName, String oldValue, String newValue) {
		if (hasListeners(propertyName) && !SystemUtils.areEqual(oldValue, newValue)) {
			fireEvent(propertyName, oldValue, newValue, null);
		}
	}

	/**
	 * Notifies any property change listeners that a property value has
	 * changed.
	 * @param event the event describing the property change.
	 */
	public void firePropertyChange (PropertyChangeEvent event) {
		if (event != null) {
			String propertyName = event.getPropertyName();
			if (hasListeners(propertyName)) {
				Object oldValue = event.getOldValue();
				Object newValue = event.getNewValue();
				if (!SystemUtils.areEqual(oldValue, newValue)) {
					// A supplied event is passed on unchanged, so listeners see its original
					// source and not this bean.
					fireEvent(propertyName, oldValue, newValue, event);
				}
			}
		}
	}

	/**
	 * Indicates whether there are any listeners for the specified property.
	 */
	private boolean hasListeners (String propertyName) {
		// Any unnamed listener makes this true for every property name.
		return (namedListeners != null && namedListeners.get(propertyName) != null) || allListeners != null;
	}

	/**
	 * Fires a property change event notification to the unnamed listeners
	 * and to the listeners registered for the specified property.  If no
	 * event is given, a <code>PropertyChangeEvent</code> whose source is
	 * this bean is created.  This method does not determine
	 * what listeners exist for the property: it is assumed that the caller
	 * has determined the existence of listeners.
	 */
	private void fireEvent (String propertyName, Object oldValue, Object newValue, PropertyChangeEvent event) {
		if (allListeners != null) {
			if (event == null) {
				// The event is created at most once and shared by the unnamed listeners and the
				// named ones.
				event = new PropertyChangeEvent(bean, propertyName, oldValue, newValue);
			}
			// Unnamed listeners are always notified before the listeners for the named property.
			allListeners.fire(event, (listener, changeEvent) -> listener.propertyChange(changeEvent));
		}

		if (namedListeners != null) {
			final ListenerList<PropertyChangeListener> listeners = namedListeners.get(propertyName);
			if (listeners != null) {
				if (event == null) {
					event = new PropertyChangeEvent(bean, propertyName, oldValue, newValue);
				}
				listeners.fire(event, (ListenerList.Notifier<PropertyChangeListener, PropertyChangeEvent>) (listener, changeEvent) ->
						listener.propertyChange(changeEvent));
			}
		}
	}

}
