/*
 * Computes vertical offsets that correct a box's laid-out margins where margins collapse with
 * siblings, parents and first or last children, and where a fragment break cuts through them.
 * getSpacingBetween is the main entry point. It either cancels the top margin after a break, which
 * shouldTruncateMarginAfterBreak decides, or replaces the summed margins of the box and its
 * previous sibling with content, or of a first child and its parent, by their collapsed value.
 * getLeadingOffset and getTrailingOffset do the same for a box's bottom margin. Every combination
 * goes through maxOfMargins, and the recursive helpers walk first and last visible children while
 * canCollapseWith and hasSpacing allow it. The class holds no state: every method is static and
 * only reads the box tree.
 */
package com.dallator.xml.core.view.inline;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.b.column.ColumnBox;
import com.dallator.xml.core.view.page.Container2;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.table2.RowGroupBox;

public class BreakSpacing {
    /**
     * Values of the truncate-margin-after-break property; fromCssValue maps null or any other
     * keyword to AUTO, so AUTO is also the fallback.
     */
    private enum TruncateMode {
        NONE, AUTO, ALWAYS;

        public static TruncateMode fromCssValue(CssKeyword kw) {
            if (CssKeyword.AUTO == kw) {
                return AUTO;
            } else if (kw == CssKeyword.ALWAYS) {
                return ALWAYS;
            } else if (kw == CssKeyword.NONE) {
                return NONE;
            }
            return AUTO;
        }
    }

    /**
     * Decides whether the box's top margin is dropped because the box starts a fragment after a
     * break. It climbs from the box while each level is an in-flow, non-textual, non-generated
     * first child (see isCollapsible) whose parent is generated, has no top spacing, or sits at
     * the top of the tree, under a page or under an inline delegate. Only a climb that ends at a
     * generated box reads the property: ALWAYS truncates, NONE keeps the margin, and AUTO
     * truncates only when that container follows an earlier one with the same spanning state and
     * the box has no adjacent forced break.
     */
    private static boolean shouldTruncateMarginAfterBreak(LayoutBox box) {
        LayoutBox child = box;
        LayoutBox parent = child.getParent();

        while (child != null && child.isNormalFlow() && isCollapsible(child) && !child.isTextual() && !child.isGenerated() &&
                (parent != null && (parent.isGenerated() ||
                        parent.getParent() == null ||
                        parent.getParent().isPage2() ||
                        parent.getParent().isInlineDelegate() ||
                        !hasSpacing(parent, true))) &&
                (!parent.isColumn() || !((ColumnBox)parent).isSpanning())) {
            // Any inline box on the chain ends the search with no truncation.
            if (child.isInline()) {
                return false;
            }
            child = parent;
            parent = child.getParent();
        }

        if (child != null && child.isGenerated()) {
            // The truncate property is read from the first child of an inline delegate
            LayoutBox styleSource = child;
            if (styleSource.isInlineDelegate()) {
                styleSource = styleSource.getFirstChild();
            }

            // A generated box whose parent is a spanning column keeps the margin, whatever the
            // property says.
            if (parent != null && parent.isColumn() && ((ColumnBox)parent).isSpanning()) {
                return false;
            }

            CssKeyword value = styleSource.getCssValue(CssProperty.RO_TRUNCATE_MARGIN_AFTER_BREAK).getIdentValue();
            TruncateMode mode = TruncateMode.fromCssValue(value);
            if (mode == TruncateMode.ALWAYS) {
                return true;
            } else if (mode == TruncateMode.NONE) {
                return false;
            }

            // AUTO case: with no previous container the generated box starts the flow and the
            // margin is kept; for a column both it and its predecessor must have the same spanning
            // flag.
            Container2 previousSibling = ((Container2)child).getPreviousContainer();
            if (previousSibling != null &&
                    (!child.isColumn() || ((ColumnBox)child).isSpanning() == ((ColumnBox)previousSibling).isSpanning())) {
                // A box with a forced break before it keeps its top margin.
                return !box.getLayoutContext().getContextFragmentBreaker().hasAdjacentBreak(box);
            }
        }

        return false;
    }

