/*
 * Holds one cell edge of a table border grid and merges competing border declarations into it.
 * `update` keeps a candidate's width, style, color and box kind only when `compareEdge` ranks the
 * candidate above what is stored, so repeated calls leave the winning border. Position flags come
 * from the owning `SegmentMatrix` at construction. The style and color predicates let callers test
 * the result.
 */
package com.dallator.xml.core.view.table2;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.color.ColorUtils;
import com.dallator.xml.core.view.background.PaintShapes;
import com.dallator.xml.core.view.table2.TableBorderResolver.BoxKind;

import java.awt.Color;

/**
 * Vertical or horizontal part of a border matrix.
 *
 */
final class BorderSegment {

    /**
     * Copied from the matrix so `isOuterEdge` knows whether rows or columns form the outer
     * boundary.
     */
    private final boolean rowOriented;

    /**
     * Computed once from the matrix row count; the first-row test needs no stored flag because it
     * is `row == 0`.
     */
    private final boolean lastRow;

    private final int row;

    private final boolean lastColumn;

    private final int column;

    /**
     * Stays 0 until a visible style wins in `update`; a winning NONE or HIDDEN also forces it to
     * 0.
     */
    private float width;

    /**
     * Starting at NONE means the first update with any other known style and a valid width always
     * wins, because NONE weighs 0 in `styleWeight`.
     */
    private CssKeyword style = CssKeyword.NONE;

    /**
     * Holds the owning matrix color until an update wins.
     */
    private Color edgeColor;

    /** Kind of box the border comes from, used to break ties between equal borders. */
    private BoxKind collapse = BoxKind.NONE;

    PaintShapes cell;

    BorderSegment(SegmentMatrix box, int row, int column) {
        rowOriented = box.isRowOriented();
        lastRow = row == box.getRowCount() - 1;
        lastColumn = column == box.getColumnCount() - 1;
        this.row = row;
        this.column = column;
        // A segment that was never updated reports the matrix default color rather than null.
        edgeColor = box.color;
    }

    public boolean isRowMatrix() {
        return rowOriented;
    }

    public boolean isColumnMatrix() {
        return !rowOriented;
    }

    public int getRow() {
        return row;
    }

    public boolean isFirstRow() {
        return row == 0;
    }

    public boolean isLastRow() {
        return lastRow;
    }

    public int getColumn() {
        return column;
    }

    public boolean isFirstColumn() {
        return column == 0;
    }

    public boolean isLastColumn() {
        return lastColumn;
    }

    public float getWidth() {
        return width;
    }

    public CssKeyword getStyle() {
        return style;
    }

    public boolean isHidden() {
        return style == CssKeyword.HIDDEN;
    }

    public boolean isDouble() {
        return style == CssKeyword.DOUBLE;
    }

    public boolean isSolid() {
        return style == CssKeyword.SOLID;
    }

    public boolean isDashed() {
        return style == CssKeyword.DASHED;
    }

    public boolean isDotted() {
        return style == CssKeyword.DOTTED;
    }

    public boolean isDottedOrDashed() {
        return style == CssKeyword.DOTTED || style == CssKeyword.DASHED;
    }

    public boolean isBeveled() {
        return style == CssKeyword.RIDGE || style == CssKeyword.OUTSET || style == CssKeyword.GROOVE || style == CssKeyword.INSET;
    }

    public boolean isSolidOrBeveled() {
        return style == CssKeyword.SOLID || style == CssKeyword.RIDGE || style == CssKeyword.OUTSET || style == CssKeyword.GROOVE || style == CssKeyword.INSET;
    }

    public boolean isVisibleStyle() {
        return style != CssKeyword.NONE && style != CssKeyword.HIDDEN;
    }

    /**
     * Uses the weights with `repeatedFix` true, so HIDDEN ranks equal to NONE here; for example,
     * SOLID against DOTTED gives 7 - 5 = 2.
     */
    public int compareStyle(CssKeyword style) {
        return styleWeight(this.style, true) - styleWeight(style, true);
    }

    public Color getColor() {
        return edgeColor;
    }

    public boolean hasOpaqueColor() {
        return ColorUtils.isOpaque(edgeColor);
    }

    public boolean hasTransparentColor() {
        return ColorUtils.isVisible(edgeColor);
    }

    public BoxKind getCollapse() {
        return collapse;
    }

    /**
     * In a row matrix the outer edges are the first and last rows; in a column matrix they are the
     * first and last columns.
     */
    public boolean isOuterEdge() {
        if (isRowMatrix()) {
            return isFirstRow() || isLastRow();
        } else {
            return isFirstColumn() || isLastColumn();
        }
    }

