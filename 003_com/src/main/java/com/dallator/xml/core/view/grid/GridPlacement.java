/*
 * Mutable placement of one grid item: the two GridLineSpans it was declared with, plus the
 * resolved half-open line ranges on the primary and secondary axes. setSpans installs the spans
 * and resets both ranges to 0..1. setLines copies ranges from SpanRange values, and applyOffset
 * then makes them relative to a GridRegion, the primary axis against its column start and the
 * secondary against its row start.
 */
package com.dallator.xml.core.view.grid;

public final class GridPlacement {

    private GridLineSpan startSpan;

    private GridLineSpan endSpan;

    private int primaryStart;

    private int primaryEnd;

    private int secondaryStart;

    private int secondaryEnd;

    public GridPlacement(boolean symmetric) {
        GridLineSpan value = symmetric ? GridLineSpan.SYMMETRIC : GridLineSpan.ASYMMETRIC;
        setSpans(value, value);
    }

    /**
     * Discards any earlier line resolution, so setLines must follow to place the item anywhere
     * other than the first cell.
     */
    void setSpans(GridLineSpan startSpan, GridLineSpan endSpan) {
        this.startSpan = startSpan;
        this.endSpan = endSpan;
        resetLines();
    }

    public GridLineSpan getStartSpan() {
        return startSpan;
    }

    public GridLineSpan getEndSpan() {
        return endSpan;
    }

    public GridLineSpan getSpan(boolean start) {
        return start ? startSpan : endSpan;
    }

    private void resetLines() {
        primaryStart = 0;
        primaryEnd = 1;
        secondaryStart = 0;
        secondaryEnd = 1;
    }

    void setLines(SpanRange primary, SpanRange secondary) {
        primaryStart = primary.getStart();
        primaryEnd = primary.getEnd();
        secondaryStart = secondary.getStart();
        secondaryEnd = secondary.getEnd();
    }

    /**
     * Subtracts once per call, so calling it twice shifts twice. Example: primary 3..5 with column
     * start 2 becomes 1..3.
     */
    void applyOffset(GridRegion region) {
        primaryStart -= region.getColumnStart();
        primaryEnd -= region.getColumnStart();
        secondaryStart -= region.getRowStart();
        secondaryEnd -= region.getRowStart();
    }

    public int getPrimaryStart() {
        return primaryStart;
    }

    public int getPrimaryEnd() {
        return primaryEnd;
    }

    /**
     * Ends are exclusive, so the last occupied track is end - 1: range 2..5 gives start index 2,
     * end index 4 and size 3.
     */
    public int getPrimaryIndex(boolean start) {
        return start ? getPrimaryStart() : getPrimaryEnd() - 1;
    }

    public int getPrimarySize() {
        return getPrimaryEnd() - getPrimaryStart();
    }

    public int getSecondaryStart() {
        return secondaryStart;
    }

    public int getSecondaryEnd() {
        return secondaryEnd;
    }

    public int getSecondaryIndex(boolean start) {
        return start ? getSecondaryStart() : getSecondaryEnd() - 1;
    }

    public int getSecondarySize() {
        return getSecondaryEnd() - getSecondaryStart();
    }

    public int getStartLine(boolean primary) {
        return primary ? getPrimaryStart() : getSecondaryStart();
    }

    public int getEndLine(boolean primary) {
        return primary ? getPrimaryEnd() : getSecondaryEnd();
    }

    public int getLine(boolean primary, boolean end) {
        return primary ? getPrimaryIndex(end) : getSecondaryIndex(end);
    }

}
