package com.dallator.util.dom;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.util.StringUtils;
import com.dallator.w3c.dom.html.HTMLCollection;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.model.dom.html.ClassNodeListImpl;
import com.dallator.xml.core.model.dom.html.ElementChildrenHTMLCollection;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.SelectorNodeListImpl;
import com.dallator.xml.core.view.css.ViewRoot;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.views.AbstractView;

/**
 * Static DOM helpers. The null and empty-argument checks follow browser DOM behaviour, with
 * matching error texts.
 */
public class DomUtil {

	public static final NodeList EMPTY_NODES = new EmptyNodeList();

	private static class EmptyNodeList implements NodeList {

		@Override
		public Node item(final int index) {
			return null;
		}

		@Override
		public int getLength() {
			return 0;
		}
	}

	public static HTMLCollection childrenOf(final Node item) {
		return new ElementChildrenHTMLCollection(item);
	}

	public static int countChildrenOfType(Node item, final short nodeType) {
		int count = 0;
		item = item.getFirstChild();
		while (item != null) {
			if (item.getNodeType() == nodeType) {
				count++;
			}
			item = item.getNextSibling();
		}
		return count;
	}

	/**
	 * Returns null for a null node, for documents that are not HTMLDocumentImpl, or when the
	 * default view is neither a window nor a view root.
	 */
	public static ViewRoot viewOf(final Node item) {
		if (item == null) {
			return null;
		}
		Document document;
		if (item.getNodeType() == Node.DOCUMENT_NODE) {
			document = (Document) item;
		} else {
			document = item.getOwnerDocument();
		}
		if (document instanceof HTMLDocumentImpl) {
			final HTMLDocumentImpl htmlDocument = (HTMLDocumentImpl) document;
			final AbstractView defaultView = htmlDocument.getDefaultView();
			if (defaultView instanceof WindowImpl) {
				return ((WindowImpl) defaultView).getViewRoot();
			} else if (defaultView instanceof ViewRoot) {
				return (ViewRoot) defaultView;
			}
		}
		return null;
	}

	/**
	 * The start node itself counts; returns null if no node of that type is found.
	 */
	public static Node previousOfType(Node sibling, final short nodeType) {
		while ((sibling != null) && (sibling.getNodeType() != nodeType)) {
			sibling = sibling.getPreviousSibling();
		}
		return sibling;
	}

	public static Node nextOfType(Node sibling, final short nodeType) {
		while ((sibling != null) && (sibling.getNodeType() != nodeType)) {
			sibling = sibling.getNextSibling();
		}
		return sibling;
	}

	/**
	 * Without a view, the value passes through unchanged.
	 */
	public static float toPixels(final float value, final Node context) {
		final ViewRoot viewRoot = viewOf(context);
		if (viewRoot != null) {
			return viewRoot.getCssPixel(value);
		}
		return value;
	}

	/**
	 * Depth-first, document order, so the first matching descendant wins. A null id throws, while
	 * an empty id or null context returns null. The error message uses context, so a null id with
	 * a null context fails with a NullPointerException.
	 */
	public static Element getElementById(final String id, final Node context) {
		if (id == null) {
			throw new DOMException(
					DOMException.TYPE_MISMATCH_ERR,
					"Failed to execute 'getElementById' on '"
							+ (context.getNodeName())
							+ "': 1 argument required, but only 0 present.");
		} else if (!StringUtils.isEmpty(id) && context != null) {
			Node child = context.getFirstChild();
			while (child != null) {
				if (child instanceof Element) {
					if (id.equals(((Element) child).getAttribute("id"))) {
						return (Element) child;
					} else {
						final Element match = getElementById(id, child);
						if (match != null) {
							return match;
						}
					}
				}
				child = child.getNextSibling();
			}
		}
		return null;
	}

	/**
	 * A null argument gives an empty list, but an empty string throws.
	 */
	public static NodeList getElementsByClassName(final String names,
			final NodeImpl node) {
		if (names == null) {
			return EMPTY_NODES;
		}
		if (StringUtils.isEmpty(names)) {
			throw new DOMException(DOMException.TYPE_MISMATCH_ERR,
					"Failed to execute 'getElementsByClassName' on '"
							+ (node.getNodeName())
							+ "': 1 argument required, but only 0 present.");
		}
		return new ClassNodeListImpl(node, names);
	}

	public static Element querySelector(final String selector,
			final NodeImpl node) {
		if (selector == null) {
			return null;
		}
		if (StringUtils.isEmpty(selector)) {
			throw new DOMException(DOMException.TYPE_MISMATCH_ERR,
					"Failed to execute 'querySelector' on '"
							+ (node.getNodeName())
							+ "': The provided selector is empty.");
		}
		final NodeList nodes = new SelectorNodeListImpl(node, selector, true);
		return (Element) nodes.item(0);
	}

	public static NodeList querySelectorAll(final String selector,
			final NodeImpl node) {
		if (selector == null) {
			return new EmptyNodeList();
		}
		if (StringUtils.isEmpty(selector)) {
			throw new DOMException(DOMException.TYPE_MISMATCH_ERR,
					"Failed to execute 'querySelectorAll' on '"
							+ (node.getNodeName())
							+ "': The provided selector is empty.");
		}
		return new SelectorNodeListImpl(node, selector);
	}
	
	/**
	 * Detached siblings return null and nothing is inserted.
	 */
	public static Node insertBefore(final Node sibling, final Node node) {
		final Node parent = sibling.getParentNode();
		if (parent == null) {
			return null;
		}
		return parent.insertBefore(node, sibling);
	}

	public static Node insertTextBefore(final Node sibling, final String text) {
		final Text textNode = sibling.getOwnerDocument().createTextNode(text);
		return insertBefore(sibling, textNode);
	}

	public static Node insertAfter(final Node sibling, final Node node) {
		final Node parent = sibling.getParentNode();
		if (parent == null) {
			return null;
		}
		// When the sibling is last, insertBefore with null appends at the end.
		return parent.insertBefore(node, sibling.getNextSibling());
	}

	public static Node insertTextAfter(final Node sibling, final String text) {
		final Text textNode = sibling.getOwnerDocument().createTextNode(text);
		return insertAfter(sibling, textNode);
	}

	/**
	 * A node without a parent is left unchanged.
	 */
	public static void removeNode(final Node node) {
		final Node parent = node.getParentNode();
		if (parent == null) {
			return;
		}
		parent.removeChild(node);
	}

	public static void replaceNode(final Node node, final Node replacement) {
		final Node parent = node.getParentNode();
		if (parent == null) {
			return;
		}
		parent.replaceChild(replacement, node);
	}

	public static void replaceWithText(final Node node, final String text) {
		final Text textNode = node.getOwnerDocument().createTextNode(text);
		replaceNode(node, textNode);
	}

}
