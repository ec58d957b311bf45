/*
 * Indents or outdents list items by one nesting level. The target is a caret range, a single node
 * or a list of nodes, whichever setter was called last. doEdit caches the kit and list toolkit for
 * the call, dispatches by target and direction, and clears both again in a finally block. Each
 * change is built from helper edits (NodePull, NodeStrip, NodeInjection, ContentOperation,
 * ListItemMover, ListMergeOp and VirtualCell), which are created on first need and run in a fixed
 * order on the live document. Restricted nodes block the edit unless the operation runs silently.
 */
package com.dallator.edf.lists;

import com.dallator.editor.BlockRangeFinder;
import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.caret.CaretEditObserver;
import com.dallator.edf.caret.CaretSelectionOperation;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.nodeedit.ContentOperation;
import com.dallator.edf.nodeedit.NodeInjection;
import com.dallator.edf.nodeedit.NodePull;
import com.dallator.edf.nodeedit.NodeStrip;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomDisplayUtils;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.NodeWalker2;

import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.ranges.Range;

public class ListLevelFormatOp extends EditOperation {

    private Range range;
    private Node node;
    /**
     * Raw list whose entries doEdit casts to Node one by one.
     */
    private List nodes;

    /**
     * Direction of the edit: true indents, false outdents. Defaults to indenting.
     */
    private boolean increase = true;
    /**
     * Cleared at the start of each doEdit and set when one of the indent or outdent branches runs
     * its steps.
     */
    private boolean changed;

    /**
     * Valid only while doEdit runs, because releaseToolkit clears this and the toolkit afterwards;
     * the helpers below are built from this field.
     */
    private XMLEditorKit kit;
    private ListToolkit toolkit;

    /**
     * The helpers are kept after first creation, so settings from one use carry into the next.
     * setEditorKit forwards a new kit to those already made.
     */
    private ContentOperation listRemover;
    private NodeInjection listCreator;
    private NodePull listMover;
    private NodeStrip rangeMover;
    private ListItemMover listItemMover;
    private ListMergeOp listMergeOp;
    private VirtualCell rangeListMover;

    /** Creates a new instance of ListLevelFormatOp */
    public ListLevelFormatOp() {
        this(null);
    }

    public ListLevelFormatOp(XMLEditorKit aKit) {
        super(aKit, "List Level Formatting");
    }

    public void setRange(Range aRange) {
        // The three targets exclude each other: each setter clears the other two, so doEdit acts
        // only on the one set most recently.
        range = aRange;
        node = null;
        nodes = null;
    }

    public Range getRange() {
        return range;
    }

    public void setNode(Node aNode) {
        node = aNode;
        range = null;
        nodes = null;
    }

    public Node getNode() {
        return node;
    }

    public void setNodes(List aNodes) {
        nodes = aNodes;
        range = null;
        node = null;
    }

    public List getNodes() {
        return nodes;
    }

    public void setIncrease(boolean flag) {
        increase = flag;
    }

    public boolean isIncrease() {
        return increase;
    }

    @Override
    public void setEditorKit(XMLEditorKit aKit) {
        super.setEditorKit(aKit);
        if (listRemover != null) {
            listRemover.setEditorKit(aKit);
        }
        if (listCreator != null) {
            listCreator.setEditorKit(aKit);
        }
        if (listMover != null) {
            listMover.setEditorKit(aKit);
        }
        if (rangeMover != null) {
            rangeMover.setEditorKit(aKit);
        }
        if (listItemMover != null) {
            listItemMover.setEditorKit(aKit);
        }
        if (listMergeOp != null) {
            listMergeOp.setEditorKit(aKit);
        }
        if (rangeListMover != null) {
            rangeListMover.setEditorKit(aKit);
        }
    }

    public boolean isChanged() {
        return changed;
    }

    @Override
    public void doEdit() {
        resetChanged();
        try {
            kit = getEditorKit();
            toolkit = getListToolkit();
            if (kit != null && toolkit != null) {
                if (range != null) {
                    if (increase) {
                        // The range must be a CaretRange; any other Range implementation fails
                        // this cast.
                        formatRange((CaretRange) range);
                    } else {
                        outdentRange((CaretRange) range);
                    }
                } else if (node != null) {
                    if (increase) {
                        formatListItem(node);
                    } else {
                        outdentListItem(node);
                    }
                } else if (nodes != null) {
                    // Indenting walks the nodes first to last, while outdenting walks them last to
                    // first.
                    int count = nodes.size();
                    if (increase) {
                        for (int n=0; n<count; n++) {
                            formatListItem((Node) nodes.get(n));
                        }
                    } else {
                        for (int n=count-1; n>=0; n--) {
                            outdentListItem((Node) nodes.get(n));
                        }
                    }
                }
            }
        } finally {
            releaseToolkit();
        }
    }

