/*
 * Defers computing a property value until its first read, then caches it.
 */
package com.dallator.xml.core.javascript.proxy.property;

import com.dallator.graalvm.polyglot.Value;

import java.util.function.Supplier;

public class LazyProperty implements PropertyAccessor {

    private Value value;
    private Supplier<Value> supplier;

    public LazyProperty(Supplier<Value> supplier) {
        this.supplier = supplier;
    }

    @Override
    public Object getValue() {
        // Clearing the supplier means it runs at most once; a null result is cached too.
        if (supplier != null) {
            value = supplier.get();
            supplier = null;
        }
        return value;
    }

    @Override
    public void setValue(Value value) {
        // A write before the first read discards the supplier, so it never runs.
        this.value = value;
        this.supplier = null;
    }
}
