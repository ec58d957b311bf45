/*
 * Converts values to UTF-16 char codes, clamping numbers to 0..65535 and rounding fractions. A
 * string gives its first char, not a parsed number.
 */
package com.dallator.xml.core.javascript.convert;

class CharacterConverter extends TypeConverter<Character> {

  CharacterConverter() {
  }

  @Override
  public Character convert(Float f) {
    // Negative numbers clamp to '\0', NaN rounds to 0, and 65.4f gives 'A'.
    if (f >= Character.MAX_VALUE) {
      return Character.MAX_VALUE;
    } else if (f <= Character.MIN_VALUE) {
      return Character.MIN_VALUE;
    } else {
      return (char) Math.round(f);
    }
  }

  @Override
  public Character convert(Double d) {
    if (d >= Character.MAX_VALUE) {
      return Character.MAX_VALUE;
    } else if (d <= Character.MIN_VALUE) {
      return Character.MIN_VALUE;
    } else {
      return (char) Math.round(d);
    }
  }

  @Override
  public Character convert(Integer i) {
    if (i >= Character.MAX_VALUE) {
      return Character.MAX_VALUE;
    } else if (i <= Character.MIN_VALUE) {
      return Character.MIN_VALUE;
    } else {
      return (char) i.intValue();
    }
  }

  @Override
  public Character convert(Long l) {
    if (l >= Character.MAX_VALUE) {
      return Character.MAX_VALUE;
    } else if (l <= Character.MIN_VALUE) {
      return Character.MIN_VALUE;
    } else {
      return (char) l.longValue();
    }
  }

  @Override
  public Character convert(Short s) {
    return convert(s & 0xffff);
  }

  @Override
  public Character convert(Byte b) {
    // Read as unsigned, so (byte) -1 becomes 255.
    return convert(b & 0xff);
  }

  @Override
  public Character convert(Boolean b) {
    return (char) (b ? 1 : 0);
  }

  @Override
  public Character convert(Character s) {
    return s;
  }

  @Override
  public Character convert(String s) {
    // "42" gives '4', and an empty string gives '\0'.
    return s.isEmpty() ? '\0' : s.charAt(0);
  }

  @Override
  public Character convert(Object o) {
    try {
      // Other objects are parsed from their string form as a number, then rounded and clamped;
      // text that fails to parse gives '\0'.
      return convert(Double.parseDouble(o.toString()));
    } catch (NumberFormatException e) {
      return defaultValue();
    }
  }

  @Override
  public Character defaultValue() {
    return '\0';
  }
}
