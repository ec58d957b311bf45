/*
 * Computes border-spacing, the only entry in this struct's list. A value list supplies separate
 * horizontal and vertical spacings, and a single value serves both directions. Relative lengths in
 * either are turned into absolute lengths through the resolver from createRelativeResolver, and
 * the pair is written back as one two-part value.
 */
package com.dallator.css.dom.stylestruct;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * Collects inherited property values for table properties.
 */
public class StructInheritedTable extends AbstractStyleStruct {

    private static final List<CssProperty> inheritedTableProperties = Arrays.asList(CssProperty.BORDER_SPACING);

    public StructInheritedTable(ComputedStyleData ownerStyleData) {
        super(ownerStyleData, inheritedTableProperties);
    }

    @Override
    public StyleStructToolkit.StyleStructType getType() {
        return StyleStructToolkit.StyleStructType.INHERITED_TABLE;
    }

    @Override
    public EnumSet<ChangeHint> changeStyles(AbstractStyleStruct other) {
        return null;
    }

    @Override
    protected void computeProperty(CssProperty propertyEnum, ComputedStyleData.SharedComputationData computationData, ComputedCSSStyleDeclaration initialDeclaration) {
        switch (propertyEnum) {
            case BORDER_SPACING:
                computeBorderSpacing(computationData, initialDeclaration);
                break;
        }
    }

    @Override
    protected Iterator<CssProperty> iterateProperties() {
        return inheritedTableProperties.iterator();
    }

    private void computeBorderSpacing(ComputedStyleData.SharedComputationData computationData, ComputedCSSStyleDeclaration initialDeclaration) {
        // Relative lengths are resolved to absolute values
        CSSValueImpl borderSpaceValue = getProperty(CssProperty.BORDER_SPACING).getValue();
        boolean changed = false;
        CSSValueImpl borderSpaceHorizontal = null;
        CSSValueImpl borderSpaceVertical = null;
        // For type 2 only the first two items are read, as horizontal and vertical.
        if (borderSpaceValue.getCssValueType() == 2) { // value list
            borderSpaceHorizontal = (CSSValueImpl) borderSpaceValue.item(0);
            borderSpaceVertical = (CSSValueImpl) borderSpaceValue.item(1);
        } else {
            // A single length applies to both directions
            borderSpaceHorizontal = borderSpaceValue;
            // Both names refer to the same object, so a relative single value is converted twice,
            // once for each direction.
            borderSpaceVertical = borderSpaceHorizontal;
            // A single value is always rewritten as a pair, even when nothing needed converting;
            // for example, 2px is stored as the pair 2px 2px.
            changed = true;
        }
        if (borderSpaceHorizontal.isRelativeLength()) {
            borderSpaceHorizontal = borderSpaceHorizontal.getAbsoluteLengthValue(createRelativeResolver(computationData));
            // A list of two absolute lengths never sets changed and is kept exactly as declared.
            changed = true;
        }
        if (borderSpaceVertical.isRelativeLength()) {
            borderSpaceVertical = borderSpaceVertical.getAbsoluteLengthValue(createRelativeResolver(computationData));
            changed = true;
        }
        if (changed) {
            // The two-argument CSSValueImpl constructor builds the pair from horizontal first,
            // then vertical.
            setProperty(CssProperty.BORDER_SPACING, new CSSValueImpl(borderSpaceHorizontal, borderSpaceVertical));
        }
    }

}
