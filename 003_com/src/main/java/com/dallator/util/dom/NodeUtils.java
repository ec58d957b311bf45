package com.dallator.util.dom;

import com.dallator.apache.xerces.dom.ChildNode;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.security.SecureObjectFactory;
import com.dallator.security.SecurityContext;
import com.dallator.util.ClassNames;
import com.dallator.util.MimeUtils;
import com.dallator.util.TextUtils;
import com.dallator.util.css.CssValues;
import com.dallator.util.text.XMLSource;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;
import com.dallator.w3c.dom.css.CSSValue;
import com.dallator.w3c.dom.css.ElementCSSInlineStyle;
import com.dallator.w3c.dom.html.HTMLElement;
import com.dallator.xml.core.model.dom.ClassList;
import com.dallator.xml.core.model.dom.ElementDOMClass;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.PSVIElementNSImplExt;
import com.dallator.xml.core.model.dom.html.HTMLDOMImplementationImpl;
import com.dallator.xml.core.model.dom.html.HTMLElementImpl;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.view.layout.InlineWhiteSpaceCollapser;
import com.dallator.xml.core.view.layout.replaced.ReplacedElementFactory;
import com.dallator.xml.htmlmodel.SourceLoader;
import com.dallator.xml.htmlmodel.XhtmlDocuments;
import com.dallator.xml.htmlmodel.XhtmlSerializer;

import java.io.IOException;
import java.io.StringReader;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

