package com.dallator.edf.editop;

import com.dallator.editor.ResizeFlags;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockMerger;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.changes.ChangeApplier;
import com.dallator.edf.changes.ChangeInsertion;
import com.dallator.edf.changes.ChangeOptions;
import com.dallator.edf.changes.ChangeToolkit;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.inline.InlineDeletion;
import com.dallator.edf.inline.InlineSpaceTrimmer;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodeRangeSource;
import com.dallator.xml.core.view.changes.ChangeCollector;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * Deletes the selected range or ranges.
 */
public class DeletionOperation extends SelectionEditOp {
  private boolean adjustWordSeparators;
  private boolean skipListItems;
  private int tableDeletionMode = 3;
  // result after deletion
  private BoundaryPoint rangeStart;
  private BoundaryPoint rangeEnd;
  // temporary fields, set per deletion call
  private XMLEditorKit currentKit;
  private BlockToolkit blockToolkit;
  private List readOnlyComments;
  private ArrayList affectedNodes;
  // tools
  private InlineDeletion inlineDeleter;
  private ElementRangeDeletion listDeleter;
  private BlockMerger blockDeleter;
  private ChangeInsertion changeRecorder;
  private ChangeApplier changeApplier;
  private InlineSpaceTrimmer inlineAdjuster;
  private boolean skipReadOnlyComments = false;

  public DeletionOperation() {
    this(null);
  }

  public DeletionOperation(XMLEditorKit editorKit) {
    super(editorKit, "Deletion");
  }

  /**
   * Sets whether or not duplicated word separators around the deleted range are removed.
   *
   * @param adjustWordSeparators true if word separator should be removed, false otherwise
   */
  public void setAdjustWordSeparators(boolean adjustWordSeparators) {
    this.adjustWordSeparators = adjustWordSeparators;
  }

  public boolean getAdjustWordSeparators() {
    return adjustWordSeparators;
  }

  /**
   * Sets whether list items should be skipped when deleting inside a list.
   *
   * @param skipListItems whether list items should be preserved
   */
  public void setSkipListItems(boolean skipListItems) {
    this.skipListItems = skipListItems;
  }

  public boolean getSkipListItems() {
    return skipListItems;
  }

  /**
   * Sets whether only cell or row contents should be deleted in tables.
   *
   * @param tableDeletionMode the mode to use to delete cells or rows
   *
   * @see TableToolkit
   */
  public void setTableDeletionMode(int tableDeletionMode) {
    this.tableDeletionMode = tableDeletionMode;
  }

  public int getTableDeletionMode() {
    return tableDeletionMode;
  }

  public void setSkipReadOnlyComments(boolean skipReadOnlyComments) {
    this.skipReadOnlyComments = skipReadOnlyComments;
  }

  public boolean getSkipReadOnlyComments() {
    return skipReadOnlyComments;
  }

