package com.dallator.edf.changes;

import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.NodeInsertion;
import com.dallator.edf.editop.AbstractSplit;
import com.dallator.util.dom.BoundaryPoint;
import com.dallator.util.dom.NodeRange;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * Edit operation to split a change section in two.
 */
final class ChangeSplit extends AbstractSplit {

    private NodeRange change;

    private NodeRange newChange;

    private NodeRange firstChange;
    private NodeRange secondChange;
    private BoundaryPoint splitBoundary;

    private XMLEditorKit editorKitInUse;

    private ArrayList boundaryContainers;

    private NodeInsertion nodeInsertion;

    private ChildDeletion childDeletion;


    public ChangeSplit() {
        this(null);
    }

    public ChangeSplit(XMLEditorKit editorKit) {
        super(editorKit, "Change Split");
    }


    /**
     * Sets the Change to be split after edit operation succeeded. This
     * Change has to be contained in the list of Changes of the
     * assigned XML document.
     * @param change the Change to be split.
     */
    public void setChange(NodeRange change) {
        this.change = change;
    }

    /**
     * The Change to be split after edit operation succeeded.
     * @return The Change to be split. Default is null.
     */
    public NodeRange getChange() {
        return change;
    }


    public void setEditorKit(XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);
        if (nodeInsertion != null) {
            nodeInsertion.setEditorKit(editorKit);
        }
        if (childDeletion != null) {
            childDeletion.setEditorKit(editorKit);
        }
    }

    /**
     * The newly created change resulting from the last edit operation.
     * @return The Change creaded by the split operation.
     */
    public NodeRange getNewChange() {
        return newChange;
    }

    /**
     * The first section after split.
     * @return The first section after split.
     */
    public NodeRange getFirstChange() {
        return firstChange;
    }


    /**
     * The second section after split.
     * @return The second section after split.
     */
    public NodeRange getSecondChange() {
        return secondChange;
    }


    /**
     * The boundary point to place the cursor after the split.
     * @return The boundary point, the cursor should be placed to.
     */
    public BoundaryPoint getSplitBoundary() {
        if (splitBoundary != null) {
            // Returns a new BoundaryPoint each time instead of the stored field.
            return new BoundaryPoint(splitBoundary);
        } else {
            return null;
        }
    }


    public void performEditOperation() {
        clearResults();
        try {
            editorKitInUse = getEditorKit();
            ChangeList changeList = editorKitInUse.getChangeToolkit().getChangeList();
            if (changeList != null) {
                ChangeConfig changeConfig = (ChangeConfig)changeList.getSectionConfig();
                ChangeFactory changeFactory = changeList.getChangeFactory();
                BoundaryPoint splitPosition = getPosition();
                boolean setChild = isInsertAfter();
                // When there is no change or the position is not contained in it, nothing is
                // edited and all results stay null.
                if (change != null && change.containsPoint(splitPosition.getContainer(), splitPosition.getOffset(), false, false)) {
                    // boundary nodes of the change to split
                    Node startNode = change.getStart();
                    Node endNode = change.getEnd();
                    // create new change for the split off portion
                    NodeRange diffChange = changeFactory.createChange(
                        changeConfig.getAuthor(change),
                        changeFactory.extractInitials(changeConfig.getUidValue(change)),
                        changeConfig.getDate(change),
                        changeConfig.getType(change));
                    // The new change copies the author, date and type of the original, and takes
                    // initials taken from its UID.
                    Node startNewChange = diffChange.getStart();
                    Node endNewChange = diffChange.getEnd();
                    // The list holds the inherited boundary container list as one element; the
                    // split position is appended after the first insertion.
                    initBoundaryContainers();
                    // Split "S a|b E" into "S a E S' b E'": the new change takes the part after
                    // the split position.
                    if (setChild) {
                        // insert start boundary of newly created change section
                        ensureNodeInsertion();
                        nodeInsertion.setNode(startNewChange);
                        nodeInsertion.setPosition(splitPosition);
                        nodeInsertion.performEditOperation();
                        // insert end boundary of newly created change section
                        boundaryContainers.add(splitPosition);
                        nodeInsertion.setNode(endNewChange);
                        nodeInsertion.setPosition(endNode, true);
                        nodeInsertion.performEditOperation();

                        // move original end node in front of newly created change section
                        ensureChildDeletion();
                        // The original end node is removed and reinserted just before the new
                        // start, so it closes the first part.
                        childDeletion.setNode(endNode);
                        childDeletion.performEditOperation();
                        nodeInsertion.setNode(endNode);
                        nodeInsertion.setPosition(startNewChange, false);
                        nodeInsertion.performEditOperation();

                        // result
                        newChange = diffChange;
                        firstChange = change;
                        secondChange = diffChange;
                        splitBoundary = new BoundaryPoint();
                        // The cursor goes right after the original end node, between the two
                        // parts.
                        splitBoundary.setAfter(endNode);
                    } else {
                        // insert end boundary of newly created change section
                        ensureNodeInsertion();
                        // Split "S a|b E" into "S' a E' S b": the new change takes the part before
                        // the split position.
                        nodeInsertion.setNode(endNewChange);
                        nodeInsertion.setPosition(splitPosition);
                        nodeInsertion.performEditOperation();
                        // insert start boundary of newly created change section
                        boundaryContainers.add(splitPosition);
                        nodeInsertion.setNode(startNewChange);
                        nodeInsertion.setPosition(startNode, false);
                        nodeInsertion.performEditOperation();

                        // move original start node behind newly created change section
                        ensureChildDeletion();
                        // The original start node is removed and reinserted just after the new
                        // end, so it opens the second part.
                        childDeletion.setNode(startNode);
                        childDeletion.performEditOperation();
                        nodeInsertion.setNode(startNode);
                        nodeInsertion.setPosition(endNewChange, true);
                        nodeInsertion.performEditOperation();

                        // result
                        newChange = diffChange;
                        firstChange = diffChange;
                        secondChange = change;
                        splitBoundary = new BoundaryPoint();
                        splitBoundary.setBefore(startNode);
                    }
                }
            }
        } finally {
            releaseState();
        }
    }

    /**
     * Clears any results possibly produced from a previous edit operation.
     */
    private final void clearResults() {
        newChange = null;
        firstChange = null;
        secondChange = null;
        splitBoundary = null;
    }

    /**
     * Releases the state of this edit operation in progress.
     */
    private final void releaseState() {
        editorKitInUse = null;
        // The list is cleared but kept, because the sub-operations were given this same list
        // object when they were created.
        if (boundaryContainers != null) {
            boundaryContainers.clear();
        }
    }


    /**
     * Ensures initialized boundary containers.
     */
    private final void initBoundaryContainers() {
        // The same list object is reused for the same reason: sub-operations receive it only once,
        // in the ensure methods.
        if (boundaryContainers == null) {
            boundaryContainers = new ArrayList();
        } else {
            boundaryContainers.clear();
        }
        List boundaryContainerList = getBoundaryContainerList();
        if (boundaryContainerList != null) {
            // Added as a single element, not its entries.
            boundaryContainers.add(boundaryContainerList);
        }
    }


    private final void ensureNodeInsertion() {
        if (nodeInsertion == null) {
            nodeInsertion = new NodeInsertion(editorKitInUse);
            nodeInsertion.setBoundaryContainerList(boundaryContainers);
        }
    }


    private final void ensureChildDeletion() {
        if (childDeletion == null) {
            childDeletion = new ChildDeletion(editorKitInUse);
            childDeletion.setBoundaryContainerList(boundaryContainers);
        }
    }


}
