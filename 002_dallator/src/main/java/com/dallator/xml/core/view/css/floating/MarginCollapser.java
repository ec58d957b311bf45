package com.dallator.xml.core.view.css.floating;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.ColumnBox;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.CssLength;

/**
 * Computes vertical offsets caused by CSS margin collapsing between block boxes, their parents and
 * their previous siblings. All methods are static and work on the box tree passed in.
 */
public class MarginCollapser {

    /**
     * Determines whether the box is the first (or last) normal flow box of each of its
     * ancestors up to an undividable container that is not a multi-column box.
     */
    private static boolean isAtContainerEdge(Box box, boolean atStart) {
        if (box.isUndividableContainerBox()) {
            return false;
        }
        Box parent = box.getParent();
        if (isEdgeAtBreak(parent, true)) {
            return false;
        }
        // Walks up while the current box is not an undividable container; each ancestor must have
        // the box as its first (or last) normal flow child.
        while (parent != null && !box.isUndividableContainerBox()) {
            // table cells are not checked against their row
            if (!parent.isTableRow() || !box.isTableCell()) {
                if (atStart) {
                    if (parent.getFirstNormalFlowChild() != box) {
                        return false;
                    }
                } else if (parent.getLastNormalFlowChild() != box) {
                    return false;
                }
            }
            box = parent;
            parent = box.getParent();
        }
        // True only when the walk stopped at an undividable container that is not a multi-column
        // box, e.g. a box that is first in its parent and that parent is first in a page.
        return box != null && box.isUndividableContainerBox()
                && (!box.isColumnBox() || !((ColumnBox)box).isMultiColumn());
    }

    /**
     * Gets the offset of the child box computed from its negative bottom margin and,
     * when the child does not collapse with the container, the effective bottom
     * margin of its content.
     */
    public static int getTopOffset(Box container, Box child) {
        child.updateStyle();
        // A negative child bottom margin gives a positive offset, e.g. a bottom margin of -8
        // yields 8.
        int offsetTop = -child.getMarginEdge().bottom.intValue();

        // Without collapsing, the effective bottom margin of a non-empty child is added; empty
        // boxes add nothing.
        if (!canCollapseWith(container, child, false)) {
            if (!isEmptyBox((BoxView) child)) {
                offsetTop += getBottomEdgeMargin(child);
            }
        }
        return offsetTop;
    }

    /**
     * Gets the correction of the top position of a normal flow child caused by
     * margin collapsing with its parent and its previous siblings.
     *
     * @param parent the parent of the child.
     * @param child the box to adjust.
     * @return the adjustment for margin collapsing.
     */
    public static int getCollapsedAdjustment(Box parent, Box child) {
        if (!isBlockFlowChild(child)) {
            return 0;
        }

        if (isAtContainerEdge(child, true)) {
            return -child.getMarginEdge().top.intValue();    // collapse child with parent
        }

        int minBottomMargin = 0;
        int adjustTop = 0;

        // The first previous sibling is kept apart from the loop variable because
        // getSpacingBetween needs both ends of the run of empty siblings.
        Box previousSibling = child.getPreviousNormalFlowSibling();
        Box sibling = previousSibling;
        if (sibling != null) {
            boolean allPositiveMargins = true;
            int maxBottomMargin = 0;
            // Empty previous siblings collapse through; their bottom margins are scanned until a
            // negative one, a zero maximum or a non-empty sibling ends the run.
            while (sibling != null && isEmptyBox((BoxView) sibling)) {
                minBottomMargin = ((BoxView) sibling).getSurroundingAreaBottom();
                if (minBottomMargin < 0) {
                    allPositiveMargins = false;
                    break;
                }
                maxBottomMargin = Math.max(maxBottomMargin, minBottomMargin);
                if (maxBottomMargin == 0) {
                    break;
                }
                sibling = sibling.getPreviousNormalFlowSibling();
            }
            // With only non-negative margins, the largest one is taken and the remaining empty
            // siblings are skipped, so sibling ends on the last non-empty one or null.
            if (allPositiveMargins) {
                minBottomMargin = maxBottomMargin;
                while (sibling != null && isEmptyBox((BoxView) sibling)) {
                    sibling = sibling.getPreviousNormalFlowSibling();
                }
                adjustTop -= minBottomMargin;
            }
        }

        if (sibling != null) {
            assert !sibling.needsStyle();
            assert !child.needsStyle();

            adjustTop += getSpacingBetween(previousSibling, sibling, child);
        } else {
            // In a multi-column parent the child is offset by the difference between its effective
            // top margin and its own top margin.
            if (parent.isColumnBox() && ((ColumnBox)parent).isMultiColumn()) {
                adjustTop += getTopEdgeMargin(child) - child.getMarginEdge().top.value;
            }
            else if (!isBreakBoundary(parent) && canCollapseWith(parent, child, true)) {
                adjustTop -= child.getMarginEdge().top.intValue();   // collapse with parent
            }
        }

        return adjustTop;
    }

