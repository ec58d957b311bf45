/*
 * Turns the cell borders of a table into a single BorderPainter for the collapsed border model.
 * build resets its per-call state, walks the grid from getVerticalGrid down each column edge and
 * the grid from getHorizontalGrid across each row edge, merges runs of matching segments, and
 * moves each run's ends in or out against the borders that cross there. When useLegacyEdges is set
 * it also adds one box painter for the table's outer edge. Each painter is parked on the TableCell
 * that starts its run; the cells are then sorted by priority and unlinked again before build
 * returns, so the fields hold state for one build at a time.
 */
package com.dallator.xml.core.view.css.table2;

import com.dallator.util.FloatUtils;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.border.BorderColors;
import com.dallator.xml.core.view.css.border.BorderParams;
import com.dallator.xml.core.view.css.border.BorderStyles;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Comparator;

public class CollapsedBorderBuilder {
    /**
     * Shared ordering with no state of its own, used both to sort the collected cells and to pick
     * the winning corner in addTableBorder.
     */
    private static final BorderPriorityComparator comparator = new BorderPriorityComparator();
    /**
     * Cells that received a painter during the current build, in the order the passes found them
     * until build sorts them.
     */
    private final ArrayList<TableCell> borderItems = new ArrayList<>();
    private final ViewRoot context;

    /**
     * Neighbour cells at the start (Prev) and far end (Next) of the run being built; overwritten
     * for each run and cleared by reset.
     */
    private final RowNeighbors rowPrev = new RowNeighbors();
    private final RowNeighbors rowNext = new RowNeighbors();
    private final ColumnNeighbors columnPrev = new ColumnNeighbors();
    private final ColumnNeighbors columnNext = new ColumnNeighbors();

    /**
     * One rectangle reused for every segment: each pass sets it just before buildBorder hands it
     * to the factory as the border box.
     */
    private final BoxRect rect = new BoxRect();

    /**
     * When true, segments without a dark visible border (other than SPAN sides) are still drawn as
     * thin grid lines; see isGridBorder.
     */
    private boolean showTableGrid;
    private TableBox tableBox;
    private CellMatrix borderGrid;
    private CellMatrix cellGrid;
    private TrackList columnOffsets;
    /**
     * Set from the table data in build; selects which of the two mirrored branches places row-edge
     * runs and how left and right sides are stored in buildBorder.
     */
    private boolean rightToLeft;
    /**
     * Lazily built colour for crossing segments; unlike the table fields, reset leaves it in
     * place, so it is reused across builds.
     */
    private Color defaultBorderColor;

    public CollapsedBorderBuilder(ViewRoot context) {
        this.context = context;
    }

    /**
     * Clears the border painter of every collected cell so that addItem's "already in use" check passes on
     * the next build. It also drops the references to the table data.
     */
    private void reset() {
        for (TableCell borderItem : borderItems) {
            borderItem.borderPainter = null;
        }

        borderItems.clear();
        rowPrev.clear();
        rowNext.clear();
        columnPrev.clear();
        columnNext.clear();

        tableBox = null;
        borderGrid = null;
        cellGrid = null;
        columnOffsets = null;
    }

    public BorderPainter build(TableBorders tableBorders) {
        // No painter is produced when there is no border data or any border conflict is reported;
        // callers then get null.
        if (tableBorders == null || tableBorders.hasAnyBorderConflict()) {
            return null;
        }

        // reset runs both before the work and in finally, so a throw from addItem or the factory
        // still clears every cell's borderPainter and drops the table references.
        try {
            reset();
            showTableGrid = context.getShowTableGrid();
            tableBox = tableBorders.getTable();
            borderGrid = tableBorders.getHorizontalGrid();
            cellGrid = tableBorders.getVerticalGrid();

            TableLayouter sharedTableData = tableBox.getSharedTableData();
            columnOffsets = sharedTableData.getColumnTrackList();
            rightToLeft = sharedTableData.isLeftToRight();

            // When set, the outermost line in each direction is skipped by the line passes unless
            // it is a grid line, and the outer edge is painted once as a box by addTableBorder.
            boolean useLegacyEdges = tableBorders.isLeadingConsistent();

            addHorizontalBorders(tableBorders, useLegacyEdges);
            addVerticalBorders(tableBorders, useLegacyEdges);

            if (useLegacyEdges) {
                addTableBorder(tableBorders);
            }

            // Ascending comparator order puts the highest-priority borders last, so BorderPainter
            // draws them on top of the rest.
            borderItems.sort(comparator);

            com.dallator.xml.core.view.css.border.BorderPainter[] painters = new com.dallator.xml.core.view.css.border.BorderPainter[borderItems.size()];
            // The painters must be copied out here, before the reset in finally sets each cell's
            // borderPainter back to null.
            for (int i = 0; i < painters.length; i++) {
                painters[i] = borderItems.get(i).borderPainter;
            }

            return new BorderPainter(painters);
        } finally {
            reset();
        }
    }

