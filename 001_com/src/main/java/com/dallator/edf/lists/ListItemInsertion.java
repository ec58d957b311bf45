/*
 * Inserts a list item node at a position. If the position is inside a list item, the node goes
 * into that list; otherwise it goes into a newly created list. In the first case a list item split
 * opens a gap at the position, a child insertion places the node there, and the neighbouring items
 * are cleaned up and their edge blocks merged. In the second case the node is appended to a new
 * list, which a ListInsertion then places. Sub-operations are created lazily, share one
 * boundaryContainers list, and receive kit changes through setEditorKit; the kit and that list are
 * released after each run.
 */
package com.dallator.edf.lists;

import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockMerging;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.NodeProvider;
import com.dallator.edf.inline.SingleNBSPCleanup;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * This operation is used to insert a list item into an existing or new list of a document.
 */
public class ListItemInsertion extends AbstractInsertion {
	private BoundaryContainer nodeRange;
	private BoundaryContainer insertionRange;
	private XMLEditorKit editKit;
	/**
	 * Shared by every sub-operation created here. It holds the caller's boundary list as one entry
	 * plus ranges added during a run, and is cleared in releaseKit so nothing carries over to the
	 * next call.
	 */
	private ArrayList boundaryContainers;

	private ListItemSplit listItemSplit;
	private ChildInsertion childInsertion;
	private SingleNBSPCleanup nbspCleanup;
	private ListCleanup listCleanup;
	private BlockMerging blockMerging;
	private ListInsertion listInsertion;


	/**
	 * Constructor for a ListItemInsertion
	 */
	public ListItemInsertion() {
		this(null);
	}

	/**
	 * Constructor for a ListItemInsertion based on an existing <code>XMLEditorKit</code>
	 *
	 * @param kit
	 */
	public ListItemInsertion(XMLEditorKit kit) {
		super(kit, "List Item Insertion");
	}

	public void setEditorKit(XMLEditorKit kit) {
		super.setEditorKit(kit);
		if (listItemSplit != null) listItemSplit.setEditorKit(kit);
		if (childInsertion != null) childInsertion.setEditorKit(kit);
		if (nbspCleanup != null) nbspCleanup.setEditorKit(kit);
		if (listCleanup != null) listCleanup.setEditorKit(kit);
		if (blockMerging != null) blockMerging.setEditorKit(kit);
		if (listInsertion != null) listInsertion.setEditorKit(kit);
	}

