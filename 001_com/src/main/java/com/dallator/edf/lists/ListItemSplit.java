package com.dallator.edf.lists;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockSplitting;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.dom.PathSplit;
import com.dallator.edf.editop.AbstractSplit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * <p>
 * This operation is used to split an existing list item if the caret position is within a block.
 * In a more general way, the block within the list item is split first, then the list item is
 * split at the lineage of blocks, for example:
 * </p>
 * <pre>
 * &lt;list&gt;
 *   &lt;li&gt;
 *     &lt;p&gt;|ABC&lt;/p&gt;
 *   &lt;/li&gt;
 * &lt;/list&gt;
 * </pre>
 * <p>
 * will be changed to:
 * </p>
 * <pre>
 * &lt;list&gt;                  THREE EDIT OPERATIONS ARE USED:
 *   &lt;li&gt;              - BlockSplitting
 *     &lt;p&gt;&lt;/p&gt;         - PathSplit
 *   &lt;/li&gt;              - ListCleanup
 *   &lt;li&gt;
 *     &lt;p&gt;ABC&lt;/p&gt;
 *   &lt;/li&gt;
 * &lt;/list&gt;
 * </pre>
 */
public class ListItemSplit extends AbstractSplit {
	private Node newListItem;
	private Node firstListItem;
	private Node secondListItem;
	private BoundaryPoint splitBoundary;
	private BoundaryContainer splitRange;
	private XMLEditorKit editKit;
	private BlockToolkit blockToolkit;
	private ArrayList boundaryContainers;

	private BlockSplitting blockSplitting;
	private PathSplit pathSplit;
	private ListCleanup listCleanup;

	
	/**
	 * Constructor for a ListItemSplit
	 */
	public ListItemSplit() {
		this(null);
	}

	/**
	 * Constructor for a ListItemSplit based on an existing <code>XMLEditorKit</code>
	 *
	 * @param kit
	 */
	public ListItemSplit(XMLEditorKit kit) {
		super(kit, "List Item Split");
	}

	public void setEditorKit(XMLEditorKit kit) {
		super.setEditorKit(kit);
		if (blockSplitting != null) blockSplitting.setEditorKit(kit);
		if (pathSplit != null) pathSplit.setEditorKit(kit);
		if (listCleanup != null) listCleanup.setEditorKit(kit);
	}

	/**
	 * Returns a new created list item containing the split after content.
	 *
	 * @return The new generated list item
	 */
	public Node getNewListItem() {
		return newListItem;
	}

	/**
	 * Returns the first list item, this is the one where the split before content is stored
	 *
	 * @return The first list item
	 */
	public Node getFirstListItem() {
		return firstListItem;
	}

	/**
	 * Returns the second list item, this is the one where the split after content is stored
	 * (this might also be the existing list item)
	 *
	 * @return The second list item
	 */
	public Node getSecondListItem() {
		return secondListItem;
	}

	/**
	 * Returns the position between first list item and the second.
	 *
	 * @return A boundary point
	 */
	public BoundaryPoint getSplitBoundary() {
		if (splitBoundary != null) {
			return new BoundaryPoint(splitBoundary);
		}
		else {
			return null;
		}
	}

	/**
	 * Returns the range that has been splitted if there was a block to split.
	 *
	 * @return A boundary container
	 */
	public BoundaryContainer getSplitRange() {
		if (splitRange != null) {
			return new BoundaryContainer(splitRange);
		}
		else {
			return null;
		}
	}

