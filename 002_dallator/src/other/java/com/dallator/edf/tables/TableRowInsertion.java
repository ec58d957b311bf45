package com.dallator.edf.tables;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.editop.BlockNavigator;
import com.dallator.edf.editop.PositionedEditOperation;
import com.dallator.edf.nodeedit.ChildInsertion;
import com.dallator.edf.nodeedit.ContentOperation;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.editor.EditOptions;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;

/**
 * Responsible for inserting rows into a table.<br/>
 * It can also remove formatting from the row next to the inserted rows.
 */
public class TableRowInsertion extends PositionedEditOperation {
  private boolean clearFormatting = true;
  private CaretRange startRange;
  private CaretRange endRange;

  private XMLEditorKit editorKit;
  private TableToolkit tableToolkit;
  private ArrayList affectedNodes;
  private FormattingCleaner formattingCleaner;
  private ChildInsertion insertion;
  private ContentOperation cellDeletion;
  private  BlockInsertion blockInsertion;

  /**
   * Creates a new instance of TableRowInsertion to be configured.
   * Methods to set the caret position, and content, should be called before
   * calling <code>execute</code>.
   */
  public TableRowInsertion() {
    this(null);
  }

  /**
   * Creates a new instance of TableRowInsertion with the specified editor kit.<br/><br/>
   * @param editorKit {@link XMLEditorKit}
   */
  public TableRowInsertion(XMLEditorKit editorKit) {
    super(editorKit, "Table Row Insertion");
  }

  /**
   * Set clearing of formatting next to inserted rows.
   *
   * @param clearFormatting boolean
   */
  public void setClearFormatting(boolean clearFormatting) {
    this.clearFormatting = clearFormatting;
  }

  /**
   * Determine if formatting is to be cleared next to inserted rows.
   *
   * @return boolean
   */
  public boolean isClearFormatting() {
    return clearFormatting;
  }

