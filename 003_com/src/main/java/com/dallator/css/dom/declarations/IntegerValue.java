/*
 * Computed value for a plain CSS integer whose unit is always CssUnit.INTEGER. The float accessors
 * convert through UnitConverter.convertUnitsWithDpi and turn a NaN result into a DOMExceptionImpl.
 * isFloatValue runs the same conversion but reports NaN as false instead of throwing. The nested
 * Builder is the KeyedCache key over the int, and it hashes the same way as the constructor.
 */
package com.dallator.css.dom.declarations;

import com.dallator.css.CssUnit;
import com.dallator.css.CssUnits;
import com.dallator.css.dom.DOMExceptionImpl;
import com.dallator.css.dom.support.UnitConverter;
import com.dallator.util.KeyedCache;

import java.util.Objects;

import org.w3c.dom.DOMException;

public class IntegerValue extends ComputedValue {

    private final int value;

    IntegerValue(int value) {
        // Objects.hash(value) is the formula Builder.hashCode uses, so key and value hashes agree.
        super(Objects.hash(value));
        this.value = value;
    }

    @Override
    public String getCssText() {
        // The int is printed directly with no float step, e.g. 42 gives "42".
        return String.valueOf(getIntegerValueRounded());
    }

    @Override
    public float getFloatValue(CssUnit resultUnit) {
        // NaN is passed as the DPI argument to the two-argument overload.
        return getFloatValue(resultUnit, Float.NaN);
    }

    @Override
    public float getFloatValue(CssUnit resultUnit, float defaultDpi) throws DOMException {
        // A NaN result means the unit cannot be reached from INTEGER, and it becomes an exception.
        float result = UnitConverter.convertUnitsWithDpi(value, getUnit(), resultUnit, defaultDpi);
        if (Float.isNaN(result)) {
            throw new DOMExceptionImpl((short) 15, 12);
        }
        return result;
    }

    @Override
    public float getFloatValue(short resultUnitType) throws DOMException {
        // The DOM short unit code is mapped to a CssUnit through CssUnits.unitByCssType before
        // converting.
        return getFloatValue(CssUnits.unitByCssType(resultUnitType), Float.NaN);
    }

    @Override
    public int getIntegerValue(int defaultValue) {
        // The default is never used, because the value is always present.
        return value;
    }

    @Override
    public int getIntegerValueRounded() {
        return value;
    }

    @Override
    public float getRawFloatValue() {
        return value;
    }

    @Override
    public ComputedValue scale(float factor, ValueFactoryImpl context) {
        // The product is not rounded, e.g. 3 scaled by 1.5 passes 4.5 with unit INTEGER to
        // createDimension.
        return context.createDimension(value * factor, getUnit());
    }
    
    @Override
    public CssUnit getUnit() {
        return CssUnit.INTEGER;
    }

    @Override
    public boolean isFloatValue(CssUnit unit, float defaultDpi) {
        // A null target unit answers false before any conversion is tried.
        if (unit == null) {
            return false;
        }
        float result = UnitConverter.convertUnitsWithDpi(value, getUnit(), unit, defaultDpi);
        return !Float.isNaN(result);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class match, so only another IntegerValue with the same int is equal.
        if (getClass() != obj.getClass()) {
            return false;
        }
        IntegerValue other = (IntegerValue) obj;
        return value == other.value;
    }

    static class Builder implements KeyedCache.CacheKey<IntegerValue> {

        /**
         * Written by ValueFactory.createInteger before create is called.
         */
        public int value;

        @Override
        public int hashCode() {
            return Objects.hash(value);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            var other = (Builder) obj;
            return value == other.value;
        }

        @Override
        public IntegerValue create() {
            var value = new IntegerValue(this.value);
            if (ValueStatistics.enabled) {
                ValueStatistics.INSTANCE.recordCreatedValue(value);
            }
            return value;
        }

    }

}
