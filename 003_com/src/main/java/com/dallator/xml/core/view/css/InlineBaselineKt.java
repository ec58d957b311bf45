/*
 * Computes baseline and line-box offsets for inline-level boxes and table cells from the box tree.
 * getVerticalExtent and getLineBoxOffset are the entry points. Both end up in findEdgeData, which
 * takes a line from a box's inline formatting data or descends into its children. getEdgeOffset
 * then turns that line into a baseline position in the coordinates of a given ancestor. Inline
 * tables, grid containers and scroll containers take their own branches before the line search,
 * and no state is kept between calls.
 */
package com.dallator.xml.core.view.css;

import com.dallator.xml.core.view.css.grid.GridFormatter;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

public class InlineBaselineKt {
    /**
     * True for eight display codes. isInlineLevel accepts four of them, all of which are also in
     * this list, so every inline-level code is block-level here too.
     */
    public static boolean isBlockLevel(short display) {
        switch (display) {
            case 163:
            case 165:
            case 395:
            case 396:
            case 397:
            case 398:
            case 399:
            case 400:
                return true;
            default:
                return false;
        }
    }

    public static boolean isInlineLevel(short display) {
        switch (display) {
            case 163:
            case 165:
            case 395:
            case 399:
                return true;
            default:
                return false;
        }
    }

    public static boolean isInlineBox(short display) {
        return InlineBaselineKt.isInlineLevel(display);
    }

    /**
     * Text and replaced boxes report their own baseline. Other boxes add the surrounding top area,
     * matching the zero that getSurroundingTop returns for the first case.
     */
    static float getVerticalExtent(final InlineBox layoutBox) {
        if (layoutBox.isTextFormattingContext() || layoutBox.isReplacedElement()) {
            return layoutBox.getBaseline();
        }

        return getBaselineOffset(layoutBox) + getSurroundingTop(layoutBox);
    }

    /**
     * Shift that lines this cell's baseline up with the largest baseline offset among the row's
     * baseline-aligned cells; e.g. a row maximum of 30 and a cell value of 18 give 12. Empty cells
     * get no shift.
     */
    public static float getLineBoxOffset(final TableCellBox cellBox) {
        if (!cellBox.hasChildren()) {
            return 0;
        }
        return getMaxLineOffset(cellBox.getRow()) - getLineHeight(cellBox);
    }

    static float getSurroundingTop(final InlineBox layoutBox) {
        if (layoutBox.isTextFormattingContext() || layoutBox.isReplacedElement()) {
            return 0;
        }

        return layoutBox.getSurroundingAreaTop();
    }


    /**
     * Inline tables use the row found by findRow(true, false), and with no table content
     * getContentHeight(null) yields 0. Inline grids use the grid's top edge, and other boxes
     * search their lines.
     */
    private static float getBaselineOffset(final InlineBox layoutBox) {
        if (layoutBox.isInlineTable()) {
            final TableBox tb = (TableBox) layoutBox.getCaptionedContent();

            return getContentHeight(tb != null ? tb.findRow(true, false) : null);
        }

        if (layoutBox.isInlineGrid()) {
            return getFormatterOffset(layoutBox, true);
        }
        return getContentOffset(layoutBox, true);
    }

    /**
     * Precondition: the box's formatter must be a GridFormatter, otherwise the cast throws
     * ClassCastException.
     */
    private static float getFormatterOffset(final BlockBox layoutBox, final boolean top) {
        final GridFormatter gridFormatter = (GridFormatter) layoutBox.getFormatter();
        return gridFormatter.getGridEdge(top);
    }

    /**
     * Scroll containers and boxes without lines fall back to the bottom offset. A grid child taken
     * via getChild(!top) answers from its grid edge plus its own surrounding top. With logical
     * overflow clipping, a line below the bottom is clamped, e.g. a line offset of 40 and a bottom
     * of 32 give 32.
     */
    private static float getContentOffset(final InlineBox layoutBox, final boolean top) {
        if (layoutBox.isOverflowScrollContainer()) {
            return getBottomOffset(layoutBox);
        }

        final BlockBox firstChild = layoutBox.getChild(!top);

        if (firstChild != null && firstChild.isGridContainer()) {
            return getFormatterOffset(firstChild, !top) + firstChild.getSurroundingAreaTop();
        }

        final LineBox firstLine = findEdgeData(layoutBox, top);

        if (firstLine != null) {
            float baselineOffset = getEdgeOffset(firstLine, layoutBox);
            if (layoutBox.clipOverflowLogical()) {
                baselineOffset = Math.min(baselineOffset, getBottomOffset(layoutBox));
            }
            return baselineOffset;
        }

        return getBottomOffset(layoutBox);
    }

