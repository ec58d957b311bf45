/*
 * Converts a DOM node, a document or a range into plain text by walking the DOM while consulting
 * the box views in the editor component's view root. Those views decide which nodes are skipped as
 * invisible, supply CSS generated before and after text and list markers, and lay out table cells.
 * Each public transform call reaches renderNode, which classifies a node with the comment, list
 * and table toolkits and the editor kit, then appends to one StringBuffer passed down the
 * recursion. Blocks, list items, tables and empty blocks end with a newline, while inline content
 * is concatenated. The toolkits are cached in setEditorKit, and the flags shape the output of
 * later calls.
 */
package com.dallator.edf.util;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.LineReader;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.RangeToolkit;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.edf.TableEditor;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.ListItemMarker;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.ViewRoot;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * A ToPlainTextTransformer transforms a document to plain text.
 */
public class ToPlainTextTransformer {

  /**
   * Holds the editor kit to be used. 
   */
  private XMLEditorKit editorKit = null;
  
  /**
   * Holds the comment toolkit to be used. 
   */
  private CommentToolkit commentToolkit = null;
  
  /**
   * Holds the list toolkit to be used. 
   */
  private ListToolkit listToolkit = null;
  
  /**
   * Holds the table toolkit to be used. 
   */
  private TableToolkit tableToolkit = null;

  /**
   * Holds the flag whether list item lines are separated from the marker 
   * by tabs. 
   */
  private boolean tabsEnabled = false;
  
  /**
   * Holds the flag whether content of generated before and after pseudo 
   * nodes is included. 
   */
  private boolean beforeAfterTextEnabled = true;
  
  /**
   * Holds whether markers are included or not. 
   */
  private boolean markerTextEnabled = true;
  
  /**
   * Holds whether comments should be put in brackets. 
   */
  private boolean commentConversionEnabled = true;
  
  /**
   * Holds whether or not sublists are included. 
   */
  private boolean subListIncluded = true;

  /**
   * Creates a ToPlainTextTransformer for the specified <code>EditorKit</code>. 
   */
  public ToPlainTextTransformer(XMLEditorKit editorKit) {    
    super();
    // Besides storing the kit, this caches its list, table and comment toolkits; a null kit makes
    // every public method return null.
    setEditorKit(editorKit);
  }

  /**
   * Transforms the given document to plain text. Using the document's root
   * element as starting point. 
   */
  public String transform(Document document) {    
    if (editorKit == null || document == null) {
      return null;
    }
    // The editor kit may name a root other than the document element; when it gives none, the
    // document element is the fallback.
    Node documentRoot = editorKit.getDocumentRoot(document);
    if (documentRoot == null) {
      documentRoot = document.getDocumentElement();
    }
    return transform(documentRoot);
  }
  
  /**
   * Transforms the given node to plain text. Using the node as starting point. 
   */
  public String transform(Node node) {
    if (editorKit == null || node == null) {
      return null;
    }
    // A Document passed as a Node goes to the Document overload, so rendering starts at the
    // editor's document root rather than at the Document node itself.
    if (node instanceof Document) {
      return transform((Document) node);
    }
    else {
      StringBuffer resultText = new StringBuffer();
      renderNode(node, resultText);
      return resultText.toString();
    }
  }
  
  /**
   * Transforms the given range to plain text. Renders all contained nodes. 
   * Returns <code>null</code> if the given range isn't a block, a single node 
   * or a fragment. 
   */
  public String transform(Range range) {
    if (editorKit == null || range == null) {
      return null;
    }
    // A block with no inline content or with only spaces yields an empty string, not null. An
    // anonymous block has no element to render, so its text is read straight from the range.
    if (range instanceof Block) {
      Block block = (Block) range;
      if (block.hasInlineContent() && !block.isSpaceOnly()) {
        if (block.isAnonymous()) {
          return rangeText(range);
        }
        else {
          return transform(block.getBlockElement());
        }
      }
      else {
        return "";
      }
    }
    else if (RangeToolkit.isSingleNodeFragment(range)) {
      // A range covering exactly one node renders that whole node, including its generated text.
      return transform(RangeToolkit.getSingleNodeFragmentNode(range));
    }
    else if (RangeToolkit.isFragment(range)) {
      return rangeText(range);
    }
    else {
      return null;
    }
  }
  
