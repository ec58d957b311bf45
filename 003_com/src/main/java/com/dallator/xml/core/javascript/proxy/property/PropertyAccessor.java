/*
 * The get and set contract that each proxy property class implements.
 */
package com.dallator.xml.core.javascript.proxy.property;

import com.dallator.graalvm.polyglot.Value;

public interface PropertyAccessor {
    public void setValue(Value value);

    public Object getValue();
}
