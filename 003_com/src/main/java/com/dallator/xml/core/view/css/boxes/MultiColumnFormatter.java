package com.dallator.xml.core.view.css.boxes;

import com.dallator.util.FloatUtils;
import com.dallator.util.SystemUtils;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.block.BaseFormatter;
import com.dallator.xml.core.view.css.block.BreakPosition;
import com.dallator.xml.core.view.css.block.FormatterFactory;
import com.dallator.xml.core.view.css.floats.PageFloatArea;
import com.dallator.xml.core.view.css.floats.PageFloatLayouter;
import com.dallator.xml.core.view.css.layout.ColumnRuleStyle;
import com.dallator.xml.core.view.css.pagination.BreakInserter;
import com.dallator.xml.core.view.css.pagination.BreakResult;
import com.dallator.xml.core.view.css.pagination.BreakTwins;
import com.dallator.xml.core.view.css.pagination.LayoutTask;
import com.dallator.xml.core.view.css.pagination.PageBreakResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the CSS formatting of the content for a single multi-column element.
 */
public class MultiColumnFormatter extends BaseFormatter {

    /**
     * Constant representing the number of columns used in single-column layout.
     */
    public static final int SINGLE_COLUMN = 1;

    /**
     * Stores the available height in the block box.
     */
    private float remainingHeight = 0;

    /**
     * Stores the spacing between columns.
     */
    private float columnGap = 0;

    /**
     * Flag indicating whether the columns are currently being balanced.
     */
    private boolean isMeasuring = false;

    /**
     * Used for actually balancing (equalizing column height).
     */
    private ColumnBalancer balancer = null;

    /**
     * Extra height allowed while balancing columns.
     */
    private float extraHeight = 0;

    /**
     * Stores the height of the current column row while it is being balanced.
     */
    private float pendingHeight = 0;

    /**
     * Flag indicating whether the current column row still had room for more columns
     * at the last layout step.
     */
    private boolean hasRoomForMoreColumns = true;

    /**
     * Creates a formatter for the given multi-column box.
     * @param layoutBox the Multicolumn BoxView
     */
    public MultiColumnFormatter(BlockBox layoutBox) {
        super(layoutBox);
        balancer = new ColumnBalancer(this);
    }

    /**
     * Updates the column rules and information in the ColumnRuleStyle of the BoxView.
     */
    public void updateColumnBoxes() {
        BlockBox boxView = getBox();
        ColumnRuleStyle columnData = boxView.getMultiColumnData();
        if (boxView.hasChildren() && columnData.isVisible()) {
	        float scale = boxView.getViewRoot().getPageSizeMultiplier();
			float width = columnData.getColumnWidth() * scale;
	        float xIncr = width + columnGap * scale;
	        // Centers the rule in the gap: half of what the gap leaves after subtracting the rule
	        // width; e.g. gap 20, rule 4 gives 8.
	        float xOffs = ((columnGap * scale) - columnData.getColumnRuleWidth()) / 2;
	        float x;
	        boolean leftToRight = boxView.isLeftToRightDirection();
			if (leftToRight) {
	            // Rules sit after each column, so the first rule starts one column width plus the
	            // centering offset from the content edge.
	            x = 0 + boxView.getContentBoxX() + width + xOffs;
	        } else {
	            // Right-to-left starts at the right edge and moves left past the first column and
	            // its gap.
	            x = boxView.getContentBoxX() + boxView.getContentBoxWidth() - width - columnGap * scale + xOffs;
	        }
	
	        BoxRect marginBox = boxView.getPaddingBox();
	        BoxRect contentBox = marginBox.shrinkInto(
	        		boxView.getPaddingTop(),
	        		boxView.getPaddingBottom(),
		        	boxView.getPaddingLeft(),
		        	boxView.getPaddingRight(),
		        	marginBox
	        );
	        
	        ArrayList<ColumnPosition> positions = createColumnBoxes(x, contentBox.y, xIncr, contentBox.height, leftToRight);
			columnData.setColumnRuleList(positions);

        } else {
        	// Clearing positions ensures no stale rules are painted when the box is empty or rules
        	// are hidden.
        	columnData.setColumnRuleList((ArrayList)null);
        }
    }