    private static boolean isBreakBoundary(Box parent) {
        // Parents directly inside a continuous box in non-paged media, or page content outside
        // margin and note boxes, start a new break and do not collapse with their first child.
        return (!parent.getViewRoot().isPagedMedia() && parent.getParent().isContinuousBox()) ||
                 parent.getParent().isPageBox() && !parent.isPageMarginBox() && !parent.isPageNoteBox();
    }

    /**
     * Determines whether the box has no height or contents (empty boxes are collapsed
     * vertically during margin collapsing). Margins are not taken into account.
     */
    private static boolean isEmptyBox(BoxView boxView) {
        // a positive minimum height keeps the box from being empty
        if (boxView.getMinHeightValue() != null && boxView.getMinHeightValue().value > 0) {
            return false;
        }
        // boxes with border or padding are not empty
        if (boxView.getBorderEdge().top.value > 0 || boxView.getBorderEdge().bottom.value > 0) {
            return false;
        }
        if (boxView.getPaddingEdge().top.value > 0 || boxView.getPaddingEdge().bottom.value > 0) {
            return false;
        }
        CssLength height = boxView.getHeightComputedValue();
        // An explicit height of zero or less makes the box empty even when it has content.
        if (height.value <= 0 && !height.isAuto()) {
            return true;
        }

        return height.isAuto() && !hasInlineContent(boxView);
    }

    /**
     * Looks for inline content (text and inline components) in the content.
     *
     * @return whether there is any inline content
     */
    private static boolean hasInlineContent(BoxView boxView) {
        if (boxView.isContentReplacedElementContent()) {
            return true;
        }

        if (boxView.isContentInline()) {
            LineBox lineBox = boxView.getInlineData().getLineBox();
            if (lineBox != null) {
                // A line box counts as content if it has items or any earlier line exists.
                return lineBox.getPreviousLine() != null || lineBox.getFirstItem() != null;
            }
            return false;
        }
        if (boxView.hasChildren()) {
            for (BoxView child = (BoxView) boxView.getFirstChild(); child != null;
                    child = (BoxView) child.getNextSibling()) {
                if (hasInlineContent(child)) {
                    return true;
                }
            }
        }

        return false;
    }

    private static boolean isBlockFlowChild(Box block) {
        // Children of continuous boxes never count, so fragments do not take part in collapsing.
        return block.isBlock() && !block.isInline() && block.isNormalFlow() && block.getParent() != null && !block.getParent().isContinuousBox();
    }

    public static boolean canCollapseWith(Box parent, Box child, boolean atStart) {
        if (!isBlockFlowChild(parent)) {
            // A parent that is not itself a block flow child can still collapse when it is an
            // undividable container, unless it is a multi-column box.
            if (!parent.isUndividableContainerBox() || (parent.isColumnBox() && ((ColumnBox)parent).isMultiColumn())) {
                return false;
            }
        }
        return isBlockFlowChild(child) && !isEdgeAtBreak(parent, atStart);
    }

