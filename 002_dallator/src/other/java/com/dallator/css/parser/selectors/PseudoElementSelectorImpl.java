/*
 * Carries the local name of a pseudo-element selector, reports the SAC pseudo-element selector
 * type, and always answers null for the namespace.
 */
package com.dallator.css.parser.selectors;

import java.io.Serializable;

import org.w3c.css.sac.ElementSelector;

public class PseudoElementSelectorImpl implements ElementSelector, Serializable {

	private String localName;

	public PseudoElementSelectorImpl(String localName) {
		this.localName = localName;
	}

	@Override
	public short getSelectorType() {
		return SAC_PSEUDO_ELEMENT_SELECTOR;
	}

	@Override
	public String getNamespaceURI() {
		return null;
	}

	@Override
	public String getLocalName() {
		return localName;
	}
}
