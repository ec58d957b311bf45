package com.dallator.edf.lists;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockToolkit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.ElementFormattingOperation2;
import com.dallator.edf.nodeedit.NodeCutting;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
* An editing operation that applies list formats to a selection.
*/
public class ListFormatEdit extends com.dallator.edf.editop.EditOperation {
  private com.dallator.util.dom.CaretRange selection;
  private com.dallator.edf.format.FormatValue listFormat;
  private com.dallator.edf.format.FormatValue listItemFormat;

  private boolean modified;

  private XMLEditorKit kit;
  private ListToolkit listToolkit;
  private Node listNode;
  private com.dallator.edf.format.FormatValue currentListFormat;
  private Node listItemNode;
  private com.dallator.edf.format.FormatValue currentListItemFormat;

  private ArrayList subEdits;
  private ListItemMoveEdit listItemMove;
  private ListItemSplitEdit listItemSplit;
  private ElementFormattingOperation2 formatEdit;
  private ListRootCleanup listEdit;
  private com.dallator.edf.block.BlockFormatAction blockEdit;
  private com.dallator.edf.nodeedit.NodeInjection moveEdit;
  private NodeCutting listStructureEdit;



  /**
  * Creates an instance.
  */
  public ListFormatEdit() {
    this(null);
  }


  /**
  * Creates an instance operating on the given editor kit.
  *
  * @param kit the edited editor kit
  */
  public ListFormatEdit(XMLEditorKit kit) {
    super(kit, "List Formatting");
  }


  /**
  * Sets the selection whose elements are to be formatted as
  * list items.
  *
  * @param selection the selection to be formatted
  */
  public void setSelection(com.dallator.util.dom.CaretRange selection) {
    this.selection = selection;
  }


  /**
  * Returns the selection to be formatted as list items.
  *
  * @return the selection to be formatted
  */
  public com.dallator.util.dom.CaretRange getSelection() {
    return selection;
  }


  /**
  * Sets the formatting value that is to be applied to
  * the list.
  *
  * @param listFormat the format for the list
  */
  public void setListFormat(com.dallator.edf.format.FormatValue listFormat) {
    this.listFormat = listFormat;
  }


  /**
  * Returns the formatting value that is to be applied to
  * the list.
  *
  * @return the list format
  */
  public com.dallator.edf.format.FormatValue getListFormat() {
    return listFormat;
  }


  /**
  * Sets the formatting value that is to be applied to
  * the list item.
  *
  * @param listItemFormat the format for the list item
  */
  public void setListItemFormat(com.dallator.edf.format.FormatValue listItemFormat) {
    this.listItemFormat = listItemFormat;
  }


  /**
  * Returns the formatting value that is to be applied to
  * the list item.
  *
  * @return the list item format
  */
  public com.dallator.edf.format.FormatValue getListItemFormat() {
    return listItemFormat;
  }


  /**
  * Sets the editor kit to operate on.
  *
  * @param kit the edited editor kit
  */
  @Override
  public void setEditorKit(XMLEditorKit kit) {
    super.setEditorKit(kit);

    if(listItemMove != null) listItemMove.setEditorKit(kit);
    if(listItemSplit != null) listItemSplit.setEditorKit(kit);
    if(formatEdit != null) formatEdit.setEditorKit(kit);
    if(listEdit != null) listEdit.setEditorKit(kit);
    if(blockEdit != null) blockEdit.setEditorKit(kit);
    if(moveEdit != null) moveEdit.setEditorKit(kit);
    if(listStructureEdit != null) listStructureEdit.setEditorKit(kit);
  }


  /**
  * Determines whether this edit has modified the document in the last
  * request to apply changes to the document.
  *
  * @return <code>true</code> if and only if the last application of this edit resulted in changes to the document
  */
  public boolean isModified() {
    return modified;
  }


