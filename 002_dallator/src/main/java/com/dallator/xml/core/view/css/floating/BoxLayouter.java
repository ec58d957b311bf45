/*
 * Lays out a BoxView tree by picking a path from the runtime type of the current box. Calls flow
 * from relayoutFromParent through layoutInWidth and layoutWithHeight to layoutBox, and the first
 * three can replace the box field with a parent or the owning table. Most paths end in
 * layoutCommon, which refreshes style and position and, when needsLayout says so, sets the box's
 * dimensions and runs its formatter. finishLayout then sizes the box and updates table cell, row
 * and row group state, and the static helpers compute cell bounds from column widths and row
 * heights. The view root path lays out the page content and runs further passes while the root
 * stays dirty.
 */
package com.dallator.xml.core.view.css.floating;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BooleanHolder;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ColumnBox;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.Edge;
import com.dallator.xml.core.view.css.FlowRegionBox;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.MarginTypeBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.scope.counter.CounterManager;
import com.dallator.xml.core.view.css.tablelayout.Placement;
import com.dallator.xml.core.view.css.tablelayout2.ColumnGrid;

import java.awt.Rectangle;
import java.util.Stack;

/**
 * Holds one mutable box reference, so calls made after a redirect to a parent or table keep
 * working on that new box.
 */
public class BoxLayouter {

    // PROTECTED INSTANCE VARIABLES

    protected BoxView box;

    // CONSTRUCTORS

    public BoxLayouter(BoxView box) {
        this.box = box;
    }

    /**
     * Lays the box out again in its current layout width. An inline box is
     * replaced by its parent first.
     */
    public void relayoutFromParent() {
        // Replacing the field here means later calls on this layouter also use the parent, not the
        // inline box.
        if (box instanceof InlineBoxView) {
            box = (BoxView) box.getParent();
        }
        // The root takes its width from getLayoutSize() after a style update, while other boxes
        // reuse the width stored by setLayoutDimensions.
        if (box instanceof ViewRoot) {
            ViewRoot root = (ViewRoot) box;
            root.updateStyle();
            layoutInWidth(root.getLayoutSize().width);
        } else {
            layoutInWidth(box.getLayoutWidth());
        }
    }

    /**
     * Layout box in given width
     */
    public void layoutInWidth(int width) {
        // Cells, rows and row groups redirect the layouter to their table, so a change in any part
        // lays out the whole table again; the field stays changed afterwards.
        if (box instanceof TableCellBox) {
            box = ((TableCellBox) box).getTableView();
        } else if (box instanceof TableRowBoxView) {
            box = ((TableRowBoxView) box).getTable();
        } else if (box instanceof TableRowGroupBox) {
            box = ((TableRowGroupBox) box).getParentTable();
        }
        // Non-root boxes reuse the height stored by setLayoutDimensions on their previous pass,
        // while the root always starts from 0.
        if (box instanceof ViewRoot) {
            layoutWithHeight(width, 0);
        } else {
            layoutWithHeight(width, box.getLastConsumedHeight());
        }
    }

    /**
     * Layout box in given width and height
     */
    public void layoutWithHeight(int width, int offsetHeight) {
        // The root is placed at the origin and every other box at its own box offset.
        if (box instanceof ViewRoot) {
            layoutBox(0, 0, width, offsetHeight);
        } else {
            layoutBox(box.getBoxOffset().x, box.getBoxOffset().y, width, offsetHeight);
        }
    }

    /**
     * Layout box at given offset
     * and with given dimensions
     */
    public void layoutBox(int xOffset, int yOffset, int width, int height) {
        // Branches are tried in order, so a box matching more than one listed type takes the first
        // matching branch.
        if (box instanceof PageBox) {
            layoutTopLevel(xOffset, yOffset, width, height);
        } else if (box instanceof FlowRegionBox) {
            layoutInlineBox(xOffset, yOffset, width, height);
        } else if (box instanceof ColumnBox) {
            layoutBlockBox(xOffset, yOffset, width, height);
        } else if (box instanceof ViewRoot) {
            layoutPage(xOffset, yOffset, width, height);
        } else {
            layoutCommon(xOffset, yOffset, width, height);
            // Only margin boxes and block boxes flagged as positioned after layout get this step;
            // the isBlockBoxView test comes first so the BlockBox cast cannot fail.
            if (box instanceof MarginTypeBox
                    || (box.isBlockBoxView() && ((BlockBox) box).isPositionedAfterLayout())) {
                // relative position is computed once the layout is done
                box.computeRelativePosition();
            }
        }
    }

