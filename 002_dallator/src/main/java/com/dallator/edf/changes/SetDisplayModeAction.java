/*
 * Editor action that applies one fixed set of four change display modes (insertion, deletion,
 * formatting and change) to the current document view. Each mode is derived from the single mode
 * value given at construction. performAction sets the modes with auto-update off and then
 * reapplies the caret's saved selection or dot. The inner requirement listens for mode changes on
 * the view's style range and is true only while all four modes equal this action's; beginUpdate
 * and endUpdate rebind it to the current component.
 */
package com.dallator.edf.changes;

import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.action.EditorAction;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretSelection;
import com.dallator.util.action.BaseRequirement;
import com.dallator.util.dom.BoundaryPoint;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class SetDisplayModeAction extends EditorAction {
	public static final int MODE_0 = 0;
	public static final int MODE_1 = 1;
	public static final int MODE_2 = 2;
	public static final int MODE_3 = 3;
	public static final int MODE_4 = 4;
	public static final int MODE_5 = 5;

	/**
	 * These are split out of currentMode by ChangeListStyleRange in the constructor and never
	 * change afterwards.
	 */
	final int insertionDisplayMode;
	final int deletionDisplayMode;
	final int formattingDisplayMode;
	final int changeDisplayMode;
	final ChangeDisplayModesRequirement displayModeRequirement;

	public SetDisplayModeAction(String actionId, XMLEditorKit editorKit, String propertyName, int currentMode) {
		super(actionId, false, editorKit, propertyName, 3);
		insertionDisplayMode = ChangeListStyleRange.getInsertionDisplayMode(currentMode);
		deletionDisplayMode = ChangeListStyleRange.getDeletionDisplayMode(currentMode);
		formattingDisplayMode = ChangeListStyleRange.getFormattingDisplayMode(currentMode);
		changeDisplayMode = ChangeListStyleRange.getChangeDisplayMode(currentMode);
		displayModeRequirement = new ChangeDisplayModesRequirement();
		addRequirement(displayModeRequirement);
	}

	@Override
	public void beginUpdate() {
		// The requirement is rebound after the base update, so it watches whichever component is
		// current at that point.
		super.beginUpdate();
		displayModeRequirement.setComponent(getComponent2());
	}

	@Override
	public void endUpdate() {
		super.endUpdate();
		displayModeRequirement.setComponent(getComponent2());
	}

	@Override
	protected void performAction(ActionEvent e) {
		XMLDocumentView component = getComponent2();
		if (component != null) {
			ChangeListStyleRange changeListStyleRange = component.getChangeListStyleRange();
			if (changeListStyleRange != null) {
				Caret caret = component.getCaret();
				// The selection descriptor is taken before the modes change, so the caret can be
				// put back afterwards.
				CaretSelection caretSelection = caret != null ? caret.getSelectionDescriptor() : null;
				// Auto-update is off while the four setters run, and the finally block turns it
				// back on even if a setter throws.
				component.getViewRoot().setAutoUpdate(false);
				try {
					changeListStyleRange.setInsertionDisplayMode(insertionDisplayMode);
					changeListStyleRange.setDeletionDisplayMode(deletionDisplayMode);
					changeListStyleRange.setFormattingDisplayMode(formattingDisplayMode);
					changeListStyleRange.setChangeDisplayMode(changeDisplayMode);
				} finally {
					component.getViewRoot().setAutoUpdate(true);
				}
				// recover caret selection and dot
				if (caret != null && caretSelection != null) {
					// A range list is reselected unchanged; otherwise the caret moves to the saved
					// dot, cast to BoundaryPoint.
					if (caretSelection.hasRangeList()) {
						caret.clear();
						caret.select(caretSelection.getRangeList());
					} else {
						caret.clear();
						caret.move((BoundaryPoint)(caretSelection.getDot()));
					}
				}
			}
		}
	}

	// tracks whether the display modes of the component match the modes of this action
	final class ChangeDisplayModesRequirement extends BaseRequirement {
		private XMLDocumentView component;
		private ChangeListStyleRange styleRange;
		private ModeListener listener;

		/**
		 * Nothing happens for the same component. Otherwise the listeners are removed from the old
		 * style range before rebinding, and a fresh ModeListener is registered for all four
		 * properties. The match state is then recomputed. A null component, or one without a style
		 * range, leaves the value false.
		 */
		public void setComponent(XMLDocumentView _component) {
			if (_component != component) {
				if (styleRange != null) {
					styleRange.removePropertyChangeListener("insertionDisplayMode", listener);
					styleRange.removePropertyChangeListener("deletionDisplayMode", listener);
					styleRange.removePropertyChangeListener("formattingDisplayMode", listener);
					styleRange.removePropertyChangeListener("changeDisplayMode", listener);
					styleRange = null;
					listener = null;
				}
				component = _component;
				if (component != null) {
					styleRange = component.getChangeListStyleRange();
				}
				if (styleRange != null) {
					listener = new ModeListener();
					styleRange.addPropertyChangeListener("insertionDisplayMode", listener);
					styleRange.addPropertyChangeListener("deletionDisplayMode", listener);
					styleRange.addPropertyChangeListener("formattingDisplayMode", listener);
					styleRange.addPropertyChangeListener("changeDisplayMode", listener);
				}
				updateMatchState();
			}
		}

		/**
		 * For example, with an insertion mode of 2 here and 1 in the view, the value is false even
		 * if the other three modes match.
		 */
		void updateMatchState() {
			setBooleanValue(
				styleRange != null
					&& styleRange.getInsertionDisplayMode() == insertionDisplayMode
					&& styleRange.getDeletionDisplayMode() == deletionDisplayMode
					&& styleRange.getFormattingDisplayMode() == formattingDisplayMode
					&& styleRange.getChangeDisplayMode() == changeDisplayMode);
		}

		/**
		 * Any of the four property changes triggers a full recheck; the event's values are not
		 * read.
		 */
		final class ModeListener implements PropertyChangeListener {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				updateMatchState();
			}
		}
	}
}