    /**
     * Margin-box height minus the surrounding top, e.g. 50 - 10 = 40; for text or replaced boxes
     * nothing is subtracted.
     */
    private static float getBottomOffset(final InlineBox layoutBox) {
        return layoutBox.getMarginBoxHeight() - getSurroundingTop(layoutBox);
    }

    /**
     * Baseline of the line that findEdgeData returns for top = false, in the box's coordinates
     * plus its surrounding top. Without lines, it is the margin-box height less the bottom margin.
     */
    public static float getLineBottom(final BlockBox layoutBox) {
        final LineBox lastLine = InlineBaselineKt.findEdgeData(layoutBox, false);

        if (lastLine != null) {
            return getEdgeOffset(lastLine, layoutBox) + layoutBox.getSurroundingAreaTop();
        }

        return layoutBox.getMarginBoxHeight() - layoutBox.getMarginBottom();
    }

    /**
     * Starts at 0, so a null row or a row with no baseline-aligned cells yields 0, and negative
     * heights never win.
     */
    private static float getMaxLineOffset(final TableRowBox2 rowBox) {
        float lineOffset = 0;
        if (rowBox != null) {
            for (TableCellBox cell : rowBox.getCells()) {
                if (cell.getUsedAlignContent().isBaseline()) {
                    lineOffset = Math.max(lineOffset, getLineHeight(cell));
                }
            }
        }

        return lineOffset;
    }

    private static float getContentHeight(final TableRowBox2 rowBox) {
        final float lineOffset = getMaxLineOffset(rowBox);

        // A positive result implies rowBox is non-null, since getMaxLineOffset returns 0 for null.
        if (lineOffset > 0) {
            return lineOffset + rowBox.getYOffsetRelativeTo(rowBox.getTable(), true);
        }

        // Without baseline-aligned lines, use the lowest content-box bottom among the cells,
        // measured from the table.
        float height = 0;
        if (rowBox != null) {
            for (TableCellBox cell : rowBox.getCells()) {
                height = Math.max(height, cell.getYOffsetRelativeTo(rowBox.getTable(), true) + cell.getContentBoxHeight());
            }
        }

        return height;
    }

    /**
     * Prefers the edge line, measured against the row. Otherwise it spans from the top of the
     * first in-flow or floated child to the bottom of the last one, plus the cell's surrounding
     * top; e.g. first y 5, last y 40 with margin height 20 and top 3 give 40 + 20 - 5 + 3 = 58.
     * Cells with neither give 0.
     */
    private static float getLineHeight(final TableCellBox tableCellBox) {
        final LineBox lastLine = InlineBaselineKt.findEdgeData(tableCellBox, false);

        if (lastLine != null) {
            return getEdgeOffset(lastLine, tableCellBox.getRow());
        }

        if (tableCellBox.hasChildren()) {
            final BlockBox firstChild = tableCellBox.getFirstChildWithCondition(it -> it.isNormalFlow() || it.isFloatedBox());
            final BlockBox lastChild = tableCellBox.getLastChildWithCondition(it -> it.isNormalFlow() || it.isFloatedBox());

            if (firstChild != null && lastChild != null) {
                final float firstChildY = firstChild.getBoxOffsetY();

                return lastChild.getBoxOffsetY() + lastChild.getMarginBoxHeight() - firstChildY + tableCellBox.getSurroundingAreaTop();
            }
        }

        return 0;
    }

    /**
     * Tables never yield a line, nor do scroll containers when top is true. A box with its own
     * inline data answers directly: first line for top false, last line for top true. Otherwise
     * children are visited depth first, starting at getChild(!top) and moving along
     * getSibling(!top), and the search stops at the first line found.
     */
    private static LineBox findEdgeData(final BlockBox layoutBox, final boolean top) {
        if ((!top || !layoutBox.isOverflowScrollContainer()) && !layoutBox.isTable()) {
            if (layoutBox.hasInlineFormattingData()) {
                return !top ? layoutBox.getInlineFormattingData().getFirstLine() : layoutBox.getInlineFormattingData().getLastLine();
            }

            LineBox firstLine = null;
            BlockBox child = layoutBox.getChild(!top);
            while (child != null && firstLine == null) {
                firstLine = InlineBaselineKt.findEdgeData(child, top);
                child = child.getSibling(!top);
            }
            return firstLine;
        }

        return null;
    }

    /**
     * The line's vertical position plus its baseline offset, shifted by the offset of the line's
     * owning box relative to layoutBox, gives the baseline in layoutBox coordinates.
     */
    private static float getEdgeOffset(final LineBox edgeLine, final BlockBox layoutBox) {
        return edgeLine.getYPos() + edgeLine.getBaselineOffset() + edgeLine.getLayoutBox()
                .getYOffsetRelativeTo(layoutBox, true);
    }
}
