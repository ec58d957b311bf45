package com.dallator.edf.action;

import com.dallator.edf.XMLAction;
import com.dallator.util.action.SelectedPropertySynchronizer;

import javax.swing.AbstractButton;
import javax.swing.Action;

/**
 * Synchronizer for the SelectedState of an XMLAction with a button or menu
 * item.
 */
public class SelectedStateSynchronizer extends SelectedPropertySynchronizer {

	/**
	 * Creates a new SelectedStateSynchronizer for the specified XMLAction and
	 * Button.
	 * @param inAction  the XMLAction to synchronize the new Button with.
	 * @param inButton  the button or menu item to synchronize.
	 */
	public SelectedStateSynchronizer(
		XMLAction inAction,
		AbstractButton inButton) {
			
		// "SelectedState" names the XMLAction property that the button's selection follows; it
		// must match the property name the action fires.
		super(inAction, "SelectedState", inButton);
	}
	
	/**
	 * Creates a new SelectedStateSynchronizer for the specified Action,
	 * property and button.
	 * @param inAction   the Action to synchronize the new Button with.
	 * @param inPropertyName the name of the property of the action. Usually
	 *           SelectedState or SelectedFormat.
	 * @param inButton  the button or menu item to synchronize.
	 */
	public SelectedStateSynchronizer(
		Action inAction,
		String inPropertyName,
		AbstractButton inButton) {
			
		// Any Action property can be bound, for example SelectedFormat, provided it reports
		// changes under this name.
		super(inAction, inPropertyName, inButton);
	}

}
