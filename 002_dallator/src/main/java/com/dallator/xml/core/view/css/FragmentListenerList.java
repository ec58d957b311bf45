/*
 * Keeps fragment listeners in an ObserverList that is created only when the first non-null
 * listener is added. Each fired BooleanHolder goes to every listener through the shared static
 * FragmentDispatcher, which casts both arguments back and calls onEvent.
 */
package com.dallator.xml.core.view.css;

import com.dallator.util.ObserverList;

/**
 * List of fragment listeners
 */
public class FragmentListenerList {

	//------------------------------------------------------------------------| Static Fields

	static final FragmentDispatcher DISPATCHER = new FragmentDispatcher();
	
	//------------------------------------------------------------------------| Fields

	private ObserverList listeners;
	
	//------------------------------------------------------------------------| Methods

	/**
	 * Adds the listener if it is not equal to null.
	 */
	public void addListener(final FragmentListener listener) {
		if (listener != null) {
			// Lazy creation: until a listener is added, removeListener and fire do nothing and
			// hasListeners answers false.
			if (listeners == null) {
				listeners = new ObserverList();
			}
			listeners.add(listener);
		}
	}

	public void removeListener(final FragmentListener listener) {
		if (listeners != null) {
			listeners.remove(listener);
		}
	}
	
	public boolean hasListeners() {
		// The list can exist yet be empty after removals, so the null check alone is not enough.
		return listeners != null && listeners.isNotEmpty();
	}

	public void fire(final BooleanHolder isFragment) {
		if (listeners != null) {
			// The holder is dispatched as given, with no null check on the event itself.
			listeners.dispatchEvent(isFragment, DISPATCHER);
		}
	}

	//------------------------------------------------------------------------| Inner Classes

	static final class FragmentDispatcher implements ObserverList.EventHandler {

		//------------------------------------------------------------------------| ObserverList.EventHandler implementation

		@Override
		public void handleEvent(final Object listener, final Object event) {
			((FragmentListener)listener).onEvent((BooleanHolder)event);
		}

	}
	
	
}
