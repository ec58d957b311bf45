/*
 * Caret locator that ignores the x and y coordinates and builds a selection from the node of the
 * hit box. Subclasses supply createDescriptor, and a null box gives null.
 */
package com.dallator.edf.caret;

import com.dallator.xml.core.view.css.Box;

import org.w3c.dom.Node;

public abstract class NodeSelectionFactory implements CaretLocator {

	@Override
	public final CaretSelection locate(int x, int y, Box box) {
		if (box != null) {
			return createDescriptor(box.getNode());
		} else {
			return null;
		}
	}

	protected abstract CaretSelection createDescriptor(Node node);
}
