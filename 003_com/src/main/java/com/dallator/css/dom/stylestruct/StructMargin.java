/*
 * Computes margins by folding each logical margin into a physical side: block start into top,
 * block end into bottom, and inline start and end into left or right according to
 * computationData.isRtl(). The four physical sides have no case of their own; mergeProperty, from
 * the superclass, combines each logical value with its physical counterpart.
 */
package com.dallator.css.dom.stylestruct;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * Give access to related CSS property declaration
 */
public class StructMargin extends AbstractStyleStruct {

    /**
     * The logical entries come first in this list, so when it is walked in order they are handled
     * before the physical sides.
     */
    private static final List<CssProperty> marginProperties = Arrays.asList(CssProperty.MARGIN_BLOCK_START, CssProperty.MARGIN_BLOCK_END, CssProperty.MARGIN_INLINE_START, CssProperty.MARGIN_INLINE_END, CssProperty.MARGIN_TOP, CssProperty.MARGIN_RIGHT, CssProperty.MARGIN_BOTTOM, CssProperty.MARGIN_LEFT);

    public StructMargin(ComputedStyleData ownerStyleData) {
        super(ownerStyleData, marginProperties);
    }

    @Override
    public StyleStructToolkit.StyleStructType getType() {
        return StyleStructToolkit.StyleStructType.MARGIN;
    }

    @Override
    public EnumSet<ChangeHint> changeStyles(AbstractStyleStruct other) {
        return null;
    }

    @Override
    protected void computeProperty(CssProperty propertyEnum, ComputedStyleData.SharedComputationData computationData, ComputedCSSStyleDeclaration initialDeclaration) {
        // logical margins map onto the physical sides, inline ones depending on the direction
        switch (propertyEnum) {
            case MARGIN_BLOCK_START:
                mergeProperty(propertyEnum, CssProperty.MARGIN_TOP);
                break;
            case MARGIN_BLOCK_END:
                mergeProperty(propertyEnum, CssProperty.MARGIN_BOTTOM);
                break;
            case MARGIN_INLINE_START:
                // Example: with right-to-left text, inline start merges into margin-right and
                // inline end into margin-left; otherwise the pairing is reversed.
                mergeProperty(propertyEnum, computationData.isRtl() ? CssProperty.MARGIN_RIGHT : CssProperty.MARGIN_LEFT);
                break;
            case MARGIN_INLINE_END:
                mergeProperty(propertyEnum, computationData.isRtl() ? CssProperty.MARGIN_LEFT : CssProperty.MARGIN_RIGHT);
                break;
        }
    }

    @Override
    protected Iterator<CssProperty> iterateProperties() {
        return marginProperties.iterator();
    }

}
