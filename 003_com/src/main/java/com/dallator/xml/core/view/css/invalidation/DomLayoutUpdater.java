/*
 * Keeps a laid-out box tree in step with its DOM document by listening for node insertion,
 * removal, character-data, style and attribute events and patching only the affected boxes. Most
 * listeners first run any extra listeners registered through addListener for their event type,
 * then call an on… handler. That handler finds the changed node's boxes through the view, inserts,
 * detaches or removes boxes, rechecks white space in nearby text, and marks boxes and their
 * ancestors as needing style. Boxes that need a wider relayout are gathered in pendingLayouts by
 * scheduleLayout and are only marked through their subtrees when flushScheduled runs;
 * clearScheduled drops them instead. Most handlers finish with view.validate, and most failures
 * are caught and written to the view's log.
 */
package com.dallator.xml.core.view.css.invalidation;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.util.SystemUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.model.dom.InlineStyleDeclaration;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.events.CSSStyleChangedEvent;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.CssWhitespaceCursor;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.block.TextBreaker;
import com.dallator.xml.core.view.css.layout.InlineState;
import com.dallator.xml.core.view.css.table2.RowGroupBox;
import com.dallator.xml.core.view.css.table2.TableBox;
import com.dallator.xml.core.view.css.table2.TableCellBox;
import com.dallator.xml.core.view.css.table2.TableRowBox2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;

/**
 * Handles incremental updates on a laid-out document after the DOM or style has
 * changed.
 */
public class DomLayoutUpdater {

  /**
   * The view whose boxes are looked up and changed; it also supplies the log, the white-space
   * cursor, the formatter factory and the node-to-box map used below.
   */
  final ViewRoot view;
  /**
   * Document currently listened to; stays null until setDocument is given a document.
   */
  private PSVIDocumentImplExt document;

  /**
   * Listener objects are kept so the same instances can be handed to removeEventListener when the
   * document is switched.
   */
  private NodeInsertedListener insertedListener;
  private NodeRemovedListener removedListener;
  private NodeIsRemovedListener isRemovedListener;
  private CharacterDataListener charDataListener;
  private StyleChangedListener styleListener;
  private AttributeChangeListener attrListener;

  /**
   * Set to null when the document is switched; nothing in this class assigns it otherwise.
   */
  public Event lastEvent;

  /**
   * Scope of a scheduled relayout. The enum ordinal (ONE < THREE < FOUR < ALL) decides which scope
   * wins when one box is scheduled twice, and flushScheduled passes the level number to
   * setLayoutStateInSubtree.
   */
  enum UpdateScope {
    ONE(1), THREE(3), FOUR(4), ALL(-1);

    private final int level;

    UpdateScope(int level) {
      this.level = level;
    }

    public int getLevel() {
      return this.level;
    }
  }

  /**
   * Extra listeners keyed by DOM event type name, created on the first addListener call. Only the
   * inserted, removed, is-removed and style-changed listeners consult it, each before its own box
   * update.
   */
  private HashMap<String, List<EventListener>> listenersByType = null;

  // LinkedHashMap iterates in insertion order, automatically ordering the
  // updates
  private final Map<BlockBox, UpdateScope> pendingLayouts = new LinkedHashMap<>();

  /**
   * No listeners are attached until setDocument is called.
   */
  public DomLayoutUpdater(ViewRoot view) {
    this.view = view;
  }

  /**
   * Sets the document for which this updater should update boxes. Multiple calls
   * with the same document will cause only one set of listeners to be created.
   */
  public void setDocument(PSVIDocumentImplExt document) {
    // A repeat call with the same document is a no-op, so listeners are never registered twice;
    // passing null detaches from the old document and attaches nothing.
    if (!SystemUtils.areEqual(document, this.document)) {
      if (this.document != null) {
        this.document.removeEventListener("DOMNodeInserted", this.insertedListener, false);
        this.insertedListener = null;
        this.document.removeEventListener("DOMNodeRemoved", this.removedListener, false);
        this.removedListener = null;
        this.document.removeEventListener("DOMNodeIsRemoved", this.isRemovedListener, false);
        this.isRemovedListener = null;
        this.document.removeEventListener("DOMCharacterDataModified", this.charDataListener, false);
        this.charDataListener = null;
        this.document.removeEventListener("CSSStyleChanged", this.styleListener, false);
        this.styleListener = null;
        this.document.removeEventListener("DOMAttrModified", this.attrListener, false);
        this.attrListener = null;
        lastEvent = null;
      }
      this.document = document;
      // A fresh set of six listeners is made for every new document and registered for the
      // bubbling phase (useCapture false), matching the removal calls above.
      if (this.document != null) {
        insertedListener = new NodeInsertedListener();
        this.document.addEventListener("DOMNodeInserted", insertedListener, false);
        removedListener = new NodeRemovedListener();
        this.document.addEventListener("DOMNodeRemoved", removedListener, false);
        isRemovedListener = new NodeIsRemovedListener();
        this.document.addEventListener("DOMNodeIsRemoved", isRemovedListener, false);
        charDataListener = new CharacterDataListener();
        this.document.addEventListener("DOMCharacterDataModified", charDataListener, false);
        styleListener = new StyleChangedListener();
        this.document.addEventListener("CSSStyleChanged", styleListener, false);
        attrListener = new AttributeChangeListener();
        this.document.addEventListener("DOMAttrModified", attrListener, false);
      }
    }
  }

