/*
 * Resolves a break pair held in a ColumnBoxContext, whose checked box is the source fragment and
 * pull box the destination fragment. prepareNode either pulls the destination's leading run of
 * blocks back into the source through splitBoxAtBreak or, when the destination does not start with
 * a block or column box, detaches one of the pair. finishNode then tidies the box stored in
 * result, and createResult hands it back. Table rows and row groups as sources are left as they
 * are. setBreakPair must be called before these hooks run, since both dereference breakPair.
 */
package com.dallator.xml.core.view.css.fragmentation;

import com.dallator.xml.core.view.css.Box;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ViewRoot;

public class BreakPairLayout extends TwoPhaseLayout {

	private ColumnBoxContext breakPair;

    public BreakPairLayout(ViewRoot viewRoot) {
    	super(viewRoot);
    }

    @Override
    protected void prepareNode(Box node) {
        Box boxSrc = this.breakPair.getCheckedBox();
        Box boxDst = this.breakPair.getPullBox();

        if (boxDst == null) {
            return;
        }
        // A source that is a row or row group leaves result unset here.
        if (boxSrc != null && !boxSrc.isTableRowGroupBoxView() && !boxSrc.isTableRowBoxView()) {
            Box lastBoxSrc = boxSrc.getLastChild();
            Box firstBoxDst = boxDst.getFirstChild();

            if (firstBoxDst != null && (firstBoxDst.isBlock() || firstBoxDst.isColumnBox())) {
                this.result = this.splitBoxAtBreak(boxSrc, boxDst, lastBoxSrc, firstBoxDst);
            } else {
                this.result = null;
                // With nothing to pull, an undividable source keeps itself and the destination
                // fragment is dropped; otherwise the source fragment is detached.
                if (boxSrc.isUndividableContainerBox()) {
                	boxDst.detachSingle();
	            } else {
		            BoxDetachAction detach = new BoxDetachAction(this.getViewRoot());
		            detach.setBox(boxSrc);
		            detach.run();
	            }
            }
        }
    }

    @Override
    protected void finishNode(Box node) {
        Box boxSrc = this.breakPair.getCheckedBox();
        Box boxDst = this.breakPair.getPullBox();
        if (boxDst == null) {
            return;
        }
        if (boxSrc != null && !boxSrc.isTableRowGroupBoxView() && !boxSrc.isTableRowBoxView()) {
            if (this.result != null) {
                this.handleUndividable(this.result);
            }
        }
    }

    /**
     * Creates the result.
     * @return Box
     */
    @Override
    protected Box createResult() {
        // Without a destination, null is returned even if result was set earlier.
        if (this.breakPair.getPullBox() == null) {
            return null;
        }
        return this.result;
    }

    /**
     * Moves the leading unbroken block run of the destination box into the source box.
     * Returns null if a page break is needed before it.
     */
    private final Box splitBoxAtBreak(Box boxSrc, Box boxDst, Box lastBoxSrc, Box firstBoxDst) {
        PaginationToolkit toolkit = this.getPaginationToolkit();
        // If the toolkit reports a break for the source's last child (checked with false), nothing
        // moves.
        if (lastBoxSrc != null && toolkit.needsPageBreak(lastBoxSrc, false)) {
            return null;
        }
        // Extends the run while the next sibling is a block and no break is reported between
        // neighbours: with destination children A, B, C and a break before C, A and B move into
        // the source.
        if (firstBoxDst != null && !toolkit.needsPageBreak(firstBoxDst, true)) {
            Box twinPrev = firstBoxDst;
            Box twinNext = firstBoxDst.getNextSibling();
            while (twinNext != null && twinNext.isBlock() && !toolkit.needsPageBreak(twinPrev, false)
                    && !toolkit.needsPageBreak(twinNext, true)) {
                // Each moved block is marked with layout state 1 in its whole subtree before it is
                // moved.
                twinPrev.setLayoutStateInSubtree((short) 1);
                twinPrev = twinNext;
                twinNext = twinNext.getNextSibling();
            }
            twinPrev.setLayoutStateInSubtree((short) 1);
            Box restartBox = firstBoxDst;
            // Captured before the move, because if firstBoxDst has left the view root afterwards
            // its previous twin is returned instead.
            if (firstBoxDst.hasPreviousTwin()) {
                restartBox = firstBoxDst.getPreviousTwin();
            }
            TwinMoveAction move = new TwinMoveAction(boxSrc, firstBoxDst, twinPrev);
            move.run();
            this.handleUndividable(boxDst);
            return (firstBoxDst.getViewRoot() == null) ? restartBox : firstBoxDst;
        } else {
            return null;
        }
    }

    private void handleUndividable(Box undividableBox) {
        // An emptied table cell with a previous twin goes through NextTwinLayout on that twin; any
        // other box that is not an undividable container and is still attached loses its
        // formatter.
        if (undividableBox.isTableCellBoxView() && !undividableBox.hasChildren()
                && undividableBox.hasPreviousTwin()) {
            NextTwinLayout unwrap = new NextTwinLayout(this.getViewRoot());
            unwrap.setView(new ColumnBoxContext(undividableBox.getPreviousTwin()));
            unwrap.run();
        } else if (!undividableBox.isUndividableContainerBox()) {
            if (undividableBox.getViewRoot() != null) {
                ((BoxView) undividableBox).changeFormatter(null);
            }
        }
    }

    /**
     * Sets the breakPair.
     * @param breakPair The breakPair to set
     */
    public void setBreakPair(ColumnBoxContext breakPair) {
        this.breakPair = breakPair;
        // Also makes the checked box the source.
        this.source = breakPair.getCheckedBox();
    }

    /**
     * Returns the breakPair.
     * @return ColumnBoxContext
     */
    public ColumnBoxContext getBreakPair() {
        return this.breakPair;
    }
}
