/*
 * Merges a rectangular block of table cells into its top-left cell. performEditOperation collects
 * the cells under the given range or ranges, keeps only those of one table, and builds a
 * TableMatrix from them; only a valid matrix of two or more cells is merged. The top-left cell
 * takes the row and column span of the block, and every other cell gives its content to it and is
 * removed. Spans in the covered rows and columns can then be reduced and size settings cleared.
 * Content moves and deletions run through lazily created sub-operations that share one boundary
 * container list, and per-run state is dropped in a finally block.
 */
package com.dallator.edf.tables;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockFormatting;
import com.dallator.edf.caret.CaretContextInfo;
import com.dallator.edf.caret.CaretUpdate;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.NodeInsertion;
import com.dallator.edf.dom.RangeExtraction;
import com.dallator.edf.editop.EditOperation;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.DOMToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class TableCellMerge extends EditOperation {

  private Range blockRange;

  private Range[] blockRanges;

  private boolean wrapAnonymousFirstBlock;

  /**
   * When true, spans in the merged rows and columns are reduced after the merge; on by default.
   */
  private boolean minimizeSpan = true;

  /**
   * When true, width or height settings are cleared from the merged cell for each direction it now
   * spans.
   */
  private boolean adjustDimensions = true;

  /**
   * Read by isMergePerformed; it stays set after a run because releaseState leaves it alone.
   */
  private boolean mergePerformed;

  private XMLEditorKit activeKit;

  private TableToolkit tableTools;

  /**
   * Per-run list holding the inherited boundary container list, then the range or range array. The
   * same list object is handed to every sub-operation, so it is cleared rather than replaced
   * between runs.
   */
  private ArrayList boundaryContainers;

  /**
   * Set in mergeCells when the block covers more than one column; reset in releaseState.
   */
  private boolean spansColumns;

  private boolean spansRows;

  private ChildDeletion childDeletion;

  private NodeInsertion nodeInsertion;

  private BlockFormatting blockFormatting;

  private RangeExtraction rangeExtraction;

  public TableCellMerge() {
    this(null);
  }

  public TableCellMerge(XMLEditorKit editorKit) {
    super(editorKit, "Table Cell Merge");
  }

  /**
   * The two setBlocks variants exclude each other: setting one clears the other.
   */
  public void setBlocks(Range range) {
    blockRange = range;
    blockRanges = null;
  }

  public void setBlocks(Range[] ranges) {
    blockRanges = ranges;
    blockRange = null;
  }

  public void setWrapAnonymousFirstBlockEnabled(boolean enabled) {
    wrapAnonymousFirstBlock = enabled;
  }

  public void setMinimizeSpanEnabled(boolean enabled) {
    minimizeSpan = enabled;
  }

  public void setAdjustDimensions(boolean adjustDimensions) {
    this.adjustDimensions = adjustDimensions;
  }

  /**
   * Sub-operations are created once and reused, so a new kit must be pushed to each one already
   * made.
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    super.setEditorKit(editorKit);
    if (childDeletion != null)
      childDeletion.setEditorKit(editorKit);
    if (nodeInsertion != null)
      nodeInsertion.setEditorKit(editorKit);
    if (blockFormatting != null)
      blockFormatting.setEditorKit(editorKit);
    if (rangeExtraction != null)
      rangeExtraction.setEditorKit(editorKit);
  }

  public boolean isMergePerformed() {
    return mergePerformed;
  }

  public void performEditOperation() {
    resetMerge();
    try {
      activeKit = getEditorKit();
      tableTools = getTableToolkit();
      // Nothing happens when the toolkit has no span attribute names or no range was given; a
      // single collected cell is not merged either.
      if (tableTools.hasSpanAttributeNames() && (blockRange != null || blockRanges != null)) {
        List list = collectCells();
        if (list != null && list.size() > 1) {
          TableMatrix matrix = new TableMatrix(tableTools, list);
          if (matrix.isValid()) {
            // The boundary containers must be in place before mergeCells, since the ensure methods
            // hand this list to each sub-operation they create.
            addBoundaryContainers();
            if (blockRange != null)
              boundaryContainers.add(blockRange);
            else if (blockRanges != null)
              boundaryContainers.add(blockRanges);
            Cell cell = mergeCells(matrix);
            // Set before span reduction, so a merge counts as done once the cells are joined.
            mergePerformed = true;
            if (minimizeSpan)
              adjustSpannedCells(cell);
            if (cell != null && adjustDimensions) {
              Node cellNode = cell.getCellNode();
              if (spansColumns)
                clearWidth(cellNode);
              if (spansRows)
                clearHeight(cellNode);
            }
          }
        }
      }
    }
    finally {
      releaseState();
    }
  }

  /**
   * Gathers the cells under the range or ranges and keeps only those in the first cell's table.
   * For example, cells A and B in table T plus C in table U give [A, B]; C is removed and the
   * index stepped back so that no entry is skipped.
   */
  private List collectCells() {
    ArrayList list = new ArrayList();
    if (blockRange != null)
      tableTools.collectTableCells(blockRange, list);
    else if (blockRanges != null)
      tableTools.collectTableCells(blockRanges, list);
    Node table = null;
    for (int i = 0; i < list.size(); i++) {
      Node cell = (Node) list.get(i);
      if (table == null)
        table = tableTools.getTableForCell(cell);
      else if (!table.equals(tableTools.getTableForCell(cell))) {
        list.remove(i);
        i--;
      }
    }
    return list;
  }

  /**
   * Sets the top-left cell's spans to the subgrid size; a 2 by 3 subgrid gives rowspan 2 and
   * colspan 3. It then moves content from each other entry and deletes it. Entries whose node is
   * the top-left node itself, as when that cell already covered several slots, are skipped.
   */
  private Cell mergeCells(TableMatrix matrix) {
    Cell[][] cellArray = matrix.getSubgrid();
    Node spanningCell = cellArray[0][0].getCellNode();
    int rowCount = matrix.getRowCount();
    int columnCount = matrix.getColumnCount();
    spansRows = rowCount > 1;
    spansColumns = columnCount > 1;
    tableTools.setRowSpan(spanningCell, rowCount);
    tableTools.setColumnSpan(spanningCell, columnCount);
    ensureChildDeletion();
    for (int i = 0; i < cellArray.length; i++) {
      for (int j = 0; j < cellArray[0].length; j++) {
        if (i != 0 || j != 0) {
          Node cell = cellArray[i][j].getCellNode();
          if (cell != spanningCell) {
            moveCellContent(cell, spanningCell);
            // Deleting the highest only-child ancestor removes a row left with no cells instead of
            // leaving it empty.
            childDeletion.setNode(findRemovableAncestor(cell));
            childDeletion.performEditOperation();
          }
        }
      }
    }
    return cellArray[0][0];
  }

  /**
   * Reduces spans row by row over the merged rows, then column by column over the merged columns.
   * The matrix is rebuilt before each call because every reduction can change the table. Spans are
   * re-read from the attributes, and each row's index is looked up from its node on every pass.
   */
  private void adjustSpannedCells(Cell topLeftCell) {
    Node row = topLeftCell.getRow();
    Node cell = topLeftCell.getCellNode();
    int rowIndex = topLeftCell.getRowIndex();
    int rowSpan = tableTools.getRowSpanByAttr(topLeftCell.getCellNode());
    int colIndex = topLeftCell.getColIndex();
    int colSpan = tableTools.getColumnSpanByAttr(topLeftCell.getCellNode());
    TableMatrix matrix;
    Node tableNode = tableTools.getTableForCell(cell);
    for (int i = rowIndex; i < rowIndex + rowSpan && row != null; row = tableTools.getNextRow(row), i++) {
      matrix = new TableMatrix(tableTools, tableNode);
      tableTools.reduceSpans(matrix, tableTools.rowIndexOf(row), false);
    }
    for (int i = colIndex; i < colIndex + colSpan; i++) {
      matrix = new TableMatrix(tableTools, tableNode);
      tableTools.reduceSpans(matrix, i, true);
    }
  }

  /**
   * Moves all content of the source cell to the end of the target. The choice rests on the first
   * block only. Nothing moves when the cell has no children, has no first block, or has a
   * space-only one. When wrapping is on, nothing moves if that block is empty either. An anonymous
   * first block is given the default paragraph format before the move.
   */
  private void moveCellContent(Node sourceCell, Node targetCell) {
    if (sourceCell.hasChildNodes()) {
      Block block = tableTools.getFirstBlockOfCell(sourceCell);
      if (block != null && !block.isSpaceOnly() && (!wrapAnonymousFirstBlock || wrapAnonymousFirstBlock && !block.isEmpty())) {
        if (wrapAnonymousFirstBlock && block.isAnonymous())
          formatFirstBlock(block);
        ensureRangeExtraction();
        rangeExtraction.setRange(BoundaryContainer.fromNodeContents(sourceCell));
        rangeExtraction.performEditOperation();
        ensureNodeInsertion();
        nodeInsertion.setPosition(BoundaryPoint.createLast(targetCell));
        nodeInsertion.setNode(rangeExtraction.getExtraction());
        nodeInsertion.performEditOperation();
      }
    }
  }

  private void formatFirstBlock(Block block) {
    ensureBlockFormatting();
    blockFormatting.setBlock(block);
    blockFormatting.setFormat(getBlockToolkit().getDefaultParagraphFormat());
    blockFormatting.performEditOperation();
  }

  private void clearWidth(Node cell) {
    DOMToolkit.removeAttribute(cell, "width", true);
    DOMToolkit.removeCSSInlineProperty(cell, "width");
    DOMToolkit.removeCSSInlineProperty(cell, "min-width");
    DOMToolkit.removeCSSInlineProperty(cell, "max-width");
  }

  private void clearHeight(Node cell) {
    DOMToolkit.removeAttribute(cell, "height", true);
    DOMToolkit.removeCSSInlineProperty(cell, "height");
    DOMToolkit.removeCSSInlineProperty(cell, "min-height");
    DOMToolkit.removeCSSInlineProperty(cell, "max-height");
  }

  /**
   * Climbs while the node is its parent's only child. For a cell alone in its row the row is
   * returned, and if that row is alone too, its parent.
   */
  private Node findRemovableAncestor(Node node) {
    while (DOMToolkit.isOnlyChild(node))
      node = node.getParentNode();
    return node;
  }

  protected CaretUpdate createDefaultCaretUpdate() {
    return new CaretContextInfo();
  }

  private void resetMerge() {
    mergePerformed = false;
  }

  /**
   * Runs in a finally block, so the kit and toolkit references and the span flags are dropped even
   * when a step throws.
   */
  private void releaseState() {
    activeKit = null;
    tableTools = null;
    spansColumns = false;
    spansRows = false;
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
  private void ensureChildDeletion() {
    if (childDeletion == null) {
      childDeletion = new ChildDeletion(activeKit);
      childDeletion.setBoundaryContainerList(boundaryContainers);
      childDeletion.setIgnoreReadOnly(true);
    }
  }

  /**
   * Same lazy set-up as the deletion: one shared instance bound to the boundary container list.
   */
  private void ensureNodeInsertion() {
    if (nodeInsertion == null) {
      nodeInsertion = new NodeInsertion(activeKit);
      nodeInsertion.setBoundaryContainerList(boundaryContainers);
      nodeInsertion.setIgnoreReadOnly(true);
    }
  }

  private void ensureBlockFormatting() {
    if (blockFormatting == null) {
      blockFormatting = new BlockFormatting(activeKit);
      blockFormatting.setBoundaryContainerList(boundaryContainers);
      blockFormatting.setIgnoreReadOnly(true);
    }
  }

  /**
   * Same lazy set-up, with collapse transfer mode 1 set once at creation.
   */
  private void ensureRangeExtraction() {
    if (rangeExtraction == null) {
      rangeExtraction = new RangeExtraction(activeKit);
      rangeExtraction.setBoundaryContainerList(boundaryContainers);
      rangeExtraction.setCollapseTransfer(1);
      rangeExtraction.setIgnoreReadOnly(true);
    }
  }

}
