/*
 * Removes a container node as an edit operation. It first checks that the node is a container and,
 * unless the operation is silent, that the kit does not restrict it under CssFlagMatcher.d. It
 * then notes the first and last list elements inside the container, cuts the container with a
 * NodeCutting sub-operation, and runs ListRootCleanup on each of those list roots. The kit and
 * both toolkits are fetched at the start of each call and cleared in a finally block. The
 * sub-operations are created on first use, kept for reuse, and get any later editor kit through
 * setEditorKit.
 */
package com.dallator.edf.container;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.lists.ListRootCleanup;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.nodeedit.NodeCutting;

import org.w3c.dom.Node;

public class ContainerDeletion extends EditOperation {



	// -----------------------------------------------------------------
	// Variables
	// -----------------------------------------------------------------

	private Node container;
	/**
	 * Reset to false at the start of both doEdit and canDelete. Set true only after the cut and
	 * any list cleanup have run.
	 */
	private boolean deleted;

	private XMLEditorKit kit;
	private ContainerToolkit toolkit;
	private ListToolkit listToolkit;

	private NodeCutting removeOp;
	private ListRootCleanup listRemoveOp;

	
	// -----------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------
	
	public ContainerDeletion() {
		// With no kit, doEdit returns at once until getEditorKit yields one.
		this(null);
	}
	
	public ContainerDeletion(XMLEditorKit editorKit) {
		super(editorKit, "Container Deletion");
	}


		
	// -----------------------------------------------------------------
	// Properties
	// -----------------------------------------------------------------
	
	public void setContainer(Node container) {
		this.container = container;
	}
	
	public Node getContainer() {
		return container;
	}

	@Override
	public void setEditorKit(XMLEditorKit editorKit) {
		super.setEditorKit(editorKit);
		// Sub-operations that already exist are switched to the new kit; ones not yet created pick
		// it up when built.
		if (removeOp!=null) removeOp.setEditorKit(editorKit);
		if (listRemoveOp!=null) listRemoveOp.setEditorKit(editorKit);
	}

	
	// -----------------------------------------------------------------
	// Operation
	// -----------------------------------------------------------------
	
	public boolean isDeleted() {
		return deleted;
	}
	
	@Override
	public void doEdit() {
		resetDeleted();		
		try {			
			kit = getEditorKit();
			toolkit = getContainerToolkit();
			listToolkit = getListToolkit();			
			if (kit==null || toolkit==null || listToolkit==null) return;
						
			// In silent mode the restriction check is skipped and only the container test applies.
			if (!toolkit.isContainer(container) || (!isSilent() && kit.isRestrictedNode(container, false, CssFlagMatcher.d))) return;

			// Both lists are looked up while the container is still in the document, before the
			// cut moves it.
			Node firstListInContainer = listToolkit.getFirstListElement(container, true);
			Node lastListInContainer = listToolkit.getLastListElement(container, true);

			ensureRemoveOp();
			removeOp.setAudible(readItems());
			removeOp.setCutNode(container);
			removeOp.doEdit();
			
			// Cleanup runs if either list was found. It then runs once for each root, so if the
			// first and last are the same list, it runs twice on that root.
			if (firstListInContainer!=null || lastListInContainer!=null) {
				ensureListRemoveOp();
				listRemoveOp.setAudible(readItems());
				listRemoveOp.setSilent(isSilent());
				
				listRemoveOp.setRoot(firstListInContainer);
				listRemoveOp.doEdit();
				
				listRemoveOp.setRoot(lastListInContainer);
				listRemoveOp.doEdit();
			}
			deleted = true;
			
		} finally {
			// Runs on every early return too, so no kit or toolkit reference outlives a call.
			releaseState();
		}
	}
	
	
	/**
	 * Repeats doEdit's checks without editing. Because it resets the flag, it also clears what
	 * isDeleted reported for an earlier doEdit.
	 */
	public boolean canDelete() {
		resetDeleted();		
		try {			
			kit = getEditorKit();
			toolkit = getContainerToolkit();
			listToolkit = getListToolkit();
			
			if (kit==null || toolkit==null || listToolkit==null) return false;
			
			if (!toolkit.isContainer(container) || (!isSilent() && kit.isRestrictedNode(container, false, CssFlagMatcher.d))) return false;
			
			return true;

		} finally {
			releaseState();
		}
	}
	


	// -----------------------------------------------------------------
	// Private Helpers
	// -----------------------------------------------------------------
	
	private void resetDeleted() {
		this.deleted = false;
	}
	
	private void releaseState() {
		this.kit = null;
		this.toolkit = null;
		this.listToolkit = null;
	}
	
	private void ensureRemoveOp() {
		if (removeOp==null) {
			removeOp = new NodeCutting(kit);
			// The cut always runs silent. The list cleanup instead copies this operation's silent
			// flag on each run.
			removeOp.setSilent(true);
		}
	}
	
	private void ensureListRemoveOp() {
		if (listRemoveOp==null) {
			listRemoveOp = new ListRootCleanup(kit);
		}
	}

}
