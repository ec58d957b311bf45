/*
 * Inserts a DOM node at a text position by splitting the enclosing block, inserting the node at
 * the split boundary, and then tidying the blocks around the new node. performEditOperation runs a
 * fixed chain. It adjusts the position, splits, inserts, and finds the block-level containers at
 * each end of the node range. It then formats those containers, chooses a merge or delete for each
 * split half, applies inline and root formats, and finally merges or deletes the halves. Per-run
 * state lives in fields that are cleared in a finally block. The helper operations are created
 * lazily, reused across runs, and all given the same boundary list. nodeRange and insertionRange
 * survive a run and are handed out only as clones.
 */
package com.dallator.edf.block;

import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.EditableElementConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.edf.format.Format;
import com.dallator.edf.inline.InlineFormatting;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.inline.LineBreakCleanup;
import com.dallator.edf.inline.SingleNBSPCleanup;
import com.dallator.edf.rootblock.RootBlockFormatting;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * An edit operation to insert a DOM node at a text position.
 */

public class BlockInsertion extends AbstractInsertion {

  /**
   * Action codes chosen for each split half: leave it, merge it with the neighbouring edit block,
   * or delete it.
   */
  private static final int ACTION_NONE = 0;
  private static final int ACTION_MERGE = 1;
  private static final int ACTION_DELETE = 2;

  /**
   * Range of the inserted node as reported by ChildInsertion; it stays null when insertion was
   * skipped.
   */
  private BoundaryContainer nodeRange;
  /**
   * The split range from BlockSplitting, or a copy of nodeRange when no split happened.
   */
  private BoundaryContainer insertionRange;
  private XMLEditorKit editorKit4;
  private BlockLevelIterator blockIterator;
  /**
   * Handed to every helper through setBoundaryContainerList; it collects the caller's list as one
   * element, then insertionRange and nodeRange.
   */
  private ArrayList boundaryList;
  /**
   * The two halves produced by the split; both stay null when the position's block was empty.
   */
  private Block firstBlock;
  private Block secondBlock;
  /**
   * Direction flags passed to BlockMerging: forwardsMerge for the first half's merge,
   * backwardsMerge for the second's.
   */
  private boolean forwardsMerge;
  private boolean backwardsMerge;
  /**
   * Block-level elements at the start and end of nodeRange; both are null when findEditBounds
   * rejects the range.
   */
  private BoundaryContainer startContainer;
  private Block firstMergeBlock;
  private BoundaryContainer endContainer;
  private Block secondMergeBlock;
  /**
   * True when startContainer and endContainer differ, which switches the merge and format passes
   * to walk every sibling between them.
   */
  private boolean multipleContainers;
  private int firstAction = ACTION_NONE;
  private int secondAction = ACTION_NONE;
  private ArrayList fragmentList;
  private ChildInsertion childInsertion;
  private BlockSplitting blockSplitting;
  private BlockDeletion blockDeletion;
  private BlockMerging blockMerging;
  private BlockFormatting blockFormatting;
  private SingleNBSPCleanup singleNBSPCleanup;
  private LineBreakCleanup lineBreakCleanup;
  private InlineFormatting inlineFormatting;
  private RootBlockFormatting rootBlockFormatting;

  /**
   * Constructs a BlockInsertion.
   */

  public BlockInsertion() {
    this(null);
  }

  /**
   * Constructs a BlockInsertion.
   *
   * @param editorKit the XMLEditorKit
   */

  public BlockInsertion(XMLEditorKit editorKit) {
    super(editorKit, "Block Insertion");
  }

  /**
   * Sets the editor kit.
   *
   * @param editorKit the XMLEditorKit
   */