    /**
     * Creates paintable column boxes for the purpose of showing column rules for
     * all columns spanned by the children of this box.
     * @param left the left border
     * @param top the top border
     * @param totalColumnWidth the horizontal distance between two columns
     * @param height the height of one column rule
     * @param leftToRight a value indicating whether layout is left-to-right
     * @return the column boxes
     */
    private ArrayList<ColumnPosition> createColumnBoxes(float left, float top, float totalColumnWidth, float height, boolean leftToRight) {
        BlockBox boxView = getBox();
        ArrayList<ColumnPosition> result = new ArrayList<ColumnPosition>();
        float x = left;
        float y = top;
        int firstSpannedBoxIndex = 0;
        int childCount = boxView.getChildCount();
        ColumnBox child = (ColumnBox)boxView.getFirstChild();
        // The first child is assumed present; the caller only gets here when the box has children.
        ColumnBox next = (ColumnBox)child.getNextSibling();
        ColumnPosition columnBox = null;
        int spanCount = 0;
        int maxColumnIndex = boxView.getMultiColumnData().getColumnCount();
        boolean inSpanningBoxes = false, needsOffset = false;
        for (int i = 0; i < childCount && child != null; i++) {
            if (child.isColumnStart()) {
                if (needsOffset) {
	                // If start then adjust it's previous column box offset
    	            needsOffset = false;
                    // When a new column start follows spanned columns, the earlier rules are
                    // stretched down to where that start begins.
                    float thirdOffset = child.getBoxOffsetY() - (y - top);
                    for (int index = firstSpannedBoxIndex; index < result.size(); index++) {
                        result.get(index).setOffsetY(thirdOffset);
                    }
                }
                y = top + child.getBoxOffsetY() + child.getMarginBoxHeight();
                columnBox = null;
                spanCount = 0;
                inSpanningBoxes = true;
            } else {
                spanCount++;
                // The last child gets a rule slot only if fewer than the column count boxes were
                // spanned; it does not create a rule itself.
                boolean isLastChild = (next == null) && (spanCount < maxColumnIndex);
                if ((next != null && !next.isColumnStart()) || isLastChild) {
                    if (columnBox == null) {
                        // The first column of a row resets x and records where its rule group
                        // starts in the result list.
                        firstSpannedBoxIndex = result.size();
                        x = left;
                    } else {
                        if (leftToRight) {
                            x += totalColumnWidth;
                        } else {
                            x -= totalColumnWidth;
                        }
                    }
                    if (!isLastChild) {
                        columnBox = new ColumnPosition();
                        columnBox.setLeft(x);
                        columnBox.setTop(y);
                        result.add(columnBox);
                        needsOffset = true;
                    }
                }
                inSpanningBoxes = false;
            }

            child = next;
            if (child != null) {
                next = (ColumnBox)child.getNextSibling();
            }
        }

        // reset last spanning column (if not last, otherwise ignore)
        if (!inSpanningBoxes && needsOffset) {
            // Rules of the final column row run to the bottom of the content box.
            float thirdOffset = height - (y - top);
            for (int index = firstSpannedBoxIndex; index < result.size(); index++) {
                result.get(index).setOffsetY(thirdOffset);
            }
        }
        return result;
    }

    /**
     * Does layout of the contents of this Multicolumn BoxView, except for absolutely positioned
     * elements.
     * @param p_availableHeight specifies the available height for the block
     */
    @Override
    public void layout(float p_availableHeight) {
        // The break stays pending until a column child marks the restart as fulfilled.
        setSplitEnabled(true);
        setBreakPosition(BreakPosition.SPLIT_NONE);

        // Determine the column width and count (result stored in ColumnRuleStyle).
        BlockBox boxView = getBox();
        float paintableContentBoxWidth = boxView.getWidth();
        if (!boxView.hasChildren()) {
            boxView.updateContentHeight(0);
        } else {
	        columnGap = boxView.getColumnGapSize(paintableContentBoxWidth);
	        computeColumnCount(paintableContentBoxWidth);
	        float result = layoutColumnContent(paintableContentBoxWidth, p_availableHeight, false, false);
	        boxView.updateContentHeight(result);
	        ColumnRuleStyle columnRules = boxView.getMultiColumnData();
	        columnRules.setContentHeight(result);
        }
    }

