package com.dallator.util.dom;

import org.w3c.dom.Node;

/**
 * Matcher that matches nodes, usually with effects controlled by
 * specific implementations.  Similar to a NodeFilter, operates without
 * a tree walker context.
 */
public interface NodeMatcher {

    /**
     * Returns true if the node matches; no tree walker context is involved.
     */
    public boolean matches(Node node);

}
