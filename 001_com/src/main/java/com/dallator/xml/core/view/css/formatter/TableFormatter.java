/*
 * Lays out a table box in passes: column widths are computed (or taken from the main table's width
 * for a continuation table), each column gets an x offset, and row groups are laid out top to
 * bottom while their heights are summed. The pagination toolkit is consulted first for twin
 * merging, then for splitting, and a second pass from the split group follows when it reports one.
 * A declared height larger than the content is shared out among row groups before a final
 * relayout. Twin tables are chained through previous/next links, and the collapsing border model
 * rewrites the table's border edge and styles when the style is updated.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.Edge;
import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.TableRowGroupBoxView;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.border.Styles;
import com.dallator.xml.core.view.css.boxData.TableData;
import com.dallator.xml.core.view.css.pagination.MasterMergeOperation;
import com.dallator.xml.core.view.css.pagination.MergeAnalysisResult;
import com.dallator.xml.core.view.css.pagination.PaginationToolkit;
import com.dallator.xml.core.view.css.table.TableMatrix;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

public class TableFormatter extends Formatter {
    private int layoutPosition;
    private int bottomPosition = Integer.MAX_VALUE;
    private boolean allowTwinMerge = false;

    public TableFormatter(BoxView aBoxView) {
        super(aBoxView);
    }

    /**
     * Sets the complete flag before the pass so that only the row-group loop can clear it; when it
     * does, the method returns before the layout and bottom positions are recorded. Row groups
     * start one vertical border spacing below the top, both relative to the table and in absolute
     * terms.
     */
    @Override
    public void layout(int maxWidth, int absoluteTopPosition) {
        setLayoutComplete(true);
        final BoxView table = getView();
        final PaginationToolkit paginationToolkit = table.getViewRoot().getPaginationToolkit();
        paginationToolkit.handleTwinMerging(this);
        final TableData tableData = table.getTableData();
        TableRowGroupBoxView tableRowGroup = tableData.getFirstRowGroup();
        TableMatrix tableMatrix = tableData.getMatrix();
        tableMatrix.computeCellMatrix();
        int tableWidth;
        if (tableData.isMainData()) {
            tableWidth = tableData.computeColumnWidths(maxWidth);
        } else {
            tableWidth = tableData.getMainData().getView().getContent().width;
        }
        int borderSpacing = tableData.getBorderSpacingVertical();
        Rectangle tableBounds = table.getContent();
        int height = layoutRowGroups(borderSpacing, tableWidth, absoluteTopPosition + borderSpacing, tableRowGroup, true);
        tableBounds.height = height;
        tableBounds.width = tableWidth;
        table.getWidthComputedValue().setPixelValue(tableWidth);
        if (!isLayoutComplete()) {
            return;
        }
        final TableRowGroupBoxView splittedRowGroup = paginationToolkit.checkForLineSplitting(table, absoluteTopPosition);
        if (splittedRowGroup != null) {
            // Column widths are recomputed with the current table width as the limit when cells
            // from earlier rows span into the split group's first row; the returned width is not
            // used.
            if (splittedRowGroup.getFirstRow().previousCellsSpanIntoRow()) {
                tableData.computeColumnWidths(tableWidth);
            }
            // This second pass starts at the split group and passes false, which also turns twin
            // merging off for it.
            height = layoutRowGroups(borderSpacing, tableBounds.width, absoluteTopPosition + borderSpacing, splittedRowGroup, false);
            tableBounds.height = height;
        }

        // Height is distributed only when a fixed height exceeds the laid-out content and the
        // table has no following twin.
        if (hasFixedHeightOverflow() && table.hasChildren()) {
            distributeHeight(borderSpacing, tableBounds.width, absoluteTopPosition + borderSpacing);
        }
        layoutPosition = absoluteTopPosition;
        bottomPosition = absoluteTopPosition + borderSpacing;
    }

    /**
     * Returns topPosition plus the summed heights of every group walked; heights are added without
     * extra spacing between groups. The last argument also becomes allowTwinMerge, so only the
     * first pass of layout() may pull in content from following twins.
     */
    private int layoutRowGroups(int topPosition, int tableWidth, int absoluteTopPosition, TableRowGroupBoxView layoutStartingGroup, boolean computeMaxCellHeight) {
        allowTwinMerge = computeMaxCellHeight;
        computeColumnOffsets(tableWidth);
        int autoHeight = 0;
        BoxView table = getView();
        // Footer heights are reserved only for paged media or inside an undividable container;
        // otherwise autoHeight stays 0.
        if (table.getViewRoot().isPagedMedia() || table.getUndividableContainer((short) 0) != null) {
            autoHeight = layoutFooterGroups(tableWidth);
        }

        TableData tableData = table.getTableData();
        TableRowGroupBoxView tableRowGroup = tableData.getFirstRowGroup();
        boolean foundLayoutStartingGroup = false;
        table.setHasBeenSplitted(false);
        setLayoutResult((short) 0);
        short rowGroupLayoutResult = 0;
        int lastCompleteY = topPosition;
        TableRowGroupBoxView lastCompleteRowGroup = tableRowGroup;
        while (true) {
            // Reaching the end of the group chain decides the final result: a nonzero last body
            // result turns into 2, and an already nonzero own result is returned as is.
            if (tableRowGroup == null) {
                if (rowGroupLayoutResult != 0) {
                    setLayoutResult((short) 2);
                    return topPosition;
                }
                if (getLayoutResult() != 0) {
                    return topPosition;
                }
                if (allowTwinMerge) {
                    // merge following twins and continue with the resulting group
                    tableRowGroup = mergeGroupTwins(absoluteTopPosition, topPosition, Integer.MAX_VALUE);
                    // When the last normal group walked has a nonzero layout state after the
                    // merge, the loop restarts from that group at its recorded y instead of at the
                    // merged group.
                    if (lastCompleteRowGroup != null && lastCompleteRowGroup.getLayoutState() != 0) {
                        tableRowGroup = lastCompleteRowGroup;
                        topPosition = lastCompleteY;
                    }
                }
                if (tableRowGroup == null) {
                    setLayoutResult((short) 0);
                    return topPosition;
                }
            }
            assert (tableRowGroup.getTableFormatter() == this);
            if (tableRowGroup == layoutStartingGroup) {
                foundLayoutStartingGroup = true;
            }
            // Groups before the starting group are laid out again only when their layout state is
            // 1 or more, but their heights still count at the bottom of the loop.
            if (foundLayoutStartingGroup || tableRowGroup.getLayoutState() >= 1) {
                // A footer is placed at its real position, so the reserved footer height is
                // dropped once a footer is reached; for other groups the absolute position is
                // pushed down by the footer height.
                if (tableRowGroup.isTableFooterGroup()) {
                    autoHeight = 0;
                }
                b().layout(tableRowGroup, 0, topPosition, tableWidth,
                        absoluteTopPosition + topPosition + autoHeight);
                // Outside a laid-out undividable container the pass stops at once with the table
                // marked incomplete and result 1.
                if (!table.isInsideLayoutedUndividableContainer((short) 0)) {
                    setLayoutComplete(false);
                    setLayoutResult((short) 1);
                    return topPosition;
                }
                if (tableRowGroup.isTableBodyGroup()) {
                    rowGroupLayoutResult = tableRowGroup.getFormatter().getLayoutResult();
                    switch (rowGroupLayoutResult) {
                        // Result 1 stops the table only when the group's own layout is incomplete
                        // and the group is still a direct child; otherwise it falls through and is
                        // treated like 2 and 3.
                        case 1:
                            if (!tableRowGroup.getFormatter().isLayoutComplete() && tableRowGroup.getParent() == table) {
                                setLayoutComplete(false);
                                setLayoutResult((short) 1);
                                break;
                            }
                        case 2:
                        case 3:
                            setLayoutResult((short) 2);
                            break;
                        default:
                            setLayoutResult((short) 0);
                    }
                    if (getLayoutResult() == 1) {
                        return topPosition;
                    }
                }
            }
            // A group whose parent is no longer this table ends the walk with result 2, before its
            // height is added.
            if (tableRowGroup.getParent() != table) {
                setLayoutResult((short) 2);
                return topPosition;
            }
            if (tableRowGroup.hasBeenSplitted()) {
                table.setHasBeenSplitted(true);
            }
            // Only normal row groups are remembered as the restart point used after a twin merge.
            if (tableRowGroup.isNormalRowGroup()) {
                lastCompleteY = topPosition;
                lastCompleteRowGroup = tableRowGroup;
            }
            topPosition += tableRowGroup.getHeight();
            tableRowGroup = tableRowGroup.getNextGroup(false);
        }
    }

    /**
     * Returns the summed height of the footer chain starting at the first footer, including
     * footers that were not laid out again because their layout state was below 1.
     */
    private int layoutFooterGroups(int tableWidth) {
        TableRowGroupBoxView footerGroup = getView().getTableData().getFirstFooterGroup();
        if (footerGroup != null) {
            TableRowGroupBoxView firstFooterGroup = footerGroup;
            while (footerGroup != null) {
                if (footerGroup.getLayoutState() >= 1) {
                    b().layout(footerGroup, tableWidth, footerGroup.getLastConsumedHeight());
                    footerGroup.setLayoutState((short) 1);

                }
                footerGroup = footerGroup.getNextSameGroup();
            }
            int autoHeight = computeGroupHeight(firstFooterGroup);
            return autoHeight;
        }
        return 0;
    }

    /**
     * Example with horizontal spacing 2 and column widths 50 and 30: left to right gives offsets 2
     * and 54; right to left with table width 86 gives 86-2-50=34 and 86-54-30=2.
     */
    private final void computeColumnOffsets(int tableWidth) {
        BoxView table = getView();
        TableData tableData = table.getTableData();
        boolean isLeftToRight = table.isLeftToRightDirection();
        int xOffset = tableData.getBorderSpacingHorizontal();
        int i = 0;
        TableMatrix tableMatrix = tableData.getMatrix();
        List columns = tableMatrix.getColumns();
        for (int columnCount = columns.size(); i < columnCount; ) {
            TableMatrix.Column column = (TableMatrix.Column) columns.get(i++);
            column.setXOffset(isLeftToRight ? xOffset : tableWidth - xOffset - column.getWidth().pixel);
            xOffset += column.getWidth().pixel + tableData.getBorderSpacingHorizontal();
        }
    }

    public final boolean haveColumnsChanged() {
        return true;
    }

    /**
     * Always false for an auto height, and false when a next twin exists, because the height is
     * handled on the last twin only.
     */
    private boolean hasFixedHeightOverflow() {
        BoxView table = getView();
        LengthProperty height = table.getHeightComputedValue();
        return !height.isAuto() && (!table.hasNextTwin() && height.getPixel() > table.getContent().height);
    }

    /**
     * With no auto-height groups the extra height goes to all children in proportion to their
     * rows; otherwise it goes only to the auto-height groups. Layout state 1 is set before the
     * relayout from the first group.
     */
    private void distributeHeight(int borderSpacing, int tableWidth, int topPosition) {
        List autoHeightRowGroups = collectAutoHeightGroups();
        if (autoHeightRowGroups == null) {
            distributeHeightToChildren();
        } else {
            distributeHeightToGroups(autoHeightRowGroups);
        }
        BoxView table = getView();
        table.setLayoutState((short) 1);
        Rectangle tableBounds = table.getContent();
        tableBounds.height = layoutRowGroups(borderSpacing, tableWidth, topPosition, table.getTableData().getFirstRowGroup(), false);
    }

    /**
     * Every child is cast to a row group, and child 0 must exist. A zero row total becomes 1 to
     * avoid dividing by zero.
     */
    private void distributeHeightToChildren() {
        BoxView table = getView();
        int[] distributableRows = new int[table.getChildCount()];
        int rowsCount = 0;
        for (int i = 0; i < distributableRows.length; i++) {
            int rows = ((TableRowGroupBoxView) table.getChild(i)).getRowCountHeightDistribution();
            distributableRows[i] = rows;
            rowsCount += rows;
        }
        if (rowsCount == 0) {
            rowsCount = 1;
        }
        int totalAvailableHeight = getAvailableHeight();
        int remainingHeight = totalAvailableHeight % rowsCount;
        if (remainingHeight > 0) {
            totalAvailableHeight -= remainingHeight;
        }
        // Example: available 100, rows [2,1]: remainder 1, rowHeight 99/3=33, so child 0 gets
        // 1+66=67 and child 1 gets 33, summing to 100.
        int rowHeight = totalAvailableHeight / rowsCount;
        ((TableRowGroupBoxView) table.getChild(0)).setDistributableHeight(remainingHeight + (rowHeight * distributableRows[0]));
        for (int i = 1; i < distributableRows.length; i++) {
            ((TableRowGroupBoxView) table.getChild(i)).setDistributableHeight(rowHeight * distributableRows[i]);
        }
    }

    /**
     * The height is split evenly by the number of groups, not by their row counts; the remainder
     * goes to the first group. Example: 100 over 3 groups gives 34, 33, 33.
     */
    private void distributeHeightToGroups(List autoHeightRowGroups) {
        int[] distributableRows = new int[autoHeightRowGroups.size()];
        int rowsCount = 0;
        for (int i = 0; i < distributableRows.length; i++) {
            int rows = ((TableRowGroupBoxView) autoHeightRowGroups.get(i)).getRowCountHeightDistribution();
            distributableRows[i] = rows;
            rowsCount += rows;
        }
        int totalAvailableHeight = getAvailableHeight();
        int remainingHeight = totalAvailableHeight % distributableRows.length;
        if (remainingHeight > 0) {
            totalAvailableHeight -= remainingHeight;
        }
        int rowHeight = totalAvailableHeight / distributableRows.length;
        ((TableRowGroupBoxView) autoHeightRowGroups.get(0)).setDistributableHeight(remainingHeight + rowHeight);
        for (int i = 1; i < distributableRows.length; i++) {
            ((TableRowGroupBoxView) autoHeightRowGroups.get(i)).setDistributableHeight(rowHeight);
        }
    }

    /**
     * Returns null rather than an empty list when every group has a defined height, which
     * distributeHeight tests for.
     */
    private List collectAutoHeightGroups() {
        TableRowGroupBoxView tableRowGroup = getView().getTableData().getFirstRowGroup();
        List autoHeightRowGroups = null;
        while (tableRowGroup != null) {
            if (!tableRowGroup.isHeightAsDefined()) {
                if (autoHeightRowGroups == null) {
                    autoHeightRowGroups = new ArrayList();
                }
                autoHeightRowGroups.add(tableRowGroup);
            }
            tableRowGroup = tableRowGroup.getNextGroup(false);
        }
        return autoHeightRowGroups;
    }

    /**
     * Declared height minus top and bottom padding minus the current content height, so it can be
     * zero or negative when nothing is left over.
     */
    private int getAvailableHeight() {
        BoxView table = getView();
        return table.getHeightComputedValue().pixel - (table.getPaddingEdge().top.getPixel()
                + table.getPaddingEdge().bottom.getPixel()) - table.getContent().height;
    }

    /**
     * The collapsing model drops the border spacing and rewrites borders; the separated model
     * clears the stored border value, which applyCollapsingBorders otherwise reuses.
     */
    @Override
    public void updateFormatterStyle() {
        super.updateFormatterStyle();
        TableData tableData = getView().getTableData();
        tableData.updateStyle();
        if (tableData.isCollapsingBordersModel()) {
            tableData.resetBorderSpacing();
            applyCollapsingBorders(getView());
        } else {
            getView().getTableData().setBorderValue(null);
            tableData.updateBorderUncollapseStyles(getView());
        }
    }

    /**
     * On the first call a zero edge is stored so there is always an edge object to swap in as the
     * table's own border.
     */
    private void applyCollapsingBorders(BoxView table) {
        TableData tableData = table.getTableData();
        // in the collapsing border model all paddings are set to zero
        table.getPaddingEdge().setZero();
        adjustCollapsingBorderStyle(table);

        Edge originalTableBorderWidths = tableData.getBorderValue();
        if (originalTableBorderWidths == null) {
            tableData.setBorderValue(new Edge((short) 0));
        }
        // swap the stored border value with the border edge of this box
        originalTableBorderWidths = tableData.getBorderValue();
        // After the swap the table data holds the collapsed widths and the table's border edge is
        // the stored object, which is then overwritten with the halves.
        Edge collapsedBorderWidths = table.getBorderEdge();
        tableData.setBorderValue(collapsedBorderWidths);
        table.setBorderEdge(originalTableBorderWidths);

        // the table keeps half of each collapsed border width
        originalTableBorderWidths.top.setPixelValue(collapsedBorderWidths.top.pixel / 2);
        // Top and left take the rounded-down half and right and bottom take the rounded-up half; a
        // width of 5 gives 2 on top and left and 3 on right and bottom.
        originalTableBorderWidths.right.setPixelValue(collapsedBorderWidths.right.pixel - (collapsedBorderWidths.right.pixel / 2));
        originalTableBorderWidths.bottom.setPixelValue(collapsedBorderWidths.bottom.pixel - (collapsedBorderWidths.bottom.pixel / 2));
        originalTableBorderWidths.left.setPixelValue(collapsedBorderWidths.left.pixel / 2);

        // store the original border styles in the table data and reset the table's own styles
        Styles tableBorderStyles = table.getBorderStyles();
        tableData.setTopBorderStyleValue(tableBorderStyles.getTopStyle());
        tableData.setRightBorderStyleValue(tableBorderStyles.getRightStyle());
        tableData.setBottomBorderStyleValue(tableBorderStyles.getBottomStyle());
        tableData.setLeftBorderStyleValue(tableBorderStyles.getLeftStyle());
        tableBorderStyles.setTopStyle((short) 1);
        tableBorderStyles.setRightStyle((short) 1);
        tableBorderStyles.setBottomStyle((short) 1);
        tableBorderStyles.setLeftStyle((short) 1);
    }

    /**
     * Maps two style codes to two others and returns every other code unchanged.
     */
    private static final short collapseBorderStyle(short borderStyle) {
        if (borderStyle == 176) {
            return 175;
        } else if (borderStyle == 177) {
            return 174;
        } else {
            return borderStyle;
        }
    }

    /**
     * Public and static so the same style mapping can be applied to any box passed in, not only
     * the table.
     */
    public static final void adjustCollapsingBorderStyle(BoxView cell) {
        Styles borderStyles = cell.getBorderStyles();
        borderStyles.setTopStyle(collapseBorderStyle(borderStyles.getTopStyle()));
        borderStyles.setRightStyle(collapseBorderStyle(borderStyles.getRightStyle()));
        borderStyles.setBottomStyle(collapseBorderStyle(borderStyles.getBottomStyle()));
        borderStyles.setLeftStyle(collapseBorderStyle(borderStyles.getLeftStyle()));
    }

    @Override
    public final boolean isTableFormatter() {
        return true;
    }

    /**
     * Follows previous-twin links to the first table in the chain; with no previous twin it
     * returns this.
     */
    public final TableFormatter getMainTableFormatter() {
        TableFormatter tableFormatter = this;
        while (true) {
            TableFormatter nextFormatter = tableFormatter.getPreviousTableFormatter();
            if (nextFormatter == null) {
                return tableFormatter;
            }
            tableFormatter = nextFormatter;
        }
    }

    /**
     * The cast assumes a twin table's formatter is a TableFormatter.
     */
    public final TableFormatter getNextTableFormatter() {
        BoxViewNode nextTwin = getView().getNextTwin();
        return nextTwin != null ? (TableFormatter) nextTwin.getFormatter() : null;
    }

    public final TableFormatter getPreviousTableFormatter() {
        BoxViewNode previousTwin = getView().getPreviousTwin();
        return previousTwin != null ? (TableFormatter) previousTwin.getFormatter() : null;
    }

    /**
     * Follows next-twin links to the last table in the chain; with no next twin it returns this.
     */
    final TableFormatter getLastTableFormatter() {
        TableFormatter tableFormatter = this;
        while (true) {
            TableFormatter nextTableFormatter = tableFormatter.getNextTableFormatter();
            if (nextTableFormatter == null) {
                return tableFormatter;
            }
            tableFormatter = nextTableFormatter;
        }
    }


    /**
     * The new formatter is attached to the given box and is read back from it, so the box owns the
     * returned instance.
     */
    @Override
    public Formatter cloneFormatter(BoxView box) {
        box.setFormatter(new TableFormatter(box));
        return box.getFormatter();
    }

    /**
     * Sums heights along the same-group chain; a null start yields 0.
     */
    public int computeGroupHeight(TableRowGroupBoxView firstGroup) {
        int height = 0;
        while (firstGroup != null) {
            height += firstGroup.getHeight();
            firstGroup = firstGroup.getNextSameGroup();
        }
        return height;
    }

    /**
     * Keeps asking the toolkit for a merge until a merge yields a group, the table has no next
     * twin, or the toolkit returns null; it returns null in the last two cases.
     */
    private TableRowGroupBoxView mergeGroupTwins(int rowGroupsLayoutY, int rowGroupsHeight, int selectYSplitPoint) {
        TableRowGroupBoxView nextTwin = null;
        BoxView tableBox = getView();
        PaginationToolkit paginationToolkit = tableBox.getViewRoot().getPaginationToolkit();
        while (canContinueMerging(tableBox, nextTwin)) {
            MergeAnalysisResult result = paginationToolkit.isMergeAllowed(tableBox, rowGroupsLayoutY, rowGroupsHeight, selectYSplitPoint);
            if (result == null) {
                break;
            }
            nextTwin = (TableRowGroupBoxView) performMasterMerge(tableBox.getViewRoot(), result);
        }
        return nextTwin;
    }

    private boolean canContinueMerging(BoxViewNode tableBox, BoxViewNode nextTwin) {
        return nextTwin == null && tableBox.hasNextTwin();
    }

    /**
     * The result is marked as not a merge-after before the master merge runs, and the operation's
     * result is returned as a row group by the caller.
     */
    private BoxViewNode performMasterMerge(ViewRoot viewRoot, MergeAnalysisResult result) {
        result.setMergeAfter(false);
        MasterMergeOperation mergeOperation = new MasterMergeOperation(viewRoot);
        mergeOperation.setAnalysisResult(result);
        mergeOperation.perform();
        return mergeOperation.getResult();
    }

    /**
     * Package-level read of the flag set by the most recent layoutRowGroups pass.
     */
    boolean getAllowTwinMerge() {
        return allowTwinMerge;
    }
}
