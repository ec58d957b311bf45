package com.dallator.edf.autocorrect.trigger;

import com.dallator.edf.XMLEditorKit;

/**
 * A trigger event
 * 
 * 
 */
public class TriggerEvent {

	private XMLEditorKit editorKit;
	private boolean consumed;

	/**
	 * Constructs the event
	 * 
	 * @param editorKit
	 */
	public TriggerEvent(XMLEditorKit editorKit) {
		// A new event is never consumed; setConsumed is one-way and cannot be undone.
		this.editorKit = editorKit;
		this.consumed = false;
	}

	/**
	 * Returns the editor kit to which this event refers
	 * 
	 * @return
	 */
	public XMLEditorKit getEditorKit() {
		return editorKit;
	}

	/**
	 * Returns <code>true</code> if the event has been consumed
	 * 
	 * @return
	 */
	public boolean isConsumed() {
		return consumed;
	}

	/**
	 * Sets the event to consumed
	 */
	public void setConsumed() {
		this.consumed = true;
	}
}
