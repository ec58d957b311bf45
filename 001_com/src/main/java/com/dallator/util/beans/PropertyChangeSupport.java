package com.dallator.util.beans;

import com.dallator.util.ListenerList;
import com.dallator.util.SystemToolkit;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.util.HashMap;

/**
 * Manages property change listeners of a bean and fires property change
 * events to them, either to listeners registered for all properties or to
 * listeners registered for a specific property.
 * 
 */
public final class PropertyChangeSupport {
  /**
   * Event handler for property change events.
   * 
   */
  static final class PropertyChangeHandler implements ListenerList.SingleParamHandler {

    /* (non-Javadoc)
     * @see com.dallator.util.ListenerList.SingleParamHandler#handleEvent(java.lang.Object, java.lang.Object)
     */
    public void handleEvent(Object listener, Object event) {
      ((PropertyChangeListener) listener).propertyChange((PropertyChangeEvent) event);
    }
  }

  /**
   * Singleton instance of {@link PropertyChangeHandler PropertyChangeHandler}
   * used to handle property change events.
   */
  private static final PropertyChangeHandler propertyChangeHandler = new PropertyChangeHandler();

  /**
   * Object instance that is the "property source", i.e., that object whose
   * properties are observable.
   */
  private final Object source;

  /**
   * List of listeners.
   */
  private ListenerList listeners;

  /**
   * Lists of property-specific listeners keyed by property name. Each entry in
   * this hash-map is a {@link ListenerList ListenerList} of property change
   * listeners for the property (whose name is the key in the hash-map).
   */
  private HashMap namedListeners;

  /**
   * Constructor method for creating a new <code>PropertyChangeSupport</code>
   * instance.
   * 
   * @param source
   *          The bean required to be the source for any generated events.
   */
  public PropertyChangeSupport(Object source) {
    // The source is required because every PropertyChangeEvent built here carries it.
    if (source != null) {
      this.source = source;
    } else {
      throw new IllegalArgumentException("Bean object must be specified");
    }
  }

