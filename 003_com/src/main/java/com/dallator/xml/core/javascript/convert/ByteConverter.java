/*
 * Converts values to byte by clamping them to -128..127 and rounding fractions half up; strings
 * and other objects are parsed as double first.
 */
package com.dallator.xml.core.javascript.convert;

class ByteConverter extends TypeConverter<Byte> {

  ByteConverter() {
  }

  @Override
  public Byte convert(Float f) {
    // Clamping comes before the cast, so 300.7f gives 127. NaN fails both tests and rounds to 0,
    // and 2.5f gives 3 while -2.5f gives -2.
    if (f >= Byte.MAX_VALUE) {
      return Byte.MAX_VALUE;
    } else if (f <= Byte.MIN_VALUE) {
      return Byte.MIN_VALUE;
    } else {
      return (byte) Math.round(f);
    }
  }

  @Override
  public Byte convert(Double d) {
    if (d >= Byte.MAX_VALUE) {
      return Byte.MAX_VALUE;
    } else if (d <= Byte.MIN_VALUE) {
      return Byte.MIN_VALUE;
    } else {
      return (byte) Math.round(d);
    }
  }

  @Override
  public Byte convert(Integer i) {
    if (i >= Byte.MAX_VALUE) {
      return Byte.MAX_VALUE;
    } else if (i <= Byte.MIN_VALUE) {
      return Byte.MIN_VALUE;
    } else {
      return (byte) i.intValue();
    }
  }

  @Override
  public Byte convert(Long l) {
    if (l >= Byte.MAX_VALUE) {
      return Byte.MAX_VALUE;
    } else if (l <= Byte.MIN_VALUE) {
      return Byte.MIN_VALUE;
    } else {
      return (byte) l.longValue();
    }
  }

  @Override
  public Byte convert(Short s) {
    if (s >= Byte.MAX_VALUE) {
      return Byte.MAX_VALUE;
    } else if (s <= Byte.MIN_VALUE) {
      return Byte.MIN_VALUE;
    } else {
      return s.byteValue();
    }
  }

  @Override
  public Byte convert(Byte b) {
    return b;
  }

  @Override
  public Byte convert(Boolean b) {
    // true becomes 1 and false becomes 0.
    return (byte) (b ? 1 : 0);
  }

  @Override
  public Byte convert(Character c) {
    if (c >= Byte.MAX_VALUE) {
      return Byte.MAX_VALUE;
    } else if (c <= Byte.MIN_VALUE) {
      return Byte.MIN_VALUE;
    } else {
      return (byte) c.charValue();
    }
  }

  @Override
  public Byte convert(String s) {
    // Unparseable text counts as 0.0 and gives 0; "200" clamps to 127.
    return convert(DoubleConverter.parseDoubleOrZero(s));
  }

  @Override
  public Byte convert(Object o) {
    // Numbers use their double value, and other objects are parsed from their string form.
    return convert(DoubleConverter.toDouble(o));
  }

  @Override
  public Byte defaultValue() {
    return 0;
  }
}
