/*
 * Immutable holder for the two DOM elements that the reference toolkit builds together; either
 * element may be null.
 */
package com.dallator.edf.references;

import org.w3c.dom.Element;

final class ElementPair {

	private final Element first;
	private final Element second;

	public ElementPair(Element first, Element second) {
		this.first = first;
		this.second = second;
	}

	public Element getFirst() {
		return this.first;
	}

	public Element getSecond() {
		return this.second;
	}

	/**
	 * Prefers the second element and falls back to the first, which may itself be null.
	 */
	public Element getNonNullElement() {
        if (second != null) {
            return second;
        } else {
            return first;
        }
    }
}