  /**
   * Evaluates and returns the generated text that would occur before the
   * render text of the given node. 
   */
  public String getBeforeText(Node node) {
    if (editorKit == null || node == null) {
      return null;
    }
    return generatedText(node, true);
  }
  
  /**
   * Evaluates and returns the marker text that would occur before the
   * render text of the given node. 
   */
  public String getMarkerText(Node node) {
    if (editorKit == null || node == null) {
      return null;
    }
    // Non-list-items return null. The loop counts preceding items: the first item has none, so
    // index stays 0; the third loops three times, giving 2. That matches renderList's zero-based
    // index, so a visible ordered item without a view marker gets "3.". The markerTextEnabled flag
    // is not consulted here.
    if (listToolkit.isListItem(node)) {
      Node list = listToolkit.getListForListItem(node);
      int index = -1;
      Node currentNode = node;
      while (currentNode != null) {
        index++;
        currentNode = listToolkit.getPreviousListItem(currentNode);
      }
      boolean isOrderedList = listToolkit.isOrderedList(list);
      return resolveMarker(node, isOrderedList, index);
    }
    else {
      return null;
    }
  }
  
  /**
   * Evaluates and returns the generated text that would occur after the
   * render text of the given node. 
   */
  public String getAfterText(Node node) {
    if (editorKit == null || node == null) {
      return null;
    }
    return generatedText(node, false);
  }

  private void renderNode(Node node, StringBuffer resultText) {
    // A node without a visible box produces nothing, and neither do its children, since recursion
    // only happens below this check.
    BlockBox view = getVisibleBoxView(node, true);
    if (view == null) {
      return;
    }
    // The order of tests matters: comment markers and list and table structure are matched before
    // the generic empty-block and block tests, so a table element gets table rendering even if it
    // also counts as a block. Comment nodes never have their children rendered, and with
    // conversion off they contribute nothing.
    if (commentToolkit.isCommentStartNode(node)) {
      if (commentConversionEnabled) {
        appendCommentStart(node, resultText);
      }
    }
    else if (commentToolkit.isCommentEndNode(node)) {
      if (commentConversionEnabled) {
        appendCommentEnd(node, resultText);
      }
    }
    else if (listToolkit.isList(node)) {
      renderList(node, resultText);
    }
    else if (listToolkit.isListItem(node)) {
      // A list item reached outside renderList uses index 0 and the non-numeral fallback, so
      // without a view marker it is prefixed with "*".
      renderListItem(node, false, 0, resultText);
    }
    else if (tableToolkit.isTable(node)) {
      renderTable(node, resultText);
    }
    else if (tableToolkit.isTableGroup(node)) {
      renderTableGroup(node, resultText);
    }
    else if (tableToolkit.isTableRow(node)) {
      renderTableRow(node, resultText);
    }
    else if (tableToolkit.isTableCell(node)) {
      renderTableCell(node, resultText);
    }
    else if (tableToolkit.isTableCaption(node)) {
      renderTableCaption(node, resultText);
    }
    else if (editorKit.isEmptyBlockElement(node)) {
      renderEmptyBlock(node, resultText);
    }
    else if (editorKit.isBlock(node)) {
      renderBlock(node, resultText);
    }
    else {
      // Everything unclassified, text nodes included, falls through to inline rendering.
      renderInline(node, view, resultText);
    }
  }
  
  private void renderChildren(Node node, StringBuffer resultText) {
    for (Node child = node.getFirstChild(); child != null;
        child = child.getNextSibling()) {
      // With subListIncluded off, only lists that are direct children are skipped; lists nested
      // deeper inside other child elements are still rendered.
      if (subListIncluded || !listToolkit.isList(child)) {
        renderNode(child, resultText);
      }
    }
  }
    
  private void appendCommentStart(Node node, StringBuffer resultText) {
    // Produces " [uid >>] ", where uid is the comment node's UID attribute value.
    resultText.append(" [");
    resultText.append(
        DOMToolkit.getAttribute(node, commentToolkit.getUIDAttr(), "", true));
    resultText.append(" >>] ");
  }

