package com.dallator.edf.editop;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockInsertion;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.changes.ChangeInsertion;
import com.dallator.edf.inline.InlineInsertion;
import com.dallator.edf.lists.ListInsertion;
import com.dallator.edf.lists.ListItemInsertion;
import com.dallator.edf.tables.TableCaptionInsertion;
import com.dallator.edf.tables.TableCellInsertion;
import com.dallator.edf.tables.TableMixedElementsInsertion;
import com.dallator.edf.tables.TableRowInsertion;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.BoundaryPoint;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Central insertion operation: it picks a specialised sub-operation by the element type of the
 * node and copies its own flags and recorder onto that operation before running it. Sub-operations
 * are created lazily, kept for reuse and share one boundary list.
 */
public class Insertion
    extends
      AbstractInsertion
{
  /**
   * Symbolic constant for inline deanonymization: deanonymization is disabled.
   */
  public static final int INLINE_DEANONYMIZATION_NONE = 0;

  /**
   * Symbolic constant for inline deanonymization: inline content is wrapped
   * in a paragraph only if the target block is empty.
   */
  public static final int INLINE_DEANONYMIZATION_EMPTY_ONLY = 1;

  /**
   * Symbolic constant for inline deanonymization: always wrap content
   * to inline elements in a paragraph.
   */
  public static final int INLINE_DEANONYMIZATION_ALWAYS = 2;

  /**
   * The default value of the {@link Insertion#setTableComposeType(int)} flag.
   */
  public static final int TABLE_COMPOSE_TYPE_DEFAULT_VALUE = 2;

  /**
   * Determines how inline elements are to be treated when inserted without a
   * parent block node.
   */
  private int inlineDeanonymization = INLINE_DEANONYMIZATION_NONE;

  /**
   * Toggles whether whitespaces around the insertion point are to be replaced
   * by a single whitespace.
   */
  private boolean adjustWordSeparators;

  /**
   * Indicates how table composition is to be done in context independent table
   * parts insertion.
   */
  private int tableComposeType = 2;

  /**
   * The range of nodes to be inserted after performing the insertion.
   */
  private BoundaryContainer nodeRange;

  /**
   * The range which has been effectively inserted in the Document after
   * performing the insertion.
   */
  private BoundaryContainer insertionRange;

  /**
   * The editor kit this edit operation is to be performed on.
   */
  private XMLEditorKit kit;

  /**
   * The list of boundaries involved.
   */
  private ArrayList boundaryList;

  /**
   * The edit operation for inline editing.
   */
  private InlineInsertion inlineInsertion;

  /**
   * The edit operation for block composition.
   */
  private BlockInsertion blockInsertion;

  /**
   * The edit operation for composition of list blocks.
   */
  private ListInsertion listInsertion;

  /**
   * The edit operation for composition of list items.
   */
  private ListItemInsertion listItemInsertion;

  /**
   * The edit operation for composition of table cells.
   */
  private TableCellInsertion tableCellInsertion;

  /**
   * The edit operation for composition of table rows.
   */
  private TableRowInsertion tableRowInsertion;

  /**
   * The edit operation for insertion of tables.
   */
  private TableCaptionInsertion tableCaptionInsertion;

  /**
   * The edit operation for composition of mixed table elements.
   */
  private TableMixedElementsInsertion tableMixedInsertion;

  /**
   * The edit operation for replacing selected ranges.
   */
  private Replacement replacement;

  /**
   * The edit operation for applying change markup.
   */
  private ChangeInsertion changeInsertion;

  /**
   * Creates a new insertion edit operation.
   */
  public Insertion()
  {
    // With no editor kit yet, one must be set through setEditorKit before the operation runs.
    this(null);
  }

  /**
   * Creates a new insertion edit operation.
   */
  public Insertion(XMLEditorKit kit)
  {
    super(kit, "Insertion");
  }


  // Flags
  //------------------------------------------------------------------------------------------------------------------

  /**
   * Indicates how inline elements are to be treated when inserted without a
   * parent block node.
   *
   * @see #INLINE_DEANONYMIZATION_ALWAYS
   * @see #INLINE_DEANONYMIZATION_EMPTY_ONLY
   * @see #INLINE_DEANONYMIZATION_NONE
   *
   * @preference
   */
  public void setInlineDeanonymization(int inlineDeanonymization)
  {
    this.inlineDeanonymization = inlineDeanonymization;
  }

  /**
   * Retrieves the inline deanonymization preference flag.
   *
   * @see #setInlineDeanonymization(int)
   */
  public int getInlineDeanonymization()
  {
    return this.inlineDeanonymization;
  }

  /**
   * Toggles whether whitespaces around the insertion point are to be replaced
   * by a single whitespace.
   *
   * @preference
   *
   * @see #getAdjustWordSeparators()
   */
  public void setAdjustWordSeparators(boolean adjustWordSeparators)
  {
    this.adjustWordSeparators = adjustWordSeparators;
  }

  /**
   * Retrieves the adjustWordSeparators preference flag.
   *
   * @see #setAdjustWordSeparators(boolean)
   */
  public boolean getAdjustWordSeparators()
  {
    return adjustWordSeparators;
  }

  /**
   * Indicates how table composition is to be done in context independent table
   * parts insertion.
   *
   * @preference
   */
  public void setTableComposeType(int tableComposeType)
  {
    this.tableComposeType = tableComposeType;
  }

  /**
   * Retrieves the table compose flag.
   *
   * @see #setTableComposeType(int)
   */
  public int getTableComposeType()
  {
    return this.tableComposeType;
  }


  // Editor kit
  //------------------------------------------------------------------------------------------------------------------


  public void setEditorKit(XMLEditorKit kit)
  {
    // Sub-operations created earlier keep their own kit reference, so each existing one is updated
    // here. Ones not yet created get the new kit when they are first made.
    super.setEditorKit(kit);
    if (inlineInsertion != null)
    {
      inlineInsertion.setEditorKit(kit);
    }
    if (blockInsertion != null)
    {
      blockInsertion.setEditorKit(kit);
    }
    if (listInsertion != null)
    {
      listInsertion.setEditorKit(kit);
    }
    if (listItemInsertion != null)
    {
      listItemInsertion.setEditorKit(kit);
    }
    if (tableCellInsertion != null)
    {
      tableCellInsertion.setEditorKit(kit);
    }
    if (tableRowInsertion != null)
    {
      tableRowInsertion.setEditorKit(kit);
    }
    if (tableCaptionInsertion != null)
    {
      tableCaptionInsertion.setEditorKit(kit);
    }
    if (tableMixedInsertion != null)
    {
      tableMixedInsertion.setEditorKit(kit);
    }
    if (replacement != null)
    {
      replacement.setEditorKit(kit);
    }
    if (changeInsertion != null)
    {
      changeInsertion.setEditorKit(kit);
    }
  }


  // Insertion specific methods
  //------------------------------------------------------------------------------------------------------------------

  /**
   * Retrieves the range of all nodes which has been inserted to the Document
   * after performing the insertion.
   */
  public BoundaryContainer getNodeRange()
  {
    if (nodeRange != null)
    {
      // A clone is returned so callers cannot move the stored range. A null means no insertion
      // produced a range since the last reset.
      return (BoundaryContainer) nodeRange.cloneRange();
    }
    return null;
  }

  /**
   * Retrieves the range which has been effectively inserted in the Document
   * after performing the insertion. This value is returned in addition to
   * {@link #getNodeRange()} because it might differ from the latter if content
   * is to be merged into a node.
   */
  public BoundaryContainer getInsertionRange()
  {
    if (insertionRange != null)
    {
      // Cloned for the same reason as getNodeRange. Null when the last run inserted nothing.
      return (BoundaryContainer) insertionRange.cloneRange();
    }
    return null;
  }


  // Operation logic
  //------------------------------------------------------------------------------------------------------------------

  /**
   * Executes the insertion. The resulting ranges are available until the
   * next insertion is performed.
   */
  public void performEditOperation()
  {
    // Ranges are cleared first so that a run that inserts nothing never exposes the ranges of the
    // previous run.
    this.resetRanges();
    try
    {
      // The kit is cached only for this run and released in cleanup, so every helper below relies
      // on it being non-null.
      this.kit = getEditorKit();
      Node node = getNode();
      if (node != null)
      {
        // An explicit position takes precedence over the caret. The caret is consulted only when
        // no position is set.
        BoundaryPoint position = getPosition();
        if (position != null)
        {
          this.insertByElementType(position, node);
        }
        else
        {
          Caret caret = getCaret();
          if (caret != null)
          {

            // A selection is replaced as a whole through Replacement. The plain dot is used only
            // when there is no selection.
            BoundaryContainer[] containers = this.getCaretRanges(caret);
            if (containers != null)
            {
              this.initBoundaryList();
              this.ensureReplacement();

              this.replacement.setNode(node);
              this.replacement.setRangeList(containers);
              // Replacement receives the same separator, recorder and read-only settings that the
              // direct paths pass on, so both paths behave the same.
              this.replacement.setAdjustWordSeparators(this.
                  adjustWordSeparators);
              this.replacement.setRecorder(getRecorder());
              this.replacement.setIgnoreReadOnly(getIgnoreReadOnly());
              this.replacement.performEditOperation();

              this.nodeRange = this.replacement.getNodeRange();
              this.insertionRange = this.replacement.getInsertionRange();
            }
            else if (caret.hasDot())
            {
              // The dot is passed on as it is. clampToDocument may move it to fit the document.
              BoundaryPoint dot = caret.getDot();
              if (dot != null)
              {
                this.insertByElementType(dot, node);
              }
            }
          }
        }
      }
    }
    finally
    {
      // Runs even when a sub-operation throws, so the kit reference and the shared boundary list
      // never outlive the call.
      this.cleanup();
    }
  }


  /**
   * Dispatches on the element type that ElementInfo reports for the node. A type matched by no
   * case inserts nothing and leaves both ranges null.
   */
  private void insertByElementType(BoundaryPoint position, Node node)
  {
    // An invalid position, or a kit without a document root, yields null, and then nothing is
    // inserted.
    position = this.clampToDocument(position);

    if (position != null)
    {
      ElementInfo elementInfo = new ElementInfo(this.kit);
      switch (elementInfo.getElementType(node))
      {
        case 4:
          this.insertBlock(position, node);
          break;

        case 2:
          this.insertInline(position, node);
          break;

        case 12:
          // A table fragment that contains rows goes to mixed-element insertion. Otherwise it is
          // inserted as a whole table.
          if (this.getTableToolkit().containsTableRows(node))
          {
            this.insertMixedElements(position, node);
          }
          else
          {
            this.insertTable(position, node);
          }
          break;

        case 10:
          // How this type is composed depends on tableComposeType. A value matched by no case
          // inserts nothing.
          switch (this.tableComposeType)
          {
            case 1:
              this.insertTableCell(position, node);
              break;

            case 2:
              this.insertTableRow(position, node);
              break;
          }
          break;

        case 11:
          switch (this.tableComposeType)
          {
            case 1:
              this.insertTableCell(position, node);
              break;

            case 2:
              this.insertTableCell(position, node);
              break;
          }
          break;

        case 7:
          this.insertList(position, node);
          break;

        case 8:
          this.insertListItem(position, node);
          break;
      }
    }
  }


  /**
   * Ensures that the given position will actually be located within the
   * Document. The passed position will be changed if it is necessary to make
   * it fit.
   */
  private BoundaryPoint clampToDocument(BoundaryPoint position)
  {
    // Positions are clamped rather than rejected. A point before the root start moves to offset 0
    // of the root, and a point past its end moves to the root's maximum offset.
    if ((position != null) && position.isValid())
    {
      Node documentRoot = this.kit.getDocumentRoot();
      if (documentRoot != null)
      {
        if (BoundaryPoint.compareBoundaryPoints(
            position.getContainer(), position.getOffset(),
            documentRoot, 0) < 0)
        {
          // This changes the caller's BoundaryPoint object in place rather than a copy.
          position.setBoundaryPoint(documentRoot, 0);
        }
        else
        {
          int documentLength = BoundaryPoint.getMaxOffset(documentRoot);
          if (BoundaryPoint.compareBoundaryPoints(
              documentRoot, documentLength,
              position.getContainer(), position.getOffset()) < 0)
          {
            position.setBoundaryPoint(documentRoot, documentLength);
          }
        }
        // A position that already lies inside the document is returned unchanged.
        return position;
      }
    }
    return null;
  }


  /**
   * Inserts an inline element at a position.
   */
  private void insertInline(BoundaryPoint position, Node node)
  {
    // The enclosing block decides both whether the content is wrapped and where inline insertion
    // writes.
    Block block = this.kit.getBlockToolkit().determineBlock(position);
    if (this.needsParagraphWrap(block))
    {
      // Wrapping builds a default paragraph and inserts it as a block instead, so block insertion
      // rules and the caption check apply. If no paragraph can be created, nothing is inserted.
      Node paragraph = this.kit.createDefaultParagraph(null);
      if (paragraph != null)
      {
        // appendChild moves the node under the new paragraph, removing it from any previous
        // parent.
        paragraph.appendChild(node);
        this.insertBlock(position, paragraph);
      }
    }
    else
    {
      this.initBoundaryList();
      this.ensureInlineInsertion();
      this.inlineInsertion.setBlock(block);
      this.inlineInsertion.setPosition(position);
      this.inlineInsertion.setNode(node);
      // Flags are copied on every run because the sub-operation is reused and would otherwise keep
      // values from an earlier call.
      this.inlineInsertion.setNormalizePosition(this.getNormalizePosition());
      this.inlineInsertion.setApplyInlineFormats(this.getApplyInlineFormats());
      this.inlineInsertion.setAdjustWordSeparators(this.adjustWordSeparators);
      this.inlineInsertion.setIgnoreReadOnly(this.getIgnoreReadOnly());
      this.inlineInsertion.setRecorder(this.getRecorder());
      this.inlineInsertion.performEditOperation();

      this.nodeRange = this.inlineInsertion.getNodeRange();
      this.insertionRange = this.inlineInsertion.getInsertionRange();
      // A change is recorded only when both ranges exist, that is, when the sub-operation actually
      // inserted something.
      if ((this.nodeRange != null) && (this.insertionRange != null))
      {
        this.recordChange(position);
      }
    }
  }


  /**
   * Determines whether inline elements at the given block have to be wrapped
   * in a paragraph.
   */
  private boolean needsParagraphWrap(Block block)
  {
    // An unknown mode value falls through to false and behaves like INLINE_DEANONYMIZATION_NONE.
    switch (this.inlineDeanonymization)
    {
      case INLINE_DEANONYMIZATION_NONE:
        return false;

      case INLINE_DEANONYMIZATION_EMPTY_ONLY:
        // A null block is never wrapped in this mode.
        return (block != null) && block.isEmpty();

      case INLINE_DEANONYMIZATION_ALWAYS:
        return true;
    }
    return false;
  }


  /**
   * Inserts a block at a given position.
   */
  private void insertBlock(BoundaryPoint position, Node node)
  {
    // Block-level content is never inserted into a table caption. The call then does nothing and
    // the ranges stay null.
    if (!this.isInCaption(position))
    {
      this.initBoundaryList();
      this.ensureBlockInsertion();
      this.blockInsertion.setPosition(position);
      this.blockInsertion.setNode(node);
      this.blockInsertion.setApplyInlineFormats(this.getApplyInlineFormats());
      this.blockInsertion.setMerge(this.isMerge());
      this.blockInsertion.setNormalizePosition(this.getNormalizePosition());
      this.blockInsertion.setIgnoreReadOnly(this.getIgnoreReadOnly());
      this.blockInsertion.performEditOperation();

      this.nodeRange = this.blockInsertion.getNodeRange();
      this.insertionRange = this.blockInsertion.getInsertionRange();
      if ((this.nodeRange != null) && (this.insertionRange != null))
      {
        this.recordChange(position);
      }
    }
  }


  /**
   * Inserts a list block at a given position.
   */
  private void insertList(BoundaryPoint position, Node node)
  {
    if (!this.isInCaption(position))
    {
      this.initBoundaryList();
      this.ensureListInsertion();
      this.listInsertion.setPosition(position);
      this.listInsertion.setNode(node);
      this.listInsertion.setNodeProvider(this.getNodeProvider());
      this.listInsertion.setApplyInlineFormats(this.getApplyInlineFormats());
      this.listInsertion.setMerge(this.isMerge());
      this.listInsertion.setIgnoreReadOnly(this.getIgnoreReadOnly());
      this.listInsertion.performEditOperation();

      this.nodeRange = this.listInsertion.getNodeRange();
      this.insertionRange = this.listInsertion.getInsertionRange();
      if ((this.nodeRange != null) && (this.insertionRange != null))
      {
        this.recordChange(position);
      }
    }
  }

  /**
   * Inserts a list item block at a given position.
   */
  private void insertListItem(BoundaryPoint position, Node node)
  {
    if (!this.isInCaption(position))
    {
      this.initBoundaryList();
      this.ensureListItemInsertion();
      this.listItemInsertion.setPosition(position);
      this.listItemInsertion.setNode(node);
      this.listItemInsertion.setNodeProvider(this.getNodeProvider());
      this.listItemInsertion.setApplyInlineFormats(this.getApplyInlineFormats()
          );
      this.listItemInsertion.setMerge(this.isMerge());
      this.listItemInsertion.setIgnoreReadOnly(this.getIgnoreReadOnly());
      this.listItemInsertion.performEditOperation();

      this.nodeRange = this.listItemInsertion.getNodeRange();
      this.insertionRange = this.listItemInsertion.getInsertionRange();
      if ((this.nodeRange != null) && (this.insertionRange != null))
      {
        this.recordChange(position);
      }
    }
  }


  /**
   * Inserts mixed table elements at a given position.
   */
  private void insertMixedElements(BoundaryPoint position, Node node)
  {
    if (!this.isInCaption(position))
    {
      this.initBoundaryList();
      this.ensureMixedElementsInsertion();
      this.tableMixedInsertion.setPosition(position);
      this.tableMixedInsertion.setNode(node);
      this.tableMixedInsertion.setNodeProvider(this.getNodeProvider());
      this.tableMixedInsertion.setApplyInlineFormats(this.
          getApplyInlineFormats());
      this.tableMixedInsertion.setMerge(this.isMerge());
      this.tableMixedInsertion.setIgnoreReadOnly(this.getIgnoreReadOnly());
      this.tableMixedInsertion.performEditOperation();

      this.nodeRange = this.tableMixedInsertion.getNodeRange();
      this.insertionRange = this.tableMixedInsertion.getInsertionRange();
    }
  }


  /**
   * Inserts a table at a given position.
   */
  private void insertTable(BoundaryPoint position, Node node)
  {
    // Unlike the other block paths, there is no caption check here.
    this.initBoundaryList();
    this.ensureTableCaptionInsertion();
    this.tableCaptionInsertion.setPosition(position);
    this.tableCaptionInsertion.setNode(node);
    this.tableCaptionInsertion.setNodeProvider(this.getNodeProvider());
    this.tableCaptionInsertion.setApplyInlineFormats(this.
        getApplyInlineFormats());
    this.tableCaptionInsertion.setMerge(this.isMerge());
    this.tableCaptionInsertion.setIgnoreReadOnly(this.getIgnoreReadOnly());
    this.tableCaptionInsertion.performEditOperation();

    this.nodeRange = this.tableCaptionInsertion.getNodeRange();
    this.insertionRange = this.tableCaptionInsertion.getInsertionRange();
    if ((this.nodeRange != null) && (this.insertionRange != null))
    {
      this.recordChange(position);
    }
  }


  /**
   * Inserts a table row at a given position.
   */
  private void insertTableRow(BoundaryPoint position, Node node)
  {
    if (!this.isInCaption(position))
    {
      this.initBoundaryList();
      this.ensureTableRowInsertion();
      this.tableRowInsertion.setPosition(position);
      this.tableRowInsertion.setNode(node);
      this.tableRowInsertion.setNodeProvider(this.getNodeProvider());
      this.tableRowInsertion.setApplyInlineFormats(this.getApplyInlineFormats()
          );
      this.tableRowInsertion.setMerge(this.isMerge());
      this.tableRowInsertion.setIgnoreReadOnly(this.getIgnoreReadOnly());
      this.tableRowInsertion.performEditOperation();

      this.nodeRange = this.tableRowInsertion.getNodeRange();
      this.insertionRange = this.tableRowInsertion.getInsertionRange();
    }
  }


  /**
   * Inserts a table cell at a given position.
   */
  private void insertTableCell(BoundaryPoint position, Node node)
  {
    if (!this.isInCaption(position))
    {
      this.initBoundaryList();
      this.ensureTableCellInsertion();
      this.tableCellInsertion.setPosition(position);
      this.tableCellInsertion.setNode(node);
      this.tableCellInsertion.setNodeProvider(this.getNodeProvider());
      this.tableCellInsertion.setApplyInlineFormats(this.getApplyInlineFormats()
          );
      this.tableCellInsertion.setMerge(this.isMerge());
      this.tableCellInsertion.setIgnoreReadOnly(this.getIgnoreReadOnly());
      this.tableCellInsertion.performEditOperation();

      this.nodeRange = this.tableCellInsertion.getNodeRange();
      this.insertionRange = this.tableCellInsertion.getInsertionRange();
    }
  }


  private void recordChange(BoundaryPoint position)
  {
    if (position != null)
    {
      // The position and both ranges are added to the shared boundary list, presumably so the
      // change insertion below can keep them current while it edits the document.
      this.boundaryList.add(position);
    }
    this.boundaryList.add(this.nodeRange);
    this.boundaryList.add(this.insertionRange);

    this.ensureChangeInsertion();
    this.changeInsertion.setRange(
        new BoundaryContainer(this.insertionRange));
    this.changeInsertion.setIgnoreReadOnly(this.getIgnoreReadOnly());
    this.changeInsertion.setRecorder(this.getRecorder());
    this.changeInsertion.performEditOperation();
  }


  private boolean isInCaption(BoundaryPoint position)
  {
    // Position counts as inside a caption when the table toolkit finds one for it.
    return this.getTableToolkit().getCaption(position, 0) != null;
  }

  private BoundaryContainer[] getCaretRanges(Caret caret)
  {
    // No selection yields null, and the caller then falls back to the caret dot.
    if (caret.hasSelection())
    {
      switch (caret.getSelectionType())
      {
        // For selection type 1, only the word selection is used.
        case 1:
          return new BoundaryContainer[]
              {caret.getWordSelection()};
      }
      BoundaryContainer range = caret.getSelection();
      if (range != null)
      {
        ElementRange elementRange = new ElementRange(this.kit, range);
        // For element range type 2 whose start element is a Block, the block's content range is
        // replaced instead of the raw selection.
        if (elementRange.getType() == 2)
        {
          range = elementRange.getStartElement(true);
          if (range instanceof Block)
          {
            return new BoundaryContainer[]
                {
                ((Block) range).getContentRange()};
          }
        }
      }
      // In every other case, each range of the caret's selection list is replaced.
      return caret.getSelectionList();
    }
    return null;
  }


  private void resetRanges()
  {
    this.nodeRange = null;
    this.insertionRange = null;
  }


  private void cleanup()
  {
    // Only the per-run state is dropped. Sub-operations stay alive and hold the same list object,
    // so it is cleared rather than replaced.
    this.kit = null;
    if (this.boundaryList != null)
    {
      this.boundaryList.clear();
    }
  }

  private void initBoundaryList()
  {
    // The list instance must stay the same across runs, because the sub-operations keep a
    // reference to it from the time they were created.
    if (this.boundaryList == null)
    {
      this.boundaryList = new ArrayList();
    }
    else
    {
      this.boundaryList.clear();
    }
    List additionalRanges = this.getBoundaryContainerList();
    if (additionalRanges != null)
    {
      // The caller's list is added as one element, not merged in element by element.
      this.boundaryList.add(additionalRanges);
    }
  }


  private void ensureInlineInsertion()
  {
    if (this.inlineInsertion == null)
    {
      this.inlineInsertion = new InlineInsertion(this.kit);
      this.inlineInsertion.setBoundaryContainerList(this.boundaryList);
      // Inline insertion always converts symbol characters. This is set once at creation, and
      // nothing in this class turns it off.
      this.inlineInsertion.setConvertSymbolCharacters(true);
    }
  }


  private void ensureBlockInsertion()
  {
    if (this.blockInsertion == null)
    {
      this.blockInsertion = new BlockInsertion(this.kit);
      this.blockInsertion.setBoundaryContainerList(this.boundaryList);
    }
  }


  private void ensureListInsertion()
  {
    if (this.listInsertion == null)
    {
      this.listInsertion = new ListInsertion(this.kit);
      this.listInsertion.setBoundaryContainerList(this.boundaryList);
    }
  }

  private void ensureListItemInsertion()
  {
    if (this.listItemInsertion == null)
    {
      this.listItemInsertion = new ListItemInsertion(this.kit);
      this.listItemInsertion.setBoundaryContainerList(this.boundaryList);
    }
  }


  private void ensureTableCellInsertion()
  {
    if (this.tableCellInsertion == null)
    {
      this.tableCellInsertion = new TableCellInsertion(this.kit);
      this.tableCellInsertion.setBoundaryContainerList(this.boundaryList);
    }
  }


  private void ensureTableRowInsertion()
  {
    if (this.tableRowInsertion == null)
    {
      this.tableRowInsertion = new TableRowInsertion(this.kit);
      this.tableRowInsertion.setBoundaryContainerList(this.boundaryList);
    }
  }


  private void ensureTableCaptionInsertion()
  {
    if (this.tableCaptionInsertion == null)
    {
      this.tableCaptionInsertion = new TableCaptionInsertion(this.kit);
      this.tableCaptionInsertion.setBoundaryContainerList(this.boundaryList);
    }
  }


  private void ensureMixedElementsInsertion()
  {
    if (this.tableMixedInsertion == null)
    {
      this.tableMixedInsertion = new TableMixedElementsInsertion(this.kit);
      this.tableMixedInsertion.setBoundaryContainerList(this.boundaryList);
    }
  }


  private void ensureReplacement()
  {
    if (this.replacement == null)
    {
      this.replacement = new Replacement(this.kit);
      this.replacement.setBoundaryContainerList(this.boundaryList);
    }
  }


  private void ensureChangeInsertion()
  {
    if (this.changeInsertion == null)
    {
      this.changeInsertion = new ChangeInsertion(this.kit);
      this.changeInsertion.setBoundaryContainerList(this.boundaryList);
      // Every recorded insertion is tagged with this change type.
      this.changeInsertion.setType("ro-edf-insertion");
    }
  }
}
