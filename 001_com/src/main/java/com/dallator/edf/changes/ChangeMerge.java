package com.dallator.edf.changes;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.ChildInsertion;
import com.dallator.edf.editop.AbstractMerge;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.dom.NodeRange;

import org.w3c.dom.Node;

/**
 * Edit operation to merge two changes into one.
 */
public final class ChangeMerge extends AbstractMerge {


    private NodeRange firstChange;

    private NodeRange secondChange;

    private boolean mergeAlways;

    private NodeRange resultingChange;

    private XMLEditorKit editorKitInUse;

    private ChangeConfig changeConfig;

    private ChildInsertion childInsertion;

    private ChildDeletion childDeletion;


    /**
     * Constructs a ChangeMerge instance.
     */
    public ChangeMerge() {
        // No editor kit yet; one must be set before performEditOperation, which dereferences it
        // immediately.
        this(null);
    }

    /**
     * Constructs a ChangeMerge using the given XMLEditorKit.
     * @param editorKit XMLEditorKit this ChangeMerge will operate on.
     */
    public ChangeMerge(XMLEditorKit editorKit) {
        super(editorKit, "Change Merge");
    }


    /**
     * Sets the first change to be merged after edit operation succeeded. This
     * change has to be contained in the list of Changes of the
     * assigned XML document.
     * @param firstChange the first change to be merged.
     */
    public void setFirstChange(NodeRange firstChange) {
        this.firstChange = firstChange;
    }

    /**
     * The first change to be merged after edit operation succeeded.
     * @return The first change to be merged. Default is null.
     */
    public NodeRange getFirstChange() {
        return firstChange;
    }


    /**
     * Sets the second change to be merged after edit operation succeeded. This
     * change has to be contained in the list of Changes of the
     * assigned XML document.
     * @param secondChange the second change to be merged.
     */
    public void setSecondChange(NodeRange secondChange) {
        this.secondChange = secondChange;
    }

    /**
     * The second change to be merged after edit operation succeeded.
     * @return The second change to be merged. Default is null.
     */
    public NodeRange getSecondChange() {
        return secondChange;
    }


    /**
     * Indicates, of the two given change will be merged in all cases. If set
     * to false, the two changes will only be merged if they share the same
     * type and the same author.
     * @param mergeAlways true, if the two changes will be merged even if type
     *          or author differ. Otherwise false.
     */
    public void setMergeAlways(boolean mergeAlways) {
        this.mergeAlways = mergeAlways;
    }

    /**
     * Indicates of the two given change will be merged in all cases.
     * @return true, if the two changes will be merged even if type
     *          or author differ. Otherwise false.
     */
    public boolean isMergeAlways() {
        return mergeAlways;
    }


