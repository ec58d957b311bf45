package com.dallator.xml.core.view.css;

import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.RangeList;
import com.dallator.xml.core.view.css.border.Styles;
import com.dallator.xml.core.view.css.boxData.TableData;
import com.dallator.xml.core.view.css.pagination.MasterMergeOperation;
import com.dallator.xml.core.view.css.pagination.MergeAnalysisResult;
import com.dallator.xml.core.view.css.pagination.PaginationToolkit;
import com.dallator.xml.core.view.css.table.TableMatrix;
import com.dallator.xml.core.view.css.table.TableSuperFormatter;

import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

/**
 * This is the formatter class for table objects.
 */
public class TableFormatter extends Formatter {

    // ******************************************************************************** //
    //  plug-able superformatter

    private TableSuperFormatter superFormatter;

    // ******************************************************************************** //
    //  instance fields

    /** Available height plus vertical border spacing at the last layout run. */
    private int contentEndY = Integer.MAX_VALUE;

    /** Available height at the last layout run. */
    private int lastAvailableHeight;

    private boolean paginating = false;

    // ******************************************************************************** //
    //  construction

    /**
     * Constructs a new instance for the specified view.
     * @param view The view this formatter handles.
     */
    public TableFormatter(BoxView view) {
        super(view);
        superFormatter = new TableSuperFormatter(this);
    }

    // ******************************************************************************** //
    //  Formatter implementation

    /**
     * {@inheritDoc}
     */
    public void layout(int availableWidth, int availableHeight) {
        setLayoutComplete(true);

        // preliminary handling for pagination
        BoxView table = getView();
        PaginationToolkit toolkit = table.getViewRoot().getPaginationToolkit();
        toolkit.handleTwinMerging(this);

        TableRowGroupBoxView firstGroup = getFirstRowGroup();

        // compute column widths
        int w;
        // do the column width computation when we handle the table.
        TableMatrix matrix = superFormatter.getMatrix();
        matrix.computeCellMatrix();

        if (superFormatter.getMainFormatter() == this) {
            w = superFormatter.computeColumnWidths(availableWidth);
        } else {
            // we are not the main formatter
            w = superFormatter.getMainFormatter().getContentBounds().width;
        }
        int vSpacing = superFormatter.getBorderSpacingVertical();
        Rectangle bounds = getContentBounds();
        // Passes availableHeight plus vSpacing because y already starts at vSpacing, so the limit
        // stays measured from the table's top content edge. The first pass is the only one with
        // paginating set to true.
        bounds.height = layoutRowGroups(vSpacing, w, availableHeight + vSpacing, firstGroup, true);
        bounds.width = w;
        table.usedWidth.setPixelValue(w);

        // When a body group asks to be relaid out, layoutRowGroups clears layoutComplete and
        // returns early. The split check and height distribution are then skipped, and contentEndY
        // and lastAvailableHeight keep their values from the previous run.
        if (!isLayoutComplete()) {
            return;
        }

        // Runs only after a complete first pass, because the split check needs the group heights
        // that pass produced.
        TableRowGroupBoxView splitGroup = toolkit.checkForLineSplitting(getView(), availableHeight);
        if (splitGroup != null) {
            // A first row holding cells from another row changes the cell matrix, so column widths
            // are computed again. That call passes the current table width w rather than the
            // original availableWidth.
            if (splitGroup.getFirstRow().hasCellsOfOtherRow()) {
                // re-compute the column widths
                superFormatter.computeColumnWidths(w);
            }
            // re-layout starting from the group returned by the line splitting check
            bounds.height = layoutRowGroups(vSpacing, bounds.width, availableHeight + vSpacing, splitGroup,
                    false);
        }

        // Height is only added to the last twin of a table with a non-auto height, because
        // hasExcessHeight excludes any view with a next twin. The table must also have row groups
        // to receive it.
        if (hasExcessHeight() && getView().hasChildren()) {
            distributeHeight(vSpacing, bounds.width, availableHeight);
        }

        lastAvailableHeight = availableHeight;
        // Matches the limit given to layoutRowGroups in the first pass, plus vertical spacing.
        // Before any complete layout it stays at Integer.MAX_VALUE.
        contentEndY = availableHeight + vSpacing;
    }

