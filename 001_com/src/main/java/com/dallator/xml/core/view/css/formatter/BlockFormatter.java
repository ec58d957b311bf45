package com.dallator.xml.core.view.css.formatter;

import com.dallator.util.css.properties.ClearProperty;
import com.dallator.xml.core.view.css.BlockBoxView;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.FloatedBoxView;
import com.dallator.xml.core.view.css.UndividableContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.floats.FloatFilterFactory;
import com.dallator.xml.core.view.css.iterator.ViewTreeIterator;
import com.dallator.xml.core.view.css.pagination.BreakAnalysisResult;
import com.dallator.xml.core.view.css.pagination.MasterBreakOperation;
import com.dallator.xml.core.view.css.pagination.MasterMergeOperation;
import com.dallator.xml.core.view.css.pagination.MergeAnalysisResult;
import com.dallator.xml.core.view.css.pagination.PaginationToolkit;
import com.dallator.xml.core.view.css.pagination.ViewTreeMergeOperation;

import java.awt.Rectangle;

public class BlockFormatter extends FloatLayoutingFormatter {

  /**
   * Starts at Integer.MAX_VALUE so the first merge search has no bottom limit; each finished
   * layout2 narrows it.
   */
  private int layoutBottom = Integer.MAX_VALUE;

  /**
   * Block Formatter Constructor, Could be constructed only by its view node
   */
  public BlockFormatter(BoxView node) {
    super(node);
  }

