package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.Insertion;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * An edit operation implementation that inserts table captions.
 * <P>The following conditions are used:</P>
 * <UL>
 * <LI>If the position points to a block that is contained within a table caption node then any caption
 *     nodes in the inserted node are added to the table caption there.</LI>
 * <LI>If the position points to a block that is contained within a table cell then any caption
 *     nodes are added to the table that owns the cell. If the table already has a caption then
 *     nodes are added to the existing caption. If there is no caption then a new caption
 *     with the fragment children as its children is created.</LI>
 * <LI>If the block is not contained in a table caption or a table cell then the fragment nodes
 *     are added at the specified position. This behavior can be used to add caption nodes to
 *     the global fragment node of the document.</LI>
 * </UL>
 *
 * @see com.dallator.edf.editop.Insertion
 */

public class TableCaptionInsertion extends AbstractInsertion {

    // === Members ===
    /**
     * The results of the edit operation.
     */
    private BoundaryContainer nodeRange;
    private BoundaryContainer insertionRange;

    // === Temporary Members ===
    private XMLEditorKit kit;
    private TableToolkit tableToolkit;
    /**
     * Holds one boundary container list for each sub-operation started during a run; it is
     * cleared, not replaced, when the run ends.
     */
    private ArrayList boundaryContainers;
    private Insertion insertion;
    private BlockInsertion blockInsertion;

    public TableCaptionInsertion() {
        this(null);
    }

    public TableCaptionInsertion(XMLEditorKit kit) {
        super(kit, "Table Caption Insertion");
    }

    public void setEditorKit(XMLEditorKit kit) {
        super.setEditorKit(kit);
        // Update other edit operations as well
        if (insertion != null) {
            insertion.setEditorKit(kit);
        }
        if (blockInsertion != null) {
            blockInsertion.setEditorKit(kit);
        }
    }

    // === Ranges ===
    public BoundaryContainer getNodeRange() {
        if (nodeRange != null) {
            // Callers get a clone, so changes they make cannot affect the stored result range.
            return (BoundaryContainer) nodeRange.cloneRange();
        }
        return null;
    }
    public BoundaryContainer getInsertionRange() {
        if (insertionRange != null) {
            return (BoundaryContainer) insertionRange.cloneRange();
        }
        return null;
    }

    // === Implementations ===
    public void performEditOperation() {
        // Initialization
        clearRanges();
        try {
            // Get resources
            this.kit = getEditorKit();
            tableToolkit = kit.getTableToolkit();
            BoundaryPoint point = getPosition();
            Node node = getNode();
            // A missing position or node ends the run with both ranges left null from clearRanges.
            if ((point == null) || (node == null)) {
                // Nothing to be done
                return;
            }
            // Extract caption nodes
            DocumentFragment capFragment = extractCaptions(node);
            if (capFragment == null) {
                // Nothing to be done
                return;
            }
            // Determine block
            Block block = kit.getBlockToolkit().determineBlock(point);
            if (block == null) {
                // Nothing to be done
                return;
            }
            // Check if we are within a caption already
            Node blockCaption = block.getContainingTableCaption();
            // The caption check comes before the cell check, so a position inside a caption is
            // handled here even when that caption lies inside a cell.
            if (blockCaption != null) {
                // Insert into this caption
                insertAtPointInNode(blockCaption, point, capFragment);
            } else {
                // Check table cell
                Node cell = block.getContainingTableCell();
                if (cell != null) {
                    // Access table
                    Node table = tableToolkit.getTableForCell(cell);
                    // When no table is found for the cell, nothing is inserted and both ranges
                    // stay null.
                    if (table != null) {
                        // Insert into table caption
                        insertIntoTableCaption(table, capFragment);
                    }
                } else {
                    // Insert at position
                    insertAtPosition(point, capFragment);
                }
            }
        } finally {
            // Release resources
            releaseResources();
        }
    }

