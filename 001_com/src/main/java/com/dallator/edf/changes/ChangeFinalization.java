package com.dallator.edf.changes;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.SystemToolkit;
import com.dallator.util.dom.NodeRange;

import javax.swing.ListModel;

/**
 *	Finalizes, specifically accepts or rejects, the
 *	components of a given change or change list.
 *
 */
final class ChangeFinalization extends EditOperation {




	//--------------------------------------------------------------------
	//Instance Variables.

	/**
	 *	The specifically changed change (section).
	 *	Mutually exclusive with changeList property.
	 */
	private NodeRange change;




	/** The changeList holding the changes. */
	private ListModel changeList;




	/** The finalization mode: 1 accepts, 2 rejects, 0 does nothing. */
	private int mode = 0;




	//--------------------------------------------------------------------
	//Construction.

	/**
	 *	Creates an uninitialized ChangeFinalization instance.
	 */
	public ChangeFinalization() {

		this(null);
	}




	/**
	 *	Creates a ChangeFinalization instance.
	 */
	public ChangeFinalization(XMLEditorKit editorKit) {

		super(editorKit, "Change Finalization");
	}




	//--------------------------------------------------------------------
	//Operational properties

	/**
	 *	Sets the change to be finalized.
	 *
	 *	@see ChangeFinalization#changeList
	 */
	public void setChange(NodeRange change) {

		this.change = change;
		this.changeList = null;
	}




	/**
	 *	Returns the change to be finalized.
	 */
	public NodeRange getChange() {

		return this.change;
	}




	/**
	 *	Sets the change list to be finalized.
	 *	Mutually exclusive with change property.
	 *
	 *	@see ChangeFinalization#change
	 */
	public void setChangeList(ListModel changeList) {

		this.changeList = changeList;
		this.change = null;
	}




	/**
	 *	Returns the change list to be finalized.
	 */
	public ListModel getChangeList() {

		return this.changeList;
	}




	//--------------------------------------------------------------------
	//Inline change specific properties

	/**
	 *	Specifies the mode of finalization: acception
	 *	or rejection.
	 */
	public void setMode(int mode) {

		this.mode = mode;
	}




	/**
	 *	Returns the mode of finalization: acception
	 *	or rejection.
	 */
	public int getMode() {

		return this.mode;
	}




	//--------------------------------------------------------------------
	//EditOperation Interface

	public void setEditorKit(XMLEditorKit editorKit) {

		super.setEditorKit(editorKit);

		if (deletion != null) {

			deletion.setEditorKit(editorKit);
		}
	}




	/**
	 * Holds the editor kit and toolkit only for the length of performEditOperation; finishEdit
	 * clears them.
	 */
	private XMLEditorKit activeEditorKit;

	private ChangeToolkit changeToolkit;

	private ChangeDeletion deletion;




	public void performEditOperation() {

		startEdit();

		try {

			activeEditorKit = getEditorKit();
			changeToolkit = activeEditorKit != null ? activeEditorKit.getChangeToolkit() : null;

			// A mode of 0 or a missing editor kit or toolkit makes the operation do nothing.
			if (activeEditorKit != null &&
			    changeToolkit != null &&
			    mode != 0) {


				if (change != null) {

					finalizeChange(change);

				} else if (changeList != null) {

					// Copied to an array first because finalizing removes nodes and may change the
					// list model while the loop runs.
					final Object[] changes = SystemToolkit.listModelToArray(changeList);

					for (int i = 0; i < changes.length; i++) {

						finalizeChange((NodeRange)changes[i]);
					}
				}
			}

		} finally {

			finishEdit();
		}
	}




	private void finalizeChange(NodeRange change) {

		if (change != null) {

			final FinalizationHandler finalizationHandler = changeToolkit.getFinalizationHandler(change);

			// Changes with no handler, or that cannot be finalized in this mode, are left
			// untouched, markers included.
			if (finalizationHandler != null &&
			    finalizationHandler.canBeFinalized(mode)) {

				switch (mode) {

					case 1: {

						// The names are reset before each change, so after a list the names
						// reflect the last change finalized.
						setUndoPresentationName(null);
						setRedoPresentationName(null);
						setPresentationName(null);

						setDefaultPresentationName("Acception");

						AbstractAcception acception = finalizationHandler.getAcception();

						if (acception != null) {

							acception.setEditorKit(activeEditorKit);
							acception.setBoundaryContainerList(getBoundaryContainerList());
							acception.setIgnoreCase(isIgnoreCase());
							acception.setIgnoreReadOnly(getIgnoreReadOnly());

							acception.setChange(change);

							// Names are read from the acception after setChange, since they may
							// depend on the change.
							setUndoPresentationName(acception.getUndoPresentationName());
							setRedoPresentationName(acception.getRedoPresentationName());
							setPresentationName(acception.getPresentationName());

							acception.performEditOperation();
						}

						break;
					}

					case 2: {

						setUndoPresentationName(null);
						setRedoPresentationName(null);
						setPresentationName(null);

						setDefaultPresentationName("Rejection");

						AbstractRejection rejection = finalizationHandler.getRejection();

						if (rejection != null) {

							rejection.setEditorKit(activeEditorKit);
							rejection.setBoundaryContainerList(getBoundaryContainerList());
							rejection.setIgnoreCase(isIgnoreCase());
							rejection.setIgnoreReadOnly(getIgnoreReadOnly());

							rejection.setChange(change);

							setUndoPresentationName(rejection.getUndoPresentationName());
							setRedoPresentationName(rejection.getRedoPresentationName());
							setPresentationName(rejection.getPresentationName());

							rejection.performEditOperation();
						}

						break;
					}
				}

				// After acceptance or rejection the change markers themselves are removed; an
				// unknown mode still removes them.
				ensureDeletion();

				deletion.setBoundaryContainerList(getBoundaryContainerList());
				deletion.setIgnoreReadOnly(getIgnoreReadOnly());

				deletion.setChange(change);
				deletion.performEditOperation();
			}
		}
	}




	/**
	 * Returns a default CaretContextInfo.
	 *
	 * @see			#performEditOperation
	 */
	protected CaretUpdate createDefaultCaretUpdate() {

		return new CaretContextInfo();
	}




	//--------------------------------------------------------------------
	//Utilities.

	private final void startEdit() {

	}




	private final void finishEdit() {

		activeEditorKit = null;
		changeToolkit = null;
	}




	private final void ensureDeletion() {

		if (deletion == null) {

			// Built from the active kit; later kit changes reach it through setEditorKit.
			deletion = new ChangeDeletion(activeEditorKit);
		}
	}
}
