package com.dallator.edf.editop;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.changes.ChangeInsertion;
import com.dallator.edf.changes.ChangeOptions;
import com.dallator.edf.comments.CommentUidAssigner;
import com.dallator.edf.inline.InlineInsertion;
import com.dallator.edf.lists.ListInsertion;
import com.dallator.edf.lists.ListItemInsertion;
import com.dallator.edf.tables.TableCellInsertion;
import com.dallator.edf.tables.TableMixedInsertion;
import com.dallator.edf.tables.TableRowInserter;
import com.dallator.edf.tables.TableRowInsertion;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * EditOperation to insert various types of content to a given position in a
 * document, choosing the insertion depending on the kind of the content.
 * <p>
 * Parameters of this operation include the content (wrapped in a Node), the
 * <code>Caret</code> or <code>BoundaryPoint</code> to locate the position
 * to insert the content to, and modes that control the interpretation of the
 * inserted content (i.e. how inline content, tables and comments are
 * inserted).
 */
public class InsertionOperation2 extends NodeInsertionBase
{
  /** Inline content is never wrapped in a default paragraph. */
  public static final int MODE_NONE = 0;
  /** Inline content is wrapped in a default paragraph depending on the target block. */
  public static final int MODE_FIRST = 1;
  /** Inline content is always wrapped in a default paragraph. */
  public static final int MODE_SECOND = 2;
  /**
   * Shares the value 2 with MODE_SECOND, so shouldWrapInBlock treats it as always wrapping.
   */
  public static final int MODE_THIRD = 2;

  public static final int CELL_NONE = 0;
  /** Table rows and cells are inserted as cells. */
  public static final int CELL_FIRST = 1;
  /** Table rows are inserted as rows, cells as cells. */
  public static final int CELL_SECOND = 2;
  /**
   * Modes above CELL_SECOND fall through both cell switches in insertAtPoint, so row and cell
   * content is not inserted at a position.
   */
  public static final int CELL_THIRD = 3;
  public static final int CELL_FOURTH = 4;
  public static final int CELL_FIFTH = 5;

  /** Default comment mode. */
  public static final int COMMENT_KEEP = 2;

  private int                           blockMode       = MODE_NONE;
  private boolean                       preserveContent;
  private int                           cellMode        = CELL_SECOND;
  private int                           commentMode     = COMMENT_KEEP;
  /**
   * Result ranges of the last insertion; reset at the start of each doEdit and left null when
   * nothing was inserted.
   */
  private CaretRange startRange, endRange;
  private XMLEditorKit          activeKit;
  /**
   * One list shared by every helper operation; prepareOpArgs clears and refills it in place, so
   * helpers see the current items without being reconfigured.
   */
  private ArrayList                     opArgs;
  private InlineInsertion     inlineOp;
  private BlockInsertion       blockOp;
  private ListInsertion       listOp;
  private ListItemInsertion    listItemOp;
  private TableCellInsertion  tableCellOp;
  private TableRowInsertion   tableOp;
  private TableRowInserter  tableRowOp;
  private TableMixedInsertion  tableRowsOp;
  private ReplacementEditOp      contentOp;
  private ChangeInsertion   changeOp;

  /**
   * Creates an InsertionOperation with unassigned source.
   */
  public InsertionOperation2()
  {
    this(null);
  }

  /**
   * Creates an InsertionOperation attached to the given source.
   * 
   * @param source
   *          Source for new instance.
   */
  public InsertionOperation2(XMLEditorKit source)
  {
    super(source, "Insertion");
  }

  /**
   * Defines how inline content is inserted:
   * <ul>
   * <li><code>MODE_NONE</code>: the content is inserted as it is.</li>
   * <li><code>MODE_FIRST</code>: the content is wrapped in a default
   * paragraph if the target block asks for it.</li>
   * <li><code>MODE_SECOND</code>: the content is always wrapped in a default
   * paragraph.</li>
   * </ul>
   * 
   * @param blockMode
   *          Mode index to apply.
   */
  public void setBlockMode(int blockMode)
  {
    this.blockMode = blockMode;
  }

