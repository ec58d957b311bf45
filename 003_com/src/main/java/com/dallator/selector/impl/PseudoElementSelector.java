/*
 * Simple selector that holds only a local name and writes it as a pseudo-class or pseudo-element.
 * A flag chooses between a single and a double colon. It contributes nothing to specificity.
 */
package com.dallator.selector.impl;

import com.dallator.css.parser.selectors.SpecificityImpl;
import com.dallator.style.output.CssSerializable;
import com.dallator.style.output.CssWriter;
import com.dallator.w3c.css.sac.ElementSelector;

import java.io.Serializable;

public class PseudoElementSelector extends AbstractSimpleSelector implements ElementSelector, CssSerializable, Serializable {

	private static final long serialVersionUID = 2913936296006875268L;

	private String localName;

	/**
	 * Set only through markAsPseudoElement, and never set back to false.
	 */
	private boolean pseudoElement;

	public void setLocalName(String localName) {
		this.localName = localName;
	}

	public PseudoElementSelector(String localName) {
		setLocalName(localName);
	}

	@Override
	public short getSelectorType() {
		return SAC_PSEUDO_ELEMENT_SELECTOR;
	}

	/**
	 * @return Always {@code null}
	 */
	@Override
	public String getNamespaceURI() {
		return null;
	}

	@Override
	public String getLocalName() {
		return localName;
	}

	/** Mark this selector as pseudo-element * */
	public void markAsPseudoElement() {
		this.pseudoElement = true;
	}

	@Override
	public String getCssText(CssWriter writer) {
		if (localName == null) {
			// With no name, getCssText returns null and appendCssText writes nothing.
			return localName;
		}

		// "before" gives "::before" when marked and ":before" otherwise.
		return (pseudoElement ? "::" : ":") + localName;
	}

	@Override
	public void appendCssText(StringBuilder result, CssWriter writer) {
		if (localName == null) {
			return;
		}
		if (pseudoElement) {
			result.append("::");
		} else {
			result.append(":");
		}
		result.append(localName);
	}

	/**
	 * @return <code>{@link SpecificityImpl#SPECIFICITY_NULL}</code>
	 */
	@Override
	public SpecificityImpl specificity() {
		// Adds nothing, so combining it with other selectors leaves their specificity unchanged.
		return SpecificityImpl.SPECIFICITY_NULL;
	}
}