  private void appendCommentEnd(Node node, StringBuffer resultText) {
    // Produces " [<< uid - author: 'text' - date] " from the comment node's attributes; the author
    // falls back to "?" rather than an empty string.
    resultText.append(" [<< ");
    resultText.append(
        DOMToolkit.getAttribute(node, commentToolkit.getUIDAttr(), "", true));
    resultText.append(" - ");
    resultText.append(
        DOMToolkit.getAttribute(node, commentToolkit.getAuthorAttr(), "?", true));
    resultText.append(": '");
    resultText.append(
        DOMToolkit.getAttribute(node, commentToolkit.getTextAttr(), "", true));
    resultText.append("' - ");
    resultText.append(
        DOMToolkit.getAttribute(node, commentToolkit.getDateAttr(), "", true));
    resultText.append("] ");
  }

  private void renderList(Node list, StringBuffer resultText) {
    if (list == null) {
      return;
    }
    boolean isOrderedList = listToolkit.isOrderedList(list);
    // The index advances for every item, including those renderListItem drops as invisible, so
    // fallback numbering still counts hidden items.
    int listItemIndex = 0;
    Node listItem = listToolkit.getFirstListItem(list);
    while (listItem != null) {
      renderListItem(listItem, isOrderedList, listItemIndex, resultText);
      listItem = listToolkit.getNextListItem(listItem);
      listItemIndex++;
    }
  }

  private void renderListItem(Node listItem, boolean useArabicNumerals,
      int listItemIndex, StringBuffer resultText) {
    // Invisible items contribute nothing, not even their trailing newline.
    if (listItem == null || !hasVisibleBox(listItem)) {
      return;
    }
    // Get list item content 
    StringBuffer itemText = new StringBuffer();
    renderChildren(listItem, itemText);
    String itemData = itemText.toString();
    if (itemData == null) {
      return;
    }
    // Setup variables
    ItemData data = new ItemData(itemData);
    String marker;
    if (markerTextEnabled) {
      marker = resolveMarker(listItem, useArabicNumerals, listItemIndex);
    }
    else {
      marker = "";
    }
    // Continuation lines are indented by the marker's length. Example with marker "1.", tabs off
    // and item text "a" then "b": the first line is "1." + " " + before + " " + "a", the second is
    // two spaces + " " + "b".
    int markerLength = marker.length();
    String before = beforeGeneratedText(listItem);
    if (StringToolkit.hasContent(before)) {
      // The before and after texts get a trailing space only when they are non-empty, so empty
      // generated text adds no padding.
      before = before + StringToolkit.STRING_SPACE;
    }
    String after = afterGeneratedText(listItem);
    if (StringToolkit.hasContent(after)) {
      after = after + StringToolkit.STRING_SPACE;
    }
    boolean firstLine = true;
    // Render list item content
    while (data.hasNext()) {
      if (firstLine) {
        resultText.append(marker);
        if (markerLength > 0) {
          resultText.append(" ");
        }
        resultText.append(before);
        firstLine = false;
      }
      else {
        StringToolkit.appendCharacter(resultText, ' ', markerLength);
      }
      if (tabsEnabled) {
        resultText.append('\t');
      }
      else {
        resultText.append(' ');
      }
      resultText.append(data.getNextLine());
      if (data.hasNext()) {
        resultText.append(StringToolkit.STRING_NEW_LINE);
      }
    }
    // Render list item after content
    if (!firstLine) {
      resultText.append(after);
    }
    resultText.append(StringToolkit.STRING_NEW_LINE);
  }
  
  private String resolveMarker(Node listItem, boolean useArabicNumerals, 
      int listItemIndex) {
    // A marker from the view (CSS list style) wins. Otherwise the fallback is index+1 followed by
    // "." for ordered lists (index 4 gives "5.") or "*" otherwise. An invisible item gets an empty
    // marker.
    BlockBox boxView = getVisibleBoxView(listItem, true);
    if (boxView != null) {
      ListItemMarker marker = boxView.getListItemMarker();
      if (marker != null) {
        return marker.getText();
      }
      else {
        if (useArabicNumerals) {
          return Integer.toString(listItemIndex + 1) + ".";
        }
        else {
          return "*";
        }
      }
    }
    else {
      return "";
    }
  }
  