  /**
   * The fieldType must equal a DOM event type string used by the inner listeners, such as
   * "DOMNodeInserted", or the listener is never run. LinkedList keeps registration order, and
   * adding the same listener twice makes it run twice.
   */
  public boolean addListener(String fieldType, EventListener listener) {
    if (listenersByType == null) {
      listenersByType = new HashMap<>();
    }
    List<EventListener> listeners = listenersByType.get(fieldType);
    if (listeners == null) {
      listeners = new LinkedList<>();
      listenersByType.put(fieldType, listeners);
    }
    return listeners.add(listener);
  }

  /**
   * Removes one occurrence and drops the list once it is empty, so the map holds no empty entries;
   * returns false when nothing was registered for the type.
   */
  public boolean removeListener(String fieldType, EventListener listener) {
    if (listenersByType == null) {
      return false;
    }
    List<EventListener> listeners = listenersByType.get(fieldType);
    if (listeners == null) {
      return false;
    }
    boolean success = listeners.remove(listener);
    if (success && listeners.isEmpty()) {
      listenersByType.remove(fieldType);
    }
    return success;
  }

  /**
   * Gives boxes back to nodes whose boxes were detached, such as cells that moved out of a row, by
   * treating each one as freshly inserted; a null list means nothing moved.
   */
  private void refreshNodes(List<Node> nodes) {

    if (nodes != null) {
      for (Node movedNode : nodes) {
        onNodeInserted(movedNode);
      }
    }
  }

  /**
   * Called when a node is inserted into the DOM (via the DOMNodeInserted event).
   */
  final void onNodeInserted(Node node) {

    // Null targets and nodes whose parent is not an element (for example children of the document
    // node) get no boxes here.
    if (node == null) {
      return;
    }
    Node parentNode = node.getParentNode();
    if (!NodeUtils.isElement(parentNode)) {
      return;
    }

    // When the inserted element has one of the display values handled by handleElementPair, that
    // handling replaces the normal box insertion.
    if (handleElementPair(node, parentNode)) {
      return;
    }
    // Each box rendering the parent gets a box for the new node; single tells updateFormatter
    // whether the parent has exactly one box, in which case existing boxes for the new node mean
    // it is already laid out.
    List<BlockBox> boxes = view.findBoxViewsRunningElements(parentNode);
    if (boxes != null) {
      for (BlockBox box : boxes) {
        updateFormatter(box, parentNode, node, boxes.size() == 1);
      }
    }
  }

  private void updateFormatter(BlockBox box, Node content, Node added, boolean single) {

    // Replaced elements get no child boxes, and a parent with a single box needs no work when the
    // added node already has boxes.
    if (box.isReplacedElement() || (single && view.hasBoxes(added))) {
      return;
    }
    BlockBox newBox;

    // Text added to an empty, childless inline box of an element makes that box the holder of the
    // text itself, so only its formatter is reset from its next sibling instead of building a new
    // box.
    if (NodeUtils.isTextOrCDATA(added)
        && (box.isInline() && box.isEmptyFormattingContext() && content.getNodeType() == Node.ELEMENT_NODE)
        && !box.hasChildren()) {
      // the box is box for content and added is the text inside
      newBox = box;
      box.changeFormatter(box.getNextSibling());
    } else {
      newBox = insertBoxFor(box, added);
    }
    // Text next to the added node may collapse differently now, so white space is rechecked in
    // direction 1 from the added node.
    if (newBox != null) {
      updateWhiteSpace(box, added, (short) 1);
    }
    // For a new inline box, the walk goes from its previous sibling down through each last
    // normal-flow child, clearing the text data of every box on that path so it is rebuilt.
    if (newBox != null && newBox.isInline()) {
      BlockBox last = newBox.getPreviousSibling();
      while (last != null) {
        if (last.hasTextData()) {
          last.getTextData().clearText();
        }
        last = last.getLastNormalFlowChild();
      }
    }
  }

  /**
   * Called when a node is removed from the DOM (via the DOMNodeIsRemoved event).
   */
  final void onNodeRemoved(Node child, Node parent, Node siblingInsertionPoint, short siblingDirection) {

    // With no boxes for the removed node, a removed text node only resets its parent's inline
    // formatters, while an element may still need the display-based handling of handleElementPair.
    List<BlockBox> boxes = view.findBoxViews(child);

    if (boxes == null) {
      if (NodeUtils.isTextOrCDATA(child)) {
        clearFormatters(parent);
      } else {
        handleElementPair(child, parent);
      }
      return;
    }
    // remove the boxes and mark their parents for style
    List<Node> movedCells = null;
    // The node's own boxes are removed first, with white space rechecked around
    // siblingInsertionPoint; boxed nodes left in the removed subtree are then removed without any
    // white-space update.
    movedCells = removeBoxes(boxes, siblingInsertionPoint, siblingDirection, movedCells);
    // collect all boxed nodes in the removed sub-tree
    List<Node> subTree = collectBoxedNodes(child, null);
    if (subTree != null) {
      for (Node n : subTree) {
        List<BlockBox> subTreeBoxes = view.findBoxViews(n);
        if (subTreeBoxes == null) {
          continue;
        }
        movedCells = removeBoxes(subTreeBoxes, null, (short) 0, movedCells);
      }
    }
    // Cells collected as moved are reinserted only after every removal, so their new boxes are
    // built under their current DOM parent.
    refreshNodes(movedCells);
    clearFormatters(parent);
  }