    /**
     * Performs layout of the table row groups. Groups before
     * <code>firstGroup</code> are only laid out again if their layout state
     * requires it. <code>paginating</code> indicates whether or not pagination
     * is to be done. It is set to <code>false</code> for relayout passes.
     *
     * @param vSpacing the vertical border spacing, also the start y of the first group
     * @param availableWidth the width of the table
     * @param availableHeight the height available for the table
     * @param firstGroup the first group where layout should start
     * @param paginating whether or not pagination is to be done.
     * @return the y position after the last laid out group
     */
    private int layoutRowGroups(int vSpacing, int availableWidth, int availableHeight,
            TableRowGroupBoxView firstGroup, boolean paginating) {
        // The flag is kept so isPaginating can report which kind of pass is running while groups
        // lay themselves out.
        this.paginating = paginating;
        computeColumnOffsets(availableWidth);

        int footerOffset = 0;
        BoxView table = getView();
        // Footers are laid out first only on paged media or inside an undividable container. Their
        // height is then reserved below every body group, so body rows leave room for a repeated
        // footer.
        if (table.getViewRoot().pagedMedia
                || table.getUndividableContainer((short) 0) != null) {
            footerOffset = layoutFooterGroups(availableWidth);
        }

        int y = vSpacing;
        boolean searching = false;
        TableRowGroupBoxView group = getFirstRowGroup();
        // The flag is cleared and then rebuilt from the groups visited in this pass, so a split
        // from an earlier pass does not stay set.
        table.setHasBeenSplitted(false);
        short result = 0;
        setLayoutResult((short) 0);
        while (true) {
            // Reaching the end of the groups covers three cases. A nonzero body result is reported
            // as 2. A result already set by the switch is kept. Otherwise, when paginating, a
            // following twin may be merged in and the loop goes on with its group.
            if (group == null) {
                if (result != 0) {
                    setLayoutResult((short) 2);
                    return y;
                } else if (getLayoutResult() != 0) {
                    return y;
                }
                if (this.paginating) {
                    // try to merge a following twin into this table
                    group = findMergedGroup(availableHeight, y, Integer.MAX_VALUE);
                }
                if (group == null) {
                    setLayoutResult((short) 0);
                    return y;
                }
            }
            assert group.getTableFormatter() == this;
            // From firstGroup on, every group is laid out. Earlier groups are laid out again only
            // when their layout state is 1 or higher.
            if (group == firstGroup) {
                searching = true;
            }
            if (searching || (group.getLayoutState() >= 1)) {
                // the footer group is laid out immediately below the last row
                if (group.isTableFooterGroup()) {
                    footerOffset = 0;
                }
                group.layoutAt(
                        0, y, availableWidth, availableHeight + y + footerOffset);
                if (group.isTableBodyGroup()) {
                    result = group.getFormatter().getLayoutResult();
                    switch (result) {
                        case 1:
                            // Result 1 stops this pass only when the body group is still a child
                            // of this table and its formatter reports incomplete layout. Otherwise
                            // it is treated like 2 or 3.
                            if (!group.getFormatter().isLayoutComplete()
                                    && group.getParent() == table) {
                                setLayoutComplete(false);
                                setLayoutResult((short) 1);
                                break;
                            }
                            // fall through
                        case 2:
                        case 3:
                            setLayoutResult((short) 2);
                            break;
                        default:
                            setLayoutResult((short) 0);
                            break;
                    }
                    // The group's height is not added here: the returned y ends at the top of the
                    // group that must be laid out again.
                    if (getLayoutResult() == 1) {
                        return y;
                    }
                }
            }
            // A group moved into another table, for example a twin by a split, ends this table's
            // content at the current y. Result 2 is reported.
            if (group.getParent() != table) {
                // group has been moved out of this table
                setLayoutResult((short) 2);
                return y;
            }
            if (group.hasBeenSplitted()) {
                table.setHasBeenSplitted(true);
            }
            // getNextGroup(false) does not skip formatters, so the walk can go past this table's
            // own children. The parent check above is what stops it.
            y += group.getHeight();
            group = group.getNextGroup(false);
        }
    }

    /**
     * Lays out footer groups at the end of the (current) table.
     *
     * @param availableWidth the width of the table.
     * @return the height of the footer groups.
     */
    private int layoutFooterGroups(int availableWidth) {
        int footerHeight = 0;
        TableRowGroupBoxView first = getFirstFooterGroup();
        if (first != null) {
            TableRowGroupBoxView group = first;
            while (group != null) {
                // Only footers whose layout state is 1 or higher are laid out again, with their
                // stored layoutHeight. Their state is left at 1 afterwards.
                if (group.getLayoutState() >= 1) {
                    group.relayout(availableWidth, group.layoutHeight);
                    group.setLayoutState((short) 1);
                }
                group = group.getNextSameGroup();
            }
            // The sum covers the first footer and every later group reached through
            // getNextSameGroup, including footers that were not laid out again.
            footerHeight = computeGroupHeight(first);
        }
        return footerHeight;
    }

    /**
     * Stores the offset for each column, based on the current column widths
     * and the border spacing.
     */
    final void computeColumnOffsets(int availableWidth) {
        BoxView table = getView();
        boolean ltr = table.isLeftToRightDirection();
        int xOffset = superFormatter.getBorderSpacingHorizontal();
        // Offsets build up in logical column order. With horizontal spacing s, column i starts at
        // s plus the widths of all earlier columns plus i times s.
        for (int col = 0, len = getMatrix().getColumns().size(); col < len; col++) {
            TableMatrix.Column column = (TableMatrix.Column) getMatrix().getColumns().get(col);
            if (ltr) {
                column.setXOffset(xOffset);
            } else {
                // For right-to-left tables, the offset is mirrored inside availableWidth. For
                // example, with width 200, spacing 2 and a first column 50 wide, that column
                // starts at 200 - 2 - 50 = 148.
                column.setXOffset(availableWidth - xOffset
                        - column.getWidth().pixel);
            }
            xOffset += column.getWidth().pixel + superFormatter.getBorderSpacingHorizontal();
        }
    }

    /**
     * {@inheritDoc}
     */
    final boolean isSplittable() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    final int computeWidth(int availableWidth) {
        return superFormatter.computeColumnWidths(availableWidth);
    }

    /**
     * Returns whether the height of the table, as specified, is larger
     * than the table height needed.
     *
     * @return <code>true</code>, if the height of the table is to be increased.
     */
    private boolean hasExcessHeight() {
        LengthProperty height = getView().getHeightComputedValue();
        // An auto height never adds height. Non-last twins are excluded, so only the final
        // fragment grows.
        return !height.isAuto() && !getView().hasNextTwin()
                && (height.getPixel() > getContentBounds().height);
    }

