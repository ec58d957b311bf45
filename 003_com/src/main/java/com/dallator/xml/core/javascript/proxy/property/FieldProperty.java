/*
 * Exposes one reflected Java field of a fixed target object as a script property, passing any
 * reflection failure to the bridge as a script error.
 */
package com.dallator.xml.core.javascript.proxy.property;

import com.dallator.graalvm.polyglot.Value;
import com.dallator.xml.core.javascript.bridge.ObjectBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class FieldProperty implements PropertyAccessor {

    private final Field field;
    private final Object target;
    private final ObjectBridge host;

    public FieldProperty(Field field, Object target, ObjectBridge host) {
        this.field = field;
        this.target = target;
        this.host = host;
    }

    @Override
    public Object getValue() {
        try {
            // For a static field, Field.get ignores the target.
            return field.get(target);
        } catch (Exception e) {
            host.throwAsJsError(e);
            return null;
        }
    }

    @Override
    public void setValue(Value value) {
        // Writes to final fields are dropped without an error.
        if (!Modifier.isFinal(field.getModifiers())) {
            try {
                // A failed Value.as conversion lands in the same catch as an access failure.
                field.set(target, value.as(field.getType()));
            } catch (Exception e) {
                host.throwAsJsError(e);
            }
        }
    }
}
