package com.dallator.edf.tables;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.BlockNavigator;
import com.dallator.edf.editop.PositionedEditOperation;
import com.dallator.edf.nodeedit.ChildInsertion;
import com.dallator.edf.nodeedit.ContentOperation;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * Class that attempts to combine several operations required to insert table cells or
 * rows into a single insertion operation.
 */
public class TableCellInsertion extends PositionedEditOperation {

  /**
   * Mode for <code>insertMode</code> property to indicate that cells shall not be created if
   * the selected text is a fragment containing however many cells and rows but the selection
   * does not provide room for the entire fragment.
   *
   * @see #getInsertMode()
   * @see #setInsertMode(int)
   */
  public static final int MODE_NO_EXTEND = 0;

  /**
   * Mode for <code>insertMode</code> property to indicate that cells shall be created if
   * the selected text is a fragment containing however many cells and rows but the selection
   * does not provide room for the entire fragment.
   *
   * @see #getInsertMode()
   * @see #setInsertMode(int)
   */
  public static final int MODE_EXTEND = 1;

  /**
   * This property indicates whether and how many rows/cells shall be created if the insertion text represents
   * a table but the selection does not contain provide space for the entire table.
   */
  private int insertMode = MODE_NO_EXTEND;

  private CaretRange rangeStart;
  private CaretRange rangeEnd;

  private XMLEditorKit kit;

  private TableToolkit toolkit;

  private ChildInsertion nodeInserter;

  private ContentOperation nodeRemover;

  private TableColumnInsertion cellAppender;

  private TableRowInsertion rowEditor;

  private BlockInsertion blockInserter;

    /**
     * Default constructor, creates an operation without an editor kit.
     */
    public TableCellInsertion() {
        this(null);
    }

    /**
     * @param kit - the 'host' tree editor.
     */
    public TableCellInsertion(XMLEditorKit kit) {
        super(kit, "Table Cell Insertion");
    }

    /**
     * Sets the mode for this insertion.
     * @param mode - The insert mode; one of
     * <ul>
     *  <li><code>MODE_NO_EXTEND</code> - no cells and rows will be created if the selected text
     *  is a table fragment and there is no room in the selection to receive a the entire fragment.</li>
     *  <li><code>MODE_EXTEND</code> - cells and rows will be created fi the selected text
     *  is a table fragment and there is no room in the selection to receive a the entire fragment.</li>
     * </ul>
     * @see #getInsertMode()
     * @see #MODE_NO_EXTEND
     * @see #MODE_EXTEND
     */
    public void setInsertMode(int mode) {
      this.insertMode = mode;
    }

  /**
   * Returns the mode performing this insertion. The insert mode indicates whether and how many
   * rows/cells shall be created if the insertion text represents a table but the selection does not
   * contain provide space for the entire table.
   *
   * @return The insert mode; one of
   * <ul>
   *  <li><code>MODE_NO_EXTEND</code> - no cells and rows will be created if the selected text
   *  is a table fragment and there is no room in the selection to receive a the entire fragment.</li>
   *  <li><code>MODE_EXTEND</code> - cells and rows will be created fi the selected text
   *  is a table fragment and there is no room in the selection to receive a the entire fragment.</li>
   * </ul>
   * @see #setInsertMode(int)
   * @see #MODE_NO_EXTEND
   * @see #MODE_EXTEND
   */
  public int getInsertMode() {
    return insertMode;
  }

  /**
   * Overrides superclass implementation to ensure linked operations are set, too.
   *
   * @param kit The new kit to set.
   */
  public void setEditorKit(XMLEditorKit kit) {
    super.setEditorKit(kit);
    if (nodeInserter != null) {
      nodeInserter.setEditorKit(kit);
    }
    if (nodeRemover != null) {
      nodeRemover.setEditorKit(kit);
    }
    if (cellAppender != null) {
      cellAppender.setEditorKit(kit);
    }
    if (rowEditor != null) {
      rowEditor.setEditorKit(kit);
    }
    if (blockInserter != null) {
      blockInserter.setEditorKit(kit);
    }
  }