    /**
     * A box counts as first in its parent when it has no previous visible sibling; table cells
     * always count, and a row group counts only when it is the first body group of its table.
     */
    private static boolean isCollapsible(LayoutBox box) {
        if (box.isTableCell()) {
            return true;
        }

        if (box.isTableRowGroup2()) {
            RowGroupBox rgb = (RowGroupBox)box;
            return rgb.isBodyGroup() && rgb.isFirstInTable();
        }

        return box.getPrevVisibleSibling() == null;
    }

    /**
     * Starts by cancelling the box's laid-out bottom margin. When the first container is followed
     * by another and is not a spanning column, the margin stays cancelled; otherwise the collapsed
     * margin after the box is added back. Example: bottom margin 12, whose last child's bottom
     * margin 20 collapses through, with no next container, gives -12 + max(12, 20) = 8.
     */
    public static float getLeadingOffset(Container2 first, LayoutBox box) {
        float layoutOffset = -(box.getMarginBottomValue());
        if (first.getNextContainer() != null &&
                (!first.isColumn() || !((ColumnBox)first).isSpanning())) {
            return layoutOffset;
        }

        return layoutOffset + getMarginAfter(box);
    }

    /**
     * Cancels the box's bottom margin, then adds back its collapsed bottom margin only when the
     * box cannot collapse with the end of last, is not adjoining empty, and last is not generated;
     * in every other case the result is the negated margin.
     */
    public static float getTrailingOffset(LayoutBox last, LayoutBox box) {
        float layoutOffset = -(box.getMarginBottomValue());
        if (!canCollapseWith(last, box, false) && !isAdjoiningEmpty(box)) {
            if (!last.isGenerated()) {
                layoutOffset += getMarginAfter(box);
            }
        }
        return layoutOffset;
    }

    /**
     * Returns the correction to add to the box's top position: 0 when its margins do not collapse,
     * and minus its top margin, which cancels it, when it is truncated after a break.
     */
    public static float getSpacingBetween(LayoutBox parent, LayoutBox box) {
        if (!isMarginCollapsible(box)) {
            return 0f;
        }

        if (shouldTruncateMarginAfterBreak(box)) {
            return -(box.getMarginTopValue());
        }

        float spacing = 0;

        // originalPrev is kept because prev moves past adjoining empty siblings below, and
        // getBreakSpacing needs both.
        LayoutBox originalPrev = box.getPrevVisibleSibling();
        LayoutBox prev = originalPrev;
        if (prev != null) {
            float maxEmptyMarginAfter = 0;
            boolean allAdjoiningEmpty = true;

            // Takes the largest trailing extent of the adjoining empty siblings just before the
            // box, e.g. extents 6 and 9 give 9. A negative extent stops the scan and leaves prev
            // and spacing untouched; a running maximum still 0 after a sibling also stops it, with
            // 0 subtracted.
            for (; prev != null && isAdjoiningEmpty(prev); prev = prev.getPrevVisibleSibling()) {
                float currentMarginAfter = prev.getOuterHeightEnd();
                if (currentMarginAfter < 0) {
                    allAdjoiningEmpty = false;
                    break;
                }

                maxEmptyMarginAfter = Math.max(maxEmptyMarginAfter, currentMarginAfter);
                if (maxEmptyMarginAfter == 0) {
                    break;
                }
            }

            // Only when no negative extent was met are the remaining empties skipped, so prev ends
            // at the nearest sibling with content, or null.
            if (allAdjoiningEmpty) {
                // Skip the remaining adjoining empty siblings
                while (prev != null && isAdjoiningEmpty(prev)) {
                    prev = prev.getPrevVisibleSibling();
                }

                spacing -= maxEmptyMarginAfter;
            }
        }

        // The first-child path is used when the parent collapses with its page or inline-delegate
        // context, is generated, is a content container other than a footnote block, or cannot
        // collapse its top with the box.
        boolean applySplitPageSpacing = hasMarginCollapse(parent) ||
                parent.isGenerated() ||
                (parent.isContentContainer() && !parent.isFootnoteBlock()) ||
                !canCollapseWith(parent, box, true);

        // With a previous sibling that has content the pair is collapsed; with none and no
        // first-child path, the box's top margin is simply cancelled.
        if (prev != null) {
            spacing += getBreakSpacing(originalPrev, prev, box);

        } else if (!applySplitPageSpacing){
            spacing -= box.getMarginTopValue();
        }

        // First-child path: inOutDiff holds the largest positive margin, the largest negative
        // magnitude and the largest top-level margin, NaN until one is seen. The plain maximum
        // comes out and the collapsed value goes in. Example: a first child with top 10 collapsing
        // with its own first child of -4 gives [10, 4, 10], so spacing changes by -10 + (10 - 4) =
        // -4, leaving 6.
        if (applySplitPageSpacing && box.getPrevVisibleSibling() == null) {
            float[] inOutDiff = { 0, 0, Float.NaN };
            collectMarginExtents(inOutDiff, parent.getFirstVisibleChild(), false);

            spacing -= inOutDiff[2];
            spacing += inOutDiff[0] - inOutDiff[1];
        }

        return spacing;
    }

