/*
 * Holds the table-wide layout state shared by a chain of twin TableBox instances: the border
 * model, the border spacing, a column model, a track list and a width solver. configure reads CSS
 * from the first twin and pushes the direction and the horizontal spacing into the track list, so
 * it must run before these are relied on. computeWidths derives the table's lower and upper used
 * widths from a temporary track list and the width, min-width and max-width properties. It caches
 * them until clearLayoutCache. The persistent track list is laid out lazily for each reference
 * width, and row boxes are collected and indexed on demand, but never during layout.
 */
package com.dallator.xml.core.view.css.table2;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.CssLengthResolver;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.TwinHandle;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.block.IntrinsicWidthCalculator;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public final class TableLayouter extends TwinHandle<TableBox> {
    static final float UNIT_SCALE = 1;
    static final short DEFAULT_LAYOUT_VALUE = 193;
    static final Color LIGHT_GRAY = new Color(208, 208, 208);

    /**
     * These fields are filled in by configure. Before it runs they hold false and 0.
     */
    private boolean fixedLayout;
    private boolean collapsedBorders;
    private float horizontalSpacing;
    private float verticalSpacing;

    /**
     * These are created once in the constructor: the track list wraps the column model, and the
     * width solver receives this layouter.
     */
    private final CellCollection columnModel;
    private final TrackList rowTrackList;
    private final TableLayout widthSolver;

    // column edge positions, used to measure the width of spanned columns
    private int[] columnOffsets;

    /**
     * minimumWidth holds the caption-derived minimum and is valid while minWidthCached is true.
     * Only resetLayout clears it.
     */
    private boolean minWidthCached;
    private float minimumWidth;

    /**
     * These hold the results of computeWidths and are valid while widthComputed is true.
     * clearLayoutCache sets them back to 0.
     */
    private boolean widthComputed;
    private float computedWidth;
    private float maxComputedWidth;

    /**
     * This is the reference width the persistent track list was last laid out for. The initial
     * value, also restored by clearLayoutCache, forces the next applyAvailableWidth to recompute.
     */
    private float cachedWidth = -2.1474836E09F;
    private ArrayList<TableRowBox2> cachedRows;

    public TableLayouter(TableBox startTwin) {
        super(startTwin);
        columnModel = new CellCollection(getViewRoot(), startTwin.getTableNode());
        rowTrackList = new TrackList(columnModel);
        widthSolver = new TableLayout(this);
    }

    public boolean isFixedLayout() {
        return fixedLayout;
    }

    public boolean isBorderCollapsed() {
        return collapsedBorders;
    }

    public float getHorizontalSpacing() {
        return horizontalSpacing;
    }

    public float getVerticalSpacing() {
        return verticalSpacing;
    }

    public CellCollection getColumnModel() {
        return columnModel;
    }

    /**
     * Returns the same persistent list that setRowCount resizes and that applyAvailableWidth lays
     * out.
     */
    public TrackList getColumnTrackList() {
        return rowTrackList;
    }

    public TableLayout getWidthSolver() {
        return widthSolver;
    }

    public boolean isLeftToRight() {
        return getFirstTwin().isLeftToRightDirection();
    }

    public void configure() {
        TableBox table = getFirstTwin();
        fixedLayout = isFixedTableLayout(table);
        // computeSpacing reads collapsedBorders, so the border model must be set before spacing is
        // computed.
        collapsedBorders = table.getCSSNumericalStringValue(CssProperty.BORDER_COLLAPSE) == 329;
        computeSpacing();
        TrackList rows = getColumnTrackList();
        // The column tracks take the table's direction, and use the
        // horizontal spacing as the gap between tracks.
        rows.setLeftToRight(isLeftToRight());
        rows.setGap(getHorizontalSpacing());
    }

    private boolean isFixedTableLayout(TableBox table) {
        // Fixed layout needs the table-layout value 179 and a width given in pixels, as a
        // percentage or calc, or as min-content. Any other width form gives false.
        if (!table.hasCSSValue(CssProperty.TABLE_LAYOUT, (short) 179))
            return false;
        CssValue value = table.getWidthLength();
        return value.isPixels() || value.isPercentOrCalc() || value.isMinContent();
    }

    /**
     * With collapsed borders both gaps are 0. Otherwise one item sets both gaps, and two items set
     * the horizontal gap and then the vertical gap. Negative values are clamped to 0, and a
     * non-length item or any other item count leaves both gaps at 0. For example, items resolving
     * to 4 and -2 give h = 4 and v = 0.
     */
    private void computeSpacing() {
        if (isBorderCollapsed()) {
            horizontalSpacing = 0;
            verticalSpacing = 0;
        } else {
            CSSValueImpl value = getFirstTwin().getCSSValue(CssProperty.BORDER_SPACING);
            CssLengthResolver lengthFactory = getViewRoot().getLengthFactory();
            float h = 0, v = 0;
            int count = value.getItemCount();
            if (count == 1) {
                CSSValueImpl component = value.getItemAt(0);
                h = component.isLength() ? Math.max(0, lengthFactory.resolveValue(component).number) : 0;
                v = h;
            } else if (count == 2) {
                CSSValueImpl hor = value.getItemAt(0);
                CSSValueImpl ver = value.getItemAt(1);
                if (hor.isLength() && ver.isLength()) {
                    h = Math.max(0, lengthFactory.resolveValue(hor).number);
                    v = Math.max(0, lengthFactory.resolveValue(ver).number);
                }
            }
            horizontalSpacing = h;
            verticalSpacing = v;
        }
    }

    void clearColumnOffsets() {
        columnOffsets = null;
    }

    void setColumnOffsets(int[] columnOffsets) {
        this.columnOffsets = columnOffsets;
    }

    /**
     * Without offsets (null, or fewer than two entries), or for an empty or out-of-range span, the
     * colspan itself is returned. Otherwise the span is clipped to the array and the two edge
     * offsets are subtracted. For example, with offsets {0, 50, 120, 200}, start 1 and colspan 5,
     * the end 6 is clipped to 3, giving 200 - 50 = 150.
     */
    int getSpannedWidth(int startColumn, int colspan) {
        if (columnOffsets == null || columnOffsets.length < 2)
            return colspan;
        int start = startColumn;
        int end = startColumn + colspan;
        if (start >= end || end <= 0 || start >= columnOffsets.length - 1)
            return colspan;
        if (start < 0)
            start = 0;
        if (end >= columnOffsets.length)
            end = columnOffsets.length - 1;
        return columnOffsets[end] - columnOffsets[start];
    }

    /**
     * Cached widths are cleared only when the count really changes. In that case setTrackCount
     * also recreates every track.
     */
    public void setRowCount(int numRows) {
        if (rowTrackList.setTrackCount(numRows)) {
            clearLayoutCache();
        }
    }

    /**
     * Unlike clearLayoutCache, this also drops the caption minimum, resets the persistent tracks
     * and forgets the collected rows.
     */
    public void resetLayout() {
        minWidthCached = false;
        minimumWidth = 0;
        clearLayoutCache();
        rowTrackList.resetTracks();
        cachedRows = null;
    }

    public void clearLayoutCache() {
        widthComputed = false;
        computedWidth = 0;
        maxComputedWidth = 0;
        cachedWidth = -2.1474836E09F;
    }

    /**
     * The table's surrounding area is subtracted from the cached minimum, and the result never
     * goes below 0. With contentOnly the plain surrounding width is used; otherwise it is resolved
     * against a reference width derived from containingWidth. For example, a minimum of 300 and a
     * surrounding width of 20 give 280, while a minimum of 10 gives 0.
     */
    public float getAdjustedMinWidth(float containingWidth, boolean contentOnly) {
        computeMinimumWidth(containingWidth);

        TableBox table = getFirstTwin();
        float barWidth;
        if (contentOnly) {
            barWidth = table.getSurroundingAreaWidth();
        } else {
            float refWidth = table.getSurroundingAreaRefWidth(containingWidth, table.hasCBWithDefiniteSize(contentOnly, false));
            barWidth = table.getSurroundingAreaWidth(refWidth);
        }
        return Math.max(0, minimumWidth - barWidth);
    }

    /**
     * Only the caption contributes, taking the larger of its first and last twins' minimum widths,
     * and the result is 0 without a caption. The value is cached on the first call, so a later
     * call with a different containingWidth reuses it until resetLayout.
     */
    private void computeMinimumWidth(float containingWidth) {
        if (!minWidthCached) {
            float minWidth = 0;
            BlockBox caption = getFirstTwin().getCaptionBox();
            if (caption != null) {
                IntrinsicWidthCalculator minMaxWidthToolkit = getViewRoot().getMinMaxWidthToolkit();
                float captionMin = minMaxWidthToolkit.getTableCaptionsWidth(caption.getFirstTwin(), containingWidth);
                if (caption.hasTwin()) {
                    captionMin = Math.max(captionMin, minMaxWidthToolkit.getTableCaptionsWidth(caption.getLastTwin(), containingWidth));
                }
                minWidth = Math.max(0, captionMin);
            }
            minimumWidth = minWidth;
            minWidthCached = true;
        }
    }

    public float getComputedWidth() {
        return computedWidth;
    }

    public float getMaxComputedWidth() {
        return maxComputedWidth;
    }

    public void computeWidths(float containingWidth) {
        if (!widthComputed) {
            TableBox table = getFirstTwin();
            // When the table's layout state is not NORMAL, the collapsed borders are invalidated
            // and the border model is applied again before the columns are measured.
            if (table.getLayoutState() != UpdateLevel.NORMAL) {
                table.invalidateCollapsedBorders();
                table.applyBorderModel();
            }

            // A fresh local track list, set up like the persistent one and with the same track
            // count, is measured instead of the persistent list.
            TrackList tracks = new TrackList(getColumnModel());
            tracks.setLeftToRight(isLeftToRight());
            tracks.setGap(getHorizontalSpacing());
            tracks.setTrackCount(getColumnTrackList().getTrackCount());
            tracks.computeLayout(this, containingWidth, false);

            float minWidth, maxWidth;
            // the summed minimum and maximum column widths, gaps included
            minWidth = tracks.getMinOffset();
            maxWidth = tracks.getMaxOffset();

            // resolve width, min-width and max-width (NaN if not resolvable)
            boolean hasDefined = table.hasCBWithDefiniteSize(false, false);
            float pWidth;
            CssValue widthLength = table.getWidthLength();
            CssValue minWidthLength = table.getMinWidthLength();
            CssValue maxWidthLength = table.getMaxWidthLength();
            // An unresolvable width or max-width comes back as NaN, which the checks below read as
            // absent. An unresolvable min-width becomes 0.
            pWidth = getViewRoot().getBoxSizeToolkit().resolveLength(table, widthLength, containingWidth, hasDefined, false, Float.NaN);
            float pMinWidth = getViewRoot().getBoxSizeToolkit().resolveLength(table, minWidthLength, containingWidth, hasDefined, false, 0);
            float pMaxWidth = getViewRoot().getBoxSizeToolkit().resolveLength(table, maxWidthLength, containingWidth, hasDefined, false, Float.NaN);

            // add a large width if the layout is fixed and the percentage width could not be resolved
            if (isFixedLayout() && widthLength.isPercentOrCalc() && !Float.isFinite(pWidth)) {
                // getPageOrViewportWidth returns at least containingWidth and ten times the page
                // or viewport width. For example, a 600 wide page lifts the maximum to at least
                // 6000.
                maxWidth = Math.max(maxWidth, getPageOrViewportWidth(table, containingWidth));
            }

            // The min-content and max-content keywords in min-width or max-width take the measured
            // column sums.
            if (minWidthLength.isMinContent()) {
                pMinWidth = minWidth;
            } else if (minWidthLength.isMaxContent()) {
                pMinWidth = maxWidth;
            }
            if (maxWidthLength.isMinContent()) {
                pMaxWidth = minWidth;
            } else if (maxWidthLength.isMaxContent()) {
                pMaxWidth = maxWidth;
            }

            // enforce min <= max constraint
            if (Float.isFinite(pMaxWidth))
                pMaxWidth = Math.max(pMaxWidth, pMinWidth);

            // For example, take column sums of 100 and 400, a width of 250, a max-width of 200 and
            // a min-width of 0. The width is clamped to 200. Without a flex-item caption both
            // bounds become max(100, 200) = 200. With a flex-item caption the minimum stays 100
            // and the maximum becomes 200.
            if (Float.isFinite(pWidth)) {
                // constraint min <= width <= max
                if (Float.isFinite(pMaxWidth))
                    pWidth = Math.min(pWidth, pMaxWidth);
                pWidth = Math.max(pWidth, pMinWidth);
                // width is an expectation -> the widths grow
                if (table.getCaptionBox().isFlexItem()) {
                    maxWidth = Math.max(minWidth, pWidth);
                } else {
                    minWidth = Math.max(minWidth, pWidth);
                    maxWidth = minWidth;
                }
            } else {
                // min-content or max-content width
                if (widthLength.isMinContent()) {
                    maxWidth = minWidth;
                } else if (widthLength.isMaxContent()) {
                    minWidth = Math.max(minWidth, maxWidth);
                }
            }
            // constraint max <= max-width
            if (Float.isFinite(pMaxWidth))
                maxWidth = Math.min(maxWidth, pMaxWidth);

            // get content minimum
            float contentMinWidth = getAdjustedMinWidth(containingWidth, false);

            // get bigger value of above and assure MIN <= MAX
            minWidth = Math.max(minWidth, Math.max(pMinWidth, contentMinWidth));
            maxWidth = Math.max(maxWidth, Math.max(pMinWidth, contentMinWidth));

            this.computedWidth = minWidth;
            this.maxComputedWidth = Math.max(maxWidth, minWidth);
            widthComputed = true;
        }
    }

    /**
     * Paged media uses the sheet width of the table's page, or 0 without a page. Other media use
     * the width of the initial containing block.
     */
    private float getPageOrViewportWidth(TableBox table, float minWidth) {
        float pageWidth = 0;
        ViewRoot viewRoot = getViewRoot();
        if (viewRoot.isPagedMedia()) {
            PageBox page = table.getPageBox();
            if (page != null)
                pageWidth = page.getSheetWidth();
        } else {
            pageWidth = viewRoot.getInitialContainingBlock().width;
        }
        return Math.max(minWidth, 10 * pageWidth);
    }

    /**
     * For the first twin, margins and padding are applied against refWidth and the persistent
     * tracks are laid out for it. The method then returns the track extent plus the surrounding
     * area. Later twins return the first twin's current width.
     */
    public float getBoxMinWidth(BlockBox box, float refWidth) {
        if (box.isFirstTwin()) {
            TableBox table = getFirstTwin();
            getViewRoot().getBoxSizeToolkit().applyMarginsAndPadding(table, refWidth, 0);
            applyAvailableWidth(refWidth);
            return rowTrackList.getCurrentOffset() + table.getSurroundingAreaWidth();
        } else {
            return box.getFirstTwin().getWidth();
        }
    }

    /**
     * Same as getBoxMinWidth but without the surrounding area, so only the tracks' extent is
     * returned for the first twin.
     */
    public float getTableMinWidth(TableBox table, float refWidth) {
        if (table.isFirstTwin()) {
            applyAvailableWidth(refWidth);
            return rowTrackList.getCurrentOffset();
        } else {
            return table.getFirstTwin().getWidth();
        }
    }

    /**
     * The layout is recomputed only for a new refWidth. Inside the track list, track positions are
     * invalidated only when the resolved start offset actually changes.
     */
    private void applyAvailableWidth(float refWidth) {
        if (refWidth != cachedWidth) {
            rowTrackList.computeLayout(this, refWidth, true);
            cachedWidth = refWidth;
        }
    }

    /**
     * The cached list itself is returned, not a copy, and it stays until resetLayout.
     */
    public ArrayList<TableRowBox2> getRowBoxes() {
        checkNotInLayout();
        if (cachedRows == null) {
            cachedRows = collectRows();
        }
        return cachedRows;
    }

    private ArrayList<TableRowBox2> collectRows() {
        ArrayList<TableRowBox2> rows = new ArrayList<TableRowBox2>();
        int index = 0;
        // Rows across all groups are gathered from findRow(true, true) along getNextRow(true) and
        // numbered 0, 1, 2 and so on in that order.
        for (TableRowBox2 row = getFirstTwin().findRow(true, true); row != null; row = row.getNextRow(true)) {
            rows.add(row);
            row.setRowIndex(index++);
        }
        return rows;
    }
    /**
     * Returns the cells of all rows located in the specified column.
     * The index of the column starts with 0. Order is top to bottom.
     * Returns null if the index is out of range. Must not be called during layout.
     *
     */
    public List<TableCellBox> getColumnCells(int index) {
        checkNotInLayout();
        // The bound comes from the persistent track list's count, which is the value setRowCount
        // keeps.
        if (index < 0 || index >= getColumnTrackList().getTrackCount())
            return null;
        List<TableCellBox> column = new ArrayList<>();
        for (TableRowBox2 row : getRowBoxes()) {
            column.add(row.getCell(index));
        }
        return column;
    }

    private void checkNotInLayout() {
        // This guards getRowBoxes and getColumnCells: while the CSS layouter is busy they throw
        // IllegalStateException.
        if (getViewRoot().getCSSLayouter().isBusy()) {
            throw new IllegalStateException("access during layout not allowed");
        }
    }
}
