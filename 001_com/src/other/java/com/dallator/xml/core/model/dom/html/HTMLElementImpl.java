/*
 * Implements an HTML DOM element on top of a namespace-aware element, adding case-insensitive tag
 * lookup, CSS selector queries, navigation that skips non-element nodes, layout geometry, markup
 * read and write, and per-element event handler properties. Geometry queries go getViewRoot, then
 * findBoxViewNodes to get the element's layout boxes, then box rectangles, then toCssPixels to
 * scale the result through the view root. Markup setters parse the text inside a complete html
 * document and import each body child into this element's document at the chosen position. All
 * handler properties share one EventHandlerMap, created on first use and cleared on clone.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.css.parser.SelectorListImpl;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.bom.script.DOMParser;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.bom.script.annotations.KeepMethodInJs;
import com.dallator.xml.core.model.dom.PSVIElementNSImplExt;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineBoxViewFragment;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.sourceloader.XMLSerializer;

import java.awt.Rectangle;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLBodyElement;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLMenuElement;
import org.w3c.dom.ls.LSSerializerFilter;
import org.w3c.dom.views.AbstractView;

public class HTMLElementImpl extends PSVIElementNSImplExt implements HTMLElement {

  private static final long serialVersionUID = 5283925246324423495L;

  /**
   * Null until a handler property is first read or written; getEventHandlerMap builds it bound to
   * this element and its owner document.
   */
  private EventHandlerMap eventHandlerMap;

  public HTMLElementImpl(HTMLDocumentImpl owner, String namespaceURI, String qualifiedName) {
    super(owner, namespaceURI, qualifiedName);
  }

  @Override
  public Node cloneNode(boolean deep) {
    HTMLElementImpl cloned = (HTMLElementImpl) super.cloneNode(deep);
    // Cleared so the clone starts without handlers and builds its own map bound to itself on first
    // use, instead of reaching a map constructed for the source element.
    cloned.eventHandlerMap = null;
    return cloned;
  }

  /**
   * Presence test for boolean attributes: the stored value is ignored, so an attribute with an
   * empty value, or draggable="false", still reads as true.
   */
  boolean getBinary(String name) {
    return getAttributeNode(name) != null;
  }

  /**
   * Boolean attributes are stored in the name="name" form, for example hidden="hidden"; false
   * removes the attribute, so getBinary then reads false.
   */
  void setAttribute(String name, boolean value) {
    if (value) {
      setAttribute(name, name);
    } else {
      removeAttribute(name);
    }
  }

  void setAttribute(String name, int value) {
    setAttribute(name, Integer.toString(value));
  }

  /**
   * Double.toString writes whole numbers with a fraction, so 1 is stored as "1.0" and 0.5 as
   * "0.5".
   */
  void setAttribute(String name, double value) {
    setAttribute(name, Double.toString(value));
  }

  @Override
  public Attr getAttributeNodeNS(String namespace, String localName) {
    // Null and the empty string are both treated as no namespace and use the plain name lookup, so
    // getAttributeNodeNS("", "id") finds the same node as getAttributeNode("id").
    return namespace == null || namespace.length() <= 0 ? super.getAttributeNode(localName) : super
        .getAttributeNodeNS(namespace, localName);
  }

  @Override
  public String getAttributeNS(String namespace, String localName) {
    return namespace == null || namespace.length() <= 0 ? super.getAttribute(localName) : super.getAttributeNS(
        namespace, localName);
  }

  @Override
  public NodeList getElementsByTagName(String tagname) {
    // The name is lowercased before the search, so "DIV" and "div" give the same list. A null name
    // throws NullPointerException from toLowerCase.
    return super.getElementsByTagName(tagname.toLowerCase());
  }

  @Override
  public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
    // Lowercasing happens before both branches. With no namespace the call goes to this class's
    // getElementsByTagName, which lowercases again with no further change.
    localName = localName.toLowerCase();
    return namespaceURI == null || namespaceURI.length() <= 0 ? getElementsByTagName(localName) : super
        .getElementsByTagNameNS(namespaceURI, localName);
  }

  public NodeList getElementsByClassName(String tagname) {
    return new ClassNodeListImpl(this, tagname);
  }

  public Element querySelector(String selector) {
    // Returns the item at index zero of the full selector list, which is the first matching node.
    return (Element) this.querySelectorAll(selector).item(0);
  }

  public NodeList querySelectorAll(String selector) {
    return new SelectorNodeListImpl(this, selector);
  }

  public boolean matchesSelector(String selector) {
    // A selector that does not parse comes back as null and makes the method return false rather
    // than throw; otherwise the compiled list is tested against this element using the owner
    // document's CSS configuration.
    SelectorListImpl compiledSelectorList = SelectorNodeListImpl.parse(selector);
    return compiledSelectorList != null
                                       && compiledSelectorList.coversNode(this, ((HTMLDocumentImpl) getOwnerDocument())
                                           .getCSSConfiguration(), null, "en");
  }

  public Element getFirstElementChild() {
    Node result;
    // The loop body is empty: the loop header itself walks forward past text, comment and other
    // non-element children, and stops at the first element or at null when there is none.
    for (result = getFirstChild(); result != null && result.getNodeType() != Node.ELEMENT_NODE; result = result
        .getNextSibling());
    return (Element) result;
  }

  public Element getLastElementChild() {
    Node result;
    // Same scan as getFirstElementChild, but it starts at the last child and walks backwards.
    for (result = getLastChild(); result != null && result.getNodeType() != Node.ELEMENT_NODE; result = result
        .getPreviousSibling());
    return (Element) result;
  }

  public Element getPreviousElementSibling() {
    Node result;
    // Walks backwards past non-element siblings; null means no element comes before this one under
    // the same parent.
    for (result = getPreviousSibling(); result != null && result.getNodeType() != Node.ELEMENT_NODE; result = result
        .getPreviousSibling());
    return (Element) result;
  }

  public Element getNextElementSibling() {
    Node result;
    // Walks forwards past non-element siblings; null means this is the last element child of its
    // parent.
    for (result = getNextSibling(); result != null && result.getNodeType() != Node.ELEMENT_NODE; result = result
        .getNextSibling());
    return (Element) result;
  }

  public int getChildElementCount() {
    int result = 0;
    // Counts element children only. For example, text, span, comment, div gives 2.
    for (Node node = getFirstChild(); node != null; node = node.getNextSibling()) {
      if (node.getNodeType() == Node.ELEMENT_NODE)
        result++;
    }
    return result;
  }

  public HTMLCollection getChildren() {
    return new ElementChildrenHTMLCollection(this);
  }

  /**
   * Returns null when the owner is not an HTMLDocumentImpl or its default view is not a
   * WindowImpl. All geometry methods then have no boxes to read and report zero.
   */
  private ViewRoot getViewRoot() {
    Document doc = getOwnerDocument();
    if (doc instanceof HTMLDocumentImpl) {
      AbstractView av = ((HTMLDocumentImpl) doc).getDefaultView();
      if (av instanceof WindowImpl) {
        return ((WindowImpl) av).getViewRoot();
      }
    }
    return null;
  }

  private BoxView getBoxView() {
    return getBoxViewFor(this);
  }

  /**
   * When an element produces several boxes, only the first one in the list is used here;
   * getClientRects is the only method that goes through all of them.
   */
  private BoxView getBoxViewFor(Node node) {
    List<?> boxViewNodes = findBoxViewNodes(node);
    BoxView bv = null;
    if (boxViewNodes != null) {
      bv = (BoxView) boxViewNodes.get(0);
    }
    return bv;
  }

  private List<?> getBoxViewNodes() {
    return findBoxViewNodes(this);
  }

  /**
   * Returns null for a null node, a missing view root, or a view root that is not yet initialized.
   * Auto update is switched on only for this lookup, and the earlier flag is restored in finally,
   * so the caller's setting survives even if the lookup throws.
   */
  private List<?> findBoxViewNodes(Node node) {
    if (node != null) {
      ViewRoot viewRoot = getViewRoot();
      if (viewRoot != null) {
        boolean wasAutoUpdate = JavaScriptContext.setViewRootAutoUpdate(true, viewRoot);
        try {
          if (viewRoot.isInitialized()) {
            return viewRoot.findBoxViewNodes(node);
          }
        } finally {
          JavaScriptContext.setViewRootAutoUpdate(wasAutoUpdate, viewRoot);
        }
      }
    }
    return null;
  }

  /**
   * Returns the nearest ancestor element that is the body, a table, a table
   * cell or not statically positioned. Returns null for the document element,
   * the body, fixed positioned elements and elements without a box.
   */
  public Element getOffsetParent() {
    try {
      // The document element and the body never have an offset parent, so both fall through to the
      // final return of null.
      if (this != getOwnerDocument().getDocumentElement() && !(this instanceof HTMLBodyElement)) {
        ViewRoot viewRoot = getViewRoot();
        // An element without a box, or with computed position fixed, gets null because the
        // condition fails and control reaches the final return.
        if (viewRoot != null && getBoxView() != null
            && !viewRoot.getCSSStyledDocument().getComputedStyle(this).getPosition().equals("fixed")) {
          Node node = getParentNode();
          // Walks up through element ancestors. A body, a table, a table cell, or any ancestor
          // that is not position static ends the walk; reaching the Document ends the loop and
          // returns null.
          while (node instanceof Element) {
            if (node instanceof HTMLBodyElement || node instanceof HTMLTableElementImpl
                || node instanceof HTMLTableCellElementImpl
                || !viewRoot.getCSSStyledDocument().getComputedStyle(node).getPosition().equals("static")) {
              return (Element) node;
            }
            node = node.getParentNode();
          }
          return null;
        }
      }
    } catch (Exception e) {
      // Any failure, for example while computing a style, is printed to standard output and the
      // method returns null.
      e.printStackTrace(System.out);
    }
    return null;
  }

  /**
   * Gives the horizontal or vertical distance, in layout units, from a reference rectangle to the
   * element's border box. The reference is chosen in this order: the offset parent's padding box,
   * then the page content box, then the view root content box. For example, border x 120 minus
   * offset parent padding x 100 gives 20.
   */
  private int getOffsetFromParent(boolean leftFromParent /* false == topFromParent */) {
    // The body is the origin for offsets, so it always measures 0.
    if (this instanceof HTMLBodyElement) {
      return 0;
    }
    BoxView bv = getBoxView();
    if (bv != null) {
      Rectangle offsetRefBounds = null;
      // getOffsetParent may return null; getBoxViewFor(null) then returns null through the node
      // check in findBoxViewNodes, and the page or view root fallback is used.
      BoxView offsetParent = getBoxViewFor(getOffsetParent());
      if (offsetParent != null) {
        offsetRefBounds = offsetParent.getPaddingRectangle();
      }
      if (offsetRefBounds == null) {
        // position is not relative to an offset parent,
        // therefore use page content rectangle
        PageBox pageBox = bv.getPageBox();
        if (pageBox != null) {
          BoxView child = (BoxView) pageBox.getPageContentChild();
          Rectangle contentRectangle = child.getContentRectangle();
          offsetRefBounds = contentRectangle;
        }
      }
      if (offsetRefBounds == null) {
        // position is not relative to an offset parent or page contents,
        // therefore use view root content rectangle
        ViewRoot viewRoot = bv.getViewRoot();
        Rectangle viewRootContent = viewRoot.getContentRectangle();
        offsetRefBounds = viewRootContent;
      }
      Rectangle elementBounds;
      // For an inline element broken across lines, the position comes from the first line
      // fragment, not from the box as a whole.
      if (bv.isInline() && ((InlineBoxView) bv).isLineSplitted()) {
        elementBounds = ((InlineBoxView) bv).getFirstInlineBoxViewFragment().getBorderRectangle();
      } else {
        elementBounds = bv.getBorderRectangle();
      }
      if (leftFromParent) {
        return elementBounds.x - offsetRefBounds.x;
      } else {
        return elementBounds.y - offsetRefBounds.y;
      }
    }
    return 0;
  }

  /**
   * This property provides the element's LEFT offset position with respect to
   * the offsetParent.
   */
  public int getOffsetLeft() {
    // The distance is measured in layout units first and scaled to CSS pixels last, so the
    // rounding happens once.
    return toCssPixels(getOffsetFromParent(true));
  }

  /**
   * This property provides the element's TOP offset position with respect to
   * the offsetParent.
   */
  public int getOffsetTop() {
    return toCssPixels(getOffsetFromParent(false));
  }

  /**
   * width picks width or height, padding picks the padding or border rectangle, and innerIfInline
   * forces zero for inline boxes. A missing box, or a negative size, gives 0.
   */
  private int getBoxSize(boolean width, boolean padding, boolean innerIfInline) {
    Rectangle rect = null;
    BoxView bv = getBoxView();
    if (bv != null) {
      rect = padding ? bv.getPaddingRectangle() : bv.getBorderRectangle();
      if (bv.isInline()) {
        if (innerIfInline) {
          // A zero-size rectangle, so inline elements report 0 for the client and scroll sizes.
          rect = new Rectangle(0, 0);
        } else if (((InlineBoxView) bv).isLineSplitted()) {
          // java.awt.Rectangle.union treats a rectangle with negative size as absent, so the first
          // union returns the first fragment. For example, fragments (10,0,50,20) and (0,20,30,20)
          // combine to (0,0,60,40), a width of 60.
          rect = new Rectangle(-1, -1);
          for (InlineBoxViewFragment fragment = ((InlineBoxView) bv).getFirstInlineBoxViewFragment(); fragment != null; fragment = fragment
              .getNextInlineBoxViewFragment()) {
            Rectangle fragmentRect = padding ? fragment.getPaddingRectangle() : fragment.getBorderRectangle();
            rect = rect.union(fragmentRect);
          }
        }
      }
    }
    int size = 0;
    if (rect != null) {
      size = width ? rect.width : rect.height;
    }
    // Clamps any negative width or height to 0.
    return Math.max(0, size);
  }

  /**
   * This property provides the border + padding width of the element
   */
  public int getOffsetWidth() {
    return toCssPixels(getBoxSize(true, false, false));
  }

  /**
   * This property provides the border + padding height of the element
   */
  public int getOffsetHeight() {
    return toCssPixels(getBoxSize(false, false, false));
  }

  /**
   * This property provides the viewable width of the element, including padding
   */
  public int getClientWidth() {
    // Uses the padding box, with innerIfInline set, so an inline element's client width is 0.
    return toCssPixels(getBoxSize(true, true, true));
  }

  /**
   * This property provides the viewable height of the element, including padding
   */
  public int getClientHeight() {
    return toCssPixels(getBoxSize(false, true, true));
  }

  /**
   * Distance from the border box origin to the padding box origin, which is the left or top border
   * width. For example, padding x 12 minus border x 10 gives 2.
   */
  private int getPaddingInset(boolean horizontal) {
    BoxView bv = getBoxView();
    if (bv != null) {
      Rectangle border = bv.getBorderRectangle();
      Rectangle padding = bv.getPaddingRectangle();
      if (horizontal) {
        return padding.x - border.x;
      } else {
        return padding.y - border.y;
      }
    }
    return 0;
  }

  /**
   * This property provides the client content left offset
   */
  public int getClientLeft() {
    return toCssPixels(getPaddingInset(true));
  }

  /**
   * This property provides the client content top offset
   */
  public int getClientTop() {
    return toCssPixels(getPaddingInset(false));
  }

  /**
   * Scroll width of the element; computed the same way as the client width.
   */
  public int getScrollWidth() {
    // Same arguments as getClientWidth, so scroll width always equals client width.
    return toCssPixels(getBoxSize(true, true, true));
  }

  /**
   * Scroll height of the element; computed the same way as the client height.
   */
  public int getScrollHeight() {
    // Same arguments as getClientHeight, so scroll height always equals client height.
    return toCssPixels(getBoxSize(false, true, true));
  }

  public int getScrollLeft() {
    return 0;
  }

  public int getScrollTop() {
    return 0;
  }

  public void scrollIntoView() {
    scrollIntoView(false);
  }

  public void scrollIntoView(boolean alignWithTop) {
  }

  /**
   * Scales a layout-unit value through the view root and rounds it to the nearest int. Without a
   * view root the value is returned unchanged.
   */
  private int toCssPixels(int pixelSize) {
    ViewRoot viewRoot = getViewRoot();
    if (viewRoot != null) {
      return Math.round(viewRoot.getCssPixel(pixelSize));
    }
    return pixelSize;
  }

  private void addClientRects(BoxView bv, List<ClientRect> list) {
    // Anonymous block boxes are not reported themselves; the method recurses into their children
    // so that the element's real boxes are reported instead.
    if (bv.isAnonymous() && bv.isBlockBox()) {
      for (int i = 0; i < bv.getChildCount(); i++) {
        addClientRects((BoxView) bv.getChild(i), list);
      }
    } else {
      int reduceX = 0;
      int reduceY = 0;
      PageBox pb = bv.getPageBox();
      // Coordinates are made relative to the page's content box when the box is on a page;
      // otherwise no offset is subtracted.
      if (pb != null) {
        Rectangle contentRect = pb.getContentRectangle();
        reduceX = contentRect.x;
        reduceY = contentRect.y;
      }
      // An inline box with fragments gives one rectangle per line fragment and returns early. An
      // inline box with no fragments falls through and reports its single border rectangle.
      if (bv.isInline()) {
        InlineBoxViewFragment fragment = ((InlineBoxView) bv).getFirstInlineBoxViewFragment();
        if (fragment != null) {
          while (fragment != null) {
            Rectangle r = fragment.getBorderRectangle();
            // Position and size are each scaled and rounded separately, so right or bottom can
            // differ by one from scaling the edge directly.
            list.add(new ClientRect(toCssPixels(r.x - reduceX), toCssPixels(r.y - reduceY), toCssPixels(r.width),
                toCssPixels(r.height)));
            fragment = fragment.getNextInlineBoxViewFragment();
          }
          return;
        }
      }
      Rectangle r = bv.getBorderRectangle();
      list.add(new ClientRect(toCssPixels(r.x - reduceX), toCssPixels(r.y - reduceY), toCssPixels(r.width),
          toCssPixels(r.height)));

    }
  }

  @KeepMethodInJs
  public ClientRectList getClientRects() {
    // Collects rectangles from every box of the element, in the order findBoxViewNodes returns
    // them. With no boxes the list is empty.
    LinkedList<ClientRect> clientRects = new LinkedList<ClientRect>();
    List<?> boxViews = getBoxViewNodes();
    if (boxViews != null) {
      for (Iterator<?> it = boxViews.iterator(); it.hasNext();) {
        addClientRects((BoxView) it.next(), clientRects);
      }
    }
    return new ClientRectList(clientRects);
  }

  @KeepMethodInJs
  public ClientRect getBoundingClientRect() {
    // With no client rectangles the result stays at 0,0,0,0.
    int left = 0;
    int top = 0;
    int right = 0;
    int bottom = 0;
    ClientRectList clientRectList = getClientRects();
    if (clientRectList.getLength() > 0) {
      ClientRect clientRect = clientRectList.item(0);
      left = clientRect.getLeft();
      top = clientRect.getTop();
      right = clientRect.getRight();
      bottom = clientRect.getBottom();
    }
    // The first rectangle is always included, even when it is empty; later rectangles with zero
    // width or height are skipped. For example, (10,10,50,20) and (0,30,40,20) give left 0, top
    // 10, right 60, bottom 50, which is the rectangle (0,10,60,40).
    for (int i = 1; i < clientRectList.getLength(); i++) {
      ClientRect clientRect = clientRectList.item(i);
      if (clientRect.getWidth() == 0 || clientRect.getHeight() == 0) {
        continue;
      }
      left = Math.min(left, clientRect.getLeft());
      top = Math.min(top, clientRect.getTop());
      right = Math.max(right, clientRect.getRight());
      bottom = Math.max(bottom, clientRect.getBottom());
    }
    return new ClientRect(left, top, right - left, bottom - top);
  }
  
  /**
   * Walks every ancestor up to the root and returns the nearest form, or null when the element is
   * not inside one.
   */
  public HTMLFormElement getForm() {
    Node parent = getParentNode();
    while (parent != null) {
      if (parent instanceof HTMLFormElement) {
        return (HTMLFormElement) parent;
      } else {
        parent = parent.getParentNode();
      }
    }
    return null;
  }

  @Override
  public String getId() {
    return getAttribute("id");
  }

  @Override
  public void setId(String id) {
    setAttribute("id", id);
  }

  @Override
  public String getTitle() {
    return getAttribute("title");
  }

  @Override
  public void setTitle(String title) {
    setAttribute("title", title);
  }

  @Override
  public String getLang() {
    return getAttribute("lang");
  }

  @Override
  public void setLang(String language) {
    setAttribute("lang", language);
  }

  @Override
  public String getDir() {
    return getAttribute("dir");
  }

  @Override
  public void setDir(String textDirection) {
    setAttribute("dir", textDirection);
  }

  @Override
  public String getClassName() {
    return getAttribute("class");
  }

  @Override
  public void setClassName(String classSpace) {
    setAttribute("class", classSpace);
  }

  public void click() {
  }

  public void setTabIndex(int tabIndex) {
    setAttribute("tabindex", String.valueOf(tabIndex));
  }

  public int getTabIndex() {
    // Parsing is delegated to Utils.parseIntegerAttribute, with the full int range as bounds.
    return Utils.parseIntegerAttribute(getAttribute("tabindex"), Integer.MIN_VALUE, Integer.MAX_VALUE, 0, true);
  }

  public void focus() {
  }

  /**
   * Calls focus() on the document body. Nothing happens when the owner is not an HTMLDocumentImpl
   * or the body is not an HTMLElementImpl.
   */
  public void blur() {
    // Focus the body
    Document doc = getOwnerDocument();
    if (doc instanceof HTMLDocumentImpl) {
      HTMLElement body = ((HTMLDocumentImpl) doc).getBody();
      if (body instanceof HTMLElementImpl) {
        ((HTMLElementImpl) body).focus();
      }
    }
  }

  public void setAccessKey(String accessKey) {
    setAttribute("accesskey", accessKey);
  }

  public String getAccessKey() {
    return getAttribute("accesskey");
  }

  public String getAccessKeyLabel() {
    // Returns the raw accesskey attribute unchanged.
    return getAccessKey();
  }

  public void setHidden(boolean hidden) {
    // Goes through the boolean overload: true stores hidden="hidden", false removes the attribute.
    // getHidden returns that string, or the no-attribute result of getAttribute.
    setAttribute("hidden", hidden);
  }

  public String getHidden() {
    return getAttribute("hidden");
  }

  public void setDraggable(boolean draggable) {
    setAttribute("draggable", draggable);
  }

  public boolean getDraggable() {
    return getBinary("draggable");
  }

  public void setContentEditable(String contentEditable) {
    // The attribute is stored under the camel-case name "contentEditable", and getContentEditable
    // reads the same name.
    setAttribute("contentEditable", contentEditable);
  }

  public String getContentEditable() {
    return getAttribute("contentEditable");
  }

  public boolean isContentEditable() {
    return false;
  }

  public void setContextMenu(HTMLMenuElement contextMenu) {
  }

  public HTMLMenuElement getContextMenu() {
    return null;
  }

  public void setSpellcheck(boolean spellcheck) {
    setAttribute("spellcheck", spellcheck);
  }

  public boolean getSpellcheck() {
    return getBinary("spellcheck");
  }

  public String getOuterHTML() {
    // Serializes the element itself together with all its content.
    return new XMLSerializer().serialize(this);
  }

  public String getInnerHTML() {
    XMLSerializer xs = new XMLSerializer();
    // The filter skips only this element's own node. Under LSSerializerFilter, FILTER_SKIP drops
    // the node but keeps its children, so the output is the content only.
    xs.setLsSerializerFilter(new ElementFilter(this));
    return xs.serialize(this);
  }

  public void setInnerHTML(String value) {
    try {
      // Children are removed first, then the parsed nodes are appended at the end through a null
      // reference node. If parsing throws, the element is left empty and the error is printed.
      DOMToolkit.removeAllChildren(this);
      parseAndInsert(value, this, null);
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
  }

  public void setOuterHTML(String value) {
    try {
      // Insertion must happen before removal, because this element is the reference node that
      // places the new nodes. A detached element has no parent, so the call fails, the failure is
      // printed, and the element stays as it was.
      parseAndInsert(value, getParentNode(), this);
      DOMToolkit.remove(this);
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
  }

  /**
   * The position is matched without regard to case, and an unknown position does nothing. For
   * "afterend" on the last child, the next sibling is null, so the nodes are appended to the
   * parent.
   */
  public void insertAdjacentHTML(String position, String text) {
    try {
      if (position.equalsIgnoreCase("beforebegin")) {
        parseAndInsert(text, getParentNode(), this);
      } else if (position.equalsIgnoreCase("afterbegin")) {
        parseAndInsert(text, this, getFirstChild());
      } else if (position.equalsIgnoreCase("beforeend")) {
        parseAndInsert(text, this, null);
      } else if (position.equalsIgnoreCase("afterend")) {
        parseAndInsert(text, getParentNode(), getNextSibling());
      }
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
  }

  /**
   * Wrapping the text in a full html document makes the parser put the fragment's nodes in the
   * body. Each body child is deep-imported into the target's document and inserted before
   * referenceNode, so the original order is kept.
   */
  private void parseAndInsert(String text, Node parent, Node referenceNode) throws Exception {
    Document dom = DOMParser.parse("<html><head><title></title></head><body>" + text + "</body></html>", true);
    HTMLElement htmlEl = ((HTMLDocumentImpl) dom).getBody();
    Node htmlNode = htmlEl.getFirstChild();
    while (htmlNode != null) {
      Document ownerDocument = parent.getOwnerDocument();
      // importNode creates a copy owned by the target document, so the source nodes stay in the
      // parsed body and getNextSibling below still walks the original list.
      Node node = ownerDocument.importNode(htmlNode, true);
      parent.insertBefore(node, referenceNode);
      htmlNode = htmlNode.getNextSibling();
    }
  }

  /**
   * Created on first use from any handler property. The cast assumes the owner document is an
   * HTMLDocumentImpl.
   */
  final EventHandlerMap getEventHandlerMap() {
    if (eventHandlerMap == null) {
      eventHandlerMap = new EventHandlerMap((HTMLDocumentImpl) getOwnerDocument(), this);
    }
    return eventHandlerMap;
  }

  /**
   * Every on* property below follows one pattern: the setter stores the value through
   * setEventHandlerByIDLAttr, and the getter reads it back with getEventHandler, both keyed by the
   * lowercase property name.
   */
  public void setOnabort(Object onabort) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onabort", onabort);
  }

  public Object getOnabort() {
    return getEventHandlerMap().getEventHandler("onabort");
  }

  public void setOnblur(Object onblur) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onblur", onblur);
  }

  public Object getOnblur() {
    return getEventHandlerMap().getEventHandler("onblur");
  }

  public void setOncancel(Object oncancel) {
    getEventHandlerMap().setEventHandlerByIDLAttr("oncancel", oncancel);
  }

  public Object getOncancel() {
    return getEventHandlerMap().getEventHandler("oncancel");
  }

  public void setOncanplay(Object oncanplay) {
    getEventHandlerMap().setEventHandlerByIDLAttr("oncanplay", oncanplay);
  }

  public Object getOncanplay() {
    return getEventHandlerMap().getEventHandler("oncanplay");
  }

  public void setOncanplaythrough(Object oncanplaythrough) {
    getEventHandlerMap().setEventHandlerByIDLAttr("oncanplaythrough", oncanplaythrough);
  }

  public Object getOncanplaythrough() {
    return getEventHandlerMap().getEventHandler("oncanplaythrough");
  }

  public void setOnchange(Object onchange) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onchange", onchange);
  }

  public Object getOnchange() {
    return getEventHandlerMap().getEventHandler("onchange");
  }

  public void setOnclick(Object onclick) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onclick", onclick);
  }

  public Object getOnclick() {
    return getEventHandlerMap().getEventHandler("onclick");
  }

  public void setOnclose(Object onclose) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onclose", onclose);
  }

  public Object getOnclose() {
    return getEventHandlerMap().getEventHandler("onclose");
  }

  public void setOncontextmenu(Object oncontextmenu) {
    getEventHandlerMap().setEventHandlerByIDLAttr("oncontextmenu", oncontextmenu);
  }

  public Object getOncontextmenu() {
    return getEventHandlerMap().getEventHandler("oncontextmenu");
  }

  public void setOncuechange(Object oncuechange) {
    getEventHandlerMap().setEventHandlerByIDLAttr("oncuechange", oncuechange);
  }

  public Object getOncuechange() {
    return getEventHandlerMap().getEventHandler("oncuechange");
  }

  public void setOndblclick(Object ondblclick) {
    getEventHandlerMap().setEventHandlerByIDLAttr("ondblclick", ondblclick);
  }

  public Object getOndblclick() {
    return getEventHandlerMap().getEventHandler("ondblclick");
  }

  public void setOndrag(Object ondrag) {
    getEventHandlerMap().setEventHandlerByIDLAttr("ondrag", ondrag);
  }

  public Object getOndrag() {
    return getEventHandlerMap().getEventHandler("ondrag");
  }

  public void setOndragend(Object ondragend) {
    getEventHandlerMap().setEventHandlerByIDLAttr("ondragend", ondragend);
  }

  public Object getOndragend() {
    return getEventHandlerMap().getEventHandler("ondragend");
  }

  public void setOndragenter(Object ondragenter) {
    getEventHandlerMap().setEventHandlerByIDLAttr("ondragenter", ondragenter);
  }

  public Object getOndragenter() {
    return getEventHandlerMap().getEventHandler("ondragenter");
  }

  public void setOndragleave(Object ondragleave) {
    getEventHandlerMap().setEventHandlerByIDLAttr("ondragleave", ondragleave);
  }

  public Object getOndragleave() {
    return getEventHandlerMap().getEventHandler("ondragleave");
  }

  public void setOndragover(Object ondragover) {
    getEventHandlerMap().setEventHandlerByIDLAttr("ondragover", ondragover);
  }

  public Object getOndragover() {
    return getEventHandlerMap().getEventHandler("ondragover");
  }

  public void setOndragstart(Object ondragstart) {
    getEventHandlerMap().setEventHandlerByIDLAttr("ondragstart", ondragstart);
  }

  public Object getOndragstart() {
    return getEventHandlerMap().getEventHandler("ondragstart");
  }

  public void setOndrop(Object ondrop) {
    getEventHandlerMap().setEventHandlerByIDLAttr("ondrop", ondrop);
  }

  public Object getOndrop() {
    return getEventHandlerMap().getEventHandler("ondrop");
  }

  public void setOndurationchange(Object ondurationchange) {
    getEventHandlerMap().setEventHandlerByIDLAttr("ondurationchange", ondurationchange);
  }

  public Object getOndurationchange() {
    return getEventHandlerMap().getEventHandler("ondurationchange");
  }

  public void setOnemptied(Object onemptied) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onemptied", onemptied);
  }

  public Object getOnemptied() {
    return getEventHandlerMap().getEventHandler("onemptied");
  }

  public void setOnended(Object onended) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onended", onended);
  }

  public Object getOnended() {
    return getEventHandlerMap().getEventHandler("onended");
  }

  public void setOnerror(Object onerror) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onerror", onerror);
  }

  public Object getOnerror() {
    return getEventHandlerMap().getEventHandler("onerror");
  }

  public void setOnfocus(Object onfocus) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onfocus", onfocus);
  }

  public Object getOnfocus() {
    return getEventHandlerMap().getEventHandler("onfocus");
  }

  public void setOninput(Object oninput) {
    getEventHandlerMap().setEventHandlerByIDLAttr("oninput", oninput);
  }

  public Object getOninput() {
    return getEventHandlerMap().getEventHandler("oninput");
  }

  public void setOninvalid(Object oninvalid) {
    getEventHandlerMap().setEventHandlerByIDLAttr("oninvalid", oninvalid);
  }

  public Object getOninvalid() {
    return getEventHandlerMap().getEventHandler("oninvalid");
  }

  public void setOnkeydown(Object onkeydown) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onkeydown", onkeydown);
  }

  public Object getOnkeydown() {
    return getEventHandlerMap().getEventHandler("onkeydown");
  }

  public void setOnkeypress(Object onkeypress) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onkeypress", onkeypress);
  }

  public Object getOnkeypress() {
    return getEventHandlerMap().getEventHandler("onkeypress");
  }

  public void setOnkeyup(Object onkeyup) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onkeyup", onkeyup);
  }

  public Object getOnkeyup() {
    return getEventHandlerMap().getEventHandler("onkeyup");
  }

  /**
   * Same pattern, keyed by "onload"; reading any handler creates the map even when nothing was
   * ever set.
   */
  public void setOnload(Object onload) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onload", onload);
  }

  public Object getOnload() {
    return getEventHandlerMap().getEventHandler("onload");
  }

  public void setOnloadeddata(Object onloadeddata) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onloadeddata", onloadeddata);
  }

  public Object getOnloadeddata() {
    return getEventHandlerMap().getEventHandler("onloadeddata");
  }

  public void setOnloadedmetadata(Object onloadedmetadata) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onloadedmetadata", onloadedmetadata);
  }

  public Object getOnloadedmetadata() {
    return getEventHandlerMap().getEventHandler("onloadedmetadata");
  }

  public void setOnloadstart(Object onloadstart) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onloadstart", onloadstart);
  }

  public Object getOnloadstart() {
    return getEventHandlerMap().getEventHandler("onloadstart");
  }

  public void setOnmousedown(Object onmousedown) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onmousedown", onmousedown);
  }

  public Object getOnmousedown() {
    return getEventHandlerMap().getEventHandler("onmousedown");
  }

  public void setOnmousemove(Object onmousemove) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onmousemove", onmousemove);
  }

  public Object getOnmousemove() {
    return getEventHandlerMap().getEventHandler("onmousemove");
  }

  public void setOnmouseout(Object onmouseout) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onmouseout", onmouseout);
  }

  public Object getOnmouseout() {
    return getEventHandlerMap().getEventHandler("onmouseout");
  }

  public void setOnmouseover(Object onmouseover) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onmouseover", onmouseover);
  }

  public Object getOnmouseover() {
    return getEventHandlerMap().getEventHandler("onmouseover");
  }

  public void setOnmouseup(Object onmouseup) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onmouseup", onmouseup);
  }

  public Object getOnmouseup() {
    return getEventHandlerMap().getEventHandler("onmouseup");
  }

  public void setOnmousewheel(Object onmousewheel) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onmousewheel", onmousewheel);
  }

  public Object getOnmousewheel() {
    return getEventHandlerMap().getEventHandler("onmousewheel");
  }

  public void setOnpause(Object onpause) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onpause", onpause);
  }

  public Object getOnpause() {
    return getEventHandlerMap().getEventHandler("onpause");
  }

  public void setOnplay(Object onplay) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onplay", onplay);
  }

  public Object getOnplay() {
    return getEventHandlerMap().getEventHandler("onplay");
  }

  public void setOnplaying(Object onplaying) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onplaying", onplaying);
  }

  public Object getOnplaying() {
    return getEventHandlerMap().getEventHandler("onplaying");
  }

  public void setOnprogress(Object onprogress) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onprogress", onprogress);
  }

  public Object getOnprogress() {
    return getEventHandlerMap().getEventHandler("onprogress");
  }

  public void setOnratechange(Object onratechange) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onratechange", onratechange);
  }

  public Object getOnratechange() {
    return getEventHandlerMap().getEventHandler("onratechange");
  }

  public void setOnreset(Object onreset) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onreset", onreset);
  }

  public Object getOnreset() {
    return getEventHandlerMap().getEventHandler("onreset");
  }

  public void setOnscroll(Object onscroll) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onscroll", onscroll);
  }

  public Object getOnscroll() {
    return getEventHandlerMap().getEventHandler("onscroll");
  }

  public void setOnseeked(Object onseeked) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onseeked", onseeked);
  }

  public Object getOnseeked() {
    return getEventHandlerMap().getEventHandler("onseeked");
  }

  public void setOnseeking(Object onseeking) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onseeking", onseeking);
  }

  public Object getOnseeking() {
    return getEventHandlerMap().getEventHandler("onseeking");
  }

  public void setOnselect(Object onselect) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onselect", onselect);
  }

  public Object getOnselect() {
    return getEventHandlerMap().getEventHandler("onselect");
  }

  public void setOnshow(Object onshow) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onshow", onshow);
  }

  public Object getOnshow() {
    return getEventHandlerMap().getEventHandler("onshow");
  }

  public void setOnstalled(Object onstalled) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onstalled", onstalled);
  }

  public Object getOnstalled() {
    return getEventHandlerMap().getEventHandler("onstalled");
  }

  public void setOnsubmit(Object onsubmit) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onsubmit", onsubmit);
  }

  public Object getOnsubmit() {
    return getEventHandlerMap().getEventHandler("onsubmit");
  }

  public void setOnsuspend(Object onsuspend) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onsuspend", onsuspend);
  }

  public Object getOnsuspend() {
    return getEventHandlerMap().getEventHandler("onsuspend");
  }

  public void setOntimeupdate(Object ontimeupdate) {
    getEventHandlerMap().setEventHandlerByIDLAttr("ontimeupdate", ontimeupdate);
  }

  public Object getOntimeupdate() {
    return getEventHandlerMap().getEventHandler("ontimeupdate");
  }

  public void setOnvolumechange(Object onvolumechange) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onvolumechange", onvolumechange);
  }

  public Object getOnvolumechange() {
    return getEventHandlerMap().getEventHandler("onvolumechange");
  }

  public void setOnwaiting(Object onwaiting) {
    getEventHandlerMap().setEventHandlerByIDLAttr("onwaiting", onwaiting);
  }

  public Object getOnwaiting() {
    return getEventHandlerMap().getEventHandler("onwaiting");
  }

  /**
   * Immutable rectangle in CSS pixels. Right and bottom are derived from position and size instead
   * of being stored.
   */
  public static final class ClientRect {
    private final int left;
    private final int top;
    private final int width;
    private final int height;

    public ClientRect(int left, int top, int width, int height) {
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
    }

    public int getLeft() {
      return left;
    }

    public int getTop() {
      return top;
    }

    /**
     * For example, left 10 and width 50 give right 60.
     */
    public int getRight() {
      return left + width;
    }

    public int getBottom() {
      return top + height;
    }

    public int getWidth() {
      return width;
    }

    public int getHeight() {
      return height;
    }

  }

  /**
   * Holds the given list by reference and exposes it read-only through getLength and item;
   * out-of-range indexes throw from List.get.
   */
  public static final class ClientRectList {
    private final List<ClientRect> list;

    public ClientRectList(List<ClientRect> list) {
      this.list = list;
    }

    public int getLength() {
      return list.size();
    }

    public ClientRect item(int index) {
      return list.get(index);
    }

  }

  /**
   * Serializer filter used by getInnerHTML to leave out the wrapper element while keeping its
   * content.
   */
  private static final class ElementFilter implements LSSerializerFilter {
    private final Element element;

    public ElementFilter(Element element) {
      this.element = element;
    }

    @Override
    public int getWhatToShow() {
      // Only element nodes are offered to acceptNode, so the check below only ever compares
      // elements.
      return SHOW_ELEMENT;
    }

    // skips the filtered element itself so that only its content is serialized
    @Override
    public short acceptNode(Node node) {
      // Compares by identity, so only this exact node is skipped, not an equal copy elsewhere in
      // the tree.
      if (node == element) {
        return FILTER_SKIP;
      } else {
        return FILTER_ACCEPT;
      }
    }
  }
}
