package com.dallator.xml.core.view.css;

public class MarginCollapseToolkit {

	/**
	 * True if the margin of this box runs through all its ancestors up to the nearest undividable
	 * container, so that it is flush with that container.
	 */
	private static boolean isFlushWithParent(BoxViewNode bvn, boolean top) {

		if (bvn.isUndividableContainerBox()) {
			return false;
		}

		BoxViewNode parent = bvn.getParent();

		// A border or padding on the parent (top side only, also for bottom) stops it.
		if (hasSeparatingEdge(parent, true)) {
			return false;
		}

		BoxViewNode child = bvn;

		do {
			// a table cell inside a table row is not checked against the row
			if (parent.isTableRow() && child.isTableCell()) {
				// Rows are skipped, so a cell is compared with the parent of the row.
				child = parent;
				parent = parent.getParent();
				continue;
			}
			if (top) {
				if (parent.getFirstNormalFlowChild() != child) {
					return false;
				}
			} else {
				if (parent.getLastNormalFlowChild() != child) {
					return false;
				}
			}
			child = parent;
			parent = parent.getParent();

		} while (parent != null && !child.isUndividableContainerBox());

		// Flush only if the walk reached an undividable container.
		if (child == null || !child.isUndividableContainerBox()) {
			return false;
		}

		return true;
	}

	/**
	 * Returns the negative own bottom margin, plus the fully collapsed bottom margin if the child
	 * may not collapse with the parent.
	 */
	public static int collapseMarginBottomForHeight(BoxViewNode parent, BoxViewNode child) {
		child.updateStyle();
		int originalBottomMargin = child.getMarginEdge().bottom.getPixel();
		int myBottomMargin = originalBottomMargin;
		// When the parent continues in a twin, the margin is resolved again from its specified
		// value and then restored, so the stored pixel value is left unchanged.
		if (parent.hasNextTwin()) {
			child.getMarginEdge().bottom.setPixel(child.getMarginEdge().bottom.getValue());
			myBottomMargin = child.getMarginEdge().bottom.getPixel();
			child.getMarginEdge().bottom.setPixelValue(originalBottomMargin);
		}

		int height = -myBottomMargin;

		if (!isChildCollapsingAllowed(parent, child, false))
			height += getCollapsedBottomMargin(child);

		return height;
	}

	/**
	 * @return the top adjoining algebraic margin
	 */
	public static int collapseMarginTop(BoxViewNode parent, BoxViewNode child) {

		if (!isBlockInFlow(child)) {
			return 0;
		}

		if (isFlushWithParent(child, true)) {
			// The whole top margin is cancelled because it is taken by the container.
			return -child.getMarginEdge().top.getPixel();
		}

		int height = 0;

		BoxViewNode previous = child.getPreviousNormalFlowSibling();

		// Empty boxes are skipped; their margins collapse through, so the margin is taken from the
		// nearest box that is not empty.
		while (previous != null && isEmptyBox((BoxView) previous)) {
			previous = previous.getPreviousNormalFlowSibling();
		}
		if (previous != null) {
			assert !previous.isReadyForStyleUpdate();
			assert !child.isReadyForStyleUpdate();
			// Margin between siblings: the two margins are replaced by their collapsed value.
			height += computeCollapsedMargin(previous, child);
		} else if (!isCollapseBarrier(parent) && isChildCollapsingAllowed(parent, child, true)) {
			// The first child top margin collapses into the parent, so it is removed here.
			height -= child.getMarginEdge().top.getPixel();
		}

		return height;
	}

	/**
	 * A continuous grandparent (if collapsing through it is off), or a page box that is not a page
	 * margin or note box, stops collapsing into the parent.
	 */
	private static boolean isCollapseBarrier(BoxViewNode parent) {
		return (!parent.viewRoot.collapsesThroughContinuousBoxes && parent.getParent().isContinuousBox()) ||
				(parent.getParent().isPageBox() && !parent.isPageMarginBox()
						&& !parent.isPageNoteBox());
	}

	private static boolean isEmptyBox(BoxView bv) {
		// doesn't have clearance,
		if (bv.clearance != null && (bv.clearance.pixel > 0)) {
			return false;
		}
		// border sizes are zero
		if (bv.getBorderEdge().top.pixel > 0 || bv.getBorderEdge().bottom.pixel > 0) {
			return false;
		}
		// padding sizes are zero
		if (bv.getPaddingEdge().top.pixel > 0 || bv.getPaddingEdge().bottom.pixel > 0) {
			return false;
		}
		// a positive height is not empty, an auto height requires that it has no content
		// with non zero height.
		if (bv.heightProperty.pixel > 0 || bv.heightProperty.isAuto()) {
			return bv.heightProperty.isAuto() && !hasRenderedContent(bv);
		}
		// height is zero or none at this place
		return true;
	}

