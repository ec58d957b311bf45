/*
 * Describes one DOM mutation before it becomes a record. The base keeps the final target and
 * record type, and each subclass adds public, mutable fields for its kind of change.
 * MutationObserverManager.queueMutationRecord walks from the target to pick observers, then casts
 * to the subclass to read oldValue, name and namespace. handleRemovedChild fills in removedNodes
 * on a child-list instance before queueing it.
 */
package com.dallator.xml.core.model.dom.mutationobserver;

import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class MutationData {

    public final Node target;
    public final MutationRecordType type;

    protected MutationData(Node target, MutationRecordType type) {
        this.target = target;
        this.type = type;
    }

    /**
     * namespace starts null and the constructor never sets it; the manager's attributeFilter check
     * rejects any change whose namespace is not null.
     */
    public static class MutationDataAttributes extends MutationData {

        public String namespace = null;
        public String name;
        public String oldValue;

        public MutationDataAttributes(Node target, String name, String oldValue) {
            super(target, MutationRecordType.ATTRIBUTES);
            this.name = name;
            this.oldValue = oldValue;
        }

    }

    /**
     * oldValue reaches a record only for observers whose characterDataOldValue option is TRUE.
     */
    public static class MutationDataCharacterData extends MutationData {

        public String oldValue;

        public MutationDataCharacterData(Node target, String oldValue) {
            super(target, MutationRecordType.CHARACTER_DATA);
            this.oldValue = oldValue;
        }
    }

    public static class MutationDataChildList extends MutationData {

        public NodeList addedNodes;
        public NodeList removedNodes;
        public Node previousSibling;
        public Node nextSibling;

        /**
         * previousSibling is read from the live tree, so it names the node before the insertion
         * point only if this runs before the insertion; a null nextSibling means appending, so the
         * target's current last child is used.
         */
        public static MutationDataChildList createAddedData(Node target, Node added, Node nextSibling) {
            MutationDataChildList data = new MutationDataChildList(target);
            data.nextSibling = nextSibling;
            data.previousSibling = (nextSibling != null) ? nextSibling.getPreviousSibling() : target.getLastChild();
            // For a fragment its children are listed as added, not the fragment itself.
            if (added instanceof DocumentFragment) {
                data.addedNodes = MutationRecord.NodeListImpl.fromNodeList(added.getChildNodes());
            } else {
                data.addedNodes = new MutationRecord.NodeListImpl(added);
            }

            return data;
        }

        /**
         * Creates the mutation data for a replaced child.
         *
         * @param parent  the node on which the child was replaced
         * @param added   the new child node
         * @param removed the replaced child node
         * @return the mutation data
         */
        public static MutationDataChildList createReplacedData(Node parent, Node added, Node removed) {
            MutationDataChildList data = new MutationDataChildList(parent);
            if (added instanceof DocumentFragment) {
                data.addedNodes = MutationRecord.NodeListImpl.fromNodeList(added.getChildNodes());
            } else {
                data.addedNodes = new MutationRecord.NodeListImpl(added);
            }
            // a detached removed node is not reported as removed
            if (removed.getParentNode() != null) {
                data.removedNodes = new MutationRecord.NodeListImpl(removed);
            } else {
                data.removedNodes = new MutationRecord.NodeListImpl();
            }
            // Both siblings come from removed's current position, so this has to run before the
            // replacement changes the tree.
            data.previousSibling = removed.getPreviousSibling();
            data.nextSibling = removed.getNextSibling();
            // if the next sibling is added itself, use added's next sibling instead
            if ((data.nextSibling != null) && (data.nextSibling == added)) {
                data.nextSibling = added.getNextSibling();
            }
            return data;
        }

        /**
         * Leaves both node lists and both siblings null; the factories or handleRemovedChild fill
         * them in.
         */
        public MutationDataChildList(Node target) {
            super(target, MutationRecordType.CHILD_LIST);
        }
    }
}
