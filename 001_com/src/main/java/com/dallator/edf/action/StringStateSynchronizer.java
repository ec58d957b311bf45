package com.dallator.edf.action;

import com.dallator.edf.XMLAction;
import com.dallator.util.action.TextPropertySynchronizer;

import javax.swing.Action;
import javax.swing.text.JTextComponent;

/**
 * Synchronizer for the StringState of an XMLAction with a text component.
 */
public class StringStateSynchronizer extends TextPropertySynchronizer {

	/**
	 * Creates a new StringStateSynchronizer for the specified XMLAction and
	 * text component.
	 * @param inAction  the XMLAction to synchronize the text component with.
	 * @param inComponent  the text component to synchronize.
	 */
	public StringStateSynchronizer(
		XMLAction inAction,
		JTextComponent inComponent) {
			
		// "StringState" names the XMLAction property mirrored in the text component; it must match
		// the name the action uses when its string state changes.
		super(inAction, "StringState", inComponent);
	}
	
	/**
	 * Creates a new StringStateSynchronizer for the specified Action,
	 * property and text component.
	 * @param inAction   the Action to synchronize the text component with.
	 * @param inPropertyName the name of the property of the action.
	 * @param inComponent  the text component to synchronize.
	 */
	public StringStateSynchronizer(
		Action inAction,
		String inPropertyName,
		JTextComponent inComponent) {
			
		// Any Action property holding a text can be bound, provided it reports changes under this
		// name.
		super(inAction, inPropertyName, inComponent);
	}
		
}