  public void setEditorKit(XMLEditorKit editorKit) {
    // Helpers created before this call are updated here; helpers created later are given
    // editorKit4 when they are constructed.
    super.setEditorKit(editorKit);
    if (childInsertion != null)
      childInsertion.setEditorKit(editorKit);
    if (blockSplitting != null)
      blockSplitting.setEditorKit(editorKit);
    if (blockDeletion != null)
      blockDeletion.setEditorKit(editorKit);
    if (blockMerging != null)
      blockMerging.setEditorKit(editorKit);
    if (blockFormatting != null)
      blockFormatting.setEditorKit(editorKit);
    if (singleNBSPCleanup != null)
      singleNBSPCleanup.setEditorKit(editorKit);
    if (lineBreakCleanup != null)
      lineBreakCleanup.setEditorKit(editorKit);
    if (inlineFormatting != null)
      inlineFormatting.setEditorKit(editorKit);
    if (rootBlockFormatting != null)
      rootBlockFormatting.setEditorKit(editorKit);
  }

  /**
   * Returns the node range.
   *
   * @return the node range
   */

  public BoundaryContainer getNodeRange() {
    // cloneRange returns a copy, so callers cannot move the stored range.
    if (nodeRange != null)
      return (BoundaryContainer)nodeRange.cloneRange();
    else
      return null;
  }

  /**
   * Returns the insertion range.
   *
   * @return the insertion range
   */

  public BoundaryContainer getInsertionRange() {
    if (insertionRange != null)
      return (BoundaryContainer)insertionRange.cloneRange();
    else
      return null;
  }

  /**
   * Performs the edit operation to insert a DOM node at a text position.
   */

  public void performEditOperation() {
    // Runs before the try so that a failing run cannot leave the previous run's ranges visible;
    // clearState does not touch them, so they remain readable after a successful run.
    resetRanges();
    try {
      editorKit4 = getEditorKit();
      blockIterator = editorKit4.getBlockLevelIterator();
      BoundaryPoint position = getPosition();
      adjustPosition(position);
      Node node = getNode();
      if (position != null && node != null) {
        // Must precede the split, because each helper is handed boundaryList when it is first
        // created.
        ensureBoundaryList();
        BoundaryPoint splitBoundary = splitAtPosition(position);
        insertNode(splitBoundary, node);
        // nodeRange is null when the target is restricted or the split returned no boundary; in
        // both cases nothing further runs.
        if (nodeRange != null) {
          boundaryList.add(nodeRange);
          findEditBounds();
          if (startContainer != null && endContainer != null) {
            mergeEndpointBlocks();
            lockAndFormatRange();
            // Must run before applyInlineFormats, which reads firstAction and secondAction through
            // needsInlineFormat.
            determineMergeActions();
            applyInlineFormats();
            applyRootFormats();
            performMergeOrDelete();
          }
        }
      }
    } finally {
      // Clears per-run state even when a step throws; the helper objects themselves are kept for
      // reuse.
      clearState();
    }
  }

  /**
   * Adjusts the position to be inserted.
   */

  private void adjustPosition(BoundaryPoint position) {
    // Moves the position out of an empty block element in its paragraph. If that element starts at
    // or after the position, the position goes to the paragraph start; otherwise it goes to the
    // paragraph end. The change is made in place through setBoundaryPoint.
    if (position != null) {
      // Ensure position is not in an empty block
      Node paraNode = findParagraph(position);
      if (paraNode != null) {
        Block paraBlock = new Block(editorKit4);
        paraBlock.selectNodeContents(paraNode);
        Node emptyNode = findEmptyBlockNode(paraBlock);
        if (emptyNode != null) {
          if (BoundaryPoint.compareBoundaryPoints(emptyNode.getParentNode(), DOMToolkit.indexOf(emptyNode), position.getContainer(), position.getOffset()) >= 0) {
            position.setBoundaryPoint(paraBlock.getStartPosition());
          } else {
            position.setBoundaryPoint(paraBlock.getEndPosition());
          }
        }
      }
    }
  }

  /**
   * Finds a paragraph node.
   */

  private Node findParagraph(BoundaryPoint position) {
    Node node = position.getContainer();
    // Walks up the ancestors and returns the nearest paragraph element, or null when there is
    // none.
    while (node != null) {
      if (editorKit4.isParagraphElement(node)) {
        return node;
      }
      node = node.getParentNode();
    }
    return null;
  }

