/*
 * Holds a caller-supplied list of inherited properties that have no computation step of their own:
 * computeProperty is empty, so each value keeps what the cascade gave it. The list is passed to
 * the superclass and also kept here for iterateProperties.
 */
package com.dallator.css.dom.stylestruct;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;

import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * Collects inherited property values for "other" properties.
 */
public class StructInheritedOther extends AbstractStyleStruct {

    /**
     * Held by reference, not copied, so iteration follows the caller's list in its given order.
     */
    private final List<CssProperty> inheritedOtherProperties;

    public StructInheritedOther(ComputedStyleData ownerStyleData, List<CssProperty> inheritedProperties) {
        super(ownerStyleData, inheritedProperties);
        this.inheritedOtherProperties = inheritedProperties;
    }

    @Override
    public StyleStructToolkit.StyleStructType getType() {
        return StyleStructToolkit.StyleStructType.INHERITED_OTHER;
    }

    @Override
    public EnumSet<ChangeHint> changeStyles(AbstractStyleStruct other) {
        return null;
    }

    @Override
    protected void computeProperty(CssProperty propertyEnum, ComputedStyleData.SharedComputationData computationData, ComputedCSSStyleDeclaration initialDeclaration) {
    }

    @Override
    protected Iterator<CssProperty> iterateProperties() {
        return inheritedOtherProperties.iterator();
    }
}
