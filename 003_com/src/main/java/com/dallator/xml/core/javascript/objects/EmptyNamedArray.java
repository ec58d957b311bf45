/*
 * Stands for a named collection with no entries: length zero, every lookup null.
 */
package com.dallator.xml.core.javascript.objects;

public class EmptyNamedArray {

	public int getLength() {
		return 0;
	}

	public Object getItem(final int index) {
		return null;
	}

	public Object getNamedItem(final String name) {
		return null;
	}
}
