/*
 * Lays out a multi-column container whose children are column boxes, which sit side by side, or
 * boxes that span all columns. layoutChildren first derives the column count and width from the
 * available width, then layoutColumns places each column box in the next column slot and each
 * spanning box across the full width. It stops at page breaks and pulls further children from the
 * next twin container when its own run out. Before each spanning box and at the end, the finished
 * column set is balanced through a ColumnBalancer, which can read back the shared height fields
 * through getAvailableColumnHeight. After layout, layoutColumnBoxes uses the children's tops and
 * bottoms to build rule segments, and getColumnClip gives paint clips per column box.
 */
package com.dallator.xml.core.view.css.floating;

import com.dallator.util.GeneralUtils;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ColumnBox;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.columns.ColumnBalancer;
import com.dallator.xml.core.view.css.fragmentation.ColumnBoxContext;
import com.dallator.xml.core.view.css.fragmentation.ColumnLayoutPass;
import com.dallator.xml.core.view.css.fragmentation.PageBreakInfo;
import com.dallator.xml.core.view.css.fragmentation.PaginationToolkit;
import com.dallator.xml.core.view.css.fragmentation.NextTwinLayout;
import com.dallator.xml.core.view.css.tablelayout.ColumnStyle;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * Multi-column formatter.
 */
public class MultiColumnFormatter extends BoxLayouter2 {

	public static final int INITIAL_PASS = 1;

	/**
	 * Vertical space left for the current column set: set from getAvailableHeight at the set's top
	 * and clamped by max-height or height, then reduced by each spanning box's height.
	 */
	private int availableHeight = 0;
	/**
	 * True only while balancer.balance runs, which switches getAvailableColumnHeight to the
	 * balancing height.
	 */
	private boolean balancingPass = false;
	/**
	 * Bound to this formatter in the constructor and reused for every balancing call.
	 */
	private ColumnBalancer balancer = null;
	/**
	 * Added to lastColumnHeight during balancing; reset to zero after a balance succeeds.
	 */
	private int columnOffset = 0;
	/**
	 * Height of the most recently closed column set, as measured or as balanced.
	 */
	private int lastColumnHeight = 0;
	/**
	 * False when adding one more column box to the current set would exceed the column count.
	 */
	private boolean columnsAvailable = true;

	public MultiColumnFormatter(BoxView b) {
		super(b);
		balancer = new ColumnBalancer(this);
	}


	/**
	 * Computes the segments of the column rules.
	 */
	public void layoutColumnBoxes() {
		// Only runs the segment walk when there are children, because buildColumnRegions reads the
		// first child and its sibling without a null check.
		BoxView boxView = getView();
		ColumnStyle multiColumnData = boxView.getMultiColumnData();
		Rectangle boxRect = boxView.getBoxData().getBounds();
		if (boxView.hasChildren() && multiColumnData.hasColumnRule()) {
			// Column width and gap are stored unscaled, so they are scaled here by the page size
			// multiplier before being turned into coordinates.
			float pms = boxView.getViewRoot().getPageSizeMultiplier();
			int columnWidth = (int)(multiColumnData.getColumnWidth() * pms);
			int columnGap = (int)(multiColumnData.getColumnGap() * pms);
			int step = columnWidth + columnGap;
			// Centers the rule inside the gap: with a gap of 20 and a rule width of 4 the offset
			// is 8, so the rule covers pixels 8 to 12 of the gap.
			int ruleOffset = (columnGap - multiColumnData.getColumnRule().getWidth()) / 2;
			boolean leftToRight = boxView.isLeftToRightDirection();
			int x;
			// The first rule sits right after the first column; with box x 0, column width 100 and
			// offset 8 it lands at 108.
			if (leftToRight) {
				x = boxRect.x + columnWidth + ruleOffset;
			}
			else {
				// Right to left, the first rule sits left of the rightmost column: with box width
				// 320, column 100, gap 20 and offset 8 it lands at 208.
				x = boxRect.x + boxRect.width - columnWidth - columnGap + ruleOffset;
			}
			int y = boxView.getPaddingEdge().applyTo(boxView.getPaddingRectangle()).y;
			ArrayList<ColumnSegment> segments = buildColumnRegions(x, y, step, boxView.getPaddingEdge().applyTo(boxView.getPaddingRectangle()).height, leftToRight);
			multiColumnData.setSegments(segments);
		}
		else {
			multiColumnData.setSegments((ArrayList<ColumnSegment>)null);
		}
	}