	/**
	 * Splits the block at the caret when allowed, then splits the path up to the list's parent so
	 * the list item is divided, then tidies the second item.
	 */
	public void performEditOperation() {
		resetState();
		try {
			editKit = getEditorKit();
			blockToolkit = editKit.getBlockToolkit();
			BoundaryPoint position = getPosition();
			if (position != null) {
				Block block = blockToolkit.determineBlock(position);
				Node listItem = block.getListItem();
				if (listItem != null) {
					ensureBoundaryContainers();
					// The caller's insertAfter is used only if the block is not split; otherwise
					// it is true unless the caret is at the block's first position.
					boolean insertAfter = isInsertAfter();
					if (canSplitBlock(block, position)) {
						insertAfter = !blockToolkit.isFirstPosition(block, position);
						ensureBlockSplitting();
						blockSplitting.setBlock(block);
						blockSplitting.setPosition(position);
						blockSplitting.setNormalizePosition(isNormalizePosition());
						blockSplitting.setInsertAfter(insertAfter);
						blockSplitting.performEditOperation();
						// From here the position is the boundary between the two halves of the
						// block, and the path split works from that boundary.
						position = blockSplitting.getSplitBoundary();
						splitRange = blockSplitting.getSplitRange();
					}
					if (position != null) {
						BoundaryContainer firstElement =
							editKit.getBlockLevelIterator().getElement(position, false, false);
						BoundaryContainer lastElement =
							editKit.getBlockLevelIterator().getElement(position, true, false);
						if (firstElement != null && lastElement != null) {
							if (splitRange != null) {
								boundaryContainers.add(splitRange);						
							}
							// The block-level elements on each side of the split are locked so the
							// path split cannot remove them.
							BoundaryContainer.lock(firstElement, true);
							BoundaryContainer.lock(lastElement, true);
							ensurePathSplit();
							pathSplit.setPosition(position);
							pathSplit.setAncestor(listItem.getParentNode());
							pathSplit.setInsertAfter(insertAfter);
							pathSplit.setIgnoreReadOnly(getIgnoreReadOnly());
							pathSplit.performEditOperation();
							BoundaryContainer.unlock(firstElement);
							BoundaryContainer.unlock(lastElement);
                            // If the path split did not run, all results stay null, and
                            // ListItemInsertion then does nothing.
                            if (pathSplit.hasBeenPerformed()) {
                            	splitBoundary = pathSplit.getSplitBoundary();
                                newListItem = pathSplit.getNewNode();
                                firstListItem =	pathSplit.getFirstNode();
                                secondListItem = pathSplit.getSecondNode();
                                ensureListCleanup();
                                listCleanup.setListItem(secondListItem);
                                listCleanup.performEditOperation();
                            }
						}
					}
				}
			}
		}
		finally {
			releaseState();
		}
	}

	/**
	 * Empty blocks are never split. A caret at the very start or end splits only when empty
	 * elements are allowed, since that would leave one half empty.
	 */
	private boolean canSplitBlock(Block block, BoundaryPoint position) {
		if (block != null && !blockToolkit.isEmpty(block)) {
			if (blockToolkit.isFirstPosition(block, position)
				|| blockToolkit.isLastPosition(block, position)) {
				return isAllowEmptyElements();
			}
			return true;
		}
		else {
			return false;
		}
	}

	private final void resetState() {
		newListItem = firstListItem = secondListItem = null;
		splitBoundary = null;
		splitRange = null;
	}

	private final void releaseState() {
		editKit = null;
		blockToolkit = null;
		if (boundaryContainers != null) boundaryContainers.clear();		
	}

	private final void ensureBoundaryContainers() {
		if (boundaryContainers == null) {
			boundaryContainers = new ArrayList();
		}
		List containers = getBoundaryContainerList();
		if (containers != null) {
			boundaryContainers.add(containers);
		}
	}
	
	private final void ensureBlockSplitting() {
		if (blockSplitting == null) {
			blockSplitting = new BlockSplitting(editKit);
			blockSplitting.setBoundaryContainerList(boundaryContainers);
		}
	}

	private final void ensurePathSplit() {
		if (pathSplit == null) {
			pathSplit = new PathSplit(editKit);
			pathSplit.setBoundaryContainerList(boundaryContainers);
		}
	}

	/**
	 * The cleanup runs top-down and ignores read-only markings.
	 */
	private final void ensureListCleanup() {
		if (listCleanup == null) {
			listCleanup = new ListCleanup(editKit);
			listCleanup.setBoundaryContainerList(boundaryContainers);
			listCleanup.setTopDown(true);
			listCleanup.setIgnoreReadOnly(true);
		}
	}

}
