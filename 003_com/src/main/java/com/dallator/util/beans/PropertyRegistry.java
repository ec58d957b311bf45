package com.dallator.util.beans;

import com.dallator.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Encapsulates log and property reference management for persistence
 * implementation.
 * <p>Properties of Java Bean instances are registered under a key built from
 * a dictionary identifier and the property name (case-insensitive), and can
 * be looked up by that key later on.
 * <p>In addition a log is provided for collecting logging messages related to
 * property registration.
 */

public class PropertyRegistry {

  private final Log log = new Log();
  private final LinkedHashMap properties = new LinkedHashMap();
  private final LinkedHashMap stringValues = new LinkedHashMap();

  /**
   * Returns the logging facility.
   * @return The log
   */
  public Log getLog() {
    return log;
  }

  /**
   * Adds a new property identified via a dictionary name to the list of properties.
   * Fails if the property could not be registered because it is not a
   * valid Java Bean property; in that case a warning is logged to <code>log</code>.
   * @param dictionary The dictionary identifier of this property for registration purposes
   * @param instance The Java Bean object instance
   * @param name The name of the property
   * @return The bean property created, <b>null</b> if it was not registered
   */
  public BeanProperty register(String dictionary, Object instance, String name) {
    BeanProperty bp = null;
    if ((dictionary != null) && (instance != null) && (name != null)) {
      bp = new BeanProperty(instance, name);
      if (bp.isValid()) {
        // Keys are the lowercased prefix plus name with no separator; "ab" with "c" and "a" with
        // "bc" both give "abc".
        properties.put(key(dictionary, name), bp);
      }
      else {
        // Invalid properties are logged and not stored, and null is returned in their place.
        log.warning("\"" + name + "\" is not a valid Java Bean property of class \"" + instance.getClass().getName() + "\".");
        bp = null;
      }
    }
    return bp;
  }

/**
 * Retrieves the property having been registered with a certain key.
 * @param dictionary The key (dictionary identifier and property name) of the property
 * @return The bean property registered, <b>null</b> if not found
 */
  public BeanProperty getBeanProperty(String dictionary) {
    if (dictionary != null) {
      // Lookup lowercases the caller's whole key, matching how register builds keys.
      Object obj = properties.get(dictionary.toLowerCase());
      if (obj instanceof BeanProperty) {
        return (BeanProperty)obj;
      }
    }
    return null;
  }

  /**
   * Returns the properties table.
   * @return The properties table
   * @see #register
   */
  public Map getProperties() {
    // The live map is returned, so callers' changes affect the registry.
    return properties;
  }

  /**
   * Registers a value formatter under the key built from
   * <code>dictionary</code> and <code>defaultValue</code>.
   * @param dictionary The dictionary identifier
   * @param values The value formatter
   * @param defaultValue The name appended to <code>dictionary</code> to build the key
   */
  public void registerValues(String dictionary, Formatter values, String defaultValue) {
    if ((dictionary != null) && (values != null)) {
      // A null defaultValue is appended as the text "null" by StringBuffer.
      String key = key(dictionary, defaultValue);
      stringValues.put(key, values);
    }
  }

  /**
   * Retrieves the value formatter for a key.
   * @param dictionary The key
   * @return The value formatter, <b>null</b> if none has been defined
   */
  public Formatter getValues(String dictionary) {
    if (dictionary != null) {
      return (Formatter)stringValues.get(dictionary.toLowerCase());
    }
    return null;
  }

  /**
   * Assembles a lower case key for table access from prefix and name.
   * @param prefix The dictionary identifier
   * @param propertyName The full propertyName of the property
   * @return The key
   */
  private String key(String prefix, String propertyName) {
    StringBuffer b = new StringBuffer();
    b.append(prefix);
    b.append(propertyName);
    return b.toString().toLowerCase();
  }

}