	/**
	 * Walks the children once and groups the column boxes between spanning boxes into runs; each
	 * run gets one segment per gap between neighbouring column boxes, so n boxes give n - 1
	 * segments. A segment's length (offset) is only known when its run ends, so it is filled in
	 * afterwards for every segment from index off onward.
	 */
	private ArrayList<ColumnSegment> buildColumnRegions(int startX, int startY, int step, int height, boolean leftToRight) {
		BoxView boxView = getView();
		ArrayList<ColumnSegment> segments = new ArrayList<ColumnSegment>();
		int segX = startX;
		int segY = startY;
		int off = 0;
		int childCount = boxView.getChildCount();
		ColumnBox child = (ColumnBox)boxView.getFirstChild();
		ColumnBox nextChild = (ColumnBox)child.getNextSibling();
		ColumnSegment segment = null;
		int columnChildCount = 0;
		int columnCount = boxView.getMultiColumnData().getColumnCount();
		// true while the last visited child spans all columns
		boolean last = false;
		for (int i = 0; i < childCount && child != null; i++) {
			if (child.isMultiColumn()) {
				// A spanning child ends the run: every segment of the run gets the distance from
				// the run's top to this child's top, and the next run starts below the child's
				// bottom.
				int currentOffset = child.getTop() - (segY - startY);
				for (int k = off; k < segments.size(); k++) {
					ColumnSegment s = segments.get(k);
					s.setOffset(currentOffset);
				}
				segY = startY + child.getBottom();
				segment = null;
				columnChildCount = 0;
				last = true;
			}
			else {
				columnChildCount++;
				// Marks the final child when the run has not filled every column yet.
				boolean lastChild = (nextChild == null && columnChildCount < columnCount);
				// A column box followed by another column box owns the gap to its right; the last
				// box before a spanning child gets no segment.
				if (nextChild != null && !nextChild.isMultiColumn() || lastChild) {
					// The first segment of a run starts at startX and records where the run's
					// segments begin; later ones step one column plus gap in the writing
					// direction.
					if (segment == null) {
						off = segments.size();
						segX = startX;
					}
					else {
						if (leftToRight) {
							segX += step;
						}
						else {
							segX -= step;
						}
					}
					// The final child only advances the position and adds no segment, since no gap
					// follows it.
					if (!lastChild) {
						segment = new ColumnSegment();
						segment.setLeft(segX);
						segment.setTop(segY);
						segments.add(segment);
					}
				}
				last = false;
			}
			child = nextChild;
			if (child != null) {
				nextChild = (ColumnBox)child.getNextSibling();
			}
		}
		// When the last child is a column box, its run reaches the bottom: with height 500 and the
		// last spanning box ending at 200, the open segments get offset 300.
		if (!last) {
			int lastOffset = height - (segY - startY);
			for (int k = off; k < segments.size(); k++) {
				ColumnSegment s = segments.get(k);
				s.setOffset(lastOffset);
			}
		}
		return segments;
	}


	@Override
	public void layoutChildren(int width, int containerHeight) {
		// Starts each pass complete and in layout state 0; the layout steps below may clear the
		// flag or change the state.
		setComplete(true);
		setLayoutState((short) 0);

		BoxView boxView = getView();
		Rectangle boxRect = boxView.getBoxData().getBounds();
		// An empty container collapses to zero height without touching the column geometry.
		if (!boxView.hasChildren()) {
			boxRect.height = 0;
			return;
		}

		// Must run first, because layoutColumns reads the column width and count it stores.
		computeColumnGeometry(width);
		boxRect.height = layoutColumns(width, containerHeight, false, false);

		// Records the laid-out height in the column style alongside the geometry.
		boxView.getMultiColumnData().setContentHeight(boxRect.height);
	}