  private void renderTable(Node table, StringBuffer resultText) {
    if (table != null) {
      // renderNode has already found a visible box for this node through the same lookup, so the
      // view is non-null when reached from there.
      BlockBox tableBoxView = getVisibleBoxView(table, true);
      renderTableRows(tableBoxView, resultText);
    }
  }
  
  private void renderTableRows(BlockBox tableBoxView, 
      StringBuffer resultText) {
    // Walks box children rather than DOM children: captions are rendered, nested table formatting
    // contexts are recursed into, and row groups are rendered row by row. Other boxes are ignored.
    // Each level appends its own newline, so a nested formatting context adds an extra blank line.
    BlockBox nextBoxView = tableBoxView.getFirstChild();
    while (nextBoxView != null) {
      if (nextBoxView.isTableCaption()) {
        renderTableCaption(nextBoxView.getNode(), resultText);
      }
      else if (nextBoxView.isTableFormattingContext()) {
        renderTableRows(nextBoxView, resultText);
      }
      else if (nextBoxView.isTableRowGroup()) {
        renderTableRowGroup((RowGroupBox) nextBoxView, resultText);
      }
      nextBoxView = nextBoxView.getNextSibling();
    }
    resultText.append('\n');
  }
  
  private void renderTableGroup(Node tableGroup, StringBuffer resultText) {
    // Casts the node's box to RowGroupBox, so it relies on the table toolkit's group test matching
    // the box type.
    renderTableRowGroup(
        (RowGroupBox) getVisibleBoxView(tableGroup, true), resultText);
  }
  
  private void renderTableRow(Node tableRow, StringBuffer resultText) {
    TableRowBox2 tableRowBoxView = 
      (TableRowBox2) getVisibleBoxView(tableRow, true);
    // The row's cells come from the table model by column slot, so a spanning cell can occupy
    // several slots; renderTableRowCells filters those repeats.
    List<?> tableCellRow = 
      TableEditor.getRowCells(tableRowBoxView.getTable(), tableRowBoxView.getRowIndex());
    renderTableRowCells(tableCellRow, tableRowBoxView.getRowIndex(), 
        resultText);
  }
  
  private void renderTableCell(Node tableCell, StringBuffer resultText) {
    renderChildren(tableCell, resultText);
  }

  private void renderTableCaption(Node tableCaption, StringBuffer resultText) {
    renderContent(tableCaption, resultText, false);
    resultText.append(StringToolkit.STRING_NEW_LINE);
  }
  
  private void renderTableRowGroup(RowGroupBox tableRowGroupBox, 
      StringBuffer resultText) {
    TableBox table = tableRowGroupBox.getTable();
    if (table != null) {
      // A row group's box may have twins. The last row index is taken from the last child of the
      // last twin, and the loop is also capped by the table's total row count.
      int rowCount = table.getSharedTableData().getRowBoxes().size();
      int firstRow = tableRowGroupBox.getFirstRow().getRowIndex();
      int lastRow = 
        ((TableRowBox2) tableRowGroupBox.getLastTwin().getLastChild())
            .getRowIndex();
      for (int rowIdx = firstRow; 
          rowIdx < rowCount && rowIdx <= lastRow; rowIdx++) {
        renderTableRowCells(TableEditor.getRowCells(table, rowIdx), 
            rowIdx, resultText);
      }
    }
  }
  
  private void renderTableRowCells(List<?> tableCellRow, int rowNumber, 
      StringBuffer resultText) {
    for (int cellIdx = 0; cellIdx < tableCellRow.size(); cellIdx++) {
      TableCellBox tableCellBoxView = 
        (TableCellBox) tableCellRow.get(cellIdx);
      // A spanning cell is rendered only in the slot at its own start row and start column.
      // Example: a cell spanning columns 0 and 1 appears in slots 0 and 1, but slot 1 has start
      // column 0, not 1, so it is skipped. Cells of a row are concatenated with no separator.
      if (tableCellBoxView != null && tableCellBoxView.getStartRow() == rowNumber 
          && tableCellBoxView.getStartColumn() == cellIdx) {
        Node tableCellElement = tableCellBoxView.getNode();
        if (tableCellElement != null) {
          renderTableCell(tableCellElement, resultText);
        }
      }
    }
  }

