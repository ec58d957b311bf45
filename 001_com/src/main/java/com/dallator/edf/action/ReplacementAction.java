package com.dallator.edf.action;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.editop.Replacement;
import com.dallator.util.awt.ActionListenerSupport;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;

public class ReplacementAction extends DefaultXMLAction {
	/**
	 * The Replacement exists for the whole life of the action; only its editor kit is swapped in
	 * init() and release().
	 */
	private Replacement replacement = new Replacement();
	private ActionListenerSupport actionSupport = new ActionListenerSupport();

	public ReplacementAction(
		String inName,
		boolean inEnabled,
		XMLEditorKit inEditorKit,
		String inActionCommandKey) {
		super(inName, inEnabled, inEditorKit, inActionCommandKey, 39);
	}

	public void setAction(Action action) {
		actionSupport.setAction(action);
	}

	public Action getAction() {
		return actionSupport.getAction();
	}

	public void addActionListener(ActionListener listener) {
		actionSupport.addActionListener(listener);
	}

	public void removeActionListener(ActionListener listener) {
		actionSupport.removeActionListener(listener);
	}

	protected Replacement getReplacement() {
		return replacement;
	}

	/**
	 * Invoked, when this Action added to an XMLEditorKit. Assigns the
	 * XMLEditorKit to the Replacement.
	 */
	protected void init() {
		super.init();
		replacement.setEditorKit(getEditorKit());
		// Records the replacement through the change toolkit of the kit just set, so this call
		// must stay after setEditorKit().
		replacement.setRecorderByChangeToolkit();
	}
	/**
	 * Invoked, when this Action removed from an XMLEditorKit. Detaches the
	 * Replacement from the XMLEditorKit.
	 */
	protected void release() {
		replacement.setEditorKit(null);
		super.release();
	}

	
	/**
	 * Forwards the event to the registered action listeners.
	 * @param pEvent       that has caused the action.
	 */
	protected void actionPerformedImpl(ActionEvent pEvent) {
		 // Performing the action does not run the Replacement itself; registered listeners or the
		 // delegate action receive the event and may use getReplacement().
		 actionSupport.fireActionEvent(pEvent);
	}
}