    /**
     * Layout pagebox
     */
    public void layoutTopLevel(int xOffset, int yOffset, int width, int height) {
        PageBox targetBox = (PageBox) box;
        targetBox.updateStyle();
        // The width and height arguments are ignored here: the page uses its media width and a
        // height of 0.
        layoutCommon(xOffset, yOffset, targetBox.getMediaWidth(), 0);
        targetBox.reportProgress();
    }

    /**
     * Lays out a flow region box while it is on the layouter's flow region stack.
     */
    private void layoutInlineBox(int xOffset, int yOffset, int width, int height) {
        FlowRegionBox targetBox = (FlowRegionBox) box;
        Stack<FlowRegionBox> inlineStack = targetBox.getViewRoot().getCSSLayouter().getFlowRegionStack();
        // The region is on top of the shared flow region stack only while layoutCommon runs, so
        // nested regions stack inside it.
        inlineStack.push(targetBox);
        layoutCommon(xOffset, yOffset, width, height);
        inlineStack.pop();
    }

    /**
     * Lays out a column box while it is on the layouter's column stack; a changed
     * top offset marks the whole subtree for layout.
     */
    private void layoutBlockBox(int xOffset, int yOffset, int width, int height) {
        ColumnBox targetBox = (ColumnBox) box;
        // A vertical move sets layout state 1 across the whole subtree, which makes the test below
        // pass.
        if (targetBox.getTopOffset() != yOffset) {
            targetBox.setLayoutStateInSubtree((short) 1);
        }
        // When neither the state nor the width calls for layout, nothing happens, and the offsets
        // are not updated either.
        if (targetBox.getLayoutState() >= 1 || targetBox.needsLayout(width)) {
            targetBox.setLeftOffset(xOffset);
            targetBox.setTopOffset(yOffset);
            targetBox.setUsedHeight(width);
            Stack<ColumnBox> blockStack = targetBox.getViewRoot().getCSSLayouter().getColumnStack();
            blockStack.push(targetBox);
            // The column stack is pushed around layoutCommon like the flow region stack, and the
            // column is always laid out with height 0.
            layoutCommon(xOffset, yOffset, width, 0);
            blockStack.pop();
        }
    }

    /**
     * Always refreshes style and position, but does the costly sizing and formatting only when
     * needsLayout(width) is true.
     */
    private void layoutCommon(int xOffset, int yOffset, int width, int height) {
        // For inline boxes the assertion requires an unfragmented box; the isInline test comes
        // first so the cast is guarded.
        assert !box.isInline() || !((InlineBoxView) box).isFragmented();
        box.updateStyle();
        // The cached computed position is invalidated before the new relative position is stored.
        box.invalidateComputedPosition();
        box.setRelativePosition(xOffset, yOffset);
        if (box.needsLayout(width)) {
            setLayoutDimensions(width, height);
        }
    }

    /**
     * Sets layout state 1 for the pass, stores the width as both box width and layout width, and
     * saves the height as last consumed height for later calls to layoutInWidth.
     */
    private void setLayoutDimensions(int width, int height) {
        box.setLayoutState((short) 1);
        box.getBoxSize().width = width;
        box.setLayoutWidth(width);
        box.setLastConsumedHeight(height);
        box.computeUsedValues();
        Rectangle contentBounds = box.getContent();

        // compute new content bounds for box view
        contentBounds.width = box.computeContentWidth(width);
        contentBounds.height = box.computeContentHeight();

        // The formatter gets the content width and the given height plus the surrounding area,
        // e.g. height 100 and surrounding area 20 give 120.
        BoxLayouter2 layouter = box.getFormatter();
        layouter.layout(contentBounds.width,
                height + box.getSurroundingAreaHeight());
        // finish layout when all done
        if ((box.getViewRoot() != null)
                && layouter.isLayoutDone()
                && allChildrenLaidOut(box)) {
            // A layout state above 1 after formatting skips finishLayout on this pass, even when
            // the formatter and all children are done.
            if (box.getLayoutState() <= 1) {
                finishLayout();
            }
        }
        // notify change bar manager
        if (box.isInlineFormattingContext()) {
            // Only boxes with an inline formatting context report to the change bar manager, and
            // they do so after each formatting pass.
            box.getViewRoot().getChangeBarManager().reportChanges(box);
        }
    }

