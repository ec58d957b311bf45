package com.dallator.util.swing;

import com.dallator.util.ListenerList;
import com.dallator.util.SystemToolkit;
import com.dallator.util.beans.BeanObject;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * Abstract implementation of the {@link ListModel} interface. Sub-classes only
 * need to implement the methods <code>getElementAt</code> and
 * <code>getSize</code> in order to fulfill the interface. Handling of
 * listeners and fired events is done by this super class for convenience.
 * 
 */
public abstract class AbstractListModel extends BeanObject implements ListModel {

	// static Data

	/**
	 * IteratorHandler for firing an intervalAdded event to a single listener.
	 */
	private static final IntervalAddedHandler intervalAddedHandler = new IntervalAddedHandler();
	/**
	 * IteratorHandler for firing an intervalRemoved event to a single listener.
	 */
	private static final IntervalRemovedHandler intervalRemovedHandler = new IntervalRemovedHandler();
	/**
	 * IteratorHandler for firing an contentsChanged event to a single listener.
	 */
	private static final ContentsChangedHandler contentsChangedHandler = new ContentsChangedHandler();

	/**
	 * Bean property name for the property hasListeners.
	 */
	public static final String HAS_LISTENERS_PROPERTY_NAME = "hasListeners";

	// instance data

	/**
	 * Optional ListenerList to store attached listeners.
	 */
	private ListenerList listeners;

	/**
	 * Add a listener to the list that's notified each time a change to the data	model occurs. 
	 * @param l the ListDataListener
	 */
	public void addListDataListener(final ListDataListener l) {
		// A null listener is ignored silently, so it is never stored and can never trigger the
		// hasListeners change.
		if (l != null) {
			// is the list of listener already created?
			if (listeners == null) {
				// The list is created lazily; while it is null, the fire methods skip building
				// events.
				listeners = new ListenerList();
			}
			// add the listener
			listeners.add(l);
			// fire property change, if this is the first listener
			if (listeners.size() == 1) {
				// This fires only on the transition from none to one listener. A duplicate add may
				// raise the size above 1 without firing again, depending on how ListenerList
				// handles duplicates.
				firePropertyChange(HAS_LISTENERS_PROPERTY_NAME, false, true);
			}
		}
	}

	/**
	 * Removes a ListDataListener from the model.
	 * 
	 * @param l
	 *            the <code>ListDataListener</code> to be removed
	 */
	public void removeListDataListener(final ListDataListener l) {
		// Removing while there are no listeners, or removing a null listener, does nothing.
		if (listeners != null) {
			// remove the listener
			listeners.remove(l);
			// The list is dropped as soon as it becomes empty, so hasListeners() can simply test
			// for null and firing costs nothing again.
			if (listeners.isEmpty()) {
				// allow garbage collection
				listeners = null;
				// fire property change, if we have no listeners any more
				firePropertyChange(HAS_LISTENERS_PROPERTY_NAME, true, false);
			}
		}
	}

	/**
	 * Indicates if at least one {@link ListDataListener} is attached.
	 * 
	 * @return boolean value indicating if at least one ListDataListener is
	 *         attached.
	 */
	public final boolean hasListeners() {
		// This holds because removeListDataListener sets the field back to null whenever the list
		// becomes empty.
		return (listeners != null);
	}

	/**
	 * Returns <code>true</code> if the value of <code>hasListeners</code>
	 * property is <code>true</code>, <code>false</code> if <code>false</code>.
	 * 
	 * @return the value of the <code>hasListeners</code> property
	 * @see #hasListeners
	 */
	public boolean getHasListeners() {
		// This is the bean-style getter for HAS_LISTENERS_PROPERTY_NAME and must stay consistent
		// with hasListeners().
		return (listeners != null);
	}

