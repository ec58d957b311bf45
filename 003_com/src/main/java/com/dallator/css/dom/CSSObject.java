package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import org.w3c.dom.Element;

/**
 * A unit of a loaded style sheet that styles are collected from: a sheet, a rule list or a rule.
 * The style rule matcher walks these objects and reads their rules.
 */
public interface CSSObject {

    /**
     * Applies the declarations of this object's selectors that match the element (and pseudo
     * element) to the given style and returns the result. An object that holds no selectors of
     * its own adds nothing and returns the style unchanged.
     */
    default ComputedCSSStyleDeclaration getStyle(ComputedCSSStyleDeclaration style, Element element,
            PseudoClassCombination pseudoElement, CSSConfiguration configuration, MediaAcceptor mediaAcceptor,
            String language) {
        return style;
    }
}
