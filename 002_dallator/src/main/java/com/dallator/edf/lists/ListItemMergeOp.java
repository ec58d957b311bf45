/*
 * Joins two matching list items and then, recursively, the lists where they meet. doEdit proceeds
 * only when both nodes are set and DomUtil.nodesEqual accepts them. It records the last list
 * element of the first item and the first list element of the second, runs a NodeMerge on the
 * items, and then hands the recorded pair to a ListMergeOp. That ListMergeOp can call back into
 * this class for the items it joins. Helper operations are created on first use and kept, and
 * setEditorKit forwards a new kit to any that already exist.
 */
package com.dallator.edf.lists;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.nodeops.NodeMerge;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;

public class ListItemMergeOp extends EditOperation {

    private Node firstList;
    private Node secondList;
    private boolean moveFirst = true;
    /**
     * True only when the NodeMerge reports it was applied; cleared at the start of every doEdit.
     */
    private boolean modified;

    private NodeMerge listMerger;
    private ListMergeOp listMergeOp;

    /** Creates a new instance of ListItemMergeOp */
    public ListItemMergeOp() {
        this(null);
    }

    public ListItemMergeOp(XMLEditorKit aKit) {
        super(aKit, "List Item Merge");
    }

    public void setFirstList(Node node) {
        firstList = node;
    }

    public Node getFirstList() {
        return firstList;
    }

    public void setSecondList(Node node) {
        secondList = node;
    }

    public Node getSecondList() {
        return secondList;
    }

    public void setMoveFirst(boolean flag) {
        moveFirst = flag;
    }

    public boolean getMoveFirst() {
        return moveFirst;
    }
    
    @Override
    public void setEditorKit(XMLEditorKit kit) {
        super.setEditorKit(kit);
        if (listMerger != null) {
            listMerger.setEditorKit(kit);
        }
        if (listMergeOp != null) {
            listMergeOp.setEditorKit(kit);
        }
    }

    public boolean isModified() {
        return modified;
    }

    @Override
    public void doEdit() {
        resetModified();
        if (firstList != null && secondList != null && nodesMatch(firstList, secondList)) {
            ListToolkit toolkit = getListToolkit();
            // Both boundary elements are read before the merge runs, so they are found in the
            // document as it stood before the items were joined.
            Node lastFirst = toolkit.getLastListElement(firstList, true);
            Node nextSecond = toolkit.getFirstListElement(secondList, true);
            ensureListMerger();
            listMerger.setFirstList(firstList);
            listMerger.setSecondList(secondList);
            listMerger.setMoveFirst(moveFirst);
            listMerger.setCaretListener(getCaretListener());
            listMerger.setSilent(isSilent());
            listMerger.doEdit();
            if (listMerger.isApplied()) {
                modified = true;
                // The nested list merge runs only if each item has a list element at the end where
                // the two touch. It always uses moveFirst true, whatever this operation's own
                // moveFirst is.
                if (lastFirst != null && nextSecond != null) {
                    ensureListMergeOp();
                    listMergeOp.setCaretListener(getCaretListener());
                    listMergeOp.setFirstList(lastFirst);
                    listMergeOp.setSecondList(nextSecond);
                    listMergeOp.setMoveFirst(true);
                    listMergeOp.setSilent(isSilent());
                    listMergeOp.doEdit();
                }
            }
        }
    }

    private boolean nodesMatch(Node firstNode, Node secondNode) {
        // The match test delegates to DomUtil.nodesEqual and passes the recording state as its
        // third argument.
        return (DomUtil.nodesEqual(firstNode, secondNode, isRecording()));
    }

    private final void resetModified() {
        modified = false;
    }

    private final void ensureListMerger() {
        // Created with the kit current at first use; later kit changes reach it through
        // setEditorKit.
        if (listMerger == null ) {
            listMerger = new NodeMerge(getEditorKit());
        }
    }

    private final void ensureListMergeOp() {
        if (listMergeOp == null) {
            listMergeOp = new ListMergeOp(getEditorKit());
        }
    }

}
