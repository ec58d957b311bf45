/*
 * Computed value for a CSS function call: a CssFunction type plus one ComputedValue that holds all
 * of its parameters. Instances are made through the nested Builder, a KeyedCache key that
 * ValueFactory fills with type and params before calling create. The key's hashCode and equals use
 * the same (type, params) pair as the value's constructor hash and equals, so keys and values
 * agree on which calls are alike. Builder.create sends types listed in
 * FunctionValue3.FUNCTION_TYPES to FunctionValue3.create and builds a plain instance for the rest.
 */
package com.dallator.css.dom.declarations;

import com.dallator.css.CssFunction;
import com.dallator.css.dom.support.CssValueUtils;
import com.dallator.css.ColorSpaces2;
import com.dallator.util.CssSerializer;
import com.dallator.util.KeyedCache;

import java.util.Objects;

import org.w3c.dom.DOMException;

public class FunctionValue2 extends ComputedValue {

    private final CssFunction functionType;
    private final ComputedValue functionParams;

    FunctionValue2(CssFunction type, ComputedValue params) {
        // Objects.hash over the same pair that Builder.hashCode uses, so a value and the key that
        // produced it hash alike.
        this(Objects.hash(type, params), type, params);
    }

    FunctionValue2(int hash, CssFunction functionType, ComputedValue functionParams) {
        super(hash);
        this.functionType = functionType;
        this.functionParams = functionParams;
    }

    @Override
    public String getStringValue() throws DOMException {
        // Only the three types named here expose a string; any other function falls back to the
        // base method, which throws.
        if (functionType != CssFunction.ATTR && functionType != CssFunction.RO_ATTR && functionType != CssFunction.URL) {
            return super.getStringValue();
        }
        // The string comes from the parameter value, so params must be non-null for these three
        // types.
        return functionParams.getStringValue();
    }

    @Override
    public String getCssText() {
        StringBuilder builder = new StringBuilder();
        // A url whose parameters form a simple value list is written through
        // CssSerializer.appendUrl using the parameters' string. Every other case uses the generic
        // name(params) form.
        if (functionType == CssFunction.URL && CssValueUtils.isSimpleValueList(functionParams)) {
            CssSerializer.appendUrl(functionParams.getStringValue(), builder);
        } else {
            builder.append(functionType).append("(");
            // Null parameters serialize as empty parentheses, e.g. "name()".
            if (functionParams != null) {
                builder.append(functionParams.getCssText());
            }
            builder.append(")");
        }
        return builder.toString();
    }

    @Override
    public boolean isFunction() {
        return true;
    }

    @Override
    public boolean isFunction(CssFunction type) {
        return functionType == type;
    }

    @Override
    public CssFunction getFunctionType() {
        return functionType;
    }

    @Override
    public String getFunctionName() {
        // Unlike the base method there is no null check, so functionType must be non-null here.
        return functionType.toString();
    }

    @Override
    public ComputedValue getFunctionParams() {
        return functionParams;
    }

    @Override
    public boolean isURI() {
        // url functions count as URIs, which makes containsUri stop at them.
        return isFunction(CssFunction.URL);
    }

    @Override
    public boolean isColor() {
        // A function counts as a color only when its type is in ColorSpaces2.colorSpaces.
        return ColorSpaces2.colorSpaces.contains(functionType);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        // Exact class match, so an instance never equals one of a different class, subclasses
        // included, even when type and params match.
        if (getClass() != o.getClass()) {
            return false;
        }
        FunctionValue2 other = (FunctionValue2) o;
        return functionType == other.functionType && Objects.equals(functionParams, other.functionParams);
    }

    /**
     * Mutable lookup key: the public fields are written first, and create is called afterwards to
     * build the value for that pair.
     */
    static class Builder implements KeyedCache.CacheKey<FunctionValue2> {

        /**
         * Handed to FunctionValue3.create for the types it builds.
         */
        private final ValueFactoryImpl context;

        public CssFunction type;

        public ComputedValue params;

        public Builder(ValueFactoryImpl context) {
            this.context = context;
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, params);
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
            return type == other.type && Objects.equals(params, other.params);
        }

        @Override
        public FunctionValue2 create() {
            FunctionValue2 value;
            // Types in FUNCTION_TYPES get their instance from FunctionValue3.create instead of the
            // plain constructor.
            if (FunctionValue3.FUNCTION_TYPES.contains(type)) {
                value = FunctionValue3.create(type, params, context);
            } else {
                value = new FunctionValue2(type, params);
            }
            // Each newly built value is counted only while statistics are enabled.
            if (ValueStatistics.enabled) {
                ValueStatistics.INSTANCE.recordCreatedValue(value);
            }
            return value;
        }

    }

}