    /**
     * Finishes the layout of the box: computes its size and updates clip,
     * cell, row or row group state.
     */
    public void finishLayout() {
        // The size is computed before the position is invalidated and the state lowered to 0, so
        // the table updates below see the final size.
        computeBoxSize();
        box.invalidateComputedPosition();
        box.decreaseLayoutState((short) 0);

        if (box instanceof BlockBox) {
            adjustClipMargins();
            // A table cell reaches this branch only when it is also a BlockBox, after its clip
            // margins are handled.
            if (box instanceof TableCellBox) {
                updateCellHeight((TableCellBox) box);
            }
        } else if (box instanceof TableRowBoxView) {
            TableRowBoxView row = ((TableRowBoxView) box);
            // Cell bounds are computed before the row's flag is updated from its tallest cell.
            layoutRowChildren(row);
            updateRowHeight(row);
        } else if (box instanceof TableRowGroupBox) {
            updateTableSectionHeight((TableRowGroupBox) box);
        }
    }

    /**
     * Resolves auto right and bottom clip edges from the box size less its margins.
     */
    private void adjustClipMargins() {
        // Only auto right and bottom clip edges are resolved, e.g. width 200 with left margin 10
        // and right margin 15 gives a right clip of 175.
        final BlockBox blockBox = (BlockBox) box;
        final Edge clip = blockBox.getClip();
        if (clip != null) {
            // Auto top and left clip edges are expected to stay at 0, so only right and bottom
            // need resolving.
            assert !clip.top.isAuto() || clip.top.value == 0;
            final Edge marginEdge = blockBox.getMarginEdge();
            if (clip.right.isAuto()) {
                clip.right.value = blockBox.getBoxSize().width - marginEdge.left.value - marginEdge.right.value;
            }
            if (clip.bottom.isAuto()) {
                clip.bottom.value = blockBox.getBoxSize().height - marginEdge.top.value - marginEdge.bottom.value;
            }
            assert !clip.left.isAuto() || clip.left.value == 0;
        }
        // Boxes with inline content finish their inline layout here, except page margin boxes.
        if (blockBox.isContentInline()
                && !blockBox.isPageMarginBox()) {
            blockBox.getInlineLayout().finish();
        }
    }