  /**
   * Adds a {@link java.beans.PropertyChangeListener PropertyChangeListener} to the listener list. The
   * listener is registered for all properties.
   * 
   * @param listener
   *          The {@link java.beans.PropertyChangeListener PropertyChangeListener} to be added.
   */
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    if (listener != null ) {
      // A proxy is unwrapped and stored as a named listener, so it must be removed by the same
      // proxy or by name.
      if (listener instanceof PropertyChangeListenerProxy) {
        PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy)listener;
        addPropertyChangeListener(proxy.getPropertyName(), proxy.getListener());
      } else {
        if (listeners == null) {
          listeners = new ListenerList();
        }
        listeners.add(listener);
      }
    }
  }

  /**
   * Removes a {@link java.beans.PropertyChangeListener PropertyChangeListener} from the listener list.
   * This removes a <code>PropertyChangeListener</code> that was registered
   * for all properties.
   * 
   * @param listener
   *          The {@link java.beans.PropertyChangeListener PropertyChangeListener} to be removed.
   */
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    if (listener != null) {
      if (listener instanceof PropertyChangeListenerProxy) {
        PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy)listener;
        removePropertyChangeListener(proxy.getPropertyName(), proxy.getListener());
      } else {
        if (listeners != null) {
          listeners.remove(listener);
          // Dropping the emptied list back to null lets hasListeners treat "no general listeners"
          // as a null check.
          if (listeners.isEmpty())
            listeners = null;
        }
      }
    }
  }

  /**
   * Adds a {@link java.beans.PropertyChangeListener PropertyChangeListener} for a specific property. The
   * listener will be invoked only when a call on <code>firePropertyChange</code>
   * names that specific property.
   * 
   * @param propertyName
   *          The name of the property to listen on.
   * @param listener
   *          The {@link java.beans.PropertyChangeListener PropertyChangeListener} to be added.
   */
  public void addPropertyChangeListener(String propertyName,
      PropertyChangeListener listener) {
    // A null property name is not accepted as a key, so named registration always needs a real
    // name.
    if (propertyName != null && listener != null) {
      if (namedListeners == null) {
        namedListeners = new HashMap();
      }
      ListenerList list = (ListenerList) namedListeners.get(propertyName);
      if (list == null) {
        list = new ListenerList();
        namedListeners.put(propertyName, list);
      }
      list.add(listener);
    }
  }

  /**
   * Removes a {@link java.beans.PropertyChangeListener PropertyChangeListener} for a specific property.
   * 
   * @param propertyName
   *          The name of the property that was listened on.
   * @param listener
   *          The {@link java.beans.PropertyChangeListener PropertyChangeListener} to be removed.
   */
  public void removePropertyChangeListener(String propertyName,
      PropertyChangeListener listener) {
    if (namedListeners != null && listener != null) {
      ListenerList list = (ListenerList) namedListeners.get(propertyName);
      if (list != null) {
        list.remove(listener);
        // Empty per-name lists and an empty map are discarded, so a present entry always means at
        // least one listener.
        if (list.isEmpty()) {
          namedListeners.remove(propertyName);
          if (namedListeners.isEmpty()) {
            namedListeners = null;
          }
        }
      }
    }
  }

  /**
   * Reports a bound property update to any registered listeners. No event is
   * fired if old and new values are equal.
   * 
   * @param propertyName
   *          The programmatic name of the property that was changed.
   * @param oldValue
   *          The old value of the property.
   * @param newValue
   *          The new value of the property.
   */
  public void firePropertyChange(String propertyName, Object oldValue,
      Object newValue) {
    // The listener check comes first so the equality test is skipped when nobody listens; two
    // nulls count as equal and fire nothing.
    if (hasListeners(propertyName) && !SystemToolkit.objectEquals(oldValue, newValue)) {
      firePropertyChangeEvent(propertyName, oldValue, newValue, null);
    }
  }

  /**
   * Reports a boolean bound property update to any registered listeners.
   * 
   * @param propertyName
   *          The programmatic name of the property that was changed.
   * @param oldValue
   *          The old value of the property.
   * @param newValue
   *          The new value of the property.
   */
  public void firePropertyChange(String propertyName, boolean oldValue,
      boolean newValue) {
    if (oldValue != newValue && hasListeners(propertyName)) {
      firePropertyChangeEvent(propertyName,
          Boolean.valueOf(oldValue),
          Boolean.valueOf(newValue), null);
    }
  }

  /**
   * Reports a byte bound property update to any registered listeners.
   * 
   * @param propertyName
   *          The programmatic name of the property that was changed.
   * @param oldValue
   *          The old value of the property.
   * @param newValue
   *          The new value of the property.
   */
  public void firePropertyChange(String propertyName, byte oldValue,
      byte newValue) {
    if (oldValue != newValue && hasListeners(propertyName)) {
      firePropertyChangeEvent(propertyName,
          new Byte(oldValue),
          new Byte(newValue), null);
    }
  }

  /**
   * Reports a short bound property update to any registered listeners.
   * 
   * @param propertyName
   *          The programmatic name of the property that was changed.
   * @param oldValue
   *          The old value of the property.
   * @param newValue
   *          The new value of the property.
   */
  public void firePropertyChange(String propertyName, short oldValue,
      short newValue) {
    if (oldValue != newValue && hasListeners(propertyName)) {
      firePropertyChangeEvent(propertyName,
          new Short(oldValue),
          new Short(newValue), null);
    }
  }

  /**
   * Reports an integer bound property update to any registered listeners.
   * 
   * @param propertyName
   *          The programmatic name of the property that was changed.
   * @param oldValue
   *          The old value of the property.
   * @param newValue
   *          The new value of the property.
   */
  public void firePropertyChange(String propertyName, int oldValue, int newValue) {
    if (oldValue != newValue && hasListeners(propertyName)) {
      firePropertyChangeEvent(propertyName,
          new Integer(oldValue),
          new Integer(newValue), null);
    }
  }

  /**
   * Reports a float bound property update to any registered listeners.
   * 
   * @param propertyName
   *          The programmatic name of the property that was changed.
   * @param oldValue
   *          The old value of the property.
   * @param newValue
   *          The new value of the property.
   */
  public void firePropertyChange(String propertyName, float oldValue,
      float newValue) {
    // Uses primitive comparison, so NaN to NaN always fires while 0.0 to -0.0 does not.
    if (oldValue != newValue && hasListeners(propertyName)) {
      firePropertyChangeEvent(propertyName,
          new Float(oldValue),
          new Float(newValue), null);
    }
  }

  /**
   * Reports a double bound property update to any registered listeners.
   * 
   * @param propertyName
   *          The programmatic name of the property that was changed.
   * @param oldValue
   *          The old value of the property.
   * @param newValue
   *          The new value of the property.
   */
  public void firePropertyChange(String propertyName, double oldValue,
      double newValue) {
    if (oldValue != newValue && hasListeners(propertyName)) {
      firePropertyChangeEvent(propertyName,
          new Double(oldValue),
          new Double(newValue), null);
    }
  }
  /**
   * Reports a String bound property update to any registered listeners.
   * 
   * @param propertyName
   *          The programmatic name of the property that was changed.
   * @param oldValue
   *          The old value of the property.
   * @param newValue
   *          The new value of the property.
   */
  public void firePropertyChange(String propertyName, String oldValue, String newValue) {
    if (hasListeners(propertyName) && !SystemToolkit.objectEquals(oldValue, newValue)) {
      firePropertyChangeEvent(propertyName, oldValue, newValue, null);
    }
  }
  
  /**
   * Reports a property update to any registered listeners.
   * 
   * @param event
   *          The property change event. 
   */
  public void firePropertyChange(PropertyChangeEvent event) {
    if (event != null) {
      String propertyName = event.getPropertyName();
      if (hasListeners(propertyName)) {
        Object oldValue = event.getOldValue();
        Object newValue = event.getNewValue();
        if (!SystemToolkit.objectEquals(oldValue, newValue)) {
          // The caller's event is passed on unchanged so listeners get the original object and its
          // source.
          firePropertyChangeEvent(propertyName, oldValue, newValue, event);
        }
      }
    }
  }

  /**
   * A null name matches only general listeners, since the named map never holds a null key.
   */
  private boolean hasListeners(String propertyName) {
    return (namedListeners != null && namedListeners.get(propertyName) != null)
        || listeners != null;
  }

  private void firePropertyChangeEvent(String propertyName, Object oldValue,
      Object newValue, PropertyChangeEvent event) {
    // General listeners fire before named ones, and the event is built at most once and shared by
    // both groups.
    if (listeners != null) {
      if (event == null) {
        event = new PropertyChangeEvent(source, propertyName, oldValue,
            newValue);
      }
      listeners.fireEvent(event, propertyChangeHandler);
    }
    if (namedListeners != null) {
      ListenerList list = (ListenerList) namedListeners.get(propertyName);
      if (list != null) {
        if (event == null) {
          event = new PropertyChangeEvent(source, propertyName, oldValue,
              newValue);
        }
        list.fireEvent(event, propertyChangeHandler);
      }
    }
  }

}
