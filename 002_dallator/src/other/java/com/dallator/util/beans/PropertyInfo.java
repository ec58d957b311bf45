/*
 * Tracks one property's read method, write method and value type while accessors are found. It
 * becomes invalid for good on conflicting input: a second read method, a second write method, or a
 * type that differs from the one already recorded. Invalidation clears all three, and isComplete
 * then stays false.
 */
package com.dallator.util.beans;

import java.lang.reflect.Method;

final class PropertyInfo {
    // -------------------------------------------------------------------------
    // Members
    // -------------------------------------------------------------------------

    private String name;

    private Class type;

    private Method readMethod;

    private Method writeMethod;

    /**
     * Once set, both add methods do nothing, so no later accessor can restore the entry.
     */
    private boolean invalid;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    PropertyInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Class getType() {
        return type;
    }

    void addReadMethod(Method method, Class type) {
        if (!invalid) {
            if (readMethod != null) {
                invalidate();
            } else if (this.type == null || type == this.type) {
                this.type = type;
                readMethod = method;
            } else {
                invalidate();
            }
        }
    }

    public Method getReadMethod() {
        return readMethod;
    }

    void addWriteMethod(Method method, Class type) {
        if (!invalid) {
            if (writeMethod != null) {
                invalidate();
            } else if (this.type == null || type == this.type) {
                this.type = type;
                writeMethod = method;
            } else {
                invalidate();
            }
        }
    }

    public Method getWriteMethod() {
        return writeMethod;
    }

    boolean isComplete() {
        // A read-only or write-only property still counts as complete.
        return type != null && (readMethod != null || writeMethod != null) && !invalid;
    }

    void invalidate() {
        // Repeated calls change nothing once the entry is invalid.
        if (!invalid) {
            invalid = true;
            type = null;
            readMethod = null;
            writeMethod = null;
        }
    }

}