  @Override
  void layout2(int availableWidth, int availableHeight) {

    // init all values/properties needed for formatting
    BlockBoxView child = null, lastLayoutedChild = null;
    int blockHeight = 0, prevBlockHeight = 0, blockWidth = availableWidth, clearY = 0;
    short prevSibLayoutResult = (short) 0;
    BoxView view = getView();
    ViewRoot viewRoot = view.getViewRoot();
    FloatFormatter floatFormatter;

    child = (BlockBoxView)view.getFirstLayoutedChild();

    Rectangle blockContentRect = view.getContent();
    blockContentRect.width = availableWidth;// needed to compute percentage
    // margins
    view.setHasBeenSplitted(false);
    setLayoutResult((short) 0);

    while(!viewRoot.isAborted()) {
      if (child == null) {
        // A null child with a pending non-zero result means the last child did not fit, so this
        // block must be split instead of merging more content.
        if (prevSibLayoutResult != 0) {
          /*
           * The last child has not been layouted completely, so we need to
           * stop our layouting here and split this block.
           */
          setLayoutResult((short) 2);
          break;
        }
        if (getLayoutResult() != 0 || hasPreLayoutSplit()) {
          /*
           * There was a totally unpredicated event, so we stop, because
           * either a floating indicated other layouters to restart layouting
           * or a formatter to newly format a pre-layouted from
           * FloatLayouterFormatter or the current formatter has just
           * responded with INCOMPLETE
           */
          break;
        }
        /*
         * There are some candidates for merging that can happen to be layouted
         */
        BlockBoxView mergeCandidate = findMergeTarget(availableHeight, blockHeight, layoutBottom);
        if (mergeCandidate != null) {
          child = mergeCandidate;
          // Merging can hand back the child just laid out; restore the height saved before it so
          // its extent is not counted twice.
          if (child == lastLayoutedChild) {
            blockHeight = prevBlockHeight;
          }
        } else {
          setLayoutResult((short) 0);
          break;
        }
      } // !child

      // Saved before margin collapse and clearance so a merged-back or detached child can undo its
      // contribution.
      prevBlockHeight = blockHeight;

      int oldRelativeY = child.getBoxOffset().y;

      if (child.getFloatType(true) == 0) {
        child.computeUsedValues();
      }

      /*
       * Collapse the margin top.
       */
      blockHeight = blockHeight + MarginCollapseToolkit.collapseMarginTop(view, child);

      /*
       * Adjust the temp content rect.
       */
      child.setRelativePosition(0, blockHeight);

      /*
       * Process the formatting of the child.
       */

      int childLeftIndent = 0, childRightIndent = 0;
      /*
       * Get the value of the 'clear'-property.
       */
      floatFormatter = view.getFloatFormatter();
      if (child.isNormalFlow() && floatFormatter != null) {
        assert child.isBlock();
        short clearVal = child.getClearValue();
        /*
         * Insert a break before the child, if the pagination requires one.
         */
        PaginationToolkit paginationToolkit = view.getViewRoot().getPaginationToolkit();
        if (paginationToolkit.isBreakableInBreakEnvironment(child)) {
          BreakAnalysisResult breakResult = paginationToolkit.isBreakRequiredInContext(child, true);
          if ((breakResult != null) && !breakResult.isAlreadyExisting()
              && !PaginationToolkit.isInsideBubble(breakResult.getBreakBox())) {
            MasterBreakOperation operation = new MasterBreakOperation(view.getViewRoot());
            operation.setAnalysisResult(breakResult);
            operation.perform();
            // After inserting a break, a later child inside the current undividable container just
            // stops here; otherwise the block reports INCOMPLETE so an outer level can relayout.
            if ((child != view.getFirstLayoutedChild())
                && view.getViewRoot().getCSSLayouter().isCurrentLayoutedUndividableContainer(view.getUndividableContainer((short) 0))) {
              break;
            } else {
              setLayoutComplete(false);
              setLayoutResult((short) 1);
              break;
            }
          }
          /*
           * Break before the child, if a float it has to clear continues
           * in a next twin.
           */
          BreakAnalysisResult floatBreakResult = findFloatClearBreak(child, clearVal);
          if (floatBreakResult != null) {
            MasterBreakOperation operation = new MasterBreakOperation(child.getViewRoot());
            operation.setAnalysisResult(floatBreakResult);
            operation.perform();
          }
        } // breakable in break env.
        // clear values that move the child below the floats
        switch (clearVal) {
        case 157:
        case 159:
        case 181:
          clearY = floatFormatter.getClearY(child, clearVal);
          blockHeight = Math.max(blockHeight, clearY);
          break;
        }
      } // floatFormatter != null
      switch (child.getFloatType(true)) {
      case 1:
        floatFormatter.positionFloat((FloatedBoxView)child, blockHeight, availableWidth,
            availableWidth, availableHeight);
        prevSibLayoutResult = (short) 0;
        break;
      case 0:
        int floatBlockWidth = availableWidth;

        if (floatFormatter != null && (child.isTableBoxSemantic() || child.isReplacedElement()
            || child.isNormalFlow() && child.isBlockFormattingContext())) {
          FloatFormatter.FloatedWidths widths = floatFormatter
              .getFloatedWidths(view, child, blockHeight);
          childLeftIndent = widths.getLeftWidth();
          childRightIndent = widths.getRightWidth();
          floatBlockWidth = availableWidth - childLeftIndent;

          // if the space left beside the floats is narrower than the
          // minimum width of the child, we must
          // 1. reset childLeftIndent and childRightIndent to be able
          // to use whole available width
          // 2. reset floatBlockWidth to be able to use whole available
          // width
          // 3. calculate clearY
          // 4. set blockHeight to clearY when bigger than blockHeight
          if (childLeftIndent > 0 && availableWidth > childRightIndent
              && (availableWidth - childLeftIndent - childRightIndent < child
                  .computeMinWidth(availableWidth))) {
            childLeftIndent = 0;
            childRightIndent = 0;
            clearY = floatFormatter.getFloatFreeY(child, true);
            blockHeight = Math.max(blockHeight, clearY);
            floatBlockWidth = availableWidth;
          }
        }

        if (!child.isAbsolutePositioned()) {
          PaginationToolkit paginationToolkit = view.getViewRoot().getPaginationToolkit();
          /*
           * Try to pull the following boxes into the current page.
           */
          if (paginationToolkit.isPullNecessary(blockHeight, oldRelativeY, availableHeight,
              availableHeight)) {
            MergeAnalysisResult pullResult = paginationToolkit.isPullAllowed(
                child, view);
            if (pullResult != null) {
              MasterMergeOperation pullOperation = new MasterMergeOperation(view.getViewRoot());
              pullOperation.setAnalysisResult(pullResult);
              pullOperation.perform();
            } else if (child.hasNextTwin()) {
              child.setLayoutStateInSubtree((short) 1);
            }
          }
          // A child whose bottom already lies past the remaining height is marked for relayout
          // across its subtree before being laid out again.
          int maxChildLayoutedHeight = getRemainingContentHeight(availableHeight);
          if (child.getBottom() > maxChildLayoutedHeight) {
            child.setLayoutStateInSubtree((short) 1);
          }
          getLayouter().layout(child, childLeftIndent, blockHeight, floatBlockWidth, availableHeight
              + blockHeight);
          prevSibLayoutResult = child.getFormatter().getLayoutResult();
        }
        break;

      } // child.getFloatType(true)

      /*
       * Map the layout result of the child to the result of this block. If
       * the child is INCOMPLETE, we'll return INCOMPLETE also, unless the
       * current undividable container has to be split. If the child
       * resulted in a split, we must split this layout area
       */
      switch (prevSibLayoutResult) {
      case 1:
        if (child.getParent() == view) {
          setLayoutResult((short) 1);
          break;
        }
        UndividableContainerBox undividableContainer = view
            .getUndividableContainer((short) 0);
        if (!view.getViewRoot().getCSSLayouter().isCurrentLayoutedUndividableContainer(
            undividableContainer)) {
          setLayoutResult((short) 1);
          break;
        }
        // fall through
      case 2:
      case 3:
        setLayoutResult((short) 2);
        break;
      default:
        setLayoutResult((short) 0);
        break;
      }

      /*
       * We need to have a possibility to immediately exit the
       * formatting, when the formatted child is under constraint of an
       * undividable container and has responded with INCOMPLETE
       */
      if (getLayoutResult() == 1) {
        break;
      }

      /*
       * Let handleChildLayout(...) decide, whether the layouting of this
       * block has to stop here
       */
      if (child.getViewRoot() != null) {
        if (handleChildLayout(child, availableHeight, (short) 0)) {
          break;
        }

        if (child.isNormalFlow()) {
          blockHeight = child.getBottom();
          blockWidth = Math.max(blockWidth, child.getWidth());
        }
        PaginationToolkit paginationToolkit = view.getViewRoot().getPaginationToolkit();

        if (paginationToolkit.isBreakableInBreakEnvironment(child)) {
          BreakAnalysisResult breakResult = paginationToolkit
              .isBreakRequiredInContext(child, false);
          if (breakResult != null && !breakResult.isAlreadyExisting()) {
            MasterBreakOperation breakOperation = new MasterBreakOperation(view.getViewRoot());
            breakOperation.setAnalysisResult(breakResult);
            breakOperation.perform();
            // A break after the child moves its following siblings away, so nothing may follow it
            // here.
            assert (child.getNextLayoutedSibling() == null);
            setLayoutResult((short) 3);
            break;
          }
        }
      }

      lastLayoutedChild = child;

      // A detached empty twin contributed no height, so blockHeight rolls back to the value saved
      // before it; the next sibling is read before detaching because detachSingle unlinks the
      // child.
      if (isDetachableNode(child)) {
        BlockBoxView nextSibling = (BlockBoxView)child.getNextLayoutedSibling();
        child.detachSingle();
        child = nextSibling;
        blockHeight = prevBlockHeight;
      } else {
        child = (BlockBoxView)child.getNextLayoutedSibling();
      }
    } // while (!viewRoot.isAborted())
    /*
     * Set width and height of content rect and adjust to current and
     * upper formatting context accordingly
     */
    blockContentRect.width = blockWidth;
    updateContentHeight(blockHeight);
    // Remembered for the next pass, where findMergeTarget receives it as the bottom bound; for
    // availableHeight 800 and blockHeight 300 it becomes 1100.
    layoutBottom = availableHeight + blockHeight;
  } // layout2