  /**
  * Performs the formatting operation on the element determined by the
  * current settings.
  */
  @Override
  public void doEdit() {
    // The modified flag is cleared first so isModified reports only on this run, even when an
    // early return follows.
    resetModified();

    try {
      kit = getEditorKit();
      listToolkit = getListToolkit();

      if     (kit == null
           || listToolkit == null
           || selection == null
           || listFormat == null
           || getTableToolkit3().isTableCaption(kit.getBlockLevelIterator().getBlockOf(selection))) return;
      // Restricted elements are refused only for interactive edits; a silent edit, as issued by
      // another operation, still proceeds.
      if(!isSilent() && kit.isRestrictedElement(selection, false, CssFlagMatcher.DEFAULT))   return;

      updateListFormat();
      updateListItemFormat();

      // Nothing is done unless the selection already resolves to a list or list item format, so a
      // selection outside any matching list is left untouched.
      if(currentListFormat != null || currentListItemFormat != null) {
        // The selection is locked while sub-edits restructure the DOM around it and unlocked
        // afterwards; an exception between lock and unlock leaves it locked.
        selection.setLocked(true);
        if(listFormat.isValid()) {
          recordUndoState();

          // A selection at the start of an existing list item reformats that item in place; any
          // other selection is wrapped in a new list and item.
          if(isListItemStart(selection))  applyListItemFormat();
          else    formatSingleBlock();
        }
        else if(listFormat.isEmpty() && listFormat.getBaseFormat().isFlagSet()) {
          recordUndoState();
          // The current formats are read again after the undo state is recorded, immediately
          // before the split.
          updateListFormat();
          updateListItemFormat();

          splitListItem();
        }
        modified = (listItemNode != null);
        selection.unlock();
      }
    }
    finally {
      // Runs on every exit, including the early returns and exceptions, so no node, toolkit or
      // sub-edit item of one run leaks into the next.
      clearState();
    }
  }


  /**
  * Applies list formatting to the selection.
  */
  private void formatSingleBlock() {
    // Only a block range can span several sibling nodes; any other caret range wraps just its
    // single container node.
    com.dallator.edf.block.BlockRange blockRange = (selection instanceof com.dallator.edf.block.BlockRange
                                    ? (com.dallator.edf.block.BlockRange)selection
                                    : null);
    if(blockRange != null) {
      blockRange.setLocked(true);

      // At element boundaries the range covers whole child nodes, from the child at the start
      // offset to the child before the end offset.
      if(blockRange.isElementBoundary()) {
        wrapNodesInList(com.dallator.util.dom.BoundaryPoint.childAt(blockRange.getStartContainer(),
                                                    blockRange.getStartOffset()),
                        com.dallator.util.dom.BoundaryPoint.childBefore(blockRange.getEndContainer(),
                                                       blockRange.getEndOffset()));
      }
      else {
        Element element = blockRange.getSingleElement();
        wrapNodesInList(element, element);
      }
      blockRange.unlock();
    }
    else {
      Node node = com.dallator.util.dom.DomDisplayUtils.getContainerNode(selection);
      wrapNodesInList(node, node);
    }

    // Both nodes stay null when wrapping was skipped, for example for nodes with different
    // parents, and then no rule or cleanup runs.
    if(listNode != null && listItemNode != null) {
      applyListFormattingRules();
      applyRootBlockFormats();

      // A default paragraph inside a single block is switched to the empty paragraph format, so
      // the new list item does not keep a redundant paragraph wrapper.
      if(blockRange != null && !blockRange.isElementBoundary()) {
        BlockToolkit blockToolkit = kit.getBlockToolkit();
        if(blockToolkit.isDefaultParagraph(blockRange, true)) {
          ensureBlockEdit();
          blockEdit.setBlock(blockRange);
          blockEdit.setFormat(blockToolkit.getEmptyParagraphFormat());
          blockEdit.setSilent(true);
          blockEdit.doEdit();
        }
      }

      ensureListEdit();
      listEdit.setRoot(listNode);
      listEdit.setSilent(isSilent());
      listEdit.doEdit();
    }
  }


