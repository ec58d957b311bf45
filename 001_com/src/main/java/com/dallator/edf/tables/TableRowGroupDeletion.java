package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * This edit operation removes a row group from the DOM tree. A row group contains rows (i.e. it is an xhtml tbody,
 * tfoot or thead).
 *
 */
public class TableRowGroupDeletion extends EditOperation {

    /**
     * The row group to be removed.
     */
    private Node rowGroup;

    /**
     * The first row of a range within a row group.
     */
    private Node startRow;

    /**
     * The last row of a range within a row group.
     */
    private Node endRow;

    /**
     * Defines the mode for preserving read-only nodes during the deletion of the row range.
     *
     * @see TableRowDeletion#setPreserveType(int)
     */
    private int preserveType;

    /**
     * A list of nodes that cannot be deleted, passed on to the row deletion.
     */
    private List readOnlyNodes;

    /**
     * Defines the behavior of this edit operation.
     */
    private int deletionMode;

    /**
     * The row group itself may be read-only, so this node will be returned.
     */
    private Node nodeToBeDeleted;

    /**
     * The editor kit in use.
     */
    private XMLEditorKit kit;

    /**
     * The table toolkit for convenience.
     */
    private TableToolkit tableToolkit;

    /**
     * A flag indicating that the table of the given row group is restricted to deletion.
     * This flag is set during deletion using the deletion modes 2 and 3.
     */
    private boolean groupReadOnly;

    /**
     * A list of rows that should be deleted when all have been processed successfully.
     */
    private ArrayList deferredNodes;

    /**
     * The operation used for row deletion.
     */
    private TableRowDeletion rowDeletion;

    /**
     * The operation used for child node deletion;
     */
    private ChildDeletion childDeletion;

    /**
     * The default constructor.
     */
    public TableRowGroupDeletion() {
        this(null);
    }

    /**
     * Configures the edit operation with the given EditorKit.
     *
     * @param editorKit including an active DOM tree with given row groups
     */
    public TableRowGroupDeletion(XMLEditorKit editorKit) {
        super(editorKit, "Table Row Group Deletion");
    }

    /**
     * Sets the row group to be deleted. Reset the start and end row to null.
     *
     * @param rowGroup the row group to be deleted
     */
    public void setRowGroup(Node rowGroup) {
        // Setting a row group clears any row range, so the group form and the range form never
        // both drive one run.
        this.rowGroup = rowGroup;
        this.startRow = null;
        this.endRow = null;
    }

    /**
     * Returns the row group to be deleted.
     *
     * @return the row group to be deleted
     */
    public Node getRowGroup() {
        return this.rowGroup;
    }

    /**
     * Sets the given row as the first row of a range to be deleted. Reset the row group node to null.
     *
     * @param startRow the first row of the range to be deleted
     */
    public void setStartRow(Node startRow) {
        // Choosing a range clears the row group; the range is then used only once both start and
        // end rows are set.
        this.startRow = startRow;
        this.rowGroup = null;
    }

    /**
     * Returns the first row of the range to be deleted.
     *
     * @return the first row of the range to be deleted
     */
    public Node getStartRow() {
        return this.startRow;
    }

    /**
     * Sets the given row as the last of a range to be deleted. Resets the row group to null.
     *
     * @param endRow the last row of the range to be deleted
     */
    public void setEndRow(Node endRow) {
        this.endRow = endRow;
        this.rowGroup = null;
    }

    /**
     * Returns the last row of the range to be deleted.
     *
     * @return the last row of the range to be deleted
     */
    public Node getEndRow() {
        return this.endRow;
    }

    /**
     * Specifies how to treat read-only nodes.
     *
     * @param preserveType the preserve type for read-only nodes
     */
    public void setPreserveType(int preserveType) {
        this.preserveType = preserveType;
    }

    /**
     * Returns the preserve type for read-only nodes.
     *
     * @return the preserve type for read-only nodes
     */
    public int getPreserveType() {
        return this.preserveType;
    }

    /**
     * A List of Nodes that cannot be deleted.
     *
     * @param readOnlyNodes the list of nodes that cannot be deleted
     */
    public void setReadOnlyNodes(List readOnlyNodes) {
        this.readOnlyNodes = readOnlyNodes;
    }

    /**
     * The list of Nodes that cannot be deleted.
     *
     * @return the list of Nodes that cannot be deleted
     */
    public List getReadOnlyNodes() {
        return this.readOnlyNodes;
    }

