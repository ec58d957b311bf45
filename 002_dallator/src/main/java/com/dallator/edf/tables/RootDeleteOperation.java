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
 * Operation deleting a table or a range of table items (rows, row groups
 * and captions). The actual removal of nodes is done by delegate 
 * edit operations.
 */
public class RootDeleteOperation extends EditOperation {

    //
    //  Members
    //
    
    private Node root;
    /**
     * Only one of root or firstItem/lastItem is meant to be in effect: setRoot clears both items
     * and each item setter clears root.
     */
    private Node firstItem;
    private Node lastItem;
    /**
     * Passed on to the row and group delegates. Mode 1 also turns off deferred deletion in
     * deleteItemsBetween.
     */
    private int mode;
    private List selection;
    /**
     * Read by doEdit: 1 deletes an item range with a deletability check, 2 removes the table node,
     * 3 deletes the items with operation mode 2 directly. Any other value does nothing.
     */
    private int operation;
    private int deletability;
    private XMLEditorKit editorKit;
    private TableToolkit toolkit;
    private ArrayList pendingItems;
    private RowDeleteOperation rowOp;
    private TableRowGroupDeletion groupOp;
    private RootDeletionOperation captionOp;
    private ContentOperation followUpOp;
    
    //
    //  Constructors
    //
    
    /**
     * Creates a new deletion operation for tables without an editor kit.
     */
    public RootDeleteOperation() {
        this(null);
    }

    /**
     * Creates a new deletion operation for tables using the given 
     * editor kit.
     */
    public RootDeleteOperation(XMLEditorKit editorKit) {
        super(editorKit, "Table Root Deletion");        
    }

    //
    //  Accessors
    //

    /**
     * Sets the node representing the table to delete. Resets the 
     * first and last item properties.
     * 
     * @param root the node to delete.
     */
    public void setRoot(Node root) {
        this.root = root;
        this.firstItem = null;
        this.lastItem = null; 
    }
    
    /**
     * Returns the node representing the table that 
     * this operation is set to delete.
     * 
     * @return the node marked for deletion.
     */
    public Node getRoot() {
        return this.root;
    }
    
    /**
     * Sets the item at which the deletion starts. Resets the root 
     * property.
     * 
     * @param firstItem the node representing the first table item for 
     *      the deletion.
     */
    public void setFirstItem(Node firstItem) {
        this.firstItem = firstItem;
        this.root = null;
    }
    
    /**
     * Returns the table item at which this operation will start to delete.
     * 
     * @return the first table item to be deleted.
     */
    public Node getFirstItem() {
        return this.firstItem;
    }
    
    /**
     * Sets the item at which the deletion ends. Resets the root 
     * property.
     * 
     * @param lastItem the node representing the last table item for 
     *      the deletion.
     */
    public void setLastItem(Node lastItem) {
        this.lastItem = lastItem;
        this.root = null;
    }
    
    /**
     * Returns the table item at which this operation will end the deletion.
     * 
     * @return the last table item to be deleted.
     */
    public Node getLastItem() {
        return this.lastItem;
    }

    /**
     * Sets the mode for the deletion operation. It is passed on to the 
     * row and row group deletions.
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
     * Sets the list that is passed on to the delegate deletion operations.
     * 
     * @param selection the list to pass on.
     */
    public void setSelection(List selection) {
        this.selection = selection;
    }
    
