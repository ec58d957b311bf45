package com.dallator.xml.core.model.style;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.parser.selectors.PseudoClassCombination;

import org.w3c.dom.Node;

/**
 * Style provider.
 */
public interface StyleProvider {
    /**
     * Returns declaration for (elemental) node and "virtual" pseudo class.
     */
    CSSStyleDeclarationImpl getStyle(final Node node, final PseudoClassCombination pseudo);
}