    /**
     * <p>Distributes excess height to row groups with undefined height.</p>
     *
     * <p>From CSS 2: Except for 'auto', the specified height is a minimum value; user agents must
     * make sure that the height of the row groups is at least the specified value. If the height
     * of a row group is larger [that] the sum of the cell heights it contains, the extra height is
     * distributed [...] to all the rows in the row group whose heights are not specified.</p>
     *
     * <p>From CSS2.1: 'height' on 'tr' is not used to set the height of a row but a minimum
     * height for the row. However, when a cell spans two or more rows, the sum of the minimum row
     * heights it crosses might not be enough for the content of the cell. In this case, the
     * user agent should increase the heights of the spanned rows to distribute the extra height
     * evenly, in order to accomodate the cell's contents.</p>
     */
    private void distributeHeight(int vSpacing, int availableWidth, int availableHeight) {
        List groups = getGroupsWithUndefinedHeight();
        // When no group has an undefined height, the getter returns null. The height is then
        // spread over all groups by row count instead.
        if (groups == null) {
            distributeHeightByRowCount();
        } else {
            distributeHeightToGroups(groups);
        }
        // The table is marked as needing layout, so the following pass lays out every group again
        // with its new distributable height.
        getView().setLayoutState((short) 1);
        Rectangle bounds = getContentBounds();
        // The pass starts at the first row group. Note that availableHeight here is not increased
        // by vSpacing, unlike in layout.
        int h = layoutRowGroups(vSpacing, availableWidth, availableHeight, getFirstRowGroup(),
                false);
        bounds.height = h;
    }

    /**
     * Distributes the height to the row groups according to the number
     * of rows in each row group.
     */
    private void distributeHeightByRowCount() {
        BoxView table = getView();
        // Every child of the table is cast to a row group, so this relies on the table having only
        // row group children.
        int[] rowCounts = new int[table.getChildCount()];
        int sum = 0;
        for (int i = 0; i < rowCounts.length; i++) {
            TableRowGroupBoxView group = (TableRowGroupBoxView) table.getChild(i);
            int rows = group.getRowCountHeightDistribution();
            rowCounts[i] = rows;
            sum += rows;
        }

        // When no rows are counted, every unit below becomes zero and the whole remaining height
        // goes to the first child as the remainder.
        if (sum == 0) {
            // set the sum to 1 to avoid divide by zero
            sum = 1;
        }
        // The remainder goes to the first group. For example, 103 pixels over 2 and 3 rows gives
        // sum 5, extra 3 and unit 20, so the groups get 43 and 60.
        int height = getRemainingHeight();
        int extra = height % sum;
        if (extra > 0) {
            height = height - extra;
        }
        int unit = height / sum;

        ((TableRowGroupBoxView) table.getChild(0)).setDistributableHeight(extra + unit
                * rowCounts[0]);
        for (int i = 1; i < rowCounts.length; i++) {
            ((TableRowGroupBoxView) table.getChild(i)).setDistributableHeight(unit * rowCounts[i]);
        }
    }

    /**
     * Distributes the height to groups with undefined height, the height
     * of all other groups, and their distributable height, is not changed.
     * The height is divided evenly among the given groups; the first group
     * also receives the remainder. The actual distribution to rows in a group
     * will be done later, once layout of the table has been redone for the groups.
     */
    private void distributeHeightToGroups(List groups) {
        // The row counts are summed here, but the split below uses only the number of groups, not
        // their rows.
        int sum = 0, nrow;
        int[] rows = new int[groups.size()];
        for (int i = 0; i < rows.length; i++) {
            TableRowGroupBoxView group = (TableRowGroupBoxView) groups.get(i);
            nrow = group.getRowCountHeightDistribution();
            rows[i] = nrow;
            sum += nrow;
        }
        // For example, 100 pixels over 3 groups gives extra 1 and unit 33, so the groups get 34,
        // 33 and 33.
        int height = getRemainingHeight();
        int extra = height % rows.length;
        if (extra > 0) {
            height = height - extra;
        }
        int unit = height / rows.length;

        ((TableRowGroupBoxView) groups.get(0)).setDistributableHeight(extra + unit);
        for (int i = 1; i < rows.length; i++) {
            ((TableRowGroupBoxView) groups.get(i)).setDistributableHeight(unit);
        }
    }

    /**
     * Returns all row groups with undefined height, or <code>null</code> if there are none.
     */
    private List getGroupsWithUndefinedHeight() {
        List collectedGroups = null;
        TableRowGroupBoxView group = getFirstRowGroup();
        while (group != null) {
            if (!group.isHeightAsDefined()) {
                if (collectedGroups == null) {
                    collectedGroups = new ArrayList();
                }
                collectedGroups.add(group);
            }
            group = group.getNextGroup(false);
        }
        return collectedGroups;
    }

    /**
     * Returns the remaining height for distribution.
     */
    private int getRemainingHeight() {
        BoxView table = getView();
        // The result is the computed height minus vertical padding minus the content height
        // already laid out. hasExcessHeight compares against content height alone, so this value
        // can be zero or negative if there is padding.
        return table.getHeightComputedValue().pixel - (table.getPaddingEdge().top.getPixel()
                + table.getPaddingEdge().bottom.getPixel()) - getContentBounds().height;
    }

    /**
     * {@inheritDoc}
     */
    void updateListItemMarker() {
        BoxView box = getView();
        // The super call runs first, so the border and padding values it sets up are the ones
        // adjusted below.
        super.updateListItemMarker();

        superFormatter.updateStyle();
        if (superFormatter.isCollapsingBordersModel()) {
            // In the collapsing model, border spacing is reset and cell borders take its place.
            superFormatter.resetBorderSpacing();
            applyCollapsedBorders(box);
        } else {
            // Clearing the stored border value means the next switch to collapsing borders
            // allocates a fresh Edge.
            getView().getTableData().setBorderValue(null);
            superFormatter.updateBorderUncollapseStyles(box);
        }
    }

