/*
 * Lays out a list-item box. An inline box gets an empty content area. A block box with a marker
 * prepares the marker and takes the full parent width and one normal line of height. A block box
 * without a marker keeps its content area as it was.
 */
package com.dallator.xml.core.view.css.floating;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.ListItemMarker;

import java.awt.Rectangle;

public class ListItemFormatter extends BoxLayouter2 {

    public ListItemFormatter(BoxView box) {
        super(box);
    }

    @Override
    public void layout(int parentWidth, int parentHeight) {
        final BoxView box = getBox();
        final Rectangle content = box.getContent();
        if (box.isInline()) {
            content.width = 0;
            content.height = 0;
        } else {
            final ListItemMarker marker = box.getListItemMarker();
            if (marker != null) {
                marker.prepare();
                content.width = parentWidth;
                // Height is the font size times the normal line-height factor, rounded, so 12 ×
                // 1.2 = 14.4 gives 14.
                content.height = Math.round(box.getFontData().getFontSize() *
                        box.getViewRoot().getLineHeightNormalValue());
            }
        }
    }

    @Override
    public BoxLayouter2 createFormatter(final BoxView box) {
        final BoxLayouter2 formatter = new ListItemFormatter(box);

        box.setFormatter(formatter);
        return formatter;
    }

}
