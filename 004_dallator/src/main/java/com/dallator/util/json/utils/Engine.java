package com.dallator.util.json.utils;

import com.dallator.external.json.JsonArray;
import com.dallator.external.json.JsonObject;
import com.dallator.external.json.JsonValue;
import com.dallator.util.json.JsonDeserializationException;
import com.dallator.util.json.JsonSerializationException;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

/**
 * An {@link Engine} instance can be used to convert a (Java) object into JSON
 * and construct a (Java) object from JSON.<br>
 * The conversion is done based on the object graphs' getters and setters, the
 * other access is not used!<br>
 * 
 */
@SuppressWarnings("unchecked")
public class Engine {

  /*
   * Const
   */

  private final static boolean USE_JAVA_BASE64;

  static {
    // The class probe runs once per class load. Catching Throwable also covers linkage errors on
    // runtimes where the class is absent.
    boolean hasJavaBase64;
    try {
      Class.forName("java.util.Base64");
      hasJavaBase64 = true;
    } catch (Throwable t) {
      hasJavaBase64 = false;
    }
    USE_JAVA_BASE64 = hasJavaBase64;
  }

  /*
   * API
   */

  /**
   * Marshalls (converts) the given object to JSON and returns a JSON value. The
   * conversion is done recursively, based on the object graphs' getters, the
   * other access is not used!
   * 
   * @param object
   *          the object
   * 
   * @return the JSON object representating the object
   */
  protected JsonObject marshalObject(Object object) {
    JsonObject json = new JsonObject();

    // The runtime class's own methods and those of its superclasses (below Object) are scanned; a
    // method overridden in a subclass is taken once.
    Method[] methods = getAllDeclaredMethods(object.getClass()).toArray(new Method[0]);
    // We need to use all in order to get "package"-protected methods, too

    for (Method method : methods) {
      // Find getters
      String prefix = null;
      if (method.getName().startsWith("get")) {
        prefix = "get";
      } else if (method.getName().startsWith("is")) {
        prefix = "is";
      }
      // A bare "get" or "is" has no property name and is skipped. Any other method starting with
      // these prefixes is treated as a getter, even one that takes parameters; its invoke then
      // fails and only a stack trace is printed.
      if (prefix == null || method.getName().length() <= prefix.length()) {
        continue;
      }

      // Set first character in string to lower case
      String additionalName = new String(method.getName().charAt(prefix.length()) + "");
      // This lowercases only the first letter after the prefix, for example "getFooBar" becomes
      // "fooBar" and "isURL" becomes "uRL".
      String name = additionalName.toLowerCase() + method.getName().substring(prefix.length() + 1);

      // Get property (value)
      try {
        // Get value
        Object value = method.invoke(object);

        // to JSON
        Object marshalledValue = value != null
            ? marshalEntity(value, value.getClass(), object.getClass().getPackage().getName())
            : null;

        // Null values, and empty lists or arrays that marshal to null, are omitted from the JSON
        // rather than written as null.
        if (marshalledValue != null) {
          // Add to JSON
          if (marshalledValue instanceof Boolean) {
            json.add(name, ((Boolean) marshalledValue).booleanValue());
          } else if (marshalledValue instanceof Integer) {
            json.add(name, ((Integer) marshalledValue).intValue());
          } else if (marshalledValue instanceof Float) {
            json.add(name, ((Float) marshalledValue).floatValue());
          } else if (marshalledValue instanceof Long) {
            json.add(name, ((Long) marshalledValue).longValue());
          } else if (marshalledValue instanceof Double) {
            json.add(name, ((Double) marshalledValue).doubleValue());
          } else if (marshalledValue instanceof Date) {
            // A Date is written as epoch milliseconds. Date values normally arrive as strings from
            // marshalEntity, so this branch rarely applies.
            json.add(name, ((Date) marshalledValue).getTime());
          } else if (marshalledValue instanceof String) {
            json.add(name, (String) marshalledValue);
          } else if (marshalledValue instanceof JsonValue) {
            json.add(name, (JsonValue) marshalledValue);
          } else {
            throw new JsonSerializationException("Unknown class: " + marshalledValue.getClass().getName());
          }
        }
      } catch (Exception e) {
        // Any failure for one property, including unknown types, is printed and swallowed. That
        // property is dropped and marshalling continues, so this method never throws.
        e.printStackTrace();
      }
    }

    return json;
  }

