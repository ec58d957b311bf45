/*
 * Merges two tracked-change sections into one within the editor. doEdit asks canMerge whether the
 * pair may be joined, then mergeSections reworks both sections' start and end markers with lazily
 * created sub-operations and runs inline and text cleanup over the joined boundaries. The
 * sub-operations share one operation list, which also holds the list from getItems and two range
 * trackers. The editor kit, change list and config are held in fields only while doEdit runs and
 * are cleared in a finally block; the merged section is then read through getResultSection.
 */
package com.dallator.edf.changes;

import com.dallator.editor.XMLEditorKit;
import com.dallator.edf.editop.EditOperation;
import com.dallator.edf.inline.InlineElementCleanup;
import com.dallator.edf.inline.TextCleanup;
import com.dallator.edf.nodeedit.ChildInsertion;
import com.dallator.edf.nodeedit.ContentOperation;
import com.dallator.util.GeneralUtils;
import com.dallator.util.dom.CaretRange;
import com.dallator.util.dom.DomUtil;
import com.dallator.util.dom.Section;
import com.dallator.xml.core.view.changes.ChangeConfig;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

final class ChangeMergeOperation extends EditOperation {
    //~ Instance fields ////////////////////////////////////////////////////////

    private Section sectionA;
    private Section sectionB;
    /**
     * When true, canMerge skips the author and type checks and only requires two distinct non-null
     * sections.
     */
    private boolean forceMerge;
    /**
     * Null until a merge completes; doEdit resets it at the start of each call, so a refused merge
     * leaves it null.
     */
    private Section resultSection;
    private XMLEditorKit editorKit;
    private ChangeList changeList;
    private ChangeConfig changeConfig;
    /**
     * Shared by every sub-operation through setItems. prepareOperations clears it rather than
     * replacing it, so the reference each cached sub-operation holds stays valid across calls.
     */
    private ArrayList<Object> operationList;

    private ChildInsertion childInsertion;
    private ContentOperation contentOperation;
    private InlineElementCleanup inlineCleanup;
    private TextCleanup textCleanup;
    //~ Constructors ///////////////////////////////////////////////////////////

    public ChangeMergeOperation() {
        // The editor kit can be supplied later through setEditorKit.
        this(null);
    }

    public ChangeMergeOperation(final XMLEditorKit editorKitPar) {
        super(editorKitPar, "Change Merge");
    }

    public void setSectionA(final Section sectionA) {
        this.sectionA = sectionA;
    }

    public Section getSectionA() {
        return sectionA;
    }

    public void setSectionB(final Section sectionB) {
        this.sectionB = sectionB;
    }

    public Section getSectionB() {
        return sectionB;
    }

    public void setForceMerge(boolean forceMerge) {
        this.forceMerge = forceMerge;
    }

    public boolean isForceMerge() {
        return forceMerge;
    }

    //~ Methods ////////////////////////////////////////////////////////////////

    @Override
    public void setEditorKit(final XMLEditorKit editorKit) {
        super.setEditorKit(editorKit);

        // Sub-operations are created on first use, so only those that already exist are given the
        // new kit.
        if (childInsertion != null) {
            childInsertion.setEditorKit(editorKit);
        }
        if (contentOperation != null) {
            contentOperation.setEditorKit(editorKit);
        }
        if (inlineCleanup != null) {
            inlineCleanup.setEditorKit(editorKit);
        }
        if (textCleanup != null) {
            textCleanup.setEditorKit(editorKit);
        }
    }

    public Section getResultSection() {
        return resultSection;
    }

    @Override
    public void doEdit() {
        // Cleared first so a call that does not merge does not report the result of an earlier
        // call.
        resetResult();
        try {
            editorKit = getEditorKit();
            changeList = editorKit.getChangeToolkit().getChangeList();
            if (changeList != null) {
                changeConfig = (ChangeConfig) changeList.getSectionConfig();
                if (canMerge()) {
                    // Decides which section is passed first; mergeSections treats its first
                    // argument as the section that survives.
                    if (isForward()) {
                        mergeSections(sectionA, sectionB);
                    } else {
                        mergeSections(sectionB,sectionA);
                    }
                }

            }
        } finally {
            // Runs even if an edit throws, so no document-specific references outlive the call.
            clearState();
        }
    }