    /**
     * Sets the deletion mode for this operation.
     *
     * @param mode the deletion mode
     */
    public void setDeletionMode(int mode) {
        this.deletionMode = mode;
    }

    /**
     * Returns the deletion mode for this operation.
     *
     * @return the deletion mode for this operation
     */
    public int getDeletionMode() {
        return this.deletionMode;
    }

    /**
     * Associates this operation with a XMLEditorKit.
     *
     * @param kit the XMLEditorKit to be used by this edit operation
     */
    public void setEditorKit(XMLEditorKit kit) {
        super.setEditorKit(kit);

        // Sub-operations already created keep their own editor kit, so the new kit is pushed to
        // them as well.
        if (rowDeletion != null) {
            rowDeletion.setEditorKit(kit);
        }

        if (childDeletion != null) {
            childDeletion.setEditorKit(kit);
        }
    }

    /**
     * Provides the group node if containing nodes were read-only. This group may also be read-only.
     *
     * @return the group node that should have been deleted
     */
    public Node getNodeToBeDeleted() {
        return this.nodeToBeDeleted;
    }

    /**
     * The actual deletion process. Depending on the given deletion mode, a different algorithm is used.
     * If the <code>RowGroup</code> or the range is read-only, it is tested if the operation should continue.
     */
    public void performEditOperation() {
        // Clears the result and restriction flag from any earlier run, so getNodeToBeDeleted never
        // reports a stale node.
        resetState();

        try {
            kit = getEditorKit();
            this.tableToolkit = getTableToolkit();

            // Runs only with a kit plus either a complete start/end pair or a row group; any other
            // deletion mode value does nothing.
            if ((kit != null) && ((startRow != null) && (endRow != null) || (rowGroup != null))) {
                switch (deletionMode) {
                    // Delete the row group node itself
                    case 1:
                        // Mode 1 ignores the row range and works on the row group only; when that
                        // is null, deleteChildNode does nothing.
                        deleteChildNode(rowGroup);
                        break;

                    // Delete the rows of the range
                    case 2:
                        // With no explicit rows, the range falls back to the first and last rows
                        // of the row group.
                        deleteRange(resolveStartRow(), resolveEndRow());
                        break;

                    // Delete the content of the rows of the range
                    case 3:
                        Node startRow = resolveStartRow();
                        Node endRow = resolveEndRow();

                        // A null common group (rows in different groups or in reverse order)
                        // yields no table, and nothing is deleted.
                        Node node = findCommonRowGroup(startRow, endRow);
                        Node table = tableToolkit.getTableForGroup(node);

                        if (table != null) {
                            // Set before deleting rows because resolveDeletionMode reads it to
                            // turn mode 1 into mode 3.
                            this.groupReadOnly = isGroupRestricted(table);

                            // If row group is read-only, we cannot delete rows. Just delete the content
                            // of all containing rows
                            deleteRowRange(startRow, endRow, 1);
                        }
                        break;
                }
            }
        } finally {
            releaseResources();
        }
    }

    /**
     * Deletes a range of row groups within the same table. The deletion mode used depends on whether the parent
     * of the row group is read-only or not. If a whole row group node is read-only, the content of the rows
     * has to be deleted.
     *
     * @param startRow the first row to be deleted
     * @param endRow   the last row to be deleted
     */
    private void deleteRange(Node startRow, Node endRow) {
        // Nothing is deleted unless both rows share one group and the start row does not come
        // after the end row.
        Node rowGroup = findCommonRowGroup(startRow, endRow);

        if (rowGroup != null) {
            Node table = tableToolkit.getTableForGroup(rowGroup);

            if (table != null) {
                // Row deletion reads this flag, so it has to be set before any row is touched.
                this.groupReadOnly = isGroupRestricted(table);

                // Before checking for the row group, try to delete the row range.
                if (deleteRowRange(startRow, endRow, 2)) {
                    // The row group itself is never removed here; it is only reported through
                    // nodeToBeDeleted so the caller can remove it.
                    if ((!getIgnoreReadOnly() && kit.isRestrictedNode(rowGroup, false, RestrictionSet.NO_DELETION)) ||
                            (this.preserveType == 1) || groupReadOnly) {
                        // If row group is read-only, we cannot delete all rows. Just delete the content
                        // of all containing rows, but keep row and row group to also preserve there restrictions
                        deleteRowRange(startRow, endRow, 1);
                    } else {
                        // The row group is not read-only and all rows are deleted. Try to remove the node.
                        this.nodeToBeDeleted = rowGroup;
                    }
                }
            }
        }
    }

