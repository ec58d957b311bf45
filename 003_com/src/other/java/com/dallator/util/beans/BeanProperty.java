package com.dallator.util.beans;

import java.awt.Color;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Encapsulates single Java Bean property.
 * <p>A bean property refers to a named property of an arbitrary bean object.
 * Values are read and written through the property's read and write methods
 * via reflection, either as plain objects or as typed values.
 * <p>Property change listeners are attached through the bean's named
 * <code>addPropertyChangeListener()</code> and
 * <code>removePropertyChangeListener()</code> methods, if present.
 */

public final class BeanProperty
  implements BooleanWritableProperty {

  private final Object         bean;
  private final PropertyInfo     property;
  private final BeanDescriptor beanInfo;

  /**
   * Creates a new bean property
   * @param beanObject The bean parent object
   * @param propertyName The name of the member property
   * @throws IllegalArgumentException If <code>beanObject</code> or
   * <code>propertyName</code> is <b>null</b>
   * @throws Error If the bean info for the bean's class could not be created
   */
  public BeanProperty(Object beanObject, String propertyName) {
    if (beanObject == null) {
      throw new IllegalArgumentException("Parameter 'beanObject' may not be null.");
    }
    if (propertyName == null) {
      throw new IllegalArgumentException("Parameter 'propertyName' may not be null.");
    }

    bean = beanObject;

    // The runtime class is used, so a subclass gets its own descriptor rather than the declared
    // type's.
    Class clazz = bean.getClass();
    beanInfo = BeanDescriptors.getDescriptor(clazz);
    // A missing descriptor is treated as unrecoverable and thrown as an Error, not an exception
    // callers are expected to catch.
    if (beanInfo == null)
      throw new Error("BeanInfo for class " + clazz + " could not be created.");

    // This may leave property null for an unknown name; every accessor below checks for that and
    // degrades to null, false or zero instead of throwing.
    property = beanInfo.getProperty(propertyName);
  }

  /**
   * Returns the bean object that this property belongs to.
   * @return The bean object
   */
  public Object getBean() {
    return bean;
  }


  /**
   * Returns the name of this property.
   *
   * @return The name
   */
  public String getPropertyName() {
    // Null here means the name given to the constructor was not found on the bean.
    return (property != null) ? property.getName() : null;
  }

  /**
   * Returns the type of this property.
   *
   * @return The type
   */
  public Class getPropertyType() {
    return (property != null) ? property.getType() : null;
  }

 /**
  * Returns the write access property method.
  * @return The write access method
  */
 public Method getWriteMethod() {
   return (property != null) ? property.getWriteMethod() : null;
  }

 /**
  * Returns whether or not this property has write access.
  * @return <code>true</code> If write access is provided
  */
 public boolean hasWriteMethod() {
   return (property != null) && (property.getWriteMethod() != null);
  }

 /**
  * Returns the read access property method.
  * @return The read access method
  */
 public Method getReadMethod() {
   return (property != null) ? property.getReadMethod() : null;
 }

 /**
  * Returns whether or not this property has read access.
  * @return <code>true</code> If read access is provided
  */
 public boolean hasReadMethod() {
   return (property != null) && (property.getReadMethod() != null);
  }

  /**
   * Sets the property value as an original object value.
   * Does nothing if write access is not provided.
   * @param obj The value of the property
   * @throws RuntimeException If the method invocation on the Java Bean fails
   */
  public void setPropertyObjectValue(Object obj) {
    try {
      if (property != null) {
        Method writeMethod = property.getWriteMethod();
        if (writeMethod != null) {
          // The single argument is wrapped explicitly so the call also works with a null value.
          writeMethod.invoke(bean, new Object[] { obj });
        }
      }
    }
    catch (IllegalAccessException exc) {
      // All three reflection failures are rethrown unchecked with the cause kept, so callers need
      // no checked handling.
      throw new RuntimeException(exc);
    }
    catch (IllegalArgumentException exc) {
      throw new RuntimeException(exc);
    }
    catch (InvocationTargetException exc) {
      throw new RuntimeException(exc);
    }
  }

  /**
   * Retrieves the property value as an original object value.
   * @return The value of the property (<b>null</b> if read access is not
   * provided)
   * @throws RuntimeException If the method invocation on the Java Bean fails
   */
  public Object getPropertyObjectValue() {
    try {
      if (property != null) {
        Method readMethod = property.getReadMethod();
        if (readMethod != null) {
          // Read methods take no arguments; a null argument array is accepted by reflection as an
          // empty one.
          return readMethod.invoke(bean, null);
        }
      }
    }
    catch (IllegalAccessException exc) {
      throw new RuntimeException(exc);
    }
    catch (IllegalArgumentException exc) {
      throw new RuntimeException(exc);
    }
    catch (InvocationTargetException exc) {
      throw new RuntimeException(exc);
    }
    // Reached only when the property or its read method does not exist.
    return null;
  }

  /**
   * Returns whether or not this property refers to a valid bean property.
   * @return <code>true</code> If the parent bean is bindable, the
   * property exists and is valid
   */
  public boolean isValid() {
    // A property is usable only if the bean's class is bindable and the property itself is valid;
    // PropertyRegistry relies on this to reject registrations.
    return (beanInfo != null) && beanInfo.isBindable() && (property != null) && property.isValid();
  }

  // BooleanWritableProperty --------------------------------------------------------

  /**
   * Sets the property value as a boolean value.
   * @param b The boolean value
   */
  @Override
  public void setBooleanValue(boolean b) {
    // The boolean is autoboxed to Boolean, so the write method must accept a boolean or Boolean
    // parameter.
    setPropertyObjectValue(b);
  }

  /**
   * Gets the property value as a boolean value.
   * @return The boolean value
   */
  @Override
  public boolean getBooleanValue() {
    Object obj = getPropertyObjectValue();
    // A missing or null value reads as false; a non-Boolean value throws ClassCastException.
    return (obj != null) ? ((Boolean)obj).booleanValue() : false;
  }

  // Typed value accessors --------------------------------------------------------

  /**
   * Sets the property value as a byte value.
   * @param b The byte value
   */
  public void setByteValue(byte b) {
    setPropertyObjectValue(new Byte(b));
  }

  /**
   * Gets the property value as a byte value.
   * @return The byte value
   */
  public byte getByteValue() {
    Object obj = getPropertyObjectValue();
    // Each typed getter casts to its exact wrapper type, so reading an Integer property through
    // getByteValue throws ClassCastException rather than converting.
    return (obj != null) ? ((Byte)obj).byteValue() : (byte)0;
  }

  /**
   * Sets the property value as a character value.
   * @param ch The character value
   */
  public void setCharValue(char ch) {
    setPropertyObjectValue(new Character(ch));
  }

  /**
   * Gets the property value as a character value.
   * @return The character value
   */
  public char getCharValue() {
    Object obj = getPropertyObjectValue();
    return (obj != null) ? ((Character)obj).charValue() : (char)0;
  }

  /**
   * Sets the property value as a short value.
   * @param s The short value
   */
  public void setShortValue(short s) {
    setPropertyObjectValue(new Short(s));
  }

  /**
   * Gets the property value as a short value.
   * @return The short value
   */
  public short getShortValue() {
    Object obj = getPropertyObjectValue();
    return (obj != null) ? ((Short)obj).shortValue() : (short)0;
  }

  /**
   * Sets the property value as a number.
   * @param number The integer value
   */
  public void setIntegerValue(int number) {
    setPropertyObjectValue(new Integer(number));
  }

  /**
   * Gets the property value as a number.
   * @return The integer value
   */
  public int getIntegerValue() {
    Object obj = getPropertyObjectValue();
    return (obj != null) ? ((Integer)obj).intValue() : 0;
  }

  /**
   * Sets the property value as a floating point value.
   * @param number The floating point value
   */
  public void setFloatValue(float number) {
    setPropertyObjectValue(new Float(number));
  }

  /**
   * Gets the property value as a floating point value.
   * @return The floating point value
   */
  public float getFloatValue() {
    Object obj = getPropertyObjectValue();
    // Null and unreadable values both read as zero, so zero cannot tell an absent value from a
    // stored one.
    return (obj != null) ? ((Float)obj).floatValue() : 0;
  }

  /**
   * Sets the property value as a double floating point value.
   * @param number The double floating point value
   */
  public void setDoubleValue(double number) {
    setPropertyObjectValue(new Double(number));
  }

  /**
   * Gets the property value as a double floating point value.
   * @return The double floating point value
   */
  public double getDoubleValue() {
    Object obj = getPropertyObjectValue();
    return (obj != null) ? ((Double)obj).doubleValue() : 0;
  }

  /**
   * Sets the property value as a string value.
   * @param text The string value
   */
  public void setStringValue(String text) {
    setPropertyObjectValue(text);
  }

  /**
   * Gets the property value as a string value.
   * @return The string value
   */
  public String getStringValue() {
    // String, Color and Rectangle getters return null both for a null value and for a missing read
    // method.
    return (String)getPropertyObjectValue();
  }

  /**
   * Sets the property value as a color value.
   * @param color The color value.
   */
  public void setColorValue(Color color) {
    setPropertyObjectValue(color);
  }

  /**
   * Gets the property value as a color value.
   * @return The color value
   */
  public Color getColorValue() {
    return (Color)getPropertyObjectValue();
  }

  /**
   * Sets the property value as a rectangle value.
   * @param rect The rectangle value.
   */
  public void setRectangleValue(Rectangle rect) {
    setPropertyObjectValue(rect);
  }

  /**
   * Gets the property value as a rectangle value.
   * @return The rectangle value
   */
  public Rectangle getRectangleValue() {
    return (Rectangle)getPropertyObjectValue();
  }

  // Property change support --------------------------------------------------------

  /**
   * Adds a property listener to this property, if the bean provides
   * a named add listener method.
   *
   * @param listener The listener to try to attach
   */
  @Override
  public void addPropertyChangeListener(PropertyChangeListener listener) {
    try {
      if ((beanInfo != null) && (property != null)) {
        // Listeners attach only through the bean's named add method, scoped to this property;
        // beans without one silently get no listener.
        Method addListener = beanInfo.getNamedAddMethod();
        if (addListener != null) {
          // The bean is given the property name as described, not the name the caller passed to
          // the constructor.
          addListener.invoke(bean, new Object[] { property.getName(), listener });
        }
      }
    }
    catch (IllegalAccessException exc) {
      throw new RuntimeException(exc);
    }
    catch (IllegalArgumentException exc) {
      throw new RuntimeException(exc);
    }
    catch (InvocationTargetException exc) {
      throw new RuntimeException(exc);
    }
  }

  /**
   * Removes the property listener from this property, if the bean provides
   * a named remove listener method.
   *
   * @param listener The listener to remove
   */
  @Override
  public void removePropertyChangeListener(PropertyChangeListener listener) {
    try {
      if ((beanInfo != null) && (property != null)) {
        // Mirrors the add path, so removal likewise does nothing on beans lacking a named remove
        // method.
        Method removeListener = beanInfo.getNamedRemoveMethod();
        if (removeListener != null) {
          removeListener.invoke(bean, new Object[] { property.getName(), listener });
        }
      }
    }
    catch (IllegalAccessException exc) {
      throw new RuntimeException(exc);
    }
    catch (IllegalArgumentException exc) {
      throw new RuntimeException(exc);
    }
    catch (InvocationTargetException exc) {
      throw new RuntimeException(exc);
    }
  }

  /**
   * Returns the field value as a string.
   * @return The value of the field
   */
  @Override
  public String toString() {
    Object obj = getPropertyObjectValue();
    // A null value prints as the text "null" instead of throwing.
    return (obj != null) ? obj.toString() : "null";
  }

}