  /**
  * Wraps a list item around the node(s) from the start to the end points.
  *
  * @param start the first node to be wrapped
  * @param end the last node to be wrapped
  */
  private void wrapNodesInList(Node start, Node end) {
    // Nothing is wrapped unless both ends exist and share one parent; the nodes between them are
    // moved as one sibling run.
    if(start == null || end == null)  return;

    Node startParent = start.getParentNode();
    Node endParent = end.getParentNode();
    if(startParent == null || startParent != endParent) return;

    ensureMoveEdit();
    moveEdit.setSilent(true);

    // The item is created first and wrapped around the nodes; the list is then wrapped around that
    // single item, giving list > item > original nodes.
    listItemNode = kit.createElement(startParent, getListItemElementName());
    if(listItemFormat != null) listItemFormat.applyTo(listItemNode);

    moveEdit.setWrapper(listItemNode);
    moveEdit.setContainer(startParent);
    moveEdit.setFirstNode(start);
    moveEdit.setLastNode(end);
    moveEdit.doEdit();

    listNode = kit.createElement(listItemNode, getListElementName());
    if(listFormat != null) listFormat.applyTo(listNode);

    moveEdit.setWrapper(listNode);
    // The container is read again because the item has just been inserted into startParent by the
    // first move.
    moveEdit.setContainer(listItemNode.getParentNode());
    moveEdit.setFirstNode(listItemNode);
    moveEdit.setLastNode(listItemNode);
    moveEdit.doEdit();
  }


  /**
  * Applies root block formats to the list.
  */
  private void applyRootBlockFormats() {
    com.dallator.edf.format.FormatValue rootFormat;
    com.dallator.edf.format.FormatValue elementFormat;
    int rootFormatCount = kit.getRootBlockFormatCount();
    for(int i = 0; i < rootFormatCount; i++) {
      rootFormat    = kit.getRootBlockFormat(i);
      // For every root block format that the selection carries validly, the selection falls back
      // to the parent format and the list element takes the specific one, so the format moves up
      // to the list.
      elementFormat = kit.getFormatForElement(selection, rootFormat);
      if(elementFormat != null && elementFormat.isValid()) {
        ensureFormatEdit();
        formatEdit.setSilent(true);
        formatEdit.setRange(selection);
        formatEdit.setFormat(elementFormat.getParentFormat());
        formatEdit.doEdit();

        formatEdit.setElement((Element)listNode);
        formatEdit.setFormat(elementFormat);
        formatEdit.doEdit();
        // The formatting operation may replace the element, so listNode is refreshed after every
        // change.
        listNode = formatEdit.getElement();
      }
    }
  }


  /**
  * Applies the settings of this operation to the list item referred
  * to by the current selection.
  */
  private void applyListItemFormat() {
    listItemNode = listToolkit.getListItemForElement(selection);
    if(listItemNode == null) return;

    // ensure selection ends at list item boundaries
    ensureListItemMove();
    listItemMove.setPositionAtBoundary(listItemNode, true);
    listItemMove.doEdit();
    listItemMove.setPositionAtBoundary(listItemNode, false);
    listItemMove.doEdit();

    if(listItemFormat != null) {
      ensureFormatEdit();
      formatEdit.setElement((Element)listItemNode);
      formatEdit.setFormat(listItemFormat);
      formatEdit.doEdit();
      // Formatting may rename or replace the element; later steps must use the returned node.
      listItemNode = formatEdit.getElement();
    }

    listNode = listToolkit.getListForListItem(listItemNode);
    if(listFormat != null) {
      ensureFormatEdit();
      formatEdit.setElement((Element)listNode);
      formatEdit.setFormat(listFormat);
      formatEdit.doEdit();
      listNode = formatEdit.getElement();
    }

    applyListFormattingRules();

    ensureListEdit();
    listEdit.setRoot(listNode);
    listEdit.setSilent(true);
    listEdit.doEdit();
  }


