/*
 * Creates the continuation copy of a source box, only when the pagination toolkit reports the box
 * as splittable. The copy is linked as the next twin, or in the separate fraternal twin chain, and
 * getSplitCopy stays null when nothing was copied.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;

public class FraternalSplit extends LayoutOperation {

    public FraternalSplit(ViewRoot viewRoot1) {
        super(viewRoot1);
    }

    public void setSourceBox(BlockBox sourceBox) {
        this.sourceBox = sourceBox;
    }

    public BlockBox getSourceBox() {
        return sourceBox;
    }

    public void setFraternal(boolean fraternal) {
        this.fraternal = fraternal;
    }

    public boolean isFraternal() {
        return fraternal;
    }

    public BlockBox getSplitCopy() {
        return splitCopy;
    }

    @Override
    public void execute() {
        if (getPaginationToolkit().isSplittable(sourceBox)) {
            BlockBox copy = getContext().getViewFactory().copyBox(sourceBox);
            // Fraternal mode links the copy between the source and its old fraternal successor in
            // both directions: source S with successor T becomes S, copy, T.
            if (fraternal) {
                BlockBox oldFraternal = sourceBox.getNextFraternalTwin();
                sourceBox.setNextFraternalTwin(copy);
                copy.setPreviousFraternalTwin(sourceBox);
                copy.setNextFraternalTwin(oldFraternal);
                if (oldFraternal != null) {
                    oldFraternal.setPreviousFraternalTwin(copy);
                }
            } else {
                sourceBox.insertNextTwin(copy);
            }
            // The source is flagged as split in both modes.
            sourceBox.setHasBeenSplit(true);
            splitCopy = copy;
        }
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append(getClass().getSimpleName());
        result.append("[box=").append(sourceBox).append(",fraternal=").append(fraternal).append("]");
        return result.toString();
    }

    private BlockBox sourceBox;
    private boolean fraternal;
    private BlockBox splitCopy;
}