  private List<Node> removeBoxes(List<BlockBox> boxes, Node siblingInsertionPoint, short siblingDirection,
      List<Node> movedNodes) {
    // collect moved nodes between rows but do NOT refresh until boxes are
    // removed
    List<Node> movedCells = collectMovedNodes(boxes, movedNodes);
    // Moved cells must be collected before detachCells runs, because afterwards the row no longer
    // lists them; parents are marked before any box leaves the tree.
    markParentsNeedStyle(boxes);
    for (int i = boxes.size() - 1; i >= 0; i--) {
      BlockBox layoutBox = boxes.get(i);
      // The parent is read before removal so the white-space recheck can still start from it after
      // the box is gone.
      BlockBox parentBox = layoutBox.getParent();
      // remove the boxes
      if (layoutBox.isTableRow()) {
        // A row's cells are detached before the row itself is removed.
        detachCells((TableRowBox2) layoutBox);
      }
      layoutBox.removeAndAdjustParentFormatter(true);
      if (siblingInsertionPoint != null) {
        updateWhiteSpace(parentBox, siblingInsertionPoint, siblingDirection);
      }
    }
    return movedCells;
  }

  /**
   * Resets the formatters (sets them to null) of the inline boxes of the
   * supplied node, without removing the boxes.
   * @param node the node to check for. 
   */
  private void clearFormatters(Node node) {

    List<BlockBox> boxes = view.findBoxViews(node);
    if (boxes != null) {
      // iterate from the end
      for (int i = boxes.size() - 1; i >= 0; i--) {
        BlockBox layoutBox = boxes.get(i);
        if (layoutBox.isInline()) {
          layoutBox.changeFormatter(null);
        }
      }
    }
  }

  /**
   * Called when the style is changed of a particular node (via the
   * CSSStyleChanged event).
   */
  final void onStyleChanged(Node changed, CSSStyleChangedEvent sce) {

    // Three paths: the view's own node rebuilds the whole tree, a node without boxes is handled as
    // an insertion, and any other node either just gets its boxes marked or has its boxes rebuilt.
    if (changed == view.getNode()) {
      // entire document
      view.rebuildViewTree();
    } else {
      List<BlockBox> boxes = view.findBoxViews(changed);
      if (boxes == null) {
        this.onNodeInserted(changed);
      } else if (InlineStyleDeclaration.isInNonViewCriticalChange(sce)) {
        for (BlockBox layoutBox : boxes) {
          layoutBox.setLayoutState(UpdateLevel.NEED_STYLE);
          invalidateAncestors(layoutBox);
          scheduleLayout(layoutBox.getFirstTwin(), UpdateScope.ALL);
        }
      } else {
        // pickBox selects the box to rebuild; with none found the change is dropped.
        BlockBox layoutBox = pickBox(boxes);
        if (layoutBox == null) {
          return;
        }
        // The parent and the collapsing box are captured before detaching, because detaching can
        // take the parent out of the view; when the parent no longer has a view root, the new box
        // is inserted into the collapsing box instead.
        BlockBox parent = layoutBox.getParent();
        BlockBox collapsing = layoutBox.getNonFillerWithSingleChildParent();
        // The node's boxes and those of every boxed node in its subtree are detached rather than
        // removed, gathering cells that moved between rows along the way.
        List<Node> movedNodes = detachBoxes(boxes, null);
        // collect all boxed nodes in the removed sub-tree
        List<Node> subTree = collectBoxedNodes(changed, (List<Node>) null);
        if (subTree != null) {
          for (Node n : subTree) {
            List<BlockBox> subTreeBoxes = view.findBoxViews(n);
            if (subTreeBoxes == null) {
              continue;
            }
            movedNodes = detachBoxes(subTreeBoxes, movedNodes);
          }
        }
        layoutBox = insertBoxFor((parent.getViewRoot() != null) ? parent : collapsing, changed);
        // Moved cells are refreshed only after the replacement box exists.
        refreshNodes(movedNodes);
      }
    }
  }

  /**
   * Follows the same order as removeBoxes (collect moved cells, mark parents, detach cells, then
   * the box) but calls detachSingle and does no white-space update.
   */
  private List<Node> detachBoxes(List<BlockBox> boxes, List<Node> movedNodes) {

    // collect moved nodes between rows but do NOT refresh until boxes are
    // removed
    List<Node> movedCells = collectMovedNodes(boxes, movedNodes);
    markParentsNeedStyle(boxes);
    for (int i = boxes.size() - 1; i >= 0; i--) {
      BlockBox layoutBox = boxes.get(i);
      if (layoutBox.isTableRow()) {
        detachCells((TableRowBox2) layoutBox);
      }
      layoutBox.detachSingle();
    }
    return movedCells;
  }

  /**
   * Recursively collects all nodes in the sub-tree starting with the supplied
   * node that have boxes defined for them.
   */
  private List<Node> collectBoxedNodes(Node node, List<Node> list) {

    // The search stops at the first boxed node on each path, so only topmost boxed nodes are
    // returned. Example: A (no boxes) with children B (boxed, with boxed child C) and D (no boxes,
    // with boxed child E) yields [B, E]. Returns the passed list, or null when nothing was found
    // and none was passed.
    if (view.hasBoxes(node)) {
      if (list == null) {
        list = new ArrayList<Node>();
      }
      list.add(node);
    } else {
      Node child = node.getFirstChild();
      while (child != null) {
        list = collectBoxedNodes(child, list);
        child = child.getNextSibling();
      }
    }
    return list;
  }

