/*
 * Static helpers over the W3C DOM. The first group walks siblings and children, finds the layout
 * ViewRoot behind a node's document to convert lengths, and implements getElementById,
 * getElementsByClassName and the querySelector pair with browser-style error messages. Most later
 * methods are one-line aliases that forward to DOMToolkit, NodeUtils or BoundaryPoint, so several
 * names share one implementation. A few hold their own logic, among them compareDocumentOrder,
 * findElement, split, getSibling, prettyPrint and the pseudo-attribute parsers. The class keeps no
 * mutable state, and the tree-changing helpers act directly on the live nodes passed in.
 */
package com.dallator.util.dom;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.util.StringUtils;
import com.dallator.w3c.dom.html.HTMLCollection;
import com.dallator.xml.core.bom.WindowImpl;
import com.dallator.xml.core.model.dom.html.ClassNodeListImpl;
import com.dallator.xml.core.model.dom.html.ElementChildrenHTMLCollection;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.html.SelectorNodeListImpl;
import com.dallator.xml.core.view.layout.ViewRoot;

import com.dallator.w3c.dom.css.CSSStyleDeclaration;

import java.util.Comparator;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.dom.views.AbstractView;

public class DomUtil {

	/**
	 * One shared, stateless instance: item gives null for any index and getLength is 0, so every
	 * caller can use it.
	 */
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

	/**
	 * A new collection object is built on each call; how it follows later changes to item is up to
	 * ElementChildrenHTMLCollection.
	 */
	public static HTMLCollection childrenOf(final Node item) {
		return new ElementChildrenHTMLCollection(item);
	}

