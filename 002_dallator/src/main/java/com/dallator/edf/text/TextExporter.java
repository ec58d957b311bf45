package com.dallator.edf.text;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.comments.CommentToolkit;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.LineReader;
import com.dallator.util.StringUtils;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ListItemMarker;
import com.dallator.xml.core.view.css.TableCellBox;
import com.dallator.xml.core.view.css.TableRowBoxView;
import com.dallator.xml.core.view.css.TableRowGroupBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.tablelayout2.ColumnGrid;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * This class exports text content from an XML document. It uses the laid-out
 * boxes for generated content as well as the list, table and comment toolkits.
 */
public class TextExporter {

  private XMLEditorKit editorKit = null;

  private CommentToolkit commentToolkit = null;

  private ListToolkit listToolkit = null;

  private TableToolkit tableToolkit = null;

  private boolean useTabs = false;

  private boolean showGeneratedContent = true;

  private boolean includeListMarkers = true;

  private boolean includeComments = true;

  private boolean includeNestedLists = true;

  /**
   * Create a new text exporter which uses the given editor kit.
   *
   * @param editorKit the editor kit used for export
   */
  public TextExporter(XMLEditorKit editorKit) {
    setEditorKit(editorKit);
  }

  /**
   * Gets the text from the given document. The document root (usually the body
   * of the document) is exported. If no laid-out document root is found for
   * this document, then the document element of the document is exported.
   *
   * @param document the document to export
   * @return the text or null if the editor kit or the document is null
   */
  public String documentToText(Document document) {

    if (editorKit == null || document == null) {
      return null;
    } else {
      Node node = editorKit.getDocumentRoot(document);
      if (node == null) {
        node = document.getDocumentElement();
      }
      return nodeToText(node);
    }
  }

  /**
   * Gets the text of this node and all its children.
   *
   * @return the text of this node or null if the editor kit or the node is null
   */
  public String nodeToText(Node node) {

    if (editorKit == null || node == null) {
      return null;
    } else if (node instanceof Document) {
      return documentToText((Document) node);
    } else {
      StringBuffer result = new StringBuffer();
      appendNode(node, result);
      return result.toString();
    }
  }

  /**
   * Gets the text of this range. If the range is a
   * <code>BlockRange</code>, the text is given for the range contents,
   * no matter whether the range is inline or not.
   *
   * @return the text of this node or null if the editor kit or the node is
   *         null.
   */
  public String rangeToText(Range range) {

    if (editorKit == null || range == null) {
      return null;

    } else if (range instanceof BlockRange) {
      BlockRange blockRange = (BlockRange) range;

      if (! blockRange.hasInlineContent2() || blockRange.isSingleNBSP2()) {
        return ""; // empty block
      } else if (blockRange.isElementBoundary()) {
        return rangeText(range);
      } else {
        return nodeToText(blockRange.getSingleElement());
      }

    } else if (DomDisplayUtils.isSingleNodeRange(range)) {
      return nodeToText(
        DomDisplayUtils.getSingleNode(range));

    } else if (DomDisplayUtils.isSingleContainerRange(range)) {
      return rangeText(range);
    }

    return null;
  }

  /**
   * Gets the generated text which would be printed before the text of this
   * node by <code>nodeToText(...)</code>. Note that this method does not
   * search the document.
   *
   * @param node the node to get the generated before text from
   * @return the before text or null if the editor kit or the node is null.
   */
  public String getGeneratedBeforeText(Node node) {

    return (editorKit == null || node == null) ? null //
        : getGeneratedText(node, true);
  }

