package com.dallator.util.dom;

/**
 * Matcher for marks (node ranges) in a DOM document.
 */
public interface MarkMatcher {

    /**
     * Returns true if a given mark matches the criteria of this matcher.
     * @param mark The mark.
     */
    public boolean matches(NodeRange mark);

}
