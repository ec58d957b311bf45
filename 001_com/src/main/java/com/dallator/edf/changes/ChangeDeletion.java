/*
 * Removes a change from the document by deleting its two marker nodes: the end node first, then
 * the start node. A single ChildDeletion helper is created on first use and reused after that.
 * Before each run it receives the operation's boundary container list and read-only setting, and
 * setEditorKit passes a new editor kit on to it.
 */
package com.dallator.edf.changes;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.NodeRange;

/**
 *	Deletes a given change via ChildDeletion.
 */
public final class ChangeDeletion extends EditOperation {




	//--------------------------------------------------------------------
	//Instance variables.

	private NodeRange change;

	private ChildDeletion childDeletion;




	//--------------------------------------------------------------------
	//Construction.

	public ChangeDeletion() {

		this(null);
	}




	public ChangeDeletion(XMLEditorKit editorKit) {

		super(editorKit, "Change Deletion");
	}




	//--------------------------------------------------------------------
	//Change property.

	public void setChange(NodeRange change) {

		this.change = change;
	}




	public NodeRange getChange() {

		return change;
	}




	//--------------------------------------------------------------------
	//EditOperation Interface

	public void setEditorKit(XMLEditorKit editorKit) {

		super.setEditorKit(editorKit);

		// The helper is only created during the first edit, so it may still be null here; once it
		// exists, it has to follow later editor-kit changes.
		if (childDeletion != null) {

			childDeletion.setEditorKit(editorKit);
		}
	}




	public void performEditOperation() {

		startEdit();

		try {

			if (change != null) {

				ensureChildDeletion();

				// The helper is reused, so these settings are copied in again on every run rather
				// than only when it is created.
				childDeletion.setBoundaryContainerList(getBoundaryContainerList());
				childDeletion.setIgnoreReadOnly(getIgnoreReadOnly());

				// The end marker is deleted before the start marker; the order of these two
				// setNode and perform pairs matters if either step changes the other.
				childDeletion.setNode(change.getEnd());
				childDeletion.performEditOperation();

				childDeletion.setNode(change.getStart());
				childDeletion.performEditOperation();
			}

		} finally {

			finishEdit();
		}
	}




	//--------------------------------------------------------------------
	//Utilities.

	private final void startEdit() {

	}




	private final void finishEdit() {

	}




	private final void ensureChildDeletion() {

		if (childDeletion == null) {

			// Built with the editor kit current at first use; setEditorKit keeps it updated
			// afterwards.
			childDeletion = new ChildDeletion(getEditorKit());
		}
	}
}
