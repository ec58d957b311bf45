/*
 * Converter contract for int values: formatting and parsing text, plus base-value and clamp hooks.
 */
package com.dallator.util.beans;

public interface IntFormatter extends ValueConverter {
    public String format(int value);

    public int parse(String text);

    public int getBaseValue();

    public int clampValue(int value);
}
