/*
 * Lets matching code see the DOM as it was before the mutation that a MutationEvent reports. The
 * simple accessors read the event's target, related node, previous value or attrChange field,
 * depending on the event kind. The compound accessors give the pre-mutation name, value, parent,
 * child or sibling when the node asked about is the one the event touched, and the live DOM value
 * otherwise. Event kinds are recognised by comparing the hash code of the type string with the
 * constants. For the tree-walking and value accessors, a null event means no mutation, so they
 * read the live DOM.
 */
package com.dallator.css.parser.selectors;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.d.b_2;
import org.w3c.dom.events.MutationEvent;

/**
 * accessor methods to extract low-level modification data out of MutationEvent
 * objects.
 */
public final class ModificationData {
	// event types are compared by the hash code of their type string
	public static final int INSERTED = "DOMNodeInserted".hashCode(); //$NON-NLS-1$

	public static final int REMOVED = "DOMNodeIsRemoved".hashCode(); //$NON-NLS-1$

	public static final int CHARACTER_MODIFIED = "DOMCharacterDataModified".hashCode(); //$NON-NLS-1$

	public static final int ATTRIBUTE_CHANGED = "DOMAttrModified".hashCode(); //$NON-NLS-1$

	public static final int RENAME_ELEMENT = "DOMElementNameChanged".hashCode(); //$NON-NLS-1$

	// STRUCTURAL MODIFICATIONS
	public static final Node insertedNode(final MutationEvent e) {
		// The kind check runs only when assertions are enabled; otherwise an event of another kind
		// just yields its target.
		assert (e.getType().hashCode() == INSERTED);
		return (Node) e.getTarget();
	}

	public static final Node insertParent(final MutationEvent e) {
		assert (e.getType().hashCode() == INSERTED);
		return e.getRelatedNode();
	}

	/**
	 * For a removal, the event target is the parent, so the removed node itself comes from the
	 * related node.
	 */
	public static final Node removedNode(final MutationEvent e) {
		assert (e.getType().hashCode() == REMOVED);
		return e.getRelatedNode();
	}

	static final Node getRemovedChild(final MutationEvent e) {
		assert (e.getType().hashCode() == REMOVED);
		// The position of removed child is
		// encoded in the Mutation event's attrChange field,
		// which is of type short.
		final short attrChange = e.getAttrChange();
		// The result is the node now at the removed node's old index, which is its former next
		// sibling. Example: with children A,B,C and B removed at index 1, the children are now
		// A,C, so item(1) gives C. If C is removed at index 2, item(2) gives null. A negative
		// index also gives null.
		return (attrChange >= 0) ? removedParent(e).getChildNodes().item(attrChange) : null;
	}

	public static final Node removedParent(final MutationEvent e) {
		assert (e.getType().hashCode() == REMOVED);
		return (Node) e.getTarget();
	}

	// CHARACTER DATA MODIFICATIONS
	private static final CharacterData getCharacterDataTarget(final MutationEvent e) {
		assert (e.getType().hashCode() == CHARACTER_MODIFIED);
		return (CharacterData) e.getTarget();
	}

	private static final String getPreviousCharacterData(final MutationEvent e) {
		assert (e.getType().hashCode() == CHARACTER_MODIFIED);
		return e.getPrevValue();
	}

	// ATTRIBUTE MODIFICATIONS
	public static final Attr changedAttribute(final MutationEvent e) {
		assert (e.getType().hashCode() == ATTRIBUTE_CHANGED);
		return (Attr) e.getRelatedNode();
	}

	private static final String getPreviousAttrValue(final MutationEvent e) {
		assert (e.getType().hashCode() == ATTRIBUTE_CHANGED);
		return e.getPrevValue();
	}

	public static final Element attributeOwnerElement(final MutationEvent e) {
		assert (e.getType().hashCode() == ATTRIBUTE_CHANGED);
		return (Element) e.getTarget();
	}

	// RENAME ELEMENT
	public static final Element renamedElement(final MutationEvent e) {
		assert (e.getType().hashCode() == RENAME_ELEMENT);
		return (Element) e.getTarget();
	}

	private static final String getPreviousElementName(final b_2 e) {
		assert (e.getType().hashCode() == RENAME_ELEMENT);
		return e.getPrevNodeName();
	}

	private static final String getPreviousNamespace(final b_2 e) {
		assert (e.getType().hashCode() == RENAME_ELEMENT);
		return e.getPrevNamespaceURI();
	}

	// compound accessors
	// -------------------------------------------------------
	// element name change
	static final String getElementLocalName(final MutationEvent m, final Element e) {
		assert (e != null);
		// The old name is returned only when this exact element is the renamed one; any other
		// element reports its current local name.
		return ((m != null) && (m.getType().hashCode() == RENAME_ELEMENT) && (e == renamedElement(m)))
				? getPreviousElementName((b_2) m) : e.getLocalName();
	}

	static final String getElementNamespace(final MutationEvent m, final Element e) {
		assert (e != null);
		return ((m != null) && (m.getType().hashCode() == RENAME_ELEMENT) && (e == renamedElement(m)))
				? getPreviousNamespace((b_2) m) : e.getNamespaceURI();
	}

	// generic node
	static final Node getMutatedNode(final MutationEvent m) {
		// A removed node is the related node, because the target of a removal is its parent; for
		// every other kind the target is the mutated node.
		return (m != null) ? ((m.getType().hashCode() == REMOVED) ? removedNode(m) : (Node) m.getTarget()) : null;
	}