    public boolean isSolidVisible() {
        return isSolidOrBeveled() && hasOpaqueColor();
    }

    /**
     * Needs a positive width, a style other than NONE or HIDDEN, and a color that `ColorUtils`
     * reports as visible.
     */
    public boolean isPaintable() {
        return width > 0 && isVisibleStyle() && hasTransparentColor();
    }

    /**
     * The candidate replaces the stored border only when it ranks strictly higher, so on a full
     * tie the earlier border is kept. Example: stored SOLID 2px, candidate DOTTED 2px; the widths
     * tie and the weights give 7 - 5 = 2, which is not negative, so nothing changes.
     */
    final void update(float borderWidth, CssKeyword borderStyle, Color borderColor, BoxKind boxKind) {
        // Negative, NaN or infinite widths, and styles outside `isKnownStyle`, are ignored rather
        // than stored.
        if (borderWidth < 0 || !Float.isFinite(borderWidth) || !isKnownStyle(borderStyle)) {
            return;
        }
        if (compareEdge(borderWidth, borderStyle, boxKind, false) < 0) {
            // Keeps the declared style while zeroing the width, so a winning HIDDEN still blocks
            // every later candidate through `compareEdge` while drawing nothing.
            width = borderStyle == CssKeyword.NONE || borderStyle == CssKeyword.HIDDEN ? 0 : borderWidth;
            style = borderStyle;
            edgeColor = borderColor;
            collapse = boxKind;
        }
    }

    /**
     * Accepts exactly the styles that `styleWeight` ranks; `update` drops anything else.
     */
    private boolean isKnownStyle(CssKeyword borderStyle) {
        switch (borderStyle) {
        case HIDDEN:
        case DOUBLE:
        case SOLID:
        case DASHED:
        case DOTTED:
        case RIDGE:
        case OUTSET:
        case GROOVE:
        case INSET:
        case NONE:
            return true;
        default:
            return false;
        }
    }

    /**
     * Ranks this segment against another segment's stored width, style and box kind; a positive
     * result means this one wins.
     */
    public int compareWith(BorderSegment other, boolean repeatedFix) {
        return compareEdge(other.getWidth(), other.getStyle(), other.getCollapse(), repeatedFix);
    }

    /**
     * If either side is NONE or HIDDEN, only style weights count, so with `repeatedFix_` false
     * HIDDEN (9) beats any width and NONE (0) loses to any visible style. Otherwise the wider
     * border wins, then the higher style weight, then the larger `BoxKind` ordinal. Example: 3px
     * DOTTED against 1px DOUBLE returns 1 at the width step, before styles are compared.
     */
    public int compareEdge(float borderWidth, CssKeyword borderStyle, BoxKind boxKind, boolean repeatedFix_) {
        if (style == CssKeyword.NONE || style == CssKeyword.HIDDEN || borderStyle == CssKeyword.NONE || borderStyle == CssKeyword.HIDDEN) {
            return styleWeight(style, repeatedFix_) - styleWeight(borderStyle, repeatedFix_);
        }

        int compare = Float.compare(width, borderWidth);
        if (compare != 0) {
            return compare;
        }

        compare = styleWeight(style, repeatedFix_) - styleWeight(borderStyle, repeatedFix_);
        if (compare != 0) {
            return compare;
        }

        return collapse.ordinal() - boxKind.ordinal();
    }

    /**
     * A higher weight wins in comparisons: DOUBLE is 8 down to INSET at 1, and NONE and unknown
     * styles are 0. HIDDEN is 9, except that it drops to 0 when `repeatedFix` is true.
     */
    static short styleWeight(final CssKeyword borderStyle, boolean repeatedFix) {
        switch (borderStyle) {
        case HIDDEN:
            return (short) (repeatedFix ? 0 : 9);
        case DOUBLE:
            return 8;
        case SOLID:
            return 7;
        case DASHED:
            return 6;
        case DOTTED:
            return 5;
        case RIDGE:
            return 4;
        case OUTSET:
            return 3;
        case GROOVE:
            return 2;
        case INSET:
            return 1;
        case NONE:
            return 0;
        default:
            return 0;
        }
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("[w=");
        sb.append(getWidth());
        sb.append(", c=");
        sb.append(getColor());
        sb.append(", row=");
        sb.append(getRow());
        sb.append(", column=");
        sb.append(getColumn());
        sb.append("]");
        return sb.toString();
    }
}
