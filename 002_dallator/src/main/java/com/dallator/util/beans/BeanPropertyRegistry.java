/*
 * Registers BeanProperty objects and Formatter converters under lowercase keys formed by joining a
 * prefix and a property name, in insertion order. Lookups lowercase the full name they are given,
 * so they match regardless of case. Properties that fail validation are not stored and produce a
 * warning in the registry's own Log.
 */
package com.dallator.util.beans;

import com.dallator.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class BeanPropertyRegistry {
    private final Log log;
    private final LinkedHashMap properties;
    private final LinkedHashMap converters;

    public BeanPropertyRegistry() {
        this.log = new Log();
        this.properties = new LinkedHashMap();
        this.converters = new LinkedHashMap();
    }

    public Log getLog() {
        return log;
    }

    /**
     * Returns null when any argument is null or the property is invalid, and logs only the invalid
     * case. For example, prefix "Window." and name "Width" store the property under
     * "window.width"; a later add with the same key replaces the earlier one.
     */
    public BeanProperty addProperty(String propertyPrefix, Object bean, String propertyName) {
        if (propertyPrefix != null && bean != null && propertyName != null) {
            BeanProperty property = new BeanProperty(bean, propertyName);

            if (property.isValid()) {
                properties.put(makeKey(propertyPrefix, propertyName), property);

                return property;
            } else {
                log.warning("\"" + propertyName + "\" is not a valid Java Bean " + "property of class \""
                        + bean.getClass().getName() + "\".");
            }
        }

        return null;
    }

    public BeanProperty getProperty(String fullPropertyName) {
        if (fullPropertyName != null) {
            Object value = properties.get(fullPropertyName.toLowerCase());

            if (value instanceof BeanProperty) {
                return (BeanProperty) value;
            }
        }

        return null;
    }

    /**
     * Returns the registry's own map, not a copy, so changes made through it change the registry.
     */
    public Map getProperties() {
        return properties;
    }

    /**
     * Unlike addProperty, propertyName is not checked here; StringBuffer.append writes a null as
     * the text "null" into the key.
     */
    public void addConverter(String propertyPrefix, Formatter converter, String propertyName) {
        if (propertyPrefix != null && converter != null) {
            String key = makeKey(propertyPrefix, propertyName);
            converters.put(key, converter);
        }
    }

    public Formatter getConverter(String fullPropertyName) {
        if (fullPropertyName != null) {
            return (Formatter) converters.get(fullPropertyName.toLowerCase());
        } else {
            return null;
        }
    }

    /**
     * No separator is inserted, so prefix "ab" with name "c" and prefix "a" with name "bc" produce
     * the same key.
     */
    private String makeKey(String propertyPrefix, String propertyName) {
        StringBuffer key = new StringBuffer();
        key.append(propertyPrefix);
        key.append(propertyName);

        return key.toString().toLowerCase();
    }
}
