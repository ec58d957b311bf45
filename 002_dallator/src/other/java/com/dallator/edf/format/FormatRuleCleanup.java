/*
 * Runs a rule-driven cleanup over one node or over every entry of a selection, using rules stored
 * by level in an ElementRegistry. processRange picks a handler by the kind of range (block, empty
 * block, container, list, list item, table, row, cell, caption, document root, or plain range).
 * When processContent is set, a handler first recurses into the children and then applies the rule
 * for its own level. Rules turn into FormatValue edits held in pendingEdits, and lazily built
 * sub-operations apply them; every sub-operation shares lockedElements as its item list. The
 * toolkit fields are filled at the start of doEdit and cleared in release, so the helper methods
 * work only inside doEdit.
 */
package com.dallator.edf.format;

import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockFormatAction;
import com.dallator.edf.block.BlockFragmentList;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.ElementCleanupOperation;
import com.dallator.edf.editop.ElementFormattingOperation2;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.inline.InlineToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.nodeedit.RangeOperation;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.ListUtil;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class FormatRuleCleanup extends EditOperation
{
  /**
   * Rules looked up by level number; doEdit does nothing while this is null.
   */
  private ElementRegistry rules;
  /**
   * The node and the selection exclude each other: each setter clears the other field, and doEdit
   * checks the node first.
   */
  private Node node;
  private SelectionListModel selection;
  /**
   * When true, moveFragmentsOut strips the gaps between fragments and the space from the block
   * edges to the first and last fragment.
   */
  private boolean joinFragments;
  /**
   * When true, block entries of the selection also get block rules, and a single-entry selection
   * also has its enclosing block processed.
   */
  private boolean processBlocks;
  
  /**
   * These toolkit references are cached from the editor kit for one doEdit run and set back to
   * null by release.
   */
  private XMLEditorKit editorKit;
  private InlineToolkit inlineToolkit;
  private BlockToolkit blockToolkit;
  private ListToolkit listToolkit;
  private TableToolkit tableToolkit;
  private BlockRangeFinder blockLevelIterator;
  /**
   * Holds FormatValue entries when filled by collectNodeRules. applyNodeRules fills it instead
   * with one List (or null) per fragment, at the same index as ranges. It is cleared after each
   * use.
   */
  private ArrayList pendingEdits;
  /**
   * Fragment ranges that inlineToolkit.collectFragments fills for the current block; fragment and
   * paragraph rules read them by index.
   */
  private ArrayList ranges;

  /**
   * Sub-operations created on first use by the ensure methods; setEditorKit forwards a new kit to
   * the ones that already exist.
   */
  private com.dallator.edf.nodeedit.TextSplit2 splitOp;
  private com.dallator.edf.nodeedit.PathIsolation moveOp;
  private com.dallator.edf.nodeedit.NodeCutting removeOp;
  private com.dallator.edf.inline.InlineFormatting2 inlineOp;
  private FragmentCollector fragmentCollector;
  private com.dallator.edf.nodeedit.ChildInsertion insertOp;
  private BlockFormatAction blockOp;
  private ElementFormattingOperation2 attributeOp;
  private com.dallator.edf.inline.LineBreakCleanup wrapOp;
  private ElementCleanupOperation cleanupOp;

  /**
   * Given to every sub-operation through setItems, so it is always cleared and refilled in place
   * and never replaced. It holds the getItems list and, during paragraph rules, the marked
   * fragment ranges.
   */
  private ArrayList lockedElements;
  
  public FormatRuleCleanup()
  {
    // Without a kit; setEditorKit can supply one later.
    this(null);
  }
  
  public FormatRuleCleanup(XMLEditorKit editorKit)
  {
    super(editorKit, "Format Rule Cleanup");
    // The three lists are created once and reused on every run, because sub-operations keep a
    // reference to lockedElements.
    pendingEdits = new ArrayList();
    ranges = new ArrayList();
    lockedElements = new ArrayList();
  }

  public void setRules(ElementRegistry rules)
  {
    this.rules = rules;
  }

  public ElementRegistry getRules()
  {
    return rules;
  }

  public void setNode(Node node)
  {
    // Choosing a node drops any selection.
    this.node = node;
    this.selection = null;
  }

  public Node getNode()
  {
    return node;
  }

  public void setSelection(SelectionListModel selection)
  {
    // Choosing a selection drops any node.
    this.selection = selection;
    this.node = null;
  }

  public SelectionListModel getSelection()
  {
    return selection;
  }

  public void setJoinFragments(boolean joinFragments)
  {
    this.joinFragments = joinFragments;
  }

  public boolean isJoinFragments()
  {
    return joinFragments;
  }

  public void setProcessBlocks(boolean processBlocks)
  {
    this.processBlocks = processBlocks;
  }

  public boolean isProcessBlocks()
  {
    return processBlocks;
  }

  @Override
  public void setEditorKit(XMLEditorKit kit)
  {
    super.setEditorKit(kit);
    // Only sub-operations already built are updated; ones built later take the editorKit field
    // when they are created.
    if (splitOp!=null) splitOp.setEditorKit(kit);
    if (moveOp!=null) moveOp.setEditorKit(kit);
    if (removeOp!=null) removeOp.setEditorKit(kit);
    if (inlineOp!=null) inlineOp.setEditorKit(kit);
    if (fragmentCollector!=null) fragmentCollector.setEditorKit(kit);
    if (insertOp!=null) insertOp.setEditorKit(kit);
    if (blockOp!=null) blockOp.setEditorKit(kit);
    if (attributeOp!=null) attributeOp.setEditorKit(kit);
    if (wrapOp!=null) wrapOp.setEditorKit(kit);
    if (cleanupOp!=null) cleanupOp.setEditorKit(kit);
  }
  
  @Override
  public void doEdit()
  {
    // release runs in finally, so the cached toolkits and lists are reset even when an edit
    // throws.
    prepare();
    try {
      if (rules!=null) {
       
        editorKit = getEditorKit();
        inlineToolkit = editorKit.getInlineToolkit();
        blockToolkit = editorKit.getBlockToolkit();
        listToolkit = editorKit.getListToolkit();
        tableToolkit = editorKit.getTableToolkit();
        blockLevelIterator = editorKit.getBlockLevelIterator();
        // Must run before any sub-operation is built, since the ensure methods hand lockedElements
        // to them.
        initLockedElements();
          
        if (node!=null) {
          processRange(new CaretRange(node), true);
        }
        else if (selection!=null) {
          // The whole selection is locked before any edit starts.
          editorKit.lockElements(selection);
          Object obj;
          BlockFragmentList list;
          BlockRange block;
          CaretRange blockRange;
          int size = selection.getSize();
          // Entries are handled from the last one back to the first.
          int i = size-1;
          while (i>=0) {
            obj = selection.getElementAt(i);
            if (obj instanceof BlockFragmentList) {
              // Process containing block first ...
              list = (BlockFragmentList)obj;
              block = list.getBlock();
              if (processBlocks) {
                // The enclosing block is given a range pass only for a one-entry selection and
                // only when rangeForBlock finds a single block. processContent is false, so just
                // that block's own rule runs, with the block suspended around the call.
                if (size==1) {
                  blockRange = rangeForBlock(block);
                  if (blockRange!=null) {
                    block.setSuspended(true);
                    processRange(blockRange, false);
                    block.resume();
                  }
                }
                applyBlockRules(block);
              }
              // The entry's fragments are processed whether or not processBlocks is set.
              processBlockFragments(block, list.getRange());
            }
            else if (obj instanceof Range) {
              processRange((Range)obj, true);
            }
            else if (obj instanceof Node) {
              processRange(new CaretRange((Node)obj), true);
            }
            i--;
          }
        }
      }
    }
    finally {
      release();
    }
  }
  
  private CaretRange rangeForBlock(BlockRange block)
  {
    // Returns null when the finder reports that the block is not within one block, so the caller
    // skips the extra pass.
    BlockRangeFinder finder = editorKit.getBlockLevelIterator();
    if (finder.isWithinOneBlock(block)) {
      return finder.getBlockOf(block);
    }
    return null;
  }
  
  private void processRange(Range range, boolean processContent)
  {
    // The first matching test wins, so the BlockRange check comes before the element-kind checks.
    // A range matching none of them falls to collectRange, which only strips its content.
    if (range instanceof BlockRange) {
      processBlock((BlockRange)range, processContent);
    }
    else if (editorKit.isEmptyBlockElement(range)) {
      processEmptyBlock(DomDisplayUtils.getCommonAncestor(range));
    }
    else if (editorKit.isContainer(range)) {
      processContainer(DomDisplayUtils.getCommonAncestor(range), processContent);
    }
    else if (listToolkit.isList(range)) {
      processList(DomDisplayUtils.getCommonAncestor(range), processContent);
    }
    else if (listToolkit.isListItem(range)) {
      processListItem(DomDisplayUtils.getCommonAncestor(range), processContent);
    }
    else if (tableToolkit.isTable(range)) {
      processTable(DomDisplayUtils.getCommonAncestor(range), processContent);
    }
    else if (tableToolkit.isTableRow(range)) {
      processTableRow(DomDisplayUtils.getCommonAncestor(range), processContent);
    }
    else if (tableToolkit.isTableCell(range)) {
      processTableCell(DomDisplayUtils.getCommonAncestor(range), processContent);
    }
    else if (tableToolkit.isTableCaption(range)) {
      processCaption(DomDisplayUtils.getCommonAncestor(range), processContent);
    }
    else if (editorKit.isDocumentRoot(range)) {
      processDocumentRoot(DomDisplayUtils.getCommonAncestor(range), processContent);
    }
    else {
      collectRange(range);
    }
  }
  
  /*- Elements --------------------------------------------------------------*/
  
  private void processNodeContent(Node node)
  {
    if (node!=null) {
      // Children are handled before the gaps between them, so gap stripping sees the DOM as the
      // child rules left it.
      CaretRange first = blockLevelIterator.findFirstChildBlock(node);
      CaretRange last = blockLevelIterator.findLastChildBlock(node);
      processSpan(first, last);
      processNodeGaps(node);
    }
  }
  
  private void processSpan(CaretRange first, CaretRange last)
  {
    // Works only when both ends lie in the same block container and first comes before last;
    // otherwise nothing is processed.
    if (first==null || last==null) return;
    Node container1 = blockLevelIterator.getBlockContainer(first);
    Node container2 = blockLevelIterator.getBlockContainer(last);
    if (container1!=null && container2==container1 && editorKit.isEarlierElement(first, last, true)) {
      // Both ends and each next block are locked before any processing, because processRange edits
      // the DOM while the walk is still in progress.
      CaretRange.setLocked(first, true);
      CaretRange.setLocked(last, true);
      CaretRange range = first;
      boolean isLast;
      CaretRange next;
      while (range!=null) {
        // Ensure we can still iterate
        next = blockLevelIterator.findNextBlock(range);
        CaretRange.setLocked(next, true);
        // Checked before processRange, since processing may change the range; the loop stops after
        // the block that reaches last.
        isLast = range.reachesEnd(last);
        processRange(range, true);
        if (isLast) return;
        range = next;
      }
    }
  }
  
  private void processDocumentRoot(Node node, boolean processContent)
  {
    if (node!=null) {
      // With processContent false, only the root rule and the root cleanup run.
      if (processContent) {
        processNodeContent(node);
      }
      applyRootRule(node);
    }
  }
  
  private void processBlock(BlockRange block, boolean processContent)
  {
    if (block!=null) {
      if (processContent) {
        // The block itself serves as the range for fragment collection.
        processBlockFragments(block, (Range)block);
      }
      applyBlockRules(block);
    }
  }
  
  private void processBlockFragments(BlockRange block, Range range)
  {
    if (block!=null && range!=null) {
      // The fragment rules (level 3) run before the paragraph rules (level 2); both read the
      // ranges just collected.
      inlineToolkit.collectFragments(block, range, ranges, true);
      applyFragmentRules(block, range);
      applyParagraphRules(block, range);
    }
  }

  private void processEmptyBlock(Node node)
  {
    if (node!=null) {
      // An empty block has no content pass, only the level 5 rule.
      applyEmptyBlockRule(node);
    }
  }
  
  private void processContainer(Node node, boolean processContent)
  {
    if (node!=null) {
      if (processContent) {
        // Child blocks and the gaps between them are handled before the container rule runs.
        processNodeContent(node);
      }
      applyContainerRule(node);
    }
  }

  private void processList(Node node, boolean processContent)
  {
    if (node!=null) {
      if (processContent) {
        // Items are processed first, then the list rule runs.
        processListItems(listToolkit.getFirstListItem(node), listToolkit.getLastListItem(node));
      }
      applyListRule(node);
    }
  }
  
  private void processListItems(Node startItem, Node endItem)
  {
    // Needs both items in the same list, with endItem not before startItem.
    if (startItem==null || endItem==null) return;
    Node container1 = listToolkit.getListForListItem(startItem);
    Node container2 = listToolkit.getListForListItem(endItem);
    if (container1!=null && container2==container1 && DomUtil.compareOrder(endItem, startItem)>=0) {

      Node item = startItem;
      Node next;
      // The item after endItem serves as the stop marker, so endItem itself is included; a null
      // next also ends the loop.
      Node end = listToolkit.getNextListItem(endItem);
      while (item!=null && item!=end) {
        // Read before processListItem, which may change the item's place in the DOM.
        next = listToolkit.getNextListItem(item);
        processListItem(item, true);
        item = next;
      }
    }
  }
  
  private void processListItem(Node node, boolean processContent)
  {
    if (node!=null) {
      if (processContent) {
        processNodeContent(node);
      }
      applyListItemRule(node);
    }
  }
  
  private void processTable(Node node, boolean processContent)
  {
    if (node!=null) {
      if (processContent) {
        // Captions come first, then rows, then the table rule.
        Node caption = tableToolkit.getFirstCaption(node);
        Node next;
        while (caption!=null) {
          // The next caption is fetched before the current one is processed.
          next = tableToolkit.getNextCaption(caption);
          processCaption(caption, true);
          caption = next;
        }
        processTableRows(tableToolkit.getFirstRow(node), tableToolkit.getLastRow(node));
      }
      applyTableRule(node);
    }
  }
  
  private void processTableRows(Node startRow, Node endRow)
  {
    // The loop matches processListItems: the row after endRow is the stop marker, and next is read
    // before processing.
    if (startRow==null || endRow==null) return;
    Node container1 = tableToolkit.getTableForRow(startRow);
    Node container2 = tableToolkit.getTableForRow(startRow);
    if (container1!=null && container2==container1 && DomUtil.compareOrder(endRow, startRow)>=0) {

      Node row = startRow;
      Node next;
      // endRow is included, and a null next also ends the loop.
      Node end = tableToolkit.getNextRow(endRow);
      while (row!=null && row!=end) {
        next = tableToolkit.getNextRow(row);
        processTableRow(row, true);
        row = next;
      }
    }
  }
  
  private void processCaption(Node node, boolean processContent)
  {
    if (node!=null) {
      if (processContent) {
        processNodeContent(node);
      }
      applyCaptionRule(node);
    }
  }

  private void processTableRow(Node node, boolean processContent)
  {
    if (node!=null) {
      if (processContent) {
        // Cells are processed first, then the row rule runs.
        processTableCells(tableToolkit.getFirstCell(node), tableToolkit.getLastCell(node));
      }
      applyTableRowRule(node);
    }
  }
  
  private void processTableCells(Node startCell, Node endCell)
  {
    // Same pattern as rows: the cell after endCell marks the stop, and next is read before each
    // cell is processed.
    if (startCell==null || endCell==null) return;
    Node container1 = tableToolkit.getRowForCell(startCell);
    Node container2 = tableToolkit.getRowForCell(startCell);
    if (container1!=null && container2==container1 && DomUtil.compareOrder(endCell, startCell)>=0) {

      Node cell = startCell;
      Node next;
      Node end = tableToolkit.getNextCell(endCell);
      while (cell!=null && cell!=end) {
        next = tableToolkit.getNextCell(cell);
        processTableCell(cell, true);
        cell = next;
      }
    }
  }
  
  private void processTableCell(Node node, boolean processContent)
  {
    if (node!=null) {
      if (processContent) {
        // Child blocks of the cell are handled before the cell rule and its cleanup.
        processNodeContent(node);
      }
      applyTableCellRule(node);
    }
  }
  
  /*- Rule Application ------------------------------------------------------*/

  // An operation value of 1 leaves the rule level unapplied

  // Root elements
  
  private void applyRootRule(Node root)
  {
    if (root!=null) {
      // Rule level 1 belongs to the document root.
      int op = rules.getValueOrDefault(1);
      if (op!=1) {
        applyRule(root, op, 1);
      }
      // Always check
      ensureCleanupOp();
      cleanupOp.setNode(root);
      cleanupOp.doEdit();
    }
  }
  
  private void processNodeGaps(Node node)
  {
    // Blocks A and B under node give three gaps: A end to B start, node start to A start, and B
    // end to node end. Each gap is stripped by applyRangeOperation.
    if (node==null) return;
    CaretRange startBlock = blockLevelIterator.findFirstChildBlock(node);
    CaretRange endBlock = blockLevelIterator.findLastChildBlock(node);
    if (startBlock==null || endBlock==null) return;

    // The first and last child blocks are marked locked, so the closing gaps can still use their
    // boundaries after the inner gaps are stripped.
    startBlock.markLocked(true);
    endBlock.markLocked(true);
    CaretRange range = startBlock;
    CaretRange next;
    while (range!=null) {
      // next is found before the gap is stripped; that gap is built from the current range's end
      // to next's start.
      next = blockLevelIterator.findNextBlock(range);
      if (next!=null) {
        CaretRange gap = new CaretRange();
        gap.setStart(range.getEndContainer(), range.getEndOffset());
        gap.setEnd(next.getStartContainer(), next.getStartOffset());
        applyRangeOperation(gap);
      }
      range = next;
    }

    // Content before the first child block.
    CaretRange gap = new CaretRange();
    gap.setStart(node, 0);
    gap.setEnd(startBlock.getStartContainer(), startBlock.getStartOffset());
    applyRangeOperation(gap);

    // The same CaretRange is reused for the content after the last child block.
    gap.setStart(endBlock.getEndContainer(), endBlock.getEndOffset());
    gap.setEnd(node, BoundaryPoint.lastOffsetOf(node));
    applyRangeOperation(gap);
  }
  
  // Fragments

  private void applyFragmentRules(BlockRange block, Range range)
  {
    // Level 3 is applied to each fragment's node, with the block unsuspended during the loop.
    // applyRule skips nodes that are not elements.
    if (block==null || range==null) return;
    int op = rules.getValueOrDefault(3);
    if (op!=1) {

      block.setSuspended(false);
      int n = ranges.size();
      Node node;
      for (int i=0; i<n; i++) {
        node = ((CaretRange)ranges.get(i)).getNode();
        applyRule(node, op, 3);
      }
      block.resume();
    }
  }
  
  // Paragraph

  private void applyParagraphRules(BlockRange block, Range range)
  {
    // Nothing happens when there are no fragments, when level 2 is set to 1, or when the block has
    // no paragraph container.
    if (block==null || range==null || ranges.isEmpty()) return;
    int op = rules.getValueOrDefault(2);
    if (op!=1) {

      Node paragraph = blockToolkit.getParagraphContainer(block);
      if (paragraph!=null) {
        try {
          Object range2;
          int n = ranges.size();
          for (int i=0; i<n; i++) {
            range2 = ranges.get(i);
            // Marked fragment ranges go into the shared lockedElements list that every
            // sub-operation holds.
            if (range2 instanceof CaretRange && ((CaretRange)range2).isMarked()) {
              lockedElements.add(range2);
            }
          }
          // Three steps in order: compute per-fragment edits, lift fragments out (removing their
          // wrapping tags when op is 3), then apply the inline edits.
          applyNodeRules(block, paragraph, op);
          moveFragmentsOut(block, paragraph, op==3);  
          applyInlineMarkup(block);
        }
        finally {
          // However the steps end, the per-fragment edits are dropped and lockedElements is reset
          // to hold only the getItems list.
          pendingEdits.clear();
          initLockedElements();
        }
      }
    }
  }
  
  private void applyNodeRules(BlockRange block, Node paragraph, int op)
  {
    // pendingEdits gets exactly one slot per fragment, so slot i lines up with ranges entry i in
    // applyInlineMarkup.
    block.setSuspended(false);
    int n = ranges.size();
    int m = rules.sizeOf(2);
    CaretRange range;
    Node node;
    List formats;
    FormatRule rule;
    FormatBase matcher;
    
    for (int i=0; i<n; i++) {
      // The null placeholder is added before the node check, so fragments without a node still
      // take a slot.
      pendingEdits.add(null);
      range = (CaretRange)ranges.get(i);
      node = range.getNode();
      if (node!=null) {
        formats = null;
        for (int j=0; j<m; j++) {
          rule = rules.getElement(j, 2);
          if (rule!=null) {
            matcher = rule.getMatcher();
            if (matcher!=null) {
              // Every level 2 rule appends to the same formats list. findRuleMatch takes the value
              // from the nearest matching ancestor below the paragraph.
              formats = collectRuleEdits(matcher, rule.getValueRule(), findRuleMatch(node, matcher, paragraph), formats, op);
            }
          }
        }
        if (formats!=null) {
          pendingEdits.set(pendingEdits.size()-1, formats);
        }
      }
    }
    block.resume();
  }

  private void moveFragmentsOut(BlockRange block, Node paragraph, boolean removeTag)
  {
    block.setSuspended(false);
    editorKit.lockElements(ranges);
    int n = ranges.size();
    Node node;
    CaretRange current;
    CaretRange next;
    CaretRange range;

    // ranges is not empty here, because applyParagraphRules returns early when it is, so entries 0
    // and n-1 exist.
    if (joinFragments) {
      // Gaps between fragments
      range = new CaretRange();
      // Strips the content between each fragment's end and the next fragment's start.
      for (int i=1; i<n; i++) {
        current = (CaretRange)ranges.get(i-1);
        next = (CaretRange)ranges.get(i);
        range.setStart(current.getEndContainer(), current.getEndOffset());
        range.setEnd(next.getStartContainer(), next.getStartOffset());
        applyRangeOperation(range);
      }

      // First fragment
      current = (CaretRange)ranges.get(0);
      // The range starts at the block start; setBoundary with false supplies its other end from
      // the boundary that pickBoundary chooses between the fragment start and the block start.
      range.setStart(block.getStartContainer(), block.getStartOffset());
      DomDisplayUtils.setBoundary(range, BoundaryPoint.pickBoundary(current.getStartBoundary(), block.getStartBoundary()), false);
      applyRangeOperation(range);
      
      // Last fragment
      current = (CaretRange)ranges.get(n-1);
      // The reused range takes its start from the boundary chosen between the last fragment's end
      // and the block end, and it ends at the block end.
      DomDisplayUtils.setBoundary(range, BoundaryPoint.pickBoundary(current.getEndBoundary(), block.getEndBoundary()), true);
      range.setEnd(block.getEndContainer(), block.getEndOffset());
      applyRangeOperation(range);      
    }

    if (removeTag) {
      // Each fragment's node is lifted so that it sits directly under the paragraph; fragments
      // with no usable node are skipped inside liftNode.
      for (int i=0; i<n; i++) {
        range = (CaretRange)ranges.get(i);
        node = findNodeForRange(range, paragraph);
        liftNode(node, paragraph);
      }
    }
    block.resume();
  }
  
  private Node findNodeForRange(Range range, Node paragraph)
  {
    // Non-collapsed text ranges in the same text node
    Node node = splitTextForRange(range, paragraph);
    if (node!=null) return node;

    // Other non-collapsed or collapsed ranges
    node = DomDisplayUtils.getCommonAncestor(range);
    if (hasOuterParent(node, paragraph)) return node;       
    if (range.getCollapsed()) {
      // Collapsed range
      node = range.getStartContainer();
      if (hasOuterParent(node, paragraph)) return node;       
    }
    return null;
  }

  private Node splitTextForRange(Range range, Node paragraph)
  {
    // Works only when the range lies in one text node whose parent is not the paragraph.
    CharacterData node = DomDisplayUtils.getTextContainer(range);
    if (hasOuterParent(node, paragraph)) {
      int length = node.getData().length();
      int start = range.getStartOffset();
      int end = range.getEndOffset();

      // Requires a non-empty range that overlaps the text. For example, start 3 and end 3 are
      // skipped, and start 6 on a 6-character node is skipped.
      if (start<end && start<length && end>0) {
        return splitText(node, start, end, length);
      }
    }
    return null;
  }
  
  private Node splitText(CharacterData node, int start, int end, int length)
  {
    // For text of length 6 with start 2 and end 4, the node is split at 4 first so that offset 2
    // still refers to the same character. The second split, at 2, then yields the piece for
    // offsets 2–4 through getNewText.
    if (start>0 && end<length) {
      ensureSplitOp();
      splitOp.splitAt(node, end);
      splitOp.doEdit();
      splitOp.splitAt(node, start);
      splitOp.doEdit();
      return splitOp.getNewText();
    }
    else if (start>0) {
      ensureSplitOp();
      splitOp.splitAt(node, start);
      splitOp.doEdit();
      return splitOp.getNewText();      
    }
    else if (end<length) {
      ensureSplitOp();
      splitOp.splitAt(node, end);
      splitOp.doEdit();
      return node;      
    }
    else {
      return node;
    }
  }
  
  private boolean hasOuterParent(Node node, Node paragraph)
  {
    // True only when the node has a parent and that parent is not the paragraph; false for null or
    // detached nodes.
    if (node!=null) {
      Node parent = node.getParentNode();
      return (parent!=null && parent!=paragraph);
    }
    return false;
  }
  
  private void liftNode(Node node, Node paragraph)
  {
    if (node==null) return;

    // PathIsolation runs with the paragraph as node and the fragment node as container, and it
    // selects itself.
    ensureMoveOp();
    moveOp.setNode(paragraph);
    moveOp.setContainer(node);
    moveOp.doEdit();

    // Each ancestor between the node and the paragraph is then cut, walking upward. The parent of
    // each ancestor is read before the ancestor is cut.
    Node parent = node.getParentNode();
    Node next;
    while (parent!=null && parent!=paragraph) {
      next = parent.getParentNode();
      ensureRemoveOp();
      removeOp.setCutNode(parent);
      removeOp.doEdit();
      parent = next;
    }
  }
  
  private void applyInlineMarkup(BlockRange block)
  {
    // The block is unsuspended and the fragments are locked while the inline edits run.
    block.setSuspended(false);
    editorKit.lockElements(ranges);
    ensureInlineOp();
    inlineOp.setBlock(block);
    int size = ranges.size();
    CaretRange range;
    List results;
    FormatValue op;
    
    for (int i=0; i<size; i++) {
      range = (CaretRange)ranges.get(i);
      // Fragments without a node, or with no edits in their pendingEdits slot, are left alone.
      if (range.getNode()==null) continue;
      results = (List)pendingEdits.get(i);

      if (results!=null) {
        int n = results.size();
        if (n>0) {
          // The range is taken out of lockedElements (matched by identity, not equals) while its
          // own edits run, and added back afterwards.
          ListUtil.removeByIdentity(lockedElements, range);
          inlineOp.setRange(range);
          for (int j=0; j<n; j++) {
            op = (FormatValue)results.get(j);
            // The edits for one fragment are applied one by one in the order collectRuleEdits
            // produced them.
            inlineOp.setFormat(op);
            inlineOp.doEdit();
          }
          lockedElements.add(range);
        }
      }
    }
    block.resume();  
  }
  
  // Block--

  private void applyBlockChanges(BlockRange block)
  {
    // Expects pendingEdits to hold FormatValue entries from collectNodeRules. Each one is applied
    // to the block in order.
    int n = pendingEdits.size();
    if (n>0) {
      ensureBlockOp();
      blockOp.setBlock(block);
      for (int i=0; i<n; i++) {
        blockOp.setFormat((FormatValue)pendingEdits.get(i));
        blockOp.doEdit();
      }
    }
  }
  
  private void applyBlockRules(BlockRange block)
  {
    // Level 4. The single element's rules are used only when the block is not an element boundary.
    if (block==null) return;
    int op = rules.getValueOrDefault(4);
    if (op!=1) {
    
      if (!block.isElementBoundary()) {
        Element node = block.getSingleElement();
        if (node!=null) {
          try {
            collectNodeRules(node, 4, op);
            // When op is 3 the element is unwrapped before its collected edits are applied to the
            // block, so the edits go through the block, not the element.
            if (op==3) {
              DomUtil.unwrapNode(node);
            }
            applyBlockChanges(block);
          }
          finally {
            pendingEdits.clear();
          }
        }
      }
      // A block with no inline content has its whole block range stripped. A block with inline
      // content goes to LineBreakCleanup instead.
      if (!block.hasInlineContent2()) {
        block.setSuspended(false);
        applyRangeOperation(block.getBlockRange());
        block.resume();
      }
      else {
        ensureWrapOp();
        wrapOp.setBlock(block);
        wrapOp.doEdit();
      }
    }
  }

  private void applyEmptyBlockRule(Node node)
  {
    if (node!=null) {
      // Level 5 belongs to empty blocks.
      int op = rules.getValueOrDefault(5);
      if (op!=1) {
        applyRule(node, op, 5);
      }
    }
  }
  
  private void applyContainerRule(Node node)
  {
    if (node!=null) {
      // Level 6. A container that has a container name gets the rule; any other container is cut
      // with NodeCutting.
      int op = rules.getValueOrDefault(6);
      if (op!=1) {
        if (editorKit.getContainerToolkit().hasContainerName(node)) {
          applyRule(node, op, 6);
        }
        else {
          ensureRemoveOp();
          removeOp.setCutNode(node);
          removeOp.doEdit();
        }
        // When no child block is found, the node's whole content is stripped.
        CaretRange block = blockLevelIterator.findFirstChildBlock(node);
        if (block==null) {
          applyRangeOperation(new CaretRange(node));
        }
      }
    }
  }
  
  private void applyListRule(Node node)
  {
    if (node!=null) {
      // Level 7. After the rule, the content between items and around them is stripped; a list
      // with no items has its whole content stripped.
      int op = rules.getValueOrDefault(7);
      if (op!=1) {
        applyRule(node, op, 7);
        
        Node firstItem = listToolkit.getFirstListItem(node);
        Node lastItem = listToolkit.getLastListItem(node);
        if (firstItem!=null && lastItem!=null) {
          Node item = firstItem;
          Node next;
          while (item!=null) {
            // The range runs from just after the current item to just before the next item.
            next = listToolkit.getNextListItem(item);
            if (next!=null) {
              // Content between list items
              CaretRange item2 = new CaretRange();
              item2.setStartAfter(item);
              item2.setEndBefore(next);
              applyRangeOperation(item2);
            }
            item = next;
          }
          CaretRange notitem = new CaretRange();
          // Content before the first and after the last list item
          notitem.setStart(node, 0);
          notitem.setEndBefore(firstItem);
          applyRangeOperation(notitem);
          // The same range is reused for the content after the last item.
          notitem.setStartAfter(lastItem);
          notitem.setEnd(node, BoundaryPoint.lastOffsetOf(node));
          applyRangeOperation(notitem);
        }
        else {
          applyRangeOperation(new CaretRange(node));
        }
      }
    }
  }
  
  private void applyListItemRule(Node node)
  {
    if (node!=null) {
      // Level 8. The element cleanup runs even when the rule level is 1.
      int op = rules.getValueOrDefault(8);
      if (op!=1) {
        applyRule(node, op, 8);
      }
      ensureCleanupOp();
      cleanupOp.setNode(node);
      cleanupOp.doEdit();
    }
  }
  
  private void applyTableRule(Node node)
  {
    if (node!=null) {
      // Level 9. A table without rows has its whole content stripped; a table with rows is left as
      // is here.
      int op = rules.getValueOrDefault(9);
      if (op!=1) {
        applyRule(node, op, 9);
        
        Node firstRow = tableToolkit.getFirstRow(node);
        if (firstRow==null) {
          applyRangeOperation(new CaretRange(node));
        }
      }
    }
  }
    
  private void applyTableRowRule(Node node)
  {
    if (node!=null) {
      // Level 10 works like the list rule, but on cells: content between cells, before the first
      // cell and after the last cell is stripped.
      int op = rules.getValueOrDefault(10);
      if (op!=1) {
        applyRule(node, op, 10);
        
        Node firstCell = tableToolkit.getFirstCell(node);
        Node lastCell = tableToolkit.getLastCell(node);
        if (firstCell!=null && lastCell!=null) {
          Node cell = firstCell;
          Node next;
          while (cell!=null) {
            next = tableToolkit.getNextCell(cell);
            if (next!=null) {
              CaretRange cell2 = new CaretRange();
              cell2.setStartAfter(cell);
              cell2.setEndBefore(next);
              applyRangeOperation(cell2);
            }
            cell = next;
          }
          CaretRange notcell = new CaretRange();
          // Content before the first and after the last cell
          notcell.setStart(node, 0);
          notcell.setEndBefore(firstCell);
          applyRangeOperation(notcell);
          // The same range is reused for the content after the last cell.
          notcell.setStartAfter(lastCell);
          notcell.setEnd(node, BoundaryPoint.lastOffsetOf(node));
          applyRangeOperation(notcell);
        }
        else {
          applyRangeOperation(new CaretRange(node));
        }
      }
    }
  }
  
  private void applyTableCellRule(Node node)
  {
    if (node!=null) {
      // Level 11. The element cleanup always runs, as it does for list items and captions.
      int op = rules.getValueOrDefault(11);
      if (op!=1) {
        applyRule(node, op, 11);
      }
      ensureCleanupOp();
      cleanupOp.setNode(node);
      cleanupOp.doEdit();
    }
  }
  
  private void applyCaptionRule(Node node)
  {
    if (node!=null) {
      // Level 12. The cleanup runs whatever the rule setting.
      int op = rules.getValueOrDefault(12);
      if (op!=1) {
        applyRule(node, op, 12);
      }
      ensureCleanupOp();
      cleanupOp.setNode(node);
      cleanupOp.doEdit();
    }
  }
  
  private void collectRange(Range range)
  {
    if (range!=null) {
      // A range of unknown kind is copied into a CaretRange and only has its content stripped.
      applyRangeOperation(new CaretRange(range));
    }
  }
  
  // Utilities
  
  private FormatValue findRuleMatch(Node node, FormatBase matcher, Node paragraph)
  {
    // Walks from the node up to, but not including, the paragraph. The first node the matcher
    // accepts gives the value; otherwise the matcher's default format is returned.
    while (node!=null && node!=paragraph) {
      if (matcher.matches(node)) {
        return matcher.fromNode(node);
      }
      node = node.getParentNode();
    }
    return matcher.createDefaultFormat();
  }
  
  private List collectRuleEdits(FormatBase matcher, FormatMapper ruleMapper, FormatValue value, List results, int op)
  {
    FormatValue value2;
    // With no mapper: op 2 adds the default format, and op 3 adds the value when it is valid. With
    // a mapper: a null mapping adds nothing; op 2 adds only the mapped value when its format
    // equals the matcher, or else the default and then the mapped value; op 3 adds the mapped
    // value when it is valid. Other ops add nothing.
    if (ruleMapper==null) {
      if (op==2) {
        // The list is created only when something is added, so a null return means no edits. A
        // non-null list passed in, such as pendingEdits, is appended to.
        if (results==null) results = newEditList();
        results.add(matcher.createDefaultFormat());
      }
      else if (op==3) {
        if (value.isValid()) {
          if (results==null) results = newEditList();
          results.add(value);
        }
      }
    }
    else {
      value2 = ruleMapper.map(value);
      if (value2!=null) {
        if (op==2) {
          if (matcher.equals(value2.getFormat())) {
            if (results==null) results = newEditList();
            results.add(value2);
          }
          else {
            if (results==null) results = newEditList();
            results.add(matcher.createDefaultFormat());
            results.add(value2);
          }
        }
        else if (op==3) {
          if (value2.isValid()) {
            if (results==null) results = newEditList();
            results.add(value2);
          }
        }
      }      
    }
    return results;
  }
  
  private List newEditList()
  {
    return new ArrayList();
  }
  
  private void applyRule(Node node, int operation, int ruleLevel)
  {
    // Only element nodes are handled. The edits are collected into pendingEdits, the node is
    // unwrapped when the operation is 3, and each edit is applied to the element in order.
    if (node==null || node.getNodeType()!=Node.ELEMENT_NODE) return;
    try {
      collectNodeRules(node, ruleLevel, operation);
      if (operation==3) {
        DomUtil.unwrapNode(node);
      }

      int count = pendingEdits.size();
      if (count>0) {
        ensureAttributeOp();
        attributeOp.setElement((Element)node);
        for (int i=0; i<count; i++) {
          attributeOp.setFormat((FormatValue)pendingEdits.get(i));
          attributeOp.doEdit();
        }
      }
    }
    finally {
      // Cleared in finally, so edits from one rule never carry over to the next call.
      pendingEdits.clear();
    }    
  }
  
  private void collectNodeRules(Node node, int ruleLevel, int op)
  {
    // The value for each rule is read from the node itself, not from its ancestors, and the
    // results are appended to pendingEdits.
    if (node==null || node.getNodeType()!=Node.ELEMENT_NODE) return;
    int n = rules.sizeOf(ruleLevel);
    FormatRule rule;
    FormatBase matcher;
    
    for (int i=0; i<n; i++) {
      rule = rules.getElement(i, ruleLevel);
      if (rule!=null) {
        matcher = rule.getMatcher();
        if (matcher!=null) {
          collectRuleEdits(matcher, rule.getValueRule(), matcher.fromNode(node), pendingEdits, op);
        }
      }
    }
  }
  
  private void applyRangeOperation(Range range)
  {
    // Null or collapsed ranges are skipped. Otherwise FragmentCollector runs mode 2 over the range
    // and records the nodes to keep, which are then reinserted.
    if (range==null || range.getCollapsed()) return;
    ensureFragmentCollector();
    fragmentCollector.setOperation(2);
    fragmentCollector.setRange(range);
    fragmentCollector.doEdit();
    List collected = fragmentCollector.collected;
    int size = collected.size();
    if (size>0) {
      // Reinsert the collected nodes at the start of the range
      ensureInsertOp();
      for (int i=0; i<size; i++) {
        // The position is read from the range again for each node, so every collected node is
        // inserted at the range's current start.
        insertOp.setInsertPosition(range.getStartContainer(), range.getStartOffset());
        insertOp.addNode((Node)collected.get(i));
        insertOp.doEdit();
      }
    }
  }
  
  /*- Inner Classes ---------------------------------------------------------*/
  
  final class FragmentCollector extends RangeOperation
  {
    /**
     * Public so the outer class can read it after doEdit. Before each node is removed, removeNode
     * records the nodes inside it that must survive; the list is cleared at the start of every
     * doEdit run, so it holds only the last run's results.
     */
    public ArrayList collected;
    
    public FragmentCollector(XMLEditorKit editorKit)
    {
      super(editorKit);
      collected = new ArrayList();
    }

    @Override
    public void doEdit()
    {
      collected.clear();
      super.doEdit();
    }
    
    @Override
    protected void removeNode(Node node)
    {
      // Collected before the base removal, while the node's subtree is still intact.
      collectFragmentNodes(node, collected);
      super.removeNode(node);
    }
    
    private void collectFragmentNodes(Node node, ArrayList collected)
    {
      // Keeps comment nodes whose text is StartFragment or EndFragment (case-insensitive) and
      // elements the kit reports as replaced, without descending into them. Any other node is
      // searched through its children.
      if (node==null) return;
      switch (node.getNodeType()) {
        case Node.COMMENT_NODE:
          String comment = node.getNodeValue();
          if (comment!=null && (comment.equalsIgnoreCase("StartFragment") || comment.equalsIgnoreCase("EndFragment"))) {
            collected.add(node);
            return;
          }          
          break;
        case Node.ELEMENT_NODE:
          if (getEditorKit().isReplacedElement(node)) {
            collected.add(node);
            return;
          }
          break;
        default:
          break;
      }
      for (Node child = node.getFirstChild(); child!=null; child = child.getNextSibling()) {
        collectFragmentNodes(child, collected);
      }
    }
  }
  
  /*- Implementation of EDF callbacks ---------------------------------------*/
  
  @Override
  protected CaretEditObserver createCaretLink()
  {
    // Caret handling for this operation comes from a CaretSelectionOperation.
    return new CaretSelectionOperation();
  }
  
  /*- Helper methods --------------------------------------------------------*/
  
  private void prepare()
  {
  }
  
  private void release()
  {
    // Only per-run state is reset. The lists are cleared, not replaced, because sub-operations
    // hold lockedElements.
    editorKit = null;
    inlineToolkit = null;
    blockToolkit = null;
    listToolkit = null;
    tableToolkit = null;
    blockLevelIterator = null;
    if (pendingEdits!=null) pendingEdits.clear();
    if (ranges!=null) ranges.clear();
    if (lockedElements!=null) lockedElements.clear();
  }

  private void initLockedElements()
  {
    // The getItems list is added as one entry, not its contents, and the same lockedElements
    // object is kept.
    lockedElements.clear();
    List list = getItems();
    if (list!=null) {
      lockedElements.add(list);
    }
  }
  
  private void ensureSplitOp()
  {
    // Each ensure method builds its operation once with editorKit and the shared lockedElements,
    // then passes on this operation's silent flag on every call.
    if (splitOp==null) {
      splitOp = new com.dallator.edf.nodeedit.TextSplit2(editorKit);
      splitOp.setItems(lockedElements);
    }
    splitOp.setSilent(isSilent());
  }

  private void ensureMoveOp()
  {
    if (moveOp==null) {
      moveOp = new com.dallator.edf.nodeedit.PathIsolation(editorKit);
      moveOp.setItems(lockedElements);
      // selectSelf is set only when the operation is created.
      moveOp.setSelectSelf(true);
    }
    moveOp.setSilent(isSilent());
  }

  private void ensureRemoveOp()
  {
    if (removeOp==null) {
      removeOp = new com.dallator.edf.nodeedit.NodeCutting(editorKit);
      removeOp.setItems(lockedElements);
    }
    removeOp.setSilent(isSilent());
  }
  
  private void ensureInlineOp()
  {
    if (inlineOp==null) {
      inlineOp = new com.dallator.edf.inline.InlineFormatting2(editorKit);
      inlineOp.setItems(lockedElements);
    }
    inlineOp.setSilent(isSilent());
    // The inline, block, attribute, wrap and cleanup operations also receive this operation's
    // recorder each time.
    inlineOp.setRecorder(getRecorder());
  }

  private void ensureFragmentCollector()
  {
    if (fragmentCollector==null) {
      fragmentCollector = new FragmentCollector(editorKit);
      fragmentCollector.setItems(lockedElements);
    }
    fragmentCollector.setSilent(isSilent());
  }
  
  private void ensureInsertOp()
  {
    if (insertOp==null) {
      insertOp = new com.dallator.edf.nodeedit.ChildInsertion(editorKit);
      insertOp.setItems(lockedElements);
    }
    insertOp.setSilent(isSilent());
  }
  
  private void ensureBlockOp()
  {
    if (blockOp==null) {
      blockOp = new BlockFormatAction(editorKit);
      blockOp.setItems(lockedElements);
    }
    blockOp.setSilent(isSilent());
    blockOp.setRecorder(getRecorder());
  }
  
  private void ensureAttributeOp()
  {
    if (attributeOp==null) {
      attributeOp = new ElementFormattingOperation2(editorKit);
      attributeOp.setItems(lockedElements);
    }
    attributeOp.setSilent(isSilent());
    attributeOp.setRecorder(getRecorder());
  }
  
  private void ensureWrapOp()
  {
    if (wrapOp==null) {
      wrapOp = new com.dallator.edf.inline.LineBreakCleanup(editorKit);
      wrapOp.setItems(lockedElements);
      // Mode 2 is set only when the operation is created.
      wrapOp.setMode(2);
    }
    wrapOp.setSilent(isSilent());
    wrapOp.setRecorder(getRecorder());
  }
  
  private void ensureCleanupOp()
  {
    if (cleanupOp==null) {
      cleanupOp = new ElementCleanupOperation(editorKit);
      // Reused by the root, list-item, cell and caption handlers, each of which sets the node
      // again before doEdit.
      cleanupOp.setItems(lockedElements);      
    }
    cleanupOp.setSilent(isSilent());
    cleanupOp.setRecorder(getRecorder());
  }
}
