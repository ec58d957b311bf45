/*
 * Provides comment support for an XML editor kit: it tracks the current comment list and the
 * comment config derived from it, answers node, attribute and body queries about comments, and
 * runs insert, change, convert and delete operations. A "sectionConfig" listener keeps
 * commentConfig in step with commentList, and most queries return false or null while no config is
 * set. The toolkit follows the editor's view component, where it installs an Escape key listener,
 * and the editor's caret, where it installs a locator that turns a hit on a plain-text comment
 * into a two-range selection. Two caret-driven list models, one for comments and one for comment
 * bodies, feed the requirements of the nested action classes between beginUpdate and endUpdate.
 */
package com.dallator.edf.comments;

import com.dallator.editor.BaseToolkit;
import com.dallator.editor.XMLDocumentView;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.action.EditorAction;
import com.dallator.edf.action.ElementEditabilityRequirement;
import com.dallator.edf.action.ElementListRequirement;
import com.dallator.edf.block.BlockRange;
import com.dallator.edf.caret.AbstractCaretElementList;
import com.dallator.edf.caret.Caret;
import com.dallator.edf.caret.CaretLocator;
import com.dallator.edf.caret.CaretNavigator2;
import com.dallator.edf.caret.CaretSelection;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditFilter;
import com.dallator.edf.editop.SelectionListModel;
import com.dallator.edf.inline.InlineFragmentFilter;
import com.dallator.util.ElementNames;
import com.dallator.util.GeneralUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.beans.PropertyBinding;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomFlags;
import com.dallator.util.dom.DomNodeTypes;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodeAcceptor;
import com.dallator.util.dom.NodeBuffer;
import com.dallator.util.dom.NodeRangeSource;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.view.comments.CommentConfig;
import com.dallator.xml.core.view.css.Box;

