/*
 * Answers DOM navigation and value queries as the tree stood before the change a MutationEvent
 * describes. Each query takes the event, which may be null for no pending change, and uses the
 * live DOM call unless the event concerns the node asked about. Event kinds are told apart by the
 * hash of the type string. For insertions the target is the new node and the related node its
 * parent; for removals the target is the parent, the related node the removed node, and attrChange
 * its former index.
 */
package com.dallator.css.parser.selectors;

import org.w3c.dom.Attr;
import org.w3c.dom.CharacterData;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.events.MutationEvent;
import org.w3c.dom.events.MutationNameEvent;

public final class ModificationData {

	/**
	 * Each constant is a String hashCode compared with event.getType().hashCode(); the assertions
	 * in the accessors only run when Java assertions are enabled.
	 */
	public static final int INSERTED="DOMNodeInserted".hashCode();
	public static final int REMOVED="DOMNodeIsRemoved".hashCode();
	public static final int CHARACTER_MODIFIED="DOMCharacterDataModified".hashCode();
	public static final int ATTRIBUTE_CHANGED="DOMAttrModified".hashCode();
	public static final int RENAME_ELEMENT="DOMElementNameChanged".hashCode();

	public static final Node insertedNode(MutationEvent event) {
		assert event.getType().hashCode()==INSERTED;

		return (Node)event.getTarget();
	}

	public static final Node insertParent(MutationEvent event) {
		assert event.getType().hashCode()==INSERTED;

		return event.getRelatedNode();
	}

	public static final Node removedNode(MutationEvent event) {
		assert event.getType().hashCode()==REMOVED;

		return event.getRelatedNode();
	}

	//For removals the attrChange field carries the index of the removed child
	static final Node removedChildAt(MutationEvent event) {
		assert event.getType().hashCode()==REMOVED;

		int index=event.getAttrChange();

		// A negative index means no slot was recorded; otherwise item returns the child now in the
		// removed node's old slot, or null if it was last.
		if (index>=0) {
			return removedParent(event).getChildNodes().item(event.getAttrChange());
		} else {
			return null;
		}
	}

	public static final Node removedParent(MutationEvent event) {
		assert event.getType().hashCode()==REMOVED;

		return (Node)event.getTarget();
	}

	private static final CharacterData characterDataTarget(MutationEvent event) {
		assert event.getType().hashCode()==CHARACTER_MODIFIED;

		return (CharacterData)event.getTarget();
	}

	private static final String previousCharacterValue(MutationEvent event) {
		assert event.getType().hashCode()==CHARACTER_MODIFIED;

		return event.getPrevValue();
	}

	public static final Attr changedAttribute(MutationEvent event) {
		assert event.getType().hashCode()==ATTRIBUTE_CHANGED;

		return (Attr)event.getRelatedNode();
	}

	private static final String previousAttributeValue(MutationEvent event) {
		assert event.getType().hashCode()==ATTRIBUTE_CHANGED;

		return event.getPrevValue();
	}

	public static final Element attributeOwnerElement(MutationEvent event) {
		assert event.getType().hashCode()==ATTRIBUTE_CHANGED;

		return (Element)event.getTarget();
	}

	public static final Element renamedElement(MutationEvent event) {
		assert event.getType().hashCode()==RENAME_ELEMENT;

		return (Element)event.getTarget();
	}

	private static final String previousNodeName(MutationNameEvent event) {
		assert event.getType().hashCode()==RENAME_ELEMENT;

		return event.getPrevNodeName();
	}

	private static final String previousNamespaceUri(MutationNameEvent event) {
		assert event.getType().hashCode()==RENAME_ELEMENT;

		return event.getPrevNamespaceURI();
	}

	static final String localNameOf(MutationEvent event, Element element) {
		assert element!=null;
		// Only a rename event targeting this very element yields the name from before the rename;
		// any other event, or none, reads the current local name.
		return event!=null && event.getType().hashCode()==RENAME_ELEMENT && element==renamedElement(event)?
				previousNodeName((MutationNameEvent)event):
				element.getLocalName();
	}

	static final String namespaceUriOf(MutationEvent event, Element element) {
		assert element!=null;
		return event!=null && event.getType().hashCode()==RENAME_ELEMENT && element==renamedElement(event)?
				previousNamespaceUri((MutationNameEvent)event):
				element.getNamespaceURI();
	}

	static final Node affectedNode(MutationEvent event) {
		// A removal reports the removed node, carried as the related node; every other kind
		// reports the event target.
		return event!=null?
				(event.getType().hashCode()==REMOVED? removedNode(event): (Node)event.getTarget()):
				null;
	}

	static final Node affectedParent(MutationEvent event) {
		// A removal's target already is the parent; otherwise the parent is read from the target,
		// so a parentless target yields null.
		return event!=null?
				(event.getType().hashCode()==REMOVED? removedParent(event): ((Node)event.getTarget()).getParentNode()):
				null;
	}

