/*
 * Computes outline properties using the border struct's helpers. It passes its own three-property
 * list to the StructBorder constructor, sends outline-color to resolveColor and outline-width to
 * resolveWidth, and leaves outline-style as declared.
 */
package com.dallator.css.dom.stylestruct;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class StructOutline extends StructBorder {

    /**
     * These three are the properties iterateProperties reports for this subclass, in place of any
     * list StructBorder would iterate.
     */
    private static final List<CssProperty> outlineProperties = Arrays.asList(CssProperty.OUTLINE_COLOR, CssProperty.OUTLINE_STYLE, CssProperty.OUTLINE_WIDTH);

    public StructOutline(ComputedStyleData ownerStyleData) {
        super(ownerStyleData, outlineProperties);
    }

    @Override
    public StyleStructToolkit.StyleStructType getType() {
        return StyleStructToolkit.StyleStructType.OUTLINE;
    }

    @Override
    public EnumSet<ChangeHint> changeStyles(AbstractStyleStruct other) {
        return null;
    }

    @Override
    protected void computeProperty(CssProperty propertyEnum, ComputedStyleData.SharedComputationData computationData, ComputedCSSStyleDeclaration initialDeclaration) {
        // resolveColor and resolveWidth take the property constant, so the same helpers work on
        // outline values as well as border values.
        switch (propertyEnum) {
            case OUTLINE_COLOR:
                resolveColor(propertyEnum, computationData, initialDeclaration);
                break;
            case OUTLINE_WIDTH:
                resolveWidth(propertyEnum, computationData, initialDeclaration);
                break;
            default:
                break;
        }
    }

    @Override
    protected Iterator<CssProperty> iterateProperties() {
        return outlineProperties.iterator();
    }

}
