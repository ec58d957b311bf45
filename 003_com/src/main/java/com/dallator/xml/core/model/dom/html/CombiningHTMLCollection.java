/*
 * Presents several HTMLCollection instances as one flat collection, with indexes running through
 * each non-null part in array order. Nothing is cached, so each call re-reads every part's current
 * length and later changes to a part show up at once.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.w3c.dom.html.HTMLCollection;

import org.w3c.dom.Node;

/**
 * Implementation of {@link HTMLCollection} which combines a sequence of existing
 * {@link HTMLCollection} instances.
 */
public class CombiningHTMLCollection implements HTMLCollection {
	private final HTMLCollection[] collections;

	public CombiningHTMLCollection(HTMLCollection... collections) {
		this.collections = collections;
	}
	
	@Override
	public int getLength() {
		int length = 0;
		for (int i = 0; i < collections.length; i++) {
			if (collections[i] != null) {
				length += collections[i].getLength();
			}
		}
		return length;
	}

	@Override
	public Node item(int index) {
		// A negative index is rejected here, and an index past the combined length falls through
		// the loop to null. With parts of length 2 and 3, index 3 is past the first part
		// (startIndex becomes 2) and so maps to item 1 of the second part.
		if (index < 0) return null;
		int startIndex = 0;
		for (int i = 0; i < collections.length; i++) {
			if (collections[i] != null) {
				if (index >= startIndex && index < startIndex + collections[i].getLength()) {
					return collections[i].item(index - startIndex);
				}
				startIndex += collections[i].getLength();
			}
		}
		return null;
	}

	@Override
	public Node namedItem(String name) {
		return null;
	}
	
}
