/*
 * Declares what a style source must answer for a given configuration and media acceptor: the
 * computed style for an element, the rules that apply, gathered into a non-object-model rule list,
 * and its page styles, gathered into a map.
 */
package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.util.Map;

import org.w3c.dom.Element;

public interface CSSObject {
    ComputedCSSStyleDeclaration getStyle(
            ComputedCSSStyleDeclaration parentStyle, Element elt, 
            PseudoClassCombination combi, CSSConfiguration cfg,
            MediaAcceptor acceptor, String pseudoOid);

    CSSNonOMRuleListImpl getApplyingRules(CSSNonOMRuleListImpl rules,
            CSSConfiguration cfg, MediaAcceptor acceptor);

    /**
     * Returns the page styles.
     */
    Map getPageStyles(Map pageStyles, CSSConfiguration cfg, MediaAcceptor acceptor);
}