  /**
   * Called when a character data node is changed (via the
   * DOMCharacterDataModified event).
   */
  final void onCharacterDataModified(Node node, String prev, String now) {

    try {
      // A text node with its own box has its text updated in place; otherwise the parent's box is
      // treated as if the node had just been added to it. The view is validated either way.
      BlockBox layoutBox = view.findBoxView(node);
      if (layoutBox != null) {
        updateText(layoutBox, node, prev, now);
      } else {
        Node parent = node.getParentNode();
        BlockBox pb = view.findBoxView(parent);
        if (pb != null) {
          updateFormatter(pb, parent, node, false);
        }
      }
      view.validate();
    } catch (Exception e) {
      view.getLog().throwable(e, "Unable to handle CharacterDataModifiedEvent");
    }
  }

  /**
   * Updates the box of a changed text node and the formatters affected by the
   * change.
   */
  private void updateText(BlockBox layoutBox, Node node, String prev, String now) {

    // Replaced elements do not show text content, so their boxes are left alone.
    if (layoutBox.isReplacedElement()) {
      return;
    }
    Node formatterNode = layoutBox.getNode();
    // The box counts as this node's text box only when it belongs to the node itself, or belongs
    // to the node's parent while being a text formatting context that holds this very node; any
    // other box is handled like an insertion.
    if (formatterNode != node
        && (formatterNode != node.getParentNode() || !layoutBox.isTextFormattingContext() || node != layoutBox
            .getTextData().getCharacterData())) {
      updateFormatter(layoutBox, formatterNode, node, true);
      return;
    }
    // The formatter is read before updateStyle so it can be compared with the formatter present
    // afterwards.
    layoutBox.setLayoutState(UpdateLevel.NEED_STYLE);
    invalidateAncestors(layoutBox);
    TextBreaker formatter = (TextBreaker) layoutBox.getFormatter();
    layoutBox.updateStyle();
    short whiteSpace = ((InlineBox) layoutBox).getWhiteSpaceMode();
    // When the white-space mode does not preserve space, the formatter is refreshed and no further
    // checks run.
    if (!CssWhitespaceCursor.preservesSpace(whiteSpace)) {
      refreshFormatter((InlineBox) formatter.getBox());
    } else {
      CharacterData cd = layoutBox.getTextData().getCharacterData();
      CharSequence collapsedNow = CssWhitespaceCursor.collapseWhitespace(now, whiteSpace);
      if (collapsedNow != prev) {
        CharSequence collapsedPrev = CssWhitespaceCursor.collapseWhitespace(prev, whiteSpace);
        // Neighbours need a recheck only when the collapsed text becomes or stops being empty, or
        // when its trailing space appears or disappears; for example "a b" becoming "a b " flips
        // endsWithSpace from false to true.
        if (collapsedPrev.length() == 0 || collapsedNow.length() == 0 || endsWithSpace(collapsedPrev) != endsWithSpace(collapsedNow)) {
          // continue to update siblings
          updateWhiteSpace(layoutBox, cd, (short) 1);
          // if the box is removed, we can skip any other updates
          if (layoutBox.getParent() == null) {
            return;
          }
        }
      }
      // If the box no longer needs to be a text formatter, pick it for detach
      if (layoutBox.getNode() == node
          && view.getWhiteSpaceManager().isEmptySpaceText(cd, collapsedNow, CssProperty.RO_DISPLAY)) {
        layoutBox.removeAndAdjustParentFormatter(false);
      } else {
        if (formatter == layoutBox.getFormatter()) {
          refreshFormatter((InlineBox) formatter.getBox());
        }
        if (layoutBox.getParent().isEmptyFormattingContext()) {
          layoutBox.getParent().changeFormatter(null);
        }
      }
    }
  }

  private void refreshFormatter(InlineBox text) {

    // it may be destroyed by this point in another part of this incremental
    // update
    if (text.getViewRoot() == null) {
      return;
    }
    BlockBox parent = text.getInlineFormattingContext();
    if (parent != null) {
      InlineState is = parent.getInlineFormattingData().getLineLayout();

      // The line layout is reset only when it is currently positioned on this text box.
      if (is != null && is.getText() == text) {
        is.reset();
      }
    }

    // The factory result is only tested for null: no formatter clears the box's formatter,
    // otherwise the formatting context's previous twin and this box plus each later twin are
    // marked as needing layout.
    if (view.getFormatterFactory().createFormatter(text) == null) {
      text.changeFormatter(null);
    } else {
      BlockBox prev = null;
      if (parent != null) {
        prev = parent.getPreviousTwin();
        if (prev != null) {
          prev.invalidate(UpdateLevel.NEED_LAYOUT);
        }
      }
      BlockBox adjusted = text;
      do {
        adjusted.invalidate(UpdateLevel.NEED_LAYOUT);
        adjusted = adjusted.getNextTwin();
      } while (adjusted != null);
    }
  }

  /**
   * Rechecks the white space of the text found next to the supplied node,
   * searching from the supplied parent box, and updates the affected text.
   */
  private void updateWhiteSpace(BlockBox parent, Node startFrom, short nextInSource) {

    // Callers pass 1 or -1 as nextInSource; it goes to findBreakNode, and -1 also makes
    // findTextFormatter start inside the parent.
    if (parent == null) {
      return;
    }
    CssWhitespaceCursor wsManager = view.getWhiteSpaceManager();
    Node breakNode = wsManager.findBreakNode(startFrom, nextInSource, CssProperty.RO_DISPLAY);
    // Work is done only when a break node is found and the cursor then reports state 9.
    if (breakNode != null && wsManager.getState() == 9) {
      String nodeValue = breakNode.getNodeValue();
      // When the first text formatter reached from the parent holds the break node, its text is
      // re-run with equal old and new values; otherwise the break node, and startFrom if it is
      // boxed text, go through onCharacterDataModified with unchanged text to force a recompute.
      TextBreaker mustBe = findTextFormatter(parent, nextInSource == -1);
      if (mustBe != null && mustBe.getBox().getTextData().getCharacterData() == breakNode) {
        updateText(mustBe.getBox(), breakNode, nodeValue, nodeValue);
      } else {
        onCharacterDataModified(breakNode, nodeValue, nodeValue);
        if (NodeUtils.isTextOrCDATA(startFrom) && view.findBoxView(startFrom) != null) {
          String text = NodeUtils.getTextContent(startFrom);
          onCharacterDataModified(startFrom, text, text);
        }
      }
    }
  }