	/**
	 * Lays out the column boxes and the boxes spanning all columns.
	 * @return The height used by the laid out children.
	 */
	private int layoutColumns(int width, int topSpace, boolean previewLayout, boolean pageFullCheck) {
		// Walks the children in order, grouping consecutive column boxes into a set and closing
		// the set at each spanning box, with totalHeight and columnTop advanced by each closed set
		// and spanning box. The loop ends when children run out, a break applies, or the child
		// leaves this container; the returned height includes the final set unless a break on its
		// first box stops it.
		BoxView container = getView();
		PaginationToolkit pt = container.getViewRoot().getPaginationToolkit();

		// Page breaks are ignored for preview layout, non-paged media, or overflow value 305; in
		// those cases a column set break never diverts children.
		boolean ignorePageBreaks = previewLayout || !container.getViewRoot().isPagedMedia() || container.getOverflowValue() == 305;
		ColumnBox child = (ColumnBox) container.getFirstChild();
		ColumnStyle multiColData = container.getMultiColumnData();
		int colWidth = multiColData.getColumnWidth();
		int colStep = colWidth + multiColData.getColumnGap();
		boolean ltr = container.isLeftToRightDirection();
		// Right to left, the first column starts at the right edge and layoutColumn moves x
		// leftward by one step per box.
		int x = 0;
		if (!ltr) {
			x = width - colWidth;
		}
		int rowMaxHeight = 0;
		int widthLeft = width;
		boolean columnSetBreak = false;

		ColumnLayoutPass columnLayoutPass = new ColumnLayoutPass(container.getViewRoot());
		int totalHeight = 0;
		ArrayList<ColumnBox> columnSet = new ArrayList<ColumnBox>();
		boolean needsBalancing = false;
		int columnTop = topSpace;
		availableHeight = getAvailableHeight(columnTop);
		availableHeight = clampToMaxHeight(availableHeight);

		while (true) {
			// When the own siblings run out, layout continues with the first child of the next
			// twin; null ends the loop.
			if (child == null) {
				child = fetchNextTwinChild(availableHeight);
				if (child == null) {
					break;
				}
			}

			child.updateColumnCount();
			// Empty column boxes are dropped: the next sibling is read before detaching, so the
			// walk keeps its place.
			if (!child.hasChildren()) {
				Box o = child;
				child = (ColumnBox) child.getNextSibling();
				o.detachSingle();
				continue;
			}

			boolean columnSetChild = child.isMultiColumn();
			// Once a set break is pending in paged layout, the next child goes through
			// layoutColumnChild instead and the flag is cleared.
			if (ignorePageBreaks || !columnSetBreak) {
				// With a column count of 3 and 3 boxes already in the set, another box would not
				// fit, so columnsAvailable becomes false.
				if (columnSet.size() + 1 > multiColData.getColumnCount()) {
					columnsAvailable = false;
				}
				else {
					columnsAvailable = true;
				}
				if (columnSetChild) {
					lastColumnHeight = rowMaxHeight;
					// The open set is balanced before the spanning box is placed, because its
					// height decides where the spanning box starts.
					if (needsBalancing && !pageFullCheck) {
						// Holds the previous sibling so that a change made by balancing can be
						// detected below.
						ColumnBox next = (ColumnBox) child.getPreviousSibling();
						int balancedHeight = balanceColumnHeights((ColumnBox) columnSet.get(0), totalHeight, width, columnTop, rowMaxHeight);
						//if balancing changed the height of the column set, the spanning box must be laid out again
						if (lastColumnHeight != balancedHeight) {
							child.setLayoutState((short) 1);
						}
						lastColumnHeight = balancedHeight;

						//balancing may have moved column boxes; continue after the last column box of the balanced set
						if (child.getPreviousSibling() != next && !child.isFirstChild()) {
							List<ColumnBox> subSet = collectSegmentChildren((ColumnBox) columnSet.get(0));
							if (subSet != null && subSet.size() > 0) {
								child = (ColumnBox) subSet.get(subSet.size() - 1);
								ColumnBox lastTwo = (ColumnBox) child.getNextSibling();
								if (lastTwo != null && lastTwo.isMultiColumn()) {
									child = lastTwo;
								}
							}
						}
					}
					// Resets the row state so the set after this spanning box starts at the first
					// column again.
					rowMaxHeight = 0;
					x = 0;
					if (!ltr) {
						x = width - colWidth;
					}

					widthLeft = width;
					columnSet.clear();
					// Both counters move past the closed set, then the available height is
					// measured again from the new top.
					totalHeight += lastColumnHeight;
					columnTop += lastColumnHeight;

					availableHeight = getAvailableHeight(columnTop);
					availableHeight = clampToMaxHeight(availableHeight);
					// Spanning boxes take the full container width starting at x 0.
					placeChild(child, width, columnTop, 0, totalHeight);

					if (handleBreak(container, child, topSpace)) {
						break;
					}

					// Layout state 2, set by handleBreak, forces a column set break after this
					// spanning box, as does using up the height.
					boolean breakPending = (getLayoutState() == 2);

					totalHeight += child.getHeight();
					columnTop += child.getHeight();
					availableHeight -= child.getHeight();
					columnSetBreak = breakPending || (availableHeight <= 0);

					needsBalancing = false;
				}
				else {
					// One box in the set that needs layout at this column width is enough to
					// request balancing for the whole set.
					needsBalancing = needsBalancing || child.needsLayout(colWidth);
					x = layoutColumn(child, colWidth, columnTop, x, totalHeight, colStep);
					// In a page-full check, a break found on the first box of a set stops the
					// loop.
					if (child.isStartOfColumnSet() && pageFullCheck && applyBreak(child, pt.getBreakInfo(container, child, topSpace))) {
						break;
					}
					// With width 340, column 100 and gap 20, widthLeft goes 220, 100, -20, so the
					// set breaks only after the third box.
					widthLeft -= colStep;
					ColumnBox next = (ColumnBox) child.getNextSibling();
					//no further column fits if the height is used up or the width left is less than a column
					if (next != null) {
						if (next.isMultiColumn()) {
							columnSetBreak = availableHeight <= 0;
						}
						else {
							columnSetBreak = widthLeft < colWidth;
						}
					}
					rowMaxHeight = Math.max(rowMaxHeight, child.getHeight());
					columnSet.add(child);
				}
			}
			else {
				// A box that arrives while a set break is pending is handed to a separate column
				// layout pass rather than placed in a column.
				layoutColumnChild(columnLayoutPass, container, child);
				columnSetBreak = false;
			}
			// Layout stops with state 2 when the child was moved out of this container, or when
			// its formatter reached state 2 on the last sibling.
			if (child.getParent() != container
				|| child.getFormatter().getLayoutState() == 2 && child.getNextSibling() == null) {
				setLayoutState((short) 2);
				break;
			}
			// Outside a laid-out undividable container, layout stops after one child with state 1.
			if (!container.isInsideLayoutedUndividableContainer((short) 0)) {
				setLayoutState((short) 1);
				break;
			}
			child = (ColumnBox) child.getNextSibling();
		}
		// The trailing set is balanced like the others; if a break applies on its first box, its
		// height is left out of the result.
		if (!columnSet.isEmpty() && !pageFullCheck) {
			lastColumnHeight = rowMaxHeight;
			rowMaxHeight = balanceColumnRow((ColumnBox) columnSet.get(0), totalHeight, width, columnTop, lastColumnHeight);
			lastColumnHeight = rowMaxHeight;
			PageBreakInfo pbi = pt.getBreakInfo(container, (BoxView) columnSet.get(0), topSpace);
			if (applyBreak((Box) columnSet.get(0), pbi)) {
				return totalHeight;
			}
		}
		return totalHeight + rowMaxHeight;
	}

