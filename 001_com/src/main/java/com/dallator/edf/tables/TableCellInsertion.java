package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.edf.editop.NodeProvider;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * An edit operation implementation that inserts table cells.
 * <P>The following conditions are used:</P>
 * <UL>
 * <LI>If the position points to a block that is contained within a table cell then all
 *     rows from the node are used. The table matrix is filled with these rows as long as
 *     necessary.</LI>
 * <LI>If the position points to a block that is not contained within a table cell then
 *     a table is created based on the inserted node.</LI>
 * </UL>
 * <P>Different node providers can be used to change the way how new elements are
 *    created. See <CODE>NodeProvider</CODE> for more information.</P>
 *
 * @see com.dallator.edf.dom.ChildInsertion
 * @see com.dallator.edf.dom.ChildDeletion
 * @see TableColumnInsertion
 */
public class TableCellInsertion extends AbstractInsertion {

    // === Constants ===
    /**
     * Overflowing cells stop the insertion, no new column is created.
     */
    public static final int CELL_OVERFLOW_STOP_INSERTION    = 0;
    /**
     * Overflowing cells cause a new table column to be added to the matrix.
     */
    public static final int CELL_OVERFLOW_ADD_COLUMNS       = 1;

    // === Members ===
    /**
     * How to handle inserted rows that contain more cells than the
     * table has columns.
     * <P>By default this setting is <CODE>CELL_OVERFLOW_STOP_INSERTION</CODE>.</P>
     * @see TableColumnInsertion
     */
    private int insertColumns = CELL_OVERFLOW_STOP_INSERTION;
    /**
     * The results of the edit operation.
     */
    private BoundaryContainer nodeRange;
    private BoundaryContainer insertionRange;

    // === Temporary Members ===
    private XMLEditorKit editorKit;
    private TableToolkit tableToolkit;
    private ChildInsertion childInsertion;
    private ChildDeletion childDeletion;
    private TableColumnInsertion tableColumnInsertion;
    private TableRowInsertion tableRowInsertion;
    /**
     * Sub-operations are created lazily, reused across runs and refreshed with the current
     * boundary container list every time they are fetched.
     */
    private BlockInsertion blockInsertion;

    public TableCellInsertion() {
        this(null);
    }

    public TableCellInsertion(XMLEditorKit kit) {
        super(kit, "Table Cell Insertion");
    }

    // === Settings ===
    /**
     * Sets how to handle inserted rows that contain more cells than the
     * table has columns.
     * @see TableColumnInsertion
     * @see #CELL_OVERFLOW_STOP_INSERTION
     * @see #CELL_OVERFLOW_ADD_COLUMNS
     */
    public void setInsertColumns(int columns) {
        insertColumns = columns;
    }
    public int getInsertColumns() {
        return insertColumns;
    }

    public void setEditorKit(XMLEditorKit kit) {
        super.setEditorKit(kit);
        // Update other edit operations as well
        if (childInsertion != null) {
            childInsertion.setEditorKit(kit);
        }
        if (childDeletion != null) {
            childDeletion.setEditorKit(kit);
        }
        if (tableColumnInsertion != null) {
            tableColumnInsertion.setEditorKit(kit);
        }
        if (tableRowInsertion != null) {
            tableRowInsertion.setEditorKit(kit);
        }
        if (blockInsertion != null) {
            blockInsertion.setEditorKit(kit);
        }
    }

    // === Ranges ===
    public BoundaryContainer getNodeRange() {
        if (nodeRange != null) {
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
            this.editorKit = getEditorKit();
            tableToolkit = editorKit.getTableToolkit();
            BoundaryPoint point = getPosition();
            Node node = getNode();
            if ((point == null) || (node == null)) {
                // Nothing to be done
                return;
            }
            // Check if the position is within a cell
            Block block = getEditorKit().getBlockToolkit().determineBlock(point);
            // The result of determineBlock is used without a null check.
            Node cell = block.getTableCell();
            if (cell != null) {
                // Insert into cell
                insertIntoCell(cell, node);
            } else {
                // Insert at block
                insertAtBlock(block, point, node);
            }
        } finally {
            // Release resources
            releaseResources();
        }
    }

