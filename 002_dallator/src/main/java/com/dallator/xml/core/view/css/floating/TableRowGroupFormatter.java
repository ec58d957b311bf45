/*
 * Lays out the rows of a table row group one below another, advancing a running top offset by each
 * row's height plus the table's cell spacing. After each row, checkBreakBeforeRow and
 * checkBreakInRow set this formatter's layout state and decide whether the group ends at that row.
 * When the rows run out and the table formatter has row layout pending, findBreakRow lays out
 * continuation twins through NextTwinLayout to obtain a further row. The content area is then
 * sized to the container width and the summed row height. If isHeightOverflowing holds, the
 * subtree is reset and layoutRows spreads the row index over the rows' span indices and lays them
 * out again.
 */
package com.dallator.xml.core.view.css.floating;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.fragmentation.ColumnBoxContext;
import com.dallator.xml.core.view.css.fragmentation.NextTwinLayout;
import com.dallator.xml.core.view.css.fragmentation.PaginationToolkit;

import java.awt.Rectangle;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TableRowGroupFormatter extends BoxLayouter2 {

    public TableRowGroupFormatter(BoxView box) {super(box);}

    @Override
    public void layout(int containerWidth, int containerHeight) {

        // The relayout flag starts true each pass, and the break checks clear it when the group
        // stops at a row of its own.
        setRelayout(true);
        final TableRowGroupBox tableRowGroup = (TableRowGroupBox) getBox();
        // The split flag is cleared up front; checkBreakBeforeRow sets it again when the group is
        // cut at this pass.
        tableRowGroup.setHasBeenSplitted(false);
        assert tableRowGroup.getFirstChild() == null || tableRowGroup.getFirstChild().isTableRowBoxView();
        TableRowBoxView row = (TableRowBoxView) tableRowGroup.getFirstChild();
        TableRowBoxView prevRow = null;
        int rowTop = 0;
        // Maps each accepted row to its top offset, so a row that findBreakRow returns and that
        // was already placed resumes at its recorded offset.
        final Map rowTops = new HashMap();
        // Spacing is added after every accepted row, including the last, so two rows of height 20
        // with spacing 2 give a height of 44.
        final int spacing = tableRowGroup.getTableFormatter().getTable().getTableData().getSpacing();

        setLayoutState((short) 0);
        short rowLayoutStatus = 0;

        for (; ;) {

            // With no row left, the loop ends in one of these cases: the last row's state was
            // non-zero, the group state is already non-zero, the previous row was split, or this
            // is a header or footer group.
            if (row == null) {
                if (rowLayoutStatus != 0) {
                    setLayoutState((short) 2);
                    break;
                } else if (getLayoutState() != 0) {
                    break;
                } else if ((prevRow != null && prevRow.hasBeenSplitted()) || tableRowGroup.isTableHeaderGroup() || tableRowGroup.isTableFooterGroup()) {
                    setLayoutState((short) 0);
                    break;
                }

                // A continuation row is sought only while the table formatter reports pending row
                // layout; otherwise row stays null and the group ends with state 0.
                if (tableRowGroup.getTableFormatter().isRowLayoutPending()) {
                    row = findBreakRow(containerHeight, rowTop, Integer.MAX_VALUE);
                }
                if (row == null) {
                    setLayoutState((short) 0);
                    break;
                } else {
                    final Integer top = (Integer) rowTops.get(row);
                    if (top != null) {
                        rowTop = top.intValue();
                    }
                }
            }

            // The height passed to the row is the container height increased by the row's own top
            // offset.
            getLayouter().layoutChild(row, 0, rowTop, containerWidth, containerHeight + rowTop);

            rowLayoutStatus = row.getFormatter().getLayoutState();
            // A state of 1 from a row of this group stays 1. A state of 1 from a row with another
            // parent falls through, and it, 2 and 3 all become 2. Any other state becomes 0.
            switch (rowLayoutStatus) {
                case 1:
                    if (row.getParent() == tableRowGroup) {
                        setLayoutState((short) 1);
                        break;
                    }
                    // a row belonging to another part is handled like the other finished states
                case 2:
                case 3:
                    setLayoutState((short) 2);
                    break;
                default:
                    setLayoutState((short) 0);
                    break;
            }

            // A state of 1 stops layout before the row's height is added to rowTop.
            if (getLayoutState() == 1) break;

            // When a break is found, a row still in this group adds its height, but it is neither
            // recorded in rowTops nor kept as prevRow.
            if (checkBreakBeforeRow(tableRowGroup, row, prevRow, containerHeight)) {
                if (row.getParent() == tableRowGroup) {
                    rowTop += row.getHeight() + spacing;
                }
                break;
            } else {
                rowTops.put(row, new Integer(rowTop));
                rowTop += row.getHeight() + spacing;
                prevRow = row;
                row = (TableRowBoxView) row.getNextSibling();
            }
        }

        final Rectangle content = tableRowGroup.getContent();
        content.width = containerWidth;
        content.height = rowTop;

        // hasChildren is checked because layoutRows divides the row index among the rows.
        if ((isHeightOverflowing() && tableRowGroup.hasChildren())) {

            // The subtree is reset first so the second layout pass starts from cleared state.
            LayoutReset.resetSubtree(tableRowGroup);
            layoutRows(containerWidth, containerHeight, spacing);

        }

    }

    /**
     * Resets the subtree of each non-null cell of the given row that is attached to a view root. A
     * null row does nothing.
     */
    private void clearChildViews(final Box lastRow) {
        if (lastRow == null) return;
        final List cells = ((TableRowBoxView) lastRow).getCells();
        for (int i = 0; i < cells.size(); i++) {
            final TableCellBox cell = (TableCellBox) cells.get(i);
            if (cell != null && cell.getViewRoot() != null) {
                LayoutReset.resetSubtree(cell);
            }
            if (cell != null && cell.getViewRoot() == null) {
            }
        }
    }

    /**
     * Because && binds tighter than ||, a positive row index alone gives true. Otherwise the
     * height must be non-auto, the box must have no next twin, and the computed height must exceed
     * the content height.
     */
    private boolean isHeightOverflowing() {
        final BoxView box = getBox();
        final CssLength heightComputedValue = box.getHeightComputedValue();
        return ((TableRowGroupBox) getBox()).getRowIndex() > 0 || !heightComputedValue.isAuto() && !box.hasNextTwin() && (heightComputedValue.getValue() > box.getContent().height);
    }
    private void layoutRows(final int containerWidth, final int containerHeight, final int spacing) {
        final TableRowGroupBox tableRowGroup = (TableRowGroupBox) getBox();
        final Rectangle content = tableRowGroup.getContent();
        CssLength heightComputedValue = tableRowGroup.getHeightComputedValue();
        // A fixed height adds its shortfall to the row index, so a computed height of 100 over a
        // content height of 80 adds 20; a negative shortfall is clamped to 0.
        if (!heightComputedValue.isAuto()) {
            tableRowGroup.setRowIndex(tableRowGroup.getRowIndex() + Math.max(0, heightComputedValue.getValue() - content.height));
        }
        // Forced groups give the whole remainder to the first row; other groups give it to the
        // first row whose flag is unset.
        if (tableRowGroup.isForced()) {
            addRemainderToFirstRow();
        } else {
            spreadRemainderAcrossRows();
        }
        // Resetting to 0 stops a later isHeightOverflowing call from seeing this pass's row index.
        tableRowGroup.setRowIndex(0);
        tableRowGroup.setLayoutStateInSubtree((short) 1, 2);
        Box row = tableRowGroup.getFirstChild();
        int rowTop = 0;
        while (row != null) {
            getLayouter().layoutChild((BoxView) row, 0, rowTop, containerWidth, containerHeight + rowTop);
            // This pass advances by the margin-box height, while layout advances by getHeight.
            rowTop += ((BoxView) row).getMarginBoxHeight() + spacing;
            row = row.getNextSibling();
        }
        content.width = containerWidth;
        content.height = rowTop;

    }

    /**
     * Divides the row index by the child count; the first row gets the quotient plus the remainder
     * and every later row gets the quotient. For example, 23 over 5 children gives 7 for the first
     * row and 4 for each of the others.
     */
    private void addRemainderToFirstRow() {

        final TableRowGroupBox tableRowGroup = (TableRowGroupBox) getBox();
        int remainingIndex = tableRowGroup.getRowIndex();

        int baseHeight = tableRowGroup.getChildCount();

        int remainder = remainingIndex % baseHeight;
        if (remainder > 0) {
            remainingIndex -= remainder;
        }
        int baseRowIndex = remainingIndex / baseHeight;
        TableRowBoxView row = tableRowGroup.getFirstRow();
        row.setRowSpanIndex(baseRowIndex + remainder);
        row = (TableRowBoxView) row.getNextSibling();
        while (row != null) {
            row.setRowSpanIndex(baseRowIndex);
            row = (TableRowBoxView) row.getNextSibling();
        }
    }

    /**
     * Divides the row index by the base height. The first row with an unset flag gets the quotient
     * plus the remainder, the other unflagged rows get the quotient, and flagged rows are left
     * unchanged. For example, 10 with a base of 3 gives 4 for the first unflagged row and 3 for
     * the rest.
     */
    private void spreadRemainderAcrossRows() {

        final TableRowGroupBox tableRowGroup = (TableRowGroupBox) getBox();

        int remainingIndex = tableRowGroup.getRowIndex();
        int baseHeight = tableRowGroup.getBaseHeight();
        int remainder = remainingIndex % baseHeight;
        if (remainder > 0) {
            remainingIndex -= remainder;
        }

        int baseRowIndex = remainingIndex / baseHeight;
        TableRowBoxView row = tableRowGroup.getFirstRow();
        while (row != null) {
            if (!row.getFlag()) {
                if (remainder != 0) {
                    row.setRowSpanIndex(baseRowIndex + remainder);
                    remainder = 0;
                } else {
                    row.setRowSpanIndex(baseRowIndex);
                }
            }
            row = (TableRowBoxView) row.getNextSibling();
        }
    }

    /**
     * Returns true to stop the row loop. A row with another parent clears the previous row's
     * cells, marks the group split and sets state 2. A forced row that was already split clears
     * its own cells, marks the group split and sets state 2. A non-forced row clears relayout and
     * the previous row's cells and sets state 1. Any other row attached to a view root is passed
     * to checkBreakInRow.
     */
    private boolean checkBreakBeforeRow(final Box tableRowGroup, final TableRowBoxView row, final TableRowBoxView lastRow, final int containerHeight) {

        if (row.getParent() != tableRowGroup) {

            clearChildViews(lastRow);
            tableRowGroup.setHasBeenSplitted(true);
            setLayoutState((short) 2);

            return true;
        }

        if (row.getFormatter().isForced()) {
            if (row.hasBeenSplitted()) {
                clearChildViews(row);
                tableRowGroup.setHasBeenSplitted(true);
                setLayoutState((short) 2);

                return true;
            }
        } else if (row.getParent() == tableRowGroup) {
            setRelayout(false);

            clearChildViews(lastRow);
            setLayoutState((short) 1);
            return true;
        }

        if (row.getViewRoot() != null) {
            return checkBreakInRow(row, containerHeight);
        }

        return false;
    }

    /**
     * Without a view root the group stops with state 1. A non-forced row stops with state 1 if it
     * belongs to this box, else with state 2. A forced row that overflows the page is split at the
     * page end when it belongs here inside a laid-out undividable container, and it stops only if
     * that split returned nothing while the row has a next twin. A forced row from outside stops
     * with state 2. Every other case sets state 0 and continues.
     */
    private boolean checkBreakInRow(final Box row, final int containerHeight) {

        final BoxView box = getBox();
        if (box.getViewRoot() == null) {
            setRelayout(false);
            setLayoutState((short) 1);
            return true;
        }

        if (!row.getFormatter().isForced()) {
            if (row.getParent() == box) {
                setRelayout(false);
                setLayoutState((short) 1);
            } else {
                setLayoutState((short) 2);
            }
            return true;
        }

        final PaginationToolkit paginationToolkit = box.getViewRoot().getPaginationToolkit();
        if (paginationToolkit.overflowsPage(row)) {
            if (row.getParent() == box &&
                    box.isInsideLayoutedUndividableContainer((short) 0)) {
                if (hasPendingNextTwin(row, paginationToolkit.splitAtPageEnd(
                        getBox(), (BoxView) row, containerHeight))) {
                    return true;
                }
            } else {
                setLayoutState((short) 2);
                return true;
            }
        }

        setLayoutState((short) 0);
        return false;
    }

    @Override
    public BoxLayouter2 createFormatter(final BoxView box) {
        box.setFormatter(new TableRowGroupFormatter(box));
        return box.getFormatter();
    }

    /**
     * Repeatedly builds a continuation context for the group and lays it out until a row results,
     * the group has no next twin, or no context is returned; layout passes Integer.MAX_VALUE as
     * top.
     */
    private TableRowBoxView findBreakRow(final int containerHeight, final int rowTop, final int top) {

        final TableRowGroupBox tableRowGroup = (TableRowGroupBox) getBox();
        TableRowBoxView result = null;

        final PaginationToolkit paginationToolkit = tableRowGroup.getViewRoot().getPaginationToolkit();
        ColumnBoxContext cellContext;
        while (hasPendingNextTwin(tableRowGroup, result)) {
            cellContext = paginationToolkit.createContinuationContext(tableRowGroup, containerHeight, rowTop, top);
            if (cellContext == null) {
                break;
            }
            result = (TableRowBoxView) layoutSplitPart(tableRowGroup.getViewRoot(), cellContext);
        }

        return result;
    }

    /**
     * True only while no result has been found and the box still has a next twin.
     */
    private boolean hasPendingNextTwin(final Box tableRowGroup, final Box result) {
        return result == null && tableRowGroup.hasNextTwin();
    }

    private Box layoutSplitPart(final ViewRoot viewRoot, final ColumnBoxContext cellContext) {
        // Relayout is switched off on the context before NextTwinLayout runs it.
        cellContext.setRelayout(false);
        final NextTwinLayout nextTwinLayout = new NextTwinLayout(viewRoot);
        nextTwinLayout.setView(cellContext);
        nextTwinLayout.run();
        return nextTwinLayout.getResult();
    }


}