  /**
   * Returns a text selection line from the start of the inserted table to its end point.
   * This allows recording the new ranges with a selection operation.
   *
   * @return The end-to-end block range of the text inserted during the current or last insertion.
   */
  public CaretRange computeBlockRange() {
    return rangeStart != null ? (CaretRange)rangeStart.cloneRange() : null;
  }

  /**
   * Returns the text selection matching the position the inserted object (or an object
   * wrapping it) has been inserted into the content model tree.
   *
   * @see #computeBlockRange()
   */
  public CaretRange getBlockRangeOrDefault() {
    return rangeEnd != null ? (CaretRange)rangeEnd.cloneRange() : null;
  }

  /**
   * Inserts the set node at the set position, either into the table cell found there or,
   * outside a table cell, wrapped into a new table. If the position or the node is not set,
   * no action is performed.
   * The text position of the inserted node can be queried via <code>computeBlockRange()</code>.
   *
   */
  public void doEdit() {
    // Cleared first so the range getters return null after an edit that recorded none.
    clearRanges();
    try {
      this.kit = getEditorKit();
      this.toolkit = kit.getTableToolkit();
      BoundaryPoint pt = getPositionValue();
      Node child = getTextNode();
      if (pt != null && child != null) {
        BlockRange range = getEditorKit().getBlockToolkit().determineBlock(pt);
        Node target = range.getTableCell();
        if (target != null) {
          insertIntoTarget(target, child);
        }
        else {
          insertAtPosition(range, pt, child);
        }
      }
    }
    finally {
      // kit and toolkit are held only for the duration of one edit.
      releaseKit();
    }
  }

  /**
   * A single cell replaces the target's content, a cell list fills the row, and rows fill the
   * table downwards from the target.
   */
  private void insertIntoTarget(Node target, Node child) {
    CellTarget cellTarget = classifyTarget(child);
    if (cellTarget != null) {
      if (cellTarget.cell != null) {
        mergeCellContent(target, cellTarget.cell);
      }
      else if (cellTarget.cells != null) {
        insertCells(new TableGrid(toolkit, toolkit.getTableForCell(target)), target, cellTarget.cells);
      }
      else if (cellTarget.rows != null) {
        insertRows(new TableGrid(toolkit, toolkit.getTableForCell(target)), target, cellTarget.rows);
      }
    }
  }

  /**
   * Returns null unless child is a cell, a row with at least one cell child, or a fragment holding
   * such nodes. A fragment's rows win over its loose cells, and rows without cells are dropped.
   */
  private CellTarget classifyTarget(Node child) {
    switch (child.getNodeType()) {
      case Node.ELEMENT_NODE:
        {
          if (toolkit.hasTableCellName(child)) {
            CellTarget target = new CellTarget();
            target.cell = child;
            return target;
          }
          else if (toolkit.hasTableRowName(child)) {
            ArrayList rowCells = collectCellChildren(child);
            if (rowCells != null) {
              CellTarget target = new CellTarget();
              target.cells = rowCells;
              return target;
            }
          }
        }
        break;
      case Node.DOCUMENT_FRAGMENT_NODE:
        {
          ArrayList rows = null;
          ArrayList cells = null;
          Node node = child.getFirstChild();
          while (node != null) {
            if (toolkit.hasTableCellName(node)) {
              if (cells == null) {
                cells = new ArrayList();
              }
              cells.add(node);
            }
            else if (toolkit.hasTableRowName(node)) {
              ArrayList rowCells = collectCellChildren(node);
              if (rowCells != null) {
                if (rows == null) {
                  rows = new ArrayList();
                }
                rows.add(rowCells);
              }
            }
            node = node.getNextSibling();
          }
          
          if (rows != null) {
            CellTarget target = new CellTarget();
            if (rows.size() > 0) {
              target.rows = rows;
            }
            else {
              target.cells = (ArrayList)rows.get(0);
            }
            return target;
          }
          else if (cells != null) {
            CellTarget target = new CellTarget();
            if (cells.size() > 0) {
              target.cells = cells;
            }
            else {
              target.cell = (Node)cells.get(0);
            }
            return target;
          }
        }
        break;
    }
    return null;
  }

