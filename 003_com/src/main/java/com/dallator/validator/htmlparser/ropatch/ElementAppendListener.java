package com.dallator.validator.htmlparser.ropatch;

import org.w3c.dom.Element;
import org.xml.sax.Locator;

/**
 * Callback for each newly created element: elementStart already holds the start location, while
 * elementEnd is the locator where the end location is collected.
 */
public interface ElementAppendListener {
    /**
     * Report newly created element with the start/end location.
     *
     * @param appendedNode   the newly created element
     * @param elementStart   locator set to element start location
     * @param elementEnd     locator used to collect the end location
     */
    void handleStartTag(Element appendedNode, Locator elementStart,
            Locator elementEnd);
}
