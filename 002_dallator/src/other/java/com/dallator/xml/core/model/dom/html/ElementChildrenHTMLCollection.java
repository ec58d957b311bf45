/*
 * Presents the element children of one HTML element as a live HTMLCollection. No list is stored:
 * each call walks from the parent's first element child along next-element-sibling links, so the
 * result reflects the tree at the time of the call. Every walk stops at the end of the children or
 * at the first element child that is not an HTMLElementImpl.
 */
package com.dallator.xml.core.model.dom.html;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.html.HTMLCollection;

public class ElementChildrenHTMLCollection implements HTMLCollection {

    public ElementChildrenHTMLCollection(HTMLElementImpl parent) {
        this.parent = parent;
    }

    @Override
    public int getLength() {
        int count = 0;
        Element child = parent.getFirstElementChild();
        while (child instanceof HTMLElementImpl) {
            count++;
            child = ((HTMLElementImpl) child).getNextElementSibling();
        }
        return count;
    }

    @Override
    public Node item(int index) {
        Element child = parent.getFirstElementChild();
        int n = 0;
        while (n < index && child instanceof HTMLElementImpl) {
            n++;
            child = ((HTMLElementImpl) child).getNextElementSibling();
        }

        return child;
    }

    @Override
    public Node namedItem(String name) {
        Element child = parent.getFirstElementChild();
        while (child instanceof HTMLElementImpl) {
            HTMLElementImpl element =  (HTMLElementImpl) child;
            if (element.getId() != null && element.getId().equals(name)) {
                return child;
            }
            if (element.getAttribute("name").equals(name)) {
                String tagName = element.getNodeName();
                if (tagName.equals("a") || tagName.equals("applet") || tagName.equals("area") || tagName.equals("embed") || tagName.equals("form") || tagName.equals("frame") || tagName.equals("frameset") || tagName.equals("iframe") || tagName.equals("img") || tagName.equals("object")) {
                    return child;
                }
            }

            child = ((HTMLElementImpl) child).getNextElementSibling();
        }
        return null;
    }

    private final HTMLElementImpl parent;
}
