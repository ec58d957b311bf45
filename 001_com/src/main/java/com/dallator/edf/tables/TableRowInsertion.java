package com.dallator.edf.tables;

import com.dallator.edf.BlockLevelConfig;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.NodeProvider;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * This edit operation inserts a row at the given boundary point.
 *
 */
public class TableRowInsertion extends AbstractInsertion {

    /**
     * Indicates if spanning cells above and below should be split when inserting a
     * row.
     */
    private boolean splitRowSpanningCells = true;

    /**
     * The <code>BoundaryContainer</code> containing all inserted nodes.
     */
    private BoundaryContainer nodeRange;

    /**
     * The <code>BoundaryContainer</code> containing all inserted nodes including
     * nodes required to close resulting geometric container.
     */
    private BoundaryContainer insertionRange;

    /**
     * The editor kit for convenience.
     */
    private XMLEditorKit kit;

    /**
     * The tool kit for working with tables and cells.
     */
    private TableToolkit tableToolkit;

    /**
     * The list of boundary containers that are involved in multiple operations.
     */
    private ArrayList boundaryContainers;

    /**
     * The row span split operation that might be executed.
     */
    private TableRowSpanSplit rowSpanSplit;

    /**
     * The insertion operation used to insert new rows.
     */
    private ChildInsertion childInsertion;

    /**
     * The child deletion operation used to remove cells when balancing rows.
     */
    private ChildDeletion childDeletion;

    /**
     * The block insertion operation used to wrap rows in tables if required.
     */
    private BlockInsertion blockInsertion;


    /**
     * The default constructor.
     */
    public TableRowInsertion() {
        this(null);
    }

    /**
     * Configures the operation with the given EditorKit.
     *
     * @param editorKit priodes access to the current editing context
     */
    public TableRowInsertion(XMLEditorKit editorKit) {
        super(editorKit, "Table Row Insertion");
    }

    /**
     * Set to true if spanning cells should be split when inserting a new row.
     *
     * @param split true or false
     */
    public void setSplitRowSpanningCells(boolean split) {
        this.splitRowSpanningCells = split;
    }

    /**
     * Returns true if spanning cells should be split before insertion.
     *
     * @return true or false
     */
    public boolean getSplitRowSpanningCells() {
        return this.splitRowSpanningCells;
    }