	/*
	 * Sets the layout state from the formatter of the child and returns whether the layout has to stop at the child.
	 */
	private boolean handleBreak(Box parent, ColumnBox child, int containerTop) {
		// Case 1 maps to state 1 only when the child is still in this container or the undividable
		// container is not laid out yet; otherwise it falls through and is treated like cases 2
		// and 3.
		switch (child.getFormatter().getLayoutState()) {
			case 1:
				if (child.getParent() == parent || !parent.getViewRoot().getCSSLayouter().isLayouted(parent.getUndividableContainer((short) 0))) {
					setLayoutState((short) 1);
					break;
				}
			case 2:
			case 3:
				setLayoutState((short) 2);
				break;
			default:
				setLayoutState((short) 0);
				break;
		}
		// State 1 stops right away, without looking for a page or column break.
		if (getLayoutState() == 1) {
			return true;
		}
		PaginationToolkit pt = getView().getViewRoot().getPaginationToolkit();
		PageBreakInfo pbi = pt.getBreakInfo(parent, child, containerTop);
		if (pbi != null && applyBreak(child, pbi)) {
			// page or column break, break layouter;
			return true;
		}
		return false;
	}


	/**
	 * Lays out the column boxes starting at the given one into a row of columns.
	 * @return The maximum height of the laid out column boxes.
	 */
	public int measureColumnContent(ColumnBox child, int totalHeight, int width, int columnTop, boolean balance) {
		// Lays out column boxes from the given one and returns the tallest one's height. It stops
		// at a spanning box with children, at an incomplete layout, or after the first box beyond
		// the column count. Empty boxes are detached and are not counted.
		if (child == null) {
			return 0;
		}
		boolean ltr = false;
		ColumnStyle multiColData = null;
		ColumnBox last = null;
		int x = 0;
		int colCount = 0;
		int result = 0;
		int colWidth = 0;
		int colStep = 0;
		int columnCount = 0;
		boolean ignorePageBreaks = false;
		BoxView container = getView();
		ltr = container.isLeftToRightDirection();
		multiColData = container.getMultiColumnData();
		colWidth = multiColData.getColumnWidth();
		colStep = colWidth + multiColData.getColumnGap();
		ignorePageBreaks = !container.getViewRoot().isPagedMedia() || container.getOverflowValue() == 305;

		x = ltr ? 0 : width - colWidth;
		columnCount = 0;
		colCount = multiColData.getColumnCount();
		while (child != null) {
			columnCount++;
			child.updateColumnCount();
			if (child.isMultiColumn() && child.hasChildren()) {
				break;
			}
			// While balancing in paged layout, a box beyond the column count is sent to a separate
			// column layout pass and the height so far is returned.
			if (child.hasChildren() && columnCount > colCount && balance && !ignorePageBreaks) {
				ColumnLayoutPass columnLayoutPass = new ColumnLayoutPass(container.getViewRoot());
				layoutColumnChild(columnLayoutPass, container, child);
				return result;
			}
			else if (!child.hasChildren()) {
				last = child;
			}
			else {
				x = layoutColumn(child, colWidth, columnTop, x, totalHeight, colStep);
				if (!isComplete()) {
					break;
				}
				// The box that exceeds the column count has already been laid out but its height
				// is not counted.
				if (columnCount > colCount) {
					break;
				}
				result = Math.max(child.getHeight(), result);
			}
			child = (ColumnBox) child.getNextSibling();
			// The empty box is detached only after its next sibling has been read, and it is taken
			// back out of the count.
			if (last != null) {
				last.detachSingle();
				last = null;
				columnCount--;
			}
			if (child == null) {
				// Passes zero as the remaining height, so a spanning first child in the next twin
				// ends the walk.
				child = fetchNextTwinChild(0);
			}
		}
		return result;
	}


