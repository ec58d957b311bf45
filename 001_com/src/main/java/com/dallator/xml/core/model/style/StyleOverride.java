package com.dallator.xml.core.model.style;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import org.w3c.dom.Node;

/**
 * Call back interface to override style values.
 */
public interface StyleOverride {

    /**
     * Returns a declaration that overrides the computed style of the node for the given
     * pseudo-class combination.
     */
    public CSSStyleDeclarationImpl getOverrideStyle(Node node, PseudoClassCombination pseudoClasses);

}
