package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RestrictionSet;

import org.w3c.dom.Node;

/**
 * A table operation that splits columns spans at a given cell position, thereby inserting a new cell
 * after the splitted cell.
 *
 * <p>This operation takes as input a table element plus a column index. After processing, the
 * resulting table is guaranteed to contain no column span that crosses the given column index,
 * thereby splitting column spans as required.
 * </p>
 */
class TableColumnSpanSplit extends EditOperation {

  /** The table to process. */
  private Node table;

  /** The column index at which spans are split. */
  private int columnIndex;

  /** The client XMLEditorKit. */
  private XMLEditorKit xmlEditorKit;

  /** The client-specific table toolkit. */
  private TableToolkit tableToolkit;

  /** The sub-op to perform node insertions. */
  private ChildInsertion childInsertion;

  /**
   * Creates a new <code>TableColumnSpanSplit</code>.
   */
  public TableColumnSpanSplit() {
    this(null);
  }

  /**
   * Creates a new <code>TableColumnSpanSplit</code> for the given
   * {@link com.dallator.edf.XMLEditorKit}.
   *
   * @param xmlEditorKit An <code>XMLEditorKit</code>.
   */
  public TableColumnSpanSplit(XMLEditorKit xmlEditorKit){
    super(xmlEditorKit, "Table Column Span Split");
  }

  /**
   * Sets the table to be processed.
   *
   * @param table The table node.
   */
  public void setTable(Node table) {
    this.table = table;
  }

  /**
   * Returns the table to be processed.
   *
   * @return The table node.
   */
  public Node getTable() {
    return table;
  }

  /**
   * Sets the column index in which spans shall be split.
   *
   * @param columnIndex The desired column index.
   */
  public void setColumnIndex(int columnIndex) {
    this.columnIndex = columnIndex;
  }

  /**
   * Returns the desired column index in which spans are split.
   *
   * @return The column index.
   */
  public int getColumnIndex() {
    return columnIndex;
  }

  public void setEditorKit(XMLEditorKit xmlEditorKit) {
    super.setEditorKit(xmlEditorKit);
    if (childInsertion!=null)
      childInsertion.setEditorKit(xmlEditorKit);
  }

  public void performEditOperation() {
    beginEdit();
    try {
      xmlEditorKit = getEditorKit();
      tableToolkit = getTableToolkit();
      if (xmlEditorKit!=null && table!=null && (getIgnoreReadOnly() || !xmlEditorKit.isRestrictedNode(table, false, RestrictionSet.NO_DELETION))) {
        TableMatrix matrix = new TableMatrix(tableToolkit, table);
        Cell cell = matrix.getCellAt(0, columnIndex);
        // Walks every cell covering the column top to bottom, so a cell spanning several rows is
        // handled once.
        while (cell!=null) {
          splitCell(cell);
          cell = cell.getNextCellInColumn(true);
        }
      }
    } finally {
      releaseState();
    }
  }

  /**
   * Attempts to split the cell in the column specified for this operation.
   *
   * @param cell A cell that potentially needs splitting.
   */
  private void splitCell(Cell cell) {
    Node node = cell.getCellNode();
    int colSpan = tableToolkit.getColumnSpanByAttr(node);
    if (colSpan>1) {
      int cellColIndex = cell.getColIndex();
      // Only cells that start left of the index and reach past it are split; a cell at column 1
      // with span 4 and index 3 becomes spans 2 and 2.
      if (columnIndex>cellColIndex) {
        // Split at given position
        int oldCellSpan = columnIndex - cellColIndex;
        tableToolkit.setColumnSpan(node, oldCellSpan);
        Node newCell = tableToolkit.cloneCell(node, false);
        tableToolkit.setColumnSpan(newCell, colSpan-oldCellSpan);
        ensureChildInsertion();
        // The clone goes right after the original so the grid stays in the same column order.
        childInsertion.setPosition(node, true);
        childInsertion.setNode(newCell);
        childInsertion.setBoundaryContainerList(getBoundaryContainerList());
        childInsertion.performEditOperation();
      }
    }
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
}
