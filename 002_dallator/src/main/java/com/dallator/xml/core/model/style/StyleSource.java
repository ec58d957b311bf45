package com.dallator.xml.core.model.style;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import org.w3c.dom.Node;

/**
 * Lookups go through registered sources in order, and the first non-null match is merged at inline
 * specificity.
 */
public interface StyleSource {
	/**
	 * Returns the style associated within the style sources for node/pseudo class
	 * combination. May return null
	 * @param node
	 * @param pseudoClass
	 * @return the matching style or null
	 */
	CSSStyleDeclarationImpl matchStyle(Node node, PseudoClassCombination pseudoClass);
}