  /**
   * Finds an empty block node.
   */

  private Node findEmptyBlockNode(Block block) {
    if (block != null) {
      // Takes the first editable element of any kind after the block start; it only counts if it
      // ends within the block and is an empty block element.
      BoundaryContainer firstElement = editorKit4.getEditableElementIterator().next(block.getStartContainer(), block.getStartOffset(), EditableElementConfig.ALL);
      if (firstElement != null) {
        if (BoundaryPoint.compareBoundaryPoints(block.getEndContainer(), block.getEndOffset(), firstElement.getEndContainer(), firstElement.getEndOffset()) >= 0) {
          if (editorKit4.isEmptyBlockElement(firstElement)) {
            return firstElement.getSingleNodeFragmentNode();
          }
        }
      }
    }
    return null;
  }

  /**
   * Splits at a text position.
   */

  private BoundaryPoint splitAtPosition(BoundaryPoint position) {
    // An empty block is not split: the position is returned unchanged, the halves stay null, and
    // insertNode later builds insertionRange from nodeRange.
    if (position != null) {
      Block block = editorKit4.getBlockToolkit().determineBlock(position);
      if (block.isEmpty()) {
        return position;
      }
      ensureBlockSplitting();
      blockSplitting.setBlock(block);
      blockSplitting.setPosition(position);
      blockSplitting.setNormalizePosition(getNormalizePosition());
      // The new block goes after the split unless the position is the block's first position.
      blockSplitting.setInsertAfter(!block.isFirstPosition(position));
      blockSplitting.setIgnoreReadOnly(getIgnoreReadOnly());
      BlockLevelConfig blockLevelConfig = BlockLevelConfig.TABLE_CELLS;
      BlockLevelIterator blockLevelIterator = blockIterator;
      // Appearance 1 is passed to both blocks when the block has a parent at table-cell level, and
      // 0 otherwise.
      Node paraNode = blockLevelIterator.getParentNode(block, blockLevelConfig);
      if (paraNode != null) {
        blockSplitting.setBlockAppearance(1);
        blockSplitting.setNewBlockAppearance(1);
      } else {
        blockSplitting.setBlockAppearance(0);
        blockSplitting.setNewBlockAppearance(0);
      }
      blockSplitting.performEditOperation();
      BoundaryPoint splitBoundary = blockSplitting.getSplitBoundary();
      BoundaryContainer splitRange = blockSplitting.getSplitRange();
      if (splitBoundary != null && splitRange != null) {
        insertionRange = splitRange;
        boundaryList.add(insertionRange);
        firstBlock = blockSplitting.getFirstBlock();
        secondBlock = blockSplitting.getSecondBlock();
        boolean firstSpace = firstBlock.isSpaceOnly();
        boolean secondSpace = secondBlock.isSpaceOnly();
        // Cases by space-only halves: both gives forwards only; first only gives forwards and
        // backwards; second only gives neither; neither gives backwards only.
        if (firstSpace && secondSpace) {
          forwardsMerge = true;
          backwardsMerge = false;
        } else if (firstSpace) {
          forwardsMerge = true;
          backwardsMerge = true;
        } else if (secondSpace) {
          forwardsMerge = false;
          backwardsMerge = false;
        } else {
          forwardsMerge = false;
          backwardsMerge = true;
        }
        return splitBoundary;
      }
    }
    return null;
  }

  /**
   * Inserts the node at the position.
   */

  private void insertNode(BoundaryPoint position, Node node) {
    if (position != null && node != null) {
      // When the container is restricted for insertion and read-only is not ignored, the node is
      // not inserted and nodeRange stays null.
      if (getIgnoreReadOnly() || !editorKit4.isRestrictedNode(position.getContainer(), true, RestrictionSet.NO_INSERTION)) {
        // secondBlock is locked only for the duration of the child insertion.
        BoundaryContainer.lock(secondBlock, true);
        ensureChildInsertion();
        childInsertion.setNode(node);
        childInsertion.setPosition(position);
        childInsertion.performEditOperation();
        BoundaryContainer.unlock(secondBlock);
        nodeRange = childInsertion.getNodeRange();
        // Without a split there is no insertionRange yet, so it becomes a new container built from
        // the node range.
        if (insertionRange == null) {
          insertionRange = new BoundaryContainer(nodeRange);
          boundaryList.add(insertionRange);
        }
      }
    }
  }

