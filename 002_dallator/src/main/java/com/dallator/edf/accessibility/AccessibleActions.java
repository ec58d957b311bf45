/*
 * Lists and runs the editor kit's actions for accessibility clients, by index. Each method fetches
 * the kit from the editor afresh and returns 0, null or false when there is no kit or no action at
 * the index.
 */
package com.dallator.edf.accessibility;

import com.dallator.editor.ComponentHost;
import com.dallator.editor.EditorAction;
import com.dallator.editor.XMLEditorKit;
import com.dallator.util.awt.AwtUtils;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Allows accessibility clients to list and perform the actions of the
 * XMLEditorKit used by the ComponentHost editor instance.
 * 
 */
public class AccessibleActions extends AccessibleEditorBase {
	public AccessibleActions(ComponentHost editor) {
		super(editor);
	}

	public int getActionCount() {
		XMLEditorKit kit = getEditorKit();
		if (kit != null) {
			// The count is capped at 255, so a kit with 300 actions reports 255.
			return Math.min(kit.getActionCount(), 255);
		}
		return 0;
	}

	public String getActionName(int index) {
		XMLEditorKit kit = getEditorKit();
		if (kit != null) {
			EditorAction action = kit.getAction(index);
			if (action != null) {
				return action.getPublicName();
			}
		}

		return null;
	}

	public boolean performAction(int index) {
		XMLEditorKit kit = getEditorKit();
		if (kit != null) {
			Action action = kit.getAction(index);
			if (action != null) {
				// The event's source is the editor and its command is null; true is returned once
				// actionPerformed returns, whatever the action did.
				ActionEvent event = AwtUtils.createActionEvent((Object) getEditor(), (String) null);
				action.actionPerformed(event);
				return true;
			}
		}
		return false;
	}
}