  private TextBreaker findTextFormatter(BlockBox layoutBox, boolean startHere) {

    // Walks in normal-flow order from the last twin: it steps into children when allowed, else to
    // the next sibling, and when a level runs out it climbs to the last twin or the parent. It
    // returns null at the top or at any block or replaced box, and returns the formatter of the
    // first text formatting context.
    layoutBox = layoutBox.getLastAnyTwin();
    boolean stepIn = startHere;
    while (true) {
      BlockBox temp;
      if (stepIn && layoutBox.hasChildren()) {
        temp = layoutBox.getFirstNormalFlowChild();
      } else {
        temp = layoutBox.getNextNormalFlowSibling();
        stepIn = true;
      }
      if (temp != null) {
        layoutBox = temp;
      } else {
        if (layoutBox.hasNextAnyTwin()) {
          layoutBox = layoutBox.getLastAnyTwin();
        } else {
          layoutBox = layoutBox.getParent();
        }
        stepIn = false;
      }
      if (layoutBox == null) {
        return null;
      }
      if (!layoutBox.isInline() || layoutBox.isReplacedElement()) {
        return null;
      }
      if (layoutBox.isTextFormattingContext()) {
        return (TextBreaker) layoutBox.getFormatter();
      }
    }
  }

  private boolean endsWithSpace(CharSequence cs) {

    // Only an ASCII space counts; an empty sequence gives false.
    int end = cs.length();
    return end > 0 && cs.charAt(end - 1) == ' ';
  }

  /**
   * Inserts a box for the node into the supplied box and adjusts the
   * formatters.
   */
  public final BlockBox insertBoxFor(BlockBox box, Node node) {

    // Child counts are compared because createBoxFor may change the children even when it returns
    // null, and that case resets the box's formatter.
    int preChildCount = box.getChildCount();
    BlockBox newBox = createBoxFor(box, node);

    int postChildCount = box.getChildCount();

    // in this case, adjust the formatters and lay out again
    if (newBox != null) {
      // The new box's actual parent has its formatter adjusted, starting from the box after the
      // new one.
      BlockBox newFormatter = newBox.getParent(); // the parent may differ from
      // the supplied box
      newFormatter.changeFormatter(newBox.getNextSibling());
    } else if (preChildCount != postChildCount) {
      box.changeFormatter(null);
    }

    if (newBox != null || preChildCount != postChildCount) {
      // moveBlocksToCorrectPlace runs whenever children changed; it may remove the new box, which
      // is why the view root is checked next.
      view.moveBlocksToCorrectPlace();
    }
    // the new box may have been removed in the meantime
    if (newBox != null && newBox.getViewRoot() != null) {
      newBox.ensureLayoutStateInParent();
      invalidateAncestors(newBox);
      return newBox;
    }
    return null;
  }

  /**
   * Creates a box for the node (or its topmost ancestor below the box's node)
   * and inserts it as child of the supplied box.
   */
  public BlockBox createBoxFor(BlockBox box, Node node) {

    if (node != null) {
      // Climbs from the node until its parent is the box's node or has a box inside the box, then
      // builds a box for the node at that level. Example: for a div box and text inside an unboxed
      // span, the span is built and inserted. Returns null for the box's own node or when the
      // climb leaves the tree.
      Node parentNode = box.getNodeOrAnonymousNode();
      if (parentNode == node) {
        return null;
      }
      Node child = node;
      Node parent = child.getParentNode();
      while (parent != parentNode
          && (findBox(box, parent) == null)) {
        child = child.getParentNode();
        if (child == null) {
          return null;
        }
        parent = child.getParentNode();
      }
      BlockBox retVal = box.getViewRoot().getViewFactory().buildBox(child, box,
          null);
      if (retVal != null) {
        // Table cells are inserted with false and all other boxes with true.
        box.insertInDomOrder(retVal, retVal.isTableCell() ? false : true);
        return retVal;
      }
    }
    return null;
  }

  /**
   * Finds the box, the supplied one or one of its descendants, that represents
   * the supplied node.
   */
  private BlockBox findBox(BlockBox box, Node needed) {

    // The box itself matches by node or as the text box carrying the node; descendants are matched
    // by node only.
    if (needed == null) {
      return null;
    }
    if (needed == box.getNode()
        || (box.isInline() && NodeUtils.isTextOrCDATA(needed) && box.isTextFormattingContext() && needed == box
            .getTextData().getCharacterData())) {
      return box;
    }
    box = findDescendantBox(box, needed);
    return box;
  }