  /**
   * Finds the start and end blocks containing the edit range.
   */

  private void findEditBounds() {
    // Accepts only a non-collapsed range whose end containers are either the same, or ordered with
    // the end container starting at or after the start container ends. Both must also have the
    // same non-null parent; any other outcome nulls both fields.
    if (!nodeRange.getCollapsed()) {
      startContainer = blockIterator.getElement(nodeRange.getStartBoundaryPoint(), false, false);
      endContainer = blockIterator.getElement(nodeRange.getEndBoundaryPoint(), true, false);
      if (startContainer != null && endContainer != null) {
        // Check startContainer and endContainer are the same thing or at the same nest level
        if (startContainer.equals(endContainer) || (BoundaryPoint.compareBoundaryPoints(endContainer.getStartContainer(), endContainer.getStartOffset(), startContainer.getEndContainer(), startContainer.getEndOffset()) >= 0)) {
          // Check startContainer and endContainer have the same parent
          BoundaryContainer startParent = blockIterator.getParent(startContainer);
          BoundaryContainer endParent = blockIterator.getParent(endContainer);
          if (startParent != null && endParent != null) {
            if (startParent.equals(endParent)) {
              return;
            }
          }
        }
      }
    }
    startContainer = null;
    endContainer = null;
  }

  /**
   * Merges the first and last block with adjacent blocks if necessary.
   */

  private void mergeEndpointBlocks() {
    // With one container, firstMergeBlock and secondMergeBlock refer to the same Block object. It
    // is trimmed to begin where firstBlock ends and to end where secondBlock starts, wherever they
    // overlap.
    if (startContainer.equals(endContainer)) {
      // Only one block containing edit range
      if (startContainer instanceof Block && endContainer instanceof Block) {
        firstMergeBlock = (Block)startContainer;
        secondMergeBlock = (Block)startContainer;
        if (firstBlock != null && RangeToolkit.intersects(firstBlock, firstMergeBlock)) {
          firstMergeBlock.setStartBoundaryPoint(firstBlock.getEndPosition());
          secondMergeBlock.setStartBoundaryPoint(firstBlock.getEndPosition());
        }
        if (secondBlock != null && RangeToolkit.intersects(secondMergeBlock, secondBlock)) {
          firstMergeBlock.setEndBoundaryPoint(secondBlock.getStartPosition());
          secondMergeBlock.setEndBoundaryPoint(secondBlock.getStartPosition());
        }
        // An anonymous merge block is given the default paragraph format, with secondBlock locked
        // meanwhile.
        if (firstMergeBlock.isAnonymous()) {
          BoundaryContainer.lock(secondBlock, true);
          applyDefaultFormat(firstMergeBlock);
          secondMergeBlock.setRange(firstMergeBlock);
          BoundaryContainer.unlock(secondBlock);
        }
      }
    } else {
      // Edit range spans multiple blocks
      multipleContainers = true;
      // With several containers, the start block is trimmed against firstBlock and the end block
      // against secondBlock. Each anonymous one gets the default paragraph format.
      if (startContainer instanceof Block) {
        firstMergeBlock = (Block)startContainer;
        if (firstBlock != null && RangeToolkit.intersects(firstBlock, firstMergeBlock)) {
          firstMergeBlock.setStartBoundaryPoint(firstBlock.getEndPosition());
        }
        if (firstMergeBlock.isAnonymous()) {
          BoundaryContainer.lock(secondBlock, true);
          BoundaryContainer.lock(endContainer, true);
          applyDefaultFormat(firstMergeBlock);
          BoundaryContainer.unlock(secondBlock);
          BoundaryContainer.unlock(endContainer);
        }
      }
      if (endContainer instanceof Block) {
        secondMergeBlock = (Block)endContainer;
        if (secondBlock != null && RangeToolkit.intersects(secondMergeBlock, secondBlock)) {
          secondMergeBlock.setEndBoundaryPoint(secondBlock.getStartPosition());
        }
        if (secondMergeBlock.isAnonymous()) {
          BoundaryContainer.lock(secondBlock, true);
          applyDefaultFormat(secondMergeBlock);
          BoundaryContainer.unlock(secondBlock);
        }
      }
      // Also gives the default format to anonymous paragraphs lying strictly between the start and
      // end containers, walking siblings until endContainer or null is reached.
      BoundaryContainer block = blockIterator.getSibling(startContainer, false);
      while (block != null && !block.equals(endContainer)) {
        if (editorKit4.isParagraph(block)) {
          if (((Block)block).isAnonymous()) {
            BoundaryContainer.lock(secondBlock, true);
            BoundaryContainer.lock(endContainer, true);
            applyDefaultFormat((Block)block);
            BoundaryContainer.unlock(secondBlock);
            BoundaryContainer.unlock(endContainer);
          }
        }
        block = blockIterator.getSibling(block, false);
      }
    }
  }

