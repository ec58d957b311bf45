/*
 * Converts float values to text by adding the offset, multiplying by the scale, optionally
 * rounding, and appending a suffix. Parsing strips the suffix and reverses the arithmetic. Empty
 * or unparseable text yields the default value. One StringBuffer is reused by every format call,
 * so a single instance should not format from several threads at once.
 */
package com.dallator.util.beans;

import com.dallator.util.StringUtils;

public class FloatFormat implements FloatFormatter {
    private String suffix;

    private float offset;

    /**
     * Defaults to 1, so format and parse leave values unchanged until a scale is set. With a scale
     * of 0, parse divides by zero and yields infinity or NaN rather than throwing.
     */
    private float scale = 1f;

    private boolean rounding;

    private float defaultValue;

    private StringBuffer buffer;

    public void setOffset(float offset) {
        this.offset = offset;
    }

    public float getOffset() {
        return offset;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public float getScale() {
        return scale;
    }

    public void setRounding(boolean rounding) {
        this.rounding = rounding;
    }

    public boolean isRounding() {
        return rounding;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setDefaultValue(float value) {
        defaultValue = value;
    }

    public float getDefaultValue() {
        return defaultValue;
    }

    @Override
    public Object format(Object value) {
        return format(((Float) value).floatValue());
    }

    @Override
    public String format(float value) {
        if (buffer == null) {
            buffer = new StringBuffer();
        } else {
            buffer.setLength(0);
        }

        // With offset 0, scale 100 and suffix "%", 0.25 formats as "25.0%", or as "25%" when
        // rounding is on, because Math.round returns a whole number.
        value = (value + offset) * scale;

        if (rounding) {
            buffer.append(Math.round(value));
        } else {
            buffer.append(value);
        }

        if (suffix != null) {
            buffer.append(suffix);
        }

        return buffer.toString();
    }

    @Override
    public Object parse(Object string) {
        return new Float(parse((String) string));
    }

    @Override
    public float parse(String string) {
        if (StringUtils.isNotEmpty(string)) {
            // The trimmed suffix is matched case-insensitively at its last occurrence, and the
            // text before it is trimmed. "25.0 %" becomes "25.0", which parses to 25 / 100 - 0 =
            // 0.25. If the suffix is absent, the whole text is parsed.
            if (StringUtils.isNotEmpty(this.suffix)) {
                string = string.toLowerCase();
                int suffixStart = string.lastIndexOf(this.suffix.trim().toLowerCase());

                if (suffixStart != -1) {
                    string = string.substring(0, suffixStart).trim();
                }
            }

            try {
                // Dividing and then subtracting undoes (value + offset) * scale in reverse order.
                // A NumberFormatException falls through to the default value.
                return (Float.parseFloat(string) / scale) - offset;
            } catch (NumberFormatException exception) {
            }
        }

        return defaultValue;
    }

    @Override
    public int getBaseValue() {
        // No base value applies, so 0 is returned.
        return 0;
    }

    @Override
    public int clampValue(int value) {
        // Returns 0 whatever the input.
        return 0;
    }
}
