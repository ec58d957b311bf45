package com.dallator.edf.autocorrect.trigger;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.Caret;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.xml.core.view.css.text.ViewCharSequence;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Checks for triggering conditions
 */
public abstract class Trigger {

	private XMLEditorKit editorKit;
	private Caret caret;
	private AutoCorrectToolkit autoCorrectToolkit;

	/**
	 * The constructor
	 *
	 * @param editorKit
	 */
	public Trigger(XMLEditorKit editorKit) {
		this.editorKit = editorKit;
		// The caret is read once here, so getCaret returns this instance even if the kit's caret
		// is replaced later.
		this.caret = editorKit.getCaret();
		autoCorrectToolkit = new AutoCorrectToolkit(editorKit);
	}

	/**
	 * Enables/disables the trigger
	 *
	 * @param b
	 */
	public abstract void setEnabled(boolean b);

	/**
	 * Returns <code>true</code> if the trigger is enabled
	 *
	 * @return
	 */
	public abstract boolean isEnabled();

	/**
	 * Analyzes the current caret and sends the event to eventually registered
	 * and enabled listeners
	 */
	abstract void analyze();

	abstract boolean hasListeners();

	XMLEditorKit getEditorKit() {
		return editorKit;
	}

	Caret getCaret() {
		return caret;
	}

	ViewCharSequence getViewCharSequence3() {
		return editorKit.getComponent().getViewCharSequence();
	}

	ViewCharSequence getViewCharSequenceForBlock(BoundaryPoint dot) {
		return getViewCharSequenceForBlock(new Block(dot, editorKit));
	}

	ViewCharSequence getViewCharSequenceForBlock(Block block) {
		ViewCharSequence viewCharSequence = getViewCharSequence3();
		return viewCharSequence.viewSubSequence(block);
	}

	AutoCorrectToolkit getAutoCorrectToolkit() {
		return autoCorrectToolkit;
	}

	/**
	 * Listens to key typed events
	 */
	class KeyTypedListener implements ActionListener {

		/*
		 * (non-Javadoc)
		 *
		 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
		 */
		public void actionPerformed(ActionEvent ev) {
			if (hasListeners()) {
				String actionCommand = ev.getActionCommand();
				// An empty action command is ignored, so charAt(0) is never called on it.
				if (actionCommand.length() > 0
						&& !(Character.isLetterOrDigit(actionCommand
								.charAt(0)))) {
					analyze();
				}
			}
		}
	}
}
