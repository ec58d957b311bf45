/*
 * Gives typed, index-based read access to an array of CSS values for gradient parsing. Each getter
 * fetches the value at an index and checks its kind. It returns null, or NaN for angles, when the
 * index is past the end or the kind doesn't match, so a caller can probe for an optional argument
 * and move on. Length and position results are wrapped in LengthProperty objects built with the
 * view root's pixel resolution and conversion factor.
 */
package com.dallator.xml.core.view.css.gradients;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;
import com.dallator.util.StringToolkit;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.LengthProperty;
import com.dallator.xml.core.view.css.ViewRoot;

import org.w3c.dom.css.CSSPrimitiveValue;

import java.awt.Color;

public class CSSValueListExt {
    private final CSSValueImpl[] values;

    public CSSValueListExt(CSSValueImpl[] values) {
        if (values == null) throw new IllegalArgumentException("value list may not be null");
        this.values = values;
    }

    public final int getLength() {
        return values.length;
    }

    /**
     * An index at or past the end yields null instead of an exception, so every typed getter
     * treats a missing argument like a value of the wrong kind.
     */
    public final CSSValueImpl getValue(int index) {
        if (index < values.length) {
            return values[index];
        }
        return null;
    }

    /**
     * Returns the string only when the value is a string that StringToolkit.contains finds in
     * allowed; the final true is passed to that call unchanged.
     */
    public final String getString(int index, String[] allowed) {
        CSSValueImpl value = getValue(index);
        if ((value != null) && value.isString()) {
            String string = value.getStringValue();
            if (StringToolkit.contains(allowed, string, true)) return string;
        }
        return null;
    }

    /**
     * Any of the three accepted angle units is converted to degrees by getFloatValue, so callers
     * see a single unit. NaN marks a missing or non-angle value; test it with Float.isNaN, because
     * NaN never equals itself.
     */
    public final float getAngle(int index) {
        CSSValueImpl value = getValue(index);
        if (isAngleUnit(value)) {
            return value.getFloatValue(CSSPrimitiveValue.CSS_DEG);
        }
        return Float.NaN;
    }

    public final Color getColor(int index, BoxView boxView) {
        CSSValueImpl value = getValue(index);
        if ((value != null) && value.isColorOrTransparent()) {
            return boxView.parseColor(value);
        }
        return null;
    }

    /**
     * Differs from getLengthOrPercentage only in the kind test applied before the LengthProperty
     * is built.
     */
    public final LengthProperty getLength(int index, BoxView boxView) {
        CSSValueImpl value = getValue(index);
        if ((value != null) && value.isLength()) {
            final ViewRoot viewRoot = boxView.getViewRoot();
            return new LengthProperty(
                    value,
                    viewRoot.getCssPixelResolution(),
                    viewRoot.getPixelConversionFactor());
        }
        return null;
    }

    public final LengthProperty getLengthOrPercentage(int index, BoxView boxView) {
        CSSValueImpl value = getValue(index);
        if ((value != null) && value.isLengthOrPercentage()) {
            final ViewRoot viewRoot = boxView.getViewRoot();
            return new LengthProperty(
                    value,
                    viewRoot.getCssPixelResolution(),
                    viewRoot.getPixelConversionFactor());
        }
        return null;
    }

    /**
     * Accepts a single background-position component. Keyword identifiers are first swapped for
     * the shared 0%, 50% or 100% constants, so the LengthProperty gets a numeric value; other
     * accepted values pass through unchanged.
     */
    public final LengthProperty getPosition(int index, BoxView boxView) {
        CSSValueImpl value = getValue(index);
        if ((value != null) && value.isBackgroundSinglePosition()) {
            if (value.isIdentifier()) {
                // map position keywords to their percentage equivalents
                switch (value.getNumericalStringValue()) {
                // The identifier's numeric code picks the percentage; an identifier code not
                // listed here is left as it is.
                case 160:
                    value = ComputedCSSStyleDeclarationStatics.VALUE_50PERCENT;
                    break;

                case 157:
                case 158:
                    value = ComputedCSSStyleDeclarationStatics.VALUE_100PERCENT;
                    break;

                case 156:
                case 159:
                    value = ComputedCSSStyleDeclarationStatics.VALUE_0PERCENT;
                    break;
                }
            }
            final ViewRoot viewRoot = boxView.getViewRoot();
            return new LengthProperty(
                    value,
                    viewRoot.getCssPixelResolution(),
                    viewRoot.getPixelConversionFactor());
        }
        return null;
    }

    /**
     * Only degree, grad and radian primitives count, and a null value is reported as not an angle.
     */
    private boolean isAngleUnit(CSSValueImpl value) {
        if (value != null) {
            switch (value.getPrimitiveType()) {
            case CSSPrimitiveValue.CSS_DEG:
            case CSSPrimitiveValue.CSS_GRAD:
            case CSSPrimitiveValue.CSS_RAD:
                return true;
            }
        }
        return false;
    }
}