  /**
   * Gets the list marker of this list item. If the node is not a list item,
   * null is returned. Note that this method does not search the document.
   *
   * @return the marker of this list item or null if the editor kit or the node
   *         is null.
   */
  public String listItemToText(Node node) {

    // listToolkit is only set once a non-null editor kit has been given, which the editorKit check
    // guards.
    if (editorKit == null || node == null || !listToolkit.isListItem(node)) {
      return null;
    } else {
      // Count starts at -1 and the loop also counts the item itself, so the first item ends with
      // the zero-based index 0; listMarker adds one, so a fallback ordered marker for the first
      // item reads "1.".
      Node list = listToolkit.getListForListItem(node);
      int number = -1;
      Node listItem = node;
      // Walks back to the first item, so the cost grows with the item's position in the list.
      while (listItem != null) {
        number++;
        listItem = listToolkit.getPreviousListItem(listItem);
      }
      return listMarker(node, listToolkit.isOrderedList(list), number);
    }
  }

  /**
   * Gets the generated text which would be printed after the text of this
   * node by <code>nodeToText(...)</code>. Note that this method does not
   * search the document.
   *
   * @param node the node to get the generated after text from
   * @return the after text or null if the editor kit or the node is null.
   */
  public String getGeneratedAfterText(Node node) {

    return (editorKit == null || node == null) ? null //
        : getGeneratedText(node, false);
  }

  /**
   * Appends the text for this node to the given buffer.
   */
  private void appendNode(Node node, StringBuffer result) {

    // Nodes without a visible box, such as hidden elements, add nothing, not even their children.
    BoxView box = findBox(node, true);

    if (box == null) {
      // ignore
      return;
    }

    // Comment markers are checked before lists and tables, so a node that is both is written as a
    // comment marker or dropped when comments are off.
    if (commentToolkit.isCommentStartNode(node)) {
      if (includeComments) {
        appendCommentStart(node, result);
      }
    } else if (commentToolkit.isCommentEndNode(node)) {
      if (includeComments) {
        appendCommentEnd(node, result);
      }
    } else if (listToolkit.isList(node)) {
      appendList(node, result);
    } else if (listToolkit.isListItem(node)) {
      // A list item reached outside its list gets index 0, so a fallback ordered marker reads
      // "1.".
      appendListItem(node, false, 0, result);
    } else if (tableToolkit.isTable(node)) {
      appendTable(node, result);
    } else if (tableToolkit.isTableGroup(node)) {
      appendTableGroup(node, result);
    } else if (tableToolkit.isTableRow(node)) {
      appendTableRow(node, result);
    } else if (tableToolkit.isTableCell(node)) {
      appendTableCell(node, result);
    } else if (tableToolkit.isTableCaption(node)) {
      appendTableCaption(node, result);
    } else if (editorKit.isEmptyBlockElement(node)) {
      appendEmptyBlock(node, result);
    } else if (editorKit.isBlock(node)) {
      appendBlock(node, result);
    } else {
      appendInline(node, box, result);
    }
  }

  /**
   * Appends the text for each child of the given node. This does not contain
   * the parent node's generated before/after content text.
   *
   * @param parent the node of which to append all children
   * @param result the result string buffer
   */
  private void appendChildren(Node parent, StringBuffer result) {

    Node child = parent.getFirstChild();
    while (child != null) {
      // With nested lists off, only direct list children are skipped; lists deeper inside inline
      // children are still written.
      if (includeNestedLists || ! listToolkit.isList(child)) {
        appendNode(child, result);
      }
      child = child.getNextSibling();
    }
  }

  private void appendCommentStart(Node node, StringBuffer result) {
  result.append(" [");
  // The comment id is read through the comment toolkit's attribute name; a missing attribute gives
  // an empty string.
  result.append(DomUtil.getAttributeValue(node,
      commentToolkit.getUIDAttr(),
      "",
      true));
  result.append(" >>] ");
  }

  private void appendCommentEnd(Node node, StringBuffer result) {
  result.append(" [<< ");
  result.append(DomUtil.getAttributeValue(node,
      commentToolkit.getUIDAttr(),
      "",
      true));
  result.append(" - ");
  // A missing author is shown as "?", so the output always has a name slot.
  result.append(DomUtil.getAttributeValue(node,
      commentToolkit.getAuthorAttr(),
      "?",
      true));
  result.append(": '");
  result.append(DomUtil.getAttributeValue(node,
      commentToolkit.getTextAttr(),
      "",
      true));
  result.append("' - ");
  result.append(DomUtil.getAttributeValue(node,
      commentToolkit.getDateAttr(),
      "",
      true));
  result.append("] ");
  }