  /**
  * Splits a list item of the same or a lower list level than the formatted list at the current
  * selection position.
  */
  private void splitListItem() {
    listItemNode = listToolkit.getListItemForElement(selection);
    if(listItemNode == null) return;

    // The split is done at the start and then at the end of the selection so the selected part
    // becomes a list item of its own.
    selection.setLocked(true);
    ensureListItemSplit();
    listItemSplit.setSilent(true);
    listItemSplit.setPosition(kit.getStartBoundaryPoint(selection));
    listItemSplit.doEdit();
    listItemSplit.setPosition(kit.getEndBoundaryPoint(selection));
    listItemSplit.doEdit();
    selection.unlock();

    // After the splits the item holding the selection is a different node, so it is looked up
    // again.
    listItemNode = listToolkit.getListItemForElement(selection);

    // ensure selection ends at list item boundaries
    ensureListItemMove();
    listItemMove.setSilent(true);
    listItemMove.setPositionAtBoundary(listItemNode, true);
    listItemMove.doEdit();
    listItemMove.setPositionAtBoundary(listItemNode, false);
    listItemMove.doEdit();

    listNode = listToolkit.getListForListItem(listItemNode);
    if(listNode != null) {
      applyListFormattingRules();
      applyRootBlockFormatsToNode();
      resetParagraphFormat(selection);

      ensureListStructureEdit();
      // The item is cut out first and then its list, lifting the selected content out of the list
      // structure in two steps.
      listStructureEdit.setCutNode(listItemNode);
      listStructureEdit.doEdit();
      listStructureEdit.setCutNode(listNode);
      listStructureEdit.doEdit();
    }
  }


  /**
  * Applies the default paragraph format to the given range if it is a block
  * range at element boundaries.
  *
  * @param range the range to be reset
  */
  private void resetParagraphFormat(com.dallator.util.dom.CaretRange range) {
    if(range instanceof com.dallator.edf.block.BlockRange) {
      com.dallator.edf.block.BlockRange blockRange = (com.dallator.edf.block.BlockRange)range;

      if(blockRange.isElementBoundary()) {
        ensureBlockEdit();
        blockEdit.setBlock(blockRange);
        blockEdit.setFormat(getBlockToolkit().getDefaultParagraphFormat());
        blockEdit.setSilent(true);
        blockEdit.doEdit();
      }
    }
  }


  /**
  * Applies root block formats to the list node.
  */
  private void applyRootBlockFormatsToNode() {
    // The mirror of applyRootBlockFormats: the list's root block format is pushed down onto the
    // selection and the list falls back to the parent format.
    com.dallator.edf.format.FormatValue rootFormat;
    com.dallator.edf.format.FormatValue nodeFormat;
    int rootFormatCount = kit.getRootBlockFormatCount();
    for(int i = 0; i < rootFormatCount; i++) {
      rootFormat = kit.getRootBlockFormat(i);
      nodeFormat = kit.getFormatForNode(listNode, rootFormat);
      if(nodeFormat != null && nodeFormat.isValid()) {
        ensureFormatEdit();
        formatEdit.setSilent(true);
        formatEdit.setFormat(nodeFormat);
        formatEdit.setRange(selection);
        formatEdit.doEdit();

        formatEdit.setElement((Element)listNode);
        formatEdit.setFormat(nodeFormat.getParentFormat());
        formatEdit.doEdit();
        listNode = formatEdit.getElement();
      }
    }
  }


  /**
  * Applies matching rules from the edited list formatting rules.
  */
  private void applyListFormattingRules() {
    // Every matching rule is applied in list order, so later rules can overwrite formats set by
    // earlier ones.
    ListFormatRuleList rules = listToolkit.getListFormattingRuleList();
    int ruleCount = rules.getRuleCount();
    ListFormatRule rule;
    for(int i = 0; i < ruleCount; i++) {
      rule = rules.getRule(i);
      if(matchesRule(rule)) applyRule(rule);
    }
  }


