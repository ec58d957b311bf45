/*
 * Turns string values into typed values and gives each type a display value and a falsy value.
 * create picks a converter from a Class and falls back to the string converter for any type it
 * does not match. convert handles null itself and only then hands the value to the subclass's
 * parse.
 */
package com.dallator.pdfreactor.api;

public abstract class ValueConverter<T> {

  private ValueConverter() {
  }

  protected abstract T parse(String value);

  /**
   * Null input returns null without reaching parse, so no subclass sees null; parse may still
   * throw, as the integer converter does with a NumberFormatException on "abc".
   */
  public final T convert(String value) throws Exception {
    if (value == null) {
      return null;
    }
    return parse(value);
  }

  public abstract T getDisplayValue();

  public abstract T getFalsyValue();

  /**
   * Primitive and boxed classes are matched alike, so int.class and Integer.class both get the
   * integer converter, while an unmatched type such as Long gets the string converter.
   */
  public static ValueConverter<?> create(Class<?> type) {
    if (boolean.class.equals(type) || Boolean.class.equals(type)) {
      return new BooleanConverter();
    } else if (int.class.equals(type) || Integer.class.equals(type)) {
      return new IntegerConverter();
    } else if (byte[].class.equals(type)) {
      return new ByteArrayConverter();
    }
    return new StringConverter();
  }

  private static class StringConverter extends ValueConverter<String> {

    @Override
    protected String parse(String value) {
      return value;
    }

    @Override
    public String getDisplayValue() {
      return "value";
    }

    @Override
    public String getFalsyValue() {
      return null;
    }
  }

  private static class BooleanConverter extends ValueConverter<Boolean> {

    @Override
    protected Boolean parse(String value) {
      // Only "true", in any letter case, gives true; any other text gives false instead of
      // failing.
      return Boolean.parseBoolean(value.toString());
    }

    @Override
    public Boolean getDisplayValue() {
      return true;
    }

    @Override
    public Boolean getFalsyValue() {
      return false;
    }
  }

  public static class IntegerConverter extends ValueConverter<Integer> {

    @Override
    protected Integer parse(String value) {
      return Integer.parseInt(value.toString());
    }

    @Override
    public Integer getDisplayValue() {
      return 1;
    }

    @Override
    public Integer getFalsyValue() {
      return 0;
    }
  }

  private static class ByteArrayConverter extends ValueConverter<byte[]> {

    @Override
    protected byte[] parse(String value) {
      return null;
    }

    @Override
    public byte[] getDisplayValue() {
      return null;
    }

    @Override
    public byte[] getFalsyValue() {
      return null;
    }
  }
}