	/**
	 * Sets the layout state of the column boxes up to the next box spanning all columns.
	 */
	public void applyLayoutState(ColumnBox firstColumnBox, short state) {
		// Stops at the first spanning box, so only the current column set gets the state.
		ColumnBox col = firstColumnBox;
		while (col != null && !col.isMultiColumn()) {
			col.setLayoutStateInSubtree(state);
			col = (ColumnBox) col.getNextSibling();
		}
	}

	/**
	 * Collects the column boxes up to the next box spanning all columns, or null if there are none.
	 */
	public List<ColumnBox> collectSegmentChildren(ColumnBox firstColumnBox) {
		// Returns null rather than an empty list when the first box is null or spanning; callers
		// check for both.
		ColumnBox child = firstColumnBox;
		List<ColumnBox> result = null;
		while (child != null && !child.isMultiColumn()) {
			if (result == null) {
				result = new ArrayList<ColumnBox>();
			}
			result.add(child);
			child = (ColumnBox) child.getNextSibling();
		}
		return result;
	}

	/**
	 * Lays out one column box at columnX and returns the x of the next column, moved by one step
	 * in the writing direction.
	 */
	private int layoutColumn(ColumnBox child, int columnWidth, int columnTop, int columnX, int totalHeight, int colStep) {
		getChildLayouter().layoutChild(child, columnX, totalHeight, columnWidth, columnTop);
		BoxView container = getView();
		// An unfinished child marks this formatter incomplete only while it still belongs to this
		// container and the container is not inside a laid-out undividable container.
		if (!child.getFormatter().isComplete() && child.getParent() == container && !container.isInsideLayoutedUndividableContainer((short) 0)) {
			setComplete(false); //we didn't finish laying out all children so set so indicate that and use it later to trigger cancellable layout
		}
		if (container.isLeftToRightDirection()) {
			columnX += colStep;
		}
		else {
			columnX -= colStep;
		}
		return columnX;
	}


	/**
	 * Places a spanning box at the given x with the full width; an unfinished child that is still
	 * in this container clears the complete flag.
	 */
	private void placeChild(ColumnBox child, int width, int columnTop, int x, int totalHeight) {
		getChildLayouter().layoutChild(child, x, totalHeight, width, columnTop);
		BoxView container = getView();
		if (!child.getFormatter().isComplete() && child.getParent() == container) {
			setComplete(false);
		}
	}

	/**
	 * Configures the pass for this container and child with pass type 6, then runs it.
	 */
	private void layoutColumnChild(ColumnLayoutPass columnLayoutPass, BoxView container, ColumnBox child) {
		columnLayoutPass.setContainer(container);
		columnLayoutPass.setChild(child);
		columnLayoutPass.setPassType((short) 6);
		columnLayoutPass.execute();
	}