  /**
   * Unmarshalls (converts) the JSON object to a (Java) object of the given
   * class. The conversion is done recursively, based on the object graphs'
   * setters, the other access is not used!<br>
   * Note: The rootClass must be constructable via
   * <code>rootClass.newInstance()</code>.
   * 
   * @param json
   *          the JSON object
   * @param rootType
   *          the class of the root object
   * 
   * @return the object
   * 
   * @throws JsonDeserializationException
   *           if there is a problem unmarshalling/instantiating the object
   */
  protected Object unmarshalObject(JsonObject json, Type rootType) throws JsonDeserializationException {
    Object result = null;
    try {
      // The root type must be a Class with an accessible no-arg constructor. A ParameterizedType
      // here causes a ClassCastException, not a conversion exception.
      result = ((Class<?>) rootType).newInstance();
    } catch (InstantiationException e) {
      throw new JsonDeserializationException("Could not instantiate object of type " + rootType + ": " + e.getMessage());
    } catch (IllegalAccessException e) {
      throw new JsonDeserializationException("Illegal access: " + e.getMessage());
    }

    // To restore types, all setters need to be searched
    for (JsonObject.Member member : json) {
      JsonValue value = json.get(member.getName());

      // The JSON name is turned back into an accessor suffix by uppercasing its first letter, for
      // example "fooBar" becomes "FooBar". An empty member name makes substring throw.
      String name = member.getName().substring(0, 1).toUpperCase() + member.getName().substring(1);

      // First, try "get"
      Class<?> getType = null;
      Type getGenericType = null;
      Method setMethod = null;
      try {
        // The getter supplies the generic type, for example List<Foo>, which the setter signature
        // alone does not expose through this lookup. A JSON member with no matching getter is
        // silently ignored.
        Method getter = result.getClass().getDeclaredMethod("get" + name);
        getType = getter.getReturnType();
        getGenericType = getter.getGenericReturnType();
      } catch (NoSuchMethodException e) {
        // Ignore
      }
      // If still not found and checked, try "is"
      if (getType == null && getGenericType == null) {
        try {
          Method getter = result.getClass().getDeclaredMethod("is" + name);
          getType = getter.getReturnType();
          getGenericType = getter.getGenericReturnType();
        } catch (NoSuchMethodException e) {
          // Ignore
        }
      }

      if (getType != null && getGenericType != null) {
        // If getter was found, try to locate a setter with the given type
        try {
          // The setter must take exactly the getter's erased return type. If a getter exists
          // without such a setter, this member is skipped.
          setMethod = result.getClass().getDeclaredMethod("set" + name, getType);
        } catch (NoSuchMethodException e) {
          // Ignore (read-only property)
        } catch (SecurityException e) {
          // Ignore
        }
      }

      if (setMethod != null) {
        try {
          // Unmarshal (eventually create) value
          Object entity = unmarshalEntity(value, getGenericType);

          // Set value
          setMethod.invoke(result, entity);
        } catch (IllegalAccessException e) {
          throw new JsonDeserializationException("Illegal access: " + e.getMessage());
        } catch (IllegalArgumentException e) {
          throw new JsonDeserializationException("Illegal argument: " + e.getMessage());
        } catch (InvocationTargetException e) {
          throw new JsonDeserializationException("Invocation target: " + e.getMessage());
        }
      }
    }

    return result;
  }