	static final String dataBefore(MutationEvent event, CharacterData data) {
		return event!=null && event.getType().hashCode()==CHARACTER_MODIFIED && data==characterDataTarget(event)?
				previousCharacterValue(event):
				data.getData();
	}

	static final String attributeValueBefore(MutationEvent event, Attr attribute) {
		assert attribute!=null;
		return event!=null && event.getType().hashCode()==ATTRIBUTE_CHANGED && attribute==changedAttribute(event)?
				previousAttributeValue(event):
				attribute.getValue();
	}

	static final MutationEvent eventAffectingParent(MutationEvent event, Node node) {
		assert node!=null;
		// The event is passed on only when node is its affected parent, and null is returned
		// elsewhere.
		return event!=null?(affectedParent(event)==node?event:null):null;
	}

	public static final Node getParentNode(MutationEvent event, Node node) {
		assert node!=null;
		return event!=null && event.getType().hashCode()==REMOVED && node==removedNode(event)?
				removedParent(event):
				node.getParentNode();
	}

	public static final Node getFirstChild(MutationEvent event, Node node) {
		assert node!=null;
		Node target=node.getFirstChild();

		if (event!=null) {
			int eventHash=event.getType().hashCode();

			if (eventHash==REMOVED) {
				// Index 0 means the removed node used to be first, so it comes ahead of the
				// current first child.
				if (node==removedParent(event) && event.getAttrChange()==0) {
					assert target==removedChildAt(event);
					target=removedNode(event);
				}
			} else if (eventHash==INSERTED) {
				// An inserted node that is now first is skipped so the earlier first child is
				// returned; no parent check is needed since only a child of node can be its first
				// child.
				if (target==insertedNode(event)) {
					target=target.getNextSibling();
				}
			}
		}

		return target;
	}

	public static final Node getLastChild(MutationEvent event, Node node) {
		assert node!=null;
		Node target;

		if (event!=null) {
			int eventHash=event.getType().hashCode();

			if (eventHash==INSERTED) {
				target=node.getLastChild();

				if (target==insertedNode(event)) {
					target=target.getPreviousSibling();
				}
			} else if (eventHash==REMOVED) {
				Node removedParent=removedParent(event);

				if (node==removedParent ) {
					// An index equal to the child count means the removed node was last: with A,
					// B, C and C removed at index 2, two children remain, so C is returned.
					if (event.getAttrChange()==removedParent.getChildNodes().getLength()) {
						assert removedChildAt(event)==null;
						target=removedNode(event);
					} else {
						assert removedChildAt(event)!=null;

						target=node.getLastChild();
					}
				} else {
					target=node.getLastChild();
				}
			} else {
				target=node.getLastChild();
			}
		} else {
			target=node.getLastChild();
		}

		return target;
	}

	public static final Node getNextSibling(MutationEvent event, Node node) {
		assert node!=null;
		Node target;

		if (event!=null) {
			int eventHash=event.getType().hashCode();

			if (eventHash==INSERTED) {
				target=node.getNextSibling();

				if (target==insertedNode(event)) {
					target=target.getNextSibling();
				}
			} else if (eventHash==REMOVED) {
				Node removedNode=removedNode(event);
				if (node==removedNode) {
					target=removedChildAt(event);
				} else {
					target=node.getNextSibling();

					// The non-null or same-parent guard keeps an unrelated last child from
					// matching a null slot; with A, B, C and C removed, B's next sibling is null,
					// item(2) is null, so C is returned.
					if ((target!=null || node.getParentNode()==removedParent(event)) && target==removedChildAt(event)) {
						target=removedNode;
					}
				}
			} else {
				target=node.getNextSibling();
			}
		} else {
			target=node.getNextSibling();
		}

		return target;
	}

	public static final Node getPreviousSibling(MutationEvent event, Node node) {
		assert node!=null;
		Node target;

		if (event!=null) {
			int eventHash=event.getType().hashCode();

			if (eventHash==INSERTED) {
				target=node.getPreviousSibling();

				if (target==insertedNode(event)) {
					target=target.getPreviousSibling();
				}
			} else if (eventHash==REMOVED) {
				Node removedSibling=removedChildAt(event);
				Node removedNode=removedNode(event);

				// The child now holding the removed index had the removed node just before it.
				if (node==removedSibling) {
					target=removedNode;
				} else {
					if (node==removedNode) {
						// With A, B, C and B removed at index 1, C now holds the slot, so A is
						// returned; an empty slot means the removed node was last and the parent's
						// last child preceded it.
						target=removedSibling!=null?removedSibling.getPreviousSibling():removedParent(event).getLastChild();
					} else {
						target=node.getPreviousSibling();
					}
				}
			} else {
				target=node.getPreviousSibling();
			}
		} else {
			target=node.getPreviousSibling();
		}

		return target;
	}
}
