package com.dallator.xml.core.model.dom.html;

import com.dallator.apache.xerces.dom.AttributeMap;
import com.dallator.apache.xerces.dom.ElementImpl;
import com.dallator.apache.xerces.dom.NamedNodeMapImpl;
import com.dallator.util.Log;
import com.dallator.util.NumberFormatter;
import com.dallator.util.StringUtils;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.dom.DomUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.w3c.dom.html.HTMLBodyElement;
import com.dallator.w3c.dom.html.HTMLCollection;
import com.dallator.w3c.dom.html.HTMLElement;
import com.dallator.w3c.dom.html.HTMLFormElement;
import com.dallator.w3c.dom.html.HTMLMenuElement;
import com.dallator.w3c.dom.svg.SVGLocatable;
import com.dallator.w3c.dom.svg.SVGRect;
import com.dallator.xml.core.bom.script.JsToString;
import com.dallator.xml.core.bom.script.JsToolkit;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.bom.script.annotations.JSName;
import com.dallator.xml.core.bom.script.annotations.KeepMethodInJs;
import com.dallator.xml.core.javascript.html.HTMLUnknownElement;
import com.dallator.xml.core.model.dom.PSVIElementNSImplExt;
import com.dallator.xml.core.model.dom.accessibility.AriaMixin;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.util.SvgUtils;
import com.dallator.xml.core.view.layout.InlineWhiteSpaceCollapser;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.table2.TableRow;
import com.dallator.xml.core.view.inline.AbstractLayoutBox;
import com.dallator.xml.core.view.inline.InlineTextBox;

import java.awt.Shape;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The HTML document contains a family of elements that are derived from this
 * class.
 */
public class HTMLElementImpl extends PSVIElementNSImplExt implements HTMLElement, HTMLUnknownElement, AriaMixin
{

  private static final long serialVersionUID = 5283925246324423495L;

  /** Not null only after any event handler property/attribute is used. */
  private EventHandlerMap eventHandlers;

  private boolean roleComputed = false;

  private String cachedRole = null;

  // Constructors

  public HTMLElementImpl(final HTMLDocumentImpl owner, final String namespaceURI, final String qName)
  {
    super(owner, namespaceURI, qName);
  }

  @Override
  public Node cloneNode(final boolean deep)
  {
    final HTMLElementImpl clone = (HTMLElementImpl) super.cloneNode(deep);
    // The event handler map was built with the original element as owner. Clearing it makes the
    // clone create its own map on first use instead of sharing the original's.
    clone.eventHandlers = null;

    return clone;
  }

  boolean hasNamedAttribute(final String name)
  {
    return (getAttributeNode(name) != null);
  }

  // Attribute administration

  /**
   * Returns true if and only if this element has the requested attribute.
   * Search for the attribute name is case-insensitive for HTML documents.
   */
  @Override
  public boolean hasAttribute(final String name)
  {
    // A null name is reported as a missing argument rather than looked up.
    if (name == null)
    {
      throw (new DOMException(DOMException.TYPE_MISMATCH_ERR,
        "Failed to execute 'hasAttribute' on '" + getNodeName() + "': 1 argument required, but only 0 present."));
    }
    return super.hasAttribute(normalizeAttributeName(name));
  }

