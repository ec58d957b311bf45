package com.dallator.xml.core.view.layout;

import com.dallator.xml.core.view.inline.InlineTextBox;
import com.dallator.xml.core.view.page.SplitType;

/**
 * An <em>empty</em> line box.
 */
public final class EmptyLineBox extends FlowBox {

    public EmptyLineBox(InlineTextBox mainHost) {
        super(mainHost);
    }

    @Override
    public BoxType createLayout() {
        // This box always reports BoxType.EMPTY.
        return BoxType.EMPTY;
    }

    /*
     * Resets the split state and sets the host's vertical scroll offset to the line height.
     */
    @Override
    public void setOffset(float scrollOffset) {
        getHost().setHasBeenSplit(false);
        setSplittable(true);
        setFinished(false);
        setSplitMode(SplitType.SPLIT_NONE);
        // The horizontal offset is reset to 0 and the vertical offset is set to one line height,
        // e.g. a line height of 18 gives (0, 18).
        getHost().setScrollOffsetX(0);
        getHost().setScrollOffsetY(getHost().getTextMetricsOrCreate().getLineHeight());
    }
}