  /**
   * Locks and formats the range.
   */

  private void lockAndFormatRange() {
    // Both ends are locked with lock(true) before formatting. Each container from start to end is
    // then formatted together with all its nested block-level descendants.
    startContainer.lock(true);
    endContainer.lock(true);
    if (multipleContainers) {
      formatBlockTree(startContainer);
      BoundaryContainer range = blockIterator.getNextSibling(startContainer);
      while (range != null && !range.equals(endContainer)) {
        formatBlockTree(range);
        range = blockIterator.getNextSibling(range);
      }
      formatBlockTree(endContainer);
    } else {
      formatBlockTree(startContainer);
    }
  }

  /**
   * Formats a block tree.
   */

  private void formatBlockTree(Range range) {
    // Depth-first: a range is formatted before its children, and each child's subtree before the
    // next sibling.
    if (range != null) {
      formatBlockContent(range);
      BoundaryContainer child = blockIterator.getFirstChild(range);
      while (child != null) {
        formatBlockTree(child);
        child = blockIterator.getNextSibling(child);
      }
    }
  }

  /**
   * Formats the contents of a block.
   */

  private void formatBlockContent(Range range) {
    // A block without inline content goes through SingleNBSPCleanup; any other block goes through
    // LineBreakCleanup.
    if (range instanceof Block) {
      Block block = (Block)range;
      if (!block.hasInlineContent()) {
        ensureSingleNBSPCleanup();
        singleNBSPCleanup.setBlock(block);
        singleNBSPCleanup.performEditOperation();
      } else {
        ensureLineBreakCleanup();
        lineBreakCleanup.setBlock(block);
        lineBreakCleanup.performEditOperation();
      }
    }
    // Each non-root element receives the empty form of every root block format, one format at a
    // time.
    if (!editorKit4.isRootElement(range)) {
      int formatCount = editorKit4.getRootBlockFormatCount();
      if (formatCount > 0) {
        ensureRootBlockFormatting();
        rootBlockFormatting.setElement((BoundaryContainer)range);
        for (int index = 0; index < formatCount; index++) {
          Format format = editorKit4.getRootBlockFormat(index);
          rootBlockFormatting.setFormat(format.getEmptyFormat());
          rootBlockFormatting.performEditOperation();
        }
      }
    }
  }

  /**
   * Determines the merge actions for each block.
   */

  private void determineMergeActions() {
    // The first half is merged when merging is on and a start block exists, and deleted when it
    // holds only space. The second half is merged only when several containers are involved. For
    // example, with one container and merging on, secondAction stays ACTION_NONE even if
    // secondBlock is space-only.
    if (firstBlock != null) {
      if (isMerge() && firstMergeBlock != null) {
        firstAction = ACTION_MERGE;
      } else if (firstBlock.isSpaceOnly()) {
        firstAction = ACTION_DELETE;
      }
    }
    if (secondBlock != null) {
      if (isMerge() && secondMergeBlock != null) {
        if (multipleContainers) {
          secondAction = ACTION_MERGE;
        }
      } else if (secondBlock.isSpaceOnly()) {
        secondAction = ACTION_DELETE;
      }
    }
  }

