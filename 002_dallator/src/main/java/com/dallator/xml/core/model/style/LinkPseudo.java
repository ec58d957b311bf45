/*
 * Holds the name and a prebuilt pseudo-class combination for the "link" pseudo-class as shared
 * constants.
 */
package com.dallator.xml.core.model.style;

import com.dallator.css.parser.selectors.PseudoClassCombination;

public class LinkPseudo {
    public static final String linkName = "link";
    public static final PseudoClassCombination linkPseudoClass = PseudoClassCombination.create(linkName);
}
