package com.dallator.xml.core.view.css.gradient;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CalcValue;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;

/**
 * Decodes CSS values to AWT classes.
 */
public class ValueArgs {

    /** CSS values */
    private final CSSValueImpl[] values;



    public ValueArgs(CSSValueImpl[] values) {
        super();
        // A null list is rejected here so the accessors below need not check it.
        if (values == null) {
            throw new IllegalArgumentException("value list may not be null");
        }
        this.values = values;
    }



    /**
     * Returns the number of values.
     */
    public final int size() {
        return values.length;
    }



    /**
     * Returns the value at the specified index or <code>null</code> if there is no value there.
     */
    public final CSSValueImpl valueAt(int index) {
        // Indexes past the end return null, letting parsers probe ahead without a bounds check.
        if (index < values.length) {
            return values[index];
        }

        return null;
    }



    /**
     * Returns the string value at the specified index or <code>null</code> if the value is not available, not of type string,
     * or the string value is not contained in {@code stringList}.
     *
     * @param index The index
     * @param stringList List of acceptable strings.
     *
     * @return The string value or {@code null}
     */
    public final String stringAt(int index, String[] stringList) {
        CSSValueImpl value = valueAt(index);
        if (value != null && value.isString()) {
            // The returned string is the value's own text, not the matching list entry.
            String string = value.getStringValue();
            if (StringUtils.containsEqual(stringList, string, true)) {
                return string;
            }
        }
        return null;
    }



    /**
     * Returns the float value at the specified index or NaN if the value is not of a supported type.
     */
    public final float floatAt(int index) {
        // NaN marks a missing or non-numeric value; callers test it with Float.isNaN.
        CSSValueImpl value = valueAt(index);
        if (isNumericValue(value)) {
            return value.getFloatValue((short) 11);
        }

        return Float.NaN;
    }



    /**
     * Returns the color value at the specified index.
     */
    public final Color colorAt(int index, BlockBox box) {
        CSSValueImpl value = valueAt(index);
        if (value != null && value.isColor()) {
            // The box resolves the color; non-color values give null, which ends stop parsing.
            return box.parseColor(value);
        }

        return null;
    }



    /**
     * Parses an absolute length.
     */
    public final CssValue lengthAt(int index, BlockBox pane) {
        CSSValueImpl value = valueAt(index);
        if (value != null) {
            // Plain lengths are always accepted; a calc expression only when it resolves to an
            // absolute value. The CalcValue is built only for that test.
            boolean length = value.isLength();
            boolean calc = value.isCalcFunction();
            if (length || calc) {
                ViewRoot root = pane.getViewRoot();
                float kernelFontSize = root.getCssPixelResolution();
                float dpi = root.getPixelConversionFactor();
                CalcValue calcValue;
                if (calc) {
                    calcValue = new CalcValue(value.getFunctionParamsLexicalUnit(), (short) 17,
                            null, CalcValue.TYPE_SET_PIXEL, kernelFontSize, dpi, (byte) 2);
                } else {
                    calcValue = null;
                }

                if (calcValue == null || calcValue.isAbsolute()) {
                    return root.getLengthFactory().createLength(value);
                }
            }
        }

        return null;
    }



    /**
     * Parses a length or percentage.
     */
    public final CssValue lengthOrPercentageAt(int index, BlockBox pane) {
        CSSValueImpl value = valueAt(index);
        // Unlike lengthAt, calc expressions are accepted here without the absolute check.
        if (value != null && (value.isLengthOrPercentage() || value.isCalcFunction())) {
            return pane.getViewRoot().getLengthFactory().createLength(value);
        }

        return null;
    }



    /**
     * Parses a background position.
     */
    public final CssValue positionAt(int index, BlockBox pane) {
        CSSValueImpl value = valueAt(index);
        if (value != null && value.isBackgroundSinglePosition()) {
            // Position keywords become 0%, 50% or 100% before the length is created; other
            // identifiers pass through unchanged.
            if (value.isIdentifier()) {
                // map position keywords to percentages
                switch (value.getNumericalStringValue()) {
                case 167:
                    value = ComputedCSSStyleDeclarationStatics.VALUE_50PERCENT;
                    break;
                case 163:
                case 166:
                    value = ComputedCSSStyleDeclarationStatics.VALUE_0PERCENT;
                    break;
                case 164:
                case 165:
                    value = ComputedCSSStyleDeclarationStatics.VALUE_100PERCENT;
                    break;
                }
            }
            return pane.getViewRoot().getLengthFactory().createLength(value);
        }

        return null;
    }



    /** Returns if the value has one of the supported primitive types */
    private boolean isNumericValue(CSSValueImpl value) {
        if (value != null) {
            switch (value.getPrimitiveType()) {
            case 11:
            case 12:
            case 13:
            case 9024:
                return true;
            }
        }

        return false;
    }
}
