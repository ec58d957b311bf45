/*
 * Keeps per-column layout state for a TrackList: width, minimum and maximum width, a specified
 * width, and a running total and count for averaging. The setters for width, min width and max
 * width keep the TrackList's currentOffset, minOffset and maxOffset sums in step by subtracting
 * the old value and adding the new one. The computed width is resolved lazily by the track list. A
 * width change on a resolved column invalidates positions from this index onward. Start and end
 * styles come from the ColumnSpan at the same index in the track list's model.
 */
package com.dallator.xml.core.view.css.table2;

import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.xml.core.view.css.CssValue;

public final class TableColumn {

    private final TrackList table;
    private final int index;
    private CssValue verticalAlign = CssValue.KEYWORD_TWO_ALT;
    /**
     * Package-visible. Writing it directly bypasses setWidth and leaves currentOffset out of step.
     */
    float width;
    private int span = 1;
    private float specifiedWidth;
    float minWidth;
    float maxWidth;
    private float totalWidth;
    private int cellCount;
    /**
     * When false, getComputedWidth first asks the track list to update positions up to this index.
     */
    boolean resolved;
    float computedWidth;

    public TableColumn(TrackList table, int index) {
        this.table = table;
        this.index = index;
    }

    /* package */ void reset() {
        setVerticalAlign(CssValue.KEYWORD_TWO_ALT);
        setWidth(0);
        setSpan(1);
        setMinWidth(0f);
        setMaxWidth(0f);
        this.specifiedWidth = 0f;
        this.totalWidth = 0;
        cellCount = 0;
    }

    public TrackList getTable() {
        return table;
    }

    public int getIndex() {
        return index;
    }

    public ComputedCSSStyleDeclaration getStartStyle() {
        ColumnSpan columnSpan = getCell();
        return columnSpan != null ? columnSpan.getColElementStyle() : null;
    }

    public ComputedCSSStyleDeclaration getEndStyle() {
        ColumnSpan columnSpan = getCell();
        return columnSpan != null ? columnSpan.getColGroupElementStyle() : null;
    }

    /**
     * Returns null when the index lies beyond the model's entries, which makes both style getters
     * return null.
     */
    private ColumnSpan getCell() {
        return table.getModel().getCell(getIndex());
    }

    void setVerticalAlign(CssValue verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    public CssValue getVerticalAlign() {
        return verticalAlign;
    }

    /**
     * The equality check skips the offset update and the invalidation when nothing changes.
     * Example: changing the width from 3 to 5 adds 2 to currentOffset.
     */
    void setWidth(float f) {
        if (f != this.width) {
            table.currentOffset -= width;
            table.currentOffset += f;
            this.width = f;
            if (resolved) {
                table.invalidateFrom(index);
            }
        }
    }

    public float getWidth() {
        return width;
    }

    void setSpan(int span) {
        this.span = span;
    }

    public int getSpan() {
        return span;
    }

    void setSpecifiedWidth(float specifiedWidth) {
        this.specifiedWidth = specifiedWidth;
    }

    public float getSpecifiedWidth() {
        return specifiedWidth;
    }

    void setMinWidth(float minWidth) {
        if (minWidth != this.minWidth) {
            // minWidth adds into minOffset, and in setMaxWidth maxWidth adds into maxOffset.
            table.minOffset -= this.minWidth;
            table.minOffset += minWidth;
            this.minWidth = minWidth;
        }
    }

    public float getMinWidth() {
        return minWidth;
    }

    /**
     * Does the same bookkeeping as setMinWidth, against maxOffset.
     */
    void setMaxWidth(float maxWidth) {
        if (maxWidth != this.maxWidth) {
            table.maxOffset -= this.maxWidth;
            table.maxOffset += maxWidth;
            this.maxWidth = maxWidth;
        }
    }

    public float getMaxWidth() {
        return maxWidth;
    }

    void setTotalWidth(float totalWidth) {
        this.totalWidth = totalWidth;
    }

    public float getTotalWidth() {
        return totalWidth;
    }

    void incrementCount() {
        cellCount++;
    }

    public int getCount() {
        return cellCount;
    }

    /**
     * Averages only when the vertical-align value reports isUnitTwo and at least one cell was
     * counted, which rules out division by zero. Otherwise it falls back to maxWidth. Example: a
     * total of 30 over 3 cells gives 10.
     */
    public float getAverageWidth() {
        return getVerticalAlign().isUnitTwo() && cellCount > 0 ? totalWidth / (float) cellCount : getMaxWidth();
    }

    public float getComputedWidth() {
        if (!resolved) {
            table.updateTrackPositions(index);
        }
        return computedWidth;
    }

    /**
     * Reading the computed width first may trigger the lazy resolution.
     */
    public float getOuterWidth() {
        return getComputedWidth() + getWidth();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append("[index=");
        sb.append(getIndex());
        sb.append(", width=");
        sb.append(getWidth());
        sb.append(", minWidth=");
        sb.append(getMinWidth());
        sb.append(", maxWidth=");
        sb.append(getMaxWidth());
        sb.append(", specifiedWidth=");
        sb.append(getSpecifiedWidth());
        sb.append("]");
        return sb.toString();
    }
}
