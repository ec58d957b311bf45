/*
 * Converter contract for float values: formatting and parsing text, plus integer base-value and
 * clamp hooks.
 */
package com.dallator.util.beans;

public interface FloatFormatter extends ValueConverter {
    public String format(float value);

    public float parse(String text);

    public int getBaseValue();

    public int clampValue(int value);
}
