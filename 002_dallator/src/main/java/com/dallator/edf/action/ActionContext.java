package com.dallator.edf.action;

import com.dallator.editor.BaseEditorAction;

import java.awt.event.ActionEvent;

/**
 * Life cycle events of an editor action are dispatched to an ActionHandler
 * as an ActionContext instance. The event describes the action that is being
 * handled, the cause of the action, if any, an exception thrown during
 * processing, if any, and the time the event took place.
 */

public class ActionContext
	{
	/**
	 * Any of these may be null when the event has no cause or no error; the class only holds them.
	 */
	private BaseEditorAction editor;
	private ActionEvent event;
	private Throwable error;
	private long timestamp;

	/***********************************************************************************/

	public ActionContext( BaseEditorAction editor, ActionEvent event, Throwable error, long timestamp)
		{
		// The fields are set only here and have no setters, so a context does not change after it
		// is built.
		this.editor = editor;
		this.event = event;
		this.error = error;
		this.timestamp = timestamp;
		}

	/***********************************************************************************/

	public BaseEditorAction getEditor()
		{
		return editor;
		}

	public ActionEvent getEvent()
		{
		return event;
		}

	public Throwable getError()
		{
		return error;
		}

	public long getTimestamp()
		{
		return timestamp;
		}

	/***********************************************************************************/
	}
