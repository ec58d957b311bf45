/*
 * Declares two float-to-float mappings, mapForward and mapBackward, for implementors.
 */
package com.dallator.util;

public interface FloatTransform {
    public float mapForward(float value);
    public float mapBackward(float value);
}
