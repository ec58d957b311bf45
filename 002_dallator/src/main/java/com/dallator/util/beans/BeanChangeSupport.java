/*
 * Keeps property-change listeners for one bean in two groups: a general list told about every
 * property, and per-name lists told only about their own property. A change is fired only when
 * someone listens and the old and new values differ. Add and remove calls create the lists on
 * demand and set them back to null once they empty, so a null field means no listeners of that
 * kind. Every fire method ends in dispatch, which builds at most one PropertyChangeEvent and hands
 * it to both groups. A single stateless notifier shared across instances turns each ObserverList
 * callback into a propertyChange call.
 */
package com.dallator.util.beans;

import com.dallator.util.GeneralUtils;
import com.dallator.util.ObserverList;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeListenerProxy;
import java.util.HashMap;

/**
 * The static notifier only casts and forwards its arguments, so one instance can serve every
 * BeanChangeSupport without holding per-bean state.
 */
public final class BeanChangeSupport {
    // -------------------------------------------------------------------------
    // Static Event Notifier
    // -------------------------------------------------------------------------

    private static final PropertyChangeNotifier changeNotifier = new PropertyChangeNotifier();

    // -------------------------------------------------------------------------
    // Members
    // -------------------------------------------------------------------------

    private final Object bean;

    /**
     * Null until the first general listener is added, and reset to null when the last one is
     * removed; hasListeners treats any non-null value here as having listeners.
     */
    private ObserverList listeners;

    /**
     * Maps a property name to the ObserverList for that name. An empty list is removed from the
     * map, and an empty map is set back to null.
     */
    private HashMap namedListeners;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    public BeanChangeSupport(Object bean) {
        // The bean becomes the source of every event built in dispatch, and a
        // java.util.EventObject source may not be null, so a null bean is refused here rather than
        // failing on the first change.
        if (bean != null) {
            this.bean = bean;
        } else {
            throw new IllegalArgumentException("Bean object must be specified");
        }
    }

