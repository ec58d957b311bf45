package com.dallator.util.beans;

import java.lang.reflect.Method;

/**
 * Internal class that contains information about a single property of a Java
 * Bean class.
 */
final class PropertyInfo {
  /**
   * Name of this property.
   */
  private String name;

  /**
   * Type of this property.
   */
  private Class  type;

  /**
   * Reference to the property's read method.
   */
  private Method readMethod;

  /**
   * Reference to the property's write method.
   */
  private Method writeMethod;
  
  /**
   * Set once the property has been found to be ambiguous.
   */
  private boolean invalid;

  /**
   * Constructor method for creating a new <code>PropertyInfo</code> object for
   * a property with the specified name.
   * 
   * @param name
   *          Name of the property.
   */
  PropertyInfo(String name) {
    this.name = name;
  }

  /**
   * Retrieves the property's name.
   * 
   * @return The property's name.
   */
  public String getName() {
    return name;
  }

  /**
   * Retrieves the property's type.
   * 
   * @return The property's type.
   */
  public Class getType() {
    return type;
  }

  /**
   * Adds a read method for this property. If the parameters are inconsistent,
   * this method can be called without effect on the <code>PropertyInfo</code>
   * instance.
   * 
   * @param readMethod
   *          Reference to the property's read method.
   * @param type
   *          Type of the property.
   */
  void setReadMethod(Method readMethod, Class type) {
    // Once invalid, a property stays invalid; further methods cannot revive it.
    if ( invalid ) return;
    // If we already have an assigned read method, then this property
    // has ambiguous method names. Invalidate this property.
    if (this.readMethod != null) {
      // A second getter, e.g. both getX and isX, makes the property ambiguous.
      invalidate();
      return;
    }

    // If we already have an assigned write method and the types do not
    // match, then this property has ambiguous types. Invalidate this
    // property.
    if (this.type != null && type != this.type) {
      invalidate();
      return;
    }

    // Assign the read method and the type.
    this.type = type;
    this.readMethod = readMethod;
  }

  /**
   * Retrieves the property's read method.
   * 
   * @return The property's read method.
   */
  public Method getReadMethod() {
    return readMethod;
  }

  /**
   * Adds a write method for this property. If the parameters are inconsistent,
   * this method can be called without effect on the <code>PropertyInfo</code>
   * instance.
   * 
   * @param writeMethod
   *          Reference to the property's write method.
   * @param type
   *          Type of the property.
   */
  void setWriteMethod(Method writeMethod, Class type) {
    if ( invalid ) return;
    // If we already have an assigned write method, then this property
    // has ambiguous method names. Invalidate this property.
    if (this.writeMethod != null) {
      // Overloaded setters such as setX(int) and setX(String) invalidate the property.
      invalidate();
      return;
    }

    // If we already have an assigned read method and the types do not
    // match, then this property has ambiguous types. Invalidate this
    // property.
    if (this.type != null && type != this.type) {
      invalidate();
      return;
    }

    // Assign the write method and the type.
    this.type = type;
    this.writeMethod = writeMethod;
  }

  /**
   * Retrieves the property's write method.
   * 
   * @return The property's write method.
   */
  public Method getWriteMethod() {
    return writeMethod;
  }

  /**
   * Checks if this <code>PropertyInfo</code> instance is valid, i.e., if a
   * type and either a reading or a writing method have been set or assigned.
   * 
   * @return <code>true</code>, if this <code>PropertyInfo</code> instance
   *         does not contain ambiguities (regarding the property's type or the
   *         read/write methods).
   */
  boolean isValid() {
    // A property is usable if it has one accessor, so read-only and write-only properties both
    // count.
    return type != null && (readMethod != null || writeMethod != null) && !invalid;
  }

  /**
   * Invalidates this <code>PropertyInfo</code> instance by removing all
   * assigned properties (type and read/write methods).
   */
  void invalidate() {
    // Clearing everything lets callers treat an invalid property like an absent one.
    if ( !invalid ) {
      invalid = true;
      type = null;
      readMethod = null;
      writeMethod = null;
    }
  }
}
