/*
 * Inserts table columns at a caret position. setTextNode and setColumnList supply a whole table,
 * which is placed at a selection and then joined with neighbouring tables through
 * TableVerticalMerge. prepareFromCell instead builds a one-column table from a reference cell's
 * column, and its cells are inserted row by row into the existing table at a computed column
 * index. doEdit takes the table path when the block at the position lies in a table, and otherwise
 * inserts the table as a plain block. The kit and toolkit fields are only set during doEdit. The
 * helper operations are built on first use and reused; all but the block inserter are silent.
 */
package com.dallator.edf.tables;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.PositionedEditOperation;
import com.dallator.edf.nodeedit.ChildInsertion;
import com.dallator.edf.nodeedit.ContentOperation;
import com.dallator.util.Strings;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

public class TableColumnInsertion extends PositionedEditOperation {

    /**
     * The table to insert; it is null when the input could not be turned into a table, and doEdit
     * then does nothing.
     */
    private Node insertNode;

    private boolean fromColumnList;

    /**
     * Only read on the cell path; setTextNode and setColumnList leave it unchanged.
     */
    private boolean insertBefore = true;

    private XMLEditorKit kit;

    private TableToolkit toolkit;

    private ChildInsertion cellEditor;

    private ContentOperation tableEditor;

    private TableSelectionBuilder selectionBuilder;

    private TableVerticalMerge joinEditor;

    private BlockInsertion blockEditor;

    public TableColumnInsertion() {
        this(null);
    }

    public TableColumnInsertion(final XMLEditorKit kit) {
        super(kit, "Table Column Insertion");
    }

    @Override
    public void setTextNode(Node node) {
        // A document fragment or a table node is accepted; anything else yields null.
        this.insertNode = getInsertableTable(node);
        this.fromColumnList = true;
    }

    public void setColumnList(ArrayList columnList) {
        this.insertNode = buildTableFromColumns(columnList);
        this.fromColumnList = true;
    }

    public void prepareFromCellIndex(final Node refCell,
                                     final boolean insertBefore,
                                     final int index) {
        // index is used as the number of cells built for each row, not as a position;
        // prepareFromCell passes 1.
        this.insertNode = buildColumnFromCell(refCell, index);
        this.fromColumnList = false;
        this.insertBefore = insertBefore;
        applyBlockRange(getEditorKit().getBlockLevelIterator().rangeOf(refCell).toRange());
    }

    public void prepareFromCell(final Node refCell, final boolean insertBefore) {
        prepareFromCellIndex(refCell, insertBefore, 1);
    }

    @Override
    public CaretRange computeBlockRange() {
        return null;
    }

    @Override
    public void doEdit() {
        beginOperation();
        try {
            kit = getEditorKit();
            toolkit = getTableToolkit3();
            final BoundaryPoint position = getPositionValue();

            // If any of the three is missing, the edit does nothing.
            if(kit != null && position != null && insertNode != null) {
                final BlockRange range =
                    kit.getBlockToolkit().determineBlock(position);

                // determineBlock decides the path: inside a table the new columns join it,
                // elsewhere the table is inserted as its own block.
                if(range.getTable() != null) {
                    insertIntoTable(range, position, insertNode);
                } else {
                    insertIntoBlock(position, insertNode);
                }
            }
        } finally {
            endOperation();
        }
    }

