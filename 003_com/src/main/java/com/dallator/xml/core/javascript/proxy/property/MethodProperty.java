/*
 * Exposes a getter/setter method pair on a fixed target as a script property. Reads invoke the
 * getter, and writes convert the script value through the bridge before invoking the setter.
 */
package com.dallator.xml.core.javascript.proxy.property;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;

import java.lang.reflect.Method;

public class MethodProperty implements PropertyAccessor {
    private final Method getter;
    private final Method setter;
    private final Object target;
    private final Class<?> valueType;
    private final ObjectBridge host;
    private final Object fallback;

    public MethodProperty(Method getter, Method setter, Object target, ObjectBridge host, Object fallback) {
        this.getter = getter;
        this.setter = setter;
        this.target = target;
        // Taken from the setter's first parameter, so a setter must declare at least one. It is
        // null when the property has no setter.
        this.valueType = setter == null ? null : setter.getParameterTypes()[0];
        this.host = host;
        this.fallback = fallback;
    }

    @Override
    public Object getValue() {
        try {
            Object o = getter.invoke(target);
            // A null getter result is replaced by the fallback, which may itself be null.
            return o != null ? o : fallback;
        } catch (Exception e) {
            host.throwAsJsError(e);
            return null;
        }
    }

    @Override
    public void setValue(Value value) {
        // Without a setter the property is read-only, and writes are ignored without an error.
        if (setter != null) {
            try {
                // The value is converted to the setter's parameter type before the call.
                setter.invoke(target, host.fromJs(value, valueType, false));
            } catch (Exception e) {
                host.throwAsJsError(e);
            }
        }
    }
}
