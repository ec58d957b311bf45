/*
 * Splits one block into two at a caret position. doEdit resolves the block, either the one that
 * was set or the one the block toolkit finds at the position, and passes it to splitAt. splitAt
 * checks the restrictions, collects inline formats at a block edge, and extracts the content on
 * one side of the point into a fragment. It builds a new node from that fragment, inserts it next
 * to the original block, and tidies both halves. The sub-operations are created on first use and
 * run silently. They share undoList, which holds the caller's items and the split-point selection,
 * as their tracked items. The results are cleared at the start of every doEdit.
 */
package com.dallator.edf.block;

import com.dallator.editor.DefaultProvider;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CaretEditOperation;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.format.FormatValue;
import com.dallator.edf.nodeedit.RangeExtraction;
import com.dallator.edf.nodeedit.ChildInsertion;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.inline.SingleNbspCleanup;
import com.dallator.edf.inline.LineBreakCleanup;
import com.dallator.edf.inline.InlineFormatting2;
import com.dallator.edf.inline.NbspCleanup;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 *  Splits a block at a position. If no block to split is set, the block at the position is
 * determined with the block toolkit.
 */
public class BlockSplitter
  extends CaretEditOperation {
//---Constants--------------------------------------------------------------------------------------

  /** No paragraph format applied after a split. */
  public static final int PARAGRAPH_NONE = 0;

  /** The default paragraph format is applied after a split. */
  public static final int PARAGRAPH_DEFAULT = 1;

  /** The empty paragraph format is applied after a split. */
  public static final int PARAGRAPH_EMPTY = 2;

  public static final int SPLIT_NONE = 0;

  public static final int SPLIT_DEFAULT = 0;

//---Member Variables-------------------------------------------------------------------------------

  private BlockRange splitBlock;

  /**
   * The block being split in the current run; findSplitRange and insertSplitNode read it.
   */
  private BlockRange activeBlock;

  /**
   * One of the PARAGRAPH_ constants; moveFragment applies it to the original block.
   */
  private int paragraphMode;

  /**
   * Together with the block's element boundary, this decides in splitAt whether the fragment is
   * inserted directly.
   */
  private int splitStage;

  private BlockRange newBlock;

  private BlockRange firstBlock;

  private BlockRange secondBlock;

  /**
   * The position inside the original block after the split; it stays null when no split happened.
   */
  private BoundaryPoint resultRange;

  /**
   * A collapsed range at the split point, kept in undoList so the sub-operations carry it along.
   */
  private CaretRange selection;

  /**
   * Only set while doEdit runs; cleanup drops it.
   */
  private XMLEditorKit editorKit4;

  private RangeExtraction moveOp;

  private ChildInsertion replaceOp;

  private SingleNbspCleanup removeOp;

  private InlineFormatting2 inlineFormatOp;

  private LineBreakCleanup cleanupOp;

  private NbspCleanup inlineRemoveOp;

  private BlockFormatAction paragraphOp;

  /**
   * Shared by every sub-operation as its tracked items, and cleared at the end of each doEdit.
   */
  private ArrayList/*<Object>*/ undoList;

  /**
   * Inline formats found at a block edge, reapplied to a block that the split leaves empty.
   */
  private ArrayList/*<FormatValue>*/ formats;

//---Constructors-----------------------------------------------------------------------------------

  public BlockSplitter() {
    this(null);
  } /* BlockSplitter() */

  public BlockSplitter(XMLEditorKit kit) {
    super(kit, "Block Splitting");
  } /* BlockSplitter() */

//---Methods----------------------------------------------------------------------------------------

  /**
   * Sets the block to be split. If it is <code>null</code>, the block is determined from the
   * position.
   *
   * @param  theRange the block to split or <code>null</code>
   */
  public void setSplitBlock(BlockRange theRange) {
    splitBlock = theRange;
  } /* setSplitBlock() */

  public BlockRange getSplitBlock() {
    return splitBlock;
  } /* getSplitBlock() */

  public void setParagraphMode(int paragraphMode) {
    this.paragraphMode = paragraphMode;
  } /* setParagraphMode() */

  public int getParagraphMode() {
    return paragraphMode;
  } /* getParagraphMode() */

  public void setSplitStage(int splitStage) {
    this.splitStage = splitStage;
  } /* setSplitStage() */

  public int getSplitStage() {
    return splitStage;
  } /* getSplitStage() */

  @Override
  public void setEditorKit(XMLEditorKit kit) {
    super.setEditorKit(kit);

    if (moveOp != null) {
      moveOp.setEditorKit(kit);
    }

    if (replaceOp != null) {
      replaceOp.setEditorKit(kit);
    }

    if (removeOp != null) {
      removeOp.setEditorKit(kit);
    }

    if (inlineFormatOp != null) {
      inlineFormatOp.setEditorKit(kit);
    }

    if (cleanupOp != null) {
      cleanupOp.setEditorKit(kit);
    }

    if (inlineRemoveOp != null) {
      inlineRemoveOp.setEditorKit(kit);
    }

    if (paragraphOp != null) {
      paragraphOp.setEditorKit(kit);
    }
  } /* setEditorKit() */

  public BlockRange getNewBlock() {
    return newBlock;
  } /* getNewBlock() */

  public BlockRange getFirstBlock() {
    return firstBlock;
  } /* getFirstBlock() */

  public BlockRange getSecondBlock() {
    return secondBlock;
  } /* getSecondBlock() */

  @Override
  public BoundaryPoint computeTargetPosition() {
    // A copy is returned so callers cannot move the stored point.
    return resultRange != null ? new BoundaryPoint(resultRange) : null;
  } /* computeTargetPosition() */

  /**
   * After the edit operation has executed, this method returns a copy of the caret range at the
   * split position. If no split was performed, it returns <code>null</code>.
   *
   * @return  a copied caret range or <code>null</code>
   */
  public CaretRange getSelectionCopy() {
    // A copy is returned, and resetState drops the stored range at the next run, so callers never
    // share it.
    return selection != null ? new CaretRange(selection) : null;
  } /* getSelectionCopy() */

  @Override
  public void doEdit() {
    resetState();

    try {
      editorKit4 = getEditorKit();

      BoundaryPoint point = getPosition();

      // Without a position, nothing happens and all results stay null.
      if (null != point) {
        BlockRange block = getSplitBlock();

        if (null == block) {
          block = editorKit4.getBlockToolkit().determineBlock(point);
        }

        // Normalizing against the resolved block means the point is adjusted before any
        // restriction check.
        if (getExpandToBlock()) {
          editorKit4.getInlineToolkit().normalizePosition(point, block, true);
        }

        splitAt(block, point);
      }
    } finally {
      // The finally block clears the kit reference and the shared lists even if a sub-operation
      // throws.
      cleanup();
    }
  } /* doEdit() */

  private void splitAt(BlockRange block, BoundaryPoint point) {
    activeBlock = block;
    Node container = block.getParagraphContainer2();
    Node pointNode = point.getNode();
    boolean elementBoundary = block.isElementBoundary();
    boolean insertNewline = getInsertNewline();

    // Silent mode skips both restriction checks; a restricted path or insert node ends the split
    // with no change and null results.
    if (isSilent() || !editorKit4.isRestrictedPath(pointNode, container, !elementBoundary, CssFlagMatcher.MODIFY)) {
      // The insert position is taken from the block before anything is extracted; insertNewline
      // chooses both this position and its at-end flag.
      BoundaryPoint insertPoint = block.getPosition(!insertNewline);

      if (isSilent() || !editorKit4.isRestrictedNode(insertPoint.getNode(), true, CssFlagMatcher.MODIFY)) {
        insertPoint.setAtEnd(insertNewline);

        // This must run before the extraction, while the block still holds the content around the
        // point.
        applyInlineFormats(insertNewline, point);
        initUndoList();

        if (selection == null) {
          selection = new CaretRange();
        }

        // The selection is a forward, collapsed range at the split point, added to the tracked
        // items so the edits below keep it current.
        selection.setRange(point, point);
        selection.setEndOnly(false);
        selection.setForward(true);
        undoList.add(selection);

        // With insertNewline, the moved range lies between the point and the block start;
        // otherwise it lies between the block end and the point.
        DocumentFragment fragment = moveFragment(block, insertNewline ? point : block.getEndPoint(),
            insertNewline ? block.getStartPoint() : point, insertNewline, elementBoundary);

        // For example, stage 0 with an element-boundary block inserts the fragment itself; stage 0
        // with any other block wraps it in a new or cloned element; stage 2 always inserts the
        // fragment.
        boolean useFragment = splitStage == SPLIT_DEFAULT && elementBoundary || splitStage == 2;

        Node newNode = insertSplitNode(container, fragment, useFragment, elementBoundary);

        // Null means no element could be built, so no new block or results are set.
        if (null != newNode) {
          // The original block is suspended while the new node is inserted beside it, then
          // resumed.
          block.setSuspended(true);

          ensureReplaceOp();
          replaceOp.setInsertPoint(insertPoint);
          replaceOp.setNode(newNode);
          replaceOp.doEdit();

          block.resume();

          newBlock = new BlockRange(editorKit4);

          // Inserting a DocumentFragment moves its children and leaves the fragment empty, so the
          // range comes from the insertion instead of from the node.
          if (useFragment) {
            newBlock.setRange(replaceOp.computeBlockRange());
          } else {
            newBlock.selectNodeContents(newNode);
          }

          // The new block is tidied with insertNewline as its direction, the opposite of the one
          // moveFragment used for the original block.
          block.setSuspended(true);
          fixBlockStructure(newBlock, insertNewline);
          block.resume();

          resultRange = block.getPosition(!insertNewline);

          // With insertNewline, the original block comes first and the new block second; otherwise
          // the order is reversed.
          if (insertNewline) {
            firstBlock = block;
            secondBlock = newBlock;
          } else {
            firstBlock = newBlock;
            secondBlock = block;
          }
        }
      }
    }
  } /* splitAt() */

  /**
   * Collects the inline formats at the split position so they can be applied to an empty block.
   *
   * @param  insertNewline unused
   * @param  point         the split position
   */
  private void applyInlineFormats(boolean insertNewline, BoundaryPoint point) {
    CaretRange edgeRange = findSplitRange(point);

    if (edgeRange != null) {
      InlineToolkit inlineToolkit = editorKit4.getInlineToolkit();
      int inlineFormatCount = inlineToolkit.getInlineFormatCount();

      // Every inline format key is tried, and only valid values are kept; for example, a point at
      // the end of bold text keeps the bold value for the empty new block.
      for (int i = 0; i < inlineFormatCount; i++) {
        FormatValue formatForBlockFragment = inlineToolkit.getFormatForBlockFragment(edgeRange,
            activeBlock,
            inlineToolkit.getInlineFormat(i).getFormatKey());

        if ((formatForBlockFragment != null) && formatForBlockFragment.isValid()) {
          ensureFormatList();
          formats.add(formatForBlockFragment);
        }
      }
    }
  } /* applyInlineFormats() */

  /**
   * Formats are carried over only when splitting at the very start or end of the block being
   * split. In the middle nothing is collected.
   */
  private CaretRange findSplitRange(BoundaryPoint point) {
    // The end is checked first, so a point that is at both start and end uses the end range.
    if (activeBlock.isAtEnd(point)) {
      return activeBlock.getEndRange();
    } else if (activeBlock.isAtStart(point)) {
      return activeBlock.getStartRange();
    }
    return null;
  } /* findSplitRange() */

  private DocumentFragment moveFragment(BlockRange block, BoundaryPoint from, BoundaryPoint to,
    boolean insertNewline, boolean elementBoundary) {
    // The block is explicitly not suspended during extraction and is resumed before being tidied.
    block.setSuspended(false);
    ensureMoveOp();
    moveOp.setRange(new CaretRange(from, to));

    if (insertNewline) {
      moveOp.setOffset(2);
    } else {
      moveOp.setOffset(3);
    }

    moveOp.doEdit();

    block.resume();
    // The original block is tidied right after losing content, in the direction opposite to
    // insertNewline.
    fixBlockStructure(block, !insertNewline);

    // PARAGRAPH_DEFAULT affects only element-boundary blocks and PARAGRAPH_EMPTY only the others,
    // so for a given block at most one format is applied; PARAGRAPH_NONE applies nothing.
    if (paragraphMode == PARAGRAPH_DEFAULT) {
      if (elementBoundary) {
        ensureParagraphOp();
        paragraphOp.setBlock(block);
        paragraphOp.setFormat(editorKit4.getBlockToolkit().getDefaultParagraphFormat());
        paragraphOp.doEdit();
      }
    } else if ((paragraphMode == PARAGRAPH_EMPTY) && !elementBoundary) {
      ensureParagraphOp();
      paragraphOp.setBlock(block);
      paragraphOp.setFormat(editorKit4.getBlockToolkit().getEmptyParagraphFormat());
      paragraphOp.doEdit();
    }

    // The fragment is read after the paragraph formatting, from the same extraction.
    return moveOp.getFragment();
  } /* moveFragment() */

  private Node insertSplitNode(Node node, DocumentFragment fragment, boolean useFragment, boolean elementBoundary) {
    Node node2;

    if (useFragment) {
      // insert the fragment itself
      node2 = fragment;
    } else {
      node2 = null;

      // Element-boundary blocks get a new element of the markup configuration's type; a missing
      // configuration or element returns null.
      if (elementBoundary) {
        // create a new element for the split block
        DefaultProvider dp = editorKit4.getMarkupLanguageConfig();
        if (null != dp) {
          node2 = editorKit4.createElement(node, dp.getType());
          if (node2 != null) {
            ensureReplaceOp();
            replaceOp.insertWithPosition(node2, BoundaryPoint.positionAfter(node2));
            replaceOp.setNode(fragment);
            replaceOp.doEdit();
          }
        }
      } else {
        // clone the block element for the split block
        node2 = activeBlock.getSingleElement();

        if (node2 != null) {
          // A shallow clone copies the block element without its children; the kit's clone rules
          // then adjust the copy before the fragment goes into it.
          node2 = node2.cloneNode(false);
          editorKit4.applyCloneRules(node2);

          ensureReplaceOp();
          replaceOp.insertWithPosition(node2, BoundaryPoint.positionAfter(node2));
          replaceOp.setNode(fragment);
          replaceOp.doEdit();
        }
      }
    }
    return node2;
  } /* insertSplitNode() */

  private void fixBlockStructure(BlockRange newBlock, boolean reverse) {
    // An empty half gets its single NBSP handled from the given side, then the collected formats
    // are applied to that NBSP range one by one.
    if (newBlock.isEmptyBlock()) {
      ensureRemoveOp();
      removeOp.setBlock(newBlock);
      removeOp.setFromEnd(reverse);
      removeOp.doEdit();

      if ((formats != null) && !formats.isEmpty()) {
        ensureInlineFormatOp();
        inlineFormatOp.setBlock(newBlock);
        inlineFormatOp.setRange(newBlock.getSingleNBSP2());

        for (int i = 0, size = formats.size(); i < size; i++) {
          inlineFormatOp.setFormat((FormatValue) formats.get(i));
          inlineFormatOp.doEdit();
        }
      }
    } else {
      // A half with content has NBSPs at the given edge cleaned, and then line breaks.
      ensureInlineRemoveOp();
      inlineRemoveOp.setBlock(newBlock);
      inlineRemoveOp.setRange(newBlock.getEdgeRange(reverse));
      inlineRemoveOp.doEdit();

      ensureCleanupOp();
      cleanupOp.setBlock(newBlock);
      cleanupOp.doEdit();
    }
  } /* fixBlockStructure() */

  private void resetState() {
    newBlock = null;
    firstBlock = null;
    secondBlock = null;
    resultRange = null;
    selection = null;
  } /* resetState() */

  private void cleanup() {
    editorKit4 = null;

    if (undoList != null) {
      // Clearing here lets initUndoList skip clearing, as each doEdit starts with empty lists.
      undoList.clear();
    }

    if (formats != null) {
      formats.clear();
    }
  } /* cleanup() */

  private void initUndoList() {
    if (undoList == null) {
      undoList = new ArrayList();
    }

    // The caller's item list is added as one element, not element by element.
    List list = readItems();

    if (list != null) {
      undoList.add(list);
    }
  } /* initUndoList() */

  private void ensureMoveOp() {
    if (moveOp == null) {
      moveOp = new RangeExtraction(editorKit4);
      // All sub-operations receive the same undoList instance, so items added to it later in a run
      // are also tracked.
      moveOp.setTrackedItems(undoList);
      moveOp.setSilent(true);
    }
  } /* ensureMoveOp() */

  private void ensureReplaceOp() {
    if (replaceOp == null) {
      replaceOp = new ChildInsertion(editorKit4);
      replaceOp.setTrackedItems(undoList);
      replaceOp.setSilent(true);
    }
  } /* ensureReplaceOp() */

  private void ensureRemoveOp() {
    if (removeOp == null) {
      removeOp = new SingleNbspCleanup(editorKit4);
      removeOp.setTrackedItems(undoList);
      removeOp.setSilent(true);
    }
  } /* ensureRemoveOp() */

  private void ensureInlineFormatOp() {
    if (inlineFormatOp == null) {
      inlineFormatOp = new InlineFormatting2(editorKit4);
      inlineFormatOp.setTrackedItems(undoList);
      inlineFormatOp.setSilent(true);
    }
  } /* ensureInlineFormatOp() */

  private void ensureCleanupOp() {
    if (cleanupOp == null) {
      cleanupOp = new LineBreakCleanup(editorKit4);
      cleanupOp.setTrackedItems(undoList);
      cleanupOp.setSilent(true);
    }
  } /* ensureCleanupOp() */

  private void ensureInlineRemoveOp() {
    if (inlineRemoveOp == null) {
      inlineRemoveOp = new NbspCleanup(editorKit4);
      inlineRemoveOp.setTrackedItems(undoList);
      inlineRemoveOp.setSilent(true);
    }
  } /* ensureInlineRemoveOp() */

  private void ensureParagraphOp() {
    if (paragraphOp == null) {
      paragraphOp = new BlockFormatAction(editorKit4);
      paragraphOp.setTrackedItems(undoList);
      paragraphOp.setSilent(true);
    }
  } /* ensureParagraphOp() */

  private void ensureFormatList() {
    if (formats == null) {
      // Created on the first collected format; it stays null when no split reaches an edge.
      formats = new java.util.ArrayList();
    }
  } /* ensureFormatList() */
} /*BlockSplitter*/
