/*
 * Inserts a node at a position by routing it through one of three delegate operations that are
 * created lazily. doEdit clears the stored result, then asks the table toolkit for a cell at the
 * position. Outside a cell the node goes through the block inserter. Inside a cell,
 * insertIntoTable picks the block, row or content inserter from what the node contains. Each
 * delegate receives the position, the node, this operation's items and silent flag, then runs its
 * own doEdit, and its block range becomes the result that computeBlockRange hands out.
 */
package com.dallator.edf.tables;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.editop.PositionedEditOperation;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;

/**
 * Inserts table content at a position, either as a whole block, as rows or as table content,
 * depending on the position and on what the inserted content contains.
 */
public class TableMixedInsertion extends PositionedEditOperation {

  private final static short STATE_0 = 0;
  private final static short STATE_1 = 1;
  private final static short STATE_2 = 2;
  private final static short STATE_3 = 3;
  private final static short STATE_4 = 4;
  private final static short STATE_5 = 5;

  /**
   * Block range of the delegate that ran last; it is reset to null at the start of each doEdit, so
   * it stays null when nothing was inserted.
   */
  private CaretRange resultRange;
  /**
   * Delegates are created on first use with the current editor kit and reused by later edits.
   */
  private TableRowInsertion tableContentInserter;
  private BlockInsertion blockInserter;
  private TableRowInserter rowInserter;

  public TableMixedInsertion() {
    this(null);
  }

  public TableMixedInsertion(XMLEditorKit editKit) {
    super(editKit, "Table Mixed Elements Insertion");
  }

  @Override
  public void setEditorKit(XMLEditorKit editKit) {
    // Delegates already created get the new kit here; ones created later take it from
    // getEditorKit.
    super.setEditorKit(editKit);
    if (tableContentInserter != null) {
      tableContentInserter.setEditorKit(editKit);
    }
    if (blockInserter != null) {
      blockInserter.setEditorKit(editKit);
    }
    if (rowInserter != null) {
      rowInserter.setEditorKit(editKit);
    }
  }

  /**
   * Overrides the default <code>computeBlockRange()</code> method
   * in order to return the according range from the internal operators.
   *
   * @return a block range
   */
  @Override
  public CaretRange computeBlockRange() {
    // Hands out a clone so callers cannot alter the stored range.
    return resultRange != null ? (CaretRange) resultRange.cloneRange() : null;
  }

  @Override
  public void doEdit() {
    beginInsertion();
    try {
      Node textNode = getTextNode();
      BoundaryPoint pos = getPositionValue();
      // With no node or no position nothing is inserted and the result stays null.
      if (textNode != null && pos != null) {
        Node cellNode = getTableToolkit3().getCell(pos, 1);
        if (cellNode != null) {
          insertIntoTable(pos, cellNode, textNode);
        } else {
          insertTableBlock(pos, textNode);
        }
      }
    } finally {
      endInsertion();
    }
  }

  private void insertIntoTable(BoundaryPoint pos, Node cellNode, Node textNode) {
    // A node that is itself a table element goes in as a whole block even when the position is
    // inside a cell.
    if (DomUtil.isNamed(textNode, getEditorKit().getTableConfig().getTableElementName(), true)) {
       insertTableBlock(pos, textNode);
    } else {
      TableToolkit toolkit = getTableToolkit3();
      boolean captionElementsPresent = false;
      boolean firstRowPresent = false;
      boolean columnSpansPresent = false;
      boolean rowSpansPresent = false;
      boolean cellSpansPresent = false;
      // check what the inserted content contains
      if (toolkit.containsTableCaptions(textNode)) {
        captionElementsPresent = true;
      }
      if (toolkit.containsTableRows(textNode)) {
        firstRowPresent = true;
      }
      boolean spansPresent = cellSpansPresent || rowSpansPresent || columnSpansPresent;
      // Content with captions becomes a block if it also holds rows, and otherwise goes to the row
      // inserter; content without captions goes to the content inserter.
      if (captionElementsPresent) {
         if (firstRowPresent || spansPresent) {
           insertTableBlock(pos, textNode);
         } else {
           insertRows(pos, textNode);
         }
      } else {
        insertContent(pos, textNode);
      }
    }
  }

  private void insertTableBlock(BoundaryPoint pos, Node table) {
    // The block inserter gets a container from the block range with the table as its first child,
    // rather than the bare table.
    Node blockContainer = getBlockRange().createContainer(table);
    DomUtil.insertChild(blockContainer, 0, table);
    ensureBlockInserter();
    blockInserter.updateItems(readItems());
    blockInserter.setSilent(isSilent());
    blockInserter.setTextNode(blockContainer);
    blockInserter.setPosition(pos);
    blockInserter.doEdit();
    resultRange = blockInserter.computeBlockRange();
  }

  private void insertRows(BoundaryPoint pos, Node rowContent) {
    ensureRowInserter();
    rowInserter.setPosition(pos);
    rowInserter.setTextNode(rowContent);
    // Only the row inserter is given the insert mode.
    rowInserter.setInsertMode(getInsertMode());
    rowInserter.updateItems(readItems());
    rowInserter.setSilent(isSilent());
    rowInserter.doEdit();
    resultRange = rowInserter.computeBlockRange();
  }

  private void insertContent(BoundaryPoint pos, Node blockContent) {
    ensureContentInserter();
    tableContentInserter.setTextNode(blockContent);
    tableContentInserter.setPosition(pos);
    tableContentInserter.updateItems(readItems());
    tableContentInserter.setSilent(isSilent());
    tableContentInserter.doEdit();
    resultRange = tableContentInserter.computeBlockRange();
  }

  private void insertCaptions(BoundaryPoint pos, Node captions) {
  }

  private void insertBeforeContent(BoundaryPoint pos, Node text) {
  }

  private void insertAfterContent(BoundaryPoint pos, Node text) {
  }

  private final void beginInsertion() {
    resultRange = null;
  }

  private final void endInsertion() {
  }

  private final void ensureContentInserter() {
    if (tableContentInserter == null) {
      tableContentInserter = new TableRowInsertion(getEditorKit());
    }
  }

  private final void ensureBlockInserter() {
    if (blockInserter == null) {
      blockInserter = new BlockInsertion(getEditorKit());
    }
  }

  private final void ensureRowInserter() {
    if (rowInserter == null) {
      rowInserter = new TableRowInserter(getEditorKit());
    }
  }

}