    /**
     * Walks siblings from first, folding each top margin into inOutDiff; adjoining empty boxes use
     * the larger of their top and bottom margins, and the walk stops after the first box that is
     * not adjoining. It recurses into a first child that collapses with its parent, passing the
     * adjoining flag on. Only the outermost call, which saw NaN in slot 2, updates slot 2, so
     * nested margins reach slots 0 and 1 only.
     */
    private static void collectMarginExtents(float[] inOutDiff, LayoutBox first, boolean asAdjoining) {
        boolean updateEndValue = Float.isNaN(inOutDiff[2]);
        for (LayoutBox current = first; current != null; current = current.getNextVisibleSibling()) {
            float currentMarginTop = current.getMarginTopValue();

            boolean adjoining = asAdjoining || isAdjoiningEmpty(current);
            if (adjoining) {
                currentMarginTop = Math.max(currentMarginTop, current.getMarginBottomValue());
            }

            if (updateEndValue) {
                if (Float.isNaN(inOutDiff[2])) {
                    inOutDiff[2] = currentMarginTop;
                } else {
                    inOutDiff[2] = Math.max(inOutDiff[2], currentMarginTop);
                }
            }

            if (currentMarginTop > 0) {
                inOutDiff[0] = Math.max(inOutDiff[0], currentMarginTop);
            } else {
                inOutDiff[1] = Math.max(inOutDiff[1], -currentMarginTop);
            }

            LayoutBox childFirst = current.getFirstVisibleChild();
            if (childFirst != null && canCollapseWith(current, childFirst, true)) {
                collectMarginExtents(inOutDiff, childFirst, adjoining);
            }

            if (!adjoining) {
                break;
            }
        }
    }

    /**
     * In paged layout, true for a direct child of a page unless it is a page margin, footnote,
     * sidenote or page float area; otherwise true only for a content container whose parent sits
     * in an inline delegate.
     */
    private static boolean hasMarginCollapse(LayoutBox box) {
        LayoutBox parent = box.getParent();

        if (box.getLayoutContext().isPaged()) {
            return parent.isPage2() && !box.isPageMargin() && !box.isFootnoteArea() && !box.isSidenoteArea() && !box.isPageFloatArea();
        }

        LayoutBox prevParent = parent.getParent();
        if (prevParent != null && prevParent.isInlineDelegate()) {
            return parent.isContentContainer();
        }

        return false;
    }

    /**
     * Decides whether a box adds no height of its own, so margins may collapse through it.
     * Out-of-flow boxes and page float anchors are empty, and a non-anonymous block is not. A
     * non-anonymous inline is not empty when its content value is a non-empty string or its pseudo
     * content has text. Overflow, a float-clearing anonymous block, non-zero non-auto height or
     * min-height, a positive start or end margin, or top or bottom padding also make a box
     * non-empty.
     */
    public static boolean isEmptyBlock(LayoutBox box) {
        if (!box.isNormalFlow() || box.isPageFloatAnchor()) {
            return true;
        }

        if (!box.isAnonymous()) {
            if (!box.isInline()) {
                return false;
            }

            if (box.hasAnyPseudoClass()) {
                ComputedValue content = box.getCssValue(CssProperty.CONTENT);
                if (!content.isString() || !content.getStringValue().isEmpty()) {
                    return false;
                }
            }
            if (box.hasPseudoContent() && !TextUtils.isEmpty(box.getPseudoContent().getText())) {
                return false;
            }
        }
        if (box.isAnonymousBlock() && ((BlockBox) box).clearsFloat()) {
            return false;
        }
        if (box.hasOverflow()) {
            return false;
        }
        if (!box.isInline2() &&
                !box.isInlineContainer() &&
                !box.isBlock2() &&
                !box.isEmpty()) {
            return false;
        }
        if ((!box.getHeightLength().isZero() &&
                !box.getHeightLength().isAuto()) ||
                (!box.getMinHeightLength().isZero() &&
                        !box.getMinHeightLength().isAuto()) ||
                box.getStartMargin() > 0 || box.getEndMargin() > 0 ||
                !box.getPaddingTopLength().isZero() ||
                !box.getPaddingBottomLength().isZero()) {
            return false;
        }

        return true;
    }

