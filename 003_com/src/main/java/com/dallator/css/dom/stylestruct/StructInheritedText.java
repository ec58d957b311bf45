/*
 * Computes inherited text properties. Of the six listed, only letter-spacing and word-spacing are
 * resolved; color, text-indent and the two text-align properties keep their cascaded values. Both
 * resolved properties build their resolver from the shared computation data through
 * createRelativeResolver and write the result back with setProperty, so they rely on the font
 * values already being in that data.
 */
package com.dallator.css.dom.stylestruct;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CalcResult;
import com.dallator.css.dom.CalcValue;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * Collects inherited property values for inherited text properties.
 */
public class StructInheritedText extends AbstractStyleStruct {

    private static final List<CssProperty> inheritedTextProperties = Arrays.asList(CssProperty.COLOR, CssProperty.LETTER_SPACING, CssProperty.TEXT_INDENT, CssProperty.WORD_SPACING, CssProperty.TEXT_ALIGN_ALL, CssProperty.TEXT_ALIGN_LAST);

    public StructInheritedText(ComputedStyleData ownerStyleData) {
        super(ownerStyleData, inheritedTextProperties);
    }

    @Override
    public StyleStructToolkit.StyleStructType getType() {
        return StyleStructToolkit.StyleStructType.INHERITED_TEXT;
    }

    @Override
    public EnumSet<ChangeHint> changeStyles(AbstractStyleStruct other) {
        return null;
    }

    @Override
    protected void computeProperty(CssProperty propertyEnum, ComputedStyleData.SharedComputationData computationData, ComputedCSSStyleDeclaration initialDeclaration) {
        // Properties with no case here fall through, and their values are left untouched.
        switch (propertyEnum) {
            case LETTER_SPACING:
                computeLetterSpacing(computationData);
                break;
            case WORD_SPACING:
                computeWordSpacing(computationData);
                break;
        }
    }

    @Override
    protected Iterator<CssProperty> iterateProperties() {
        return inheritedTextProperties.iterator();
    }

    /**
     * Resolves letter-spacing only when it is a calc() expression that CalcValue reports as
     * absolute; relative calc() expressions and plain values are left as declared.
     */
    private void computeLetterSpacing(ComputedStyleData.SharedComputationData computationData) {
        CSSValueImpl value = getProperty(CssProperty.LETTER_SPACING).getValue();
        if (value.isCalcFunction()) {
            CalcValue calcValue = new CalcValue(value.getFunctionParamsLexicalUnit(), (short) 17, createRelativeResolver(computationData),
                    CalcValue.TYPE_SET_PIXEL, 96f, 1f, (byte) 2);
            // cr stays null for an expression that is not absolute, which skips the write below.
            CalcResult cr = null;
            if (calcValue.isAbsolute()) {
                cr = calcValue.resolve(0f);
            }
            if (cr != null) {
                // An invalid result also leaves the declared calc() in place.
                if (cr.isValid()) {
                    CSSValueImpl computedValue = new CSSValueImpl(cr.getValue(), cr.getCSSType());
                    setProperty(CssProperty.LETTER_SPACING, computedValue);
                }
            }
        }
    }

    /**
     * Values that are neither 'normal' nor a relative length, absolute lengths and calc()
     * included, are kept unchanged.
     */
    private void computeWordSpacing(ComputedStyleData.SharedComputationData computationData) {
        CSSValueImpl value = getProperty(CssProperty.WORD_SPACING).getValue();
        if (value.isNumericalStringValue((short) 0x6)) { // "normal"
            // 'normal' computes to zero
            setProperty(CssProperty.WORD_SPACING, ComputedCSSStyleDeclarationStatics.VALUE_0);
        } else if (value.isRelativeLength()) {
            // Relative lengths are resolved to absolute values
            CSSValueImpl computedValue = value.getAbsoluteLengthValue(createRelativeResolver(computationData));
            // Overwrites the relative value, so later readers of this struct see the absolute
            // length.
            setProperty(CssProperty.WORD_SPACING, computedValue);
        }
    }

}
