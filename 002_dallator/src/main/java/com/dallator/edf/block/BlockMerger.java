package com.dallator.edf.block;

import com.dallator.editor.XMLEditorKit;
import com.dallator.editor.ResizeFlags;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.SelectionTarget;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.nodeedit.RangeExtraction;
import com.dallator.edf.nodeedit.NodeCutting;
import com.dallator.edf.inline.SingleNbspCleanup;
import com.dallator.editor.IterationMode;
import com.dallator.util.dom.DomUtil;
import com.dallator.edf.nodeedit.ContentOperation;
import com.dallator.edf.nodeedit.ChildInsertion;
import com.dallator.edf.inline.InlineInsertion;
import com.dallator.edf.lists.ListOperation;
import com.dallator.edf.lists.ListRootCleanup;
import com.dallator.editor.BlockRangeFinder;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 *  Merges two adjacent blocks by moving the content of the source block into the target block.
 *
 *      BlockMerger editOp = new BlockMerger();
 *      editOp.setFirstBlock(firstBlock);
 *      editOp.setSecondBlock(secondBlock);
 *      editOp.doEdit();                       // perform join
 */
public class BlockMerger
  extends EditOperation {
//---Member Variables-------------------------------------------------------------------------------

  private BlockRange firstBlock;

  private BlockRange secondBlock;

  private boolean reverse;

  private BoundaryPoint resultRange;

  private BlockRange targetBlock;

  private BlockRange sourceBlock;

  private XMLEditorKit editorKit3;

  private ContentOperation insertOp;

  private RangeExtraction moveOp;

  private ChildInsertion replaceOp;

  private SingleNbspCleanup removeOp;

  private InlineInsertion inlineOp;

  private NodeCutting formatOp;

  private ListOperation listOp;

  private ListRootCleanup listFixOp;

  private BlockFormatAction paragraphOp;

  private RangeTracker rangeTracker;

  ArrayList/*<Object>*/ undoList;

//---Constructors-----------------------------------------------------------------------------------

  public BlockMerger() {
    this(null);
  } /* BlockMerger() */

  public BlockMerger(XMLEditorKit kit) {
    super(kit, "Block Merging");
  } /* BlockMerger() */

//---Methods----------------------------------------------------------------------------------------

  /**
   * Sets the first block used for merging. If a <code>null</code> value is specified, merging will
   * not be performed.
   *
   * @param  block the first <code>BlockRange</code> or <code>null</code>
   *
   * @see    #doEdit()
   * @see    #setSecondBlock(BlockRange)
   */
  public void setFirstBlock(BlockRange block) {
    firstBlock = block;
  } /* setFirstBlock() */

  /**
   * Returns the first block used for merging.
   *
   * @return  the <code>BlockRange</code> set with <code>setFirstBlock(BlockRange)</code>
   *
   * @see     #doEdit()
   * @see     #setFirstBlock(BlockRange)
   */
  public BlockRange getFirstBlock() {
    return firstBlock;
  } /* getFirstBlock() */

  /**
   * Sets the second block used for merging. If a <code>null</code> value is specified, merging will
   * not be performed.
   *
   * @param  block the second <code>BlockRange</code> or <code>null</code>
   *
   * @see    #doEdit()
   * @see    #setFirstBlock(BlockRange)
   */
  public void setSecondBlock(BlockRange block) {
    secondBlock = block;
  } /* setSecondBlock() */

  /**
   * Returns the second block used for merging.
   *
   * @return  the <code>BlockRange</code> set with <code>setSecondBlock(BlockRange)</code>
   *
   * @see     #doEdit()
   * @see     #setSecondBlock(BlockRange)
   */
  public BlockRange getSecondBlock() {
    return secondBlock;
  } /* getSecondBlock() */

  /**
   * Sets whether the second block is to be used as the target of the merge when both blocks
   * qualify.
   *
   * @param  flag <code>true</code> if blocks are to be merged in reverse order (default <code>false</code>)
   */
  public void setReverse(boolean flag) {
    reverse = flag;
  } /* setReverse() */

  public boolean isReverse() {
    return reverse;
  } /* isReverse() */

  @Override
  public void setEditorKit(XMLEditorKit kit) {
    super.setEditorKit(kit);

    if (insertOp != null) {
      insertOp.setEditorKit(kit);
    }

    if (moveOp != null) {
      moveOp.setEditorKit(kit);
    }

    if (replaceOp != null) {
      replaceOp.setEditorKit(kit);
    }

    if (removeOp != null) {
      removeOp.setEditorKit(kit);
    }

    if (inlineOp != null) {
      inlineOp.setEditorKit(kit);
    }

    if (formatOp != null) {
      formatOp.setEditorKit(kit);
    }

    if (listOp != null) {
      listOp.setEditorKit(kit);
    }

    if (listFixOp != null) {
      listFixOp.setEditorKit(kit);
    }

    if (paragraphOp != null) {
      paragraphOp.setEditorKit(kit);
    }
  } /* setEditorKit() */

  /**
   * Returns a copy of the position after the merge. If no block was merged, the result is
   * <code>null</code>.
   *
   * @return  a copy of the position after the edit operation or <code>null</code>
   */
  public BoundaryPoint getResultPoint() {
    return resultRange != null ? new BoundaryPoint(resultRange) : null;
  } /* getResultPoint() */

  /**
   * Returns a copy of the block that received the merged content, or <code>null</code> if no block
   * was merged.
   *
   * @return  a copy of the target block or <code>null</code>
   *
   * @see     #setReverse(boolean)
   */
  public BlockRange getTargetBlock() {
    return targetBlock != null
        ? new BlockRange(targetBlock, targetBlock.getEditorKit()) : null;
  } /* getTargetBlock() */

  @Override
  public void doEdit() {
    resetState();

    try {
      editorKit3 = getEditorKit();

      // Merging needs both blocks and requires the second block to contain the next editable
      // position after the end of the first; otherwise nothing changes and every result stays
      // null.
      if ((firstBlock != null) && (secondBlock != null) && isMergeable(firstBlock, secondBlock)) {
        BlockRangeFinder blockLevelIterator = editorKit3.getBlockLevelIterator();
        boolean firstSingle = firstBlock.isSingleNBSP2();
        Node firstAncestor = blockLevelIterator.findAncestorMatching(firstBlock,
            IterationMode.FRAME_OPTIONS);
        boolean secondSingle = secondBlock.isSingleNBSP2();
        Node secondAncestor = blockLevelIterator.findAncestorMatching(secondBlock,
            IterationMode.FRAME_OPTIONS);

        // Each block is paired with its nearest ancestor matching FRAME_OPTIONS. When the two
        // ancestors differ, only a block holding a single non-breaking space may give up its
        // content to the other side.
        if ((firstAncestor != null) && (secondAncestor == null)) {
          // The first block is inside a frame and the second is not. The merge into the first
          // block happens only for a forward merge where the second block is a single non-breaking
          // space.
          if (secondSingle && !reverse) {
            applyMerge(reverse);
          }
        } else if ((firstAncestor == null) && (secondAncestor != null)) {
          // The first block holds only a single non-breaking space, so it is absorbed into the
          // second block whatever the reverse flag says.
          if (firstSingle) {
            applyMerge(true);
          }
        } else if (firstAncestor != secondAncestor) {
          // When the two ancestors are nested, the inner side may be absorbed only if its block is
          // a single non-breaking space. Unrelated ancestors never merge.
          if (DomUtil.isAncestorOf(firstAncestor, secondAncestor)) {
            if (secondSingle && !reverse) {
              applyMerge(reverse);
            }
          } else if (DomUtil.isAncestorOf(secondAncestor, firstAncestor)) {
            if (firstSingle) {
              applyMerge(true);
            }
          }
        } else {
          // Both blocks share the same ancestor, or neither has one, so the reverse flag alone
          // picks the target.
          applyMerge(reverse);
        }
      }
    } finally {
      // Runs even if a sub-operation throws. It drops the kit reference and the collected undo
      // items, so state does not leak between calls.
      cleanup();
    }
  } /* doEdit() */

  /**
   * Merges the blocks unless restrictions forbid it.
   *
   * @param  secondIsTarget <code>true</code> if the second block receives the content of the first
   */
  private void applyMerge(boolean secondIsTarget) {
    // Decides which block keeps its element and which block is emptied.
    if (secondIsTarget) {
      targetBlock = secondBlock;
      sourceBlock = firstBlock;
    } else {
      targetBlock = firstBlock;
      sourceBlock = secondBlock;
    }

    // The initial result position follows the reverse flag, not the secondIsTarget argument.
    // mergeInlineContent later replaces it with the real insertion point.
    if (reverse) {
      resultRange = secondBlock.getEndPoint();
    } else {
      resultRange = firstBlock.getStartPoint();
    }

    // Silent operations skip all restriction checks.
    boolean targetRestricted = !isSilent()
      && editorKit3.isRestrictedElement(targetBlock, true, CssFlagMatcher.MODIFY);
    boolean sourceRestricted = !isSilent()
      && editorKit3.isRestrictedElement(sourceBlock, false, CssFlagMatcher.DELETE);

    // A restricted target is still allowed to absorb a source that holds only a single
    // non-breaking space, because no real content changes hands.
    if (!targetRestricted && !sourceRestricted
        || targetRestricted && !sourceRestricted && sourceBlock.isSingleNBSP2()) {
      // The order of these steps matters. Paragraph formatting happens first, then the range
      // tracker is set up, then the content moves, then lists are fixed, and the empty-block
      // format comes last.
      initUndoList();
      // The result position goes into the tracked items so the sub-operations below keep it valid
      // while they change the document.
      undoList.add(resultRange);
      mergeParagraphs(secondIsTarget);
      updateRange(secondIsTarget);
      mergeInlineContent(secondIsTarget);
      mergeLists(secondIsTarget);
      fixEmptyBlock(secondIsTarget);
    }
  } /* applyMerge() */

  private void mergeParagraphs(boolean reverse) {
    // The default paragraph format is applied only when the target is bounded by its own element
    // and a neighbour in the merge direction is one as well.
    if (!targetBlock.isElementBoundary() || !hasContentNeighbor(sourceBlock, reverse)) {
      return;
    }

    // Suspending the source keeps its range from being updated by the formatting of the target.
    sourceBlock.setSuspended(true);

    ensureParagraphOp();
    paragraphOp.setBlock(targetBlock);
    paragraphOp.setFormat(getBlockToolkit3().getDefaultParagraphFormat());
    paragraphOp.doEdit();

    sourceBlock.resume();
  } /* mergeParagraphs() */

  private void updateRange(boolean reverse) {
    ensureRangeTracker();

    // Marks the gap between the two blocks. On a reverse merge that is start to start; otherwise
    // it is end to end. Tracked positions inside that gap then collapse onto one side of it.
    if (reverse) {
      rangeTracker.markStart(firstBlock.getStartContainer(), firstBlock.getStartOffset());
      rangeTracker.markEnd(secondBlock.getStartContainer(), secondBlock.getStartOffset());
    } else {
      rangeTracker.markStart(firstBlock.getEndContainer(), firstBlock.getEndOffset());
      rangeTracker.markEnd(secondBlock.getEndContainer(), secondBlock.getEndOffset());
    }

    rangeTracker.setCollapseToEnd(reverse);
    rangeTracker.setItems(undoList);
  } /* updateRange() */

  private void mergeInlineContent(boolean reverse) {
    CaretRange singleNbsp = sourceBlock.getSingleNBSP2();
    Node node = null;

    // If the source is a single non-breaking space, the outermost node wrapping it is inserted
    // first so that the wrapper survives the move.
    if (null != singleNbsp) {
      node = findMergeNode(singleNbsp.getNode(), sourceBlock.getParagraphContainer2());

      if (null != node) {
        targetBlock.setSuspended(true);
        sourceBlock.setSuspended(false);

        ensureInsertOp();
        insertOp.insertNode(node);
        insertOp.doEdit();

        targetBlock.resume();
        sourceBlock.resume();
      }
    }

    // move the content of the source block
    targetBlock.setSuspended(true);

    sourceBlock.setSuspended(false);
    ensureMoveOp();
    moveOp.setRange(new CaretRange(sourceBlock));
    moveOp.doEdit();

    targetBlock.resume();
    sourceBlock.resume();

    targetBlock.setSuspended(true);

    // When a wrapper was found, it replaces the edge of the emptied source. Otherwise the leftover
    // single non-breaking space is removed from the opposite edge.
    if (null != node) {
      sourceBlock.setSuspended(false);

      ensureReplaceOp();
      replaceOp.setRange(sourceBlock.getEdgeRange(reverse));
      replaceOp.setNode(node);
      replaceOp.doEdit();

      sourceBlock.resume();
    } else {
      ensureRemoveOp();
      removeOp.setBlock(sourceBlock);
      removeOp.setFromEnd(!reverse);
      removeOp.doEdit();
    }

    targetBlock.resume();

    // insert the moved fragment into the target block
    sourceBlock.setSuspended(true);
    ensureInlineOp();
    inlineOp.setBlock(targetBlock);
    inlineOp.setRange(targetBlock.getEdgeRange(reverse));
    inlineOp.setSourceFragment(moveOp.getFragment());
    // Mode 1 inserts at the edge for a reverse merge and mode 2 is used otherwise. The meaning of
    // these values belongs to InlineInsertion.
    inlineOp.setMode(reverse ? 1 : 2);
    inlineOp.doEdit();
    sourceBlock.resume();
    // The final caret goes where the moved fragment was inserted.
    resultRange.setPoint(inlineOp.getResultPosition());
  } /* mergeInlineContent() */

  private void mergeLists(boolean reverse) {
    // A null range means the source is nested in no list-like block that needs restructuring, so
    // this step does nothing.
    Range range = findMergeRange();

    if (range != null) {
      Node node = sourceBlock.getListItem();

      if (range instanceof BlockRange) {
        CaretRange singleNbsp = sourceBlock.getSingleNBSP2();

        if (null != singleNbsp) {
          Node mergeNode = findMergeNode(singleNbsp.getNode(),
              sourceBlock.getParagraphContainer2());

          if (null != mergeNode) {
            targetBlock.setSuspended(true);
            sourceBlock.setSuspended(false);

            ensureInsertOp();
            insertOp.insertNode(mergeNode);
            insertOp.doEdit();

            targetBlock.resume();
            sourceBlock.resume();
          }
        }

        // A source that is not bounded by its own element is first cut out as its single element.
        if (!sourceBlock.isElementBoundary()) {
          Element element = sourceBlock.getSingleElement();
          targetBlock.setSuspended(true);
          sourceBlock.selectNode(element);
          sourceBlock.setSuspended(false);

          ensureFormatOp();
          formatOp.setCutNode(element);
          formatOp.doEdit();

          targetBlock.resume();
          sourceBlock.resume();
        }
      } else {
        targetBlock.setSuspended(true);

        ensureInsertOp();
        insertOp.insertNode(DomDisplayUtils.getRangeNode(range));
        insertOp.doEdit();

        targetBlock.resume();
      }

      // The list item is read before any of the changes above, because afterwards it may be
      // detached.
      if (node != null) {
        ensureListOp();
        listOp.setNode(node);
        listOp.setSilent(isSilent());
        listOp.doEdit();
      }

      ensureListFixOp();
      listFixOp.setRange(sourceBlock.getStartPosition());
      listFixOp.setSilent(isSilent());
      listFixOp.doEdit();
    }
  } /* mergeLists() */

  private void fixEmptyBlock(boolean reverse) {
    // An empty default paragraph left inside a frame gets the empty paragraph format.
    if (isDefaultEmptyBlock()) {
      sourceBlock.setSuspended(true);
      ensureParagraphOp();
      paragraphOp.setBlock(targetBlock);
      paragraphOp.setFormat(getBlockToolkit3().getEmptyParagraphFormat());
      paragraphOp.doEdit();
      sourceBlock.resume();
    }
  } /* fixEmptyBlock() */

  private boolean isMergeable(BlockRange first, BlockRange second) {
    if (null != first && null != second) {
      // The blocks count as adjacent only if the next editable element after the end of the first
      // block lies within the second.
      return DomDisplayUtils.isContainedIn(second,
          editorKit3.getEditableElementIterator().findNext(first.getEndPosition(), ResizeFlags.STANDARD));
    }
    return false;
  } /* isMergeable() */

  private boolean hasContentNeighbor(BlockRange block, boolean reversing) {
    if (null != block) {
      CaretRange neighbor = editorKit3.getBlockLevelIterator().findBlock(block, reversing);

      if (neighbor instanceof BlockRange) {
        BlockRange blockRange = (BlockRange) neighbor;
        return blockRange.isElementBoundary();
      }
    }
    return false;
  } /* hasContentNeighbor() */

  private boolean isDefaultEmptyBlock() {
    return getBlockToolkit3().isDefaultParagraph(targetBlock, true)
      && editorKit3.getBlockLevelIterator().isWithinBlock(targetBlock, 
          IterationMode.FRAME_OPTIONS);
  } /* isDefaultEmptyBlock() */

  /**
   * Returns the outermost node that wraps only the given leaf node below the given container.
   *
   * @param  cn leaf node
   * @param  pc container node
   *
   * @return  the wrapping node or <code>null</code> if <code>cn</code> is not a leaf below <code>pc</code>
   */
  private Node findMergeNode(Node cn, Node pc) {
    // Leaves with children, the container itself, or null input all give no result.
    if ((null == cn) || cn.hasChildNodes() || (cn == pc) || (null == pc)) {
      return null;
    } /*if*/

    Node parentNode;

    // Climbs while each node is an only child and stops just below the container. For example, in
    // p/b/i/text the text node is the only child of i, and i is the only child of b, so the result
    // is b.
    for (; DomUtil.isOnlyChild(cn); cn = parentNode) {
      parentNode = cn.getParentNode();

      if (parentNode == pc) {
        break;
      } /*if*/
    } /*for*/

    return cn;
  } /* findMergeNode() */

  private Range findMergeRange() {
    BlockRangeFinder blockLevelIterator = editorKit3.getBlockLevelIterator();

    // A source that spans several blocks is handled as a whole.
    if (!blockLevelIterator.isWithinOneBlock(sourceBlock)) {
      return sourceBlock;
    }

    // Walks outward and stops at the document root or at a restricted ancestor. The first ancestor
    // that spans more than one block is returned.
    for (CaretRange parent = blockLevelIterator.getBlockOf(sourceBlock);
        (parent != null)
          && !editorKit3.isDocumentRoot(parent)
          && !editorKit3.isRestrictedElement(parent, false, CssFlagMatcher.DELETE);
        parent = blockLevelIterator.getBlockOf(parent)) {
      if (!blockLevelIterator.isWithinOneBlock(parent)) {
        return parent;
      }
    }

    return null;
  } /* findMergeRange() */

  private void resetState() {
    resultRange = null;
    targetBlock = null;
    sourceBlock = null;
  } /* resetState() */

  private void cleanup() {
    editorKit3 = null;

    if (undoList != null) {
      undoList.clear();
    }
  } /* cleanup() */

  private void initUndoList() {
    // The list is reused across calls. It starts with the caller's item list, if there is one.
    if (undoList == null) {
      undoList = new ArrayList();
    } else {
      undoList.clear();
    }

    List list = getItems();

    if (list != null) {
      undoList.add(list);
    }
  } /* initUndoList() */

  private void ensureInsertOp() {
    if (insertOp == null) {
      insertOp = new ContentOperation(editorKit3);
      insertOp.setItems(undoList);
      insertOp.setSilent(true);
    }
  } /* ensureInsertOp() */

  private void ensureMoveOp() {
    if (moveOp == null) {
      moveOp = new RangeExtraction(editorKit3);
      moveOp.setItems(undoList);
      moveOp.setSilent(true);
    }
  } /* ensureMoveOp() */

  private void ensureReplaceOp() {
    if (replaceOp == null) {
      replaceOp = new ChildInsertion(editorKit3);
      replaceOp.setItems(undoList);
      replaceOp.setSilent(true);
    }
  } /* ensureReplaceOp() */

  private void ensureRemoveOp() {
    if (removeOp == null) {
      removeOp = new SingleNbspCleanup(editorKit3);
      removeOp.setItems(undoList);
      removeOp.setSilent(true);
    }
  } /* ensureRemoveOp() */

  private void ensureInlineOp() {
    if (inlineOp == null) {
      inlineOp = new InlineInsertion(editorKit3);
      inlineOp.setItems(undoList);
      inlineOp.setKeepSelection(false);
      inlineOp.setSilent(true);
    }
  } /* ensureInlineOp() */

  private void ensureFormatOp() {
    if (formatOp == null) {
      formatOp = new NodeCutting(editorKit3);
      formatOp.setItems(undoList);
      formatOp.setSilent(true);
    }
  } /* ensureFormatOp() */

  private void ensureListOp() {
    if (listOp == null) {
      // Unlike most other helpers here, the list operations are not forced to be silent;
      // mergeLists passes the merger's own silent flag to them.
      listOp = new ListOperation(editorKit3);
      listOp.setItems(undoList);
    }
  } /* ensureListOp() */

  private void ensureListFixOp() {
    if (listFixOp == null) {
      listFixOp = new ListRootCleanup(editorKit3);
      listFixOp.setItems(undoList);
    }
  } /* ensureListFixOp() */

  private void ensureParagraphOp() {
    if (paragraphOp == null) {
      paragraphOp = new BlockFormatAction(editorKit3);
      paragraphOp.setItems(undoList);
      paragraphOp.setSilent(true);
    }
  } /* ensureParagraphOp() */

  private void ensureRangeTracker() {
    if (rangeTracker == null) {
      rangeTracker = new RangeTracker();
    }
  } /* ensureRangeTracker() */

//---Inner Classes----------------------------------------------------------------------------------

  /**
   * Moves a tracked position that lies inside the marked range to the start or end of that range.
   */
  static final class RangeTracker
    extends SelectionTarget {
    public final CaretRange range2 = new CaretRange();

    public boolean collapseToEnd;

    @Override
    protected void processRange() {
      // Only positions inside the marked gap move. All other positions are left alone.
      if (DomDisplayUtils.containsPoint(range2, getContainer(), getOffset())) {
        if (collapseToEnd) {
          setBoundary(range2.getEndContainer(), range2.getEndOffset());
        } else {
          setBoundary(range2.getStartContainer(), range2.getStartOffset());
        }
      }
    } /* processRange() */

    void markStart(Node node, int offset) {
      range2.setStart(node, offset);
    } /* markStart() */

    void markEnd(Node node, int offset) {
      range2.setEnd(node, offset);
    } /* markEnd() */

    void setCollapseToEnd(boolean collapseToEnd) {
      this.collapseToEnd = collapseToEnd;
    } /* setCollapseToEnd() */
  } /*RangeTracker*/
} /*BlockMerger*/
