package com.dallator.xml.core.view.css.block;

import com.dallator.util.SystemUtils;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.block.FormatterFactory.FormatterType;
import com.dallator.xml.core.view.css.pagination.BoxSplitter;
import com.dallator.xml.core.view.css.pagination.BreakResult;
import com.dallator.xml.core.view.css.pagination.BreakTwins;
import com.dallator.xml.core.view.css.pagination.PageBoxUpdater;
import com.dallator.xml.core.view.css.pagination.PageBreakResolver;
import com.dallator.xml.core.view.css.regions.RegionFlowContent;

/**
 * The <code>BaseFormatter</code> is used as a base class for all formatters.
 * It holds the functionality that is shared by many different formatters.
 */
public abstract class BaseFormatter {
  
  /**
   * The box is fixed for the formatter's lifetime.
   */
  private final BlockBox box;
  
  private boolean splitEnabled = true;
  private boolean hasBeenSplit;
  private BreakPosition splitState = BreakPosition.SPLIT_NONE;
  /**
   * Cleared by a layout pass that leaves content to be laid out again (e.g. after a split to the
   * next container); the layouter finishes the box only while it is set.
   */
  private boolean layoutComplete = true;
  
  
  public BaseFormatter(BlockBox box) {
    this.box = box;
  }

  
  /**
   * Gets the box.
   * 
   * @return the box.
   */
  public final BlockBox getBox() {
    return box;
  }
  
  
  /**
   * Gets the viewRoot of the box.
   * 
   * @return the viewRoot.
   */
  public final ViewRoot getViewRoot3() {
    return box.getViewRoot();
  }
  
  
  /**
   * Gets the remaining height that is available inside the nearest undividable
   * container (relative to the given content y offset). Note that this method
   * returns the remaining height including overflow (i.e. it might be negative).
   * 
   * @return The remaining height that is available, {@link Integer#MAX_VALUE} if
   * no container is present.
   */
  public float getRemainingContainerHeight(float contentY) {
    BlockBox current = box;

    while (current != null) {
      if (current.isUndividableContainerBox()) {
        return ((PageContainerBox) current).getFootnoteFreeHeight() - contentY;
      }

      current = current.getParent();
    }
    return Integer.MAX_VALUE;
  }


  /**
   * Lays out the content of this box and computes the size that is consumed
   * by the box itself.
   * 
   * @param availibleHeight
   *          the available height
   */
  public abstract void layout(float availibleHeight);
  

  /**
   * Gets the type of this formatter. This allows to treat formatters
   * more like an enum.
   */
  public abstract FormatterType getType();
  
  
  /**
   * Indicates whether this formatter delegates its formatting requests to
   * another formatter.
   *
   * @return <code>true</code> if this formatter delegates its work to any other
   * formatter, <code>false</code> otherwise.
   */
  public boolean isDelegating() {
    return false;
  }

  
  public void setSplitEnabled(boolean splitable) {
    splitEnabled = splitable;
  }
  
  
  public boolean isSplitEnabled() {
    return splitEnabled;
  }
  
  
  protected void setHasBeenSplit(boolean hasBeenSplit) {
    this.hasBeenSplit = hasBeenSplit;
  }
  
  
  public boolean hasBeenSplit() {
    return hasBeenSplit;
  }
  
  
  public void setLayoutComplete(boolean layoutComplete) {
    this.layoutComplete = layoutComplete;
  }


  public boolean isComplete() {
    return layoutComplete;
  }


  public BreakPosition getBreakPosition() {
    return splitState;
  }
  
  
  /**
   * Each state also sets the split switch and the box's split flag. BEFORE disables further splits
   * and clears the flag. INSIDE enables splits and sets the flag. AFTER enables splits and clears
   * the flag. NONE changes only the state.
   */
  public void setBreakPosition(BreakPosition splitState) {
    this.splitState = splitState;
    
    switch (splitState) {
    case SPLIT_BEFORE:
      setSplitEnabled(false);
      box.setHasBeenSplit(false);
      break;
      
    case SPLIT_INSIDE:
      setSplitEnabled(true);
      box.setHasBeenSplit(true);
      break;
      
    case SPLIT_AFTER:
      setSplitEnabled(true);
      box.setHasBeenSplit(false);
      break;
      
    default:
      break;
    }
  }
  