  @Override
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (inlineDeleter != null) {
      inlineDeleter.setEditorKit(editorKit);
    }
    if (listDeleter != null) {
      listDeleter.setEditorKit(editorKit);
    }
    if (blockDeleter != null) {
      blockDeleter.setEditorKit(editorKit);
    }
    if (changeRecorder != null) {
      changeRecorder.setEditorKit(editorKit);
    }
    if (changeApplier != null) {
      changeApplier.setEditorKit(editorKit);
    }
    if (inlineAdjuster != null) {
      inlineAdjuster.setEditorKit(editorKit);
    }
  }

  /**
   * Returns the left bound of the range that was deleted.
   *
   * @return the first changed position
   */
  @Override
  public BoundaryPoint getFirstPosition() {
    return rangeStart;
  }

  /**
   * Returns the right bounds of the range that was deleted.
   *
   * @return the last changed position
   */
  @Override
  public BoundaryPoint getLastPosition() {
    return rangeEnd;
  }

  // -- implementation --

  @Override
  public void doEdit() {
    // Clears the result bounds before anything else, so a run that returns early (no kit or no
    // block toolkit) reports null positions and not the ones from the previous run.
    resetBounds();
    // The finally block drops the per-call kit and toolkit and empties the shared lists, so no
    // state leaks into the next doEdit, even when a step throws.
    try {
      // init edit operation status
      currentKit = getEditorKit();
      blockToolkit = getBlockToolkit();
      // no content
      if (currentKit == null || blockToolkit == null) {
        return;
      }
      Range selection = getSelectedRange();
      if (selection != null) {
        NodeRangeSource source = new NodeRangeSource(selection);
        // check optimization for block aligned ranges
        boolean blockOnly = isBlockOnlySelection(source);
        // check comments
        if (!getSkipReadOnlyComments()) {
          // The list is passed back in so its instance gets reused; releaseState only clears it
          // and never replaces it, so the same list object survives across calls.
          readOnlyComments = (List) currentKit.getCommentToolkit().collectReadOnlyCommentNodes(source, readOnlyComments, true);
        }
        // check if whole table selected
        int tableMode = resolveTableMode(source);
        // delete selected range
        deleteRange(selection, tableMode, blockOnly);
      } else {
        Range[] ranges = getSelectedRanges();
        if (ranges != null) {
          NodeRangeSource source = new NodeRangeSource(ranges);
          // check optimization for block aligned ranges
          boolean blockOnly = isBlockOnlySelection(source);
          // check comments
          if (!getSkipReadOnlyComments()) {
            readOnlyComments = (List) currentKit.getCommentToolkit().collectReadOnlyCommentNodes(source, readOnlyComments, true);
          }
          // check if whole table selected
          int tableMode = resolveTableMode(source);
          // delete selected ranges backward
          for (int i = ranges.length - 1; i >= 0; i--) {
            Range range = ranges[i];
            deleteRange(range, tableMode, blockOnly);
          }
        }
      }
    } finally {
      releaseState();
    }
  }

  /**
   * Deletes given range
   */
  private void deleteRange(Range selection, int tableDeletionMode, boolean blockOnly) {
    if (selection != null) {
      // A collapsed range removes nothing, but it still widens the reported bounds so that the
      // caret position is kept.
      if (selection.getCollapsed()) {
        // nothing to do
        updateRangeStart(BoundaryPoint.fromRange(selection, true));
        updateRangeEnd(BoundaryPoint.fromRange(selection, false));
      } else {
        // init affected nodes
        initAffectedNodes();
        // The range is registered as affected so that the tools which share this list can keep its
        // boundaries up to date while nodes are removed around it.
        affectedNodes.add(selection);
        // split range into pieces
        RangeSpan rangeSpan = new RangeSpan(currentKit, selection);
        // remove duplicated word separator (leading and trailing)
        adjustWordBoundaries(rangeSpan, selection);
        // check if range can be removed with simple change recording
        ChangeOptions recorder = getRecorder();
        // The fast path applies only when content change recording is on, the selection is not
        // block aligned, and no comment body sits at either end. Any other case goes through the
        // structural path below.
        if (recorder != null && recorder.getContentChangesEnabled() && !blockOnly && !hasCommentAtBoundary(selection)) {
          // record changes
          ensureChangeRecorder();
          changeRecorder.setRange(new CaretRange(selection));
          changeRecorder.setChangeOptions(recorder);
          // update silence state!
          changeRecorder.setSilent(isSilent());
          changeRecorder.doEdit();
          updateRangeStart(BoundaryPoint.fromRange(selection, true));
          updateRangeEnd(BoundaryPoint.fromRange(selection, false));
          // no more to do for a range
          return;
        } else {
          // Order matters here: changes are collected from the untouched range first, then inline
          // content goes at both ends, then list items, then the blocks are merged, and only then
          // are the collected changes applied.
          rangeSpan.prepare();
          // collect start and end block
          BlockRange startBlock = rangeSpan.getStartBlock(true);
          BlockRange endBlock = rangeSpan.getEndBlock(false);
          // collect changes with clones of blocks
          ArrayList changedBlocks = collectChanges(selection);
          // delete upper inline nodes
          deleteInlineNodes(startBlock, rangeSpan.getStartFragment(true));
          // delete lower inline nodes (might be the same as start)
          deleteInlineNodes(endBlock, rangeSpan.getEndFragment(false));
          // delete selected list items if full selection
          deleteListItems(rangeSpan.getStartElement(true), rangeSpan.getEndElement(true), tableDeletionMode);
          // merge both blocks
          BoundaryPoint blockMergePoint = deleteBlockRange(selection, startBlock, endBlock);
          // normalize selection state if block deletion was performed
          if (blockMergePoint != null) {
            updateRangeStart(blockMergePoint);
            updateRangeEnd(new BoundaryPoint(blockMergePoint));
          } else {
            // With no merge, the start is looked up backward from the selection start and the end
            // forward from the selection end, because atEnd=false selects the start side.
            updateRangeStart(getBoundaryPoint(selection, false));
            updateRangeEnd(getBoundaryPoint(selection, true));
          }
          // apply changes to affected blocks
          applyChanges(changedBlocks);
        }
      }
    }
  }

  /**
   * If custom word separator handling is set, duplicated word separators are removed.
   */
  private void adjustWordBoundaries(RangeSpan rangeSpan, Range range) {
    if (adjustWordSeparators && currentKit.getInlineToolkit().getAdjustWordSeparators()) {
      // The span type decides which fragment gets trimmed. Type 1 trims around the start fragment;
      // types 3, 6 and 7 trim around the end fragment and only move the range end.
      switch (rangeSpan.getType()) {
        case 1:
          // delete word separators around inline
          ensureInlineAdjuster();
          inlineAdjuster.trimSpacesAroundRange(rangeSpan.getStartBlock(true), range);
          // modify range offsets
          rangeSpan.getStartFragment(true).applyTo(range);
          break;
        case 3:
        case 6:
        case 7:
          // delete word separators at second fragment
          CaretRange secondFragment = rangeSpan.getEndFragment(true);
          // delete word separators around second fragment
          ensureInlineAdjuster();
          inlineAdjuster.trimSpacesAroundRange(rangeSpan.getEndBlock(true), secondFragment);
          // modify range offsets
          range.setEnd(secondFragment.getEndContainer(), secondFragment.getEndOffset());
          break;
      }
    }
  }

  private void deleteInlineNodes(BlockRange block, Range ranges) {
    if (block != null && ranges != null) {
      ensureInlineDeleter();
      inlineDeleter.setBlock(block);
      inlineDeleter.setRange(ranges);
      inlineDeleter.setRanges(readOnlyComments);
      inlineDeleter.setRetainSelection(isRetainSelection());
      // update silence state!
      inlineDeleter.setSilent(isSilent());
      inlineDeleter.doEdit();
      // Merges neighbouring text left over in the block, so later steps see a normalized block.
      CaretRange.normalize(block, true);
    }
  }

  private void deleteListItems(CaretRange startList, CaretRange endList, int mode) {
    if (startList != null && endList != null) {
      ensureListDeleter();
      listDeleter.setStartRange(startList);
      listDeleter.setEndRange(endList);
      listDeleter.setSilent(isSilent());
      listDeleter.setOptions(mode);
      listDeleter.setNodes(readOnlyComments);
      listDeleter.doEdit();
    }
  }

  private BoundaryPoint deleteBlockRange(Range range, BlockRange startBlock, BlockRange endBlock) {
    if (startBlock != null && endBlock != null) {
      ensureBlockDeleter();
      blockDeleter.setFirstBlock(startBlock);
      blockDeleter.setSecondBlock(endBlock);
      // The merge is reversed only when the start block is a deletable single-nbsp element.
      blockDeleter.setReverse(isDeletableElement(startBlock));
      // update silence state!
      blockDeleter.setSilent(isSilent());
      blockDeleter.doEdit();
      return blockDeleter.getMergePoint();
    }
    return null;
  }

  private ArrayList collectChanges(Range range) {
    ChangeToolkit changeToolkit = currentKit.getChangeToolkit();
    ChangeCollector changeCollector = changeToolkit.getChangeCollector();
    // When there is no change collector, null is passed on to applyChanges.
    if (changeCollector == null || range == null) {
      return null;
    }
    return (ArrayList) changeCollector.collect(changeToolkit.getNormalizedRange(range));
  }

  private void applyChanges(List changedBlocks) {
    ensureChangeApplier();
    changeApplier.setChanges(changedBlocks);
    changeApplier.doEdit();
  }

  /**
   * Checks if range is block aligned, so that inline deletion can be skipped.
   *
   * @return true if range is aligned to block boundaries.
   */
  private boolean isBlockOnlySelection(NodeRangeSource nodeRanges) {
    // A selection counts as block only when every range has span type 1 and passes
    // isDeletableBlock. One range of any other type is enough to make the answer false.
    if (nodeRanges == null || nodeRanges.isEmpty()) {
      return false;
    }

    int count = nodeRanges.getRangeCount();
    if (count > 0) {
      for (int i = 0; i < count; i++) {
        RangeSpan rangeSpan = new RangeSpan(currentKit, nodeRanges.getRange(i));
        switch (rangeSpan.getType()) {
          case 1:
            if (isDeletableBlock(rangeSpan)) {
              break;
            }
            return false;
          default:
            return false;
        }
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks if block can be identified as a block selection.
   *
   * @param rangeSpan the range to check
   *
   * @return true if block selection
   */
  private boolean isDeletableBlock(RangeSpan rangeSpan) {
    BlockRange startBlock = rangeSpan.getStartBlock(true);
    if (startBlock != null) {
      BlockRange endBlock = rangeSpan.getEndBlock(true);
      if (endBlock != null) {
        // When start and end resolve to the same block, only one containment check is made.
        // Otherwise both end blocks must pass.
        if (startBlock.isSameRange((Range) endBlock)) {
          return containsComments(startBlock, rangeSpan.getStartFragment(true));
        } else {
          // block range check
          return containsComments(startBlock, rangeSpan.getStartFragment(true)) && containsComments(endBlock, rangeSpan.getEndFragment(true));
        }
      }
    }
    return false;
  }

  /**
   * Checks if range contains comments within the given block.
   *
   * @param block   to be checked
   * @param between range within that block
   *
   * @return true if block contains comments within range
   */
  private boolean containsComments(BlockRange block, Range between) {
    return currentKit.getCommentToolkit().containsCommentNodes(block, between, true);
  }

  private boolean hasCommentAtBoundary(Range range) {
    CommentToolkit commentToolkit = currentKit.getCommentToolkit();
    return commentToolkit.getCommentBodyAt(BoundaryPoint.fromRange(range, true)) != null || commentToolkit.getCommentBodyAt(BoundaryPoint.fromRange(range, false)) != null;
  }

  /**
   * Checks if full table selection is made. If the table mode is 3 and all rows of one table are selected, mode 2 is used.
   *
   * @param nodeRanges the selection state
   *
   * @return table deletion mode to use
   */
  private int resolveTableMode(NodeRangeSource nodeRanges) {
    // Only mode 3 is ever promoted. When every row of one table is fully covered, mode 2 is used;
    // every other mode passes through unchanged.
    if (tableDeletionMode == 3) {
      return isFullTableSelection(nodeRanges) ? 2 : tableDeletionMode;
    } else {
      return tableDeletionMode;
    }
  }

  /**
   * Checks if the complete selection fully encloses all rows of a table.
   *
   * @param nodeRanges the selection
   *
   * @return true if full table is selected
   */
  private boolean isFullTableSelection(NodeRangeSource nodeRanges) {
    if (nodeRanges == null || nodeRanges.isEmpty()) {
      return false;
    }

    Range firstRange = nodeRanges.getFirstRange();
    Range lastRange = nodeRanges.getLastRange();
    if (firstRange == null || lastRange == null) {
      return false;
    }

    TableToolkit tableToolkit = currentKit.getTableToolkit();
    Node table = tableToolkit.getTableForTableItem(firstRange.getStartContainer());
    Node lastTable = tableToolkit.getTableForTableItem(lastRange.getEndContainer());
    // The first range's start and the last range's end must lie in the same table. A table with no
    // rows never counts as fully selected.
    if (table == null || table != lastTable) {
      return false;
    } else {
      Node row = tableToolkit.getFirstRow(table);
      if (row == null) {
        return false;
      }

      for (; row != null; row = tableToolkit.getNextRow(row)) {
        if (!isRowFullySelected(row, nodeRanges, tableToolkit)) {
          return false;
        }
      }
      return true;
    }
  }

  /**
   * Checks if the selection spans the row from its first cell to its last cell.
   */
  private boolean isRowFullySelected(Node row, NodeRangeSource nodeRanges, TableToolkit tableToolkit) {
    if (row == null) {
      return false;
    }

    Node firstCell = tableToolkit.getFirstCell(row);
    if (firstCell == null) {
      return false;
    }
    Node lastCell = tableToolkit.getLastCell(row);
    if (lastCell == null) {
      return false;
    }

    // The span runs from the position just before the first cell to the position just after the
    // last cell in their parent. Example: cells at indices 0 and 3 give a span from 0 to 4.
    return nodeRanges.containsSpan(firstCell.getParentNode(), DomUtil.indexInParent(firstCell), lastCell.getParentNode(), DomUtil.indexInParent(lastCell) + 1);
  }

  /**
   * Checks if range matches a single block, so it can be removed.
   *
   * @param element the element to check
   *
   * @return true if single nbsp, list item check if configured, and no no-deletion flag set
   */
  private boolean isDeletableElement(BlockRange element) {
    if (element != null && element.isSingleNBSP()) {
      // A single-nbsp block is kept when it is a list or generated item and skipListItems is set.
      // Otherwise it is kept only when the "false" or "no-deletion" flag marks it as restricted.
      if (skipListItems && isListOrGeneratedItem(element)) {
        return false;
      } else {
        return !currentKit.isRestrictedElement(element, false, CssFlagMatcher.FALSE_OR_NO_DELETION);
      }
    } else {
      return false;
    }
  }

  /**
   * Checks if given is a list item only.
   *
   * @param block block to be examined
   *
   * @return true if block is built from a list item
   */
  private boolean isListOrGeneratedItem(BlockRange block) {
    if (block != null) {
      ListToolkit listToolkit = currentKit.getListToolkit();
      return listToolkit != null && listToolkit.isListItem(block.getBlockNode()) ||
          (!block.isElementBoundary() && currentKit.isGeneratedContentBefore(block.getSingleElement()));
    } else {
      return false;
    }
  }

  /**
   * Updates the left-most point of a range.
   */
  private void updateRangeStart(BoundaryPoint startPoint) {
    if (startPoint != null) {
      if (rangeStart == null) {
        rangeStart = startPoint;
        if (affectedNodes != null) {
          affectedNodes.add(rangeStart);
        }
      } else if (rangeStart.compareTo(startPoint) > 0) {
        GeneralUtils.removeByIdentity(affectedNodes, rangeStart);
        rangeStart = startPoint;
        if (affectedNodes != null) {
          affectedNodes.add(rangeStart);
        }
      }
    }
  }

  /**
   * Updates the right-most point of a range.
   */
  private void updateRangeEnd(BoundaryPoint endPoint) {
    if (endPoint != null) {
      if (rangeEnd == null) {
        rangeEnd = endPoint;
        if (affectedNodes != null) {
          affectedNodes.add(rangeEnd);
        }
      } else if (endPoint.compareTo(rangeEnd) > 0) {
        GeneralUtils.removeByIdentity(affectedNodes, rangeEnd);
        rangeEnd = endPoint;
        if (affectedNodes != null) {
          affectedNodes.add(rangeEnd);
        }
      }
    }
  }

  /**
   * Computes a suggestion boundary point at the given end of the range, either forwards or backwards.
   */
  private BoundaryPoint getBoundaryPoint(Range selection, boolean atEnd) {
    if (selection.getCollapsed()) {
      // nothing to do
      return BoundaryPoint.fromRange(selection, !atEnd);
    } else {
      BoundaryPoint startPosition = BoundaryPoint.fromRange(selection, !atEnd);
      // Search order: the enclosing block in the given direction, then the block in the opposite
      // direction, then the nearest editable element in the preferred direction, then in the other
      // one. If all of these fail, the raw selection boundary is used.
      CaretRange startBlock = currentKit.getBlockLevelIterator().findBlock(startPosition, atEnd, false);
      if (startBlock instanceof BlockRange) {
        CaretRange boundaryRange = ((BlockRange) startBlock).getRangeFrom(startPosition, !atEnd);
        if (boundaryRange != null) {
          return boundaryRange.getBoundary(!atEnd);
        } else {
          return startPosition;
        }
      } else if (startBlock != null) {
        BoundaryPoint emptyBlockPosition = getEmptyBlockPoint(startBlock, atEnd);
        if (emptyBlockPosition != null) {
          return emptyBlockPosition;
        }
      }
      CaretRange endBlock = currentKit.getBlockLevelIterator().findBlock(startPosition, !atEnd, false);
      if (endBlock instanceof BlockRange) {
        CaretRange boundaryRange = ((BlockRange) endBlock).getRangeFrom(startPosition, atEnd);
        if (boundaryRange != null) {
          return boundaryRange.getBoundary(atEnd);
        } else {
          return startPosition;
        }
      } else if (endBlock != null) {
        BoundaryPoint emptyBlockPosition = getEmptyBlockPoint(endBlock, !atEnd);
        if (emptyBlockPosition != null) {
          return emptyBlockPosition;
        }
      }
      if (atEnd) {
        CaretRange startItemBound = currentKit.getEditableElementIterator().findNext(selection.getEndContainer(), selection.getEndOffset(), ResizeFlags.STANDARD);
        if (startItemBound != null) {
          return startItemBound.getStartPoint();
        } else {
          CaretRange endItemBound = currentKit.getEditableElementIterator().findPrevious(selection.getEndContainer(), selection.getEndOffset(), ResizeFlags.STANDARD);
          if (endItemBound != null) {
            return endItemBound.getEndPoint();
          }
        }
      } else {
        CaretRange endItemBound = currentKit.getEditableElementIterator().findPrevious(selection.getStartContainer(), selection.getStartOffset(), ResizeFlags.STANDARD);
        if (endItemBound != null) {
          return endItemBound.getEndPoint();
        } else {
          CaretRange startItemBound = currentKit.getEditableElementIterator().findNext(selection.getStartContainer(), selection.getStartOffset(), ResizeFlags.STANDARD);
          if (startItemBound != null) {
            return startItemBound.getStartPoint();
          }
        }
      }
      return startPosition;
    }
  }

  private BoundaryPoint getEmptyBlockPoint(CaretRange emptyBlock, boolean atEnd) {
    if (currentKit.isEmptyBlockElement(emptyBlock)) {
      return emptyBlock.getBoundary(!atEnd);
    } else {
      return null;
    }
  }

  private void resetBounds() {
    rangeStart = null;
    rangeEnd = null;
  }

  private void releaseState() {
    currentKit = null;
    blockToolkit = null;
    if (readOnlyComments != null) {
      readOnlyComments.clear();
    }
    if (affectedNodes != null) {
      affectedNodes.clear();
    }
  }

  /**
   * Sets up the list of affected nodes.
   */
  private void initAffectedNodes() {
    // The list is reused, not replaced, because tools created earlier keep a reference to this
    // same instance.
    if (affectedNodes == null) {
      affectedNodes = new ArrayList();
    } else {
      affectedNodes.clear();
    }
    List items = getItems();
    if (items != null) {
      affectedNodes.add(items);
    }
    if (rangeStart != null) {
      affectedNodes.add(rangeStart);
    }
    if (rangeEnd != null) {
      affectedNodes.add(rangeEnd);
    }
  }

  private void ensureInlineDeleter() {
    if (inlineDeleter == null) {
      inlineDeleter = new InlineDeletion(currentKit);
      // Each tool is built once, bound to the kit that is current at that moment and to the shared
      // affected list. After that, kit changes reach it only through setEditorKit.
      inlineDeleter.setAffectedNodes(affectedNodes);
      inlineDeleter.setMode(2);
    }
  }

  private void ensureListDeleter() {
    if (listDeleter == null) {
      listDeleter = new ElementRangeDeletion(currentKit);
      listDeleter.setAffectedNodes(affectedNodes);
    }
  }

  private void ensureBlockDeleter() {
    if (blockDeleter == null) {
      blockDeleter = new BlockMerger(currentKit);
      blockDeleter.setAffectedNodes(affectedNodes);
    }
  }

  private void ensureChangeRecorder() {
    if (changeRecorder == null) {
      changeRecorder = new ChangeInsertion(currentKit);
      changeRecorder.setAffectedNodes(affectedNodes);
      // The change type string labels every deletion that this recorder records.
      changeRecorder.setChangeType("ro-edf-deletion");
    }
  }

  private void ensureChangeApplier() {
    if (changeApplier == null) {
      changeApplier = new ChangeApplier(currentKit);
      changeApplier.setAffectedNodes(affectedNodes);
    }
  }

  private void ensureInlineAdjuster() {
    if (inlineAdjuster == null) {
      inlineAdjuster = new InlineSpaceTrimmer(currentKit);
    }
  }
}