  /**
   * Applies inline formats to the edit range.
   */

  private void applyInlineFormats() {
    // Runs only when inline formats are enabled. It collects the block fragments covered by the
    // node range and applies every inline format to each fragment that needsInlineFormat accepts.
    if (getApplyInlineFormats() && nodeRange != null) {
      ensureFragmentList();
      fragmentList.clear();
      editorKit4.collectBlockFragments(nodeRange, fragmentList);
      int fragmentCount = fragmentList.size();
      if (fragmentCount > 0) {
        InlineToolkit inlineToolkit = editorKit4.getInlineToolkit();
        int formatCount = inlineToolkit.getInlineFormatCount();
        if (formatCount > 0) {
          // The end containers are locked with a false flag here, unlike the lock(true) calls
          // elsewhere, and unlocked after the loop.
          BoundaryContainer.lock(startContainer, false);
          BoundaryContainer.lock(endContainer, false);
          ensureInlineFormatting();
          inlineFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
          // Fragments are processed from last to first.
          for (int index = fragmentCount - 1; index >= 0; index--) {
            BlockFragment fragment = (BlockFragment)fragmentList.get(index);
            Block block = fragment.getBlock();
            if (needsInlineFormat(block)) {
              inlineFormatting.setBlock(block);
              inlineFormatting.setRange(fragment.getFragment());
              for (int formatIndex = 0; formatIndex < formatCount; formatIndex++) {
                inlineFormatting.setFormat(inlineToolkit.getInlineFormat(formatIndex));
                inlineFormatting.performEditOperation();
              }
            }
          }
          BoundaryContainer.unlock(startContainer);
          BoundaryContainer.unlock(endContainer);
        }
      }
    }
  }

  /**
   * Applies root formats to the root blocks in the edit range.
   */

  private void applyRootFormats() {
    // Applies only when both end containers are root elements; the containers are walked as in
    // lockAndFormatRange.
    if (startContainer != null && endContainer != null) {
      if (editorKit4.isRootElement(startContainer) && editorKit4.isRootElement(endContainer)) {
        startContainer.lock(true);
        endContainer.lock(true);
        if (multipleContainers) {
          applyRootFormat(startContainer);
          BoundaryContainer range = blockIterator.getNextSibling(startContainer);
          while (range != null && !range.equals(endContainer)) {
            applyRootFormat(range);
            range = blockIterator.getNextSibling(range);
          }
          applyRootFormat(endContainer);
        } else {
          applyRootFormat(startContainer);
        }
      }
    }
  }

  /**
   * Applies a root format to a root block which has no explicit format applied.
   */

  private void applyRootFormat(BoundaryContainer range) {
    // A valid root format is applied only when the element's own format for it is non-null and
    // empty; otherwise the element is left as it is.
    int formatCount = editorKit4.getRootBlockFormatCount();
    if (formatCount > 0) {
      ensureRootBlockFormatting();
      rootBlockFormatting.setElement(range);
      for (int index = 0; index < formatCount; index++) {
        Format format = editorKit4.getRootBlockFormat(index);
        if (format.isValid()) {
          Format elementFormat = editorKit4.getFormatForElement(range, format);
          if (elementFormat != null) {
            if (elementFormat.isEmpty()) {
              rootBlockFormatting.setFormat(format);
              rootBlockFormatting.performEditOperation();
            }
          }
        }
      }
    }
  }

  /**
   * Determines whether a fragment needs an inline format.
   */

