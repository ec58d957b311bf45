/*
 * Converts values to float by widening integral types directly and clamping doubles, so no double,
 * infinities included, turns into an infinite float.
 */
package com.dallator.xml.core.javascript.convert;

class FloatConverter extends TypeConverter<Float> {

  FloatConverter() {
  }

  @Override
  public Float convert(Float f) {
    return f;
  }

  @Override
  public Float convert(Double d) {
    // 1e300 and positive infinity both give Float.MAX_VALUE. NaN fails both comparisons and stays
    // NaN after the cast.
    if (d >= 3.4028234663852886e+38) {
      return Float.MAX_VALUE;
    } else if (d <= -3.4028234663852886e+38) {
      return -Float.MAX_VALUE;
    } else {
      return (float) d.doubleValue();
    }
  }

  @Override
  public Float convert(Integer i) {
    return (float) i;
  }

  @Override
  public Float convert(Long l) {
    return (float) l;
  }

  @Override
  public Float convert(Short s) {
    return (float) s;
  }

  @Override
  public Float convert(Byte b) {
    return (float) b;
  }

  @Override
  public Float convert(Boolean b) {
    return b ? 1.0f : 0.0f;
  }

  @Override
  public Float convert(Character c) {
    return (float) c.charValue();
  }

  @Override
  public Float convert(String s) {
    // The text is parsed as double and then clamped; unparseable text gives 0.0f.
    return convert(DoubleConverter.parseDoubleOrZero(s));
  }

  @Override
  public Float convert(Object o) {
    return convert(DoubleConverter.toDouble(o));
  }

  @Override
  public Float defaultValue() {
    return 0.0f;
  }
}
