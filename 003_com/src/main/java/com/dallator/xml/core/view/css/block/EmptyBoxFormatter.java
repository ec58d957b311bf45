/*
 * Sizes a box that has no laid-out content: a block-level box takes the full box width and, if it
 * has a list item marker, measures it and takes one line height. An inline box ends with zero
 * content width and height.
 */
package com.dallator.xml.core.view.css.block;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ListItemMarker;

public class EmptyBoxFormatter extends BaseFormatter {

	public EmptyBoxFormatter(BlockBox box) {
		super(box);
	}

	@Override
	public void layout(float containingHeight) {
        BlockBox box = getBox();
        float width = box.getWidth();

        float contentWidth = 0.0f;
        float contentHeight = 0.0f;

        if (!box.isInline()) {
            contentWidth = width;
            ListItemMarker lm = box.getListItemMarker();
            if (lm != null)
            {
                lm.measure();
                contentHeight = box.getFontData().getLineHeight();
            }
        }

        box.updateContentWidth(contentWidth);
        box.updateContentHeight(contentHeight);
	}

	@Override
	public FormatterFactory.FormatterType getType() {
		return FormatterFactory.FormatterType.EMPTY;
	}
}