    private boolean canMerge() {
        if (sectionA == null || sectionB == null || sectionA.equals(sectionB)) {
            return false;
        }

        if (forceMerge) {
            return true;
        }

        if (changeConfig != null) {
            final String authorA = changeConfig.getAuthor(sectionA);

            // Both sections must carry the same non-null author and, below, the same non-null type
            // before their type is considered.
            if (authorA != null && authorA.equals(changeConfig.getAuthor(sectionB))) {
                final String typeValueA = changeConfig.getTypeValue(sectionA);

                if (typeValueA != null && typeValueA.equals(changeConfig.getTypeValue(sectionB))) {
                    if (typeValueA.equals("ro-edf-inline-formatting")) {
                        final ChangePropertyList propertyList = getChangeToolkit().getChangeList().getPropertyList();

                        // Inline formatting changes merge only if both record identical
                        // before/after format pairs.
                        return sameEntries(propertyList.getProperty(sectionA), propertyList.getProperty(sectionB));
                    } else if(typeValueA.equals("ro-edf-block-formatting")) {
                        // block formats may not be merged
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    private boolean sameEntries(ChangeEntryList entryListA, ChangeEntryList entryListB) {
        if (entryListA == null || entryListB == null) {
            return false;
        }

        // Entries are compared pairwise by position, so the same pairs in a different order count
        // as different.
        final int counts = entryListA.size();

        if (counts != entryListB.size()) {
            return false;
        }

        for (int i = 0; i < counts; i++) {
            final FormatPair entryA = entryListA.get(i);
            final FormatPair entryB = entryListB.get(i);

            if (!GeneralUtils.isEqual(entryA.getBefore(), entryB.getBefore()) || !GeneralUtils.isEqual(entryA.getAfter(), entryB.getAfter())) {
                return false;
            }
        }

        return true;
    }

    /**
     * The parameters shadow the fields: when doEdit passes the fields reversed, "sectionA" here is
     * the field sectionB.
     */
    private void mergeSections(Section sectionA, Section sectionB) {
        prepareOperations();

        final Node nodeA = sectionA.getStartNode();
        final Node endA = sectionA.getEndNode();
        final Node nodeB = sectionB.getStartNode();
        final Node endB = sectionB.getEndNode();
        // Read before any edit, while B's markers are still in place; it is used later to drop B's
        // property entry.
        final String uidB = changeConfig.getChangeKey(sectionB);
        // True when A's start marker lies after B's in document order, for example when B starts
        // in an earlier paragraph than A.
        final boolean rightBefore = DomUtil.DOCUMENT_ORDER.compare(nodeA, nodeB) > 0;
        final boolean rightAfter = DomUtil.DOCUMENT_ORDER.compare(endB, endA) > 0;

        // ranges spanning both start markers and both end markers
        final CaretRange beforeTracker = new CaretRange();
        if (rightBefore) {
            beforeTracker.setStartBefore(nodeB);
            beforeTracker.setEndAfter(nodeA);
        } else {
            beforeTracker.setStartBefore(nodeA);
            beforeTracker.setEndAfter(nodeB);
        }
        operationList.add(beforeTracker);

        final CaretRange afterTracker = new CaretRange();
        if (rightAfter) {
            afterTracker.setStartBefore(endA);
            afterTracker.setEndAfter(endB);
        } else {
            afterTracker.setStartBefore(endB);
            afterTracker.setEndAfter(endA);
        }
        operationList.add(afterTracker);

        // When B starts first, A's start marker is processed and B's start node is inserted
        // relative to it (flag false) before B's own start marker is handled.
        if (rightBefore) {
            ensureContentOperation();
            contentOperation.setContentNode(nodeA);
            contentOperation.doEdit();
            ensureChildInsertion();
            childInsertion.insertNode(nodeB, false);
            childInsertion.setTextNode(nodeA);
            childInsertion.doEdit();
        }

        ensureContentOperation();
        contentOperation.setContentNode(nodeB);
        contentOperation.doEdit();

        // Mirrors the start case: when B ends last, B's end node is inserted relative to A's end
        // marker with the flag set to true.
        if (rightAfter) {
            contentOperation.setContentNode(endA);
            contentOperation.doEdit();
            ensureChildInsertion();
            childInsertion.insertNode(endB, true);
            childInsertion.setTextNode(endA);
            childInsertion.doEdit();
        }

        contentOperation.setContentNode(endB);
        contentOperation.doEdit();

        // remove B's properties from the change list
        resultSection = changeList.getSection(sectionA.getStartNode());
        getChangeToolkit().getChangeList().getPropertyList().removeProperty(uidB);

        // clean up formatting A + B
        GeneralUtils.removeByIdentity(operationList, beforeTracker);

        ensureInlineCleanup();
        inlineCleanup.setRange(beforeTracker);
        // Only the range spanning the start markers gets inline element cleanup; the end-marker
        // range gets text cleanup only.
        inlineCleanup.setBlock(getBlock());
        inlineCleanup.doEdit();

        ensureTextCleanup();
        textCleanup.setRange(beforeTracker);
        textCleanup.doEdit();

        GeneralUtils.removeByIdentity(operationList, afterTracker);
        textCleanup.setRange(afterTracker);
        textCleanup.doEdit();
    }

    private void resetResult() {
        resultSection = null;
    }

    /**
     * The operation list is emptied but kept, since cached sub-operations still hold it.
     */
    private void clearState() {
        editorKit = null;
        changeList = null;
        changeConfig = null;

        if (operationList != null) {
            operationList.clear();
        }
    }

    private void prepareOperations() {
        if (operationList == null) {
            operationList = new ArrayList<Object>();
        } else {
            operationList.clear();
        }

        // The list from getItems goes in first, ahead of the trackers added by mergeSections.
        final List list = getItems();

        if (list != null) {
            operationList.add(list);
        }
    }

    private void ensureChildInsertion() {
        if (childInsertion == null) {
            // Built with the editor kit captured by the current doEdit and bound once to the
            // shared list; later calls reuse this instance.
            childInsertion = new ChildInsertion(editorKit);
            childInsertion.setItems(operationList);
        }
    }

    private void ensureContentOperation() {
        if (contentOperation == null) {
            contentOperation = new ContentOperation(editorKit);
            contentOperation.setItems(operationList);
        }
    }

    private void ensureInlineCleanup() {
        if (inlineCleanup == null) {
            inlineCleanup = new InlineElementCleanup(editorKit);
            inlineCleanup.setItems(operationList);
        }
    }

    private void ensureTextCleanup() {
        if (textCleanup == null) {
            textCleanup = new TextCleanup(editorKit);
            textCleanup.setItems(operationList);
        }
    }
}
