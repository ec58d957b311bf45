/*
 * Callback that receives a DOM Element on a start-tag notification.
 */
package com.dallator.validator.htmlparser.ropatch;

import org.w3c.dom.Element;

public interface ElementAppendListener {

    public void handleStartTag(Element element);

}
