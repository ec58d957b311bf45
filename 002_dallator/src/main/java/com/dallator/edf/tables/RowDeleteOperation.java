package com.dallator.edf.tables;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RootDeletionOperation;
import com.dallator.edf.nodeedit.ContentOperation;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Operation deleting a table row node or a range of cells within a row.
 * The actual removal of nodes is done by delegate edit operations.
 */
public class RowDeleteOperation extends EditOperation {

    //
    //  Members
    //
    
    private Node row;
    /**
     * Only one of row or firstCell/lastCell is meant to be in effect: setRow clears both cells and
     * each cell setter clears row.
     */
    private Node firstCell;
    private Node lastCell;
    /**
     * Mode 1 makes deleteCellsBetween skip deferred deletion and makes deleteRowRange report
     * deletability 3 without asking the editor kit.
     */
    private int mode;
    private List selection;
    /**
     * Read by doEdit: 1 deletes a cell range with a deletability check, 2 removes the row node, 3
     * deletes the cells with operation mode 2 directly. Any other value does nothing.
     */
    private int operation;
    /**
     * Set by doEdit. It is reset to 3 at the start of every pass, so it shows 3 whenever doEdit
     * returns early.
     */
    private int deletability;
    private XMLEditorKit editorKit;
    private TableToolkit toolkit;
    /**
     * Cells kept for deferred deletion within one deleteCellsBetween call. The list is cleared
     * before that call returns and again in releaseResources.
     */
    private ArrayList pendingRows;
    private RootDeletionOperation rowOp;
    private FormattingCleaner cellOp;
    private ContentOperation followUpOp;
    
    //
    //  Constructors
    //
    
    /**
     * Creates a new deletion operation for table rows without an editor kit.
     */
    public RowDeleteOperation() {
        // Without an editor kit, doEdit returns at once until setEditorKit is called.
        this(null);
    }

    /**
     * Creates a new deletion operation for table rows using the given 
     * editor kit.
     */
    public RowDeleteOperation(XMLEditorKit editorKit) {
        super(editorKit, "Table Row Deletion");        
    }

    //
    //  Accessors
    //

    /**
     * Sets the node representing the table row to delete. Resets the 
     * first and last cell properties.
     * 
     * @param row the node to delete.
     */
    public void setRow(Node row) {
        this.row = row;
        this.firstCell = null;
        this.lastCell = null; 
    }
    
    /**
     * Returns the node representing the table row that 
     * this operation is set to delete.
     * 
     * @return the node marked for deletion.
     */
    public Node getRow() {
        return this.row;
    }
    
    /**
     * Sets the cell at which the deletion starts. Resets the row 
     * property.
     * 
     * @param firstCell the node representing the first cell for the deletion
     *    operation.
     */
    public void setFirstCell(Node firstCell) {
        this.firstCell = firstCell;
        this.row = null;
    }
    
    /**
     * Returns the cell at which this operation will start to delete.
     * 
     * @return the first cell to be deleted.
     */
    public Node getFirstCell() {
        return this.firstCell;
    }
    
    /**
     * Sets the cell at which the deletion ends. Resets the row 
     * property.
     * 
     * @param lastCell the node representing the last cell for the deletion
     *    operation.
     */
    public void setLastCell(Node lastCell) {
        this.lastCell = lastCell;
        this.row = null;
    }
    
    /**
     * Returns the cell at which this operation will end to delete.
     * 
     * @return the last cell to be deleted.
     */
    public Node getLastCell() {
        return this.lastCell;
    }

    /**
     * Sets the mode for the deletion operation.
     * 
     * @param mode mode constant for the deletion operation.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
    
    /**
     * Returns the mode for this deletion operation.
     * 
     * @return the current mode setting for the operation.
     */
    public int getMode() {
        return this.mode;
    }
  
    /**
     * Sets the list that is passed on to the delegate deletion operation.
     * 
     * @param selection the list to pass on.
     */
    public void setSelection(List selection) {
        this.selection = selection;
    }
    
    /**
     * Returns the list that is passed on to the delegate deletion operation.
     * 
     * @return the list to pass on to subsequent operations.
     */
    public List getSelection() {
        return this.selection;
    }

