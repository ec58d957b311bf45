/*
 * Static helpers that give DOM nodes browser-style lookups, selector queries and tree edits.
 * Lookups such as getElementById walk the tree directly, while class-name and selector queries
 * hand the work to node-list classes. Selector failures from either query path go through
 * selectorError, which turns them into a script-style DOMException message. The insert, replace
 * and remove helpers act through the node's parent and do nothing, or return null, when the node
 * has no parent. Text-based variants first create a text node in the node's owner document and
 * then use the same node-based helpers.
 */
package com.dallator.util.dom;

import com.dallator.apache.xerces.dom.NodeImpl;
import com.dallator.util.TextUtils;
import com.dallator.w3c.dom.html.HTMLCollection;
import com.dallator.xml.core.javascript.ViewUtils;
import com.dallator.xml.core.model.dom.html.ClassNodeListImpl;
import com.dallator.xml.core.model.dom.html.ElementChildrenHTMLCollection;
import com.dallator.xml.core.model.dom.html.SelectorNodeListImpl;
import com.dallator.xml.core.view.layout.ViewRoot;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DomUtils {
    /**
     * One shared immutable list with length 0 whose item always returns null, so callers can
     * return it without allocating.
     */
    public static final NodeList EMPTY_NODE_LIST = new EmptyNodeList();

    public static HTMLCollection getChildElements(Node node) {
        return new ElementChildrenHTMLCollection(node);
    }

    /**
     * Only direct children are counted, not deeper descendants; a childless parent gives 0.
     */
    public static int countChildrenOfType(Node parent, short nodeType) {
        int count = 0;
        Node node = parent.getFirstChild();
        while (node != null) {
            if (node.getNodeType() == nodeType) {
                count++;
            }
            node = node.getNextSibling();
        }
        return count;
    }

    public static ViewRoot getComputedStyle(Node node) {
        return ViewUtils.getViewRootOf(node);
    }

    /**
     * Converts through the view root found for the context node; when there is none, the value
     * comes back unchanged, so a detached node keeps its raw number.
     */
    public static float resolvePixels(float value, Node context) {
        ViewRoot fakeObject = getComputedStyle(context);
        return fakeObject != null ? fakeObject.toPixels(value) : value;
    }

    /**
     * Depth-first, pre-order search below root that returns the first element in document order
     * whose id attribute equals id. Root itself is never compared. A null id throws, while an
     * empty id or a null root returns null without searching.
     */
    public static Element getElementById(String id, Node root) {
        if (id == null) {
            throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Failed to execute 'getElementById' on '" + root.getNodeName() + "': 1 argument required, but only 0 present.");
        } else if (!TextUtils.isEmpty((CharSequence) id) && root != null) {
            Node child = root.getFirstChild();

            while (child != null) {
                // Non-element children such as text and comments are skipped entirely, since they
                // cannot carry an id or element descendants.
                if (child instanceof Element) {
                    if (id.equals(((Element) child).getAttribute("id"))) {
                        return (Element) child;
                    }
                    // Recursion descends into this child's subtree before moving to its next
                    // sibling, which keeps the result in document order.
                    Element element = getElementById(id, child);
                    if (element != null) {
                        return element;
                    }
                }
                child = child.getNextSibling();
            }
        }

        return null;
    }

    public static NodeList getElementsByClassName(String className, NodeImpl contextNode) {
        // Unlike getElementById, null throws and an empty name gives an empty (live) list.
        if (className == null) {
            throw new DOMException(DOMException.TYPE_MISMATCH_ERR, "Failed to execute 'getElementsByClassName' on '" + contextNode.getNodeName() + "': 1 argument required, but only 0 present.");
        } else {
            return new ClassNodeListImpl(contextNode, className);
        }
    }

    /**
     * A null selector yields null rather than an error, unlike querySelectorAll, which yields an
     * empty list.
     */
    public static Element querySelector(String selector, NodeImpl contextNode) {
        if (selector == null) {
            return null;
        }
        // Trimming comes first, so a selector of only spaces counts as empty and is reported with
        // the reason "empty".
        selector = selector.trim();
        if (TextUtils.isEmpty((CharSequence) selector)) {
            throw selectorError(null, "querySelector", contextNode, selector);
        }
        try {
            // A parse failure surfaces here as a DOMException and is rewrapped below; on no match,
            // item(0) of an empty NodeList gives null.
            NodeList list = new SelectorNodeListImpl(contextNode, selector, true);
            return (Element) list.item(0);
        } catch (DOMException e) {
            throw selectorError(e, "querySelector", contextNode, selector);
        }
    }

    /**
     * Mirrors querySelector but returns the whole list. A null selector gets a fresh empty list,
     * not the shared EMPTY_NODE_LIST.
     */
    public static NodeList querySelectorAll(String selector, NodeImpl contextNode) {
        if (selector == null) {
            return new EmptyNodeList();
        }
        selector = selector.trim();
        if (TextUtils.isEmpty((CharSequence) selector)) {
            throw selectorError(null, "querySelectorAll", contextNode, selector);
        }
        try {
            return new SelectorNodeListImpl(contextNode, selector);
        } catch (DOMException e) {
            throw selectorError(e, "querySelectorAll", contextNode, selector);
        }
    }

    /**
     * Builds the exception that both selector queries throw. The code comes from the parser's
     * exception when one is given, otherwise SYNTAX_ERR. The reason is the cleaned parser message,
     * "empty" for a blank selector, or "unknown".
     */
    public static DOMException selectorError(DOMException e, String method, Node contextNode, String selector) {
        String symbol = TextUtils.quoteString(method, true);
        String nodeName = TextUtils.quoteString(contextNode.getNodeName(), true);
        short code = DOMException.SYNTAX_ERR;
        String reason = "";
        if (e != null) {
            code = e.code;
            String message = e.getMessage();
            // Removing the parser prefix and rewriting the line/column phrase lets the reason read
            // as a position within the one-line selector.
            if (message.startsWith("CSS parser encountered ")) {
                message = message.substring("CSS parser encountered ".length());
            }
            message = message.replace(" line 1, column ", " position ");
            // The position is taken as the text after the last space. For selector "div > p"
            // (length 7), position 4 is kept, while 1 or 6 is cut off at " at position ".
            int i = message.lastIndexOf(" at position ");
            if (i > -1) {
                try {
                    int position = Integer.parseInt(message.substring(message.lastIndexOf(" ") + 1));
                    // drop the position when it points at the selector's first or last characters
                    if (position > 1 && position < selector.length() - 1) {
                        reason = message;
                    } else {
                        reason = message.substring(0, i);
                    }
                } catch (Exception e2) {
                    // If the trailing text is not a number, the whole cleaned message is kept as
                    // the reason.
                    reason = message;
                }
            } else {
                reason = message;
            }
        } else if (TextUtils.isEmpty((CharSequence) selector)) {
            reason = "empty";
        } else {
            reason = "unknown";
        }
        // Long selectors are shortened in the middle to 200 characters before quoting, so a huge
        // selector cannot flood the message.
        selector = TextUtils.quoteString(TextUtils.abbreviateMiddle(selector, 200), true);
        return new DOMException(code, "Failed to execute " + symbol + " on " + nodeName + " with selector " + selector + ": " + reason);
    }

    private static class EmptyNodeList implements NodeList {

        public Node item(int index) {
            return null;
        }


        public int getLength() {
            return 0;
        }
    }

    /**
     * Insert a new sibling node before the role node.
     *
     * @param roleNode node to insert before
     * @param newNode  node to insert
     * @return Node the inserted node, or null if the role node has no parent
     */
    static public Node insertBefore(Node roleNode, Node newNode) {
        Node parent = roleNode.getParentNode();
        if (parent == null) {
            return null;
        }
        // The DOM insertBefore returns the inserted node, which becomes this method's result.
        Node other = parent.insertBefore(newNode, roleNode);
        return other;
    }

    /**
     * Insert a new text before given node.
     *
     * @param roleNode node to insert before
     * @param newText  text to insert as new node
     * @return Node newly inserted text node
     */
    static public Node insertTextBefore(Node roleNode, String newText) {
        // The text node is created even when roleNode has no parent; in that case it is left
        // unattached and null is returned.
        Document document = roleNode.getOwnerDocument();
        Node newNode = document.createTextNode(newText);
        return insertBefore(roleNode, newNode);
    }

    /**
     * Insert a new sibling node after the role node.
     *
     * @param roleNode node to insert after
     * @param newNode  node to insert
     * @return Node the inserted node, or null if the role node has no parent
     */
    static public Node insertAfter(Node roleNode, Node newNode) {
        Node parent = roleNode.getParentNode();
        if (parent == null) {
            return null;
        }
        // When roleNode is the last child, its next sibling is null, and DOM insertBefore with a
        // null reference appends at the end.
        Node other = parent.insertBefore(newNode, roleNode.getNextSibling());
        return other;
    }

    static public Node insertTextAfter(Node roleNode, String text) {
        Document document = roleNode.getOwnerDocument();
        Node newNode = document.createTextNode(text);
        return insertAfter(roleNode, newNode);
    }

    /**
     * Detached nodes are left alone instead of raising an error.
     */
    static public void removeNode(Node node) {
        Node parent = node.getParentNode();
        if (parent == null) {
            return;
        }
        parent.removeChild(node);
    }

    /**
     * Does nothing when roleNode has no parent, so newNode stays where it was.
     */
    static public void replaceNode(Node roleNode, Node newNode) {
        Node parent = roleNode.getParentNode();
        if (parent == null) {
            return;
        }
        parent.replaceChild(newNode, roleNode);
    }

    static public void replaceWithText(Node roleNode, String text) {
        Document document = roleNode.getOwnerDocument();
        Node newNode = document.createTextNode(text);
        replaceNode(roleNode, newNode);
    }

    /**
     * Each value that is not a Node becomes a text node via String.valueOf, so null becomes the
     * text "null".
     */
    static public void insertChildren(Node node, boolean insertAtBegin, Object... children) {
        // The reference node is fixed before the loop. With insertAtBegin, every child goes in
        // front of the original first child, so the children keep their argument order. Otherwise,
        // or when node has no children, the reference is null and each child is appended.
        Node insertBefore = insertAtBegin ? node.getFirstChild() : null;
        for (Object child : children) {
            node.insertBefore(
                    child instanceof Node
                            ? (Node) child
                            : node.getOwnerDocument().createTextNode(String.valueOf(child)),
                    insertBefore
            );
        }
    }

    /**
     * Returns null when the parent is not an Element, such as a document or fragment, or when
     * there is no parent.
     */
    static public Element getParentElement(Node node) {
        Node parent = node.getParentNode();
        if (parent instanceof Element) {
            return (Element) parent;
        }
        return null;
    }

    /**
     * Climbs parent links to the topmost node; a detached node or subtree root returns itself.
     */
    static public Node getRoot(Node node) {
        Node root = node;
        while (root.getParentNode() != null) root = root.getParentNode();
        return root;
    }

    public static Node getRootNode(Node node) {
        return getRoot(node);
    }

    public static boolean isConnected(Node node) {
        return isInDocument(node);
    }

    public static void insertNodes(Node node, boolean insertAtBegin, Object... children) {
        insertChildren(node, insertAtBegin, children);
    }

    /**
     * The log of the document, or null when the document keeps none.
     */
    public static com.dallator.util.Log getLogger(Document document) {
        return document instanceof com.dallator.xml.core.model.dom.PSVIDocumentImplExt
                ? ((com.dallator.xml.core.model.dom.PSVIDocumentImplExt) document).getLog() : null;
    }

    /**
     * True only when the topmost ancestor is the owner document itself, so nodes in a detached
     * subtree give false.
     */
    public static boolean isInDocument(Node node) {
        return getRoot(node) == node.getOwnerDocument();
    }
}
