/*
 * Finds the enclosing, neighbouring, and first or last contained block of a DOM node, one method
 * per lookup.
 */
package com.dallator.edf.editop;

import org.w3c.dom.Node;

public interface BlockNavigator {
    Node getParentBlock(final Node node);

    Node getPreviousBlock(final Node node);

    Node getNextBlock(final Node node);

    Node getFirstChildBlock(final Node node);

    Node getLastChildBlock(final Node node);
}
