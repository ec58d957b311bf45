package com.dallator.util.css;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.CSSUnitConversion;

import com.dallator.w3c.dom.css.CSSValue;

/**
 * CSS value sets are used to restrict values and to determine if sets of values
 * contain each other. A set mainly specifies a contains method, that really
 * implements a (different) view on the set of values, that the implementing
 * class (which implements CSSValueSet) specifies.
 * 
 * Note that this interface doesn't work for string-typed values, since
 * containment is decided on numeric values.
 * 
 */

public interface CSSValueSet {

    /**
     * Determine if the value is part of the set defined by the class
     * implementing the interface.
     * 
     * @param value
     *          the given value to be searched for inside the set
     * @return the value is part of the set or the value is not
     */

    public abstract boolean contains(CSSValue value);

    /**
     * A set, consisting of just one CSSValue object. A value is contained if
     * its numeric value, converted to the unit of this set's value, is equal
     * to it.
     */

    public final static class Value implements CSSValueSet {

        /**
         * Constructor that wraps a existing value.
         * 
         * @param value
         *          the value to be set
         * @param index
         *          index for numeric values, this might be a tricky one. See
         *          getFloatValue of CSSValueImpl for more details
         */

        public Value(CSSValue value, int index) {
            this.value = value;
            this.index = index;
        }

        /**
         * Constructor taking a plain string value, wrapping a CSSValueImpl around
         * it.
         * 
         * @param value
         *          the string to be set as value this object represents
         * @param index
         *          the index to be set
         */

        public Value(String value, int index) {
            this.value = new CSSValueImpl(value);
            this.index = index;
        }

        /**
         * @see com.dallator.util.css.CSSValueSet#contains
         */

        public boolean contains(CSSValue value) {
            boolean result = false;
            // Both values are cast to CSSValueImpl, so any other CSSValue implementation throws a
            // ClassCastException.
            short type = ((CSSValueImpl) this.value).getPrimitiveType();
            short valueType = ((CSSValueImpl) value).getPrimitiveType();
            // The given value is converted into this set's unit first; for example 72pt against a
            // set value of 1in gives a difference of 0 only if the conversion comes out exactly.
            float diff = ((CSSValueImpl) (this.value)).getFloatValue(type, index) - CSSUnitConversion.convertUnit(((CSSValueImpl) value).getFloatValue(valueType, index), valueType, type);
            // Float equality is exact, so a rounding error in the unit conversion causes a miss.
            result = (diff == 0f);

            return result;
        }

        /**
         * Index for numeric values. This might be a tricky one. See getFloatValue
         * of CSSValueImpl for more details
         */

        private final int index;

        /**
         * The single CSSValue this object embodies.
         */

        private final CSSValue value;
    }
}
