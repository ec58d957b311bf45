package com.dallator.util.beans;

import com.dallator.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that stores references to properties of Java Beans and optionally
 * attached {@link Converter Converter}s. Each property is marked with a property
 * identification string as key of the map.
 * 
 */
public class PropertyMap {

  /**
   * Log object used as the default log for reporting errors and warnings.
   */
  private final Log log = new Log();

  /**
   * Hash map of properties.
   */
  private final LinkedHashMap properties = new LinkedHashMap();
  
  /**
   * Hash map of converters.
   */
  private final LinkedHashMap converters = new LinkedHashMap();

  /**
   * Retrieves the log used by the property map. Objects that use this property
   * map may use this log as their default log, too.
   * 
   * @return The property map's log.
   */
  public Log getLog() {
    // Shared with users of this map, so warnings from all of them go to one log.
    return log;
  }

  /**
   * Adds the specified property to the property map using the specified key.
   * 
   * @param propertyId
   *          A string that identifies the property.
   * @param bean
   *          Bean that contains the property to add.
   * @param propertyName
   *          Name of the property to add.
   * @return The {@link BeanProperty beanProperty} object of the property added
   *         to the property map or <code>null</code> if the specified
   *         property was not added to the property map.
   */
  public BeanProperty putProperty(String propertyId, Object bean, String propertyName) {
    if (propertyId != null) {
      if (bean != null) {
        if (propertyName != null) {
          // Create bean property.
          BeanProperty beanProperty = new BeanProperty(bean,
                                                       propertyName);

          // Check for validity.
          if (beanProperty.isValid()) {
            // Add property to the property map.
            properties.put(buildKey(propertyId, propertyName), beanProperty);
            return beanProperty;
          } else {
            // The property is not a valid Java Bean property.
            // Don't add it to the map.
            log.warning(new StringBuffer().
                        append("\"").
                        append(propertyName).
                        append("\" is not a valid Java Bean ").
                        append("property of class \"").
                        append(bean.getClass().getName()).
                        append("\".").
                        toString());
          }
        }
      }
    }

    return null;
  }

  /**
   * Retrieves the property with the specified name from the property map.
   * 
   * @param propertyId
   *          Property name of the property to retrieve.
   * @return The {@link BeanProperty beanProperty} with the specified name or
   *         null if no such name has been registered.
   */
  public BeanProperty getProperty(String propertyId) {
    if (propertyId != null) {
      // Lookup is case-insensitive because stored keys are lower-cased.
      Object property = properties.get(propertyId.toLowerCase());
      if (property instanceof BeanProperty) {
        return (BeanProperty) property;
      }
    }
    return null;
  }

  /**
   * Returns a flat map of all properties used by this property map.
   * 
   * @return Flat map of all properties.
   */
  public Map getPropertyMap() {
    // This is the live internal map, not a copy; changes through it affect this object.
    return properties;
  }

  /**
   * Puts a converter for a specified property.
   *  
   * @param propertyId
   *          A string that identifies the property.
   *  @param converter The converter to be added.
   *  @param propertyName The name of the property.
   *  
   */
  public void putConverter(String propertyId, Converter converter, String propertyName) {
  	 if (propertyId != null && converter != null) {
  	   // Uses the same combined key as putProperty; a null name becomes the text "null" in the
  	   // key.
  	   converters.put(buildKey(propertyId, propertyName), converter);
  	 }
  }
  
  /**
   * Returns the converter for the given property specified by its identification string.
   * 
   * @param propertyId
   *          A string that identifies the property.
   */
  public Converter getConverter(String propertyId) {
    if (propertyId != null) {
      return (Converter)converters.get(propertyId.toLowerCase());
    }
    return null;
  }
  
  
  /**
   * Without a separator, different pairs can collide, e.g. "ab"+"c" and "a"+"bc" both give "abc".
   */
  private String buildKey(String propertyId, String propertyName) {
  	StringBuffer buffer = new StringBuffer();
  	buffer.append(propertyId);
    buffer.append(propertyName);
  	return buffer.toString().toLowerCase();
  }
}
