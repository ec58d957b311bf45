package com.dallator.edf.inline;

import com.dallator.edf.format.FormatValue;
import com.dallator.util.dom.DomUtil;

import org.w3c.dom.Node;

/**
 * Inline controller that matches a format applied by an ancestor of a node
 * below a context node.
 */
final class AncestorInlineController extends StyleMatcherBase {

    /**
     * Checks the ancestors of the node up to the context node for one that
     * the format is applied by.
     *
     * @param dom    context DOM node where the search stops
     * @param node   node whose ancestors are checked
     * @param format format to check
     * @return the containment result for the first matching ancestor,
     *         false if there is none
     */
    @Override
    public boolean matches(Node dom, Node node, FormatValue format) {
        if (node != null) {
            Node p = node.getParentNode();
            // The context node itself is never tested, only the nodes between it and the node.
            while (p != null && p != dom) {
                if (format.isAppliedBy(p)) {
                    // The first applying ancestor decides the result; ancestors further up are not
                    // checked.
                    return DomUtil.isContainedIn(p, dom);
                }
                p = p.getParentNode();
            }
        }
        return false;
    }
}
