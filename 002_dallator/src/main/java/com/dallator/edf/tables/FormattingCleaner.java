/*
 * Splits table cells whose row span reaches across a chosen row: each cell is shortened and a
 * cloned cell carrying the leftover span goes on the other side of the row. Callers set the row,
 * and optionally single-row mode, before calling doEdit. In single-row mode, splitRowSpans handles
 * only cells that begin in earlier rows and span into the row, and it inserts each clone into the
 * row itself. Otherwise, doEdit visits the row and then each earlier row through getPreviousRow,
 * counting the distance in rowOffset. It cuts spanning cells so they end at the starting row and
 * inserts their clones into the following row through a lazily created ChildInsertion.
 */
package com.dallator.edf.tables;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.nodeedit.ChildInsertion;
import com.dallator.util.dom.DomUtil;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

class FormattingCleaner extends EditOperation {

    /**
     * Starts without an editor kit; a kit can be supplied later through setEditorKit.
     */
    public FormattingCleaner() {
        this(null);
    }

    public FormattingCleaner(XMLEditorKit editorKit) {
        super(editorKit, "Table Row Span Split");
    }

    /*
     * Public Methods
     */

    public void setRow(Node row) {
        this.row = row;
    }

    public Node getRow() {
        return row;
    }

    public void setSingleRow(boolean value) {
        this.singleRow = value;
    }

    /**
     * Keeps the lazily created insertion operation on the same kit as this operation, so a kit
     * change made after the first multi-row edit also reaches it.
     */
    @Override
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);
        if (cellInsertOp != null) {
            cellInsertOp.setEditorKit(editorKit);
        }
    }

    @Override
    public void doEdit() {
        initSplit();
        try {
            // Single-row mode repairs only cells that span into the row from earlier rows. The
            // other branch trims spans that start at or above the row and moves their remainder
            // into the row after it.
            if (singleRow) {
                splitRowSpans(row);
            } else {
                tableToolkit = getTableToolkit();
                Node current = row;
                Node next = tableToolkit.getNextRow(row);
                Node prevCell = null;
                boolean noFirstCol = false;
                int rowOffset = 0;
                // walk upwards from the row and split cells whose row span reaches past it
                while (current != null) {
                    Node cur = tableToolkit.getFirstCell(current);
                    while (cur != null) {
                        int span = tableToolkit.getRowSpanByAttr(cur);
                        // On the starting row rowOffset is 0, so a cell with span 3 is cut to 1
                        // and a clone with span 2 goes to the next row. A cell whose span ends
                        // before the starting row fails this test and is left alone.
                        if ((span > 1) && (span > rowOffset)) {
                            span -= rowOffset;
                            // Worked example: a cell two rows up (rowOffset 2) with span 4 keeps 3
                            // rows. The remainder 4 - 2 - 1 = 1 goes to a clone inserted into the
                            // next row at the original cell's index.
                            tableToolkit.setRowSpan(cur, rowOffset + 1);
                            if (!noFirstCol) {
                                span -= 1;
                            }
                            if (span > 0) {
                                Node newCell = tableToolkit.cloneCell(cur, false);
                                tableToolkit.setRowSpan(newCell, span);
                                ensureCellInsertOp();
                                cellInsertOp.updateItems(readItems());
                                cellInsertOp.setContent(newCell);
                                cellInsertOp.setTarget(next, DomUtil.indexOf(cur));
                                cellInsertOp.doEdit();
                            }
                        }

                        cur = tableToolkit.getNextCell(cur);
                    }

                    current = tableToolkit.getPreviousRow(current);
                    rowOffset += 1;
                }
            }
        } finally {
            // Clears the toolkit field even when an insertion throws.
            releaseToolkit();
        }
    }

    /*
     * Private Methods
     */

    private void splitRowSpans(Node row) {
        // A null row makes this a no-op. Example: a cell in row index 1 with span 3, seen from row
        // index 2, gives overlap 3 - 1 = 2, so the original keeps 1 row and a clone spanning 2
        // rows is inserted into this row at the cell's position in the list.
        if (row != null) {
            TableToolkit tableToolkit = getTableToolkit();
            List cells = tableToolkit.getCellsOfRow(row);
            int rowIndex = tableToolkit.getRowIndex(row);

            Iterator cellIter = cells.iterator();
            while (cellIter.hasNext()) {
                Node cell = (Node) cellIter.next();
                if (cell == null) {
                    continue;
                }

                Node cellRow = tableToolkit.getRowForCell(cell);
                // Cells that belong to the row itself, or whose row can't be found, have no span
                // reaching into the row to split.
                if ((cellRow == null) || (cellRow == row)) {
                    continue;
                }

                int cellRowIndex = tableToolkit.getRowIndex(cellRow);
                int rowSpan = tableToolkit.getRowSpanByAttr(cell);
                int overlap = rowSpan - (rowIndex - cellRowIndex);

                tableToolkit.setRowSpan(cell, rowSpan - overlap);

                Node clone = tableToolkit.cloneCell(cell, false);
                tableToolkit.setRowSpan(clone, overlap);
                int index = cells.indexOf(cell);
                DomUtil.insertChildAt(row, index, clone);
            }
        }
    }

    private void initSplit() {
    }

    private void releaseToolkit() {
        tableToolkit = null;
    }

    private void ensureCellInsertOp() {
        if (cellInsertOp == null) {
            cellInsertOp = new ChildInsertion(getEditorKit());
        }
    }

    /*
     * Members
     */

    private Node row;

    private boolean singleRow;

    private TableToolkit tableToolkit;

    private ChildInsertion cellInsertOp;
}