    /**
     * Adjusts border widths according to the collapsing borders model and modifies <code>borderEdge</code>,
     * for layouting, the original border edge is stored in <code>borderValue</code>.
     *
     * @param view the table view for which the collapsed borders should be applied.
     */
    private void applyCollapsedBorders(BoxView view) {
        TableData td = view.getTableData();
        // the table has no padding in the collapsing border model
        view.paddingEdge.setZero();
        // Styles 173 and 174 are mapped first, so the stored original styles below already hold
        // the normalized values.
        normalizeBorderStyles(view);
        // Compute the border edge: each side gets half of the given border width,
        // right and bottom also get the odd pixel.
        if (td.getBorderValue() == null) {
            td.setBorderValue(new Edge((short) 0));
        }
        // exchange borderEdge and borderValue pointers AND VALUES
        Edge tmp = td.getBorderValue();
        td.setBorderValue(view.borderEdge);
        view.borderEdge = tmp;

        // Top and left get the lower half and right and bottom get the rounded-up half. For
        // example, a width of 5 gives top 2 and bottom 3.
        view.borderEdge.top.setPixelValue(td.getBorderValue().top.pixel / 2);
        view.borderEdge.right.setPixelValue(td.getBorderValue().right.pixel
                - td.getBorderValue().right.pixel / 2);
        view.borderEdge.bottom.setPixelValue(td.getBorderValue().bottom.pixel
                - td.getBorderValue().bottom.pixel / 2);
        view.borderEdge.left.setPixelValue(td.getBorderValue().left.pixel / 2);

        // Store the original border styles and use style 1 on all sides
        Styles bdr = view.getBorderStyles();
        td.setTopBorderStyleValue(bdr.getTopStyle());
        td.setRightBorderStyleValue(bdr.getRightStyle());
        td.setBottomBorderStyleValue(bdr.getBottomStyle());
        td.setLeftBorderStyleValue(bdr.getLeftStyle());

        // The original styles are kept in TableData, and style 1 is set on all four sides of the
        // box itself.
        bdr.setTopStyle((short) 1);
        bdr.setRightStyle((short) 1);
        bdr.setBottomStyle((short) 1);
        bdr.setLeftStyle((short) 1);
    }

    /**
     * Returns whether cell spacing is modelled as collapsing borders.
     */
    public boolean isCollapsingBordersModel() {
        return superFormatter.isCollapsingBordersModel();
    }

    /**
     * Replaces the border style 173 with 172 and 174 with 171, but leaves
     * other border styles unchanged.
     */
    private static final short normalizeBorderStyle(final short style) {
        // Only 173 and 174 are changed; every other value is returned as it is.
        if (style == 173) {
            return 172;
        } else if (style == 174) {
            return 171;
        }
        return style;
    }

    /**
     * Applies {@link #normalizeBorderStyle(short)} to all four border styles
     * of the specified box.
     *
     * @param inheritance the box to check
     */
    static final void normalizeBorderStyles(BoxView inheritance) {
        Styles bdr = inheritance.getBorderStyles();
        bdr.setTopStyle(normalizeBorderStyle(bdr.getTopStyle()));
        bdr.setRightStyle(normalizeBorderStyle(bdr.getRightStyle()));
        bdr.setBottomStyle(normalizeBorderStyle(bdr.getBottomStyle()));
        bdr.setLeftStyle(normalizeBorderStyle(bdr.getLeftStyle()));
    }

    /**
     * Returns the table matrix.
     */
    public TableMatrix getMatrix() {
        return superFormatter.getMatrix();
    }

    /**
     * Returns the horizontal border spacing.
     */
    int getHorizontalBorderSpacing() {
        return superFormatter.getBorderSpacingHorizontal();
    }

    /**
     * Returns the vertical border spacing.
     */
    int getVerticalBorderSpacing() {
        return superFormatter.getBorderSpacingVertical();
    }

    /**
     * Returns the border value stored in the table data.
     */
    Edge getBorderValue2() {
        return getView().getTableData().getBorderValue();
    }

    /**
     * Returns the top border style.
     */
    short getTopBorderStyle() {
        return getView().getTableData().getTopBorderStyleValue();
    }

    /**
     * Returns left border style.
     */
    short getLeftBorderStyle() {
        return getView().getTableData().getLeftBorderStyleValue();
    }

    /**
     * Returns right border style.
     */
    short getRightBorderStyle() {
        return getView().getTableData().getRightBorderStyleValue();
    }

    /**
     * Returns bottom border style.
     */
    short getBottomBorderStyle() {
        return getView().getTableData().getBottomBorderStyleValue();
    }

    // ******************************************************************************** //
    //  spi specific methods

    /**
     * Returns the plugable table superformatter 'delegate'
     */
    public TableSuperFormatter getSuperFormatter() {
        return superFormatter;
    }

    /**
     * Sets the plugable table superformatter 'delegate'
     */
    public void setSuperFormatter(TableSuperFormatter superFormatter) {
        this.superFormatter = superFormatter;
    }

    /**
     * Finds the column containing the specified horizontal position for
     * the specified view of this formatter. The horizontal position is
     * specified in terms of coordinates relative to the associated
     * document view.
     *
     * @param x               the <code>x</code> position (absolute, document view)
     * @param rightFallBackYN whether to fall back to the right-most
     *                        column if <code>x</code> is outside the table bounds.
     * @return the column containing <code>x</code>, within the specified
     *         view, or <code>null</code>, if no such column can be found.
     */
    final TableMatrix.Column findColumn(int x, boolean rightFallBackYN) {
        TableMatrix.Column result = null;

        int colCount = getMatrix().getColumnCount();
        TableMatrix.Column col = null;
        int xOffset, xEnd;
        BoxView view = getView();
        // The left edge starts half a spacing before the content, so each column's hit range
        // covers its own width plus one full spacing. The gaps are shared between neighbouring
        // columns.
        int leftEdge = view.boxRectangle.x + view.getBoxData().getContentOffset().x
                - (superFormatter.getBorderSpacingHorizontal() / 2);

        for (int index = 0; index < colCount; index++) {
            col = getMatrix().getColumn(index);
            xOffset = col.getXOffset();
            xEnd = leftEdge + xOffset + col.getWidth().pixel
                    + superFormatter.getBorderSpacingHorizontal();
            // With the fallback on, the lower bound is not checked, so an x to the left of the
            // table matches the first column. An x past every column matches the last one. With no
            // columns, null is returned.
            if ((rightFallBackYN || (x > leftEdge + xOffset))
                    && (x <= xEnd)) {
                result = col;
                break;
            }
        }

        if ((result == null) && rightFallBackYN) {
            result = col;
        }

        return result;
    }