    /**
     * Configures the operation with the given EditorKit. The EditorKit needs to be associated with
     * an active DOM tree.
     *
     * @param editorKit the EditorKit providing access to the current DOM tree
     */
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);

        if (rowSpanSplit != null) {
            rowSpanSplit.setEditorKit(editorKit);
        }

        if (childInsertion != null) {
            childInsertion.setEditorKit(editorKit);
        }

        if (childDeletion != null) {
            childDeletion.setEditorKit(editorKit);
        }

        if (blockInsertion != null) {
            blockInsertion.setEditorKit(editorKit);
        }
    }
    /**
     * Return the inserted node range.
     *
     * @return the inserted node range
     */
    public BoundaryContainer getNodeRange() {
        BoundaryContainer returnValue = null;

        if (nodeRange != null) {
            // A clone is handed out so callers cannot change the range this operation still holds
            // in its boundary container list.
            returnValue = (BoundaryContainer) nodeRange.cloneRange();
        }

        return returnValue;
    }

    /**
     * Return the insertion range.
     *
     * @return the insertion range
     */
    public BoundaryContainer getInsertionRange() {
        BoundaryContainer returnValue = null;

        if (insertionRange != null) {
            returnValue = (BoundaryContainer) insertionRange.cloneRange();
        }
        else {
            // Falls back to the node range when no separate insertion range was recorded.
            returnValue = getNodeRange();
        }

        return returnValue;
    }

    /**
     * The actual edit operation. Inside a table the rows are inserted and the surrounding cells are balanced,
     * outside a table the rows are wrapped into a table first.
     */
    public void performEditOperation() {
        resetRanges();

        try {
            kit = getEditorKit();
            tableToolkit = kit.getTableToolkit();

            BoundaryPoint position = getPosition();
            Node node = getNode();

            if ((position != null) && (node != null)) {
                // Registers the caller's list before any sub-operation is created, so those
                // sub-operations keep the shared boundaries up to date.
                ensureBoundaryList();

                Block block = kit.getBlockToolkit().determineBlock(position);
                // A position inside a table gets a plain row insertion with cell balancing; any
                // other position gets the rows wrapped in a table.
                Node table = block.getContainingTable();

                if (table != null) {
                    insertRowInTable(block, position, node, table);
                } else {
                    insertOutsideTable(block, position, node);
                }
            }
        } finally {
            releaseResources();
        }
    }

    /**
     * Inserts a row into a table at the given position inside a table.
     * @param block the current block
     * @param position the position inside a table
     * @param insertion the inserted node
     * @param tableRef the containing table reference
     */
    private void insertRowInTable(Block block, BoundaryPoint position, Node insertion, Node tableRef) {
        if ((position != null) && (insertion != null)) {
            // The position is tracked so that later DOM changes adjust it as well.
            boundaryContainers.add(position);

            BoundaryPoint normalizedPosition = resolveInsertionPoint(block, position);
            Node previousRow = findAdjacentRow(normalizedPosition, true);
            Node nextRow = findAdjacentRow(normalizedPosition, false);

            // Spanning cells are split before the matrix is built, so the column count and overlap
            // checks see the split layout.
            if (splitRowSpanningCells) {
                ensureRowSpanSplit();
                // nextRow may be null when the insertion point is the end of a group.
                rowSpanSplit.setRow(nextRow);
                rowSpanSplit.performEditOperation();
            }

            // Build a table matrix (including virtual cells) to fetch the table element in
            // its physical dimensions, i.e. to determine the maximum row width of the table
            // and to adjust rowspanned cells on the boundary rows.
            TableMatrix matrix = new TableMatrix(tableToolkit, tableRef);

            // Count the real columns either in the previous or next row and use this
            // information to adjust the trailing edge after insertion.
            int columnsBeforeInsertion = countColumns(previousRow, nextRow, matrix);

            // Prepare the cells within the inserted rows so that they have a row span of 1.
            // Adjust the rowspan of all cells in the previous and next rows that overlap the inserted
            // rows.
            int insertedRows = prepareRowsForInsertion(insertion);
            // Run before insertion: a cell that occupies the same matrix slot in the previous and
            // next rows spans the gap and is lengthened by the number of inserted rows.
            ArrayList adjustedColumns = adjustSharedRowSpans(matrix, previousRow, nextRow, insertedRows);

            // Insert the rows!
            ensureChildInsertion();
            childInsertion.setPosition(normalizedPosition);
            childInsertion.setNode(insertion);
            childInsertion.performEditOperation();

            // Set the range information
            nodeRange = childInsertion.getNodeRange();
            insertionRange = childInsertion.getInsertionRange();

            boundaryContainers.add(nodeRange);
            boundaryContainers.add(insertionRange);

            // Balance again. Use the number of columns returned for the leading or following row
            // as soon as one matches.
            balanceCellsAfterInsertion(columnsBeforeInsertion, adjustedColumns);
        }
    }

    /**
     * Resolves the row insertion point. If the position is not inside a table or table group, the position
     * after the row of the current cell is used.
     *
     * @param block    the current block
     * @param position the original boundary point
     * @return the normalized <code>BoundaryPoint</code>
     */
    private BoundaryPoint resolveInsertionPoint(Block block, BoundaryPoint position) {
        BoundaryPoint returnValue = null;

        if ((block != null) && (position != null)) {
            Node child = position.getContainer();

            // A position already inside a table or group is used as it is; a position inside a
            // cell moves to just after that cell's row.
            if (tableToolkit.isTable(child) || tableToolkit.isTableGroup(child)) {
                returnValue = new BoundaryPoint(position);
            } else {
                Node cell = block.getTableCell();
                Node row = tableToolkit.getRowForCell(cell);

                returnValue = BoundaryPoint.create(row, false);
            }
        }

        return returnValue;
    }

    /**
     * Finds an adjacent row next to the sepcified position. This method does not search for the nearest row, but the closest
     * sibling. So a table group between a position and a row will result in no row found.
     * @param position the reference position
     * @param isBefore true if the row should be before the position
     * @return the adjacent row
     */
    private Node findAdjacentRow(BoundaryPoint position, boolean isBefore) {
        Node returnValue = null;

        if (position != null) {
            if (isBefore) {
                // Looks only at the direct sibling at offset - 1 or offset; a group or text node
                // there means no row is found.
                Node child = DOMToolkit.getChild(position.getContainer(), position.getOffset() - 1);

                if (tableToolkit.isTableRow(child)) {
                    returnValue = child;
                }
            } else {
                Node child = DOMToolkit.getChild(position.getContainer(), position.getOffset());

                if (tableToolkit.isTableRow(child)) {
                    returnValue = child;
                }
            }
        }

        return returnValue;
    }

    /**
     * Returns the maximum column count found on the previous or next rows. The column count is the
     * number of cells in the matching row of the matrix.
     *
     * @param previousRow the previous row of the table
     * @param nextRow the next row element
     * @param matrix the table matrix
     *
     * @return the physical column count of the table
     */
    private int countColumns(Node previousRow, Node nextRow, TableMatrix matrix) {
        int columns = 0;

        if (previousRow != null) {
            // The row is located through its first cell; the larger count of the two rows wins,
            // and 0 is returned when neither row exists.
            Cell[] cells = matrix.getRow(matrix.rowIndexOf(
                            tableToolkit.getFirstCell(previousRow)));

            if ((cells != null) && (cells.length > columns)) {
                columns = cells.length;
            }
        }

        if (nextRow != null) {
            Cell[] cells = matrix.getRow(matrix.rowIndexOf(
                            tableToolkit.getFirstCell(nextRow)));

            if ((cells != null) && (cells.length > columns)) {
                columns = cells.length;
            }
        }

        return columns;
    }

    /**
     * Prepares all inserted rows for insertion. This method sets the row span of all cells to 1.
     * It also counts the number of rows inserted.
     *
     * @param insertion the node to be inserted
     * @return the number of inserted rows
     */
    private int prepareRowsForInsertion(Node insertion) {
        int rowsInserted = 0;

        // Only top-level rows of a fragment are counted; nested groups and other nodes add nothing
        // to the count.
        if (DOMToolkit.isDocumentFragment(insertion)) {
            for (Node insertionChild = insertion.getFirstChild(); insertionChild != null; insertionChild = insertionChild.getNextSibling()) {
                if (tableToolkit.hasTableRowName(insertionChild)) {
                    resetRowSpans(insertionChild);
                    rowsInserted++;
                }
            }
        } else {
            if (tableToolkit.hasTableRowName(insertion)) {
                resetRowSpans(insertion);
                rowsInserted++;
            }
        }

        return rowsInserted;
    }

    private void resetRowSpans(Node row) {
        Node cell;
        if (row != null) {
            // Inserted rows start with row span 1 so that they are never lengthened twice; any
            // spanning comes from adjustSharedRowSpans.
            for (cell = tableToolkit.getFirstCell(row); cell != null; cell = cell.getNextSibling()) {
                tableToolkit.setRowSpan(cell, 1);
            }
        }
    }

    /**
     * This method prepares all inserted cells for insertion. The row span of spanned cells is
     * adjusted so that the inserted rows become part of the span. Cells spanning the leading
     * and following row are now spanned into the inserted rows.
     *
     * @param matrix the matrix as physical representation of the current table
     * @param previousRow the row above the inserted rows
     * @param nextRow the row below the inserted rows
     * @param insertedRows the number of inserted rows.
     *
     * @return a <code>List</code> of the columns that where adjusted by this method.
     */
    private ArrayList adjustSharedRowSpans(TableMatrix matrix, Node previousRow, Node nextRow, int insertedRows) {
        ArrayList returnValue = new ArrayList();

        // Shared spans can occur only between two existing rows, so an insertion at either edge
        // lengthens no span.
        if ((previousRow != null) && (nextRow != null)) {
            // iterate through all cells on a single row by column up to the
            // column count of the matrix.
            int columnCount = matrix.getColumnCount();
            int rowIndex = tableToolkit.rowIndexOf(previousRow);
            int nextRowIndex = tableToolkit.rowIndexOf(nextRow);

            for (int i = 0; i < columnCount; i++) {
                Cell previousCell = matrix.getCellAt(rowIndex, i);
                Cell nextCell = matrix.getCellAt(nextRowIndex, i);

                Node previousNode = (previousCell != null) ? previousCell.getCellNode() : null;
                Node nextNode = (nextCell != null) ? nextCell.getCellNode() : null;

                // Check if there are overlapping spans in this column. This is reached by any cells
                // that span the row insertion position.
                if ((previousNode != null) && (previousNode == nextNode)) {
                    // The column index is recorded so that removeSpannedCells can shrink this slot
                    // first.
                    returnValue.add(new Integer(i));

                    // Adjust the span to include the row insertion.
                    tableToolkit.setRowSpan(previousNode, tableToolkit.getRowSpanByAttr(previousNode) + insertedRows);
                }
            }
        }

        return returnValue;
    }

    /**
     * Adjusts the cells within the boundaries of the inserted rows.
     * @param maximumColumns the original maximum columns
     * @param adjustedColumns a list of columns adjusted during insertion
     */
    private void balanceCellsAfterInsertion(int maximumColumns, List adjustedColumns) {
        if ((nodeRange != null) && (maximumColumns > 0)) {
            BoundaryContainer startRowRange = kit.getBlockLevelIterator().getElement(
                            nodeRange.getStartBoundaryPoint(), false, false,
                            BlockLevelConfig.TABLE_ROWS);
            BoundaryContainer endRowRange = kit.getBlockLevelIterator().getElement(
                            nodeRange.getEndBoundaryPoint(), true, false, BlockLevelConfig.TABLE_ROWS);
            Node startRow = RangeToolkit.getSingleNodeFragmentNode(startRowRange);
            Node endRow = RangeToolkit.getSingleNodeFragmentNode(endRowRange);

            // The rows are checked for correct order before the backward walk from end to start.
            if (DOMToolkit.compareSiblings(endRow, startRow) >= 0) {
                Node previousRow;
                for (Node currentRow = endRow; currentRow != null; currentRow = previousRow) {
                    previousRow = currentRow.getPreviousSibling();
                    balanceRow(currentRow, maximumColumns, adjustedColumns);

                    if (currentRow == startRow) {
                        break;
                    }
                }
            }
        }
    }

    private void balanceRow(Node currentRow, int maximumColumns, List adjustedColumns) {
        List virtualRow;
        if (currentRow != null) {
            virtualRow = tableToolkit.getSingleVirtualRow(currentRow);

            // Compare the virtual cell count plus the adjusted columns with the original column count
            // and add or remove the appropriate number of cells.
            int adjustedCount = (adjustedColumns != null) ? adjustedColumns.size() : 0;
            // Example: 3 virtual cells plus 1 spanned column against 5 columns gives -1, so one
            // cell is added; against 3 columns it gives +1, so one is removed.
            int difference = virtualRow.size() + adjustedCount - maximumColumns;

            if (difference < 0) {
                padRowWithCells(currentRow, -difference);
            } else if (difference > 0) {
                removeSpannedCells(currentRow, virtualRow, difference, adjustedColumns);
            }
        }
    }

    private void padRowWithCells(Node currentRow, int difference) {
        if ((currentRow != null) && (difference > 0)) {
            Node lastCell = tableToolkit.getLastCell(currentRow);
            // A row with no cells gets one non-breaking-space cell first, and that cell counts
            // toward the amount to add.
            if (lastCell == null) {
                lastCell = tableToolkit.createDefaultTableCell(StringToolkit.STRING_NBSP);

                ensureChildInsertion();
                childInsertion.setPosition(BoundaryPoint.createLast(currentRow));
                childInsertion.setNode(lastCell);
                childInsertion.performEditOperation();

                difference--;
            }

            Node cellClone = tableToolkit.cloneCell(lastCell, false);
            tableToolkit.setColumnSpan(cellClone, 1);

            // Loops difference - 1 times and the last clone is inserted after the loop, so each
            // inserted node is a new clone. A difference of 0 left after creating the first cell
            // inserts no further cell.
            for (int i = 0; i < difference - 1; i++) {
                ensureChildInsertion();
                childInsertion.setPosition(BoundaryPoint.createLast(currentRow));
                childInsertion.setNode(cellClone);
                childInsertion.performEditOperation();

                cellClone = tableToolkit.cloneCell(lastCell, false);
                tableToolkit.setColumnSpan(cellClone, 1);
            }

            if (difference > 0) {
                ensureChildInsertion();
                childInsertion.setPosition(BoundaryPoint.createLast(currentRow));
                childInsertion.setNode(cellClone);
                childInsertion.performEditOperation();
            }
        }
    }

    /**
     * Removes or narrows cells of the given row until the given number of surplus columns is compensated.
     * @param currentRow the row to balance
     * @param virtualRow the virtual cells of the row
     * @param difference the number of surplus columns
     * @param adjustedColumns the columns adjusted during insertion
     */
    private void removeSpannedCells(Node currentRow, List virtualRow, int difference, List adjustedColumns) {
        if ((currentRow != null) && (difference > 0)) {
            // First, try to adjust cells with a overlapping row span (i.e. the row spans more rows than currently visible)
            if (adjustedColumns != null) {
                int size = adjustedColumns.size();

                for (int i = 0; (i < size) && (difference > 0); i++) {
                    // The virtual row is indexed by matrix column, so this finds the cell sitting
                    // in a column recorded as spanned.
                    Node cell = (Node) virtualRow.get(((Integer) adjustedColumns.get(i)).intValue());
                    int columnSpan = tableToolkit.getColumnSpanByAttr(cell);

                    // A column span below 1 is taken as invalid and stops balancing, which avoids
                    // looping without progress.
                    if (columnSpan < 1) {
                        break;
                    }

                    if (columnSpan <= difference) {
                        ensureChildDeletion();
                        childDeletion.setNode(cell);
                        childDeletion.performEditOperation();

                        difference -= columnSpan;
                    } else if (columnSpan > difference) {
                        // Narrowing the cell by the surplus covers what remains. Example: span 3
                        // with surplus 1 becomes 2.
                        tableToolkit.setColumnSpan(cell, columnSpan - difference);

                        difference = 0;
                    }
                }
            }

            // If we still need to delete cells, do this from the last cell backwards till the first.
            Node previousCell;
            for (Node cell = tableToolkit.getLastCell(currentRow); (cell != null) && (difference > 0); cell = previousCell) {
                previousCell = tableToolkit.getPreviousCell(cell);
                int columnSpan = tableToolkit.getColumnSpanByAttr(cell);

                if (columnSpan < 1) {
                    break;
                }

                if (columnSpan <= difference) {
                    // The first cell of a row is never deleted; its span is set to 1 instead, even
                    // if surplus remains, so the row always keeps a cell.
                    if (previousCell != null) {
                        ensureChildDeletion();
                        childDeletion.setNode(cell);
                        childDeletion.performEditOperation();

                        difference -= columnSpan;
                    } else {
                        tableToolkit.setColumnSpan(cell, 1);

                        difference = 0;
                    }
                } else if (columnSpan > difference) {
                    tableToolkit.setColumnSpan(cell, columnSpan - difference);

                    difference = 0;
                }
            }
        }
    }

    /**
     * Inserts rows outside of a table by wrapping them into a table. Tables are inserted as they are,
     * other nodes are ignored.
     * @param block the current block
     * @param position the insertion position
     * @param insertion the node to be inserted
     */
    private void insertOutsideTable(Block block, BoundaryPoint position, Node insertion) {
        Node blockNode = null;

        if (insertion.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
            blockNode = wrapFragmentRows(block, (DocumentFragment) insertion);
        } else if (tableToolkit.isTableRow(insertion)) {
            blockNode = wrapRowInTable(block, insertion);
        } else if (tableToolkit.isTable(insertion)) {
            blockNode = insertion;
        }

        if (blockNode != null) {
            ensureBlockInsertion();

            blockInsertion.setPosition(position);
            blockInsertion.setNode(blockNode);
            blockInsertion.performEditOperation();

            nodeRange = blockInsertion.getNodeRange();
            insertionRange = blockInsertion.getInsertionRange();
        }
    }

    /**
     * Wraps rows present in a fragment into a table element. Other elements than table rows and groups
     * are ignored.
     *
     * @param block the current block
     * @param docFrag the fragment node with rows
     * @return a table node including inserted rows
     */
    private Node wrapFragmentRows(Block block, DocumentFragment docFrag) {
        // Find a suitable element
        Node firstChild = docFrag.getFirstChild();
        // A fragment without a row or group yields no table.
        while ((firstChild != null) && !tableToolkit.hasTableRowName(firstChild) &&
               !tableToolkit.hasTableGroupName(firstChild)) {
            firstChild = firstChild.getNextSibling();
        }

        if (firstChild == null) {
            return null;
        }

        // Wrap a table around the child nodes
        Node blockNode = wrapRowInTable(block, firstChild);

        // Append all rows given from the fragment to the wrapping table.
        Node child = docFrag.getFirstChild();
        while (child != null) {
            Node nextChild = child.getNextSibling();

            if (tableToolkit.hasTableRowName(child)) {
                // The next sibling was saved before this call, because appending moves the child
                // out of the fragment.
                blockNode.appendChild(child);
            }
            child = nextChild;
        }

        return blockNode;
    }

    /**
     * Wraps a row into a table element.
     *
     * @param block the current block
     * @param row the row to be wrapped
     * @return the table containing the row or null
     */
    private Node wrapRowInTable(Block block, Node row) {
        NodeProvider nodeProvider = getNodeProvider();
        TableConfig tableConfig = this.kit.getTableConfig();
        Node table = null;

        if (nodeProvider != null) {
            // The node provider can supply the table; without one, the configured default table
            // element is created.
            table = nodeProvider.createTableForNode(row);
        }

        if (table == null) {
            table = this.kit.createElement(block.getBlockContainer(), tableConfig.getDefaultTableElement());
        }

        if (table != null) {
            table.appendChild(row);

            return table;
        } else {
            return null;
        }
    }

    /**
     * Resets all ranges that can be provided by this operation.
     */
    private final void resetRanges() {
        nodeRange = null;
        insertionRange = null;
    }

    /**
     * Releases all resources used during the edit operation.
     */
    private final void releaseResources() {
        kit = null;
        tableToolkit = null;

        if (boundaryContainers != null) {
            boundaryContainers.clear();
        }
    }

    /**
     * Ensures that the list of boundary containers is initialized. Adds the list of this operation to it.
     */
    private final void ensureBoundaryList() {
        if (boundaryContainers == null) {
            boundaryContainers = new ArrayList();
        }

        List previousList = getBoundaryContainerList();

        if (previousList != null) {
            boundaryContainers.add(previousList);
        }
    }

    /**
     * Ensures that a RowSpanSplit is available.
     */
    private final void ensureRowSpanSplit() {
        if (rowSpanSplit == null) {
            rowSpanSplit = new TableRowSpanSplit(this.kit);

            // The shared list is set only when the sub-operation is first created, so it keeps
            // pointing to this operation's list object.
            rowSpanSplit.setBoundaryContainerList(this.boundaryContainers);
            rowSpanSplit.setVirtualMode(true);
        }
    }

    /**
     * Ensures that a ChildInsertion is available.
     */
    private final void ensureChildInsertion() {
        if (childInsertion == null) {
            childInsertion = new ChildInsertion(this.kit);

            childInsertion.setBoundaryContainerList(this.boundaryContainers);
        }
    }

    /**
     * Ensures that a ChildDeletion is available.
     */
    private final void ensureChildDeletion() {
        if (childDeletion == null) {
            childDeletion = new ChildDeletion(this.kit);
            
            childDeletion.setBoundaryContainerList(this.boundaryContainers);
        }
    }

    /**
     * Ensures that a BlockInsertion is available.
     */
    private final void ensureBlockInsertion() {
        if (blockInsertion == null) {
            blockInsertion = new BlockInsertion(this.kit);

            blockInsertion.setBoundaryContainerList(this.boundaryContainers);
        }
    }
}