    /**
     * Builds the lines running down the column edges: for each edge in cellGrid it walks the rows
     * from the first row box, merges consecutive segments that continuesBorder accepts, and gives
     * each run a rect widthOf(cell) wide, centred on the column edge, from the previous row's
     * bottom to the run's last row bottom, with both ends moved by resolveBorderWidth.
     */
    private void addHorizontalBorders(TableBorders tableBorders, boolean useLegacyEdges) {
        float originX = tableBox.getContentBoxX();
        float originY = tableBox.getContentBoxY();
        int columnStart = 0;
        int columnEnd = cellGrid.getColumnCount();
        TableRowBox2 firstRowBox = tableBox.getFirstRow(false);

        for (int column = columnStart; column < columnEnd; column++) {
            float columnEdge = columnOffsets.getTrackEdge(column);
            // Bottom of the last handled row, relative to the content box; each run starts here,
            // so runs tile the column before their ends are adjusted.
            float lastBottom = 0f;
            int row = 0;

            // Stops at the first missing row box, a row box without a section, or cellGrid's row
            // count, whichever comes first.
            for (TableRowBox2 currentRowBox = firstRowBox;
                 currentRowBox != null && currentRowBox.getSection() != null && row < cellGrid.getRowCount();
                 currentRowBox = currentRowBox.getNextRow(false), row++) {
                TableCell cell = cellGrid.getCell(column, row);
                boolean hasStandardBorder = cell.hasDarkVisibleBorder();
                boolean gridBorder = isGridBorder(cell);
                // When row 0 of the first or last column edge is not a grid line, the whole edge
                // is skipped, leaving it to addTableBorder.
                if (useLegacyEdges && !gridBorder && row == columnStart && (column == columnStart || column == columnEnd - 1)) {
                    break;
                }

                // Row bottom in content-box coordinates: section offset plus row offset plus the
                // row's content height.
                float bottom = currentRowBox.getSection().getBoxOffsetY() + currentRowBox.getBoxOffsetY() + currentRowBox.getContentBoxHeight();
                // Segments with neither a real border nor a grid line start no run, but lastBottom
                // still advances past them below.
                if (hasStandardBorder || gridBorder) {
                    // Collects the crossing cells at the run's top end (backward) and, for now, at
                    // this row's bottom end.
                    setRowNeighbors(row, column, true);
                    setRowNeighbors(row, column, false);

                    // Extends the run while the next segment down matches; row and currentRowBox
                    // are the for loop's own variables, so merged rows are not visited again, and
                    // only rowNext moves, leaving rowPrev at the run's start.
                    while (continuesBorder(cell, rowNext.upperCell, rowNext.prevCell, rowNext.nextCell)) {
                        TableRowBox2 nextRow = currentRowBox.getNextRow(false);
                        // The run also ends at the last usable row box or the grid's last row,
                        // whatever continuesBorder says.
                        if (nextRow == null || nextRow.getSection() == null || row + 1 >= cellGrid.getRowCount()) {
                            break;
                        }
                        currentRowBox = nextRow;
                        row++;
                        bottom = currentRowBox.getSection().getBoxOffsetY() + currentRowBox.getBoxOffsetY() + currentRowBox.getContentBoxHeight();
                        setRowNeighbors(row, column, false);
                    }

                    // Example: crossing borders of widths 2 and 4 give a shift of 2; a positive
                    // start offset moves the top down and shortens the run, a negative one pulls
                    // it up.
                    float startOffset = resolveBorderWidth(cell, rowPrev.prevCell, rowPrev.nextCell, rowPrev.upperCell, true);
                    float endOffset = resolveBorderWidth(cell, rowNext.prevCell, rowNext.nextCell, rowNext.upperCell, false);
                    float lineThickness = widthOf(cell);

                    // Worked example: lastBottom 20, bottom 50, start offset -1 and end offset +1
                    // give y = origin + 19 and height 51 - 19 = 32.
                    rect.setRect(originX + columnEdge - (lineThickness / 2),
                            originY + lastBottom + startOffset,
                            lineThickness,
                            bottom + endOffset - (lastBottom + startOffset));

                    // Each end is passed as (in-line cell, crossing cell, crossing cell); the
                    // painter is attached to the run's first cell only, so merged cells below it
                    // get none.
                    com.dallator.xml.core.view.css.border.BorderPainter painter = buildBorder(cell,
                            false,
                            rowPrev.upperCell, rowPrev.prevCell, rowPrev.nextCell,
                            rowNext.upperCell, rowNext.prevCell, rowNext.nextCell);
                    addItem(cell, painter);
                }

                // Set for every row, including rows without a border, so the next run starts at
                // this row's bottom.
                lastBottom = bottom;
            }
        }
    }

