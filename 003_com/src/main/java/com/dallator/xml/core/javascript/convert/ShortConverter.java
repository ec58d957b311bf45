/*
 * Converts values to short by clamping wider numbers to -32768..32767 and rounding fractions half
 * up. Strings and other objects go through a double parse.
 */
package com.dallator.xml.core.javascript.convert;

public class ShortConverter extends TypeConverter<Short> {

  public ShortConverter() {
  }

  @Override
  public Short convert(Float f) {
    if (f >= Short.MAX_VALUE) {
      return Short.MAX_VALUE;
    } else if (f <= Short.MIN_VALUE) {
      return Short.MIN_VALUE;
    } else {
      // 40000.0f clamps to 32767, 2.5f gives 3, and NaN gives 0.
      return (short) Math.round(f.floatValue());
    }
  }

  @Override
  public Short convert(Double d) {
    if (d >= Short.MAX_VALUE) {
      return Short.MAX_VALUE;
    } else if (d <= Short.MIN_VALUE) {
      return Short.MIN_VALUE;
    } else {
      return (short) Math.round(d);
    }
  }

  @Override
  public Short convert(Integer i) {
    if (i >= Short.MAX_VALUE) {
      return Short.MAX_VALUE;
    } else if (i <= Short.MIN_VALUE) {
      return Short.MIN_VALUE;
    } else {
      return i.shortValue();
    }
  }

  @Override
  public Short convert(Long l) {
    if (l >= Short.MAX_VALUE) {
      return Short.MAX_VALUE;
    } else if (l <= Short.MIN_VALUE) {
      return Short.MIN_VALUE;
    } else {
      return (short) l.longValue();
    }
  }

  @Override
  public Short convert(Short s) {
    return s;
  }

  @Override
  public Short convert(Byte b) {
    // Every byte fits, so a plain widening keeps the value.
    return (short) b.byteValue();
  }

  @Override
  public Short convert(Boolean b) {
    return (short) (b ? 1 : 0);
  }

  @Override
  public Short convert(Character c) {
    return (short) (c.charValue());
  }

  @Override
  public Short convert(String s) {
    // "1.5" gives 2, "99999" clamps to 32767, and unparseable text gives 0.
    return convert(DoubleConverter.parseDoubleOrZero(s));
  }

  @Override
  public Short convert(Object o) {
    return convert(DoubleConverter.toDouble(o));
  }

  @Override
  public Short defaultValue() {
    return 0;
  }
}