  @Override
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (formattingCleaner != null) {
      formattingCleaner.setEditorKit(editorKit);
    }
    if (insertion != null) {
      insertion.setEditorKit(editorKit);
    }
    if (cellDeletion != null) {
      cellDeletion.setEditorKit(editorKit);
    }
    if (blockInsertion != null) {
      blockInsertion.setEditorKit(editorKit);
    }
  }

  /**
   * Returns a copy of the start range of the inserted content, or null.<br/><br/>
   * @return {@link CaretRange} a new instance
   */
  @Override
  public CaretRange getStartRange() {
    if (startRange != null) {
      return (CaretRange) startRange.cloneRange();
    }
    return null;
  }

  @Override
  public CaretRange getEndRange() {
    if (endRange != null) {
      return (CaretRange) endRange.cloneRange();
    }
    return getStartRange();
  }

  /**
   * If clearFormatting is true, clears format from the row following the insertion point.
   * Perform span and container calculations and insert the content at the caret position.
   */
  @Override
  public void execute() {
    clearRanges();
    try {
      editorKit = getEditorKit();
      tableToolkit = editorKit.getTableToolkit();
      BoundaryPoint pos = getPositionValue();
      Node content = getTextNode();
      if (pos != null && content != null) {
        trackAffectedNodes();
        BlockRange block = editorKit.getBlockToolkit().determineBlock(pos);
        Node table = block.getEnclosingTable();

        if (table != null) {
          insertRows(block, pos, content, table);
        } else {
          insertBlockContent(block, pos, content);
        }
      }
    } finally {
      releaseResources();
    }
  }

  /**
   * Inserts the specified rows at the position in the specified table,
   * adjusting row and column spans of the surrounding cells.
   *
   * @param block BlockRange holding the row where grid position is resolved
   * @param pos BoundaryPoint indicating where the rows are inserted
   * @param content Node the table rows to insert
   * @param table Node holding the table grid
   */
  private void insertRows(BlockRange block, BoundaryPoint pos, Node content, Node table) {
    if (pos != null && content != null) {
      affectedNodes.add(pos);
      // Inside a cell the position becomes the point just before the cell's row; at a table or
      // group level the position is used as given.
      BoundaryPoint rowPos = resolveRowPoint(block, pos);

      // firstly, determine the boundary rows for possible formatting removal
      Node beforeRow = findAdjacentRow(rowPos, true);
      Node afterRow = findAdjacentRow(rowPos, false);

      // Formatting is cleared from the following row before the grid is built, so the grid
      // reflects the cleaned table.
      if (clearFormatting) {
        ensureFormattingCleaner();
        formattingCleaner.setBoundaryRow(afterRow);
        formattingCleaner.execute();
      }

      TableGrid grid = new TableGrid(tableToolkit, table);
      // widest virtual row next to the insertion point
      int columnCount = countColumnSlots(beforeRow, afterRow, grid);

      // extend the rowspan of cells spanning across the insertion point;
      // returns the columns of those cells
      ArrayList spanningCols = extendSpanningCells(grid, beforeRow, afterRow, resetRowSpans(content));

      ensureInsertion();
      insertion.setPosition(rowPos);
      insertion.setContent(content);
      insertion.execute();
      startRange = insertion.getStartRange();
      endRange = insertion.getEndRange();
      affectedNodes.add(startRange);
      affectedNodes.add(endRange);

      // Uses the column width measured before insertion to pad or trim the new rows.
      adjustVirtualRows(columnCount, spanningCols);
    }
  }

  private BoundaryPoint resolveRowPoint(BlockRange block, BoundaryPoint pos) {
    if (block != null && pos != null) {
      Node boundary = pos.getNode();
      if (tableToolkit.isTable(boundary) || tableToolkit.isTableGroup(boundary)) {
        return new BoundaryPoint(pos);
      }
      return BoundaryPoint.of(tableToolkit.getRowForCell(block.getTableCell()), false);
    }
    return null;
  }

  // the row before or after this point, if any
  private Node findAdjacentRow(BoundaryPoint pos, boolean isBefore) {
    if (pos != null) {
      if (isBefore) {
        // Offset minus 1 is the child just before the point; a non-row result gives null.
        Node row = DomUtil.nodeAt(pos.getNode(), pos.getOffset() - 1);
        if (tableToolkit.isTableRow(row)) {
          return row;
        }
      } else {
        Node row = DomUtil.nodeAt(pos.getNode(), pos.getOffset());
        if (tableToolkit.isTableRow(row)) {
          return row;
        }
      }
    }
    return null;
  }

  // largest number of grid slots in the boundary rows
  private int countColumnSlots(Node beforeRow, Node afterRow, TableGrid grid) {
    int columnCount = 0;
    Node row;
    if (beforeRow != null) {
      row = tableToolkit.getFirstCell(beforeRow);
      // The first cell node is used to look up the row's grid index.
      TableCell[] rowCells = grid.getRow(grid.indexOfRow(row));
      if (rowCells != null && rowCells.length > columnCount) {
        columnCount = rowCells.length;
      }
    }
    if (afterRow != null) {
      row = tableToolkit.getFirstCell(afterRow);
      TableCell[] rowCells = grid.getRow(grid.indexOfRow(row));
      if (rowCells != null && rowCells.length > columnCount) {
        columnCount = rowCells.length;
      }
    }

    return columnCount;
  }

  // all inserted rows need to be reset
  private int resetRowSpans(Node container) {
    int rowCount = 0;
    if (DomUtil.isContainer(container)) {
      Node child = container.getFirstChild();
      while (child != null) {
        // Only children named as rows count; other children of a fragment are neither reset nor
        // counted.
        if (tableToolkit.hasTableRowName(child)) {
          resetRowSpan(child);
          rowCount++;
        }
        child = child.getNextSibling();
      }
    } else if (tableToolkit.hasTableRowName(container)) {
      resetRowSpan(container);
      rowCount++;
    }
    return rowCount;
  }

  private void resetRowSpan(Node row) {
    if (row != null) {
      Node cell = tableToolkit.getFirstCell(row);
      while (cell != null) {
        tableToolkit.setRowSpan(cell, 1);
        cell = cell.getNextSibling();
      }
    }
  }

  // determine spanning columns for passed in node boundaries
  private ArrayList extendSpanningCells(TableGrid grid, Node beforeRow, Node afterRow, int newRowCount) {
    ArrayList spanningCols = new ArrayList();

    // if both before and after rows are present
    // check every column to see if cells match
    // if cells match
    // extend the rowspan of the shared cell by the number of new rows
    if (beforeRow != null && afterRow != null) {
      int finalCount = grid.getColumnCount();
      int beforeRowIndex = tableToolkit.getRowIndex(beforeRow);
      int afterRowIndex = tableToolkit.getRowIndex(afterRow);

      for (int i = 0; i < finalCount; i++) {
        TableCell beforeCell = grid.cellAt(beforeRowIndex, i);
        TableCell afterCell = grid.cellAt(afterRowIndex, i);
        Node beforeNode = beforeCell != null ? beforeCell.getCell() : null;
        Node afterNode = afterCell != null ? afterCell.getCell() : null;
        // Reference equality: only the same cell node covering both rows counts.
        if (beforeNode != null && beforeNode == afterNode) {
          spanningCols.add(new Integer(i));
          int rowspan = tableToolkit.getRowSpanByAttr(beforeNode);
          tableToolkit.setRowSpan(beforeNode, rowspan + newRowCount);
        }
      }
    }

    return spanningCols;
  }

  // adjust the cell count of each inserted row, from last to first
  private void adjustVirtualRows(int columnCount, List spanningCols) {
    if (startRange != null) {
      CaretRange firstFormRow
          = editorKit.getBlockLevelIterator().blockRangeFrom(startRange.getStart(), false, false, EditOptions.FORM_OPTIONS);
      CaretRange lastFormRow
          = editorKit.getBlockLevelIterator().blockRangeFrom(startRange.getEnd(), true, false, EditOptions.FORM_OPTIONS);
      Node startNode = DomDisplayUtils.getBoundaryNode(firstFormRow);
      Node endNode = DomDisplayUtils.getBoundaryNode(lastFormRow);

      // simple order comparison
      if (DomUtil.compareOrder(endNode, startNode) >= 0) {
        // Walks backwards from the last new row to the first, collecting the previous sibling
        // before each change.
        Node node = endNode;
        while (node != null) {
          Node old = node;
          node = node.getPreviousSibling();
          adjustVirtualRow(old, columnCount, spanningCols);
          if (old == startNode) {
            break;
          }
        }
      }
    }
  }

  private void adjustVirtualRow(Node row, int columnCount, List spanningCols) {
    if (row != null) {
      List cells = tableToolkit.getSingleVirtualRow(row);
      int spanLen = spanningCols != null ? spanningCols.size() : 0;
      // Columns held by spanning cells from above count toward the width. Example: 3 cells plus 1
      // spanning column against 5 columns gives delta -1, so one cell is appended.
      int delta = cells.size() + spanLen - columnCount;

      if (delta < 0) {
        appendCells(row, -delta);
      } else if (delta > 0) {
        removeSpanColumns(row, cells, delta, spanningCols);
      }
    }
  }

  private void appendCells(Node row, int append) {
    if (row != null && append > 0) {
      Node last = tableToolkit.getLastCell(row);
      // An empty row first receives a default cell holding a no-break space, and later cells are
      // cloned from it.
      if (last == null) {
        last = tableToolkit.createDefaultTableCell(StringUtils.NBSP);
        ensureInsertion();
        insertion.setPosition(BoundaryPoint.atNode(row));
        insertion.setContent(last);
        insertion.execute();
        --append;
        if (append == 0) {
          return;
        }
      }
      // Clones get colspan 1, so each appended cell fills exactly one slot whatever the span of
      // its template.
      Node clone = tableToolkit.cloneCell(last, false);
      tableToolkit.setColumnSpan(clone, 1);
      for (int i = 0; i < append - 1; i++) {
        ensureInsertion();
        insertion.setPosition(BoundaryPoint.atNode(row));
        insertion.setContent(clone);
        insertion.execute();
        // Each insertion needs a fresh clone; the inserted one is already in the tree.
        clone = tableToolkit.cloneCell(last, false);
        tableToolkit.setColumnSpan(clone, 1);
      }
      ensureInsertion();
      insertion.setPosition(BoundaryPoint.atNode(row));
      insertion.setContent(clone);
      insertion.execute();
    }
  }

  // reduces column spans going from first to last spanning column,
  // then removes cells starting from the last cell until the row is narrow enough
  private void removeSpanColumns(Node row, List cells, int rem, List spanningCols) {
    if (row != null && rem > 0) {
      // shrink or remove the spanning cells first

      if (spanningCols != null) {
        int len = spanningCols.size();
        for (int i = 0; i < len && rem > 0; i++) {
          int colIndex = ((Integer) spanningCols.get(i)).intValue();
          // Reads the cell at the list position matching the grid column; this assumes cells and
          // columns line up one to one.
          Node spanCell = (Node) cells.get(colIndex);
          int spanCols = tableToolkit.getColumnSpanByAttr(spanCell);
          // A span below 1 stops the loop instead of making rem grow or never decrease.
          if (spanCols < 1) {
            break;
          } 
          if (spanCols <= rem) {
            ensureCellDeletion();
            cellDeletion.deleteNode(spanCell);
            cellDeletion.execute();
            rem -= spanCols;
          } else if (spanCols > rem) {
            tableToolkit.setColumnSpan(spanCell, spanCols - rem);
            rem = 0;
          }
        }
      }
      // if not done from boundary col span, check last then backwards till all removed
      Node last = tableToolkit.getLastCell(row);
      while (last != null && rem > 0) {
        Node prev = tableToolkit.getPreviousCell(last);
        int spanCols = tableToolkit.getColumnSpanByAttr(last);
        if (spanCols < 1) {
          return;
        } 
        if (spanCols <= rem) {
          if (prev != null) { // remove cells going backwards from last
            ensureCellDeletion();
            cellDeletion.deleteNode(last);
            cellDeletion.execute();
            rem -= spanCols;
          } else { // keep at least one cell in the row
            tableToolkit.setColumnSpan(last, 1);
            rem = 0;
          }
        } else if (spanCols > rem) {
          tableToolkit.setColumnSpan(last, spanCols - rem);
          rem = 0;
        }
        last = prev;
      }
    }
  }

  private void insertBlockContent(BlockRange block, BoundaryPoint pos, Node content) {
    Node toInsert = null;
    if (content.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE) {
      toInsert = wrapFragmentRows(block, (DocumentFragment) content);
    } else if (tableToolkit.isTableRow(content)) {
      toInsert = wrapRowInTable(block, content);
    } else if (tableToolkit.isTable(content)) {
      toInsert = content;
    }
    if (toInsert != null) {
      ensureBlockInsertion();
      blockInsertion.setPosition(pos);
      blockInsertion.setContent(toInsert);
      blockInsertion.execute();
      startRange = blockInsertion.getStartRange();
      endRange = blockInsertion.getEndRange();
    }
  }

  private Node wrapFragmentRows(BlockRange block, DocumentFragment rows) {
    // wrap the first row
    Node row = rows.getFirstChild();
    // Assumes the fragment holds at least one row or group; otherwise row becomes null and the
    // loop throws.
    while (!tableToolkit.hasTableRowName(row) && !tableToolkit.hasTableGroupName(row)) {
      row = row.getNextSibling();
    }
    Node table = wrapRowInTable(block, row);
    // append all rows
    Node next = rows.getFirstChild();
    while (next != null) {
      Node current = next;
      next = next.getNextSibling();
      // Only row elements are moved into the table; groups and other children remain in the
      // fragment.
      if (tableToolkit.hasTableRowName(current)) {
        table.appendChild(current);
      }
    }
    return table;
  }

  private Node wrapRowInTable(BlockRange block, Node row) {
    BlockNavigator navigator = getBlockRange();
    TableConfig config = editorKit.getTableConfig();
    Node table = null;
    if (navigator != null) {
      table = navigator.getNextBlock(row);
    }
    if (table == null) {
      table = editorKit.createElement(block.getParagraphContainer(), config.getTableElementName());
    }
    if (table != null) {
      table.appendChild(row);
      return table;
    }
    return null;
  }

  private final void clearRanges() {
    startRange = null;
    endRange = null;
  }

  private final void releaseResources() {
    editorKit = null;
    tableToolkit = null;
    // The list is cleared rather than dropped, because helper operations already hold a reference
    // to it.
    if (affectedNodes != null) {
      affectedNodes.clear();
    }
  }

  private final void trackAffectedNodes() {
    if (affectedNodes == null) {
      affectedNodes = new ArrayList();
    }
    List remove = readItems();
    if (remove != null) {
      affectedNodes.add(remove);
    }
  }

  private final void ensureFormattingCleaner() {
    if (formattingCleaner == null) {
      formattingCleaner = new FormattingCleaner(editorKit);
      // The helpers are created once and share this affectedNodes list, so it must never be
      // replaced by a new list.
      formattingCleaner.setAffectedNodes(affectedNodes);
      formattingCleaner.setRecursive(true);
    }
  }

  private final void ensureInsertion() {
    if (insertion == null) {
      insertion = new ChildInsertion(editorKit);
      insertion.setAffectedNodes(affectedNodes);
    }
  }

  private final void ensureCellDeletion() {
    if (cellDeletion == null) {
      cellDeletion = new ContentOperation(editorKit);
      cellDeletion.setAffectedNodes(affectedNodes);
    }
  }

  private final void ensureBlockInsertion() {
    if (blockInsertion == null) {
      blockInsertion = new BlockInsertion(editorKit);
      blockInsertion.setAffectedNodes(affectedNodes);
    }
  }
}
