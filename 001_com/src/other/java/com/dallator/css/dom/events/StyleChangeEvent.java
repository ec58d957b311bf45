/*
 * Describes one change to a CSS node as an event with a numeric mutation type and, depending on
 * that type, a related node, an attribute name and the attribute's values before and after the
 * change. Both public constructors pass through the private one, which calls normalize so that the
 * event keeps only the fields its type uses. An unknown type, or a combination that lacks a node
 * or attribute name it needs, becomes CSSOM_NO_VALID_EVENT, which isValidEvent reports as false.
 * Listeners should check isValidEvent before reading the other getters.
 */
package com.dallator.css.dom.events;

import com.dallator.css.dom.AbstractCSSNode;

import java.util.EventObject;

public class StyleChangeEvent extends EventObject {
    /**
     * Codes run from 0 to 24; each kind of change has three codes (plain, _BEFORE and _AFTER), and
     * 0 marks an event that normalize rejected.
     */
    public static final short CSSOM_NO_VALID_EVENT = 0;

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

    private AbstractCSSNode targetNode;

    private AbstractCSSNode relatedNode;

    /**
     * May be rewritten by normalize to CSSOM_NO_VALID_EVENT, so it can differ from the type passed
     * to the constructor.
     */
    private short mutationType;

    private String attrName;

    private Object beforeValue;

    private Object afterValue;

    /**
     * Stores every argument first and normalizes last, because normalize reads and clears the
     * fields it has just been given.
     */
    private StyleChangeEvent(final AbstractCSSNode pSource, final short pMutationType, final AbstractCSSNode pRelatedNode, final String pAttrName, final Object pBeforeValue, final Object pAfterValue) {
        super(pSource);
        mutationType = pMutationType;
        relatedNode = pRelatedNode;
        attrName = pAttrName;
        beforeValue = pBeforeValue;
        afterValue = pAfterValue;
        normalize();
    }

    public StyleChangeEvent(final AbstractCSSNode pSource, final short pMutationType, final AbstractCSSNode pRelatedNode) {
        this(pSource, pMutationType, pRelatedNode, null, null, null);
    }

    /**
     * Attribute changes pass the source node as the related node too; normalize then clears
     * source, so the changed node is read through getRelatedNode, not getTargetNode.
     */
    public StyleChangeEvent(final AbstractCSSNode pSource, final String pAttrName, final Object pBeforeValue, final Object pAfterValue) {
        this(pSource, CSSOM_ATTR_MODIFIED, pSource, pAttrName, pBeforeValue, pAfterValue);
    }

    /**
     * Clears the fields a mutation type does not use, and downgrades the type to
     * CSSOM_NO_VALID_EVENT when a field it needs is missing.
     */
    private void normalize() {
        switch (mutationType) {
            case CSSOM_NO_VALID_EVENT:
                break;
            case CSSOM_NODE_INSERTED:
            case CSSOM_NODE_INSERTED_BEFORE:
            case CSSOM_NODE_INSERTED_AFTER:
            case CSSOM_NODE_REMOVED:
            case CSSOM_NODE_REMOVED_BEFORE:
            case CSSOM_NODE_REMOVED_AFTER:
                // Insert and remove events need both the source and the related node; the
                // attribute fields are dropped.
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
                if (attrName == null || relatedNode == null) {
                    mutationType = CSSOM_NO_VALID_EVENT;
                } else {
                    // A no-op change is detected only when both values are non-null: before and
                    // after equal by equals make the event invalid, while a null on either side
                    // keeps it valid.
                    if (beforeValue != null && afterValue != null) {
                        if (beforeValue.equals(afterValue)) {
                            mutationType = CSSOM_NO_VALID_EVENT;
                        }
                    }
                    // attribute events: remove target (=related) node
                    source = null;
                }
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
                // These types keep only the source node; a related node is cleared even when one
                // was given.
                if (source != null) {
                    relatedNode = null;
                    attrName = null;
                    beforeValue = null;
                    afterValue = null;
                } else {
                    mutationType = CSSOM_NO_VALID_EVENT;
                }
                break;
            // Any code not listed above, such as 25 or a negative number, is rejected.
            default:
                mutationType = CSSOM_NO_VALID_EVENT;
        }
    }

    public boolean isValidEvent() {
        return mutationType != CSSOM_NO_VALID_EVENT;
    }

    /**
     * Returns null for attribute events, since normalize cleared source for them.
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
