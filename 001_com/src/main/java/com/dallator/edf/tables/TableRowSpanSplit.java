package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.DOMToolkit;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

class TableRowSpanSplit extends EditOperation {

    private Node row;

    private boolean virtualMode;

    private TableToolkit tableToolkit;

    private ChildInsertion childInsertion;


    /**
     * The default constructor.
     */
    public TableRowSpanSplit() {
        this(null);
    }

    /**
     * Configures the operation with the given EditorKit.
     *
     * @param editorKit the current editor kit.
     */
    public TableRowSpanSplit(XMLEditorKit editorKit) {
        super(editorKit, "Table Row Span Split");
    }

    /**
     * Sets the row to be split at the boundary of the given row.
     *
     * @param row a row in a table
     */
    public void setRow(Node row) {
        this.row = row;
    }

    /**
     * Returns the row that was passed as parameter for the split operation.
     *
     * @return the row in the DOM tree
     */
    public Node getRow() {
        return this.row;
    }

    /**
     * Splits spanning row cells into multiple cells and places the new cells
     * within the cell at the same column index in virtual rows.
     * @param virtual true to split the virtual cells of the row
     */
    public void setVirtualMode(boolean virtual) {
        this.virtualMode = virtual;
    }

    /**
     * Configures the operation with the given EditorKit. The EditorKit must be associated with an active
     * DOM tree.
     *
     * @param editorKit the active EditorKit
     */
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);

        if (childInsertion != null) {
            childInsertion.setEditorKit(editorKit);
        }
    }

    /**
     * The actual edit operation. This method splits this row at the boundary, taking row spanning cells into
     * account.
     */
    public void performEditOperation() {
        prepareSplit();

        try {
            if (virtualMode) {
                splitVirtualRow(row);
            } else {
                tableToolkit = getTableToolkit();
                Node row = this.row;
                Node splitRow = tableToolkit.getNextRow(this.row);
                Node cell;
                Node clone;

                int rowCounter = 0;
                int rowDelta = 0;
                while (row != null) {
                    for (cell = tableToolkit.getFirstCell(row); cell != null; cell = tableToolkit.getNextCell(cell)) {
                        int rowSpan = tableToolkit.getRowSpanByAttr(cell);
                        // rowDelta is the distance upward from the start row, so a span that
                        // reaches down past the split is cut to rowDelta and the rest goes into a
                        // clone.
                        if ((rowSpan > 1) && (rowSpan >= rowDelta)) {
                            int delta = rowSpan - rowDelta;

                            tableToolkit.setRowSpan(cell, rowDelta);

                            // In case of row 0, clone goes one row down anyway (to rowDelta). So reduce
                            // the new clone's spanned rows by 1.
                            if (rowCounter == 0) {
                                delta--;
                            }

                            // When delta becomes 0, no clone is inserted.
                            if (delta > 0) {
                                clone = tableToolkit.cloneCell(cell, false);
                                tableToolkit.setRowSpan(clone, delta);

                                ensureChildInsertion();
                                childInsertion.setBoundaryContainerList(getBoundaryContainerList());
                                childInsertion.setNode(clone);
                                // The clone goes into the next row at the index of its source
                                // cell, which counts only physical children, not virtual cells.
                                childInsertion.setPosition(splitRow, DOMToolkit.indexOf(cell));
                                childInsertion.performEditOperation();
                            }
                        }
                    }

                    row = tableToolkit.getPreviousRow(row);

                    rowDelta++;
                }
            }
        } finally {
            releaseToolkit();
        }
    }

    /**
     * Splits virtual cells on the given row if the virtual cells belong to the parent node of the spanned
     * physical cell.
     * @param row the row to split
     */
    private void splitVirtualRow(Node row) {
        if (row != null) {
            TableToolkit toolkit = getTableToolkit();
            List cells = toolkit.getCellsOfRow(row);
            int rowIndex = toolkit.rowIndexOf(row);

            for (Iterator i = cells.iterator(); i.hasNext();) {
                Node cell = (Node) i.next();

                if (cell != null) {
                    Node rowRef = toolkit.getRowForCell(cell);

                    // Only a cell owned by an earlier row is split, meaning one that spans down
                    // into this row.
                    if ((rowRef != null) && (rowRef != row)) {
                        int ownRowIndex = toolkit.rowIndexOf(rowRef);

                        int rowSpan = toolkit.getRowSpanByAttr(cell);
                        // Example: a cell two rows up with span 4 gives offset 2, so it keeps 2
                        // rows and its clone covers 2 rows starting here.
                        int offset = rowSpan - (rowIndex - ownRowIndex);

                        toolkit.setRowSpan(cell, rowSpan - offset);

                        Node clone = toolkit.cloneCell(cell, false);
                        toolkit.setRowSpan(clone, offset);

                        // The clone is placed at the cell's position in the virtual row list,
                        // which lines it up with its column.
                        DOMToolkit.insertChild(row, cells.indexOf(cell), clone);
                    }
                }
            }
        }
    }

    /**
     * Hook for preparations before the split operation; does nothing.
     */
    private void prepareSplit() {
    }

    /**
     * Releases all resources used during edit operation.
     */
    private void releaseToolkit() {
        tableToolkit = null;
    }

    /**
     * Ensures that a ChildInsertion is available.
     */
    private void ensureChildInsertion() {
        if (childInsertion == null) {
            childInsertion = new ChildInsertion(getEditorKit());
        }
    }
}
