/*
 * Models a table row in the box tree, reaching its group by casting its parent to RowGroupBox and
 * its table through that group. It keeps a per-column cell list that may hold nulls or repeat a
 * cell, and derives a cached list of distinct cells from it. A computed height is set by layout
 * and can be grown by shares of extra height. Helpers walk rows across neighbouring groups, and
 * attaching or detaching tells the table to clear its row indices.
 */
package com.dallator.xml.core.view.css.table2;

import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.css.parser.selectors.PseudoClassCombination;
import com.dallator.util.FloatUtils;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxFlag;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.ArrayList;

import org.w3c.dom.Node;

public class TableRowBox2 extends BlockBox {
    /**
     * One entry per column slot, possibly null or repeating a cell; getCell indexes it directly.
     */
    private final ArrayList<TableCellBox> cells = new ArrayList<>();
    /**
     * Cache behind getUniqueCells, valid only while CELLS_UNIQUE_COMPUTED is set; resetUniqueCells
     * invalidates it.
     */
    private final ArrayList<TableCellBox> uniqueCells = new ArrayList<>();
    private float computedHeight;
    private int rowIndex;

    public TableRowBox2(Node node, ViewRoot context, PseudoClassCombination ruleCombination) {
        super(node, context, ruleCombination);
    }

    @Override
    public final BoxType getBoxViewType() {
        return BoxType.TABLE_ROW;
    }

    @Override
    public final boolean needsLayout(float availableHeight) {
        // Always reports that layout is needed, whatever the available height.
        return true;
    }

    @Override
    protected void onAttached() {
        notifyTableParent(getParent());
    }

    @Override
    protected void onDetached(BlockBox boxContext) {
        notifyTableParent(boxContext);
    }

    /**
     * Acts only when the given box is a row group whose parent is a table; onAttached passes the
     * current parent, onDetached its boxContext argument.
     */
    private void notifyTableParent(BlockBox boxContext) {
        if (boxContext.isTableRowGroup()) {
            BlockBox boxParent = boxContext.getParent();
            if (boxParent != null && boxParent.isTable()) {
                ((TableBox) boxParent).clearRowIndices();
            }
        }
    }

    void setRowIndex(int index) {
        rowIndex = index;
    }

    public int getRowIndex() {
        // ensure, that row indices have been determined
        TableLayouter sharedTableData = getTable().getSharedTableData();
        sharedTableData.getRowBoxes();

        return rowIndex;
    }

    void setComputedHeight(float computedHeight) {
        this.computedHeight = computedHeight;
    }

    float getComputedHeight() {
        return computedHeight;
    }

    /**
     * Adds a share of the height distributed over the rows of a group.
     */
    public void addExtraHeight(float extraHeight) {
        // Adds onto the height set by setComputedHeight, so repeated calls accumulate; e.g. 40
        // plus 12.5 gives 52.5.
        computedHeight += extraHeight;
    }

    public int getCellCount() {
        return cells.size();
    }

    /**
     * Fixed only when the height length is not isUnitTwo and the content height matches the box
     * height within FloatUtils' tolerance.
     */
    public boolean hasFixedHeight() {
        // check if height is fixed
        return !getHeightLength().isUnitTwo() && FloatUtils.isApproximatelyEqual(getContentHeight(), getHeight());
    }

    int lookupIndex() {
        // Gives -1 when the table's index map has no entry for this row.
        Integer indexValue = getTable().getRowIndices().get(this);
        return indexValue != null ? indexValue : -1;
    }

    public boolean isTopOfSection() {
        // Only the first row of a group that isFirstBodyGroup qualifies; rows of any other group
        // give false.
        if (!isFirstChild()) {
            return false;
        }

        RowGroupBox parentSection = getSection();
        return parentSection != null && parentSection.isFirstBodyGroup();
    }

    /**
     * Compares with the group findEdgeSection(false, false) returns, so the last row of any other
     * group is not last in the table.
     */
    public boolean isLastInTable() {
        // find last row of last section
        return isLastChild() && getSection() == getTable().findEdgeSection(false, false);
    }

    /**
     * Whether this row, a continuation twin, still stands in the same row group as its previous
     * twin, so that it can be merged back into it (as twins with a sibling twin are in
     * RangeOperation and TwinPuller); a twin moved on into a continuation group is not.
     */
    public boolean isMovable() {
        BlockBox previous = getPreviousTwin();
        // A row without a previous twin, or with a null parent, gives false.
        return previous != null && getParent() != null && getParent() == previous.getParent();
    }

    public boolean isFinalRow() {
        // Also requires that the table itself has no next twin.
        return !getTable().hasNextTwin() && isLastInTable();
    }