	/**
	 * Test if the given view has rendered content of inline elements.
	 *
	 * @param boxView
	 * @return true if has rendered content, false otherwise.
	 */
	private static boolean hasRenderedContent(BoxView boxView) {
		// Replaced content always has a height.
		if (boxView.getFormatter().isReplacedElementFormatter()) {
			// replaced content has a never disappearing height
			return true;
		} else if (boxView.getFormatter().isInlineFormatter()) {
			LineBox firstLineBox = ((InlineFormatter) boxView.getFormatter()).getFirstLineBox();
			if (firstLineBox != null) {
				// check if line box uses height
				if (firstLineBox.getNextLine() != null
						|| firstLineBox.getFirstLineFragment() != null) {
					return true;
				}
			}
		} else if (boxView.hasChildren()) {
			for (BoxView next = (BoxView) boxView.getFirstChild(); next != null; next = (BoxView) next.getNextSibling()) {
				if (hasRenderedContent(next))
					return true;
			}
		}
		return false;
	}

	private static boolean isBlockInFlow(BoxViewNode bxnode) {
		// The parent must not be a continuous box.
		return (bxnode.isBlock() && !bxnode.isInline() && bxnode.isNormalFlow() && bxnode.getParent() != null
				&& !bxnode.getParent().isContinuousBox());
	}

	public static boolean isChildCollapsingAllowed(BoxViewNode parent, BoxViewNode child, boolean top) {
		return ((isBlockInFlow(parent) || parent.isUndividableContainerBox())
				&& isBlockInFlow(child) && !hasSeparatingEdge(parent, top));
	}

	/**
	 * Test if the box node has a separating top/bottom edge.
	 *
	 * @param bxnode the box view node to be tested.
	 * @param top    if true test the top edge else the bottom edge.
	 * @return true is the node has a separating edge, false otherwise.
	 */
	private static boolean hasSeparatingEdge(BoxViewNode bxnode, boolean top) {

		int borderPixelValue = 0;
		int paddingPixelValue = 0;

		// I'm the parent
		BoxViewNode me = bxnode;

		// Parent is not rendered
		boolean parentContinuousBox = me.getParent().isContinuousBox();

		boolean myEdge, neighbourEdge;
		if (top) {
			myEdge = me.getBorderEdge().top.getPixel() > 0 ||
					me.getPaddingEdge().top.getPixel() > 0;
			// An edge on a box continued from a previous twin was already broken off, so it does
			// not separate.
			neighbourEdge = me.hasPreviousTwin();
		} else {
			myEdge = me.getBorderEdge().bottom.getPixel() > 0 ||
					me.getPaddingEdge().bottom.getPixel() > 0;
			neighbourEdge = me.hasNextTwin();
		}

		// A continuous parent always separates.
		return (myEdge && !neighbourEdge) || parentContinuousBox;
	}

	/**
	 * Computes the collapsed bottom margin of previous block and collapsed top margin of
	 * next block in one value.
	 *
	 * @param previous BoxView
	 * @param next     BoxView
	 * @return int
	 */
	private static int computeCollapsedMargin(BoxViewNode previous, BoxViewNode next) {
		int cmh = 0;
		// The raw margins are subtracted and the collapsed value added, e.g. 20 and 30 become -50
		// + 30 = -20.
		cmh -= previous.getMarginEdge().bottom.getPixel() + next.getMarginEdge().top.getPixel();
		// add the collapsed bottom and top margins.
		cmh += collapseMargins(getCollapsedBottomMargin(previous), getCollapsedTopMargin(next));
		return cmh;
	}

	/**
	 * Retrieve the margin for collapsing, e.g. the collapsed margin of the top most
	 * block element and need for resetting the top margin with the calculated height.
	 *
	 * @param parent BoxView
	 * @return int
	 */
	private static int getCollapsedTopMargin(BoxViewNode parent) {
		parent.updateStyle();
		int margin = parent.getMarginEdge().top.getPixel();
		// Recurses into the first in-flow block child while no border or padding separates it.
		if (parent.hasChildren() && !hasSeparatingEdge(parent, true)) {
			BoxViewNode c = parent.getFirstNormalFlowChild();
			if (c != null && isBlockInFlow(c)) {
				margin = collapseMargins(margin, getCollapsedTopMargin(c));
			}
		}

		return margin;
	}

