/*
 * Describes one change to a CSS node: a mutation code, the target node (kept as the EventObject
 * source), an optional related node, and, for attribute changes, the attribute name with its old
 * and new values. Each constructor funnels into the private one, which ends by calling validate.
 * validate normalizes the event: an unknown code, or a code missing the parts it needs, collapses
 * to CSSOM_NO_VALID_EVENT, and fields that a code does not use are cleared. Listeners can call
 * isValidEvent to skip such events.
 */
package com.dallator.css.dom.events;

import com.dallator.css.dom.AbstractCSSNode;

import java.util.EventObject;

public class StyleChangeEvent extends EventObject {

	/**
	 * Marker for an event that failed validation; any code outside 0..24 is also mapped to it.
	 */
	public static final short CSSOM_NO_VALID_EVENT = 0;

	/**
	 * Each kind comes as a triple (plain, _BEFORE, _AFTER), and validate treats the three codes of
	 * a triple alike.
	 */
	public static final short CSSOM_SUBTREE_MODIFIED = 1;
	public static final short CSSOM_SUBTREE_MODIFIED_BEFORE = 2;
	public static final short CSSOM_SUBTREE_MODIFIED_AFTER = 3;

	public static final short CSSOM_NODE_INSERTED = 4;
	public static final short CSSOM_NODE_INSERTED_BEFORE = 5;
	public static final short CSSOM_NODE_INSERTED_AFTER = 6;

	public static final short CSSOM_NODE_REMOVED = 7;
	public static final short CSSOM_NODE_REMOVED_BEFORE = 8;
	public static final short CSSOM_NODE_REMOVED_AFTER = 9;

	public static final short CSSOM_NODE_INSERTED_INTO_STYLESHEET = 10;
	public static final short CSSOM_NODE_INSERTED_INTO_STYLESHEET_BEFORE = 11;
	public static final short CSSOM_NODE_INSERTED_INTO_STYLESHEET_AFTER = 12;

	public static final short CSSOM_NODE_REMOVED_FROM_STYLESHEET = 13;
	public static final short CSSOM_NODE_REMOVED_FROM_STYLESHEET_BEFORE = 14;
	public static final short CSSOM_NODE_REMOVED_FROM_STYLESHEET_AFTER = 15;

	public static final short CSSOM_NODE_ENABLED = 16;
	public static final short CSSOM_NODE_ENABLED_BEFORE = 17;
	public static final short CSSOM_NODE_ENABLED_AFTER = 18;

	public static final short CSSOM_NODE_DISABLED = 19;
	public static final short CSSOM_NODE_DISABLED_BEFORE = 20;
	public static final short CSSOM_NODE_DISABLED_AFTER = 21;

	public static final short CSSOM_ATTR_MODIFIED = 22;
	public static final short CSSOM_ATTR_MODIFIED_BEFORE = 23;
	public static final short CSSOM_ATTR_MODIFIED_AFTER = 24;

	private AbstractCSSNode sourceNode;
	private AbstractCSSNode relatedNode;
	private short mutationType;
	private String attrName;
	private Object beforeValue;
	private Object afterValue;

	/**
	 * Every public constructor delegates here, so validate runs only after all fields are assigned
	 * and can rewrite any of them.
	 */
	private StyleChangeEvent(AbstractCSSNode source,
			short mutationType, AbstractCSSNode relatedNode,
			String attrName, Object beforeValue, Object afterValue) {
		super(source);
		this.mutationType = mutationType;
		this.relatedNode = relatedNode;
		this.attrName = attrName;
		this.beforeValue = beforeValue;
		this.afterValue = afterValue;
		validate();
	}

	/**
	 * For structural changes; the attribute fields start as null. Insert and remove codes also
	 * need a non-null relatedNode, or the event becomes invalid.
	 */
	public StyleChangeEvent(AbstractCSSNode source,
			short mutationType, AbstractCSSNode relatedNode) {
		this(source, mutationType, relatedNode, null, null, null);
	}

