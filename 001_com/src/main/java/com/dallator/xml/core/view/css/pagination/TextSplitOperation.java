/*
 * Splits a text box at splitOffset. A non-fraternal basic break makes the twin, the formatter text
 * range is divided at the offset, and the twin is inserted next to the box. The parent tree is
 * then split from the twin onward through ViewTreeSplitOperation. setBox and setSplitOffset must
 * be called before perform, and getTwin returns the new box, or null if no split happened.
 */
package com.dallator.xml.core.view.css.pagination;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.ViewRoot;

public class TextSplitOperation
        extends BreakOperation {

    private int splitOffset;

    public TextSplitOperation(final ViewRoot viewRoot) {
        super(viewRoot);
    }

    public void performInternal() {
        assert box.getTextData().getFormatterTextStartOffset() < splitOffset;
        // An offset at or before the box's text start would leave the first part empty, so twin
        // becomes null and nothing is split. The assertion above only catches this when assertions
        // are enabled.
        if (box.getTextData().getFormatterTextStartOffset() >= splitOffset) {
            twin = null;
            return;
        }
        BasicBreakOperation split = new BasicBreakOperation(getViewRoot());
        split.setBox(box);
        split.setFraternal(false);
        split.perform();
        twin = split.getTwin();
        // For a box starting at offset 10 split at 25, the box now ends at 25 and the twin starts
        // at 25.
        box.getTextData().setFormatterTextEndOffset(splitOffset);
        twin.getTextData().setFormatterTextStartOffset(splitOffset);
        box.getParent().insert(twin, box, false);

        ViewTreeSplitOperation treeSplit = new ViewTreeSplitOperation(getViewRoot());
        treeSplit.setBox(box.getParent());
        treeSplit.setFirstMovedChild(twin);
        treeSplit.setContainerType((short) 0);
        treeSplit.perform();
    }

    public BoxViewNode getBox() {
        return box;
    }

    public void setBox(BoxViewNode box) {
        this.box = box;
    }

    public int getSplitOffset() {
        return splitOffset;
    }

    public void setSplitOffset(int splitOffset) {
        this.splitOffset = splitOffset;
    }

    public BoxViewNode getTwin() {
        return twin;
    }

}
