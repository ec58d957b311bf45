/*
 * Converts values to int by clamping to the int range and rounding fractions half up. Strings and
 * other objects go through a double parse.
 */
package com.dallator.xml.core.javascript.convert;

public class IntegerConverter extends TypeConverter<Integer> {

  public IntegerConverter() {
  }

  @Override
  public Integer convert(Float f) {
    // Ties round toward positive infinity: 2.5f gives 3 and -2.5f gives -2. NaN fails both bounds
    // and gives 0.
    if (f >= Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    } else if (f <= Integer.MIN_VALUE) {
      return Integer.MIN_VALUE;
    } else {
      return Math.round(f);
    }
  }

  @Override
  public Integer convert(Double d) {
    if (d >= Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    } else if (d <= Integer.MIN_VALUE) {
      return Integer.MIN_VALUE;
    } else {
      // Clamping first keeps the long from Math.round inside int range, so the cast cannot wrap.
      return (int) Math.round(d);
    }
  }

  @Override
  public Integer convert(Integer i) {
    return i;
  }

  @Override
  public Integer convert(Long l) {
    if (l >= Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    } else if (l <= Integer.MIN_VALUE) {
      return Integer.MIN_VALUE;
    } else {
      return (int) l.longValue();
    }
  }

  @Override
  public Integer convert(Short s) {
    return (int) s;
  }

  @Override
  public Integer convert(Byte b) {
    return (int) b;
  }

  @Override
  public Integer convert(Boolean b) {
    return b ? 1 : 0;
  }

  @Override
  public Integer convert(Character c) {
    return (int) c;
  }

  @Override
  public Integer convert(String s) {
    // " 3.7" gives 4, "1e12" clamps to Integer.MAX_VALUE, and unparseable text gives 0.
    return convert(DoubleConverter.parseDoubleOrZero(s));
  }

  @Override
  public Integer convert(Object o) {
    return convert(DoubleConverter.toDouble(o));
  }

  @Override
  public Integer defaultValue() {
    return 0;
  }
}