	/**
	 * Returns the first child of the next twin after laying it out, or null when there is no twin
	 * or it is empty, when its first child spans and no height is left, or when a break that is
	 * not a column break sits on the trailing edge of the chain of last block descendants here or
	 * on the leading edge of the chain of first block descendants there. Each chain stops at the
	 * first box that is not a block.
	 */
	private ColumnBox fetchNextTwinChild(int remainingHeight) {
		ColumnBox nextSibling = null;
		BoxView container = getView();
		PaginationToolkit pt = container.getViewRoot().getPaginationToolkit();
		if (container.getNextTwin() != null) {
			nextSibling = (ColumnBox) container.getNextTwin().getFirstChild();
			if (nextSibling != null) {
				if (nextSibling.isMultiColumn() && remainingHeight <= 0) {
					return null;
				}
				else if (container.hasChildren() && container.getLastChild().hasChildren()) {
					Box bv = container.getLastChild().getLastChild();
					while (bv != null && bv.isBlockBoxView()) {
						PageBreakInfo pbi2 = pt.getEdgeBreakInfo((BlockBox) bv, false);
						if (pbi2 != null && pbi2.hasBreak() && !pbi2.isColumnBreak()) {
							return null;
						}
						bv = bv.getLastChild();
					}
				}
				Box bv = nextSibling.getFirstChild();
				while (bv != null && bv.isBlockBoxView()) {
					PageBreakInfo pbi2 = pt.getEdgeBreakInfo((BlockBox) bv, true);
					if (pbi2 != null && pbi2.hasBreak() && !pbi2.isColumnBreak()) {
						return null;
					}
					bv = bv.getFirstChild();
				}
				NextTwinLayout nextTwinLayout = new NextTwinLayout(container.getViewRoot());
				nextTwinLayout.setView(new ColumnBoxContext(nextSibling));
				nextTwinLayout.execute();
			}
		}
		return nextSibling;
	}

	private int balanceColumnRow(ColumnBox child, int totalHeight, int width, int columnTop, int height) {
		BoxView container = getView();
		// With respectsColumnFill returning true as here, the first test is false, so balancing
		// depends only on the column fill value not being 2.
		if (child != null && (!container.getViewRoot().isPagedMedia() && !respectsColumnFill() || container.getMultiColumnData().getColumnFill() != 2)) {
			height = balanceColumnHeights(child, totalHeight, width, columnTop, height);
		}
		return height;
	}

	/**
	 * Executes column balancing. Extracted into separate method for easier overiding.
	 * @return The balanced height of the column set.
	 */
	private int balanceColumnHeights(ColumnBox child, int totalHeight, int width, int columnTop, int height) {
		// Feeds the set's position and sizes to the balancer; balancingPass is set around balance
		// so getAvailableColumnHeight returns the balancing height meanwhile.
		if (child == null) {
			return height;
		}
		balancer.setContainer(child);
		balancer.setTotalHeight(totalHeight);
		balancer.setWidth(width);
		balancer.setHeight(height);
		balancer.setColumnTop(columnTop);

		balancingPass = true;
		balancer.balance(getView().getMultiColumnData().getColumnFill());
		balancingPass = false;

		// On success, the offset is reset and the set is marked for layout again, then measured so
		// the result is the real tallest column; otherwise the balancer's own height is used.
		if (balancer.isBalanced()) {
			setColumnOffset(0);
			applyLayoutState(child, (short) 1);
			return measureColumnContent(child, totalHeight, width, columnTop, true);
		}
		else {
			return balancer.getBalancedHeight();
		}
	}


	/**
	 * When false, columns are always balanced in non-paged media.
	 */
	public boolean respectsColumnFill() {
		// Subclasses can return false to balance columns in non-paged media whatever the column
		// fill.
		return true;
	}

	/**
	 * Limits h by max-height when it is set and not auto, else by a non-auto height, else leaves
	 * it: h 800 with max-height 500 gives 500.
	 */
	private int clampToMaxHeight(int h) {
		BoxView container = getView();
		int maxHeight = 0;
		if (container.getMaxHeightValue() != null && !container.getMaxHeightValue().isAuto()) {
			maxHeight = container.getMaxHeightValue().getIntValue();
		}
		else {
			if (container.getHeightComputedValue().isAuto()) {
				return h;
			}
			else {
				maxHeight = container.getHeightComputedValue().getIntValue();
			}
		}
		return h > maxHeight ? maxHeight : h;
	}