    /**
     * Finds the column containing the specified horizontal position for
     * the specified view of this formatter. The horizontal position is
     * specified in terms of coordinates relative to the associated
     * document view.
     *
     * @param x the <code>x</code> position (absolute, document view)
     * @return the column containing <code>x</code>, within the specified
     *         view, or <code>null</code>, if no such column can be found.
     */
    public final TableMatrix.Column getColumnForPosition(int x) {
        return findColumn(x, false /* do not fall back to right-most column */);
    }

    /**
     * Returns all cells for the specified column number for this formatter.
     *
     * @param columnNumber the column number.
     * @return a list of those cells belonging to the specified column for
     *         this formatter, or <code>null</code>, if no such column exists.
     */
    public final List getColumnCellsList(int columnNumber) {
        TableMatrix.Column col = getMatrix().getColumn(columnNumber);
        return (col != null) ? col.getColumnCells() : null;
    }

    /**
     * Returns the horizontal coordinate of the left boundary of the column
     * with the specified index. If the index is beyond the last column,
     * the right boundary of the last column is returned.
     *
     * @param position the column index.
     * @return the left boundary of the column, the right boundary of the last column,
     *         or 0 if there are no columns.
     */
    public int getColumnBoundary(int position) {
        int columnCount = getMatrix().getColumnCount();
        TableMatrix.Column column;
        int offset;
        BoxView table = getView();
        if (columnCount == 0) {
            offset = 0;
        } else if (position >= columnCount) {
            column = getMatrix().getColumn(columnCount - 1);
            // For a position past the end, this returns the right edge of the last column plus
            // half the spacing, rounded up, less one pixel so it stays inside the column.
            offset = table.getBorderEdge().right.getPixel() +
                    column.getXOffset() + column.getWidth().getPixel() - 1
                    + table.getPaddingEdge().right.getPixel()
                    + (int) Math.ceil(
                    superFormatter.getBorderSpacingHorizontal() / (2.0f));
        } else {
            // Negative positions are clamped to column 0.
            column = getMatrix().getColumn(Math.max(0, position));
            offset = table.getBorderEdge().left.getPixel() +
                    column.getXOffset() + table.getPaddingEdge().left.getPixel()
                    - (int) Math.ceil(
                    superFormatter.getBorderSpacingHorizontal() / (2.0f));
        }

        return offset;
    }

    /**
     * {@inheritDoc}
     */
    public final int getRowCount() {
        return getMatrix().getRowCount();
    }

    /**
     * Returns the number of rows for this formatter.
     * (Same function as in {@link #getRowCount()} for non splitted tables.)
     *
     * @return the number of rows defined for this formatter.
     */
    public int getLocalRowCount() {
        // Throws if this formatter has no normal group, because getFirstNormalGroup then returns
        // null.
        return getLastRowIndex() + 1 - getFirstRowIndex();
    }

    /**
     * {@inheritDoc}
     */
    public final int getFirstRowIndex() {
        return getFirstNormalGroup().getFirstRow().getRowNumber();
    }

    /**
     * {@inheritDoc}
     */
    public final int getLastRowIndex() {
        return getLastNormalGroup().getLastRow().getRowNumber();
    }

    /**
     * Returns the row with the specified number for this formatter.
     *
     * @param rowNumber the row number.
     * @return the row with the specified number for this formatter, or
     *         <code>null</code>, if such a row does not exist.
     */
    public final TableRowBoxView getRow(int rowNumber) {
        return getMatrix().getRow(rowNumber);
    }

    /**
     * Returns all cells for the specified row number for this formatter.
     *
     * @param rowNumber the row number.
     * @return a list of those cells belonging to the specified row for
     *         this formatter, or <code>null</code>, if no such row exists.
     */
    public final List getRowCellsList(int rowNumber) {
        TableRowBoxView row = getRow(rowNumber);
        return (row != null) ? row.getRowCells() : null;
    }

    /**
     * Returns the row for the specified vertical (absolute) position for this
     * formatter.
     *
     * @param y the absolute vertical position
     * @return the row containing vertical position <code>y</code>, or
     *         <code>null</code>, if no row contains <code>y</code>.
     */
    public final TableRowBoxView getRowForPosition(int y) {
        Rectangle bnds;
        TableRowBoxView row = getFirstRow(false);

        while (row != null) {
            bnds = row.absoluteBounds;
            // Both ends are inclusive, so a y on a shared edge goes to the earlier row.
            if ((bnds.y <= y) && ((bnds.y + bnds.height) >= y)) {
                return row;
            }
            row = row.getNextRow(false);
        }

        return null;
    }

    /**
     * Returns the vertical coordinate of the upper boundary of the row
     * with the specified index. If the index is beyond the last row,
     * the lower boundary of the last row is returned.
     *
     * @param position the row index.
     * @return the upper boundary of the row, the lower boundary of the last row,
     *         or 0 if there are no rows.
     */
    public int getRowBoundary(int position) {
        int rowCount = getRowCount();
        TableRowBoxView row;
        int offset;
        BoxView table = getView();

        if (rowCount == 0) {
            offset = 0;
        } else if (position >= getRowCount()) {
            row = getRow(rowCount - 1);
            // Row positions are relative to their group, so the group's y is added. Past the last
            // row, this gives the bottom edge less one pixel plus half the spacing.
            offset = table.getBorderEdge().bottom.getPixel() +
                    ((BoxView) row.getParent()).contentOrigin.y + row.contentOrigin.y +
                    row.getHeight() - 1
                    + table.getPaddingEdge().bottom.getPixel()
                    + (int) Math.ceil(
                    superFormatter.getBorderSpacingVertical() / (2.0f));
        } else {
            row = getRow(Math.max(0, position));
            offset = table.getBorderEdge().top.getPixel() +
                    ((BoxView) row.getParent()).contentOrigin.y + row.contentOrigin.y
                    + table.getPaddingEdge().top.getPixel()
                    - (int) Math.ceil(
                    superFormatter.getBorderSpacingVertical() / (2.0f));
        }

        return offset;
    }

