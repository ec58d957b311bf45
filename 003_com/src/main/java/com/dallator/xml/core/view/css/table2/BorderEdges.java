/*
 * Captures, at construction, the border style and width of four neighbouring cells, one per side,
 * in final fields. A null cell for a side gives style 1 and width 0 for that side.
 */
package com.dallator.xml.core.view.css.table2;

/**
 * A compact container to hold the border styles and widths of the four sides of a cell.
 *
 */
public class BorderEdges {
    public final short topStyle;
    public final short rightStyle;
    public final short bottomStyle;
    public final short leftStyle;
    public final float topWidth;
    public final float rightWidth;
    public final float bottomWidth;
    public final float leftWidth;

    /**
     * Each side is read only from its own argument through getBorderStyle and getWidth. The four
     * arguments may be the same cell or different cells, and any mix of null arguments is
     * accepted.
     */
    public BorderEdges(TableCell top, TableCell right, TableCell bottom, TableCell left) {
        if (top != null) {
            topStyle = top.getBorderStyle();
            topWidth = top.getWidth();
        } else {
            topStyle = 1;
            topWidth = 0;
        }

        if (right != null) {
            rightStyle = right.getBorderStyle();
            rightWidth = right.getWidth();
        } else {
            rightStyle = 1;
            rightWidth = 0;
        }

        if (bottom != null) {
            bottomStyle = bottom.getBorderStyle();
            bottomWidth = bottom.getWidth();
        } else {
            bottomStyle = 1;
            bottomWidth = 0;
        }

        if (left != null) {
            leftStyle = left.getBorderStyle();
            leftWidth = left.getWidth();
        } else {
            leftStyle = 1;
            leftWidth = 0;
        }
    }
}