  /**
  * Determines whether the current formatting settings match the given rule.
  *
  * @param rule the rule to be tested
  * @return <code>true</code> if and only if this rule should be applied to the selection
  */
  private boolean matchesRule(ListFormatRule rule) {
    com.dallator.edf.format.FormatBase format = rule.getFormat();
    // Every criterion a rule sets must hold; criteria it leaves null are ignored.
    if(format != null) if(!listFormat.getBaseFormat().equals(format)) return false;

    com.dallator.edf.format.FormatTransition transition = rule.getTransition();
    if(transition != null)  if(!transition.accepts(currentListFormat, listFormat)) return false;

    com.dallator.util.dom.NodeMatcher nodeMatcher = rule.getNodeMatcher();
    if(nodeMatcher != null) if(!nodeMatcher.matches(listNode)) return false;

    com.dallator.edf.format.FormatBase itemFormat = rule.getItemFormat();
    // A rule with an item criterion never matches while no list item format is set.
    if(itemFormat != null)  if(listItemFormat == null
                        || !itemFormat.equals(listItemFormat.getBaseFormat())) return false;

    com.dallator.edf.format.FormatTransition itemTransition = rule.getItemTransition();
    if(itemTransition != null)  if(listItemFormat == null
                            || !itemTransition.accepts(currentListItemFormat, listItemFormat)) return false;
    com.dallator.edf.format.FormatSet formatSet = rule.getFormatSet();
    if(formatSet != null) if(!formatSet.matches(kit.getFormatForElement(selection, formatSet.getFormatDescriptor()))) return false;

    // A rule with no criteria at all never matches, so an empty rule cannot apply to every list.
    return (format != null
           || transition != null
           || nodeMatcher != null
           || itemFormat != null
           || itemTransition != null
           || formatSet != null);
  }


  /**
  * Applies a matching rule to the current selection.
  *
  * @param rule the rule to be applied
  */
  private void applyRule(ListFormatRule rule) {
    if(rule == null)  return;

    int listCount = rule.getListFormatCount();
    if(listCount > 0) {
      ensureFormatEdit();
      formatEdit.setElement((Element)listNode);
      formatEdit.setSilent(true);
      for(int j = 0; j < listCount; j++) {
        formatEdit.setFormat(rule.getListFormatAt(j));
        formatEdit.doEdit();
      }
      // The element returned after the last format is kept, since each pass may replace it.
      listNode = formatEdit.getElement();
    }
    int itemCount = rule.getItemFormatCount();
    if(itemCount > 0) {
      ensureFormatEdit();
      formatEdit.setElement((Element)listItemNode);
      formatEdit.setSilent(true);
      for(int j = 0; j < itemCount; j++) {
        formatEdit.setFormat(rule.getItemFormatAt(j));
        formatEdit.doEdit();
      }
      listItemNode = formatEdit.getElement();
    }
    if(rule.getSelectionFormatCount() > 0) {
      ensureFormatEdit();
      formatEdit.setRange(selection);
      formatEdit.setSilent(true);
      for(int j = 0; j < rule.getSelectionFormatCount(); j++) {
        formatEdit.setFormat(rule.getSelectionFormatAt(j));
        formatEdit.doEdit();
      }
    }
  }


  /**
  * Determines the current list format for the given selection.
  */
  private void updateListFormat() {
    // Requires listFormat to be non-null; doEdit checks this before calling.
    currentListFormat = listToolkit.getListFormatForElement(selection,
                                            listFormat.getBaseFormat());
  }


  /**
  * Determines the current list item format for the given selection.
  */
  private void updateListItemFormat() {
    currentListItemFormat = (listItemFormat != null
                        ? listToolkit.getListItemFormatForElement(selection,
                                            listItemFormat.getBaseFormat())
                        : null);
  }


  /**
  * Tests whether the given range is the first element of a list item
  * that belongs to a list.
  *
  * @param range the range to be tested
  * @return <code>true</code> if and only if this range is the first element of a list item
  */
  private boolean isListItemStart(Range range) {
    // Holds only when the range equals the first element of an item that sits inside a list.
    Node listItem = listToolkit.getListItemForElement(range);
    if(listItem != null) {
      if(listToolkit.getListForListItem(listItem) != null) {
        if(range.equals(listToolkit.getFirstElement(listItem))) return true;
      }
    }
    return false;
  }