  /**
   * Returns true if and only if this element has the requested attribute.
   * Search for the attribute name is case-insensitive for HTML documents.
   */
  @Override
  public boolean hasAttributeNS(final String namespaceURI, final String localName)
  {
    // The message counts how many arguments were missing: both are counted as missing when the
    // namespace is null too.
    if (localName == null)
    {
      if (namespaceURI == null)
      {
        throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Failed to execute 'hasAttribute' on '" + getNodeName()
        + "': 2 arguments required, but only 0 present.");
      }
      throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Failed to execute 'hasAttribute' on '" + getNodeName()
          + "': 2 arguments required, but only 1 present.");
    }
    return super.hasAttributeNS(namespaceURI, normalizeAttributeName(localName));
  }

  /**
   * Returns whether an attribute can be set on this node or not.
   * <p>
   * Search for the attribute name is case-insensitive for HTML documents.
   */
  @Override
  public short canSetAttribute(final String aName, final String aValue)
  {
    return super.canSetAttribute(normalizeAttributeName(aName), aValue);
  }

  /**
   * Returns whether an attribute can be set on this node or not.
   * <p>
   * Search for the attribute name is case-insensitive for HTML documents.
   */
  @Override
  public short canSetAttributeNS(final String aNamespace, final String aName, final String aValue)
  {
    return super.canSetAttributeNS(aNamespace, normalizeAttributeName(aName), aValue);
  }

  /**
   * Sets a new value for an attribute with respect to case-insensitivity.
   *
   * @param aNamespace the attribute namespace
   * @param aName the attribute name
   * @param aValue the value of the attribute
   */
  @Override
  public void setAttributeNS(final String aNamespace, final String aName, final String aValue)
  {
    super.setAttributeNS(aNamespace, normalizeAttributeName(aName), aValue);
  }

  /**
   * Returns whether an attribute can be removed from this node or not.
   * <p>
   * Search for the attribute name is case-insensitive for HTML documents.
   */
  @Override
  public short canRemoveAttribute(final String aName)
  {
    return super.canRemoveAttribute(normalizeAttributeName(aName));
  }

  /**
   * Removes an attribute by name with respect to case-insensitivity.
   *
   * @param aName the attribute name
   */
  @Override
  public void removeAttribute(final String aName) throws DOMException
  {
    if (aName == null){
      throw new DOMException(DOMException.TYPE_MISMATCH_ERR,
      "Failed to execute 'removeAttribute' on '" + getNodeName() +
      "': 1 argument required, but only 0 present.");
    }
    super.removeAttribute(normalizeAttributeName(aName));
  }

  /**
   * Returns whether an attribute can be removed from this node or not.
   * <p>
   * Search for the attribute name is case-insensitive for HTML documents.
   */
  @Override
  public short canRemoveAttributeNS(final String aNamespace, final String aName)
  {
    return super.canRemoveAttributeNS(aNamespace, normalizeAttributeName(aName));
  }

  /**
   * Removes an attribute by name with respect to case-insensitivity.
   *
   * @param aNamespace the attribute namespace
   * @param aName the attribute name
   */
  @Override
  public void removeAttributeNS(final String aNamespace, final String aName)
  {
    if (aName == null){
      throw new DOMException(DOMException.TYPE_MISMATCH_ERR,
      "Failed to execute 'removeAttribute' on '" + getNodeName() +
      "': 1 argument required, but only 0 present.");
    }
    super.removeAttributeNS(aNamespace, normalizeAttributeName(aName));
  }

  /**
   * Retrieves an attribute value by name with respect to case-insensitivity.
   *
   * @param aName the attribute name
   *
   * @return the attribute value
   */
  @Override
  public String getAttribute(final String aName) throws DOMException
  {
    if (aName == null){
      throw new DOMException(DOMException.TYPE_MISMATCH_ERR,
      "Failed to execute 'getAttribute' on '" + getNodeName() +
      "': 1 argument required, but only 0 present.");
    }
    return super.getAttribute(normalizeAttributeName(aName));
  }

  /**
   * Retrieves an attribute node by name. For the HTML document, this method is
   * case-insensitive. The method getAttribute() should be used to get the
   * actual value.
   *
   * @param aName the attribute name
   *
   * @return the attribute node or <code>null</code> if no such attribute
   *         exists
   */
  @Override
  public Attr getAttributeNode(final String aName) throws DOMException
  {
    if (aName == null){
      throw new DOMException(DOMException.TYPE_MISMATCH_ERR,
      "Failed to execute 'getAttributeNode' on '" + getNodeName() +
      "': 1 argument required, but only 0 present.");
    }
    return super.getAttributeNode(normalizeAttributeName(aName));
  }

  /**
   * Returns a live map of attributes of this node. The map is created lazily
   * and looks up attribute names case-insensitively for HTML documents.
   * @return A live NamedNodeMap containing the element's attributes.
   */
  @Override
  public NamedNodeMap getAttributes()
  {
    // synchronize pending data first
    if ((flags & 2) != 0)
    {
      synchronizeData();
    }
    // The map is created once and then reused, so later calls return the same live map.
    if (attributes == null)
    {
      attributes = makeAttributeMap(this, null);
    }
    return attributes;
  }

  void setBooleanAttribute(final String attrName, final boolean attrValue)
  {
    if (attrValue)
    {
      // A true value stores the attribute name as its value, for example hidden="hidden". A false
      // value removes the attribute entirely.
      setAttribute(attrName, attrName);
    }
    else {
      removeAttribute(attrName);
    }
  }

  void setIntAttribute(final String attrName, final int attrValue)
  {
    setAttribute(attrName, Integer.toString(attrValue));
  }

  void setDoubleAttribute(final String attrName, final double attrValue)
  {
    setAttribute(attrName, Double.toString(attrValue));
  }

  /**
   * Sets a new value for an attribute with respect to case-insensitivity.
   * Attributes of the xmlns, xml and xlink prefixes are set in their
   * respective namespaces.
   *
   * @param name the attribute name
   * @param value the value of the attribute
   */
  @Override
  public void setAttribute(String name, String value)
  {
    // Only the case where both arguments are null counts as missing arguments. A single null is
    // turned into the string "null", so setAttribute(null, "x") creates an attribute named "null".
    if ((name == null) && (value == null))
    {
      throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Failed to execute 'setAttribute' on '" + getNodeName()
      + "': 2 arguments required, but only 0 present.");
    }
    if (name == null)
    {
      name = "null";
    }
    if (value == null)
    {
      value = "null";
    }
    // The name is normalized before the namespace routing checks, and those checks ignore case as
    // well.
    name = normalizeAttributeName(name);

    // xmlns, xml:lang/xml:space and the listed xlink attributes are placed in their reserved
    // namespaces. This makes later lookups by namespace find them. All other names go to the plain
    // setter.
    if ("xmlns".equalsIgnoreCase(name) || "xmlns:xlink".equalsIgnoreCase(name))
    {
      setAttributeNS("http://www.w3.org/2000/xmlns/", name, value);
    }
    else if ("xml:lang".equalsIgnoreCase(name) || "xml:space".equalsIgnoreCase(name))
    {
      setAttributeNS("http://www.w3.org/XML/1998/namespace", name, value);
    }
    else if ("xlink:actuate".equalsIgnoreCase(name) || "xlink:arcrole".equalsIgnoreCase(name)
            || "xlink:href".equalsIgnoreCase(name) || "xlink:role".equalsIgnoreCase(name)
            || "xlink:show".equalsIgnoreCase(name) || "xlink:title".equalsIgnoreCase(name)
            || "xlink:type".equalsIgnoreCase(name))
    {
      setAttributeNS("http://www.w3.org/1999/xlink", name, value);
    }
    else
    {
      super.setAttribute(name, value);
    }
  }

  /**
   * Retrieves an attribute node by local name and namespace URI.
   * This method relies completely on the parent implementation.
   *
   * @param aNamespaceURI an attribute namespace
   * @param aLocalName an attribute name
   *
   * @return the attribute node or <code>null</code> if no such attribute
   *         exists
   */
  @Override
  public Attr getAttributeNodeNS(final String aNamespaceURI, final String aLocalName) throws DOMException
  {
    if (aLocalName == null){
      throw new DOMException(DOMException.TYPE_MISMATCH_ERR,
      "Failed to execute 'getAttributeNodeNS' on '" + getNodeName() +
      "': 1 argument required, but only 0 present.");
    }
    // A null or empty namespace falls back to the name-only lookup of the superclass, not this
    // class's override. The local name is therefore not case-normalized on this path.
    if ((aNamespaceURI != null) && (aNamespaceURI.length() > 0))
    {
      return super.getAttributeNodeNS(aNamespaceURI, aLocalName);
    }

    return super.getAttributeNode(aLocalName);
  }

  /**
   * Retrieves an attribute value by name. The local name is used for search.
   *
   * @param aNamespaceURI an attribute namespace
   * @param aLocalName an attribute name
   *
   * @return an attribute value
   */
  @Override
  public String getAttributeNS(final String aNamespaceURI, final String aLocalName) throws DOMException
  {
    if (aLocalName == null){
      throw new DOMException(DOMException.TYPE_MISMATCH_ERR,
      "Failed to execute 'getAttributeNS' on '" + getNodeName() +
      "': 1 argument required, but only 0 present.");
    }
    // As in getAttributeNodeNS, a null or empty namespace uses the superclass name-only getter, so
    // the local name keeps its case.
    if ((aNamespaceURI != null) && (aNamespaceURI.length() > 0))
    {
      return super.getAttributeNS(aNamespaceURI, aLocalName);
    }

    return super.getAttribute(aLocalName);
  }

  /**
   * Retrieves an elements by tag name with respect to case-insensitivity.
   * @param aName Name of tag to match. The special value "*" matches all
   *   tags.
   * @return A new NodeList object containing all the matched Elements.
   */
  @Override
  public NodeList getElementsByTagName(final String aName) throws DOMException
  {
    if (aName == null){
      throw new DOMException(DOMException.TYPE_MISMATCH_ERR,
      "Failed to execute 'getElementsByTagName' on '" + getNodeName() +
      "': 1 argument required, but only 0 present.");
    }

    // Tag names are always lowercased, whatever the document's case sensitivity.
    return super.getElementsByTagName(aName.toLowerCase());
  }

  @Override
  public NodeList getElementsByTagNameNS(final String aNamespaceURI, final String aLocalName) throws DOMException
  {
    if (aLocalName == null){
      throw new DOMException(DOMException.TYPE_MISMATCH_ERR,
      "Failed to execute 'getElementsByTagNameNS' on '" + getNodeName() +
      "': 1 argument required, but only 0 present.");
    }
    // The local name is lowercased even when a namespace is given. With no namespace the call goes
    // to getElementsByTagName, which lowercases again without effect.
    final String aName = aLocalName.toLowerCase();
    if ((aNamespaceURI != null) && (aNamespaceURI.length() > 0))
    {
      return super.getElementsByTagNameNS(aNamespaceURI, aName);
    }

    return getElementsByTagName(aName);
  }

  /**
   * Returns the descendant elements that have the given class names.
   */
  public NodeList getElementsByClassName(final String className)
  {
    return DomUtils.getElementsByClassName(className, this);
  }

  public Node getRoFirstChildByType(final short anNodeType)
  {
    return NodeUtils.getFirstChildByType(this, anNodeType);
  }

  public Node getRoLastChildByType(final short anNodeType)
  {
    return NodeUtils.getLastChildByType(this, anNodeType);
  }

  public Node getRoNextSiblingByType(final short anNodeType)
  {
    return NodeUtils.getNextSiblingByType(this, anNodeType);
  }

  public Node getRoPreviousSiblingByType(final short anNodeType)
  {
    return NodeUtils.getPreviousSiblingOfType(this, anNodeType);
  }

  public int getRoChildCountByType(final short anNodeType)
  {
    return DomUtils.countChildrenOfType(this, anNodeType);
  }

  public HTMLCollection getChildren()
  {
    return DomUtils.getChildElements(this);
  }

  /**
   * Returns the primary {@link LayoutBox}
   * associated to this <code>HTMLElement</code>, or <code>null</code> if there is no viewer information available.
   *
   * @return The primary layout box.
   */
  protected LayoutBox getPrimaryLayoutBox()
  {
    return findFirstLayoutBox(this);
  }

  private LayoutBox findFirstLayoutBox(final Node linkedNode)
  {
    List<LayoutBox> boxes = getLayoutBoxesFor(linkedNode);

    // The first box without content is preferred. Only if every box has content is the first box
    // used. An empty or null list yields null.
    if ((boxes != null) && (boxes.size() > 0))
    {
      for (LayoutBox box : boxes)
      {
        if (!box.hasContent())
        {
          return box;
        }
      }

      return boxes.get(0);
    }

    return null;
  }

  /**
   * Returns all the {@link LayoutBox}es associated to this <code>HTMLElement</code>, or
   * <code>null</code> if there is no viewer information available.
   *
   * @return The layout boxes.
   */
  private List<LayoutBox> getLayoutBoxes()
  {
    return getLayoutBoxesFor(this);
  }

  /**
   * Returns all the {@link LayoutBox}es associated to the specified <code>Node</code>, or
   * <code>null</code> if there is no viewer information available.
   *
   * @param linkedNode
   *          The DOM node.
   * @return The layout boxes.
   */
  private List<LayoutBox> getLayoutBoxesFor(final Node linkedNode)
  {
    if (linkedNode != null)
    {
      final ViewRoot renderContext = DomUtils.getComputedStyle(getOwnerDocument());
      if (renderContext != null)
      {
        // Auto-update is switched on for the lookup and its previous state is restored in finally,
        // even if the lookup throws.
        final boolean autoUpdate = JsToolkit.setViewRootAutoUpdate(true, renderContext);
        try
        {
          // Boxes are returned only for a valid layout. With an invalid layout or no render
          // context the result is null, not an empty list.
          if (renderContext.isLayoutValid())
          {
            return renderContext.getBoxes(linkedNode);
          }
        }
        finally
        {
          JsToolkit.setViewRootAutoUpdate(autoUpdate, renderContext);
        }
      }
    }

    return null;
  }

  public Element getOffsetParent()
  {
    final LayoutBox layoutBox = findOffsetParentBox();

    return ((layoutBox != null) ? layoutBox.getElement() : null);
  }

  private LayoutBox findOffsetParentBox()
  {
    try
    {
      // The document element never has an offset parent.
      if (NodeUtils.isDocumentElement(this))
      {
        return null;
      }

      // For body the search is skipped and null is returned.
      if (!(this instanceof HTMLBodyElement))
      {
        final LayoutBox primaryBox = getPrimaryLayoutBox();
        if (primaryBox == null)
        {
          return null;
        }

        // This flag accumulates: once any box passed on the way up has layout content, it stays
        // true. It changes how block-level ancestors are judged.
        boolean parentFormattingContext = primaryBox.hasLayoutContent();
        final boolean primaryBoxIsFixedPos = primaryBox.isFixedPosition();
        final boolean primaryBoxIsStaticPos = primaryBox.isStaticPosition();

        for (LayoutBox currentBox = primaryBox.getParent(); currentBox != null; currentBox = currentBox.getParent())
        {
          final Element currentElement = currentBox.getElement();
          // A fixed-position box takes the first inline-level ancestor that has an element and no
          // pseudo class. Other boxes take body, or a table or cell when static, or a block-level
          // ancestor. A page margin or footnote area box always qualifies, even without an
          // element.
          if (((currentElement != null) && (!currentBox.hasAnyPseudoClass())
                && ((primaryBoxIsFixedPos) ? currentBox.isInlineLevel() : (
                    (currentElement instanceof HTMLBodyElement) ||
                    ((primaryBoxIsStaticPos) && (
                      (currentElement instanceof HTMLTableCellElementImpl) ||
                      (currentElement instanceof HTMLTableElementImpl))) ||
                    (currentBox.isBlockLevel((parentFormattingContext)))
            )))
              || currentBox.isPageMargin() || currentBox.isFootnoteArea())
          {
            return currentBox;
          }

          parentFormattingContext |= currentBox.hasLayoutContent();
        }
      }
    }
    catch (Exception e)
    {
      Log.throwable(DomUtils.getComputedStyle(getOwnerDocument()), e, "Unable to determine offset parent");
    }

    return null;
  }

  private float computeOffsetPosition(final boolean horizonal)
  {
    if (!(this instanceof HTMLBodyElement))
    {
      final LayoutBox primaryBox = getPrimaryLayoutBox();
      if (primaryBox != null)
      {

        FloatRect referenceRect = null;

        final LayoutBox offsetParentBox = findOffsetParentBox();
        if (offsetParentBox != null)
        {
          referenceRect = offsetParentBox.getPaddingRectangle();
        }

        // The reference rectangle falls back in order. First the offset parent's padding box, then
        // the content box of the page's first child, then the layout context's content box.
        if (referenceRect == null)
        {
          PageBox pageBox = primaryBox.getPageArea();
          if (pageBox != null)
          {
            referenceRect = pageBox.getFirstChildBox().getContentRectangle();
          }
        }
        if (referenceRect == null)
        {
          referenceRect = primaryBox.getLayoutContext().getContentRectangle();
        }

        FloatRect bounds;
        // A line-split inline box is measured by its first fragment's border box. Other boxes use
        // the margin box.
        if (primaryBox.isInline() && (((InlineTextBox)primaryBox).isLineSplitted()))
        {
          bounds = ((InlineTextBox)primaryBox).getFirstFragment().getBorderRectCopy();
        }
        else
        {
          bounds = primaryBox.getMarginRectangle();
        }

        if (horizonal)
        {
          return (bounds.x - referenceRect.x);
        }
        else
        {
          return (bounds.y - referenceRect.y);
        }
      }
    }

    // Body and elements without a layout box report 0.
    return 0;
  }

  public int getOffsetLeft()
  {
    return toIntPixels(computeOffsetPosition(true));
  }

  public int getOffsetTop()
  {
    return toIntPixels(computeOffsetPosition(false));
  }

  private float computeBoxSize(final boolean horizonal, final boolean isPadding, boolean forClientArea)
  {
    FloatRect rect = null;
    final LayoutBox primaryBox = getPrimaryLayoutBox();
    if (primaryBox != null)
    {
      rect = ((isPadding) ? primaryBox.getPaddingRectangle() : primaryBox.getMarginRectangle());
      if (primaryBox.isInline())
      {
        // A text box has no client area, so clientWidth and clientHeight are 0 for it.
        if (forClientArea && primaryBox.isTextBox())
        {
          rect = new FloatRect(0.0F, 0.0F);
        }
        else
        {
          // A line-split inline box is measured by the union of all its fragments. Padding or
          // border boxes are used to match isPadding.
          if (((InlineTextBox)primaryBox).isLineSplitted())
          {
            // union of all line fragments
            rect = new FloatRect(-1.0F, -1.0F);
            for (AbstractLayoutBox fragment = ((InlineTextBox)primaryBox).getFirstFragment(); fragment != null; fragment = fragment.getNextFragment())
            {
              AwtUtils.addNonEmptyRectangle(rect, ((isPadding) ? fragment.getPaddedRect() : fragment.getBorderRectCopy()));
            }
          }
        }
      }
    }

    float value = 0;
    if (rect != null)
    {
      if (horizonal)
      {
        value = rect.width;
      }
      else
      {
        value = rect.height;
      }
    }
    // Negative sizes are clamped to 0.
    return Math.max(0, value);
  }

  public int getOffsetWidth()
  {
    return toIntPixels(computeBoxSize(true, false, false));
  }

  public int getOffsetHeight()
  {
    return toIntPixels(computeBoxSize(false, false, false));
  }

  public int getClientWidth()
  {
    return toIntPixels(computeBoxSize(true, true, true));
  }

  public int getClientHeight()
  {
    return toIntPixels(computeBoxSize(false, true, true));
  }

  private int computeClientOffset(final boolean horizonal)
  {
    final LayoutBox primaryBox = getPrimaryLayoutBox();
    if (primaryBox != null)
    {
      final FloatRect marginRect = primaryBox.getMarginRectangle();
      final FloatRect paddingRect = primaryBox.getPaddingRectangle();

      if (horizonal)
      {
        // The offset is the padding box position minus the margin box position, rounded to whole
        // points. toIntPixels then converts and rounds again, so there are two roundings.
        return Math.round(paddingRect.x - marginRect.x);
      }
      else
      {
        return Math.round(paddingRect.y - marginRect.y);
      }
    }
    else
    {
      return 0;
    }
  }

  public int getClientLeft()
  {
    return toIntPixels(computeClientOffset(true));
  }

  public int getClientTop()
  {
    return toIntPixels(computeClientOffset(false));
  }

  public int getScrollWidth()
  {
    return toIntPixels(computeBoxSize(true, true, true));
  }

  public int getScrollHeight()
  {
    return toIntPixels(computeBoxSize(false, true, true));
  }

  public int getScrollLeft()
  {
    return 0;
  }

  public int getScrollTop()
  {
    return 0;
  }

  public void scrollIntoView()
  {
    scrollIntoView(false);
  }

  public void scrollIntoView(final boolean top)
  {
  }

  // Measuring stuff - deps to viewer

  private int toIntPixels(final float pt)
  {
    // Layout values are in points. They are converted to CSS pixels first and then rounded.
    return Math.round(toCssPixels(pt));
  }

  private float toCssPixels(final float points)
  {
    return DomUtils.resolvePixels(points, this);
  }

  private void addClientRects(final LayoutBox layoutBox, final List<DOMRect> rects)
  {
    // Coordinates are made relative to the page's content area. Example: a shape at x=100 on a
    // page whose content box starts at x=40 gives 60 points before conversion to CSS pixels.
    float dx = 0, dy = 0;

    final PageBox pageArea = layoutBox.getPageArea();
    if (pageArea != null)
    {
      final FloatRect pageContentRect = pageArea.getContentRectangle();

      dx = (float)pageContentRect.getX();
      dy = (float)pageContentRect.getY();
    }

    for (final Shape shape : ViewUtils.getShapes(layoutBox, false))
    {
      // Non-rectangular shapes are reduced to their bounding box.
      final FloatRect r = (shape instanceof FloatRect ? (FloatRect)shape : new FloatRect(shape.getBounds2D()));
      rects.add(new DOMRect(toCssPixels(r.x - dx),
              toCssPixels(r.y - dy),
              toCssPixels(r.width),
              toCssPixels(r.height)
      ));
    }
  }

  /**
   * Get an array of DOMRect objects.
   * @return a scriptable array of DOMRect objects, possibly empty.
   */
  @KeepMethodInJs
  public DOMRectList getClientRects()
  {
    final LinkedList<DOMRect> rects = new LinkedList<DOMRect>();

    final List<LayoutBox> layoutBoxes = getLayoutBoxes();
    if (layoutBoxes != null)
    {
      for (final LayoutBox layoutBox : layoutBoxes)
      {
        addClientRects(layoutBox, rects);
      }
    }
    else if ("http://www.w3.org/2000/svg".equals(getNamespaceURI()))
    {
      final Node bnode = SvgUtils.resolveNode(this, DomUtils.getComputedStyle(this), false, false);
      if (bnode instanceof SVGLocatable)
      {
        final SVGRect bbox = ((SVGLocatable)bnode).getBBox();
        if (bbox != null)
        {
          rects.add(new DOMRect(bbox.getX(), bbox.getY(), bbox.getWidth(), bbox.getHeight()));
        }
      }
    }

    return new DOMRectList(rects);
  }

  /**
   * Returns the minimum bounding rectangle for this element.
   * @return a DOMRect describing the minimum bounding rectangle for this object.
   */
  @KeepMethodInJs
  public DOMRect getBoundingClientRect()
  {
    float left = 0;
    float top = 0;
    float right = 0;
    float bottom = 0;

    final DOMRectList rects = getClientRects();

    final int rectCount = rects.getLength();
    // With no rects the result is a zero rect at 0,0.
    if (rectCount > 0)
    {
      final DOMRect firstRect = rects.item(0);
      left = firstRect.getLeft();
      top = firstRect.getTop();
      right = firstRect.getRight();
      bottom = firstRect.getBottom();
    }

    // The first rect always seeds the union, even if it is empty. Later rects are merged only if
    // both width and height are non-zero. Example: first (0,0,10,10) plus (20,5,5,0) stays
    // 0,0,10,10.
    for (int i = 1; i < rectCount; i++)
    {
      final DOMRect rect = rects.item(i);
      if ((rect.getWidth() != 0) && (rect.getHeight() != 0))
      {
        left = Math.min(left, rect.getLeft());
        top = Math.min(top, rect.getTop());
        right = Math.max(right, rect.getRight());
        bottom = Math.max(bottom, rect.getBottom());
      }
    }

    return new DOMRect(left, top, right - left, bottom - top);
  }

  public HTMLFormElement getForm()
  {
    // Only ancestors are searched, starting at the parent. The nearest enclosing form wins, or
    // null if there is none.
    Node node = getParentNode();
    while (node != null)
    {
      if (node instanceof HTMLFormElement)
      {
        return ((HTMLFormElement)node);
      }

      node = node.getParentNode();
    }

    return null;
  }

  @Override
  public String getId()
  {
    return getAttribute("id");
  }

  @Override
  public void setId(final String value)
  {
    setAttribute("id", value);
  }

  @Override
  public String getTitle()
  {
    return getAttribute("title");
  }

  @Override
  public void setTitle(final String value)
  {
    setAttribute("title", value);
  }

  @Override
  public String getLang()
  {
    return getAttribute("lang");
  }

  @Override
  public void setLang(final String value)
  {
    setAttribute("lang", value);
  }

  @Override
  public String getDir()
  {
    return getAttribute("dir");
  }

  @Override
  public void setDir(final String value)
  {
    setAttribute("dir", value);
  }

  @Override
  public String getClassName()
  {
    return getAttribute("class");
  }

  @Override
  public void setClassName(final String value)
  {
    setAttribute("class", value);
  }

  @Override
  public void click()
  {
    // Not yet implemented
  }

  public void setTabIndex(final int index)
  {
    setAttribute("tabindex", String.valueOf(index));
  }

  public int getTabIndex()
  {
    return Utils.parseIntAttribute(getAttribute("tabindex"), Integer.MIN_VALUE, Integer.MAX_VALUE, 0, true);
  }

  @Override
  public void focus()
  {
    // Not yet implemented
  }

  @Override
  public void blur()
  {
    // move focus to the body
    final Document doc = getOwnerDocument();
    if (doc instanceof HTMLDocumentImpl)
    {
      final HTMLElement body = ((HTMLDocumentImpl)doc).getBody();
      if (body instanceof HTMLElementImpl)
      {
        ((HTMLElementImpl)body).focus();
      }
    }
  }

  public void setAccessKey(final String value)
  {
    setAttribute("accesskey", value);
  }

  public String getAccessKey()
  {
    return getAttribute("accesskey");
  }

  public String getAccessKeyLabel()
  {
    return getAccessKey();
  }

  public void setHidden(final boolean value)
  {
    setBooleanAttribute("hidden", value);
  }

  public String getHidden()
  {
    return getAttribute("hidden");
  }

  public void setDraggable(final boolean value)
  {
    setBooleanAttribute("draggable", value);
  }

  public boolean getDraggable()
  {
    // Only presence is checked, so draggable="false" still reads as true.
    return (hasNamedAttribute("draggable"));
  }

  public void setContentEditable(final String value)
  {
    setAttribute("contentEditable", value);
  }

  public String getContentEditable()
  {
    return getAttribute("contentEditable");
  }

  public boolean isContentEditable()
  {
    // Not implemented yet
    return false;
  }
  public void setSpellcheck(final boolean value)
  {
    setBooleanAttribute("spellcheck", value);
  }

  public boolean getSpellcheck()
  {
    // Only presence is checked, so spellcheck="false" still reads as true.
    return (hasNamedAttribute("spellcheck"));
  }

  public void setContextMenu(final HTMLMenuElement menu)
  {
    // Not implemented yet
  }

  public HTMLMenuElement getContextMenu()
  {
    // Not implemented yet
    return null;
  }

  final EventHandlerMap getEventHandlerMap()
  {
    if (eventHandlers == null)
    {
      // The map is created on first use, and the owner document is cast to HTMLDocumentImpl.
      // Calling this on an element owned by any other document type throws ClassCastException.
      eventHandlers = new EventHandlerMap((HTMLDocumentImpl)getOwnerDocument(), this);
    }
    return eventHandlers;
  }
  public void setOnabort(final Object onabort)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onabort", onabort);
  }

  public Object getOnabort()
  {
    return getEventHandlerMap().getEventHandler("onabort");
  }

  public void setOnblur(final Object onblur)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onblur", onblur);
  }

  public Object getOnblur()
  {
    return getEventHandlerMap().getEventHandler("onblur");
  }

  public void setOncancel(final Object oncancel)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("oncancel", oncancel);
  }

  public Object getOncancel()
  {
    return getEventHandlerMap().getEventHandler("oncancel");
  }

  public void setOncanplay(final Object oncanplay)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("oncanplay", oncanplay);
  }

  public Object getOncanplay()
  {
    return getEventHandlerMap().getEventHandler("oncanplay");
  }

  public void setOncanplaythrough(final Object oncanplaythrough)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("oncanplaythrough", oncanplaythrough);
  }

  public Object getOncanplaythrough()
  {
    return getEventHandlerMap().getEventHandler("oncanplaythrough");
  }

  public void setOnchange(final Object onchange)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onchange", onchange);
  }

  public Object getOnchange()
  {
    return getEventHandlerMap().getEventHandler("onchange");
  }

  public void setOnclick(final Object onclick)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onclick", onclick);
  }

  public Object getOnclick()
  {
    return getEventHandlerMap().getEventHandler("onclick");
  }

  public void setOnclose(final Object onclose)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onclose", onclose);
  }

  public Object getOnclose()
  {
    return getEventHandlerMap().getEventHandler("onclose");
  }

  public void setOncontextmenu(final Object oncontextmenu)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("oncontextmenu", oncontextmenu);
  }

  public Object getOncontextmenu()
  {
    return getEventHandlerMap().getEventHandler("oncontextmenu");
  }

  public void setOncuechange(final Object oncuechange)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("oncuechange", oncuechange);
  }

  public Object getOncuechange()
  {
    return getEventHandlerMap().getEventHandler("oncuechange");
  }

  public void setOndblclick(final Object ondblclick)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("ondblclick", ondblclick);
  }

  public Object getOndblclick()
  {
    return getEventHandlerMap().getEventHandler("ondblclick");
  }

  public void setOndrag(final Object ondrag)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("ondrag", ondrag);
  }

  public Object getOndrag()
  {
    return getEventHandlerMap().getEventHandler("ondrag");
  }

  public void setOndragend(final Object ondragend)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("ondragend", ondragend);
  }

  public Object getOndragend()
  {
    return getEventHandlerMap().getEventHandler("ondragend");
  }

  public void setOndragenter(final Object ondragenter)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("ondragenter", ondragenter);
  }

  public Object getOndragenter()
  {
    return getEventHandlerMap().getEventHandler("ondragenter");
  }

  public void setOndragleave(final Object ondragleave)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("ondragleave", ondragleave);
  }

  public Object getOndragleave()
  {
    return getEventHandlerMap().getEventHandler("ondragleave");
  }

  public void setOndragover(final Object ondragover)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("ondragover", ondragover);
  }

  public Object getOndragover()
  {
    return getEventHandlerMap().getEventHandler("ondragover");
  }

  public void setOndragstart(final Object ondragstart)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("ondragstart", ondragstart);
  }

  public Object getOndragstart()
  {
    return getEventHandlerMap().getEventHandler("ondragstart");
  }

  public void setOndrop(final Object ondrop)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("ondrop", ondrop);
  }

  public Object getOndrop()
  {
    return getEventHandlerMap().getEventHandler("ondrop");
  }

  public void setOndurationchange(final Object ondurationchange)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("ondurationchange", ondurationchange);
  }

  public Object getOndurationchange()
  {
    return getEventHandlerMap().getEventHandler("ondurationchange");
  }

  public void setOnemptied(final Object onemptied)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onemptied", onemptied);
  }

  public Object getOnemptied()
  {
    return getEventHandlerMap().getEventHandler("onemptied");
  }

  public void setOnended(final Object onended)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onended", onended);
  }

  public Object getOnended()
  {
    return getEventHandlerMap().getEventHandler("onended");
  }

  public void setOnerror(final Object onerror)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onerror", onerror);
  }

  public Object getOnerror()
  {
    return getEventHandlerMap().getEventHandler("onerror");
  }

  public void setOnfocus(final Object onfocus)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onfocus", onfocus);
  }

  public Object getOnfocus()
  {
    return getEventHandlerMap().getEventHandler("onfocus");
  }

  public void setOninput(final Object oninput)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("oninput", oninput);
  }

  public Object getOninput()
  {
    return getEventHandlerMap().getEventHandler("oninput");
  }

  public void setOninvalid(final Object oninvalid)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("oninvalid", oninvalid);
  }

  public Object getOninvalid()
  {
    return getEventHandlerMap().getEventHandler("oninvalid");
  }

  public void setOnkeydown(final Object onkeydown)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onkeydown", onkeydown);
  }

  public Object getOnkeydown()
  {
    return getEventHandlerMap().getEventHandler("onkeydown");
  }

  public void setOnkeypress(final Object onkeypress)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onkeypress", onkeypress);
  }

  public Object getOnkeypress()
  {
    return getEventHandlerMap().getEventHandler("onkeypress");
  }

  public void setOnkeyup(final Object onkeyup)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onkeyup", onkeyup);
  }

  public Object getOnkeyup()
  {
    return getEventHandlerMap().getEventHandler("onkeyup");
  }

  public void setOnload(final Object onload)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onload", onload);
  }

  public Object getOnload()
  {
    return getEventHandlerMap().getEventHandler("onload");
  }

  public void setOnloadeddata(final Object onloadeddata)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onloadeddata", onloadeddata);
  }

  public Object getOnloadeddata()
  {
    return getEventHandlerMap().getEventHandler("onloadeddata");
  }

  public void setOnloadedmetadata(final Object onloadedmetadata)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onloadedmetadata", onloadedmetadata);
  }

  public Object getOnloadedmetadata()
  {
    return getEventHandlerMap().getEventHandler("onloadedmetadata");
  }

  public void setOnloadstart(final Object onloadstart)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onloadstart", onloadstart);
  }

  public Object getOnloadstart()
  {
    return getEventHandlerMap().getEventHandler("onloadstart");
  }

  public void setOnmousedown(final Object onmousedown)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onmousedown", onmousedown);
  }

  public Object getOnmousedown()
  {
    return getEventHandlerMap().getEventHandler("onmousedown");
  }

  public void setOnmousemove(final Object onmousemove)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onmousemove", onmousemove);
  }

  public Object getOnmousemove()
  {
    return getEventHandlerMap().getEventHandler("onmousemove");
  }

  public void setOnmouseout(final Object onmouseout)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onmouseout", onmouseout);
  }

  public Object getOnmouseout()
  {
    return getEventHandlerMap().getEventHandler("onmouseout");
  }

  public void setOnmouseover(final Object onmouseover)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onmouseover", onmouseover);
  }

  public Object getOnmouseover()
  {
    return getEventHandlerMap().getEventHandler("onmouseover");
  }

  public void setOnmouseup(final Object onmouseup)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onmouseup", onmouseup);
  }

  public Object getOnmouseup()
  {
    return getEventHandlerMap().getEventHandler("onmouseup");
  }

  public void setOnmousewheel(final Object onmousewheel)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onmousewheel", onmousewheel);
  }

  public Object getOnmousewheel()
  {
    return getEventHandlerMap().getEventHandler("onmousewheel");
  }

  public void setOnpause(final Object onpause)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onpause", onpause);
  }

  public Object getOnpause()
  {
    return getEventHandlerMap().getEventHandler("onpause");
  }

  public void setOnplay(final Object onplay)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onplay", onplay);
  }

  public Object getOnplay()
  {
    return getEventHandlerMap().getEventHandler("onplay");
  }

  public void setOnplaying(final Object onplaying)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onplaying", onplaying);
  }

  public Object getOnplaying()
  {
    return getEventHandlerMap().getEventHandler("onplaying");
  }

  public void setOnprogress(final Object onprogress)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onprogress", onprogress);
  }

  public Object getOnprogress()
  {
    return getEventHandlerMap().getEventHandler("onprogress");
  }

  public void setOnratechange(final Object onratechange)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onratechange", onratechange);
  }

  public Object getOnratechange()
  {
    return getEventHandlerMap().getEventHandler("onratechange");
  }

  public void setOnreset(final Object onreset)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onreset", onreset);
  }

  public Object getOnreset()
  {
    return getEventHandlerMap().getEventHandler("onreset");
  }

  public void setOnscroll(final Object onscroll)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onscroll", onscroll);
  }

  public Object getOnscroll()
  {
    return getEventHandlerMap().getEventHandler("onscroll");
  }

  public void setOnseeked(final Object onseeked)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onseeked", onseeked);
  }

  public Object getOnseeked()
  {
    return getEventHandlerMap().getEventHandler("onseeked");
  }

  public void setOnseeking(final Object onseeking)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onseeking", onseeking);
  }

  public Object getOnseeking()
  {
    return getEventHandlerMap().getEventHandler("onseeking");
  }

  public void setOnselect(final Object onselect)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onselect", onselect);
  }

  public Object getOnselect()
  {
    return getEventHandlerMap().getEventHandler("onselect");
  }

  public void setOnshow(final Object onshow)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onshow", onshow);
  }

  public Object getOnshow()
  {
    return getEventHandlerMap().getEventHandler("onshow");
  }

  public void setOnstalled(final Object onstalled)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onstalled", onstalled);
  }

  public Object getOnstalled()
  {
    return getEventHandlerMap().getEventHandler("onstalled");
  }

  public void setOnsubmit(final Object onsubmit)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onsubmit", onsubmit);
  }

  public Object getOnsubmit()
  {
    return getEventHandlerMap().getEventHandler("onsubmit");
  }

  public void setOnsuspend(final Object onsuspend)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onsuspend", onsuspend);
  }

  public Object getOnsuspend()
  {
    return getEventHandlerMap().getEventHandler("onsuspend");
  }

  public void setOntimeupdate(final Object ontimeupdate)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("ontimeupdate", ontimeupdate);
  }

  public Object getOntimeupdate()
  {
    return getEventHandlerMap().getEventHandler("ontimeupdate");
  }

  public void setOnvolumechange(final Object onvolumechange)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onvolumechange", onvolumechange);
  }

  public Object getOnvolumechange()
  {
    return getEventHandlerMap().getEventHandler("onvolumechange");
  }

  public void setOnwaiting(final Object onwaiting)
  {
    getEventHandlerMap().setEventHandlerByIDLAttr("onwaiting", onwaiting);
  }

  public Object getOnwaiting()
  {
    return getEventHandlerMap().getEventHandler("onwaiting");
  }

  // attribute map override

  @Override
  protected AttributeMap makeAttributeMap(final ElementImpl ownerElement, final NamedNodeMapImpl defaults)
  {
    // Installs the map that normalizes names. Lookups through getAttributes() then follow the same
    // case rules as getAttribute().
    return new AttributeMapHTML(ownerElement, defaults);
  }

  /**
   * Returns an attribute name. In the methods setAttribute(),
   * getAttribute() of this class and all method involving getAttributeNode()
   * the attribute name should be converted.
   *
   * @param aName
   *          the attribute name to be normalized
   * @return the normalized attribute name
   */

  private String normalizeAttributeName(final String aName)
  {
    if (aName != null)
    {
      final Document owner = getOwnerDocument();
      // Names are lowercased only when all three hold: the owner is an HTML document, that
      // document is case-insensitive, and this element is in the HTML namespace. Otherwise and for
      // null the name is returned unchanged, so XML-style documents keep exact-case names.
      if ((owner instanceof HTMLDocumentImpl) && ((HTMLDocumentImpl)owner).isCaseInsensitive() && NodeUtils.isHtmlNamespace(this, true))
      {
        return aName.toLowerCase();
      }
    }
    return aName;
  }

  /**
   * Returns null, no xml:base attribute is used for HTML elements.
   */
  @Override
  protected Attr getXMLBaseAttribute()
  {
    return null;
  }

  @JSName(name = "DOMRect")
  public final static class DOMRect
  {

    private final float x;

    private final float y;

    private final float width;

    private final float height;

    /**
     * @param x the left position of the rect
     * @param y the top position of the rect
     * @param width the width of the rect, may be negative
     * @param height the height of the rect, may be negative
     */
    public DOMRect(final float x, final float y, final float width, final float height)
    {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
    }

    public float getX()
    {
      return x;
    }

    public float getY()
    {
      return y;
    }

    public float getWidth()
    {
      return width;
    }

    public float getHeight()
    {
      return height;
    }

    /**
     * Get the left hand edge of the visible rectangle.
     * @return the left edge
     */
    public float getLeft()
    {
      // Width may be negative, so edges are computed with min and max. Example: x=10, width=-4
      // gives left 6 and right 10.
      return Math.min(x, x + width);
    }

    /**
     * Get the top edge
     * @return the top edge
     */
    public float getTop()
    {
      return Math.min(y, y + height);
    }

    /**
     * Get the right hand edge
     * @return the right hand edge
     */
    public float getRight()
    {
      return Math.max(x, x + width);
    }

    /**
     * Get the bottom edge
     * @return the bottom edge
     */
    public float getBottom()
    {
      return Math.max(y, y + height);
    }

    @Override
    public String toString()
    {
      return getClass().getSimpleName() + "[" + NumberFormatter.formatFloat(x) + ", " + NumberFormatter.formatFloat(y) +
          ", " + NumberFormatter.formatFloat(width) + ", " + NumberFormatter.formatFloat(height) + "]";
    }
  }

  /**
   * A list of {@link DOMRect}s.
   */
  public static final class DOMRectList
  {

    private final List<DOMRect> rects;

    /**
     * Initialise a new instance with a list of rects.
     * @param rects the list of rects.
     */
    public DOMRectList(final List<DOMRect> rects)
    {
      this.rects = rects;
    }

    public int getLength()
    {
      return rects.size();
    }

    public DOMRect item(final int index)
    {
      // An out-of-range index, negative included, returns null instead of throwing.
      try
      {
        return rects.get(index);
      }
      catch (IndexOutOfBoundsException e)
      {
        return null;
      }
    }
  }

  @JsToString
  public final static class ClientRect
  {

    private final int left;

    private final int top;

    private final int width;

    private final int height;

    public ClientRect(final int left, final int top, final int width, final int height)
    {
      this.left = left;
      this.top = top;
      this.width = width;
      this.height = height;
    }

    public int getLeft()
    {
      return left;
    }

    public int getTop()
    {
      return top;
    }

    public int getRight()
    {
      return left + width;
    }

    public int getBottom()
    {
      return top + height;
    }

    public int getWidth()
    {
      return width;
    }

    public int getHeight()
    {
      return height;
    }

    @Override
    public String toString()
    {
      return getClass().getSimpleName() + "[" + left + ", " + top + ", " + width + ", " + height + "]";
    }
  }

  public static final class ClientRectList
  {

    private final List<ClientRect> rects;

    public ClientRectList(final List<ClientRect> rects)
    {
      this.rects = rects;
    }

    public int getLength()
    {
      return rects.size();
    }

    public ClientRect item(final int index)
    {
      // An out-of-range index, negative included, returns null instead of throwing.
      try
      {
        return rects.get(index);
      }
      catch (IndexOutOfBoundsException e)
      {
        return null;
      }
    }
  }

  @JSName(name = "NamedNodeMap")
  // Use a different name in BOM than Java specific one
  private class AttributeMapHTML extends PSVIElementNSImplExt.AttributeMapExt
  {

    /**
     * Initialize this map
     *
     * @param ownerElement the node to which this map belongs
     * @param defaultMap the collection of default attributes
     */
    protected AttributeMapHTML(final ElementImpl ownerElement,
                               final NamedNodeMapImpl defaultMap)
    {
      super(ownerElement, defaultMap);
    }

    @Override
    public Node removeNamedItem(final String aName) throws DOMException
    {
      return super.removeNamedItem(normalizeAttributeName(aName));
    }

    @Override
    public Node removeNamedItemNS(final String namespaceURI, final String localName) throws DOMException
    {
      return super.removeNamedItemNS(namespaceURI, normalizeAttributeName(localName));
    }

    @Override
    public Node getNamedItem(final String name)
    {
      return super.getNamedItem(normalizeAttributeName(name));
    }

    @Override
    public Node getNamedItemNS(final String namespaceURI, final String localName)
    {
      return super.getNamedItemNS(namespaceURI, normalizeAttributeName(localName));
    }

    @Override
    protected int getNamedItemIndex(final String namespaceURI, final String localName)
    {
      return super.getNamedItemIndex(namespaceURI, normalizeAttributeName(localName));
    }
  }

  /**
   * Get the inner text: the rendered text content of the node and its
   * descendants, or the plain text content if there is no layout.
   */
  public String getInnerText()
  {
    // With no layout box there is no rendered view, so the plain DOM text content is returned
    // instead.
    if (getPrimaryLayoutBox() == null)
    {
      return getTextContent(); // this node has no viewer
    }
    final ArrayList<Object> lines = new ArrayList<Object>();
    collectInnerText(this, lines);
    return joinInnerText(lines);
  }

  /**
   * Set the inner text. Replaces the whole content of the element and its
   * descendants with the specified text; line breaks become br elements.
   */
  public void setInnerText(final String text)
  {
    final DocumentFragment fragment = getOwnerDocument().createDocumentFragment();
    StringBuilder buf = new StringBuilder();
    // The text must not be null, since its length is read directly.
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if ((c == '\n') || (c == '\r'))
      {
        // a CR directly followed by LF yields a single line break
        if ((c == '\n') || (i + 1 >= text.length()) || (text.charAt(i + 1) != '\n'))
        {
          if (buf.length() > 0)
          {
            String s = buf.toString();
            // A whitespace-only run is neither emitted nor cleared, so it carries over as a prefix
            // of the next text. Example: " \nb" yields br then the text " b".
            if (!InlineWhiteSpaceCollapser.isBlank((CharSequence) s))
            {
              fragment.appendChild(getOwnerDocument().createTextNode(s));
              buf = new StringBuilder();
            }
          }
          fragment.appendChild(getOwnerDocument().createElement("br"));
        }
      }
      else
      {
        buf.append(c);
      }
    }
    if (buf.length() > 0)
    {
      String s = buf.toString();
      if (!InlineWhiteSpaceCollapser.isBlank((CharSequence) s))
      {
        fragment.appendChild(getOwnerDocument().createTextNode(s));
      }
    }
    // empty out our existing children - toss' em
    NodeUtils.removeChildren(this);
    // through the magic of DOM, the nodes are adopted into this subtree
    appendChild(fragment);
  }

  /**
   * Get the outer text, which is the same as the inner text.
   */
  public String getOuterText()
  {
    return getInnerText();
  }

  /**
   * Set the outer text. Replaces the entire element and its content with the
   * specified text.
   */
  public void setOuterText(final String text)
  {
    // Without a parent there is nothing to replace this element in, so the call fails before any
    // content is changed.
    if (getParentNode() == null)
    {
      throw new DOMException(DOMException.NO_MODIFICATION_ALLOWED_ERR,
              "Failed to set 'outerHTML' on '" + getNodeName() +
              "': Element has no parent.");
    }
    // the "this" element should be replaced by the new content, so first
    // add the innerText, then remove the "this" element.
    setInnerText(text);
    // The order matters. Inner text is set first so that replacing this element with its children
    // leaves the new text and br nodes in its place. Reversing it would detach the element before
    // it had the content.
    NodeUtils.replaceWithChildren(this);
  }

  /**
   * Collect all the properly visible text contained within this Node and
   * collect a corresponding list of strings and line separators that would
   * represent the text. This function relies on a valid view, and uses the
   * viewer layout tree to make decisions about text visibility.
   */
  private Node collectInnerText(final Node root, final ArrayList<Object> lines)
  {
    // The list gets text strings plus Integer markers: 2 for paragraph breaks and 1 for single
    // line breaks. joinInnerText turns these into newlines.
    Node n = root;
    LayoutBox o = findFirstLayoutBox(n);
    // Only a visible text box contributes text. The text comes from the box's pseudo content
    // rather than the DOM node.
    if (NodeUtils.isTextNode(n) && (o != null) && o.isTextBox() && o.isVisible())
    {
      String s = o.getPseudoContent().getText();
      lines.add(s);
    }
    boolean newBlock = false;
    int lineBreak = 0;
    if (NodeUtils.isElement(n))
    {
      // Only an element named exactly "p" starts a paragraph block. The name check is
      // case-sensitive.
      if (n.getNodeName().equals("p"))
      {
        newBlock = true;
      }
      else if ((o != null) && ((o.isAnonymous() || o.isTableCaption() || o.isTextual())))
      {
        lineBreak = 1;
      }
    }
    if (newBlock)
    {
      lines.add(2); // new line before and after
    }
    else if (lineBreak != 0)
    {
      lines.add(1); // new line before and after
    }

    NodeList kids = n.getChildNodes();

    // Each child is walked recursively. n ends up as the node returned for the last child, or
    // stays the root when there are no children.
    for (int i = 0; i < kids.getLength(); i++)
    {
      n = kids.item(i);
      n = collectInnerText(n, lines);
    }
    // This checks n after the loop. For a node without children that is the root itself, so a br
    // element adds a newline.
    if (n.getNodeName().equals("br"))
    {
      lines.add("\n");
    }
    else if ((o != null) && (o.isTableCell()))
    {
      lines.add("\t"); // tab separated
    }
    else if (((o != null) && (o.isTableRow2()) && (((TableRow)o).nextRow(true) != null)))
    {
      lines.add("\n"); // new line between rows
    }
    else if (newBlock)
    {
      lines.add(2); // new line before and after
    }
    else if (lineBreak != 0)
    {
      lines.add(1); // new line before and after
    }
    // Returns the last node reached in the walk, which the caller uses as its own n.
    return n;
  }

  private String joinInnerText(final ArrayList<Object> lines)
  {
    final StringBuilder result = new StringBuilder();
    // Note that "lines" has mixed items:
    // * a String, representing a text node.
    // * an Integer, representing a separator. 2 = \n\n, 1 = \n
    int pendingSeparator = 0;
    // Strings are appended as they come. Integer separators only raise the pending count to the
    // largest one seen since the last string, and it is written just before the next string.
    // Example: ["a", 1, 2, "b", 1] gives "a\n\nb": the 1 and 2 collapse to two newlines and the
    // trailing 1 is dropped. The final trim removes any leading or trailing whitespace.
    for (int i = 0; i < lines.size(); i++)
    {
      final Object line = lines.get(i);
      if (line instanceof String)
      {
        while (pendingSeparator > 0)
        {
          result.append("\n");
          pendingSeparator--;
        }
        result.append(line);
      }
      else if (line instanceof Integer)
      {
        final int sepNL = (Integer)line;
        if (sepNL > pendingSeparator)
        {
          pendingSeparator = sepNL;
        }
      }
    }
    return result.toString().trim();
  }

  @Override
  @HideFromJs
  public String computeRole()
  {
    // The role is computed once and cached until the role attribute changes.
    if(!roleComputed)
    {
      roleComputed = true;
      cachedRole = AriaMixin.super.computeRole();
    }
    return cachedRole;
  }

  @Override
  protected void handleAttributeChange(String name, String oldValue, String newValue) {
    // the cached role depends on the role attribute
    if("role".equals(name)) {
      roleComputed = false;
      cachedRole = null;
    }
    super.handleAttributeChange(name, oldValue, newValue);
  }


}
