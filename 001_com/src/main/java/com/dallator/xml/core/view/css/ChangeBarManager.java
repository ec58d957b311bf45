/*
 * Draws bars beside lines of text that touch the current style range. updateChangeBars walks a
 * box's line boxes, asks the style range about each line's fragments, and stores one flag per line
 * on the box's ChangeBarData, or clears that data when no line matches. computeBars later turns
 * the flags into one border per flagged line through the view root's border factory, then marks
 * the data computed so it is skipped until recomputation. The colour, offset, width and style
 * fields apply to every border built afterwards.
 */
package com.dallator.xml.core.view.css;

import com.dallator.xml.core.view.css.border.Border;
import com.dallator.xml.core.view.css.border.BorderDescriptor;
import com.dallator.xml.core.view.css.border.Colors;
import com.dallator.xml.core.view.css.border.Styles;
import com.dallator.xml.core.view.css.boxData.ChangeBarData;
import com.dallator.xml.core.view.css.selection.StyleRange;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.ArrayList;

public class ChangeBarManager {

    private Color changeBarColor = Color.BLACK;

    /**
     * Distance the bar starts left of the container's border box; adding it to the width keeps the
     * right edge fixed, so a box at x=100 and width 400 gives x=95 and width 405, still ending at
     * 500.
     */
    private int changeBarOffset = 5;

    /**
     * Converted through the view root's getCorePixel and rounded before use as the left border
     * width.
     */
    private float changeBarWidthInPx = 1;

    private short changeBarStyle = 172;

    /**
     * While null, updateChangeBars does nothing.
     */
    private StyleRange styleRange = null;

    public ChangeBarManager() {
    }

    public void computeBars(BoxView root) {
        ChangeBarData changeBarData = root.getChangeBarData();
        if (root.isInlineFormattingContext() &&
                !changeBarData.isComputed()) {
            // Emptied first so a recompute replaces bars instead of adding duplicates.
            changeBarData.getChangeBarBorderList().clear();
            boolean[] linesWithChanges = changeBarData.getLinesWithChanges();
            LineBox firstBox = root.getInlineData().getFirstLineBox();
            int lineIndex = 0;
            // A null flag array yields no bars, but the data is still marked computed below.
            if (linesWithChanges != null) {
                while (firstBox != null) {
                    BoxView container = root.getBlockFormattingContext();
                    // The index check covers lines added after the flags were computed, which get
                    // no bar.
                    if (lineIndex < linesWithChanges.length &&
                            linesWithChanges[lineIndex] &&
                            container != null) {
                        // Inside a table cell the container climbs until it has no enclosing
                        // formatting context, so the bar spans the outermost block rather than the
                        // cell.
                        while (root.getBlockFormattingContext().isTableCell() &&
                                container.getBlockFormattingContext() != null) {
                            container = container.getBlockFormattingContext();
                        }
                        int x = container.getBorderBounds().x - changeBarOffset;
                        int y;
                        int width = container.getBorderBounds().width + changeBarOffset;
                        // The first line starts at the root's border top so the bar also covers
                        // top border and padding.
                        if (lineIndex == 0) {
                            y = root.getBorderRectangle().y;
                        } else {
                            y = firstBox.getAbsPosY1();
                        }

                        int height;
                        // The last line stretches to the bottom of the root's border rectangle;
                        // other lines use their own height.
                        if (firstBox.getNextLineBox() == null) {
                            height = root.getBorderRectangle().y + root.getBorderRectangle().height - y;
                        } else {
                            height = firstBox.getHeight();
                        }
                        Rectangle boundary = new Rectangle(x, y, width, height);
                        Edge edge = new Edge(Edge.BORDER_WIDTH_EDGE);
                        // Only the left edge gets a width, so the border draws as a vertical bar.
                        edge.left.setPixelValue(Math.round(root.getViewRoot().getCorePixel(changeBarWidthInPx)));
                        Colors colors = new Colors(changeBarColor);
                        Styles styles = new Styles(changeBarStyle);
                        BorderDescriptor descriptor = new BorderDescriptor(boundary, edge, null, styles, colors, null, null, false);
                        Border border = root.getViewRoot().getBorderFactory().create(descriptor);
                        // A null from the factory leaves that line without a bar.
                        if (border != null) {
                            changeBarData.getChangeBarBorderList().add(border);
                        }
                    }
                    firstBox = firstBox.getNextLineBox();

                    lineIndex++;
                }
            }
            changeBarData.setIsComputed(true);
        }
    }

    public void updateChangeBars(BoxView box) {
        if (styleRange != null) {
            // Null means no line touches the range, which drops the box's change bar data instead
            // of storing flags.
            boolean[] linesWithChanges = computeLinesWithChanges(box);

            if (linesWithChanges != null) {
                ChangeBarData changeBarData = box.getChangeBarData();
                changeBarData.setLinesWithChanges(linesWithChanges);

                // Invalidating lets computeBars rebuild the borders from the new flags.
                changeBarData.invalidate();
            } else {
                box.clearChangeBarData();
            }
        }
    }

    /**
     * Returns one flag per line box in order, or null when no line has a change.
     */
    private boolean[] computeLinesWithChanges(BoxViewNode boxViewNode) {
        LineBox firstBox = boxViewNode.getInlineData().getFirstLineBox();

        ArrayList changeArrayList = new ArrayList();
        boolean changeFound = false;
        while (firstBox != null) {
            boolean changesInLine = hasChangeInLine(firstBox);
            if (changesInLine) {
                changeArrayList.add(Boolean.TRUE);
                changeFound = true;
            } else {
                changeArrayList.add(Boolean.FALSE);
            }
            firstBox = firstBox.getNextLineBox();
        }

        if (changeFound) {
            boolean[] linesWithChanges = new boolean[changeArrayList.size()];
            for (int i = 0; i < changeArrayList.size(); i++) {
                linesWithChanges[i] = ((Boolean) changeArrayList.get(i)).booleanValue();
            }
            return linesWithChanges;
        } else {
            return null;
        }
    }

    /**
     * Stops at the first fragment whose range relation is nonzero; a line with no fragments
     * returns false.
     */
    private boolean hasChangeInLine(LineBox lineBox) {
        LineFragment lineFragment = lineBox.getFirstLineFragment();
        while (lineFragment != null) {
            if (styleRange.getRangeRelation(lineFragment.getInlineBoxView()) != 0) {
                return true;
            }
            lineFragment = lineFragment.getNextLineFragment();
        }
        return false;
    }

    public StyleRange getStyleRange() {
        return styleRange;
    }

    public void setStyleRange(StyleRange styleRange) {
        this.styleRange = styleRange;
    }

    public Color getChangeBarColor() {
        return changeBarColor;
    }

    public void setChangeBarColor(Color changeBarColor) {
        this.changeBarColor = changeBarColor;
    }

    public int getChangeBarOffset() {
        return changeBarOffset;
    }

    public void setChangeBarOffset(int changeBarOffset) {
        this.changeBarOffset = changeBarOffset;
    }

    public float getChangeBarWidthInPx() {
        return changeBarWidthInPx;
    }

    public void setChangeBarWidthInPx(float changeBarWidthInPx) {
        this.changeBarWidthInPx = changeBarWidthInPx;
    }

    public short getChangeBarStyle() {
        return changeBarStyle;
    }

    public void setChangeBarStyle(short changeBarStyle) {
        this.changeBarStyle = changeBarStyle;
    }
}