    private void insertIntoTable(final BlockRange range,
                                 final BoundaryPoint position,
                                 Node insertNode) {
        // A ready-made table is dropped in at the selection the builder returns and then joined
        // with its neighbours; only the cell path needs column arithmetic.
        if(fromColumnList) {
            final Node emptyTable =
                insertIntoBlock(createSelection(range), insertNode);

            mergeAdjacentTables(emptyTable);
        } else {
            final Node table = range.getTable();
            // For an insert after, findInsertColumn already points at the last grid column the
            // pivot cell spans, and the increment moves one past it. Example: a pivot at column 2
            // with span 2 gives 3, then 4.
            int insertIndex = findInsertColumn(position);

            if(!insertBefore) {
                insertIndex++;
            }

            ensureCellEditor();
            cellEditor.updateItems(readItems());
            // The first ChildInsertion run targets the table with insertNode itself; the same
            // editor is then reused for each cell, with a row and a child index set before each
            // batch.
            cellEditor.setTargetNode(table, true);
            cellEditor.setTextNode(insertNode);
            cellEditor.doEdit();

            // Each grid has a TableCell for every slot a cell covers, so a cell spanning rows
            // appears in later rows too. That is why only entries whose row index equals the
            // current row are inserted.
            final TableGrid targetGrid = new TableGrid(toolkit, table);
            final TableGrid sourceGrid = new TableGrid(toolkit, insertNode);
            final TableCell[][] targetCells = targetGrid.getGrid();
            final TableCell[][] sourceCells = sourceGrid.getGrid();

            Node currentRow = toolkit.getFirstRow(table);

            // targetCells[0].length is the table's column count; an index at or past it means the
            // cells go after the last existing column. Example: with 3 columns, index 3 takes the
            // else branch and places cells after the cell covering column 2.
            if(insertIndex < targetCells[0].length) { // insert before column
                for(int row = 0; row < targetCells.length; row++) {
                    final TableCell[] rowCells = targetCells[row];
                    // findColumnIndex turns the grid column into a child position within
                    // currentRow; Math.max turns its -1, given when no cell of this row lies at or
                    // left of the column, into 0.
                    final int index = Math.max(0, findColumnIndex(toolkit, rowCells, currentRow, insertIndex));

                    cellEditor.setColumnIndex(currentRow, index);

                    final TableCell[] newRowCells = sourceCells[row];

                    // Inserting from last to first at one fixed index leaves the new cells in
                    // their source order.
                    for(int col = newRowCells.length - 1; col >= 0; col--) {
                        final TableCell cell = newRowCells[col];

                        if(cell.getRowIndex() == row) {
                            cellEditor.setTextNode(cell.getCell());
                            cellEditor.doEdit();
                        }
                    }

                    // Rows are advanced in DOM order in step with the grid rows, and sourceCells
                    // is indexed by the same row number, so the inserted table needs at least as
                    // many grid rows as the target.
                    currentRow = toolkit.getNextRow(currentRow);
                }
            } else { // insert after column
                for(int row = 0; row < targetCells.length; row++) {
                    final TableCell[] rowCells = targetCells[row];
                    final int index =
                        findColumnIndex(toolkit, rowCells, currentRow, insertIndex - 1) + 1;

                    cellEditor.setColumnIndex(currentRow, index);

                    final TableCell[] newRowCells = sourceCells[row];

                    for(int col = newRowCells.length - 1; col >= 0; col--) {
                        final TableCell cell = newRowCells[col];

                        if(cell.getRowIndex() == row) {
                            cellEditor.setTextNode(cell.getCell());
                            cellEditor.doEdit();
                        }
                    }

                    currentRow = toolkit.getNextRow(currentRow);
                }
            }

            ensureTableEditor();
            tableEditor.updateItems(readItems());
            tableEditor.setInsertedNode(insertNode);
            tableEditor.doEdit();
        }
    }

    /**
     * The builder works on the range without the table element itself, and its selection becomes
     * the point where the new table is placed.
     */
    private BoundaryPoint createSelection(final BlockRange range) {
        BoundaryPoint startPosition;

        ensureSelectionBuilder();
        selectionBuilder.updateItems(readItems());
        selectionBuilder.setRange(range);
        selectionBuilder.setIncludeTable(false);
        selectionBuilder.updateItems(readItems());
        selectionBuilder.doEdit();
        startPosition = selectionBuilder.getSelection();

        return startPosition;
    }

    private void mergeAdjacentTables(final Node emptyTable) {
        if(emptyTable != null) {
            final Node afterTable = emptyTable.getNextSibling();
            Node joinedTable = emptyTable;

            // The following table is joined first, then the preceding one, so the new columns can
            // end up merged with both neighbours.
            if(toolkit.isTable(afterTable)) {
                ensureJoinEditor();
                joinEditor.updateItems(readItems());
                joinEditor.setFirstTable(emptyTable);
                joinEditor.setSecondTable(afterTable);
                joinEditor.setTopFirst(false);
                joinEditor.doEdit();
                // The join moves emptyTable's cells into afterTable and removes emptyTable.
                joinedTable = afterTable;
            }

            // beforeTable is taken from the table that holds the inserted cells now.
            final Node beforeTable = joinedTable.getPreviousSibling();

            if(toolkit.isTable(beforeTable)) {
                ensureJoinEditor();
                joinEditor.updateItems(readItems());
                joinEditor.setFirstTable(beforeTable);
                joinEditor.setSecondTable(joinedTable);
                joinEditor.setTopFirst(true);
                joinEditor.doEdit();
            }
        }
    }