    /**
     * Only anonymous boxes qualify. The walk goes from the box to the next box with content in
     * in-flow order, jumps over out-of-flow boxes after the first, and succeeds only if every box
     * checked is an empty block.
     */
    public static boolean isAdjoiningEmpty(LayoutBox box) {
        if (!box.isAnonymous()) {
            return false;
        }

        LayoutBox end = box.findNextWithContent();
        LayoutBox current = box;
        while (current != end) {
            if (current != box && !current.isNormalFlow()) {
                current = current.findNextWithContent();
                continue;
            }
            if (!isEmptyBlock(current)) {
                return false;
            }

            current = current.findNextInFlow();
        }
        return true;
    }

    /**
     * Margins collapse only for anonymous in-flow boxes that are neither tables nor captions and
     * whose grandparent exists and is not an inline delegate.
     */
    private static boolean isMarginCollapsible(LayoutBox box) {
        boolean isCollapsible = box.isAnonymous() &&
                box.isNormalFlow() &&
                !box.isTable() &&
                !box.isTableCaption() &&
                box.getParent() != null &&
                box.getParent().getParent() != null &&
                !box.getParent().getParent().isInlineDelegate();

        return isCollapsible;
    }

    /**
     * A parent and its first child (asFirst) or last child share one margin only when both are
     * collapsible, the parent has no spacing on that side, and the parent's parent is not a
     * spanning column.
     */
    public static boolean canCollapseWith(LayoutBox currentParent, LayoutBox child, boolean asFirst) {
        if (!isMarginCollapsible(child) || hasSpacing(currentParent, asFirst)) {
            return false;
        }

        LayoutBox parent = currentParent.getParent();
        if (parent != null && parent.isColumn() && ((ColumnBox)parent).isSpanning()) {
            return false;
        }

        if (!isMarginCollapsible(currentParent)) {
            return false;
        }

        return true;
    }

    /**
     * currentParent must have a parent. Top spacing is ignored when the box has a previous twin, and
     * bottom spacing when it goes on in a later part with in-flow content.
     */
    private static boolean hasSpacing(LayoutBox currentParent, boolean asFirst) {
        // Boxes inside an inline delegate or with overflow always keep their margins apart.
        LayoutBox parent = currentParent.getParent().getParent();
        if (parent != null && parent.isInlineDelegate()) {
            return true;
        }
        if (currentParent.hasOverflow()) {
            return true;
        }

        boolean hasSpacingAddHoc = false;
        boolean hasTwin;
        if (asFirst) {
            if (currentParent.getStartMargin() > 0 || currentParent.getPaddingTop() > 0) {
                hasSpacingAddHoc = true;
            }
            hasTwin = currentParent.hasPrevTwin();
        } else {
            if (currentParent.getEndMargin() > 0 || currentParent.getPaddingBottom() > 0) {
                hasSpacingAddHoc = true;
            }

            hasTwin = currentParent.continuesInFlow();
        }
        return hasSpacingAddHoc && !hasTwin;
    }

    /**
     * True when previous overflows (unless it is the content child of a page), is floated, flex,
     * absolutely positioned or isPositioned2, or child is a flex item, absolutely positioned or
     * isPositioned2. Otherwise the result depends on margin or padding on the side of previous
     * chosen by before.
     */
    public static boolean isBreakForced(LayoutBox previous, LayoutBox child, boolean before) {
        if ((previous.hasOverflow() && !isPageContentStart(previous)) ||
                previous.isFloated() ||
                previous.isFlex() ||
                previous.isAbsolutelyPositioned() ||
                previous.isPositioned2()) {
            return true;
        }

        if (child.isFlexItemBox() || child.isAbsolutelyPositioned() || child.isPositioned2()) {
            return true;
        }

        if (before) {
            return previous.getStartMargin() > 0 || previous.getPaddingTop() > 0;
        }
        return previous.getEndMargin() > 0 || previous.getPaddingBottom() > 0;
    }

