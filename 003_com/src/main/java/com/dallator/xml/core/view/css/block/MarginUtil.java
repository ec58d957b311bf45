/*
 * Computes how far a block box's top and bottom edges move when vertical margins collapse.
 * getTopMarginAdjust and getBottomMarginAdjust combine several helpers: isMarginCollapsible and
 * hasEdgeSpacing decide whether a parent and a child margin merge, getCollapsedTopMargin and
 * getCollapsedBottomMargin walk chains of first or last children, and collapseMargins applies the
 * pairwise rule. isTruncatedAfterBreak decides whether a top margin is dropped at the start of a
 * page or column. Several helpers call updateStyle before reading margins, so the computed values
 * are current.
 */
package com.dallator.xml.core.view.css.block;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BlockBoxView;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.boxes.ColumnBox;
import com.dallator.xml.core.view.css.table2.RowGroupBox;

public class MarginUtil {
	static private enum TruncateMarginMode {
		NONE, AUTO, ALWAYS;
		/**
		 * An empty, null or unrecognised value falls back to AUTO.
		 */
		public static TruncateMarginMode parseValue(String mode) {
			if (!StringUtils.isEmpty(mode)) {
				if ("auto".equals(mode)) {
					return AUTO;
				} else if ("always".equals(mode)) {
					return ALWAYS;
				} else if ("none".equals(mode)) {
					return NONE;
				}
			}
			return AUTO;
		}
	}