    /**
     * Builds the lines along the row edges from borderGrid: for each edge it finds the y position,
     * scans the columns, merges matching neighbours into one run and gives it a rect spanning the
     * run's column track edges, widthOf(cell) tall and centred on the edge.
     */
    private void addVerticalBorders(TableBorders tableBorders, boolean useLegacyEdges) {
        float originX = tableBox.getContentBoxX();
        float originY = tableBox.getContentBoxY();
        int rowStart = 0;
        int rowEnd = borderGrid.getRowCount();
        TableRowBox2 currentRowBox = tableBox.getFirstRow(false);

        for (int row = rowStart; row < rowEnd; row++) {
            // NaN marks an edge whose position could not be found; such edges are skipped below.
            float rowTop = Float.NaN;
            // Edge 0 is the content top, the last edge is the content height, and any other edge r
            // is the top of row box r, because currentRowBox advances once per edge, the first one
            // included.
            if (row == rowStart) {
                rowTop = 0f;
            } else if (row == rowEnd - 1) {
                rowTop = tableBox.getContentBoxHeight();
            } else if (currentRowBox != null && currentRowBox.getSection() != null) {
                rowTop = currentRowBox.getSection().getBoxOffsetY() + currentRowBox.getBoxOffsetY();
            }
            if (currentRowBox != null) {
                currentRowBox = currentRowBox.getNextRow(false);
            }
            if (!Float.isFinite(rowTop)) {
                continue;
            }

            for (int column = 0; column < borderGrid.getColumnCount(); column++) {
                TableCell cell = borderGrid.getCell(column, row);
                boolean hasStandardBorder = cell.hasDarkVisibleBorder();
                boolean gridBorder = isGridBorder(cell);
                // When column 0 of the top or bottom edge is not a grid line, the whole edge is
                // left to addTableBorder.
                if (useLegacyEdges && !gridBorder && column == rowStart && (row == rowStart || row == rowEnd - 1)) {
                    break;
                }

                // Nothing to draw here; move to the next column without starting a run.
                if (!hasStandardBorder && !gridBorder) {
                    continue;
                }

                // Remembers where the run begins; column itself is advanced by the merge loop
                // below, and the outer for resumes after the run.
                int columnRunStart = column;
                setColumnNeighbors(row, column, true);
                setColumnNeighbors(row, column, false);

                // Merges while the next segment along the edge matches; column++ also moves the
                // outer loop, so merged cells never start a run of their own.
                while (continuesBorder(cell, columnNext.prevCell, columnNext.upperCell, columnNext.currentCell)) {
                    column++;
                    setColumnNeighbors(row, column, false);
                }
                // Exclusive end: a run over columns 2 and 3 spans track edges 2 to 4.
                int columnRunEnd = column + 1;

                // The column-edge segments meeting each end go in as upper and left, the in-line
                // neighbour as right.
                float startOffset = resolveBorderWidth(cell, columnPrev.upperCell, columnPrev.currentCell, columnPrev.prevCell, true);
                float endOffset = resolveBorderWidth(cell, columnNext.upperCell, columnNext.currentCell, columnNext.prevCell, false);
                float edgeStart = columnOffsets.getTrackEdge(columnRunStart);
                float edgeEnd = columnOffsets.getTrackEdge(columnRunEnd);
                float lineWidth;
                float lineX;
                // With rightToLeft true the run grows from edgeStart toward edgeEnd; otherwise the
                // position is mirrored, measured back from edgeEnd.
                if (rightToLeft) {
                    lineX = originX + edgeStart + startOffset;
                    lineWidth = edgeEnd + endOffset - (edgeStart + startOffset);
                } else {
                    lineX = originX + edgeEnd - endOffset;
                    lineWidth = edgeStart - startOffset - (edgeEnd - endOffset);
                }
                float lineHeight = widthOf(cell);
                // Centred on the row edge: y = origin + rowTop - height / 2.
                float lineY = originY + rowTop - (lineHeight / 2);
                // The mirrored branch can give a negative width; only its magnitude is kept, while
                // lineX stays as computed.
                if (lineWidth < 0) {
                    lineWidth = -lineWidth;
                }
                rect.setRect(lineX, lineY, lineWidth, lineHeight);

                com.dallator.xml.core.view.css.border.BorderPainter painter = buildBorder(cell,
                        true,
                        columnPrev.prevCell, columnPrev.upperCell, columnPrev.currentCell,
                        columnNext.prevCell, columnNext.upperCell, columnNext.currentCell);
                addItem(cell, painter);
            }
        }
    }

