/*
 * Declares one operation that computes a CSS style declaration for a DOM node under a given
 * pseudo-class combination.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import org.w3c.dom.Node;

public interface StyleResolver2 {

  CSSStyleDeclarationImpl computeStyle(Node element, PseudoClassCombination currentPseudoClass);
}
