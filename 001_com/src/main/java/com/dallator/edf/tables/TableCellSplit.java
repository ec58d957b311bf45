/*
 * Splits table cells into more rows and columns by shrinking their spans and inserting shallow
 * clones that hold a non-breaking space. performEditOperation collects the cells under the given
 * block or containers. When columnSplitCount is above one, it splits each cell across columns and
 * adds the new clones to the list. When rowSplitCount is above one, each cell in that list, clones
 * included, is then split across rows. Where a span is too small for the requested count,
 * neighbouring cells are widened and new cells or rows are added. Insertions go through one lazily
 * created NodeInsertion that shares the boundary container list, and per-run state is cleared in a
 * finally block.
 */
package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.dom.NodeInsertion;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TableCellSplit extends EditOperation {

  private Block splitBlock;

  private BoundaryContainer splitContainer;

  private BoundaryContainer[] splitContainers;

  /**
   * Number of pieces wanted across rows; values below 2 leave rows untouched. Zero by default.
   */
  private int rowSplitCount;

  /**
   * Number of pieces wanted across columns; values below 2 leave columns untouched. Zero by
   * default.
   */
  private int columnSplitCount;

  /**
   * When true, width is cleared from each cell split across columns and height from each cell
   * split across rows.
   */
  private boolean adjustDimensions = true;

  private XMLEditorKit activeKit;

  private TableToolkit tableTools;

  private ArrayList boundaryContainers;

  private NodeInsertion nodeInsertion;

  public TableCellSplit() {
    this(null);
  }

  public TableCellSplit(XMLEditorKit editorKit) {
    super(editorKit, "Table Cell Split");
  }

  public void setBlock(Block splitBlock) {
    this.splitBlock = splitBlock;
  }

  /**
   * Unlike the merge, the setters here do not clear one another.
   */
  public void setBlocks(BoundaryContainer splitContainer) {
    this.splitContainer = splitContainer;
  }

  public void setBlocks(BoundaryContainer[] splitContainers) {
    this.splitContainers = splitContainers;
  }

  public void setRowSplitCount(int rowSplitCount) {
    this.rowSplitCount = rowSplitCount;
  }

  public int getRowSplitCount() {
    return rowSplitCount;
  }

  public void setColumnSplitCount(int columnSplitCount) {
    this.columnSplitCount = columnSplitCount;
  }

  public int getColumnSplitCount() {
    return columnSplitCount;
  }

  public void setAdjustDimensions(boolean adjustDimensions) {
    this.adjustDimensions = adjustDimensions;
  }

  public boolean getAdjustDimensions() {
    return adjustDimensions;
  }

  /**
   * The NodeInsertion is created once and reused, so a new kit must be passed on to it.
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (nodeInsertion != null)
      nodeInsertion.setEditorKit(editorKit);
  }

  public void performEditOperation() {
    beginSplit();
    try {
      activeKit = getEditorKit();
      tableTools = getTableToolkit();
      // The block and containers join the boundary container list before any insertion, since that
      // list is handed to the NodeInsertion when it is first made.
      if (tableTools.hasSpanAttributeNames()) {
        addBoundaryContainers();
        if (splitBlock != null)
          boundaryContainers.add(splitBlock);
        if (splitContainer != null)
          boundaryContainers.add(splitContainer);
        if (splitContainers != null)
          boundaryContainers.add(splitContainers);
        splitRowsOf(splitCells());
      }
    }
    finally {
      releaseState();
    }
  }

  /**
   * Returns the original cells followed by the column clones, so the row pass also splits the new
   * cells.
   */
  private List splitCells() {
    List list = collectCells();
    ArrayList splitCells = new ArrayList(list);
    if (columnSplitCount > 1) {
      int listSize = list.size();
      for (int i = 0; i < listSize; i++)
        splitColumnSpan((Node) list.get(i), splitCells); // Split spanned columns.
    }
    return splitCells;
  }

  /**
   * Splits one cell into columnSplitCount pieces. The span is reduced first, and each removed
   * column becomes a clone of span 1. For example, count 3 and span 5 give newSpan 5 - 2 = 3, two
   * clones, and one split left. Count 3 and span 2 give newSpan 1 and one clone, leaving two
   * splits. Other cells in the same column then widen by 1, and one more clone follows.
   */
  private void splitColumnSpan(Node cell, ArrayList clones) {
    int columnSplitsRemaining = columnSplitCount;
    int columnSpan = tableTools.getColumnSpanByAttr(cell);
    clearWidthIfAdjusting(cell);
    if (columnSpan > 1) {
      int newSpan;
      if (columnSplitsRemaining >= columnSpan) {
        newSpan = 1;
      }
      else {
        newSpan = columnSpan - (columnSplitsRemaining - 1);
      }
      columnSplitsRemaining -= (columnSpan - newSpan);
      tableTools.setColumnSpan(cell, newSpan);
      Node row = tableTools.getRowForCell(cell);
      ensureNodeInsertion();
      // Every clone is inserted at the same position just after the cell (its child index, not its
      // grid column). Each new clone pushes the earlier ones to the right.
      nodeInsertion.setPosition(new BoundaryPoint(row, DOMToolkit.indexOf(cell) + 1));
      Document doc = cell.getOwnerDocument();
      for (int i = 0, count = columnSpan - newSpan; i < count; i++) {
        Node clone = cell.cloneNode(false);
        clones.add(clone);
        activeKit.applyCloneRules(clone);
        tableTools.setColumnSpan(clone, 1);
        clone.appendChild(doc.createTextNode(StringToolkit.STRING_NBSP));
        nodeInsertion.setNode(clone);
        nodeInsertion.performEditOperation();
      }
    }
    // A remainder of 1 widens nothing and adds no clone; the loop below runs columnSplitsRemaining
    // - 1 times.
    if (columnSplitsRemaining > 0) {
      List column = tableTools.getColumnForCell(cell);
      // The cell itself is dropped so only the other cells of its column are widened; null entries
      // are skipped.
      column.remove(cell);
      for (int i = 0; i < column.size(); i++) {
        Node nextCell = (Node) column.get(i);
        if (nextCell != null)
          tableTools.setColumnSpan(nextCell, tableTools.getColumnSpanByAttr(nextCell) + (columnSplitsRemaining - 1));
      }
      Node row = tableTools.getRowForCell(cell);
      ensureNodeInsertion();
      // These clones are shallow copies of the cell taken after its span change, all inserted
      // right after it, each ahead of the earlier ones.
      nodeInsertion.setPosition(new BoundaryPoint(row, DOMToolkit.indexOf(cell) + 1));
      Document doc = cell.getOwnerDocument();
      for (int i = 0; i < columnSplitsRemaining - 1; i++) {
        Node clone = cell.cloneNode(false);
        clones.add(clone);
        activeKit.applyCloneRules(clone);
        clone.appendChild(doc.createTextNode(StringToolkit.STRING_NBSP));
        nodeInsertion.setNode(clone);
        nodeInsertion.performEditOperation();
      }
    }
  }

  private void splitRowsOf(List cells) {
    if (rowSplitCount > 1 && cells != null) {
      int cellSize = cells.size();
      for (int i = 0; i < cellSize; i++)
        splitRowSpan((Node) cells.get(i));
    }
  }

  /**
   * Splits one cell into rowSplitCount pieces. For example, count 3 and span 5 give newSpan 3,
   * splitCount 2 and one split left. rowList then holds the 4 rows below the cell's row, and the
   * loop fills indices 3 and 2, the two rows under the shortened span. Count 3 and span 2 give
   * newSpan 1, put one clone in the next row, and leave two splits.
   */
  private void splitRowSpan(Node cell) {
    int rowSplitsRemaining = rowSplitCount;
    int rowSpan = tableTools.getRowSpanByAttr(cell);
    clearHeightIfAdjusting(cell);
    if (rowSpan > 1) {
      int newSpan;
      if (rowSplitsRemaining >= rowSpan) {
        newSpan = 1;
      }
      else
        newSpan = rowSpan - (rowSplitsRemaining - 1);
      int splitCount = rowSpan - newSpan;
      rowSplitsRemaining -= splitCount;
      tableTools.setRowSpan(cell, newSpan);
      ArrayList rowList = new ArrayList();
      Node row = tableTools.getRowForCell(cell);
      // Walks the rows the original span covered below the cell's own row.
      for (int i = 1; i < rowSpan; i++) {
        row = tableTools.getNextRow(row);
        rowList.add(row);
      }
      Document doc = cell.getOwnerDocument();
      ensureNodeInsertion();
      int offset;
      for (int i = rowList.size() - 1; i >= rowSpan - splitCount - 1; i--) {
        row = (Node) rowList.get(i);
        Node clone = cell.cloneNode(false);
        activeKit.applyCloneRules(clone);
        tableTools.setRowSpan(clone, 1);
        clone.appendChild(doc.createTextNode(StringToolkit.STRING_NBSP));
        // The clone goes at the cell's child index in its own row plus one, clamped to the target
        // row's length; this is a child position, not a grid column.
        offset = DOMToolkit.indexOf(cell) + 1;
        if (offset > BoundaryPoint.getMaxOffset(row))
          offset = BoundaryPoint.getMaxOffset(row);
        nodeInsertion.setPosition(new BoundaryPoint(row, offset));
        nodeInsertion.setNode(clone);
        nodeInsertion.performEditOperation();
      }
    }
    // More than one split remains here, for example 2 when count 3 meets span 2. The row's other
    // cells grow by the remainder less one, and that many new rows, each holding one clone, go
    // after the row.
    if (rowSplitsRemaining > 1) {
      Node row = tableTools.getRowForCell(cell);
      List column = tableTools.getCellsOfRow(row);
      // Variable column holds the row's cells; the cell itself is removed so only its neighbours'
      // row spans grow.
      column.remove(cell);
      for (int i = 0; i < column.size(); i++) {
        Node nextCell = (Node) column.get(i);
        if (nextCell != null)
          tableTools.setRowSpan(nextCell, tableTools.getRowSpanByAttr(nextCell) + (rowSplitsRemaining - 1));
      }
      ensureNodeInsertion();
      // Every new row is inserted at the same point right after the row, so each lands ahead of
      // the earlier ones.
      nodeInsertion.setPosition(new BoundaryPoint(row.getParentNode(), DOMToolkit.indexOf(row) + 1));
      Document doc = row.getOwnerDocument();
      for (int i = 0; i < rowSplitsRemaining - 1; i++) {
        Node clone = cell.cloneNode(false);
        activeKit.applyCloneRules(clone);
        clone.appendChild(doc.createTextNode(StringToolkit.STRING_NBSP));
        // A shallow clone keeps the row's attributes but none of its cells, so the clone cell is
        // its only child.
        Node cloneRow = row.cloneNode(false);
        activeKit.applyCloneRules(cloneRow);
        cloneRow.appendChild(clone);
        nodeInsertion.setNode(cloneRow);
        nodeInsertion.performEditOperation();
      }
    }
  }

  /**
   * Removes the width attribute and the inline width, min-width and max-width properties, only
   * when adjustDimensions is set.
   */
  private void clearWidthIfAdjusting(Node cell) {
    if (adjustDimensions) {
      DOMToolkit.removeAttribute(cell, "width", true);
      DOMToolkit.removeCSSInlineProperty(cell, "width");
      DOMToolkit.removeCSSInlineProperty(cell, "min-width");
      DOMToolkit.removeCSSInlineProperty(cell, "max-width");
    }
  }

  private void clearHeightIfAdjusting(Node cell) {
    if (adjustDimensions) {
      DOMToolkit.removeAttribute(cell, "height", true);
      DOMToolkit.removeCSSInlineProperty(cell, "height");
      DOMToolkit.removeCSSInlineProperty(cell, "min-height");
      DOMToolkit.removeCSSInlineProperty(cell, "max-height");
    }
  }

  /**
   * Cells come only from the first of block, container and container array that is set, though
   * every set one joins the boundary containers.
   */
  private List collectCells() {
    ArrayList list = new ArrayList();
    if (splitBlock != null)
      tableTools.collectTableCells(splitBlock, list);
    else if (splitContainer != null)
      tableTools.collectTableCells(splitContainer, list);
    else if (splitContainers != null)
      tableTools.collectTableCells(splitContainers, list);
    return list;
  }

  protected CaretUpdate createDefaultCaretUpdate() {
    return new CaretContextInfo();
  }

  private void beginSplit() {
  }

  /**
   * Runs in a finally block so the kit and toolkit references are dropped and the shared list
   * emptied even when a step throws.
   */
  private void releaseState() {
    activeKit = null;
    tableTools = null;
    if (boundaryContainers != null)
      boundaryContainers.clear();
  }

  /**
   * Creates the list on first use and adds the inherited boundary container list, if any, as one
   * entry.
   */
  private void addBoundaryContainers() {
    if (boundaryContainers == null) {
      boundaryContainers = new ArrayList();
    }
    List list = getBoundaryContainerList();
    if (list != null)
      boundaryContainers.add(list);
  }

  /**
   * Created once with the shared boundary container list and read-only checks off; later runs
   * reuse it.
   */
  private void ensureNodeInsertion() {
    if (nodeInsertion == null) {
      nodeInsertion = new NodeInsertion(activeKit);
      nodeInsertion.setBoundaryContainerList(boundaryContainers);
      nodeInsertion.setIgnoreReadOnly(true);
    }
  }

}