    /**
     * Sets which kind of deletion {@link #doEdit()} performs.
     * 
     * @param operation integer specifying the kind of deletion.
     */
    public void setOperation(int operation) {
        this.operation = operation;
    }
    
    /**
     * Returns the current operation setting.
     * 
     * @return an integer describing the kind of deletion.
     */
    public int getOperation() {
        return this.operation;
    }

    /**
     * Delegates that already exist keep their own editor kit reference, so a new kit is forwarded
     * to them. rowOp is not forwarded here.
     */
    @Override
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);
        if (this.cellOp != null) {
            this.cellOp.setEditorKit(editorKit);
        }
        if (this.followUpOp != null) {
            this.followUpOp.setEditorKit(editorKit);
        }
    }

    /**
     * Meaningful only after doEdit. Operation 1 sets it from the cell results; the other
     * operations leave the reset value of 3.
     */
    public int getDeletability() {
        return this.deletability;
    }

    //
    //  Methods
    //
    
    @Override
    public void doEdit() {
        // Reset happens before the early-return checks, so a cancelled pass never reports the
        // previous pass's value.
        resetDeletability();
        try {
            this.editorKit = getEditorKit();
            this.toolkit = getTableToolkit();
            // Runs when an editor kit is present and either both cells or the row are set. A
            // single cell alone is not enough.
            if (this.editorKit == null 
                    || (this.firstCell == null 
                        || this.lastCell == null) && row == null) {
                return;
            }
            switch (operation) {
                case 1:
                    // If both cells are null, the start and end cells are looked up from the row
                    // set by setRow.
                    deleteRowRange(getStartCell(), getEndCell());
                    break;
                    
                case 2:
                    removeRowNode(this.row);
                    break;
                    
                case 3:
                    Node start = getStartCell();
                    Node end = getEndCell();
                    // Unlike case 1, a null common row is not checked here and is passed on to
                    // getTableForRow.
                    Node row = getCommonRow(start, end);
                    Node table = this.toolkit.getTableForRow(row);
                    if (table != null) {
                        deleteCellsBetween(start, end, 2);
                    }
                    break;
            }
        } finally {
            // Always runs, even after an early return, so the kit, toolkit and kept cells are
            // never held past the pass.
            releaseResources();
        }
    }
        
    
    //
    //  Private methods
    //
    
    /**
     * Deletes a range of cells within one table row and records the 
     * resulting deletability.
     * 
     * @param startCell XML node representing the first table cell to delete.
     * @param endCell XML node representing the last table cell to delete.
     */
    private void deleteRowRange(Node startCell, Node endCell) {
        // ensure that a cell range within a table row has been selected
        Node row = getCommonRow(startCell, endCell);
        // A null row means the cells lie in different rows or in reverse document order, and
        // deletability then stays at the reset value of 3.
        if (row != null) {      
            // The first pass uses mode 1. Its highest cell result decides whether a second pass
            // with mode 2 follows.
            switch (deleteCellsBetween(startCell, endCell, 1)) {
                case 1:
                    // unless mode 1 is set, ask the editor kit whether the 
                    // row itself may be deleted
                    int deletability = this.mode == 1
                            ? 3
                            : this.editorKit.determineDeletability(row, isSilent());
                    // When the result is not 1, every cell is deleted again with mode 2. With mode
                    // 1 set this always happens, because deletability is then fixed at 3.
                    if (deletability != 1) {
                        deleteCellsBetween(startCell, endCell, 2);
                    }
                    this.deletability = deletability;
                    break;
                    
                case 2:
                    // Some cell returned 2. The result becomes 1 when the row is a restriction
                    // container and 2 otherwise.
                    if (this.editorKit.isRestrictionContainer(row)) {
                        this.deletability = 1;
                    }
                    else {
                        this.deletability = 2;
                    }
                    break;
                    
                case 3:
                    this.deletability = 3;
                    break;
            }
        }
    }
    
    /**
     * Deletes the cells of a table row, walking backwards from the given 
     * end cell to the given start cell.
     * 
     * @param startCell XML node representing the first cell in a row to delete.
     * @param endCell XML node representing the last cell in a row to delete.
     * @param operationMode integer passed on to the deletion of each cell.
     * @return the highest result of the cell deletions.
     */
    private int deleteCellsBetween(Node startCell, Node endCell, int operationMode) {
        
        // cells are kept for a deferred deletion only if the range covers
        // the whole row
        boolean processRows = (this.mode != 1)
                                && this.toolkit.getPreviousCell(startCell) == null
                                && this.toolkit.getNextCell(endCell) == null;
        // The starting value sets a floor on the result. With a whole-row range in a mode other
        // than 1 the floor is 1, otherwise 3, so a narrower range never returns less than 3.
        int result = processRows 
                            ? 1 
                            : 3;
        
        // walk the given cell range backwards, starting with the last cell
        Node prevCell;
        Node cell = endCell;
        while (cell != null) {
            // The predecessor is fetched before the cell is deleted, because after deletion it may
            // no longer be reachable from the cell.
            prevCell = this.toolkit.getPreviousCell(cell);
            // Compared by identity before deletion. If startCell is never reached, the walk runs
            // on to the first cell of the row.
            boolean rangeEnd = (cell == startCell);
                
            // This first call uses the given mode. A cell is deleted with mode 2 only after it
            // reports result 1.
            int curResult = deleteRow(cell, operationMode);
            if (curResult > result) {
                result = curResult;    
            }
            // Once processRows is false, each result-1 cell is deleted with mode 2 right away,
            // unless the given mode was already 2.
            if (curResult == 1 && operationMode != 2) {
                if (processRows) {
                    // keep the cell; it is deleted later if another cell
                    // of the range fails
                    queueRow(cell);
                }
                else {
                    deleteRow(cell, 2);
                }
            }
            else if (processRows) {
                // a cell failed, so delete the kept cells now and stop
                // keeping further ones
                flushQueuedRows();
                processRows = false;
            }
            if (rangeEnd) {
                // reached the first cell of the range
                break;
            }
            cell = prevCell;
        }
        
        // Cells still kept when all results were 1 are left in the document. The caller decides
        // about them through the returned result.
        if (this.pendingRows != null) {
            // drop cells that were kept but not deleted
            this.pendingRows.clear();
        }
        // The largest result seen, but never below the starting floor.
        return result;
    }
    
    /**
     * Deletes the given node with the delegate root deletion operation.
     * 
     * @param row XML node to delete.
     * @param operationMode integer specifying the kind of deletion.
     * @return the result of the delegate operation.
     */
    private int deleteRow(Node row, int operationMode) {
        ensureRowOp();
        this.rowOp.setRootNode(row);
        // The delegate is reused across calls, so all its inputs are set again each time.
        this.rowOp.setItems(getItems());
        this.rowOp.setSilent(isSilent());
        this.rowOp.setFormats(this.selection);
        // The delegate receives 3 whenever this code asks for mode 2.
        this.rowOp.setMode(adjustOperation(operationMode));
        this.rowOp.doEdit();
        return this.rowOp.getResult();
    }
    
    /**
     * Keeps the given node for a deferred deletion.
     * 
     * @param node XML node to keep.
     */
    private void queueRow(Node node) {
        // A null node is ignored and never queued.
        if (node != null) {
            if (this.pendingRows == null) {
                this.pendingRows = new ArrayList();
            }
            this.pendingRows.add(node);
        }
    }

    /**
     * Deletes the kept nodes and clears the list.
     */
    private void flushQueuedRows() {
        if (this.pendingRows != null) {
            int len = this.pendingRows.size();
            if (len > 0) {
                Node temp;
                for (int i = 0; i < len; i++) {
                    temp = (Node) this.pendingRows.get(i);
                    // Each kept cell is deleted with mode 2, in the order it was queued, which is
                    // last cell first.
                    deleteRow(temp, 2);
                }
                this.pendingRows.clear();
            }
        }
    }

    /**
     * Deletes an entire table row node with the delegate operations, unless
     * the row is restricted and the operation is not silent.
     * 
     * @param row node representing the row to delete.
     */
    private void removeRowNode(Node row) {
        // A silent operation deletes the row even when it is restricted.
        if (row != null && (isSilent() 
                    || !this.editorKit.isRestrictedNode(row, false, CssFlagMatcher.DELETE))) {
            // The FormattingCleaner runs on the row first, then the ContentOperation runs on the
            // same row.
            ensureCellOp();
            this.cellOp.setNode(row);
            this.cellOp.setItems(getItems());
            this.cellOp.doEdit();
            ensureFollowUpOp();
            this.followUpOp.setNode(row);
            this.followUpOp.setItems(getItems());
            this.followUpOp.doEdit();                
        }
    }

    /**
     * Returns the first cell of the range to delete by this operation. 
     * This is either the node set by 
     * {@link #setFirstCell(Node)}, or
     * the first cell inside a row node set by 
     * {@link #setRow(Node)}.
     * @return the first cell found for this operation.
     */
    private Node getStartCell() {
        Node cell;
        if (this.firstCell != null) {
            cell = this.firstCell;
        }
        else {
            // Used when firstCell is null. With row also null, this depends on how the toolkit
            // treats a null row.
            cell = this.toolkit.getFirstCell(this.row);
        }
        return cell;
    }
    
    /**
     * Returns the last cell of the range to delete by this operation. 
     * This is either the node set by 
     * {@link #setLastCell(Node)}, or
     * the last cell inside a row node set by 
     * {@link #setRow(Node)}.
     * @return the last cell found for this operation.
     */
    private Node getEndCell() {
        Node cell;
        if (this.lastCell != null) {
            cell = this.lastCell;
        }
        else {
            cell = this.toolkit.getLastCell(this.row);
        }
        return cell;
    }
    
    /**
     * Checks whether the two given cells belong to the same table row and
     * the end cell does not precede the start cell in document order.
     * 
     * @param start the first cell of the range.
     * @param end the last cell of the range.
     * @return the common row of both cells if the check succeeds, 
     *      null otherwise.     
     */
    private Node getCommonRow(Node start, Node end) {
        Node result = null;
        Node startRow = this.toolkit.getRowForCell(start);
        Node endRow = this.toolkit.getRowForCell(end);
        if (startRow != null 
                && endRow == startRow
                && com.dallator.util.dom.DomUtil.compareDocumentOrder(end, start) >= 0) {
            result = startRow;
        }
        return result;
    }
    
    /**
     * Maps operation 2 to operation 3 for the delegate operation.
     */
    private int adjustOperation(int requestedOp) {
        // The delegate is never given 2; all other values pass through unchanged.
        if (requestedOp == 2) {
            return 3;
        }
        return requestedOp;
    }
    
    /**
     * Resets the deletability before an edit.
     */
    private void resetDeletability() {
        // 3 is the value reported when nothing was evaluated.
        this.deletability = 3;
    }

    /**
     * Releases the references held during a pass of {@link #doEdit()}.
     */
    private void releaseResources() {
        this.editorKit = null;
        this.toolkit = null;
        if (this.pendingRows != null) {
            this.pendingRows.clear();
        }
    }
    
    /**
     * Creates the {@link RootDeletionOperation} used to delete cells, 
     * if not done yet.
     */
    private void ensureRowOp() {
        if (this.rowOp == null) {
            // Built with the kit of the current pass. Later kit changes reach it only through
            // setEditorKit, which does not forward to rowOp.
            this.rowOp = new RootDeletionOperation(this.editorKit);
        }
    }
    
    private void ensureCellOp() {
        if (this.cellOp == null) {
            this.cellOp = new FormattingCleaner(this.editorKit);
            // The cleaner always runs silently, whatever the silent setting of this operation.
            this.cellOp.setSilent(true);
        }
    }
    
    private void ensureFollowUpOp() {
        if (this.followUpOp == null) {
            this.followUpOp = new ContentOperation(this.editorKit);
            // The follow-up always runs silently. Restriction is checked once in removeRowNode.
            this.followUpOp.setSilent(true);
        }
    }

}