  private boolean needsInlineFormat(Block block) {
    // The start block is skipped only when it will be merged, forwardsMerge is false, and it holds
    // only space. The end block is skipped only when it will be merged, backwardsMerge is true,
    // and it holds only space. Blocks in between always qualify, and null never does.
    if (block != null) {
      if (block.equals(startContainer)) {
        return firstAction != ACTION_MERGE || forwardsMerge || !block.isSpaceOnly();
      } else if (block.equals(endContainer)) {
        return secondAction != ACTION_MERGE || !backwardsMerge || !block.isSpaceOnly();
      } else {
        return true;
      }
    }
    return false;
  }

  /**
   * Performs the block merges and deletions.
   */

  private void performMergeOrDelete() {
    // firstAction is set only when firstBlock is non-null. A merge joins firstBlock with
    // firstMergeBlock in the forwardsMerge direction; a delete removes firstBlock with
    // startContainer locked.
    if (firstAction != ACTION_NONE) {
      BoundaryContainer.lock(secondBlock, true);
      BoundaryContainer.lock(endContainer, true);
      switch (firstAction) {
        case ACTION_MERGE:
          // With one container, a non-forward merge of two anonymous halves first gives
          // secondBlock the default paragraph format.
          if (!multipleContainers && !forwardsMerge && firstBlock.isAnonymous() && secondBlock != null && secondBlock.isAnonymous()) {
            applyDefaultFormat(secondBlock);
          }
          ensureBlockMerging();
          blockMerging.setFirstBlock(firstBlock);
          blockMerging.setSecondBlock(firstMergeBlock);
          blockMerging.setForwards(forwardsMerge);
          blockMerging.performEditOperation();
          break;
        case ACTION_DELETE:
          BoundaryContainer.lock(startContainer, true);
          ensureBlockDeletion();
          blockDeletion.setBlock(firstBlock);
          blockDeletion.performEditOperation();
          BoundaryContainer.unlock(startContainer);
          break;
      }
      BoundaryContainer.unlock(secondBlock);
      BoundaryContainer.unlock(endContainer);
    }
    // A second merge joins secondMergeBlock with secondBlock in the backwardsMerge direction; a
    // delete removes secondBlock.
    if (secondAction != ACTION_NONE) {
      switch (secondAction) {
        case ACTION_MERGE:
          if (!multipleContainers && backwardsMerge && firstBlock.isAnonymous() && secondBlock != null && secondBlock.isAnonymous()) {
            applyDefaultFormat(firstBlock);
          }
          ensureBlockMerging();
          blockMerging.setFirstBlock(secondMergeBlock);
          blockMerging.setSecondBlock(secondBlock);
          blockMerging.setForwards(backwardsMerge);
          blockMerging.performEditOperation();
          break;
        case ACTION_DELETE:
          ensureBlockDeletion();
          blockDeletion.setBlock(secondBlock);
          blockDeletion.performEditOperation();
          break;
      }
    }
  }

  /**
   * Applies the default paragraph format to a block.
   */

  private void applyDefaultFormat(Block block) {
    // Uses the block toolkit's default paragraph format; a null block is ignored.
    if (block != null) {
      ensureBlockFormatting();
      blockFormatting.setBlock(block);
      Format defaultFormat = getBlockToolkit().getDefaultParagraphFormat();
      blockFormatting.setFormat(defaultFormat);
      // The ignore-read-only flag is passed on to the block formatting.
      blockFormatting.setIgnoreReadOnly(getIgnoreReadOnly());
      blockFormatting.performEditOperation();
    }
  }

  /**
   * Resets ranges before a new edit operation.
   */

  private void resetRanges() {
    nodeRange = null;
    insertionRange = null;
  }

  /**
   * Clears all state.
   */

  private void clearState() {
    // Only this object's reference to the kit is dropped; helpers keep the kit they were given.
    editorKit4 = null;
    blockIterator = null;
    firstBlock = null;
    secondBlock = null;
    forwardsMerge = false;
    backwardsMerge = false;
    multipleContainers = false;
    firstAction = ACTION_NONE;
    secondAction = ACTION_NONE;
    startContainer = null;
    firstMergeBlock = null;
    endContainer = null;
    secondMergeBlock = null;
    // The lists are cleared rather than replaced, so the same objects are reused on the next run
    // and remain the ones already handed to existing helpers.
    if (boundaryList != null) {
      boundaryList.clear();
    }
    if (fragmentList != null) {
      fragmentList.clear();
    }
  }

