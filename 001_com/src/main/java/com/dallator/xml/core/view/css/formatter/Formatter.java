/*
 * Abstract base for layout formatters, each bound to one BoxView whose box data it reads and
 * writes, such as the content offset. Subclasses implement layout and cloneFormatter and override
 * the kind predicates, which all return false here, so callers can tell formatter kinds apart. A
 * layout pass reports its outcome through setLayoutResult, which keeps the completion flag and the
 * view's split flag in step with the result code. During pagination, handleOverconsumedHeightBreak
 * runs a MasterBreakOperation at a break box and then stops layout by setting a result code.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.util.SystemToolkit;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.UndividableContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.pagination.BreakAnalysisResult;
import com.dallator.xml.core.view.css.pagination.MasterBreakOperation;
import com.dallator.xml.core.view.css.pagination.PaginationToolkit;

import java.awt.Point;

public abstract class Formatter {
    private BoxView view;
    /**
     * Starts true, so a formatter that has never reported a layout result counts as complete.
     */
    private boolean layoutComplete = true;
    private boolean splitLayout;
  /**
   * Copied once in the constructor from the view root's setting and not re-read by this class
   * afterwards.
   */
  public boolean fontFallbackEnabled = false;
    /**
     * Code of the last layout pass. It is 0 until setLayoutResult is called, and only codes 1 to 3
     * change the completion and split flags.
     */
    private short layoutResult = 0;
    
    /**
     * The view must be non-null and attached to a view root here, because the constructor
     * dereferences both even though getViewRoot tolerates a null view.
     */
    public Formatter(BoxView view) {
        this.view = view;
        fontFallbackEnabled = this.view.getViewRoot().isFontFallbackEnabled();
    }

    public final BoxView getView() {
        return view;
    }

    public final ViewRoot getViewRoot() {
        if (view != null) {
            return view.getViewRoot();
        }
        return null;
    }

    public final void logException(Throwable exception) {
        ViewRoot viewRoot = getViewRoot();
        if (viewRoot != null) {
            viewRoot.logException(exception);
        } else {
            exception.printStackTrace();
        }
    }

    public void unregister() {
        
    }

    public abstract void layout(int availableFormattingContextWidth, int indentationToNearestBlockBox);
    public abstract Formatter cloneFormatter(BoxView view);

    /**
     * Reads the content offset from the view's box data. setRelativePosition writes into the Point
     * that the same getter returns.
     */
    public Point getRelativePosition() {
        return view.getBoxData().getContentOffset();
    }

    /**
     * Updates the offset in place and reports whether anything changed. For example, moving from
     * (10, 5) to (10, 5) returns false, while moving to (10, 6) returns true.
     */
    public final boolean setRelativePosition(int x, int y) {
      Point contentOffset = view.getBoxData().getContentOffset();
      if (x != contentOffset.x || y != contentOffset.y) {
        contentOffset.x = x;
        contentOffset.y = y;
        return true;
      }
      else {
        return false;
      }
    }

    public boolean isBlockFormatter() {
        return false;
    }

    public boolean isInlineFormatter() {
        return false;
    }

    public boolean isTextFormatter() {
        return false;
    }
    
    public boolean isGeneratedTextFormatter() {
        return false;
    }

    public boolean isReplacedElementFormatter() {
        return false;
    }

    public boolean isTableRowGroupFormatter() {
        return false;
    }

    public boolean isTableRowFormatter() {
        return false;
    }

    public boolean isTableFormatter() {
        return false;
    }

    public boolean isInlineDelegateFormatter() {
        return false;
    }

    public boolean isPageFormatter() {
        return false;
    }

    public boolean isEmptyFormatter() {
        return false;
    }

    public boolean isMultiColumnFormatter() {
        return false;
    }
    
    public boolean isViewRootFormatter() {
        return false;
    }

    public boolean supportsLineSplitting() {
        return false;
    }

	public void setLayoutComplete(boolean layoutComplete) {
		this.layoutComplete = layoutComplete;
	}

	public boolean isLayoutComplete() {
		return layoutComplete;
	}

	protected void setSplitLayout(boolean splitLayout) {
		this.splitLayout = splitLayout;
	}
    
    public boolean isSplitLayout() {
      return splitLayout;
    }
     
    public void resetLayoutState(short how) {
    }
     
    public short getLayoutResult() {
        return layoutResult;
    }
    
    /**
     * Walks up from the view itself to the nearest undividable container and returns that
     * container's maximum available content height minus the given height. For example, 500 and
     * 120 give 380, and the result goes negative when the given height is larger. With no such
     * ancestor it returns Integer.MAX_VALUE.
     */
    public int getRemainingContentHeight(int defaultAvailableHeight) {
        BoxViewNode node = view;
        while (node != null) {
            if (node.isUndividableContainerBox()) {
                return ((UndividableContainerBox) node).getMaxAvailableContentHeight() - defaultAvailableHeight;
            }
            node = node.getParent();
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Codes 1 to 3 set both flags together: 1 leaves layout incomplete and unsplit, 2 marks it
     * complete and split, and 3 marks it complete and unsplit. Any other code is stored without
     * touching either flag.
     */
    public void setLayoutResult(short result) {
        layoutResult = result;
        switch (result) {
        case 1:
            setLayoutComplete(false);
            view.setHasBeenSplitted(false);
            break;
        case 2:
            setLayoutComplete(true);
            view.setHasBeenSplitted(true);
            break;
        case 3:
            setLayoutComplete(true);
            view.setHasBeenSplitted(false);
            break;
        }
    }

    CSSLayouter getLayouter() {
        return view.getViewRoot().getCSSLayouter();
    }
     
    public void updateFormatterStyle() {
    }

    public String toString() {
        return SystemToolkit.getSimpleClassName(getClass()) + (view == null ? "null" : " [" + view.toString() + "]");
    }

    /**
     * Returns true only when a break was performed and layout must stop. It returns false when
     * there is no analysis result, the break box is inside a bubble, there is no break box, or the
     * break box is a column box that is its parent's first child.
     */
    protected final boolean handleOverconsumedHeightBreak(BoxViewNode ancestor, short layoutResult, BreakAnalysisResult breakAnalysisResult) {
        //bubbles MUST NOT be split, also middle and bottom columns must not be split
        //in these cases we try to find a context where no overconsumed height occurs and stop laying out
        if (breakAnalysisResult != null && !PaginationToolkit.isInsideBubble(breakAnalysisResult.getBreakBox())) {
            BoxViewNode breakBox = breakAnalysisResult.getBreakBox();
            // Only breaks placed before the break box are handled here. This is checked only when
            // assertions are enabled.
            assert breakAnalysisResult.isBeforeBreak();
            MasterBreakOperation breakOperation = null;
            if (breakBox == null || (breakBox.isColumnBox() && breakBox.isFirstChild())) {
                return false;
            }
            //try to find a valid break insideLayoutedUndividableContainer
            breakOperation = new MasterBreakOperation(view.getViewRoot());
            breakOperation.setAnalysisResult(breakAnalysisResult);
            breakOperation.perform();
            // Once the break operation has performed, the whole subtree of the break box is set to
            // layout state 1.
            breakBox.setLayoutStateInSubtree((short) 1);
            //stop layouting immediately
            if (ancestor != view.getFirstLayoutedChild() && view.isInsideLayoutedUndividableContainer(layoutResult)) {
                setLayoutResult((short) 2);
            } else {
                setLayoutResult((short) 1);
                setLayoutComplete(false);
            }
            return true;
        }
        return false;
    }
}
