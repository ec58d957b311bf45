package com.dallator.edf.action;

import com.dallator.editor.BaseEditorAction;

import java.awt.event.ActionEvent;

/**
 * An ActionHandler is responsible for providing the means to intercept
 * the life cycle of editor actions.
 */

public interface ActionHandler
	{
	/**
	 * Decides whether the normal processing should take place.
	 *
	 * @param action The action to be performed.
	 * @param event The event to be handled for the action.
	 * @return true if the default action is to be invoked, false otherwise.
	 */

	public boolean handleEvent( BaseEditorAction action, ActionEvent event);

	/**
	 * Is called with ActionContext arguments for life cycle events of an action.
	 *
	 * @param context The action context to be processed.
	 */

	public void handleContext( ActionContext context);

	/***********************************************************************************/
	}
