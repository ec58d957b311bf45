package com.dallator.edf.lists;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.CssFlagMatcher;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.editop.RootDeletionOperation;
import com.dallator.edf.nodeedit.ContentOperation;
import com.dallator.util.dom.DomUtil;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * An edit operation that performs deletion of list items and lists.
 */
public class ListRootDeletion extends EditOperation {


    // Fields ---------------------------------------------

    private XMLEditorKit editKit;
    private ListToolkit toolkit;
    private ContentOperation blockEdit;
    private RootDeletionOperation editOp;
    private java.util.ArrayList pendingNodes;

    private Node firstItem;
    private Node lastItem;
    private Node root;
    private List formats;
    private int mode;
    private int result;


    // Constructors

    /**
     * Constructs a new list root deletion operation.
     */
    public ListRootDeletion() {
        this(null);
    }


    /**
     * Constructs a new list root deletion operation.
     */
    public ListRootDeletion(XMLEditorKit editor) {
        super(editor, "List Root Deletion");
    }



    // Properties ---------------------------------------------

    /**
     * Sets the list root that is to be deleted. The first and last item are cleared.
     *
     * @see #setFirstItem(Node)
     * @see #setLastItem(Node)
     */
    public void setRoot(Node root) {
        this.root = root;
        firstItem = null;
        lastItem = null;
    }

    /**
     * Returns the list root that is to be deleted.
     *
     * @see #setFirstItem(Node)
     * @see #setLastItem(Node)
     */
    public Node getRoot() {
        return root;
    }


    /**
     * Sets a list item that defines the start of the range of items to be deleted. The root is cleared.
     *
     * @see #setLastItem(Node)
     * @see #setRoot(Node)
     */
    public void setFirstItem(Node itm) {
        firstItem = itm;
        root = null;
    }

    /**
     * Returns the list item that defines the start of the range of items to be deleted.
     *
     * @see #setLastItem(Node)
     * @see #setRoot(Node)
     */
    public Node getFirstItem() {
        return firstItem;
    }


    /**
     * Sets a list item that defines the end of the range of items to be deleted. The root is cleared.
     *
     * @see #setFirstItem(Node)
     * @see #setRoot(Node)
     */
    public void setLastItem(Node itm) {
        lastItem = itm;
        root = null;
    }


    /**
     * Returns the list item that defines the end of the range of items to be deleted.
     *
     * @see #setFirstItem(Node)
     * @see #setRoot(Node)
     */
    public Node getLastItem() {
        return lastItem;
    }


    /**
     * Sets a list of formatting nodes that is passed to the deletion of each list item.
     */
    public void setFormats(List list) {
        formats = list;
    }


    /**
     * Returns the list of formatting nodes.
     */
    public List getFormats() {
        return formats;
    }


    /**
     * Modifies the behavior of the deletion: 1 deletes the item range, 2 the list root, 3 the items.
     */
    public void setMode(int n) {
        mode = n;
    }


    /**
     * Returns the behavior of the deletion.
     */
    public int getMode() {
        return mode;
    }


    /**
     * Inner operations created earlier must follow the new kit too.
     */
    @Override
    public void setEditorKit(XMLEditorKit kit) {

        super.setEditorKit(kit);
        if (blockEdit != null) {
            blockEdit.setEditorKit(kit);
        }
        if (editOp != null) {
            editOp.setEditorKit(kit);
        }
    }


    /**
     * Returns the result of the last deletion.
     */
    public int getResult() {
        return result;
    }


    // Editing  ---------------------------------------------

    @Override
    public void doEdit() {

        // Result starts at 3, so an early return or an unknown mode leaves 3 as the result.
        resetResult();
        try {
            editKit = getEditorKit();
            toolkit = getListToolkit();
            // Validate before starting to delete
            if (editKit == null || ((firstItem == null || lastItem == null) && root == null)) {
                return;
            }
            switch (mode) {
                case 2 :
                    deleteRoot(root);
                    break;
                case 3 :
                    // find first item
                    Node ch1 = resolveFirst();
                    // find last item
                    Node ch2 = resolveLast();
                    // determine if crossing into another list
                    Node comm = findCommonList(ch1, ch2);
                    // A non null result means both sections belong to the same list:
                    if (comm != null) {
                        deleteItems(ch1, ch2, 2);
                    }
                    break;
                case 1 :
                    deleteRange(resolveFirst(), resolveLast());
                    break;
            }
        } finally {
            // Kit and toolkit are dropped after every run so no stale references survive between
            // edits.
            releaseResources();
        }
    }


    /**
     * Deletes the items between the two list items if both belong to the same list and records the result.
     */
    private void deleteRange(Node ch1, Node ch2) {

        Node comm = findCommonList(ch1, ch2);
        // A non null result means both sections belong to the same list:
        if (comm != null) {
            int res = deleteItems(ch1, ch2, 1);
            switch (res) {
                // 1 means every item could go; the list itself is then checked, and if it may not
                // be removed only its items are deleted for real.
                case 1 :
                    // Check whether the whole list may be deleted
                    res = editKit.determineDeletability(comm, isSilent());
                    if (res != 1) {
                        deleteItems(ch1, ch2, 2);
                    }
                    result = res;
                    break;
                case 2 :
                    if (editKit.isRestrictionContainer(comm)) {
                        result = 1;
                    } else {
                        result = 2;
                    }
                    break;
                case 3 :
                    result = 3;
                    break;
            }
        }
    }