  /**
   * Returns null, never an empty list, when the row has no cells; callers treat null as no
   * content.
   */
  private ArrayList collectCellChildren(Node row) {
    ArrayList cells = null;
    if (row != null) {
      Node node = row.getFirstChild();
      while (node != null) {
        if (toolkit.isTableCell(node)) {
          if (cells == null) {
            cells = new ArrayList();
          }
          cells.add(node);
        }
        node = node.getNextSibling();
      }
    }
    return cells;
  }

  /**
   * All target children are removed first. The source cell's children are then inserted at offset
   * 0 from last to first, so they keep their order. Each sibling is read before the edit changes
   * the tree.
   */
  private void mergeCellContent(Node target, Node cell) {
    if (target != null && cell != null) {
      ensureNodeRemover();
      Node child = target.getFirstChild();
      Node next;
      while (child != null) {
        next = child.getNextSibling();
        nodeRemover.setChild(child);
        nodeRemover.doEdit();
        child = next;
      }
      ensureNodeInserter();
      child = cell.getLastChild();
      Node previous;
      while (child != null) {
        previous = child.getPreviousSibling();
        nodeInserter.setPosition(target, 0);
        nodeInserter.setNode(child);
        nodeInserter.doEdit();
        child = previous;
      }
    }
  }

  /**
   * Fills the target's row from its column rightwards, one source cell per grid slot. Example:
   * with 4 columns, the target at column 2 and 3 cells, columns 2 and 3 are filled. The third cell
   * appends a column in MODE_EXTEND; otherwise it is dropped and the loop ends.
   */
  private void insertCells(TableGrid grid, Node targetCell, ArrayList cells) {
    TableCell cell = grid.getCellFor(targetCell);
    TableCell[] row = grid.getRow(cell.getRowIndex());
    int rowLen = row.length;
    int columnIdx = cell.getColumnIndex();
    Node target = null;
    int count = cells.size();
    for (int i = 0; i < count; i++) {
      Node childCell = (Node)cells.get(i);
      if (columnIdx < rowLen) {
        target = row[columnIdx++].getCell();
      }
      else {
        if (insertMode == MODE_EXTEND) {
          ensureCellAppender();
          // In MODE_EXTEND a column is appended after the last target, and the next cell becomes
          // the target.
          cellAppender.prepareFromCell(target, false);
          cellAppender.doEdit();
          target = toolkit.getNextCell(target);
        }
        else {
          break;
        }
      }
      mergeCellContent(target, childCell);
    }
  }

  /**
   * After each row but the last, the target moves to the cell below. Past the table's last row, a
   * copy of the current row is inserted below and the grid is rebuilt so later lookups see it.
   */
  private void insertRows(TableGrid grid, Node targetCell, ArrayList rows) {
    Node target = targetCell;
    Node row = null;
    TableCell cell = null;
    int rowCount = rows.size();
    for (int i = 0; i < rowCount; i++) {
      // Builds a fresh grid for each row, since insertCells may have appended columns.
      insertCells(new TableGrid(toolkit, toolkit.getTableForCell(target)), target, (ArrayList)rows.get(i));
      if (i < rowCount - 1) { // if there are remaining rows, determine new cell in next row below
        cell = grid.findCell(target).getCellBelow(true);
        if (cell != null) {
          target = cell.getCell();
        }
        else { // create a new row from a copy of the current row
          row = toolkit.getRowForCell(target);
          Node newRow = toolkit.cloneRowCopies(row, 1);
          ensureRowEditor();
          rowEditor.setReferenceRow(row, true);
          rowEditor.setNode(newRow);
          rowEditor.setBlockRange((BlockNavigator)null);
          rowEditor.doEdit();
          grid = new TableGrid(toolkit, toolkit.getTableForCell(target));
          // The new target sits at the same child index in the new row as the old target had in
          // its row.
          target = DomUtil.getChildAt(newRow, DomUtil.indexOf(target));
        }
      }
    }
  }

