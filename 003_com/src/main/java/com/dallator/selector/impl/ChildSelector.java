/*
 * Represents a child combinator such as "div > p". The ancestor and the simple selector are held
 * by the descendant combinator base class, and this subclass changes only the reported SAC
 * selector type and the separator written between the two parts.
 */
package com.dallator.selector.impl;

import com.dallator.style.output.CssSerializable;
import com.dallator.style.output.CssWriter;
import com.dallator.w3c.css.sac.DescendantSelector;
import com.dallator.w3c.css.sac.Selector;
import com.dallator.w3c.css.sac.SimpleSelector;

import java.io.Serializable;

/**
 * A child selector such as "div > p".
 * <p>
 * A child selector is composed of ancestorSelector and simpleSelector.
 */
public class ChildSelector extends DescendantCombinatorSelector implements DescendantSelector, CssSerializable,
        Serializable {

    private static final long serialVersionUID = -5843289529637921083L;

    public ChildSelector(Selector parentSelector, SimpleSelector simpleSelector) {
        super(parentSelector, simpleSelector);
    }

    @Override
    public short getSelectorType() {
        return SAC_CHILD_SELECTOR;
    }

    @Override
    public void appendCssText(StringBuilder result, CssWriter writer) {
        // A null ancestor is skipped; a non-null one must implement CssSerializable, or the cast
        // throws ClassCastException.
        if (null != getAncestorSelector()) {
            ((CssSerializable) getAncestorSelector()).appendCssText(result, writer);
        }
        // The separator is written even when a part is null, so a missing ancestor still yields "
        // > p".
        result.append(" > ");
        if (null != getSimpleSelector()) {
            getSimpleSelector().appendCssText(result, writer);
        }
    }
}