  /**
   * Ensures the existence of a boundary container list.
   */

  private void ensureBoundaryList() {
    if (boundaryList == null) {
      boundaryList = new ArrayList();
    }
    // The caller's boundary list, if any, is added as a single element of boundaryList.
    List list = getBoundaryContainerList();
    if (list != null) {
      boundaryList.add(list);
    }
  }

  /**
   * Ensures the existence of a fragment list.
   */

  private void ensureFragmentList() {
    if (fragmentList == null) {
      fragmentList = new ArrayList();
    }
  }

  /**
   * Ensures the existence of a ChildInsertion.
   */

  private void ensureChildInsertion() {
    if (childInsertion == null) {
      // Read-only is ignored because insertNode already checks restrictions before calling it.
      childInsertion = new ChildInsertion(editorKit4);
      childInsertion.setBoundaryContainerList(boundaryList);
      childInsertion.setIgnoreReadOnly(true);
    }
  }

  /**
   * Ensures the existence of a BlockSplitting.
   */

  private void ensureBlockSplitting() {
    if (blockSplitting == null) {
      // BlockSplitting, BlockFormatting and InlineFormatting receive the ignore-read-only flag on
      // every run. The other helpers have it fixed to true at creation.
      blockSplitting = new BlockSplitting(editorKit4);
      blockSplitting.setBoundaryContainerList(boundaryList);
    }
  }

  /**
   * Ensures the existence of a BlockDeletion.
   */

  private void ensureBlockDeletion() {
    if (blockDeletion == null) {
      blockDeletion = new BlockDeletion(editorKit4);
      blockDeletion.setBoundaryContainerList(boundaryList);
      blockDeletion.setIgnoreReadOnly(true);
    }
  }

  /**
   * Ensures the existence of a BlockMerging.
   */

  private void ensureBlockMerging() {
    if (blockMerging == null) {
      blockMerging = new BlockMerging(editorKit4);
      blockMerging.setBoundaryContainerList(boundaryList);
      blockMerging.setIgnoreReadOnly(true);
    }
  }

  /**
   * Ensures the existence of a BlockFormatting.
   */

  private void ensureBlockFormatting() {
    if (blockFormatting == null) {
      blockFormatting = new BlockFormatting(editorKit4);
      blockFormatting.setBoundaryContainerList(boundaryList);
    }
  }

  /**
   * Ensures the existence of a SingleNBSPCleanup.
   */

  private void ensureSingleNBSPCleanup() {
    if (singleNBSPCleanup == null) {
      singleNBSPCleanup = new SingleNBSPCleanup(editorKit4);
      singleNBSPCleanup.setBoundaryContainerList(boundaryList);
      singleNBSPCleanup.setForwards(true);
      singleNBSPCleanup.setIgnoreReadOnly(true);
    }
  }

  /**
   * Ensures the existence of a LineBreakCleanup.
   */

  private void ensureLineBreakCleanup() {
    if (lineBreakCleanup == null) {
      lineBreakCleanup = new LineBreakCleanup(editorKit4);
      lineBreakCleanup.setBoundaryContainerList(boundaryList);
      lineBreakCleanup.setIgnoreReadOnly(true);
    }
  }

  /**
   * Ensures the existence of a InlineFormatting.
   */

  private void ensureInlineFormatting() {
    if (inlineFormatting == null) {
      inlineFormatting = new InlineFormatting(editorKit4);
      inlineFormatting.setBoundaryContainerList(boundaryList);
    }
  }

  /**
   * Ensures the existence of a RootBlockFormatting.
   */

  private void ensureRootBlockFormatting() {
    if (rootBlockFormatting == null) {
      rootBlockFormatting = new RootBlockFormatting(editorKit4);
      rootBlockFormatting.setBoundaryContainerList(boundaryList);
      rootBlockFormatting.setIgnoreReadOnly(true);
    }
  }

}
