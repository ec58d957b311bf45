package com.dallator.util.swing;

import com.dallator.util.ListenerList;
import com.dallator.util.SystemUtils;
import com.dallator.util.beans.BeanObject;

import javax.swing.ListModel;
import javax.swing.event.ListDataEvent;
import javax.swing.event.ListDataListener;

/**
* This class is a generic implementation of the {@link ListModel} interface.
* It provides methods to add and remove {@link ListDataListener listeners} and
* to notify those listeners if the list's values change. It also provides
* {@link #toString()} implementation helpful for debugging.
* @param <E> The elements' type.
* @see javax.swing.event.ListDataListener
*/
public abstract class AbstractListModel<E>
	extends BeanObject
	implements ListModel<E>
{
	/**
	* The listenerList to keep track of the {@link ListDataListener listeners}.
	*/
	private ListenerList<ListDataListener> listDataListeners;


	// ----------------------------------------------------------------------
	//	Listener Handling
	// ----------------------------------------------------------------------
	/**
	* Adds a listener to the list that's notified each time a change to the
	* data model occurs.
	* @param l the {@link ListDataListener} to be added.
	* @see javax.swing.ListModel#addListDataListener(ListDataListener)
	*/
	public void addListDataListener(ListDataListener l)
	{
		// A null listener is ignored, so the list only ever holds real listeners and no empty list
		// is created for it.
		if (l != null)
		{
			// The list is created only when the first listener arrives, so models nobody observes
			// carry no list.
			if (listDataListeners == null)
			{
				listDataListeners = new ListenerList<ListDataListener>();
			}
			listDataListeners.add(l);
		}
	}
	/**
	* Removes a listener from the list that's notified each time a change to the
	* data model occurs.
	* @param l the {@link ListDataListener} to be removed.
	* @see javax.swing.ListModel#removeListDataListener(ListDataListener)
	*/
	public void removeListDataListener(ListDataListener l)
	{
		if (listDataListeners != null)
		{
			// Removing a listener that was never added still reaches the emptiness check below.
			listDataListeners.remove(l);

			// Dropping the empty list keeps the rule that a null list means "no listeners", which
			// getHasListeners and every fire method rely on.
			if (listDataListeners.isEmpty())
			{
				// reclaim the memory
				listDataListeners = null;
			}
		}
	}
	/**
	* Returns <code>true</code> if this model has any {@link ListDataListener
	* listeners}; <code>false</code>, otherwise.
	* @return Whether this model has any {@link ListDataListener listeners}.
	*/
	public boolean getHasListeners()
	{
		// This is true exactly while at least one listener is registered, because the list is set
		// to null as soon as it becomes empty.
		return (listDataListeners != null);
	}


	// ----------------------------------------------------------------------
	//	Event Handling
	// ----------------------------------------------------------------------
	/**
	* Notifies all listeners that have registered interest for notification on
	* this event type.
	* The event instance is lazily created using the parameters passed into the
	* fire method.
	* @param index0 one end of the interval index.
	* @param index1 the other end of the interval index.
	*
	* @see javax.swing.event.ListDataListener
	* @see javax.swing.event.ListDataEvent
	*/
	protected final void fireIntervalAdded(final int index0, final int index1)
	{
		// With no listeners, no event object is built at all, so firing on an unobserved model
		// costs only this check.
		if (listDataListeners != null)
		{
			// The event always names this model as its source, whatever subclass fires it.
			listDataListeners.notify(new ListDataEvent(AbstractListModel.this, ListDataEvent.INTERVAL_ADDED, index0, index1),
							new ListenerList.Notifier<ListDataListener, ListDataEvent>() {
			public void notify(final ListDataListener listener, final ListDataEvent event) {
				listener.intervalAdded(event);
			}});
		}
	}
	/**
	* Notifies all listeners that have registered interest for notification on
	* this event type.
	* @param event the {@link ListDataEvent} to be fired.
	* @see javax.swing.event.ListDataListener
	* @see javax.swing.event.ListDataEvent
	*/
	protected final void fireIntervalAdded(final ListDataEvent event)
	{
		// The caller's event is passed on as given, including its source and type; only the
		// listener method is fixed here.
		if (listDataListeners != null)
		{
			listDataListeners.notify(event, new ListenerList.Notifier<ListDataListener, ListDataEvent>() {
			public void notify(final ListDataListener listener, final ListDataEvent event) {
				listener.intervalAdded(event);
			}});
		}
	}
	/**
	* Notifies all listeners that have registered interest for notification on
	* this event type.
	* The event instance is lazily created using the parameters passed into the
	* fire method.
	* @param index0 one end of the interval index.
	* @param index1 the other end of the interval index.
	* @see javax.swing.event.ListDataListener
	* @see javax.swing.event.ListDataEvent
	*/
	protected final void fireIntervalRemoved(final int index0, final int index1)
	{
		if (listDataListeners != null)
		{
			// The same index pair a caller passes here is reported as INTERVAL_REMOVED, so the
			// indices refer to positions before the removal.
			listDataListeners.notify(new ListDataEvent(AbstractListModel.this, ListDataEvent.INTERVAL_REMOVED, index0, index1),
							new ListenerList.Notifier<ListDataListener, ListDataEvent>() {
			public void notify(final ListDataListener listener, final ListDataEvent event) {
				listener.intervalRemoved(event);
			}});
		}
	}
	/**
	* Notifies all listeners that have registered interest for notification on
	* this event type.
	* @param event the {@link ListDataEvent} to be fired.
	* @see javax.swing.event.ListDataListener
	* @see javax.swing.event.ListDataEvent
	*/
	protected final void fireIntervalRemoved(final ListDataEvent event)
	{
		if (listDataListeners != null)
		{
			listDataListeners.notify(event, new ListenerList.Notifier<ListDataListener, ListDataEvent>() {
			public void notify(final ListDataListener listener, final ListDataEvent event) {
				listener.intervalRemoved(event);
			}});
		}
	}
	/**
	* Notifies all listeners that have registered interest for notification on
	* this event type.
	* The event instance is lazily created using the parameters passed into the
	* fire method.
	* @param index0 one end of the interval index.
	* @param index1 the other end of the interval index.
	* @see javax.swing.event.ListDataListener
	* @see javax.swing.event.ListDataEvent
	*/
	protected final void fireContentsChanged(final int index0, final int index1)
	{
		if (listDataListeners != null)
		{
			// For example, a change to elements 2 through 5 is reported as CONTENTS_CHANGED with
			// index0 2 and index1 5.
			listDataListeners.notify(new ListDataEvent(AbstractListModel.this, ListDataEvent.CONTENTS_CHANGED, index0, index1),
							new ListenerList.Notifier<ListDataListener, ListDataEvent>() {
			public void notify(final ListDataListener listener, final ListDataEvent event) {
				listener.contentsChanged(event);
			}});
		}
	}
	/**
	* Notifies all listeners that have registered interest for notification on
	* this event type.
	* @param event the {@link ListDataEvent} to be fired.
	* @see javax.swing.event.ListDataListener
	* @see javax.swing.event.ListDataEvent
	*/
	protected final void fireContentsChanged(final ListDataEvent event)
	{
		if (listDataListeners != null)
		{
			listDataListeners.notify(event, new ListenerList.Notifier<ListDataListener, ListDataEvent>() {
			public void notify(final ListDataListener listener, final ListDataEvent event) {
				listener.contentsChanged(event);
			}});
		}
	}


	// ----------------------------------------------------------------------
	//	Object Overrides
	// ----------------------------------------------------------------------
	/**
	* Returns a string representation of this model.
	* @return A string representation of this model.
	*/
	@Override
	public String toString()
	{
		// The output has the form Name[size="2",elements=[a,b]], and an empty model gives
		// Name[size="0",elements=[]].
		final StringBuffer result = new StringBuffer();
		result.append(SystemUtils.getClassSimpleName(getClass()));
		result.append("[size=\"");
		final int size = getSize();
		result.append(size);
		result.append("\",elements=[");
		// The first element is written without a leading comma, so the loop below starts at index
		// 1 and writes the comma before each later element.
		if (size > 0)
		{
			final Object element = getElementAt(0);
			// An element that is this model itself is written as a placeholder instead, because
			// appending it would call this toString again and never end.
			if (element != this)
			{
				result.append(element);
			}
			else
			{
				result.append("(this Collection)");
			}
			for (int index = 1; index < size; index++)
			{
				result.append(",");

				final Object anotherElement = getElementAt(index);
				// The same self-reference guard as for the first element, applied to every later
				// element.
				if (anotherElement != this)
				{
					result.append(anotherElement);
				}
				else
				{
					result.append("(this Collection)");
				}
			}
		}
		result.append("]]");
		return result.toString();
	}
	/**
	* Returns the elements of this model as an array.
	* @return the elements of this model.
	*/
	public Object[] toArray()
	{
		return SystemUtils.toArray(this);
	}
	/**
	* Returns the elements of this model as an array, using the given array
	* where possible.
	* @param array the array to fill.
	* @return the elements of this model.
	*/
	public Object[] toArray(final Object[] array)
	{
		return SystemUtils.toArray(this, array);
	}
}
