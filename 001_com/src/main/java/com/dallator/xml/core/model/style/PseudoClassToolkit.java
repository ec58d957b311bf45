package com.dallator.xml.core.model.style;

import com.dallator.css.parser.selectors.PseudoClassCombination;

/**
 * Toolkit class holding frequently used pseudo-classes.
 */
public class PseudoClassToolkit {
    /**
     * Name of link pseudo-class.
     */
    public static final String LINK_NAME = "link";
    /**
     * Constant for simple link pseudo-class context.
     */
    public static final PseudoClassCombination LINK_PSEUDO_CLASS = PseudoClassCombination.create(LINK_NAME);
}
