/*
 * Splits every cell that spans across a given column of the table around scopeNode, so the
 * original ends just before that column and a clone covers the rest. Callers set the scope node
 * and split column before calling doEdit. doEdit builds a VirtualTable, starts at the grid cell in
 * row 0 of the split column and steps down with getCellBelow, handing each cell to splitCellAt. A
 * lazily created silent ChildInsertion inserts the clones, anchored on their originals. The kit
 * and toolkit references are cleared when the edit ends.
 */
package com.dallator.edf.tables;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.nodeedit.ChildInsertion;

import org.w3c.dom.Node;

class TableColumnSpanSplit extends EditOperation {

    public TableColumnSpanSplit() {
        this(null);
    }

    public TableColumnSpanSplit(XMLEditorKit editorKit) {
        super(editorKit, "Table Column Span Split");
    }

    /*
     * Public Methods
     */

    public void setScopeNode(Node value) {
        scopeNode = value;
    }

    public Node getScopeNode() {
        return scopeNode;
    }

    public void setSplitColumn(int value) {
        this.splitColumn = value;
    }

    public int getSplitColumn() {
        return splitColumn;
    }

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
            editorKit = getEditorKit();
            tableToolkit = getTableToolkit();

            // check whether selected nodes are read-only
            if ((editorKit == null) || (scopeNode == null)
                    || ((!isSilent()) && editorKit.isRestrictedNode(scopeNode, false,
                            CssFlagMatcher.COLUMN_SPLIT))) {
                // and exit
                return;
            }

            // Reached only with a kit and a scope node. For non-silent runs, the scope must also
            // not be restricted for column splits.
            VirtualTable table = new VirtualTable(tableToolkit, scopeNode);
            // Walks the split column downward from row 0 through the virtual grid, splitting
            // whatever cell occupies it at each step.
            VirtualCell vcell = table.cellAt(0, splitColumn);
            while (vcell != null) {
                splitCellAt(vcell);
                vcell = vcell.getCellBelow(true); // ...of virtual table
            }
        }
        finally {
            releaseToolkit();
        }
    }

    /*
     * Private Methods
     */

    private void splitCellAt(VirtualCell vcell) {
        Node cell = vcell.getCell();
        int columnSpan = tableToolkit.getColumnSpanByAttr(cell);
        if (columnSpan > 1) {
            int startIndex = vcell.getColumnIndex();
            // A cell that begins at or after the split column has no part to the left of it, so it
            // stays whole.
            if (splitColumn <= startIndex) {
                return;
            }

            // Example: a cell starting at column 1 with span 4 and splitColumn 3 keeps span 2
            // (columns 1 to 2), and its clone gets span 2 for columns 3 to 4.
            int targetSpan = splitColumn - startIndex;
            tableToolkit.setColumnSpan(cell, targetSpan);
            Node newCell = tableToolkit.cloneCell(cell, false);
            tableToolkit.setColumnSpan(newCell, columnSpan - targetSpan);

            ensureCellInsertOp();
            cellInsertOp.setAnchor(cell, true);
            cellInsertOp.setContent(newCell);
            cellInsertOp.updateItems(readItems());
            cellInsertOp.doEdit();
        }
    }

    private void initSplit() {
    }

    private void releaseToolkit() {
        editorKit = null;
        tableToolkit = null;
    }

    private void ensureCellInsertOp() {
        if (cellInsertOp == null) {
            // Created once, marked silent, and reused for every split cell in later runs.
            cellInsertOp = new ChildInsertion(editorKit);
            cellInsertOp.setSilent(true);
        }
    }

    /*
     * Members
     */

    private Node scopeNode;

    private int splitColumn;

    private XMLEditorKit editorKit;

    private TableToolkit tableToolkit;

    private ChildInsertion cellInsertOp;
}