    /**
     * Performs deletion on a range of rows. The rows are deleted in order from last to first.
     * If the preserve type is not 1 and the range covers all rows of its group, rows whose deletion returns a
     * node to be deleted are deferred. As soon as a row returns no node, the deferred rows are deleted with mode 1
     * and no further rows are deferred. Otherwise rows returning a node are deleted again with mode 1.
     *
     * @param startRow the first row to be deleted
     * @param endRow   the last row to be deleted
     * @param mode     the deletion mode used for the single rows
     * @return <code>true</code> if deferred rows remained after processing the range; <code>false</code> otherwise
     */
    private boolean deleteRowRange(Node startRow, Node endRow, int mode) {
        boolean returnValue = false;
        // Rows are held back only when the range has no rows before or after it inside the group,
        // i.e. it covers the whole group, and preserve type is not 1.
        boolean isDeleteRange = (this.preserveType != 1) &&
                (tableToolkit.lastRowFrom(startRow.getPreviousSibling()) == null) &&
                (tableToolkit.firstRowFrom(endRow.getNextSibling()) == null);
        Node nextRow;
        boolean isStartRow;

        // Walks backwards so the previous sibling is read before the current row can leave the
        // tree.
        for (Node row = endRow; row != null; row = nextRow) {
            // The previous row is captured before deletion, because once the row is removed its
            // sibling links no longer lead back into the group.
            nextRow = tableToolkit.lastRowFrom(row.getPreviousSibling());

            isStartRow = (row == startRow);

            // Perform deletion of a single row with the given mode.
            Node deletionResult = deleteRow(row, mode);

            if (deletionResult != null) {
                if (isDeleteRange) {
                    // While every row so far has asked for its own removal, the group might be
                    // removed whole, so these rows are held rather than emptied.
                    deferDeletion(row);
                } else {
                    // A row that asked to be removed but could not be is processed again with mode
                    // 1, which keeps the row and deletes its content.
                    deleteRow(row, 1);
                }
            } else if (isDeleteRange) {
                // One row stayed, so the group survives; the held rows are emptied with mode 1 and
                // no more rows are held.
                flushDeferredDeletions();
                isDeleteRange = false;
            }

            // Stops at the start row even if rows exist before it; with a null start row the loop
            // runs to the first row of the group.
            if (isStartRow) {
                break;
            }
        }

        // Deferred rows left over mean every row asked to be removed. The list is cleared without
        // deleting them, because the caller decides on the group.
        if ((deferredNodes != null) && !deferredNodes.isEmpty()) {
            deferredNodes.clear();
            returnValue = true;
        }

        return returnValue;
    }

    /**
     * Performs deletion of a single row.
     *
     * @param row  the row to be deleted
     * @param mode deletion mode for the <code>TableRowDeletion</code> operation used for deletion
     * @return a node to be deleted or null
     */
    private Node deleteRow(Node row, int mode) {
        ensureRowDeletion();

        // Set the appropriate parameters and perform the deletion
        rowDeletion.setRow(row);
        // Every setting is applied again on each call because one TableRowDeletion instance is
        // shared by all rows.
        rowDeletion.setBoundaryContainerList(getBoundaryContainerList());
        rowDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
        rowDeletion.setReadOnlyNodes(readOnlyNodes);
        rowDeletion.setPreserveType(this.preserveType);
        rowDeletion.setDeletionMode(resolveDeletionMode(row, mode));
        rowDeletion.performEditOperation();

        // Return the node (or null) that should be deleted.
        return rowDeletion.getNodeToBeDeleted();
    }

    /**
     * Adds the given node to a list of deferred deletions.
     *
     * @param node the node to defer
     */
    private void deferDeletion(Node node) {
        if (node != null) {
            if (deferredNodes == null) {
                deferredNodes = new ArrayList();
            }

            deferredNodes.add(node);
        }
    }

    /**
     * Performs a deletion on all nodes that have been added as deferred deletion.
     */
    private void flushDeferredDeletions() {
        if ((deferredNodes != null) && !deferredNodes.isEmpty()) {
            int deferredSize = deferredNodes.size();

            for (int i = 0; i < deferredSize; i++) {
                // Deferred rows are always emptied with mode 1; resolveDeletionMode may change
                // that to mode 3.
                deleteRow((Node) deferredNodes.get(i), 1);
            }

            deferredNodes.clear();
        }
    }

