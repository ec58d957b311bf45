package com.dallator.util.dom;

import org.w3c.dom.Node;

/**
 * NodeMatcher is similar to NodeFilter, but is meant for matching single
 * nodes, whereas NodeFilter is primarily meant for filtering DOM trees.
 * NodeMatcher differs from ObjectFilter in that its method takes a Node
 * as its parameter.
 */
public interface NodeMatcher
{
    /**
     * Returns true if this NodeMatcher accepts the given node.
     */
    boolean matches(Node n);
}