    // -------------------------------------------------------------------------
    // Listener Management
    // -------------------------------------------------------------------------

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        if (listener != null) {
            // A proxy carries a property name, so it is unwrapped and stored under that name
            // rather than in the general list; its removal is likewise routed to the named lists.
            if (listener instanceof PropertyChangeListenerProxy) {
                PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy) listener;
                addPropertyChangeListener(proxy.getPropertyName(), proxy.getListener());
            } else {
                if (listeners == null) {
                    listeners = new ObserverList();
                }

                listeners.add(listener);
            }
        }
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        if (listener != null) {
            if (listener instanceof PropertyChangeListenerProxy) {
                PropertyChangeListenerProxy proxy = (PropertyChangeListenerProxy) listener;
                removePropertyChangeListener(proxy.getPropertyName(), proxy.getListener());
            } else if (listeners != null) {
                listeners.remove(listener);

                // Setting the field back to null keeps hasListeners from reporting listeners after
                // the last one is gone.
                if (listeners.isEmpty()) {
                    listeners = null;
                }
            }
        }
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        // A null name or null listener is ignored without error.
        if (propertyName != null && listener != null) {
            if (namedListeners == null) {
                namedListeners = new HashMap();
            }

            ObserverList namedList = (ObserverList) namedListeners.get(propertyName);

            if (namedList == null) {
                namedList = new ObserverList();
                namedListeners.put(propertyName, namedList);
            }

            namedList.add(listener);
        }
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        if (namedListeners != null && listener != null) {
            ObserverList namedList = (ObserverList) namedListeners.get(propertyName);

            if (namedList != null) {
                namedList.remove(listener);

                // When a name loses its last listener the name is dropped, and when no names
                // remain the map itself goes to null, matching the null checks in hasListeners and
                // dispatch.
                if (namedList.isEmpty()) {
                    namedListeners.remove(propertyName);

                    if (namedListeners.isEmpty()) {
                        namedListeners = null;
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Event Notification
    // -------------------------------------------------------------------------

    public void firePropertyChange(String name, Object oldValue, Object newValue) {
        // hasListeners is checked before the equality test, so nothing is compared when nobody
        // listens. For example, firing "size" with 3 and 3 dispatches nothing.
        if (hasListeners(name) && !GeneralUtils.isEqual(oldValue, newValue)) {
            dispatch(name, oldValue, newValue, null);
        }
    }

    public void firePropertyChange(String name, boolean oldValue, boolean newValue) {
        // The primitive overloads compare with != before boxing, so no wrapper objects are made
        // for an unchanged value.
        if (oldValue != newValue && hasListeners(name)) {
            dispatch(name, Boolean.valueOf(oldValue), Boolean.valueOf(newValue), null);
        }
    }

    public void firePropertyChange(String name, byte oldValue, byte newValue) {
        if (oldValue != newValue && hasListeners(name)) {
            dispatch(name, new Byte(oldValue), new Byte(newValue), null);
        }
    }

    public void firePropertyChange(String name, short oldValue, short newValue) {
        if (oldValue != newValue && hasListeners(name)) {
            dispatch(name, new Short(oldValue), new Short(newValue), null);
        }
    }

    public void firePropertyChange(String name, int oldValue, int newValue) {
        if (oldValue != newValue && hasListeners(name)) {
            dispatch(name, new Integer(oldValue), new Integer(newValue), null);
        }
    }

    public void firePropertyChange(String name, float oldValue, float newValue) {
        // Float comparison follows Java rules: NaN to NaN counts as a change and fires, while 0.0f
        // to -0.0f counts as equal and does not fire.
        if (oldValue != newValue && hasListeners(name)) {
            dispatch(name, new Float(oldValue), new Float(newValue), null);
        }
    }

    public void firePropertyChange(String name, double oldValue, double newValue) {
        if (oldValue != newValue && hasListeners(name)) {
            dispatch(name, new Double(oldValue), new Double(newValue), null);
        }
    }

    public void firePropertyChange(String name, String oldValue, String newValue) {
        if (hasListeners(name) && !GeneralUtils.isEqual(oldValue, newValue)) {
            dispatch(name, oldValue, newValue, null);
        }
    }

    /**
     * A caller's event is passed on as it is, not rebuilt, so its source is whatever the caller
     * set rather than this bean. A null event is ignored.
     */
    public void firePropertyChange(PropertyChangeEvent event) {
        if (event != null) {
            String name = event.getPropertyName();

            if (hasListeners(name)) {
                Object oldValue = event.getOldValue();
                Object newValue = event.getNewValue();

                if (!GeneralUtils.isEqual(oldValue, newValue)) {
                    dispatch(name, oldValue, newValue, event);
                }
            }
        }
    }

    private boolean hasListeners(String name) {
        // True when the general list exists, even if no list is kept for this name. A null name
        // never matches a stored key, so it depends only on the general list.
        return (namedListeners != null && namedListeners.get(name) != null) || listeners != null;
    }

    /*
     * The event is created lazily and shared by general and named listeners.
     */
    private void dispatch(String name, Object oldValue, Object newValue, PropertyChangeEvent event) {
        // General listeners are called first, then the named list for this name. A listener
        // registered both ways receives the same event twice.
        if (listeners != null) {
            if (event == null) {
                event = new PropertyChangeEvent(bean, name, oldValue, newValue);
            }

            listeners.dispatchEvent(event, changeNotifier);
        }

        if (namedListeners != null) {
            ObserverList namedList = (ObserverList) namedListeners.get(name);

            if (namedList != null) {
                if (event == null) {
                    event = new PropertyChangeEvent(bean, name, oldValue, newValue);
                }

                namedList.dispatchEvent(event, changeNotifier);
            }
        }
    }

    // -------------------------------------------------------------------------
    // Helper Classes
    // -------------------------------------------------------------------------

    static final class PropertyChangeNotifier implements ObserverList.EventHandler {
        @Override
        public void handleEvent(Object listener, Object event) {
            ((PropertyChangeListener) listener).propertyChange((PropertyChangeEvent) event);
        }
    }
}