	static final Node getMutatedParent(final MutationEvent m) {
		// A removed node is already detached, so its parent comes from the event target rather
		// than from getParentNode.
		return (m != null) ? ((m.getType().hashCode() == REMOVED) ? removedParent(m)
				: ((Node) m.getTarget()).getParentNode()) : null;
	}

	// character data
	static final String getCharacterData(final MutationEvent m, final CharacterData d) {
		return ((m != null) && (m.getType().hashCode() == CHARACTER_MODIFIED) && (d == getCharacterDataTarget(m)))
				? getPreviousCharacterData(m) : d.getData();
	}

	// attribute
	static final String getAttrValue(final MutationEvent m, final Attr a) {
		assert (a != null);
		// Only the attribute that this event changed reports its previous value; every other
		// attribute reports its live value.
		return ((m != null) && (m.getType().hashCode() == ATTRIBUTE_CHANGED) && (a == changedAttribute(m)))
				? getPreviousAttrValue(m) : a.getValue();
	}

	static final MutationEvent filterByParent(final MutationEvent m, final Node parent) {
		assert (parent != null);
		// Identity comparison: the event is kept only if it touched a child of exactly this
		// parent, and otherwise it is dropped as null.
		return (m != null) ? (getMutatedParent(m) == parent ? m : null) : null;
	}

	public static final Node getParentNode(final MutationEvent e, final Node n) {
		assert (n != null);
		// The removed node has no live parent, so its old parent is taken from the event.
		return ((e != null) && (e.getType().hashCode() == REMOVED) && (n == removedNode(e))) ? removedParent(e)
				: n.getParentNode();
	}

	public static final Node getFirstChild(final MutationEvent e, final Node p) {
		assert (p != null);
		final Node firstChild = p.getFirstChild();
		if (e != null) {
			final int type = e.getType().hashCode();
			if (type == INSERTED) {
				// An inserted node at the front is skipped, which gives the first child as it was
				// before the insertion.
				return firstChild == insertedNode(e) ? firstChild.getNextSibling() : firstChild;
			} else if (type == REMOVED) {
				// Index 0 means the removed node was the first child, and the live first child is
				// its former next sibling.
				if (p == removedParent(e) && e.getAttrChange() == 0) {
					assert (firstChild == getRemovedChild(e));
					return removedNode(e);
				}
			}
		}
		return firstChild;
	}

	public static final Node getLastChild(final MutationEvent e, final Node p) {
		assert (p != null);
		if (e != null) {
			final int type = e.getType().hashCode();
			if (type == INSERTED) {
				final Node lastChild = p.getLastChild();
				return lastChild == insertedNode(e) ? lastChild.getPreviousSibling() : lastChild;
			} else if (type == REMOVED) {
				final Node removedParent = removedParent(e);
				if (p == removedParent) {
					// the removed node was located at the end of the child list
					if (e.getAttrChange() == removedParent.getChildNodes().getLength()) {
						assert (getRemovedChild(e) == null);
						return removedNode(e);
					} else {
						assert (getRemovedChild(e) != null);
					}
				}
			}
		}
		return p.getLastChild();
	}

	public static final Node getNextSibling(final MutationEvent e, final Node p) {
		assert (p != null);
		if (e != null) {
			final int type = e.getType().hashCode();
			if (type == INSERTED) {
				final Node nextSibling = p.getNextSibling();
				// The inserted node is skipped, so p's sibling from before the insertion is
				// returned.
				return nextSibling == insertedNode(e) ? nextSibling.getNextSibling() : nextSibling;
			} else if (type == REMOVED) {
				final Node removedNode = removedNode(e);
				// The removed node's old next sibling is the node now at its index, or null if it
				// was last.
				if (p == removedNode) {
					return getRemovedChild(e);
				} else {
					final Node nextSib = p.getNextSibling();
					// If p's next sibling took the removed node's slot, the removed node sat
					// between them. A null next sibling counts only under the removal parent,
					// where it means the removed node was last. Example: with A,B removed from
					// A,B, p=A has no next sibling, its parent matches, and B is returned.
					if ((nextSib != null || p.getParentNode() == removedParent(e))
							&& nextSib == getRemovedChild(e)) {
						return removedNode;
					}
				}
			}
		}
		return p.getNextSibling();
	}

	public static final Node getPreviousSibling(final MutationEvent e, final Node p) {
		assert (p != null);
		if (e != null) {
			final int type = e.getType().hashCode();
			if (type == INSERTED) {
				final Node prevSibling = p.getPreviousSibling();
				return prevSibling == insertedNode(e) ? prevSibling.getPreviousSibling() : prevSibling;
			} else if (type == REMOVED) {
				final Node firstRemoved = getRemovedChild(e);
				final Node removed = removedNode(e);
				// The node that took the removed node's slot had the removed node as its previous
				// sibling.
				if (p == firstRemoved) {
					return removed;
				} else if (p == removed) {
					// The removed node's previous sibling is the node before its replacement, or
					// the parent's last child if it was at the end.
					return (firstRemoved != null) ? firstRemoved.getPreviousSibling() : removedParent(e)
							.getLastChild();
				}
			}
		}
		return p.getPreviousSibling();
	}
}
