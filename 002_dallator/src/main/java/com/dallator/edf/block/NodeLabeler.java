/*
 * Gives a label for a DOM node; this base version returns null for every node.
 */
package com.dallator.edf.block;

import org.w3c.dom.Node;

public class NodeLabeler {

	public String getLabel(
		Node node
	) {

		return null;
	}
}