  /**
   * Returns the mode that is used for inserting inline content.
   * 
   * @return Mode the operation will apply.
   */
  public int getBlockMode()
  {
    return blockMode;
  }

  /**
   * Switches on or off content preservation, which is passed on to the inline
   * and the selection replacing insertions.
   * 
   * @param preserve
   *          Will preserve content if <code>true</code>.
   */
  public void setPreserveContent(boolean preserve)
  {
    preserveContent = preserve;
  }

  /**
   * Tests if the operation is set to preserve content.
   * 
   * @return <code>true</code> if content gets preserved, <code>false</code>
   *             otherwise.
   */
  public boolean isPreserveContent()
  {
    return preserveContent;
  }

  /**
   * Sets the behavior of the operation when inserting table rows or cells:
   * <ul>
   * <li><code>CELL_FIRST</code> rows and cells get inserted as cells;
   * <li><code>CELL_SECOND</code> rows get inserted as rows, cells as cells;
   * <li>with any other mode rows and cells are not inserted at a position.
   * </ul>
   * 
   * @param cellMode
   *          Mode index to apply.
   */
  public void setCellMode(int cellMode)
  {
    this.cellMode = cellMode;
  }

  /**
   * Returns the active mode value for handling table structure insertions.
   * 
   * @see #setCellMode(int)
   * 
   * @return Mode the insertion operation will apply for table related content.
   */
  public int getCellMode()
  {
    return cellMode;
  }

  /**
   * Sets the mode for comments in the inserted content. Modes other than 0 and
   * 1 let the content's spans and comment ids be processed before insertion
   * at a position.
   * 
   * @param cMode
   *          Comment mode.
   */
  public void setCommentMode(int cMode)
  {
    commentMode = cMode;
  }

  /**
   * Returns the mode currently used for comments in inserted content.
   * 
   * @return Comment mode used with this operation.
   */
  public int getCommentMode()
  {
    return commentMode;
  }

  /**
   * Changes the associated Editor Kit, affecting other operations it relies
   * on.
   * 
   * @param editorKit
   *          Editor Kit to associate with this instance.
   */
  @Override
  public void setEditorKit(XMLEditorKit editorKit)
  {
    // Helpers keep the kit they were created with, so each one is moved to the new kit here.
    super.setEditorKit(editorKit);
    if (inlineOp != null)
      inlineOp.setEditorKit(editorKit);
    if (blockOp != null)
      blockOp.setEditorKit(editorKit);
    if (listOp != null)
      listOp.setEditorKit(editorKit);
    if (listItemOp != null)
      listItemOp.setEditorKit(editorKit);
    if (tableCellOp != null)
      tableCellOp.setEditorKit(editorKit);
    if (tableOp != null)
      tableOp.setEditorKit(editorKit);
    if (tableRowOp != null)
      tableRowOp.setEditorKit(editorKit);
    if (tableRowsOp != null)
      tableRowsOp.setEditorKit(editorKit);
    if (contentOp != null)
      contentOp.setEditorKit(editorKit);
    if (changeOp != null)
      changeOp.setEditorKit(editorKit);
  }

// ---------------------------------------------------- selection ---

  /**
   * Returns a copy of the start range resulting from the last insertion.
   * 
   * @return Copy of the start range, or <code>null</code> if there is none.
   */
  @Override
  public CaretRange computeBlockRange()
  {
    if (startRange != null)
      return (CaretRange) startRange.cloneRange();
    else
      return null;
  }

  /**
   * Returns a copy of the end range resulting from the last insertion.
   * 
   * @return Copy of the end range, or <code>null</code> if there is none.
   */
  @Override
  public CaretRange getBlockRangeOrDefault()
  {
    if (endRange != null)
      return (CaretRange) endRange.cloneRange();
    else
      return null;
  }

// ---------------------------------------------------- editing ---