    private void formatRange(CaretRange range) {
        // A range is indented only when it lies within the first element of its list item. A range
        // in later content of the item leaves the document unchanged.
        Node item = toolkit.getListItemForElement(range);
        if (item != null) {
            CaretRange elementRange = toolkit.getFirstElement(item);
            if (elementRange != null && elementRange.containsRange(range)) {
                formatListItem(item);
            }
        }
    }

    private void formatListItem(Node node) {
        if (node != null) {
            Node list = toolkit.getListForListItem(node);
            Node previous = toolkit.getPreviousListItem(node);
            // In silent mode the restriction flag is ignored at every check below.
            boolean override = isSilent();
            // An item with no previous list item, such as the first item of its list, cannot be
            // indented and is left as it is.
            if (list != null && previous != null && (
                    override ||
                    !kit.isRestrictedNode(list, false, CssFlagMatcher.restrictionFlag)
            )) {
                // Three paths are tried in order: join the last list element of the previous item,
                // else reuse the unrestricted list found by findAdjacentList, else nest the item
                // in a newly created list.
                Node lastPrevious = toolkit.getLastListElement(previous, true);
                if (lastPrevious != null && (
                        override ||
                        !kit.isRestrictedNode(lastPrevious, false, CssFlagMatcher.restrictionFlag)
                )) {
                    mergeIntoPrevious(node, previous, lastPrevious);
                } else {
                    Node adjacent = findAdjacentList(node);
                    if (adjacent != null && (
                            override ||
                            !kit.isRestrictedNode(adjacent, false, CssFlagMatcher.restrictionFlag)
                    )) {
                        indentUnderPrevious(node, previous, adjacent);
                    } else {
                        nestInNewList(node, previous, list);
                    }
                }
            }
        }
    }

    private void mergeIntoPrevious(Node node, Node previous, Node lastPrevious) {
        if (node != null && previous != null && lastPrevious != null) {
            // The pull is configured once and run twice with the same node and direction: once
            // before and once after the strip at the end of the item's first element.
            ensureListMover();
            listMover.setCaretListener(getCaretListener());
            listMover.setStartNode(node);
            listMover.setEndNode(node);
            listMover.setForward(false);
            listMover.doEdit();
            CaretRange firstElement = toolkit.getFirstElement(node);
            if (firstElement != null) {
                ensureRangeMover();
                rangeMover.setBoundary(kit.getEndBoundaryPoint(firstElement));
                rangeMover.setIncludeBoundary(true);
                rangeMover.setCaretListener(getCaretListener());
                rangeMover.doEdit();
            }
            listMover.doEdit();
            // After the moves, any list element directly following lastPrevious is joined to it by
            // ListMergeOp. That operation keeps its default moveFirst, because this class never
            // sets it.
            Node nextPrevious = toolkit.getNextListElement(new CaretRange(lastPrevious), true);
            if (nextPrevious != null) {
                ensureListMergeOp();
                listMergeOp.setFirstList(lastPrevious);
                listMergeOp.setSecondList(nextPrevious);
                listMergeOp.setCaretListener(getCaretListener());
                listMergeOp.setSilent(isSilent());
                listMergeOp.doEdit();
            }
            // Marked as changed even when the item had no first element and the strip step was
            // skipped.
            changed = true;
        }
    }

    private void indentUnderPrevious(Node node, Node previous, Node list) {
        if (node != null && previous != null && list != null) {
            ensureListMover();
            listMover.setCaretListener(getCaretListener());
            listMover.setStartNode(node);
            listMover.setEndNode(node);
            listMover.setForward(false);
            // Order is pull backward, strip at the given list, then pull forward. The forward pull
            // reuses the caret listener set above.
            listMover.doEdit();
            ensureRangeMover();
            rangeMover.setNodeAt(list, false);
            rangeMover.setIncludeBoundary(true);
            rangeMover.setCaretListener(getCaretListener());
            rangeMover.doEdit();
            ensureListMover();
            listMover.setStartNode(node);
            listMover.setEndNode(node);
            listMover.setForward(true);
            listMover.doEdit();
            changed = true;
        }
    }

