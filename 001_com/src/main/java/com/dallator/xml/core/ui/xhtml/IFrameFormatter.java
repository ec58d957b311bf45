/*
 * Formatter for iframe boxes that gives a fixed default size and ignores style updates.
 */
package com.dallator.xml.core.ui.xhtml;

import com.dallator.xml.core.view.css.swing.JComponentFormatter;

public class IFrameFormatter extends JComponentFormatter {

    private final static String roSrcProperty = "-ro-src";
    private final static String roScrollingProperty = "-ro-scrolling";
    private final static String roIframeTitleProperty = "-ro-iftitle";
    private final static String roIframeNameProperty = "-ro-ifname";
    private final static String roIframeLongdescProperty = "-ro-iflongdescr";

    public IFrameFormatter(com.dallator.xml.core.view.css.BoxView view) {
        super(view);
    }

    public void doUpdateStyle() {
    }

    /**
     * Intrinsic size is fixed at 300 wide by 150 high, whatever the node's attributes or style.
     */
    public int getIntrinsicHeight() {
        return 150;
    }

    public int getIntrinsicWidth() {
        return 300;
    }
}