	/**
	 * Returns the range that has been inserted as new node(s) into the document.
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
		// Result ranges start null, so a run that inserts nothing reports null ranges.
		resetRange();
		try {
			editKit = getEditorKit();
			BoundaryPoint position = getPosition();
			Node node = getNode();
			if (position != null && node != null) {
				// The block at the position decides the path: a block inside a list item takes the
				// split path, and any other block takes the new-list path.
				Block block = editKit.getBlockToolkit().determineBlock(position);
				Node listItem = block.getListItem();
				if (listItem != null) {
					insertIntoListItem(position, listItem, node);
				}
				else {
					insertWithNewList(block, position, node);
				}
			}
		}
		finally {
			releaseKit();
		}
	}

	/**
	 * Nothing is inserted if the item has no list or the split gives no boundary or range; both
	 * result ranges then stay null.
	 */
	private void insertIntoListItem(BoundaryPoint position, Node li1, Node node) {
		ListToolkit listToolkit = editKit.getListToolkit();
		Node list = listToolkit.getListForListItem(li1);
		if (list != null) {
			// ensureBoundaryContainers must run before ensureListItemSplit, because the split
			// receives the shared list at creation.
			ensureBoundaryContainers();
			ensureListItemSplit();
			listItemSplit.setPosition(position);
			listItemSplit.performEditOperation();
			BoundaryPoint boundary = listItemSplit.getSplitBoundary();
			BoundaryContainer splitRange = listItemSplit.getSplitRange();
			if (boundary != null && splitRange != null) {
				// The split range becomes insertionRange and is added to the shared list, as
				// nodeRange is below, so later sub-operations receive both.
				insertionRange = splitRange;
				boundaryContainers.add(insertionRange);

				Node lastLi1 = listItemSplit.getFirstListItem();
				Node firstLi2 = listItemSplit.getSecondListItem();

				ensureChildInsertion();
				childInsertion.setPosition(boundary);
				childInsertion.setNode(node);
				childInsertion.performEditOperation();
				nodeRange = childInsertion.getNodeRange();
				boundaryContainers.add(nodeRange);


				// li1 is the first item after the first half, and li2 the last item before the
				// second half. The check li1 != firstLi2 skips all cleanup when nothing lies
				// between the halves.
				li1 = listToolkit.getNextListItem(lastLi1);
				Node li2 = listToolkit.getPreviousListItem(firstLi2);

				if (li1 != null && li2 != null && li1 != firstLi2) {
					// NBSP cleanup runs on a block at one end of li1 and at the other end of li2,
					// each only if such a block is found.
					Block block = findBlockForListItem(li1, false);
					if (block != null) {
						ensureNbspCleanup();
						nbspCleanup.setBlock(block);
						nbspCleanup.setApplyInlineFormats(getApplyInlineFormats());
						nbspCleanup.performEditOperation();
					}
					block = findBlockForListItem(li2, true);
					if (block != null) {
						ensureNbspCleanup();
						nbspCleanup.setBlock(block);
						nbspCleanup.setApplyInlineFormats(getApplyInlineFormats());
						nbspCleanup.performEditOperation();
					}

					// Finds the edge blocks of both halves and any inline content next to them.
					// They stay locked through the list cleanup and are unlocked just before
					// merging.
					Block block11 = listToolkit.getLastBlock(lastLi1);
					Block block12 = findInlineAfter(block11);
					Block block21 = listToolkit.getFirstBlock(firstLi2);
					Block block22 = findInlineBefore(block21);

					BoundaryContainer.lock(block11, true);
					BoundaryContainer.lock(block12, true);
					BoundaryContainer.lock(block21, true);
					BoundaryContainer.lock(block22, true);

					ensureListCleanup();
					listCleanup.setListItem(li1);
					listCleanup.performEditOperation();

					BoundaryContainer.unlock(block11);
					BoundaryContainer.unlock(block12);
					BoundaryContainer.unlock(block21);
					BoundaryContainer.unlock(block22);
					mergeBlocks(block11, block12, block21, block22);
				}
			}
		}
	}

	/**
	 * All four blocks must be non-null or nothing merges. If block12 equals block22, one inline
	 * run touches both halves, so only 11 and 12 are merged. Otherwise 11 merges with 12, then 22
	 * with 21; 21 and 22 stay locked during the first merge.
	 */
	private void mergeBlocks(Block block11, Block block12, Block block21, Block block22) {
		if (block11 != null && block12 != null && block21 != null && block22 != null) {
			ensureBlockMerging();
			blockMerging.setForwards(false);
			if (block12.equals(block22)) {
				// merge 11 and 12
				blockMerging.setFirstBlock(block11);
				blockMerging.setSecondBlock(block12);
				blockMerging.performEditOperation();
			}
			else {
				block22.lock(true);
				block21.lock(true);
				// merge 11 and 12
				blockMerging.setFirstBlock(block11);
				blockMerging.setSecondBlock(block12);
				blockMerging.performEditOperation();
				block22.unlock();
				block21.unlock();
				blockMerging.setFirstBlock(block22);
				blockMerging.setSecondBlock(block21);
				blockMerging.performEditOperation();
			}
		}
	}

	/**
	 * The node is appended before the list is inserted, so the list already carries the item when
	 * ListInsertion places it. ListInsertion's ranges then become this operation's results.
	 */
	private void insertWithNewList(Block block, BoundaryPoint position, Node node) {
		Node list = createList(block, node);
		if (list != null) {
			list.appendChild(node);
			ensureBoundaryContainers();
			ensureListInsertion();
			listInsertion.setPosition(position);
			listInsertion.setNode(list);
			listInsertion.setApplyInlineFormats(getApplyInlineFormats());
			listInsertion.performEditOperation();
			nodeRange = listInsertion.getNodeRange();
			insertionRange = listInsertion.getInsertionRange();
		}
	}

