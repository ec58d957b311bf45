package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import org.w3c.dom.Node;

/**
 * This class is used for inserting mixed elements into a table. Depending on the node and
 * the position, the node is either inserted into a new table through a block insertion,
 * inserted as table caption or inserted as table row.
 */
public class TableMixedElementsInsertion extends AbstractInsertion {

    //
    // Private constants
    //
    private static final short ELEMENT_TYPE_0 = 0;
    private static final short ELEMENT_TYPE_1 = 1;
    private static final short ELEMENT_TYPE_2 = 2;
    private static final short ELEMENT_TYPE_3 = 3;
    private static final short ELEMENT_TYPE_4 = 4;
    private static final short ELEMENT_TYPE_5 = 5;

    //
    // Members
    //
    private BoundaryContainer nodeRange;
    /**
     * The nested operations are created lazily with the current kit. setEditorKit forwards later
     * kit changes to those that exist.
     */
    private TableRowInsertion tableRowInsertion;
    private BlockInsertion blockInsertion;
    private TableCaptionInsertion tableCaptionInsertion;

    //  Ctor

    /**
     * Creates a mixed elements inserter without an explicit editor kit.
     *
     * @see #setEditorKit(com.dallator.edf.XMLEditorKit)
     */
    public TableMixedElementsInsertion() {
        // An editor kit has to be set with setEditorKit before this operation is performed.
        this(null);
    }

    /**
     * Creates a mixed elements inserter for the given editor kit.
     *
     * @param kit The editor kit where the nodes should be inserted.
     * @see #setEditorKit(com.dallator.edf.XMLEditorKit)
     */
    public TableMixedElementsInsertion(XMLEditorKit kit) {
        super(kit, "Table Mixed Elements Insertion");
    }

    //  Settings

    /**
     * Sets the given editor kit for this operation and passes it on to the
     * nested insertion operations.
     *
     * @param kit The new editor kit for this operation.
     * @see #getEditorKit()
     */
    public void setEditorKit(XMLEditorKit kit) {
        super.setEditorKit(kit);

        if (tableRowInsertion != null) {
            tableRowInsertion.setEditorKit(kit);
        }

        if (blockInsertion != null) {
            blockInsertion.setEditorKit(kit);
        }

        if (tableCaptionInsertion != null) {
            tableCaptionInsertion.setEditorKit(kit);
        }
    }

    /**
     * Returns the range of the newly inserted row(s)/insertion of this action.
     * The range is null, if the insertion is not performed.
     *
     * @return The range of the row(s) inserted or null, if the insertion failed.
     */
    public BoundaryContainer getNodeRange() {
        if (nodeRange != null) {
            return (BoundaryContainer) nodeRange.cloneRange();
        } else {
            return null;
        }
    }

    //  Perform helper

    /**
     * {@inheritDoc}
     */
    public void performEditOperation() {
        // Clear the link to the old result.
        clearNodeRange();

        // nodeRange was cleared before this point, so a skipped or failing insertion never reports
        // the previous run's range.
        try {
            // Extract node and position to insert into.
            Node node = getNode();
            BoundaryPoint position = getPosition();

            // With a null node or position nothing is inserted, and getNodeRange returns null.
            if (node != null && position != null) {
                Node cell = getTableToolkit().getCell(position, 1);
                if (cell != null) {
                    // The position to insert the node is in a table cell. Now the type of
                    // the node is looked at, to decide how to insert it in the right manner.
                    insertMixedNode(position, cell, node);
                } else {
                    // A position outside any table cell gets the node wrapped into a new table.
                    insertIntoNewTable(position, node);
                }
            }
        }
        finally {
            // Do end of edit action.
            endEdit();
        }
    }

    //  Insert node helper

