/*
 * Coerces a value to a requested boxed or primitive type. coerce picks one converter for the
 * target type, then calls that converter's overload for the value's runtime class. Each concrete
 * converter therefore supplies one method per source type plus a default for missing input. The
 * converters hold no fields and are shared through static singletons.
 */
package com.dallator.xml.core.javascript.convert;

public abstract class TypeConverter<T> {

  private static FloatConverter FLOAT_CONVERTER = new FloatConverter();
  private static DoubleConverter DOUBLE_CONVERTER = new DoubleConverter();
  private static IntegerConverter INTEGER_CONVERTER = new IntegerConverter();
  private static LongConverter LONG_CONVERTER = new LongConverter();
  private static ShortConverter SHORT_CONVERTER = new ShortConverter();
  private static ByteConverter BYTE_CONVERTER = new ByteConverter();
  private static BooleanConverter BOOLEAN_CONVERTER = new BooleanConverter();
  private static CharacterConverter CHARACTER_CONVERTER = new CharacterConverter();
  private static StringConverter STRING_CONVERTER = new StringConverter();

  TypeConverter() {
  }

  @SuppressWarnings("unchecked")
  public static Object coerce(Object from, Class<?> targetType) {
    boolean isNull = from == null;
    // A primitive class never matches isInstance, so coerce(5, int.class) still runs through the
    // Integer converter and returns 5.
    if (!isNull && targetType.isInstance(from)) {
      return from;
    }
    // Null stays null for reference targets; for primitive targets it becomes the converter's
    // default, such as 0 for int.class or false for boolean.class.
    if (isNull && !targetType.isPrimitive()) {
      return null;
    }

    TypeConverter<?> converter = null;

    // A primitive class and its wrapper share one converter, so coerce("3.7", int.class) and
    // coerce("3.7", Integer.class) both give 4.
    if (targetType == double.class || targetType == Double.class) {
      converter = DOUBLE_CONVERTER;
    } else if (targetType == int.class || targetType == Integer.class) {
      converter = INTEGER_CONVERTER;
    } else if (targetType == boolean.class || targetType == Boolean.class) {
      converter = BOOLEAN_CONVERTER;
    } else if (targetType == long.class || targetType == Long.class) {
      converter = LONG_CONVERTER;
    } else if (targetType == float.class || targetType == Float.class) {
      converter = FLOAT_CONVERTER;
    } else if (targetType == byte.class || targetType == Byte.class) {
      converter = BYTE_CONVERTER;
    } else if (targetType == short.class || targetType == Short.class) {
      converter = SHORT_CONVERTER;
    } else if (targetType == char.class || targetType == Character.class) {
      converter = CHARACTER_CONVERTER;
    } else if (targetType == String.class) {
      converter = STRING_CONVERTER;
    }

    // A target outside these pairs and String gives null rather than an exception.
    if (converter == null) {
      return null;
    }

    Object converted = null;

    if (isNull) {
      converted = converter.defaultValue();
    } else if (from instanceof Float) {
      converted = converter.convert((Float) from);
    } else if (from instanceof Double) {
      converted = converter.convert((Double) from);
    } else if (from instanceof Integer) {
      converted = converter.convert((Integer) from);
    } else if (from instanceof Long) {
      converted = converter.convert((Long) from);
    } else if (from instanceof Short) {
      converted = converter.convert((Short) from);
    } else if (from instanceof Byte) {
      converted = converter.convert((Byte) from);
    } else if (from instanceof Boolean) {
      converted = converter.convert((Boolean) from);
    } else if (from instanceof Character) {
      converted = converter.convert((Character) from);
    } else if (from instanceof String) {
      converted = converter.convert((String) from);
    } else if (from instanceof Object) {
      converted = converter.convert(from);
    } else {
      converted = converter.defaultValue();
    }

    return converted;
  }


  /**
   * These package-private overloads, one per source type, are chosen by coerce according to the
   * runtime class.
   */
  abstract T convert(Object o);

  abstract T convert(Float f);

  abstract T convert(Double d);

  abstract T convert(Integer i);

  abstract T convert(Long l);

  abstract T convert(Short s);

  abstract T convert(Byte b);

  abstract T convert(Boolean b);

  abstract T convert(Character c);

  abstract T convert(String s);

  abstract T defaultValue();
}