    private void nestInNewList(Node node, Node previous, Node list) {
        if (node != null && previous != null) {
            // Nothing changes if createListElement returns null, for example when the containing
            // list is null.
            Node newList = createListElement(list, node);
            if (newList != null) {
                ensureListCreator();
                listCreator.setContainer(list);
                listCreator.setFirstNode(node);
                listCreator.setLastNode(node);
                listCreator.setWrapper(newList);
                listCreator.setCaretListener(getCaretListener());
                // NodeInjection runs with the list as container, the item as both first and last
                // node, and the new list as wrapper; the new list is then pulled backward.
                listCreator.doEdit();
                ensureListMover();
                listMover.setStartNode(newList);
                listMover.setEndNode(newList);
                listMover.setForward(false);
                listMover.setCaretListener(getCaretListener());
                listMover.doEdit();
                CaretRange firstElement = toolkit.getFirstElement(node);
                if (firstElement != null) {
                    ensureRangeMover();
                    rangeMover.setIncludeBoundary(true);
                    rangeMover.setCaretListener(getCaretListener());
                    // Two strips follow. The first runs at the end boundary of the item's first
                    // element, and the second at the item node itself with setNodeAt(node, true).
                    rangeMover.setBoundary(kit.getEndBoundaryPoint(firstElement));
                    rangeMover.doEdit();
                    rangeMover.setNodeAt(node, true);
                    rangeMover.doEdit();
                }
                changed = true;
            }
        }
    }


    private void outdentRange(CaretRange range) {
        if (range != null) {
            Node list = toolkit.getListForElement(range);
            Node parent = toolkit.getParentListForList(list);
            if (list != null && parent != null && (
                    isSilent() ||
                    (!kit.isRestrictedNode(list, false, CssFlagMatcher.restrictionFlag) && !kit.isRestrictedNode(parent, false, CssFlagMatcher.restrictionFlag))
            )) {
                // The range stays marked while VirtualCell runs and the item is outdented, and is
                // unmarked only at the end of this branch.
                range.setMarked(true);
                ensureRangeListMover();
                rangeListMover.setSilent(isSilent());
                rangeListMover.setCaretListener(getCaretListener());
                // VirtualCell runs twice: first at the start boundary with atEnd false, then at
                // the end boundary with atEnd true.
                rangeListMover.setAtEnd(false);
                rangeListMover.setBoundary(kit.getStartBoundaryPoint(range));
                rangeListMover.doEdit();
                rangeListMover.setAtEnd(true);
                rangeListMover.setBoundary(kit.getEndBoundaryPoint(range));
                rangeListMover.doEdit();
                outdentListItem(toolkit.getListItemForElement(range));
                range.clearMarked();
            }
        }
    }

    private void outdentListItem(Node item) {
        if (item != null) {
            // Outdenting needs three levels: the item's list, the item that list sits in, and that
            // item's own list. Without a parent list nothing happens.
            Node list = toolkit.getListForListItem(item);
            Node parentItem = toolkit.getParentListItemForList(list);
            Node parent = toolkit.getListForListItem(parentItem);
            if (list != null && parent != null && (
                    isSilent() ||
                    (!kit.isRestrictedNode(list, false, CssFlagMatcher.restrictionFlag) &&
                    !kit.isRestrictedNode(parent, false, CssFlagMatcher.restrictionFlag))
            )) {
                // For the last item, the code strips at the item, pulls back any node that
                // followed the list, and strips again. If the list is left without items, it then
                // runs the ContentOperation.
                if (toolkit.isLastListItemOfList(item)) {
                    // Captured before the first strip, so the pull below works on the node that
                    // followed the list at the start.
                    Node subList = list.getNextSibling();
                    ensureRangeMover();
                    rangeMover.setCaretListener(getCaretListener());
                    rangeMover.setIncludeBoundary(true);
                    rangeMover.setNodeAt(item, false);
                    rangeMover.doEdit();
                    if (subList != null) {
                        ensureListMover();
                        listMover.setStartNode(subList);
                        listMover.setEndNode(DomUtil.lastDescendant(subList));
                        listMover.setForward(false);
                        listMover.setCaretListener(getCaretListener());
                        listMover.doEdit();
                    }
                    rangeMover.setNodeAt(item, false);
                    rangeMover.doEdit();
                    // Example: outdenting the only item of a nested list leaves it with no list
                    // items. The ContentOperation then targets the parent item if the list lies
                    // within one block, and the list itself otherwise.
                    if (toolkit.getFirstListItem(list) == null) {
                        if (kit.getBlockLevelIterator().isWithinOneBlock(new CaretRange(list))) {
                            ensureListRemover();
                            listRemover.setTarget(parentItem);
                            listRemover.setCaretListener(getCaretListener());
                            listRemover.doEdit();
                        } else {
                            ensureListRemover();
                            listRemover.setTarget(list);
                            listRemover.setCaretListener(getCaretListener());
                            listRemover.doEdit();
                        }
                    }
                } else {
                    // An item that is neither first nor last goes to ListItemMover first, and the
                    // moved node it reports replaces list for the pull below. A first item skips
                    // this step and keeps its own list.
                    if (!toolkit.isFirstListItemOfList(item)) {
                        ensureListItemMover();
                        listItemMover.setNodeAt(item, false);
                        listItemMover.setIncludeBoundary(true);
                        listItemMover.setCaretListener(getCaretListener());
                        listItemMover.setSilent(isSilent());
                        listItemMover.doEdit();
                        list = listItemMover.getMovedNode();
                    }
                    ensureRangeMover();
                    // The sequence is: strip at the item without the boundary, pull the list
                    // through its last descendant backward, then strip at the item again including
                    // the boundary.
                    rangeMover.setNodeAt(item, true);
                    rangeMover.setIncludeBoundary(false);
                    rangeMover.setCaretListener(getCaretListener());
                    rangeMover.doEdit();
                    ensureListMover();
                    listMover.setStartNode(list);
                    listMover.setEndNode(DomUtil.lastDescendant(list));
                    listMover.setForward(false);
                    listMover.setCaretListener(getCaretListener());
                    listMover.doEdit();
                    ensureRangeMover();
                    rangeMover.setNodeAt(item, false);
                    rangeMover.setIncludeBoundary(true);
                    rangeMover.setCaretListener(getCaretListener());
                    rangeMover.doEdit();
                    // If the parent item is left without a first element, the ContentOperation
                    // targets it.
                    if (toolkit.getFirstElement(parentItem) == null) {
                        ensureListRemover();
                        listRemover.setTarget(parentItem);
                        listRemover.setCaretListener(getCaretListener());
                        listRemover.doEdit();
                    }
                }
                // Set after either branch, whether or not the ContentOperation ran.
                changed = true;
            }
        }
    }