    /**
     * Resolves the columns and spanning boxes in this Multicolumn element and lays
     * out the content.
     * @param p_availableWidth the available width for the block
     * @param p_availableHeight specifies the available height for the block
     * @param fillColumns when true, the content is laid out without skipping to the next page
     * @param contentLayouterMode when true, columns are not balanced and split breaks are checked per column
     * @return the content height of this block
     */
    private float layoutColumnContent(float p_availableWidth, float p_availableHeight, boolean fillColumns, boolean contentLayouterMode) {
        final BlockBox boxView = getBox();
        final PageBreakResolver paginationToolkit = boxView.getViewRoot().getPaginationToolkit();

        // Collect all the columns in this box and lay out and append them
        float left = 0;
        boolean unbreakable = fillColumns || boxView.getNextUndividableContainer().isContinuousBox() || boxView.getViewRoot().getPaginationToolkit().isBreakBlocked(boxView);
        ColumnBox firstChild = (ColumnBox)boxView.getFirstChild();
        BlockBox paintableChild = null;
        if (firstChild != null) {
	        paintableChild = firstChild.getFirstNonAnonymousChild();
        }
        ColumnRuleStyle columnData = boxView.getMultiColumnData();
        float columnContentWidth = columnData.getColumnWidth();
        float columnWidth = columnContentWidth + columnGap;
        final boolean leftToRight = boxView.isLeftToRightDirection();

        // Go from left-to-right or right-to-left
        if (leftToRight) {	// FromLeft, ToRight
            left = 0;
        } else { // Right To Left
            left = p_availableWidth - columnContentWidth;
        }
        float lastColumnHeight = 0;
        float remainingWidth = p_availableWidth;
        boolean hasToStartNewColumn = false;
        BreakInserter breakInserter = new BreakInserter(boxView.getViewRoot());

        float yCoord = 0;
        List<ColumnBox> columnChilds = new ArrayList<ColumnBox>();
        boolean withNextColumn = false;
        float assumedAvailableHeight = p_availableHeight;
        // Remaining height is the resolved available height, capped by max-height or an explicit
        // height.
        remainingHeight = clampToMaxHeight(getRemainingContainerHeight(assumedAvailableHeight));
        while (true) {

            // 1.) Check if we have to scroll to first column
            if (firstChild == null) {
                // A further twin is fetched only while at least one more column still fits
                // horizontally.
                if (FloatUtils.isNotSignificantlyLess(remainingWidth, columnContentWidth)) {
                    // fill last columns
                    firstChild = fetchNextColumn(remainingHeight);
                }
                if (firstChild != null) {
                    paintableChild = firstChild.getFirstNonAnonymousChild();
                } else {
                    break;
                }
            }

            firstChild.updateColumnIndex();

            // 2.) Check if it is empty
            boolean isEmpty = paintableChild == null || !paintableChild.hasChildren();
            if (isEmpty) {
                PageFloatArea float_ = firstChild.getPageFloatArea();
                isEmpty = float_ == null || !float_.hasChildren();
            }

            // Empty columns, with no content and no page floats, are removed without detaching
            // their page; the loop continues with the successor.
            if (isEmpty) {
                firstChild = detachChild(firstChild, false);
                paintableChild = firstChild != null ? firstChild.getFirstNonAnonymousChild() : null;
                continue;
            }

            boolean isFirstChildOfColumn = firstChild.isColumnStart();

            /* 3.) Handle must-break */
	        if (!unbreakable && hasToStartNewColumn) {
	            // A must-break pushes this child onto the next page unless pagination is blocked
	            // or columns are forced to fill.
	            runPaginationSkip(breakInserter, boxView, firstChild);
	            hasToStartNewColumn = false;
	        } else {
	            // Recorded for callers asking whether the current row could take another column.
	            hasRoomForMoreColumns = columnChilds.size() < columnData.getColumnCount();
	
	            // 4.) Handles first child in column
	            if (isFirstChildOfColumn) {   // Handle beginning or breaking column
	                pendingHeight = lastColumnHeight;
	                // Before starting a new row, the previous row is balanced; if its height
	                // changed, this child is marked for relayout.
	                if (withNextColumn && !contentLayouterMode) {
		                ColumnBox prefirstChild = (ColumnBox)firstChild.getPreviousSibling();
	                    float newbreakHeight = layoutChildWithPagination(columnChilds.get(0), yCoord, p_availableWidth, assumedAvailableHeight, lastColumnHeight);
	                    if (pendingHeight != newbreakHeight) {
	                        firstChild.setLayoutState(UpdateLevel.NEED_LAYOUT);
	                        if (paintableChild != null) { // If there is paintable child
	                            paintableChild.setLayoutState(UpdateLevel.NEED_LAYOUT);
	                        }
	                    }
	                    pendingHeight = newbreakHeight;
	                    // Balancing may have moved boxes; layout resumes after the last box of the
	                    // rebalanced row, or ends if none follows.
	                    if (firstChild.getPreviousSibling() != prefirstChild && !firstChild.isFirstChild()) {
	                        // If just relayouted, continue after the boxes of the relayouted column
	                        List<ColumnBox> boxes = collectColumnChildren(columnChilds.get(0));
	                        if (boxes != null && boxes.size() > 0) {
	                            firstChild = boxes.get(boxes.size() - 1);
	                            firstChild = (ColumnBox)firstChild.getNextSibling();
	                            if (firstChild == null) {
	                                return yCoord + pendingHeight;
	                            }
	                            paintableChild = firstChild != null ? firstChild.getFirstNonAnonymousChild() : null;
	                        }
	                    }
	                }
	
	                // Reset values
	                lastColumnHeight = 0;
	                if (leftToRight) {
	                    left = 0;
	                } else {
	                    left = p_availableWidth - columnContentWidth;
	                }
	                remainingWidth = p_availableWidth;
	
	                columnChilds.clear();
	
	                // Move to new column
	                yCoord += pendingHeight;
	                assumedAvailableHeight += pendingHeight;   // Shift available-height
					remainingHeight -= pendingHeight;
	
	                // Layout child at position
	                layoutChildOffset(firstChild, p_availableWidth, 0, yCoord);
	
	                if (!firstChild.hasChildren()) { // We had an empty column
	                    firstChild = detachChild(firstChild, true);
	                    paintableChild = firstChild != null ? firstChild.getFirstNonAnonymousChild() : null;
	                    continue;
	                }
	
	                // A split or break here ends the loop, keeping the content laid out so far.
	                boolean isFilled = checkSplit(boxView, firstChild, p_availableHeight);
	                boolean isSplit = getBreakPosition() == BreakPosition.SPLIT_INSIDE;
	                if (isFilled) {
	                    // Filled and added so let's take the whole
	                    break;
	                }
	                yCoord += firstChild.getMarginBoxHeight();
	                assumedAvailableHeight += firstChild.getMarginBoxHeight(); // Adjust available height
	                remainingHeight -= firstChild.getMarginBoxHeight();
	                if(firstChild.hasLineBoxInfo()) {
	                    firstChild.getLineBoxInfo().updateFootnoteOffset(firstChild.getContentBoxHeight());
	                }
	                PageFloatArea float12 = firstChild.getPageFloatArea();
	                if ( float12 != null ) {
	                    ((PageFloatLayouter)float12.getFormatter()).layoutFromEnd(firstChild.getContentBoxHeight());
	                }
	                // A split inside or no height left forces the next child onto a new page.
	                hasToStartNewColumn = isSplit || remainingHeight <= 0;
	                withNextColumn = false;
	            } else { // Fill colum with boxes
	                // 5.) Normal case fill the column
	                withNextColumn = withNextColumn || firstChild.needsLayout(columnContentWidth);
	                left = layoutChildAt(firstChild, columnContentWidth, left, yCoord, columnWidth);
	
	                if (!firstChild.hasChildren()) { // we had an empty column
	                    firstChild = detachChild(firstChild, true);
	                    if (firstChild != null) {
	                        paintableChild = firstChild.getFirstNonAnonymousChild();
	                        columnChilds.add(firstChild);
	                    }
	                    continue;
	                }
	
	                // SplitBreak from inside this box
	                if (firstChild.isRunStart() && contentLayouterMode
	                        && splitBefore(firstChild, paginationToolkit.computeSplitBreak(boxView, firstChild, p_availableHeight))) {
	                    break;
	                }
	
	                // Switch to next column
	                remainingWidth -= columnWidth;        // Adjust remaining width
	                ColumnBox next = (ColumnBox)firstChild.getNextSibling();
	                if (next != null) {
	                    next.updateColumnIndex();
	                    if (next.isColumnStart()) {
	                        // Before a new row, a new page is needed when no significant height
	                        // remains; within a row, when the next column no longer fits
	                        // horizontally.
	                        hasToStartNewColumn = FloatUtils.isNotSignificantlyGreater(remainingHeight, 0);
	                    } else {
	                        hasToStartNewColumn = FloatUtils.isSignificantlyLess(remainingWidth, columnContentWidth);
	                    }
	                }
	                lastColumnHeight = Math.max(lastColumnHeight, firstChild.getMarginBoxHeight());   // Adjust column height
	
	                columnChilds.add(firstChild);
	            }
	        }

            // 6.) Move to next child
            if (firstChild.getParent() != boxView
                    || firstChild.getFormatter().getBreakPosition() == BreakPosition.SPLIT_INSIDE && firstChild.getNextSibling() == null) {
                setBreakPosition(BreakPosition.SPLIT_INSIDE);
                break;
            }
            if (!boxView.isInsideLayoutedUndividableContainer(PageContainerBox.BreakType.NEXT)) {
                setBreakPosition(BreakPosition.SPLIT_BEFORE);
                break;
            }
            firstChild = (ColumnBox)firstChild.getNextSibling();
            paintableChild = firstChild != null ? firstChild.getFirstNonAnonymousChild() : null;
        }

        // The last row is balanced and may grow; if a break applies to it, its height is excluded
        // from the result.
        if (!columnChilds.isEmpty() && !contentLayouterMode){
            pendingHeight = lastColumnHeight;
            lastColumnHeight = layoutTrailingChild(columnChilds.get(0), yCoord, p_availableWidth, assumedAvailableHeight, pendingHeight);
            pendingHeight = lastColumnHeight;
            BreakResult breakResult = paginationToolkit.computeSplitBreak(boxView, columnChilds.get(0), p_availableHeight);
            if (splitBefore(columnChilds.get(0), breakResult)) {
                return yCoord;
            }

        }
        return yCoord + lastColumnHeight;
    }

