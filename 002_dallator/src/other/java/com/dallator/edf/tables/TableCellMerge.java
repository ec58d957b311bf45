/*
 * Merges a rectangular selection of table cells into its top-left cell. doEdit gives up when the
 * table toolkit has no span attributes, when fewer than two cells of one table are selected, or
 * when the isMergeable check of a VirtualTable over those cells fails. mergeCells sets the
 * master's spans, moves the content of every other cell into the master and removes those cells.
 * Afterwards the spans of covered rows and columns may be trimmed and fixed width or height styles
 * cleared. The helper operations are created lazily, run silently and share the affectedRanges
 * list.
 */
package com.dallator.edf.tables;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockFormatAction;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.nodeedit.ContentOperation;
import com.dallator.edf.nodeedit.NodeInsertion;
import com.dallator.edf.nodeedit.RangeExtraction;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class TableCellMerge extends EditOperation {

  /**
   * setRange and setRanges each clear the other, so only one source of cells is active.
   */
  private Range range;
  private Range[] ranges;
  /**
   * With keepContent set, moveContent skips cells whose first block is empty and turns a first
   * block at an element boundary back into the default paragraph.
   */
  private boolean keepContent, collapseAfterMerge = true, updateAttributes = true;
  private boolean merged;
  private XMLEditorKit editKit;
  private TableToolkit toolkit;
  /**
   * Created by snapshotSelection and passed to each helper operation when it is created;
   * endOperation clears it instead of dropping it, so the same list object stays in use across
   * runs.
   */
  private ArrayList affectedRanges;
  private boolean widthChanged, heightChanged;
  private ContentOperation cellEditor;
  private NodeInsertion contentOp;
  private BlockFormatAction paragraphOp;
  private RangeExtraction blockInsertOp;

  public TableCellMerge() {
    this(null);
  }

  public TableCellMerge(XMLEditorKit editKit) {
    super(editKit, "Table Cell Merge");
  }

  public void setRange(Range range) {
    this.range = range; ranges = null;
  }

  public void setRanges(Range[] ranges) {
    this.ranges = ranges; range = null;
  }

  public void setKeepContent(boolean keep) {
    keepContent = keep;
  }

  public void setCollapseAfterMerge(boolean collapse) {
    collapseAfterMerge = collapse;
  }

  public void setUpdateAttributes(boolean update) {
    updateAttributes = update;
  }

  @Override
  public void setEditorKit(XMLEditorKit editKit) {
    super.setEditorKit(editKit);
    if (cellEditor != null) {
      cellEditor.setEditorKit(editKit);
    }
    if (contentOp != null) {
      contentOp.setEditorKit(editKit);
    }
    if (paragraphOp != null) {
      paragraphOp.setEditorKit(editKit);
    }
    if (blockInsertOp != null) {
      blockInsertOp.setEditorKit(editKit);
    }
  }

  public boolean isMerged() {
    return merged;
  }

  @Override
  public void doEdit() {
    beginOperation();
    try {
      editKit = getEditorKit();
      toolkit = getTableToolkit3();
      // Without span attributes no merge is possible; the return still passes through the finally
      // block.
      if (!toolkit.hasSpanAttributes()) {
        // must be possible to merge
        return;
      }
      /* initial check for integrity of range */
      if (range != null || ranges != null) {
        List cells = collectCells();
        /* if there are less then two cells in the list this acts as an invalid range */
        if (cells != null && cells.size() > 1) {
          // A VirtualTable built from a cell list narrows its grid to the selected rows, plus one
          // row above and one below when they exist, and computes the selection edges.
          VirtualTable selectedRange = new VirtualTable(toolkit, cells);
          // isMergeable fails when a cell in the selection starts above or left of it, or when the
          // cells on its right or bottom border end at different edges.
          if (selectedRange.isMergeable()) {
            // snapshotSelection creates affectedRanges, so it has to run before mergeCells creates
            // the helper operations that receive the list.
            snapshotSelection();
            if (range != null) {
              affectedRanges.add(range);
            }
            else if (ranges != null) {
              affectedRanges.add(ranges);
            }
            VirtualCell mergedCell = mergeCells(selectedRange);
            merged = true;
            if (collapseAfterMerge) {
              removeSpannedRowsAndColumns(mergedCell);
            }
            if (mergedCell != null && updateAttributes) {
              Node node = mergedCell.getCell();
              // Width styles are removed only when the merge spans more than one column, height
              // styles only when it spans more than one row.
              if (widthChanged) {
                clearWidthStyles(node);
              }
              if (heightChanged) {
                clearHeightStyles(node);
              }
            }
          }
        }
      }
    }
    finally {
      endOperation();
    }
  }

  private List collectCells() {
    ArrayList list = new ArrayList();
    if (range != null) {
      toolkit.collectTableCells(range, list);
    }
    else if (ranges != null) {
      toolkit.collectTableCells(ranges, list);
    }
    // validate table content: keep only cells of the first cell's table
    Node first = null;
    // After a removal, i is stepped back so the element shifted into slot i is checked too: for
    // cells of tables A, B, A, the B cell at index 1 is removed and the second A cell, now at
    // index 1, is tested next.
    for (int i = 0; i < list.size(); i++) {
      Node cell = (Node) list.get(i);
      if (first == null) {
        first = toolkit.getTableForCell(cell);
      }
      else {
        if (!first.equals(toolkit.getTableForCell(cell))) {
          list.remove(i);
          i--;
        }
      }
    }
    return list;
  }

  /**
   * Merges the (input) range. Any care for the validity of the input
   * (!!!must be a rectangular subset of cells) must be made beforehand.
   */
  private VirtualCell mergeCells(VirtualTable selectedTable) {
    VirtualCell[][] selGrid = selectedTable.getSelectionGrid();
    Node mergeMaster = selGrid[0][0].getCell();
    // With a row above the selection, grid rows 1 and 2 selected and each cell spanning one row,
    // the bottom edge is 2 + 1 = 3 and the row span is 3 - 1 = 2; the column span follows the same
    // way from the right edge.
    int rowSpan = selectedTable.getRowSpan();
    heightChanged = rowSpan > 1;
    int colSpan = selectedTable.getColumnSpan();
    widthChanged = colSpan > 1;
    toolkit.setRowSpan(mergeMaster, rowSpan);
    toolkit.setColumnSpan(mergeMaster, colSpan);
    ensureCellEditor();
    for (int row = 0; row < selGrid.length; row++) {
      for (int col = 0; col < selGrid[0].length; col++) {
        if (row == 0 && col == 0) {
          continue; // skip first cell since it's master and its content is obviously ok
        }
        Node cell = selGrid[row][col].getCell();
        // Grid positions covered by the master's own span hold the master and are skipped.
        if (cell != mergeMaster) {
          moveContent(cell, mergeMaster);
          // The cell is removed through its outermost wrapper, and the removal runs at once for
          // each cell.
          cellEditor.removeNode(findTopTableNode(cell));
          cellEditor.doEdit();
        }
      }
    }
    return selGrid[0][0];
  }

  /**
   * Reads back the spans just set on the master and trims each covered row, stopping if rows run
   * out, then each covered column; a fresh VirtualTable of the whole table is built for every trim
   * so each call sees the current DOM.
   */
  private void removeSpannedRowsAndColumns(VirtualCell mergeMaster) {
    Node row = mergeMaster.getRow(), cell = mergeMaster.getCell();
    int rowIndex = mergeMaster.getRowIndex();
    int spannedRows = toolkit.getRowSpanByAttr(mergeMaster.getCell());
    int colIndex = mergeMaster.getColumnIndex();
    int spannedCols = toolkit.getColumnSpanByAttr(mergeMaster.getCell());
    Node table = toolkit.getTableForCell(cell);
    for (int i = rowIndex; i < rowIndex + spannedRows && row != null; i++) {
      VirtualTable effectedRow = new VirtualTable(toolkit, table);
      toolkit.trimSpans(effectedRow, toolkit.getRowIndex(row), false);
      row = toolkit.getNextRow(row);
    }
    for (int i = colIndex; i < colIndex + spannedCols; i++) {
      VirtualTable effectedCol = new VirtualTable(toolkit, table);
      toolkit.trimSpans(effectedCol, i, true);
    }
  }

  private void moveContent(Node cell, Node master) {
    // copy content of cell to master content:
    if (cell.hasChildNodes()) {
      BlockRange firstBlock = toolkit.getFirstBlockOfCell(cell);
      if (firstBlock != null) {
        // skip cells without content to move
        if (firstBlock.isSingleNBSP2() || (keepContent && firstBlock.isEmptyBlock())) {
          return;
        }
        if (keepContent) {
          if (firstBlock.isElementBoundary()) {
            replaceFirstBlock(firstBlock);
          }
        }
        ensureBlockInsertOp();
        // The cell's content is extracted into a fragment, which is then inserted at the master's
        // boundary point.
        blockInsertOp.setRange(CaretRange.fromNode(cell));

        blockInsertOp.doEdit();

        ensureContentOp();

        contentOp.setPosition(BoundaryPoint.fromNode(master));

        contentOp.setTextNode(blockInsertOp.getFragment());
        contentOp.doEdit();
      }
    }
  }

  /**
   * Make the paragraph-style a simple p again after the content from this paragraph has been moved
   * into the merge-master's content, but only if merges should keep the content.
   */
  private void replaceFirstBlock(BlockRange block) {
    ensureParagraphOp();
    paragraphOp.setBlock(block);
    paragraphOp.setFormat(getBlockToolkit3().getDefaultParagraphFormat());
    paragraphOp.doEdit();
  }

  private void clearWidthStyles(Node node) {
    DomUtil.removeAttribute(node, "width", true);
    DomUtil.removeStyleProperty(node, "width");
    DomUtil.removeStyleProperty(node, "min-width");
    DomUtil.removeStyleProperty(node, "max-width");
  }

  private void clearHeightStyles(Node node) {
    DomUtil.removeAttribute(node, "height", true);
    DomUtil.removeStyleProperty(node, "height");
    DomUtil.removeStyleProperty(node, "min-height");
    DomUtil.removeStyleProperty(node, "max-height");
  }

  // walks up from the given node as long as the node is a wrapper
  private Node findTopTableNode(Node from) {
    Node n = from;
    // Returns the first ancestor that is not a wrapper, or the node itself when it is not a
    // wrapper.
    while (DomUtil.isWrapperNode(n)) {
      n = n.getParentNode();
    }
    return n;
  }

  @Override
  protected CaretEditObserver createCaretLink() {
    return new CaretSelectionOperation();
  }

  private void beginOperation() {
    merged = false;
  }

  /**
   * Clears only per-run state; merged and the helper operations survive, so isMerged can be read
   * after doEdit returns.
   */
  private void endOperation() {
    editKit = null;
    toolkit = null;
    widthChanged = heightChanged = false;
    if (affectedRanges != null) {
      affectedRanges.clear();
    }
  }

  private void snapshotSelection() {
    if (affectedRanges == null) {
      affectedRanges = new ArrayList();
    }
    List items = readItems();
    if (items != null) {
      affectedRanges.add(items);
    }
  }

  private void ensureCellEditor() {
    if (cellEditor == null) {
      cellEditor = new ContentOperation(editKit);
      cellEditor.updateItems(affectedRanges);
      cellEditor.setSilent(true);
    }
  }

  private void ensureContentOp() {
    if (contentOp == null) {
      contentOp = new NodeInsertion(editKit);
      contentOp.updateItems(affectedRanges);
      contentOp.setSilent(true);
    }
  }

  private void ensureParagraphOp() {
    if (paragraphOp == null) {
      paragraphOp = new BlockFormatAction(editKit);
      paragraphOp.updateItems(affectedRanges);
      paragraphOp.setSilent(true);
    }
  }

  private void ensureBlockInsertOp() {
    if (blockInsertOp == null) {
      blockInsertOp = new RangeExtraction(editKit);
      blockInsertOp.updateItems(affectedRanges);
      blockInsertOp.setOffset(1);
      blockInsertOp.setSilent(true);
    }
  }
}
