package com.dallator.util.css;

import java.math.BigDecimal;
import java.math.RoundingMode;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.CSSUnitConversion;

import com.dallator.w3c.dom.css.CSSValue;

public interface CssValueMatcher
{
    /**
     * Return true, if the rhs parameter matches the value encapsulated by this object.
     *
     * @param rhs The right-hand side value to compare to
     * @return true if rhs and the encapsulated value match, based on this objects conditions
     */
    boolean matches(CSSValue rhs);

    /**
     * Instances of this class compare a CSSValue using a float comparison with a given precision.
     */
    final class FloatValueMatcher implements CssValueMatcher
    {
        private final CSSValue value;
        private final int scale;

        /**
         * Create a new FloatValueMatcher.
         *
         * @param value The value to be compared
         * @param scale The precision to be used for float value comparison
         * @see #matches(com.dallator.w3c.dom.css.CSSValue)
         */
        public FloatValueMatcher(CSSValue value, int scale)
        {
            this.value = value;
            this.scale = scale;
        }

        /**
         * Create a new FloatValueMatcher.
         *
         * @param propCSSText The serialized representation of the value to test against.
         * @param scale       The precision that is used for float value comparison.
         */
        public FloatValueMatcher(String propCSSText, int scale)
        {
            this.value = new CSSValueImpl(propCSSText);
            this.scale = scale;
        }

        /**
         * @inheritDoc
         */
        @Override
        public boolean matches(CSSValue rhs)
        {
            // Both values must be CSSValueImpl instances, or a ClassCastException is thrown.
            short valueType = ((CSSValueImpl) this.value).getPrimitiveType();
            short rhsType = ((CSSValueImpl) rhs).getPrimitiveType();
            float delta = ((CSSValueImpl) this.value).getFloatValue(valueType, scale);
            // rhs is converted into this value's unit before subtracting. Example: this = 1in and
            // rhs = 72pt gives 1 - 1 = 0.
            delta -= round(CSSUnitConversion.convertUnit(((CSSValueImpl) rhs).getFloatValue(rhsType, scale), rhsType,
                valueType), scale);

            // Exact float equality: values match only when the difference, after rounding to
            // scale, is exactly zero.
            return round(delta, scale) == 0;
        }

        private static float round(float f, int scale)
        {
            // NaN, from units that do not convert, stays NaN and so never matches.
            return Float.isFinite(f) ? new BigDecimal(Float.toString(f)).setScale(scale, RoundingMode.HALF_UP).floatValue() : f;
        }
    }
}
