package com.dallator.css.dom;

import com.dallator.css.CSSConfiguration;
import com.dallator.css.MediaAcceptor;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import java.util.Map;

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

    /**
     * Adds the styles of this object's page rules to the given map (page name to pseudo page to
     * computed page style) and returns it; callers keep the returned map, which is new when null
     * was passed and a page rule was found. An object that holds no page rules returns the map
     * unchanged.
     */
    default Map getPageStyles(Map pageStyles) {
        return pageStyles;
    }
}