    /**
     * Returns the list that is passed on to the delegate deletion operations.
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

    @Override
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);
        if (this.rowOp != null) {
            this.rowOp.setEditorKit(editorKit);
        }
        if (this.groupOp != null) {
            this.groupOp.setEditorKit(editorKit);
        }
        if (this.captionOp != null) {
            this.captionOp.setEditorKit(editorKit);
        }
        if (this.followUpOp != null) {
            this.followUpOp.setEditorKit(editorKit);
        }
    }

    public int getDeletability() {
        return this.deletability;
    }

    //
    //  Methods
    //
    
    @Override
    public void doEdit() {
        resetDeletability();
        try {
            this.editorKit = getEditorKit();
            this.toolkit = getTableToolkit();
            // && binds tighter than ||, so this cancels when there is no kit, or when the two
            // items are not both table items and no root is set.
            if (this.editorKit == null 
                    || !(isTableItem(this.firstItem) && isTableItem(this.lastItem)) 
                        && this.root == null) {
                    return;
            }
            switch (this.operation) {
                case 1:
                    deleteItemRange(getStartItem(), getEndItem());
                    break;
                    
                case 2:
                    removeRootNode(this.root);
                    break;
                    
                case 3:
                    Node start = getStartItem();
                    Node end = getEndItem();
                    // A null table here means a different table for each item or a reversed range,
                    // and then nothing is deleted.
                    Node table = getCommonTable(start, end);
                    if (table != null) {
                        deleteItemsBetween(start, end, 2);
                    }
                    break;
            }
        } finally {
            releaseResources();
        }
    }
        
    
    //
    //  Private methods
    //
    
    /**
     * Deletes a range of table items and records the resulting deletability.
     * 
     * @param startItem XML node representing the first table item to delete.
     * @param endItem XML node representing the last table item to delete.
     */
    private void deleteItemRange(Node startItem, Node endItem) {
        Node table = getCommonTable(startItem, endItem);
        if (table != null) {      
            // The same two-pass scheme as RowDeleteOperation, but the editor kit is always asked,
            // even when mode is 1.
            switch (deleteItemsBetween(startItem, endItem, 1)) {
                case 1:
                    // ask the editor kit whether the table itself may be 
                    // deleted
                    int deletability = this.editorKit.determineDeletability(table, isSilent());
                    // When the result is not 1, every item is deleted again with mode 2.
                    if (deletability != 1) {
                        deleteItemsBetween(startItem, endItem, 2);
                    }
                    this.deletability = deletability;
                    break;
                    
                case 2:
                    if (this.editorKit.isRestrictionContainer(table)) {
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
     * Deletes the table items walking backwards from the given end item 
     * to the given start item.
     * 
     * @param startItem XML node representing the first table item to delete.
     * @param endItem XML node representing the last table item to delete.
     * @param operationMode integer passed on to the deletion of each item.
     * @return the highest result of the item deletions.
     */
    private int deleteItemsBetween(Node startItem, Node endItem, int operationMode) {
        
        // items are kept for a deferred deletion only if the range covers
        // all items of the table
        boolean emptyTable = (this.mode != 1)
                                && this.toolkit.getPreviousTableItem(startItem) == null
                                && this.toolkit.getNextTableItem(endItem) == null;
        int result = emptyTable 
                            ? 1 
                            : 3;
        
        // walk the given item range backwards, starting with the last item
        Node prevItem;
        Node item = endItem;
        while (item != null) {
            // The predecessor is fetched before the item is deleted, because the delete may detach
            // it.
            prevItem = this.toolkit.getPreviousTableItem(item);
            boolean rangeEnd = (item == startItem);
                
            // For a row, this is the row operation's deletability and not its raw result.
            int curResult = deleteItem(item, operationMode);
            if (curResult > result) {
                result = curResult;    
            }
            if (curResult == 1) {
                if (emptyTable) {
                    // keep the item; it is deleted later if another item
                    // of the range fails
                    queuePendingItem(item);
                }
                else {
                    deleteItem(item, 2);
                }
            }
            else if (emptyTable) {
                // an item failed, so delete the kept items now and stop
                // keeping further ones
                flushPendingItems();
                emptyTable = false;
            }
            if (rangeEnd) {
                // reached the first item of the range
                break;
            }
            item = prevItem;
        }
        
        if (this.pendingItems != null) {
            // drop items that were kept but not deleted
            this.pendingItems.clear();
        }
        return result;
    }
    
    /**
     * Deletes the given table item with the delegate operation matching 
     * its kind (row, row group or caption).
     * 
     * @param tableItem XML node representing the table item to delete.
     * @param operationMode integer specifying the kind of deletion.
     * @return the result of the delegate operation, or 3 if the node is no
     *      supported table item.
     */
    private int deleteItem(Node tableItem, int operationMode) {
        // Adjusted before dispatch, so every kind of item receives the same adjusted mode.
        operationMode = adjustOperation(tableItem, operationMode);
        if (this.toolkit.isTableRow(tableItem)) {
            ensureRowOp();
            this.rowOp.setRow(tableItem);
            // The row delegate gets a full row through setRow, so it works out its cell range from
            // that row.
            this.rowOp.setMode(this.mode);
            this.rowOp.setItems(getItems());
            this.rowOp.setSilent(isSilent());
            this.rowOp.setSelection(this.selection);
            this.rowOp.setOperation(operationMode);
            this.rowOp.doEdit();
            // The row operation reports deletability, and the group and caption delegates report a
            // result. The callers treat all of them on the same scale.
            return this.rowOp.getDeletability();
        }
        else if (this.toolkit.isTableGroup(tableItem)) {
            ensureGroupOp();
            this.groupOp.setGroup(tableItem);
            this.groupOp.setMode(this.mode);
            this.groupOp.setItems(getItems());
            this.groupOp.setSilent(isSilent());
            this.groupOp.setRows(this.selection);
            this.groupOp.setAction(operationMode);
            this.groupOp.doEdit();
            return this.groupOp.getResult();
        }
        else if (this.toolkit.isTableCaption(tableItem)) {
            ensureCaptionOp();
            this.captionOp.setRootNode(tableItem);
            this.captionOp.setItems(getItems());
            this.captionOp.setSilent(isSilent());
            this.captionOp.setFormats(this.selection);
            this.captionOp.setMode(operationMode);
            this.captionOp.doEdit();
            return this.captionOp.getResult();
        }
        // node is neither of the supported
        return 3;
    }
    
    /**
     * Checks whether the two given items belong to the same table and
     * the end item does not precede the start item in document order.
     * 
     * @param start the first item of the range.
     * @param end the last item of the range.
     * @return the common table of both items if the check succeeds, 
     *      null otherwise.     
     */
    private Node getCommonTable(Node start, Node end) {
        Node result = null;
        Node startTable = this.toolkit.getTableForTableItem(start);
        Node endTable = this.toolkit.getTableForTableItem(end);
        if (startTable != null 
                && endTable == startTable
                && com.dallator.util.dom.DomUtil.compareDocumentOrder(end, start) >= 0) {
            result = startTable;
        }
        return result;
    }
    
    /**
     * Example: a table holding only one row gets operation 3 for that row, while rows in a larger
     * table keep 2.
     */
    private int adjustOperation(Node item, int requestedOp) {
        // the only item of a table gets operation 3 instead of 2
        if ((requestedOp == 2) 
                && this.toolkit.isOnlyChildTableItem(item)) {
            requestedOp = 3;
        }
        return requestedOp;
    }
    
    /**
     * Checks if the given node is a table row, row group or caption according 
     * to the table toolkit.
     * 
     * @param item the node to check.
     * @return <code>TRUE</code> if the node represents a table item, 
     *      <code>FALSE</code> otherwise.
     */
    private boolean isTableItem(Node item) {
        return this.toolkit.isTableRow(item) 
                || this.toolkit.isTableGroup(item) 
                || this.toolkit.isTableCaption(item);
    }
    
    /**
     * Resets the deletability before an edit.
     */
    private void resetDeletability() {
        this.deletability = 3;
    }

    /**
     * Releases the references held during a pass of {@link #doEdit()}.
     */
    private void releaseResources() {
        this.editorKit = null;
        this.toolkit = null;
        if (this.pendingItems != null) {
            this.pendingItems.clear();
        }
    }
    
    /**
     * Keeps the given node for a deferred deletion.
     * 
     * @param node XML node to keep.
     */
    private void queuePendingItem(Node node) {
        if (node != null) {
            if (this.pendingItems == null) {
                this.pendingItems = new ArrayList();
            }
            this.pendingItems.add(node);
        }
    }

    /**
     * Deletes the kept nodes and clears the list.
     */
    private void flushPendingItems() {
        if (this.pendingItems != null) {
            int len = this.pendingItems.size();
            if (len > 0) {
                Node temp;
                for (int i = 0; i < len; i++) {
                    temp = (Node) this.pendingItems.get(i);
                    deleteItem(temp, 2);
                }
                this.pendingItems.clear();
            }
        }
    }

    /**
     * Deletes an entire table node with the delegate operation, unless
     * the table is restricted and the operation is not silent.
     * 
     * @param root the root node representing the table node to delete.
     */
    private void removeRootNode(Node root) {
        // A silent operation deletes the table even when it is restricted.
        if (root != null && (isSilent() 
                    || !this.editorKit.isRestrictedNode(root, false, CssFlagMatcher.DELETE))) {
            ensureFollowUpOp();
            this.followUpOp.setNode(root);
            this.followUpOp.setItems(getItems());
            this.followUpOp.doEdit();                
        }
    }

    /**
     * Returns the first table item of the range to delete by this operation. 
     * This is either the node set by 
     * {@link #setFirstItem(Node)}, or
     * the first table item of the node set by 
     * {@link #setRoot(Node)}.
     * @return the first table item found for this operation.
     */
    private Node getStartItem() {
        Node startItem;
        if (this.firstItem != null) {
            startItem = this.firstItem;
        }
        else {
            startItem = this.toolkit.getFirstTableItem(this.root);
        }
        return startItem;
    }
    
    /**
     * Returns the last table item of the range to delete by this operation. 
     * This is either the node set by 
     * {@link #setLastItem(Node)}, or
     * the last table item of the node set by 
     * {@link #setRoot(Node)}.
     * @return the last table item found for this operation.
     */
    private Node getEndItem() {
        Node endItem;
        if (this.lastItem != null) {
            endItem = this.lastItem;
        }
        else {
            endItem = this.toolkit.getLastTableItem(this.root);
        }
        return endItem;
    }
    
    /**
     * Creates the {@link RowDeleteOperation} used to delete rows, 
     * if not done yet.
     */
    private void ensureRowOp() {
        if (this.rowOp == null) {
            this.rowOp = new RowDeleteOperation(this.editorKit);
        }
    }
    
    private void ensureGroupOp() {
        if (this.groupOp == null) {
            this.groupOp = new TableRowGroupDeletion(this.editorKit);
        }
    }
    
    private void ensureCaptionOp() {
        if (this.captionOp == null) {
            this.captionOp = new RootDeletionOperation(this.editorKit);
        }
    }
    
    private void ensureFollowUpOp() {
        if (this.followUpOp == null) {
            this.followUpOp = new ContentOperation(this.editorKit);
            // The follow-up always runs silently, because restriction was checked in
            // removeRootNode.
            this.followUpOp.setSilent(true);
        }
    }

}