  /**
   * Finds deep inside a box tree a box that represents the supplied node.
   */
  private BlockBox findDescendantBox(BlockBox box, Node needed) {

    // Depth-first, pre-order search that returns the first matching descendant, or null.
    BlockBox retVal = box.getFirstChild();
    while (retVal != null) {
      if (retVal.getNode() == needed) {
        return retVal;
      }
      BlockBox mapped = findDescendantBox(retVal, needed);
      if (mapped != null) {
        return mapped;
      }
      retVal = retVal.getNextSibling();
    }
    return null;
  }

  private BlockBox pickBox(List<BlockBox> boxes) {

    // findFirstTwin is tried with false first and with true only when that finds nothing.
    BlockBox layoutBox = view.getNodeMap().findFirstTwin(boxes, false);
    if (layoutBox == null) {
      layoutBox = view.getNodeMap().findFirstTwin(boxes, true);
    }
    return layoutBox;
  }

  private void markParentsNeedStyle(List<BlockBox> boxes) {

    for (int i = boxes.size() - 1; i >= 0; i--) {
      BlockBox layoutBox = boxes.get(i);
      // Every box passed here must have a parent, since getParent is used without a null check.
      layoutBox.getParent().setLayoutState(UpdateLevel.NEED_STYLE);
      invalidateAncestors(layoutBox);
    }
  }

  /**
   * Walks from the box up to the root. By formatter type, table wrappers, flex and grid boxes are
   * scheduled with ONE, tables with FOUR, and other boxes mark their previous twin. By view type,
   * captions reschedule their captioned table, and column or region-flow content mark and schedule
   * their parent.
   */
  private void invalidateAncestors(BlockBox layoutBox) {

    while (layoutBox != null) {
      switch (layoutBox.getFormatterType()) {
      case BLOCK:
        if (layoutBox.isTableWrapper()) {
          scheduleBlockLayout(layoutBox);
        } else {
          invalidatePrevious(layoutBox);
        }
        break;
      case TABLE:
        scheduleTableLayout(layoutBox);
        break;
      case FLEX:
        scheduleFlexLayout(layoutBox);
        break;
      case GRID:
        scheduleGridLayout(layoutBox);
        break;
      default:
        invalidatePrevious(layoutBox);
        break;
      }
      switch (layoutBox.getBoxViewType()) {
      case BLOCK:
        if (layoutBox.isTableCaption()) {
          invalidateCaption(layoutBox);
        }
        break;
      case COLUMN:
      case REGION_FLOW_CONTENT:
        invalidateParent(layoutBox);
        break;
      default:
        break;
      }
      layoutBox = layoutBox.getParent();
    }
  }

  private void invalidatePrevious(BlockBox layoutBox) {

    // Only the nearest previous twin is marked, not the whole twin chain.
    if (layoutBox.hasPreviousAnyTwin()) {
      layoutBox.getPreviousAnyTwin().setLayoutState(UpdateLevel.NEED_STYLE);
    }
  }

  private void invalidateParent(BlockBox layoutBox) {

    BlockBox parent = layoutBox.getParent();
    if (parent != null) {
      parent.setLayoutState(UpdateLevel.NEED_STYLE);
      // The parent's first twin is scheduled with FOUR, so every twin of the parent is covered
      // when flushed.
      scheduleLayout(parent.getFirstTwin(), UpdateScope.FOUR);
    }
  }

  private void scheduleTableLayout(BlockBox layoutBox) {

    scheduleLayout(layoutBox.getFirstTwin(), UpdateScope.FOUR);
  }

  private void scheduleBlockLayout(BlockBox layoutBox) {

    scheduleLayout(layoutBox.getFirstTwin(), UpdateScope.ONE);
  }

  private void invalidateCaption(BlockBox layoutBox) {

    BlockBox parent = layoutBox.getParent();
    if (parent != null && parent.isTableWrapper()) {
      // Only a caption whose parent wraps a table gets that table rescheduled.
      BlockBox table = parent.getCaptionedContent();
      if (table != null && table.isTable()) {
        scheduleTableLayout(table);
      }
    }
  }

  // display values are compared as numeric CSS constants
  private void onElementRemoved(Element event, Element target) {

    // Display codes are compared as they stand: one value sends the target to handleChildRemoval
    // against its element parent, and two others reset the enclosing table.
    short display = getDisplay(target);
    if (display == 242) {
      Node parent = target.getParentNode();
      if (NodeUtils.isElement(parent)) {
        handleChildRemoval(target, (Element) parent);
      }
    } else if (display == 235 || display == 236) {
      resetTableElement(target);
    }
  }

  private short getDisplay(Element elem) {

    ComputedCSSStyleDeclaration computedStyle = getComputedStyle(elem);
    // The numeric form of the computed display value is returned for the comparisons above.
    return computedStyle.getPropertyDeclarationSimple(CssProperty.RO_DISPLAY).getNumericalStringValue();
  }

  private void handleChildRemoval(Element event, Element target) {

    // Only the target's display is checked, against the same two codes that reset tables in
    // onElementRemoved.
    short display = getDisplay(target);
    if (display == 235 || display == 236) {
      resetTableElement(target);
    }
  }

  private void resetTableElement(Element target) {

    // One box is chosen for the element; its table has shared data reset when present, is
    // scheduled with FOUR and is marked as needing style.
    List<BlockBox> boxes = view.findBoxViews(target);
    BlockBox layoutBox = pickBox(boxes);
    if (layoutBox != null) {
      TableBox ancestor = getTableBox(layoutBox);
      if (ancestor != null) {
        if (ancestor.getSharedTableData() != null) {
          ancestor.getSharedTableData().resetLayout();
        }
        scheduleTableLayout(ancestor);
        ancestor.setLayoutState(UpdateLevel.NEED_STYLE);
      }
    }
  }