  private void appendList(Node node, StringBuffer result) {

    if (node != null) {
      boolean isOrderedList = listToolkit.isOrderedList(node);
      // The index is zero-based; listMarker adds one for the fallback ordered marker, so the third
      // item reads "3.".
      int numListItem = 0;
      Node listItem = listToolkit.getFirstListItem(node);
      while (listItem != null) {
        appendListItem(listItem, isOrderedList, numListItem, result);
        listItem = listToolkit.getNextListItem(listItem);
        numListItem++;
      }
    }
  }

  private void appendListItem(Node node, boolean isOrderedList,
      int numListItem, StringBuffer result) {

    // Items without a visible box are skipped and also use up no number, since numListItem
    // advances regardless.
    if (node != null && hasVisibleBox(node)) {
      StringBuffer text = new StringBuffer();
      appendChildren(node, text);
      String contentText = text.toString();
      if (contentText != null) {
        LineSplitter lines = new LineSplitter(contentText);
        String marker;
        if (includeListMarkers) {
          marker = listMarker(node, isOrderedList, numListItem);
        } else {
          marker = "";
        }
        // The marker length sets the indent of later lines, so continuation lines line up under
        // the first line's text.
        int markerLen = marker.length();

        String before = getBeforeText(node);
        // A trailing space is added only when there is generated text, so empty before or after
        // text leaves no stray blank.
        if (StringUtils.isNotEmpty(before)) {
          before += StringUtils.SPACE;
        }
        String after = getAfterText(node);
        if (StringUtils.isNotEmpty(after)) {
          after += StringUtils.SPACE;
        }
        boolean isFirstLine = true;

        // Each line gets the marker (first) or an indent, then one separator char; for marker "1."
        // two lines give "1.  a" and "    b".
        while (lines.hasMore()) {
          if (isFirstLine) {
            // Append marker only in first line
            result.append(marker);
            if (markerLen > 0) {
              // Some space between list marker and list start
              result.append(" ");
            }
            result.append(before);
            isFirstLine = false;
          } else {
            // Following lines are indented by the marker length
            StringUtils.appendRepeatedChar(result, ' ', markerLen);
          }
          // Separator before the line content
          if (useTabs) {
            result.append('\t');
          } else {
            result.append(' ');
          }
          result.append(lines.nextLine());
          if (lines.hasMore()) {
            result.append(StringUtils.NEWLINE);
          }
        }
        // An item with no content lines still ends with a newline but gets no marker and no after
        // text.
        if (isFirstLine == false) {
          // Emit after text only if at least one line was written
          result.append(after);
        }
        result.append(StringUtils.NEWLINE);
      }
    }
  }

  private String listMarker(Node node, boolean isOrderedList, int numListItem) {

    BoxView box = findBox(node, true);

    // An item without a visible box gets no marker at all, not even the fallback.
    if (box != null) {
      ListItemMarker marker = box.getListItemMarker();
      // The laid-out marker wins; the "N." or "*" fallback is used only when layout made no
      // marker.
      if (marker != null) {
        return marker.getMarkerText();
      } else {
        return (isOrderedList ? (Integer.toString(numListItem + 1) + ".")
            : "*");
      }
    } else {
      return "";
    }
  }

  private void appendTable(Node node, StringBuffer result) {

    if (node != null) {
      appendTableBoxChildren(findBox(node, true), result);
    }
  }

  /**
   * Appends all box children.
   */
  private void appendTableBoxChildren(BoxView box, StringBuffer result) {

    // Captions, nested table boxes and row groups are handled; any other child box is skipped.
    BoxView child = (BoxView) box.getFirstChild();
    while (child != null) {
      if (child.isTableCaption()) {
        appendTableCaption(child.getNode(), result);
      } else if (child.isTableBoxSemantic()) {
        appendTableBoxChildren(child, result);
      } else if (child.isTableRowGroupBoxView()) {
        appendRowGroup(((TableRowGroupBox) child), result);
      }
      child = (BoxView) child.getNextSibling();
    }
    // One newline closes each table box, including nested table boxes reached by recursion.
    result.append('\n');
  }

