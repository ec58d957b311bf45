package com.dallator.edf.tables;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.RootDeletionOperation;
import com.dallator.edf.editop.SelectionEditOp;
import com.dallator.edf.nodeedit.ContentOperation;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.text.TextRange;

import java.util.ArrayList;
import java.util.List;

import javax.swing.ListModel;

import org.w3c.dom.Node;

/**
 * Operation deleting the table columns covered by a list of cells. 
 * Removes the column specs and the cells of these columns, and then any 
 * rows, row groups or the whole table left empty.
 */
 final class ColumnDeleteOperation extends SelectionEditOp {

    //
    //  Members
    //
    
    private ListModel cellList;
    /**
     * Set during doEdit and read through getFirstPosition. It stays null when doEdit returns
     * early.
     */
    private BoundaryPoint rowsBefore;
    private BoundaryPoint rowsAfter;
    private XMLEditorKit editorKit;
    private TableToolkit toolkit;
    private Node table;
    /**
     * Shared list handed to the delegates through updateItems. It holds the items read at the
     * start and the two boundary points, and is cleared again in releaseResources.
     */
    private ArrayList pendingParts;
    private ColumnRemoveOperation columnOp;
    private ContentOperation cellOp;
    private RootDeletionOperation tableOp;

    //
    //  Constructors
    //
    
    /**
     * Creates a new deletion operation for table columns without an 
     * editor kit.
     */
    public ColumnDeleteOperation() {
        this(null);
    }

    /**
     * Creates a new deletion operation for table columns using the given 
     * editor kit.
     */
    public ColumnDeleteOperation(XMLEditorKit editorKit) {
        super(editorKit, "Table Column Deletion");        
    }

    //
    //  Accessors
    //

    /**
     * Sets the list model holding the cells whose columns are deleted.
     * The list items have to be nodes representing cells inside the same table
     * node, otherwise the operation does nothing.
     * 
     * @param model the list model targeting table cells.
     */
    public void setCellList(ListModel model) {
        this.cellList = model;
    }
    
    /**
     * Returns the list model holding the cells whose columns are deleted.
     * 
     * @return a ListModel object containing a set of XML nodes.
     */
    public ListModel getCellList() {
        return this.cellList;
    }

    //
    //  Methods
    //
    
    /**
     * Passes the editor kit on to the delegate operations used within 
     * this edit operation.
     * 
     * @param editorKit an XMLEditorKit instance.
     */
    @Override
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);
        if (this.columnOp != null) {
            this.columnOp.setEditorKit(editorKit);
        }
        if (this.cellOp != null) {
            this.cellOp.setEditorKit(editorKit);
        }
        if (this.tableOp != null) {
            this.tableOp.setEditorKit(editorKit);
        }
    }
    
    /**
     * Returns a copy of the boundary point before the deleted columns, 
     * or null if there is none.
     */
    @Override
    public BoundaryPoint getFirstPosition() {
        if (this.rowsBefore != null) {
            // A copy is returned so callers cannot change the stored point.
            return new BoundaryPoint(this.rowsBefore);
        }
        return this.rowsBefore;
    }
    
    /**
     * Returns a copy of the boundary point after the deleted columns, 
     * or null if there is none.
     */
    @Override
    public BoundaryPoint getLastPosition() {
        if (this.rowsAfter != null) {
            return new BoundaryPoint(this.rowsAfter);
        }
        return this.rowsAfter;
    }
    
    /**
     * Deletes the columns covered by the cells of the cell list, then
     * removes rows, groups or the table left empty.
     */
    @Override
    public void doEdit() {
        
        // Cleared first so that a cancelled pass reports no positions from an earlier pass.
        clearBoundaries();
        try {
            this.editorKit = getEditorKit();
            this.toolkit = getTableToolkit();
            if ((this.editorKit == null) 
                    || (this.cellList == null)) {
                // Cancel operation if any of the essential data isn't set.
                return;
            }
            this.table = findCommonTable();
            // Cancels unless the table is found and the operation is either silent or the table is
            // not restricted for deletion.
            if ((this.table == null) 
                || !(isSilent() 
                    || !this.editorKit.isRestrictedNode(this.table,
                                                          false, 
                                                          CssFlagMatcher.DELETE))) {
                // Cancel operation if there was no single common table
                // node for all the cells or the table is restricted.
                return;
            }
            // Also exit if no column range could be computed.
            TextRange columns = computeColumnRange();
            if (columns == null) {
                return;
            }
            // The pending list is filled before the delegates are created, because the ensure
            // methods pass it to them through updateItems.
            initPending();
            // Column specs are removed before the cells, and empty rows and groups are removed
            // last, once the cells are gone.
            removeColumnSpec(columns);
            deleteCellsInColumns(columns);
            removeEmptyRowsAndGroups();
        } finally {
            releaseResources();
        }
    }
    
    //
    //  Private methods
    //
    
    /**
     * Runs the column removal for each column index of the given range,
     * from the last one to the first one.
     * 
     * @param range {@link TextRange} instance holding a column range to remove.
     */
    private void removeColumnSpec(TextRange range) {
        ensureColumnOp();
        this.columnOp.setTable(this.table);
        // Columns are removed from the last index backwards, so the lower indices still point to
        // the same columns.
        for (int col = range.getLast(); col >= range.index; col--) {
            this.columnOp.setColumn(col);
            this.columnOp.doEdit();
        }
    }
    
    /**
     * Removes the cells of all rows within the given column range, after
     * recording the boundary points before and after the range.
     * 
     * @param cols the range of columns to delete in the form of a text range.
     */
    private void deleteCellsInColumns(TextRange cols) {
        VirtualTable vt = new VirtualTable(this.toolkit, this.table);
        int col1 = cols.index;
        int col2 = cols.getLast();
        // The boundary points are built before any cell is removed, while the columns next to the
        // range still exist. Example: with columns 2 to 4, the point before uses column 1 in the
        // first row and the point after uses column 5 in the last row.
        this.rowsBefore = buildBoundary(vt, false, col1 - 1, true);
        if (this.rowsBefore != null) {
            // Added to the shared pending list, so delegates that hold this list see the
            // positions.
            this.pendingParts.add(this.rowsBefore);
        }
        this.rowsAfter = buildBoundary(vt, true, col2 + 1, false);
        if (this.rowsAfter != null) {
            this.pendingParts.add(this.rowsAfter);
        }
        
        Node cell;
        ensureCellOp();
        int rows = vt.getRowCount();
        // Cells are removed from the last row and column backwards, so the grid positions not yet
        // visited stay the same.
        for (int row = rows - 1; row >= 0; row--) {
            for (int col = col2; col >= col1; col--) {
                // The same virtual cell may be returned for several grid positions, for example
                // when a cell spans several columns. It can also be null, and it is passed on to
                // the delegate as it is.
                cell = vt.getCellNode(row, col);
                this.cellOp.setNode(cell);
                this.cellOp.doEdit();
            }
        }
    }
    
    /**
     * Removes the whole table if it has no cell left, otherwise removes
     * all rows and row groups that are left empty.
     */
    private void removeEmptyRowsAndGroups() {
        Node first = this.toolkit.getFirstCellOfTable(this.table);
        // No cell is left anywhere in the table, so the whole table is removed instead of its rows
        // one by one.
        if (first == null) {
            // no cells are left in the table, so the entire table is 
            // to be removed
            ensureTableOp();
            this.tableOp.setStartPoint(new CaretRange(this.table));
            this.tableOp.setEndPoint(new CaretRange(this.table));
            this.tableOp.doEdit();
        }
        else {
            // delete any rows that are empty, from first one to last one.
            Node next;
            Node row = this.toolkit.getFirstRow(this.table);
            while (row != null) {
                // The next row is fetched before the current row may be removed.
                next = this.toolkit.getNextRow(row);                
                first = this.toolkit.getFirstCell(row);
                if (first == null) {
                    ensureCellOp();
                    this.cellOp.setNode(row);
                    this.cellOp.doEdit();
                }
                row = next;
            }
            // do the same for any groups
            Node group = this.toolkit.getFirstTableGroup(this.table, (short) 0);
            while (group != null) {
                next = this.toolkit.getNextTableGroup(group, (short) 0);
                first = this.toolkit.getFirstRowOfGroup(group);
                if (first == null) {
                    ensureCellOp();
                    this.cellOp.setNode(group);
                    this.cellOp.doEdit();
                }
                group = next;
            }
        }    
    }
    
    /**
     * Finds the table holding all cells of the cell list.
     * 
     * @return the table node holding all the cells for this operation, or 
     *      <code>NULL</code> if the cells belong to different tables.
     */
    private Node findCommonTable() {
        if (this.cellList != null) {
            int len = this.cellList.getSize();
            if (len > 0) {
                // Returns null as soon as one cell is in a different table than the first cell.
                Node first = this.toolkit.getTableForCell((Node) this.cellList.getElementAt(0));
                if (first != null) {
                    Node next;
                    for (int i = 1; i < len; i++) {
                        next = (Node) this.cellList.getElementAt(i);
                        if (this.toolkit.getTableForCell(next) != first) {
                            first = null;
                            break;
                        }
                    }
                    return first;
                }
            }
        }
        return null;
    }
    
    /**
     * Computes the column range covered by the cells in {@link #cellList},
     * taking their column spans into account.
     *  
     * @return a text range holding the first column and the number of 
     *      columns covered, or <code>NULL</code> if no column range 
     *      could be computed.
     */
    private TextRange computeColumnRange() {
        if (this.cellList != null) {
            int len = this.cellList.getSize();
            if (len > 0) {
                VirtualTable vt = new VirtualTable(this.toolkit, this.table);
                int col1 = Integer.MAX_VALUE;
                int col2 = Integer.MIN_VALUE;
                Node cell;
                int col;
                int cols;
                for (int i = 0; i < len; i++) {
                    cell = (Node) this.cellList.getElementAt(i);
                    // Cells whose index is not found (-1) are skipped. If all cells are skipped,
                    // the method returns null.
                    col = vt.indexOfCellInRow(cell);
                    if (col != -1) {
                        if (col < col1) {
                            col1 = col;
                        }
                        // Example: a cell at column 2 with span 3 covers up to column 4.
                        cols = col + (this.toolkit.getColumnSpanByAttr(cell) - 1);
                        if (cols > col2) {
                            col2 = cols;
                        }
                    }
                }
                if ((col1 != Integer.MAX_VALUE) 
                        && (col2 != Integer.MIN_VALUE) && (col1 <= col2)) {
                    // The range holds the start column and the count. Example: columns 2 to 4 give
                    // (2, 3).
                    TextRange result = new TextRange(col1, col2 - col1 + 1);
                    // return a general range spec holding the calculated span
                    return result;
                }
            }
        }
        // invalid or empty cell range
        return null;
    }
    
    /**
     * With atTail set, the point comes from the last row, or the table end when there is no cell
     * at that column. Otherwise it comes from the first row, or the table start. For col -1 the
     * virtual table is expected to return no cell.
     */
    private BoundaryPoint buildBoundary(VirtualTable vt, boolean atTail, int col, boolean end) {
        if (atTail) {
            VirtualCell vc = vt.cellAt(vt.getRowCount() - 1, col);
            if (vc != null) {
                return BoundaryPoint.atCell(vc.getCell(), end);
            }
            return BoundaryPoint.atTableEnd(vt.getTableNode());
        }
        else {
            VirtualCell vc = vt.cellAt(0, col);
            if (vc != null) {
                return BoundaryPoint.atCell(vc.getCell(), end);
            }
            return BoundaryPoint.atTableStart(vt.getTableNode());
        }
    }
    
    private void clearBoundaries() {
        this.rowsBefore = null;
        this.rowsAfter = null;
    }
    
    /**
     * Releases the references held during a pass of {@link #doEdit()}.
     */
    private void releaseResources() {
        this.editorKit = null;
        this.toolkit = null;
        this.table = null;
        if (this.pendingParts != null) {
            this.pendingParts.clear();
        }
    }
    
    private void initPending() {
        if (this.pendingParts == null) {
            this.pendingParts = new ArrayList();
        }
        else {
            this.pendingParts.clear();
        }
        // Items that were read are placed first in the shared list, before the boundary points.
        List items = readItems();
        if (items != null) {
            this.pendingParts.add(items);
        }
    }
    
    /**
     * Creates the {@link ColumnRemoveOperation} used to remove the column
     * specs, if not done yet.
     */
    private void ensureColumnOp() {
        if (this.columnOp == null) {
            this.columnOp = new ColumnRemoveOperation(this.editorKit);
            // updateItems is called only when the delegate is created, so the delegate keeps the
            // same list instance, which is reused on each pass.
            this.columnOp.updateItems(this.pendingParts);
            this.columnOp.setSilent(true);
        }
    }
    
    /**
     * Creates the {@link ContentOperation} used to remove cells, rows and
     * groups, if not done yet.
     */
    private void ensureCellOp() {
        if (this.cellOp == null) {
            this.cellOp = new ContentOperation(this.editorKit);
            this.cellOp.updateItems(this.pendingParts);
            this.cellOp.setSilent(true);
        }
    }
    
    /**
     * Creates the {@link RootDeletionOperation} used to remove an empty 
     * table, if not done yet.
     */
    private void ensureTableOp() {
        if (this.tableOp == null) {
            this.tableOp = new RootDeletionOperation(this.editorKit);
            this.tableOp.updateItems(this.pendingParts);
            this.tableOp.setSilent(true);
            // Always mode 3, the same value RowDeleteOperation uses in place of 2.
            this.tableOp.setMode(3);
        }
    }

}
