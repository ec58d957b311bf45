/*
 * Requirement that is true when the base element-list check passes and at least one section in the
 * list has a finalization handler that supports the configured mode. The handler is chosen by the
 * section's change type. Changing the editor kit or the mode recomputes the value.
 */
package com.dallator.edf.changes;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.view.changes.ChangeConfig;

class FinalizationRequirement extends ElementListRequirement {
	private XMLEditorKit editorKit;
	private int finalizationMode;

	public FinalizationRequirement(XMLEditorKit editorKit, SelectionListModel elementList, int finalizationMode) {
		super(elementList);
		setEditorKit(editorKit);
		setFinalizationMode(finalizationMode);
	}

	public void setEditorKit(XMLEditorKit _editorKit) {
		if (!GeneralUtils.isEqual(_editorKit, editorKit)) {
			editorKit = _editorKit;
			updateBooleanValue();
		}
	}

	public final XMLEditorKit getEditorKit() {
		return editorKit;
	}

	public void setFinalizationMode(int _finalizationMode) {
		if (_finalizationMode != finalizationMode) {
			finalizationMode = _finalizationMode;
			updateBooleanValue();
		}
	}

	public final int getFinalizationMode() {
		return finalizationMode;
	}

	// BooleanRequirement
	@Override
	protected boolean determineBooleanValue() {
		// A missing list, toolkit or config gives false, and the loop stops at the first capable
		// section.
		if (super.determineBooleanValue()) {
			// check elements
			SelectionListModel selectionList = getElementList();
			ChangeToolkit changeToolkit = findChangeToolkit();
			if (selectionList != null && changeToolkit != null) {
				ChangeConfig changeConfig = findChangeConfig();
				if (changeConfig != null) {
					int elementCount = selectionList.getSize();
					for (int index = 0; index < elementCount; index++) {
						// Each element is cast to Section, so the list must hold only sections.
						Section section = (Section)selectionList.getElementAt(index);
						ChangeType finalizationHandler = changeToolkit.getFinalizationHandler(changeConfig.getTypeValue(section));
						if (finalizationHandler != null && finalizationHandler.hasCapability(finalizationMode)) {
							return true;
						}
					}
				}
			}
		}

		return false;
	}

	private ChangeToolkit findChangeToolkit() {
		if (editorKit != null) {
			return editorKit.getChangeToolkit();
		} else {
			return null;
		}
	}

	/**
	 * Reads the toolkit again from the kit and returns null if either the kit or the toolkit is
	 * missing.
	 */
	private ChangeConfig findChangeConfig() {
		if (editorKit != null) {
			ChangeToolkit changeToolkit = editorKit.getChangeToolkit();
			if (changeToolkit != null) {
				return changeToolkit.getChangeConfig();
			}
		}
		return null;
	}
}
