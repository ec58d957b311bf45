package com.dallator.selector.impl;

import com.dallator.style.output.CssWriter;

/**
 * A type selector without name and namespace that produces no CSS text.
 */
public class SyntheticElementSelector extends TypeSelector {

	private static final long serialVersionUID = 3426191759125755798L;

	public SyntheticElementSelector() {
		super(null, null);
	}

	@Override
	public String getCssText(CssWriter writer) {
		return "";
	}

	@Override
	public void appendCssText(StringBuilder builder, CssWriter writer) {
		// A synthetic selector contributes nothing to the CSS text.
	}

	@Override
	public void setLocalName(String localName) {
		throw new RuntimeException("Method setLocalName is not supported for SyntheticElementSelectorImpl.");
	}
}
