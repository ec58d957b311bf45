/*
 * Holds the local name and pseudo-class combination of a simple selector, both fixed at
 * construction. It also holds a selector list that is set later through setSelectorList. The
 * namespace prefix map is not kept here; it is looked up through that list's parent rule.
 */
package com.dallator.css.parser.selectors;

import com.dallator.css.parser.SelectorListImpl;
import com.dallator.w3c.css.sac.SimpleSelector;

import java.util.Map;

/**
 * Base class for simple selectors with a local name and an optional pseudo-class combination.
 */
public abstract class ExtendedSimpleSelector extends ExtendedSelector implements SimpleSelector {
	final String localName;
	final PseudoClassCombination pseudoClass;
	private SelectorListImpl selectorList;

	public ExtendedSimpleSelector(final String localName, final PseudoClassCombination pseudoClass) {
		this.localName = localName;
		this.pseudoClass = pseudoClass;
	}

	public final PseudoClassCombination getPseudoClass() {
		return pseudoClass;
	}

	public final String getLocalName() {
		return localName;
	}

	public SelectorListImpl getSelectorList() {
		return selectorList;
	}

	public void setSelectorList(final SelectorListImpl selectorList) {
		this.selectorList = selectorList;
	}

	public final Map<String, String>  getNamespacePrefixMap() {
		// Works only after setSelectorList has been given a list whose parent rule is set, because
		// it reads the map through both of them.
		return getSelectorList().getParentRule().getNamespacePrefixMap();
	}
}