    /**
     * Removes the given box from view. If forced and a break continuation precedes the box,
     * its page box is detached from the page as well.
     * @param p_child the ColumnBox
     * @param p_force whether the page box may be detached too
     * @return the following box
     */
    private ColumnBox detachChild(ColumnBox p_child, boolean p_force) {
        if (p_force) {
            ColumnBox next = (ColumnBox)p_child.getNextSibling();
	        // Detaching the page only when a break continuation precedes keeps pages that still
	        // hold earlier content.
	        if (PageBreakResolver.hasPrecedingBreakContinuation(p_child, false)) {
		        PageBox pageBox = p_child.getPageBox();
	            p_child.detachSingle();
	            pageBox.detachRecursively();
	        } else {
	            p_child.detachSingle();
	        }
	        return next;
        } else {
            ColumnBox next = (ColumnBox)p_child.getNextSibling();
            p_child.detachSingle();
            return next;
        }
    }

    /**
     * Checks that the given block fits into the column box and does not break or
     * is the last child and needs to be split.
     * @param p_parent the continuous parent of the given block
     * @param p_block the block to check
     * @param p_availableHeight available height
     * @return true if the block has to be split before or a break applies; false otherwise
     */
    private boolean checkSplit(BlockBox p_parent, ColumnBox p_block, float p_availableHeight) {
        boolean split;
        BlockBox paintable = p_block.getFirstNonAnonymousChild();
        BreakPosition result = paintable != null ? paintable.getFormatter().getBreakPosition() : BreakPosition.SPLIT_NONE;
        switch (result) {
            case SPLIT_BEFORE:
	            // A split before a child of a twin becomes a split inside when the parent starts a
	            // page box, so the page is not left empty.
	            if (p_block.getParent() == p_parent) {
	                setBreakPosition(BreakPosition.SPLIT_BEFORE);
	            } else {
	                if (p_parent.getViewRoot().getCSSLayouter().isInsideUndividable(p_parent)) {
	                    setBreakPosition(BreakPosition.SPLIT_INSIDE);
	                } else {
	                    setBreakPosition(BreakPosition.SPLIT_BEFORE);
	                }
	            }
	            break;
            case SPLIT_INSIDE:
            case SPLIT_AFTER:
                setBreakPosition(BreakPosition.SPLIT_INSIDE);
                break;
            default:
                setBreakPosition(BreakPosition.SPLIT_NONE);
        }

        if (getBreakPosition() == BreakPosition.SPLIT_BEFORE) {
            split = true;
        } else {
            BreakResult breakResult = getBox().getViewRoot().getPaginationToolkit().computeSplitBreak(p_parent, p_block, p_availableHeight);
            if (breakResult != null && splitBefore(p_block, breakResult)) {
                split = true;
            } else {
                split = false;
            }
        }
        return split;
    }