    /**
     * Returns the first row for this formatter.
     *
     * @return the first rows defined for this formatter, or <code>null</code>,
     *         if there is no row in this formatter.
     */
    public final TableRowBoxView getFirstRow() {
        return getFirstRow(true);
    }

    /**
     * Returns the first row for this formatter, skipping row groups without
     * children. The parameter <code>skipFormattersYN</code> is passed on when
     * moving to the next group.
     *
     * @param skipFormattersYN passed to {@link TableRowGroupBoxView#getNextGroup(boolean)}.
     * @return the first rows defined for this formatter, or <code>null</code>,
     *         if there is no row in this formatter.
     */
    public final TableRowBoxView getFirstRow(boolean skipFormattersYN) {
        TableRowBoxView ret = null;

        BoxView group = getFirstRowGroup();
        // Empty groups are skipped. With skipFormattersYN set to false the walk can continue into
        // groups of other formatters.
        while ((group != null) && (group.getFirstChild() == null)) {
            group = ((TableRowGroupBoxView) group).getNextGroup(skipFormattersYN);
        }

        if (group != null) {
            ret = (TableRowBoxView) group.getFirstChild();
        }

        return ret;
    }

    /**
     * Returns the last row of the table matrix.
     *
     * @return the last row of the table matrix, or <code>null</code>,
     *         if there is none.
     */
    final TableRowBoxView getLastRow2() {
        return getMatrix().getLastRow();
    }

    /**
     * {@inheritDoc}
     */
    public final boolean hasContentRows() {
        return getFirstNormalGroup() != null;
    }

    /**
     * Returns the first row group for this formatter.
     * The search order for the first row group is
     * <ol>
     * <li><code>getFirstHeaderGroup()</code>,
     * <li><code>getFirstNormalGroup()</code>,
     * <li><code>getFirstFooterGroup()</code>, followed by
     * <li>the first row group of the next twin formatter.
     * </ol>
     *
     * @return the first row group defined for this formatter, or
     *         <code>null</code>, if no row group is defined.
     */
    public final TableRowGroupBoxView getFirstRowGroup() {
        TableRowGroupBoxView firstGroup = getFirstHeaderGroup();

        if (firstGroup == null) {
            firstGroup = getFirstNormalGroup();
        }
        if (firstGroup == null) {
            firstGroup = getFirstFooterGroup();
        }
        if (firstGroup == null) {
            // Only used when this formatter has no groups of its own, so an empty fragment reports
            // the twin's first group.
            TableFormatter twinFormatter = getNextTwinFormatter();
            if (twinFormatter != null) {
                firstGroup = twinFormatter.getFirstRowGroup();
            }
        }

        return firstGroup;
    }

    /**
     * Returns the last row group for this formatter.
     * The search order for the last row group is
     * <ol>
     * <li><code>getFirstFooterGroup()</code>,
     * <li><code>getFirstNormalGroup()</code>, followed by
     * <li><code>getFirstHeaderGroup()</code>.
     * </ol>
     * Note that this does not handle twin tables!
     *
     * @return the last row group defined for this formatter, or
     *         <code>null</code>, if no row group is defined.
     */
    final TableRowGroupBoxView getLastGroup() {
        // The search starts at the first group of the last kind present and follows only groups of
        // that same kind.
        TableRowGroupBoxView group = getFirstFooterGroup();
        TableRowGroupBoxView lastGroup = null;

        if (group == null) {
            group = getFirstNormalGroup();
        }
        if (group == null) {
            group = getFirstHeaderGroup();
        }

        while (group != null) {
            lastGroup = group;
            group = group.getNextSameGroup();
        }

        return lastGroup;
    }

    /**
     * Returns the first row group of the specified type for this formatter,
     * taking the order of appearance into account.
     *
     * @param type the type of the row group.
     */
    private final TableRowGroupBoxView getGroupByType(short type) {
        BoxView table = getView();
        return (table.firstChild != null)
                ? (TableRowGroupBoxView) ((BoxView) table.firstChild).findNextOfType(type)
                : null;
    }

    /**
     * Returns the last row group of the specified type for this formatter,
     * taking the order of appearance into account.
     *
     * @param type the type of the row group.
     */
    private final TableRowGroupBoxView getLastGroupByType(short type) {
        BoxView table = getView();
        return (table.getLastChild() != null)
                ? (TableRowGroupBoxView) ((BoxView) table.getLastChild()).findPreviousOfType(type)
                : null;
    }

    /**
     * Returns the first header group for this formatter.
     *
     * @return the first header group for this formatter, or
     *         <code>null</code>, if no header group is defined.
     */
    public final TableRowGroupBoxView getFirstHeaderGroup() {
        return getGroupByType((short) 210);
    }

    /**
     * Returns the first normal row group for this formatter.
     *
     * @return the first normal row group for this formatter, or
     *         <code>null</code>, if no normal group is defined.
     */
    public final TableRowGroupBoxView getFirstNormalGroup() {
        BoxView table = getView();
        return (table.firstChild != null)
                ? ((TableRowGroupBoxView) table.getFirstChild()).findNextNormalGroup()
                : null;
    }

    /**
     * Returns the last normal row group for this formatter.
     *
     * @return the last normal row group for this formatter, or
     *         <code>null</code>, if no normal group is defined.
     */
    public final TableRowGroupBoxView getLastNormalGroup() {
        BoxView table = getView();
        return (table.getLastChild() != null)
                ? ((TableRowGroupBoxView) table.getLastChild()).findPreviousNormalGroup()
                : null;
    }

