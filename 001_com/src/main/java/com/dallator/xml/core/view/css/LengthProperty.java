/*
 * Holds one CSS length as a rounded pixel count, a float value, a primitive type and a keyword
 * code, and keeps these four fields consistent with each other. Values come from a style
 * declaration or a CSSValueImpl. Absolute lengths become scaled pixels. Percentages are stored as
 * a fraction whose pixel count stays 0 until computeAbsolute resolves it against a base. Any other
 * type keeps its raw number and keyword code. reset restores the initial keyword state with no
 * pixels.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

import org.w3c.dom.DOMException;
import org.w3c.dom.css.CSSPrimitiveValue;

public class LengthProperty {

    /** The length value in pixels. */
    public int pixel = 0;

    /**
     * The value. Meaning and range may depend on the values of <tt>numericalValue</tt> and
     * <tt>primitiveType</tt>:
     * <ul><li><tt>numericalValue</tt> is auto: the value is ignored</li>
     * <li><tt>primitiveType</tt> is percentage: value from [0..1]</li>
     * <li><tt>primitiveType</tt> is pixel: value in pixels</li>
     * </ul>
     */
    private float value = 0;

    /**
     * Identifier of a keyword value such as 'auto' (2), or 0 if <tt>value</tt> was set directly.
     */
    private short numericalValue = 2;

    /**
     * The CSS primitive type of the value.
     */
    private short primitiveType = 21;

    public LengthProperty() {
        super();
    }

    public LengthProperty(CSSStyleDeclarationImpl declaration, String propertyName, int vFontSize, float scale) {
        setFromDeclaration(declaration, propertyName, vFontSize, scale);
    }

    public LengthProperty(CSSValueImpl cssValue, int vFontSize, float scale) {
        setFromCSSValue(cssValue, vFontSize, scale);
    }

    public final void set(LengthProperty size) {
        pixel = size.pixel;
        value = size.value;
        numericalValue = size.numericalValue;
        primitiveType = size.primitiveType;
    }

    /**
     * Integer division truncates pixel while value keeps the fraction: pixel 7 and value 7.0 with
     * div 2 give pixel 3 and value 3.5. A div of 0 throws ArithmeticException on the int division.
     */
    public final void set(LengthProperty size, int div) {
        pixel = size.pixel / div;
        value = size.value / div;
        numericalValue = size.numericalValue;
        primitiveType = size.primitiveType;
    }

    public final void reset() {
        pixel = 0;
        value = 0;
        numericalValue = 2;
        primitiveType = 21;
    }

    /** Reads the property from the declaration, falling back to the initial style if the value is rejected. */
    final void setFromDeclaration(CSSStyleDeclarationImpl declaration, String propertyName, int vFontSize, float scale) {
        PropertyInterface property = declaration.getPropertyDeclarationSimple(propertyName);
        try {
            // A missing property passes null, which yields 0 px rather than the initial value.
            setFromCSSValue(property != null ? property.getValue() : null, vFontSize, scale);
        }
        catch (DOMException e) {
            property = ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE.getPropertyDeclarationSimple(propertyName);
            setFromCSSValue(property != null ? property.getValue() : null, vFontSize, scale);
        }
    }

    public final void setFromCSSValue(CSSValueImpl value, int vFontSize, float scale) {
        if (value != null) {
            primitiveType = value.getPrimitiveType();
            if (value.isAbsoluteLength()) {
                // The value is converted to px with vFontSize and then multiplied by scale: 10px
                // with scale 1.5 gives value 15 and pixel 15.
                setPixel(value.getFloatValue(CSSPrimitiveValue.CSS_PX, vFontSize) * scale);
            }
            else if (primitiveType == CSSPrimitiveValue.CSS_PERCENTAGE) {
                // Pixels depend on a base that is not known yet, so they stay 0 until
                // computeAbsolute runs.
                pixel = 0;
                setPercentage(value.getFloatValue(CSSPrimitiveValue.CSS_PERCENTAGE));
            }
            else {
                pixel = 0;
                // Keywords and other types keep their raw number and their keyword code for later
                // interpretation.
                this.value = value.getFloatValue(primitiveType);
                numericalValue = value.getNumericalStringValue();
            }
        }
        else {
            // Null input becomes an explicit 0 px length, so isAuto is false afterwards.
            setPixel(0);
        }
    }

    /**
     * Only the pixel count changes, so it may no longer match value, type or keyword.
     */
    public final void setPixelValue(int value) {
        pixel = value;
    }

    public final void setPixel(float value) {
        this.value = value;
        // Adding 0.5 before flooring rounds halves upward: 2.5 gives 3 and -2.5 gives -2.
        pixel = (int)StrictMath.floor(this.value + 0.5f);
        numericalValue = 0;
        primitiveType = CSSPrimitiveValue.CSS_PX;
    }

    private final void setPercentage(float value) {
        // The fraction is stored, so 50% becomes 0.5, matching the [0..1] range in the field's
        // comment.
        this.value = value / 100;
        numericalValue = 0;
        primitiveType = CSSPrimitiveValue.CSS_PERCENTAGE;
    }

    public final float getValue() {
        return value;
    }

    public final short getNumericalValue() {
        return numericalValue;
    }

    public final short getPrimitiveType() {
        return primitiveType;
    }

    public final int getPixel() {
        return pixel;
    }

    /** Returns 0 for 'auto', otherwise the value, scaled by the base for percentages. */
    public final int resolveAbsolute(float percentageBase) {
        // For example, a fraction of 0.25 with a base of 400 gives 100, and a non-percentage value
        // of 12.6 gives 13.
        return numericalValue == 2 ? 0 : Math.round(isPercentage() ?
                                                    percentageBase * value :
                                                    value);
    }

    public final int computeAbsolute(float percentageBase) {
        // Caches the resolved result in pixel, overwriting any earlier pixel count.
        pixel = resolveAbsolute(percentageBase);
        return pixel;
    }

    public final boolean isAuto() {
        return numericalValue == 2;
    }

    public final boolean isPercentage() {
        return primitiveType == CSSPrimitiveValue.CSS_PERCENTAGE;
    }

    public final boolean isPixel() {
        return primitiveType == CSSPrimitiveValue.CSS_PX;
    }

    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append(pixel).append("px");
        // Pixel lengths print only their px count; a percentage prints its fraction times 100
        // again.
        if (!isPixel()) {
            if (isPercentage()) {
                result.append('(').append(value * 100.0F).append("%)");
            }
            else if (isAuto()) {
                result.append("(auto)");
            }
            else { // unknown
                result.append("(other: ").append(primitiveType).append('/').append(numericalValue).append(')');
            }
        }
        return result.toString();
    }

}