  private void appendTableGroup(Node node, StringBuffer result) {
    // The box is assumed to be a row group box; a missing box here fails with an exception, not an
    // empty result.
    TableRowGroupBox box = (TableRowGroupBox) findBox(node, true);
    appendRowGroup(box, result);
  }

  private void appendTableRow(Node node, StringBuffer result) {
    TableRowBoxView rowBox = (TableRowBoxView) findBox(node, true);

    // The row box's getColumnIndex value is used as the index of the row in the grid.
    ColumnGrid grid = rowBox.getTable().getTableData().getColumnGrid();
    List row = (List) grid.getRows()
            .get(rowBox.getColumnIndex());
    appendRow(row, rowBox.getColumnIndex(), result);
  }

  private void appendTableCell(Node node, StringBuffer result) {
    appendChildren(node, result);
  }

  /**
   * Appends this caption plus new line (for every caption).
   *
   * @param tableCaption Caption dom node
   * @param result
   */
  private void appendTableCaption(Node tableCaption, StringBuffer result) {
    appendWithMarkers(tableCaption, result, false);
    result.append(StringUtils.NEWLINE);
  }

  /**
   * Appends the rows of the row group, from its first row up to the last row
   * of its last twin.
   */
  private void appendRowGroup(TableRowGroupBox group, StringBuffer result) {

    ColumnGrid grid = group.getTableFormatter().getTableBox().getTableData()
            .getColumnGrid();
    if (grid != null) {
      List rows = grid.getRows();

      // The range runs from the group's first row through the last row of its last twin, bounded
      // by the grid size.
      int firstRow = group.getFirstRow().getColumnIndex();
      int lastRow
              = ((TableRowBoxView) group.getLastTwin().getLastChild()).
              getColumnIndex();

      // Both bounds are inclusive of lastRow and exclusive of the grid size.
      for (int idx = firstRow; idx < rows.size() && idx <= lastRow; idx++) {
        appendRow((List) rows.get(idx), idx, result);
      }
    }
  }

  /**
   * Appends a row's presentation
   * @param row row
   * @param rowIdx row index
   * @param result
   */
  private void appendRow(List row, int rowIdx, StringBuffer result) {

    for (int colIdx = 0; colIdx < row.size(); colIdx++) {

      TableCellBox cellBox = (TableCellBox) row.get(colIdx);
      // A spanning cell fills several grid slots; it is written only at its own origin slot so its
      // text appears once.
      if (cellBox.getRowIndex() == rowIdx && cellBox.getColumn() == colIdx) {
        Node cell = cellBox.getNode();
        if (cell != null) {
          appendTableCell(cell, result);
        }
      }
    }
  }

  private void appendEmptyBlock(Node node, StringBuffer result) {

    String before = getBeforeText(node);
    String after = getAfterText(node);
    result.append(before);
    // The space goes between before and after text only when both are non-empty.
    if (StringUtils.isNotEmpty(after)) {
      if (StringUtils.isNotEmpty(before)) {
        result.append(StringUtils.SPACE);
      }
      result.append(after);
    }
    result.append('\n');
  }

  private void appendBlock(Node node, StringBuffer result) {

    appendWithMarkers(node, result, false);
    result.append('\n');
  }

  private void appendInline(Node node, BoxView box, StringBuffer result) {

    // With or without before/after text
    if (editorKit.isInline(node) || editorKit.isInlineBlock(node)) {
      if (DomUtil.isElement(node)) {
        appendWithMarkers(node, result, true);
      } else if (DomUtil.isTextual(node)) {
        appendInlineText(node, result);
      }
    }

    // Line break
    if (box.getNode() == node && box.getParent().isBlockBoxView()
        && box.getParent().getNode() == null) {
      result.append('\n');
    }
  }