  private TableBox getTableBox(BlockBox layoutBox) {

    // Cells, rows and row groups report their table; a wrapper's captioned content is cast to
    // TableBox; any other box gives null.
    if (layoutBox.isTableCell()) {
      return ((TableCellBox) layoutBox).getTable();
    } else if (layoutBox.isTableRow()) {
      return ((TableRowBox2) layoutBox).getTable();
    } else if (layoutBox.isTableRowGroup()) {
      return ((RowGroupBox) layoutBox).getTable();
    } else if (layoutBox.isTable()) {
      return (TableBox) layoutBox;
    } else if (layoutBox.isTableWrapper()) {
      return (TableBox) layoutBox.getCaptionedContent();
    }
    return null;
  }

  /**
   * Detaches all cells from a table row.
   */
  private void detachCells(TableRowBox2 row) {

    TableCellBox cell = row.getFirstCell();
    while (cell != null) {
      // The next cell is read before detach so the walk can continue after the current cell is
      // unlinked.
      TableCellBox next = cell.getNextCell();
      cell.detach();
      cell = next;
    }
  }

  /**
   * Scans the cells of every row in the list in order and appends the node of each cell that
   * isDetachedCell reports; the list is created on first need, and a passed list is appended to
   * and returned.
   */
  private List<Node> collectMovedNodes(List<BlockBox> boxes, List<Node> movedNodes) {
    // collect any cell moved from current row
    for (int i = 0; i < boxes.size(); i++) {
      BlockBox layoutBox = boxes.get(i);
      if (layoutBox.isTableRow()) {
        TableRowBox2 row = (TableRowBox2) layoutBox;
        TableCellBox cell = row.getFirstCell();
        while (cell != null) {
          // found cell no longer a child of current row
          if (isDetachedCell(cell, row)) {
            if (movedNodes == null) {
              movedNodes = new ArrayList<Node>();
            }
            movedNodes.add(cell.getNode());
          }
          cell = cell.getNextCell();
        }
      }
    }
    return movedNodes;
  }

  /**
   * Detects whether given cell was no longer a child of the specified row.
   * @return true if cell is no longer a child of current row.
   */
  private boolean isDetachedCell(TableCellBox cell, TableRowBox2 row) {

    // A first twin never counts as moved; a later twin counts only when its node's DOM parent
    // differs from the node of the row the cell reports.
    if (!cell.isFirstTwin()) {
      Node cellNode = cell.getNode();
      return cellNode != null && cellNode.getParentNode() != cell.getRow().getNode();
    }
    return false;
  }

  private void scheduleFlexLayout(BlockBox layoutBox) {

    scheduleLayout(layoutBox.getFirstTwin(), UpdateScope.ONE);
  }

  private void scheduleGridLayout(BlockBox layoutBox) {

    scheduleLayout(layoutBox.getFirstTwin(), UpdateScope.ONE);
  }

  private boolean handleElementPair(Node source, Node target) {

    // certain display values of the source element are handled separately
    if (NodeUtils.isElement(source) && NodeUtils.isElement(target)) {
      // Returns true for the two display codes handled here, telling the caller to skip its normal
      // handling; any other display, or a non-element pair, returns false.
      short display = getDisplay((Element) source);
      switch (display) {
      case 241:
        onElementRemoved((Element) source, (Element) target);
        return true;
      case 242:
        handleChildRemoval((Element) source, (Element) target);
        return true;
      default:
      }
    }
    return false;
  }

  /**
   * Schedules style and layout for the supplied box and its children. The
   * level of children propagation is defined by the supplied scope.
   */
  private void scheduleLayout(BlockBox layoutBox, UpdateScope scope) {

    // Only a scope with a larger ordinal replaces a pending one, and the box is marked when first
    // scheduled or widened. Example: ONE then FOUR stores FOUR (ordinal 2 > 0); FOUR then ONE
    // keeps FOUR. Replacing a value keeps the box's original place in the LinkedHashMap order.
    if (layoutBox == null || scope == null) {
      return;
    }
    UpdateScope preScope = pendingLayouts.get(layoutBox);
    if (preScope == null || scope.ordinal() > preScope.ordinal()) {
      layoutBox.setLayoutState(UpdateLevel.NEED_STYLE);
      pendingLayouts.put(layoutBox, scope);
    }
  }

  /**
   * Clears the scheduled boxes that need styling and layout.
   */
  public void clearScheduled() {

    pendingLayouts.clear();
  }

  /**
   * Marks the sub-trees of the scheduled boxes for styling.
   */
  public void flushScheduled() {

    // The map is copied and cleared before marking, so it is empty while setLayoutStateInSubtree
    // runs; boxes no longer in the view are skipped, and each twin from the first onward is marked
    // with the scope's level.
    if (pendingLayouts.isEmpty()) {
      return;
    }
    int size = pendingLayouts.size();
    BlockBox[] boxes = new BlockBox[size];
    UpdateScope[] scopes = new UpdateScope[size];
    // copy and clear values array
    int index = 0;
    for (Map.Entry<BlockBox, UpdateScope> entry : pendingLayouts.entrySet()) {
      boxes[index] = entry.getKey();
      scopes[index++] = entry.getValue();
    }
    pendingLayouts.clear();
    for (int i = 0; i < boxes.length; i++) {
      BlockBox layoutBox = boxes[i];
      if (layoutBox.getViewRoot() != null) {
        int scope = scopes[i].getLevel();
        // it's the same box, but different sub-trees
        BlockBox twin = layoutBox.getFirstTwin();
        while (twin != null) {
          twin.setLayoutStateInSubtree(UpdateLevel.NEED_STYLE, scope);
          twin = twin.getNextTwin();
        }
      }
    }
  }