  /**
  * Returns the element name for the list, taken from the list format or,
  * if that has none, from the list configuration.
  *
  * @return the element name of the list
  */
  private String getListElementName() {
    // A name from the format takes precedence over the configured default style; null results when
    // neither exists.
    if(listFormat != null) {
      String format = listFormat.getName();
      if(format != null)  return format;
    }

    ListStyleProvider listConfig = kit.getListConfig();
    if(listConfig != null)  return listConfig.getDefaultStyle();

    return null;
  }


  /**
  * Returns the element name for the list item, taken from the list item format or,
  * if that has none, from the list configuration.
  *
  * @return the element name of the list item
  */
  private String getListItemElementName() {
    if(listItemFormat != null) {
      String format = listItemFormat.getName();
      if(format != null)  return format;
    }

    ListStyleProvider listConfig = kit.getListConfig();
    if(listConfig != null)  return listConfig.getDefaultLabel();

    return null;
  }


  /**
  * Resets the modified state of this edit operation.
  */
  private void resetModified() {
    modified = false;
  }


  /**
  * Resets the internal state of this operation.
  */
  private void clearState() {
    kit = null;
    listToolkit = null;
    listNode = null;
    currentListFormat = null;
    listItemNode = null;
    currentListItemFormat = null;

    if(subEdits != null)  subEdits.clear();
  }


  /**
  * Saves this state to this operation's undo state.
  */
  private void recordUndoState() {
    // Each recorded state is appended to subEdits, which every sub-edit shares through
    // updateItems, so they all record into one undo list.
    if(subEdits == null)  subEdits = new ArrayList();

    List items = readItems();
    if(items != null) subEdits.add(items);
  }


  /**
  * Ensures this edit has an initialized list item move edit applied.
  */
  private void ensureListItemMove() {
    // The sub-edit is created lazily on first use and reused afterwards; setEditorKit keeps its
    // kit in step with this one.
    if(listItemMove == null) {
      listItemMove = new ListItemMoveEdit(kit);
      listItemMove.updateItems(subEdits);
    }
  }


  /**
  * Ensures this edit has an initialized list item split edit applied.
  */
  private void ensureListItemSplit() {
    if(listItemSplit == null) {
      listItemSplit = new ListItemSplitEdit(kit);
      listItemSplit.updateItems(subEdits);
    }
  }


  /**
  * Ensures this edit has an initialized format edit applied.
  */
  private void ensureFormatEdit() {
    if(formatEdit == null) {
      formatEdit = new ElementFormattingOperation2(kit);
      formatEdit.updateItems(subEdits);
    }
  }


  /**
  * Ensures this edit has an initialized list root formatting edit applied.
  */
  private void ensureListEdit() {
    if(listEdit == null) {
      listEdit = new ListRootCleanup(kit);
      listEdit.updateItems(subEdits);
    }
  }


  /**
  * Ensures this edit has an initialized block format edit applied.
  */
  private void ensureBlockEdit() {
    if(blockEdit == null) {
      blockEdit = new com.dallator.edf.block.BlockFormatAction(kit);
      blockEdit.updateItems(subEdits);
    }
  }


  /**
  * Ensures this edit has an initialized node move edit applied.
  */
  private void ensureMoveEdit() {
    if(moveEdit == null) {
      moveEdit = new com.dallator.edf.nodeedit.NodeInjection(kit);
      moveEdit.updateItems(subEdits);
    }
  }


  /**
  * Ensures this edit has an initialized list structure edit applied.
  */
  private void ensureListStructureEdit() {
    if(listStructureEdit == null) {
      listStructureEdit = new NodeCutting(kit);
      listStructureEdit.updateItems(subEdits);
    }
  }

}