  /**
   * Returns the cssLayouter.
   * 
   * @return The cssLayouter.
   */
  public final BoxLayouter getCSSLayouter2() {
    return box.getViewRoot().getCSSLayouter();
  }
  
  
  /**
   * Splits the specified box and its twins if necessary until the box's twins
   * do not leave their page.
   * 
   * @param blockBox the box to be split.
   * @param firstAvailibleWidth the available width on the first page to lay out
   * the box.
   * @param availibleWidth the available width on all further pages to lay out
   * the box.
   * @param availibleHeight the available height on the first page to lay out
   * the box.
   * @return The result of the split (or <code>null</code> if nothing was split).
   */
  public static BlockBox layoutAcrossPages(BlockBox blockBox, float firstAvailibleWidth, float availibleWidth, float availibleHeight) {
    BlockBox result = null;
    ViewRoot viewRoot = blockBox.getViewRoot();
    PageBreakResolver paginationToolkit = viewRoot.getPaginationToolkit();

    BreakTwins twinsBreak;
    
    // Repeats while the box has a next twin or is an undividable container with a previous page.
    // It stops once a split yields a result, when no break is found, or when aborted.
    while (hasNextTwinOrUndividable(blockBox, result) && !viewRoot.isAborted()) {
      twinsBreak = paginationToolkit.createSplitAt(blockBox, firstAvailibleWidth, availibleWidth, availibleHeight);
      if (twinsBreak == null) {
        break;
      }

      BoxSplitter splitter = new BoxSplitter(viewRoot);
      splitter.setState(twinsBreak);
      splitter.run();
      
      result = splitter.getSplitResult();
    }

    return result;
  }


  /**
   * Calculates whether the given box has a {@link BlockBox#getNextTwin() next
   * twin} or is an undividable container with a next page.
   * 
   * @param blockBox
   *          the box in question.
   * @param avoidBox
   *          if set, then <code>false</code> will always be returned.
   * @return <code>true</code> if there is more to be laid out.
   */
  private static boolean hasNextTwinOrUndividable(BlockBox blockBox, BlockBox avoidBox) {
    return avoidBox == null && (
      blockBox.getNextTwin() != null ||
      (blockBox.isUndividableContainerBox() && ((PageContainerBox)blockBox).getNextPage() != null));
  }
  
  
  @Override
  public String toString() {
    return SystemUtils.getClassSimpleName(getClass()) + (box == null ? "null" : " [" + box.toString() + "]");
  }
  
  /**
   * Returns true if a split before or inside was recorded for the break in breakResult.
   */
  protected final boolean splitBefore(BlockBox Child, BreakResult breakResult) {
    // no split before content in the first region
    RegionFlowContent regionFlowContentBox = Child.getRegionFlowContentBox();
    // Content in the first region is never split before.
    if (regionFlowContentBox != null && regionFlowContentBox.isFirstRegion()) {
      return false;
    }

    if (breakResult != null && !PageBreakResolver.hasBreakBarrier(breakResult.getBreakBox())) {
      BlockBox breakBox = breakResult.getBreakBox();

      if (breakBox == null) {
        return false;
      }
      
      if (breakBox.isColumnBox() || breakBox.isRegionFlowContentBox()
      ) {
        if (breakBox.isFirstChild()) {
          // Do not split before the first child of a column or region flow.
          return false;
        }
      }
      // Walks up while the box starts its container. It stops at an undividable container, at a
      // block in a block formatting context with no preceding break continuation, or at a box that
      // is not the first normal-flow child.
      BlockBox scope = breakBox;
      
      while (true) {
        if (scope.isUndividableContainerBox()) {
          break;
        } else if (scope.isBlock() && scope.getParent().isBlockFormattingContext()) {
          if (!PageBreakResolver.hasPrecedingBreakContinuation(scope, false)) {
            break;
          }
        } else if (!scope.isFirstNormalFlowChild()) {
          break;
        }
        /* else try parent */
        scope = scope.getParent();
      }
      
      // If the walk climbed to an undividable container, the break falls at that container's
      // start, so nothing is split.
      if (scope != breakBox && scope.isUndividableContainerBox()) {
        return false;
      }
  
      PageBoxUpdater pageBoxUpdater = new PageBoxUpdater(box.getViewRoot());
      pageBoxUpdater.setAnalysisResult(breakResult);
      pageBoxUpdater.run();
  
      // Runs after the page boxes are updated, so the moved subtree is laid out again.
      breakBox.setLayoutStateInSubtree(UpdateLevel.NEED_LAYOUT);
      
      // The split counts as inside only if Child is not the first child and the box lies inside a
      // laid-out undividable container.
      if (Child != box.getFirstChild() && box.isInsideLayoutedUndividableContainer(PageContainerBox.BreakType.NEXT)) {
        setBreakPosition(BreakPosition.SPLIT_INSIDE);
      } else {
        setBreakPosition(BreakPosition.SPLIT_BEFORE);
        setSplitEnabled(false);
      }
      return true;
    }
    return false;
  }
}