    // Sorts border items so that those taking precedence come last
    static final class BorderPriorityComparator implements Comparator<TableCell> {
        /**
         * Keys in order: dark visible border, outer-edge ridge, TableCell.compareTo with true,
         * light colour and column-major, each placing true or greater later.
         */
        @Override
        public int compare(TableCell first, TableCell second) {
            int cmp;

            cmp = Boolean.compare(first.hasDarkVisibleBorder(), second.hasDarkVisibleBorder());
            if (cmp != 0) {
                return cmp;
            }

            cmp = Boolean.compare(first.isOuterEdge() && first.isRidge(), second.isOuterEdge() && second.isRidge());
            if (cmp != 0) {
                return cmp;
            }

            cmp = first.compareTo(second, true);
            if (cmp != 0) {
                return cmp;
            }

            cmp = Boolean.compare(first.isLightColor(), second.isLightColor());
            if (cmp != 0) {
                return cmp;
            }

            cmp = Boolean.compare(first.isColumnMajor(), second.isColumnMajor());
            if (cmp != 0) {
                return cmp;
            }

            // Operands reversed: lower row and column indices sort later and paint on top; e.g.
            // rows 2 and 5 give 5 - 2 = 3, placing row 2 after row 5.
            cmp = second.getRow() - first.getRow();
            if (cmp != 0) {
                return cmp;
            }
            return second.getColumn() - first.getColumn();
        }
    }

    /**
     * Paints the table's outer edge as one box: the corner cells of the two grids supply side
     * widths, styles and colours, the comparator picks the highest-ranking corner as owner, and
     * nothing is drawn unless that corner has a dark visible border.
     */
    private void addTableBorder(TableBorders tableBorders) {
        // Construct the border chooser(s)
        TableCell firstCornerLight = borderGrid.getCell(0, 0);
        TableCell firstCornerDark = borderGrid.getCell(borderGrid.getColumnCount() - 1, borderGrid.getRowCount() - 1);
        TableCell secondCornerLight = cellGrid.getCell(0, 0);
        TableCell secondCornerDark = cellGrid.getCell(cellGrid.getColumnCount() - 1, cellGrid.getRowCount() - 1);

        // Using >= keeps the first operand on ties, so when all four corners rank equal the owner
        // is borderGrid's cell (0, 0).
        TableCell topChooser = comparator.compare(firstCornerLight, firstCornerDark) >= 0 ? firstCornerLight : firstCornerDark;
        TableCell bottomChooser = comparator.compare(secondCornerLight, secondCornerDark) >= 0 ? secondCornerLight : secondCornerDark;
        TableCell tableChooser = comparator.compare(topChooser, bottomChooser) >= 0 ? topChooser : bottomChooser;

        if (!tableChooser.hasDarkVisibleBorder()) {
            return;
        }

        // Construct the border style
        BorderStyles borderStyles = new BorderStyles();
        BorderColors borderColors = new BorderColors();

        // Top and bottom come from borderGrid's first and last corner; left and right come from
        // cellGrid's corners, swapped according to rightToLeft.
        borderStyles.setTop(firstCornerLight.getBorderStyle());
        borderStyles.setBottom(firstCornerDark.getBorderStyle());
        borderColors.setTopColor(firstCornerLight.getColor());
        borderColors.setRightColor(firstCornerDark.getColor());
        if (rightToLeft) {
            borderStyles.setLeft(secondCornerLight.getBorderStyle());
            borderStyles.setRight(secondCornerDark.getBorderStyle());
            borderColors.setBottomColor(secondCornerLight.getColor());
            borderColors.setLeftColor(secondCornerDark.getColor());
        } else {
            borderStyles.setLeft(secondCornerDark.getBorderStyle());
            borderStyles.setRight(secondCornerLight.getBorderStyle());
            borderColors.setBottomColor(secondCornerDark.getColor());
            borderColors.setLeftColor(secondCornerLight.getColor());
        }

        BoxRect borderBox = tableBox.getBorderBox();
        // When the table continues in a next twin, the box is cut at the last row of the group
        // findEdgeSection(false, false) returns, plus half the bottom width; e.g. row bottom 300,
        // box y 100 and width 4 give height 202.
        if (tableBox.hasNextTwin()) {
            RowGroupBox section = tableBox.findEdgeSection(false, false);
            if (section != null) {
                TableRowBox2 lastRow = section.getLastRow();
                if (lastRow != null) {
                    borderBox.height = (lastRow.getBorderBox().getBottom() - borderBox.y) + (firstCornerDark.getWidth() / 2);
                }
            }
        }
        final BorderParams borderParams = new BorderParams();
        borderParams.borderBox = borderBox;
        borderParams.borderTop = firstCornerLight.getWidth();
        borderParams.borderBottom = firstCornerDark.getWidth();
        if (rightToLeft) {
            borderParams.borderLeft = secondCornerLight.getWidth();
            borderParams.borderRight = secondCornerDark.getWidth();
        } else {
            borderParams.borderLeft = secondCornerDark.getWidth();
            borderParams.borderRight = secondCornerLight.getWidth();
        }

        borderParams.styles = borderStyles;
        borderParams.colors = borderColors;
        borderParams.transform = context.getTransform();

        // normalize runs after the styles object is stored in borderParams, which holds that same
        // BorderStyles instance.
        borderStyles.normalize();

        // Add the item
        com.dallator.xml.core.view.css.border.BorderPainter painter = context.getBorderFactory().render(borderParams);
        // The chosen corner cell carries this painter; if a line pass already gave it one, addItem
        // throws.
        addItem(tableChooser, painter);
    }