	/**
	 * Resolves the column width and gap against the container width, stores the gap, and derives
	 * the column count and width from whichever of width and count is not auto. When both are
	 * auto, only the gap is updated.
	 */
	private void computeColumnGeometry(int width) {
		BoxView container = getView();
		ColumnStyle multiColumnData = container.getMultiColumnData();
		int columnCount = 0;

		float columnWidth = 0;
		float columnGap = 0;
		int rowSpan = 0;
		CssLength len = container.getMultiColumnWidth();
		if (len != null) {
			columnWidth = len.resolve((float) width);
		}
		else {
			columnWidth = width;
		}
		CssLength len2 = multiColumnData.getColumnGapLength();
		if (len2 != null) {
			columnGap = len2.resolve((float) width);
		}
		else {
			columnGap = 0.0F;
		}
		multiColumnData.setColumnGap((int) columnGap);
		boolean fixedColumns = false;
		int availableWidth = width;
		boolean columnCountAuto = container.isMultiColumnCountAuto();
		boolean columnWidthAuto = len == null;
		if (columnWidthAuto && columnCountAuto || (fixedColumns && columnCountAuto)) {
			return;
		}
		else if (fixedColumns && !columnCountAuto && !columnWidthAuto) {
			multiColumnData.setColumnCount(container.getMultiColumnCount());
			multiColumnData.setColumnWidth((int) columnWidth);
			return;
		}
		else {
			if (fixedColumns) {
				width = availableWidth;
			}

			// With only the count set: width 340, count 3 and gap 20 give (340 - 40) / 3 = 100 per
			// column; if the gaps alone need the whole width, fewer columns are used.
			if (columnWidthAuto) {
				int multiColumnCount = container.getMultiColumnCount();
				if ((multiColumnCount - 1) * columnGap < width) {
					columnCount = multiColumnCount;
					rowSpan = (int) (width - (columnCount - 1) * columnGap) / columnCount;
				}
				else {
					// A gap at least as wide as the container leaves a single column of full
					// width.
					if (columnGap >= width) {
						columnCount = 1;
						rowSpan = width;
					}
					else {
						columnCount = (int) Math.floor(((float) width) / columnGap);
						rowSpan = (int) ((width - (columnCount - 1) * columnGap) / columnCount);
					}
				}
			}
			else if (columnCountAuto) {
				// With only the width set: width 340, column 90 and gap 20 give floor(360 / 110) =
				// 3 columns, each widened to 360 / 3 - 20 = 100.
				if (columnWidth >= width) {
					columnCount = 1;
					rowSpan = width;
				}
				else {
					columnCount = (int) Math.floor((((float) width) + columnGap) / (((float) columnWidth) + columnGap));
					rowSpan = (int) (((float) width + columnGap) / (float) columnCount - columnGap);
				}
			}
			else {
				// With both set, the count is capped by how many columns fit: count 2 in the
				// example above gives 2 columns of 160.
				if (columnWidth >= width) {
					columnCount = 1;
					rowSpan = width;
				}
				else {
					columnCount = Math.min(container.getMultiColumnCount(), (int) Math.floor((((float) width) + columnGap) / (((float) columnWidth) + columnGap)));
					rowSpan = (int) (((float) width + columnGap) / (float) columnCount - columnGap);
				}
			}
			multiColumnData.setColumnCount(columnCount);
			multiColumnData.setColumnWidth(rowSpan);
		}
	}

	/**
	 * Reflects the last check in layoutColumns, made before each child was placed.
	 */
	public boolean areColumnsAvailable() {
		return columnsAvailable;
	}
	
	public int getColumnCount() {
		return getView().getMultiColumnData().getColumnCount();
	}

	public int getColumnWidth() {
		return getView().getMultiColumnData().getColumnWidth();
	}

	public int getColumnGap() {
		return getView().getMultiColumnData().getColumnGap();
	}

	/**
	 * During balancing the height under test is returned, such as 300 plus an offset of 40 giving
	 * 340; otherwise it is the height left on the page.
	 */
	public int getAvailableColumnHeight() {
		if (balancingPass) {
			return lastColumnHeight + columnOffset;
		}
		return availableHeight;
	}

	public void setColumnOffset(int offset) {
		columnOffset = offset;
	}

	public int getColumnOffset() {
		return columnOffset;
	}

	/**
	 * Used to determine column number.
	 * @param columnBox
	 * @return The number of columnBoxes sharing a column with this one, including this one.
	 */
	public final int countMatchingSiblings(ColumnBox columnBox) {
		// Counts only unbroken runs of siblings on each side that share the box's column number.
		int columnNumber = columnBox.getColumnNumber();
		int count = 1;
		ColumnBox sibling = (ColumnBox) columnBox.getPreviousSibling();
		while (sibling != null && sibling.getColumnNumber() == columnNumber) {
			count++;
			sibling = (ColumnBox) sibling.getPreviousSibling();
		}
		sibling = (ColumnBox) columnBox.getNextSibling();
		while (sibling != null && sibling.getColumnNumber() == columnNumber) {
			sibling = (ColumnBox) sibling.getNextSibling();
			count++;
		}
		return count;
	}