    /**
     * Returns false at the first child whose layout state is above 0; a box with no children
     * counts as laid out.
     */
    private boolean allChildrenLaidOut(BoxView box2) {
        for (BoxView child = (BoxView) box2.getFirstChild(); child != null; child = (BoxView) child.getNextSibling()) {
            if (child.getLayoutState() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Computes the box size from its content, its computed width and height and
     * min/max limits, plus the surrounding area.
     */
    public void computeBoxSize() {
        // In a block formatting context the content height covers the floats, e.g. content 50 and
        // float height 80 give 80.
        if (box.isBlockFormattingContext()) {
            Rectangle contentBounds = box.getContent();
            // take float height into account
            contentBounds.height = Math.max(contentBounds.height, box.getFloatFormatter().getFloatHeight(box));
        }

        Placement cellData = box.getBoxData();
        Rectangle boxBounds = box.getBoxSize();
        // special case: Inline box view
        if (box.isInline() && !box.isContentBlock() && !box.isReplacedElement()) {
            boxBounds.width = cellData.getWidth();
            boxBounds.height = cellData.getHeight();
        } else if (box.isTableRow() || box.isTableRowGroup() || box.isTableBoxSemantic()) {
            // Table parts take the larger of the computed value and the placement size in each
            // dimension.
            boxBounds.width = Math.max(box.getWidthComputedValue().value, cellData.getWidth());
            boxBounds.height = Math.max(box.getHeightComputedValue().value, cellData.getHeight());
        } else {
            // Other boxes use an explicit width or height when set, else the placement size, then
            // apply the min and max limits.
            boxBounds.width = !box.getWidthComputedValue().isAuto() ? box.getWidthComputedValue().value : cellData.getWidth();
            boxBounds.height = !box.getHeightComputedValue().isAuto() ? box.getHeightComputedValue().value : cellData.getHeight();

            // Min limits are applied before max limits, so a max wins when they conflict, e.g.
            // width 100, min 300, max 200 gives 300, then 200.
            CssLength computedValue = box.getMinWidthValue();
            if (computedValue != null
                    && computedValue.value > boxBounds.width) {
                boxBounds.width = computedValue.value;
            }
            computedValue = box.getMinHeightValue();
            if (computedValue != null
                    && computedValue.value > boxBounds.height) {
                boxBounds.height = computedValue.value;
            }
            computedValue = box.getMaxWidthValue();
            if (computedValue != null
                    && computedValue.value < boxBounds.width) {
                boxBounds.width = computedValue.value;
            }
            computedValue = box.getMaxHeightValue();
            if (computedValue != null
                    && computedValue.value < boxBounds.height) {
                boxBounds.height = computedValue.value;
            }
        }
        // The surrounding area is added after clamping, so the limits apply to the content size,
        // e.g. 200 plus 30 gives 230.
        boxBounds.width += box.getSurroundingAreaWidth();
        boxBounds.height += box.getSurroundingAreaHeight();
    }

    /**
     * Computes bounds only for cells whose row end equals getColumnIndex() + 1, or for every cell
     * in the last row. With getColumnIndex() 2, a cell ending at 3 is done now, while one ending
     * at 4 waits for a later row. Cells without a view root are skipped.
     */
    public void layoutRowChildren(TableRowBoxView boxView) {
        TableRowBoxView row = boxView;
        TableCellBox cell = row.getFirstCell();
        final boolean isLastRow = row.isLastRow();
        while (cell != null) {
            if (isLastRow || cell.getRowEnd() == row.getColumnIndex() + 1) {
                if (cell.getViewRoot() != null) {
                    BoxLayouter.computeCellBounds(cell);
                }
            }
            cell = row.getNextCell(cell);
        }
    }

    /**
     * Marks the section forced when its used height equals an explicit CSS height; otherwise
     * forced only if every row is flagged complete.
     */
    public void updateTableSectionHeight(TableRowGroupBox section) {
        final CssLength cssHeight = section.getHeightComputedValue();
        final int usedHeight = section.getBoxSize().height;
        int numIncompleteRows = -1;
        if (cssHeight.isAuto() || usedHeight != cssHeight.intValue()) {
            // The used height is NOT equal to the css height!
            boolean complete = BoxLayouter.countIncompleteRows(section);
            section.setForced(complete);
        } else {
            section.setForced(true);
        }
    }

    /**
     * Counts rows whose flag is false, stores that count through setBaseHeight and returns true
     * only when the count is 0; an empty section returns true with 0. Every sibling is cast to a
     * row.
     */
    public static boolean countIncompleteRows(TableRowGroupBox section) {
        TableRowBoxView row = section.getFirstRow();
        boolean complete = true;
        int numIncompleteRows = 0;
        while (row != null) {
            if (!row.getFlag()) {
                complete = false;
                numIncompleteRows++;
            }
            row = (TableRowBoxView) row.getNextSibling();
        }
        section.setBaseHeight(numIncompleteRows);
        return complete;
    }

    /**
     * When the CSS height is auto or differs from the used height, the row's flag copies its
     * tallest cell's pending state, and a row with no cells gets false.
     */
    public void updateRowHeight(TableRowBoxView node) {
        final CssLength cssHeight = node.getHeightComputedValue();
        if (cssHeight.isAuto()
                || node.getBoxSize().height != cssHeight.intValue()) {
            // The used height is NOT equal to the css height!
            TableCellBox complete = findTallestCell(node);
            if (complete == null) {
                node.setFlag(false);
            } else {
                node.setFlag(complete.isLayoutPending());
            }
        } else {
            node.setFlag(true);
        }
    }

    /**
     * Only cells with a row group size of 1 compete, and the strict comparison keeps the first of
     * equal heights, e.g. heights 40, 60, 60 pick the second cell. If none has a positive height,
     * the first child is returned.
     */
    private TableCellBox findTallestCell(TableRowBoxView node) {
        TableCellBox c = (TableCellBox) node.getFirstChild();
        TableCellBox tallest = c;
        int tallestHeight = 0;
        while (c != null) {
            // do not consider spanning cells
            if (c.getRowGroupSize() == 1) {
                final int cellHeight = c.getHeight() - c.getSurroundingAreaHeight();
                if (cellHeight > tallestHeight) {
                    tallestHeight = cellHeight;
                    tallest = c;
                }
            }
            c = c.nextSiblingCell();
        }
        return tallest;
    }

    /**
     * A cell with an explicit height is pending exactly when its size less its surrounding area
     * equals that height, e.g. 120 - 20 == 100 gives true; auto height gives false.
     */
    public void updateCellHeight(TableCellBox box2) {
        TableCellBox cell = box2;
        final CssLength cssHeight = cell.getHeightComputedValue();
        if (cssHeight.isAuto()) {
            cell.setLayoutPending(false);
        } else {
            cell.setLayoutPending(cell.getBoxSize().height - cell.getSurroundingAreaHeight() == cssHeight.intValue());
        }
    }

    /**
     * Uses the table's formatter, which must be a Formatter2, and sets the width before the height
     * so the height step contracts into the new width.
     */
    public static void computeCellBounds(TableCellBox cell) {
        Formatter2 f = ((Formatter2) cell.getTableView().getFormatter());
        cell.getBoxSize().width = BoxLayouter.computeCellWidth(cell, f);
        cell.getBoxSize().height = BoxLayouter.computeCellHeight(cell, f);

        // compute contentBounds box view in accordance with given boxData
        cell.getMarginEdge().contractInto(
                cell.getBoxSize(), cell.getBorderBounds());

        // set relative pos of the cell
        cell.computeRelativePosition();
    }

    /**
     * Width is the right border remainder, plus spacing between spanned columns, plus the spanned
     * column widths. Span 2, remainder 1, spacing 4 and columns 100 and 50 give 1 + 4 + 150 = 155;
     * a missing column ends the sum early.
     */
    private static int computeCellWidth(TableCellBox cell, Formatter2 formatter) {
        int necessaryWidth = 0;
        int colSpan = cell.getColumnSpan();
        int index = 0;
        necessaryWidth = 0;
        necessaryWidth += cell.getRightBorderRemainder();
        necessaryWidth += (colSpan - 1) * formatter.getTableBox().getTableData().getHorizontalSpacing();

        ColumnGrid columns = formatter.getTableBox().getTableData().getColumnGrid();
        int i = cell.getColumn();
        ColumnGrid.Column column = columns.getColumn(i);

        // With index at 0, this requires a column span of at least 1.
        assert index < colSpan;

        while (column != null) {
            assert column.getWidthValue() != null;
            necessaryWidth += column.getWidthValue().value;
            index++;
            if (index < colSpan) {
                // next column
                column = columns.getColumn(i + index);
            } else {
                break;
            }
        }
        return necessaryWidth;
    }

    private static int computeCellHeight(TableCellBox cell, Formatter2 formatter) {
        // Starts from half the bottom border and adds each spanned row's height, with spacing only
        // while more rows remain. Span 2, half border 1, rows 30 and 40, spacing 5 give 1 + 30 + 5
        // + 40 = 76.
        int necessaryHeight = cell.getBottomBorderHalf();

        TableRowBoxView row = cell.getRowView();
        TableRowGroupBox rowGroup = cell.getSectionView();
        int cellSpacing = formatter.getTableBox().getTableData().getVerticalSpacing(); // border-spacing

        TableRowBoxView rowSibling = row;
        int rows = cell.getRowGroupSize();
        int i = 0;
        while (i < rows) {
            if (rowSibling != null) {
                necessaryHeight += rowSibling.getHeight();
                rowSibling = rowSibling.getNextRow();
                if (rowSibling != null) {
                    // The sum stops at a next row whose parent's previous twin is the cell's own
                    // row group.
                    if (rowSibling.getParent().getPreviousTwin() == rowGroup) {
                        break;
                    }
                    if (rows - i > 1) {
                        necessaryHeight += cellSpacing;
                    }
                }
            }
            i++;
        }
        cell.getBoxSize().height = necessaryHeight;
        cell.getMarginEdge().contractInto(
                cell.getBoxSize(), cell.getBorderBounds());
        cell.computeRelativePosition();
        return necessaryHeight;
    }

    private void layoutPage(int xOffset, int yOffset, int width, int height) {
        final ViewRoot root = (ViewRoot) box;
        // Runs only when the root is dirty or the width changed, and then only for a non-negative
        // width and an existing node.
        if (root.getLayoutState() >= 1
                || root.getLayoutWidth() != width) {
            if (width >= 0 && root.getNode() != null) {
                // The old size is kept so revalidation can tell whether the layout changed the
                // root's size.
                int oldWidth = root.getBoxSize().width;
                int oldHeight = root.getBoxSize().height;
                root.setLayoutWidth(width);
                // The start notification is sent only for an initialized root, while the update
                // and end calls below are always made.
                if (root.isInitialized()) {
                        root.notifyBoxModifiedListenersStart();
                }

                root.getBubblesModule().beginLayout();
                layoutPageContent(xOffset, yOffset, width, height);
                CounterManager cManager = (CounterManager) root.getScopeManagerMap().get("Counter");

                // The total pages counter is set to the root's child count, and only when the root
                // has no wrapper.
                if (cManager != null && root.getViewRootWrapper() == null) {
                    cManager.setTotalPagesCounter(root.getChildCount());
                }

                // repeat the layout up to three times while it is still dirty or has deferred invalidates
                for (int i = 2; (i >= 0)
                        && (root.getLayoutState() >= 1 || root.hasDeferredInvalidates());
                     i--) {
                    // Repeat passes run with deferral turned off, and the finally block turns it
                    // back on even if a pass throws.
                    root.setPermitDeferrence(false);
                    try {
                        layoutPageContent(xOffset, yOffset, width, height);
                    } finally {
                        root.setPermitDeferrence(true);
                    }
                }
                root.getBoxListManager().update();
                root.notifyBoxModifiedListeners();
                root.notifyBoxModifiedListenersEnd();

                // The revalidation flag is true when either dimension changed, e.g. 800x600
                // becoming 800x650.
                if (root.getRevalidateManager().isRevalidationNeeded()) {
                    root
                            .getRevalidateManager()
                            .revalidate(
                                    new BooleanHolder(oldWidth != root.getBoxSize().width
                                            || oldHeight != root.getBoxSize().height));
                }

            }
        }
    }

    /**
     * Processes deferred invalidates before each pass and marks the layouter running; any
     * Throwable is logged and flags the view for rebuild instead of propagating. The running flag
     * is cleared in finally on every exit.
     */
    private final void layoutPageContent(int x, int y, int width, int height) {
        final ViewRoot root = (ViewRoot) box;
        root.processDeferredInvalidates();
        root.getCSSLayouter().setLayoutRunning(true);
        try {
            // The root's formatter must be a PageSpreadFormatter; a null formatter skips
            // formatting, but the state and finishing steps still run.
            PageSpreadFormatter formatter = (PageSpreadFormatter) root.getFormatter();
            root.setLayoutState((short) 1);
            if (formatter != null) {
                formatter.setXOffset(x);
                formatter.setYOffset(y);
                formatter.layout(width, height);
            }
            root.decreaseLayoutState((short) 0);
            root.getCSSLayouter().setLayoutRunning(false);
            root.updateCanvasElement();
            finishPageBox(root);
            root.getBubblesModule().endLayout();

            Placement placement = root.getBoxData();
            // The root size is the placement size plus the offset, e.g. x 10 and placement width
            // 500 give 510.
            root.getBoxSize().width = x + placement.getWidth();
            root.getBoxSize().height = y + placement.getHeight();

            root.decreaseLayoutState((short) 0);
            // The page box is finished a second time so it uses the size just taken from the
            // placement.
            finishPageBox(root);
        } catch (Throwable e) {
            root.logException(e);
            root.setRebuildViewAfterAutoUpdate(true);
        } finally {
            root.getCSSLayouter().setLayoutRunning(false);
        }
    }

    /**
     * Non-paged roots extend their size to cover the margin rectangle, while paged roots compute
     * absolute positions across their subtree.
     */
    private final void finishPageBox(final ViewRoot root) {
        if (!root.isPagedMedia()) {
            root.unionWithMarginRectangle(root.getBoxSize());
        } else {
            root.computeAbsolutePositionInSubtree();
        }
    }

}
