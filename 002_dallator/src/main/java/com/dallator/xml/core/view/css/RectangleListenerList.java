/*
 * Keeps RectangleConsumer listeners in an ObserverList created on the first non-null add. fire
 * hands the rectangle to each listener through the static RectangleDispatcher, which calls apply;
 * nothing happens while no listener was ever added.
 */
package com.dallator.xml.core.view.css;

import com.dallator.util.ObserverList;

import java.awt.Rectangle;

/**
 * List of rectangle listeners
 */
public class RectangleListenerList {

	//------------------------------------------------------------------------| Static Fields

	static final RectangleDispatcher DISPATCHER = new RectangleDispatcher();

	//------------------------------------------------------------------------| Fields

	private ObserverList listeners;

	//------------------------------------------------------------------------| Methods

	/**
	 * Adds the listener if it is not equal to null.
	 */
	public void addListener(final RectangleConsumer listener) {
		if (listener != null) {
			// Null listeners are dropped, so the list never holds one.
			if (listeners == null) {
				listeners = new ObserverList();
			}
			listeners.add(listener);
		}
	}

	public void removeListener(final RectangleConsumer listener) {
		// Removing before any add is a no-op, because the list does not exist yet.
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	public void fire(final Rectangle event) {
		// A null rectangle is not dispatched, so consumers only ever receive non-null events.
		if (listeners != null && event != null) {
			listeners.dispatchEvent(event, DISPATCHER);
		}
	}

	//------------------------------------------------------------------------| Inner Classes

	static final class RectangleDispatcher implements ObserverList.EventHandler {

		//------------------------------------------------------------------------| ObserverList.EventHandler implementation

		@Override
		public void handleEvent(final Object listener, final Object event) {
			((RectangleConsumer)listener).apply((Rectangle)event);
		}

	}

}
