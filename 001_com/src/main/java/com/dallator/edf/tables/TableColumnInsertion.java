package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.editop.AbstractInsertion;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * A table edit operation that handles column insertions.
 */
public class TableColumnInsertion extends AbstractInsertion {

  /** The pending cell element to insert. */
  private Node pendingNode;

  /** Indicates whether the complete content of the pending table should be inserted or only a column. */
  private boolean wholeTable;

  /** Indicates whether the column is inserted before the current column. */
  private boolean atStart = true;

  /** The client XMLEditorKit. */
  private XMLEditorKit xmlEditorKit;

  /** The client-specific TableToolkit. */
  private TableToolkit tableToolkit;

  /** The sub-op to perform node insertions. */
  private ChildInsertion childInsertion;

  /** The sub-op to perform node deletions. */
  private ChildDeletion childDeletion;

  /** The sub-op to perform vertical table split operations. */
  private TableVerticalSplit tableVerticalSplit;

  /** The sub-op to perform vertical table merge operations. */
  private TableVerticalMerge tableVerticalMerge;

  /** The sub-op to perform cell insert operations. */
  private BlockInsertion blockInsertion;

  /**
   * Creates a new <code>TableColumnInsertion</code>.
   */
  public TableColumnInsertion() {
    this(null);
  }

  /**
   * Creates a new <code>TableColumnInsertion</code> for the given
   * {@link com.dallator.edf.XMLEditorKit}.
   *
   * @param xmlEditorKit An <code>XMLEditorKit</code>.
   */
  public TableColumnInsertion(XMLEditorKit xmlEditorKit){
    super(xmlEditorKit, "Table Column Insertion");
  }

  /**
   * Sets the table or cell node to insert into the table at
   * the current position.
   * 
   * @param node An <code>Element</code>.
   */
  public void setNode(Node node) {
    // Only tables or fragments that can be wrapped into a table are kept; anything else leaves no
    // pending node and the operation does nothing.
    pendingNode = toColumnNode(node);
    wholeTable = true;
  }

  /**
   * Sets the table column as a list of separate cell nodes to insert into the table at
   * the current position.
   *
   * @param cells An <code>ArrayList</code> containing all cell nodes of the column.
   */
  public void setColumn(ArrayList cells) {
    pendingNode = createTableFromColumn(cells);
    wholeTable = false;
  }

  /**
   * Sets as content a column including blank all cells using the formatting given by the
   * blank cell.
   *
   * @param cell Either a cell or empty paragraph serving as "blank" template for the insertion.
   * @param pasteColStart Indicates whether the insertion is at the beginning.
   * @param columnNumber The number of columns to insert.
   *
   */
  public void setBlankColumnInsertionCase(Node cell, boolean pasteColStart, int columnNumber) {
    // Builds a table with one column per requested count, taking formatting from the existing
    // column of the given cell.
    pendingNode = cloneColumnForCell(cell, columnNumber);
    wholeTable = false;
    atStart = pasteColStart;
    // The caret goes to the start of the cell's first block child, so the insertion column is
    // found from that cell.
    setPosition(getEditorKit().getBlockLevelIterator().getFirstChild(cell).getStartBoundaryPoint());
  }

  /**
   * Sets as content a single blank column, see
   * {@link #setBlankColumnInsertionCase(org.w3c.dom.Node, boolean, int)}.
   */
  public void setBlankColumnInsertionCase(Node cell, boolean pasteColStart) {
    setBlankColumnInsertionCase(cell, pasteColStart, 1);
  }

  public BoundaryContainer getNodeRange() {
    // Always null since the insertion creates new cells that are invalidated
    return null;
  }

  /**
   * Outside a table the pending table is inserted as an ordinary block; inside, it is either
   * merged in as a whole table or spread across columns.
   */
  public void performEditOperation() {
    beginEdit();
    try {
      xmlEditorKit = getEditorKit();
      tableToolkit = getTableToolkit();
      BoundaryPoint pos = getPosition();
      if (xmlEditorKit!=null && pos!=null && pendingNode!=null) {
        Block block = xmlEditorKit.getBlockToolkit().determineBlock(pos);
        if (block.getTable()!=null) {
          insertIntoTable(block, pos, pendingNode);
        } else {
          insertBlock(pos, pendingNode);
        }
      }
    } finally {
      releaseState();
    }
  }

