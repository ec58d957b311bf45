/*
 * Deletes a run of sibling block-level containers, given either as explicit start and end
 * boundaries or as the first and last block children of an edit root, or in one mode deletes a
 * single child node. performEditOperation picks the path by deletionMode, walks the blocks
 * backward from end to start, and hands each one to a lazily created delegate chosen by its kind
 * (block, nested container, list, table, or plain fragment). A nested container is handled by a
 * second instance of this class. Afterwards the shared parent is either reported through
 * getNodeToBeDeleted for the caller to remove, or tidied by a cleanup operation. Toolkits and the
 * iterator are cached only for the duration of one perform call.
 */
package com.dallator.edf.editop;

import com.dallator.edf.BlockLevelIterator;
import com.dallator.edf.XMLEditorKit;
import com.dallator.edf.block.Block;
import com.dallator.edf.block.BlockDeletion;
import com.dallator.edf.container.ContainerToolkit;
import com.dallator.edf.dom.ChildDeletion;
import com.dallator.edf.dom.RangeDeletion;
import com.dallator.edf.lists.ListCleanup;
import com.dallator.edf.lists.ListRootDeletion;
import com.dallator.edf.lists.ListToolkit;
import com.dallator.edf.tables.TableRootDeletion;
import com.dallator.edf.tables.TableToolkit;
import com.dallator.util.dom.BoundaryContainer;
import com.dallator.util.dom.RangeToolkit;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

/**
 * EditRootDeletion removes a section from a DOM tree and rearranges block-level nodes, 
 * merging half-selected boundary elements.
 */
public class EditRootDeletion extends EditOperation {
    
    /**
     * Either editRoot or the start/end pair is in effect, because each setter clears the other, so
     * whichever was set last decides how findStart and findEnd locate the blocks.
     */
    private Node                editRoot;
    private BoundaryContainer   startElement;
    private BoundaryContainer   endElement;
    /**
     * Handed unchanged to every delegate deletion so they all respect the same read-only set.
     */
    private List                readOnlyNodes;
    /**
     * Selects the branch in performEditOperation; values other than 1, 2 and 3 make the operation
     * do nothing.
     */
    private int                 deletionMode;
    /**
     * Result of a perform call: the common parent when every block under it may be removed,
     * otherwise null. It is reset at the start of each perform, and the node is only reported
     * here, not removed.
     */
    private Node                nodeToBeDeleted;
    
    /**
     * Cached for the duration of one performEditOperation call and cleared again in releaseState.
     */
    private XMLEditorKit        currentEditorKit;
    private ContainerToolkit    containerToolkit;
    private ListToolkit         listToolkit;
    private TableToolkit        tableToolkit;
    private BlockLevelIterator  blockIterator;
    /**
     * Blocks collected while deletion is deferred; between calls it survives only as an emptied
     * list.
     */
    private ArrayList           deferredRanges;
    
