/*
 * Implements an HTML element node for a DOM that is tied to a CSS layout engine and a script
 * context. Attribute names go through normalizeAttributeName at each entry point and again inside
 * AttributeMapHTML, so lookups ignore case in case-insensitive HTML documents. Geometry queries
 * such as offset, client and bounding rectangles get their boxes through getPrimaryBox or
 * getBoxes, which ask the ViewRoot that findViewRoot reaches via the owner document's default
 * WindowImpl view. Layout pixel values are then converted by toCssPixels. The inner and outer HTML
 * methods serialize with XhtmlSerializer and parse fragments through insertParsedHtml, and the
 * event-handler properties share one EventHandlerMap that is created lazily.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.apache.xerces.dom.AttributeMap;
import com.dallator.apache.xerces.dom.ElementImpl;
import com.dallator.apache.xerces.dom.NamedNodeMapImpl;
import com.dallator.css.parser.SelectorListImpl;
import com.dallator.util.Strings;
import com.dallator.util.dom.DomUtil;
import com.dallator.xml.load.XhtmlSerializer;
import com.dallator.xml.core.bom.DOMParser;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.bom.script.JavaScriptContext;
import com.dallator.xml.core.bom.script.annotations.KeepMethodInJs;
import com.dallator.xml.core.model.dom.PSVIElementNSImplExt;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineFragment;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.PageBox;

import java.awt.Rectangle;
import java.util.LinkedList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.html.HTMLBodyElement;
import org.w3c.dom.html.HTMLCollection;
import org.w3c.dom.html.HTMLElement;
import org.w3c.dom.html.HTMLFormElement;
import org.w3c.dom.html.HTMLMenuElement;
import org.w3c.dom.ls.LSSerializerFilter;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.views.AbstractView;

public class HTMLElementImpl extends PSVIElementNSImplExt implements HTMLElement {

    /**
     * A read-only, indexed view over the rectangles that getClientRects collects, in the shape
     * scripts expect: a length plus item(index).
     */
    public static final class ClientRectList {

        private final List<ClientRect> rects;

        /**
         * Keeps the given list itself rather than a copy, so the list must not be changed after it
         * is handed over.
         */
        public ClientRectList(List<ClientRect> rects) {
            this.rects = rects;
        }

        public int getLength() {
            return rects.size();
        }

        public ClientRect item(int index) {
            return rects.get(index);
        }
    }

    /**
     * An immutable rectangle in CSS pixels, stored as origin plus size; right and bottom are
     * derived rather than stored.
     */
    public static final class ClientRect {

        private final int left;

        private final int top;

        private final int width;

        private final int height;

        /**
         * When built by collectClientRects, left and top are measured from the page box's content
         * origin and every value has already passed through toCssPixels.
         */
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
         * Derived edge: for left 10 and width 40 this returns 50; getBottom works the same way
         * from top and height.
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

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[" + left + ", " + top + ", " + width + ", " + height + "]";
        }
    }

    /**
     * An attribute map whose name-based lookups and removals normalize the name first, so access
     * through getAttributes() agrees with the element's own attribute methods.
     */
    private class AttributeMapHTML extends AttributeMap {

        protected AttributeMapHTML(ElementImpl element, NamedNodeMapImpl defaults) {
            super(element, defaults);
        }

        @Override
        public Node removeNamedItem(String name) throws DOMException {
            return super.removeNamedItem(normalizeAttributeName(name));
        }

        @Override
        public Node removeNamedItemNS(String namespaceURI, String localName) throws DOMException {
            return super.removeNamedItemNS(namespaceURI, normalizeAttributeName(localName));
        }

        @Override
        public Node getNamedItem(String name) {
            return super.getNamedItem(normalizeAttributeName(name));
        }

        @Override
        public Node getNamedItemNS(String namespaceURI, String localName) {
            return super.getNamedItemNS(namespaceURI, normalizeAttributeName(localName));
        }

        /**
         * The index lookup is normalized as well, so any AttributeMap logic that locates entries
         * by index sees the same lowercased name as the public lookups.
         */
        @Override
        protected int getNamedItemIndex(String namespaceURI, String localName) {
            return super.getNamedItemIndex(namespaceURI, normalizeAttributeName(localName));
        }

    }

	private static final long serialVersionUID = 5283925246324423495L;

	// Event listeners

	private EventHandlerMap eventHandlerMap;

	public HTMLElementImpl(HTMLDocumentImpl htmlDocumentImpl, String namespaceURI, String localName) {
		super(htmlDocumentImpl, namespaceURI, localName);
	}

	/**
	 * Drops the copied handler map so the clone never shares handlers with the original;
	 * getEventHandlerMap builds a fresh map for the clone on first use.
	 */
	@Override
	public Node cloneNode(boolean deep) {
		HTMLElementImpl clone = (HTMLElementImpl) super.cloneNode(deep);
		clone.eventHandlerMap = null;
		return clone;
	}

	// attributes

	boolean hasAttributeNode(String name) {
		// Tests for the attribute by presence, not by value; it goes through the normalizing
		// getAttributeNode, and getDraggable and getSpellcheck rely on it.
		return getAttributeNode(name) != null;
	}

	/**
	 * This override and the ones that follow normalize the name before delegating, so in a
	 * case-insensitive HTML document "ID", "Id" and "id" all address the same attribute.
	 */
	@Override
	public boolean hasAttribute(String name) {
		name = normalizeAttributeName(name);
		return super.hasAttribute(name);
	}

	@Override
	public boolean hasAttributeNS(String namespaceURI, String localName) {
		namespaceURI = normalizeAttributeName(namespaceURI);
		return super.hasAttributeNS(namespaceURI, localName);
	}

	@Override
	public short canSetAttribute(String name, String value) {
		name = normalizeAttributeName(name);
		return super.canSetAttribute(name, value);
	}

	@Override
	public short canSetAttributeNS(String namespaceURI, String qualifiedName, String value) {
		qualifiedName = normalizeAttributeName(qualifiedName);
		return super.canSetAttributeNS(namespaceURI, qualifiedName, value);
	}

	@Override
	public void setAttributeNS(String namespaceURI, String qualifiedName, String value) {
		qualifiedName = normalizeAttributeName(qualifiedName);
		super.setAttributeNS(namespaceURI, qualifiedName, value);
	}

	@Override
	public short canRemoveAttribute(String name) {
		name = normalizeAttributeName(name);
		return super.canRemoveAttribute(name);
	}

	@Override
	public void removeAttribute(String name) {
		name = normalizeAttributeName(name);
		super.removeAttribute(name);
	}

	@Override
	public short canRemoveAttributeNS(String namespaceURI, String qualifiedName) {
		qualifiedName = normalizeAttributeName(qualifiedName);
		return super.canRemoveAttributeNS(namespaceURI, qualifiedName);
	}

	@Override
	public void removeAttributeNS(String namespaceURI, String qualifiedName) {
		qualifiedName = normalizeAttributeName(qualifiedName);
		super.removeAttributeNS(namespaceURI, qualifiedName);
	}

	@Override
	public String getAttribute(String name) {
		name = normalizeAttributeName(name);
		return super.getAttribute(name);
	}

	@Override
	public Attr getAttributeNode(String name) {
		name = normalizeAttributeName(name);
		return super.getAttributeNode(name);
	}

	/**
	 * Brings stale data up to date first, then creates the map on first request through
	 * makeAttributeMap, so the map is always the normalizing AttributeMapHTML.
	 */
	@Override
	public NamedNodeMap getAttributes() {
		if (isDataStale()) {
			synchronizeData();
		}
		if (attributes == null) {
			attributes = makeAttributeMap(this, null);
		}
		return attributes;
	}

	/**
	 * Tests bit value 2 of the inherited flags field; getAttributes calls synchronizeData whenever
	 * this bit is set.
	 */
	private final boolean isDataStale() {
		return (flags & 2) != 0;
	}

	/**
	 * True stores the attribute with its own name as the value, for example hidden="hidden"; false
	 * removes it. Readers such as getDraggable check only whether the attribute is present.
	 */
	void setBooleanAttribute(String localName, boolean value) {
		if (value) {
			setAttribute(localName, localName);
		} else {
			removeAttribute(localName);
		}
	}

	/**
	 * Stores the decimal text of the value, so 5 is stored as "5" and -3 as "-3".
	 */
	void setIntAttribute(String localName, int value) {
		setAttribute(localName, Integer.toString(value));
	}

	void setDoubleAttribute(String localName, double value) {
		setAttribute(localName, Double.toString(value));
	}

	/**
	 * The name is normalized before the xmlns test. For xmlns, the value is first set in the XMLNS
	 * namespace and then also set as a plain attribute through super.setAttribute.
	 */
	@Override
	public void setAttribute(String localName, String value) {
		localName = normalizeAttributeName(localName);
		// an xmlns attribute is also set in the XMLNS namespace
		if ("xmlns".equalsIgnoreCase(localName)) {
			setAttributeNS("http://www.w3.org/2000/xmlns/", localName, value);
		}
		super.setAttribute(localName, value);
	}

	@Override
	public Attr getAttributeNodeNS(String namespaceURI, String localName) {
		// A null or empty namespace falls back to a lookup by plain name, so callers that pass ""
		// find attributes that were set without a namespace; getAttributeNS below does the same.
		if (namespaceURI == null || namespaceURI.length() <= 0) {
			return super.getAttributeNode(localName);

		}
		return super.getAttributeNodeNS(namespaceURI, localName);
	}

	@Override
	public String getAttributeNS(String namespaceURI, String localName) {
		if (namespaceURI == null || namespaceURI.length() <= 0) {
			return super.getAttribute(localName);

		}
		return super.getAttributeNS(namespaceURI, localName);
	}

	// Element

	@Override
	public NodeList getElementsByTagName(String name) {
		// Tag names are lowercased before the search, so "DIV" finds div elements; name must not
		// be null.
		return super.getElementsByTagName(name.toLowerCase());
	}

	@Override
	public NodeList getElementsByTagNameNS(String namespaceURI, String localName) {
		// The local name is lowercased first, and an empty or null namespace is routed to the
		// name-only search above.
		localName = localName.toLowerCase();
		if (namespaceURI == null || namespaceURI.length() <= 0) {
			return getElementsByTagName(localName);
		}
		return super.getElementsByTagNameNS(namespaceURI, localName);
	}

	public NodeList getElementsByClassName(String classNames) {
		return new ClassNodeListImpl(this, classNames);
	}

	public Element querySelector(String selectors) {
		// Builds the full selector list and returns its first entry.
		return (Element) querySelectorAll(selectors).item(0);
	}

	public NodeList querySelectorAll(String selectors) {
		return new SelectorNodeListImpl(this, selectors);
	}

	public boolean matchesSelector(String selectors) {
		return matches(selectors);
	}

	/**
	 * When the parser yields null, the element is reported as not matching. Otherwise the
	 * selectors are tested against this node using the document's CSS configuration and the
	 * language argument "en".
	 */
	public boolean matches(String selectors) {
		SelectorListImpl selectorList = SelectorNodeListImpl.parse(selectors);
		if (selectorList == null) {
			return false;
		}
		else {
			HTMLDocumentImpl document = (HTMLDocumentImpl) getOwnerDocument();
			return selectorList.coversNode(this, document.getCSSConfiguration(), null, "en");
		}
	}

	/**
	 * Node type 1 is the DOM ELEMENT_NODE. Text, comment and other nodes are stepped over, and the
	 * result is null when no element is found; the three sibling and child helpers below use the
	 * same walk.
	 */
	public Element getFirstElementChild() {
		Node child = getFirstChild();
		while (child != null && child.getNodeType() != 1) {
			child = child.getNextSibling();
		}
		return (Element) child;
	}

	public Element getLastElementChild() {
		Node child = getLastChild();
		while (child != null && child.getNodeType() != 1) {
			child = child.getPreviousSibling();
		}
		return (Element) child;
	}

	public Element getPreviousElementSibling() {
		Node sibling = getPreviousSibling();
		while (sibling != null && sibling.getNodeType() != 1) {
			sibling = sibling.getPreviousSibling();
		}
		return (Element) sibling;
	}

	public Element getNextElementSibling() {
		Node sibling = getNextSibling();
		while (sibling != null && sibling.getNodeType() != 1) {
			sibling = sibling.getNextSibling();
		}
		return (Element) sibling;
	}

	/**
	 * Counts only element children, in one pass over the child list; an element whose children are
	 * all text returns 0.
	 */
	public int getChildElementCount() {
		int count = 0;
		Node child = getFirstChild();
		while (child != null) {
			if (child.getNodeType() == 1) {
				count++;
			}
			child = child.getNextSibling();
		}
		return count;
	}

	public HTMLCollection getChildren() {
		return new ElementChildrenHTMLCollection(this);
	}

	/**
	 * Returns a view root only when the owner document is an HTMLDocumentImpl whose default view
	 * is a WindowImpl. Otherwise it returns null, and every geometry method then falls back to 0
	 * or null.
	 */
	private ViewRoot findViewRoot() {
		Document document = getOwnerDocument();
		if (document instanceof HTMLDocumentImpl) {
			AbstractView defaultView = ((HTMLDocumentImpl) document).getDefaultView();
			if (defaultView instanceof WindowImpl) {
				return ((WindowImpl) defaultView).getViewRoot();
			}
		}
		return null;
	}

	/**
	 * The primary box is the first box the view root reports for this node; it is null when there
	 * is no layout.
	 */
	protected BoxView getPrimaryBox() {
		return findFirstBox(this);
	}

	private BoxView findFirstBox(Node node) {
		List<?> nodes = findBoxesFor(node);
		if (nodes != null && nodes.size() > 0) {
			return (BoxView) nodes.get(0);
		} else {
			return null;
		}
	}

	private List<?> getBoxes() {
		return findBoxesFor(this);
	}

	/**
	 * Returns null for a null node, when no view root is reachable, or when the view root is not
	 * initialized.
	 */
	@SuppressWarnings("unchecked")
	private List<?> findBoxesFor(Node node) {
		if (node != null) {
			ViewRoot viewRoot = findViewRoot();
			if (viewRoot != null) {
				// Auto-update is switched on only for the duration of the box lookup; the finally
				// block restores the previous value even if findBoxViewNodes throws.
				boolean autoUpdate = JavaScriptContext.setViewRootAutoUpdate(true, viewRoot);
				try {
					if (viewRoot.isInitialized()) {
						return viewRoot.findBoxViewNodes(node);
					}
				} finally {
					JavaScriptContext.setViewRootAutoUpdate(autoUpdate, viewRoot);
				}
			}
		}
		return null;
	}

	/**
	 * Finds the nearest ancestor that offsetLeft and offsetTop are measured against.
	 */
	public Element getOffsetParent() {
		try {
			// The document element, body elements, elements without a layout box and elements
			// whose computed position is "fixed" have no offset parent.
			if (this == this.getOwnerDocument().getDocumentElement() || this instanceof HTMLBodyElement) {
				return null;
			}
			ViewRoot viewRoot = findViewRoot();
			if (viewRoot == null || getPrimaryBox() == null
					|| viewRoot.getCSSStyledDocument().getComputedStyle((Node) this).getPosition().equals("fixed")) {
				return null;
			}
			Node parent = getParentNode();
			// Walks up through element ancestors and stops at the first body, table or table cell,
			// or at any ancestor whose computed position is not "static". Reaching the document
			// node without a match yields null.
			while (parent instanceof Element) {
				if (parent instanceof HTMLBodyElement || parent instanceof HTMLTableElementImpl
						|| parent instanceof HTMLTableCellElementImpl
						|| !viewRoot.getCSSStyledDocument().getComputedStyle(parent).getPosition().equals("static")) {
					return (Element) parent;
				} else {
					parent = parent.getParentNode();
				}
			}
			return null;
		} catch (Exception e) {
			e.printStackTrace(System.out);
			return null;
		}
	}

	/**
	 * Measures this element's border-box origin relative to a reference rectangle, in layout
	 * pixels. Body elements and elements without a box give 0.
	 */
	private int computeOffset(boolean horizontal) {
		if (!(this instanceof HTMLBodyElement)) {
			BoxView box = getPrimaryBox();
			if (box != null) {
				Rectangle parentRectangle = null;
				BoxView parentBox = findFirstBox(getOffsetParent());
				if (parentBox != null) {
					parentRectangle = parentBox.getPaddingRectangle();
				}
				// Reference fallback order: the offset parent's padding rectangle, then the
				// content rectangle of the last content child of this box's page box, then the
				// view root's content rectangle.
				if (parentRectangle == null) {
					// If the element was child of the page border
					// box, then use the bounds of the last page content
					// box
					PageBox pageBox = box.getPageBox();
					if (pageBox != null) {
						parentRectangle = ((BoxView) pageBox.getLastContentChild()).getContentRectangle();
					}
				}
				if (parentRectangle == null) {
					parentRectangle = box.getViewRoot().getContentRectangle();
				}
				Rectangle elementRectangle;
				// A fragmented inline box is measured from its first fragment, so its offset is
				// where the element starts, such as the first line it occupies.
				if (box.isInline() && ((InlineBoxView) box).isFragmented()) {
					elementRectangle = ((InlineBoxView) box).getFirstFragment().getBorderRectangle();
				} else {
					elementRectangle = box.getBorderRectangle();
				}
				// Example: an element border x of 120 against a parent padding x of 20 gives 100,
				// which getOffsetLeft then converts to CSS pixels.
				if (horizontal) {
					return elementRectangle.x - parentRectangle.x;
				} else {
					return elementRectangle.y - parentRectangle.y;
				}
			}
		}
		return 0;
	}

	public int getOffsetLeft() {
		return toCssPixels(computeOffset(true));
	}

	public int getOffsetTop() {
		return toCssPixels(computeOffset(false));
	}

	/**
	 * Returns a width or height in layout pixels. isClientVariant selects the padding rectangle
	 * instead of the border rectangle; excludeScrollbars only affects inline boxes here.
	 */
	private int computeBoxSize(boolean horizontal, boolean isClientVariant, boolean excludeScrollbars) {
		Rectangle rectangle = null;
		BoxView box = getPrimaryBox();
		if (box != null) {
			rectangle = isClientVariant ? box.getPaddingRectangle() : box.getBorderRectangle();
			// With excludeScrollbars set, inline boxes measure 0 by 0. Otherwise a fragmented
			// inline box is measured as the union of all its fragments.
			if (box.isInline()) {
				if (excludeScrollbars) {
					rectangle = new Rectangle(0, 0);
				} else {

					if (((InlineBoxView) box).isFragmented()) {
						// Rectangle.union treats a rectangle with a negative size as empty, so
						// this seed just yields the first fragment. Fragments (10,0,50,20) and
						// (0,20,30,20) combine to width 60 and height 40.
						rectangle = new Rectangle(-1, -1);
						InlineFragment fragment = ((InlineBoxView) box).getFirstFragment();
						while (fragment != null) {
							rectangle = rectangle.union(isClientVariant ? fragment.getPaddingRectangle()
									: fragment.getBorderRectangle());
							fragment = fragment.getWrappedFragment();
						}
					}
				}
			}
		}
		int result = 0;
		if (rectangle != null) {
			if (horizontal) {
				result = rectangle.width;
			} else {
				result = rectangle.height;
			}
		}
		// Clamps to 0, which covers both a missing box and a seed rectangle that no fragment ever
		// replaced.
		return Math.max(0, result);
	}

	public int getOffsetWidth() {
		return toCssPixels(computeBoxSize(true, false, false));
	}

	public int getOffsetHeight() {
		return toCssPixels(computeBoxSize(false, false, false));
	}

	/**
	 * The client variants pass excludeScrollbars as true, so inline elements always report a
	 * client width and height of 0.
	 */
	public int getClientWidth() {
		return toCssPixels(computeBoxSize(true, true, true));
	}

	public int getClientHeight() {
		return toCssPixels(computeBoxSize(false, true, true));
	}

	/**
	 * The distance from the border-box origin to the padding-box origin is the left or top border
	 * width. A border x of 100 and a padding x of 103 give 3.
	 */
	private int computeClientInset(boolean horizontal) {
		BoxView box = getPrimaryBox();
		if (box != null) {
			Rectangle borderRectangle = box.getBorderRectangle();
			Rectangle paddingRectangle = box.getPaddingRectangle();
			if (horizontal) {
				return paddingRectangle.x - borderRectangle.x;
			} else {
				return paddingRectangle.y - borderRectangle.y;
			}
		}
		return 0;
	}

	public int getClientLeft() {
		return toCssPixels(computeClientInset(true));
	}

	public int getClientTop() {
		return toCssPixels(computeClientInset(false));
	}

	/**
	 * Returns the same value as getClientWidth; getScrollHeight likewise matches getClientHeight.
	 */
	public int getScrollWidth() { // TODO implement
		return toCssPixels(computeBoxSize(true, true, true));
	}

	public int getScrollHeight() { // TODO implement
		return toCssPixels(computeBoxSize(false, true, true));
	}

	public int getScrollLeft() { // TODO implement
		return 0;
	}

	public int getScrollTop() { // TODO implement
		return 0;
	}

	public void scrollIntoView() {
		scrollIntoView(false);
	}

	public void scrollIntoView(boolean top) {
	}

	/**
	 * Converts layout pixels to CSS pixels through the view root and rounds to the nearest
	 * integer. Without a view root the value is returned unchanged.
	 */
	private int toCssPixels(int pixels) {
		ViewRoot viewRoot = findViewRoot();
		if (viewRoot != null) {
			return Math.round(viewRoot.getCssPixel(pixels));
		} else {
			return pixels;
		}
	}

	/**
	 * Adds one ClientRect per box. Anonymous block boxes add nothing themselves and are searched
	 * recursively, so only their descendants contribute.
	 */
	@SuppressWarnings( { "unchecked", "boxing" })
	private void collectClientRects(BoxView box, List<ClientRect> rects) {
		if (!box.isAnonymous() || !box.isBlockBox()) {
			int ox = 0;
			int oy = 0;
			PageBox pageBox = box.getPageBox();
			// All coordinates are shifted by the page box's content origin, so rectangles are
			// relative to the page content rather than the whole page area.
			if (pageBox != null) {
				Rectangle contentRectangle = pageBox.getContentRectangle();
				ox = contentRectangle.x;
				oy = contentRectangle.y;
			}
			InlineFragment fragment = box.isInline() ? ((InlineBoxView) box).getFirstFragment() : null;
			// An inline box with fragments adds one rectangle per fragment, such as one per line
			// it wraps onto. Any other box adds its single border rectangle.
			if (fragment != null) {
				while (fragment != null) {
					Rectangle borderRectangle = fragment.getBorderRectangle();
					rects.add(new ClientRect(toCssPixels(borderRectangle.x - ox), toCssPixels(borderRectangle.y - oy),
							toCssPixels(borderRectangle.width), toCssPixels(borderRectangle.height)));
					fragment = fragment.getWrappedFragment();
				}
			} else {
				Rectangle borderRectangle = box.getBorderRectangle();
				rects.add(new ClientRect(toCssPixels(borderRectangle.x - ox), toCssPixels(borderRectangle.y - oy),
						toCssPixels(borderRectangle.width), toCssPixels(borderRectangle.height)));
			}
		} else {
			for (int i = 0; i < box.getChildCount(); i++) {
				BoxView child = (BoxView) box.getChild(i);
				collectClientRects(child, rects);
			}
		}
	}

	/**
	 * Collects rectangles from every box laid out for this element; with no layout the list is
	 * empty.
	 */
	@KeepMethodInJs
	public ClientRectList getClientRects() {
		List<ClientRect> rects = new LinkedList<ClientRect>();
		List<?> boxes = getBoxes();
		if (boxes != null) {
			for (BoxView box : (List<BoxView>) boxes) {
				collectClientRects(box, rects);
			}
		}
		return new ClientRectList(rects);
	}

	/**
	 * Returns the smallest rectangle enclosing the client rects, or (0,0,0,0) when there are none.
	 */
	@KeepMethodInJs
	public ClientRect getBoundingClientRect() {

		int left = 0, top = 0, right = 0, bottom = 0;
		ClientRectList clientRects = getClientRects();
		if (clientRects.getLength() > 0) {
			ClientRect fragment = clientRects.item(0);
			left = fragment.getLeft();
			top = fragment.getTop();
			right = fragment.getRight();
			bottom = fragment.getBottom();
		}
		// The first rect seeds the bounds even if it is empty; later rects with zero width or
		// height are ignored. Rects (10,5,40,20) and (0,25,30,20) give left 0, top 5, width 50 and
		// height 40.
		for (int i = 1; i < clientRects.getLength(); i++) {
			ClientRect fragment = clientRects.item(i);
			if (fragment.getWidth() != 0 && fragment.getHeight() != 0) {
				left = Math.min(left, fragment.getLeft());
				top = Math.min(top, fragment.getTop());
				right = Math.max(right, fragment.getRight());
				bottom = Math.max(bottom, fragment.getBottom());
			}
		}
		return new ClientRect(left, top, right - left, bottom - top);
	}

	// (control) form elements

	public HTMLFormElement getForm() {
		// Walks every ancestor up to the root and returns the nearest one that implements
		// HTMLFormElement, or null.
		Node parent = getParentNode();
		while (parent != null) {
			if (parent instanceof HTMLFormElement) {
				return (HTMLFormElement) parent;
			}
			parent = parent.getParentNode();
		}
		return null;
	}

	// Core properties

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
	public void setLang(String lang) {
		setAttribute("lang", lang);
	}

	@Override
	public String getDir() {
		return getAttribute("dir");
	}

	@Override
	public void setDir(String dir) {
		setAttribute("dir", dir);
	}

	@Override
	public String getClassName() {
		return getAttribute("class");
	}

	@Override
	public void setClassName(String className) {
		setAttribute("class", className);
	}

	public int getTabIndex() {
		// The tabindex text is parsed with the full int range as bounds and 0 passed as the
		// default argument.
		return Utils.parseIntAttribute(getAttribute("tabindex"), Integer.MIN_VALUE, Integer.MAX_VALUE, 0, true);
	}

	public void setTabIndex(int tabIndex) {
		setAttribute("tabindex", String.valueOf(tabIndex));
	}

	/**
	 * Moves focus away by focusing the document body, when the body is an HTMLElementImpl.
	 */
	public void blur() {
		Document document = getOwnerDocument();
		if (document instanceof HTMLDocumentImpl) {
			HTMLElement body = ((HTMLDocumentImpl) document).getBody();
			if (body instanceof HTMLElementImpl) {
				((HTMLElementImpl) body).focus();
			}
		}
	}

	public String getAccessKey() {
		return getAttribute("accesskey");
	}

	public void setAccessKey(String accesskey) {
		setAttribute("accesskey", accesskey);
	}

	public String getAccessKeyLabel() {
		return getAccessKey();
	}

	public void setHidden(boolean hidden) {
		// Stored as a boolean attribute, but getHidden returns the raw attribute string rather
		// than a boolean.
		setBooleanAttribute("hidden", hidden);
	}

	public String getHidden() {
		return getAttribute("hidden");
	}

	public void setDraggable(boolean draggable) {
		setBooleanAttribute("draggable", draggable);
	}

	/**
	 * Draggable and spellcheck read back true whenever the attribute exists, whatever its value.
	 */
	public boolean getDraggable() {
		return hasAttributeNode("draggable");
	}

	public void setContentEditable(String contentEditable) {
		// Written with the camel-case name; in a case-insensitive HTML document it is normalized
		// and stored as "contenteditable".
		setAttribute("contentEditable", contentEditable);
	}

	public String getContentEditable() {
		return getAttribute("contentEditable");
	}

	public boolean isContentEditable() {
		// TODO implement
		return false;
	}

	public void setContextMenu(HTMLMenuElement contextMenu) {
		// TODO implement
	}

	public HTMLMenuElement getContextMenu() {
		// TODO implement
		return null;
	}

	public void setSpellcheck(boolean spellcheck) {
		setBooleanAttribute("spellcheck", spellcheck);
	}

	public boolean getSpellcheck() {
		return hasAttributeNode("spellcheck");
	}

	public void click() {
	}

	public void focus() {
	}

	/**
	 * Serializes this element together with its own tag and all of its descendants.
	 */
	public String getOuterHTML() {
		XhtmlSerializer serializer = new XhtmlSerializer();
		String result = serializer.serializeToString(this);
		return result;
	}

	public String getInnerHTML() {
		XhtmlSerializer serializer = new XhtmlSerializer();
		// The filter skips only this element, so the output contains its children but not its own
		// tags.
		serializer.setFilter(new ElementFilter(this));
		String result = serializer.serializeToString(this);
		return result;
	}

	/**
	 * Removes the existing children first, then appends the parsed nodes at the end. Failures are
	 * printed to standard output, and the children may already be gone by then.
	 */
	public void setInnerHTML(String innerHTML) {
		try {
			DomUtil.removeAllChildren(this);
			insertParsedHtml(innerHTML, this, null);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	public void setOuterHTML(String outerHTML) {
		try {
			// The new nodes go in before this element while it still serves as the reference
			// sibling; only then is the element detached.
			insertParsedHtml(outerHTML, getParentNode(), this);
			DomUtil.removeFromParent(this);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Matches positions case-insensitively. beforebegin and afterend insert into the parent around
	 * this element, afterbegin and beforeend insert inside it; any other value does nothing. where
	 * must not be null.
	 */
	public void insertAdjacentHTML(String where, String html) {
		if (where.equalsIgnoreCase("beforebegin")) {
			insertParsedHtml(html, getParentNode(), this);
		} else if (where.equalsIgnoreCase("afterbegin")) {
			insertParsedHtml(html, this, getFirstChild());
		} else if (where.equalsIgnoreCase("beforeend")) {
			insertParsedHtml(html, this, null);
		} else if (where.equalsIgnoreCase("afterend")) {
			insertParsedHtml(html, getParentNode(), getNextSibling());
		}
	}

	/**
	 * Wraps the fragment in a minimal html document, parses it as text/html, and deeply imports
	 * each child of the parsed body into the target's document before sibling. A null sibling
	 * appends at the end.
	 */
	static Node insertParsedHtml(String html, Node parent, Node sibling) {
		Node lastInserted = null;
		try {
			DOMParser domParser = new DOMParser();
			Document document = domParser.parseFromString("<html><head><title></title></head><body>" + html
					+ "</body></html>", "text/html");
			Node child = ((HTMLDocumentImpl) document).getBody().getFirstChild();
			// Every node is inserted before the same sibling, so the parsed nodes keep their
			// original order.
			while (child != null) {
				lastInserted = parent.getOwnerDocument().importNode(child, true);
				parent.insertBefore(lastInserted, sibling);
				child = child.getNextSibling();
			}
		} catch (Exception e) {
		}
		// Returns the last node inserted, or null if nothing was inserted. An exception while
		// parsing or inserting ends the loop and leaves any nodes already inserted in place.
		return lastInserted;
	}

	/**
	 * Created on first use and bound to this element and its owner document; the owner document
	 * must be an HTMLDocumentImpl.
	 */
	final EventHandlerMap getEventHandlerMap() {
		if (eventHandlerMap == null) {
			eventHandlerMap = new EventHandlerMap((HTMLDocumentImpl) getOwnerDocument(), this);
		}
		return eventHandlerMap;
	}

	/**
	 * Every on<event> property below follows this pattern: setters store the value through the
	 * IDL-attribute path of the shared map under the "on"-prefixed name, and getters read it back
	 * by the same name.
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
	 * A serializer filter that consults only element nodes and leaves out exactly one element.
	 */
	private static final class ElementFilter implements LSSerializerFilter {
		private final Element element;

		public ElementFilter(Element element) {
			this.element = element;
		}

		@Override
		public int getWhatToShow() {
			return NodeFilter.SHOW_ELEMENT;
		}

		@Override
		public short acceptNode(Node node) {
			// FILTER_SKIP omits the node's own markup but still serializes its children, which is
			// how getInnerHTML drops only the outer tags.
			if (node == element) {
				return NodeFilter.FILTER_SKIP;
			} else {
				return NodeFilter.FILTER_ACCEPT;
			}
		}

	}

	/**
	 * Ensures every attribute map created for this element is the normalizing AttributeMapHTML.
	 */
	@Override
	protected AttributeMap makeAttributeMap(ElementImpl ownerNode, NamedNodeMapImpl defaultMap) {
		return new AttributeMapHTML(ownerNode, defaultMap);
	}

    /**
     * Lowercases the name only when the owner document is a case-insensitive HTMLDocumentImpl and
     * this element's namespace is empty or the XHTML namespace, so "onClick" becomes "onclick". In
     * all other cases, including a null name, the input is returned unchanged.
     */
    private String normalizeAttributeName(String attributeName) {
        if (attributeName != null) {
            Document document = getOwnerDocument();
            if (document instanceof HTMLDocumentImpl && ((HTMLDocumentImpl) document).isCaseInsensitive()) {
                String namespaceURI = getNamespaceURI();
                if (Strings.isEmpty((CharSequence) namespaceURI) || namespaceURI.equals("http://www.w3.org/1999/xhtml")) {
                    return attributeName.toLowerCase();
                }
            }
        }
        return attributeName;
    }

}