  private void appendInlineText(Node node, StringBuffer result) {

    if (node != null) {
      // A plain text node is written as is; other textual nodes contribute their descendants'
      // text.
      if (DomUtil.isTextNode(node)) {
        // Text node has no children
        result.append(node.getNodeValue());
        return;
      } else {
        Node child = node.getFirstChild();
        while (child != null) {
          appendTextRecursive(child, result);
          child = child.getNextSibling();
        }
      }
    }
  }

  private void appendTextRecursive(Node node, StringBuffer result) {

    // Children are written before the node's own text, so the result is document order for text
    // leaves.
    Node child = node.getFirstChild();
    while (child != null) {
      appendTextRecursive(child, result);
      child = child.getNextSibling();
    }
    if (DomUtil.isTextNode(node)) {
      result.append(node.getNodeValue());
    }
  }

  private String rangeText(Range range) {

    if (DomDisplayUtils.isTextRange(range)) {
      Node node = range.getStartContainer();
      if (DomUtil.isTextual(node) && hasVisibleBox(node)) {
        return DomDisplayUtils.getRangeText(range);
      }
      return "";
    }

    Node start = range.getStartContainer();
    int startOffset = range.getStartOffset();
    int endOffset = range.getEndOffset();

    // A collapsed or reversed range yields an empty string.
    if (endOffset > startOffset) {
      Node startBoundary = DomUtil.getChildAt(start, startOffset);
      // The end child is exclusive; when endOffset is past the last child it is null and the walk
      // runs to the last sibling.
      Node endBoundary = DomUtil.getChildAt(start, endOffset);

      StringBuffer result = new StringBuffer();

      while (startBoundary != null && startBoundary != endBoundary) {
        appendNode(startBoundary, result);

        startBoundary = startBoundary.getNextSibling();
      }
      return result.toString();

    } else {
      return "";
    }
  }

  private void appendWithMarkers(Node node, StringBuffer result,
      boolean appendAfterSpace) {

    String before = getBeforeText(node);
    String after = getAfterText(node);
    result.append(before);
    // The start of the content is saved so the separator space can be inserted before it after the
    // children are known.
    int contentStart = result.length();
    appendChildren(node, result);

    // Separate the before text from any following content or after text
    if (StringUtils.isNotEmpty(before)
        && (result.length() > contentStart || StringUtils.isNotEmpty(after))) {
      result.insert(contentStart, StringUtils.SPACE);
    }
    result.append(after);
    if (appendAfterSpace && StringUtils.isNotEmpty(after)) {
      result.append(StringUtils.SPACE);
    }
  }

  private String getBeforeText(Node node) {

    return showGeneratedContent ? getGeneratedText(node, true) : "";
  }

  private String getAfterText(Node node) {

    return showGeneratedContent ? getGeneratedText(node, false) : "";
  }

  /**
   * Gets the generated text for the before or after markers for the given node.
   * If the before marker is specified, then the before node for the given node
   * is searched for. If the before marker is not specified, then the after node
   * for the given node is searched for.
   *
   * @param node the node for which to find the generated text
   * @param before if true, the 'before'-node is searched for, otherwise the
   *            'after'-node is searched for
   * @return the generated text for this node or an empty string if no such text
   *         exists
   */
  private String getGeneratedText(Node node, boolean before) {

    // Before content is read from the before box and after content from the after box of the
    // node's map.
    Box box = null;
    List children = null;
    if (before) {
      box = findBox(node, true);
      if (box != null) {
        children = box.getBeforeGeneratedBoxes();
      }
    } else {
      box = findBox(node, false);
      if (box != null) {
        children = box.getAfterGeneratedBoxes();
      }
    }

    if (children == null || children.size() < 1) {
      return "";
    } else {
      StringBuffer result = new StringBuffer();
      for (int i = 0; i < children.size(); i++) {
        BoxView child = (BoxView) children.get(i);
        // Hidden generated boxes contribute no text.
        if (child.isVisible()) {
          result.append(getBoxText(child));
        }
      }
      return result.toString();
    }
  }