  private void updateContentHeight(int blockHeight) {
    BoxView view = getView();
    BoxView lastChild = view.getBottomLayoutedChild();
    Rectangle blockContentRect = view.getContent();
    if (lastChild == null) {
      blockContentRect.height = 0;
    } else {
      blockContentRect.height = ((BoxView)lastChild).getBottom();
      blockContentRect.height += MarginCollapseToolkit.collapseMarginBottomForHeight(view,
          (BoxView)lastChild);
    }

    // Only an auto height takes the content height; an explicit height and column boxes keep their
    // own value.
    if (view.getHeightComputedValue().isAuto() && !view.isColumnBox()) {
      view.getHeightComputedValue().setPixelValue(blockContentRect.height);
    }
  }

  /**
   * Returns true when the caller has to stop laying out further children; the layout result then
   * says why.
   */
  protected final boolean handleChildLayout(BoxView nWorkingBox, int availableHeight,
      short layoutLevel) {

    BoxView view = getView();
    // A lost view root means layout of the whole context was aborted, so report INCOMPLETE.
    if (view.getViewRoot() == null) {
      // the current formatter has been aborted by a FloatFormatter
      // for the whole layouting context
      setLayoutComplete(false);
      setLayoutResult((short) 1);
      return true;
    }
    /*
     * Check, whether the child has responded with INCOMPLETE and we need
     * to break the layouting here
     */
    if (!nWorkingBox.getFormatter().isLayoutComplete()) {
      // means, the layouter could really react
      if (nWorkingBox.getParent() == getView()) {
        // Inside an undividable container being laid out, the container handles the retry, so no
        // result is set here.
        if (!getView().isInsideLayoutedUndividableContainer((short) 0)) {
          setLayoutResult((short) 1);
        }
      } else {
        // means, the layouter could not react and we must exit to the
        // next higher backtacking level in the block backtracking
        // framework. That might need a heavy reorganization of
        // structures
        setLayoutResult((short) 2);
      }
      return true;
    }

    UndividableContainerBox undividableContainer = view
        .getUndividableContainer(layoutLevel);
    boolean isCurrentContainer = view.getViewRoot().getCSSLayouter().isCurrentLayoutedUndividableContainer(
        undividableContainer);

    switch (nWorkingBox.getFloatType(true)) {
    case 0:
      if (nWorkingBox.getFormatter().isSplitLayout()) {
        setLayoutResult((short) 2);
        return true;
      }
      break;
    case 1:
      // we must get back to the undividable container if we are
      // inside one. The following test finds out about this.
      // If we are somewhere in the middle of the current container, we
      // have already performed Float-Layout and have found out, that this
      // float cannot be positioned at the current horizontal line. We must
      // now better set an INCOMPLETE here, to get back to the undividable
      // container.
      if ((undividableContainer != null) && !isCurrentContainer) {
        setLayoutComplete(false);
        setLayoutResult((short) 1);
        return true;
      }
      break;
    }

    PaginationToolkit paginationToolkit = view.getViewRoot().getPaginationToolkit();

    /*
     * Test here with the PaginationToolkit if new pages/areas can be
     * allocated when the child needs a break to continue layouting
     */
    if (paginationToolkit.isBreakableInBreakEnvironment(nWorkingBox)) {
      // Overconsumed height is checked only for a direct child of the current container; any other
      // case splits.
      if ((nWorkingBox.getParent() == view) && isCurrentContainer) {
        assert (nWorkingBox.isInsideLayoutedUndividableContainer(layoutLevel));
        if (handleOverconsumedHeightBreak(nWorkingBox, layoutLevel, paginationToolkit.isBreakNecessary(view,
            nWorkingBox, availableHeight, layoutLevel))) {
          return true;
        }
      } else {
        setLayoutResult((short) 2);
        return true;
      }
    }
    setLayoutResult((short) 0);
    return false;
  }