    private Node insertIntoBlock(final BoundaryPoint position,
                                 Node insertNode) {
        // Only a node named as a table is inserted; the node is returned either way.
        if(insertNode != null && toolkit.hasTableName(insertNode)) {
            ensureBlockEditor();
            blockEditor.setInsertPosition(position);
            blockEditor.setTextNode(insertNode);
            blockEditor.updateItems(readItems());
            blockEditor.doEdit();
        }

        return insertNode;
    }

    private Node buildTableFromColumns(ArrayList columnList) {
        final TableToolkit toolkit = getTableToolkit3();
        // The table is created with 0 rows and one column per list entry. Each list node is
        // appended to the next of the table's children in order, and the loop stops when either
        // runs out.
        final Node constructed = toolkit.createDefaultTable(0, columnList.size(), null);
        Node colGroup = constructed.getFirstChild();

        for(int cnt = 0; cnt < columnList.size() && colGroup != null; cnt++, colGroup = colGroup.getNextSibling()) {
            Node col = (Node)columnList.get(cnt);
            colGroup.appendChild(col);
        }

        return constructed;
    }

    private Node getInsertableTable(Node insertNode) {
        final TableToolkit toolkit = getTableToolkit3();
        final Node returnNode;

        if(insertNode.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
            returnNode = normalizeFragment((DocumentFragment)insertNode);
        } else if(toolkit.hasTableName(insertNode)) {
            returnNode = insertNode;
        } else {
            returnNode = null;
        }

        return returnNode;
    }

    private Node normalizeFragment(final DocumentFragment fragment) {
        final TableToolkit toolkit = getTableToolkit3();
        Node returnValue = null;
        Node node = fragment.getFirstChild();

        // Only the fragment's first child decides. A table is taken alone and any later siblings
        // are ignored; a leading row or group moves that child and every sibling after it into a
        // new table.
        if(toolkit.hasTableName(node)) {
            returnValue = node; // leave if properly formed
        } else if(toolkit.hasTableRowName(node) ||
                  toolkit.hasTableGroupName(node)) {
            Node table = toolkit.createDefaultTable(0, 0, null); // create an invalid skeleton

            while(node != null) {
                // The sibling is read before appendChild, because moving the node into the table
                // takes it out of the fragment and changes what its next sibling is.
                final Node nextNode = node.getNextSibling();

                table.appendChild(node); // transfer the rest of nodes

                node = nextNode;
            }
            returnValue = table;
        }

        return returnValue;
    }

    private Node buildColumnFromCell(final Node startCell,
                                     final int cellSpan) {
        final TableToolkit toolkit = getTableToolkit3();
        final List column = toolkit.getColumnForCell(startCell);
        final Node constructed;

        // A null or empty column yields no table, which makes doEdit do nothing.
        if(column != null && !column.isEmpty()) {
            constructed = buildColumn(column, cellSpan);
        } else {
            constructed = null;
        }

        return constructed;
    }

    /**
     * Shallow-clones the table and, in document order, each row and each child of a group, pairing
     * the n-th cloned row with the n-th entry of list. list needs one cell for every such row, in
     * the same order. Each row gets cellSpan fresh copies of its column cell.
     */
    private Node buildColumn(final List list, final int cellSpan) {
        final TableToolkit toolkit = getTableToolkit3();
        final Node table = toolkit.getTableForCell((Node)list.get(0));
        final Node constructed = table.cloneNode(false);

        getEditorKit().applyCloneRules(constructed);

        int index = 0;
        Node child = table.getFirstChild();
        final String contentString = Strings.NBSP;

        while(child != null) {
            if(toolkit.isTableRow(child)) {
                final Node row = child.cloneNode(false);
                getEditorKit().applyCloneRules(row);
                appendCloneCells(toolkit, row, (Node)list.get(index), cellSpan, contentString);
                constructed.appendChild(row);
                index++;
            } else if(toolkit.isTableGroup(child)) {
                Node group = child.cloneNode(false);

                getEditorKit().applyCloneRules(group);
                constructed.appendChild(group);

                Node groupChild = child.getFirstChild();

                while(groupChild != null) {
                    final Node row = groupChild.cloneNode(false);

                    getEditorKit().applyCloneRules(row);
                    appendCloneCells(toolkit, row, (Node)list.get(index), cellSpan, contentString);
                    group.appendChild(row);
                    groupChild = groupChild.getNextSibling();
                    index++;
                }
            }

            child = child.getNextSibling();
        }

        return constructed;
    }