  private String getBoxText(Box box) {

    String text = "";

    if (box.isContentGeneratedText()) {
      text = box.getTextData().getText();
    } else if (box.hasChildren()) {
      text = getBoxTextWithSiblings(box.getFirstChild());
    }

    return text;
  }

  private String getBoxTextWithSiblings(Box box) {

    String text = "";

    if (box.isContentGeneratedText()) {
      text = box.getTextData().getText();
    } else if (box.hasChildren()) {
      text = getBoxTextWithSiblings(box.getFirstChild());
    }
    if (box.getNextSibling() != null) {
      String nextText = getBoxTextWithSiblings(box.getNextSibling());
      // Sibling text is joined with one space only when both sides are non-empty; when one
      // side is empty the other side's text is kept.
      if (text.length() > 0 && nextText.length() > 0) {
        text += StringUtils.SPACE + nextText;
      } else if (text.length() == 0) {
        text = nextText;
      }
    }

    return text;
  }

  /**
   * Finds the visible box for this node, looked up either as the before or as
   * the after box. A return value of null indicates that no such visible box
   * exists.
   *
   * @param node the node whose before or after box to retrieve
   * @param before if true, the before box is retrieved, otherwise the after box
   * @return the before or after box or null if no such box exists
   */
  private BoxView findBox(Node node, boolean before) {

    ViewRoot viewRoot = editorKit.getComponent().getViewRoot();
    BoxView box = before ?
        viewRoot.getNodeMap().getBox(node, 1) //
        : viewRoot.getNodeMap().getBox(node, 2);

    return box != null && box.isVisible() ? box : null;
  }

  private boolean hasVisibleBox(Node node) {
    BoxView box = findBox(node, true);
    // findBox already returns only visible boxes, so this is true exactly when findBox is
    // non-null.
    return box != null && box.isVisible();
  }

  public XMLEditorKit getEditorKit() {
    return editorKit;
  }

  public void setEditorKit(XMLEditorKit editorKit) {
    this.editorKit = editorKit;
    // A null kit leaves the old toolkits in place; the public methods then return null before
    // using them.
    if (editorKit != null) {
      listToolkit = editorKit.getListToolkit();
      tableToolkit = editorKit.getTableToolkit();
      commentToolkit = editorKit.getCommentToolkit();
    }
  }

  public boolean isUseTabs() {
    return useTabs;
  }

  public void setUseTabs(boolean useTabs) {
    this.useTabs = useTabs;
  }

  public boolean isIncludeComments() {
    return includeComments;
  }

  public void setIncludeComments(boolean includeComments) {
    this.includeComments = includeComments;
  }

  public boolean isIncludeListMarkers() {
    return includeListMarkers;
  }

  public void setIncludeListMarkers(boolean includeListMarkers) {
    this.includeListMarkers = includeListMarkers;
  }

  public boolean isShowGeneratedContent() {
    return showGeneratedContent;
  }

  public void setShowGeneratedContent(boolean showGeneratedContent) {
    this.showGeneratedContent = showGeneratedContent;
  }

  public boolean isIncludeNestedLists() {
    return includeNestedLists;
  }

  public void setIncludeNestedLists(boolean includeNestedLists) {
    this.includeNestedLists = includeNestedLists;
  }

  private class LineSplitter {

    public int maxWidth = 0;

    public int lineCount = 0;

    private LineReader tokenizer = null;

    public LineSplitter(String contentText) {

      tokenizer = new LineReader(contentText);

      // A second reader counts lines and the widest line up front, so the first reader stays at
      // the start for hasMore and nextLine.
      LineReader countTokenizer = new LineReader(contentText);
      while (countTokenizer.hasNextLine()) {
        lineCount++;
        String nextToken = countTokenizer.nextLine();
        maxWidth = Math.max(maxWidth, nextToken.length());
      }

    }

    public boolean hasMore() {
      return tokenizer.hasNextLine();
    }

    public String nextLine() {
      String line = tokenizer.nextLine();
      // A missing line reads as an empty string, so a caller never appends "null".
      if (line != null) {
        return line;
      } else {
        return "";
      }
    }

  }

}