import javax.xml.transform.TransformerException;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ranges.DocumentRange;
import org.w3c.dom.ranges.Range;
import org.w3c.dom.traversal.NodeFilter;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class NodeUtils {

    public static final String XML_NAMESPACE_URI = "http://www.w3.org/XML/1998/namespace";
    public static final String XML_PREFIX = "xml";
    public static final String XMLNS_NAMESPACE_URI = "http://www.w3.org/2000/xmlns/";
    public static final String XMLNS_PREFIX = "xmlns";
    public static final String XHTML_NAMESPACE_URI = "http://www.w3.org/1999/xhtml";
    public static final String XHTML_PREFIX = "xhtml";
    public static final String SVG_NAMESPACE_URI = "http://www.w3.org/2000/svg";
    public static final String MATHML_NAMESPACE_URI = "http://www.w3.org/1998/Math/MathML";
    public static final String REVIEW_NAMESPACE_URI = "http://www.dallator.com/review";
    public static final String REVIEW_PREFIX = "ro";

    public static final String EVENT_DOM_SUBTREE_MODIFIED = "DOMSubtreeModified";
    public static final String EVENT_DOM_NODE_INSERTED = "DOMNodeInserted";
    public static final String EVENT_DOM_NODE_INSERTED_INTO_DOCUMENT = "DOMNodeInsertedIntoDocument";
    public static final String EVENT_DOM_NODE_REMOVED = "DOMNodeRemoved";
    public static final String EVENT_DOM_NODE_REMOVED_FROM_DOCUMENT = "DOMNodeRemovedFromDocument";
    public static final String EVENT_DOM_ATTR_MODIFIED = "DOMAttrModified";
    public static final String EVENT_DOM_CHARACTER_DATA_MODIFIED = "DOMCharacterDataModified";
    public static final String EVENT_DOM_ELEMENT_NAME_CHANGED = "DOMElementNameChanged";
    public static final String EVENT_DOM_ATTRIBUTE_NAME_CHANGED = "DOMAttributeNameChanged";

    public static final String MIME_XHTML = "application/xhtml+xml";
    public static final String MIME_XML = "application/xml";
    public static final String MIME_TEXT_XML = "text/xml";
    public static final String MIME_TEXT_HTML = "text/html";
    public static final String MIME_JSON = "application/json";

    /**
     * Sentinel returned by compareSiblingOrder for nodes that are not siblings. It is negative, so
     * a plain sign test would read it as "before".
     */
    public static final short UNRELATED_ORDER = Short.MIN_VALUE;

    /**
     * The comparators hold no state, so these instances can be shared.
     */
    public static final Comparator<Node> DOCUMENT_ORDER_COMPARATOR = new NodeOrderComparator<Node>();
    public static final Comparator<Element> ELEMENT_ORDER_COMPARATOR = new NodeOrderComparator<Element>();

    /**
     * Counts the steps a tree cursor takes until it leaves the given node.
     */
    public static final int countDescendants(final Node parent) {
        int count = 0;
        // Returns 0 for null and otherwise at least 1, since the start position counts before the
        // first step. The walk ends when the cursor runs out of nodes or returns to parent.
        if (parent != null) {
            final TreeCursor cursor = new TreeCursor(parent);
            for (;;) {
                count++;
                cursor.nextNode(0);
                if (cursor.node == null || cursor.node == parent) {
                    break;
                }
            }
        }
        return count;
    }

    /**
     * Returns the i-th child -or null.
     */
    public static final Node getChildAt(final Node parent, final int index) {
        if (parent != null && index >= 0) {
            final NodeList children = parent.getChildNodes();
            if (index < children.getLength()) {
                return children.item(index);
            }
        }
        return null;
    }

    /**
     * Finds a child with specified local name.
     */
    public static final Node findChildByLocalName(final Node parent, final String name, final boolean ignoreCase) {
        if (parent == null || name == null) {
            return null;
        }
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (TextUtils.equalsNullSafe(child.getLocalName(), name, ignoreCase)) {
                return child;
            }
        }
        return null;
    }

    /**
     * Finds a child with any of the specified local names.
     */
    public static final Node findChildByAnyLocalName(final Node parent, final String[] names, final boolean ignoreCase) {
        if (parent == null || names == null) {
            return null;
        }
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Children are scanned in document order, and the first child matching any name wins,
            // whatever the order of names.
            for (int i = 0; i < names.length; i++) {
                if (TextUtils.equalsNullSafe(child.getLocalName(), names[i], ignoreCase)) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Finds a child at a specified index with specified local name.
     */
    public static final Node findChildByLocalNameAt(final Node parent, final String name, final int index,
            final boolean ignoreCase) {
        if (parent == null || name == null) {
            return null;
        }
        int count = 0;
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (TextUtils.equalsNullSafe(child.getLocalName(), name, ignoreCase)) {
                // index counts only matching children, from 0. Example: children p, div, p with
                // name p and index 1 give the third child.
                if (index == count) {
                    return child;
                }
                count++;
            }
        }
        return null;
    }

    /**
     * Finds a child with specified local name and given attribute value.
     */
    public static final Node findChildWithAttribute(final Node parent, final String localName, final String attribute,
            final String value, final boolean ignoreCase) {
        if (parent == null || attribute == null) {
            return null;
        }
        for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (TextUtils.equalsNullSafe(child.getLocalName(), localName, ignoreCase) && TextUtils
                    .equalsNullSafe(getAttributeValueOrDefault(child, attribute, null, ignoreCase), value, ignoreCase)) {
                return child;
            }
        }
        return null;
    }

    /*
     * child axis
     */

    public static Node getFirstChildOfType(final Node parent, final short nodeType) {
        if (parent == null) {
            return null;
        }
        final Node child = parent.getFirstChild();
        // The first child is returned as is when it has the type; otherwise the scan continues
        // over its following siblings.
        if (child != null && child.getNodeType() != nodeType) {
            return getNextSiblingOfType(child, nodeType);
        }
        return child;
    }

    public static Node getLastChildOfType(final Node parent, final short nodeType) {
        if (parent == null) {
            return null;
        }
        final Node child = parent.getLastChild();
        if (child != null && child.getNodeType() != nodeType) {
            return getPreviousSiblingOfType(child, nodeType);
        }
        return child;
    }

    public static Element firstElementChild(final Node parent) {
        return (Element) getFirstChildOfType(parent, Node.ELEMENT_NODE);
    }

    public static Element lastElementChild(final Node parent) {
        return (Element) getLastChildOfType(parent, Node.ELEMENT_NODE);
    }

    /*
     * following-/preceding-sibling axes
     */

    /**
     * Finds the nearest preceding sibling with the given local name.
     */
    public static final Node getPreviousSiblingByName(Node node, final String name, final boolean ignoreCase) {
        if (node != null && name != null) {
            while ((node = node.getPreviousSibling()) != null) {
                if (TextUtils.equalsNullSafe(node.getLocalName(), name, ignoreCase)) {
                    return node;
                }
            }
        }
        return null;
    }

    public static final Node findPreviousSiblingByAnyName(Node node, final String[] names, final boolean ignoreCase,
            final boolean withSelf) {
        if (node == null || names == null) {
            return null;
        }
        // With withSelf set, node itself is tested first.
        if (!withSelf) {
            node = node.getPreviousSibling();
        }
        while (node != null) {
            final String name = node.getLocalName();
            for (int i = 0; i < names.length; i++) {
                if (TextUtils.equalsNullSafe(name, names[i], ignoreCase)) {
                    return node;
                }
            }
            node = node.getPreviousSibling();
        }
        return null;
    }

    public static final Node getNextSiblingByName(Node node, final String name, final boolean ignoreCase) {
        if (node == null || name == null) {
            return null;
        }
        while ((node = node.getNextSibling()) != null) {
            if (TextUtils.equalsNullSafe(node.getLocalName(), name, ignoreCase)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Finds the nearest following sibling (or the node itself if withSelf is set) matching any of the given local names.
     */
    public static final Node findNextSiblingByAnyName(Node node, final String[] names, final boolean ignoreCase,
            final boolean withSelf) {
        if (node == null || names == null) {
            return null;
        }
        if (!withSelf) {
            node = node.getNextSibling();
        }
        while (node != null) {
            final String name = node.getLocalName();
            for (int i = 0; i < names.length; i++) {
                if (TextUtils.equalsNullSafe(name, names[i], ignoreCase)) {
                    return node;
                }
            }
            node = node.getNextSibling();
        }
        return null;
    }

    public static final boolean hasOtherElementSibling(final Node node) {
        // node must have a parent. That parent then has at least node as a child, so the do-while
        // can read its first child without a null check.
        final Node parent = node.getParentNode();
        Node child = parent.getFirstChild();
        do {
            if (child.getNodeType() == Node.ELEMENT_NODE && child != node) {
                return true;
            }
        } while ((child = child.getNextSibling()) != null);
        return false;
    }

    public static Node getFirstSibling(final Node node) {
        if (node != null) {
            final Node parent = node.getParentNode();
            if (parent != null) {
                return parent.getFirstChild();
            }
        }
        return null;
    }

    public static Node getLastSibling(final Node node) {
        if (node != null) {
            final Node parent = node.getParentNode();
            if (parent != null) {
                return parent.getLastChild();
            }
        }
        return null;
    }

    /**
     * Returns the previous sibling of the given node that has the given type.
     */
    public static Node getPreviousSiblingOfType(Node node, final short nodeType) {
        if (node != null) {
            // The node itself is never returned, even when it has the type.
            do {
                node = node.getPreviousSibling();
            } while (node != null && node.getNodeType() != nodeType);
        }
        return node;
    }

    /**
     * Returns the next sibling of the given node that has the given type.
     */
    public static Node getNextSiblingOfType(Node node, final short nodeType) {
        if (node != null) {
            do {
                node = node.getNextSibling();
            } while (node != null && node.getNodeType() != nodeType);
        }
        return node;
    }

    /**
     * Returns the previous sibling element of the given node.
     */
    public static Element previousElementSibling(final Node node) {
        return (Element) getPreviousSiblingOfType(node, Node.ELEMENT_NODE);
    }

    /**
     * Returns the next sibling element of the given node.
     */
    public static Element nextElementSibling(final Node node) {
        return (Element) getNextSiblingOfType(node, Node.ELEMENT_NODE);
    }

    /*
     * ancestor axis
     */

    public static final boolean hasParentNamed(final Node node, final String name, final boolean ignoreCase) {
        return getParentNamed(node, name, ignoreCase) != null;
    }

    public static final Node getParentNamed(final Node node, final String name, final boolean ignoreCase) {
        if (node != null) {
            final Node parentNode = node.getParentNode();
            // Only the direct parent is checked; getAncestorByName walks the whole chain.
            if (parentNode != null && TextUtils.equalsNullSafe(parentNode.getLocalName(), name, ignoreCase)) {
                return parentNode;
            }
        }
        return null;
    }

    public static final Node childIfParentMatchesAny(final Node node, final String[] names, final boolean ignoreCase) {
        if (node != null && names != null) {
            final Node parentNode = node.getParentNode();
            if (parentNode != null) {
                final String name = parentNode.getLocalName();
                for (int i = 0; i < names.length; i++) {
                    if (TextUtils.equalsNullSafe(name, names[i], ignoreCase)) {
                        // The node itself is returned, not its parent, when the parent's local
                        // name matches.
                        return node;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Moves <code>node</code> out of its parent, replacing the parent with it in the grandparent.
     */
    public static final void removeParent(final Node node) {
        // node needs a parent and a grandparent. Only node takes the parent's place; the parent's
        // other children leave the tree together with the parent.
        final Node parent = node.getParentNode();
        final Node grandParent = parent.getParentNode();
        final Node child = parent.removeChild(node);
        grandParent.replaceChild(child, parent);
    }

    public static final Node findDescendantByParentName(final Node node, final String attrName, final String value,
            final boolean ignoreCase) {
        if (node == null || attrName == null) {
            return null;
        }
        final TreeCursor cursor = new TreeCursor(node);
        Node domNode = cursor.node;
        // Walk the subtree until the cursor is back at the start node in state 3
        while ((!(domNode == node && cursor.getState() == 3))) {
            if (TextUtils.equalsNullSafe(getAttributeValueOrDefault(domNode, attrName, null, ignoreCase), value, ignoreCase)) {
                return domNode;
            }
            // Positions in state 3 are stepped over, except at the start node, where the outer
            // loop then ends.
            do {
                domNode = cursor.nextNode(0);
            } while (domNode != node && cursor.getState() == 3);
        }
        return null;
    }

    public static final Node findDescendantByValue(final Node node, final String value, final boolean ignoreCase) {
        if (node == null || value == null) {
            return null;
        }
        final TreeCursor cursor = new TreeCursor(node);
        Node domNode = cursor.node;
        // Walk the subtree until the cursor is back at the start node in state 3
        while ((!(domNode == node && cursor.getState() == 3))) {
            if (TextUtils.equalsNullSafe(domNode.getNodeValue(), value, ignoreCase)) {
                return domNode;
            }
            do {
                domNode = cursor.nextNode(0);
            } while (domNode != node && cursor.getState() == 3);
        }
        return null;
    }

    public static final Node getAncestorByName(Node node, final String name, final boolean ignoreCase) {
        if (node == null || name == null) {
            return null;
        }
        while ((node = node.getParentNode()) != null) {
            if (TextUtils.equalsNullSafe(node.getLocalName(), name, ignoreCase)) {
                return node;
            }
        }
        return null;
    }

    public static final Node getAncestorByAnyName(Node node, final String[] names, final boolean ignoreCase,
            final boolean withSelf) {
        if (node == null || names == null) {
            return null;
        }
        if (!withSelf) {
            node = node.getParentNode();
        }
        while (node != null) {
            final String name = node.getLocalName();
            for (int i = 0; i < names.length; i++) {
                if (TextUtils.equalsNullSafe(name, names[i], ignoreCase)) {
                    return node;
                }
            }
            node = node.getParentNode();
        }
        return null;
    }

    public static final boolean hasAncestorNamed(final Node node, final String name, final boolean ignoreCase) {
        return getAncestorByName(node, name, ignoreCase) != null;
    }

    /**
     * Determines whether the node (descendant) is in the subtree of a node (ancestor).
     * <p>
     * Same as <code>isContainedIn()</code>, but requires that the ancestor is not same as the descendant.
     */
    public static boolean isDescendantOf(final Node descendant, final Node ancestor) {
        return isContainedIn(descendant, ancestor, false);
    }

    /**
     * Determines whether the node (descendant) is in the subtree of a node (ancestor).
     *
     * @param descendant the possible descendant
     * @param ancestor the possible ancestor
     * @param includeSelf whether descendant might be ancestor of itself
     * @return whether the descendant is part of the ancestor's subtree
     */
    public static final boolean isContainedIn(Node descendant, final Node ancestor, final boolean includeSelf) {
        if (descendant == null || ancestor == null) {
            return false;
        }
        if (includeSelf && descendant == ancestor) {
            return true;
        }
        // A node without children can only contain itself, so the walk up is skipped.
        if (ancestor.hasChildNodes()) {
            while ((descendant = descendant.getParentNode()) != null) {
                if (descendant == ancestor) {
                    return true;
                }
            }
        }
        return false;
    }

    public static final Node getAncestorWithAttributeValue(Node node, final String attrName, final String value) {
        if (node != null && attrName != null) {
            // The search starts at the parent, not at node itself, and stops at the first
            // non-element, so the document ends it. A null value matches mere presence; values
            // compare case-insensitively.
            for (Node parent = node.getParentNode(); parent != null
                    && parent.getNodeType() == Node.ELEMENT_NODE; parent = parent.getParentNode()) {
                final Attr attribute = ((Element) parent).getAttributeNode(attrName);
                if (attribute != null && (value == null || attribute.getValue().equalsIgnoreCase(value))) {
                    return parent;
                }
            }
        }
        return null;
    }

    public static final boolean hasAncestorWithAttributeValue(final Node node, final String attrName, final String value) {
        return getAncestorWithAttributeValue(node, attrName, value) != null;
    }

    /**
     * Looks up the ancestor chain of two nodes and finds the first node that both have as ancestor.
     *
     * @return the first common ancestor node, null if there is none
     */
    public static final Node getCommonAncestor(Node node1, Node node2) {
        if (node1 == node2) {
            return node1;
        }
        // Bring both nodes to the same tree depth
        int depth1 = getDepth(node1);
        int depth2 = getDepth(node2);
        // Example: depth1 5 and depth2 3 give diff -2, so node1 climbs two levels first. Nodes in
        // different trees climb until both are null, and null is returned; a single null argument
        // also gives null.
        final int diff = depth2 - depth1;
        if (diff < 0) {
            for (int i = 0; i < -diff; i++) {
                node1 = node1.getParentNode();
            }
        } else {
            for (int i = 0; i < diff; i++) {
                node2 = node2.getParentNode();
            }
        }
        // Climb both chains together until they meet
        while (node1 != null && node1 != node2) {
            node1 = node1.getParentNode();
            node2 = node2.getParentNode();
        }
        return node1;
    }

    /**
     * Returns the ancestor of source that has the given depth.
     *
     * @param source the node from which to start
     * @param depth the target depth
     * @return the ancestor or null if target is not an existing ancestor of source
     */
    public static final Node getAncestorAtDepth(Node source, final int depth) {
        if (source != null && depth > 0) {
            // The root counts as depth 0, but the guard rejects 0, so the root is never returned.
            // Example: source at depth 4 with depth 1 gives offset 3 and three climbs. A depth
            // equal to source's own depth returns source.
            final int offset = getDepth(source) - depth;
            if (offset < 0) {
                return null;
            }
            for (int i = offset; i > 0; i--) {
                source = source.getParentNode();
            }
            return source;
        }
        return null;
    }

    /* document */

    public static final Document getOwnerDocumentOrSelf(final Node node) {
        if (node != null) {
            // DOM gives a document a null owner document, so the document itself is returned.
            if (node.getNodeType() == Node.DOCUMENT_NODE) {
                return (Document) node;
            }
            return node.getOwnerDocument();
        }
        return null;
    }

    public static final DocumentRange getDocumentRange(final Node node) {
        final Document owner = getOwnerDocumentOrSelf(node);
        if (owner instanceof DocumentRange) {
            return (DocumentRange) owner;
        }
        return null;
    }

    public static final Element getDocumentElement(final Node node) {
        final Document owner = getOwnerDocumentOrSelf(node);
        if (owner != null) {
            return owner.getDocumentElement();
        }
        return null;
    }

    public static Element getElementOrAncestor(final Node node) {
        if (node == null) {
            return null;
        }
        if (node.getNodeType() == Node.ELEMENT_NODE) {
            return (Element) node;
        }
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            return ((Document) node).getDocumentElement();
        }
        // Attributes have no parent node in DOM, so an attribute yields null; other nodes climb to
        // the nearest element.
        return getElementOrAncestor(node.getParentNode());
    }

    public static final DocumentType getDoctype(final Node node) {
        if (node instanceof DocumentType) {
            return (DocumentType) node;
        }
        final Document document = getOwnerDocumentOrSelf(node);
        if (document != null) {
            return document.getDoctype();
        }
        return null;
    }

    public static final Node getChildOfAncestor(final Node node, final Node ancestor, final boolean includeParent) {
        if (node == null || ancestor == null || node == ancestor) {
            return null;
        }
        final Node parent = node.getParentNode();
        if (parent == ancestor) {
            return includeParent ? node : null;
        }
        // Example for R > A > B > C: (C, R) returns A, and (A, R) returns A only with
        // includeParent. The result is also null when ancestor is not above node.
        Node child = node;
        while ((child = child.getParentNode()) != null) {
            final Node parentNode = child.getParentNode();
            if (parentNode != null && parentNode == ancestor) {
                return child;
            }
        }
        return null;
    }

    /* attributes */

    public static final boolean attributeMatches(final Attr attribute, final String namespace, final String localName,
            final boolean ignoreCase) {
        if (attribute != null) {
            final String namespaceURI = attribute.getNamespaceURI();
            // An attribute with no namespace matches any requested namespace. A namespaced one
            // must equal it exactly, even when ignoreCase is set. Attributes without a local name
            // are matched by node name.
            if (namespaceURI == null || namespaceURI.equals(namespace)) {
                return TextUtils.equalsNullSafe(getNodeLocalNameOrName(attribute), localName, ignoreCase);
            }
        }
        return false;
    }

    /**
     * Returns the first attribute whose namespace is null or equal to the given one and whose local name matches.
     */
    public static final Attr findAttribute(final Node node, final String namespace, final String localName, final boolean ignoreCase) {
        if (node != null && node.hasAttributes()) {
            final NamedNodeMap attributeNodes = node.getAttributes();
            final int length = attributeNodes.getLength();
            for (int i = 0; i < length; i++) {
                final Attr attribute = (Attr) attributeNodes.item(i);
                if (attributeMatches(attribute, namespace, localName, ignoreCase)) {
                    return attribute;
                }
            }
        }
        return null;
    }

    public static final Attr getAttributeNode2(final Node node, final String name, final boolean ignoreCase) {
        // Non-elements and elements without attributes give null.
        if (node == null || name == null || node.getNodeType() != Node.ELEMENT_NODE || !node.hasAttributes()) {
            return null;
        }
        // The case-insensitive lookup matches the qualified node name, so a prefixed attribute
        // needs its prefix in name.
        if (ignoreCase) {
            // Case-insensitive lookup over all attributes
            final NamedNodeMap nnm = node.getAttributes();
            for (int i = 0, len = nnm.getLength(); i < len; i++) {
                final Node attr = nnm.item(i);
                if (TextUtils.equalsNullSafe(attr.getNodeName(), name, ignoreCase)) {
                    return (Attr) attr;
                }
            }
            return null;
        }
        return ((Element) node).getAttributeNode(name);
    }

    /**
     * Sets the given attribute on an element, updating an existing attribute node if there is one.
     *
     * @param attrName the name of the attribute
     * @param value the attribute value
     */
    public static final void setAttributeValue(final Node node, final String attrName, final String value,
            final boolean ignoreCase) {
        if (node != null && attrName != null && value != null) {
            final Attr attrNode = getAttributeNode2(node, attrName, ignoreCase);
            // An attribute found case-insensitively keeps its own spelling of the name; only its
            // value changes. A null value does nothing.
            if (attrNode != null) {
                attrNode.setNodeValue(value);
            } else if (node.getNodeType() == Node.ELEMENT_NODE) {
                ((Element) node).setAttribute(attrName, value);
            }
        }
    }

    /**
     * Cast to an element and set the given attribute accordingly.
     *
     * @param namespace the namespace of the attribute
     * @param qualifiedName the qualified attribute name
     * @param value the attribute value
     */
    public static final void setAttributeNS2(final Node node, final String namespace, final String qualifiedName, final String value,
            final boolean ignoreCase) {
        if (node.getNodeType() == Node.ELEMENT_NODE && qualifiedName != null && value != null) {
            ((Element) node).setAttributeNS(namespace, qualifiedName, value);
        }
    }

    public static final String getAttributeValueOrDefault(final Node node, final String attrName, final String defaultValue,
            final boolean ignoreCase) {
        if (node != null && attrName != null) {
            final Attr attrNode = getAttributeNode2(node, attrName, ignoreCase);
            if (attrNode != null) {
                final String attrValue = attrNode.getNodeValue();
                // A present attribute yields at least "", so defaultValue means the attribute is
                // absent, not empty.
                return attrValue != null ? attrValue : "";
            }
        }
        return defaultValue;
    }

    /**
     * Retrieves the value of an attribute node.
     * <p>
     * This method is less strict when comparing attribute names and returns also the attribute value if a node matching the <code>name</code>
     * parameter case-insensitively is found. For example, if there is a <code>className="foo"</code> attribute and
     * <code>getNonEmptyAttribute(node, "classname")</code> gets called, this method will return "foo".
     *
     * @param node the element node
     * @param name the attribute name
     * @return the non-empty attribute value or ""
     */
    public static final String getNonEmptyAttribute(final Node node, final String name) {
        if (node != null && !TextUtils.isEmpty(name)) {
            // Element (normal case)
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                final String attributeValue = ((Element) node).getAttribute(name);
                if (!TextUtils.isEmpty(attributeValue)) {
                    return attributeValue;
                }
            }
            // Case-insensitive match on node name or local name
            final NamedNodeMap attributeNodes = node.getAttributes();
            for (int i = 0; i < attributeNodes.getLength(); i++) {
                final Node attributeNode = attributeNodes.item(i);
                if (name.equalsIgnoreCase(attributeNode.getNodeName()) || name.equalsIgnoreCase(attributeNode.getLocalName())) {
                    final String nodeValue = attributeNode.getNodeValue();
                    if (!TextUtils.isEmpty(nodeValue)) {
                        return nodeValue;
                    }
                }
            }
        }
        return "";
    }

    public static final void removeAttribute(final Node node, final String name, final boolean ignoreCase) {
        if (node != null && name != null) {
            final Attr attrNode = getAttributeNode2(node, name, ignoreCase);
            if (attrNode != null) {
                final Element ownerElement = attrNode.getOwnerElement();
                if (ownerElement != null) {
                    ownerElement.removeAttributeNode(attrNode);
                }
            }
        }
    }

    /**
     * Cast to an element and remove the given attribute.
     *
     * @param namespace the namespace of the attribute
     * @param localName the local attribute name
     */
    public static final void removeAttributeNS2(final Node node, final String namespace, final String localName,
            final boolean ignoreCase) {
        if (node.getNodeType() == Node.ELEMENT_NODE && localName != null) {
            ((Element) node).removeAttributeNS(namespace, localName);
        }
    }

    public static final void removeAllAttributes(final Node node) {
        if (node != null && node.getNodeType() == Node.ELEMENT_NODE) {
            final Element element = (Element) node;
            final NamedNodeMap attributeNodes = element.getAttributes();
            // The NamedNodeMap is live, and removing an item shifts the later ones down. Walking
            // backwards keeps the remaining indices valid.
            int i = attributeNodes.getLength();
            while (--i >= 0) {
                element.removeAttributeNode((Attr) attributeNodes.item(i));
            }
        }
    }

    /**
     * Retrieves the named attribute from the given node and returns it as an integer not less than <code>minValue</code>, or
     * <code>defaultValue</code> if it is missing or not a number.
     */
    public static final int getIntAttributeOrDefault(final Node node, final String attrName, final int minValue, final int defaultValue,
            final boolean ignoreCase) {
        final String strValue = getAttributeValueOrDefault(node, attrName, null, ignoreCase);
        if (strValue == null) {
            return defaultValue;
        }
        // Example: "-3" with minValue 0 gives 0, and "12" gives 12. "abc" or an empty value gives
        // defaultValue.
        try {
            return Math.max(minValue, Integer.parseInt(strValue));
        } catch (final NumberFormatException e) {
            return defaultValue;
        }
    }

    /* style in markup */

    /**
     * Returns the inline style declaration of the given node -or null.
     */
    public static final CSSStyleDeclaration getInlineStyle(final Node node) {
        if (node instanceof ElementCSSInlineStyle) {
            return ((ElementCSSInlineStyle) node).getStyle();
        }
        return null;
    }

    /**
     * Sets a style property.
     */
    public static final void setStyleProperty(final Node node, final String name, final String value) {
        setStylePropertyWithPriority(node, name, value, null);
    }

    /**
     * Sets a style property with a priority; an empty value removes the property.
     */
    public static final void setStylePropertyWithPriority(final Node node, final String name, final String value, final String priority) {
        if (TextUtils.isEmpty(value)) {
            removeStyleProperty(node, name);
        } else if (node instanceof ElementCSSInlineStyle) {
            final CSSStyleDeclaration style = ((ElementCSSInlineStyle) node).getStyle();
            // The property is rewritten only when its current value differs.
            if (style != null && !ClassNames.isEqual(style.getPropertyValue(name), value)) {
                style.setProperty(name, value, priority);
            }
        }
    }

    public static final void addStyleValue(final Node node, final String name, final String token) {
        if (node instanceof ElementCSSInlineStyle) {
            final CSSStyleDeclaration style = ((ElementCSSInlineStyle) node).getStyle();
            if (style != null) {
                final CSSValue tokenValue = style.getPropertyCSSValue(name);
                if (!CssValues.valueContains(tokenValue, token, true)) {
                    // Tokens are joined with one space. Example: underline plus overline gives
                    // "underline overline". A token already present is not added again.
                    if (tokenValue == null) {
                        style.setProperty(name, token, null);
                    } else {
                        style.setProperty(name, tokenValue.getCssText() + " " + token, null);
                    }
                }
            }
        }
    }

    /**
     * Retrieves a non-empty style property value of the given node or null.
     *
     * @param name the property name
     */
    public static final String getStyleValue(final Node node, final String name) {
        if (node instanceof ElementCSSInlineStyle) {
            final CSSStyleDeclaration style = ((ElementCSSInlineStyle) node).getStyle();
            if (style != null) {
                final String value = style.getPropertyValue(name);
                // An empty value counts as absent and yields null.
                if (value != null && value.length() > 0) {
                    return value;
                }
            }
        }
        return null;
    }

    public static final CSSValueImpl getStyleCSSValue(final Node node, final String name) {
        if (node instanceof ElementCSSInlineStyle) {
            final CSSStyleDeclaration style = ((ElementCSSInlineStyle) node).getStyle();
            if (style != null) {
                return (CSSValueImpl) style.getPropertyCSSValue(name);
            }
        }
        return null;
    }

    /**
     * Checks the value of a CSS property.
     */
    public static final boolean hasStyleValue(final Node node, final String name, final String value, final boolean ignoreCase) {
        if (node instanceof ElementCSSInlineStyle) {
            final CSSStyleDeclaration css = ((ElementCSSInlineStyle) node).getStyle();
            if (css != null) {
                return CssValues.valueContains(css.getPropertyCSSValue(name), value, true);
            }
        }
        return false;
    }

    public static final String getStylePriority(final Node node, final String name) {
        if (node instanceof ElementCSSInlineStyle) {
            final CSSStyleDeclaration css = ((ElementCSSInlineStyle) node).getStyle();
            if (css != null) {
                return css.getPropertyPriority(name);
            }
        }
        return null;
    }

    /**
     * Removes a CSS property.
     */
    public static final void removeStyleProperty(final Node node, final String name) {
        if (node instanceof ElementCSSInlineStyle) {
            final CSSStyleDeclaration css = ((ElementCSSInlineStyle) node).getStyle();
            if (css != null) {
                // Remove style attribute if this was the only property.
                if (css.getLength() == 1 && css.getPropertyCSSValue(name) != null && node.getNodeType() == Node.ELEMENT_NODE) {
                    ((Element) node).removeAttribute("style");
                } else {
                    css.removeProperty(name);
                }
            }
        }
    }

    /**
     * Removes a CSS token from an inline style.
     */
    public static final void removeStyleToken(final Node node, final String name, final String token) {
        if (node instanceof ElementCSSInlineStyle) {
            final CSSStyleDeclaration css = ((ElementCSSInlineStyle) node).getStyle();
            if (css != null) {
                final CSSValueImpl tokenValue = (CSSValueImpl) css.getPropertyCSSValue(name);
                if (CssValues.valueContains(tokenValue, token, true)) {
                    final String cssText = tokenValue.getCssText();
                    int searchFrom = 0;
                    int index;
                    // Find the token as a whole, space-separated word
                    do {
                        index = TextUtils.indexOfString(cssText, searchFrom, token, true);
                        searchFrom = index + token.length();
                    } while (index != -1 && (index != 0 && cssText.charAt(index - 1) != ' '
                            || searchFrom != cssText.length() && cssText.charAt(searchFrom) != ' '));
                    // Example: cssText "underline overline" with token overline finds index 10,
                    // which is preceded by a space and ends the text, giving "underline". A hit
                    // inside another word is skipped, and only the first whole-word hit is
                    // removed. An empty result removes the property.
                    if (index != -1) {
                        final String result = (cssText.substring(0, index) + cssText.substring(index + token.length())).trim();
                        if (result.length() > 0) {
                            css.setProperty(name, result, null);
                        } else {
                            removeStyleProperty(node, name);
                        }
                    }
                }
            }
        }
    }

    public static void removeStyleTokens(final Node node, final String name, final String[] token) {
        if (token != null) {
            for (final String element : token) {
                removeStyleToken(node, name, element);
            }
        }
    }

    /* classList */

    public static final void addClass2(final Node node, final String name) {
        if (node instanceof ElementDOMClass) {
            ((ElementDOMClass) node).getClassList().addClass(name);
        }
    }

    public static final void removeClass2(final Node node, final String name) {
        if (node instanceof ElementDOMClass) {
            ((ElementDOMClass) node).getClassList().removeClass(name);
        }
    }

    public static final void removeAllClasses2(final Node node) {
        if (node instanceof ElementDOMClass) {
            ((ElementDOMClass) node).getClassList().removeAllClasses();
        }
    }

    public static final void removeClasses(final Node node, final String[] classes) {
        if (node instanceof ElementDOMClass && classes != null) {
            final ClassList classList = ((ElementDOMClass) node).getClassList();
            if (classList.getSize() > 0) {
                for (final String name : classes) {
                    classList.removeClass(name);
                }
            }
        }
    }

    public static final ClassList getClassList2(final Node node) {
        if (node instanceof ElementDOMClass) {
            return ((ElementDOMClass) node).getClassList();
        }
        return null;
    }

    public static final Collection<String> getClasses2(final Node node) {
        if (node instanceof ElementDOMClass) {
            return ((ElementDOMClass) node).getClassList().getClasses();
        }
        return null;
    }

    public static final boolean hasClass2(final Node node, final String name) {
        return (node instanceof ElementDOMClass) && ((ElementDOMClass) node).getClassList().hasClass(name);
    }

    /**
     * Extracts classList from an element if it exists.
     */
    public static final String[] getClassArray(final Node node) {
        if (node instanceof ElementDOMClass) {
            return ((ElementDOMClass) node).getClassList().toArray();
        }
        return null;
    }

    /* types */

    public static final boolean isElement(final Node node) {
        return node != null && node.getNodeType() == Node.ELEMENT_NODE;
    }

    public static final boolean isText(final Node node) {
        return node != null && node.getNodeType() == Node.TEXT_NODE;
    }

    public static final boolean isComment(final Node node) {
        return node != null && node.getNodeType() == Node.COMMENT_NODE;
    }

    public static final boolean isCDATA(final Node node) {
        return node != null && node.getNodeType() == Node.CDATA_SECTION_NODE;
    }

    public static final boolean isProcessingInstruction(final Node node) {
        return node != null && node.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE;
    }

    /**
     * Whether node is a non-null DocumentFragment.
     */
    public static final boolean isDocumentFragment(final Node node) {
        return node != null && node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE;
    }

    public static final boolean isTextOrCDATA(final Node node) {
        if (node == null) {
            return false;
        }
        final short type = node.getNodeType();
        return type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE;
    }

    /**
     * Whether node is an element, a text node or a CDATA node.
     */
    public static boolean isContentNode(final Node node) {
        if (node != null) {
            final short type = node.getNodeType();
            if (type == Node.ELEMENT_NODE || type == Node.TEXT_NODE || type == Node.CDATA_SECTION_NODE) {
                return true;
            }
        }
        return false;
    }

    public static final boolean isRootElement(final Node node) {
        return node instanceof Element && node == node.getOwnerDocument().getDocumentElement();
    }

    /* indexes */

    /**
     * Returns the index of the node among its siblings, or -1 for null.
     */
    public static final int getIndex(Node node) {
        // Starts at -1 so that the first child gets 0 and a null node gives -1.
        int count = -1;
        while (node != null) {
            node = node.getPreviousSibling();
            count++;
        }
        return count;
    }

    /**
     * Returns the number of children.
     */
    public static final int getChildCount(final Node node) {
        return node != null ? node.getChildNodes().getLength() : 0;
    }

    public static final boolean isOnlyChild(final Node node) {
        // A detached node has no siblings but still gives false, since a parent is required.
        return node != null && node.getParentNode() != null
                && node.getPreviousSibling() == null && node.getNextSibling() == null;
    }

    /**
     * Returns the number of nodes: if it is a document fragment then the number of its child nodes, for other nodes simply 1.
     *
     * @param node the node to find the size for
     * @return the number of child nodes of the document fragment, 1 for other nodes, 0 for null
     */
    public static final int getNodeSize(final Node node) {
        if (node != null) {
            // A fragment is counted by its children, since inserting a fragment moves its children
            // and never the fragment itself.
            return node.getNodeType() == Node.DOCUMENT_FRAGMENT_NODE ? getChildCount(node) : 1;
        }
        return 0;
    }

    /**
     * Calculates the number of ancestors. Root nodes count as 0.
     */
    public static final int getDepth(Node node) {
        // Starts at -1 so that a root counts as 0 after its single step; a null node gives -1.
        int depth = -1;
        while (node != null) {
            node = node.getParentNode();
            depth++;
        }
        return depth;
    }

    /**
     * Returns the distance from node to the ancestor.
     *
     * @param ancestor the top node
     * @return the distance to the ancestor or -1 if node is not descendant
     */
    public static final int getDistanceToAncestor(Node node, final Node ancestor) {
        int diff = 0;
        // With ancestor null the loop runs off the top, so the result is the number of nodes from
        // node to its root inclusive, i.e. getDepth + 1. node == ancestor gives 0.
        while (node != null && node != ancestor) {
            node = node.getParentNode();
            diff++;
        }
        return node == ancestor ? diff : -1;
    }

    /* node order */

    public static final boolean isAfter(final Node node1, final Node node2) {
        // True only when both nodes share a parent and node2 comes later, i.e. node1 comes first.
        // UNRELATED_ORDER is negative and so gives false here.
        return NodeUtils.compareSiblingOrder(node2, node1) > 0;
    }

    /**
     * Returns a negative number when node1 comes first, 0 for the same node and a positive number
     * when node2 comes first. With ChildNode indices the size of the result is the index
     * difference; otherwise it is always -1 or 1.
     */
    public static final int compareSiblingOrder(final Node node1, final Node node2) {
        if (node1 != null && node2 != null) {
            final Node parent = node1.getParentNode();
            if (parent == node2.getParentNode() && parent != null) {
                if (node1 == node2) {
                    return 0;
                }
                // If both are ChildNode then we can simply compare their indices:
                if (node1 instanceof ChildNode && node2 instanceof ChildNode) {
                    return getIndex(node1) - getIndex(node2);
                }

                // Walk over the next-sibling axis of node1 until node2 is found
                Node sibling = node1;
                while ((sibling = sibling.getNextSibling()) != null) {
                    if (sibling == node2) {
                        return -1;
                    }
                }
                // node2 was not found after node1 and both share the parent, so node2 must come
                // earlier.
                return 1;
            }
        }
        // Parents differ, or a node is null or parentless. UNRELATED_ORDER is negative, so callers
        // must test for it before reading the sign as an order.
        return UNRELATED_ORDER;
    }

    public static final String getNodeLocalNameOrName(final Node node) {
        if (node != null) {
            final String localName = node.getLocalName();
            return localName != null ? localName : node.getNodeName();
        }
        return null;
    }

    public static final boolean matchesLocalName(final Node node, final String[] names, final boolean ignoreCase) {
        return node != null && TextUtils.arrayContains(names, node.getLocalName(), ignoreCase);
    }

    public static final boolean hasSameNodeName(final Node node1, final Node node2, final boolean ignoreCase) {
        return node1 != null && node2 != null
                && TextUtils.equalsNullSafe(node1.getNodeName(), node2.getNodeName(), ignoreCase);
    }

    /**
     * Whether the two nodes are equal, comparing type, local name, namespace, inline style, attributes and values.
     */
    public static final boolean isEqualNode(final Node node1, final Node node2, final boolean ignoreCase) {
        // Null on either side is never equal, not even to another null.
        if (node1 == null || node2 == null) {
            return false;
        }

        if (node1 == node2) {
            return true;
        }

        // Match nodetype
        final short nodeType = node1.getNodeType();
        if (nodeType != node2.getNodeType()) {
            return false;
        }

        // Elements compare local name, namespace, inline style and attributes. Child nodes are not
        // compared, so two elements with different content can be equal.
        if (nodeType == Node.ELEMENT_NODE) {

            // Match local name
            if (!TextUtils.equalsNullSafe(node1.getLocalName(), node2.getLocalName(), ignoreCase)) {
                return false;
            }

            // Match namespaces
            final String namespace1 = node1.getNamespaceURI();
            final String namespace2 = node2.getNamespaceURI();
            // With ignoreCase set, namespace URIs are also compared case-insensitively.
            if (namespace1 == null && namespace2 == null) {
                // OK
            }
            else if (!TextUtils.equalsNullSafe(namespace1, namespace2, ignoreCase)) {
                return false;
            }

            final boolean hasAttrs1 = node1.hasAttributes();
            final boolean hasAttrs2 = node2.hasAttributes();

            // Compare presence of attributes
            if (hasAttrs1 != hasAttrs2) {
                return false;
            }

            // Compare inline style
            final boolean isStyledNode = node1 instanceof ElementCSSInlineStyle && node2 instanceof ElementCSSInlineStyle;
            // Style is compared only when both nodes support inline style, and then by getCssText,
            // so equal text is required rather than just the same set of declarations.
            if (isStyledNode) {
                final CSSStyleDeclaration style1 = ((ElementCSSInlineStyle) node1).getStyle();
                final CSSStyleDeclaration style2 = ((ElementCSSInlineStyle) node2).getStyle();
                final boolean noStyle1 = style1 == null || style1.getLength() == 0;
                final boolean noStyle2 = style2 == null || style2.getLength() == 0;
                if (noStyle1 != noStyle2) {
                    return false;
                }
                if (!noStyle1) {
                    if (style1.getLength() != style2.getLength()) {
                        return false;
                    }
                    if (!style1.getCssText().equals(style2.getCssText())) {
                        return false;
                    }
                }
            }

            // Nothing to compare if none of the elements has attributes
            if (!hasAttrs1 && !hasAttrs2) {
                return true;
            }

            // Compare attributes - brute-force approach:
            if (hasAttrs1 && hasAttrs2) {
                final NamedNodeMap attributes1 = node1.getAttributes();
                final NamedNodeMap attributes2 = node2.getAttributes();

                // Attributes are compared as an unordered set: the counts must be equal, and each
                // attribute of node1 must equal some attribute of node2. Example: a=1 b=2 matches
                // b=2 a=1.
                final int length = attributes1.getLength();
                if (length == attributes2.getLength()) {
                    for (int i = 0; i < length; i++) {
                        final Node attr1 = attributes1.item(i);
                        boolean equal = false;
                        for (int j = 0; j < length; j++) {
                            // The style attribute was already covered by the cssText check, so
                            // when both nodes are styled it counts as matched without looking at
                            // node2.
                            if (isStyledNode && "style".equalsIgnoreCase(attr1.getNodeName())) {
                                equal = true;
                                break;
                            }
                            if (isEqualNode(attr1, attributes2.item(j), ignoreCase)) {
                                equal = true;
                                break;
                            }
                        }
                        if (!equal) {
                            return false;
                        }
                    }
                    return true;
                }
            }
            // Reached when the attribute counts differ.
            return false;
        }
        else {
            switch (nodeType) {
            case Node.TEXT_NODE:
            case Node.COMMENT_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
                return TextUtils.equalsNullSafe(node1.getNodeValue(), node2.getNodeValue(), ignoreCase);

            case Node.ATTRIBUTE_NODE:
                if (TextUtils.equalsNullSafe(node1.getLocalName(), node2.getLocalName(), ignoreCase)) {
                    final String namespace1 = node1.getNamespaceURI();
                    final String namespace2 = node2.getNamespaceURI();
                    if (namespace1 == null && namespace2 == null) {
                        // OK
                    }
                    else if (!TextUtils.equalsNullSafe(namespace1, namespace2, ignoreCase)) {
                        return false;
                    }
                    // Attribute values are compared case-sensitively, even when ignoreCase is set.
                    return node1.getNodeValue().equals(node2.getNodeValue());
                }
            }
        }
        // Reached for attributes with different local names and for node types not listed, such as
        // documents or document types. Those are equal only when identical.
        return false;
    }

    /**
     * Names, namespaces and text values compare case-insensitively; attribute values still compare
     * exactly.
     */
    public static final boolean isEqual(final Node node1, final Node node2) {
        return NodeUtils.isEqualNode(node1, node2, true);
    }

    public static final String getBaseURI(final Node node) {
        return node != null ? node.getBaseURI() : null;
    }

    /* path */

    /**
     * Returns the nodes in the ancestor chain as array with the root node at first.
     *
     * @param node the node at which the chain starts
     * @return the ancestor hierarchy with n[0] being the topmost parent -or null
     */
    public static final Node[] getAncestorChain(final Node node) {
        // With a null ancestor, getDistanceToAncestor counts up past the root, so the chain
        // includes both the root and the node itself.
        return getPathFromAncestor(null, node);
    }

    /**
     * Returns the nodes in the ancestor chain from target up to ancestor as array with the top ancestor being at index 0.
     *
     * @return the ancestor hierarchy with n[0] being the topmost parent -or null
     */
    public static final Node[] getPathFromAncestor(final Node ancestor, Node target) {
        if (target != null) {
            final int dist = getDistanceToAncestor(target, ancestor);
            if (dist != -1) {
                // The path leaves out ancestor and ends with target. Example for R > A > B: (R, B)
                // gives dist 2 and [A, B]. With ancestor null the root is included, giving [R, A,
                // B]. target == ancestor gives an empty array, and an ancestor that is not above
                // target gives null.
                final Node[] path = new Node[dist];
                for (int i = dist - 1; i >= 0; i--) {
                    path[i] = target;
                    target = target.getParentNode();
                }
                return path;
            }
        }
        return null;
    }

    /* line locators */

    public static final int getSourceLineEnd(final Node node) {
        return node instanceof PSVIElementNSImplExt ? Math.max(0, ((PSVIElementNSImplExt) node).getSourceLocationEndLine() - 1)
                : 0;
    }

    public static final int getSourceColumnEnd(final Node node) {
        // The column is only clamped at 0, not shifted like the line.
        return node instanceof PSVIElementNSImplExt ? Math.max(0, ((PSVIElementNSImplExt) node).getSourceLocationEndColumn())
                : 0;
    }

    // logging

    public static final StringBuilder appendLocation(final Node node, final StringBuilder buffer) {
        return appendLocationWithLabel(node, null, buffer);
    }

    public static final StringBuilder appendLocationWithLabel(final Node node, final String label, final StringBuilder buffer) {
        if (node == null) {
            return buffer;
        }
        // A non-element node is described by its parent element; without such a parent nothing is
        // appended.
        Node targetNode = node != null && node.getNodeType() != Node.ELEMENT_NODE ? node.getParentNode() : node;
        if (targetNode == null || targetNode.getNodeType() != Node.ELEMENT_NODE) {
            return buffer;
        }
        appendElementDescription((Element) targetNode, buffer);
        if (label != null) {
            buffer.append("::").append(label);
        }
        // An element without source positions reports the location of an ancestor, marked with "
        // inside ". Example output: span::label inside div#main ln12,5.
        boolean parentUsed = targetNode != null && !(targetNode instanceof PSVIElementNSImplExt);
        if (parentUsed) {
            targetNode = targetNode.getParentNode();
        }
        if (!(targetNode instanceof PSVIElementNSImplExt)) {
            return buffer;
        }
        // Elements with no recorded start line (below 1) are passed over upward.
        while (targetNode instanceof PSVIElementNSImplExt && ((PSVIElementNSImplExt) targetNode).getSourceLocationStartLine() < 1) {
            targetNode = targetNode.getParentNode();
            parentUsed = true;
        }
        if (!(targetNode instanceof PSVIElementNSImplExt)) {
            return buffer;
        }
        final int line = ((PSVIElementNSImplExt) targetNode).getSourceLocationStartLine();
        if (line < 1 || (parentUsed && line == 1)) {
            return buffer;
        }
        if (parentUsed) {
            buffer.append(" inside ");
            appendElementDescription((PSVIElementNSImplExt) targetNode, buffer);
        }
        buffer.append(" ln").append(line);
        final int column = ((PSVIElementNSImplExt) targetNode).getSourceLocationStartColumn();
        if (column >= 1) {
            buffer.append(",").append(column);
        }
        return buffer;
    }

    public static final StringBuilder appendElementDescription(final Element element, final StringBuilder buffer) {
        // HTML elements are described like p#intro.note.wide followed by ->url; other elements
        // give only their node name.
        buffer.append(element.getNodeName());
        if (element instanceof HTMLElement) {
            final String id = ((HTMLElement) element).getId();
            if (TextUtils.isNotEmpty(id)) {
                buffer.append("#").append(id);
            }
            if (element instanceof HTMLElementImpl) {
                final ClassList classes = ((HTMLElementImpl) element).getClassList();
                if (classes != null && classes.getLength() > 0) {
                    for (int i = 0; i < classes.getLength(); i++) {
                        buffer.append(".").append(classes.item(i));
                    }
                }
            }
            /* some attributes to include */
            String url = element.getAttribute("src");
            if (TextUtils.isEmpty(url)) {
                url = element.getAttribute("href");
            }
            if (TextUtils.isEmpty(url)) {
                url = element.getAttribute("data");
            }
            if (TextUtils.isEmpty(url)) {
                url = element.getAttribute("action");
            }
            if (!TextUtils.isEmpty(url)) {
                // Long URLs are cut to the part after the last slash that lies at index 4 or later
                // and still leaves at least three characters. Example: images/icons/photo.png
                // becomes photo.png. The result is then shortened to 48 characters.
                if (url.length() > 8) {
                    final int lastSlash = url.lastIndexOf('/', url.length() - 4);
                    if (lastSlash >= 4) {
                        url = url.substring(lastSlash + 1);
                    }
                }
                url = TextUtils.abbreviateMiddle(url, 48);
                buffer.append("->");
                buffer.append(url);
            }
        }
        return buffer;
    }

    // HTML DOM

    /**
     * Inserts a node after another one.
     *
     * @param anchor the sibling to insert after
     * @param node the node to insert
     */
    public static final void insertAfter(final Node anchor, final Node node) {
        if (anchor != null && node != null) {
            final Node parent = anchor.getParentNode();
            if (parent != null) {
                // A null next sibling makes insertBefore append, so an anchor that is the last
                // child works too.
                parent.insertBefore(node, anchor.getNextSibling());
            }
        }
    }

    /**
     * Inserts a node after another one in a specific parent, or as first child if <code>markup</code> is null.
     *
     * @param markup the sibling to insert after
     * @param node the parent
     * @param insert the node to insert
     */
    public static final void insertAfterIn(final Node markup, final Node node, final Node insert) {
        if (node == null || insert == null) {
            return;
        }
        if (markup == null) {
            node.insertBefore(insert, node.getFirstChild());
        } else {
            // markup must be a child of node; when it is the last child, the new node is appended.
            node.insertBefore(insert, markup.getNextSibling());
        }
    }

    /**
     * Inserts a node before a referenced node -if the anchor has a parent.
     */
    public static final void insertBeforeNode(final Node anchor, final Node node) {
        if (anchor != null && node != null) {
            final Node parent = anchor.getParentNode();
            if (parent != null) {
                parent.insertBefore(node, anchor);
            }
        }
    }

    /**
     * Appends a node to a parent if anchor == null, otherwise inserts the node before anchor.
     */
    public static final void insertBeforeOrAppend(final Node anchor, final Node parent, final Node node) {
        if (parent != null && node != null) {
            if (anchor == null) {
                parent.appendChild(node);
            } else {
                parent.insertBefore(node, anchor);
            }
        }
    }

    /**
     * Prepends a child -if parent and child aren't null.
     */
    public static final void prependChild(final Node parent, final Node child) {
        if (parent != null && child != null) {
            // For an empty parent the reference is null and the child is appended.
            parent.insertBefore(child, parent.getFirstChild());
        }
    }

    /**
     * Appends a child -if parent and child aren't null.
     */
    public static final void appendChild(final Node parent, final Node child) {
        if (parent != null && child != null) {
            parent.appendChild(child);
        }
    }

    /**
     * Inserts a node as specified child.
     */
    public static final void insertChildAt(final Node parent, final int position, final Node child) {
        if (parent != null && child != null) {
            // A position at or past the end gives a null anchor, so the child is appended.
            final Node anchor = parent.getChildNodes().item(position);
            parent.insertBefore(child, anchor);
        }
    }

    /**
     * Wraps the node into the wrapper, which takes the node's place in its parent.
     */
    public static final void wrapNode(final Node node, final Node wrapper) {
        if (node != null && wrapper != null) {
            final Node parent = node.getParentNode();
            if (parent != null) {
                // The next sibling is read before node moves into wrapper, because afterwards node
                // no longer has it. A null sibling makes insertBefore append, so wrapper lands
                // where node was. Children that wrapper already holds stay before node.
                final Node nextSibling = node.getNextSibling();
                wrapper.appendChild(node);
                parent.insertBefore(wrapper, nextSibling);
            }
        }
    }

    /**
     * Removes the node from its parent -if it has one.
     */
    public static final void removeNode(final Node node) {
        if (node != null) {
            final Node parent = node.getParentNode();
            if (parent != null) {
                parent.removeChild(node);
            }
        }
    }

    /**
     * Replaces the node with its children.
     */
    public static final void replaceWithChildren(final Node parent) {
        if (parent != null) {
            final Node grandparent = parent.getParentNode();
            if (grandparent != null) {
                Node child = parent.getFirstChild();
                while (child != null) {
                    // The first child is re-read after each move because removeChild shifts the
                    // list. Moving each one before parent keeps the original order.
                    grandparent.insertBefore(parent.removeChild(child), parent);
                    child = parent.getFirstChild();
                }
                grandparent.removeChild(parent);
            }
        }
    }

    /**
     * Remove child -if there's a child at given position.
     */
    public static final void removeChildAt(final Node parent, final int position) {
        if (parent != null) {
            final Node child = parent.getChildNodes().item(position);
            if (child != null) {
                parent.removeChild(child);
            }
        }
    }

    /**
     * Removes all children of the node -if it has children.
     */
    public static final void removeAllChildren(final Node node) {
        if (node != null) {
            while (node.hasChildNodes()) {
                node.removeChild(node.getFirstChild());
            }
        }
    }

    /**
     * Removes all children of the node and its children -if it has these.
     */
    public static final void removeAllChildrenDeep(final Node node) {
        if (node != null) {
            while (node.hasChildNodes()) {
                final Node child = node.getFirstChild();
                // Each subtree is emptied before it is detached, so removed nodes keep no
                // children.
                if (child.hasChildNodes()) {
                    removeAllChildrenDeep(child);
                }
                node.removeChild(child);
            }
        }
    }

    public static final void renameLocal(final Node node, final String localName) {
        if (node != null) {
            renameNodeTo(node, node.getNamespaceURI(), localName);
        }
    }

    public static final void renameNodeInNamespace(final Node node, final String namespaceURI, final String qname) {
        renameNodeTo(node, namespaceURI, qname);
    }

    public static final Node renameNodeKeepNamespace(final Node node, final String qname) {
        return node != null ? renameNodeTo(node, node.getNamespaceURI(), qname) : null;
    }

    /**
     * Renames the node in the given namespace.
     *
     * @return the renamed node - must be used to continue working with the renamed node.
     */
    public static final Node renameNodeTo(Node node, final String namespaceURI, final String qname) {
        if (node != null && qname != null) {
            // If renameNode creates a new node, that node takes the old one's place in the tree.
            return node.getOwnerDocument().renameNode(node, namespaceURI, qname);
        }
        return null;
    }

    /**
     * Sets the nodes textContent if it is non-null.
     */
    public static final void setTextContent(final Node node, final String textContent) {
        if (node != null && textContent != null) {
            node.setTextContent(textContent);
        }
    }

    /**
     * Returns the node's text content or the empty string.
     *
     * @return the text content of node, possibly empty
     */
    public static final String getTextContentOrEmpty(final Node node) {
        return node != null ? node.getTextContent() : "";
    }

    /**
     * Extracts the text from the content subtree of <code>node</code>, skipping the subtrees of children whose node names are listed in
     * the <code>elementsToExclude</code> array.
     *
     * @param node the parent node
     * @param elementsToExclude list of qualified element nodeNames
     * @return the text string of node
     */
    public static final String getTextExcluding(final Node node, final String[] elementsToExclude) {
        if (elementsToExclude != null && elementsToExclude.length > 0) {
            final StringBuilder buffer = new StringBuilder();
            appendTextExcluding(node, buffer, elementsToExclude);
            return buffer.toString();
        }
        // Without exclusions this is plain textContent.
        return NodeUtils.getTextContentOrEmpty(node);
    }

    private static final String appendTextExcluding(final Node node, final StringBuilder buffer, final String[] elementsToExclude) {
        if (node != null) {
            Node child = node.getFirstChild();
            while (child != null) {
                // Names are compared exactly against the child's node name, so case and prefix
                // must match. The start node itself is never excluded.
                if (!containsString(elementsToExclude, child.getNodeName())) {
                    appendTextExcluding(child, buffer, elementsToExclude);
                }
                child = child.getNextSibling();
            }
            // Only TEXT_NODE values are collected; CDATA sections are skipped.
            if (node.getNodeType() == Node.TEXT_NODE) {
                final String nodeValue = node.getNodeValue();
                if (nodeValue != null) {
                    buffer.append(nodeValue);
                }
            }
            return node.getTextContent();
        }
        return "";
    }

    private static boolean containsString(final String[] elements, final String name) {
        for (final String element : elements) {
            if (element.equals(name)) {
                return true;
            }
        }
        return false;
    }

    public static final boolean hasText(final Node node) {
        return !TextUtils.isEmpty(getTextContentOrEmpty(node));
    }

    /**
     * Returns the complete text of node. Includes the text of children.
     */
    public static final String getTextString(final Node node) {
        final StringBuffer buffer = new StringBuffer();
        NodeUtils.appendText(node, buffer);
        return buffer.toString();
    }

    /**
     * Walks the subtree of node and appends all node values.
     *
     * @param buffer the textbuffer
     */
    private static final void appendText(final Node node, final StringBuffer buffer) {
        for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
            appendText(n, buffer);
        }
        // Every node value in the subtree is appended, including comments and processing
        // instructions, which textContent leaves out.
        final String nodeValue = node.getNodeValue();
        if (nodeValue != null) {
            buffer.append(nodeValue);
        }
    }

    /**
     * Moves all children into a new fragment.
     *
     * @param parent the node to take the children from
     * @return DocumentFragment with child nodes
     */
    public static final DocumentFragment extractChildrenToFragment(final Node parent) {
        if (parent != null) {
            final Document document = getOwnerDocumentOrSelf(parent);
            if (document != null) {
                final DocumentFragment fragment = document.createDocumentFragment();
                // appendChild moves the child out of parent, so the loop ends once parent is
                // empty, with the order kept.
                while (parent.hasChildNodes()) {
                    fragment.appendChild(parent.getFirstChild());
                }
                return fragment;
            }
        }
        return null;
    }

    /**
     * Sets an attribute in a (non well-formed) string. Replaces the attribute value if it exists
     *
     * @param source the original string
     * @param name the attribute name
     * @param value the attribute value
     * @return the new String with the added or replaced attribute
     */
    public static String setAttributeInMarkup(final String source, final String name, final String value) {
        if (source != null && name != null) {
            final int pos = source.indexOf(name);
            if (pos != -1) {
                final StringBuffer buffer = new StringBuffer(source);
                // Expects =" right after the name with no spaces; the +2 skips those two
                // characters. Example: in <a href="old"> with href, pos is 3, start is 9, and old
                // is replaced up to the closing quote. The first occurrence of name anywhere in
                // source is used.
                final int start = pos + name.length() + 2;
                buffer.replace(start, buffer.indexOf("\"", start), value);
                return buffer.toString();
            }
            // Has no attribute with the specified name
            return source + " " + name + "=\"" + value + "\"";
        }
        return source;
    }

    /**
     * Extracts an attribute out of a XML fragment.
     *
     * @param source the original xml fragment
     * @param attrName the name of the attribute
     * @return the attribute value or null
     */
    public static String getAttributeInMarkup(final String source, final String attrName) {
        if (source != null && attrName != null) {
            final int pos = source.indexOf(attrName);
            if (pos != -1) {
                // Takes the text between the first quote, double or single, after the first
                // occurrence of attrName and the next matching quote. Example: img src="a.png" or
                // img src='a.png' with src gives a.png.
                final int dq = source.indexOf('"', pos), sq = source.indexOf('\'', pos);
                final int start = (sq != -1 && (dq == -1 || sq < dq) ? sq : dq) + 1;
                return source.substring(start, source.indexOf(source.charAt(start - 1), start));
            }
        }
        return null;
    }

    /**
     * Extracts an attribute out of a XML fragment and compares the value.
     *
     * @param source the original XML fragment
     * @param attrName the attribute name
     * @param value the attribute value
     * @param ignoreCase whether to compare case insensitive
     * @return whether the attribute value of the source string matches <code>value</code>
     */
    public static boolean hasAttributeInMarkup(final String source, final String attrName, final String value, final boolean ignoreCase) {
        final String markup = getAttributeInMarkup(source, attrName);
        if (markup != null) {
            return ignoreCase ? markup.equalsIgnoreCase(value) : markup.equals(value);
        }
        return false;
    }

    /**
     * Finds namespace declaration in node and up the parent chain.
     *
     * @param prefix -maybe null to get the default namespaceURI
     * @return the namespaceURI -or null
     */
    public static final String findNamespaceUri(Node node, final String prefix) {
        while (node != null) {
            final String namespaceURI = findNamespaceDeclaration(node, prefix);
            if (namespaceURI != null) {
                return namespaceURI;
            }
            node = node.getParentNode();
        }
        return null;
    }

    /**
     * Finds the namespace declared for a prefix on the given node.
     *
     * @param prefix - may be null to find the default namespace declaration
     * @return the namespace URI -or null
     */
    private static final String findNamespaceDeclaration(final Node node, final String prefix) {
        if (node.hasAttributes()) {
            final NamedNodeMap attributes = node.getAttributes();
            final int length = attributes.getLength();
            // A null prefix looks for the plain xmlns attribute; otherwise xmlns:prefix is matched
            // by local name. Only attributes in the xmlns namespace count, so attributes set
            // without namespace support are not seen.
            if (prefix == null) {
                for (int j = 0; j < length; j++) {
                    Node attr = attributes.item(j);
                    String namespaceURI = attr.getNamespaceURI();
                    if (namespaceURI != null && namespaceURI.equals(XMLNS_NAMESPACE_URI)) {
                        String nodeName = attr.getNodeName();
                        if (nodeName.equals(XMLNS_PREFIX)) {
                            return attr.getNodeValue();
                        }
                    }
                }
            }
            else {
                for (int j = 0; j < length; j++) {
                    Node attr = attributes.item(j);
                    String attrNamespaceURI = attr.getNamespaceURI();
                    if (attrNamespaceURI != null && attrNamespaceURI.equals(XMLNS_NAMESPACE_URI)) {
                        String attrPrefix = attr.getPrefix();
                        if (attrPrefix != null) {
                            if (attrPrefix.equals(XMLNS_PREFIX)) {
                                if (attr.getLocalName().equals(prefix)) {
                                    return attr.getNodeValue();
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    public static final String findNamespacePrefix(Node node, final String namespaceURI) {
        while (node != null) {
            final String namespacePrefix = findPrefixDeclaration(node, namespaceURI);
            if (namespacePrefix != null) {
                return namespacePrefix;
            }
            node = node.getParentNode();
        }
        return null;
    }

    /**
     * Finds the prefix declared for a namespace on the given node.
     *
     * @param namespaceURI - mustn't be null
     * @return the prefix -or null
     */
    private static final String findPrefixDeclaration(final Node node, final String namespaceURI) {
        if (node.hasAttributes()) {
            final NamedNodeMap attributes = node.getAttributes();
            final int length = attributes.getLength();
            for (int j = 0; j < length; j++) {
                Node attr = attributes.item(j);
                String attrNamespaceURI = attr.getNamespaceURI();
                if (attrNamespaceURI != null && attrNamespaceURI.equals(XMLNS_NAMESPACE_URI)) {
                    String nodeName = attr.getNodeName();
                    if (nodeName.equals(XMLNS_PREFIX)) {
                        if (attr.getNodeValue().equals(namespaceURI)) {
                            return "";
                        }
                        continue;
                    }
                    // For xmlns:p attributes the local name p is the prefix. Example: xmlns:svg
                    // bound to the SVG namespace gives svg.
                    String attrPrefix = attr.getPrefix();
                    if (attrPrefix != null) {
                        if (attrPrefix.equals(XMLNS_PREFIX)) {
                            if (attr.getNodeValue().equals(namespaceURI)) {
                                return attr.getLocalName();
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns the namespace URI of the node or of its nearest ancestor that has one; for a document that of its document element.
     */
    public static final String getNamespaceUri(Node node) {
        if (node == null) {
            return null;
        }
        if (node.getNodeType() == Node.DOCUMENT_NODE) {
            return ((Document) node).getDocumentElement().getNamespaceURI();
        }
        String namespaceURI;
        // Climbs until a node with a namespace is found. Attributes have no parent node, so for
        // them only their own namespace counts.
        do {
            namespaceURI = node.getNamespaceURI();
            node = node.getParentNode();
        } while (node != null && namespaceURI == null);
        return namespaceURI;
    }

    public static final String qualifyName(final String namespacePrefix, final String localName) {
        // Example: (svg, rect) gives svg:rect. An empty prefix or an empty local name returns
        // localName alone.
        return TextUtils.isNotEmpty(namespacePrefix) && TextUtils.isNotEmpty(localName) ? namespacePrefix + ":" + localName : localName;
    }

    public static final Element createElementInNamespace(final Node context, final String localName, final String namespace,
            final String prefix) {
        final Document document = getOwnerDocumentOrSelf(context);
        if (document != null) {
            if (namespace == null) { // Use context namespaceURI
                // With no namespace given, the element takes the nearest namespace found on
                // context or its ancestors, and no prefix.
                return document.createElementNS(getNamespaceUri(context), localName);
            }
            // Only the name is prefixed here; no xmlns attribute is added to the new element.
            final String prefix2 = findOrCreatePrefix(context, namespace, prefix);
            if (prefix2 != null) {
                return document.createElementNS(namespace, qualifyName(prefix2, localName));
            }
        }
        return null;
    }

    /**
     * Returns the prefix of a namespace declared in the context or its ancestors, or else an unused prefix.
     *
     * @param prefix if non-null, the suggested prefix
     * @return the declared prefix, the suggested prefix if it's unused, another unused one -or null
     */
    private static final String findOrCreatePrefix(final Node context, final String namespaceURI, String prefix) {
        if (context != null && namespaceURI != null) {
            final String foundNamespacePrefix = findNamespacePrefix(context, namespaceURI);
            if (foundNamespacePrefix != null) {
                return foundNamespacePrefix;
            }
            // Example: with NS and NS1 already bound on context or above, the result is NS2.
            if (TextUtils.isEmpty(prefix)) {
                prefix = "NS";
            }
            // A prefix counts as free when no xmlns declaration for it is found on context or its
            // ancestors.
            if (findNamespaceUri(context, prefix) == null) {
                return prefix;
            }

            // Append increasing numbers until the prefix is unused
            final StringBuffer buffer = new StringBuffer();
            int next = 1;
            for (;;) {
                buffer.setLength(0);
                buffer.append(prefix);
                buffer.append(next);
                final String candidate = buffer.toString();
                if (NodeUtils.findNamespaceUri(context, candidate) == null) {
                    return candidate;
                }
                next++;
            }
        }
        return null;
    }

    /**
     * Renames the elements of the subtree that are in <code>newNamespaceURI</code> into <code>oldNamespaceURI</code>.
     */
    public static final void updateNamespace(final Node node, final String oldNamespaceURI, final String newNamespaceURI) {
        updateNamespaceRecursive(node, oldNamespaceURI, newNamespaceURI, true);
    }

    /**
     * Renames elements in <code>newNamespaceURI</code> into <code>oldNamespaceURI</code>.
     *
     * @param deep whether to process the children as well
     * @return the (possibly renamed) node
     */
    public static final Node updateNamespaceRecursive(Node node, final String oldNamespaceURI, final String newNamespaceURI,
            final boolean deep) {
        if (node != null) {
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                final String namespace = node.getNamespaceURI();
                // Rename only if there is a difference
                if (ClassNames.isEqual(namespace, newNamespaceURI) && !ClassNames.isEqual(namespace, oldNamespaceURI)) {
                    // renameNode may hand back a different node than it was given, so the result
                    // replaces node and the recursion continues from it. The qualified name,
                    // prefix included, is kept, and attributes stay in their namespaces.
                    node = renameNodeTo(node, oldNamespaceURI, node.getNodeName());
                }
            }

            // Continue recursing
            if (deep && node.hasChildNodes()) {
                for (Node next, child = node.getFirstChild(); child != null; child = next) {
                    // next is taken before the call because renaming a child may replace it in the
                    // tree, and the old node would no longer lead to its sibling.
                    next = child.getNextSibling();
                    updateNamespaceRecursive(child, oldNamespaceURI, newNamespaceURI, deep);
                }
            }
        }
        return node;
    }

    /**
     * Declares a namespace prefix on the node as an <code>xmlns:prefix</code> attribute.
     *
     * @param node the node to add the declaration to
     * @param namespaceURI the namespace to bind the prefix to
     * @param prefix the prefix to be declared
     */
    public static final void setNamespaceDeclaration(final Node node, final String namespaceURI, final String prefix) {
        if (node != null && namespaceURI != null && prefix != null) {
            // Example: prefix svg with the SVG namespace sets xmlns:svg on the node, in the xmlns
            // namespace as DOM requires for declarations.
            NodeUtils.setAttributeNS2(node, XMLNS_NAMESPACE_URI, NodeUtils.qualifyName(XMLNS_PREFIX, prefix), namespaceURI, true);
        }
    }

    // Range ==============================================================================================

    /**
     * Whether the boundary point is within the range.
     */
    public static final boolean isRangeInside(final Range range, final BoundaryPoint point) {
        return point != null && RangeUtils.containsOffset(range, point.getContainer(), point.getOffset());
    }

    /**
     * Whether the boundary point (node, offset) is within the range.
     */
    public static final boolean isPointInRange(final Range range, final Node node, final int offset) {
        return RangeUtils.containsOffset(range, node, offset);
    }

    /**
     * Whether the boundary point (node, offset) lies between (start, startOffset) and (end, endOffset).
     */
    public static final boolean isBoundaryWithin(final Node start, final int startOffset, final Node node, final int offset, final Node end,
            final int endOffset) {
        return RangeUtils.isBetween(start, startOffset, end, endOffset, node, offset);
    }

    /**
     * Whether the boundary point intersects the range.
     */
    public static final boolean intersectsRange(final Range range, final BoundaryPoint point) {
        return point != null && RangeUtils.containsOffset(range, point.getContainer(), point.getOffset());
    }

    /**
     * Checks the boundary point (node, offset) against the bounds of the range.
     */
    public static final boolean isPointInRangeBounds(final Range range, final Node node, final int offset) {
        return RangeUtils.strictlyContainsPoint(range, node, offset);
    }

    /* ========== rendering ========== */

    /**
     * Splits the children into fragments of adjacent children with the same node name.
     */
    public static final ArrayList<DocumentFragment> splitIntoFragments(final Node node, final boolean ignoreCase) {
        final ArrayList<DocumentFragment> result = new ArrayList<DocumentFragment>();
        DocumentFragment newFragment = null;
        Node adjacent = null;
        Node next;
        // Every child is moved into some fragment, so node is left empty. Example: children li,
        // li, #text, li give three fragments: [li li], [#text], [li]. Adjacent text nodes all have
        // the name #text and are grouped together.
        for (Node child = node.getFirstChild(); child != null; child = next) {
            next = child.getNextSibling();
            // Adjacent node of same name -simply append if fragment exists:
            if (NodeUtils.hasSameNodeName(adjacent, child, ignoreCase)) {
                if (newFragment != null) {
                    newFragment.appendChild(child);
                }
            } else {
                newFragment = node.getOwnerDocument().createDocumentFragment();
                newFragment.appendChild(child);
                result.add(newFragment);
            }
            // adjacent keeps the previous child even though it now sits in a fragment; only its
            // name is used.
            adjacent = child;
        }
        return result;
    }

    /**
     * Clones a node tree, applies the css and returns the rendered clone.
     *
     * @return the clone of node to be safely modified, or null if it has no PSVI document
     */
    public static final Node cloneForRendering(final Node node) {
        final Node clone = node.cloneNode(true);
        final PSVIDocumentImplExt document;
        // Cloning a document yields a new document. Cloning any other node keeps the original
        // owner document, so the style model is then built on the original.
        if (clone instanceof PSVIDocumentImplExt) {
            document = (PSVIDocumentImplExt) clone;
        } else if (clone.getOwnerDocument() instanceof PSVIDocumentImplExt) {
            document = (PSVIDocumentImplExt) clone.getOwnerDocument();
        } else {
            return null;
        }
        final CSSStyledDocument cssModel = new CSSStyledDocument(document);
        // The default HTML sheet is added only for an html root element. If it fails to load,
        // rendering goes on without it.
        if ("html".equalsIgnoreCase(document.getDocumentElement().getNodeName())) {
            try {
                cssModel.addUserAgentSheet(XhtmlDocuments.loadDefaultStyleSheet());
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        final InlineWhiteSpaceCollapser whiteSpaceCollapser = new InlineWhiteSpaceCollapser();
        whiteSpaceCollapser.setModel(cssModel);
        applyRenderRules(clone, cssModel, whiteSpaceCollapser);
        // The sheets are needed only while the rules are applied.
        cssModel.clearAllSheets();
        return clone;
    }

    /**
     * Walks tree under <code>parent</code>, collapses whitespace and removes text that is not rendered.
     */
    public static final void applyRenderRules(final Node parent, final CSSStyledDocument cssModel,
            final InlineWhiteSpaceCollapser whiteSpaceCollapser) {
        switch (parent.getNodeType()) {
        case Node.ELEMENT_NODE:
            final CascadedStyle cssStyle = cssModel.getComputedStyle2((Element) parent);
            // Children of display:none elements and of replaced elements are left untouched, so
            // their text keeps its white space.
            if (cssStyle != null && !(cssStyle.getValue(CssProperty.DISPLAY).isIdentValue(CssKeyword.NONE)
                    || ReplacedElementFactory.hasReplacedType(cssStyle, (Element) parent))) {
                for (Node next, node = parent.getFirstChild(); node != null; node = next) {
                    // next is read first because a text child may remove itself during the call.
                    next = node.getNextSibling();
                    applyRenderRules(node, cssModel, whiteSpaceCollapser);
                }
            }
            break;

        case Node.TEXT_NODE:
        case Node.CDATA_SECTION_NODE:
            final CascadedStyle styleAtNode = cssModel.getComputedStyleOfText((CharacterData) parent);
            final CssKeyword whiteSpaceMode = styleAtNode.getValue(CssProperty.WHITE_SPACE).getIdentValue();
            final String text = whiteSpaceCollapser.trimBoundarySpaces(parent, InlineWhiteSpaceCollapser.Anchor.NODE,
                    parent.getNodeValue(), whiteSpaceMode, CssProperty.DISPLAY, null);
            // Text that collapses to nothing is removed rather than left behind as an empty node.
            if (text.length() == 0) {
                NodeUtils.removeNode(parent);
            } else {
                parent.setNodeValue(text);
            }
            break;

        case Node.DOCUMENT_NODE:
            // Render the main element (which renders its children)
            applyRenderRules(((Document) parent).getDocumentElement(), cssModel, whiteSpaceCollapser);
            break;

        // Comments, processing instructions and other node types are left unchanged.
        default:
            break;
        }
    }

    /* ========== debugging ========== */

    public static final String serializeNode(final Node node, final boolean indent, final boolean wellFormed) {
        if (node != null) {
            // A text node is returned as its raw value, without going through the serializer.
            if (node.getNodeType() == Node.TEXT_NODE) {
                return node.getNodeValue();
            }
            final XhtmlSerializer serializer = new XhtmlSerializer();
            serializer.setIndent(indent);
            serializer.setWellFormed(wellFormed);
            return serializer.serialize(node);
        }
        return null;
    }

    public static final String serializeNodeWithFlag(final Node node, final boolean indent) {
        return serializeNode(node, indent, false);
    }

    /**
     * Serializes the node without indentation.
     *
     * @param node the node to serialize
     * @return markup representation of node
     */
    public static final String toXmlString(final Node node) {
        return NodeUtils.serializeNodeWithFlag(node, false);
    }

    public static final Document parseDocument(final String source, final String mimeType)
            throws IOException, SAXException, TransformerException {
        return NodeUtils.parseDocumentWithHandler(source, mimeType, SecurityContext.DEFAULT_PUBLIC_API_URL_HANDLER);
    }

    public static final Document parseDocumentWithHandler(final String source, final String mimeType, final URLStreamHandler urlHandler)
            throws IOException, SAXException, TransformerException {
        return parseDocumentWithFlag(source, mimeType, false, urlHandler);
    }

    /**
     * Creates a document from a string.
     *
     * @param source the string to create a document from
     * @param mimeType the mime type of <code>source</code>
     * @param preferHtmlDom whether to make use of the HTML DOM implementation
     * @return the created document
     */
    public static final Document parseDocumentWithFlag(final String source, final String mimeType, final boolean preferHtmlDom,
            final URLStreamHandler urlHandler) throws IOException, SAXException, TransformerException {
        return parseDocumentWithSystemId(source, mimeType, preferHtmlDom, null, urlHandler);
    }

    public static final Document parseDocumentWithSystemId(final String source, final String mimeType, final boolean preferHtmlDom,
            final String baseUri, final URLStreamHandler urlHandler) throws IOException, SAXException, TransformerException {
        final XMLSource xmlString = new XMLSource();
        xmlString.setDocument(source);
        xmlString.setSystemId(baseUri);
        final SourceLoader document = SecureObjectFactory.createXmlProcessor();
        document.setUseHtmlDom(preferHtmlDom);
        document.setUrlStreamHandler(urlHandler);
        document.setFallbackType(SourceLoader.DocumentType2.XML);
        document.setHtml5Preferred(true);
        document.setCleanupMode(0);
        document.setInputType(SourceLoader.DocumentType2.AUTODETECT);
        final String plainMimeType = MimeUtils.getPlainMimeType(mimeType);
        // Order matters. application/xhtml+xml also ends in +xml, so it must be tested before the
        // generic XML branch. Example: image/svg+xml is parsed as XML. An unknown or null type
        // stays AUTODETECT, with XML as the fallback.
        if (MIME_TEXT_HTML.equalsIgnoreCase(plainMimeType)) {
            document.setInputType(SourceLoader.DocumentType2.HTML5);
        }
        else if (MIME_XHTML.equalsIgnoreCase(plainMimeType)) {
            document.setInputType(SourceLoader.DocumentType2.XHTML);
        }
        else if (MIME_XML.equalsIgnoreCase(plainMimeType) || MIME_TEXT_XML.equalsIgnoreCase(plainMimeType)
                || TextUtils.toStringOrEmpty(plainMimeType).toLowerCase().endsWith("+xml")) {
            document.setInputType(SourceLoader.DocumentType2.XML);
        }
        return document.process(xmlString).getDocument();
    }

    // Fragment-related =============================================================================

    /*
     * Parses markup into a fragment in the context of the given node: its node name (default "body") and its namespace (XHTML, SVG or
     * MathML, otherwise XHTML) are passed to the fragment parser. Returns null for empty markup or on any error.
     */
    public static final DocumentFragment parseFragment2(final String markup, final Node context) {
        if (TextUtils.isEmpty(markup)) {
            return null;
        }
        try {
            String nodeName = null;
            String namespaceURI = null;
            if (context != null) {
                nodeName = context.getNodeName();
                namespaceURI = context.getNamespaceURI();
            }
            if (TextUtils.isEmpty(nodeName)) {
                nodeName = "body";
            }
            // Fall back to XHTML for any other namespace
            if (!(XHTML_NAMESPACE_URI.equals(namespaceURI) || SVG_NAMESPACE_URI.equals(namespaceURI) || MATHML_NAMESPACE_URI
                    .equals(namespaceURI))) {
                namespaceURI = XHTML_NAMESPACE_URI;
            }
            // With a null context, or a document of another class, no URL handler and no logger
            // are passed on.
            final Document document = getOwnerDocumentOrSelf(context);
            return SourceLoader.createHtmlBuilder(HTMLDOMImplementationImpl.getHTMLDOMImplementation(
                    document instanceof PSVIDocumentImplExt ? ((PSVIDocumentImplExt) document).getURLStreamHandler() : null,
                    document instanceof PSVIDocumentImplExt ? ((PSVIDocumentImplExt) document).getLog().getLogger() : null), false)
                    .parseFragment(new InputSource(new StringReader(markup)), nodeName, namespaceURI);
        }
        catch (final Exception e) {
            // Every exception ends in null, so callers cannot tell a parse failure from empty
            // markup.
            return null;
        }
    }

    public static final boolean isXhtmlElement(final Node node, final boolean matchEmptyNamespace) {
        // With matchEmptyNamespace, a null or empty namespace also counts as XHTML.
        return node != null && (XHTML_NAMESPACE_URI.equals(node.getNamespaceURI())
                || matchEmptyNamespace && TextUtils.isEmpty(node.getNamespaceURI()));
    }

    static final class IdAttributeFilter implements NodeFilter {

        @Override
        public short acceptNode(final Node node) {
            // Only attribute nodes flagged as IDs are accepted. Under a TreeWalker, FILTER_REJECT
            // also skips the rejected node's children.
            if ((node.getNodeType() == Node.ATTRIBUTE_NODE) && ((Attr) node).isId()) {
                return NodeFilter.FILTER_ACCEPT;
            }
            return NodeFilter.FILTER_REJECT;
        }

    }

    /* ========== the names other callers use for the members above ========== */

    public static final Node findFirstChildOfType(final Node parent, final short nodeType) {
        return getFirstChildOfType(parent, nodeType);
    }

    public static final Node findLastChildOfType(final Node parent, final short nodeType) {
        return getLastChildOfType(parent, nodeType);
    }

    public static final Node getFirstChildByType(final Node parent, final short nodeType) {
        return getFirstChildOfType(parent, nodeType);
    }

    public static final Node getLastChildByType(final Node parent, final short nodeType) {
        return getLastChildOfType(parent, nodeType);
    }

    public static final Node getNextSiblingByType(final Node node, final short nodeType) {
        return getNextSiblingOfType(node, nodeType);
    }

    public static final Element getFirstElementChild(final Node parent) {
        return firstElementChild(parent);
    }

    public static final Element getLastElementChild(final Node parent) {
        return lastElementChild(parent);
    }

    public static final boolean isTextNode(final Node node) {
        return isText(node);
    }

    public static final boolean isDocumentElement(final Node node) {
        return isRootElement(node);
    }

    /**
     * Whether node lies inside container or is container itself.
     */
    public static final boolean contains(final Node container, final Node node) {
        return isContainedIn(node, container, true);
    }

    /**
     * Whether node1 comes before node2 in document order.
     */
    public static final boolean isBefore(final Node node1, final Node node2) {
        return node1 != null && node2 != null && DOCUMENT_ORDER_COMPARATOR.compare(node1, node2) < 0;
    }

    public static final String getTextContent(final Node node) {
        return getTextContentOrEmpty(node);
    }

    public static final String getBaseURI2(final Node node) {
        return getBaseURI(node);
    }

    public static final String getBaseUrl(final Node node) {
        return getBaseURI(node);
    }

    /**
     * The base URI of the document shown by the view root.
     */
    public static final String getViewBaseURI(final com.dallator.xml.core.view.css.ViewRoot viewRoot) {
        return viewRoot != null ? getBaseURI(viewRoot.getNode()) : null;
    }

    public static final int getSourceLine(final Node node) {
        return node instanceof PSVIElementNSImplExt ? Math.max(0, ((PSVIElementNSImplExt) node).getSourceLocationStartLine() - 1)
                : 0;
    }

    public static final String getNodeLocalName(final Node node) {
        return getNodeLocalNameOrName(node);
    }

    public static final String getEffectiveNamespace(final Node node) {
        return getNamespaceUri(node);
    }

    public static final Node findAncestorByLocalName(final Node node, final String name, final boolean ignoreCase) {
        return getAncestorByName(node, name, ignoreCase);
    }

    public static final Node findChildByNameAndAttribute(final Node parent, final String localName, final String attribute,
            final String value, final boolean ignoreCase) {
        return findChildWithAttribute(parent, localName, attribute, value, ignoreCase);
    }

    public static final String getAttribute(final Node node, final String attrName, final String defaultValue,
            final boolean ignoreCase) {
        return getAttributeValueOrDefault(node, attrName, defaultValue, ignoreCase);
    }

    public static final void setAttribute(final Node node, final String attrName, final String value,
            final boolean ignoreCase) {
        setAttributeValue(node, attrName, value, ignoreCase);
    }

    public static final Attr hasAttribute(final Node node, final String name, final boolean ignoreCase) {
        return getAttributeNode2(node, name, ignoreCase);
    }

    public static final boolean hasAttributeInString(final String source, final String attrName, final String value,
            final boolean ignoreCase) {
        return hasAttributeInMarkup(source, attrName, value, ignoreCase);
    }

    public static final String getAttributeInString(final String source, final String attrName) {
        return getAttributeInMarkup(source, attrName);
    }

    public static final void removeChildren(final Node node) {
        removeAllChildren(node);
    }

    public static final boolean isHtmlElement(final Node node, final boolean matchEmptyNamespace) {
        return isXhtmlElement(node, matchEmptyNamespace);
    }

    public static final boolean isHtmlNamespace(final Node node, final boolean matchEmptyNamespace) {
        return isXhtmlElement(node, matchEmptyNamespace);
    }

    /* ========== misc ========== */

    /**
     * Compares two nodes according to a 1D document order.
     *
     * @param <N> the specific node type
     */
    static final class NodeOrderComparator<N extends Node> implements Comparator<N> {

        @Override
        public int compare(final N o1, final N o2) {
            return DomPosition.compare(o1, 0, o2, 0);
        }

    }

    /**
     * The filter holds no state, so one shared instance serves all callers.
     */
    public static final NodeFilter ID_ATTRIBUTE_FILTER = new IdAttributeFilter();


}