    /**
     * Tries to find the table cell(s) from the given source and inserts them into the
     * given target cell. If the source is a fragment or row then its table cells are
     * moved into the cells starting at the target cell.
     * Mixed content is ignored.
     */
    private void insertIntoCell(Node target, Node source) {
        InsertionData data = findInsertionData(source);
        if (data != null) {
            if (data.cell != null) {
                // Simple cell replacement
                replaceCellContent(target, data.cell);
            } else if (data.cellList != null) {
                // Insert cells into a row
                insertCellsInRow(new TableMatrix(tableToolkit, tableToolkit.getTableForCell(target)),
                                 target, data.cellList);
            } else if (data.rowList != null) {
                // Insert cells in multiple rows
                insertRowsAtCell(new TableMatrix(tableToolkit, tableToolkit.getTableForCell(target)),
                                 target, data.rowList);
            }
        }
    }
    /**
     * Checks the given node for table content.
     * A single cell will be returned as <TT>cell</TT> member, a single row
     * as <TT>cellList</TT> entry and multiple rows as <TT>rowList</TT> entry.
     */
    private InsertionData findInsertionData(Node source) {
        // Only elements and document fragments are examined; any other node type gives null and
        // nothing is inserted.
        switch (source.getNodeType()) {
            case Node.ELEMENT_NODE :
                if (tableToolkit.hasTableCellName(source)) {
                    // Use this node directly
                    InsertionData data = new InsertionData();
                    data.cell = source;
                    return data;
                } else if (tableToolkit.hasTableRowName(source)) {
                    // Collect table cells
                    ArrayList cellList = collectCellNodes(source);
                    if (cellList != null) {
                        InsertionData data = new InsertionData();
                        data.cellList = cellList;
                        return data;
                    }
                }
                break;
            case Node.DOCUMENT_FRAGMENT_NODE :
                // Despite its name, this list collects cell elements that are direct children of
                // the fragment.
                ArrayList capList = null;
                ArrayList listList = null;
                // Loop through child nodes
                Node child = source.getFirstChild();
                while (child != null) {
                    if (tableToolkit.hasTableCellName(child)) {
                        // Add to cell list
                        if (capList == null) {
                            capList = new ArrayList();
                        }
                        capList.add(child);
                    } else if (tableToolkit.hasTableRowName(child)) {
                        // Collect cells
                        ArrayList childCells = collectCellNodes(child);
                        if (childCells != null) {
                            if (listList == null) {
                                listList = new ArrayList();
                            }
                            listList.add(childCells);
                        }
                    }
                    child = child.getNextSibling();
                }
                // Rows take precedence, so when a fragment holds both rows and loose cells, the
                // loose cells are ignored.
                if (listList != null) {
                    // Use row list
                    InsertionData data = new InsertionData();
                    // A list exists only after an element has been added, so its size is always at
                    // least 1 and the else branches are never reached; a single row is therefore
                    // still handled as a row list.
                    if (listList.size() > 0) {
                        data.rowList = listList;
                    } else {
                        data.cellList = (ArrayList) listList.get(0);
                    }
                    return data;
                } else if (capList != null) {
                    // Use cell list
                    InsertionData data = new InsertionData();
                    if (capList.size() > 0) {
                        data.cellList = capList;
                    } else {
                        data.cell = (Node) capList.get(0);
                    }
                    return data;
                }
                break;
        }
        return null;
    }
    /**
     * Returns the cells of row node or <TT>null</TT> if the node is null
     * or does not contain table cells.
     */
    private ArrayList collectCellNodes(Node row) {
        if (row != null) {
            // Collect cell nodes
            Node child = row.getFirstChild();
            ArrayList cellList = null;
            while (child != null) {
                // Cells are matched with isTableCell, whereas source elements are matched by name
                // with hasTableCellName.
                if (tableToolkit.isTableCell(child)) {
                    if (cellList == null) {
                        cellList = new ArrayList();
                    }
                    cellList.add(child);
                }
                child = child.getNextSibling();
            }
            return cellList;
        } else {
            return null;
        }
    }
    /**
     * Clears the target cell and adds all child nodes of the source cell.
     */
    private void replaceCellContent(Node target, Node source) {
        if ((target != null) && (source != null)) {
            // Remove target content
            ensureChildDeletion();
            Node targetChild = target.getFirstChild();
            while (targetChild != null) {
                // The next sibling is read before deletion, because deleting the child detaches
                // it.
                Node nextTargetChild = targetChild.getNextSibling();
                childDeletion.setNode(targetChild);
                childDeletion.performEditOperation();
                targetChild = nextTargetChild;
            }
            // Insert source content at top
            ensureChildInsertion();
            // Children are inserted at offset 0 starting from the last one, so the original order
            // is kept. For source children a, b, c, the target ends up as a, b, c.
            Node sourceChild = source.getLastChild();
            while (sourceChild != null) {
                // The previous sibling is read first, because inserting moves the child out of the
                // source.
                Node previous = sourceChild.getPreviousSibling();
                childInsertion.setPosition(target, 0);
                childInsertion.setNode(sourceChild);
                childInsertion.performEditOperation();
                sourceChild = previous;
            }
        }
    }
    /**
     * Replaces the contents of the cells in the row of the target cell, starting
     * at the target's column, with the given cell nodes, one per matrix column.
     */
    private void insertCellsInRow(TableMatrix matrix, Node target, ArrayList cellList) {
        // Find start cell
        Cell startCell = matrix.getCell(target);
        // Fetch row
        Cell[] row = matrix.getRow(startCell.getRowIndex());
        int columns = row.length;
        int startColIndex = startCell.getColIndex();
        // Run through cell nodes
        int size = cellList.size();
        Node cell = null;
        for (int index = 0; index < size; ++index) {
            // Retrieve current node
            Node newCell = (Node) cellList.get(index);
            // Get next cell
            if (startColIndex < columns) {
                // Use matrix cell
                cell = row[startColIndex++].getCellNode();
            } else {
                // Check insertion settings
                if (insertColumns == CELL_OVERFLOW_ADD_COLUMNS) {
                    // Add new column (columns at right corner)
                    ensureTableColumnInsertion();
                    // This relies on the previous iteration having set the cell; when the start
                    // column is already past the last column, the cell is still null.
                    tableColumnInsertion.setBlankColumnInsertionCase(cell, false);
                    tableColumnInsertion.performEditOperation();
                    // Use new cell (find next cell, no wrapping)
                    cell = tableToolkit.getNextCell(cell);
                } else {
                    // Stop insertion
                    break;
                }
            }
            // Replace contents
            replaceCellContent(cell, newCell);
        }
    }
    /**
     * Inserts cell nodes into multiple rows of a table.
     */
    private void insertRowsAtCell(TableMatrix matrix, Node target, ArrayList rowList) {
        int size = rowList.size();
        for (int rowIndex = 0;rowIndex < size;++rowIndex) {
            // Insert cells
            ArrayList cellList = (ArrayList) rowList.get(rowIndex);
            // The matrix is rebuilt for each row, because the previous row's insertion may have
            // added columns.
            insertCellsInRow(new TableMatrix(tableToolkit, tableToolkit.getTableForCell(target)),
                             target, cellList);
            // Check if we need to get a new row
            if (rowIndex < size - 1) {
                // Check for next row
                Cell cell = matrix.getCell(target);
                // Spanning is skipped, so the next row starts below the cell's full span.
                Cell below = cell.getNextCellInColumn(true);
                if (below != null) {
                    // Use this cell
                    target = below.getCellNode();
                } else {
                    // Create a new row node
                    Node oldRow = tableToolkit.getRowForCell(target);
                    // The new row is created to match the old row, and it is inserted after it
                    // with no node provider.
                    Node newRow = tableToolkit.cloneRow(oldRow, true, false);
                    // Insert row
                    ensureTableRowInsertion();
                    tableRowInsertion.setPosition(oldRow, true);
                    tableRowInsertion.setNode(newRow);
                    tableRowInsertion.setNodeProvider(null);
                    tableRowInsertion.performEditOperation();
                    // Rebuild matrix
                    matrix = new TableMatrix(tableToolkit, tableToolkit.getTableForCell(target));
                    // Get new cell
                    target = DOMToolkit.getChild(newRow, DOMToolkit.indexOf(target));
                }
            }
        }
    }
    /**
     * Tries to extract cells from the given node. Single cells and cell lists are
     * wrapped into a new table and row node that is inserted at the position, multiple
     * rows are inserted with a row insertion. Note that the caller has to specify an
     * attached <CODE>Block</CODE>, otherwise the method will fail.
     */
    private void insertAtBlock(Block block, BoundaryPoint position, Node node) {
        InsertionData data = findInsertionData(node);
        if (data != null) {
            // Single cells and single rows are wrapped in a new table; multiple rows are passed on
            // to a row insertion at the position.
            if ((data.cell != null) || (data.cellList != null)) {
                // Insert all cells within a matrix
                Node table = createTableWrapper(block, node);
                if (table != null) {
                    // Insert table
                    ensureBlockInsertion();
                    blockInsertion.setPosition(position);
                    blockInsertion.setNode(table);
                    blockInsertion.performEditOperation();
                    // Set range
                    nodeRange = blockInsertion.getNodeRange();
                    insertionRange = blockInsertion.getInsertionRange();
                }
            } else if (data.rowList != null) {
                // Insert rows directly
                ensureTableRowInsertion();
                tableRowInsertion.setPosition(position);
                tableRowInsertion.setNode(node);
                tableRowInsertion.setNodeProvider(getNodeProvider());
                tableRowInsertion.performEditOperation();
                // Set range
                nodeRange = tableRowInsertion.getNodeRange();
                insertionRange = tableRowInsertion.getInsertionRange();
            }
        }
    }
    /**
     * Creates a table wrapper for the cell/row of a table around the given node.
     * <P>If the node provider does not create elements or the default element tags
     * have not been provided then this routine will return <TT>null</TT>.</P>
     */
    private Node createTableWrapper(Block block, Node cell) {
        NodeProvider provider = getNodeProvider();
        XMLEditorKit kit = getEditorKit();
        TableConfig config = kit.getTableConfig();
        Node table = null;
        Node row = null;
        if (provider != null) {
            table = provider.createTableForNode(cell);
            row = provider.createTableRowForNode(cell);
        }
        if (table == null) {
            // When the config returns a null element name, the result depends on createElement; a
            // null table or row makes this method return null.
            table = kit.createElement(block.getBlockContainer(), config.getDefaultTableElement());
        }
        if (row == null) {
            row = kit.createElement(block.getBlockContainer(), config.getDefaultTableRowElement());
        }
        if ((table != null) && (row != null)) {
            // A row element is appended to the table directly; any other node is appended inside
            // the new row element.
            if (tableToolkit.hasTableRowName(cell)) {
                table.appendChild(cell);
            } else {
                table.appendChild(row);
                row.appendChild(cell);
            }
            return table;
        } else {
            return null;
        }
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
        editorKit = null;
        // Only the kit and the toolkit are released; sub-operations stay cached for later runs.
        tableToolkit = null;
    }