    private static boolean isPageContentStart(LayoutBox previous) {
        LayoutBox parent = previous.getParent();
        if (parent == null) {
            return false;
        }

        if (parent.isPage2()) {
            return PageBox.getMarginBoxKind(previous) == PageBox.MarginBoxKind.PAGE_CONTENT_CHILD;
        }

        return false;
    }

    /**
     * Collapses the margin between the previous sibling and the box: both laid-out margins are
     * removed, then the collapsed value of both sides, nested margins included, is added. Example:
     * previous bottom 20, box top 30, neither with children nor continuing later: -(20 + 30) +
     * max(20, 30) = -20, so the gap becomes 30. When empty siblings were skipped, prevLastChild's
     * margin is first collapsed with the top-margin chain of the sibling after it.
     */
    private static float getBreakSpacing(LayoutBox originalPrev, LayoutBox prevLastChild, LayoutBox boxFirstChild) {
        float offset = 0;

        float previousCollapsedMargin;
        if (originalPrev != prevLastChild) {
            previousCollapsedMargin = maxOfMargins(getMarginAfter(prevLastChild),
                    getMaxCollapsed(prevLastChild.getNextVisibleSibling()));
        } else {
            previousCollapsedMargin = originalPrev.getMarginBottomValue();
        }

        offset -= previousCollapsedMargin + boxFirstChild.getMarginTopValue();
        offset += maxOfMargins(originalPrev != prevLastChild ? maxOfMargins(previousCollapsedMargin, getMarginAfter(originalPrev)) : getMarginAfter(prevLastChild),
                getMaxCollapsed(boxFirstChild));

        return offset;
    }

    /**
     * Collapses a top margin down the first-child chain, descending while the box has children, no
     * top spacing and a collapsible first visible child.
     */
    private static float getMaxCollapsed(LayoutBox firstChild) {
        float result = firstChild.getMarginTopValue();

        if (!firstChild.hasChildren() || hasSpacing(firstChild, true)) {
            return result;
        }

        LayoutBox firstFirstChild = firstChild.getFirstVisibleChild();
        if (firstFirstChild != null && isMarginCollapsible(firstFirstChild)) {
            result = maxOfMargins(result, getMaxCollapsed(firstFirstChild));
        }

        return result;
    }

    /**
     * Only the nearest generated box at or above this one is examined, and only its being a
     * spanning column matters.
     */
    private static float getMarginAfter(LayoutBox box) {
        boolean afterSpanning = false;
        for (LayoutBox iter = box; iter != null; iter = iter.getParent()) {
            if (iter.isGenerated()) {
                afterSpanning = iter.isColumn() && ((ColumnBox)iter).isSpanning();
                break;
            }
        }
        return getMarginValue(box, afterSpanning);
    }

    private static float getMarginValue(LayoutBox box, boolean afterSpanning) {
        // A box that goes on in a later part contributes no bottom margin, except after a spanning
        // column.
        if (!afterSpanning && box.continuesInFlow()) {
            return 0;
        }

        float result = box.getMarginBottomValue();
        // The last child's margin joins only when this box has children, is collapsible, has no
        // bottom spacing and an auto height.
        if (!box.hasChildren() || !isMarginCollapsible(box) || hasSpacing(box, false) || !box.getHeightLength().isAuto()) {
            return result;
        }

        LayoutBox lastChild = box.getLastVisibleChild();
        if (lastChild != null && isMarginCollapsible(lastChild)) {
            result = maxOfMargins(result, getMarginValue(lastChild, afterSpanning));
        }

        return result;
    }

    /**
     * Combines two margins as CSS collapsing does: both non-negative gives the larger, both
     * negative the more negative, mixed signs their sum. Examples: (10, 20) gives 20, (-3, -7)
     * gives -7, (10, -4) gives 6.
     */
    public static float maxOfMargins(float a, float b) {
        if ((a >= 0 && b >= 0)) {
            return Math.max(a, b);
        } else if (a < 0 && b < 0) {
            return Math.min(a, b);
        }

        return a + b;
    }
}
