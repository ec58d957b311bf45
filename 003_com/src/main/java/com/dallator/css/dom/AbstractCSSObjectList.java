package com.dallator.css.dom;

import java.io.Serializable;

/**
 * List document (style) style elements
 * (e.g. {@link com.dallator.w3c.dom.css.CSSStyleSheet})
 *
 */
public abstract class AbstractCSSObjectList extends AbstractCSSNode implements CSSObject, Serializable {

    /**
     * Numbers of child objects in the list
     */
    public abstract int getLength();

    /**
     * Get an child in its specified index position
     *
     * @return css object (or css object list)
     */
    public abstract AbstractCSSNode getItem(int index);

    /**
     * @return null, list doesn't have any sibling
     */
    public AbstractCSSNode getNextSibling() {
        // A list is never placed in a sibling chain, so indexOf() on a list always returns 0.
        return null;
    }

    /**
     * @return null, list doesn't have any sibling
     */
    public AbstractCSSNode getPreviousSibling() {
        return null;
    }
}