  /**
   * Inserts the content Node at the given position, or else replaces the
   * caret's selection ranges, or else inserts at the caret's dot.
   */
  @Override
  public void doEdit()
  {
    resetRange();
    try {
      activeKit = getEditorKit();
      Node content = getTextNode();
      if (content != null) {
        BoundaryPoint position = getPositionValue();
        if (position != null) {
          insertAtPoint(position, content);
        }
        else {
          Caret insertion = getCaret();
          if (insertion != null) {
            // A selection takes precedence over the dot; its ranges are replaced by the content as
            // a whole instead of being classified.
            CaretRange[] selection = selectionRanges(insertion);
            if (selection != null) {
              prepareOpArgs();
              ensureContentOp();
              contentOp.setReplacementNode(content);
              contentOp.setRanges(selection);
              contentOp.setPreserveContent(preserveContent);
              contentOp.setCellMode(cellMode);
              contentOp.setCommentMode(commentMode);
              contentOp.setRecorder(getRecorder());
              contentOp.setSilent(isSilent());
              contentOp.doEdit();
              startRange = contentOp.getStartRange();
              endRange = contentOp.getEndRange();
            }
            else if (insertion.hasDot()) {
              BoundaryPoint pos = insertion.getDot();
              if (pos != null)
                insertAtPoint(pos, content);
            }
          }
        }
      }
    }
    finally {
      releaseKit();
    }
  }

  private void insertAtPoint(BoundaryPoint position, Node content)
  {
    BoundaryPoint fixed = normalizePoint(position);
    if (fixed != null) {
      // Modes 0 and 1 leave the content untouched; any other mode rewrites its spans and comment
      // ids before insertion.
      if (commentMode != 1
          && commentMode != 0) {
        CellSpanOperation cspanop = new CellSpanOperation(
          activeKit,
          content,
          commentMode);
        cspanop.apply();
        CommentUidAssigner cid = new CommentUidAssigner(
          activeKit,
          content,
          commentMode);
        cid.assign();
      }
      // dispatch on the kind of content
      switch (new BlockKindClassifier(activeKit).classify(content)) {
        case 2 :
          insertInline(fixed, content);
          break;
        case 4 :
          insertBlock(fixed, content);
          break;
        case 7 :
          insertList(fixed, content);
          break;
        case 8 :
          insertListItem(fixed, content);
          break;
        case 10 :
          switch (cellMode) {
            case CELL_FIRST :
              insertTableCell(fixed, content);
              break;
            case CELL_SECOND :
              insertTableRow(fixed, content);
              break;
          }
          break;
        case 11 :
          switch (cellMode) {
            case CELL_FIRST :
              insertTableCell(fixed, content);
              break;
            case CELL_SECOND :
              // With CELL_SECOND, cell content is still inserted as cells; only row content
              // changes behavior between the two modes.
              insertTableCell(fixed, content);
              break;
          }
          break;
        case 12 :
          // A table holding rows goes through the mixed insertion; otherwise the whole table is
          // inserted. Unlike the other kinds, a caption at the position does not stop it.
          if (getTableToolkit().containsTableRows(content))
            insertTableRows(fixed, content);
          else
            insertTable(fixed, content);
          break;
        case 13 :
          insertTableRows(fixed, content);
          break;
      }
    }
  }

  /**
   * Moves the position passed in into the bounds of the document root.
   * 
   * @param position
   *          Position to check.
   * @return The corrected position, or <code>null</code> if it is not usable
   *             or there is no document root.
   */
  private BoundaryPoint normalizePoint(BoundaryPoint position)
  {
    if (position != null) {
      if (position.isPositioned()) {
        Node root = activeKit.getDocumentRoot();
        if (root != null) {
          // Points before the root start are moved to offset 0 of the root and points after its
          // end to its maximal offset, so helpers never get a position outside the root.
          if (BoundaryPoint.compare(
            position.getNode(),
            position.getOffset(),
            root,
            0) < 0) {
            position.moveTo(root, 0);
          }
          else {
            int end = BoundaryPoint.getMaxOffset(root);
            if (BoundaryPoint.compare(root, end, position.getNode(), position.getOffset()) < 0) {
              position.moveTo(root, end);
            }
          }
          return position;
        }
      }
    }

    // Unpositioned points and documents without a root give null, and insertAtPoint then does
    // nothing.
    return null;
  }

