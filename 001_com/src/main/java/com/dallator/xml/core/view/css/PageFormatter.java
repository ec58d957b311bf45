/*
 * Lays out and paints the children of a page box. layout first sorts the children into a flow
 * list, a horizontal-float list and a vertical-float list, then handles each list in turn. Margin
 * boxes get their bounds from a PageMarginCalculator, and other flow children get the whole page
 * area. Left and right floated notes are then placed at the sides and their widths summed. Top and
 * bottom notes are placed last, in the width left between those sums. The lists are fields reused
 * across calls and cleared after each pass. Painting sorts all children by stacking order.
 */
package com.dallator.xml.core.view.css;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PageFormatter extends Formatter {

	/**
	 * A single shared comparator instance that holds no state; sortedChildren uses it.
	 */
	private final static StackingContextComparator stackingContextComparator = new StackingContextComparator();
	/**
	 * The three lists are created lazily by classifyChildren and emptied at the end of each layout
	 * pass.
	 */
	private ArrayList flowBoxes;
	private ArrayList horizontalFloats;
	private ArrayList verticalFloats;

	//---------------------------------------------------------------------------------------------------------------------

	public PageFormatter(BoxView boxView) {
		super(boxView);
	}

	//---------------------------------------------------------------------------------------------------------------------

	public boolean isPageFormatter() {
		return true;
	}

	//---------------------------------------------------------------------------------------------------------------------

	public Rectangle getHorizontalArea() {
		return null;
	}

	//---------------------------------------------------------------------------------------------------------------------

	public Rectangle getVerticalArea() {
		return getContentBounds();
	}

	//---------------------------------------------------------------------------------------------------------------------

	public void layout(int width, int height) {
		// The page content height comes from the page box height property, not from the height
		// argument. The argument is only passed on to flow children and notes.
		PageBox pageBox = (PageBox) getView();
		int topMarginHeight = 0;
		int bottomMarginHeight = 0;
		int leftMarginWidth = 0;
		int rightMarginWidth = 0;

		Rectangle contentArea = getContentBounds();
		contentArea.width = width;
		contentArea.height = pageBox.heightProperty.pixel;
		// Must run before the loops below, since it fills the lists they walk.
		classifyChildren();
		if (flowBoxes != null) {
			try {
				// A new calculator per pass. Row and column sizes are cached inside it, so they
				// reflect the margin boxes as they are during this pass.
				PageMarginCalculator marginCalculator = new PageMarginCalculator(pageBox);
				int boxesLength = flowBoxes.size();
				for (int i = 0; i < boxesLength; i++) {
					// the child should be a page margin box...but who knows?
					BoxView childBoxView = (BoxView) flowBoxes.get(i);
					if (childBoxView.isPageMarginBox()) {
						Rectangle marginBoxBounds = marginCalculator.getMarginBoxBounds(((PageMarginBox) childBoxView).getMarginBoxType());
						childBoxView.computeUsedValues();
						// Auto sizes fill the margin box slot minus the box's surround; for
						// example, a 200 pixel slot with 10 pixels of surround leaves 190.
						if (childBoxView.widthProperty.isAuto()) {
							childBoxView.widthProperty.setPixel(marginBoxBounds.width - childBoxView.surroundWidth);
						}
						if (childBoxView.heightProperty.isAuto()) {
							childBoxView.heightProperty.setPixel(marginBoxBounds.height - childBoxView.surroundHeight);
						}
						// Laid out with a container height of 0, after which the bounds height is
						// forced to the slot height.
						childBoxView.relayoutBounds(marginBoxBounds.x, marginBoxBounds.y, marginBoxBounds.width, 0);
						childBoxView.bounds.height = marginBoxBounds.height;
						// The layout-complete flag is set from each flow child in turn, so the
						// last one laid out decides the value.
						updateLayoutComplete(childBoxView);
					} else {
						childBoxView.relayoutBounds(0,0, width, height);
						updateLayoutComplete(childBoxView);
						// A child that has a previous twin and no children is detached once it is
						// laid out.
						if (isDetachable(childBoxView)) {
							childBoxView.detachSingle();
						}
					}
				}
			} catch (Throwable t) {
				getView().logException(t);
			}
			flowBoxes.clear();
		}
		if (horizontalFloats != null) {
			try {
				int boxesLength = horizontalFloats.size();
				for (int i = 0; i < boxesLength; i++) {
					// the child should be a page note box
					PageNoteBox noteBox = (PageNoteBox) horizontalFloats.get(i);
					// Right notes are placed flush with the right edge, and left notes all start
					// at x 0. Each note's width is added to its side's total, and float values
					// other than these two are skipped.
					switch (noteBox.getHorizontalFloatValue(false)) {
					case 157: // right
						noteBox.relayoutBounds(0, 0, width, height);
						noteBox.setPositionAndCheck(width - noteBox.getWidth(), 0);
						rightMarginWidth += noteBox.getWidth();
						break;
					case 159: // left
						noteBox.relayoutBounds(0, 0, width, height);
						noteBox.setPositionAndCheck(0, 0);
						leftMarginWidth += noteBox.getWidth();
						break;
					}

				}
			} catch (Throwable t) {
				getView().logException(t);
			}
			horizontalFloats.clear();
		}
		if (verticalFloats != null) {
			try {
				int boxesLength = verticalFloats.size();
				for (int i = 0; i < boxesLength; i++) {
					// the child should be a page note box
					PageNoteBox noteBox = (PageNoteBox) verticalFloats.get(i);
					switch (noteBox.getVerticalFloatValue()) {
					case 156: // top
						// Top and bottom notes span the width between the side totals. For
						// example, width 600 with 100 of left notes and 50 of right notes gives
						// 450, starting at x 100.
						noteBox.relayoutBounds(leftMarginWidth, 0, width - leftMarginWidth - rightMarginWidth, 0);
						noteBox.setPositionAndCheck(leftMarginWidth, 0);
						topMarginHeight += noteBox.getHeight();
						break;
					case 158: // bottom
						noteBox.relayoutBounds(leftMarginWidth, 0, width - leftMarginWidth - rightMarginWidth, 0);
						// Bottom notes use this formatter's own height, not the height argument.
						noteBox.setPositionAndCheck(leftMarginWidth, getHeight() - noteBox.getHeight());
						bottomMarginHeight += noteBox.getHeight();
						break;
					}

				}
			} catch (Throwable t) {
				getView().logException(t);
			}
			verticalFloats.clear();
		}
	}

	//---------------------------------------------------------------------------------------------------------------------

	// Sorts the children into margin/content boxes and vertically or horizontally floated page notes.
	private void classifyChildren() {

		// Margin boxes and plain children share the flow list in sibling order. A note box that
		// floats neither way goes into no list and is not laid out.
		BoxView childBoxView = (BoxView) getView().getFirstChild();
		while (childBoxView != null) {
			if (childBoxView.isPageMarginBox()) {
				if (flowBoxes == null)
					flowBoxes = new ArrayList(6);
				flowBoxes.add(childBoxView);
			} else {
				if (childBoxView.isPageNoteBox()) {
					PageNoteBox noteBox = (PageNoteBox) childBoxView;
					if (noteBox.isVerticalFloat()) {
						if (verticalFloats == null)
							verticalFloats = new ArrayList(4);
						verticalFloats.add(noteBox);
					} else if (noteBox.isHorizontalFloat(false)) {
						if (horizontalFloats == null)
							horizontalFloats = new ArrayList(4);
						horizontalFloats.add(noteBox);
					}
				} else {
					if (flowBoxes == null)
						flowBoxes = new ArrayList(6);
					flowBoxes.add(childBoxView);
				}
			}
			childBoxView = (BoxView) childBoxView.getNextSibling();
		}

	}

	//---------------------------------------------------------------------------------------------------------------------

	private boolean isDetachable(final BoxViewNode boxViewNode) {
		// Detachable means the node has a previous twin and no children.
		return (boxViewNode.hasPreviousTwin() && !(boxViewNode.hasChildren()));
	}

	//---------------------------------------------------------------------------------------------------------------------

	private void updateLayoutComplete(final BoxView childBoxView) {
		// On a dummy break page only margin boxes report their own completion; any other child
		// marks the page complete.
		if (childBoxView.isPageMarginBox() || !((PageBox) getView()).isDummyBreakPage()) {
			setLayoutComplete(childBoxView.getFormatter().isLayoutComplete());
		} else {
			setLayoutComplete(true);
		}
	}

	//---------------------------------------------------------------------------------------------------------------------

	public void paint(Graphics2D graphics) {
		// Children are painted in ascending stacking order, so higher ones draw over lower ones.
		List orderedChildren = sortedChildren();
		for (int i = 0; i < orderedChildren.size(); i++)
			((BoxViewNode) orderedChildren.get(i)).paint(graphics);
	}

	private List sortedChildren() {
		List allChildren = new ArrayList();
		BoxViewNode childBoxView = getView().getFirstChild();
		while (childBoxView != null) {
			allChildren.add(childBoxView);
			childBoxView = childBoxView.getNextSibling();
		}
		// Collections.sort is stable, so children with equal stacking order keep their sibling
		// order.
		Collections.sort(allChildren, stackingContextComparator);
		return allChildren;
	}

	BoxViewBoundary getBoxViewBoundary(int viewX, int viewY) {
		// Hit testing goes only to the page content child; the result is null when there is none.
		BoxViewNode child = ((PageBox) getView()).getPageContentChild();
		return child != null ? child.getBoxViewBoundary(viewX, viewY) : null;
	}

	public Formatter cloneFormatter(BoxView boxView) {
		return null;
	}

	/**
	 * Non-margin children get 0.5. A margin box with z-index 0 (index 0, 0.3 or 0.4) therefore
	 * paints below them, and one with z-index 1 or more paints above them.
	 */
	static final class StackingContextComparator implements Comparator {
		public int compare(Object a, Object b) {
			BoxViewNode boxViewA = (BoxViewNode) a;
			BoxViewNode boxViewB = (BoxViewNode) b;
			float stackingIndexA = getStackingOrder(boxViewA);
			float stackingIndexB = getStackingOrder(boxViewB);

			return stackingIndexA > stackingIndexB ? 1 : stackingIndexA < stackingIndexB ? -1 : 0;
		}

		private float getStackingOrder(BoxViewNode boxView) {
			if (boxView.isPageMarginBox()) {
				return ((PageMarginBox) boxView).getStackingIndex();
			}
			return 0.5F;
		}
	}

}