    /**
     * Null cells or painters are ignored; each cell may own only one painter per build, tracked
     * through borderPainter until reset clears it.
     */
    private void addItem(TableCell cell, com.dallator.xml.core.view.css.border.BorderPainter painter) {
        if (cell != null && painter != null) {
            if (cell.borderPainter != null) {
                throw new IllegalStateException("border item already in use");
            }
            cell.borderPainter = painter;
            borderItems.add(cell);
        }
    }

    /**
     * Decides whether the next segment joins cell's run: upper is the next in-line segment and
     * must match in style, width and colour, grid lines never merge, and inset or outset runs also
     * stop where either crossing border is present.
     */
    private boolean continuesBorder(TableCell cell, TableCell upper, TableCell left, TableCell right) {
        if (!sameBorderStyle(cell, upper) || isGridBorder(cell)) {
            return false;
        }
        if (cell.isOutset() || cell.isInset()) {
            return !isPresent(left) && !isPresent(right);
        }
        return true;
    }

    private boolean sameBorderStyle(TableCell first, TableCell second) {
        // Null on either side means no match; otherwise style, exact float width, colour and alpha
        // must all agree.
        return first != null && second != null &&
                first.getBorderStyle() == second.getBorderStyle() && first.getWidth() == second.getWidth() &&
                first.getColor().equals(second.getColor()) && first.getColor().getAlpha() == second.getColor().getAlpha();
    }

    /**
     * For a row-edge segment at column: backward fills the in-line segment before it and the two
     * column-edge segments above and below its start edge; forward does the same at column + 1 for
     * its end.
     */
    private void setColumnNeighbors(int row, int column, boolean backward) {
        if (backward) {
            columnPrev.prevCell = borderGrid.getCell(column - 1, row);
            columnPrev.upperCell = cellGrid.getCell(column, row - 1);
            columnPrev.currentCell = cellGrid.getCell(column, row);
        } else {
            columnNext.prevCell = borderGrid.getCell(column + 1, row);
            columnNext.upperCell = cellGrid.getCell(column + 1, row - 1);
            columnNext.currentCell = cellGrid.getCell(column + 1, row);
        }
    }

    /**
     * For a column-edge segment at row: backward fills the in-line segment above and the two
     * row-edge segments on either side of its top edge; forward does the same with row + 1 for its
     * bottom.
     */
    private void setRowNeighbors(int row, int column, boolean backward) {
        if (backward) {
            rowPrev.upperCell = cellGrid.getCell(column, row - 1);
            rowPrev.prevCell = borderGrid.getCell(column - 1, row);
            rowPrev.nextCell = borderGrid.getCell(column, row);
        } else {
            rowNext.upperCell = cellGrid.getCell(column, row + 1);
            rowNext.prevCell = borderGrid.getCell(column - 1, row + 1);
            rowNext.nextCell = borderGrid.getCell(column, row + 1);
        }
    }

