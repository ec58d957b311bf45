package com.dallator.util.swing;

import com.dallator.util.GeneralUtils;
import com.dallator.util.ObserverList;
import com.dallator.util.beans.BeanObject;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
 * The abstract super-class for all list models. Further actions should be taken by extending subclasses.
 *
 */
public abstract class AbstractListModel extends BeanObject implements ListModel {

	/**
	 * The "has listeners" property - if the model {@link #hasListeners() has listeners}.
	 */
	public static final String HAS_LISTENERS_PROPERTY	= "hasListeners";

	/**
	 * The dispatchers hold no state, so one shared instance per event kind serves every model.
	 */
	private static final IntervalAddedDispatcher	intervalAddedDispatcher		= new IntervalAddedDispatcher();
	private static final IntervalRemovedDispatcher	intervalRemovedDispatcher	= new IntervalRemovedDispatcher();
	private static final ContentsChangedDispatcher	contentsChangedDispatcher	= new ContentsChangedDispatcher();

	/**
	 * Stays null while no listener is registered; hasListeners() and every fire method rely on
	 * null meaning "none".
	 */
	private ObserverList listeners;

	/**
	 * Adds a new list listener.
	 * @param	listener			The new listener.
	 */
	public void addListDataListener(ListDataListener listener) {
		// A null listener is ignored, so it never counts toward the first-listener property
		// change.
		if (listener != null) {
			if (listeners == null) {
				listeners = new ObserverList();
			}
			listeners.add(listener);
			// Fires only on the transition from zero to one listener, assuming ObserverList.add
			// grows the size by one.
			if (listeners.size() == 1) {
				firePropertyChange(HAS_LISTENERS_PROPERTY, false, true);
			}
		}
	}

	/**
	 * Removes a list listener.
	 * @param	listener			The listener.
	 */
	public void removeListDataListener(ListDataListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
			// Dropping the list on empty keeps the null-means-none rule; the property change then
			// reports true to false only once.
			if (listeners.isEmpty()) {
				listeners = null;
				firePropertyChange(HAS_LISTENERS_PROPERTY, true, false);
			}
		}
	}

	/**
	 * Checks if there are any registered list listeners.
	 * @return	True if there are registered list listeners. False if not.
	 */
	public final boolean hasListeners() {
		return listeners != null;
	}

	/**
	 * Checks and returns if there are any registered list listeners.
	 * @return	True if there are registered list listeners. False if not.
	 * @bean.property	name="hasListeners" access="read" bound="true"
	 */
	public boolean getHasListeners() {
		return listeners != null;
	}

	/**
	 * Fires an interval added event.
	 * @param	start				The first index of the interval.
	 * @param	end					The last index of the interval.
	 */
	protected final void fireIntervalAdded(int start, int end) {
		// With no listeners no ListDataEvent is created, so firing on an unobserved model costs
		// nothing.
		if (listeners != null) {
			listeners.dispatchEvent(new ListDataEvent(this, ListDataEvent.INTERVAL_ADDED, start, end), intervalAddedDispatcher);
		}
	}

	/**
	 * Fires an interval added event.
	 * @param	e					The event to fire.
	 */
	protected final void fireIntervalAdded(ListDataEvent e) {
		if (listeners != null) {
			listeners.dispatchEvent(e, intervalAddedDispatcher);
		}
	}

	/**
	 * Fires an interval removed event.
	 * @param	start				The first index of the interval.
	 * @param	end					The last index of the interval.
	 */
	protected final void fireIntervalRemoved(int start, int end) {
		if (listeners != null) {
			listeners.dispatchEvent(new ListDataEvent(this, ListDataEvent.INTERVAL_REMOVED, start, end), intervalRemovedDispatcher);
		}
	}

	/**
	 * Fires an interval removed event.
	 * @param	e					The event to fire.
	 */
	protected final void fireIntervalRemoved(ListDataEvent e) {
		if (listeners != null) {
			listeners.dispatchEvent(e, intervalRemovedDispatcher);
		}
	}

	/**
	 * Fires a contents changed event.
	 * @param	start				The first index of the interval.
	 * @param	end					The last index of the interval.
	 */
	protected final void fireContentsChanged(int start, int end) {
		if (listeners != null) {
			listeners.dispatchEvent(new ListDataEvent(this, ListDataEvent.CONTENTS_CHANGED, start, end), contentsChangedDispatcher);
		}
	}

	/**
	 * Fires a contents changed event.
	 * @param	e					The event to fire.
	 */
	protected final void fireContentsChanged(ListDataEvent e) {
		if (listeners != null) {
			listeners.dispatchEvent(e, contentsChangedDispatcher);
		}
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(GeneralUtils.getClassSimpleName(getClass()));
		buffer.append("[size=\"");
		int size = getSize();
		buffer.append(size);
		buffer.append("\",elements=[");
		// The first element is written before the loop so commas go only between elements; an
		// empty model prints "elements=[]".
		if (size > 0) {
			Object element = getElementAt(0);
			// An element that is this model is printed as a placeholder, since appending it would
			// call toString again and recurse without end.
			if (element != this) {
				buffer.append(element);
			} else {
				buffer.append("(this Collection)");
			}
			for (int i = 1; i < size; i++) {
				buffer.append(",");
				element = getElementAt(i);
				if (element != this) {
					buffer.append(element);
				} else {
					buffer.append("(this Collection)");
				}
			}
		}
		buffer.append("]]");
		return buffer.toString();
	}

	/**
	 * Returns this models contents as an object array.
	 * @return	The array.
	 */
	public Object[] toArray() {
		return GeneralUtils.toObjectArray(this);
	}

	/**
	 * Returns this models contents as an array of the requested type.
	 * @param	a					Template array to create typed result from.
	 * @return	The array.
	 */
	public Object[] toArray(Object[] a) {
		return GeneralUtils.copyToArray(this, a);
	}

	/**
	 * Dispatcher for interval added events.
	 */
	final static class IntervalAddedDispatcher implements ObserverList.EventHandler {
		public void handleEvent(Object observer, Object event) {
			((ListDataListener)observer).intervalAdded((ListDataEvent)event);
		}
	}

	/**
	 * Dispatcher for  intervals removed events.
	 */
	final static class IntervalRemovedDispatcher implements ObserverList.EventHandler {
		public void handleEvent(Object observer, Object event) {
			((ListDataListener)observer).intervalRemoved((ListDataEvent)event);
		}
	}

	/**
	 * Dispatcher for  contents changed events.
	 */
	final static class ContentsChangedDispatcher implements ObserverList.EventHandler {
		public void handleEvent(Object observer, Object event) {
			((ListDataListener)observer).contentsChanged((ListDataEvent)event);
		}
	}

}
