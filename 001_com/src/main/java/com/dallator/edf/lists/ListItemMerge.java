package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.NodeMerging;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * This operation is used for merging the content of two list items.
 */
public class ListItemMerge extends EditOperation {
	private Node firstListItem;
	private Node secondListItem;
	private boolean preserveFirst = true;
	private boolean performed;
	private NodeMerging nodeMerging;
	private ListMerging listMerging;


	/**
	 * Constructor for a ListItemMerge
	 */
	public ListItemMerge() {
		this(null);
	}

	/**
	 * Constructor for a ListItemMerge based on an existing <code>XMLEditorKit</code>
	 *
 	 * @param kit
	 */
	public ListItemMerge(XMLEditorKit kit) {
		super(kit, "List Item Merge");
	}


	/**
	 * Sets the first list item to be merged
	 *
	 * @param listItem the first list item
	 */
	public void setFirstListItem(Node listItem) {
		firstListItem = listItem;
	}

	/**
	 * Returns the first list item to be merged
	 *
	 * @return The first list item
	 */
	public Node getFirstListItem() {
		return firstListItem;
	}

	/**
	 * Sets the second list item to be merged
	 *
	 * @param listItem the second list item
	 */
	public void setSecondListItem(Node listItem) {
		secondListItem = listItem;
	}

	/**
	 * Returns the second list item to be merged
	 *
	 * @return The second list item
	 */
	public Node getSecondListItem() {
		return secondListItem;
	}

	/**
	 * Indicates if the first list item should be preserved or the second.
	 *
	 * @param preserveFirst <code>true</code> means that the first list item
	 * will be preserved and the content of the second will be added at the
	 * end of the first, otherwise the second list item will be preserved
	 * and the content of the first list item will be added at the beginning.
	 */
	public void setPreserveFirst(boolean preserveFirst) {
		this.preserveFirst = preserveFirst;
	}

	/**
	 * Returns the flag that indicates if the first list item will be preserved
	 * or the second.
	 *
	 * @return Flag that indicates the node to be preserved
	 */
	public boolean isPreserveFirst() {
		return preserveFirst;
	}

	public void setEditorKit(XMLEditorKit kit) {
		super.setEditorKit(kit);
		if (nodeMerging != null) nodeMerging.setEditorKit(kit);
		if (listMerging != null) listMerging.setEditorKit(kit);
	}

	public boolean hasBeenPerformed() {
		return performed;
	}

	/**
	 * Runs only when the two items are similar nodes, with case ignored if isIgnoreCase() is set.
	 * Their edge lists, taken before the merge, are merged afterwards so nested lists that meet at
	 * the join become one.
	 */
	public void performEditOperation () {
		resetPerformed();
		if (firstListItem != null && secondListItem != null && isSimilarItem(firstListItem, secondListItem)) {
			ListToolkit listToolkit = getListToolkit();
			// These are taken before the merge because the merge changes the item structure.
			Node lastElement = listToolkit.getLastListElement(firstListItem, true);
			Node firstElement = listToolkit.getFirstListElement(secondListItem, true);

			ensureNodeMerging();

			nodeMerging.setFirstNode(firstListItem);
			nodeMerging.setSecondNode(secondListItem);
			nodeMerging.setPreserveFirst(preserveFirst);
			nodeMerging.setBoundaryContainerList(getBoundaryContainerList());
			nodeMerging.setIgnoreReadOnly(getIgnoreReadOnly());
			nodeMerging.performEditOperation();

			// performed reflects only the node merge; the following list merge does not affect it.
			if (nodeMerging.hasBeenPerformed()) {
				performed = true;
				if (lastElement != null && firstElement != null) {
					ensureListMerging();
					listMerging.setBoundaryContainerList(getBoundaryContainerList());
					listMerging.setFirstList(lastElement);
					listMerging.setSecondList(firstElement);
					// The list merge always keeps the first list, whatever preserveFirst says for
					// the items.
					listMerging.setPreserveFirst(true);
					listMerging.setIgnoreReadOnly(getIgnoreReadOnly());
					listMerging.performEditOperation();
				}
			}
		}
	}

	private boolean isSimilarItem(Node item1, Node item2) {
		return DOMToolkit.isSimilarNode(item1, item2, isIgnoreCase());
	}


	private final void resetPerformed() {
		performed = false;
	}

	private final void ensureNodeMerging() {
		if (nodeMerging == null) {
			// These helpers are built without a container list. Each run passes the caller's list
			// to them again.
			nodeMerging = new NodeMerging(getEditorKit());
		}
	}

	private final void ensureListMerging() {
		if (listMerging == null) {
			listMerging = new ListMerging(getEditorKit());
		}
	}

}
