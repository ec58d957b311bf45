/*
 * Inserts a list node at a position by delegating to a block insertion, then tidies the lists
 * found at both ends of what was inserted. After the block insertion reports its node and
 * insertion ranges, performEditOperation looks for a list at each end of the node range. Only when
 * both ends are lists does it run the NBSP cleanup, then the root cleanup, then the list cleanup
 * on each list, in that order. Sub-operations are created lazily and reused on later calls. The
 * editor kit and list toolkit are held only while performEditOperation runs.
 */
package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * This operation is used to insert a list into the document.
 */
public class ListInsertion extends AbstractInsertion {
	/**
	 * Reset at the start of every run and set only when the block insertion yielded both ranges.
	 */
	private boolean performed;
	private BoundaryContainer nodeRange;
	private BoundaryContainer insertionRange;
	/**
	 * Cached in performEditOperation and cleared in its finally block, so these are null outside a
	 * run.
	 */
	private XMLEditorKit editKit;
	private ListToolkit listToolkit;

	private BlockInsertion blockInsertion;
	private ListNBSPCleanup nbspCleanup;
	private ListRootCleanup rootCleanup;
	private ListCleanup listCleanup;

	/**
	 * Constructor for a ListInsertion
	 */
	public ListInsertion() {
		this(null);
	}

	/**
	 * Constructor for a ListInsertion based on an existing editor kit
	 *
	 * @param kit
	 */
	public ListInsertion(XMLEditorKit kit) {
		super(kit, "List Insertion");
	}

	/**
	 * Forwards the kit to sub-operations that already exist; ones created later receive editKit
	 * when they are built.
	 */
	public void setEditorKit(XMLEditorKit kit) {
		super.setEditorKit(kit);
		if (blockInsertion != null) blockInsertion.setEditorKit(kit);
		if (nbspCleanup != null) nbspCleanup.setEditorKit(kit);
		if (rootCleanup != null) rootCleanup.setEditorKit(kit);
		if (listCleanup != null) listCleanup.setEditorKit(kit);
	}

	public boolean hasBeenPerformed() {
		return performed;
	}

	/**
	 * Returns the range that has been inserted as new node into the document.
	 *
	 * @return A boundary container
	 */
	public BoundaryContainer getNodeRange() {
		if (nodeRange != null) {
			return (BoundaryContainer)nodeRange.cloneRange();
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the range that has been inserted into the document.
	 *
	 * @return A boundary container
	 */
	public BoundaryContainer getInsertionRange() {
		if (insertionRange != null) {
			return (BoundaryContainer)insertionRange.cloneRange();
		}
		else {
			return null;
		}
	}

	public void performEditOperation() {
		// Clears the previous results first, so a skipped run reports not performed and null
		// ranges.
		resetState();
		try {
			editKit = getEditorKit();
			listToolkit = getListToolkit();

			BoundaryPoint position = getPosition();
			Node node = getNode();

			if (position != null && node != null) {
				ensureBlockInsertion();
				blockInsertion.setPosition(position);
				blockInsertion.setNode(node);
				blockInsertion.setBoundaryContainerList(getBoundaryContainerList());
				blockInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
				blockInsertion.performEditOperation();
				nodeRange = blockInsertion.getNodeRange();
				insertionRange = blockInsertion.getInsertionRange();

				// performed becomes true whenever both ranges exist, even if no bordering lists
				// are found and no cleanup runs.
				if (nodeRange != null && insertionRange != null) {
					Node left = findListNode(false);
					Node right = findListNode(true);
					// Cleanup runs only when a list is found at both ends; a match on one side
					// alone is left untouched.
					if (left != null && right != null) {
						BoundaryContainer firstElement = listToolkit.getFirstElementOfList(left);
						// The first elements are locked and later used to look the lists up again
						// through getListForElement, instead of reusing left and right, for the
						// root and list cleanups.
						BoundaryContainer.lock(firstElement, true);
						BoundaryContainer secondElement = listToolkit.getFirstElementOfList(right);
						BoundaryContainer.lock(secondElement, true);

						// The caller's boundary list and both result ranges are handed to every
						// cleanup as one list.
						ArrayList boundaryContainers = new ArrayList();
						boundaryContainers.add(getBoundaryContainerList());
						boundaryContainers.add(nodeRange);
						boundaryContainers.add(insertionRange);

						ensureNbspCleanup();
						nbspCleanup.setBoundaryContainerList(boundaryContainers);
						nbspCleanup.setApplyInlineFormats(getApplyInlineFormats());
						nbspCleanup.setList(left);
						nbspCleanup.performEditOperation();
						nbspCleanup.setList(right);
						nbspCleanup.performEditOperation();

						ensureRootCleanup();
						rootCleanup.setBoundaryContainerList(boundaryContainers);
						rootCleanup.setIgnoreReadOnly(getIgnoreReadOnly());
						rootCleanup.setList(listToolkit.getListForElement(firstElement));
						rootCleanup.performEditOperation();
						rootCleanup.setList(listToolkit.getListForElement(secondElement));
						rootCleanup.performEditOperation();

						ensureListCleanup();
						listCleanup.setBoundaryContainerList(boundaryContainers);
						// List cleanup always ignores read-only, while root cleanup follows this
						// operation's own setting.
						listCleanup.setIgnoreReadOnly(true);
						listCleanup.setListItem(listToolkit.getFirstListItem(listToolkit.getListForElement(firstElement)));
						listCleanup.performEditOperation();
						listCleanup.setListItem(listToolkit.getFirstListItem(listToolkit.getListForElement(secondElement)));
						listCleanup.performEditOperation();
					}
					performed = true;
				}
			}
		}
		finally {
			releaseState();
		}
	}

	private Node findListNode(boolean forwards) {
		// A missing or collapsed node range gives null. Otherwise the block-level element at one
		// end, searched in the given direction, counts only if it is a single list node lying
		// inside the node range.
		if (nodeRange != null && !nodeRange.getCollapsed()) {
			BoundaryContainer root = editKit.getBlockLevelIterator().getElement(
				BoundaryPoint.create(nodeRange, !forwards), forwards, false);
			Node node = RangeToolkit.getSingleNodeFragmentNode(root);
			if (listToolkit.isList(node) && RangeToolkit.containsNode(nodeRange, node)) {
				return node;
			}
		}
		return null;
	}



	private final void resetState() {
		performed = false;
		nodeRange = insertionRange = null;
	}

	private final void releaseState() {
		editKit = null;
		listToolkit = null;
	}

	private final void ensureBlockInsertion() {
		if (blockInsertion == null) {
			blockInsertion = new BlockInsertion(editKit);
		}
	}

	private final void ensureNbspCleanup() {
		if (nbspCleanup == null) {
			nbspCleanup = new ListNBSPCleanup(editKit);
			// Set once at creation, so NBSP cleanup always ignores read-only.
			nbspCleanup.setIgnoreReadOnly(true);
		}
	}

	private final void ensureRootCleanup() {
		if (rootCleanup == null) {
			rootCleanup = new ListRootCleanup(editKit);
		}
	}

	private final void ensureListCleanup() {
		if (listCleanup == null) {
			listCleanup = new ListCleanup(editKit);
		}
	}

}
