/*
 * Deletes the cells of a table row, given either the row or a start and end cell pair. It can
 * remove the row as one child, delete a cell range cell by cell, or report the row as the node to
 * delete when every cell in the range proved deletable. The structure mirrors TableRootDeletion
 * one level down: performEditOperation resets the result, caches the editor kit and table toolkit,
 * picks a path by deletionMode and releases the cache in a finally block. Each cell goes through
 * one reused edit-root deletion that carries this operation's boundaries, read-only settings and
 * adjusted mode.
 */
package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.EditRootDeletion;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

public class TableRowDeletion extends EditOperation {

    private Node row; // the row being deleted
    private Node startCell; // the start cell of the deleted cell range
    private Node endCell; // the end cell of the deleted cell range
    private int preserveType;
    private List readOnlyNodes;
    private int deletionMode;
    private Node nodeToBeDeleted; // the row to be deleted
    
    private XMLEditorKit editorKit;
    private TableToolkit tableToolkit;
    private boolean tableRestricted;
    
    /**
     * Cells found deletable while still collecting; they are deleted with mode 1 once a kept cell
     * appears.
     */
    private ArrayList pendingCells;
    private EditRootDeletion cellDeletion;
    private TableRowSpanSplit spanSplit;
    private ChildDeletion childDeletion;

    public TableRowDeletion() {
        this(null);
    }

    public TableRowDeletion(XMLEditorKit editor) {
        super(editor, "Table Row Deletion");
    }

    /**
     * Clearing the cell range lets resolveStartCell and resolveEndCell fall back to the row's
     * first and last cells.
     */
    public void setRow(Node row) {
        this.row = row;
        startCell = null;
        endCell = null;
    }

    public Node getRow() {
        return row;
    }

    public void setStartCell(Node startNode) {
        startCell = startNode;
        row = null;
    }

    public Node getStartCell() {
        return startCell;
    }

    public void setEndCell(Node endNode) {
        endCell = endNode;
        row = null;
    }

    public Node getEndCell() {
        return endCell;
    }
    
    public void setPreserveType(int type) {
        preserveType = type;
    }

    public int getPreserveType() {
        return preserveType;
    }

    public void setReadOnlyNodes(List nodes) {
        readOnlyNodes = nodes;
    }

    public List getReadOnlyNodes() {
        return readOnlyNodes;
    }

    public void setDeletionMode(int mode) {
        deletionMode = mode;
    }

    public int getDeletionMode() {
        return deletionMode;
    }

    /**
     * Forwards the kit to sub-operations already built, since they are kept across runs.
     */
    public void setEditorKit(XMLEditorKit editor) {
        super.setEditorKit(editor);
        if (spanSplit != null) {
            spanSplit.setEditorKit(editor);
        }
        if (childDeletion != null) {
            childDeletion.setEditorKit(editor);
        }
        if (cellDeletion != null) {
            cellDeletion.setEditorKit(editor);
        }
    }

    public Node getNodeToBeDeleted() {
        return nodeToBeDeleted;
    }