  /**
   * Marshalls (converts) the given (Java) object to JSON. The conversion is
   * done recursively, based on the object graphs' getters, the other access is
   * not used!
   * 
   * @param object
   *          the object
   * @param objectType
   *          the object class or generic object array/list class
   * @param packageName
   *          the package name
   * 
   * @return the JSON object for the object
   * 
   * @throws JsonSerializationException
   */
  private Object marshalEntity(Object object, Type objectType, String packageName) throws JsonSerializationException {
    if (object != null) {
      // Boxed numbers and booleans are returned as they are, so they are written as JSON numbers
      // and booleans. Strings and Date pass through encodeBase64; only byte arrays are actually
      // encoded, and everything else becomes its string form.
      if (isPrimitive(objectType)) {
        if (object instanceof Boolean || object instanceof Number) {
          return object;
        }
        return encodeBase64(object);
      } else if (isEnum(objectType)) {
        return getEnumValue(object);
      } else if (isNonEmptyList(object)) {
        JsonArray jsonArray = new JsonArray();

        List<?> objectList = (List<?>) object;
        for (Object o : objectList) {
          // A null element makes getClass throw, which aborts the whole property in marshalObject.
          Object marshalledObject = marshalEntity(o, o.getClass(), packageName);

          // Elements whose result is null, for example nested empty lists, are skipped, so indexes
          // can shift.
          if (marshalledObject instanceof Boolean) {
            jsonArray.add(((Boolean) marshalledObject).booleanValue());
          } else if (marshalledObject instanceof Integer) {
            jsonArray.add(((Integer) marshalledObject).intValue());
          } else if (marshalledObject instanceof Float) {
            jsonArray.add(((Float) marshalledObject).floatValue());
          } else if (marshalledObject instanceof Long) {
            jsonArray.add(((Long) marshalledObject).longValue());
          } else if (marshalledObject instanceof Double) {
            jsonArray.add(((Double) marshalledObject).doubleValue());
          } else if (marshalledObject instanceof Date) {
            jsonArray.add(((Date) marshalledObject).getTime());
          } else if (marshalledObject instanceof String) {
            jsonArray.add((String) marshalledObject);
          } else if (marshalledObject instanceof JsonValue) {
            jsonArray.add((JsonValue) marshalledObject);
          }
        }

        // Filter empty lists
        if (!jsonArray.isEmpty()) {
          return jsonArray;
        }
      } else if (isArray(object)) {
        JsonArray jsonArray = new JsonArray();

        // Elements are read reflectively so primitive arrays work too; byte[] never reaches here
        // because it is caught as primitive above.
        for (int i = 0; i < Array.getLength(object); i++) {
          Object o = Array.get(object, i);
          Object marshalledObject = marshalEntity(o, o.getClass(), packageName);

          if (marshalledObject instanceof Boolean) {
            jsonArray.add(((Boolean) marshalledObject).booleanValue());
          } else if (marshalledObject instanceof Integer) {
            jsonArray.add(((Integer) marshalledObject).intValue());
          } else if (marshalledObject instanceof Float) {
            jsonArray.add(((Float) marshalledObject).floatValue());
          } else if (marshalledObject instanceof Long) {
            jsonArray.add(((Long) marshalledObject).longValue());
          } else if (marshalledObject instanceof Double) {
            jsonArray.add(((Double) marshalledObject).doubleValue());
          } else if (marshalledObject instanceof Date) {
            jsonArray.add(((Date) marshalledObject).getTime());
          } else if (marshalledObject instanceof String) {
            jsonArray.add((String) marshalledObject);
          } else if (marshalledObject instanceof JsonValue) {
            jsonArray.add((JsonValue) marshalledObject);
          }
        }

        // Filter empty lists
        if (!jsonArray.isEmpty()) {
          return jsonArray;
        }
      } else if (isComplexType(object, packageName)) {
        return marshalObject(object);
      } else if (!isEmptyList(object)) {
        throw new JsonSerializationException("Unknown type: " + objectType + ", object: " + object);
      }
    }

    return null;
  }