	/**
	 * A list from the node provider wins. Otherwise the ListConfig default list element is created
	 * in the block's container. With neither, this returns null and nothing is inserted.
	 */
	private Node createList(Block block, Node node) {
		NodeProvider provider = getNodeProvider();
		if (provider != null) {
			Node list = provider.createListForNode(node);
			if (list != null) {
				return list;
			}
		}
		ListConfig listConfig = editKit.getListConfig();
		if (listConfig != null) {
			return editKit.createElement(block.getBlockContainer(), listConfig.getDefaultListElement());
		}
		return null;
	}

	/**
	 * If the iterator finds no child, this returns a block at the item's maximum offset (forwards)
	 * or at offset 0. A nested list child recurses into that list's item taken with !forwards, and
	 * any other child that is not a block gives null.
	 */
	private Block findBlockForListItem(Node listItem, boolean forwards) {
		if (listItem != null) {
			BoundaryContainer container = editKit.getBlockLevelIterator().getChild(listItem, forwards);
			if (container == null) {
				if (forwards) {
					return new Block(listItem, BoundaryPoint.getMaxOffset(listItem), editKit);
				}
				else {
					return new Block(listItem, 0, editKit);
				}
			}
			if (container instanceof Block) {
				return (Block)container;
			}
			else {
				Node node = container.getSingleNodeFragmentNode();
				if (getListToolkit().isList(node)) {
					return findBlockForListItem(getListToolkit().getListItem(node, !forwards), forwards);
				}
			}
		}
		return null;
	}

	/**
	 * Returns a block at the end of the next editable element, but only if that element is inline;
	 * otherwise null.
	 */
	private Block findInlineAfter(Block block) {
		if (block != null) {
			BoundaryContainer container = editKit.getEditableElementIterator().next(
				block.getEndContainer(), block.getEndOffset(), EditableElementConfig.ALL);
			if (editKit.isInline(container)) {
				return new Block(container.getEndContainer(), container.getEndOffset(), editKit);
			}
		}
		return null;
	}

	private Block findInlineBefore(Block block) {
		if (block != null) {
			BoundaryContainer container = editKit.getEditableElementIterator().previous(
				block.getStartContainer(), block.getStartOffset(), EditableElementConfig.ALL);
			if (editKit.isInline(container)) {
				return new Block(container.getStartContainer(), container.getStartOffset(), editKit);
			}
		}
		return null;
	}



	private final void resetRange() {
		nodeRange = insertionRange = null;
	}

	/**
	 * Clears the shared list so the containers of this run are not handed to the next one.
	 */
	private final void releaseKit() {
		editKit = null;
		if (boundaryContainers != null) {
			boundaryContainers.clear();
		}
	}

	/**
	 * Adds the caller's boundary list as one entry, not its contents, each time a path starts.
	 */
	private final void ensureBoundaryContainers() {
		if (boundaryContainers == null) {
			boundaryContainers = new ArrayList();
		}
		List list = getBoundaryContainerList();
		if (list != null) {
			boundaryContainers.add(list);
		}
	}

	private final void ensureListItemSplit() {
		if (listItemSplit == null) {
			listItemSplit = new ListItemSplit(editKit);
			listItemSplit.setBoundaryContainerList(boundaryContainers);
			// Allowing empty elements lets a split at the first or last position of a block still
			// divide that block.
			listItemSplit.setAllowEmptyElements(true);
		}
	}

	private final void ensureChildInsertion() {
		if (childInsertion == null) {
			childInsertion = new ChildInsertion(editKit);
			childInsertion.setBoundaryContainerList(boundaryContainers);
		}
	}

	private final void ensureNbspCleanup() {
		if (nbspCleanup == null) {
			nbspCleanup = new SingleNBSPCleanup(editKit);
			nbspCleanup.setBoundaryContainerList(boundaryContainers);
		}
	}

	private final void ensureListCleanup() {
		if (listCleanup == null) {
			listCleanup = new ListCleanup(editKit);
			listCleanup.setBoundaryContainerList(boundaryContainers);
		}
	}

	private final void ensureBlockMerging() {
		if (blockMerging == null) {
			blockMerging = new BlockMerging(editKit);
			blockMerging.setBoundaryContainerList(boundaryContainers);
		}
	}

	private final void ensureListInsertion() {
		if (listInsertion == null) {
			listInsertion = new ListInsertion(editKit);
			listInsertion.setBoundaryContainerList(boundaryContainers);
		}
	}

}