    /**
     * Takes the first child block of the node and maps that block's parent container through
     * DomDisplayUtils.displayNodeOf. The result is returned only if it is a list, otherwise null.
     */
    private Node findAdjacentList(Node node) {
        if (node != null) {
            BlockRangeFinder iterator = kit.getBlockLevelIterator();
            Node block = iterator.findFirstChildBlock(node);
            Node adjacent = DomDisplayUtils.displayNodeOf(iterator.getParentContainer(block));
            if (toolkit.isList(adjacent)) {
                return adjacent;
            }
        }
        return null;
    }

    private Node createListElement(Node parentList, Node node) {
        if (parentList != null && node != null) {
            // For ownerOf, a list one level below parentList found before the node is preferred;
            // parentList is the fallback.
            Node sibling = findListAtDistance(node, parentList);
            return kit.createElement(parentList, DomUtil.ownerOf(sibling != null ? sibling : parentList));
        } else {
            return null;
        }
    }

    /**
     * Walks a range from the start of the root list up to the node and returns the first node
     * exactly one level deeper than parentList. Example: if parentList is at distance 1 from its
     * root, the first node at distance 2 is returned. The result is null if no such node is found.
     */
    private Node findListAtDistance(Node node, Node parentList) {
        if (node != null) {
            Node root = toolkit.getRootList(parentList);
            int distance = toolkit.getListDistance(parentList, root);
            CaretRange range = new CaretRange(root, 0, node, 0);
            NodeWalker2 walker = new NodeWalker2(range);
            Node next = walker.nextNode();
            while (next != null) {
                if (toolkit.getListDistance(next, root) == distance + 1) {
                    return next;
                }
                next = walker.nextNode();
            }
        }
        return null;
    }

    @Override
    protected CaretEditObserver createCaretLink() {
        // Supplies a CaretSelectionOperation as the caret observer for this edit.
        return new CaretSelectionOperation();
    }

    private void resetChanged(){
        changed = false;
    }

    private void releaseToolkit() {
        kit = null;
        toolkit = null;
    }

    private void ensureListRemover() {
        if (listRemover == null) {
            listRemover = new ContentOperation(kit);
        }
    }

    private void ensureListCreator() {
        if (listCreator == null) {
            listCreator = new NodeInjection(kit);
        }
    }

    private void ensureListMover() {
        if (listMover == null) {
            listMover = new NodePull(kit);
        }
    }

    private void ensureRangeMover() {
        if (rangeMover == null) {
            rangeMover = new NodeStrip(kit);
            // keepEmpty is set once, when the helper is created, and applies to every later use.
            rangeMover.setKeepEmpty(true);
        }
    }

    private void ensureListItemMover() {
        if (listItemMover == null) {
            listItemMover = new ListItemMover(kit);
        }
    }

    private void ensureListMergeOp() {
        if (listMergeOp == null) {
            listMergeOp = new ListMergeOp(kit);
        }
    }

    private void ensureRangeListMover() {
        if (rangeListMover == null) {
            rangeListMover = new VirtualCell(kit);
        }
    }

}