	/**
	 * Fire an <code>intervalAdded</code> event.
	 * 
	 * @param start
	 *            the index where the added elements are; <code>start</code> is
	 *            less than or equal to <code>end</code>
	 * @param end
	 *            the index where the added elements are; <code>end</code> is
	 *            greater than or equal to <code>start</code>
	 */
	protected final void fireIntervalAdded(final int start, final int end) {
		if (listeners != null) {
			// The event is built only when a listener exists, so callers may call this freely on
			// unobserved models.
			listeners.fireEvent(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, start, end), intervalAddedHandler);
		}
	}

	/**
	 * Fire an <code>intervalAdded</code> event.
	 * 
	 * @param event
	 *            the ListDataEvent to fire.
	 */
	protected final void fireIntervalAdded(final ListDataEvent event) {
		if (listeners != null) {
			// The given event is forwarded unchanged; its source is not checked against this
			// model.
			listeners.fireEvent(event, intervalAddedHandler);
		}
	}

	/**
	 * Fire an <code>intervalRemoved</code> event.
	 * 
	 * @param start
	 *            the index where the deleted elements were; <code>start</code>
	 *            is less than or equal to <code>end</code>
	 * @param end
	 *            the index where the deleted elements were; <code>end</code>
	 *            is greater than or equal to <code>start</code>
	 */
	protected final void fireIntervalRemoved(final int start, final int end) {
		if (listeners != null) {
			// start and end are passed as given; ListDataEvent does not require start to be less
			// than or equal to end.
			listeners.fireEvent(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, start, end),
					intervalRemovedHandler);
		}
	}

	/**
	 * Fire an <code>intervalRemoved</code> event.
	 * 
	 * @param event
	 *            the ListDataEvent to fire.
	 */
	protected final void fireIntervalRemoved(final ListDataEvent event) {
		if (listeners != null) {
			listeners.fireEvent(event, intervalRemovedHandler);
		}
	}

	/**
	 * Fire a <code>contentsChanged</code> event.
	 * 
	 * @param start
	 *            the min value of the index values that have changed;
	 *            <code>start</code> is less than or equal to <code>end</code>
	 * @param end
	 *            the max value of the index values that have changed;
	 *            <code>end</code> is greater than or equal to
	 *            <code>start</code>
	 */
	protected final void fireContentsChanged(final int start, final int end) {
		if (listeners != null) {
			// One event object is shared by all listeners, so listeners must not change it.
			listeners.fireEvent(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, start, end),
					contentsChangedHandler);
		}
	}

	/**
	 * Fire a <code>contentsChanged</code> event.
	 * 
	 * @param event
	 *            the ListDataEvent to fire.
	 */
	protected final void fireContentsChanged(final ListDataEvent event) {
		if (listeners != null) {
			listeners.fireEvent(event, contentsChangedHandler);
		}
	}

	// methods of Object

	/**
	 * Returns a string that displays and identifies this object's properties. The String is formated like:<br> 
	 * &lt;classname&gt;[size="&lt;size&gt;",elements=[&lt;element1&gt;,&lt;element2&gt;,&lt;..&gt;,&lt;elementN&gt;]]
	 * @return a String representation of this object. 
	 */									
	public String toString() {
		StringBuffer result = new StringBuffer();
		// append classname (w/o package)
		result.append(SystemToolkit.getSimpleClassName(this.getClass()));
		result.append("[size=\"");
		int size = getSize();
		result.append(size);
		result.append("\",elements=[");
		// An empty model prints "elements=[]".
		if (size > 0) {
			Object element = getElementAt(0);
			// An element that is the model itself is printed as a placeholder to avoid infinite
			// recursion through toString.
			if (element != this) {
				result.append(element);
			} else {
				result.append("(this Collection)");
			}
			// Starting at 1 puts a comma before every element except the first; for example, 3
			// elements give "a,b,c".
			for (int i = 1; i < size; i++) {
				result.append(",");
				Object element2 = getElementAt(i);
				if (element2 != this) {
					result.append(element2);
				} else {
					result.append("(this Collection)");
				}
			}
		}
		result.append("]]");
		return result.toString();
	}

	/**
	 * Returns an Array with the elements of this AbstractListModel.
	 * @return an Array with the elements of this AbstractListModel.
	 */
	public Object[] toArray() {
		// The element array is produced by SystemToolkit from getSize and getElementAt.
		return SystemToolkit.listModelToArray(this);
	}

	/**
	 * Returns an Array with the elements of this AbstractListModel.
	 * @return an Array with the elements of this AbstractListModel.
	 */
	public Object[] toArray(Object[] array) {
		// The given array is passed on to SystemToolkit, which decides whether it is reused.
		return SystemToolkit.listModelToArray(this, array);
	}

	// private classes

	/**
	 * Handles firing an intervalAdded event to a single ListDataListener.
	 * 
	 */
	static final class IntervalAddedHandler implements ListenerList.SingleParamHandler {

		// public methods

		/**
		 * Fires an intervalAdded event to a single ListDataListener.
		 * 
		 * @param listener
		 *            the listener.
		 * @param event
		 *            the event to fire.
		 */
		public void handleEvent(final Object listener, final Object event) {
			((ListDataListener) listener).intervalAdded((ListDataEvent) event);
		}
	}

	/**
	 * Handles firing an intervalRemoved event to a single ListDataListener.
	 * 
	 */
	static final class IntervalRemovedHandler implements ListenerList.SingleParamHandler {

		// public methods

		/**
		 * Fires an intervalRemoved event to a single ListDataListener.
		 * 
		 * @param listener
		 *            the listener.
		 * @param event
		 *            the event to fire.
		 */
		public void handleEvent(final Object listener, final Object event) {
			((ListDataListener) listener).intervalRemoved((ListDataEvent) event);
		}
	}

	/**
	 * Handles firing an contentsChanged event to a single ListDataListener.
	 * 
	 */
	static final class ContentsChangedHandler implements ListenerList.SingleParamHandler {

		// public methods

		/**
		 * Fires an contentsChanged event to a single ListDataListener.
		 * 
		 * @param listener
		 *            the listener.
		 * @param event
		 *            the event to fire.
		 */
		public void handleEvent(final Object listener, final Object event) {
			((ListDataListener) listener).contentsChanged((ListDataEvent) event);
		}
	}
}
