package com.dallator.edf.lists;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
* An editing operation that splits a list item.
*/
public class ListItemSplitEdit extends com.dallator.edf.editop.CaretEditOperation {
  private Node newListItem;
  private Node splitListItem;
  private Node newList;
  private com.dallator.util.dom.BoundaryPoint splitPoint;
  private com.dallator.util.dom.CaretRange splitRange;
  private XMLEditorKit kit;
  private BlockToolkit blockToolkit;
  private ArrayList subEdits;
  private com.dallator.edf.block.BlockSplitter blockSplit;
  private com.dallator.edf.nodeedit.PathSearch splitEdit;
  private CellMergeOperation listStructureEdit;


  /**
  * Creates an instance.
  */
  public ListItemSplitEdit() {
    this(null);
  }


  /**
  * Creates an instance operating on the given editor kit.
  */
  public ListItemSplitEdit(XMLEditorKit kit) {
    super(kit, "List Item Split");
  }



  /**
  * Sets the editor kit to operate on.
  *
  * @param kit the edited editor kit
  */
  @Override
  public void setEditorKit(XMLEditorKit kit) {
    super.setEditorKit(kit);

    if(blockSplit != null) blockSplit.setEditorKit(kit);
    if(splitEdit != null) splitEdit.setEditorKit(kit);
    if(listStructureEdit != null) listStructureEdit.setEditorKit(kit);
  }


  /**
  * Returns the inserted empty list item node.
  *
  * @return the node containing an empty list item
  */
  public Node getNewListItem() {
    return newListItem;
  }


  /**
  * Returns the split list item node.
  *
  * @return the split list item node
  */
  public Node getSplitListItem() {
    return splitListItem;
  }


  /**
  * Returns the last modified element containing
  * the new list item.
  *
  * @return the list element for which children have been moved
  */
  public Node getNewList() {
    return newList;
  }


  /**
  * Returns a copy of the position at which this operation has split the document.
  *
  * @return the position at which the document has been split
  */
  @Override
  public com.dallator.util.dom.BoundaryPoint computeTargetPosition() {
    // A copy is returned so callers cannot change the stored split point.
    return (splitPoint != null ? new com.dallator.util.dom.BoundaryPoint(splitPoint) : null);
  }


  /**
  * Returns a copy of the range produced by splitting the block, if any.
  *
  * @return the range produced by the block split
  */
  public com.dallator.util.dom.CaretRange getSplitRange() {
    return (splitRange != null ? new com.dallator.util.dom.CaretRange(splitRange) : null);
  }


  /**
  * Performs the split operation at the current position.
  */
  @Override
  public void doEdit() {
    resetState();

    try {
      kit = getEditorKit();
      blockToolkit = kit.getBlockToolkit();

      com.dallator.util.dom.BoundaryPoint position = getPosition();
      if(position == null) return;

      com.dallator.edf.block.BlockRange block = blockToolkit.determineBlock(position);
      Node listItem = block.getListItem();
      if(listItem == null) return;

      recordUndoState();

      boolean insertNewline = getInsertNewline();

      // Where no block split is possible the caller's newline setting is kept; otherwise a newline
      // is inserted unless the split is at the block's first position.
      if(canSplit(block, position)) {
        insertNewline = !blockToolkit.isFirstPosition(block, position);

        ensureBlockSplit();
        blockSplit.setSplitBlock(block);
        blockSplit.setPosition(position);
        blockSplit.setExpandToBlock(getExpandToBlock());
        blockSplit.setInsertNewline(insertNewline);
        blockSplit.doEdit();

        position = blockSplit.computeTargetPosition();
        splitRange = blockSplit.getSelectionCopy();
      }

      // The block splitter may report no target position, and then nothing further is done.
      if(position == null) return;

      com.dallator.util.dom.CaretRange leftBlock  = kit.getBlockLevelIterator().findBlockAtPosition(position, false, false);
      com.dallator.util.dom.CaretRange rightBlock = kit.getBlockLevelIterator().findBlockAtPosition(position, true, false);

      // Both neighbouring blocks must exist; a split at the very edge of the document stops here.
      if(leftBlock == null || rightBlock == null) return;

      if(splitRange != null)  subEdits.add(splitRange);
      // The blocks on both sides are locked so they keep their positions while the path is split.
      com.dallator.util.dom.CaretRange.setLocked(leftBlock, true);
      com.dallator.util.dom.CaretRange.setLocked(rightBlock, true);

      ensureSplitEdit();
      splitEdit.setPosition(position);
      splitEdit.setContainer(listItem.getParentNode());
      splitEdit.setInsertNewline(insertNewline);
      splitEdit.setSilent(isSilent());
      splitEdit.doEdit();

      com.dallator.util.dom.CaretRange.unlock(leftBlock);
      com.dallator.util.dom.CaretRange.unlock(rightBlock);

      // Adjacent lists are merged only when the path split produced a new list.
      if(splitEdit.hasResult()) {
        splitPoint    = splitEdit.getSplitPoint();
        newListItem   = splitEdit.getNewListItem();
        splitListItem = splitEdit.getSplitListItem();
        newList       = splitEdit.getNewList();

        ensureListStructureEdit();
        listStructureEdit.setNewList(newList);
        listStructureEdit.doEdit();
      }

    } finally {
      clearState();
    }
  }


  /**
  * Determines whether the given position can safely be split
  *
  * @param block the block to be split
  * @param position a position within the block
  * @return <code>true</code> if and only if the position can be split safely
  */
  private boolean canSplit(com.dallator.edf.block.BlockRange block, com.dallator.util.dom.BoundaryPoint position) {
    // Empty blocks are never split; a split at either edge happens only when collapse-after is
    // requested.
    if(block == null || blockToolkit.isEmpty(block)) return false;

    if(blockToolkit.isFirstPosition(block, position) || blockToolkit.isLastPosition(block, position)) {
      return getCollapseAfter();
    }

    return true;
  }


  /**
  * Resets the internal state of this operation prior to performing the actual operation.
  */
  private final void resetState() {
    newListItem   = null;
    splitListItem = null;
    newList       = null;
    splitPoint    = null;
    splitRange    = null;
  }


  /**
  * Clears the internal state of this operation.
  */
  private final void clearState() {
    kit = null;
    blockToolkit = null;
    if(subEdits != null)  subEdits.clear();
  }


  /**
  * Saves the current state of this operation to the undo state.
  */
  private final void recordUndoState() {
    if(subEdits == null)  subEdits = new ArrayList();

    List items = readItems();
    if(items != null) subEdits.add(items);
  }


  /**
  * Ensures this edit has an initialized block splitting operation applied.
  */
  private final void ensureBlockSplit() {
    if(blockSplit == null) {
      blockSplit = new com.dallator.edf.block.BlockSplitter(kit);
      blockSplit.updateItems(subEdits);
    }
  }


  /**
  * Ensures this edit has an initialized path split operation applied.
  */
  private final void ensureSplitEdit() {
    if(splitEdit == null) {
      splitEdit = new com.dallator.edf.nodeedit.PathSearch(kit);
      splitEdit.updateItems(subEdits);
    }
  }


  /**
  * Ensures this edit has an initialized list structure operation applied.
  */
  private final void ensureListStructureEdit() {
    if(listStructureEdit == null) {
      listStructureEdit = new CellMergeOperation(kit);
      listStructureEdit.updateItems(subEdits);
      // Merging adjacent lists joins the new list with matching neighbours produced by the split.
      listStructureEdit.setMergeAdjacent(true);
      listStructureEdit.setSilent(true);
    }
  }

}