	/**
	 * Retrieve the margin for collapsing, e.g. the collapsed margin of the bottom most
	 * block element and need for resetting the bottom margin with the calculated height.
	 *
	 * @param parent BoxView
	 * @return int
	 */
	private static int getCollapsedBottomMargin(BoxViewNode parent) {
		parent.updateStyle();
		int margin = parent.getMarginEdge().bottom.getPixel();
		if (parent.hasChildren() && !hasSeparatingEdge(parent, false)) {
			BoxViewNode c = parent.getLastNormalFlowChild();
			if (c != null && isBlockInFlow(c)) {
				margin = collapseMargins(margin, getCollapsedBottomMargin(c));
			}
		}
		return margin;
	}

	/**
	 * Compute collapsed margin of the top and bottom margin.
	 *
	 * @param first  margin value in
	 * @param second margin value in
	 * @return int
	 */
	private static int collapseMargins(int first, int second) {
		// Two positive margins take the larger, two negative the smaller, mixed signs are added:
		// 10 and -4 give 6.
		if (first >= 0 && second >= 0) {
			return Math.max(first, second);
		} else if (first < 0 && second < 0) {
			return Math.min(first, second);
		} else {
			return first + second;
		}
	}

	/**
	 * Collapse adjoining bottom margins.
	 */
	public static int collapseLastAdjoiningMargin(BoxViewNode parent, BoxViewNode child) {

		if (!isBlockInFlow(child)) {
			return 0;
		}

		if (!child.isNormalFlow()) {
			return 0;
		}

		if (parent.isBlock() && isBlockInFlow(parent) && isAdjoiningBottom(parent, child)) {
			assert !parent.isReadyForStyleUpdate();
			child.updateStyle();

			int parentCMH = parent.getMarginEdge().bottom.getPixel();
			int topCMH = child.getMarginEdge().bottom.getPixel();

			if (parentCMH >= topCMH) {
				// A zero parent margin with a positive grandchild bottom margin leaves the margin
				// where it is.
				if (parentCMH == 0) {
					BoxViewNode grandchild = child.getFirstNormalFlowChild();
					if (grandchild != null) {
						grandchild.updateStyle();
						if (grandchild.getMarginEdge().bottom.getPixel() > 0) {
							return 0;
						}
					}
				}
				//Collapse negative margins
				if (topCMH != 0) {
					// The child margin is removed since the parent carries it.
					return -topCMH;
				}
			}
		}

		return 0;
	}

	/**
	 * Is last block adjoining with parent at the bottom.
	 *
	 * @param parent BoxView
	 * @param last   BoxView
	 * @return boolean
	 */
	public static boolean isAdjoiningBottom(BoxViewNode parent, BoxViewNode last) {
		if (last != null && !last.getParent().isAbsolutePositioned()) {
			BoxView laChild = parent.getLastNormalFlowBoxView();
			// a negative bottom margin on this child prevents adjoining
			if (last == laChild) {
				// A negative bottom margin on the last child stops adjoining.
				if (last.getMarginEdge().bottom.getPixel() < 0) {
					return false;
				}
			}

			// not allowed for page parent
			if (parent.getParent().isViewRoot()) {
				return false;
			}

			if (last == laChild && parent.isBlock()
					&& parent.getBorderEdge().bottom.getPixel() == 0
					&& parent.getPaddingEdge().bottom.getPixel() == 0) {
				// block has no height, and it is not cleared
				return !((BlockBoxView) last).isCleared();
			}
		}
		return false;
	}

	/**
	 * Is given block adjoining with parent at the top.
	 *
	 * @param parent BoxView
	 * @param next   BoxView
	 * @return boolean
	 */
	private static boolean isAdjoiningTop(BoxViewNode parent, BoxViewNode next) {

		if (next != null && !next.getParent().isAbsolutePositioned()) {
			BoxView fnChild = parent.getFirstNormalFlowBoxView();

			// a negative top margin on this child prevents adjoining
			if (next == fnChild) {
				if (next.getMarginEdge().top.getPixel() < 0) {
					return false;
				}
			}
			// not allowed for page parent
			if (parent.getParent().isViewRoot()) {
				return false;
			}
			// The bottom border and padding are checked here, just as in isAdjoiningBottom.
			if (next == fnChild && parent.isBlock()
					&& parent.getBorderEdge().bottom.getPixel() == 0
					&& parent.getPaddingEdge().bottom.getPixel() == 0) {
				// block has no height, and it is not cleared
				return !((BlockBoxView) next).isCleared();
			}
		}
		return false;
	}

}