    /**
     * Lays out the column child boxes that belong to the same column row and determines
     * the maximum height of these boxes.
     * @param next box to find start of column
     * @param p_totalColumnWidth the top coordinate of the column row
     * @param p_availableWidth the available width
     * @param p_availableHeight the available height
     * @param p_skipOverflow whether boxes beyond the column count are skipped to the next page
     * @return the height of a column
     */
    public float fillColumnHeight(ColumnBox next, float p_totalColumnWidth, float p_availableWidth, float p_availableHeight, boolean p_skipOverflow) {
        float height = 0;
        if (next != null) {
            ColumnBox child = next;       // Go through all children of column

            float left;
            BlockBox boxView = getBox();
            boolean leftToRight = boxView.isLeftToRightDirection();
            ColumnRuleStyle columnData = boxView.getMultiColumnData();
            float columnContentWidth = columnData.getColumnWidth();
            float columnWidth = columnContentWidth + columnGap;

            boolean unbreakable = boxView.getNextUndividableContainer().isContinuousBox() || boxView.getViewRoot().getPaginationToolkit().isBreakBlocked(boxView);
            // Go from left-to-right or right-to-left
            if (leftToRight) {	// FromLeft, ToRight
                left = 0;
            } else{ // Right To Left
                left = p_availableWidth - columnContentWidth;
            }
            int index = 0, columnCount = columnData.getColumnCount();

            // Go through all the children in this and the next column for placing the content
            while (child != null) {
            	index++;
	            BlockBox paintableChild = child.getFirstNonAnonymousChild();
	            child.updateColumnIndex();
	
	            // Check if handled all children from next column
	            boolean isEmpty = paintableChild == null || !paintableChild.hasChildren();
	            if (isEmpty) {
	                PageFloatArea float_ = child.getPageFloatArea();
	                isEmpty = float_ == null || !float_.hasChildren();
	            }
	            if (child.isColumnStart() && !isEmpty) {
	                break;
	            }
	
	            // Check if move to next page
	            if (!isEmpty && index > columnCount && p_skipOverflow && !unbreakable) {
		            runPaginationSkip(new BreakInserter(boxView.getViewRoot()), boxView, child);
	                break;
	            }
	
	            ColumnBox emptyChild = null;
	            if (isEmpty) {
	                emptyChild = child;
	            } else {
	                left = layoutChildAt(child, columnContentWidth, left, p_totalColumnWidth, columnWidth);

	                // Only boxes still within the count and still children of this box add to the
	                // row height; anything else ends the scan.
	                if (isSplitEnabled() && index <= columnCount && child.getParent() == boxView) {
	                    float yIncr = child.getMarginBoxHeight();

	                    height = Math.max(yIncr, height);
	                } else {
	                    break;
	                }
	            }

	            child = (ColumnBox)child.getNextSibling();
	            // Empty boxes are removed once their successor is known
	            if (emptyChild != null) {
	                emptyChild.detachSingle();
	                index--;
	            }
	            if (child == null) {
					// Running out of siblings continues in the next twin with zero height, so a
					// new column start is never fetched.
					child = fetchNextColumn(0);
	            }
	        }
        }
        return height;
    }

    /**
     * Positions the given child at the specified offset.
     * @param p_child the ColumnBox
     * @param p_paintableContentBoxWidth the total paintable content box width
     * @param p_left the absolute left coordinate
     * @param p_top the absolute top coordinate
     */
    private void layoutChildOffset(ColumnBox p_child, float p_paintableContentBoxWidth, float p_left, float p_top) {
        getCSSLayouter2().layoutBlock(p_child, p_left, p_top, p_paintableContentBoxWidth);

        BlockBox boxView = getBox();
        // Set restart to work based on columns and not the paintable boxes
        BlockBox paintableChild = p_child.getFirstNonAnonymousChild();
        if (paintableChild != null && !paintableChild.getFormatter().isSplitEnabled() && paintableChild.getParent().getParent() == boxView) {
            setSplitEnabled(false); // Mark restart as fulfilled
        }
    }

    /**
     * Runs the BreakInserter used for skipping boxes after a snapped float or
     * after a page-break.
     * @param p_breakInserter the BreakInserter
     * @param p_box the parent of the box being skipped
     * @param p_child the ColumnBox to be skipped
     */
    private void runPaginationSkip(BreakInserter p_breakInserter, BlockBox p_box, ColumnBox p_child) {
        p_breakInserter.setBox(p_box);
        p_breakInserter.setAnchor(p_child);
        p_breakInserter.setBreakType(PageContainerBox.BreakType.SKIP);
        p_breakInserter.run();
    }