    /**
     * Inserts the specified fragment into the specified (caption) node
     * at the given position.
     */
    private void insertAtPointInNode(Node captionNode, BoundaryPoint position,
                                     DocumentFragment fragment)
    {
        // Ensure operation
        saveBoundaryContainers();
        ensureInsertion();
        // Insert
        insertion.setPosition(position);
        // The insertion gets a new fragment holding the captions' children, so only their content
        // is inserted into the existing caption and no nested caption element is created.
        insertion.setNode(copyFragment(fragment));
        insertion.setApplyInlineFormats(getApplyInlineFormats());
        insertion.setIgnoreReadOnly(getIgnoreReadOnly());
        insertion.performEditOperation();
        // Set results
        nodeRange = insertion.getNodeRange();
        insertionRange = insertion.getInsertionRange();
    }
    /**
     * Inserts the given fragment into the given table.
     */
    private void insertIntoTableCaption(Node table, DocumentFragment fragment) {
        Node caption = tableToolkit.getFirstCaption(table);
        if (caption != null) {
            // Insert at caption
            insertAtPointInNode(caption, BoundaryPoint.createLast(caption), fragment);
        } else {
            // Create caption node
            saveBoundaryContainers();
            // Merge children
            mergeFragmentChildren(fragment);
            // Ensure block insertion
            ensureBlockInsertion();
            // Insert
            blockInsertion.setPosition(new BoundaryPoint(table, 0));
            blockInsertion.setNode(fragment);
            blockInsertion.setApplyInlineFormats(getApplyInlineFormats());
            blockInsertion.setIgnoreReadOnly(getIgnoreReadOnly());
            blockInsertion.performEditOperation();
            // Set results
            nodeRange = blockInsertion.getNodeRange();
            insertionRange = blockInsertion.getInsertionRange();
        }
    }
    /**
     * Merges the children of the given fragment into the first child.
     */
    private void mergeFragmentChildren(DocumentFragment fragment) {
        final Node root = fragment.getFirstChild();
        if (root == null) {
            return;
        }
        Node node = root.getNextSibling();
        while (node != null) {
            // Each later caption's children are appended to the first caption and the emptied
            // caption is then removed, so document order is preserved.
            root.appendChild(DOMToolkit.extractChildren(node));
            // The next sibling is read before removal, because removeChild detaches the node from
            // its siblings.
            Node next = node.getNextSibling();
            fragment.removeChild(node);
            node = next;
        }
    }
    private void insertAtPosition(BoundaryPoint position, DocumentFragment fragment) {
        // Ensure operation
        saveBoundaryContainers();
        ensureInsertion();
        // Insert
        insertion.setPosition(position);
        insertion.setNode(fragment);
        insertion.setApplyInlineFormats(getApplyInlineFormats());
        insertion.setIgnoreReadOnly(getIgnoreReadOnly());
        insertion.performEditOperation();
        // Set results
        nodeRange = insertion.getNodeRange();
        insertionRange = insertion.getInsertionRange();
    }

    /**
     * Extracts table caption nodes from the given node.
     * If the node is a fragment then its children are checked, otherwise
     * the method tries to create a new fragment and add the node to it if it
     * is a table caption.
     */
    private DocumentFragment extractCaptions(Node node) {
        // Without an owner document no fragment can be created, so the result is null and nothing
        // is inserted.
        Document doc = DOMToolkit.getOwnerDocument(node);
        if (doc == null) {
            return null;
        }
        if (node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
            // Run through child nodes
            DocumentFragment fragment = null;
            Node child = node.getFirstChild();
            while (child != null) {
                // The sibling is saved first, because appendChild moves the child into the new
                // fragment and cuts the link to its old siblings.
                Node nextChild = child.getNextSibling();
                if (tableToolkit.isTableCaption(child)) {
                    // Ensure fragment
                    if (fragment == null) {
                        fragment = doc.createDocumentFragment();
                    }
                    // Add node
                    fragment.appendChild(child);
                }
                child = nextChild;
            }
            // This is null when the fragment contains no caption, and that ends the operation.
            return fragment;
        } else {
            if (tableToolkit.isTableCaption(node)) {
                // Create fragment and add the node
                DocumentFragment fragment = doc.createDocumentFragment();
                fragment.appendChild(node);
                return fragment;
            } else {
                return null;
            }
        }
    }
    /**
     * Creates a new fragment and adds all children of the given
     * fragment (extracted from their original parent).
     */
    private DocumentFragment copyFragment(DocumentFragment fragment) {
        Document doc = DOMToolkit.getOwnerDocument(fragment);
        DocumentFragment clone = doc.createDocumentFragment();
        for (Node child = fragment.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Only the children of each caption are moved, which leaves the source captions empty.
            clone.appendChild(DOMToolkit.extractChildren(child));
        }
        return clone;
    }

    // === Cleanup ===
    /**
     * Clears the internal node ranges.
     */
    private final void clearRanges() {
        nodeRange = null;
        insertionRange = null;
    }
    /**
     * Clears temporary member variables.
     */
    private final void releaseResources() {
        kit = null;
        tableToolkit = null;
        // The list is cleared, not discarded, because the sub-operations keep a reference to this
        // same list.
        if (boundaryContainers != null) {
            boundaryContainers.clear();
        }
    }

    // === Edit Operations ===
    private final void saveBoundaryContainers() {
        if (boundaryContainers == null) {
            boundaryContainers = new ArrayList();
        }
        List list = getBoundaryContainerList();
        if (list != null) {
            boundaryContainers.add(list);
        }
    }
    private final void ensureInsertion() {
        if (insertion == null) {
            insertion = new Insertion(kit);
            // The sub-operation is given the shared list, so lists saved later are also seen by
            // it.
            insertion.setBoundaryContainerList(boundaryContainers);
        }
    }
    private final void ensureBlockInsertion() {
        if (blockInsertion == null) {
            blockInsertion = new BlockInsertion(kit);
            blockInsertion.setBoundaryContainerList(boundaryContainers);
        }
    }

}