	/**
	 * Climbs from box towards the root while each level is the first normal-flow box of its
	 * fragment and its parent adds no top spacing. The climb stops at an undividable container or
	 * a column-start column. Only when it stops at an undividable container is the truncate-margin
	 * property read, and an inline box met on the way means no truncation.
	 */
	private static boolean isTruncatedAfterBreak(BlockBox box) {
		BlockBox previous = box, current = box.getParent();
		while (previous != null && previous.isNormalFlow() && isFirstInFragment(previous) && !previous.isFlexItem() && !previous.isUndividableContainerBox()
			&& current != null && (current.isUndividableContainerBox() || current.getParent() == null || current.getParent().isPageBox() || current.getParent().isContinuousBox() || !MarginUtil
				.hasEdgeSpacing(current, true)) && (!current.isColumnBox() || !((ColumnBox)current).isColumnStart())) {
			if (previous.isInline()) {
				return false;
			}
			previous = current;
			current = previous.getParent();
		}
		if (previous != null && previous.isUndividableContainerBox()) {
			// For a continuous container, the property is read from its first child rather than
			// from the container itself.
			BlockBox style = (previous.isContinuousBox() ? previous.getFirstChild() : previous);
			if (current != null && current.isColumnBox() && ((ColumnBox)current).isColumnStart()) {
				return false;
			}
			TruncateMarginMode mode = TruncateMarginMode.parseValue(style.getComputedStyle().getPropertyValueSimple(CssProperty.RO_TRUNCATE_MARGIN_AFTER_BREAK));
			// ALWAYS and NONE decide on their own; only AUTO goes on to the previous-page and
			// pagination checks.
			if (mode == TruncateMarginMode.ALWAYS) {
				return true;
			} else if (mode == TruncateMarginMode.NONE) {
				return false;
			}
			PageContainerBox previousPage = ((PageContainerBox)previous).getPreviousPage();
			// Without a page before it (no break), or when column-start differs from the previous
			// page's, the margin is kept.
			if (previousPage == null || (previous.isColumnBox() && ((ColumnBox)previous).isColumnStart() != ((ColumnBox)previousPage).isColumnStart())) {
				return false;
			}
			if (box.getViewRoot().getPaginationToolkit().preventsMarginTruncation(box)) {
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Table cells always count as first, and a row group counts only when it is the first body
	 * group. Any other box counts when it has no previous normal-flow sibling.
	 */
	private static boolean isFirstInFragment(BlockBox previous) {
		if (previous.isTableCell()) {
			return true;
		} else if (previous.isTableRowGroup()) {
			RowGroupBox rowGroup = (RowGroupBox)previous;
			return rowGroup.isBodyGroup() && rowGroup.isFirstGroup();
		} else {
			return previous.getPreviousNormalFlowSibling() == null;
		}
	}

	/**
	 * The result is added to the height. It first drops last's own bottom margin. If that margin
	 * does not collapse into box, it adds back the collapsed margin of last's chain of last
	 * children. Example: last has a bottom margin of 10 and its last child has 15, so dH = -10 +
	 * 15 = 5.
	 */
	public static float getBottomMarginAdjust(BlockBox box, BlockBox last) {
		last.updateStyle();

		// don't include the bottom margin of the last box itself
		float dH = -last.getMarginBottom();

		if (!isMarginCollapsible(box, last, false) && !isEmptySubtree(last) && !box.isUndividableContainerBox()) {
			float cMB = getContainerBottomMargin(last);
			float adjustedMarginBottom = cMB;
			dH += adjustedMarginBottom;
		}
		return dH;
	}

	public static float getTopMarginAdjust(BlockBox box, BlockBox first) {
		if (!isCollapsibleBlock(first)) {
			return 0.0f;
		}
		// A truncated margin is cancelled completely, whatever its siblings are.
		if (isTruncatedAfterBreak(first)) {
			return -first.getMarginTop();
		}
		float dH = 0.0f;
		BlockBox sibling = first.getPreviousNormalFlowSibling();
		BlockBox emptySubtreeSibling = sibling;
		if (sibling != null) {
			// restrict the effect of empty previous siblings that the margin
			// collapses through to the height of the tallest of them

			float tallestEmptySubtreeSibling = 0;
			boolean allSiblingsEmpty = true;
			// Example: empty previous siblings whose surrounding-area bottoms are 4 and then 10
			// give a tallest value of 10, so dH = -10. A negative bottom cancels the reduction,
			// and a zero one ends the scan early.
			for (; sibling != null && isEmptySubtree(sibling); sibling = sibling.getPreviousNormalFlowSibling()) {
				float sH = sibling.getSurroundingAreaBottom();
				if (sH < 0) {
					tallestEmptySubtreeSibling = 0;
					allSiblingsEmpty = false;
					break;
				}
				tallestEmptySubtreeSibling = Math.max(tallestEmptySubtreeSibling, sH);
				if (tallestEmptySubtreeSibling == 0) {
					break;
				}
			}
			if (allSiblingsEmpty) {
				// skip over the empty siblings and reduce the margin by their height
				for (; sibling != null && isEmptySubtree(sibling); sibling = sibling.getPreviousNormalFlowSibling()) {
				}
				dH -= tallestEmptySubtreeSibling;
			}
		}

		if (sibling != null) {
			// reduce margin to have a common value:
			dH += getSiblingMarginGap(emptySubtreeSibling, sibling, first);
		} else if (!isDirectPageContent(box) && !box.isUndividableContainerBox() && !box.isUndividableContainerContent() && isMarginCollapsible(box, first, true)) {
			// without previous sibling, first's margin is discarded
			dH -= first.getMarginTop();
		}

		// Example: first has a top margin of 10 and its first children have 25 and -5. The largest
		// positive value is 25 and the largest negative is 5, so first's own 10 is replaced by 20
		// and dH grows by 10.
		if ((isDirectPageContent(box) || box.isUndividableContainerBox() || box.isUndividableContainerContent() || !isMarginCollapsible(box, first, true))
			&& first.getPreviousNormalFlowSibling() == null && first.getFirstNormalFlowChild() != null && MarginUtil.isMarginCollapsible(first, first.getFirstNormalFlowChild(), true)) {
			// the margin of first is not collapsed with box, but collapses
			// with the chain of its first children

			float adjustedPositive = 0.0f, adjustedNegative = 0.0f;
			BlockBox firstChild = first;
			do {
				float mT = firstChild.getMarginTop();
				if (mT > 0.0f) {
					adjustedPositive = Math.max(adjustedPositive, mT);
				} else {
					adjustedNegative = Math.max(adjustedNegative, -mT);
				}
				firstChild = firstChild.getFirstNormalFlowChild();
				if (firstChild != null) {
					firstChild.updateStyle();
				}
			} while (firstChild != null && isMarginCollapsible(firstChild.getParent(), firstChild, true));

			float adjustedMargin = dH - first.getMarginTop();
			adjustedMargin = adjustedMargin + (adjustedPositive - adjustedNegative);
			dH = adjustedMargin;
		}
		return dH;
	}

	/**
	 * In paged media, a box counts when its parent is a page box and it is not a page margin box,
	 * footnote area or page float area. Otherwise it counts when its grandparent is a continuous
	 * box and its parent is undividable container content.
	 */
	private static boolean isDirectPageContent(BlockBox box) {
		BlockBox parent = box.getParent();
		if (box.getViewRoot().isPagedMedia()) {
			return parent.isPageBox() && !box.isPageMarginBox() && !box.isFootnoteArea() && !box.isPageFloatArea();
		} else {
			BlockBox gParent = parent.getParent();
			if (gParent != null && gParent.isContinuousBox()) {
				// direct content element
				return parent.isUndividableContainerContent();
			}
		}
		return false;
	}

	/**
	 * Out-of-flow boxes and page float anchors count as empty. An inline box stops being empty if
	 * it has generated content that is not an empty string, or text with layout text. A clearing
	 * block, clipped overflow, an unlisted formatting context, or any nonzero height, min-height,
	 * top or bottom border or padding also makes a box non-empty.
	 */
	public static boolean isVisuallyEmpty(BlockBox box) {
		if (!box.isNormalFlow() || box.isPageFloatAnchor()) {
			return true;
		}
		if (!box.isBlock()) {
			if (!box.isInline()) {
				return false;
			}
			if (box.isDOMGeneratedContent()) {
				CSSValueImpl content = box.getComputedStyle().getPropertyCSSValueSimple(CssProperty.CONTENT);
				if (!content.isStringValue() || !content.getStringValue().isEmpty()) {
					return false;
				}
			}
			if (box.getFormatterType() == FormatterFactory.FormatterType.TEXT) {
				if (!StringUtils.isEmpty(box.getTextData().getLayoutText())) {
					return false;
				}
			}
		}
		if (box.isBlockBox() && ((BlockBoxView)box).isClearing()) {
			return false;
		}
		if (box.clipOverflowLogical()) {
			return false;
		}
		if (!(box.isInlineFormattingContext() || box.isInlineDelegateFormattingContext() || box.isBlockFormattingContext() || box.isEmptyFormattingContext())) {
			return false;
		}

		if (!(box.getHeightLength().isZero() || box.getHeightLength().isAuto()) || !(box.getMinHeightLength().isZero() || box.getMinHeightLength().isAuto()) || box.getBorderTopWidth() > 0.0f
			|| box.getBorderBottomWidth() > 0.0f || !box.getPaddingTopLength().isZero() || !box.getPaddingBottomLength().isZero()) {
			return false;
		}
		return true;
	}

	public static boolean isEmptySubtree(BlockBox box) {
		if (!box.isBlock()) {
			return false;
		}
		// next is the first box after box's whole subtree, so the loop stops there.
		BlockBox next = box.iterateNextBoxViewSkipSubtree();
		// descendants out of the normal flow are skipped together with their subtrees

		for (BlockBox current = box; current != next; current = (current == box || current.isNormalFlow() ? current.iterateNextBoxView() : current.iterateNextBoxViewSkipSubtree())) {
			if (!isVisuallyEmpty(current)) {
				return false;
			}
		}
		return true;
	}

	private static boolean isCollapsibleBlock(BlockBox box) {
		// The grandparent must exist and must not be a continuous box, so direct content of a
		// continuous container never collapses.
		return box.isBlock() && box.isNormalFlow() && box.getParent() != null && box.getParent().getParent() != null && !box.getParent().getParent().isContinuousBox();
	}

	/**
	 * Both boxes must be collapsible blocks, and parent must have no border or padding on that
	 * edge. A parent inside a column-start column also blocks collapsing.
	 */
	public static boolean isMarginCollapsible(BlockBox parent, BlockBox child, boolean top) {
		if (!isCollapsibleBlock(child) || hasEdgeSpacing(parent, top)) {
			return false;
		}

		BlockBox parentParent = parent.getParent();

		if (parentParent != null && parentParent.isColumnBox() && ((ColumnBox)parentParent).isColumnStart()) {
			return false;
		}

		return isCollapsibleBlock(parent);
	}

	/**
	 * This returns true outright when the grandparent is a continuous box or overflow is clipped.
	 * Otherwise border or padding on the edge counts as spacing, unless hasPreviousTwin (for the
	 * top) or hasNextTwin (for the bottom) reports a twin on that side.
	 */
	private static boolean hasEdgeSpacing(BlockBox box, boolean top) {
		boolean spacing = false;
		boolean sameTwinSpacing = false;

		BlockBox boxParent = box.getParent().getParent();
		if ((boxParent != null && boxParent.isContinuousBox()) || box.clipOverflowLogical()) {
			return true;
		}

		if (top) {
			spacing = box.getBorderTopWidth() > 0.0f || box.getPaddingTop() > 0.0f;
			sameTwinSpacing = box.hasPreviousTwin();
		} else {
			spacing = box.getBorderBottomWidth() > 0.0f || box.getPaddingBottom() > 0.0f;
			sameTwinSpacing = box.hasNextTwin();
		}

		return spacing && !sameTwinSpacing;
	}

	/**
	 * The result is added to child's offset. It replaces the sum of the two margins with their
	 * collapsed value. Example: the sibling's bottom margin is 20 and child's top margin is 10,
	 * with no nested collapsing, so adjustTop = 20 - 30 = -10.
	 */
	private static float getSiblingMarginGap(BlockBox emptySubtreeSibling, BlockBox sibling, BlockBox child) {
		float adjustTop = 0.0f;
		float adjustBottom = 0.0f;

		float prevCollapsedBottom;
		if (emptySubtreeSibling != sibling) {
			// empty siblings were skipped: collapse with the box following the sibling
			prevCollapsedBottom = collapseMargins(getContainerBottomMargin(sibling), getCollapsedTopMargin(sibling.getNextNormalFlowSibling()));
		} else {
			prevCollapsedBottom = emptySubtreeSibling.getMarginBottom();
		}

		adjustBottom += prevCollapsedBottom;
		adjustBottom += child.getMarginTop();

		adjustTop = emptySubtreeSibling != sibling ? collapseMargins(prevCollapsedBottom, getContainerBottomMargin(emptySubtreeSibling)) : getContainerBottomMargin(sibling);
		adjustTop = collapseMargins(adjustTop, getCollapsedTopMargin(child));
		adjustTop -= adjustBottom;

		return adjustTop;
	}

	/**
	 * This recurses down the first normal-flow children while no top spacing separates them. It
	 * returns the collapsed value of the whole chain.
	 */
	private static float getCollapsedTopMargin(BlockBox box) {
		box.updateStyle();

		float margin = box.getMarginTop();
		if (!box.hasChildren() || hasEdgeSpacing(box, true)) {
			return margin;
		}
		BlockBox firstChild = box.getFirstNormalFlowChild();
		if (firstChild == null || !isCollapsibleBlock(firstChild)) {
			return margin;
		}
		float cMarginTop = getCollapsedTopMargin(firstChild);
		return collapseMargins(margin, cMarginTop);
	}

	/**
	 * This looks for the nearest undividable container, starting at box itself. If that container
	 * is a column-start column, the next-twin check below is skipped.
	 */
	private static float getContainerBottomMargin(BlockBox box) {
		BlockBox current = box;
		boolean isColumnStart = false;
		while (current != null) {
			if (current.isUndividableContainerBox()) {
				if (current.isColumnBox() && ((ColumnBox)current).isColumnStart()) {
					isColumnStart = true;
				}
				break;
			} else {
				current = current.getParent();
			}
		}
		return getCollapsedBottomMargin(box, isColumnStart);
	}

	/**
	 * A box with a next twin contributes 0 unless lookThroughNext is set. The recursion only
	 * continues into the last child when the box has auto height and no bottom spacing.
	 */
	private static float getCollapsedBottomMargin(BlockBox box, boolean lookThroughNext) {
		box.updateStyle();
		if (!lookThroughNext) {
			if (box.hasNextTwin()) {
				return 0.0f;
			}
		}

		float margin = box.getMarginBottom();
		if (!box.hasChildren() || hasEdgeSpacing(box, false) || !box.getHeightLength().isAuto()) {
			return margin;
		}
		BlockBox lastChild = box.getLastNormalFlowChild();
		if (lastChild == null || !isCollapsibleBlock(lastChild)) {
			return margin;
		}
		float cMarginBottom = getCollapsedBottomMargin(lastChild, lookThroughNext);
		return collapseMargins(margin, cMarginBottom);
	}

	/**
	 * Two non-negative margins give the larger one, two negative margins give the more negative
	 * one, and mixed signs are summed. Examples: (10, 20) gives 20, (-5, -8) gives -8, and (10,
	 * -4) gives 6.
	 */
	public static float collapseMargins(float aMargin, float bMargin) {
		if (aMargin >= 0.0f && bMargin >= 0.0f) {
			return Math.max(aMargin, bMargin);
		} else if (aMargin < 0.0f && bMargin < 0.0f) {
			return Math.min(aMargin, bMargin);
		} else {
			return aMargin + bMargin;
		}
	}

	/**
	 * When the bottom margins of box and its last child merge and box's margin is at least the
	 * child's, this returns minus the child's bottom margin. Example: box 10 and child 6 give -6.
	 * In every other case it returns 0.
	 */
	public static float getNegativeMarginOverlap(BlockBox box, BlockBox child) {
		if (!isCollapsibleBlock(child)) {
			return 0.0f;
		}

		if (!child.isNormalFlow()) {
			return 0.0f;
		}

		if (box.isBlock() && MarginUtil.isCollapsibleBlock(box) && MarginUtil.isLastChildMarginCollapsible(box, child)) {
			// at the end of box the bottom margins of box and child are merged
			child.updateStyle();
			float boxMargin = box.getMarginBottom();
			float childMargin = child.getMarginBottom();

			if (boxMargin >= childMargin) {
				if (boxMargin == 0.0f) {
					BlockBox firstChild = child.getFirstNormalFlowChild();
					if (firstChild != null) {
						firstChild.updateStyle();
						if (firstChild.getMarginBottom() > 0.0f) {
							// a positive margin of the child's first child collapses through
							return 0.0f;
						}
					}
				}
				if (childMargin != 0.0f) {
					return -childMargin; // a zero margin leaves the boundary unchanged
				}
			}
		}

		return 0.0f;
	}

	/**
	 * This is true only when child is box's last normal-flow child and its bottom margin is not
	 * negative. Box must not sit directly in the view root and must have no bottom border or
	 * padding, and child must not be clearing.
	 */
	public static boolean isLastChildMarginCollapsible(BlockBox box, BlockBox child) {
		if (child == null || child.getParent().isAbsolutelyPositioned()) {
			return false;
		}

		// a negative margin on the last child ends the collapse chain
		BlockBox lastChild = box.getLastNormalFlowChild();
		if (child == lastChild && child.getMarginBottom() < 0.0f) {
			return false;
		}

		// don't collapse through to viewport
		if (box.getParent().isViewRoot()) {
			return false;
		}

		return child == lastChild && box.isBlock() && box.getBorderBottomWidth() == 0.0f && box.getPaddingBottom() == 0.0f && !((BlockBoxView)child).isClearing();
	}
}
