package com.dallator.xml.core.view.table2;

import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.xml.core.view.layout.LengthValue;

/**
 * Box object for a table column. Use {@link ColumnInfo} to access style information.
 *
 */
public final class ColumnBox {

    /**
     * The owner holds the width totals that setWidth, setMinWidth and setMaxWidth keep in step.
     */
    private final WidthSolver owner;

    /** Our index in the columns list. */
    private final int index;

    private LengthValue alignment = LengthValue.autoWidthValue;

    /** Current width of the column in pixels. */
    float width;

    /** Colspan for col elements. */
    private int span = 1;

    /** Width specified for this box. */
    private float specifiedWidth;

    /** Minimum column width in pixels. */
    float minWidth;

    /** Maximum column width in pixels. */
    float maxWidth;

    /** Total of the widths counted for this column, used for the average cell width. */
    private float percentTotal;

    /** Number of cells in this column. */
    private int cellCount;

    /** Whether we've been laid out since the last invalidation. */
    boolean laidOut;

    /**
     * Filled through owner.ensureColumnLaidOut; read it through getLayoutWidth() so layout is
     * triggered first.
     */
    float layoutWidth;

    public ColumnBox(WidthSolver owner, int index) {
        this.owner = owner;
        this.index = index;
    }

    /**
     * Widths go through the setters so the owner's totals drop this column's old values. laidOut
     * is left as it is, so resetting a laid-out column with a nonzero width also reports a column
     * change.
     */
    void reset() {
        setAlignment(LengthValue.autoWidthValue);
        setWidth(0f);
        setSpan(1);
        setMinWidth(0f);
        setMaxWidth(0f);
        specifiedWidth = 0f;
        percentTotal = 0f;
        cellCount = 0;
    }

    public WidthSolver getOwner() {
        return owner;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Get the style of the column element for this column.
     *
     * @return column element style
     */
    public CascadedStyle getStartEdge() {
        // Returns null when the owner has no ColumnInfo for this index, for example when there are
        // more boxes than column elements.
        final ColumnInfo techCol = getFirstCell();
        CascadedStyle cascadedStyle = null;
        if (techCol != null) {
            cascadedStyle = techCol.getColElement();
        }
        return cascadedStyle;
    }

    /**
     * Get column info for this column.
     *
     * @return column info
     */
    private ColumnInfo getFirstCell() {
        return owner.getColumns().getColumn(getIndex());
    }

    /**
     * Set horizontal alignment for this column.
     *
     * @param alignment alignment
     */
    void setAlignment(final LengthValue alignment) {
        this.alignment = alignment;
    }

    /**
     * Get horizontal alignment for this column.
     *
     * @return alignment
     */
    public LengthValue getAlignment() {
        return alignment;
    }

    /**
     * Set width for column. This sums up the widths, so the totalWidth is updated.
     *
     * @param newWidth width to set
     */
    void setWidth(float newWidth) {
        // The owner total is adjusted by the difference: going from 20 to 35 adds 15 to
        // totalWidth. A change is only reported to the owner once this column has been laid out.
        if (newWidth != width) {
            owner.totalWidth -= width;
            owner.totalWidth += newWidth;
            width = newWidth;
            if (laidOut) {
                owner.markColumnChanged(index);
            }
        }
    }

    /**
     * Get current width of column.
     *
     * @return width in pixels
     */
    public float getWidthValue() {
        return width;
    }

    /**
     * Set column span.
     *
     * @param span number of spanned columns
     */
    void setSpan(final int span) {
        this.span = span;
    }

    /**
     * Get column span.
     *
     * @return number of columns spanned by this column.
     */
    public int getSpan() {
        return span;
    }

    /**
     * Set maximum width for the column. This sums up the max widths, so the totalMaxWidth is updated.
     *
     * @param newMaxWidth width to set
     */
    void setMaxWidth(final float newMaxWidth) {
        // Exact float comparison; an unchanged value leaves totalMaxWidth alone.
        if (newMaxWidth != this.maxWidth) {
            owner.totalMaxWidth -= this.maxWidth;
            owner.totalMaxWidth += newMaxWidth;
            this.maxWidth = newMaxWidth;
        }
    }

    /**
     * Set specified width.
     *
     * @param newSpecifiedWidth specified width of this column
     */
    void setSpecifiedWidth(final float newSpecifiedWidth) {
        specifiedWidth = newSpecifiedWidth;
    }

    /**
     * Get specified width.
     *
     * @return specified width in pixels
     */
    public float getSpecifiedWidth() {
        return specifiedWidth;
    }

    /**
     * Set total of widths counted for column.
     *
     * @param total width total to set
     */
    void setPercentTotal(final float total) {
        percentTotal = total;
    }

    /**
     * Get total of widths counted for column.
     *
     * @return total
     */
    public float getPercentTotal() {
        return percentTotal;
    }

    /**
     * Set minimum width. This sums up the minimum widths, so the totalMinWidth is updated.
     *
     * @param minWidth width to set
     */
    void setMinWidth(final float minWidth) {
        // Same difference update as setWidth, applied to totalMinWidth.
        if (minWidth != this.minWidth) {
            owner.totalMinWidth -= this.minWidth;
            owner.totalMinWidth += minWidth;
            this.minWidth = minWidth;
        }
    }

    /**
     * Get minimum width for this column.
     *
     * @return minimum width of this column
     */
    public float getMinWidth() {
        return minWidth;
    }

    /**
     * Increment number of cells for this column.
     */
    void countCell() {
        cellCount++;
    }

    /**
     * Get number of cells in this column.
     *
     * @return cell count
     */
    public int getCellCount() {
        return cellCount;
    }

    /**
     * Get the average cell width, total content widths of all cells, divided by total number of cells.
     *
     * @return average width in pixels
     */
    public float getAverageWidth() {
        // The average is used only for auto-aligned columns that have cells, which also avoids
        // dividing by zero. For example, a total of 90 over 3 cells gives 30. Otherwise the max
        // width is returned.
        if (getAlignment().isAuto() && (cellCount > 0)) {
            return percentTotal / cellCount;
        } else {
            return getMaxWidth();
        }
    }

    /**
     * Get outer layout width for this column: layout width plus current width.
     *
     * @return layout width
     */
    public float getOuterWidth() {
        // May trigger layout, since getLayoutWidth() lays out on first use.
        return getLayoutWidth() + getWidthValue();
    }

    /**
     * Get graphic layout width. The first time a width is requested, layout must be done.
     *
     * @return graphic width
     */
    public float getLayoutWidth() {
        // Layout is lazy: the first read asks the owner to lay out this column before layoutWidth
        // is returned.
        if (!laidOut) {
            owner.ensureColumnLaidOut(index);
        }
        return layoutWidth;
    }

    /**
     * Get maximum width of column.
     *
     * @return max column width
     */
    public float getMaxWidth() {
        return maxWidth;
    }

    /**
     * Get the style of the column group element for this column.
     *
     * @return column group element style
     */
    public CascadedStyle getStart() {
        final ColumnInfo techCol = getFirstCell();
        CascadedStyle cascadedStyle = null;
        if (techCol != null) {
            cascadedStyle = techCol.getColGroupElement();
        }
        return cascadedStyle;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append(getClass().getSimpleName());
        builder.append("[index=");
        builder.append(getIndex());
        builder.append(", width=");
        builder.append(getWidthValue());
        builder.append(", minWidth=");
        builder.append(getMinWidth());
        builder.append(", maxWidth=");
        builder.append(getMaxWidth());
        builder.append(", specifiedWidth=");
        builder.append(getSpecifiedWidth());
        builder.append("]");
        return builder.toString();
    }
}