  /**
   * Output is "before after" plus a newline, with the space only when both generated texts are
   * non-empty.
   */
  private void renderEmptyBlock(Node node, StringBuffer resultText) {
    String before = beforeGeneratedText(node);
    String after = afterGeneratedText(node);
    resultText.append(before);
    if (StringToolkit.hasContent(after)) {
      if (StringToolkit.hasContent(before)) {
        resultText.append(StringToolkit.STRING_SPACE);
      }
      resultText.append(after);
    }
    resultText.append('\n');
  }

  private void renderBlock(Node block, StringBuffer resultText) {
    renderContent(block, resultText, false);
    resultText.append('\n');
  }

  private void renderInline(Node inline, BlockBox boxView,
      StringBuffer resultText) {
    // Elements render their children with generated text and a trailing space after non-empty
    // after text; text nodes append their raw value. Other node kinds add no text but can still
    // trigger the newline below.
    if (editorKit.isInline(inline) || editorKit.isInlineBlock(inline)) {
      if (DOMToolkit.isElementNode(inline)) {
        renderContent(inline, resultText, true);
      }
      else if (DOMToolkit.isTextNode(inline)) {
        appendText(inline, resultText);
      }
    }
    if (boxView.getNode() == inline && boxView.getParent().isBlockBoxView()
        && boxView.getParent().getNode() == null) {
      // Inline content directly inside an anonymous block box ends its line
      resultText.append('\n');
    }
  }

  private void appendText(Node textNode, StringBuffer resultText) {
    if (textNode != null) {
      // Text and CDATA nodes give their value directly; any other node collects the text of all
      // its descendants.
      if (DOMToolkit.isTextOrCDATANode(textNode)) {
        resultText.append(textNode.getNodeValue());
      }
      else {
        Node child = textNode.getFirstChild();
        while (child != null) {
          appendTextRecursive(child, resultText);
          child = child.getNextSibling();
        }
      }
    }
  }
  
  /**
   * Children are visited before the node's own value, so descendant text comes out in document
   * order.
   */
  private void appendTextRecursive(Node node, StringBuffer resultText) {
    Node child = node.getFirstChild();
    while (child != null) {
      appendTextRecursive(child, resultText);
      child = child.getNextSibling();
    }
    if (DOMToolkit.isTextOrCDATANode(node)) {
      resultText.append(node.getNodeValue());
    }
  }

  private String rangeText(Range range) {
    // A range inside one text or CDATA node returns its selected substring, but only when that
    // node has a visible box.
    if (RangeToolkit.isTextOrCDATAFragment(range)) {
      Node textNode = range.getStartContainer();
      if (DOMToolkit.isTextNode(textNode) && hasVisibleBox(textNode)) {
        return RangeToolkit.getTextOrCDATAFragmentContent(range);
      }
      else {
        return "";
      }
    }
    else {
      // Both offsets are read against the start container, so the range is treated as a run of
      // that container's children. Offsets 1 and 3 render children 1 and 2. If no child exists at
      // the end offset, endNode is null and the loop runs to the last sibling.
      Node startNode = range.getStartContainer();
      int startNodeOffset = range.getStartOffset();
      int endNodeOffset = range.getEndOffset();
      if (endNodeOffset > startNodeOffset) {
        Node currRenderNode = DOMToolkit.getChild(startNode, startNodeOffset);
        Node endNode = DOMToolkit.getChild(startNode, endNodeOffset);
        StringBuffer resultText = new StringBuffer();
        while (currRenderNode != null && currRenderNode != endNode) {
          renderNode(currRenderNode, resultText);
          currRenderNode = currRenderNode.getNextSibling();
        }
        return resultText.toString();
      }
      else {
        return "";
      }
    }
  }

