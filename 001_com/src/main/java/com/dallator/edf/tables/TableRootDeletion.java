/*
 * Deletes table content, given either a table root or a start and end pair of table items (rows,
 * row groups, captions). It can remove the whole root in one step, delete the range item by item,
 * or report the enclosing table as the node to delete when the range covers all of its items.
 * performEditOperation resets the result state, caches the editor kit and table toolkit for the
 * call, picks a path by deletionMode and releases the cache in a finally block. Each item goes to
 * a lazily created, reused row, row group or caption deletion operation, and that operation's
 * result tells whether the item could go.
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

public class TableRootDeletion extends EditOperation {

    private Node tableRoot; // the root being deleted
    private Node startElement;
    private Node endElement;
    private int preserveType;
    private List readOnlyNodes;
    private int deletionMode;
    private Node nodeToBeDeleted; // the root node to be deleted
    private boolean performed;
    
    private XMLEditorKit editorKit;
    private TableToolkit tableToolkit;
    private boolean startRestricted;
    private boolean endRestricted;
    
    /**
     * Items found deletable while the scan still covers the whole table; they are deleted with
     * mode 1 once an undeletable item appears, or dropped when the scan ends so the caller can
     * decide about the whole table.
     */
    private ArrayList pendingNodes;
    private TableRowDeletion rowDeletion;
    private TableRowGroupDeletion rowGroupDeletion;
    private EditRootDeletion captionDeletion;
    private ChildDeletion childDeletion;

    public TableRootDeletion() {
        this(null);
    }

    public TableRootDeletion(XMLEditorKit editor) {
        super(editor, "Table Root Deletion");
    }

    /**
     * Clearing the range ends lets resolveStartItem and resolveEndItem fall back to the first and
     * last items of this root.
     */
    public void setTableRoot(Node tableRoot) {
        this.tableRoot = tableRoot;
        startElement = null;
        endElement = null;
    }

    public Node getTableRoot() {
        return tableRoot;
    }

    /**
     * Clearing tableRoot makes the range the only source of items; performEditOperation then runs
     * only if both ends are rows, row groups or captions.
     */
    public void setStartElement(Node startNode) {
        startElement = startNode;
        tableRoot = null;
    }

    public Node getStartElement() {
        return startElement;
    }

    public void setEndElement(Node endNode) {
        endElement = endNode;
        tableRoot = null;
    }

    public Node getEndElement() {
        return endElement;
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
     * Passes the new kit to the sub-operations already built, since they are reused across runs
     * and were created with the previous kit.
     */
    public void setEditorKit(XMLEditorKit editor) {
        super.setEditorKit(editor);
        if (rowDeletion != null) {
            rowDeletion.setEditorKit(editor);
        }
        if (rowGroupDeletion != null) {
            rowGroupDeletion.setEditorKit(editor);
        }
        if (captionDeletion != null) {
            captionDeletion.setEditorKit(editor);
        }
        if (childDeletion != null) {
            childDeletion.setEditorKit(editor);
        }
    }

    public boolean hasBeenPerformed() {
        return performed;
    }

    public Node getNodeToBeDeleted() {
        return nodeToBeDeleted;
    }

    public void performEditOperation() {
        resetState();
        try {
            editorKit = getEditorKit();
            tableToolkit = getTableToolkit();
            // Nothing happens without a kit, or without either a root or two table-item range
            // ends.
            if ((editorKit != null) && (((isTableItem(startElement) && isTableItem(endElement)) || (tableRoot != null)))) {
                switch (deletionMode) {
                    case 1:
                        // Mode 1 removes the root as a single child and acts only when a root was
                        // set, because the range setters null tableRoot.
                        deleteChild(tableRoot);
                        break;
                    case 2:
                        deleteTableRange(resolveStartItem(), resolveEndItem());
                        break;
                    case 3:
                        // Mode 3 deletes items one by one and never proposes the table itself;
                        // performed is set as soon as both ends lie in one table, even if some
                        // items were kept.
                        Node startItem = resolveStartItem();
                        Node endItem = resolveEndItem();
                        Node commonTable = findCommonTable(startItem, endItem);
                        if (commonTable != null) {
                            startRestricted = isItemRestricted(commonTable, false);
                            endRestricted = isItemRestricted(commonTable, true);
                            deleteItems(startItem, endItem, 1);
                            performed = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        finally {
            // Drops the cached kit, toolkit and pending list even when a sub-operation throws.
            releaseResources();
        }
    }

    /**
     * Runs mode 2 first; if the whole table proved deletable, the table is reported through
     * nodeToBeDeleted unless it is restricted, in which case the items are deleted again with mode
     * 1. performed is set whenever both ends share a table.
     */
    private void deleteTableRange(Node startItem, Node endItem) {
        Node commonTable = findCommonTable(startItem, endItem);
        if (commonTable != null) {
            startRestricted = isItemRestricted(commonTable, false);
            endRestricted = isItemRestricted(commonTable, true);
            if (deleteItems(startItem, endItem, 2)) {
                if (!startRestricted) {
                    // The common table can be deleted
                    nodeToBeDeleted = commonTable;
                }
                else {
                    deleteItems(startItem, endItem, 1);
                }
            }
            performed = true;
        }
    }

    private boolean deleteItems(Node startItem, Node endItem, int mode) {
        // Collecting is only possible when the preserve type is not 1 and the range spans the
        // entire table, with no item before the start and none after the end. Example: caption,
        // row A and row B, all deletable, give pending [B, A, caption] and a true result; if A
        // cannot go, B is deleted when A is reached and the caption is then deleted directly,
        // giving false.
        boolean deletablePending = (preserveType != 1) && (tableToolkit.getPreviousTableItem(startItem) == null) && (tableToolkit.getNextTableItem(endItem) == null);
        Node item = endItem;
        while (item != null) {
            // The previous item is fetched before the current one is handed to deletion, so the
            // backward walk does not rely on the current item's position afterwards.
            Node previousItem = tableToolkit.getPreviousTableItem(item);
            boolean lastItem = (item == startItem);
            if (deleteItem(item, mode) != null) {
                if (deletablePending) {
                    addPendingNode(item);
                }
                else {
                    deleteItem(item, 1);
                }
            }
            else if (deletablePending) {
                // An item that cannot be removed: process the pending items now and stop collecting.
                deletePendingNodes();
                deletablePending = false;
            }
            if (lastItem) {
                break;
            }
            else {
                item = previousItem;
            }
        }
        // A non-empty list here means no kept item appeared; the list is cleared without deleting
        // anything, and the caller decides about the whole table.
        if ((pendingNodes != null) && !pendingNodes.isEmpty()) {
            pendingNodes.clear();
            return true;
        }
        return false;
    }

    /**
     * Returns null for nodes that are not rows, row groups or captions, which deleteItems treats
     * as undeletable.
     */
    private Node deleteItem(Node item, int mode) {
        mode = adjustMode(item, mode);
        if (tableToolkit.isTableRow(item)) {
            ensureRowDeletion();
            rowDeletion.setRow(item);
            rowDeletion.setPreserveType(preserveType);
            rowDeletion.setBoundaryContainerList(getBoundaryContainerList());
            rowDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
            rowDeletion.setReadOnlyNodes(readOnlyNodes);
            rowDeletion.setDeletionMode(mode);
            rowDeletion.performEditOperation();
            return rowDeletion.getNodeToBeDeleted();
        }
        else if (tableToolkit.isTableGroup(item)) {
            ensureRowGroupDeletion();
            rowGroupDeletion.setRowGroup(item);
            rowGroupDeletion.setPreserveType(preserveType);
            rowGroupDeletion.setBoundaryContainerList(getBoundaryContainerList());
            rowGroupDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
            rowGroupDeletion.setReadOnlyNodes(readOnlyNodes);
            rowGroupDeletion.setDeletionMode(mode);
            rowGroupDeletion.performEditOperation();
            return rowGroupDeletion.getNodeToBeDeleted();
        }
        else if (tableToolkit.isTableCaption(item)) {
            ensureCaptionDeletion();
            // Unlike rows and row groups, captions are not given the preserve type.
            captionDeletion.setEditRoot(item);
            captionDeletion.setBoundaryContainerList(getBoundaryContainerList());
            captionDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
            captionDeletion.setReadOnlyNodes(readOnlyNodes);
            captionDeletion.setDeletionMode(mode);
            captionDeletion.performEditOperation();
            return captionDeletion.getNodeToBeDeleted();
        }
        else {
            return null;
        }
    }

    private void addPendingNode(Node node) {
        if (node != null) {
            if (pendingNodes == null) {
                pendingNodes = new ArrayList();
            }
            pendingNodes.add(node);
        }
    }

    private void deletePendingNodes() {
        if ((pendingNodes != null) && !pendingNodes.isEmpty()) {
            for (int i = 0, size = pendingNodes.size(); i < size; i++) {
                deleteItem((Node)pendingNodes.get(i), 1);
            }
            pendingNodes.clear();
        }
    }

    private void deleteChild(Node root) {
        if (root != null) {
            // The restriction check happens here, which is why ensureChildDeletion turns read-only
            // checks off on the child deletion.
            if (getIgnoreReadOnly() || !editorKit.isRestrictedNode(root, false, RestrictionSet.NO_DELETION)) {
                ensureChildDeletion();
                childDeletion.setNode(root);
                childDeletion.setBoundaryContainerList(getBoundaryContainerList());
                childDeletion.performEditOperation();
                performed = true;
            }
        }
    }

    private Node resolveStartItem() {
        return (startElement != null) ? startElement : tableToolkit.getFirstTableItem(tableRoot);
    }

    private Node resolveEndItem() {
        return (endElement != null) ? endElement : tableToolkit.getLastTableItem(tableRoot);
    }

    private Node findCommonTable(Node startNode, Node endNode) {
        Node startTable = tableToolkit.getTableForTableItem(startNode);
        Node endTable = tableToolkit.getTableForTableItem(endNode);
        // Null unless both ends belong to the same table and the end is not before the start in
        // sibling order.
        return ((startTable != null) && (endTable == startTable) && DOMToolkit.compareSiblings(endNode, startNode) >= 0) ? startTable : null;
    }

    private int adjustMode(Node item, int mode) {
        // Mode 1 becomes 3 when the table end is restricted or isOnlyChildTableItem holds for the
        // item; other modes pass through unchanged, so mode 2 stays 2.
        return ((mode == 1) && (endRestricted || tableToolkit.isOnlyChildTableItem(item))) ? 3 : mode;
    }

    private boolean isItemRestricted(Node node, boolean start) {
        // Always false when read-only checks are ignored.
        return getIgnoreReadOnly() ? false : editorKit.isRestrictedNode(node, start, RestrictionSet.NO_DELETION);
    }

    private boolean isTableItem(Node node) {
        return tableToolkit.isTableRow(node) || tableToolkit.isTableGroup(node) || tableToolkit.isTableCaption(node);
    }

    /**
     * performed and nodeToBeDeleted describe only the latest run.
     */
    private void resetState() {
        nodeToBeDeleted = null;
        performed = false;
        startRestricted = false;
        endRestricted = false;
    }

    private void releaseResources() {
        editorKit = null;
        tableToolkit = null;
        if (pendingNodes != null) {
            pendingNodes.clear();
        }
    }

    private void ensureRowDeletion() {
        if (rowDeletion == null) {
            rowDeletion = new TableRowDeletion(editorKit);
        }
    }

    private void ensureRowGroupDeletion() {
        if (rowGroupDeletion == null) {
            rowGroupDeletion = new TableRowGroupDeletion(editorKit);
        }
    }

    private void ensureCaptionDeletion() {
        if (captionDeletion == null) {
            captionDeletion = new EditRootDeletion(editorKit);
        }
    }

    private void ensureChildDeletion() {
        if (childDeletion == null) {
            childDeletion = new ChildDeletion(editorKit);
            childDeletion.setIgnoreReadOnly(true);
        }
    }
}