    public void performEditOperation() {
        resetState();
        try {
            editorKit = getEditorKit();
            tableToolkit = getTableToolkit();
            // Unlike TableRootDeletion, the range ends are only checked for null here, not for
            // being cells.
            if ((editorKit != null) && (((startCell != null) && (endCell != null)) || (row != null))) {
                switch (deletionMode) {
                    case 1:
                        // Mode 1 acts only when a row was set; with only a cell range, row is null
                        // and deleteRow does nothing.
                        deleteRow(row);
                        break;
                    case 2:
                        deleteRowRange(resolveStartCell(), resolveEndCell());
                        break;
                    case 3:
                        Node startItem = resolveStartCell();
                        Node endItem = resolveEndCell();
                        Node commonRow = findCommonRow(startItem, endItem);
                        // Mode 3 deletes the cells one by one once the common row's table is
                        // found, and never proposes the row.
                        Node table = tableToolkit.getTableForRow(commonRow);
                        if (table != null) {
                            tableRestricted = isRowRestricted(table);
                            deleteCells(startItem, endItem, 1);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        finally {
            releaseResources();
        }
    }

    /**
     * Mode 2 probe: if every cell proved deletable, the row is proposed only when the row is not
     * restricted, the preserve type is not 1 and the table is not restricted; otherwise the cells
     * are deleted again with mode 1.
     */
    private void deleteRowRange(Node startItem, Node endItem) {
        Node commonRow = findCommonRow(startItem, endItem);
        if (commonRow != null) {
            Node table = tableToolkit.getTableForRow(commonRow);
            if (table != null) {
                tableRestricted = isRowRestricted(table);
                if (deleteCells(startItem, endItem, 2)) {
                    if ((getIgnoreReadOnly() || !editorKit.isRestrictedNode(commonRow, false, RestrictionSet.NO_DELETION)) && (preserveType != 1) && !tableRestricted) {
                        // The common row can be deleted
                        nodeToBeDeleted = commonRow;
                    }
                    else {
                        deleteCells(startItem, endItem, 1);
                    }
                }
            }
        }
    }

    private boolean deleteCells(Node startItem, Node endItem, int mode) {
        // Unlike TableRootDeletion, collecting does not require the range to cover the whole row;
        // any preserve type other than 1 starts it. Example: for cells C1 to C3 with C2 kept, C3
        // becomes pending, is deleted with mode 1 when C2 is reached, and C1 is then deleted
        // directly, giving false.
        boolean deletablePending = (preserveType != 1);
        Node item = endItem;
        while (item != null) {
            // Taken before the cell is processed, so the walk continues from the cell's original
            // neighbour.
            Node previousItem = tableToolkit.getPreviousCell(item);
            boolean lastItem = (item == startItem);
            if (deleteCell(item, mode) != null) {
                if (deletablePending) {
                    addPendingCell(item);
                }
                else {
                    deleteCell(item, 1);
                }
            }
            else if (deletablePending) {
                // A cell that cannot be removed: process the pending cells now and stop collecting.
                deletePendingCells();
                deletablePending = false;
            }
            if (lastItem) {
                break;
            }
            else {
                item = previousItem;
            }
        }
        // True only if no kept cell appeared; the pending cells are dropped here and the caller
        // decides about the row.
        if ((pendingCells != null) && !pendingCells.isEmpty()) {
            pendingCells.clear();
            return true;
        }
        return false;
    }

    private Node deleteCell(Node item, int mode) {
        ensureCellDeletion();
        cellDeletion.setEditRoot(item);
        cellDeletion.setBoundaryContainerList(getBoundaryContainerList());
        cellDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
        cellDeletion.setReadOnlyNodes(readOnlyNodes);
        // Mode 1 always becomes 3 for cells; modes 2 and 3 pass through unchanged.
        cellDeletion.setDeletionMode(adjustMode(mode));
        cellDeletion.performEditOperation();
        return cellDeletion.getNodeToBeDeleted();
    }

    private void addPendingCell(Node node) {
        if (node != null) {
            if (pendingCells == null) {
                pendingCells = new ArrayList();
            }
            pendingCells.add(node);
        }
    }

    private void deletePendingCells() {
        if ((pendingCells != null) && !pendingCells.isEmpty()) {
            for (int i = 0, size = pendingCells.size(); i < size; i++) {
                deleteCell((Node)pendingCells.get(i), 1);
            }
            pendingCells.clear();
        }
    }

    private void deleteRow(Node row) {
        if (row != null) {
            // The restriction check is done here, which is why both sub-operations are created
            // with read-only checks off.
            if (getIgnoreReadOnly() || !editorKit.isRestrictedNode(row, false, RestrictionSet.NO_DELETION)) {
                // The span split runs first, while the row is still in the document, and the row
                // is then removed as a child.
                ensureSpanSplit();
                spanSplit.setRow(row);
                spanSplit.setBoundaryContainerList(getBoundaryContainerList());
                spanSplit.performEditOperation();
                ensureChildDeletion();
                childDeletion.setNode(row);
                childDeletion.setBoundaryContainerList(getBoundaryContainerList());
                childDeletion.performEditOperation();
            }
        }
    }

    private Node resolveStartCell() {
        return (startCell != null) ? startCell : tableToolkit.getFirstCell(row);
    }

    private Node resolveEndCell() {
        return (endCell != null) ? endCell : tableToolkit.getLastCell(row);
    }

    private Node findCommonRow(Node startNode, Node endNode) {
        Node startRow = tableToolkit.getRowForCell(startNode);
        Node endRow = tableToolkit.getRowForCell(endNode);
        // Null unless both cells share a row and the end is not before the start in sibling order.
        return ((startRow != null) && (endRow == startRow) && DOMToolkit.compareSiblings(endNode, startNode) >= 0) ? startRow : null;
    }

    private int adjustMode(int mode) {
        return (mode == 1) ? 3 : mode;
    }

    /**
     * Checks the table rather than the row, passing true; when read-only checks are ignored the
     * result is always false.
     */
    private boolean isRowRestricted(Node table) {
        return getIgnoreReadOnly() ? false : editorKit.isRestrictedNode(table, true, RestrictionSet.NO_DELETION);
    }

    /**
     * Unlike TableRootDeletion there is no performed flag, so nodeToBeDeleted is the only result a
     * caller can read.
     */
    private void resetState() {
        nodeToBeDeleted = null;
        tableRestricted = false;
    }

    private void releaseResources() {
        editorKit = null;
        tableToolkit = null;
        if (pendingCells != null) {
            pendingCells.clear();
        }
    }

    private void ensureCellDeletion() {
        if (cellDeletion == null) {
            cellDeletion = new EditRootDeletion(editorKit);
        }
    }

    private void ensureSpanSplit() {
        if (spanSplit == null) {
            spanSplit = new TableRowSpanSplit(editorKit);
            spanSplit.setIgnoreReadOnly(true);
        }
    }

    private void ensureChildDeletion() {
        if (childDeletion == null) {
            childDeletion = new ChildDeletion(editorKit);
            childDeletion.setIgnoreReadOnly(true);
        }
    }
}