    /**
     * Returns the first footer group for this formatter.
     *
     * @return the first footer group for this formatter, or
     *         <code>null</code>, if no footer group is defined.
     */
    public final TableRowGroupBoxView getFirstFooterGroup() {
        return getGroupByType((short) 211);
    }

    /**
     * Returns the last header group for this formatter.
     *
     * @return the last header group for this formatter, or
     *         <code>null</code>, if no header group is defined.
     */
    final TableRowGroupBoxView getLastHeaderGroup() {
        return getLastGroupByType((short) 210);
    }

    /**
     * {@inheritDoc}
     */
    public final boolean isTableFormatter() {
        return true;
    }

    /**
     * Returns the root formatter, i.e. the formatter without a predecessor.
     *
     * @return the root formatter, i.e. the formatter without a predecessor.
     */
    final TableFormatter getRootFormatter() {
        TableFormatter result = this;
        TableFormatter formatter = getPreviousTwinFormatter();

        while (formatter != null) {
            result = formatter;
            formatter = formatter.getPreviousTwinFormatter();
        }

        return result;
    }

    /**
     * Returns the formatter of the next twin of this formatter's view.
     *
     * @return the formatter of the next twin, or <code>null</code>, if none exists.
     */
    final TableFormatter getNextTwinFormatter() {
        BoxViewNode next = getView().getNextTwin();
        return (next != null) ? (TableFormatter) next.getFormatter() : null;
    }

    /**
     * Returns the 'predecessor' formatter, for this formatter.
     *
     * @return the 'predecessor' formatter, for this formatter, or <code>null</code>,
     *         if this is a root formatter.
     */
    final TableFormatter getPreviousTwinFormatter() {
        BoxViewNode prev = getView().getPreviousTwin();
        return (prev != null) ? (TableFormatter) prev.getFormatter() : null;
    }

    /**
     * Returns the last formatter in the twin chain, starting with this
     * formatter.
     *
     * @return the last formatter in the twin chain; this formatter, if it
     *         has no next twin.
     */
    final TableFormatter getLastTwinFormatter() {
        TableFormatter result = this;
        TableFormatter formatter = getNextTwinFormatter();

        while (formatter != null) {
            result = formatter;
            formatter = formatter.getNextTwinFormatter();
        }
        return result;
    }

    /**
     * <b>Internal</b><br/>
     * Returns the set of boundarie containers [<i>b<sub>i</sub></i>, <i>c<sub>i</sub></i>] that are ranges
     * of block subboxes in adjacent container that 'lay within' a crossed rectangle defined by the two
     * table rows <i>start</i> and <i>end</i>.
     *
     * @param start The first table row in this formatter contained in the rectangle.
     * @param end   The last table row in this formatter contained in the rectangle.
     */
    public BoundaryContainer getRowSelection(TableRowBoxView start, TableRowBoxView end) {
        BoundaryContainer rowSelection;

        if ((start == null) || (end == null)) {
            rowSelection = null;
        } else if (start.getRowNumber() > end.getRowNumber()) {
            // Reversed arguments are swapped, so the container always runs from the lower row to
            // the higher row.
            rowSelection = new BoundaryContainer(
                    end.getStartBoundaryPoint().getPrevious(),
                    start.getEndBoundaryPoint().getNext());
        } else {
            rowSelection = new BoundaryContainer(
                    start.getStartBoundaryPoint().getPrevious(),
                    end.getEndBoundaryPoint().getNext());
        }

        return rowSelection;
    }

    /**
     * <b>Internal</b><br>
     * Returns the set of boundarie containers [<i>b<sub>i</sub></i>, <i>c<sub>i</sub></i>] that are ranges
     * of block subboxes in adjacent container that 'lay within' a crossed rectangle defined by two
     * cells <i>beginCell</i> and <i>endCell</i>.
     *
     * @param beginCell The begin cell that defines the first corner of the crossed rectangle.
     * @param endCell   The end cell that defines the second corner of the crossed rectangle.
     */
    public BoundaryContainer[] getRectangleSelection(TableCellBoxView beginCell, TableCellBoxView endCell) {
        BoundaryContainer[] rectangleSelection;

        if ((beginCell == null) || (endCell == null)) {
            rectangleSelection = null;
        } else {
            // The cells are ordered first, so beginCell's row is the top row of the rectangle. The
            // last row comes from where endCell's row span ends.
            if (beginCell.compareTo(endCell) > 0) {
                TableCellBoxView tmp = beginCell;

                beginCell = endCell;
                endCell = tmp;
            }
            rectangleSelection = collectRowRanges(
                    beginCell.getRow(),
                    getRow(endCell.getNextRowNumber() - 1),
                    Math.min(beginCell.getColumnNumber(), endCell.getColumnNumber()),
                    Math.max(beginCell.getNextColumnNumber() - 1, endCell.getNextColumnNumber() - 1));
        }

        return rectangleSelection;
    }

    /**
     * <b>Internal</b><br>
     * Returns the set of boundarie containers [<i>b<sub>i</sub></i>, <i>c<sub>i</sub></i>] that are ranges
     * of block subboxes in adjacent container that 'lay within' the crossed rectangle of all rows and
     * the columns from <code>startColumn</code> to <code>endColumn</code>.
     *
     * @param startColumn The begin column that defines the first corner of the crossed rectangle.
     * @param endColumn   The end column that defines the second corner of the crossed rectangle.
     */
    public BoundaryContainer[] getColumnSelection(TableMatrix.Column startColumn, TableMatrix.Column endColumn) {
        BoundaryContainer[] columnSelection;

        if ((startColumn == null) || (endColumn == null)) {
            columnSelection = null;
        } else {
            int beginColumnNumber = startColumn.getColumnNumber();
            int endColumnNumber = endColumn.getColumnNumber();

            if (beginColumnNumber > endColumnNumber) {
                int tmp = beginColumnNumber;

                beginColumnNumber = endColumnNumber;
                endColumnNumber = tmp;
            }

            columnSelection = collectRowRanges(
                    getFirstRow(),
                    null,
                    beginColumnNumber,
                    endColumnNumber);
        }

        return columnSelection;
    }

