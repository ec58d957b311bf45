/*
 * Holds one element flowing into a named flow, and whether it flows its content or the element
 * itself.
 */
package com.dallator.xml.core.view.css.regions;

import org.w3c.dom.Element;

public class FlowTarget {

    private final Element element;
    private final boolean content;

    public FlowTarget(Element element, String value) {
        this.element = element;
        // Any value other than exactly "content", including null or "element", gives false.
        this.content = (value != null && value.equals("content"));
    }

    public Element getElement() {
        return element;
    }

    public boolean isContent() {
        return content;
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && obj instanceof FlowTarget && ((FlowTarget) obj).getElement() == element && ((FlowTarget) obj).isContent() == content;
    }

}
