/*
 * Computes pixel corrections that apply vertical margin collapsing to block layout. Public methods
 * return an offset to add to a child's position or to a parent's auto height. collapseMarginTop
 * handles a child's top margin against earlier siblings, skipping empty boxes, and against its
 * parent. collapseLastAdjoiningMargin and collapseMarginBottomForHeight handle the bottom end.
 * Border or padding, a parent inside a continuous box, and splitting into twins block collapsing;
 * collapseMarginPair merges two margins, and the getCollapsed methods recurse through first or
 * last block children, calling updateStyle before reading margins.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.xml.core.view.css.BlockBoxView;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ColumnBox;
import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.LineBox;

public class MarginCollapseToolkit {
  /**
   * True when the child is the first (or last) normal-flow child at every level up to the nearest
   * undividable container, which must not be a spanner column box.
   */
  private static boolean isFlowEdgeChild(final BoxViewNode child, final boolean onTop) {
    if (child.isUndividableContainerBox()) {
      return false;
    }
    BoxViewNode flowParent = child.getParent();
    if (hasSeparatingEdge(flowParent, true)) {
      return false;
    }
    BoxViewNode currentChild = child;
    while ((flowParent != null && !currentChild.isUndividableContainerBox())) {
      // A table cell inside a table row is not compared with the row's first or last child.
      if (!flowParent.isTableRow() || !currentChild.isTableCell()) {
        if (onTop) {
          if (flowParent.getFirstNormalFlowChild() != currentChild) {
            return false;
          }
        } else {
          if (flowParent.getLastNormalFlowChild() != currentChild) {
            return false;
          }
        }
      }
      currentChild = flowParent;
      flowParent = currentChild.getParent();
    }
    if (currentChild != null && currentChild.isUndividableContainerBox()) {
      if (currentChild.isColumnBox() && ((ColumnBox)currentChild).isSpannerBox()) {
        return false;
      }
      return true;
    } else {
      return false;
    }
  }

  /**
   * This method returns the correction value to the sum of the children's heights in case of the parents height set
   * to auto
   */
  public static int collapseMarginBottomForHeight(BoxViewNode parent, BoxViewNode childBox) {
    childBox.updateStyle();
    // Removes the child's whole bottom margin; a non-empty child that may not collapse with the
    // parent adds back its collapsed bottom margin, e.g. child 10 and last grandchild 20 give -10
    // + 20 = 10.
    int result = -childBox.getMarginEdge().bottom.getPixel();
    if (!isChildCollapsingAllowed(parent, childBox, false) && !isEmptyBox((BoxView)childBox)) {
      result += getCollapsedBottomMargin(childBox);
    }
    return result;
  }

  public static int collapseMarginTop(BoxViewNode parent, BoxViewNode childBox) {
    if (!isBlockLevelFlow(childBox)) {
      return 0;
    }

    // A flow-edge child's top margin is removed entirely.
    if (isFlowEdgeChild(childBox, true)) {
      return -childBox.getMarginEdge().top.getPixel();
    }

    int corr = 0;

    BoxViewNode previousSibling = childBox.getPreviousNormalFlowSibling();
    BoxViewNode sibling = previousSibling;
    // adjust top margin if children directly follow after each other (no border, padding
    // present)
    if (sibling != null) {
      // Walks back over empty previous siblings, keeping the largest surrounding-area bottom; a
      // negative value disables collapsing and a zero value ends the walk.
      int upperBlockEdge = 0;
      boolean enableCollapse = true;
      while (sibling != null && isEmptyBox((BoxView) sibling)) {
        int bottomExtra = ((BoxView) sibling).getSurroundingAreaBottom();
        if (bottomExtra < 0) {
          enableCollapse = false;
          break;
        }
        upperBlockEdge = Math.max(upperBlockEdge, bottomExtra);
        if (upperBlockEdge == 0) {
          break;
        }
        sibling = sibling.getPreviousNormalFlowSibling();
      }
      if (enableCollapse) {
        // Skips any remaining empty siblings so the pair is formed with the nearest non-empty one.
        while (sibling != null && isEmptyBox((BoxView) sibling)) {
          sibling = sibling.getPreviousNormalFlowSibling();
        }
        corr -= upperBlockEdge;
      }
    }

    if (sibling != null) {
      assert(!sibling.needsStyle());
      assert(!childBox.needsStyle());
      // The immediate previous sibling and the nearest non-empty one are passed separately, so
      // empty boxes between them are accounted for.
      corr += computeInnerAdjoiningMargin(previousSibling, sibling, childBox);
    } else if (parent.isColumnBox() && ((ColumnBox)parent).isSpannerBox()) {
      // Under a spanner column box, the top margin is replaced by its collapsed value.
      corr += getCollapsedTopMargin(childBox) - childBox.getMarginEdge().top.pixel;
    } else {
      // With no usable sibling, the top margin collapses into an unsealed parent when collapsing
      // is allowed.
      if (!isMarginSealed(parent)) {
        if (isChildCollapsingAllowed(parent, childBox, true)) {
          corr -= childBox.getMarginEdge().top.getPixel();
        }
      }
    }

    return corr;
  }

  private static boolean isMarginSealed(BoxViewNode childBox) {
    // Sealed: on non-paged media when the box sits in a continuous box, or directly in a page box
    // unless it is a page margin or page note box.
    return (!childBox.getViewRoot().isPagedMedia() && childBox.getParent().isContinuousBox()) ||
        (childBox.getParent().isPageBox() &&
         !childBox.isPageMarginBox() &&
         !childBox.isPageNoteBox());
  }

  private static boolean isEmptyBox(BoxView box) {
    // Empty means no positive min-height and no top or bottom border or padding, plus either a
    // non-auto height of zero or less, or an auto height with no renderable content.
    if (box.getMinHeightValue() != null && box.getMinHeightValue().pixel > 0) {
      return false;
    }
    // Quick check before any calculation is done
    if (box.getBorderEdge().top.pixel > 0 ||
        box.getBorderEdge().bottom.pixel > 0) {
      return false;
    }
    if (box.getPaddingEdge().top.pixel > 0 ||
        box.getPaddingEdge().bottom.pixel > 0) {
      return false;
    }
    LengthProperty height = box.getHeightComputedValue();
    if (height.pixel <= 0 && !height.isAuto()) {
      return true;
    }
    return height.isAuto() && !hasRenderableContent(box);
  }

  private static boolean hasRenderableContent(BoxView box) {
    // check recursively if the box has dimension-causing content

    // replaced element content always counts as renderable
    if (box.isContentReplacedElementContent()) {
      return true;
    }
    // Inline content counts when there is more than one line box or the first has a fragment;
    // inline content with no line box is not renderable.
    if (box.isContentInline()) {
      LineBox lineBox = box.getInlineData().getFirstLineBox();
      if (lineBox != null) {
        return lineBox.getNextLineBox() != null || lineBox.getFirstLineFragment() != null;
      }
    } else if (box.hasChildren()) {
      BoxView child = (BoxView)box.getFirstChild();
      while (child != null) {
        if (hasRenderableContent(child)) {
          return true;
        }
        child = (BoxView)child.getNextSibling();
      }
    }
    return false;
  }

  private static boolean isBlockLevelFlow(BoxViewNode box) {
    return box.isBlock() && !box.isInline() && box.isNormalFlow() && box.getParent() != null &&
        !box.getParent().isContinuousBox();
  }

  public static boolean isChildCollapsingAllowed(BoxViewNode parent, BoxViewNode childBox, boolean isTop) {
    // Requires a block-level flow parent or a non-spanner undividable container, a block-level
    // flow child, and no separating edge on the given side.
    return ((isBlockLevelFlow(parent)) ||
            (parent.isUndividableContainerBox() && !(parent.isColumnBox() && ((ColumnBox)parent).isSpannerBox())))
        && isBlockLevelFlow(childBox) && !hasSeparatingEdge(parent, isTop);
  }

  private static boolean hasSeparatingEdge(BoxViewNode box, boolean top) {
    boolean hasEdge = false;
    boolean isTwin = false;
    boolean columnBreak;
    if (box.getParent().isContinuousBox()) {
      columnBreak = true;
    } else {
      columnBreak = false;
    }
    if (top) {
      hasEdge = (box.getBorderEdge().top.getPixel() > 0) ||
          (box.getPaddingEdge().top.getPixel() > 0);
      isTwin = box.hasPreviousTwin();
    } else {
      hasEdge = (box.getBorderEdge().bottom.getPixel() > 0) ||
          (box.getPaddingEdge().bottom.getPixel() > 0);
      isTwin = box.hasNextTwin();
    }
    // A twin on that side hides the edge because the split box continues there, so a 1 px top
    // border with a previous twin does not separate; a parent that is a continuous box always
    // separates.
    return (hasEdge && !isTwin) || columnBreak;
  }

  private static int computeInnerAdjoiningMargin(BoxViewNode immediateSibling, BoxViewNode previousSibling,
      BoxViewNode currentChild) {
    int corr = 0;
    int bottomMargin;
    // With empty siblings between, the bottom margin is the non-empty sibling's collapsed bottom
    // merged with the next sibling's collapsed top; otherwise it is the immediate sibling's own
    // bottom.
    if (immediateSibling != previousSibling) {
      bottomMargin = collapseMarginPair(getCollapsedBottomMargin(previousSibling),
          getCollapsedTopMargin(previousSibling.getNextNormalFlowSibling()));
    } else {
      bottomMargin = immediateSibling.getMarginEdge().bottom.getPixel();
    }
    corr -= bottomMargin + currentChild.getMarginEdge().top.getPixel();

    // Replaces the summed margins with their collapsed value, e.g. previous bottom 20 and child
    // top 30 without descendants give -(20 + 30) + 30 = -20.
    corr += collapseMarginPair(getCollapsedBottomMargin(previousSibling), getCollapsedTopMargin(currentChild));
    return corr;
  }

  private static int getCollapsedTopMargin(BoxViewNode box) {
    box.updateStyle();

    int margin = box.getMarginEdge().top.getPixel();
    if (box.hasChildren() && !hasSeparatingEdge(box, true)) {
      BoxViewNode child = box.getFirstNormalFlowChild();
      if (child != null && isBlockLevelFlow(child)) {
        margin = collapseMarginPair(margin, getCollapsedTopMargin(child));
      }
    }
    return margin;
  }

  private static int getCollapsedBottomMargin(BoxViewNode box) {
    box.updateStyle();
    // A box continued in a next twin contributes no bottom margin, except inside a spanner column
    // box.
    if (!box.hasNextTwin() || (box.getParent().isColumnBox() && ((ColumnBox)box.getParent()).isSpannerBox())) {
      int margin = box.getMarginEdge().bottom.getPixel();
      if (box.hasChildren() && !hasSeparatingEdge(box, false)) {
        BoxViewNode child = box.getLastNormalFlowChild();
        if (child != null && isBlockLevelFlow(child)) {
          margin = collapseMarginPair(margin, getCollapsedBottomMargin(child));
        }
      }
      return margin;
    }
    return 0;
  }

  private static int collapseMarginPair(int margin1, int margin2) {
    // Positive pairs take the larger and negative pairs the more negative; mixed signs add, e.g.
    // 10 and 20 give 20, -5 and -15 give -15, 10 and -4 give 6.
    if (margin1 >= 0 && margin2 >= 0) {
      return Math.max(margin1, margin2);
    } else if (margin1 < 0 && margin2 < 0) {
      return Math.min(margin1, margin2);
    } else {
      return margin1 + margin2;
    }
  }

  public static int collapseLastAdjoiningMargin(BoxViewNode parent, BoxViewNode childBox) {
    if (!isBlockLevelFlow(childBox)) {
      return 0;
    }
    if (!childBox.isNormalFlow()) {
      return 0;
    }
    // the last child's bottom margin is adjoining the parent's bottom margin
    if (parent.isBlock() && isBlockLevelFlow(parent)) {
      // adjust bottom position
      if (isAdjoiningBottom(parent, childBox)) {
        assert(!parent.needsStyle());

        childBox.updateStyle();

        // bottom margins of parent and child
        int parentBottom = parent.getMarginEdge().bottom.getPixel();
        int childBottom = childBox.getMarginEdge().bottom.getPixel();

        // The child's bottom margin is removed only when the parent's is at least as large, e.g.
        // parent 20 and child 12 give -12; with a zero parent margin, a positive bottom margin on
        // the child's first child cancels this.
        if (parentBottom >= childBottom) {
          if (parentBottom == 0) {
            BoxViewNode c = childBox.getFirstNormalFlowChild();
            if (c != null) {
              c.updateStyle();
              // nothing is collapsed if the child's first child has a positive bottom margin
              if (c.getMarginEdge().bottom.getPixel() > 0) {
                return 0;
              }
            }
          }
          if (childBottom != 0) {
            return -childBottom;
          }
        }
      }
    }
    return 0;
  }

  public static boolean isAdjoiningBottom(final BoxViewNode parent, BoxViewNode child) {
    if (child == null || child.getParent().isAbsolutePositioned()) {
      return false;
    }
    // Adjoining requires the child to be the last laid-out child with a non-negative bottom
    // margin, a block parent not directly under the view root, no bottom border or padding, and a
    // child that is not cleared.
    BoxView lastLayouted = parent.getBottomLayoutedChild();
    // a negative bottom margin of the last layouted child is never adjoining
    if (child == lastLayouted && child.getMarginEdge().bottom.getPixel() < 0) {
      return false;
    }
    // checks, if the parent's parent is the view root
    if (parent.getParent().isViewRoot()) {
      return false;
    }
    if (child == lastLayouted &&
        parent.isBlock() && parent.getBorderEdge().bottom.getPixel() == 0 &&
        parent.getPaddingEdge().bottom.getPixel() == 0) {
      return !((BlockBoxView)child).isCleared();
    }
    return false;
  }

  private static boolean isAdjoiningTop(final BoxViewNode parent, BoxViewNode child) {
    if (child == null || child.getParent().isAbsolutePositioned()) {
      return false;
    }
    // Uses the parent's top laid-out child and that child's top margin; the remaining conditions
    // are those of isAdjoiningBottom.
    BoxView firstLayouted = parent.getTopLayoutedChild();
    // a negative top margin of the first layouted child is never adjoining
    if (child == firstLayouted && child.getMarginEdge().top.getPixel() < 0) {
      return false;
    }
    // checks, if the parent's parent is the view root
    if (parent.getParent().isViewRoot()) {
      return false;
    }
    if (child == firstLayouted &&
        parent.isBlock() && parent.getBorderEdge().bottom.getPixel() == 0 &&
        parent.getPaddingEdge().bottom.getPixel() == 0) {
      return !((BlockBoxView)child).isCleared();
    }
    return false;
  }
}