    /**
     * Walks backwards from last to the first argument. Fully deleted items are deferred while the
     * whole list is covered, so the list can go as one; once an item is only partly deleted, the
     * deferred ones are removed and later full deletions happen immediately. Returns the highest
     * result seen, starting at 1 for a whole list and 3 otherwise.
     */
    private int deleteItems(Node list, Node last, int deletionMode) {

        // Determine if the whole list is processed.
        // The flag is reset once an item is not completely deleted.
        boolean single = coversWholeList(list, last);
        int best = single ? 1 : 3;
        boolean exit = false;
        int result;
        Node node = last;
        while (node != null) {
            // The previous item is read before the deletion, because the current node may be gone
            // afterwards.
            Node old = toolkit.getPreviousListItem(node);
            // Checked per step so the loop stops at the first item even if more items precede it.
            exit = (node == list);
            result = deleteListItem(node, deletionMode);
            if (result > best) {
                best = result;
            }
            if (result == 1) {
                if (single) {
                    addPending(node);
                } else {
                    deleteListItem(node, 2);
                }
            } else {
                if (single) {
                    flushPending();
                    single = false;
                }
            }
            if (exit) {
                break;
            } else {
                node = old;
            }
        }
        // clear the pending nodes and return the highest result
        if (pendingNodes != null) {
            // Anything still pending here means every item was fully deleted; the caller decides
            // what happens to the list.
            pendingNodes.clear();
        }
        return best;
    }


    /**
     * True only when nothing precedes the first item and nothing follows the last one.
     */
    private boolean coversWholeList(Node list, Node last) {

        return toolkit.getPreviousListItem(list) == null && toolkit.getNextListItem(last) == null;
    }


    private int deleteListItem(Node root, int mode) {

        ensureEditOp();
        editOp.setRootNode(root);
        editOp.setItems(getItems());
        editOp.setSilent(isSilent());
        editOp.setFormats(formats);
        editOp.setMode(adjustMode(root, mode));
        editOp.doEdit();
        return editOp.getResult();
    }


    /**
     * Helper method that caches list items whose deletion is deferred.
     */
    private void addPending(Node node) {

        if (node != null) {
            if (pendingNodes == null) {
                pendingNodes = new ArrayList();
            }
            pendingNodes.add(node);
        }
    }


    /**
     * Helper method that removes all pending nodes from their respective lists.
     */
    private void flushPending() {

        if (pendingNodes != null && !pendingNodes.isEmpty()) {
            for (int x = 0, z = pendingNodes.size(); x < z; x++) {
                deleteListItem((Node) pendingNodes.get(x), 2);
            }
            pendingNodes.clear();
        }
    }


    private void deleteRoot(Node root) {

        // Silent mode skips the restriction check entirely.
        if (root != null && (isSilent() || !editKit.isRestrictedNode(root, false, CssFlagMatcher.DELETE))) {
            ensureBlockEdit();
            blockEdit.setTarget(root);
            blockEdit.setReadItems(readItems());
            blockEdit.setSilent(isSilent());
            blockEdit.doEdit();
        }
    }


    // Helpers

    private Node resolveFirst() {
        return firstItem != null ? firstItem : toolkit.getFirstListItem(root);
    }


    private Node resolveLast() {
        return lastItem != null ? lastItem : toolkit.getLastListItem(root);
    }


    private Node findCommonList(Node node1, Node node2) {

        Node hit1 = toolkit.getListForListItem(node1);
        Node hit2 = toolkit.getListForListItem(node2);
        // Both items must share one list and the second must not come before the first, otherwise
        // null is returned and nothing is deleted.
        if (hit1 != null && hit2 == hit1 && DomUtil.comparePosition(node2, node1) >= 0) {
            return hit1;
        }
        return null;
    }


    private int adjustMode(Node item, int mode) {
        // Mode 2 on an item that is the only child of its list is raised to 3.
        return (mode == 2 && toolkit.isOnlyChildListItem(item)) ? 3 : mode;
    }


    private void resetResult() {
        result = 3;
    }


    private void releaseResources() {
        editKit = null;
        toolkit = null;
        if (pendingNodes != null) {
            pendingNodes.clear();
        }
    }


    // Service Methods

    private void ensureBlockEdit() {
        if (blockEdit == null) {
            blockEdit = new ContentOperation(editKit);
            // Created once and reused; always silent at creation, though each run sets the silent
            // flag again.
            blockEdit.setSilent(true);
        }
    }


    private void ensureEditOp() {
        if (editOp == null) {
            editOp = new RootDeletionOperation(editKit);
        }
    }

}