    /**
     * Internal use only!!!
     * Collects the set of boundarie containers [<i>b<sub>i</sub></i>, <i>c<sub>i</sub></i>] that are ranges
     * of block subboxes in adjacent container that 'lay within' a crossed rectangle from the columns
     * <code>xStartCol</code> to <code>xEndCol</code> and the rows <code>rowStart</code> to <code>rowEnd</code>.
     */
    private BoundaryContainer[] collectRowRanges(TableRowBoxView rowStart, TableRowBoxView rowEnd, int xStartCol, int xEndCol) {
        // Row ranges are always collected from the root of the twin chain, so getNextRow can walk
        // across every fragment.
        TableFormatter rootFormatter = getRootFormatter();
        if (rootFormatter != this) {
            return rootFormatter.collectRowRanges(rowStart, rowEnd, xStartCol, xEndCol);
        }

        assert (rowStart == null) || (rowStart.getTableFormatter().getRootFormatter() == this);
        assert (rowEnd == null) || (rowEnd.getTableFormatter().getRootFormatter() == this);
        assert (xStartCol >= 0);
        assert (xStartCol <= xEndCol);
        assert (xEndCol < getMatrix().getColumnCount());

        if (rowStart == null) {
            rowStart = getFirstRow();
        }

        RangeList collectedRanges = new RangeList(getRowCount());
        TableCellBoxView cbv;
        TableCellBoxView selectionStart;
        TableCellBoxView selectionEnd;
        TableRowBoxView currentRow = rowStart;
        while (currentRow != null) {
            cbv = (TableCellBoxView) currentRow.getFirstChild();
            // Cells that end before xStartCol are skipped. A cell spanning into the range from the
            // left is kept, which makes the selection wider.
            while ((cbv != null) && (cbv.getNextColumnNumber() <= xStartCol)) {
                cbv = cbv.getNextCellInRow();
            }
            if ((cbv != null) && (cbv.getColumnNumber() <= xEndCol)) {
                selectionStart = cbv;
                selectionEnd = cbv;
                do {
                    selectionEnd = cbv;
                    cbv = cbv.getNextCellInRow();
                } while ((cbv != null) && (cbv.getColumnNumber() <= xEndCol));
                // One range is added per row, from before the first matching cell to after the
                // last matching cell. A row with no cell in the column range adds nothing.
                collectedRanges.add(new BoundaryContainer(
                        BoundaryPoint.createBefore(selectionStart.getNodeOrAnonymousNode()),
                        BoundaryPoint.createAfter(selectionEnd.getNodeOrAnonymousNode())));
            }
            if (currentRow == rowEnd) {
                currentRow = null;
            } else {
                currentRow = currentRow.getNextRow();
            }
        }

        // Returns null rather than an empty array when no row has a matching cell.
        return (!collectedRanges.isEmpty() ? collectedRanges.toArray() : null);
    }

    /**
     * {@inheritDoc}
     */
    public Formatter cloneFormatter(BoxView destView) {
        // The clone gets a new formatter with its own new super formatter. Layout state and a
        // super formatter set by setSuperFormatter are not copied.
        destView.formatter = new TableFormatter(destView);
        return destView.formatter;
    }

    // ******************************************************************************** //
    //  MIN MAX WIDTH

    /**
     * Delegates the computation of the minimum and maximum width for the
     * table content box of this formatter to the super formatter.
     *
     * @param minMaxWidth the width-array to be filled with the
     *                    minimum and maximum width.
     * @param paddingWidth passed on to the super formatter
     * @param borderWidth passed on to the super formatter
     */
    void computeMinMaxWidth(int[] minMaxWidth, int paddingWidth, int borderWidth) {
        superFormatter.computeMinMaxWidthInternal(minMaxWidth, paddingWidth, borderWidth);
    }

    /**
     * Returns the sum of the heights of the specified group and all
     * following groups of the same kind.
     */
    public int computeGroupHeight(TableRowGroupBoxView group) {
        int y = 0;
        for (; group != null; group = group.getNextSameGroup()) {
            y += group.getHeight();
        }
        return y;
    }

    /**
     * Keeps merging while no group has been found and the table still has a next twin. A null
     * analysis result stops the loop and returns null.
     */
    private TableRowGroupBoxView findMergedGroup(int availableHeight, int y, int limit) {
        BoxView table = getView();
        TableRowGroupBoxView group = null;
        PaginationToolkit toolkit = table.getViewRoot().getPaginationToolkit();
        while (needsMerge(table, group)) {
            MergeAnalysisResult result = toolkit.isMergeAllowed(table, availableHeight, y, limit);
            if (result == null) {
                break;
            }
            // The group returned by the merge is laid out next in place of the end of the row
            // groups.
            group = (TableRowGroupBoxView) performMerge(table.getViewRoot(), result);
        }
        return group;
    }

    private boolean needsMerge(BoxViewNode master, BoxViewNode twin) {
        return twin == null && master.hasNextTwin();
    }

    private BoxViewNode performMerge(ViewRoot root, MergeAnalysisResult result) {
        // The twin is merged into this master at its position rather than after it.
        result.setMergeAfter(false);
        MasterMergeOperation operation = new MasterMergeOperation(root);
        operation.setAnalysisResult(result);
        operation.perform();
        return operation.getResult();
    }

    boolean isPaginating() {
        return paginating;
    }
}
