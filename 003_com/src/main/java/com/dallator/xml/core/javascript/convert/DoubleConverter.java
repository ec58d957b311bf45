package com.dallator.xml.core.javascript.convert;

class DoubleConverter extends TypeConverter<Double> {

  DoubleConverter() {
  }

  @Override
  public Double convert(Float f) {
    return (double) f.floatValue();
  }

  @Override
  public Double convert(Double d) {
    return d;
  }

  @Override
  public Double convert(Integer i) {
    return (double) i;
  }

  @Override
  public Double convert(Long l) {
    return (double) l;
  }

  @Override
  public Double convert(Short s) {
    return (double) s;
  }

  @Override
  public Double convert(Byte b) {
    return (double) b;
  }

  @Override
  public Double convert(Boolean b) {
    return b ? 1.0 : 0.0;
  }

  @Override
  public Double convert(Character c) {
    return (double) c.charValue();
  }

  @Override
  public Double convert(String s) {
    return parseDoubleOrZero(s);
  }

  @Override
  public Double defaultValue() {
    return 0.0;
  }



  /**
   * Numbers convert directly; anything else is parsed from its toString.
   */
  static double toDouble(Object o) {
    if (o instanceof Number) {
      try {
        return ((Number) o).doubleValue();
      } catch (Exception e) {
        // We have a Number object but it could not be Converted
        // into Double. We continue with the String conversion.
      }
    }
    // Also reached when doubleValue itself throws.
    return parseDoubleOrZero(o);
  }
  
  /**
   * Never throws. Null or unparsable text gives 0.0, "1e3" gives 1000.0, and surrounding
   * whitespace is accepted.
   */
  static double parseDoubleOrZero(Object o) {
    try {
      return Double.parseDouble(o.toString());
    } catch (Exception e) {
      // Either a weird Object or an illegal String format. We just return 0.0.
      return 0.0;
    }    
  }

  @Override
  public Double convert(Object o) {
    return toDouble(o);
  }
}
