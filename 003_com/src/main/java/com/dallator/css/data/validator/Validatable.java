package com.dallator.css.data.validator;

import com.dallator.css.dom.CSSValueImpl;

public class Validatable {

    private final String name;
    private final CssValidator validator;

    public Validatable(String name, CssValidator validator) {
        // The name is interned, so equal names share one String instance. A null name throws
        // NullPointerException here.
        this.name = name.intern();
        this.validator = validator;
    }

    public CssValidator getValidator() {
        return validator;
    }

    public String getName() {
        return name;
    }

    /**
     * Validates the given {@link CSSValueImpl} input against the configured validator.
     *
     * @param value The value to be validated.
     * @return {@code true} if the value is valid, {@code false} otherwise.
     */
    public boolean isValid(CSSValueImpl value) {
        // Uses getValidator() rather than reading the field directly, so an override of
        // getValidator() changes which validator is used.
        return getValidator().validate(value);
    }

}