    /**
     * Gives the shift for one end of a run from the wider of the two crossing borders passed as
     * upper and left: half of it inward when a neighbour outweighs cell, a quarter inward at an
     * inner edge of a line-style cell, none at other inner edges, and half outward otherwise;
     * reverse marks the start end, where inward is positive.
     */
    private float resolveBorderWidth(TableCell cell, TableCell upper, TableCell left, TableCell right, boolean reverse) {
        if (outweighs(cell, upper, left, right)) {
            float v = scaledWidth(upper, left, 0.5f);
            return reverse ? v : -v;
        } else if (isInnerEdge(cell, upper, left, right)) {
            if (cell.isLineStyle()) {
                float v = scaledWidth(upper, left, 0.25f);
                return reverse ? v : -v;
            }
            return 0f;
        } else {
            float v = scaledWidth(upper, left, 0.5f);
            return reverse ? -v : v;
        }
    }

    /**
     * True when one of the given neighbours ranks above cell: a groove neighbour at least as wide
     * beats any non-groove cell, inset and outset cells lose to any neighbour whose compareTo is
     * greater, and line-style cells lose under the inset or outset check below; a null cell gives
     * false.
     */
    private boolean outweighs(TableCell cell, TableCell upper, TableCell left, TableCell right) {
        if (cell == null) {
            return false;
        }

        if (!cell.isGroove()) {
            if (isDoubleSameWidth(upper, cell) || isDoubleSameWidth(left, cell) || isDoubleSameWidth(right, cell)) {
                return true;
            }
        }

        if (cell.isOutset()) {
            return (upper != null && upper.compareTo(cell, true) > 0)
                    || (left != null && left.compareTo(cell, true) > 0)
                    || (right != null && right.compareTo(cell, true) > 0);
        }

        if (cell.isInset()) {
            return (upper != null && upper.compareTo(cell, true) > 0)
                    || (left != null && left.compareTo(cell, true) > 0)
                    || (right != null && right.compareTo(cell, true) > 0);
        }

        if (cell.isLineStyle()) {
            // A line-style cell loses when upper is inset or outset and left is absent or has
            // comparePriorityTo(193) at most 0, or the same with upper and left swapped.
            return (upper != null && (upper.isInset() || upper.isOutset()) // Check if it's inset or outset
                    && (left == null || left.comparePriorityTo((short) 193) <= 0))
                    || (left != null && (left.isInset() || left.isOutset()) // Check if it's inset or outset
                    && (upper == null || upper.comparePriorityTo((short) 193) <= 0));
        }

        return false;
    }

    private boolean isDoubleSameWidth(TableCell first, TableCell second) {
        return first != null && first.isGroove()
                && second != null && FloatUtils.isNotSignificantlyLess(first.getWidth(), second.getWidth());
    }

    /**
     * Needs cell not three-D and both upper and left present; true when both sort above cell, are
     * light lines and neither is outweighed by the others, or, failing that and with no dark
     * border on the right, when all three are light ridges of one colour.
     */
    private boolean isInnerEdge(TableCell cell, TableCell upper, TableCell left, TableCell right) {
        if (cell.isThreeD() || upper == null || left == null) {
            return false;
        } else if ((comparator.compare(upper, cell) > 0 && comparator.compare(left, cell) > 0 && upper.isLightLine() && left.isLightLine())
                && !outweighs(upper, cell, right, left) && !outweighs(left, cell, right, upper)) {
            return true;
        } else if (right == null || !right.hasDarkVisibleBorder()) {
            return cell.isRidge() && upper.isRidge() && left.isRidge() && cell.getColor().equals(upper.getColor()) && cell.getColor().equals(left.getColor()) && cell.isLightColor() && upper.isLightColor() && left.isLightColor();
        } else {
            return false;
        }
    }

    /**
     * Wider of the two widths times ratio, a missing cell counting as 0; e.g. widths 2 and 4 at
     * 0.5 give 2, and two nulls give 0.
     */
    private float scaledWidth(TableCell first, TableCell second, float ratio) {
        return Math.max(first != null ? first.getWidth() : 0, second != null ? second.getWidth() : 0) * ratio;
    }

