/*
 * Holds a plain script Value as a property. Reads return it, and writes replace it without any
 * conversion.
 */
package com.dallator.xml.core.javascript.proxy.property;

import com.dallator.graalvm.polyglot.Value;

public class ValueProperty implements PropertyAccessor {

    private Value value;

    public ValueProperty(Value value) {
        this.value = value;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public void setValue(Value value) {
        this.value = value;
    }
}