  private void insertInline(BoundaryPoint position, Node content)
  {
    BlockRange targetBlock = activeKit.getBlockToolkit().determineBlock(
      position);
    if (shouldWrapInBlock(targetBlock)) {
      Node blockContent = activeKit.createDefaultParagraph(null);
      if (blockContent != null) {
        // The inline content becomes the paragraph's child and is inserted through the block path;
        // if no default paragraph can be created nothing is inserted.
        blockContent.appendChild(content);
        insertBlock(position, blockContent);
      }
    }
    else {
      prepareOpArgs();
      // Checked before the edit because the insertion can change what lies at the position.
      boolean hasComment = getCommentToolkit().getCommentBodyAt(position) != null;
      ensureInlineOp();
      inlineOp.setBlock(targetBlock);
      inlineOp.setPositionValue(position);
      inlineOp.setTextNode(content);
      inlineOp.setSelectionList(getSelectionList());
      inlineOp.setInsertionItems(getInsertionItems());
      inlineOp.setPreserveContent(preserveContent);
      inlineOp.setSilent(isSilent());
      inlineOp.setRecorder(getRecorder());
      inlineOp.doEdit();
      startRange = inlineOp.computeBlockRange();
      endRange = inlineOp.getBlockRangeOrDefault();
      if (startRange != null && endRange != null) {
        recordResults(position, hasComment);
      }
    }
  }

  private boolean shouldWrapInBlock(BlockRange targetBlock)
  {
    switch (blockMode) {
      case MODE_FIRST :
        // Wraps only when the target block is implicit; a missing block never triggers wrapping.
        return targetBlock != null && targetBlock.isImplicit();
      case MODE_SECOND :
        return true;
    }

    return false;
  }

  private void insertBlock(BoundaryPoint position, Node content)
  {
    // Positions inside a table caption are skipped for block, list and table-part content.
    if (!hasCaption(position)) {
      prepareOpArgs();
      boolean hasComment = getCommentToolkit().getCommentBodyAt(position) != null;
      ensureBlockOp();
      blockOp.setPositionValue(position);
      blockOp.setTextNode(content);
      blockOp.setInsertionItems(getInsertionItems());
      blockOp.setInsertionRecorder(getInsertionRecorder());
      blockOp.setSelectionList(getSelectionList());
      blockOp.setSilent(isSilent());
      blockOp.doEdit();
      startRange = blockOp.computeBlockRange();
      endRange = blockOp.getBlockRangeOrDefault();
      if (startRange != null && endRange != null) {
        recordResults(position, hasComment);
      }
    }
  }

  private void insertList(BoundaryPoint position, Node content)
  {
    if (!hasCaption(position)) {
      prepareOpArgs();
      boolean hasComment = getCommentToolkit().getCommentBodyAt(position) != null;
      ensureListOp();
      listOp.setPositionValue(position);
      listOp.setTextNode(content);
      listOp.setSelectionRanges(getSelectionRanges());
      listOp.setInsertionItems(getInsertionItems());
      listOp.setInsertionRecorder(getInsertionRecorder());
      listOp.setSilent(isSilent());
      listOp.doEdit();
      startRange = listOp.computeBlockRange();
      endRange = listOp.getBlockRangeOrDefault();
      if (startRange != null && endRange != null) {
        recordResults(position, hasComment);
      }
    }
  }

  private void insertListItem(BoundaryPoint position, Node content)
  {
    if (!hasCaption(position)) {
      prepareOpArgs();
      boolean hasComment = getCommentToolkit().getCommentBodyAt(position) != null;
      ensureListItemOp();
      listItemOp.setPositionValue(position);
      listItemOp.setTextNode(content);
      listItemOp.setSelectionRanges(getSelectionRanges());
      listItemOp.setInsertionItems(getInsertionItems());
      listItemOp.setInsertionRecorder(getInsertionRecorder());
      listItemOp.setSilent(isSilent());
      listItemOp.doEdit();
      startRange = listItemOp.computeBlockRange();
      endRange = listItemOp.getBlockRangeOrDefault();
      if (startRange != null && endRange != null) {
        recordResults(position, hasComment);
      }
    }
  }

