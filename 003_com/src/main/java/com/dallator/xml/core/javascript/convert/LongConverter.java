/*
 * Converts values to long by clamping and rounding like the other integral converters, but it
 * tries an exact integer parse on strings first.
 */
package com.dallator.xml.core.javascript.convert;

class LongConverter extends TypeConverter<Long> {

  LongConverter() {
  }

  @Override
  public Long convert(Float f) {
    if (f >= Long.MAX_VALUE) {
      return Long.MAX_VALUE;
    } else if (f <= Long.MIN_VALUE) {
      return Long.MIN_VALUE;
    } else {
      // Widening to double makes Math.round return a long rather than an int, so floats beyond int
      // range keep their size.
      return Math.round((double) f.floatValue());
    }
  }

  @Override
  public Long convert(Double d) {
    if (d >= Long.MAX_VALUE) {
      return Long.MAX_VALUE;
    } else if (d <= Long.MIN_VALUE) {
      return Long.MIN_VALUE;
    } else {
      return Math.round(d);
    }
  }

  @Override
  public Long convert(Integer i) {
    return (long) i;
  }

  @Override
  public Long convert(Long l) {
    return l;
  }

  @Override
  public Long convert(Short s) {
    return (long) s;
  }

  @Override
  public Long convert(Byte b) {
    return (long) b;
  }

  @Override
  public Long convert(Boolean b) {
    return b ? 1l : 0l;
  }

  @Override
  public Long convert(Character c) {
    return (long) c.charValue();
  }

  @Override
  public Long convert(String s) {
    try {
      // Integer text parses exactly, so "9007199254740993" keeps its last digit, which a double
      // cannot hold. "2.5" falls back and rounds to 3, and "abc" gives 0.
      return Long.parseLong(s);
    } catch (Exception e) {
      // We make it "double-parsing", as javascript does (round off to integer)
      return convert(DoubleConverter.parseDoubleOrZero(s));
    }
  }
  
  @Override
  public Long convert(Object o) {
    // Numbers use their double value, and other objects are parsed from their string form.
    return convert(DoubleConverter.toDouble(o));
  }

  @Override
  public Long defaultValue() {
    return 0l;
  }
}
