/*
 * Holds an immutable float amount with a CSS unit, renders it as CSS text and converts it to other
 * units through UnitConverter. The constructor passes a hash of unit and amount to ComputedValue,
 * while equals compares unit identity and float bits. The nested DimensionBuilder is a mutable
 * KeyedCache key over the same two fields, and its create() builds the value from them.
 */
package com.dallator.css.dom.declarations;

import com.dallator.css.CssUnit;
import com.dallator.css.CssUnits;
import com.dallator.css.dom.DOMExceptionImpl;
import com.dallator.css.dom.RelativeValueResolver;
import com.dallator.css.dom.support.UnitConverter;
import com.dallator.util.CssSerializer;
import com.dallator.util.KeyedCache;

import java.util.Objects;

import org.w3c.dom.DOMException;

public class DimensionValue extends ComputedValue {
    private final float amount;
    private final CssUnit unit;


    DimensionValue(float amount, CssUnit unit) {
        super(Objects.hash(unit, amount));
        if (Float.isNaN(amount)) {
            throw new IllegalArgumentException("The float value '" + amount + "' is not allowed as a CSS value");
        }
        this.amount = amount;
        this.unit = unit;
    }

    @Override
    public ComputedValue resolveRelative(RelativeValueResolver resolver) {
        return resolver.getStyleDeclaration()
                .getValueFactory()
                .createValue(resolver.resolveRelativeValue(this));
    }

    /**
     * Integers print without a fraction. Otherwise CssSerializer.formatFloat formats the amount,
     * and the unit is appended unless it is null or the value is a bare number, so 1.5 as NUMBER
     * prints alone.
     */
    @Override
    public String getCssText() {
        if (isInteger()) {
            return String.valueOf(getIntegerValueRounded());
        } else if (unit == null || isNumber()) {
            return CssSerializer.formatFloat(amount);
        } else {
            return CssSerializer.formatFloat(amount) + unit.toString();
        }
    }

    @Override
    public float getFloatValue(CssUnit unit) {
        return getFloatValue(unit, Float.NaN);
    }

    @Override
    public float getFloatValue(CssUnit targetUnit, float dpi) throws DOMException {
        float value = UnitConverter.convertUnitsWithDpi(amount, unit, targetUnit, dpi);
        // The code treats a NaN result as a failed conversion and reports it as INVALID_ACCESS_ERR
        // with message code 12.
        if (Float.isNaN(value)) {
            throw new DOMExceptionImpl(DOMException.INVALID_ACCESS_ERR, 12);
        } else {
            return value;
        }
    }

    @Override
    public float getFloatValue(short unitType) throws DOMException {
        return getFloatValue(CssUnits.unitByCssType(unitType), Float.NaN);
    }

    @Override
    public int getIntegerValue(int defaultVal) {
        if (isInteger()) {
            return (int) amount;
        } else {
            return defaultVal;
        }
    }

    @Override
    public int getIntegerValueRounded() {
        if (isInteger()) {
            return (int) amount;
        } else {
            // Non-integers are converted to NUMBER and then rounded half up, so 2.5 gives 3 and
            // -2.5 gives -2. A unit that cannot convert to NUMBER makes getFloatValue throw.
            return Math.round(getFloatValue(CssUnit.NUMBER));
        }
    }

    @Override
    public float getRawFloatValue() {
        return amount;
    }

    @Override
    public ComputedValue scale(float factor, ValueFactoryImpl factory) {
        return factory.createDimension(amount * factor, unit);
    }

    @Override
    public CssUnit getUnit() {
        return unit;
    }

    /**
     * Uses the same NaN test as getFloatValue, so true means getFloatValue(unit, dpi) returns
     * instead of throwing; a null target gives false.
     */
    @Override
    public boolean isFloatValue(CssUnit unit, float dpi) {
        if (unit == null) {
            return false;
        } else {
            return !Float.isNaN(UnitConverter.convertUnitsWithDpi(amount, this.unit, unit, dpi));
        }
    }

    /**
     * A bare number is never a zero dimension, even at 0, while 0 or -0.0 with a real unit is.
     */
    @Override
    public boolean isZeroDimension() {
        if (isNumber()){
            return false;
        } else {
            return amount == 0 && unit != null;
        }
    }

    /**
     * Comparing float bits makes 0.0 and -0.0 unequal, though the == test in isZeroDimension
     * treats them alike.
     */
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
        DimensionValue other = (DimensionValue) obj;
        return unit == other.unit && Float.floatToIntBits(amount) == Float.floatToIntBits(other.amount);
    }

    /**
     * hashCode reads the public fields, so a builder must not be changed while it is held as a key
     * in a hash-based store.
     */
    static class DimensionBuilder implements KeyedCache.CacheKey<DimensionValue> {
        public float amount;
        public CssUnit unit;

        @Override
        public int hashCode() {
            return Objects.hash(amount, unit);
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
            DimensionBuilder other = (DimensionBuilder) obj;
            return unit == other.unit && Float.floatToIntBits(amount) == Float.floatToIntBits(other.amount);
        }

        @Override
        public DimensionValue create() {
            DimensionValue created = new DimensionValue(amount, unit);
            if (ValueStatistics.enabled) ValueStatistics.INSTANCE.recordCreatedValue(created);
            return created;
        }
    }
}
