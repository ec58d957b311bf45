/*
 * Lays out a box by handing the size to its replaced element; any exception is logged through the
 * view root rather than propagated.
 */
package com.dallator.xml.core.view.css.floating;

import com.dallator.xml.core.view.css.BoxView;

public final class ReplacedFormatter extends BoxLayouter2 {

    public ReplacedFormatter(BoxView ownerBox) {
        super(ownerBox);
    }

    @Override
    public void layoutContent(int containerWidth, int containerHeight) {
        try {
            getOwnerBox().getReplacedElement().layout(containerWidth, containerHeight);
        } catch (Exception ex) {
            getOwnerBox().getViewRoot().logException(ex);
        }
    }

    @Override
    public BoxLayouter2 newFormatter(BoxView ownerBox) {
        // Installs the new formatter on the box before returning it.
        ownerBox.setFormatter(new ReplacedFormatter(ownerBox));
        return ownerBox.getFormatter();
    }
}