  private void insertTableRows(BoundaryPoint position, Node content)
  {
    if (!hasCaption(position)) {
      prepareOpArgs();
      ensureTableRowsOp();
      tableRowsOp.setPositionValue(position);
      tableRowsOp.setTextNode(content);
      tableRowsOp.setSelectionRanges(getSelectionRanges());
      tableRowsOp.setInsertionItems(getInsertionItems());
      tableRowsOp.setInsertionRecorder(getInsertionRecorder());
      tableRowsOp.setSilent(isSilent());
      tableRowsOp.doEdit();
      // Row and cell insertions set the result ranges but record no change entry.
      startRange = tableRowsOp.computeBlockRange();
      endRange = tableRowsOp.getBlockRangeOrDefault();
    }
  }

  private void insertTable(BoundaryPoint position, Node content)
  {
    prepareOpArgs();
    boolean hasComment = getCommentToolkit().getCommentBodyAt(position) != null;
    ensureTableRowOp();
    tableRowOp.setPositionValue(position);
    tableRowOp.setTextNode(content);
    tableRowOp.setSelectionRanges(getSelectionRanges());
    tableRowOp.setInsertionItems(getInsertionItems());
    tableRowOp.setInsertionRecorder(getInsertionRecorder());
    tableRowOp.setSilent(isSilent());
    tableRowOp.doEdit();
    startRange = tableRowOp.computeBlockRange();
    endRange = tableRowOp.getBlockRangeOrDefault();
    if (startRange != null && endRange != null) {
      recordResults(position, hasComment);
    }
  }

  private void insertTableRow(BoundaryPoint position, Node content)
  {
    if (!hasCaption(position)) {
      prepareOpArgs();
      ensureTableOp();
      tableOp.setPositionValue(position);
      tableOp.setTextNode(content);
      tableOp.setSelectionRanges(getSelectionRanges());
      tableOp.setInsertionItems(getInsertionItems());
      tableOp.setInsertionRecorder(getInsertionRecorder());
      tableOp.setSilent(isSilent());
      tableOp.doEdit();
      startRange = tableOp.computeBlockRange();
      endRange = tableOp.getBlockRangeOrDefault();
    }
  }

  private void insertTableCell(BoundaryPoint position, Node content)
  {
    if (!hasCaption(position)) {
      prepareOpArgs();
      ensureTableCellOp();
      tableCellOp.setPositionValue(position);
      tableCellOp.setTextNode(content);
      tableCellOp.setSelectionRanges(getSelectionRanges());
      tableCellOp.setInsertionItems(getInsertionItems());
      tableCellOp.setInsertionRecorder(getInsertionRecorder());
      tableCellOp.setSilent(isSilent());
      tableCellOp.doEdit();
      startRange = tableCellOp.computeBlockRange();
      endRange = tableCellOp.getBlockRangeOrDefault();
    }
  }

  private void recordResults(BoundaryPoint position, boolean hasComment)
  {
    // Appended after the items that prepareOpArgs placed first, so helpers sharing opArgs see the
    // items, then the position and the result ranges.
    if (position != null)
      opArgs.add(position);
    opArgs.add(startRange);
    opArgs.add(endRange);
    ChangeOptions hints = getRecorder();
    // The recorder is passed on only when content changes are enabled and the position was not
    // inside a comment; otherwise the change operation runs without one.
    if (hints != null && !(hints.getContentChangesEnabled() && !hasComment))
      hints = null;
    ensureChangeOp();
    changeOp.setRange(new CaretRange(endRange));
    changeOp.setSilent(isSilent());
    changeOp.setRecorder(hints);
    changeOp.doEdit();
  }

  private boolean hasCaption(BoundaryPoint pos)
  {
    return getTableToolkit().getCaption(pos, 0) != null;
  }