    // === Edit Operations ===
    private final void ensureChildInsertion() {
        if (childInsertion == null) {
            childInsertion = new ChildInsertion(editorKit);
        }
        childInsertion.setBoundaryContainerList(getBoundaryContainerList());
    }
    private final void ensureChildDeletion() {
        if (childDeletion == null) {
            childDeletion = new ChildDeletion(editorKit);
        }
        childDeletion.setBoundaryContainerList(getBoundaryContainerList());
    }
    private final void ensureTableColumnInsertion() {
        if (tableColumnInsertion == null) {
            tableColumnInsertion = new TableColumnInsertion(editorKit);
        }
        tableColumnInsertion.setBoundaryContainerList(getBoundaryContainerList());
    }
    private final void ensureTableRowInsertion() {
        if (tableRowInsertion == null) {
            tableRowInsertion = new TableRowInsertion(editorKit);
            // Rows added here do not split cells that span rows.
            tableRowInsertion.setSplitRowSpanningCells(false);
        }
        tableRowInsertion.setBoundaryContainerList(getBoundaryContainerList());
    }
    private final void ensureBlockInsertion() {
        if (blockInsertion == null) {
            blockInsertion = new BlockInsertion(editorKit);
        }
        blockInsertion.setBoundaryContainerList(getBoundaryContainerList());
    }

    // === Temporary Data ===
    /**
     * Used to store temporary data for the insertion besides other nodes.
     */
    static final class InsertionData {

        // === Members ===
        public Node        cell;
        public ArrayList   cellList;
        public ArrayList   rowList;
    }

}