	/**
	 * The code is fixed to CSSOM_ATTR_MODIFIED and the related node is the source itself, so the
	 * relatedNode check in validate reduces to source being non-null.
	 */
	public StyleChangeEvent(AbstractCSSNode source,
			String attrName, Object beforeValue, Object afterValue) {
		this(source, CSSOM_ATTR_MODIFIED, source, attrName, beforeValue, afterValue);
	}

	/**
	 * Never throws; a bad combination only turns mutationType into CSSOM_NO_VALID_EVENT. Here
	 * source is the inherited EventObject field set by super(source).
	 */
	private void validate() {
		switch (mutationType) {

		// default falls through into the invalid case, e.g. code 25 is stored as 0.
		default:
		case CSSOM_NO_VALID_EVENT:
			mutationType = CSSOM_NO_VALID_EVENT;
			break;

		case CSSOM_SUBTREE_MODIFIED:
		case CSSOM_SUBTREE_MODIFIED_BEFORE:
		case CSSOM_SUBTREE_MODIFIED_AFTER:
		case CSSOM_NODE_INSERTED_INTO_STYLESHEET:
		case CSSOM_NODE_INSERTED_INTO_STYLESHEET_BEFORE:
		case CSSOM_NODE_INSERTED_INTO_STYLESHEET_AFTER:
		case CSSOM_NODE_REMOVED_FROM_STYLESHEET:
		case CSSOM_NODE_REMOVED_FROM_STYLESHEET_BEFORE:
		case CSSOM_NODE_REMOVED_FROM_STYLESHEET_AFTER:
		case CSSOM_NODE_ENABLED:
		case CSSOM_NODE_ENABLED_BEFORE:
		case CSSOM_NODE_ENABLED_AFTER:
		case CSSOM_NODE_DISABLED:
		case CSSOM_NODE_DISABLED_BEFORE:
		case CSSOM_NODE_DISABLED_AFTER:
			// These codes need only a target; a related node or attribute data passed in is
			// discarded.
			if (source != null) {
				relatedNode = null;
				attrName = null;
				beforeValue = null;
				afterValue = null;
			} else {
				mutationType = CSSOM_NO_VALID_EVENT;
			}
			break;

		case CSSOM_NODE_INSERTED:
		case CSSOM_NODE_INSERTED_BEFORE:
		case CSSOM_NODE_INSERTED_AFTER:
		case CSSOM_NODE_REMOVED:
		case CSSOM_NODE_REMOVED_BEFORE:
		case CSSOM_NODE_REMOVED_AFTER:
			// Insert and remove need both the target and the related node.
			if (source != null && relatedNode != null) {
				attrName = null;
				beforeValue = null;
				afterValue = null;
			} else {
				mutationType = CSSOM_NO_VALID_EVENT;
			}
			break;

		case CSSOM_ATTR_MODIFIED:
		case CSSOM_ATTR_MODIFIED_BEFORE:
		case CSSOM_ATTR_MODIFIED_AFTER:
			// A change between equal non-null values is a no-op and becomes invalid, e.g. "red" to
			// "red". A null on either side, such as null to "red", stays valid.
			if (attrName != null && relatedNode != null) {
				if (beforeValue != null && afterValue != null &&
						beforeValue.equals(afterValue)) {
					mutationType = CSSOM_NO_VALID_EVENT;
				}
				// This assigns the private sourceNode field, not EventObject's source, so
				// getTargetNode() still returns the node.
				sourceNode = null;
			} else {
				mutationType = CSSOM_NO_VALID_EVENT;
			}
			break;

		}
	}

	/**
	 * False for any event that validate rejected.
	 */
	public boolean isValidEvent() {
		return mutationType != CSSOM_NO_VALID_EVENT;
	}

	/**
	 * The public constructors accept only AbstractCSSNode as the source, so this cast holds.
	 */
	public AbstractCSSNode getTargetNode() {
		return (AbstractCSSNode) getSource();
	}

	public short getMutationType() {
		return mutationType;
	}

	public AbstractCSSNode getRelatedNode() {
		return relatedNode;
	}

	public String getAttrName() {
		return attrName;
	}

	public Object getBeforeValue() {
		return beforeValue;
	}

	public Object getAfterValue() {
		return afterValue;
	}

}