    /**
     * Builds the painter for the run in rect: the first three neighbours describe the start end
     * (in-line cell, then two crossing cells) and the last three the far end. A crossing segment
     * is drawn at an end only when exactly one of its crossing cells is present and differs from
     * current, and nothing there outweighs it; current fills the line's own side.
     */
    private com.dallator.xml.core.view.css.border.BorderPainter buildBorder(TableCell current,
                                      boolean vertical,
                                      TableCell upper,
                                      TableCell left,
                                      TableCell right,
                                      TableCell lowerLeft,
                                      TableCell lowerRight,
                                      TableCell lower) {
        if (isPresent(upper)) { // If the upper cell is present, then the neighbors on that side are irrelevant
            left = null;
            right = null;
        }
        if (isPresent(lowerLeft)) { // Likewise for the crossing cell on the other side
            lowerRight = null;
            lower = null;
        }

        boolean leftSideExists = isPresent(left);
        boolean rightSideExists = isPresent(right);
        boolean rightSideConflict = leftSideExists != rightSideExists; // Do the left and right sides differ?
        boolean leftSideExistsB = isPresent(lowerRight);
        boolean rightSideExistsB = isPresent(lower);
        boolean rightSideConflictB = leftSideExistsB != rightSideExistsB; // Do the left and right sides differ?

        // Determine if the left side exists but is the same as the current cell
        if (rightSideConflict) {
            // Left exists (true) only if present and not a ridge pair
            leftSideExists = leftSideExists && differsFrom(left, current);
            // Right exists (true) only if present and not a ridge pair with current
            rightSideExists = rightSideExists && differsFrom(right, current);
            // After matching ridge neighbours are discounted, an end still conflicts only if
            // exactly one side remains.
            rightSideConflict = leftSideExists != rightSideExists;
        }

        // Same check for the other side
        if (rightSideConflictB) {
            leftSideExistsB = leftSideExistsB && differsFrom(lowerRight, current);
            rightSideExistsB = rightSideExistsB && differsFrom(lower, current);
            rightSideConflictB = leftSideExistsB != rightSideExistsB;
        }

        // Calculate if either side has to be used
        if (!rightSideConflict) {
            // With both or neither crossing cell left at an end there is no single side to draw
            // there, so that end's neighbours are dropped.
            left = null;
            right = null;
        }
        if (!rightSideConflictB) {
            lowerRight = null;
            lower = null;
        }
        // One choice serves both ends: if the left-hand crossing cell survives at either end, left
        // and lowerRight are used, otherwise right and lower.
        boolean chooseLeft = leftSideExists || leftSideExistsB;
        TableCell leftChooser = chooseLeft ? left : right;
        TableCell rightChooser = chooseLeft ? lowerRight : lower;

        float borderTop = 0f;
        float borderBottom = 0f;
        Color bottomColor = null;
        Color topColor = null;
        // Sides that receive no segment keep style 1, width 0 and a null colour.
        short bottomBorderStyle = 1;
        short topBorderStyle = 1;
        float borderLeft = 0f;
        float borderRight = 0f;
        Color leftColor = null;
        Color rightColor = null;
        short leftBorderStyle = 1;
        short rightBorderStyle = 1;

        // True for runs from addVerticalBorders; here crossing segments fill the left and right
        // sides, while the else branch puts them on top and bottom.
        if (vertical) {
            // Don't draw a neighbor segment if anything outweighs it.
            if (isPresent(leftChooser) && !outweighs(current, left, right, upper)
                    && (chooseLeft ? !outweighs(left, upper, current, right) : !outweighs(right, upper, current, left))) {
                borderLeft = leftChooser.getWidth();
                leftBorderStyle = leftChooser.getBorderStyle();
                // Crossing segments take defaultColor, not the neighbour's own colour.
                leftColor = defaultColor();
            }
            // The far-end segment is skipped when a far-end neighbour outweighs current or the
            // chosen far-end cell is itself outweighed.
            if (isPresent(rightChooser) && !outweighs(current, lowerRight, lower, lowerLeft)
                    && (chooseLeft ? !outweighs(lowerRight, current, lowerLeft, lower) : !outweighs(lower, current, lowerLeft, lowerRight))) {
                borderRight = rightChooser.getWidth();
                rightBorderStyle = rightChooser.getBorderStyle();
                rightColor = defaultColor();
            }
            // A horizontal run: the current cell fills the line's height (its top or bottom side),
            // the crossing segments take its ends.
            if (chooseLeft) {
                borderBottom = widthOf(current);
                bottomBorderStyle = styleOf(current);
                bottomColor = colorOf(current);
            } else {
                borderTop = widthOf(current);
                topBorderStyle = styleOf(current);
                topColor = colorOf(current);
            }
        } else {
            // Don't draw a neighbor segment if anything outweighs it.
            if (isPresent(leftChooser) && !outweighs(current, left, right, upper)
                    && (chooseLeft ? !outweighs(left, upper, current, right) : !outweighs(right, upper, current, left))) {
                borderTop = leftChooser.getWidth();
                topBorderStyle = leftChooser.getBorderStyle();
                topColor = defaultColor();
            }
            if (isPresent(rightChooser) && !outweighs(current, lowerRight, lower, lowerLeft)
                    && (chooseLeft ? !outweighs(lowerRight, current, lowerLeft, lower) : !outweighs(lower, current, lowerLeft, lowerRight))) {
                borderBottom = rightChooser.getWidth();
                bottomBorderStyle = rightChooser.getBorderStyle();
                bottomColor = defaultColor();
            }
            // Mirrors the branch above: current takes the right side when the left-hand neighbours
            // were chosen, otherwise the left.
            if (chooseLeft) {
                borderRight = widthOf(current);
                rightBorderStyle = styleOf(current);
                rightColor = colorOf(current);
            } else {
                borderLeft = widthOf(current);
                leftBorderStyle = styleOf(current);
                leftColor = colorOf(current);
            }
        }

        final BorderParams borderParams = new BorderParams();
        final BorderStyles borderStyles = new BorderStyles();
        final BorderColors borderColors = new BorderColors();

        borderParams.borderTop = borderTop;
        borderParams.borderBottom = borderBottom;
        borderStyles.setTop(topBorderStyle);
        borderStyles.setBottom(bottomBorderStyle);
        borderColors.setTopColor(topColor);
        borderColors.setRightColor(bottomColor);

        // When rightToLeft is false, the left and right widths, styles and colours are stored
        // swapped.
        if (rightToLeft) {
            borderParams.borderLeft = borderLeft;
            borderParams.borderRight = borderRight;
            borderStyles.setLeft(leftBorderStyle);
            borderStyles.setRight(rightBorderStyle);
            borderColors.setBottomColor(leftColor);
            borderColors.setLeftColor(rightColor);
        } else {
            borderParams.borderLeft = borderRight;
            borderParams.borderRight = borderLeft;
            borderStyles.setLeft(rightBorderStyle);
            borderStyles.setRight(leftBorderStyle);
            borderColors.setBottomColor(rightColor);
            borderColors.setLeftColor(leftColor);
        }

        borderParams.borderBox = rect;
        borderParams.styles = borderStyles;
        borderParams.colors = borderColors;
        borderParams.transform = context.getTransform();


        borderStyles.normalize();

        return context.getBorderFactory().render(borderParams);
    }