  private ComputedCSSStyleDeclaration getComputedStyle(Element elem) {

    // The view's result is cast, so it must be a ComputedCSSStyleDeclaration.
    return (ComputedCSSStyleDeclaration) view.getComputedStyle(elem, null);
  }

  final class NodeInsertedListener implements EventListener {

    @Override
    public void handleEvent(Event mutationEvent) {

      // Registered listeners run first, each inside its own try so one failure does not stop the
      // rest or the box update; the event target is the inserted node.
      if (listenersByType != null) {
        List<EventListener> listeners = listenersByType.get("DOMNodeInserted");
        if (listeners != null) {
          for (EventListener e : listeners) {
            try {
              e.handleEvent(mutationEvent);
            } catch (Exception ex) {
              view.getLog().throwable(ex, "Unable to handle pre update listener for DOMNodeInserted event.");
            }
          }
        }
      }
      try {
        onNodeInserted((Node) mutationEvent.getTarget());
        view.validate();
      } catch (Exception e) {
        view.getLog().throwable(e, "Unable to handle event in NodeInsertedListener");
      }
    }
  }

  final class NodeIsRemovedListener implements EventListener {

    @Override
    public void handleEvent(Event mutationEvent) {

      if (listenersByType != null) {
        List<EventListener> listeners = listenersByType.get("DOMNodeIsRemoved");
        if (listeners != null) {
          for (EventListener e : listeners) {
            try {
              e.handleEvent(mutationEvent);
            } catch (Exception ex) {
              view.getLog().throwable(ex, "Unable to handle pre update listener for DOMNodeIsRemoved event.");
            }
          }
        }
      }
      try {
        // The target is treated as the parent and the related node as the removed child. The
        // attrChange value is used as a position: the child at attrChange - 1 becomes the
        // neighbour with direction 1, for example 2 selects child index 1; when there is no such
        // child, the parent itself is used with direction -1.
        MutationEvent event = ((MutationEvent) mutationEvent);
        Node relatedNode = event.getRelatedNode();
        Node node = (Node) event.getTarget();
        int change = event.getAttrChange();
        Node neighbor = NodeUtils.getChildAt(node, change - 1);
        int relative = 1;
        if (neighbor == null) {
          neighbor = node;
          relative = -1;
        }
        onNodeRemoved(relatedNode, node, neighbor, (short) relative);
        view.validate();

      } catch (Exception e) {
        view.getLog().throwable(e, "Unable to handle node removed event");
      }
    }
  }

  final class CharacterDataListener implements EventListener {

    @Override
    public void handleEvent(Event mutationEvent) {

      // Registered listeners are not consulted here, and the cast runs before the try in
      // onCharacterDataModified.
      MutationEvent event = ((MutationEvent) mutationEvent);
      onCharacterDataModified((Node) event.getTarget(), event.getPrevValue(), event.getNewValue());
    }
  }

  final class StyleChangedListener implements EventListener {

    @Override
    public void handleEvent(Event mutationEvent) {

      if (listenersByType != null) {
        List<EventListener> listeners = listenersByType.get("CSSStyleChanged");
        if (listeners != null) {
          for (EventListener e : listeners) {
            try {
              e.handleEvent(mutationEvent);
            } catch (Exception ex) {
              view.getLog().throwable(ex, "Unable to handle pre update listener for CSSStyleChanged event.");
            }
          }
        }
      }
      try {
        CSSStyleChangedEvent e = (CSSStyleChangedEvent) mutationEvent;
        // Style events meant for another styled document are ignored, after the registered
        // listeners have already run.
        if (e.getView() != view.getCSSStyledDocument()) {
          return;
        }
        Node changed = (Node) e.getTarget();
        onStyleChanged(changed, e);
        view.validate();
      } catch (Exception e) {
        view.getLog().throwable(e, "Unable to handle event in StyleChangedListener");
      }
    }
  }

  final class AttributeChangeListener implements EventListener {

    @Override
    public void handleEvent(Event evt) {

      try {
        // Walks up from the target to the first node that has a box; only a replaced-element box
        // is invalidated and repainted, and any other box ends the walk without change. No view
        // validation follows.
        Node startFrom = (Node) evt.getTarget();
        while (startFrom != null) {
          BlockBox change = view.findBoxView(startFrom);
          if (change != null) {
            if (change.isReplacedElement()) {
              change.invalidate(UpdateLevel.NEED_STYLE);
              change.repaint();
            }
            return;
          }
          startFrom = startFrom.getParentNode();
        }
      } catch (Exception e) {
        view.getLog().throwable(e, "Unable to handle event in AttributeChangeListener");
      }
    }
  }

  final class NodeRemovedListener implements EventListener {

    @Override
    public void handleEvent(Event mutationEvent) {

      // Only the registered listeners run for this event; box removal is done by
      // NodeIsRemovedListener.
      if (listenersByType != null) {
        List<EventListener> listeners = listenersByType.get("DOMNodeRemoved");
        if (listeners != null) {
          for (EventListener e : listeners) {
            try {
              e.handleEvent(mutationEvent);
            } catch (Exception ex) {
              view.getLog().throwable(ex, "Unable to handle pre update listener for DOMNodeRemoved event.");
            }
          }
        }
      }
    }
  }
}