	public static int countChildrenOfType(Node item, final short nodeType) {
		// Counts only direct children whose getNodeType equals nodeType, e.g. Node.ELEMENT_NODE,
		// and does not visit grandchildren. A childless node gives 0. The parameter itself is
		// reused as the cursor.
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

	public static ViewRoot viewOf(final Node item) {
		// Null input gives null. A document node is taken as its own document, because under DOM
		// rules getOwnerDocument on a Document returns null.
		if (item == null) {
			return null;
		}
		Document document;
		if (item.getNodeType() == Node.DOCUMENT_NODE) {
			document = (Document) item;
		} else {
			document = item.getOwnerDocument();
		}
		// Only an HTMLDocumentImpl yields a view. Its default view is either a WindowImpl that
		// holds the ViewRoot or the ViewRoot itself. Any other document or view type gives null.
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

	public static Node previousOfType(Node sibling, final short nodeType) {
		// The start node is tested first, so a node already of nodeType comes back unchanged. Null
		// means no node on that side matched.
		while ((sibling != null) && (sibling.getNodeType() != nodeType)) {
			sibling = sibling.getPreviousSibling();
		}
		return sibling;
	}

	public static Node nextOfType(Node sibling, final short nodeType) {
		// Mirrors previousOfType but walks forward, and sibling itself also counts here.
		while ((sibling != null) && (sibling.getNodeType() != nodeType)) {
			sibling = sibling.getNextSibling();
		}
		return sibling;
	}

	public static float toPixels(final float value, final Node context) {
		// Without a view, as for a detached node or a non-HTML document, the value passes through
		// unchanged: toPixels(12, detachedNode) is 12.
		final ViewRoot viewRoot = viewOf(context);
		if (viewRoot != null) {
			return viewRoot.toLayoutUnits(value);
		}
		return value;
	}

	public static Element getElementById(final String id, final Node context) {
		// A null id throws TYPE_MISMATCH_ERR with a message naming the context node. An empty id
		// or a null context returns null without searching.
		if (id == null) {
			throw new DOMException(
					DOMException.TYPE_MISMATCH_ERR,
					"Failed to execute 'getElementById' on '"
							+ (context.getNodeName())
							+ "': 1 argument required, but only 0 present.");
		} else if (!StringUtils.isEmpty(id) && context != null) {
			// Depth-first and pre-order: each element child is tested before its own subtree and
			// before later siblings, so the first match in document order wins. The context node
			// itself is never tested, and nothing below a non-element child is searched.
			Node child = context.getFirstChild();
			while (child != null) {
				if (child instanceof Element) {
					// Per DOM, getAttribute gives an empty string for a missing attribute, and
					// that never equals the non-empty id checked above.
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
	 * A null argument throws, but an empty string gives an empty (live) list.
	 */
	public static NodeList getElementsByClassName(final String names,
			final NodeImpl node) {
		// Matching is left entirely to ClassNodeListImpl; this method only builds it from node and
		// names.
		if (names == null) {
			throw new DOMException(DOMException.TYPE_MISMATCH_ERR,
					"Failed to execute 'getElementsByClassName' on '"
							+ (node.getNodeName())
							+ "': 1 argument required, but only 0 present.");
		}
		return new ClassNodeListImpl(node, names);
	}

	public static Element querySelector(final String selector,
			final NodeImpl node) {
		// Unlike getElementsByClassName, a null selector is not an error here and gives null,
		// while an empty string throws.
		if (selector == null) {
			return null;
		}
		if (StringUtils.isEmpty(selector)) {
			throw new DOMException(DOMException.TYPE_MISMATCH_ERR,
					"Failed to execute 'querySelector' on '"
							+ (node.getNodeName())
							+ "': The provided selector is empty.");
		}
		// The list is built with the extra flag set to true, which querySelectorAll does not pass.
		// item(0) gives the first entry, or null when there is none, and the cast expects that
		// entry to be an element.
		final NodeList nodes = new SelectorNodeListImpl(node, selector, true);
		return (Element) nodes.item(0);
	}

	public static NodeList querySelectorAll(final String selector,
			final NodeImpl node) {
		if (selector == null) {
			// A null selector yields a fresh empty list instead of throwing; only an empty
			// selector throws.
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
	
	public static Node insertBefore(final Node sibling, final Node node) {
		// A sibling with no parent gives null and leaves node where it was. Otherwise the result
		// is whatever the parent's insertBefore returns.
		final Node parent = sibling.getParentNode();
		if (parent == null) {
			return null;
		}
		return parent.insertBefore(node, sibling);
	}

	public static Node insertTextBefore(final Node sibling, final String text) {
		// The text node is created before the parent check, so for a detached sibling it is made,
		// never inserted, and null comes back.
		final Text textNode = sibling.getOwnerDocument().createTextNode(text);
		return insertBefore(sibling, textNode);
	}

	public static Node insertAfter(final Node sibling, final Node node) {
		final Node parent = sibling.getParentNode();
		if (parent == null) {
			return null;
		}
		// When sibling is the last child, getNextSibling is null, and DOM insertBefore with a null
		// reference appends, so node ends up last.
		return parent.insertBefore(node, sibling.getNextSibling());
	}

	public static Node insertTextAfter(final Node sibling, final String text) {
		final Text textNode = sibling.getOwnerDocument().createTextNode(text);
		return insertAfter(sibling, textNode);
	}

	public static void removeNode(final Node node) {
		// A node without a parent is left alone, with no exception.
		final Node parent = node.getParentNode();
		if (parent == null) {
			return;
		}
		parent.removeChild(node);
	}

	public static void replaceNode(final Node node, final Node replacement) {
		// DOM replaceChild takes the new node first. A node without a parent is left as is, and
		// replacement is then not inserted anywhere.
		final Node parent = node.getParentNode();
		if (parent == null) {
			return;
		}
		parent.replaceChild(replacement, node);
	}

	public static void replaceWithText(final Node node, final String text) {
		// The text node is created in node's owner document even when node has no parent and
		// replaceNode then does nothing.
		final Text textNode = node.getOwnerDocument().createTextNode(text);
		replaceNode(node, textNode);
	}


	/*
	 * The editor framework of the second part calls the DOM toolkit's helpers (DOMToolkit, NodeUtils)
	 * under the names below; each hands on to the helper that does the work.
	 */

	/** Document order: negative when a comes first, 0 for the same node, positive when b comes first. */
	public static final Comparator<Node> DOCUMENT_ORDER = new Comparator<Node>() {
		@Override
		public int compare(final Node a, final Node b) {
			return compareDocumentOrder(a, b);
		}
	};

	public static int compareDocumentOrder(final Node a, final Node b) {
		// Identity is the only case that gives 0, so distinct nodes always get -1 or 1 and a sort
		// never treats two different nodes as equal.
		if (a == b) {
			return 0;
		}
		final short position = a.compareDocumentPosition(b);
		// compareDocumentPosition describes b relative to a. CONTAINED_BY means b is inside a,
		// FOLLOWING means b comes later, and both give -1. Every other bit pattern gives 1, so a
		// parent against its child gives -1 and the child against its parent gives 1. For nodes in
		// different trees the flags are implementation-specific, and so is the result.
		if ((position & Node.DOCUMENT_POSITION_CONTAINED_BY) != 0 || (position & Node.DOCUMENT_POSITION_FOLLOWING) != 0) {
			return -1;
		}
		return 1;
	}

	public static int compareOrder(final Node a, final Node b) {
		return compareDocumentOrder(a, b);
	}

	public static int comparePosition(final Node a, final Node b) {
		return compareDocumentOrder(a, b);
	}

	public static boolean precedes(final Node a, final Node b) {
		// True only when a strictly comes before b; a == b gives false.
		return compareDocumentOrder(a, b) < 0;
	}

	/* node types */

	public static boolean isElement(final Node node) {
		return NodeUtils.isElement(node);
	}

	public static boolean isText(final Node node) {
		return NodeUtils.isText(node);
	}

	public static boolean isTextNode(final Node node) {
		return DOMToolkit.isTextNode(node);
	}

	public static boolean isTextual(final Node node) {
		return DOMToolkit.isTextOrCDATANode(node);
	}

	public static boolean isCharacterData(final Node node) {
		// The check uses instanceof, so Text, Comment and CDATASection nodes all count as
		// character data.
		return node instanceof CharacterData;
	}

	public static boolean isComment(final Node node) {
		return NodeUtils.isComment(node);
	}

	public static boolean isProcessingInstruction(final Node node) {
		return NodeUtils.isProcessingInstruction(node);
	}

	public static boolean isContentNode(final Node node) {
		return NodeUtils.isContentNode(node);
	}

	/** Elements are the nodes that can be selected as a whole (images and the like). */
	public static boolean isSelectable(final Node node) {
		return NodeUtils.isElement(node);
	}

	/** Elements and documents are the nodes that get boxes. */
	public static boolean isRenderable(final Node node) {
		// Only the node type is checked, so null, text, comments and attributes all give false.
		return node != null && (node.getNodeType() == Node.ELEMENT_NODE || node.getNodeType() == Node.DOCUMENT_NODE);
	}

	/* names */

	public static String getName(final Node node) {
		// getName, getLocalName, getElementName, getNodeName and ownerOf all return
		// DOMToolkit.getLocalName, so they give the same string for the same node.
		return DOMToolkit.getLocalName(node);
	}

	public static String getLocalName(final Node node) {
		return DOMToolkit.getLocalName(node);
	}

	public static String getElementName(final Node node) {
		return DOMToolkit.getLocalName(node);
	}

	public static String getNodeName(final Node node) {
		return DOMToolkit.getLocalName(node);
	}

	public static boolean matches(final Node node, final String name) {
		// Case is always ignored here. A null node or a null name gives false rather than an
		// exception.
		return node != null && name != null && name.equalsIgnoreCase(DOMToolkit.getLocalName(node));
	}

	public static String namespaceUri(final Node node) {
		return DOMToolkit.lookupNamespaceURI(node);
	}

	public static String getEffectiveNamespace(final Node node) {
		return DOMToolkit.lookupNamespaceURI(node);
	}

	public static String lookupNamespaceURI(final Node node, final String prefix) {
		return DOMToolkit.lookupNamespaceURIDecl(node, prefix);
	}

	public static String lookupPrefix(final Node node, final String namespaceUri) {
		return DOMToolkit.lookupPrefixDecl(node, namespaceUri);
	}

	public static void declareNamespace(final Node node, final String namespaceUri, final String prefix) {
		DOMToolkit.setNamespaceAttribute(node, namespaceUri, prefix);
	}

	/** The node itself when it is an element, else its nearest element ancestor. */
	public static Element getContextElement(final Node node) {
		return NodeUtils.getElementOrAncestor(node);
	}

	public static Node renameNode(final Node node, final String namespaceUri, final String name) {
		return DOMToolkit.rename(node, namespaceUri, name);
	}

	public static Node renameElement(final Node node, final String name) {
		return DOMToolkit.rename(node, name);
	}

	/* documents */

	public static Document ownerDocument(final Node node) {
		return DOMToolkit.getOwnerDocument(node);
	}

	/** The name of node, for creating an element like it. */
	public static String ownerOf(final Node node) {
		return DOMToolkit.getLocalName(node);
	}

	public static Document getOwnerDocument(final Node node) {
		return DOMToolkit.getOwnerDocument(node);
	}

	/** Empties a document that is no longer needed. */
	public static void disposeDocument(final Document document) {
		// A null document is ignored.
		if (document != null) {
			NodeUtils.removeAllChildren(document);
		}
	}

	public static Element createElement(final Node context, final String localName, final String namespaceUri, final String prefix) {
		return NodeUtils.createElementInNamespace(context, localName, namespaceUri, prefix);
	}

	/** A copy of the subtree of node with the namespace oldNamespace changed to newNamespace. */
	public static Node copyElement(final Node node, final String newNamespace, final String oldNamespace, final boolean deep) {
		// The clone is made first, so only the copy is handed to changeNamespace. deep sets both
		// the clone depth and the flag passed on. The namespace arguments come new before old.
		return DOMToolkit.changeNamespace(node.cloneNode(deep), newNamespace, oldNamespace, deep);
	}

	public static Node deepCopy(final Node node) {
		// Deep clone; per DOM the copy has no parent until it is inserted.
		return node.cloneNode(true);
	}

	/* attributes */

	public static Attr getAttributeNode(final Node node, final String name, final boolean ignoreCase) {
		return DOMToolkit.getAttribute(node, name, ignoreCase);
	}

	public static Attr findAttribute(final Node node, final String name, final boolean ignoreCase) {
		return DOMToolkit.getAttribute(node, name, ignoreCase);
	}

	public static String getAttribute(final Node node, final String name, final String defaultValue, final boolean ignoreCase) {
		return DOMToolkit.getAttribute(node, name, defaultValue, ignoreCase);
	}

	public static String getStringAttribute(final Node node, final String name, final String defaultValue, final boolean ignoreCase) {
		return DOMToolkit.getAttribute(node, name, defaultValue, ignoreCase);
	}

	public static String getAttributeValue(final Node node, final String name, final String defaultValue, final boolean ignoreCase) {
		return DOMToolkit.getAttribute(node, name, defaultValue, ignoreCase);
	}

	public static String getAttributeValue(final Node node, final String name) {
		// Two-argument form: null default and case-sensitive lookup.
		return DOMToolkit.getAttribute(node, name, null, false);
	}

	public static int getIntAttribute(final Node node, final String name, final int minValue, final int defaultValue, final boolean ignoreCase) {
		return DOMToolkit.getIntAttribute(node, name, minValue, defaultValue, ignoreCase);
	}

	public static boolean matchesAttribute(final Node node, final String name, final String value, final boolean ignoreCase) {
		final String actual = DOMToolkit.getAttribute(node, name, null, ignoreCase);
		// A missing attribute is read as null. Both null counts as a match and exactly one null
		// does not, so a null value with the attribute missing gives true.
		if (value == null || actual == null) {
			return value == actual;
		}
		return ignoreCase ? value.equalsIgnoreCase(actual) : value.equals(actual);
	}

	public static void setAttribute(final Node node, final String name, final String value, final boolean ignoreCase) {
		DOMToolkit.setAttribute(node, name, value, ignoreCase);
	}

	/** Sets the attribute in the given namespace, or without one when namespaceUri is null. */
	public static void setAttribute(final Node node, final String name, final String value, final String namespaceUri) {
		if (namespaceUri == null) {
			DOMToolkit.setAttribute(node, name, value, false);
		} else {
			DOMToolkit.setAttributeNS(node, namespaceUri, name, value, false);
		}
	}

	public static void setAttributeNS(final Node node, final String namespaceUri, final String name, final String value, final boolean ignoreCase) {
		DOMToolkit.setAttributeNS(node, namespaceUri, name, value, ignoreCase);
	}

	/** Sets a prefixed attribute in the namespace that its prefix is bound to. */
	public static void setNamespacedAttribute(final Node node, final String qualifiedName, final String value) {
		// Only a colon after the first character marks a prefix. For "xlink:href" colon is 5 and
		// "xlink" is looked up. For ":x" (colon 0) or "href" (colon -1) nothing is looked up and
		// the attribute is set without a namespace, as it also is when the lookup returns null.
		final int colon = qualifiedName.indexOf(':');
		final String namespaceUri = colon > 0 ? DOMToolkit.lookupNamespaceURIDecl(node, qualifiedName.substring(0, colon)) : null;
		setAttribute(node, qualifiedName, value, namespaceUri);
	}

	/** Sets the attribute to the values, separated by spaces. */
	public static void setAttributes(final Node node, final String name, final String[] values) {
		// String.join gives "a b" for {"a", "b"} and an empty value for an empty array; a null
		// array throws NullPointerException.
		DOMToolkit.setAttribute(node, name, String.join(" ", values), false);
	}

	public static void removeAttribute(final Node node, final String name, final boolean ignoreCase) {
		DOMToolkit.removeAttribute(node, name, ignoreCase);
	}

	public static void removeAttribute(final Node node, final String name) {
		// Case-sensitive form of the removal above.
		DOMToolkit.removeAttribute(node, name, false);
	}

	/**
	 * Drops the presentational attribute of the given name, so that the CSS property of the same
	 * name, set next, takes effect.
	 */
	public static void markProperty(final Node node, final String name, final boolean ignoreCase) {
		DOMToolkit.removeAttribute(node, name, ignoreCase);
	}

	public static boolean hasClass(final Node node, final String className) {
		return DOMToolkit.hasClass(node, className);
	}

	public static void addClass(final Node node, final String className) {
		DOMToolkit.addClass(node, className);
	}

	public static void removeClass(final Node node, final String className) {
		DOMToolkit.removeClass(node, className);
	}

	public static void removeClassNames(final Node node, final String[] classNames) {
		DOMToolkit.removeAllClasses(node, classNames);
	}

	public static void removeClassAttribute(final Node node) {
		DOMToolkit.removeAllClasses(node);
	}

	/* pseudo attributes of processing instructions, e.g. type="text/xsl" href="a.xsl" */

	public static String getPseudoAttribute(final String data, final String name) {
		// Null data gives null.
		if (data == null) {
			return null;
		}
		// The name must open the data or follow white space, so asking for "href" does not match
		// "xhref", and Pattern.quote makes characters such as '.' literal. White space may
		// surround '=', and the value must sit in matching double or single quotes, so unquoted
		// values are not found. The pattern is compiled on every call.
		final java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("(?:^|\\s)" + java.util.regex.Pattern.quote(name) + "\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')").matcher(data);
		if (m.find()) {
			// Group 1 holds a double-quoted value and group 2 a single-quoted one, and only the
			// first occurrence counts: for data type="text/xsl" href='a.xsl' and name href, group
			// 2 gives a.xsl.
			return m.group(1) != null ? m.group(1) : m.group(2);
		}
		return null;
	}

	public static boolean matchesPseudoAttribute(final String data, final String name, final String value, final boolean ignoreCase) {
		final String actual = getPseudoAttribute(data, name);
		// A missing pseudo attribute never matches, even when value is null. A present one
		// compared with a null value also gives false.
		return actual != null && (ignoreCase ? actual.equalsIgnoreCase(value) : actual.equals(value));
	}

	/* inline style */

	public static CSSStyleDeclaration getStyleDeclaration(final Node node) {
		return DOMToolkit.getCSSInlineStyle(node);
	}

	public static String getStyleProperty(final Node node, final String name) {
		return DOMToolkit.getCSSInlinePropertyValue(node, name);
	}

	public static void setStyleProperty(final Node node, final String name, final String value, final String priority) {
		DOMToolkit.setCSSInlineProperty(node, name, value, priority);
	}

	public static void setStyleProperty(final Node node, final String name, final String value) {
		// Passes a null priority to the four-argument call.
		DOMToolkit.setCSSInlineProperty(node, name, value, null);
	}

	public static void setProperty(final Node node, final String name, final String value, final String priority) {
		DOMToolkit.setCSSInlineProperty(node, name, value, priority);
	}

	public static void removeStyleProperty(final Node node, final String name) {
		DOMToolkit.removeCSSInlineProperty(node, name);
	}

	public static void removeProperty(final Node node, final String name) {
		DOMToolkit.removeCSSInlineProperty(node, name);
	}

	/** Removes the CSS property and, with alsoAttribute, the presentational attribute of that name. */
	public static void clearStyleProperty(final Node node, final String name, final boolean alsoAttribute) {
		// The attribute is removed with ignoreCase true, however the property name was written.
		DOMToolkit.removeCSSInlineProperty(node, name);
		if (alsoAttribute) {
			DOMToolkit.removeAttribute(node, name, true);
		}
	}

	public static boolean containsStyleToken(final Node node, final String name, final String token, final boolean ignoreCase) {
		return DOMToolkit.hasCSSInlinePropertyValue(node, name, token, ignoreCase);
	}

	public static void appendStyleToken(final Node node, final String name, final String token) {
		DOMToolkit.addCSSInlineProperty(node, name, token);
	}

	public static void removeStyleToken(final Node node, final String name, final String token) {
		DOMToolkit.removeCSSInlineProperty(node, name, token);
	}

	/* text */

	public static String getTextContent(final Node node) {
		// getTextContent, getText, getNodeText and textContentOf make the same call and give the
		// same result.
		return DOMToolkit.getTextContent(node);
	}

	public static String getText(final Node node) {
		return DOMToolkit.getTextContent(node);
	}

	public static String getNodeText(final Node node) {
		return DOMToolkit.getTextContent(node);
	}

	public static String textContentOf(final Node node) {
		return DOMToolkit.getTextContent(node);
	}

	/** The text of the element without the subtrees of the children named in ignored. */
	public static String getElementText(final Element element, final String[] ignored) {
		return NodeUtils.getTextExcluding(element, ignored);
	}

	public static void setText(final Node node, final String text) {
		DOMToolkit.setTextContent(node, text);
	}

	/* children and indices */

	public static int indexOf(final Node node) {
		// indexOf and the four aliases after it all forward to DOMToolkit.indexOf.
		return DOMToolkit.indexOf(node);
	}

	public static int getChildIndex(final Node node) {
		return DOMToolkit.indexOf(node);
	}

	public static int getIndex(final Node node) {
		return DOMToolkit.indexOf(node);
	}

	public static int indexInParent(final Node node) {
		return DOMToolkit.indexOf(node);
	}

	public static int childIndex(final Node node) {
		return DOMToolkit.indexOf(node);
	}

	public static int getChildCount(final Node node) {
		return DOMToolkit.getChildCount(node);
	}

	/** The offset after the last child of a node, or after the last character of a text node. */
	public static int getMaxOffset(final Node node) {
		return BoundaryPoint.getMaxOffset(node);
	}

	/** The number of nodes that inserting node adds: the children of a fragment, else 1. */
	public static int getTopLevelNodeCount(final Node node) {
		return DOMToolkit.getInsertionCount(node);
	}

	/**
	 * getChild, getChildAt, getNodeAt and nodeAt are the same call to DOMToolkit.getChild.
	 */
	public static Node getChild(final Node parent, final int index) {
		return DOMToolkit.getChild(parent, index);
	}

	public static Node getChildAt(final Node parent, final int index) {
		return DOMToolkit.getChild(parent, index);
	}

	public static Node getNodeAt(final Node parent, final int index) {
		return DOMToolkit.getChild(parent, index);
	}

	public static Node nodeAt(final Node parent, final int index) {
		return DOMToolkit.getChild(parent, index);
	}

	/** The sibling distance steps after node (before it for a negative distance). */
	public static Node getSibling(Node node, int distance) {
		// Takes at most |distance| steps. Running off either end gives null, and distance 0
		// returns node itself. From the third child, distance -2 gives the first child; from the
		// first child it gives null.
		while (node != null && distance > 0) {
			node = node.getNextSibling();
			distance--;
		}
		while (node != null && distance < 0) {
			node = node.getPreviousSibling();
			distance++;
		}
		return node;
	}

	public static Node lastDescendant(Node node) {
		// Follows last children downward, which gives the last node of node's subtree in document
		// order. A childless node, or null, is returned as is.
		while (node != null && node.getLastChild() != null) {
			node = node.getLastChild();
		}
		return node;
	}

	public static Node findChild(final Node parent, final String name, final boolean ignoreCase) {
		return DOMToolkit.getChildByName(parent, name, ignoreCase);
	}

	public static Node findChildElement(final Node parent, final String name, final boolean ignoreCase) {
		return DOMToolkit.getChildByName(parent, name, ignoreCase);
	}

	public static Node findChildByAttribute(final Node parent, final String name, final String attributeName, final String attributeValue,
			final boolean ignoreCase) {
		return DOMToolkit.getChildWithNameAndAttribute(parent, name, attributeName, attributeValue, ignoreCase);
	}

	/**
	 * The first descendant of node, in document order, with the given name and, when attributeName
	 * is given, with that attribute value.
	 */
	public static Node findElement(final Node node, final String name, final String attributeName, final String attributeValue,
			final boolean ignoreCase) {
		// Pre-order and depth-first: each child is tested before its subtree and before its later
		// siblings, and node itself is never tested. Non-element children are not candidates, but
		// their subtrees are still searched.
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			// getAttribute is called with a null default. When null comes back, equalNames matches
			// it only against a null attributeValue, so a null attributeValue with attributeName
			// set finds elements where that call returns null.
			if (child.getNodeType() == Node.ELEMENT_NODE && equalNames(DOMToolkit.getLocalName(child), name, ignoreCase)
					&& (attributeName == null
							|| equalNames(DOMToolkit.getAttribute(child, attributeName, null, ignoreCase), attributeValue, ignoreCase))) {
				return child;
			}
			final Node found = findElement(child, name, attributeName, attributeValue, ignoreCase);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static boolean equalNames(final String a, final String b, final boolean ignoreCase) {
		// Two nulls are equal and a single null is not; otherwise ignoreCase selects
		// equalsIgnoreCase or equals.
		if (a == null || b == null) {
			return a == b;
		}
		return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
	}

	public static Node findElement(final Node node, final String name, final boolean ignoreCase) {
		return findElement(node, name, null, null, ignoreCase);
	}

	public static Node findElementByName(final Node node, final String name, final boolean ignoreCase) {
		return findElement(node, name, ignoreCase);
	}

	public static void insertChild(final Node parent, final int index, final Node child) {
		DOMToolkit.insertChild(parent, index, child);
	}

	public static void insertChildAt(final Node parent, final int index, final Node child) {
		DOMToolkit.insertChild(parent, index, child);
	}

	public static void removeChildren(final Node node) {
		DOMToolkit.removeAllChildren(node);
	}

	public static boolean isOnlyChild(final Node node) {
		return DOMToolkit.isOnlyChild(node);
	}

	public static boolean isSingleChild(final Node node) {
		return DOMToolkit.isOnlyChild(node);
	}

	/** Whether node has element siblings (and so is not lifted out of its wrapper). */
	public static boolean isTopLevel(final Node node) {
		return DOMToolkit.hasSiblingElements(node);
	}

	/* ancestors */

	public static int getDepth(final Node node) {
		// getDepth, depth and depthOf are one call to DOMToolkit.getNodeDepth.
		return DOMToolkit.getNodeDepth(node);
	}

	public static int depth(final Node node) {
		return DOMToolkit.getNodeDepth(node);
	}

	public static int depthOf(final Node node) {
		return DOMToolkit.getNodeDepth(node);
	}

	public static Node ancestorAtDepth(final Node node, final int depth) {
		return DOMToolkit.getNodeByDepth(node, depth);
	}

	public static Node findAncestor(final Node node, final String name, final boolean ignoreCase) {
		return DOMToolkit.getAncestorByName(node, name, ignoreCase);
	}

	public static Node getAncestorBelow(final Node node, final Node ancestor, final boolean inclusive) {
		return DOMToolkit.getAncestorChild(node, ancestor, inclusive);
	}

	/** The nodes from below root down to node. */
	public static Node[] getAncestors(final Node root, final Node node) {
		return DOMToolkit.getPath(root, node);
	}

	/** The nodes from the root of the tree down to node. */
	public static Node[] getNodePath(final Node node) {
		return DOMToolkit.getPath(node);
	}

	public static Node commonAncestor(final Node a, final Node b) {
		return DOMToolkit.getCommonAncestorContainer(a, b);
	}

	public static Node getCommonAncestor(final Node a, final Node b) {
		return DOMToolkit.getCommonAncestorContainer(a, b);
	}

	/** Whether ancestor is a proper ancestor of node. */
	public static boolean isDescendant(final Node node, final Node ancestor) {
		// isDescendant, isDescendantOf, isInside, isWithin and isContainedIn take node first.
		// isAncestor and isAncestorOf take the ancestor first but pass the pair to hasAncestorNode
		// in the same order.
		return DOMToolkit.hasAncestorNode(node, ancestor);
	}

	public static boolean isDescendantOf(final Node node, final Node ancestor) {
		return DOMToolkit.hasAncestorNode(node, ancestor);
	}

	public static boolean isInside(final Node node, final Node ancestor) {
		return DOMToolkit.hasAncestorNode(node, ancestor);
	}

	public static boolean isWithin(final Node node, final Node ancestor) {
		return DOMToolkit.hasAncestorNode(node, ancestor);
	}

	public static boolean isContainedIn(final Node node, final Node ancestor) {
		return DOMToolkit.hasAncestorNode(node, ancestor);
	}

	public static boolean isAncestor(final Node ancestor, final Node node) {
		return DOMToolkit.hasAncestorNode(node, ancestor);
	}

	public static boolean isAncestorOf(final Node ancestor, final Node node) {
		return DOMToolkit.hasAncestorNode(node, ancestor);
	}

	/** Whether node lies in the subtree of container (container itself with inclusive). */
	public static boolean contains(final Node container, final Node node, final boolean inclusive) {
		// Uses the three-argument hasAncestorNode, with container as the ancestor.
		return DOMToolkit.hasAncestorNode(node, container, inclusive);
	}

	/* restructuring */

	/** Replaces node with its children. */
	public static void unwrap(final Node node) {
		DOMToolkit.removeNodeWithoutChildren(node);
	}

	/** Puts node in the place of its parent. */
	public static void moveUp(final Node node) {
		DOMToolkit.replaceParent(node);
	}

	/**
	 * Splits the elements between ancestor and node around node, so that node ends up alone in a
	 * child of ancestor, which is returned. The content before and after node stays in copies of the
	 * split elements; empty copies are kept only with keepEmpty.
	 */
	public static Node split(final Node node, final Node ancestor, final boolean keepEmpty) {
		Node child = node;
		// If ancestor A holds P(x, node, y), one round leaves A holding P(x), P'(node), P''(y) and
		// returns P'. A node already directly under ancestor is returned unchanged. Reaching a
		// parentless node before ancestor returns null, and the splits made in earlier rounds
		// stay.
		while (child != null && child.getParentNode() != ancestor) {
			final Node parent = child.getParentNode();
			if (parent == null) {
				return null;
			}
			final Node grandParent = parent.getParentNode();
			// Both clones are shallow copies of parent, which per DOM keep its attributes but not
			// its children. tail takes every sibling after child, and middle takes child alone.
			final Node tail = parent.cloneNode(false);
			while (child.getNextSibling() != null) {
				tail.appendChild(child.getNextSibling());
			}
			final Node middle = parent.cloneNode(false);
			middle.appendChild(child);
			// middle goes right after parent and tail right after middle, which keeps the order:
			// content before, then child, then content after.
			grandParent.insertBefore(middle, parent.getNextSibling());
			if (keepEmpty || tail.hasChildNodes()) {
				grandParent.insertBefore(tail, middle.getNextSibling());
			}
			// Without keepEmpty an emptied parent is removed; this happens when child was its
			// first child.
			if (!keepEmpty && !parent.hasChildNodes()) {
				grandParent.removeChild(parent);
			}
			// Moves one level up, so the next round splits middle's new parent.
			child = middle;
		}
		return child;
	}

	/** A copy of node without the text nodes that hold only white space, for indented output. */
	public static Node prettyPrint(final Node node) {
		// Works on a deep clone, so node is untouched and the returned copy has no parent.
		final Node copy = node.cloneNode(true);
		dropWhiteSpace(copy);
		return copy;
	}

	public static Node normalize(final Node node) {
		// Returns a white-space-stripped copy, like prettyPrint; node itself is not changed,
		// unlike DOM Node.normalize.
		return prettyPrint(node);
	}

	private static void dropWhiteSpace(final Node node) {
		Node next;
		for (Node child = node.getFirstChild(); child != null; child = next) {
			next = child.getNextSibling();
			// Only TEXT_NODE counts, so CDATA sections and comments stay. trim drops characters up
			// to U+0020, so a node of spaces, tabs and newlines is removed. next is read before
			// removal because a removed child no longer has a next sibling.
			if (child.getNodeType() == Node.TEXT_NODE && child.getNodeValue().trim().isEmpty()) {
				node.removeChild(child);
			} else {
				dropWhiteSpace(child);
			}
		}
	}

	public static String getBaseHref(final Node node) {
		return NodeUtils.getBaseURI(node);
	}

	public static String getBaseUri(final Node node) {
		return NodeUtils.getBaseURI(node);
	}

	public static Node findElementByAttribute(final Node node, final String attributeName, final String attributeValue,
			final boolean ignoreCase) {
		return DOMToolkit.getDescendantByAttribute(node, attributeName, attributeValue, ignoreCase);
	}

	public static String describeNode(final Node node) {
		// NodeUtils.appendLocation fills a fresh StringBuilder, which is turned into the result.
		return NodeUtils.appendLocation(node, new StringBuilder()).toString();
	}

}
