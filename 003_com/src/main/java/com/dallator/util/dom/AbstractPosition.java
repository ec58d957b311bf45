package com.dallator.util.dom;

import org.w3c.dom.Node;

/**
 * Base class of positions given by a container node and an offset.
 */
public abstract class AbstractPosition implements Comparable {

    /**
     * @return The container <code>Node</code> of this position.
     */
    public abstract Node getContainer();

    /**
     * @return The offset of this position relative to {@link #getContainer}.
     */
    public abstract int getOffset();

    /**
     * The node at or after this position, as defined by DomPosition.nodeAt.
     */
    public Node nodeAfter() {
        return DomPosition.nodeAt(getContainer(), getOffset());
    }

    public Node nodeBefore() {
        return DomPosition.nodeBefore(getContainer(), getOffset());
    }

    public Node nodeInDirection(boolean backward) {
        return backward ? nodeBefore() : nodeAfter();
    }

    /**
     * @return Indicates whether the container is a text, CDATA section, processing instruction or comment node.
     *         This implies that the {@link #getOffset offset} of this position counts characters rather than
     *         child nodes.
     */
    public boolean atCharacterNode() {
        return isCharacterNode(getContainer());
    }

    /**
     * @return Indicates whether the container is an element, attribute, entity reference, document or document
     * fragment node. This implies that this position indicates a place among <var>container</var>'s child nodes.
     */
    public boolean atContainerNode() {
        return isContainerNode(getContainer());
    }

    @Override
    public int compareTo(Object o) {
        if (o instanceof DomPosition) {
            DomPosition bp = (DomPosition) o;
            return DomPosition.compare(getContainer(), getOffset(), bp
                    .getContainer(), bp.getOffset());
        }
        // Non-DomPosition objects give INCOMPARABLE, which is Short.MIN_VALUE, so sorting treats
        // them as smaller.
        return DomPosition.INCOMPARABLE;
    }

    /**
     * Calculates a hash code for this position. The hash code equals to: <blockquote>
     *
     * <pre>
     * getContainer().hashCode() + (getOffset() * 1021)
     * </pre>
     *
     * </blockquote>
     *
     */
    @Override
    public int hashCode() {
        // Throws a NullPointerException for an empty position with a null container.
        return getContainer().hashCode() + (getOffset() * 1021);
    }

    /**
     * Compares two positions. Positions are equal if their container nodes and offsets match.
     *
     * @return was the comparison equivalent?
     *
     * @see #compareTo
     */
    @Override
    public boolean equals(Object source) {
        if (source == this) {
            return true;
        }
        if (source instanceof AbstractPosition) {
            AbstractPosition range = (AbstractPosition) source;
            return getOffset() == range.getOffset() &&
                getContainer() == range.getContainer();
        }
        return false;
    }

    @Override
    public String toString() {
        String className = getClass().getName();
        className = className.substring(className.lastIndexOf(".") + 1);
        return className + "[container=" + getContainer() + ", offset=" + getOffset() + "]";
    }

    public static final boolean sameContainerAndOffset(Node srcNode, int srcOffset, Node destNode, int destOffset) {
        return srcOffset == destOffset && srcNode == destNode;
    }

    public static boolean isCharacterNode(Node container) {
        if (container != null) {
            switch (container.getNodeType()) {
            case Node.TEXT_NODE:
            case Node.CDATA_SECTION_NODE:
            case Node.PROCESSING_INSTRUCTION_NODE:
            case Node.COMMENT_NODE:
                return true;
            }
        }
        return false;
    }

    public static boolean isContainerNode(Node container) {
        if (container != null) {
            switch (container.getNodeType()) {
            case Node.ELEMENT_NODE:
            case Node.ATTRIBUTE_NODE:
            case Node.ENTITY_REFERENCE_NODE:
            case Node.DOCUMENT_NODE:
            case Node.DOCUMENT_FRAGMENT_NODE:
                return true;
            }
        }
        return false;
    }

}