  /**
   * Unmarshalls JSON to the expected (Java) object of the given type. The
   * conversion is done recursively, based on the object graphs' setters, the
   * other access is not used!
   * 
   * @param json
   *          the JSON
   * @param objectType
   *          the object class or generic object array/list class
   * 
   * @return the (Java) object
   * 
   * @throws JsonDeserializationException
   */
  private Object unmarshalEntity(JsonValue json, Type objectType) throws JsonDeserializationException {
    if (isPrimitive(objectType)) {
      return convertToPrimitive((Class<?>) objectType, json);
    } else if (isEnum(objectType)) {
      return convertToEnum((Class<?>) objectType, json);
    } else if (isJsonObject(json)) {
      return unmarshalObject((JsonObject) json, objectType);
    } else if (isJsonArray(json)) {
      if (objectType instanceof ParameterizedType) {
        List<Object> objectList = new ArrayList<Object>();
        JsonArray jsonArray = (JsonArray) json;
        for (JsonValue jsonValue : jsonArray) {
          // Only the first type argument is used, which fits List<T>. The result is always an
          // ArrayList, whatever list type was declared.
          objectList.add(unmarshalEntity(jsonValue, ((ParameterizedType) objectType).getActualTypeArguments()[0]));
        }
        return objectList;
      } else if (objectType instanceof Class<?> && ((Class<?>) objectType).isArray()) {
        String componentTypeName = ((Class<?>) objectType).getName();
        // The binary name of an object array has the form "[Lpkg.Cls;", so the first two
        // characters and the trailing semicolon are stripped. This works only for one-dimensional
        // arrays of reference types.
        String className = componentTypeName.substring(2, componentTypeName.length() - 1);
        Class<?> componentType = null;
        try {
          componentType = Class.forName(className);
        } catch (ClassNotFoundException e) {
          throw new JsonDeserializationException("Class not found: " + e.getMessage());
        }
        List<Object> objectList = new ArrayList<Object>();
        JsonArray jsonArray = (JsonArray) json;
        for (JsonValue jsonValue : jsonArray) {
          objectList.add(unmarshalEntity(jsonValue, componentType));
        }
        // A typed array is needed because the setter was looked up with the exact array parameter
        // type.
        return objectList.toArray((Object[]) Array.newInstance(componentType, objectList.size()));
      }
    }

    return null;
  }

  /*
   * Utils
   */