  private void renderContent(Node node, StringBuffer resultText, 
      boolean appendSpace) {
    String before = beforeGeneratedText(node);
    String after = afterGeneratedText(node);
    resultText.append(before);
    // The length recorded here lets a space be inserted between the before text and the content
    // afterwards. The space is added only when the before text is non-empty and something follows
    // it. Example: before "Note:", children "x" gives "Note: x", while before "Note:" with no
    // children and no after text stays "Note:". No space is placed before the after text.
    int length = resultText.length();
    renderChildren(node, resultText);
    if (StringToolkit.hasContent(before) 
        && (resultText.length() > length || StringToolkit.hasContent(after))) {
      resultText.insert(length, StringToolkit.STRING_SPACE);
    }
    resultText.append(after);
    if (appendSpace && StringToolkit.hasContent(after)) {
      resultText.append(StringToolkit.STRING_SPACE);
    }
  }
  
  private String beforeGeneratedText(Node node) {
    // When generated text is disabled this yields "", never null, so callers can append and test
    // it directly.
    if (beforeAfterTextEnabled) {
      return generatedText(node, true);
    }
    else {
      return "";
    }
  }
  
  private String afterGeneratedText(Node node) {
    if (beforeAfterTextEnabled) {
      return generatedText(node, false);
    }
    else {
      return "";
    }
  }
  
  private String generatedText(Node node, boolean resolveBeforeText) {
    BlockBox boxView = null;
    List<?> generatedBoxes = null;
    if (resolveBeforeText) {
      // Before text comes from the node's first box, and after text from the last twin of that
      // box, where trailing generated content sits. Only visible generated boxes count, and their
      // texts are joined with no separator.
      boxView = getVisibleBoxView(node, true);
      if (boxView != null) {
        generatedBoxes = boxView.getBeforeGeneratedBoxes();
      }
    }
    else {
      boxView = getVisibleBoxView(node, false);
      if (boxView != null) {
        generatedBoxes = boxView.getAfterGeneratedBoxes();
      }
    }
    if (generatedBoxes == null || generatedBoxes.size() < 1) {
      return "";
    }
    else {
      StringBuffer textBuffer = new StringBuffer();
      for (int boxIdx = 0; boxIdx < generatedBoxes.size(); boxIdx++) {
        boxView = (BlockBox) generatedBoxes.get(boxIdx);
        if (boxView.isVisible()) {
          textBuffer.append(generatedBoxText(boxView));
        }
      }
      return textBuffer.toString();
    }
  }

  private String generatedBoxText(BlockBox generatedBoxView) {
    String generatedText = "";
    // A generated text context yields its text directly; any other box descends into its first
    // child through generatedInlineText.
    if (generatedBoxView.isGeneratedTextFormattingContext()) {
      generatedText = ((InlineBox) generatedBoxView).getTextContent2();
    } 
    else if (generatedBoxView.hasChildren()) { 
      generatedText = 
        generatedInlineText(generatedBoxView.getFirstChild());
    }
    return generatedText;
  }
  
  private String generatedInlineText(BlockBox leafNode) { 
    String generatedText = "";
    // Combines a box's first-child text with its next sibling's text, joined by one space. The
    // sibling text is kept only when both parts are non-empty; otherwise the result is the first
    // part alone, so an empty first part drops the sibling.
    if (leafNode.isGeneratedTextFormattingContext()) {
      generatedText =  ((InlineBox) leafNode).getTextContent2();
    }
    else { 
      if (leafNode.hasChildren()) { 
        generatedText = generatedBoxText(leafNode.getFirstChild());
      }
      if (leafNode.getNextSibling() != null) { 
        String generatedSiblingText = generatedBoxText(leafNode.getNextSibling());
        if (generatedText.length() > 0 && generatedSiblingText.length() > 0) {
          generatedText = generatedText + StringToolkit.STRING_SPACE 
              + generatedSiblingText;
        }
      }
    }
    return (generatedText);
  }
  