  private void insertIntoTable(Block block, BoundaryPoint pos, Node toInsert) {
    if (wholeTable) {
      // Whole-table case: the table is split at the caret, the new table goes between the halves,
      // and adjacent tables are merged back.
      BoundaryPoint betweenPos = splitVertically(block);
      Node newTable = insertBlock(betweenPos, toInsert);
      mergeAdjacentTables(newTable);
    } else {
      Node table = block.getTable();
      int columnNumber = columnIndexAt(pos);
      // Inserting after means placing before the next grid column.
      if (!atStart)
        columnNumber++;
      Node node = toInsert;
      ensureChildInsertion();
      childInsertion.setBoundaryContainerList(getBoundaryContainerList());
      // The column table is first inserted into the table so its cells live in the same document
      // and can be moved row by row.
      childInsertion.setPosition(table, true);
      childInsertion.setNode(node);
      childInsertion.performEditOperation();
      TableMatrix tableMatrix = new TableMatrix(tableToolkit, table);
      TableMatrix colMatrix = new TableMatrix(tableToolkit, node);
      Cell[][] cells = tableMatrix.getGrid();
      Cell[][] col = colMatrix.getGrid();
      Node row = tableToolkit.getFirstRow(table);
      // Traverse all rows
      if (columnNumber < cells[0].length) {
        for (int i=0; i<cells.length; i++) {
          // A row whose slot is covered by a row span from above and that has no own cell before
          // it takes the new cells at position 0.
          childInsertion.setPosition(row, Math.max(0, rowCellIndex(tableToolkit, cells[i], row, columnNumber)));
          // Cells are inserted right-to-left at a fixed index so they end up in their original
          // left-to-right order.
          for (int j=col[i].length-1; j>=0; j--)
            // Traverse cells in row
            if (col[i][j].getRowIndex() == i) {
              childInsertion.setNode(col[i][j].getCellNode());
              childInsertion.performEditOperation();
            }
          row = tableToolkit.getNextRow(row);
        }
      } else {
        for (int i=0; i<cells.length; i++) {
          childInsertion.setPosition(row, rowCellIndex(tableToolkit, cells[i], row, columnNumber-1) + 1);
          for (int j=col[i].length-1; j>=0; j--)
            // Traverse cells in row
            if (col[i][j].getRowIndex() == i) {
              childInsertion.setNode(col[i][j].getCellNode());
              childInsertion.performEditOperation();
            }
          row = tableToolkit.getNextRow(row);
        }
      }
      // The temporary column table is emptied by now and is removed again.
      ensureChildDeletion();
      childDeletion.setBoundaryContainerList(getBoundaryContainerList());
      childDeletion.setNode(node);
      childDeletion.performEditOperation();
    }
  }

  private BoundaryPoint splitVertically(Block block) {
    ensureTableVerticalSplit();
    tableVerticalSplit.setBoundaryContainerList(getBoundaryContainerList());
    tableVerticalSplit.setBlock(block);
    tableVerticalSplit.setInsertDefaultParagraphBetween(false);
    tableVerticalSplit.setBoundaryContainerList(getBoundaryContainerList());
    tableVerticalSplit.performEditOperation();
    return tableVerticalSplit.getBetweenPosition();
  }