    /**
     * Returns the clip region of the given ColumnBox, limited to its own columns.
     * @param p_clip the clip to intersect with, may be null
     * @param _columnBox the ColumnBox
     * @return the region of the ColumnBox that is not an other column
     */
    public BoxRect clipToColumn(BoxRect p_clip, ColumnBox _columnBox) throws IllegalArgumentException {

        BlockBox boxView = getBox();
        if (_columnBox.getParent() == boxView) {
            BoxRect clip;
            ColumnRuleStyle columnData = boxView.getMultiColumnData();
            if (boxView.isLeftToRightDirection()) {
                if (_columnBox.isLastChild()) {
                    clip = p_clip;
                } else {
                    BoxRect r = _columnBox.getContentBox();
                    float newWidth;
                    if (_columnBox.getColumnIndex() != 1) {
                        int index = _columnBox.getColumnIndex();
                        if (index!=-1) {
                            // The clip ends after index columns and index-1 gaps from the content
                            // left, so content does not bleed into the following columns; index -1
                            // keeps the full width.
                            newWidth = r.x + (index * columnData.getColumnWidth()) + ((index - 1) * columnGap);
                        } else {
                            newWidth = r.x + r.width;
                        }
                    } else {
                        // The first column clips at the middle of the following gap.
                        newWidth = r.x + columnData.getColumnWidth() + (columnGap / 2);
                    }
                    // Integer.MAX_VALUE height leaves vertical extent unclipped; only the
                    // horizontal edge is limited.
                    BoxRect clipRect = new BoxRect(0, 0, newWidth, Integer.MAX_VALUE);
                    if (p_clip == null) {
                        clip = clipRect;
                    } else {
                        clip = clipRect.intersection(p_clip);
                    }
                }
                return clip;
            } else {
                // RIGHT_TO_LEFT
                if (_columnBox.isLastChild()) {
                    clip = p_clip;   // no clip
                } else {
                    BoxRect r = _columnBox.getContentBox();
                    float newX;
                    if (_columnBox.getColumnIndex() != 1) {
                        int index = _columnBox.getColumnIndex();
                        if (index==-1) {
                            // Index -1 clips to the full column count from the right.
                            index = columnData.getColumnCount();
                        }
                        newX = r.x + (r.width) - (index * columnData.getColumnWidth()) - ((index-1)*columnGap);
                    } else {
                        newX = r.x + (r.width) - columnData.getColumnWidth() - (columnGap / 2);
                    }
                    BoxRect clipRect = new BoxRect(newX, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
                    if (p_clip == null) {
                        clip = clipRect;
                    } else {
                        clip = clipRect.intersection(p_clip);
                    }
                }
                return clip;
            }
        } else {
            throw new IllegalArgumentException("The entered ColumnBox to retreive the clip width for is not a child of this MultiColumnFormatter's BoxView.");
        }
    }

    /**
     * Returns the ColumnBoxes from the given one up to the next column start.
     * @param p_start the ColumnBox to start with
     * @return the ColumnBoxes, or null if there are none
     */
    public List<ColumnBox> collectColumnChildren(ColumnBox p_start) {
        List<ColumnBox> result = null;
        ColumnBox next = p_start;
        while (next != null && !next.isColumnStart()) {
            if (result == null) {
                result = new ArrayList<ColumnBox>();
            }
            result.add(next);
            next = (ColumnBox)next.getNextSibling();
        }
        return result;
    }

    /**
     * Positions the given child at the specified column and marks the break as fulfilled
     * where applicable.
     * @param p_child the ColumnBox
     * @param p_paintableContentBoxWidth the total paintable content box width
     * @param p_left the absolute left coordinate
     * @param p_top the absolute top coordinate
     * @param p_columnWidth the width of the block.
     * @return the new absolute left coordinate
     */
    private float layoutChildAt(ColumnBox p_child, float p_paintableContentBoxWidth, float p_left, float p_top, float p_columnWidth) {
        getCSSLayouter2().layoutBlock(p_child, p_left, p_top, p_paintableContentBoxWidth);

        BlockBox boxView = getBox();
        // Set restart to work based on columns and not the paintable boxes
        BlockBox paintableChild = p_child.getFirstNonAnonymousChild();
        if (paintableChild != null && !paintableChild.getFormatter().isSplitEnabled() && paintableChild.getParent().getParent() == boxView) {
            if(!boxView.isInsideLayoutedUndividableContainer(PageContainerBox.BreakType.NEXT)) {
                setSplitEnabled(false); // Mark restart as fulfilled
            }
        }

        float result;
        if (boxView.isLeftToRightDirection()) {	// FromLeft, ToRight
            result = p_left + p_columnWidth;
        } else {
            result = p_left - p_columnWidth;
        }
        return result;
    }

    /**
     * Sets the given layout state in the subtrees of the ColumnBoxes from the given one
     * up to the next column start.
     */
    public void setLayoutStateInSiblings(ColumnBox p_from, UpdateLevel p_state) {
        ColumnBox next = p_from;
        while (next != null && !next.isColumnStart()) {
            next.setLayoutStateInSubtree(p_state);
            next = (ColumnBox)next.getNextSibling();
        }
    }

    /**
     * Balances the specified column row and relayouts it if required.
     * @param p_firstTwin the first ColumnBox of the column row
     * @param p_left the top coordinate of the column row
     * @param p_paintableContentBoxWidth the width of the multicolumn box
     * @param p_columnHeight the (predicted) column height
     * @param p_maxHeight the maximum height of this column
     * @return the maximum height of this column
     */
    private float layoutChildWithPagination(ColumnBox p_firstTwin, float p_left, float p_paintableContentBoxWidth, float p_columnHeight, final float p_maxHeight) {
        if (p_firstTwin == null) {
            return p_maxHeight;
        } else {
            float result;
            balancer.setColumnBox(p_firstTwin);
            balancer.setColumnSpacing(p_left);
            balancer.setTotalHeight(p_paintableContentBoxWidth);
            balancer.setMaxHeight(p_maxHeight);
            balancer.setColumnHeight(p_columnHeight);
            // While balancing, getRemainingHeight returns the trial height instead of the real
            // remaining height.
            isMeasuring = true;
            balancer.balanceColumns(getBox().getMultiColumnData().getColumnFill());
            isMeasuring = false;

            // A balanced row has its extra height reset and its boxes relaid out to measure the
            // real height.
            if (balancer.getBalanced()) {
                setExtraHeight(0);
                setLayoutStateInSiblings(p_firstTwin, UpdateLevel.NEED_LAYOUT);
                result = fillColumnHeight(p_firstTwin, p_left, p_paintableContentBoxWidth, p_columnHeight, true);
            } else {
                result = balancer.getBalancedHeight();
            }
            return result;
        }
    }

    /**
     * Flag indicating whether the last column should be allowed to overflow its specified height
     * if necessary (to avoid pagination).
     * @return true if overflow is allowed, false if not
     */
    public boolean allowsLastColumnOverflow() {
        return true;
    }

    /**
     * Updates the line box and page float heights of the ColumnBoxes to the height
     * of the column row they belong to.
     */
    public void updateChildHeights() {
        BlockBox boxView = getBox();
        ColumnBox next = (ColumnBox)boxView.getFirstChild(), nextColumn = next;
        float lineBoxHeight = 0;
        while(next != null) {
            if (next == nextColumn) {
                // Column-start boxes are skipped; their rows are measured from the following
                // boxes.
                while (next.isColumnStart()) {
                    next = (ColumnBox)next.getNextSibling();
                    if (next == null) {
                        return;
                    }
                }
                ColumnBox nextDefinedColumn = next.findColumnEnd();
                nextColumn = (ColumnBox)nextDefinedColumn.getNextSibling(); // next column
                if (nextColumn == null) {
                    // The last row reaches the bottom of the content box; other rows end where the
                    // next row starts.
                    lineBoxHeight = boxView.getContentBoxHeight() - next.getBoxOffsetY();
                } else {
                    lineBoxHeight = nextColumn.getBoxOffsetY() - next.getBoxOffsetY();
                }
            }
            if (next.hasLineBoxInfo()) {
                next.getLineBoxInfo().updateFootnoteOffset(lineBoxHeight);
            }
            PageFloatArea pageFloatArea = next.getPageFloatArea();
            if (pageFloatArea != null) {
                ((PageFloatLayouter)pageFloatArea.getFormatter()).layoutFromEnd(lineBoxHeight);
            }
            next = (ColumnBox)next.getNextSibling();
        }
    }

    /**
     * Limits the given height to the max height or, if specified, the height of this block box.
     * @param p_height the height to limit
     * @return the limited height
     */
    private float clampToMaxHeight(float p_height) {
        BlockBox boxView = getBox();
        float maxHeight;
        if (boxView.hasMaxHeight()) {
            maxHeight = boxView.getMaxHeight();
        } else if (boxView.getHeightLength().isUnitTwo()) {
            return p_height;
        } else {
            maxHeight = boxView.getHeight();
        }
        // With neither max-height nor an applicable height, the value is returned unchanged.
        return p_height > maxHeight ? maxHeight : p_height;
    }

    /**
     * Determines number and width of columns.
     * @param p_paintableContentBoxWidth the width of the multi-column box
     */
    private void computeColumnCount(float p_paintableContentBoxWidth) {
        BlockBox boxView = getBox();
        ColumnRuleStyle columnData = boxView.getMultiColumnData();
        float width;
        int count = 0;
        CssValue multiColumnWidth = boxView.getMultiColumnWidth();
        if (multiColumnWidth != null) {
            float mcformSlideWidth = multiColumnWidth.resolve(p_paintableContentBoxWidth);
            // Minimum of 1 column width (not 0)
            width = mcformSlideWidth < 1 ? 1 : mcformSlideWidth;
        } else {
            width = p_paintableContentBoxWidth;
        }
        boolean auto = boxView.isMultiColumnCountAuto();
        boolean inherit = multiColumnWidth == null;
        // When count is auto and no column width is set, count and width in ColumnRuleStyle are
        // left unchanged from the previous layout.
        if (!(auto && inherit)) {
            if (inherit) {
                count = boxView.getMultiColumnCount();
            } else {
                if (auto) {
                    // With auto count and a set column width, the count is how many width+gap
                    // slots fit into the box width plus one gap, at least one; e.g. box 620, gap
                    // 20, width 200 gives floor(640/220) = 2.
                    count = Math.max(1, (int) Math.floor((p_paintableContentBoxWidth + columnGap) / (width + columnGap)));
                } else {
                    // An explicit count only acts as an upper bound; the count that fits the width
                    // still wins when it is smaller, and it is at least one.
                    count = Math.min(
                            boxView.getMultiColumnCount(),
                            (int) Math.max(1, Math.floor((p_paintableContentBoxWidth + columnGap) / (width + columnGap))));
                }
            }

            // Width is recomputed so count columns and count-1 gaps fill the box exactly; e.g. box
            // 620, gap 20, count 2 gives 640/2 - 20 = 300. Never negative.
            width = Math.max(0, ((p_paintableContentBoxWidth + columnGap) / count) - columnGap);
            columnData.setColumnCount(count);
            columnData.setColumnWidth(width);
        }
    }

    /**
     * Accesses the next column twins, according to pagination rules.
     * @param p_availableHeight the remaining height
     * @return head of next columns or null if fetching a new column is impossible
     */
    private ColumnBox fetchNextColumn(float p_availableHeight) {
        BlockBox boxView = getBox();
        ColumnBox first = null;
        PageBreakResolver paginationToolkit = boxView.getViewRoot().getPaginationToolkit();
        if (boxView.getNextTwin() != null) {
            first = (ColumnBox)boxView.getNextTwin().getFirstChild(); // next column head
            if (first != null) {

                // a column start is not fetched without remaining height
                if (first.isColumnStart() && p_availableHeight <= 0) {
                    return null;
                }

                if (boxView.hasChildren() && boxView.getLastChild().hasChildren()) {

                    BlockBox lastChild = boxView.getLastChild().getLastChild();
                    while (lastChild != null && lastChild.isBlockBoxView()) {
                        BreakResult breakResult = paginationToolkit.resolveBreak(lastChild, false);
                        // A must-break without priority at the end of this box or start of the
                        // next twin stops fetching.
                        if (breakResult != null && breakResult.isMustBreak() && !breakResult.hasBreakPriority()) {
                            return null;        // Do not proceed during must-break
                        }
                        lastChild = lastChild.getLastChild();
                    }
                }


                PageBox thisPage = boxView.getPageBox();
                PageBox nextPage = first.getPageBox();
                // Twins on different page boxes with the same page identity are not merged.
                if (thisPage != nextPage && thisPage.getPageName2().equals(nextPage.getPageName2())) {
                    return null;
                }

                BlockBox child = first.getFirstChild();
                while (child != null && child.isBlockBoxView()) {
                    BreakResult breakResult = paginationToolkit.resolveBreak(child, true);
                    if (breakResult != null && breakResult.isMustBreak() && !breakResult.hasBreakPriority()) {
                        return null;        // Do not proceed during must-break
                    }
                    child = child.getFirstChild();
                }

                LayoutTask layoutTask = new LayoutTask(boxView.getViewRoot());
                layoutTask.setPositionInfo(new BreakTwins(first));
                layoutTask.run();
                // Remove the last twin if none of its columns has paintable content
                if (boxView.getNextTwin() != null && boxView.getNextTwin().getNextTwin() == null) {
                    boolean isEmpty = true;
                    ColumnBox next = (ColumnBox)boxView.getNextTwin().getFirstChild();
                    while (next != null) {
                        BlockBox paintableChild = next.getFirstNonAnonymousChild();
                        if (paintableChild != null && paintableChild.hasChildren()) {
                            isEmpty = false;
                            break;
                        }
                        next = (ColumnBox)next.getNextSibling();
                    }
                    if (isEmpty) {
                        boxView.getNextTwin().detachSingle();
                    }
                    return first;
                }
            }
        }
        return first;
    }

    /**
     * If there are content after the last fully layouted column, extend it as needed if overflow is allowed.
     * @param p_next the first child of the last column
     * @param p_left the top coordinate of the last column row
     * @param p_paintableContentBoxWidth current paintable content box width
     * @param p_availableHeight the available height
     * @param p_lastColumnHeight the height of the last fully layouted column
     * @return the new lastColumnHeight
     */
    private float layoutTrailingChild(ColumnBox p_next, float p_left, float p_paintableContentBoxWidth, float p_availableHeight, float p_lastColumnHeight) {
        BlockBox boxView = getBox();
        if (p_next != null &&
                ((!boxView.getViewRoot().isPagedMedia() && !allowsLastColumnOverflow()) || boxView.getMultiColumnData().getColumnFill() != 2) ) {
            p_lastColumnHeight = layoutChildWithPagination(p_next, p_left, p_paintableContentBoxWidth, p_availableHeight, p_lastColumnHeight);
        }
        return p_lastColumnHeight;
    }

    /**
     * Returns whether the current column row still had room for more columns.
     * @return a boolean
     */
    public boolean hasRoomForMoreColumns() {
        return hasRoomForMoreColumns;
    }

    /**
     * Returns the number of columns in this Multicolumn BoxView.
     * @return an int
     */
    public int getColumnCount() {
        return getBox().getMultiColumnData().getColumnCount();
    }

    /**
     * Returns the width of this Multicolumn BoxView's columns.
     * @return a float
     */
    public float getColumnWidth() {
        return getBox().getMultiColumnData().getColumnWidth();
    }

    /**
     * Returns the column gap of this Multicolumn BoxView.
     * @return a float
     */
    public float getColumnGap() {
        return columnGap;
    }

    /**
     * Returns the available height at the current position in this ColumnLayouter.
     * @return a float
     */
    public float getRemainingHeight() {
        if (isMeasuring) {	// otherwise the trial height is used
	        return pendingHeight + extraHeight;
        }
        else {
	        return remainingHeight;
        }
    }

    /**
     * Sets the extra height allowed for the last column of a multi-column box.
     * @param height a float
     */
    public void setExtraHeight(float height) {
        extraHeight = height;
    }

    /**
     * Returns the currently allowed extra height for the last column of a multi-column.
     * @return a float
     */
    public float getExtraHeight() {
        return extraHeight;
    }

    /**
     * Returns number of column in the same row.
     * @param p_child the ColumnBox
     * @return number of column in the same row
     */
    public final int countSpannedSiblings(ColumnBox p_child) {
        int columnIndex = p_child.getColumnIndex();
        int result = 1;
        ColumnBox tmp = (ColumnBox)p_child.getPreviousSibling();
        // Counts siblings on both sides sharing the column index, including the given box.
        while (tmp != null && tmp.getColumnIndex() == columnIndex) {
            result++;
            tmp = (ColumnBox)tmp.getPreviousSibling();
        }
        tmp = (ColumnBox)p_child.getNextSibling();
        while (tmp != null && tmp.getColumnIndex() == columnIndex) {
            result++;
            tmp = (ColumnBox)tmp.getNextSibling();
        }
        return result;
    }

    /**
     * Returns the type of this formatter.
     * 
     * @return the type of this formatter
     */
    @Override
    public FormatterFactory.FormatterType getType() {
    	return FormatterFactory.FormatterType.MULTI_COLUMN;
    }

    /**
     * Returns a String representation of this Multicolumn instance.
     * @return the String representation
     */
    @Override
	public String toString() {
        ColumnRuleStyle columnData = getBox().getMultiColumnData();
        StringBuffer result = new StringBuffer();
        result.append(SystemUtils.getClassSimpleName(this.getClass()));
        result.append(" [");
        result.append(hashCode());
        result.append("]\n");
        result.append("\tBoxView:\t");
        result.append(getBox().hashCode());
        result.append("\n");
        result.append("\tcolumn count:\t");
        result.append(columnData.getColumnCount());
        result.append("\n");
        result.append("\tcolumn width:\t");
        result.append(columnData.getColumnWidth());
        result.append("\n");
        result.append("\tcolumn fill:\t");
        result.append(columnData.getColumnFill());
        result.append("\n");
        return result.toString();
    }

    /**
	 * The x and y position of columns including their offsets.
	 */
    public class ColumnPosition {

	    private float left;
	    private float top;

	    /**
	     * Stores the vertical offset of the column.
	     */
	    private float offsetY;

	    /**
	     * Returns the left coordinate.
	     *
	     * @return the left coordinate
	     */
	    public float getLeft() {
	        return left;
	    }

	    /**
	     * Sets the left coordinate.
	     *
	     * @param value the left coordinate
	     */
	    public void setLeft(float value) {
	        left = value;
	    }

	    /**
	     * Returns the top coordinate.
	     *
	     * @return the top coordinate
	     */
	    public float getTop() {
	        return top;
	    }

	    /**
	     * Sets the top coordinate.
	     *
	     * @param value the top coordinate
	     */
	    public void setTop(float value) {
	        top = value;
	    }
	
	    /**
	     * Returns the vertical offset.
	     *
	     * @return the vertical offset
	     */
	    public float getOffsetY() {
	        return offsetY;
	    }
	
	    /**
	     * Sets the vertical offset.
	     *
	     * @param value the vertical offset
	     */
	    public void setOffsetY(float value) {
	        offsetY = value;
	    }

    }

}
