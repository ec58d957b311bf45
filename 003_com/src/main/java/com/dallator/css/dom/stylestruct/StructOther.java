/*
 * Holds a caller-supplied list of properties with no computation step: the computeProperty switch
 * has only a default branch that returns, so each value keeps what the cascade gave it. The list
 * is passed to the superclass and also kept here for iteration.
 */
package com.dallator.css.dom.stylestruct;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

public class StructOther extends AbstractStyleStruct {

    /**
     * Held by reference, so iterateProperties walks the caller's list in its given order.
     */
    private final List<CssProperty> otherProperties;

    public StructOther(ComputedStyleData ownerStyleData, List<CssProperty> otherProperties) {
        super(ownerStyleData, otherProperties);
        this.otherProperties = otherProperties;
    }

    @Override
    public StyleStructToolkit.StyleStructType getType() {
        return StyleStructToolkit.StyleStructType.OTHER;
    }

    @Override
    public EnumSet<ChangeHint> changeStyles(AbstractStyleStruct other) {
        return null;
    }

    @Override
    protected void computeProperty(CssProperty propertyEnum, ComputedStyleData.SharedComputationData computationData, ComputedCSSStyleDeclaration initialDeclaration) {
        switch (propertyEnum) {
            default:
                return;
        }
    }

    @Override
    protected Iterator<CssProperty> iterateProperties() {
        return otherProperties.iterator();
    }
}