  private void mergeAdjacentTables(Node table) {
    if (table!=null) {
      Node nextSibling = table.getNextSibling();
      Node merged = table;
      if (tableToolkit.isTable(nextSibling)) {
        ensureTableVerticalMerge();
        tableVerticalMerge.setBoundaryContainerList(getBoundaryContainerList());
        tableVerticalMerge.setFirstTable(table);
        tableVerticalMerge.setSecondTable(nextSibling);
        tableVerticalMerge.setPreserveFirstTable(false);
        tableVerticalMerge.performEditOperation();
        merged = nextSibling;
      }
      // Runs after a possible merge; merged is the table now holding the inserted content.
      Node previousSibling = merged.getPreviousSibling();
      if (tableToolkit.isTable(previousSibling)) {
        ensureTableVerticalMerge();
        tableVerticalMerge.setBoundaryContainerList(getBoundaryContainerList());
        tableVerticalMerge.setFirstTable(previousSibling);
        tableVerticalMerge.setSecondTable(merged);
        tableVerticalMerge.setPreserveFirstTable(true);
        tableVerticalMerge.performEditOperation();
      }
    }
  }

  private Node insertBlock(BoundaryPoint pos, Node node) {
    if (node!=null && tableToolkit.hasTableName(node)) {
      ensureBlockInsertion();
      blockInsertion.setPosition(pos);
      blockInsertion.setNode(node);
      blockInsertion.setBoundaryContainerList(getBoundaryContainerList());
      blockInsertion.performEditOperation();
    }
    return node;
  }

  /**
   * @param cells ArrayList of cells in a column
   */
  private Node createTableFromColumn(ArrayList cells) {
    // Each cell in the list is appended to one row in turn; extra cells beyond the row count are
    // dropped.
    Node table = getTableToolkit().createDefaultTable(0, cells.size(), null);

    Node next = table.getFirstChild();

    for (int i = 0; i < cells.size() && next != null; i++, next = next.getNextSibling()) {
      next.appendChild((Node)cells.get(i));
    }

    return table;
  }

  private Node toColumnNode(Node node) {
    TableToolkit toolkit = getTableToolkit();
    if (node.getNodeType()==Node.DOCUMENT_FRAGMENT_NODE)
      return wrapFragment((DocumentFragment) node);
    else if (toolkit.hasTableName(node))
      return node;
     else
      return null;
  }

  private Node wrapFragment(DocumentFragment fragment) {
    TableToolkit toolkit = getTableToolkit();
    Node node = fragment.getFirstChild();
    // A fragment starting with a table is used as is; rows or groups are moved into a new default
    // table.
    if (toolkit.hasTableName(node))
      return fragment;
     else if (toolkit.hasTableRowName(node) || toolkit.hasTableGroupName(node)) {
      Node table = toolkit.createDefaultTable(0, 0, null);
      while (node!=null) {
        Node next = node.getNextSibling();
        table.appendChild(node);
        node = next;
      }
      return table;
    } else
      return null;
  }

  private Node cloneColumnForCell(Node cell, int columnNumber) {
    List cells = getTableToolkit().getColumnForCell(cell);
    if (cells != null && !cells.isEmpty())
      return buildColumn(cells, columnNumber);
    return null;
  }

  private Node buildColumn(List cols, int columnNumber) {
    TableToolkit toolkit = getTableToolkit();
    Node first = (Node)cols.get(0);
    Node tableNode = toolkit.getTableForCell(first);
    // Shallow clones keep table, row and group attributes without their content; each then gets
    // the editor's clone rules.
    Node newTable = tableNode.cloneNode(false);
    getEditorKit().applyCloneRules(newTable);
    Node node = tableNode.getFirstChild();
    String blankCellText = StringToolkit.STRING_NBSP;
    int j = 0;
    while (node!=null) {
      if (toolkit.isTableRow(node)) {
        Node newNode = node.cloneNode(false);
        getEditorKit().applyCloneRules(newNode);
        // The j-th cell of the column fills the j-th row across groups, so the list must hold at
        // least one entry per row.
        fillCell(toolkit, newNode, (Node)cols.get(j), columnNumber, blankCellText);
        j++;
        newTable.appendChild(newNode);
      } else if (toolkit.isTableGroup(node)) {
        Node newGroup = node.cloneNode(false);
        getEditorKit().applyCloneRules(newGroup);
        newTable.appendChild(newGroup);
        Node child = node.getFirstChild();
        while (child!=null) {
          Node newChild = child.cloneNode(false);
          getEditorKit().applyCloneRules(newChild);
          fillCell(toolkit, newChild, (Node)cols.get(j), columnNumber, blankCellText);
          j++;
          newGroup.appendChild(newChild);
          child = child.getNextSibling();
        }
      }
      node = node.getNextSibling();
    }
    return newTable;
  }

