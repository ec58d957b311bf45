/*
 * Maps values to booleans by truthiness: zero, NaN, the zero char and the empty string give false,
 * other values give true, and missing input gives false.
 */
package com.dallator.xml.core.javascript.convert;

class BooleanConverter extends TypeConverter<Boolean> {

  BooleanConverter() {
  }

  @Override
  public Boolean convert(Float f) {
    // NaN gives false; -0.0 equals 0.0 and gives false.
    return f != 0.0f && !f.isNaN();
  }

  @Override
  public Boolean convert(Double d) {
    return d != 0.0 && !d.isNaN();
  }

  @Override
  public Boolean convert(Integer i) {
    return i != 0;
  }

  @Override
  public Boolean convert(Long l) {
    return l != 0;
  }

  @Override
  public Boolean convert(Short s) {
    return s != 0;
  }

  @Override
  public Boolean convert(Byte b) {
    return b != 0;
  }

  @Override
  public Boolean convert(Boolean b) {
    return b;
  }

  @Override
  public Boolean convert(Character c) {
    return c.charValue() != 0;
  }

  @Override
  public Boolean convert(String s) {
    // Only length counts, so "false" and "0" both give true.
    return !s.isEmpty();
  }

  @Override
  public Boolean convert(Object o) {
    // Any other object gives true, whatever its content.
    return true;
  }

  @Override
  public Boolean defaultValue() {
    return false;
  }
}
