/*
 * Builds and caches a BeanInfo for each class, describing its bean accessors and property-change
 * listener methods. getBeanInfo is the synchronized entry point: it looks the class up in a shared
 * static map and only on a miss calls createBeanInfo. createBeanInfo scans the class's public
 * methods and registers getters, setters, boolean "is" readers and the listener add/remove
 * methods. The two static Class fields are filled lazily through loadClass during that scan and
 * then reused for parameter-type comparisons.
 */
package com.dallator.util.beans;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;

/**
 * Introspection helper class for {@link Class Class} objects. This class
 * provides a cached interface to extract a {@link BeanInfo BeanInfo} object
 * for a class.
 */
final class Introspector {
  /**
   * Cache for {@link BeanInfo beanInfo} objects.
   */
  private static final HashMap      cache                     = new HashMap();
  
  /**
   * Stays null until the first two-argument or one-argument listener method is examined, then
   * holds the loaded class for all later scans; it is only written inside createBeanInfo, which
   * runs under the getBeanInfo lock.
   */
  static Class propertyChangeListenerClass;
  static Class stringClass;

  /**
   * Retrieves and caches a {@link BeanInfo beanInfo} object for the specified
   * class.
   * 
   * @param beanClass
   *          Class to retrieve bean info from.
   * @return {@link BeanInfo BeanInfo} object for the specified class.
   */
  public static synchronized BeanInfo getBeanInfo(Class beanClass) {
    // A null class yields null and never touches the cache.
    if (beanClass != null) {
      BeanInfo result = (BeanInfo) cache.get(beanClass);
      if (result == null) {
        result = createBeanInfo(beanClass);
        // Each class is introspected once, so repeated calls return the same BeanInfo instance.
        cache.put(beanClass, result);
      }
      return result;
    } else {
      return null;
    }
  }

  /**
   * Always creates and returns a new instance of a {@link BeanInfo beanInfo}
   * object for the specified class.
   * 
   * @param beanClass
   *          Class to retrieve bean info from.
   * @return {@link BeanInfo BeanInfo} object for the specified class.
   */
  private static BeanInfo createBeanInfo(Class beanClass) {
    BeanInfo result = new BeanInfo(beanClass);
    Method[] methods = beanClass.getMethods();
    for (int i = 0; i < methods.length; i++) {
      Method method = methods[i];

      int modifiers = method.getModifiers();
      // getMethods already yields only public methods, including inherited ones, so this test
      // mainly excludes static methods from ever being registered.
      if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers)) {
        String name = method.getName();
        // The prefixes are tested before the exact listener names. The property name comes from
        // decapitalize, so "getName" gives "name" while "getURL" keeps "URL" because its first two
        // letters are upper case.
        if (name.startsWith("get")) {
          if (method.getParameterTypes().length == 0) {
            // setAccessible lets the stored Method be invoked even when the declaring class itself
            // is not public.
            method.setAccessible(true);
            result.registerReadMethod(java.beans.Introspector.decapitalize(name.substring(3)),
                method, method.getReturnType());
          }
        } else if (name.startsWith("set")) {
          // A setter counts only if it returns void and takes exactly one parameter, and that
          // parameter's type becomes the property type.
          if (method.getReturnType() == void.class) {
            Class[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length == 1) {
              method.setAccessible(true);
              result.registerWriteMethod(java.beans.Introspector.decapitalize(name.substring(3)),
                  method, parameterTypes[0]);
            }
          }
        } else if (name.startsWith("is")) {
          // Only a primitive boolean return qualifies; an "isVisible" returning Boolean is
          // skipped, while one returning boolean registers "visible".
          if (method.getReturnType() == boolean.class
              && method.getParameterTypes().length == 0) {
            method.setAccessible(true);
            result.registerReadMethod(java.beans.Introspector.decapitalize(name.substring(2)),
                method, method.getReturnType());
          }
        } else if (name.equals("addPropertyChangeListener")) {
          if (method.getReturnType() == void.class) {
            Class[] parameterTypes = method.getParameterTypes();
            // One parameter is the listener for all properties, and two are (String name,
            // listener); any other arity is ignored.
            switch (parameterTypes.length) {
              case 1:
                // Class objects are compared by identity, so a subtype of the listener interface
                // as the parameter does not match.
                if (parameterTypes[0] == (propertyChangeListenerClass == null ? (propertyChangeListenerClass = loadClass("java.beans.PropertyChangeListener")) : propertyChangeListenerClass)) {
                  method.setAccessible(true);
                  result.setGenericAddPCLMethod(method);
                }
                break;
              case 2 :
                if (parameterTypes[1] == (propertyChangeListenerClass == null ? (propertyChangeListenerClass = loadClass("java.beans.PropertyChangeListener")) : propertyChangeListenerClass)
                    && parameterTypes[0] == (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass)) {
                  method.setAccessible(true);
                  result.setSpecificAddPCLMethod(method);
                }
                break;
            }
          }
        } else if (name.equals("removePropertyChangeListener")) {
          if (method.getReturnType() == void.class) {
            Class[] parameterTypes = method.getParameterTypes();
            switch (parameterTypes.length) {
              case 1:
                if (parameterTypes[0] == (propertyChangeListenerClass == null ? (propertyChangeListenerClass = loadClass("java.beans.PropertyChangeListener")) : propertyChangeListenerClass)) {
                  method.setAccessible(true);
                  result.setGenericRemovePCLMethod(method);
                }
                break;
              case 2 :
                if (parameterTypes[1] == (propertyChangeListenerClass == null ? (propertyChangeListenerClass = loadClass("java.beans.PropertyChangeListener")) : propertyChangeListenerClass)
                    && parameterTypes[0] == (stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass)) {
                  method.setAccessible(true);
                  result.setSpecificRemovePCLMethod(method);
                }
                break;
            }
          }
        }
      }
    }

    return result;
  }

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      // The checked ClassNotFoundException is rethrown as an Error with its cause attached, so the
      // ternary lookups above need no try block.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
}