  @Override
  public boolean isBlockFormatter() {
    return true;
  }

  @Override
  public Formatter cloneFormatter(BoxView node) {
    node.setFormatter(new BlockFormatter(node));
    return node.getFormatter();
  }

  /**
   * Returns a break before the node when a float it clears continues in a next twin, so the node
   * starts after that float ends; otherwise returns null.
   */
  private BreakAnalysisResult findFloatClearBreak(BoxView node, short clearVal) {
    BoxView root = getView();
    // Without floats or without a clearing value there is nothing to break for.
    if (!root.getViewRoot().hasFloats() || !ClearProperty.isCleared(clearVal)) {
      return null;
    }
    /*
     * Look for a cleared float that continues in a next twin.
     */
    FloatFormatter floatFormatter = root.getFloatFormatter();
    ViewTreeIterator iter = floatFormatter.getFloatIterator(node, (short)-1,
        FloatFilterFactory.getFilter(clearVal));
    FloatedBoxView floatBox = (FloatedBoxView)FloatFormatter.nextFloat(iter, node);
    /*
     * Return, if no next twins for floats are found.
     */
    while (floatBox != null) {
      if (floatBox.hasNextTwin()) {
        return new BreakAnalysisResult(node, (short) 0);
      }
      floatBox = (FloatedBoxView)FloatFormatter.nextFloat(iter, node);
    }
    return null;
  }

