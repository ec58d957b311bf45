/*
 * Merges two container nodes into one through a NodeMerge sub-operation. When both the last list
 * in the first node and the first list in the second exist, it then tries to merge those lists
 * through ListMergeOp. The nodes must be distinct containers with equal node names, compared under
 * isIgnoreCase, unless the name check is skipped. The merge direction from isForward decides which
 * node gets the restriction check with CssFlagMatcher.d and which with CssFlagMatcher.e; silent
 * runs skip both checks. canMerge repeats these checks without editing. Kit and toolkit references
 * live only for one call and are cleared in finally.
 */
package com.dallator.edf.container;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.MergeEditOperation;
import com.dallator.edf.lists.ListMergeOp;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.nodeedit.NodeMerge;
import com.dallator.util.Strings;

import org.w3c.dom.Node;

public class ContainerMerge extends MergeEditOperation {



	// -----------------------------------------------------------------
	// Variables
	// -----------------------------------------------------------------

	private Node firstNode;
	private Node secondNode;
	/**
	 * When true, nodes with different names can be merged as long as both are containers.
	 */
	private boolean skipNameCheck;
	/**
	 * Reset at the start of doEdit and canMerge. Set true only when the inner node merge reports
	 * success.
	 */
	private boolean merged;

	private XMLEditorKit kit;
	private ContainerToolkit toolkit;
	private ListToolkit listToolkit;

	private NodeMerge insertOp;
	private ListMergeOp wrapOp;


	
	// -----------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------
	
	public ContainerMerge() {
		this(null);
	}
	
	public ContainerMerge(XMLEditorKit editorKit) {
		super(editorKit, "Container Merge");
	}


		
	// -----------------------------------------------------------------
	// Properties
	// -----------------------------------------------------------------
	
	public void setFirstNode(Node firstNode) {
		this.firstNode = firstNode;
	}
	
	public Node getFirstNode() {
		return firstNode;
	}
	
	public void setSecondNode(Node secondNode) {
		this.secondNode = secondNode;		
	}
	
	public Node getSecondNode() {
		return secondNode;
	}
	
	public void setSkipNameCheck(boolean skipNameCheck) {
		this.skipNameCheck = skipNameCheck;
	}
	
	public boolean isSkipNameCheck() {
		return skipNameCheck;
	}

	@Override
	public void setEditorKit(XMLEditorKit editorKit) {
		super.setEditorKit(editorKit);
		// Sub-operations that already exist are switched to the new kit.
		if (insertOp!=null) insertOp.setEditorKit(editorKit);
		if (wrapOp!=null) wrapOp.setEditorKit(editorKit);
	}

	
	// -----------------------------------------------------------------
	// Operation
	// -----------------------------------------------------------------
	
	public boolean isMerged() {
		return merged;
	}
	
	@Override
	public void doEdit() {
		resetMerged();		
		try {			
			kit = getEditorKit();
			toolkit = getContainerToolkit();
			listToolkit = getListToolkit();
			
			// The mergeability test runs before any restriction check, and it needs a non-null
			// toolkit, which is tested first.
			if (toolkit==null || listToolkit==null || !nodesMergeable()) return;

			// determine parents in merge direction
			boolean forward = isForward();
			Node firstContainer = null;
			Node secondContainer = null; 
			// Example: with forward false, secondNode becomes the first container, checked with
			// CssFlagMatcher.e, and firstNode the second, checked with CssFlagMatcher.d.
			if (forward) {
				firstContainer = firstNode;
				secondContainer = secondNode;
			} else {
				firstContainer = secondNode;
				secondContainer = firstNode;				
			}
			if (!isSilent() && (
				   kit.isRestrictedNode(secondContainer, false, CssFlagMatcher.d) ||
				   kit.isRestrictedNode(firstContainer, true, CssFlagMatcher.e))) return;

			// Lists are taken from firstNode and secondNode as given, not in merge direction, and
			// are found before the merge changes the tree.
			Node lastListInFirst = listToolkit.getLastListElement(firstNode, true);
			Node firstListInSecond = listToolkit.getFirstListElement(secondNode, true);
			
			ensureInsertOp();
			insertOp.setFirstNode(firstNode);
			insertOp.setSecondNode(secondNode);
			// The inner merge gets the original node order plus the direction flag and does its
			// own reordering.
			insertOp.setForward(forward);
			insertOp.setAudible(readItems());
			insertOp.doEdit();
								
			// List merging and the success flag both depend only on the node merge; the list
			// merge's own result does not change merged.
			if (insertOp.isMerged()) {
				if (lastListInFirst!=null && firstListInSecond!=null) {
					// the list element of the first container might be merge-able with the first
					// list element of the second container
					ensureWrapOp();
					wrapOp.setFirstList(lastListInFirst);
					wrapOp.setSecondList(firstListInSecond);
					wrapOp.setAudible(readItems());
					wrapOp.setSilent(isSilent());
					wrapOp.doEdit();
				}
				merged = true;
			}

		} finally {
			releaseState();
		}
	}
	
	
	/**
	 * Mirrors the checks in doEdit without editing. Note that it tests only the container toolkit
	 * for null, not the list toolkit the way doEdit does.
	 */
	public boolean canMerge() {
		// Resetting here also clears what isMerged reported for an earlier doEdit.
		resetMerged();		
		try {			
			kit = getEditorKit();
			toolkit = getContainerToolkit();
			listToolkit = getListToolkit();
			
			if (toolkit==null || !nodesMergeable()) return false;
			
			Node firstContainer = null;
			Node secondContainer = null;
			
			boolean forward = isForward();
			if (forward) {
				firstContainer = firstNode;
				secondContainer = secondNode;
			} else {
				firstContainer = secondNode;
				secondContainer = firstNode;				
			}
			if (!isSilent() && (
				   kit.isRestrictedNode(secondContainer, false, CssFlagMatcher.d) ||
				   kit.isRestrictedNode(firstContainer, true, CssFlagMatcher.e))) return false;
				
			return true;

		} finally {
			releaseState();
		}
	}
	


	// -----------------------------------------------------------------
	// Private Helpers
	// -----------------------------------------------------------------
	
	private boolean nodesMergeable() {
		// Requires both nodes to be containers and not the same node. Example: "div" and "DIV"
		// pass only when isIgnoreCase is true or skipNameCheck is set.
		return (toolkit.isContainer(firstNode) && toolkit.isContainer(secondNode) && (firstNode!=secondNode) &&
				(skipNameCheck || Strings.stringsEqual(firstNode.getNodeName(), secondNode.getNodeName(), isIgnoreCase()))); 
	}
	
	private void resetMerged() {
		this.merged = false;
	}
	
	private void releaseState() {
		this.kit = null;
		this.toolkit = null;
		this.listToolkit = null;
	}
	
	private void ensureInsertOp() {
		if (insertOp==null) {
			insertOp = new NodeMerge(getEditorKit());
			// The node merge always runs silent; the list merge copies this operation's silent
			// flag on each run.
			insertOp.setSilent(true);
		}
	}
	
	private void ensureWrapOp() {
		if (wrapOp==null) {
			wrapOp = new ListMergeOp(getEditorKit());
		}
	}

}