    /**
     * Passes the kit on to the cached sub-operations, which were created with the kit of an
     * earlier run.
     */
    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);
        if (childInsertion != null) {
            childInsertion.setEditorKit(editorKit);
        }
        if (childDeletion != null) {
            childDeletion.setEditorKit(editorKit);
        }
    }

    /**
     * The change resulting from the last edit operation. This
     * may be the first change or the second change.
     * @return The resulting change. Dependent of the "preserveFirst"
     *          setting the resulting change is the first change or the
     *          second change.
     */
    public NodeRange getResultingChange() {
        return resultingChange;
    }


    public void performEditOperation() {
        // Cleared first, so a skipped or failed merge leaves getResultingChange null.
        clearResult();
        try {
            editorKitInUse = getEditorKit();
            ChangeList changeList = editorKitInUse.getChangeToolkit().getChangeList();
            if (changeList != null) {
                // The cast requires the change list's section config to be a ChangeConfig.
                changeConfig = (ChangeConfig)changeList.getSectionConfig();
                if (canMerge()) {
                    // The preserved change keeps its boundary nodes and becomes the result; the
                    // other one loses its boundary nodes.
                    if (isPreserveFirst()) {
                        mergeRange(firstChange, secondChange);
                    } else {
                        mergeRange(secondChange, firstChange);
                    }
                }
            }
        } finally {
            // Drops the per-run kit and config even when a sub-operation throws.
            releaseState();
        }
    }

    /**
     * Indicates, if the two given change sections can be merged.
     * @return true, if the two changes are different objects and either
     *      merging is forced or both have the same types and authors.
     *      Otherwise false.
     */
    private boolean canMerge() {
        // A change is never merged with itself.
        if (firstChange != null && secondChange != null &&
            (!firstChange.equals(secondChange))) {
            if (mergeAlways) {
                return true;
            } else if (changeConfig != null) {
                // Without mergeAlways, a missing author or type on the first change prevents the
                // merge; authors and types must match exactly.
                String firstAuthor = changeConfig.getAuthor(firstChange);
                if (firstAuthor != null) {
                    String secondAuthor = changeConfig.getAuthor(secondChange);
                    if (firstAuthor.equals(secondAuthor)) {
                        String firstChangeType = changeConfig.getType(firstChange);
                        if (firstChangeType != null) {
                            String secondChangeType = changeConfig.getType(secondChange);
                            if (firstChangeType.equals(secondChangeType)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }


    /**
     * Merges one change into another change. The boundaries of the preserved
     * change are extended to cover the merged change and the boundary nodes
     * of the merged change are removed.
     * @param preserveChange The change to preserve.
     * @param mergedChange The change to be merged.
     */
    private void mergeRange(NodeRange preserveChange, NodeRange mergedChange) {
        Node preserveStart = preserveChange.getStart();
        Node preserveEnd = preserveChange.getEnd();
        Node mergedStart = mergedChange.getStart();
        Node mergedEnd = mergedChange.getEnd();

        // merged change starts before the preserved change
        if (DOMToolkit.NODE_COMPARATOR.compare(preserveStart, mergedStart) > 0) {
            // remove the preserved start node
            ensureDeletion();
            // The preserved start lies after the merged start in document order, so the preserved
            // start node is moved to just before the merged start; the covered range then begins
            // at the earlier point.
            childDeletion.setNode(preserveStart);
            childDeletion.setBoundaryContainerList(getBoundaryContainerList());
            childDeletion.performEditOperation();
            // insert the preserved start node before the merged start node
            ensureInsertion();
            childInsertion.setPosition(mergedStart, false);
            childInsertion.setNode(preserveStart);
            childInsertion.setBoundaryContainerList(getBoundaryContainerList());
            childInsertion.performEditOperation();
        }
        // remove the merged start node
        ensureDeletion();
        childDeletion.setNode(mergedStart);
        childDeletion.setBoundaryContainerList(getBoundaryContainerList());
        childDeletion.performEditOperation();

        // merged change ends after the preserved change
        if (DOMToolkit.NODE_COMPARATOR.compare(mergedEnd, preserveEnd) > 0) {
            // remove the preserved end node
            childDeletion.setNode(preserveEnd);
            childDeletion.setBoundaryContainerList(getBoundaryContainerList());
            childDeletion.performEditOperation();
            // insert the preserved end node after the merged end node
            ensureInsertion();
            // Mirrors the start case: the preserved end node moves to just after the merged end,
            // so the range ends at the later point.
            childInsertion.setPosition(mergedEnd, true);
            childInsertion.setNode(preserveEnd);
            childInsertion.setBoundaryContainerList(getBoundaryContainerList());
            childInsertion.performEditOperation();
        }
        // remove the merged end node
        childDeletion.setNode(mergedEnd);
        childDeletion.setBoundaryContainerList(getBoundaryContainerList());
        childDeletion.performEditOperation();

        // Set only after every step succeeded; an exception leaves the result null.
        resultingChange = preserveChange;
    }


    /**
     * Clears any result possibly produced from a previous edit operation.
     */
    private final void clearResult() {
        resultingChange = null;
    }

    /**
     * Releases the state of this edit operation in progress.
     */
    private final void releaseState() {
        editorKitInUse = null;
        changeConfig = null;
    }


    /**
     * Sub-operations are created lazily with the kit of the current run and reused afterwards;
     * later kit changes go through setEditorKit.
     */
    private final void ensureInsertion() {
        if (childInsertion == null) {
            childInsertion = new ChildInsertion(editorKitInUse);
        }
    }


    private final void ensureDeletion() {
        if (childDeletion == null) {
            childDeletion = new ChildDeletion(editorKitInUse);
        }
    }


}