  /**
   * Test, if a node can be detached from the view tree.
   */
  private boolean isDetachableNode(BoxViewNode node) {
    /*
     * The node can be detached, if it has no children and has previous or
     * next twins. Special rule: if the node is a tablecell, then test, whether
     * the parent has a next twin.
     */
    if ((node == null) || node.hasChildren()
        || (!node.hasPreviousTwin() && !node.hasNextTwin())) {
      return false;
    }
    // A table cell is kept while the parent of this view continues in a next twin.
    if (node.isTableCell() && getView().getParent().hasNextTwin()) {
      return false;
    }
    return true;
  }

  /**
   * False when the view has no float formatter.
   */
  private boolean hasPreLayoutSplit() {
    FloatFormatter floatFormatter = getView().getFloatFormatter();
    return floatFormatter != null ? floatFormatter.isPreLayoutSplit() : false;
  }

  /**
   * Merge following twins into the view and return the merged box, if any.
   */
  private BlockBoxView findMergeTarget(int availableHeight, int blockHeight, int bottom) {
    BlockBoxView result = null;
    BoxView view = getView();
    PaginationToolkit paginationToolkit = view.getViewRoot().getPaginationToolkit();
    /*
     * Do merging!!!
     */
    while (isMergeCandidate(view, result)) {
      MergeAnalysisResult mergeResult = paginationToolkit.isMergeAllowed(view,
          availableHeight, blockHeight, bottom);
      if (mergeResult != null) {
        result = (BlockBoxView)performMerge(view.getViewRoot(), mergeResult);
      } else {
        break;
      }
    }
    return result;
  }

  /**
   * Test, if nothing has been merged yet and the node has a next twin or is
   * an undividable container with a next sibling.
   */
  private boolean isMergeCandidate(BoxViewNode node, BoxViewNode result) {
    return ((result == null) && ((node.getNextTwin() != null) || (node.isUndividableContainerBox() && (node
        .getNextSibling() != null))));
  }

  private BoxViewNode performMerge(ViewRoot root, MergeAnalysisResult mergeResult) {
    ViewTreeMergeOperation merger = new ViewTreeMergeOperation(root);
    merger.setAnalysisResult(mergeResult);
    merger.perform();
    return merger.getResult();
  }

}