  private void fillCell(TableToolkit toolkit, Node row, Node node, int columnNumber, String blankCell) {
    if (node != null) {
      Node copiedNode = toolkit.cloneCell(node, false);
      // Each copy has span 1, so columnNumber copies add exactly that many grid columns to the
      // row.
      toolkit.setColumnSpan(copiedNode, 1);
      for (int i=0; i<columnNumber; i++){
        row.appendChild(copiedNode);
        if (i<columnNumber-1){
          copiedNode = copiedNode.cloneNode(true);
          getEditorKit().applyCloneRules(copiedNode);
        }
      }
    }
  }

  private int columnIndexAt(BoundaryPoint pos){
    TableToolkit toolkit = getEditorKit().getTableToolkit();
    Node cell = toolkit.getCell(pos, 0);
    Node child = null;
    if (toolkit.hasTableCellName(cell)) // Add in a cell
      child = cell;
     else if (toolkit.hasTableRowName(cell)){ // Add in a row
      child = DOMToolkit.getChild(cell, pos.getOffset());
    }
    // Returns -1 when the caret is neither in a cell nor before a row child.
    if (child!=null) { // determine column index of cell after the caret
      int columnNumber = toolkit.getColumnIndex(child);
      if (!atStart) // Paste after the selection
        columnNumber += toolkit.getColumnSpan(child) - 1;
      return columnNumber;
    }
    return -1;
  }

  /**
   * Returns the child index in the row where a cell at the given column belongs: the cell's own
   * index, or one past the nearest earlier cell of the same row; -1 if none.
   */
  private int rowCellIndex(TableToolkit toolkit, Cell[] cells, Node row, int colIndex){
    Cell colElement = cells[colIndex];
    if (row.equals(colElement.getRow()))
      return DOMToolkit.indexOf(colElement.getCellNode());
    for (int p = colIndex-1; p>=0; p--) {
      colElement = cells[p];
      if (colElement.getRow().equals(row)) {
        return 1 + DOMToolkit.indexOf(colElement.getCellNode());
      }
    }
    return -1;
  }

  /**
   * Initializes the operation.
   */
  private void beginEdit() {
    // empty
  }

  /**
   * Releases all internal state after editing has finished.
   */
  private void releaseState() {
    xmlEditorKit = null;
    tableToolkit = null;
  }

  /**
   * Creates the {@link ChildInsertion} if not already initialized.
   */
  private void ensureChildInsertion() {
    if (childInsertion==null) {
      childInsertion = new ChildInsertion(xmlEditorKit);
      childInsertion.setIgnoreReadOnly(true);
    }
  }

  /**
   * Creates the {@link ChildDeletion} if not already initialized.
   */
  private void ensureChildDeletion() {
    if (childDeletion==null) {
      childDeletion = new ChildDeletion(xmlEditorKit);
      childDeletion.setIgnoreReadOnly(true);
    }
  }

  /**
   * Creates the {@link TableVerticalSplit} if not already initialized.
   */
  private void ensureTableVerticalSplit() {
    if (tableVerticalSplit==null) {
      tableVerticalSplit = new TableVerticalSplit(xmlEditorKit);
      tableVerticalSplit.setIgnoreReadOnly(true);
    }
  }

  /**
   * Creates the {@link #tableVerticalMerge} if not already initialized.
   */
  private void ensureTableVerticalMerge() {
    if (tableVerticalMerge==null) {
      tableVerticalMerge = new TableVerticalMerge(xmlEditorKit);
      tableVerticalMerge.setIgnoreReadOnly(true);
    }
  }

  /**
   * Creates the {@link BlockInsertion} if not already initialized.
   */
  private void ensureBlockInsertion() {
    if (blockInsertion==null)
      blockInsertion = new BlockInsertion(xmlEditorKit);
  }
}
