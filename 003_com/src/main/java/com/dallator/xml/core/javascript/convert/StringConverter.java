/*
 * Renders values as text: floats and doubles go through NumberFormatter's formatting, and every
 * other type uses its own toString.
 */
package com.dallator.xml.core.javascript.convert;

import com.dallator.util.NumberFormatter;

public class StringConverter extends TypeConverter<String> {

  public StringConverter() {
  }

  @Override
  public String convert(Float f) {
    return NumberFormatter.formatFloat(f);
  }

  @Override
  public String convert(Double d) {
    return NumberFormatter.toPlainString(d);
  }

  @Override
  public String convert(Integer i) {
    return i.toString();
  }

  @Override
  public String convert(Long l) {
    return l.toString();
  }

  @Override
  public String convert(Short s) {
    return s.toString();
  }

  @Override
  public String convert(Byte b) {
    return b.toString();
  }

  @Override
  public String convert(Boolean b) {
    return b.toString();
  }

  @Override
  public String convert(Character c) {
    return c.toString();
  }

  @Override
  public String convert(String s) {
    return s;
  }

  @Override
  public String convert(Object o) {
    return o.toString();
  }

  @Override
  public String defaultValue() {
    // Null, not an empty string, stands for missing input.
    return null;
  }
}
