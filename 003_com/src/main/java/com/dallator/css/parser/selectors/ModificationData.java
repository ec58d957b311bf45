/*
 * Answers DOM navigation and value queries as if a pending mutation had not yet taken effect: a
 * removed child still sits in its old parent, an inserted node is skipped, and old character data,
 * attribute values and element names are reported. Each query takes the event plus the node in
 * question, and a null event always falls through to the live DOM. The event type is recognised by
 * comparing the hash code of getType() with the constants below. For removal the target is the
 * former parent and the related node is the removed child, while for insertion the target is the
 * inserted node.
 */
package com.dallator.css.parser.selectors;

import com.dallator.w3c.dom.events.MutationNameEvent;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;

/**
 * Flattening of modification event data.
 */
public final class ModificationData {

    /**
     * These constants hold hash codes of type strings, so every type check compares
     * getType().hashCode() with them rather than the strings.
     */
    public static final int INSERTED = "DOMNodeInserted".hashCode();

    public static final int REMOVED = "DOMNodeIsRemoved".hashCode();

    public static final int CHARACTER_MODIFIED = "DOMCharacterDataModified".hashCode();

    public static final int ATTRIBUTE_CHANGED = "DOMAttrModified".hashCode();

    public static final int RENAME_ELEMENT = "DOMElementNameChanged".hashCode();

    public static final Node insertedNode(MutationEvent event) {
        return (Node) event.getTarget();
    }

    public static final Node insertParent(MutationEvent event) {
        return event.getRelatedNode();
    }

    /**
     * For a removal the related node is the removed child, whereas removedParent() takes the event
     * target as its former parent.
     */
    public static final Node removedNode(MutationEvent event) {
        return event.getRelatedNode();
    }

    /**
     * Returns the child of removedParent() at the position given by the
     * event's attribute change value.
     * 
     * @return the child node, or <code>null</code> if there is no event or
     *         the position is negative.
     */
    static final Node removedChildNode(MutationEvent event) {
        if (event == null) {
            return null;
        } else {
            // The attrChange field is read as the index the removed node had in its parent; a
            // negative value means no position.
            short r = event.getAttrChange();
            return r >= 0 ? removedParent(event).getChildNodes().item(r) : null;
        }
    }

    public static final Node removedParent(MutationEvent event) {
        return (Node) event.getTarget();
    }

    private static final CharacterData targetCharacterData(MutationEvent event) {
        return (CharacterData) event.getTarget();
    }

    private static final String prevValue(MutationEvent event) {
        return event.getPrevValue();
    }

    public static final Attr changedAttribute(MutationEvent event) {
        return (Attr) event.getRelatedNode();
    }

    private static final String prevAttrValue(MutationEvent event) {
        return event.getPrevValue();
    }

    public static final Element attributeOwnerElement(MutationEvent event) {
        return (Element) event.getTarget();
    }

    public static final Element renamedElement(MutationEvent event) {
        return (Element) event.getTarget();
    }

    private static final String prevNodeName(MutationNameEvent event) {
        return event.getPrevNodeName();
    }

    private static final String prevNamespaceUri(MutationNameEvent event) {
        return event.getPrevNamespaceURI();
    }

    /**
     * Only the element being renamed reports the previous node name carried by the event; any
     * other element or event yields the current local name.
     */
    static final String localNameOf(MutationEvent event, Element e) {
        return event != null
                && event.getType().hashCode() == RENAME_ELEMENT
                && e == renamedElement(event) ? prevNodeName((MutationNameEvent) event)
                : e.getLocalName();
    }

    static final String namespaceUriOf(MutationEvent event, Element e) {
        return event != null
                && event.getType().hashCode() == RENAME_ELEMENT
                && e == renamedElement(event) ? prevNamespaceUri((MutationNameEvent) event)
                : e.getNamespaceURI();
    }

    static final Node affectedNode(MutationEvent event) {
        if (event != null) {
            // A removal's target is the parent, so the removed child is taken from the related
            // node instead.
            return event.getType().hashCode() == REMOVED ? removedNode(event)
                    : (Node) event.getTarget();
        } else {
            return null;
        }
    }

    static final Node affectedParent(MutationEvent event) {
        if (event != null) {
            // A removal's target already is the parent, whereas other events need the target's own
            // parent.
            return event.getType().hashCode() == REMOVED ? removedParent(event)
                    : ((Node) event.getTarget()).getParentNode();
        } else {
            return null;
        }
    }

