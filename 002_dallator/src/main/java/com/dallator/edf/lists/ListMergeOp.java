/*
 * Joins two lists and then joins the last item of the first with the first item of the second
 * through ListItemMergeOp. That class can call back into ListMergeOp for lists nested in those
 * items. The kit and list toolkit are held in fields only while doEdit runs and are cleared in a
 * finally block. Helper operations are created from that cached kit on first use and kept
 * afterwards.
 */
package com.dallator.edf.lists;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.nodeops.NodeMerge;
import com.dallator.util.StringUtils;

import org.w3c.dom.Node;

public class ListMergeOp extends EditOperation {

    private Node firstList;
    private Node secondList;
    private boolean moveFirst = true;
    /**
     * When true, canMerge accepts lists whose node names differ. This flag is not passed on to the
     * nested item merge.
     */
    private boolean ignoreNames;

    /**
     * Reset at the start of each doEdit and set only when the NodeMerge reports it was applied.
     */
    private boolean changed;

    private XMLEditorKit kit;
    private ListToolkit toolkit;

    private NodeMerge listMerger;
    private ListItemMergeOp listItemMergeOp;

    /** Creates a new instance of ListMergeOp */
    public ListMergeOp() {
        this(null);
    }

    public ListMergeOp(XMLEditorKit aKit) {
        super(aKit, "List Merge");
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

    public void setIgnoreNames(boolean flag) {
        ignoreNames = flag;
    }

    public boolean isIgnoreNames() {
        return ignoreNames;
    }

    @Override
    public void setEditorKit(XMLEditorKit aKit) {
        super.setEditorKit(aKit);
        if (listMerger != null) {
            listMerger.setEditorKit(aKit);
        }
        if (listItemMergeOp != null) {
            listItemMergeOp.setEditorKit(aKit);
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
            if (canMerge()) {
                // Both boundary items are read before the merge, so they come from the document as
                // it stood before the lists were joined.
                Node lastFirst = toolkit.getLastListItem(firstList);
                Node nextSecond = toolkit.getFirstListItem(secondList);
                ensureListMerger();
                listMerger.setFirstList(firstList);
                listMerger.setSecondList(secondList);
                listMerger.setMoveFirst(moveFirst);
                listMerger.setCaretListener(getCaretListener());
                listMerger.setSilent(isSilent());
                listMerger.doEdit();
                if (listMerger.isApplied()) {
                    // The item merge is attempted only if the first list had a last item and the
                    // second list's first item starts with a list element. It always runs with
                    // moveFirst true.
                    if (lastFirst != null && toolkit.getFirstListElement(nextSecond, true) != null) {
                        ensureListItemMergeOp();
                        listItemMergeOp.setCaretListener(getCaretListener());
                        listItemMergeOp.setFirstList(lastFirst);
                        listItemMergeOp.setSecondList(nextSecond);
                        listItemMergeOp.setMoveFirst(true);
                        listItemMergeOp.setSilent(isSilent());
                        listItemMergeOp.doEdit();
                    }
                    // changed reflects the list merge alone and is set whether or not the item
                    // merge ran.
                    changed = true;
                }
            }
        } finally {
            releaseToolkit();
        }
    }

    private boolean canMerge() {
        // Identical nodes are rejected, so a list is never merged into itself. Node names are
        // compared with StringUtils.stringsEqual using the recording state as its flag, so two
        // lists with different names stay apart unless ignoreNames is set.
        return toolkit.isList(firstList) && toolkit.isList(secondList) && 
                firstList != secondList && (ignoreNames ||
                StringUtils.stringsEqual(firstList.getNodeName(), secondList.getNodeName(), isRecording()));
    }

    private final void resetChanged(){
        changed = false;
    }

    private final void releaseToolkit() {
        // Cleared so the operation holds no kit or toolkit between edits.
        kit = null;
        toolkit = null;
    }

    private final void ensureListMerger() {
        if (listMerger == null ) {
            listMerger = new NodeMerge(kit);
        }
    }

    private final void ensureListItemMergeOp() {
        if (listItemMergeOp == null) {
            listItemMergeOp = new ListItemMergeOp(kit);
        }
    }

}