    private static boolean isEdgeAtBreak(Box parent, boolean atStart) {
        boolean hasDecoration = false;
        boolean hasTwin = false;
        boolean isFragment = parent.getParent().isContinuousBox();
        if (atStart) {
            hasDecoration = parent.getBorderEdge().top.intValue() > 0 || parent.getPaddingEdge().top.intValue() > 0;
            hasTwin = parent.hasPreviousTwin();
        } else {
            hasDecoration = parent.getBorderEdge().bottom.intValue() > 0 || parent.getPaddingEdge().bottom.intValue() > 0;
            hasTwin = parent.hasNextTwin();
        }
        // Border or padding blocks collapsing only when no twin continues the box on that side; a
        // fragment always blocks it.
        return (hasDecoration && !hasTwin) || isFragment;
    }

    /**
     *
     * @param parent the previous normal flow sibling of the child.
     * @param sibling the last non-empty sibling before the child.
     * @param child the box whose spacing is computed.
     * @return positive or negative correction of the offset of the child.
     */
    private static int getSpacingBetween(Box parent, Box sibling, Box child) {
        int collapsedMargin;

        // When empty siblings lie between, the margin already applied is the collapse of the
        // non-empty sibling's bottom with the next sibling's top.
        if (parent != sibling) {

            collapsedMargin = collapseMargins(getBottomEdgeMargin(sibling),
                    getTopEdgeMargin(sibling.getNextNormalFlowSibling()));
        } else {
            collapsedMargin = parent.getMarginEdge().bottom.intValue();
        }


        // The margins already in the offset are removed and replaced by the collapse of the
        // sibling's bottom with the child's top, e.g. removing 10+20 and adding max(10,20) gives
        // -10.
        return -(collapsedMargin + child.getMarginEdge().top.intValue()) +      // remove margin from offset
                collapseMargins(getBottomEdgeMargin(sibling),
                getTopEdgeMargin(child));
    }


    /**
     * Gets the effective margin of the top edge. Looks deeply into
     * the container to find out if the margin should be collapsed with
     * contained margins.
     */
    private static int getTopEdgeMargin(Box child) {
        child.updateStyle();
        int margin = child.getMarginEdge().top.intValue();
        // Recursion stops at border, padding or a break, where the first child's margin stays
        // separate.
        if (!child.hasChildren() || isEdgeAtBreak(child, true)) {
            return margin;
        }
        Box topChild = child.getFirstNormalFlowChild();
        if (topChild == null || !isBlockFlowChild(topChild)) {
            return margin;
        }
        return collapseMargins(margin, getTopEdgeMargin(topChild));
    }

    /**
     * Gets the effective margin of the bottom edge. Looks deeply into
     * the container to find out if the margin should be collapsed with
     * last child margin.
     */
    private static int getBottomEdgeMargin(Box child) {
        child.updateStyle();
        // a box continued in a next fragment contributes no bottom margin, except within multi-column boxes
        if (child.hasNextTwin() && (!child.getParent().isColumnBox() || !((ColumnBox)child.getParent()).isMultiColumn())) {
            return 0;
        }
        int margin = child.getMarginEdge().bottom.intValue();
        if (!child.hasChildren() || isEdgeAtBreak(child, false)) {
            return margin;
        }
        Box bottomChild = child.getLastNormalFlowChild();
        if (bottomChild == null || !isBlockFlowChild(bottomChild)) {
            return margin;
        }
        return collapseMargins(margin, getBottomEdgeMargin(bottomChild));
    }

