/*
 * Holds two CSS keywords fixed at construction; neither is checked for null, and both are returned
 * as given.
 */
package com.dallator.xml.core.view.layout;

import com.dallator.css.CssKeyword;

public final class ValuePair {
	private final CssKeyword second;
	private final CssKeyword first;

	public ValuePair(CssKeyword first, CssKeyword second) {
		this.first = first;
		this.second = second;
	}

	public CssKeyword getFirst() {
		return first;
	}

	public CssKeyword getSecond() {
		return second;
	}
}
