// Stand-in for install4j's runtime utility (a host program that no registry serves): called members only.
package com.install4j.runtime.util;

/**
 * Wraps a script's primitive result into the object that Script.evaluate returns.
 */
public final class PrimitiveWrapper {

    private PrimitiveWrapper() {
    }

    public static Object wrap(boolean value) {
        return Boolean.valueOf(value);
    }
}