    /**
     * Deletes a single child node by using a <code>ChildDeletion</code> operation.
     *
     * @param child the node to delete
     */
    private void deleteChildNode(Node child) {
        // The restriction check happens here, which is why the shared ChildDeletion is created
        // with read-only checks turned off.
        if ((child != null) &&
                (getIgnoreReadOnly() || !kit.isRestrictedNode(child, false, RestrictionSet.NO_DELETION))) {
            ensureChildDeletion();

            childDeletion.setNode(child);
            childDeletion.setBoundaryContainerList(getBoundaryContainerList());
            childDeletion.performEditOperation();
        }
    }

    /**
     * Resolves the first row to be deleted. If no explicit row was set, the first row of the row group is returned.
     *
     * @return the row to start with in order to delete all rows in the row group
     */
    private Node resolveStartRow() {
        Node returnValue = null;

        if (startRow != null) {
            returnValue = startRow;
        } else {
            returnValue = tableToolkit.getFirstRowOfGroup(rowGroup);
        }

        return returnValue;
    }

    /**
     * Resolves the last row to be deleted. If no explicit row was set, the last row of the row group is returned.
     *
     * @return the row to end with in order to delete all rows in the row group
     */
    private Node resolveEndRow() {
        Node returnValue = null;

        if (endRow != null) {
            returnValue = endRow;
        } else {
            returnValue = tableToolkit.getLastRowOfGroup(rowGroup);
        }

        return returnValue;
    }

    /**
     * Finds a group that is suitable as row group container for the given start and end row. Both boundary rows need
     * to be a child of a row group so that this group is returned. Additionally the siblings of the end row need
     * to contain the start row to be a valid row group.
     *
     * @return a suitable row group
     */
    private Node findCommonRowGroup(Node startRow, Node endRow) {
        Node startGroup = tableToolkit.getRowGroupForRow(startRow);
        Node rowGroup = tableToolkit.getRowGroupForRow(endRow);
        Node returnValue = null;

        // Determine if the deletion range is contained in a common row group and that
        // the start tr is a previous siblings of the end tr element.
        if ((startGroup != null) && (rowGroup == startGroup) &&
                (DOMToolkit.compareSiblings(endRow, startRow) >= 0)) {
            returnValue = startGroup;
        }

        return returnValue;
    }

    /**
     * Resolves the deletion mode for a given row of a range to be deleted. If mode 1 is requested while the
     * table is restricted or the row is the only child of its group, this method returns mode 3.
     * In all other cases, the given mode is returned.
     *
     * @param node the current node to be handled
     * @param mode deletion mode that would normally be used
     * @return the deletion mode that should be used
     */
    private int resolveDeletionMode(Node node, int mode) {
        int returnValue = mode;

        // Mode 1 becomes mode 3 when the table is restricted or the row is the only item in its
        // group.
        if ((mode == 1) && (groupReadOnly || tableToolkit.isOnlyChildTableItem(node))) {
            returnValue = 3;
        }

        return returnValue;
    }

    /**
     * Tests if the given node (the table of the row group) is restricted for deletion.
     *
     * @param child the node to check
     * @return <code>true</code> if the node is read-only; false otherwise
     */
    private boolean isGroupRestricted(Node child) {
        boolean returnValue = false;

        // Check if the node itself is read-only
        if (!getIgnoreReadOnly()) {
            // The true flag differs from the row group check, which passes false.
            returnValue = kit.isRestrictedNode(child, true, RestrictionSet.NO_DELETION);
        }

        return returnValue;
    }

    /**
     * Resets the internal state of the operation.
     */
    private void resetState() {
        nodeToBeDeleted = null;
        groupReadOnly = false;
    }

    /**
     * Releases all resources associated with this operation.
     */
    private void releaseResources() {
        kit = null;
        tableToolkit = null;

        // Deferred rows are cleared even when deletion throws, so no row carries over into the
        // next run.
        if (deferredNodes != null) {
            deferredNodes.clear();
        }
    }

    /**
     * Ensures that a TableRowDeletion is available.
     */
    private void ensureRowDeletion() {
        if (rowDeletion == null) {
            rowDeletion = new TableRowDeletion(kit);
        }
    }

    /**
     * Ensures that a ChildDeletion is available.
     */
    private void ensureChildDeletion() {
        if (childDeletion == null) {
            childDeletion = new ChildDeletion(kit);
            // Restrictions were already checked in deleteChildNode, so this sub-operation does not
            // check them a second time.
            childDeletion.setIgnoreReadOnly(true);
        }
    }
}