    public boolean isFirstRowOfSection() {
        if (!isFirstChild()) {
            return false;
        }

        RowGroupBox section = getSection();
        // Only body groups that are first twins count, and then only if isTopBodyGroup holds; rows
        // in other groups give false.
        if (section != null && section.isBodyGroup() && section.isFirstTwin()) {
            return section.isTopBodyGroup();
        }
        return false;
    }

    public boolean isLastRowOfSection() {
        if (!isLastChild()) {
            return false;
        }

        RowGroupBox section = getSection();
        // Only body groups that are last twins count, and then only if isBottomBodyGroup holds.
        if (section != null && section.isBodyGroup() && section.isLastTwin()) {
            return section.isBottomBodyGroup();
        }
        return false;
    }

    public boolean allCellsEmpty() {
        // Stops at the first non-empty cell; a row with no cells counts as all empty.
        for (TableCellBox child = getFirstCell(); child != null; child = child.getNextCell()) {
            if (!child.isEmpty()) {
                return false;
            }
        }
        return true;
    }

    public BlockBox getCaptionBox() {
        return getTable().getCaptionBox();
    }

    public TableBox getTable() {
        // Throws NullPointerException when the row has no parent, since getSection then returns
        // null.
        return getSection().getTable();
    }

    public RowGroupBox getSection() {
        return (RowGroupBox) getParent();
    }

    public TableRowBox2 getNextRow(boolean inGroup) {
        return findRow(true, inGroup);
    }

    public TableRowBox2 getPreviousRow(boolean inGroup) {
        return findRow(false, inGroup);
    }

    /**
     * Tries the adjacent sibling row first, then walks adjacent groups in the same direction,
     * passing inGroup to findAdjacentGroup, and returns the edge row of the first group that has
     * one; empty groups are passed over and null means none was found.
     */
    public TableRowBox2 findRow(boolean forward, boolean inGroup) {
        TableRowBox2 row = getSiblingRow(forward);
        if (row != null) {
            return row;
        }

        RowGroupBox currentSection = getSection();
        for (RowGroupBox section = currentSection.findAdjacentGroup(forward, inGroup); section != null; section = section.findAdjacentGroup(forward, inGroup)) {
            row = section.getEdgeRow(forward);
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    public TableRowBox2 getSiblingRow(boolean forward) {
        // Throws ClassCastException if the sibling box is not a TableRowBox2.
        return (TableRowBox2) getSibling(forward);
    }

    public TableRowBox2 getNextSiblingRow() {
        return (TableRowBox2) getNextSibling();
    }

    public TableRowBox2 getPreviousSiblingRow() {
        return (TableRowBox2) getPreviousSibling();
    }

    public TableCellBox getChildCell(boolean last) {
        return (TableCellBox) getChild(last);
    }

    public TableCellBox getFirstCell() {
        return (TableCellBox) getFirstChild();
    }

    public TableCellBox getLastCell() {
        return (TableCellBox) getLastChild();
    }

    /**
     * Returns the list itself, so changes made by callers affect this row.
     */
    public ArrayList<TableCellBox> getCells() {
        return cells;
    }

    public ArrayList<TableCellBox> getUniqueCells() {
        // Rebuilt only while the flag is clear; drops nulls and adjacent repeats, so [A, A, null,
        // B] gives [A, B], while [A, B, A] stays [A, B, A].
        if (!hasFlag(BoxFlag.CELLS_UNIQUE_COMPUTED)) {
            setFlag(BoxFlag.CELLS_UNIQUE_COMPUTED);

            uniqueCells.clear();
            TableCellBox lastCell = null;
            for (int i = 0; i < cells.size(); i++) {
                TableCellBox cell = cells.get(i);
                if (cell != null && cell != lastCell) {
                    uniqueCells.add(lastCell = cell);
                }
            }
        }

        return uniqueCells;
    }

    final void resetUniqueCells() {// invalidate list of unique cells, next call will compute a fresh list
        uniqueCells.clear();
        clearFlag(BoxFlag.CELLS_UNIQUE_COMPUTED);
    }

    public TableCellBox getCell(int index) {
        // Out-of-range indexes, negatives included, give null instead of throwing.
        return index >= 0 && index < cells.size() ? cells.get(index) : null;
    }

    /**
     * Marks this row for a new layout.
     */
    public void invalidateLayout() {
        invalidate(UpdateLevel.NEED_LAYOUT);
    }

    public void invalidateSection() {
        RowGroupBox rowGroup = getSection();
        // Detaches the whole row group from layout, not just this row.
        rowGroup.detachFromLayout();
    }

    public void refreshCells() {
        // Acts only with collapsed borders; each distinct cell registers once, even when it fills
        // several column slots.
        if (getTable().hasCollapsedBorders()) {
            ArrayList<TableCellBox> cells = getUniqueCells();
            for (TableCellBox cellBox : cells) {
                cellBox.registerWithTable();
            }
        }
    }
}
