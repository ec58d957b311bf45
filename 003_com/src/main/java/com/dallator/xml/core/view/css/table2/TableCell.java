/*
 * Holds the winning border edge for one matrix slot: width, style code, color and the side it came
 * from. setEdge accepts a candidate only when the current edge compares lower under compareEdgeTo.
 * That comparison orders by width, then by the stylePriority table, then by side ordinal. When
 * style 1 or 331 is involved on either side, priority alone decides. Once the owning matrix is
 * sealed, setEdge throws.
 */
package com.dallator.xml.core.view.css.table2;

import com.dallator.util.awt.PaintHelper;
import com.dallator.xml.core.view.css.border.BorderPainter;

import java.awt.Color;

public class TableCell {

    private final CellMatrix matrix;
    private final int row;
    private final int column;
    private float width;
    /**
     * Starts at style 1 with width 0. Every known style except 1 has a higher priority, so it
     * replaces this state on the first setEdge.
     */
    private short borderStyle = 1;
    private Color color;
    private TableBorders.ElementType2 borderSide = TableBorders.ElementType2.NONE;
    BorderPainter borderPainter;

    TableCell(CellMatrix matrix, int row, int column) {
        this.matrix = matrix;
        this.row = row;
        this.column = column;
        // Keeps the matrix default until a winning edge supplies its own color.
        this.color = matrix.color;
    }

    public CellMatrix getMatrix() {
        return matrix;
    }

    public boolean isRowMajor() {
        return matrix.isRowMajor();
    }

    public boolean isColumnMajor() {
        return matrix.isColumnMajor();
    }

    /**
     * The row index.
     *
     * @return an index in the range [0-getRowCount()).
     */
    public int getRow() {
        return row;
    }

    public boolean isFirstRow() {
        return row == 0;
    }

    public boolean isLastRow() {
        return row == matrix.getRowCount() - 1;
    }

    /**
     * The column index.
     *
     * @return an index in the range [0-getColumnCount()).
     */
    public int getColumn() {
        return column;
    }

    public boolean isFirstColumn() {
        return column == 0;
    }

    public boolean isLastColumn() {
        return column == matrix.getColumnCount() - 1;
    }

    public float getWidth() {
        return width;
    }

    public short getBorderStyle() {
        return borderStyle;
    }

    public boolean isGroove() {
        return borderStyle == 195;
    }

    public boolean isRidge() {
        return borderStyle == 194;
    }

    public boolean isInset() {
        return borderStyle == 193;
    }

    public boolean isOutset() {
        return borderStyle == 192;
    }

    public boolean isThreeD() {
        return borderStyle == 192 || borderStyle == 193;
    }

    public boolean isLineStyle() {
        return borderStyle == 197
                || borderStyle == 199
                || borderStyle == 196
                || borderStyle == 198;
    }

    public boolean hasLineStyle() {
        return borderStyle == 194 || isLineStyle();
    }

    public boolean hasVisibleStyle() {
        return borderStyle != 1 && borderStyle != 331;
    }

    /**
     * Compares style priorities only, with 331 ranked highest (9); width and side are ignored.
     */
    public int comparePriorityTo(short s) {
        return stylePriority(borderStyle, true) - stylePriority(s, true);
    }

    public Color getColor() {
        return color;
    }

    public boolean isLightColor() {
        return PaintHelper.isOpaque(color);
    }

    public boolean isDarkColor() {
        return PaintHelper.isVisible(color);
    }

    public TableBorders.ElementType2 getBorderSide() {
        return borderSide;
    }

    /**
     * A row-major matrix counts its first and last row as outer; a column-major one counts its
     * first and last column. In a one-row matrix, that row is both.
     */
    public boolean isOuterEdge() {
        if (isRowMajor()) {
            return isFirstRow() || isLastRow();
        } else {
            return isFirstColumn() || isLastColumn();
        }
    }

    public boolean isLightLine() {
        return hasLineStyle() && isLightColor();
    }

    /**
     * Requires a positive width. Edges stored with style 1 or 331 never qualify, since setEdge
     * stores width 0 for them.
     */
    public boolean hasDarkVisibleBorder() {
        return getWidth() > 0 && hasVisibleStyle() && isDarkColor();
    }

    /**
     * Invalid input is dropped silently: a negative, NaN or infinite width, or a style outside
     * isKnownStyle. On a tie the current edge stays. Example: the current edge has width 2 and
     * style 196 (priority 2), and the candidate has width 2 and style 199 (priority 3). The widths
     * tie, 2 - 3 < 0, and the candidate replaces the current edge.
     */
    final void setEdge(float w, short s, Color c, TableBorders.ElementType2 borderSide) {
        if (matrix.isSealed()) {
            throw new IllegalStateException("matrix already sealed");
        }
        if (w < 0 || !Float.isFinite(w) || !isKnownStyle(s)) {
            return;
        }
        if (compareEdgeTo(w, s, borderSide, false) < 0) {
            // Styles 1 and 331 always store width 0, whatever width is passed.
            this.width = s == 1 || s == 331 ? 0 : w;
            this.borderStyle = s;
            this.color = c;
            this.borderSide = borderSide;
        }
    }

    /**
     * Accepts exactly the ten style codes that stylePriority ranks explicitly.
     */
    private boolean isKnownStyle(short s) {
        switch (s) {
            case 196:
            case 198:
            case 199:
            case 195:
            case 331:
            case 193:
            case 1:
            case 192:
            case 194:
            case 197:
                return true;
            default:
                return false;
        }
    }

    public int compareTo(TableCell cell, boolean forHsl) {
        return compareEdgeTo(cell.getWidth(), cell.getBorderStyle(), cell.getBorderSide(), forHsl);
    }

    /**
     * A positive result means this edge wins. If either style is 1 or 331, width is ignored. With
     * forHsl false, 331 (priority 9) beats every other style and 1 (priority 0) loses to all
     * others. With forHsl true, both 1 and 331 rank 0.
     */
    public int compareEdgeTo(float width, short style, TableBorders.ElementType2 side, boolean forHsl) {
        if (borderStyle == 1 || borderStyle == 331
                || style == 1 || style == 331) {
            return stylePriority(borderStyle, forHsl) - stylePriority(style, forHsl);
        }
        int result = Float.compare(this.width, width);
        if (result != 0) {
            return result;
        }
        result = stylePriority(borderStyle, forHsl) - stylePriority(style, forHsl);
        if (result != 0) {
            return result;
        }
        // The final tie-break uses the declaration order of the side enum.
        return borderSide.ordinal() - side.ordinal();
    }

    /**
     * Unknown codes map to 0, the same rank as 1.
     */
    static short stylePriority(short s, boolean forHsl) {
        switch (s) {
            case 1:
                return 0;
            case 331:
                return (short) (forHsl ? 0 : 9);
            case 196:
                return 2;
            case 198:
                return 1;
            case 199:
                return 3;
            case 195:
                return 8;
            case 193:
                return 6;
            case 192:
                return 5;
            case 194:
                return 7;
            case 197:
                return 4;
            default:
                return 0;
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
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
