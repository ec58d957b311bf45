/*
 * Declares one boolean test on an arbitrary object for implementors.
 */
package com.dallator.util;

public interface ObjectPredicate {
    public boolean test(Object object);
}
