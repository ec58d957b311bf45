/*
 * Holds one CSS length as a raw value plus CSS value-type and primitive-type codes, and turns it
 * into whole pixels. setFromStyle or setFromValue fill it from a style: absolute lengths are
 * converted to pixels at once, percentages are stored as fractions, and other kinds are kept raw.
 * resolve and resolvePixels later convert the length against a reference size, using the rounding
 * mode fixed at construction. A new or reset instance counts as auto, which resolves to 0.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.dom.util.ComputedCSSStyleDeclarationStatics;

import org.w3c.dom.DOMException;

public final class CssLength {
    public static final byte MODE_ZERO = 0;

    public static final byte MODE_ROUND = 1;

    public static final byte MODE_FLOOR = 2;

    public static final byte MODE_CEIL = 3;

    /**
     * Cached pixel result; for percentages and other non-absolute kinds it stays 0 until
     * resolvePixels is called.
     */
    public int pixels = 0;

    private float value = 0.0f;

    /**
     * valueType 2 is what isAuto tests, so these defaults describe an auto length.
     */
    private short valueType = 2;

    private short primitiveType = 21;

    private final byte rounding;

    public CssLength() {
        rounding = MODE_ROUND;
    }

    public CssLength(byte mode) {
        rounding = mode;
    }

    public CssLength(CSSStyleDeclarationImpl style, String property, int iniEm, float iniEx) {
        rounding = MODE_ROUND;
        setFromStyle(style, property, iniEm, iniEx);
    }

    public CssLength(CSSValueImpl value, int iniEm, float iniEx) {
        rounding = MODE_ROUND;
        setFromValue(value, iniEm, iniEx);
    }

    public final void copyFrom(CssLength source) {
        pixels = source.pixels;
        value = source.value;
        valueType = source.valueType;
        primitiveType = source.primitiveType;
    }

    /**
     * pixels uses integer division and value uses float division, so 7px with value 7.0 divided by
     * 2 gives 3 and 3.5. A divisor of 0 throws ArithmeticException from the int division.
     */
    public final void copyDivided(CssLength source, int divisor) {
        pixels = source.pixels / divisor;
        value = source.value / divisor;
        valueType = source.valueType;
        primitiveType = source.primitiveType;
    }

    public final void reset() {
        pixels = 0;
        value = 0.0f;
        valueType = 2;
        primitiveType = 21;
    }

    final void setFromStyle(CSSStyleDeclarationImpl style, String property, int iniEm, float iniEx) {
        PropertyInterface pi = style.getPropertyDeclarationSimple(property);
        try {
            setFromValue(pi != null ? pi.getValue() : null, iniEm, iniEx);
        } catch (DOMException e) {
            pi = ComputedCSSStyleDeclarationStatics.DEFAULT_INITIALSTYLE.getPropertyDeclarationSimple(property);
            setFromValue(pi != null ? pi.getValue() : null, iniEm, iniEx); // use initial value
        }
    }

    public final void setFromValue(CSSValueImpl value, int iniEm, float iniEx) {
        if (value != null) {
            primitiveType = value.getPrimitiveType();
            if (value.isAbsoluteLength()) {
                setAbsolute(value.getFloatValue((short) 5, iniEm) * iniEx);
            } else if (primitiveType == 2) {
                pixels = 0;
                setPercent(value.getFloatValue((short) 2));
            } else {
                // Any other kind keeps its raw number and the value type reported by the CSS
                // value; resolve later rounds that raw number and ignores the reference.
                pixels = 0;
                this.value = value.getFloatValue(primitiveType);
                valueType = value.getNumericalStringValue();
            }
        } else {
            // A missing value becomes an absolute zero length, not auto.
            setAbsolute(0.0f);
        }
    }

    public final void setPixels(int i) {
        pixels = i;
    }

    public final void setAbsolute(float val) {
        value = val;
        pixels = round(val);
        valueType = 0;
        primitiveType = 5;
    }

    private final void setPercent(float percent) {
        // Stored as a fraction, so 50 becomes 0.5 and resolve(300) gives round(150.0) = 150.
        value = percent / 100f;
        valueType = 0;
        primitiveType = 2;
    }

    public final float getValue() {
        return value;
    }

    public final short getValueType() {
        return valueType;
    }

    public final short getPrimitiveType() {
        return primitiveType;
    }

    public final int getPixels() {
        return pixels;
    }

    /**
     * Auto gives 0, a percentage scales the reference, and any other kind rounds its raw value.
     */
    public final int resolve(float reference) {
        if (valueType == 2) {
            return 0;
        }
        return round(isPercent() ? reference * value : value);
    }

    private int round(float value) {
        switch (rounding) {
            case MODE_ROUND:
                return Math.round(value);
            case MODE_FLOOR:
                return (int) Math.floor(value);
            case MODE_CEIL:
                return (int) Math.ceil(value);
            default:
                // MODE_ZERO falls through to here, so every length built with it rounds to 0.
                return 0;
        }
    }

    public final int resolvePixels(float reference) {
        pixels = resolve(reference);
        return pixels;
    }

    public final boolean isAuto() {
        return valueType == 2;
    }

    public final boolean isPercent() {
        return primitiveType == 2;
    }

    public final boolean isPercentOf(float percent) {
        return primitiveType == 2 && value == percent;
    }

    public final boolean isAbsolute() {
        return primitiveType == 5;
    }

    public final boolean isPixels(int val) {
        return primitiveType == 5 && pixels == val;
    }

    @Override
    public String toString() {
        // E.g. an unresolved 50% prints "0px(50.0%)", and an absolute 12.4 with MODE_ROUND prints
        // "12px".
        StringBuffer b = new StringBuffer();
        b.append(pixels).append("px");
        if (!isAbsolute()) {
            if (isPercent()) {
                b.append('(').append(value * 100).append("%)");
            } else if (isAuto()) {
                b.append("(auto)");
            } else {
                b.append("(other: ").append(primitiveType).append('/').append(valueType).append(')');
            }
        }
        return b.toString();
    }
}