    /**
     * Inserts the node, looks up what the node contains (rows, caption)
     * and then decides, how to insert the node.
     *
     * @param position The position where this node should be inserted.
     * @param cell     The cell which really contains the given position.
     * @param node     The node to insert.
     */
    private void insertMixedNode(BoundaryPoint position, Node cell, Node node) {
        // If the node is a caption element of the document, it will be inserted into a new table.
        if (DOMToolkit.hasNameFromArray(node, getEditorKit().getTableConfig().getTableCaptionElements(), true)) {
            // A caption element itself is never placed into the existing table. It is wrapped into
            // a new table at the position instead.
            insertIntoNewTable(position, node);
        } else {
            // Determine, what the node has to offer.
            TableToolkit tableToolkit = getTableToolkit();

            boolean hasBlock = false;
            boolean hasRows = false;
            boolean hasPosition = false;
            boolean hasElement = false;
            boolean hasCaption = false;

            // Routing: captions without rows go to the caption insertion, captions together with
            // rows get a new table, and anything without captions is inserted as rows.
            if (tableToolkit.containsTableCaptions(node)) {
                hasCaption = true;
            }

            if (tableToolkit.containsTableRows(node)) {
                hasRows = true;
            }

            if (hasPosition || hasBlock || hasElement) {
                hasBlock = true;
            }

            // If it has a caption and additional content, the content is inserted into a new table.
            if (hasCaption) {
                if (hasRows || hasBlock) {
                    // Insert the content into a new table.
                    insertIntoNewTable(position, node);
                } else {
                    // This is simple caption content.
                    insertCaption(position, node);
                }
            } else {
                // Every node without captions ends up here, whether or not it contains rows.
                insertRow(position, node);
            }
        }
    }

    /**
     * Inserts the given node into a new table as its first child.
     *
     * @param node     The node to insert.
     * @param position The position where to place the node.
     */
    private void insertIntoNewTable(BoundaryPoint position, Node node) {
        // The node becomes child 0 of a table made for it before insertion, so the block insertion
        // places the table and its content in one step.
        Node table = getNodeProvider().createTableForNode(node);
        DOMToolkit.insertChild(table, 0, node);

        // Insert the new table with a block insertion.
        ensureBlockInsertion();

        // These settings are set again on every call, because the nested block insertion is reused
        // between runs.
        blockInsertion.setBoundaryContainerList(getBoundaryContainerList());
        blockInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
        blockInsertion.setNode(table);
        blockInsertion.setPosition(position);
        blockInsertion.performEditOperation();

        // Each insert helper sets nodeRange from the nested operation that ran, so getNodeRange
        // reflects only the latest insertion.
        nodeRange = blockInsertion.getNodeRange();
    }

    /**
     * Inserts the given node into a caption.
     *
     * @param node     The node to insert.
     * @param position The position where to place the node.
     */
    private void insertCaption(BoundaryPoint position, Node node) {
        ensureCaptionInsertion();

        tableCaptionInsertion.setPosition(position);
        tableCaptionInsertion.setNode(node);
        // Only the caption path passes applyInlineFormats on to its nested operation.
        tableCaptionInsertion.setApplyInlineFormats(getApplyInlineFormats());
        tableCaptionInsertion.setBoundaryContainerList(getBoundaryContainerList());
        tableCaptionInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
        tableCaptionInsertion.performEditOperation();

        nodeRange = tableCaptionInsertion.getNodeRange();
    }

    /**
     * Inserts the given node as table row.
     *
     * @param node     The node to insert.
     * @param position The position where to place the node.
     */
    private void insertRow(BoundaryPoint position, Node node) {
        ensureRowInsertion();
        tableRowInsertion.setNode(node);
        tableRowInsertion.setPosition(position);
        tableRowInsertion.setBoundaryContainerList(getBoundaryContainerList());
        tableRowInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
        tableRowInsertion.performEditOperation();

        nodeRange = tableRowInsertion.getNodeRange();
    }

    private void insertNodeAt(BoundaryPoint position, Node node) {


    }

    private void insertPlaceholder(BoundaryPoint position, Node placeHolder) {


    }

    private void insertFragment(BoundaryPoint position, Node node) {


    }

    //  Help functions

    /**
     * Clears the node range to prepare the insertion process.
     */
    private final void clearNodeRange() {
        nodeRange = null;
    }

    /**
     * Finishes the edit after insertion has taken place.
     */
    private final void endEdit() {

    }

    //  Accessor

    /**
     * Makes sure that there is a row insertion.
     */
    private final void ensureRowInsertion() {
        if (tableRowInsertion == null) {
            tableRowInsertion = new TableRowInsertion(getEditorKit());
        }
    }

    /**
     * Makes sure that there is a block insertion.
     */
    private final void ensureBlockInsertion() {
        if (blockInsertion == null) {
            blockInsertion = new BlockInsertion(getEditorKit());
        }
    }

    /**
     * Makes sure that there is a caption content insertion.
     */
    private final void ensureCaptionInsertion() {
        if (tableCaptionInsertion == null) {
            tableCaptionInsertion = new TableCaptionInsertion(getEditorKit());
        }
    }
}