    private void appendCloneCells(final TableToolkit helper,
                                  final Node row,
                                  Node newCell,
                                  final int repeatCount,
                                  final String contentString) {
        if(newCell != null) {
            // The source cell is cloned once and set to span 1. After each append, a deep clone of
            // the appended cell is made for the next slot, so repeatCount 3 yields three separate
            // nodes.
            newCell = helper.cloneCell(newCell, false);
            helper.setColumnSpan(newCell, 1);

            for(int cnt = 0; cnt < repeatCount; cnt++) {
                row.appendChild(newCell);

                if(cnt < repeatCount - 1) {
                    newCell = newCell.cloneNode(true);
                    getEditorKit().applyCloneRules(newCell);
                }
            }
        }
    }

    /**
     * Returns the grid column of the cell at the position, or -1 when neither a cell nor a row is
     * found there; a position directly in a row picks its cell by offset. For an insert after, the
     * index moves to the last column the cell spans, so column 1 with span 3 gives 3.
     */
    private int findInsertColumn(final BoundaryPoint position) {
        final TableToolkit helper = getEditorKit().getTableToolkit();
        final Node pivot = helper.getCell(position, 0);
        Node pivotCell = null;

        if(helper.hasTableCellName(pivot)) {
            pivotCell = pivot;
        } else if(helper.hasTableRowName(pivot)) {
            pivotCell = DomUtil.findCellInRow(pivot, position.getOffset());
        }

        final int returnValue;

        if(pivotCell != null) {
            int index = helper.getColumnIndex(pivotCell);

            if(!insertBefore) {
                index += helper.getColumnSpan(pivotCell) - 1;
            }

            returnValue = index;
        } else {
            returnValue = -1;
        }

        return returnValue;
    }

    /**
     * If the grid slot belongs to a cell of currentRow, that cell's child index is returned.
     * Otherwise the slot is covered by a cell from an earlier row, and the scan goes left for the
     * nearest cell that lives in currentRow, returning the position after it, or -1 if there is
     * none. Example: for a row holding A in slot 0, with slot 1 coming from a rowspan above, slot
     * 1 gives A's index 0 plus 1.
     */
    private int findColumnIndex(final TableToolkit helper,
                                final TableCell[] rowCells,
                                final Node currentRow,
                                final int columnIndex) {
        final int retValue;
        final TableCell cell = rowCells[columnIndex];
        final Node row = cell.getRow();

        if(currentRow.equals(row)) {
            retValue = DomUtil.indexOfCell(cell.getCell());
        } else {
            int index = -1;

            for(int cnt = columnIndex - 1; cnt >= 0; cnt--) {
                final TableCell chkCell = rowCells[cnt];
                final Node chkRow = chkCell.getRow();

                if(chkRow.equals(currentRow)) {
                    index = DomUtil.indexOfCell(chkCell.getCell()) + 1;
                    // Setting cnt to -1 ends the loop after the first match.
                    cnt = -1;
                }
            }

            retValue = index;
        }

        return retValue;
    }

    private void beginOperation() {
    }

    private void endOperation() {
        // Drops the kit and toolkit so that they are only held during doEdit.
        kit = null;
        toolkit = null;
    }

    private void ensureCellEditor() {
        if(cellEditor == null) {
            cellEditor = new ChildInsertion(kit);
            cellEditor.setSilent(true);
        }
    }

    private void ensureTableEditor() {
        if(tableEditor == null) {
            tableEditor = new ContentOperation(kit);
            tableEditor.setSilent(true);
        }
    }

    private void ensureSelectionBuilder() {
        if(selectionBuilder == null) {
            selectionBuilder = new TableSelectionBuilder(kit);
            selectionBuilder.setSilent(true);
        }
    }

    private void ensureJoinEditor() {
        if(joinEditor == null) {
            joinEditor = new TableVerticalMerge(kit);
            joinEditor.setSilent(true);
        }
    }

    private void ensureBlockEditor() {
        if(blockEditor == null) {
            blockEditor = new BlockInsertion(kit);
        }
    }    
}
