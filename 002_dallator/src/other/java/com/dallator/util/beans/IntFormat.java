/*
 * Converts int values to text by adding an offset and appending a suffix, and parses text back by
 * stripping the suffix and subtracting the offset. Empty or unparseable text yields the default
 * value. One StringBuffer is reused by every format call.
 */
package com.dallator.util.beans;

import com.dallator.util.StringUtils;

public class IntFormat implements IntFormatter {
    private String suffix;
    private int offset;
    private int defaultValue;
    private StringBuffer buffer;

    public void setOffset(int offset) {
        this.offset = offset;
    }

    public int getOffset() {
        return offset;
    }

    public void setSuffix(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }

    public void setDefaultValue(int value) {
        defaultValue = value;
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    @Override
    public Object format(Object value) {
        return format(((Integer) value).intValue());
    }

    @Override
    public String format(int value) {
        if (buffer == null) {
            buffer = new StringBuffer();
        } else {
            buffer.setLength(0);
        }

        // With offset 1 and suffix " px", 4 formats as "5 px".
        buffer.append(value + offset);

        if (suffix != null) {
            buffer.append(suffix);
        }

        return buffer.toString();
    }

    @Override
    public Object parse(Object string) {
        return new Integer(parse((String) string));
    }

    @Override
    public int parse(String string) {
        if (StringUtils.isNotEmpty(string)) {
            if (StringUtils.isNotEmpty(this.suffix)) {
                string = string.toLowerCase();
                // Parsing "5 PX" with suffix " px" and offset 1: the text is lowercased, the
                // trimmed suffix "px" is found at index 2, "5 " is trimmed to "5", and 5 - 1 gives
                // 4.
                int suffixStart = string.lastIndexOf(this.suffix.trim().toLowerCase());

                if (suffixStart != -1) {
                    string = string.substring(0, suffixStart).trim();
                }
            }

            try {
                // Decimals such as "5.5", and numbers outside the int range, throw
                // NumberFormatException and give the default value.
                return Integer.parseInt(string) - offset;
            }

            catch (NumberFormatException exception) {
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
