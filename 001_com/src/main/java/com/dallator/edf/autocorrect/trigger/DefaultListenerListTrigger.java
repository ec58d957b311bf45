package com.dallator.edf.autocorrect.trigger;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.autocorrect.listener.TriggerListener;
import com.dallator.util.ListenerList;

import java.awt.Event;

/**
 * Base implementation for listener list based triggers
 *
 */
public abstract class DefaultListenerListTrigger extends Trigger {

	private ListenerList listenerList;

	/**
	 * Constructs the trigger
	 * 
	 * @param editorKit
	 */
	public DefaultListenerListTrigger(XMLEditorKit editorKit) {
		super(editorKit);
		listenerList = new ListenerList();
	}

	/**
	 * Returns the listener list
	 * 
	 * @return
	 */
	public ListenerList getListenerList() {
		return listenerList;
	}

	/**
	 * True when at least one listener is registered; enable state is not considered here.
	 */
	boolean hasListeners() {
		return !getListenerList().isEmpty();
	}

	/**
	 * Adds a new listener
	 * 
	 * @param autoCorrectListener
	 */
	public void addListener(TriggerListener autoCorrectListener) {
		getListenerList().add(autoCorrectListener);
	}

	/**
	 * Removes the specified listener
	 * 
	 * @param autoCorrectListener
	 */
	public void removeListener(TriggerListener autoCorrectListener) {
		getListenerList().remove(autoCorrectListener);
	}

	/**
	 * Dispatches the event to the listeners
	 * 
	 * @param event
	 */
	void dispatchEvent(Event event) {
		ListenerList listenerList2 = getListenerList();
		int count = listenerList2.size();
		// This check only skips the loop setup; an empty list would run zero iterations anyway.
		if (count > 0) {
			for (int i = 0; i < count; i++) {
				try {
					((TriggerListener) listenerList2.get(i))
							.handleEvent(event);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
}