	/**
	 * Gets an intersecting clip for a child of this MultiColumnFormatter that will clip it when painting outside the ColumnBox to the left & right.
	 * @param parentClip The current parent clip to intersect with or null for no parent clip.
	 * @param columnBox The ColumnBox to get the clip for.
	 * @return An intersecting clip, or parentClip for the last child.
	 */
	public Rectangle getColumnClip(Rectangle parentClip, ColumnBox columnBox) throws IllegalArgumentException {
		// Left to right, the clip keeps everything left of the box's column edge; right to left,
		// everything right of it. Height, and width for right to left, are unbounded, and the last
		// child gets no extra clip.
		BoxView container = getView();
		if (columnBox.getParent() != container) {
			throw new IllegalArgumentException("The entered ColumnBox to retreive the clip width for is not a child of this MultiColumnFormatter's BoxViewNode.");
		}
		ColumnStyle multiColumnData = container.getMultiColumnData();
		if (container.isLeftToRightDirection()) {
			if (columnBox.isLastChild()) {
				return parentClip;
			}
			Rectangle contentRect = columnBox.getContentRectangle();
			int containerRight;
			// Column 1 clips at the middle of the gap; -1 clips at the box's own right edge;
			// column 2 with x 0, width 100 and gap 20 clips at 220.
			if (columnBox.getColumnNumber() != 1) {
				int columnNumber = columnBox.getColumnNumber();
				if (columnNumber == -1) {
					containerRight = contentRect.x + contentRect.width;
				}
				else {
					containerRight = contentRect.x + (columnNumber * multiColumnData.getColumnWidth()) + ((columnNumber - 1) * multiColumnData.getColumnGap());
				}
			}
			else {
				containerRight = contentRect.x + multiColumnData.getColumnWidth() + multiColumnData.getColumnGap() / 2;
			}
			Rectangle parentRectangle = new Rectangle(0, 0, containerRight, Integer.MAX_VALUE);
			if (parentClip == null) {
				return parentRectangle;
			}
			else {
				return parentRectangle.intersection(parentClip);
			}
		}
		else {
			if (columnBox.isLastChild()) {
				return parentClip;
			}
			Rectangle contentRect = columnBox.getContentRectangle();
			int containerRight;
			if (columnBox.getColumnNumber() != 1) {
				int columnNumber = columnBox.getColumnNumber();
				// Right to left, -1 is treated as the last column before the edge is mirrored from
				// the right side.
				if (columnNumber == -1) {
					columnNumber = multiColumnData.getColumnCount();
				}
				containerRight = contentRect.x + contentRect.width - (columnNumber * multiColumnData.getColumnWidth()) - ((columnNumber - 1) * multiColumnData.getColumnGap());
			}
			else {
				containerRight = contentRect.x + contentRect.width - multiColumnData.getColumnWidth() - multiColumnData.getColumnGap() / 2;
			}
			Rectangle parentRect = new Rectangle(containerRight, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
			if (parentClip == null) {
				return parentRect;
			}
			else {
				return parentRect.intersection(parentClip);
			}
		}
	}

	/**
	 * Creates a new formatter of the same kind for another view.
	 */
	@Override
	public BoxLayouter2 createFormatter(BoxView b) {
		return new MultiColumnFormatter(b);
	}

	/**
	 * Debug text with the view's hash and the column count, width and fill.
	 */
	@Override
	public String toString() {
		BoxView v = getView();
		ColumnStyle st = v.getMultiColumnData();
		StringBuffer result = new StringBuffer();
		result.append(GeneralUtils.getClassSimpleName(getClass()));
		result.append(" [");
		result.append(hashCode());
		result.append("]\n\tBoxView:\t");
		result.append(v.hashCode());
		result.append("\n\tcolumn count:\t");
		result.append(st.getColumnCount());
		result.append("\n\tcolumn width:\t");
		result.append(st.getColumnWidth());
		result.append("\n\tcolumn fill:\t");
		result.append(st.getColumnFill());
		result.append("\n");
		return result.toString();
	}

	/**
	 * One column rule piece: left and top give its position, and offset is its vertical length,
	 * set when its run of column boxes ends.
	 */
	public class ColumnSegment {

		private int left;
		private int top;
		private int offset;

		public int getLeft() {
			return left;
		}

		public void setLeft(int left) {
			this.left = left;
		}

		public int getTop() {
			return top;
		}

		public void setTop(int top) {
			this.top = top;
		}

		public int getOffset() {
			return offset;
		}

		public void setOffset(int offset) {
			this.offset = offset;
		}
	}
}