  /**
   * Queries the <code>Caret</code> parameter for selection ranges to insert
   * content to. A word selection gives its word range; otherwise a selection
   * spanning a block tree gives the content range of its start block, and
   * any other selection the caret's selection list.
   * 
   * @param caret
   *          Caret to use for location purposes.
   * @return Array of selected ranges, or <code>null</code> if there is no
   *             selection.
   */
  private CaretRange[] selectionRanges(Caret caret)
  {
    if (caret.hasSelection()) {
      switch (caret.getSelectionType()) {
        // Selection type 1 is replaced by its word range alone.
        case 1 :
          return new CaretRange[] { caret.getWordSelection()};
        default :
          CaretRange range = caret.getSelection();
          // extract the BlockRange's content if the selection spans a tree
          if (range != null) {
            RangeSpan descriptor = new RangeSpan(activeKit, range);
            // For a type 2 span whose start is a block range, only that block's content range is
            // replaced, not the whole selection list.
            if (descriptor.getType() == 2) {
              CaretRange extract = descriptor.getStartElement(true);
              if (extract instanceof BlockRange) {
                return new CaretRange[] { ((BlockRange) extract)
                  .getContentRange()};
              }
            }
          }
          return caret.getSelectionList();
      }
    }

    return null;
  }

  /**
   * Clears the <code>startRange</code> and <code>endRange</code> attributes
   * before insertion.
   */
  private void resetRange()
  {
    startRange = null;
    endRange = null;
  }

  /**
   * Releases the editor kit reference and clears the argument list after
   * the operation.
   */
  private void releaseKit()
  {
    activeKit = null;
    // Cleared in place rather than dropped because the helper operations keep a reference to this
    // list.
    if (opArgs != null)
      opArgs.clear();
  }

// ---------------------------------------------------------------------
// creation routines
// ---------------------------------------------------------------------

  /**
   * Creates or clears the argument list shared with the created operations
   * and adds the items list to it, if there is one.
   */
  private void prepareOpArgs()
  {
    if (opArgs == null) {
      opArgs = new ArrayList();
    }
    else {
      // Cleared rather than replaced so the helpers created earlier keep sharing the same list.
      opArgs.clear();
    }
    List items = getItems();
    if (items != null) {
      opArgs.add(items);
    }
  }

  /**
   * Creates an InlineInsertion object for the inline insertion.
   */
  private void ensureInlineOp()
  {
    if (inlineOp == null) {
      inlineOp = new InlineInsertion(activeKit);
      inlineOp.setItems(opArgs);
      inlineOp.setNormalize(true);
    }
  }

  /**
   * Creates a BlockInsertion object as required by the operation.
   */
  private void ensureBlockOp()
  {
    if (blockOp == null) {
      blockOp = new BlockInsertion(activeKit);
      blockOp.setItems(opArgs);
    }
  }

  /**
   * Creates the insertion operation for lists.
   */
  private void ensureListOp()
  {
    if (listOp == null) {
      listOp = new ListInsertion(activeKit);
      listOp.setItems(opArgs);
    }
  }

  /**
   * Creates a <code>ListItemInsertion</code>.
   */
  private void ensureListItemOp()
  {
    if (listItemOp == null) {
      listItemOp = new ListItemInsertion(activeKit);
      listItemOp.setItems(opArgs);
    }
  }

  /**
   * Creates a <code>TableCellInsertion</code>.
   */
  private void ensureTableCellOp()
  {
    if (tableCellOp == null) {
      tableCellOp = new TableCellInsertion(activeKit);
      tableCellOp.setItems(opArgs);
    }
  }

  /**
   * Creates the row insertion operation.
   */
  private void ensureTableOp()
  {
    if (tableOp == null) {
      tableOp = new TableRowInsertion(activeKit);
      tableOp.setItems(opArgs);
    }
  }

  private void ensureTableRowOp()
  {
    if (tableRowOp == null) {
      tableRowOp = new TableRowInserter(activeKit);
      tableRowOp.setItems(opArgs);
    }
  }

  /**
   * Creates the insertion operation for table rows.
   */
  private void ensureTableRowsOp()
  {
    if (tableRowsOp == null) {
      tableRowsOp = new TableMixedInsertion(activeKit);
      tableRowsOp.setItems(opArgs);
    }
  }

  private void ensureContentOp()
  {
    if (contentOp == null) {
      contentOp = new ReplacementEditOp(activeKit);
      contentOp.setItems(opArgs);
    }
  }

  /**
   * Instantiates the recording object to save on creations.
   */
  private void ensureChangeOp()
  {
    if (changeOp == null) {
      changeOp = new ChangeInsertion(activeKit);
      changeOp.setItems(opArgs);
      changeOp.setChangeType("ro-edf-insertion");
    }
  }
}