    /**
     * Delegates are created on first use and then reused; setEditorKit forwards a new kit to those
     * already created.
     */
    private BlockDeletion            blockDeletion;
    /**
     * A nested instance of this class, used for container blocks, whose getNodeToBeDeleted tells
     * whether the whole container may go.
     */
    private EditRootDeletion         containerDeletion;
    private ListRootDeletion    listRootDeletion;
    private TableRootDeletion   tableRootDeletion;
    private RangeDeletion       rangeDeletion;
    private EditRootCleanup     editRootCleanup;
    private ListCleanup         listCleanup;
    private ChildDeletion       childDeletion;

    
    /**
     * Creates a new EditRootDeletion operation for editing on a model.
     */
    public EditRootDeletion() {
        this(null);
    }
    
    
    /**
     * Creates a new EditRootDeletion operation for an XMLEditorKit.
     * 
     * @param editorKit  the XMLEditorKit for this EditRootDeletion operation
     */
    public EditRootDeletion(XMLEditorKit editorKit) {
        super(editorKit, "Edit Root Deletion");
    }
    
    
    /**
     * Sets the selection root of this EditRootDeletion operation.
     * 
     * @param editRoot  the edit root for this EditRootDeletion operation
     */
    public void setEditRoot(Node editRoot) {
        // Clearing the boundaries makes findStart and findEnd fall back to the first and last
        // block children of this root.
        this.editRoot = editRoot;
        startElement = null;
        endElement = null;
    }
    
    
    /**
     * Returns the selection root of this EditRootDeletion operation.
     * 
     * @return the edit root of this EditRootDeletion operation
     */
    public Node getEditRoot() {
        return editRoot;
    }
    
    
    /**
     * Sets the first element of the selection for this EditRootDeletion operation.
     * 
     * @param startElement  the first element of the selection for this EditRootDeletion operation
     */
    public void setStartElement(BoundaryContainer startElement) {
        this.startElement = startElement;
        // Dropping the edit root means mode 1, which deletes editRoot, does nothing until a root
        // is set again.
        editRoot = null;
    }
    
    
    /**
     * Returns the first element of the selection of this EditRootDeletion operation.
     * 
     * @return the first element of the selection of this EditRootDeletion operation
     */
    public BoundaryContainer getStartElement() {
        return startElement;
    }
    
    
    /**
     * Sets the last element of the selection for this EditRootDeletion operation.
     * 
     * @param endElement  the last element of the selection for this EditRootDeletion operation
     */
    public void setEndElement(BoundaryContainer endElement) {
        this.endElement = endElement;
        editRoot = null;
    }
    
    
    /**
     * Returns the last element of the selection of this EditRootDeletion operation.
     * 
     * @return the last element of the selection of this EditRootDeletion operation
     */
    public BoundaryContainer getEndElement() {
        return endElement;
    }
    
    
    /**
     * Sets the start and end element for this EditRootDeletion operation
     * by using the given node as parent for an iterator 
     * finding the first and last children.
     * @param editRoot the edit root
     */
    public void setStartAndEndElement(Node editRoot) {
        // Without an editor kit there is no iterator, so the boundaries and edit root stay as they
        // were.
        XMLEditorKit editorKit = getEditorKit();
        if (editorKit != null) {
            BlockLevelIterator blockIterator = editorKit.getBlockLevelIterator();
            // Both setters clear editRoot, so afterwards only the boundaries are set; if the
            // iterator returns null for either, performEditOperation later does nothing.
            setStartElement(blockIterator.getFirstChild(editRoot));
            setEndElement(blockIterator.getLastChild(editRoot));
        }
    }
    
    
    /**
     * Sets a list of nodes that should always be read only for this EditRootDeletion operation.
     * 
     * @param readOnlyNodes  a list of nodes that should always be read only for this EditRootDeletion operation
     */
    public void setReadOnlyNodes(List readOnlyNodes) {
        this.readOnlyNodes = readOnlyNodes;
    }
    
    
    /**
     * Returns the list of nodes that should always be read only for this EditRootDeletion operation.
     * 
     * @return the list of nodes that should always be read only for this EditRootDeletion operation
     */
    public List getReadOnlyNodes() {
        return readOnlyNodes;
    }
    
    
    /**
     * Sets the deletion mode of this EditRootDeletion operation.
     * 
     * @param deletionMode the deletion mode
     */
    public void setDeletionMode(int deletionMode) {
        this.deletionMode = deletionMode;
    }
    
    
    /**
     * Returns the deletion mode of this EditRootDeletion operation.
     * 
     * @return the deletion mode
     */
    public int getDeletionMode() {
        return deletionMode;
    }
    
    
    /**
     * Sets the XMLEditorKit for this EditRootDeletion operation.
     * 
     * @param editorKit  the XMLEditorKit for this EditRootDeletion operation
     */
    public void setEditorKit(XMLEditorKit editorKit) {
        // Forward the kit to helpers already created; helpers created later take the kit current
        // at that time.
        super.setEditorKit(editorKit);
        if (blockDeletion != null) blockDeletion.setEditorKit(editorKit);
        if (containerDeletion != null) containerDeletion.setEditorKit(editorKit);
        if (listRootDeletion != null) listRootDeletion.setEditorKit(editorKit);
        if (tableRootDeletion != null) tableRootDeletion.setEditorKit(editorKit);
        if (rangeDeletion != null) rangeDeletion.setEditorKit(editorKit);
        if (editRootCleanup != null) editRootCleanup.setEditorKit(editorKit);
        if (listCleanup != null) listCleanup.setEditorKit(editorKit);
        if (childDeletion != null) childDeletion.setEditorKit(editorKit);
    }
    
    
    /**
     * Returns the node to be deleted as indicated.
     * 
     * @return the node to be deleted
     */
    public Node getNodeToBeDeleted() {
        return nodeToBeDeleted;
    }
    
    
    /**
     * Performs this EditRootDeletion operation.
     */
    public void performEditOperation() {
        // Cleared first so a result from an earlier run is never reported.
        resetNodeToDelete();
        try {
            currentEditorKit = getEditorKit();
            listToolkit = getListToolkit();
            tableToolkit = getTableToolkit();
            containerToolkit = getContainerToolkit();
            // Either both boundaries or an edit root is required; otherwise the toolkits are only
            // cached and released again.
            if (currentEditorKit != null && 
                ((startElement != null && endElement != null) || editRoot != null)) {
                blockIterator = currentEditorKit.getBlockLevelIterator();
                switch (deletionMode) {
                    case 1: {
                        // Uses editRoot only, so in this mode boundaries set through
                        // setStartElement or setEndElement have no effect.
                        deleteChild(editRoot);
                        break;
                    }
                    case 2: {
                        deleteBlocks(findStart(), findEnd());
                        break;
                    }
                    case 3: {
                        // Boundaries fall back to the first and last block children of editRoot
                        // when not set explicitly.
                        BoundaryContainer startElement = findStart();
                        BoundaryContainer endElement = findEnd();
                        Node commonParent = findCommonParent(startElement, endElement);
                        if (commonParent != null) {
                            // True when no block precedes start and none follows end, so the range
                            // covers all block content of the parent.
                            boolean isSelfSufficient = blockIterator.getPreviousSibling(startElement) == null && 
                                                       blockIterator.getNextSibling(endElement) == null;
                            // are we deleting the whole content of a list?
                            boolean isWholeList = isWholeList(commonParent, startElement, endElement);
                            // delete
                            deleteNodes(startElement, endElement, 1, false);
                            // In this mode the contents are always removed and the parent kept;
                            // cleanUp clears the parent when its whole block content went.
                            cleanUp(commonParent, isSelfSufficient, isWholeList);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        } finally {
            // Runs even on an exception, so cached toolkits, the iterator and deferred ranges do
            // not outlive this call.
            releaseState();
        }
    }
    
    
    /**
     * Decides between removing the whole parent and removing only its children. deleteNodes first
     * runs in mode 2, deferring when the range covers the parent's entire block content. If every
     * block is deletable, the parent becomes nodeToBeDeleted unless it is restricted (and
     * read-only is respected) or carries the document root name; in that case the contents are
     * deleted in mode 1 and the parent is cleaned with its content cleared. If the boundaries lack
     * a common parent in order, nothing happens.
     */
    private void deleteBlocks(BoundaryContainer startElement, BoundaryContainer endElement) {
        Node commonParent = findCommonParent(startElement, endElement);
        if (commonParent != null) {
            boolean isSelfSufficient = blockIterator.getPreviousSibling(startElement) == null && 
                                       blockIterator.getNextSibling(endElement) == null;
            // are we deleting the whole content of a list?
            boolean isWholeList = isWholeList(commonParent, startElement, endElement);
            // delete
            if (deleteNodes(startElement, endElement, 2, isSelfSufficient)) {
                // the parent itself may be deleted unless it is restricted or the document root
                if ((getIgnoreReadOnly() || !currentEditorKit.isRestrictedNode(commonParent, false, RestrictionSet.NO_DELETION)) && 
                      !currentEditorKit.hasDocumentRootName(commonParent)) {
                    // Not removed here; the caller, or an enclosing EditRootDeletion, reads it
                    // through getNodeToBeDeleted.
                    nodeToBeDeleted = commonParent;
                } else {
                    // otherwise delete the contents and clean up the parent
                    deleteNodes(startElement, endElement, 1, false);
                    cleanUp(commonParent, true, isWholeList);
                }
            } else {
                // Some blocks were kept, so the parent stays and is cleaned without clearing its
                // content.
                cleanUp(commonParent, false, isWholeList);
            }
        }
    }
    
    
    /**
     * Walks from endElement backward through previous block siblings until startElement has been
     * handled, so later siblings are processed first. It returns true only when deferral stayed on
     * for the whole walk and something was deferred; those blocks are then discarded, not deleted,
     * because the caller removes or empties the parent instead. For example, with A, B, C deferred
     * and all deletable, C, B and A are deferred and the result is true. If B is not deletable, C
     * is flushed at B, A is handled directly, and the result is false.
     */
    private boolean deleteNodes(BoundaryContainer startElement, BoundaryContainer endElement, int deletionMode, boolean deferDeletion) {
        boolean deleted = false;
        BoundaryContainer.lock(startElement, true);
        BoundaryContainer.lock(endElement, true);
        BoundaryContainer previous;
        for (BoundaryContainer element = endElement;
             element != null;
             element = previous) {
            // determine the predecessor before the current element is deleted
            previous = blockIterator.getPreviousSibling(element);
            BoundaryContainer.lock(previous, true);
            boolean isStartElement = element.equals(startElement);
            // A non-null result means the delegate accepted the element; when not deferring, the
            // element is then passed again in mode 1.
            if (deleteContainer(element, deletionMode) != null) {
                if (deferDeletion) {
                    addDeferred(element);
                } else {
                    deleteContainer(element, 1);
                }
            } else if (deferDeletion) {
                flushDeferred();
                deferDeletion = false;
            }
            // Compared with equals; if start is never met, the walk continues until there is no
            // previous sibling.
            if (isStartElement) break;
        }
        // Only non-empty when deferral lasted the whole walk, since flushDeferred empties the
        // list.
        if (deferredRanges != null && !deferredRanges.isEmpty()) {
            deferredRanges.clear();
            deleted = true;
        }
        return deleted;
    }
    
    
    /**
     * Dispatches one block to the matching delegate, tested in this order: Block, non-empty
     * container, list, table, then any other element. It returns the element itself when the
     * delegate reports it deletable or deleted, otherwise null. The mode is first passed through
     * adjustDeletionMode.
     */
    private Range deleteContainer(BoundaryContainer element, int deletionMode) {
        int effectiveMode = adjustDeletionMode(element, deletionMode);
        if (element instanceof Block) {
            ensureBlockDeletion();
            blockDeletion.setBlock(element);
            blockDeletion.setBoundaryContainerList(getBoundaryContainerList());
            blockDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
            blockDeletion.setReadOnlyNodes(readOnlyNodes);
            blockDeletion.setDeletionMode(effectiveMode);
            blockDeletion.performEditOperation();
            return blockDeletion.getBlockCanBeDeleted() ? element : null;
        } else if (containerToolkit.isContainer(element) && !currentEditorKit.isEmptyBlockElement(element)) {
            ensureContainerDeletion();
            // The nested instance gets the container's node as edit root, so it processes the
            // container's own blocks recursively.
            containerDeletion.setEditRoot(RangeToolkit.getSingleNodeFragmentNode(element));
            containerDeletion.setBoundaryContainerList(getBoundaryContainerList());
            containerDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
            containerDeletion.setReadOnlyNodes(readOnlyNodes);
            containerDeletion.setDeletionMode(effectiveMode);
            containerDeletion.performEditOperation();
            return containerDeletion.getNodeToBeDeleted() != null ? element : null;
        } else if (listToolkit.isList(element)) {
            ensureListDeletion();
            listRootDeletion.setListRoot(RangeToolkit.getSingleNodeFragmentNode(element));
            listRootDeletion.setBoundaryContainerList(getBoundaryContainerList());
            listRootDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
            listRootDeletion.setReadOnlyNodes(readOnlyNodes);
            listRootDeletion.setDeletionMode(effectiveMode);
            listRootDeletion.performEditOperation();
            return listRootDeletion.getNodeToBeDeleted() != null ? element : null;
        } else if (tableToolkit.isTable(element)) {
            ensureTableDeletion();
            tableRootDeletion.setTableRoot(RangeToolkit.getSingleNodeFragmentNode(element));
            tableRootDeletion.setBoundaryContainerList(getBoundaryContainerList());
            tableRootDeletion.setIgnoreReadOnly(getIgnoreReadOnly());
            tableRootDeletion.setReadOnlyNodes(readOnlyNodes);
            tableRootDeletion.setPreserveType(2);
            tableRootDeletion.setDeletionMode(effectiveMode);
            tableRootDeletion.performEditOperation();
            return tableRootDeletion.getNodeToBeDeleted() != null ? element : null;
        } else {
            // Fallback for other elements. In mode 1 the fragment text is removed and null is
            // returned; in mode 2 only the restriction is tested and the DOM is left unchanged.
            switch (effectiveMode) {
                case 1: {
                    // Only fragment elements are removed, and only when read-only is ignored or
                    // the fragment's offset span is not restricted against deletion.
                    if (element != null && element.isFragment() &&
                        (getIgnoreReadOnly() ||
                         !currentEditorKit.isRestrictedFragment(element.getFragmentNode(), 
                                                          element.getStartOffset(), element.getEndOffset(), 
                                                          RestrictionSet.NO_DELETION))) {
                        ensureRangeDeletion();
                        rangeDeletion.setRange(element);
                        rangeDeletion.setBoundaryContainerList(getBoundaryContainerList());
                        rangeDeletion.performEditOperation();
                    }
                    break;
                }
                case 2: {
                    return getIgnoreReadOnly() || 
                          !currentEditorKit.isRestrictedElement(element, false, RestrictionSet.NO_DELETION) ? element : null;
                }
                default:
                    break;
            }
            return null;
        }
    }
    
    
    /**
     * Null ranges are ignored; the list is created on first use.
     */
    private void addDeferred(Range range) {
        if (range != null) {
            if (deferredRanges == null) {
                deferredRanges = new ArrayList();
            }
            deferredRanges.add(range);
        }
    }
        
    
    /**
     * Deletes the collected blocks in the order they were added, which is from the end of the
     * selection backward, then empties the list.
     */
    private void flushDeferred() {
        if (deferredRanges != null && !deferredRanges.isEmpty()) {
            int count = deferredRanges.size();
            for (int index = 0; index < count; index++) {
                deleteContainer((BoundaryContainer) deferredRanges.get(index), 1);
            }
            deferredRanges.clear();
        }
    }
    
    
    /**
     * Runs EditRootCleanup on the parent, with isWholeBlock as its clearContent flag. When
     * isWholeList holds, a top-down ListCleanup on the same node follows.
     */
    private void cleanUp(Node editRoot, boolean isWholeBlock, boolean isWholeList) {
        if (editRoot != null) {
            ensureCleanup();
            editRootCleanup.setEditRoot(editRoot);
            editRootCleanup.setBoundaryContainerList(getBoundaryContainerList());
            editRootCleanup.setClearContent(isWholeBlock);
            editRootCleanup.performEditOperation();
            if (isWholeList) {
                ensureListCleanup();
                listCleanup.setListItem(editRoot);
                listCleanup.setBoundaryContainerList(getBoundaryContainerList());
                listCleanup.setIgnoreReadOnly(getIgnoreReadOnly());
                listCleanup.performEditOperation();
            }
        }
    }
    
    
    /**
     * Deletes one node unless it is null, carries the document root name, or is restricted against
     * deletion while read-only is respected. The check is done here, so the delegate is created
     * with ignoreReadOnly set.
     */
    private void deleteChild(Node child) {
        if (child != null && !currentEditorKit.hasDocumentRootName(child) &&
            (getIgnoreReadOnly() || !currentEditorKit.isRestrictedNode(child, false, RestrictionSet.NO_DELETION))) {
            ensureChildDeletion();
            childDeletion.setNode(child);
            childDeletion.setBoundaryContainerList(getBoundaryContainerList());
            childDeletion.performEditOperation();
        }
    } 
    
    
    private BoundaryContainer findStart() {
        return startElement != null ? startElement : blockIterator.getFirstChild(editRoot);
    }
    
    
    private BoundaryContainer findEnd() {
        return endElement != null ? endElement : blockIterator.getLastChild(editRoot);
    }
    
    
    /**
     * Returns the parent only when both boundaries share the same parent node (compared by
     * identity) and start comes before end. Any other case yields null, and callers then do
     * nothing.
     */
    private Node findCommonParent(BoundaryContainer startElement, BoundaryContainer endElement) {
        Node parent = blockIterator.getParentNode(startElement);
        Node endParent = blockIterator.getParentNode(endElement);
        if (parent != null && endParent == parent && 
            currentEditorKit.isEarlierElement(startElement, endElement, true)) {
            return parent;
        }
        return null;
    }
    
    
    /**
     * True when start is the first element of the parent as seen by the list toolkit and the block
     * after end is a list.
     */
    private boolean isWholeList(Node commonParent, BoundaryContainer startElement, BoundaryContainer endElement) {
        return startElement != null && endElement != null &&
               startElement.equals(listToolkit.getFirstElement(commonParent)) &&
               listToolkit.isList(blockIterator.getNextSibling(endElement));
    }
    
    
    /**
     * For example, a block that is the only child of its parent, requested in mode 1, is passed on
     * in mode 3; every other combination is returned unchanged.
     */
    private int adjustDeletionMode(BoundaryContainer element, int deletionMode) {
        if (deletionMode == 1 && blockIterator.isOnlyChild(element)) {
            deletionMode = 3;
        }
        return deletionMode;
    }
    
    
    private void resetNodeToDelete() {
        nodeToBeDeleted = null;
    }
    
    
    /**
     * Helpers are kept for reuse, but the deferred list is emptied so no ranges carry into the
     * next call.
     */
    private void releaseState() {
        currentEditorKit = null;
        containerToolkit = null;
        listToolkit = null;
        tableToolkit = null;
        blockIterator = null;
        if (deferredRanges != null) {
            deferredRanges.clear();
        }
    }
    
    
    /**
     * Helpers are built with currentEditorKit, which is only set during performEditOperation, so
     * they are created only from inside it.
     */
    private void ensureBlockDeletion() {
        if (blockDeletion == null) {
            blockDeletion = new BlockDeletion(currentEditorKit);
        }
    }
    
    
    private void ensureContainerDeletion() {
        if (containerDeletion == null) {
            containerDeletion = new EditRootDeletion(currentEditorKit);
        }
    }
    
    
    private void ensureListDeletion() {
        if (listRootDeletion == null) {
            listRootDeletion = new ListRootDeletion(currentEditorKit);
        }
    }
    
    
    private void ensureTableDeletion() {
        if (tableRootDeletion == null) {
            tableRootDeletion = new TableRootDeletion(currentEditorKit);
        }
    }
    
    
    private void ensureRangeDeletion() {
        if (rangeDeletion == null) {
            rangeDeletion = new RangeDeletion(currentEditorKit);
            // Restriction was already checked in deleteContainer before this delegate runs, so the
            // delegate does not repeat it.
            rangeDeletion.setIgnoreReadOnly(true);
        }
    }
    
    
    private void ensureCleanup() {
        if (editRootCleanup == null) {
            editRootCleanup = new EditRootCleanup(currentEditorKit);
            editRootCleanup.setIgnoreReadOnly(true);
        }
    }
    
    
    private void ensureListCleanup() {
        if (listCleanup == null) {
            listCleanup = new ListCleanup(currentEditorKit);
            listCleanup.setTopDown(true);
        }
    }
    
    
    private void ensureChildDeletion() {
        if (childDeletion == null) {
            childDeletion = new ChildDeletion(currentEditorKit);
            childDeletion.setIgnoreReadOnly(true);
        }
    }
}
