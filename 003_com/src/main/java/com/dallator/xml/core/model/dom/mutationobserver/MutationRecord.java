package com.dallator.xml.core.model.dom.mutationobserver;

import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.javascript.dom.MutationRecordProto;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Each MutationRecord represents an individual DOM mutation. The {@link #getType type} of the mutation
 * determines what additional information is available.
 *
 */
public class MutationRecord implements MutationRecordProto {

    /**
     * Shared default for records whose data carries no node list. It holds a zero-length array,
     * and NodeListImpl has no method that adds nodes.
     */
    private static final NodeListImpl emptyList = new NodeListImpl();
    final private MutationRecordType type;
    final private Node target;
    private NodeList addedNodes = emptyList;
    private NodeList removedNodes = emptyList;
    private Node previousSibling;
    private Node nextSibling;
    private String attributeName;
    private String attributeNamespace;
    private String oldValue;

    /**
     * Note the order: removed nodes come before added nodes. A null list becomes a new empty list,
     * so the node-list getters never return null. The sibling and attribute fields stay null.
     */
    public MutationRecord(MutationRecordType type, Node target, NodeList removedNodes, NodeList addedNodes) {
        this.type = type;
        this.target = target;
        if (addedNodes != null) {
            this.addedNodes = addedNodes;
        } else {
            this.addedNodes = new NodeListImpl();
        }
        if (removedNodes != null) {
            this.removedNodes = removedNodes;
        } else {
            this.removedNodes = new NodeListImpl();
        }
    }

    /**
     * The cast in each case assumes that the MutationData subclass matches its type; a mismatch
     * throws ClassCastException. Fields the type does not use stay null, and oldValue is dropped
     * for CHILD_LIST.
     */
    public MutationRecord(MutationData mutationData, String oldValue) {
        type = mutationData.type;
        target = mutationData.target;
        switch (type) {
            case ATTRIBUTES:
                attributeName = ((MutationData.MutationDataAttributes) mutationData).name;
                attributeNamespace = ((MutationData.MutationDataAttributes) mutationData).namespace;
                this.oldValue = oldValue;
                break;
            case CHARACTER_DATA:
                this.oldValue = oldValue;
                break;
            case CHILD_LIST:
                MutationData.MutationDataChildList dataList = (MutationData.MutationDataChildList) mutationData;
                // A null list keeps the shared empty default.
                if (dataList.addedNodes != null) {
                    addedNodes = dataList.addedNodes;
                }
                if (dataList.removedNodes != null) {
                    removedNodes = dataList.removedNodes;
                }
                previousSibling = dataList.previousSibling;
                nextSibling = dataList.nextSibling;
                break;
        }
    }

    /**
     * Returns the DOM string, e.g. "childList", not the enum constant name.
     */
    public String getType() {
        return type.toString();
    }

    /**
     * Returns the Node whose data or child list, depending on the type, was affected; or, if type is attributes, whose attribute list was affected.
     *
     * @return the whose data or child list, depending on the type, was affected; or, if type is attributes, whose attribute list was affected.
     */
    public Node getTarget() {
        return target;
    }

    public NodeList getAddedNodes() {
        return addedNodes;
    }

    public NodeList getRemovedNodes() {
        return removedNodes;
    }

    /**
     * Returns the previous sibling of the changed child(ren), or null if there is no such node.
     */
    public Node getPreviousSibling() {
        return previousSibling;
    }

    /**
     * Returns the next sibling of the changed child(ren), or null if there is no such node.
     */
    public Node getNextSibling() {
        return nextSibling;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public String getAttributeNamespace() {
        return attributeNamespace;
    }

    public String getOldValue() {
        return oldValue;
    }

    /**
     * Immutable NodeList implementation.
     *
     */
    public static class NodeListImpl implements NodeList {

        final private Node[] nodes;

        /**
         * The varargs array is stored as given, not copied.
         */
        public NodeListImpl(Node... nodes) {
            this.nodes = nodes;
        }

        @HideFromJs
        public static NodeListImpl fromNodeList(NodeList nodeList) {
            // Copies the current items into a new array, so later changes to a live list are not
            // reflected.
            Node[] nodes = new Node[nodeList.getLength()];
            for (int i = 0; i < nodeList.getLength(); i++) {
                nodes[i] = nodeList.item(i);
            }
            return new NodeListImpl(nodes);
        }

        @Override
        public Node item(int i) {
            // Only the upper bound is checked; a negative index throws
            // ArrayIndexOutOfBoundsException.
            if (i >= nodes.length) {
                return null;
            }
            return nodes[i];
        }

        @Override
        public int getLength() {
            return nodes.length;
        }

    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder
                .append("[Mutation Record | ")
                .append(target)
                .append(" type: '")
                .append(type)
                .append("' | ")
                .append(addedNodes.getLength())
                .append(" added")
                .append("; ")
                .append(removedNodes.getLength())
                .append(" removed");
        if (attributeName != null) {
            builder.append("; attribute: '").append(attributeName).append("'");
        }
        if (attributeNamespace != null) {
            builder.append("; namespace: '").append(attributeNamespace).append("'");
        }
        // For non-childList records, a null oldValue prints as 'null'.
        if (type != MutationRecordType.CHILD_LIST) {
            builder.append("; oldVal: '").append(oldValue).append("'");
        }
        builder.append("]");
        return builder.toString();
    }

}