  /**
   * Outside a table, cells are wrapped in a new table and row and inserted as a block; rows go to
   * the row editor. Only this path records the ranges.
   */
  private void insertAtPosition(BlockRange range, BoundaryPoint pt, Node child) {
    CellTarget target = classifyTarget(child);
    if (target != null) {
      if (target.cell != null || target.cells != null) {
        Node wrapper = createWrapper(range, child);
        if (wrapper != null) {
          ensureBlockInserter();
          blockInserter.setPosition(pt);
          blockInserter.setNode(wrapper);
          blockInserter.doEdit();
          rangeStart = blockInserter.computeBlockRange();
          rangeEnd = blockInserter.getBlockRangeOrDefault();
        }
      }
      else if (target.rows != null) {
        ensureRowEditor();
        rowEditor.setPosition(pt);
        rowEditor.setNode(child);
        rowEditor.setBlockRange(getBlockRange());
        rowEditor.doEdit();
        rangeStart = rowEditor.computeBlockRange();
        rangeEnd = rowEditor.getBlockRangeOrDefault();
      }
    }
  }

  /**
   * Table and row come from the navigator when one is set; otherwise they are created from the
   * configured names in the paragraph container. The result nests child in the row and the row in
   * the table, or is null if either element is missing.
   */
  private Node createWrapper(BlockRange range, Node child) {
    BlockNavigator navigator = getBlockRange();
    XMLEditorKit kit = getEditorKit();
    TableConfig config = kit.getTableConfig();
    Node blockNode = null;
    Node rowNode = null;
    if (navigator != null) {
      blockNode = navigator.getNextBlock(child);
      rowNode = navigator.getFirstChildBlock(child);
    }
    if (blockNode == null) {
      blockNode = kit.createElement(range.getParagraphContainer2(), config.getTableName());
    }
    if (rowNode == null) {
      rowNode = kit.createElement(range.getParagraphContainer2(), config.getRowName());
    }
    if (blockNode != null && rowNode != null) {
      blockNode.appendChild(rowNode);
      rowNode.appendChild(child);
      return blockNode;
    }
    return null;
  }

  private final void clearRanges() {
    rangeStart = null;
    rangeEnd = null;
  }

  private final void releaseKit() {
    this.kit = null;
    this.toolkit = null;
  }

  /**
   * Helpers are created once but get the current items on every call, so nested edits use the
   * items read at that call.
   */
  private final void ensureNodeInserter() {
    if (nodeInserter == null) {
      nodeInserter = new ChildInsertion(kit);
    }
    nodeInserter.updateItems(readItems());
  }

  private final void ensureNodeRemover() {
    if (nodeRemover == null) {
      nodeRemover = new ContentOperation(kit);
    }
    nodeRemover.updateItems(readItems());
  }

  private final void ensureCellAppender() {
    if (cellAppender == null) {
      cellAppender = new TableColumnInsertion(kit);
    }
    cellAppender.updateItems(readItems());
  }

  private final void ensureRowEditor() {
    if (rowEditor == null) {
      rowEditor = new TableRowInsertion(kit);
      // Formatting clearing is off for rows inserted here.
      rowEditor.setClearFormatting(false);
    }
    rowEditor.updateItems(readItems());
  }

  private final void ensureBlockInserter() {
    if (blockInserter == null) {
      blockInserter = new BlockInsertion(kit);
    }
    blockInserter.updateItems(readItems());
  }
  
  /**
   * Classification result; classifyTarget sets exactly one field.
   */
  static final class CellTarget {
    public Node cell;
    public ArrayList cells;
    public ArrayList rows;
  }
}
