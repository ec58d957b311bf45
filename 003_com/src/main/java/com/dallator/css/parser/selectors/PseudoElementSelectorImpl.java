/*
 * Holds a pseudo-element's local name as a SAC ElementSelector, reporting no namespace and a fixed
 * selector type. It does not extend ExtendedSelector, so it has no specificity or appendTo of its
 * own.
 */
package com.dallator.css.parser.selectors;

import com.dallator.w3c.css.sac.ElementSelector;

import java.io.Serializable;

/**
 * Implements a pseudo-element selector.
 */
public class PseudoElementSelectorImpl implements ElementSelector, Serializable {

	private String localName;

	public PseudoElementSelectorImpl(String localName) {
		this.localName = localName;
	}

	@Override
	public short getSelectorType() {
		return 9;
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