  /**
   * With isBlockBoxView true the node's first box is used, otherwise the last twin of that box.
   * The result is null when the node has no box or the box is not visible.
   */
  private BlockBox getVisibleBoxView(Node node, boolean isBlockBoxView) {
    ViewRoot viewRoot = editorKit.getComponent().getViewRoot();
    BlockBox boxView;
    if (isBlockBoxView) {
      boxView = viewRoot.findBoxView(node);
    }
    else {
      BlockBox firstTwin = viewRoot.findBoxView(node);
      boxView = firstTwin != null ? firstTwin.getLastTwin() : null;
    }
    if (boxView != null && boxView.isVisible()) {
      return boxView;
    }
    else {
      return null;
    }
  }
  
  private boolean hasVisibleBox(Node node) {
    BlockBox boxView = getVisibleBoxView(node, true);
    return (boxView != null && boxView.isVisible());
  }

  /**
   * <p>Getter for the editor kit. 
   * <p>Setter for the editor kit. 
   */
  public XMLEditorKit getEditorKit() {    
    return editorKit;
  }
  /**
   * With a null kit the previously cached toolkits stay in place, but the null editorKit makes all
   * public methods return null before they are used.
   */
  public void setEditorKit(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
    if (editorKit != null) {
      listToolkit = editorKit.getListToolkit();
      tableToolkit = editorKit.getTableToolkit();
      commentToolkit = editorKit.getCommentToolkit();
    }
  }
  
  /**
   * <p>Getter for flag tabs enabled. 
   * <p>Setter for flag tabs enabled. 
   */
  public boolean isTabsEnabled() {
    return tabsEnabled;
  }
  public void setTabsEnabled(boolean tabsEnabled) {
    this.tabsEnabled = tabsEnabled;
  }
  
  /**
   * <p>Getter for flag comment conversion enabled. 
   * <p>Setter for flag comment conversion enabled. 
   */
  public boolean isCommentConversionEnabled() {
    return commentConversionEnabled;
  }
  public void setCommentConversionEnabled(boolean commentConversionEnabled) {
    this.commentConversionEnabled = commentConversionEnabled;
  }

  /**
   * <p>Getter for flag markers enabled. 
   * <p>Setter for flag markers enabled. 
   */
  public boolean isMarkerTextEnabled() {
    return markerTextEnabled;
  }
  public void setMarkerTextEnabled(boolean markerTextEnabled) {
    this.markerTextEnabled = markerTextEnabled;
  }

  /**
   * <p>Getter for flag before and after text enabled. 
   * <p>Setter for flag before and after text enabled. 
   */
  public boolean isBeforeAfterTextEnabled() {
    return beforeAfterTextEnabled;
  }
  public void setBeforeAfterTextEnabled(boolean beforeAfterTextEnabled) {
    this.beforeAfterTextEnabled = beforeAfterTextEnabled;
  }
  
  /**
   * <p>Getter for subListIncluded. 
   * <p>Setter for subListIncluded. 
   */
  public boolean isSubListIncluded() {
    return subListIncluded;
  }
  public void setSubListIncluded(boolean subListIncluded) {
    this.subListIncluded = subListIncluded;
  }
  
  /**
   * Wraps one list item's rendered text for line-by-line output. At construction a separate reader
   * counts the lines into maxHeight and tracks the longest line's length in maxWidth, so "ab" and
   * "cde" give a height of 2 and a width of 3.
   */
  private class ItemData {
    
    public int  maxWidth  = 0;
    public int  maxHeight = 0;
    
    private LineReader reader = null;
    
    public ItemData(String itemText) {
      super();
      reader = new LineReader(itemText);
      LineReader calcReader = new LineReader(itemText);
      while (calcReader.hasNextLine()) {
        String nextLine = calcReader.nextLine();
        maxHeight++;
        maxWidth = Math.max(maxWidth, nextLine.length());
      }
    }
    
    public boolean hasNext() {
      return reader.hasNextLine();
    }
        
    public String getNextLine() {
      // A null line from the reader is turned into an empty string, so callers can append the
      // result without a null check.
      String nextLine = reader.nextLine();
      if (nextLine != null) {
        return nextLine;
      }
      else {
        return "";
      }
    }

  }

}