import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.ListModel;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class CommentToolkit extends BaseToolkit {
  /**
   * Type values compared against getType; isPlainTextComment treats a null type as plain text, so
   * a comment without a type attribute is handled as plain text.
   */
  public static final String PLAIN_TEXT_TYPE = "plain-text";
  public static final String RICH_TEXT_TYPE = "rich-text";
  public static final String COMMENT_INLINE_TYPE = "comment-inline";
  public static final String COMMENT_BUBBLE_TYPE = "comment-bubble";

  /**
   * DEFAULT_DISPLAY_MODE below holds 2, the same value as MODE_BUBBLE.
   */
  public static final int MODE_INLINE = 1;
  public static final int MODE_BUBBLE = 2;
  public static final int MODE_HIDDEN = 3;

  public static final String DISPLAY_MODE_KEY = "displayMode";
  public static final int DEFAULT_DISPLAY_MODE = 2;
    
  /**
   * Property name fired by setEnableReadOnlyCommentOperations; the flag it reports is passed
   * through setAllowReadOnly to every insert, change, convert and delete operation built in this
   * class.
   */
  public static final String READ_ONLY_OPERATIONS_KEY = "enableReadOnlyCommentOperations";

  /**
   * Built once when the class loads and shared by selectComment; it carries only the
   * SECTION_RESULT return type and no filters, so the search result is a Section.
   */
  private static final CommentSearchOptions commentSearchCriteria = createSearchCriteria();

  final XMLEditorKit xmlEditorKit;
  /**
   * Replacing it through setCommentList moves the "sectionConfig" listener and refreshes
   * commentConfig.
   */
  CommentList commentList;
  /**
   * Derived from commentList and null whenever commentList is null, which turns the is*Node tests
   * false and the attribute getters null.
   */
  CommentConfig commentConfig;
  private SectionConfigListener sectionConfigListener;
  private CurrentCommentsElementList currentCommentsList = new CurrentCommentsElementList();
  private CommentBodiesElementList commentBodiesList = new CommentBodiesElementList();
  /**
   * Component that currently holds keyListener; updateKeyListener compares against it so a
   * listener is moved rather than added twice.
   */
  XMLDocumentView listenedComponent;
  Caret caret;
  /**
   * Cached so the listener can be removed from the same selection manager it was added to, even
   * after the caret changes.
   */
  CaretNavigator2 selectionManager;
  private CommentEscapeKeyListener keyListener;
  private CaretLocator selectionListener;
  /**
   * One filter instance reused by every containsCommentNodes call.
   */
  private CommentInlineFilter inlineFilter = new CommentInlineFilter();
  private boolean readOnlyOperationsEnabled;

  /**
   * Attaches to the present component and caret at once, then again on each "component" change of
   * this toolkit and each "caret" change of the editor kit; without the two sync calls nothing
   * would be attached until the first change event.
   */
  public CommentToolkit(XMLEditorKit editorKit) {
    super(editorKit);
    xmlEditorKit = editorKit;
    currentCommentsList.setEditorKit(editorKit);
    commentBodiesList.setEditorKit(editorKit);
    syncComponent();
    addPropertyChangeListener("component", new ComponentChangeListener());
    syncCaret();
    xmlEditorKit.addPropertyChangeListener("caret", new CaretChangeListener());
  }

  /**
   * When the component differs, the listener is removed from the old component and a fresh one
   * added to the new one; a null component only detaches. Syncing with the same component does
   * nothing.
   */
  private void updateKeyListener(XMLDocumentView component) {
    if (!GeneralUtils.isEqual(component, listenedComponent)) {
      if (listenedComponent != null) {
        listenedComponent.removeKeyListener(keyListener);
        keyListener = null;
      }
      listenedComponent = component;
      if (listenedComponent != null) {
        keyListener = new CommentEscapeKeyListener();
        listenedComponent.addKeyListener(keyListener);
      }
    }
  }

  final void syncComponent() {
    updateKeyListener(getComponent());
  }

  /**
   * Same pattern as updateKeyListener for the caret: the selection locator is removed from the
   * cached selection manager, then a new one is added to the new caret's selection manager.
   */
  private void updateCaretListener(Caret caret) {
    if (!GeneralUtils.isEqual(caret, this.caret)) {
      if (this.caret != null) {
        selectionManager.removeListener(selectionListener);
        selectionManager = null;
        selectionListener = null;
      }
      this.caret = caret;
      if (this.caret != null) {
        selectionListener = new CommentSelectionListener();

        selectionManager = this.caret.getSelectionManager();
        selectionManager.addListener(selectionListener);
      }
    }
  }

  final void syncCaret() {
    updateCaretListener(getCaret());
  }

  /**
   * The config is refreshed before "commentList" is fired, so listeners of that event already see
   * the matching commentConfig, and they receive a "commentConfig" event first. The sectionConfig
   * listener is created lazily and reused across lists, and dropped when the list becomes null.
   */
  public final void setCommentList(CommentList commentList) {
    if (!GeneralUtils.isEqual(commentList, this.commentList)) {
      final CommentList oldCommentList = this.commentList;
      if (this.commentList != null) {
        this.commentList.removePropertyChangeListener("sectionConfig", sectionConfigListener);
      }
      this.commentList = commentList;
      if (this.commentList != null) {
        if (sectionConfigListener == null) {
          sectionConfigListener = new SectionConfigListener();
        }
        this.commentList.addPropertyChangeListener("sectionConfig", sectionConfigListener);
      } else {
        sectionConfigListener = null;
      }
      updateCommentConfig();
      firePropertyChange("commentList", oldCommentList, commentList);
    }
  }

  public final CommentList getCommentList() {
    return commentList;
  }

  /**
   * Fires "commentConfig" only when the value really changes.
   */
  final void setCommentConfig(CommentConfig commentConfig) {
    if (!GeneralUtils.isEqual(commentConfig, this.commentConfig)) {
      final CommentConfig oldCommentConfig = this.commentConfig;
      this.commentConfig = commentConfig;
      firePropertyChange("commentConfig", oldCommentConfig, commentConfig);
    }
  }

  /**
   * Runs on every comment list change and on each "sectionConfig" event from the list.
   */
  final void updateCommentConfig() {
    setCommentConfig(commentList != null ? commentList.getCommentConfig() : null);
  }

  public final CommentConfig getCommentConfig() {
    return commentConfig;
  }

  /**
   * These four node tests delegate to the config and answer false while there is no config.
   */
  public boolean isCommentStartNode(Node node) {
    return commentConfig != null && commentConfig.isCommentStart(node);
  }

  public boolean isCommentEndNode(Node node) {
    return commentConfig != null && commentConfig.isCommentEnd(node);
  }

  public boolean isCommentNode(Node node) {
    return commentConfig != null && commentConfig.isComment(node);
  }

  public boolean isCommentBodyNode(Node node) {
    return commentConfig != null && commentConfig.isCommentBody(node);
  }

  /**
   * The attribute name and value getters below all delegate to the config and return null when it
   * is absent.
   */
  public String getAuthorAttr() {
    return commentConfig != null ? commentConfig.getAuthorAttr() : null;
  }

  public String getAuthor(Section section) {
    return commentConfig != null ? commentConfig.getAuthor(section) : null;
  }

  public String getDateAttr() {
    return commentConfig != null ? commentConfig.getDateAttr() : null;
  }

  public String getDate(Section section) {
    return commentConfig != null ? commentConfig.getDate(section) : null;
  }

  public String getUIDAttr() {
    return commentConfig != null ? commentConfig.getUIDAttr() : null;
  }

  public String getUID(Section section) {
    return commentConfig != null ? commentConfig.getUID(section) : null;
  }

  public String getTextAttr() {
    return commentConfig != null ? commentConfig.getTextAttr() : null;
  }

  public String getText(Section section) {
    return commentConfig != null ? commentConfig.getText(section) : null;
  }

  /**
   * Chooses the text source by type: a null or "plain-text" type reads the text attribute,
   * "rich-text" serializes the body element, and any other type such as "comment-inline" yields
   * null, as does a rich-text comment without a body.
   */
  public String getTextByType(Section section) {
    String type = getType(section);
    if (isPlainTextComment(type)) {
      return getText(section);
    } else if (isRichTextComment(type)) {
      Node bodyNode = getCommentBody(section);
      if (bodyNode != null) {
        // Rich text lives in child markup, not an attribute, so a range over the body node is
        // serialized with NodeBuffer.
        return new NodeBuffer().serialize(new CaretRange(bodyNode, true));
      }
    }
    return null;
  }

  public String getTypeAttr() {
    return commentConfig != null ? commentConfig.getTypeAttr() : null;
  }

  public String getType(Section section) {
    return commentConfig != null ? commentConfig.getType(section) : null;
  }

  /**
   * A null section is never plain text here, unlike a null type string in the overload below.
   */
  public boolean isPlainTextComment(Section section) {
    return section != null && (isPlainTextComment(getType(section)));
  }

  public boolean isPlainTextComment(String type) {
    return type == null || type.equals(PLAIN_TEXT_TYPE);
  }

  public boolean isRichTextComment(Section section) {
    return section != null && (isRichTextComment(getType(section)));
  }

  /**
   * Only the exact "rich-text" value matches; null is not rich text.
   */
  public boolean isRichTextComment(String type) {
    return type != null && type.equals(RICH_TEXT_TYPE);
  }

  public String getBodyName() {
    return commentConfig != null ? commentConfig.getBodyName() : null;
  }

  /**
   * The body is looked up as a child element of the comment's end node, named by the config's body
   * name, so a null config gives a null name.
   */
  public Node getCommentBody(Section section) {
    return section != null ? DomUtil.findChildElement(section.getEndNode(), getBodyName(), false) : null;
  }

  /**
   * Inverse of getCommentBody: the body's parent is treated as the comment's end node and resolved
   * in commentList.
   */
  public Section getCommentForBody(Node body) {
    return body != null ? commentList.getSection(body.getParentNode()) : null;
  }

  public final CommentCollector getCommentCollector() {
    if (commentList != null) {
      return commentList.getCommentCollector();
    } else {
      return null;
    }
  }

  /**
   * For a BlockRange the inline range ending at the point is searched before the one starting
   * there, so a comment just before the caret wins over one just after it. Any other editable
   * block range is searched as a whole. Null when there is no point, list, block or match.
   */
  final Section findCommentAt(BoundaryPoint bp) {
    if (bp != null && commentList != null) {
      Range range = xmlEditorKit.getEditableBlockElement(bp);
      if (range != null) {
        if (range instanceof BlockRange) {
          BlockRange blockRange = (BlockRange)range;
          CaretRange elem = blockRange.getRangeEndingAt(bp);
          if (elem != null) {
            Section elementRef = (Section)getCommentCollector().findFirstNode(elem, true, null);
            if (elementRef != null) {
              return elementRef;
            }
          }
          elem = blockRange.getRangeStartingAt(bp);
          if (elem != null) {
            Section elementRef = (Section)getCommentCollector().findFirstNode(elem, true, null);
            if (elementRef != null) {
              return elementRef;
            }
          }
        } else {
          return (Section)getCommentCollector().findFirstNode(range, true, null);
        }
      }
    }
    return null;
  }

  /**
   * Only a selection of exactly two ranges qualifies, and both must resolve to comment nodes of
   * one section; this is the start-node/end-node pair that CommentSelectionListener produces. Any
   * other shape yields null.
   */
  final Section findCommentInRanges(Range[] ranges) {
    Section comment = null;
    if (ranges != null && ranges.length == 2) {
      Node node1 = findCommentNode(ranges[0]);
      if (node1 != null) {
        Node node2 = findCommentNode(ranges[1]);
        if (node2 != null) {
          // Compared by identity: two nodes of different comments give different sections, and the
          // result is dropped.
          comment = commentList.getSection(node1);
          if (comment != null && comment != commentList.getSection(node2)) {
            comment = null;
          }
        }
      }
    }
    return comment;
  }

  public Node getCommentBodyAt(BoundaryPoint bp) {
    return bp != null ? getCommentBodyForNode(bp.getContainer()) : null;
  }

  // the index is not used
  public Node getCommentBodyAt(Node container, int index) {
    return getCommentBodyForNode(container);
  }

  public Node getCommentBodyForElement(Range range) {
    return range != null ? getCommentBodyForNode(range.getCommonAncestorContainer()) : null;
  }

  /**
   * Walks from the node itself up through its ancestors, so the nearest enclosing body is
   * returned, or null at the document root.
   */
  public Node getCommentBodyForNode(Node node) {
    while (node != null) {
      if (isCommentBodyNode(node)) {
        return node;
      }
      node = node.getParentNode();
    }
    return null;
  }

  public final SelectionListModel getCurrentCommentList() {
    return currentCommentsList;
  }

  /**
   * A comment counts as current only when exactly one is listed; zero or several give null.
   */
  public final Section getCurrentComment() {
    if (currentCommentsList.getSize() == 1) {
      return (Section)currentCommentsList.getElementAt(0);
    } else {
      return null;
    }
  }

  final SelectionListModel getCommentBodiesList() {
    return commentBodiesList;
  }

  /**
   * The event is sent only on a real change, so the old value is always the negation of the new
   * one.
   */
  public void setEnableReadOnlyCommentOperations(boolean enableReadOnlyOperations) {
    if (enableReadOnlyOperations != readOnlyOperationsEnabled) {
      readOnlyOperationsEnabled = enableReadOnlyOperations;
      firePropertyChange(READ_ONLY_OPERATIONS_KEY, !enableReadOnlyOperations, enableReadOnlyOperations);
    }
  }

  public boolean getEnableReadOnlyCommentOperations() {
    return readOnlyOperationsEnabled;
  }
  
  /**
   * All settings are applied before execute, which runs the insertion; the section it created is
   * read back afterwards through getCreatedPair.
   */
  public Section insertComment(String commentAuthor, String commentIdBase, String commentIdFormat, String commentType, String text, String memo) {
    CommentInsertion op = new CommentInsertion(getEditorKit());
    op.setAuthor(commentAuthor);
    op.setIdBase(commentIdBase);
    op.setFormat(commentIdFormat);
    op.setCommentType(commentType);
    op.setBody(text);
    op.setAllowReadOnly(readOnlyOperationsEnabled);
    op.setMemo(memo);
    op.execute();
    return op.getCreatedPair();
  }

  /**
   * The five-argument form has no type parameter and always inserts a plain-text comment.
   */
  public Section insertComment(String commentAuthor, String commentIdBase, String commentIdFormat, String text, String memo) {
    return insertPlainTextComment(commentAuthor, commentIdBase, commentIdFormat, text, memo);
  }

  public Section insertPlainTextComment(String commentAuthor, String commentIdBase, String commentIdFormat, String text, String memo) {
    return insertComment(commentAuthor, commentIdBase, commentIdFormat, PLAIN_TEXT_TYPE, text, memo);
  }

  public Section insertRichTextComment(String commentAuthor, String commentIdBase, String commentIdFormat, String htmlText, String memo) {
    return insertComment(commentAuthor, commentIdBase, commentIdFormat, RICH_TEXT_TYPE, htmlText, memo);
  }

  /**
   * A null comment is ignored; otherwise the id, author, label and text are handed to one
   * CommentChange operation.
   */
  public void changeComment(Section comment, String newIdBase, String newAuthor, String newLabel, String newText, String memo) {
    if (comment != null) {
      CommentChange op = new CommentChange(getEditorKit());
      op.setCommentPair(comment);
      op.setNewId(newIdBase);
      op.setNewAuthor(newAuthor);
      op.setNewLabel(newLabel);
      op.setNewText(newText);
      op.setAllowReadOnly(readOnlyOperationsEnabled);
      op.setMemo(memo);
      op.execute();
    }
  }

  /**
   * Only the type is set on the change operation, to "rich-text".
   */
  public void convertCommentToRichText(Section comment, String memo) {
    if (comment != null) {
      CommentChange op = new CommentChange(getEditorKit());
      op.setCommentPair(comment);
      op.setNewType(CommentToolkit.RICH_TEXT_TYPE);
      op.setAllowReadOnly(readOnlyOperationsEnabled);
      op.setMemo(memo);
      op.execute();
    }
  }

  public void removeCurrentComments() {
    removeCommentList(getCurrentCommentList());
  }

  public void removeAllComments() {
    removeCommentList(getCommentList());
  }

  /**
   * Null or empty lists create no operation. removeCurrentComments passes the caret's current
   * comments and removeAllComments the whole comment list.
   */
  public void removeCommentList(ListModel list) {
    if (list != null && list.getSize() > 0) {
      CommentDeletion op = new CommentDeletion(getEditorKit());
      op.setCommentListModel(list);
      op.setAllowReadOnly(readOnlyOperationsEnabled);
      op.execute();
    }
  }

  public void removeSingleComment(Section comment) {
    if (comment != null) {
      CommentDeletion op = new CommentDeletion(getEditorKit());
      op.setCommentPair(comment);
      op.setAllowReadOnly(readOnlyOperationsEnabled);
      op.execute();
    }
  }

  /**
   * Searches from the adjusted caret point in the given direction. A rich-text hit puts the caret
   * in its body; any other hit selects the whole comment. With no hit, comment is null,
   * isRichTextComment gives false and selectSingleComment ignores the null.
   */
  public void selectComment(boolean forward) {
    CommentCollector collector = getCommentCollector();
    Caret caret = getCaret();
    if (collector != null && caret != null) {
      Section comment = (Section)collector.findFirstNode(getAdjustedSelectionPoint(), forward, commentSearchCriteria);
      if (isRichTextComment(comment)) {
        moveToBody(comment, true);
      } else {
        selectSingleComment(comment);
      }
    }
  }

  // puts the point in front of the comment when it lies inside a comment body
  // or at the end of a node that is followed by a comment node
  private BoundaryPoint getAdjustedSelectionPoint() {
    // The start of the selection is used, so a backward or forward search begins at its lower end.
    BoundaryPoint bp = caret.getMinBoundaryPoint();
    if (bp != null) {
      Node node = getCommentBodyAt(bp);
      if (node != null) {
        Section comment = getCommentForBody(node);
        if (comment != null) {
          // Inside a body the search origin becomes the comment's start node rather than a point
          // within its end node.
          bp.setBefore(comment.getStartNode());
          return bp;
        }
      }
      node = bp.getContainer();
      // Only an offset equal to the container's maximum offset counts as "at the end"; the point
      // then moves before the following sibling when that sibling is a comment node.
      if (bp.getOffset() == BoundaryPoint.getMaxOffset(node) && node != null) {
        Node nextSibling = node.getNextSibling();
        if (commentConfig.isComment(nextSibling)) {
          bp.setBefore(nextSibling);
        }
      }
    }
    return bp;
  }

  /**
   * Builds one range per listed comment, in list order, and selects them all at once as a
   * multi-range selection.
   */
  public void selectCommentList(ListModel list) {
    if (list != null && caret != null) {
      int size = list.getSize();
      if (size > 0) {
        CaretRange[] ranges = new CaretRange[size];
        for (int i = 0; i < size; i++) {
          Section comment = (Section)list.getElementAt(i);
          if (comment != null) {
            ranges[i] = (CaretRange)comment.toRange(new CaretRange(), false, false);
          }
        }
        caret.select(ranges);
      }
    }
  }

  public void selectSingleComment(Section comment) {
    if (comment != null && caret != null) {
      caret.select(comment.toRange(new CaretRange(), false, false));
    }
  }

  /**
   * Null comments are ignored and plain-text comments are rejected with an exception; a rich-text
   * comment without a body leaves the caret unmoved.
   */
  public void moveToBody(Section comment, boolean relative) {
    if (comment != null) {
      if (isRichTextComment(comment)) {
        Node body = DomUtil.findChildElement(comment.getEndNode(), getBodyName(), false);
        if (body != null) {
          caret.move(BoundaryPoint.after(body, relative, true));
        }
      } else {
        throw new IllegalArgumentException("comment must be a rich-text comment");
      }
    }
  }

  /**
   * Creates the body element in the comment list's document with the config's name, namespace and
   * prefix, and puts a single default paragraph in it. Returns null without a list or config, or
   * when the paragraph cannot be made, so callers never get an empty body.
   */
  public Element createDefaultCommentBody(String text) {
    Element element = null;
    if (commentList != null && commentConfig != null) {
      element = DomUtil.createElement(commentList.getDocument(),
                                                commentConfig.getBodyName(), commentConfig.getNamespaceURI(),
                                                commentConfig.getPrefix());
      if (element != null) {
        if (text == null || text.isEmpty()) {
          // Null or empty text becomes a non-breaking space so the paragraph has content.
          text = StringUtils.NBSP;
        }
        Element p = xmlEditorKit.createDefaultParagraph(text);
        if (p != null) {
          element.appendChild(p);
        } else {
          element = null;
        }
      }
    }
    return element;
  }

  /**
   * Both interfaces reduce to one test: whether the range's element reference node is a comment
   * node.
   */
  final class CommentInlineFilter implements InlineFragmentFilter, EditFilter {
    @Override
    public boolean accepts(BlockRange owner, CaretRange range) {
      return matches(range);
    }

    @Override
    public boolean matches(Range range) {
      return findCommentNode(range) != null;
    }
  }

  /**
   * Delegates the scan to the inline toolkit with the comment filter.
   */
  public boolean containsCommentNodes(BlockRange blockRange, Range toCheck, boolean viewMapped) {
    return xmlEditorKit.getInlineToolkit().contains(blockRange, toCheck, inlineFilter, viewMapped);
  }

  /**
   * The ReadOnlyCommentFilter keeps only comments that lie wholly inside or wholly outside the
   * source. A null source or missing collector returns out unchanged.
   */
  public Collection collectReadOnlyCommentNodes(NodeRangeSource source, Collection out, boolean clear) {
    if (source != null) {
      CommentCollector collector = getCommentCollector();
      if (collector != null) {
        CommentSearchOptions criteria = new CommentSearchOptions();
        criteria.setReturnType(4);
        criteria.addFilter(new ReadOnlyCommentFilter(source));
        return collector.collectNodes(source, false, out, clear, criteria);
      }
    }
    return out;
  }

  /**
   * The inline toolkit decides which node the range refers to; anything that is not a comment node
   * gives null.
   */
  final Node findCommentNode(Range range) {
    Node refNode = xmlEditorKit.getInlineToolkit().determineElementRefNode(range);
    return isCommentNode(refNode) ? refNode : null;
  }

  /**
   * Null when no view component is attached.
   */
  final CommentListStyleRange getStyleRange() {
    XMLDocumentView box = getComponent();
    return box != null ? box.getCommentListStyleRange() : null;
  }

  /**
   * List model of the comments at the caret: at a plain caret the comment found by findCommentAt,
   * and for a selection the comments it covers.
   */
  final class CurrentCommentsElementList extends AbstractCaretElementList {

    @Override
    protected void collectForDot(Caret caret, java.util.List data) {
      Section comment = findCommentAt(caret.getDot());
      if (comment != null) {
        data.add(comment);
      }
    }

    @Override
    protected void collectForSelection(Caret caret, java.util.List data) {
      // With no collector the list stays empty.
      CommentCollector collector = getCommentCollector();
      if (collector != null) {
        if (caret.hasSelectionList()) {
          CaretRange[] ranges = caret.getSelectionList();
          if (ranges != null) {
            // normalize the ranges
            for (int i = 0; i < ranges.length; i++) {
              xmlEditorKit.getInlineToolkit().minimizeRange(ranges[i]);
            }
            // A two-range selection of one comment's start and end nodes is reported as that
            // single comment; otherwise every comment in the ranges is collected.
            Section comment = findCommentInRanges(ranges);
            if (comment != null) {
              data.add(comment);
            } else {
              collector.collectNodesFromRanges(ranges, false, data, false, null);
            }
          }
        } else if (caret.hasSelection()) {
          CaretRange range = caret.getSelection();
          xmlEditorKit.getInlineToolkit().minimizeRange(range);
          java.util.List l = (java.util.List)collector.collectNodesInRange(range, false, null, false, null);
          // A null result from the collector leaves the list empty.
          if (l == null) {
            return;
          }
          int size = l.size();
          // Zero or one comment is taken as is.
          if (size <= 1) {
            data.addAll(l);
          } else {
            for (int i = 0; i < size; i++) {
              // Each comment's outer range is compared with the selection; as soon as one gives a
              // result other than 1 or 2, the whole collected list is used.
              short pos = DomDisplayUtils.compareRanges(((Section)l.get(i)).toRangeWithFlags(new CaretRange(), DomFlags.OUTER), range);
              if (pos != 1 &&
                  pos != 2)
              {
                data.addAll(l);
                return;
              }
            }
            // When every comparison gave 1 or 2, the comment found just after the selection wins
            // if there is one; otherwise the whole collected list is used.
            Section comment = findCommentAt(BoundaryPoint.after(range, true));
            if (comment != null) {
              data.add(comment);
            } else {
              data.addAll(l);
            }
          }
        }
      }
    }

    @Override
    protected void listChanged(java.util.List data) {}
  }

  /**
   * List model of the comment bodies that hold the caret or the containers of a selection's
   * endpoints.
   */
  final class CommentBodiesElementList extends AbstractCaretElementList {

    /**
     * Removes duplicates across the ranges of a multi-range selection; the finally block clears it
     * so no entries carry over into the next collection, even after an exception.
     */
    private final HashSet<Node> collectedBodies = new HashSet<Node>();

    @Override
    protected void collectForSelection(Caret caret, java.util.List data) {
      if (caret.hasSelectionList()) {
        CaretRange[] ranges = caret.getSelectionList();
        if (ranges != null) {
          try {
            for (int i = 0; i < ranges.length; i++) {
              collectBodies(ranges[i], data, collectedBodies);
            }
          } finally {
            if (!collectedBodies.isEmpty()) {
              collectedBodies.clear();
            }
          }
        }
      } else if (caret.hasSelection()) {
        // A single range needs no shared set; collectBodies already skips a second copy of the
        // same body within one range.
        collectBodies(caret.getSelection(), data, null);
      }
    }

    @Override
    protected void collectForDot(Caret caret, java.util.List out) {
      Node body = getCommentBodyAt(caret.getDot());
      if (body != null) {
        out.add(body);
      }
    }

    @Override
    protected void listChanged(java.util.List oldList) {}

    /**
     * Only the start and end containers are checked, so a range from inside body A to inside body
     * B gives [A, B], one wholly inside A gives [A], and a body lying entirely between the
     * endpoints is not listed.
     */
    private void collectBodies(Range range, java.util.List out, HashSet<Node> set) {
      if (range != null) {
        Node sn = range.getStartContainer();
        Node en = range.getEndContainer();
        Node body = getCommentBodyForNode(sn);
        // HashSet.add returns false for a body already seen in an earlier range, so that body is
        // skipped.
        if (body != null && (set == null || set.add(body))) {
          out.add(body);
        }
        if (en != sn) {
          Node body2 = getCommentBodyForNode(en);
          if (body2 != null && body2 != body && (set == null || set.add(body2))) {
            out.add(body2);
          }
        }
      }
    }
  }

  /**
   * Its element list requirement is bound to the toolkit's "commentList" property, so the action
   * follows the comment list as it is replaced.
   */
  public static class CommentListAction extends EditorAction {
    private ElementListRequirement listRequirement =
        new ElementListRequirement();

    public CommentListAction(String name, boolean enableDefault,
                             XMLEditorKit editorKit, String description) {
      super(name, enableDefault, editorKit, description,
            39);
      addRequirement(listRequirement);
      new PropertyBinding(
        editorKit.getCommentToolkit(), "commentList",
        listRequirement, "elementList",
        1);
    }
  }

  /**
   * Requires exactly one current comment that passes the MODIFY editability check and at least one
   * comment body at the caret.
   */
  public static class EditCommentAction extends EditorAction {
    private ElementEditabilityRequirement editabilityRequirement =
      new ElementEditabilityRequirement(ElementNames.EXACTLY_ONE);
    private ElementListRequirement commentListRequirement =
      new ElementListRequirement(ElementNames.AT_LEAST_ONE);

    public EditCommentAction(String name, boolean enableDefault,
                             XMLEditorKit editorKit, String description) {
      super(name, enableDefault, editorKit, description,
            39);
      editabilityRequirement.setRestrictionSet(CssFlagMatcher.MODIFY);
      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
      addRequirement(commentListRequirement);
    }

    /**
     * The caret lists are attached only for the update, after super.beginUpdate, and detached
     * again after super.endUpdate.
     */
    @Override
    public void beginUpdate() {
      super.beginUpdate();
      editabilityRequirement.setElementList(getCommentToolkit().getCurrentCommentList());
      commentListRequirement.setElementList(getCommentToolkit().getCommentBodiesList());
    }

    @Override
    public void endUpdate() {
      super.endUpdate();
      editabilityRequirement.setElementList(null);
      commentListRequirement.setElementList(null);
    }

    public Section getCurrentComment() {
      final CommentToolkit toolkit = getCommentToolkit();
      return toolkit != null ? toolkit.getCurrentComment() : null;
    }
  }

  /**
   * Checks DELETE editability over the whole comment list, which the property binding keeps in
   * step with the toolkit.
   */
  public static class RemoveAllCommentsAction extends EditorAction {
    private ElementEditabilityRequirement editabilityRequirement =
      new ElementEditabilityRequirement();

    public RemoveAllCommentsAction(String name, boolean enableDefault,
                                   XMLEditorKit editorKit,
                                   String description) {
      super(name, enableDefault, editorKit, description,
            39);
      editabilityRequirement.setRestrictionSet(CssFlagMatcher.DELETE);
      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
      new PropertyBinding(
        editorKit.getCommentToolkit(), "commentList",
        editabilityRequirement, "elementList",
        1);
    }

    public CommentList getCommentList() {
      final CommentToolkit toolkit = getCommentToolkit();
      return toolkit != null ? toolkit.getCommentList() : null;
    }

    @Override
    protected void performAction(ActionEvent event) {
      final CommentToolkit toolkit = getCommentToolkit();
      if (toolkit != null) {
        toolkit.removeAllComments();
      }
    }
  }

  /**
   * Checks DELETE editability over the caret's current comments, attached only between beginUpdate
   * and endUpdate.
   */
  public static class RemoveCurrentCommentsAction extends EditorAction {
    private ElementEditabilityRequirement editabilityRequirement =
      new ElementEditabilityRequirement();

    public RemoveCurrentCommentsAction(String name, boolean enableDefault,
                          XMLEditorKit editorKit, String description) {
      super(name, true, editorKit, description,
            39);
      editabilityRequirement.setRestrictionSet(CssFlagMatcher.DELETE);
      editabilityRequirement.setEditorKit(editorKit);
      addRequirement(editabilityRequirement);
    }

    @Override
    public void beginUpdate() {
      super.beginUpdate();
      editabilityRequirement.setElementList(
        getCommentToolkit().getCurrentCommentList());
    }

    @Override
    public void endUpdate() {
      super.endUpdate();
      editabilityRequirement.setElementList(null);
    }

    public SelectionListModel getCurrentCommentList() {
      final CommentToolkit toolkit = getCommentToolkit();
      return toolkit != null ? toolkit.getCurrentCommentList() : null;
    }

    public Section getCurrentComment() {
      final CommentToolkit toolkit = getCommentToolkit();
      return toolkit != null ? toolkit.getCurrentComment() : null;
    }

    @Override
    protected void performAction(ActionEvent event) {
      final CommentToolkit toolkit = getCommentToolkit();
      if (toolkit != null) {
        toolkit.removeCurrentComments();
      }
    }
  }

  /**
   * Called from the static field initializer, so the shared criteria exist before any instance
   * does.
   */
  private static CommentSearchOptions createSearchCriteria() {
    CommentSearchOptions criteria = new CommentSearchOptions();
    criteria.setReturnType(DomNodeTypes.SECTION_RESULT);
    return criteria;
  }

  /**
   * Enabled through the bound comment list; running it searches forward from the caret.
   */
  public static class SelectNextCommentAction extends EditorAction {
    private ElementListRequirement listRequirement = new ElementListRequirement();
    public SelectNextCommentAction(String name, boolean enableDefault,
                                   XMLEditorKit editorKit, String description) {
      super(name, enableDefault, editorKit, description,
            39);
      addRequirement(listRequirement);
      new PropertyBinding(
        editorKit.getCommentToolkit(), "commentList",
        listRequirement, "elementList",
        1);
    }

    @Override
    protected void performAction(ActionEvent event) {
      final CommentToolkit toolkit = getCommentToolkit();
      if (toolkit != null) {
        toolkit.selectComment(true);
      }
    }
  }

  /**
   * Same as SelectNextCommentAction but searches backward.
   */
  public static class SelectPreviousCommentAction extends EditorAction {
    private ElementListRequirement listRequirement = new ElementListRequirement();

    public SelectPreviousCommentAction(String name, boolean enableDefault,
                                       XMLEditorKit editorKit, String description) {
      super(name, enableDefault, editorKit, description,
            39);
      addRequirement(listRequirement);
      new PropertyBinding(
        editorKit.getCommentToolkit(), "commentList",
        listRequirement, "elementList",
        1);
    }

    @Override
    protected void performAction(ActionEvent event) {
      final CommentToolkit toolkit = getCommentToolkit();
      if (toolkit != null) {
        toolkit.selectComment(false);
      }
    }
  }

  /**
   * Accepts a section when its start and end nodes are both inside or both outside the source:
   * start inside and end outside gives true ^ true-negated, that is true ^ false, which is true,
   * so the result is false and that straddling comment is rejected.
   */
  static final class ReadOnlyCommentFilter implements NodeAcceptor {
    private final NodeRangeSource rangeSource;

    public ReadOnlyCommentFilter(NodeRangeSource rangeSource) {
      this.rangeSource = rangeSource;
    }

    @Override
    public boolean accept(Section section) {
      boolean test1 = rangeSource.contains(section.getStartNode());
      boolean test2 = rangeSource.contains(section.getEndNode());
      return !(test1 ^ test2);
    }
  }

  /**
   * Enabled only while at least one comment body lies at the caret, with the bodies list attached
   * just for the update.
   */
  public static class CommentBodyAction extends EditorAction {
    private ElementListRequirement bodyListRequirement =
      new ElementListRequirement(ElementNames.AT_LEAST_ONE);

    public CommentBodyAction(String name, boolean enableDefault,
                             XMLEditorKit editorKit, String description) {
      super(name, enableDefault, editorKit, description,
            39);
      addRequirement(bodyListRequirement);
    }

    @Override
    public void beginUpdate() {
      super.beginUpdate();
      bodyListRequirement.setElementList(getCommentToolkit().getCommentBodiesList());
    }

    @Override
    public void endUpdate() {
      super.endUpdate();
      bodyListRequirement.setElementList(null);
    }
  }

  /**
   * Passes the display mode straight to DisplayModeAction.
   */
  public static class CommentStyleAction extends CommentListStyleRange.DisplayModeAction {
    public CommentStyleAction(String name, XMLEditorKit editorKit,
                         String description, int mode) {
      super(name, editorKit, description, mode);
    }
  }

  /**
   * Turns a hit on a plain-text comment's box into a selection of two ranges, its start node and
   * its end node, the shape findCommentInRanges recognizes as one comment. A hit with no comment,
   * a rich-text comment, or no list or style range gives null.
   */
  final class CommentSelectionListener implements CaretLocator {

    @Override
    public CaretSelection locate(int x, int y, Box box) {
      if (box != null) {
        CommentListStyleRange csr = getStyleRange();
        if (commentList != null && csr != null) {
          Section comment = commentList.getSection(csr.getContainingCommentNode(box));
          if (isPlainTextComment(comment)) {
            CaretRange[] ranges = new CaretRange[2];
            ranges[0] = new CaretRange(comment.getStartNode());
            ranges[1] = new CaretRange(comment.getEndNode());
            return caret.getSelectionManager().selectionForRanges(ranges, true);
          }
        }
      }
      return null;
    }
  }

  /**
   * Each "caret" change of the editor kit re-attaches the selection locator.
   */
  final class CaretChangeListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent event) {
      syncCaret();
    }
  }

  /**
   * Each "component" change re-attaches the Escape key listener.
   */
  final class ComponentChangeListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent event) {
      syncComponent();
    }
  }

  /**
   * Escape while the caret is in a comment body consumes the event and moves the caret after the
   * comment's end node; other keys and already consumed events pass untouched.
   */
  final class CommentEscapeKeyListener extends KeyAdapter {
    @Override
    public void keyPressed(KeyEvent event) {
      Section comment = findCommentAtCaret();
      if (comment != null) {
        if (!event.isConsumed() && event.getKeyCode() == KeyEvent.VK_ESCAPE) {
          event.consume();
          caret.move(BoundaryPoint.after(comment.getEndNode(), false));
        }
      }
    }

    /**
     * The body's parent is resolved as the comment, the same way getCommentForBody does.
     */
    private Section findCommentAtCaret() {
      Node body = findCaretBodyNode();
      return body != null ? commentList.getSection(body.getParentNode()) : null;
    }

    /**
     * Checks the lower boundary point first and then the upper one, so either end of a selection
     * in a body counts.
     */
    private Node findCaretBodyNode() {
      if (caret != null) {
        Node body = getCommentBodyAt(caret.getMinBoundaryPoint());
        if (body != null) {
          return body;
        } else {
          body = getCommentBodyAt(caret.getMaxBoundaryPoint());
          if (body != null) {
            return body;
          }
        }
      }
      return null;
    }
  }

  /**
   * Re-derives commentConfig whenever the list reports a new "sectionConfig".
   */
  final class SectionConfigListener implements PropertyChangeListener {
    @Override
    public void propertyChange(PropertyChangeEvent event) {
      updateCommentConfig();
    }
  }

}
