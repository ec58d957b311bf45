/*
 * Collects reflective accessor methods for one bean class. It has one slot each for a plain and an
 * indexed read and write method, plus a name-keyed map of PropertyInfo entries that is filled as
 * read and write methods are added. Package-private setters and add methods fill the table, and
 * public getters read it. hasValidProperty reports the class usable only when the class is set, a
 * full plain or indexed read/write pair is present, and at least one PropertyInfo entry is
 * complete.
 */
package com.dallator.util.beans;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

final class PropertyMethodTable {
    // -------------------------------------------------------------------------
    // Members
    // -------------------------------------------------------------------------

    /*
     * Bean class associated with this data structure.
     */
    private Class beanClass;

    /*
     * Read method; may be null.
     */
    private Method readMethod;

    /*
     * Write method; may be null.
     */
    private Method writeMethod;

    /*
     * Read method for indexed properties; may be null.
     */
    private Method indexedReadMethod;

    /*
     * Write method for indexed properties; may be null.
     */
    private Method indexedWriteMethod;

    /*
     * All available properties indexed by name, or null if no properties have
     * been added yet.
     */
    private HashMap properties;

    // -------------------------------------------------------------------------
    // Constructor
    // -------------------------------------------------------------------------

    public PropertyMethodTable(Class type) {
        beanClass = type;
    }

    public Class getBeanClass() {
        return beanClass;
    }

    void setReadMethod(Method readMethod) {
        this.readMethod = readMethod;
    }

    public Method getReadMethod() {
        return readMethod;
    }

    void setWriteMethod(Method writeMethod) {
        this.writeMethod = writeMethod;
    }

    public Method getWriteMethod() {
        return writeMethod;
    }

    void setIndexedReadMethod(Method indexedReadMethod) {
        this.indexedReadMethod = indexedReadMethod;
    }

    public Method getIndexedReadMethod() {
        return indexedReadMethod;
    }

    void setIndexedWriteMethod(Method indexedWriteMethod) {
        this.indexedWriteMethod = indexedWriteMethod;
    }

    public Method getIndexedWriteMethod() {
        return indexedWriteMethod;
    }

    /**
     * Delegates to the entry for the name. A second read method, or a type that disagrees with the
     * recorded one, makes that entry invalid inside PropertyInfo.
     */
    void addReadMethod(String propertyName, Method method, Class type) {
        getOrCreateProperty(propertyName).addReadMethod(method, type);
    }

    void addWriteMethod(String propertyName, Method method, Class type) {
        getOrCreateProperty(propertyName).addWriteMethod(method, type);
    }

    /**
     * Creates the map and the entry on demand, so every later add for the same name reaches the
     * same PropertyInfo.
     */
    private PropertyInfo getOrCreateProperty(String name) {
        if (properties == null) {
            properties = new HashMap();
        }

        PropertyInfo property = (PropertyInfo) properties.get(name);

        if (property == null) {
            property = new PropertyInfo(name);
            properties.put(name, property);
        }

        return property;
    }

    public PropertyInfo getProperty(String name) {
        // Null both when nothing has been added yet and when the name is unknown.
        return (properties != null) ? (PropertyInfo) properties.get(name) : null;
    }

    public boolean hasValidProperty() {
        // && binds tighter than ||, so this requires read and write together, or indexed read and
        // indexed write together. A read method paired only with an indexed write fails.
        if (beanClass != null
                && (readMethod != null && writeMethod != null || indexedReadMethod != null && indexedWriteMethod != null)) {
            Iterator i = properties.values().iterator();

            while (i.hasNext()) {
                // Stops at the first complete entry; HashMap order does not matter because any
                // single entry is enough.
                if (((PropertyInfo) i.next()).isComplete()) {
                    return true;
                }
            }
        }

        return false;
    }
}