    /**
     * False only when both cells are light-coloured ridges of equal colour; such a neighbour
     * counts as part of current rather than as a separate crossing border.
     */
    private boolean differsFrom(TableCell cell, TableCell compare) {
        return !cell.isRidge() || !compare.isRidge() || !cell.getColor().equals(compare.getColor()) || !cell.isLightColor() || !compare.isLightColor();
    }

    /**
     * Grid lines stand in where the table grid is shown but the segment has no dark visible
     * border, SPAN sides excepted; widthOf, styleOf and colorOf then give 1, style 193 and light
     * grey.
     */
    private boolean isGridBorder(TableCell cell) {
        return showTableGrid && !cell.hasDarkVisibleBorder() && cell.getBorderSide() != TableBorders.ElementType2.SPAN;
    }

    private float widthOf(TableCell cell) {
        if (isGridBorder(cell)) {
            return 1f;
        }
        return cell.getWidth();
    }

    private short styleOf(TableCell cell) {
        if (isGridBorder(cell)) {
            return 193;
        }
        return cell.getBorderStyle();
    }

    private Color colorOf(TableCell cell) {
        if (isGridBorder(cell)) {
            return TableLayouter.LIGHT_GRAY;
        }
        return cell.getColor();
    }

    /**
     * A cell whose border is not dark and visible counts as absent here, even when it is drawn as
     * a grid line.
     */
    private boolean isPresent(TableCell cell) {
        return cell != null && cell.hasDarkVisibleBorder();
    }

    /**
     * Parses "black" at opacity 0 through the view's colour converter once; if parsing yields
     * null, fully transparent black is used instead.
     */
    private Color defaultColor() {
        if (defaultBorderColor == null) {
            Color color = context.getColorConverter().parseColorWithOpacity("black", 0f);
            defaultBorderColor = color != null ? color : new Color(0, 0, 0, 0);
        }
        return defaultBorderColor;
    }

    /**
     * Cells around one end of a column-edge run: upperCell is the in-line segment beyond that end,
     * prevCell and nextCell the row-edge segments on either side of the crossing.
     */
    static final class RowNeighbors {
        public TableCell upperCell;
        public TableCell prevCell;
        public TableCell nextCell;

        public void clear() {
            this.upperCell = null;
            this.prevCell = null;
            this.nextCell = null;
        }
    }

    /**
     * Cells around one end of a row-edge run: prevCell is the in-line segment beyond that end,
     * upperCell and currentCell the column-edge segments above and below the crossing.
     */
    static final class ColumnNeighbors {
        public TableCell prevCell;
        public TableCell upperCell;
        public TableCell currentCell;

        public void clear() {
            this.prevCell = null;
            this.upperCell = null;
            this.currentCell = null;
        }
    }

}