    /**
     * The old data is returned only for the exact node the character event targets; other nodes
     * give their live data.
     */
    static final String dataOf(MutationEvent event, CharacterData cd) {
        return event != null
                && event.getType().hashCode() == CHARACTER_MODIFIED
                && cd == targetCharacterData(event) ? prevValue(event)
                : cd.getData();
    }

    /**
     * The previous value applies only to the Attr named by the event; other attributes give their
     * current value.
     */
    static final String valueOf(MutationEvent event, Attr at) {
        return event != null
                && event.getType().hashCode() == ATTRIBUTE_CHANGED
                && at == changedAttribute(event) ? prevAttrValue(event)
                : at.getValue();
    }

    /**
     * Returns the event if the modification focusses the given parent.
     */
    static final MutationEvent eventForParent(MutationEvent event, Node parent) {
        if (event != null) {
            // Returns null when the event concerns another parent, so callers can treat it as
            // absent.
            return affectedParent(event) == parent ? event : null;
        } else {
            return null;
        }
    }

    /**
     * Determines the node for a removed node, which gets a virtual parent
     * element.
     */
    public static final Node getParentNode(MutationEvent event, Node node) {
        // The removed node still answers with its former parent, although the live DOM no longer
        // links them.
        return event != null && event.getType().hashCode() == REMOVED
                && node == removedNode(event) ? removedParent(event) : node
                .getParentNode();
    }

    public static final Node getFirstChild(MutationEvent event, Node parent) {
        Node r = parent.getFirstChild();

        if (event != null) {
            int type = event.getType().hashCode();
            if (type == REMOVED) {
                // An index of 0 means the removed node was the first child, so it is put back
                // ahead of the live first child.
                if (parent == removedParent(event)
                        && event.getAttrChange() == 0) {
                    return removedNode(event);
                }
            } else if (type == INSERTED && r == insertedNode(event)) {
                return r.getNextSibling();
            }
        }

        return r;
    }

    public static final Node getLastChild(MutationEvent event, Node parent) {

        if (event != null) {
            int type = event.getType().hashCode();
            if (type == INSERTED) {
                Node r = parent.getLastChild();
                return r == insertedNode(event) ? r.getPreviousSibling() : r;
            }
            if (type == REMOVED) {
                Node rp = removedParent(event);
                // Example: the parent now has 2 children and the index is 2, so the removed node
                // was third and last and is reported as the last child.
                if (parent == rp && event.getAttrChange() == rp.getChildNodes()
                        .getLength()) {
                    return removedNode(event);
                }
            }
        }

        return parent.getLastChild();
    }

    public static final Node getNextSibling(MutationEvent event, Node prev,
            Node next) {
        if (event != null) {
            int type = event.getType().hashCode();
            if (type == INSERTED) {
                Node r = prev.getNextSibling();
                return r == insertedNode(event) ? r.getNextSibling() : r;
            }
            if (type == REMOVED) {
                Node rn = removedNode(event);

                // The caller passes as next the node that followed the removed one, which is
                // handed back as its sibling.
                if (prev == rn) {
                    return next;
                } else {
                    Node r = prev.getNextSibling();
                    // A null live sibling matches only under the removed node's parent, meaning
                    // the removed node was the last child after prev.
                    if ((r != null || prev.getParentNode() == removedParent(event))
                            && r == next) {
                        return rn;
                    }
                }
            }
        }

        return prev.getNextSibling();
    }

    public static final Node getPreviousSibling(MutationEvent event,
            Node curNode, Node nextSibling) {
        Node p;

        if (event != null) {
            int type = event.getType().hashCode();
            if (type == INSERTED) {
                p = curNode.getPreviousSibling();
                return p == insertedNode(event) ? p.getPreviousSibling() : p;
            }
            if (type == REMOVED) {
                Node rn = removedNode(event);

                // The node that followed the removed one sees the removed node as its previous
                // sibling.
                if (curNode == nextSibling) {
                    return rn;
                }
                // The removed node's previous sibling is the one before its successor, or the
                // parent's last child when it was last.
                if (curNode == rn) {
                    return nextSibling != null ? nextSibling
                            .getPreviousSibling()
                            : removedParent(event).getLastChild();
                }
            }
        }

        return curNode.getPreviousSibling();
    }
}
