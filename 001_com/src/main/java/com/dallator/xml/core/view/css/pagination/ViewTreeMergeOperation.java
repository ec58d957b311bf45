/*
 * Reverses a break by pulling the content of a resumed box back into its first part, using a
 * MergeAnalysisResult that supplies the checked box and the box to pull from. The three hooks
 * share the result field: handleChildren sets it, mergeBox cleans it up, and doPostProcessing
 * returns it. Each hook does nothing when there is no pull box, and table row groups and rows are
 * not handled by handleChildren or mergeBox. setAnalysisResult must be called before perform,
 * because it also sets the box being worked on.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;

public class ViewTreeMergeOperation
        extends AdvancedMergeOperation {

    private MergeAnalysisResult analysisResult;

    public ViewTreeMergeOperation(final ViewRoot viewRoot) {
        super(viewRoot);
    }

    /**
     * The pull box is the second part of checked; its children are what get relocated.
     */
    protected void handleChildren(BoxViewNode firstMovedChild) {
        BoxViewNode checked = analysisResult.getBoxChecked();
        BoxViewNode pulledBox = analysisResult.getPullBox();
        if (pulledBox == null) {
            // nothing to merge
            return;
        }
        if (checked != null &&
                !checked.isTableRowGroupBoxView() && !checked.isTableRowBoxView()) {
            // if there are relocated children of the resumed box, move them too
            // the order of pulled children must be preserved!
            BoxViewNode firstRelocatedChild = pulledBox.getFirstChild();
            // Block or column-box children are pulled up as a run of siblings. Any other first
            // child, or no child at all, makes the whole second part merge back instead.
            if (firstRelocatedChild != null && (firstRelocatedChild.isBlock() ||
                    firstRelocatedChild.isColumnBox())) {
                result = pullSiblings(checked, pulledBox, checked.getLastChild(), firstRelocatedChild);
            } else {
                result = null;
                // An undividable container is never joined with its twin; the pulled part is just
                // detached.
                if (checked.isUndividableContainerBox()) {
                    pulledBox.detachSingle();
                } else {
                    BasicMergeOperation merge = new BasicMergeOperation(getViewRoot());
                    merge.setBox(checked);
                    merge.perform();
                }
            }
        }
    }

    protected void mergeBox(BoxViewNode lastRelocatedChild) {
        BoxViewNode checked = analysisResult.getBoxChecked();
        BoxViewNode pulledBox = analysisResult.getPullBox();
        if (pulledBox == null) {
            // nothing to merge
            return;
        }

        if (checked != null &&
                !checked.isTableRowGroupBoxView() && !checked.isTableRowBoxView()) {
            // result is null when the pull was refused or when the basic-merge branch ran, and
            // cleanup is skipped in both cases.
            if (result != null) {
                cleanUp(result);
            }
        }
    }

    protected BoxViewNode doPostProcessing() {
        if (analysisResult.getPullBox() == null) {
            // nothing to merge
            return null;
        }
        return result;
    }

    /**
     * Returns the next subtree to check, or null when a required break after lastBox or before
     * firstPulledBox forbids pulling anything.
     */
    private final BoxViewNode pullSiblings(BoxViewNode firstPartOfDividableBox,
            BoxViewNode secondPartOfDividableBox,
            BoxViewNode lastBox,
            BoxViewNode firstPulledBox) {

        PaginationToolkit paginationToolkit = getPaginationToolkit();
        if (lastBox != null && paginationToolkit.isBreakAfterRequired(lastBox)) {
            // break required, avoid pulling up
            return null;
        }
        if (firstPulledBox == null || paginationToolkit.isBreakBeforeRequired(firstPulledBox)) {
            // break required, avoid pulling up
            return null;
        }
        BoxViewNode lastPulledNode = firstPulledBox;
        BoxViewNode secondChild = firstPulledBox.getNextSibling();
        // pull following block siblings as long as no break is required between them
        while (secondChild != null && secondChild.isBlock() && !paginationToolkit.isBreakRequired(lastPulledNode, (short) 2, (short) 2) &&
                !paginationToolkit.isBreakRequired(secondChild, (short) 2, (short) 0) &&
                !paginationToolkit.isBreakRequired(lastPulledNode, (short) 3, (short) 2) &&
                !paginationToolkit.isBreakRequired(secondChild, (short) 3, (short) 0)) {
            // Each node is marked before the run moves past it, so every node in the run ends up
            // with layout state 1.
            lastPulledNode.setLayoutStateInSubtree((short) 1);
            lastPulledNode = secondChild;
            secondChild = secondChild.getNextSibling();
        }
        // mark last pulled node as stable
        lastPulledNode.setLayoutStateInSubtree((short) 1);
        // Kept before the pull because the pull can merge firstPulledBox away, after which its
        // previous twin is the place to resume checking.
        BoxViewNode faultBox = firstPulledBox;
        if (firstPulledBox.hasPreviousTwin()) {
            faultBox = firstPulledBox.getPreviousTwin();
        }
        PullOperation pull = new PullOperation(firstPartOfDividableBox, firstPulledBox, lastPulledNode);
        pull.perform();

        // The second part is cleaned up only after the pull, once it has given up the moved
        // siblings.
        cleanUp(secondPartOfDividableBox);
        if (firstPulledBox.getViewRoot() != null) {
            // merged
            // return as next sub-tree to check
            return firstPulledBox;
        } else {
            // pulled box was merged away, so return its previous twin
            return faultBox;
        }
    }

    /**
     * An empty table-cell twin is merged into its previous twin again through
     * MasterMergeOperation. Any other box that is still attached and is not an undividable
     * container has its formatter removed.
     */
    private void cleanUp(final BoxViewNode mergedBox) {
        if (mergedBox.isTableCellBoxView() && !mergedBox.hasChildren() && mergedBox.hasPreviousTwin()) {
            // empty cell-twin might have been recovered, so delete it again
            MasterMergeOperation delete = new MasterMergeOperation(getViewRoot());
            delete.setAnalysisResult(new MergeAnalysisResult(mergedBox.getPreviousTwin()));
            delete.perform();
        } else {
            // if not a top container box, unregister formatter
            if (!mergedBox.isUndividableContainerBox() &&
                    !(mergedBox.getViewRoot() == null)) {
                ((BoxView) mergedBox).changeFormatter(null);
            }
        }
    }

    /**
     * The box is taken from the analysis result, so this call must come before perform.
     */
    public void setAnalysisResult(MergeAnalysisResult analysisResult) {
        this.analysisResult = analysisResult;
        box = analysisResult.getBoxChecked();
    }

    public MergeAnalysisResult getAnalysisResult() {
        return analysisResult;
    }

}