    /**
     * Calculates how two margins will be affected when collapsed together.
     * (Positive and negative margins get different treatment.)
     *
     * @param parentMargin margin of parent box
     * @param childMargin margin of child box
     */
    private static int collapseMargins(int parentMargin, int childMargin) {
        int margin;
        // Both non-negative give the larger, both negative give the more negative, mixed signs are
        // summed: 10 and -4 give 6.
        if (parentMargin >= 0 && childMargin >= 0) {
            margin = Math.max(parentMargin, childMargin);
        } else if (parentMargin < 0 && childMargin < 0) { // both negative
            margin = Math.min(parentMargin, childMargin);
        } else {
            margin = parentMargin + childMargin;
        }
        return margin;
    }


    public static int getCollapsedMargin(Box parentBlock, Box lastChild) {
        if (!MarginCollapser.isBlockFlowChild(lastChild)) {
            return 0;   // doesn't affect margins
        }

        if (!lastChild.isNormalFlow()) {
            return 0;
        }

        int collapsedSpacing = 0;
        if (parentBlock.isBlock() && MarginCollapser.isBlockFlowChild(parentBlock)
                && MarginCollapser.hasBottomSpacing(parentBlock, lastChild)) {
            assert !parentBlock.needsStyle();
            int parentMargin;
            lastChild.updateStyle();
            parentMargin = parentBlock.getMarginEdge().bottom.intValue();
            int childMargin = lastChild.getMarginEdge().bottom.intValue();
            // Only a child margin not larger than the parent's collapses into it; the child margin
            // is then subtracted.
            if (parentMargin >= childMargin) {
                if (parentMargin == 0) {
                    // A zero parent margin with a positive bottom margin on the child's first flow
                    // child leaves the spacing untouched.
                    Box firstBlockLayoutedContentChild = lastChild.getFirstNormalFlowChild();
                    if (firstBlockLayoutedContentChild != null) {
                        firstBlockLayoutedContentChild.updateStyle();
                        if (firstBlockLayoutedContentChild.getMarginEdge().bottom.intValue() > 0) {
                            return 0;
                        }
                    }
                }
                if (childMargin != 0) {
                    collapsedSpacing = -childMargin;   // collapsed with parent
                }
            }
        }

        return collapsedSpacing;
    }

    public static boolean hasBottomSpacing(Box lastBlockParent, Box lastChild) {
        if (lastChild == null || lastChild.getParent().isAbsolutePositioned()) {
            return false;
        }

        BoxView layoutedLastChild = lastBlockParent.getBottomLayoutedChild();
        // A negative bottom margin on the last laid out child keeps it from collapsing with the
        // parent.
        if (lastChild == layoutedLastChild && lastChild.getMarginEdge().bottom.intValue() < 0) {
            return false;     // negative margin
        }

        if (lastBlockParent.getParent().isViewRoot()) {
            // can't collapse through root element
            return false;
        } else {
            return lastChild == layoutedLastChild && lastBlockParent.isBlock() &&
                    lastBlockParent.getBorderEdge().bottom.intValue() == 0 && lastBlockParent.getPaddingEdge().bottom.intValue() == 0 &&
                    !((BlockBox)lastChild).preventsMarginCollapse();
        }
    }

    private static boolean hasTopSpacing(Box firstBlockParent, Box firstChild) {
        if (firstChild == null || firstChild.getParent().isAbsolutePositioned()) {
            return false;
        }

        BoxView layoutedFirstChild = firstBlockParent.getTopLayoutedChild();
        if (firstChild == layoutedFirstChild && firstChild.getMarginEdge().top.intValue() < 0) {
            return false;     // negative margin
        }

        if (firstBlockParent.getParent().isViewRoot()) {
            // can't collapse through root element
            return false;
        } else {
            // Unlike hasBottomSpacing's name suggests for the top, the bottom border and padding
            // are tested here.
            return firstChild == layoutedFirstChild && firstBlockParent.isBlock() &&
                    firstBlockParent.getBorderEdge().bottom.intValue() == 0 && firstBlockParent.getPaddingEdge().bottom.intValue() == 0 &&
                    !((BlockBox)firstChild).preventsMarginCollapse();
        }
    }
}