  private static List<Method> getAllDeclaredMethods(Class<?> clazz) {
    List<Method> methods = new ArrayList<Method>();
    List<String> signatures = new ArrayList<String>();
    for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        String signature = m.getName() + Arrays.toString(m.getParameterTypes());
        if (!signatures.contains(signature)) {
          signatures.add(signature);
          methods.add(m);
        }
      }
    }
    return methods;
  }

  /**
   * Returns <code>true</code> if the type is a primitive or a related class.
   * 
   * @param clazz
   *          the type of object
   * 
   * @return <code>true</code> if the type is a primitive or a related class,
   *         otherwise <code>false</code>
   */
  private static boolean isPrimitive(Type clazz) {
    // byte[] and Date count as primitives here because each maps to a single JSON string or number
    // instead of a nested structure.
    if (clazz == boolean.class) {
      return true;
    } else if (clazz == Boolean.class) {
      return true;
    } else if (clazz == String.class) {
      return true;
    } else if (clazz == int.class) {
      return true;
    } else if (clazz == Integer.class) {
      return true;
    } else if (clazz == long.class) {
      return true;
    } else if (clazz == Long.class) {
      return true;
    } else if (clazz == float.class) {
      return true;
    } else if (clazz == Float.class) {
      return true;
    } else if (clazz == double.class) {
      return true;
    } else if (clazz == Double.class) {
      return true;
    } else if (clazz == byte[].class) {
      return true;
    } else if (clazz == Date.class) {
      return true;
    }

    return false;
  }

  /**
   * Returns <code>true</code> if the type is an enum.
   * 
   * @param objectType
   *          the type of object
   * 
   * @return <code>true</code> if the type is an enum, otherwise
   *         <code>false</code>
   */
  private static boolean isEnum(Type objectType) {
    if (objectType instanceof Class<?>) {
      return ((Class<?>) objectType).isEnum();
    }
    return false;
  }

  /**
   * Returns <code>true</code> if the type is a JSON object.
   * 
   * @param value
   *          the type of value
   * 
   * @return <code>true</code> if the type is a JSON object, otherwise
   *         <code>false</code>
   */
  private static boolean isJsonObject(Object value) {
    return value != null && value instanceof JsonObject;
  }

  /**
   * Returns <code>true</code> if the type is a JSON array.
   * 
   * @param value
   *          the type of value
   * 
   * @return <code>true</code> if the type is a JSON array, otherwise
   *         <code>false</code>
   */
  private static boolean isJsonArray(Object value) {
    return value != null && value instanceof JsonArray;
  }

  /**
   * Returns <code>true</code> if the object is a non-empty list.
   * 
   * @param value
   *          the value
   * 
   * @return <code>true</code> if the object is a non-empty list, otherwise
   *         <code>false</code>
   */
  private static boolean isNonEmptyList(Object value) {
    return value != null && value instanceof List<?> && ((List<?>) value).size() > 0;
  }

  /**
   * Returns <code>true</code> if the object is an empty list.
   * 
   * @param value
   *          the value
   * 
   * @return <code>true</code> if the object is an empty list, otherwise
   *         <code>false</code>
   */
  private static boolean isEmptyList(Object value) {
    return value != null && value instanceof List<?> && ((List<?>) value).size() == 0;
  }

  /**
   * Returns <code>true</code> if the object is an array.
   * 
   * @param value
   *          the value
   * 
   * @return <code>true</code> if the object is an array, otherwise
   *         <code>false</code>
   */
  private static boolean isArray(Object value) {
    return value != null && value.getClass().isArray();
  }

  /**
   * Returns <code>true</code> if the object is different from a primitive, list
   * or array.
   * 
   * @param value
   *          the value
   * @param packageName
   *          the package name
   * 
   * @return <code>true</code> if the object is a complex type, otherwise
   *         <code>false</code>
   */
  private static boolean isComplexType(Object value, String packageName) {
    // The prefix test means subpackages also qualify. A class with no package can throw on
    // getPackage.
    if (value != null && !value.getClass().isArray() && packageName != null) {
      return value.getClass().getPackage().getName().startsWith(packageName);
    }
    return false;
  }

  /**
   * Returns the object of the type containing the JSON value.
   * 
   * @param type
   *          the type
   * @param value
   *          the value
   * 
   * @return the object of the type containing the JSON value, or
   *         <code>null</code> if the value is missing or JSON null.
   */
  private static Object convertToPrimitive(Class<?> type, JsonValue value) {
    if (value != null && !value.isNull()) {
      if (type == Boolean.class || type == boolean.class) {
        // The asX calls throw when the JSON kind differs.
        return value.asBoolean();
      } else if (type == Integer.class || type == int.class) {
        return value.asInt();
      } else if (type == Float.class || type == float.class) {
        return value.asFloat();
      } else if (type == Long.class || type == long.class) {
        return value.asLong();
      } else if (type == Double.class || type == double.class) {
        return value.asDouble();
      } else if (type == byte[].class) {
        return decodeBase64(value.asString());
      } else if (type == Date.class) {
        // Dates are read as epoch milliseconds, while marshalling writes a Date via its string
        // form, so the two do not round-trip.
        return new Date(value.asLong());
      }
      // This is reached only for String, because every other type accepted by isPrimitive is
      // handled above.
      return value.asString();
    }

    return null;
  }

  /**
   * Returns the object of the type containing the JSON value.
   * 
   * @param type
   *          the type
   * @param value
   *          the value
   * 
   * @return the object of the enum containing the JSON value, or
   *         <code>null</code> if the value is missing or JSON null.
   */
  private static Object convertToEnum(Class<?> type, JsonValue value) {
    if (value != null && !value.isNull()) {
      // The match is exact and case-sensitive by constant name; an unknown name throws
      // IllegalArgumentException, which is not wrapped.
      return Enum.valueOf((Class<Enum>) type, value.asString());
    }

    return null;
  }

  /**
   * Returns the value of the enum.
   * 
   * @param value
   *          the value
   * 
   * @return the value of the enum, never <code>null<code>.
   */
  private static String getEnumValue(Object value) {
    // The constant name, not toString, is used so that convertToEnum can read it back with
    // valueOf.
    return ((Enum<?>) value).name();
  }

  /**
   * For non-byte[] values this just yields the string form, for example Integer 7 becomes "7" and
   * null becomes "null".
   */
  private static String encodeBase64(Object value) {
    if (value instanceof byte[]) {
      if (USE_JAVA_BASE64) {
        return Base64.getEncoder().encodeToString((byte[]) value);
      } else {
        return String.valueOf(com.dallator.apache.xerces.impl.dv.util.Base64.encode((byte[]) value));
      }
    }
    return value + "";
  }

  /**
   * A malformed input throws from the decoder; that exception is not converted to a
   * JsonDeserializationException.
   */
  private static byte[] decodeBase64(String value) {
    if (USE_JAVA_BASE64) {
      return Base64.getDecoder().decode(value);
    } else {
      return com.dallator.apache.xerces.impl.dv.util.Base64.decode(value);
    }
  }

}
