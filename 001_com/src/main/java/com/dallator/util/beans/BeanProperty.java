package com.dallator.util.beans;

import java.awt.Color;
import java.awt.Rectangle;
import java.beans.PropertyChangeListener;
import java.lang.reflect.Method;

/**
A BeanProperty encapsulates an object with object properties accessed by a pair
of accessors <code>property</code> and <code>setProperty</code> according to the
default naming convention.<p>

<code>BeanProperty</code> supports object properties as well as all primitive value
types through wrapper property interfaces.<p> Note that conversion of wrapper
types to and from primitive types involves overhead (instantiation).<p>

Furthermore, a <code>BeanProperty</code> may fire change events if the
corresponding property of its bean object does so.<p>
*/
public final class BeanProperty implements BooleanWritableProperty {

    // =========================================================================
    // === INSTANCE VARIABLES 
    // =========================================================================

    /** Bean object */
    private final Object bean;
    /** Bean info */
    private final BeanInfo beanInfo;
    /** Property info */
    private final PropertyInfo propertyInfo;

    // =========================================================================
    // === INITIALIZATION 
    // =========================================================================

    /**
    Creates a new BeanProperty instance for an arbitrary property of the given 
    bean object.
    @param   beanObject The bean object.
    @param   propertyName The name of the the property.
    @throws  IllegalArgumentException if <code>beanObject</code> or 
    <code>propertyName</code> is <code>null</code>.
    */
    public BeanProperty(Object beanObject, String propertyName) {
        if (beanObject == null) {
            throw new IllegalArgumentException("Parameter 'beanObject' may not be null.");
        }
        if (propertyName == null) {
            throw new IllegalArgumentException("Parameter 'propertyName' may not be null.");
        }
        bean = beanObject;
        // Gather property information
        Class beanClass = bean.getClass();
        beanInfo = Introspector.getBeanInfo(beanClass);
        if (beanInfo == null) {
            throw new Error("BeanInfo for class "+beanClass+" could not be created.");
        }
        // No exception is thrown if no property info can be found
        propertyInfo = beanInfo.getPropertyInfo(propertyName);
    }

    // =========================================================================
    // === DEFAULT IMPLEMENTATION 
    // =========================================================================

    /**
    Returns the bean object the property belongs to.
    @return The bean object.
    */
    public Object getBean() {
        return bean;
    }

    /**
    Returns the name of the property.
    @return The property name or <code>null</code>.
    */
    public String getPropertyName() {
        return (propertyInfo != null) ? propertyInfo.getName() : null;
    }

    /** 
    Returns the property's class.
    @return The property's class or <code>null</code>.
    */
    public Class getPropertyType() {
        return (propertyInfo != null) ? propertyInfo.getType() : null;
    }

    /** 
    Gets the method for writing the bean property value. 
    @return  The method or <code>null</code>.
    */
    public Method getWriteMethod() {
        return (propertyInfo != null) ? propertyInfo.getWriteMethod() : null;
    }

    /**
    Checks whether the bean property can be written to.
    @return  <code>true</code> if the property can be written to.
    */
    public boolean hasWriteMethod() {
        return ((propertyInfo != null) && (propertyInfo.getWriteMethod() != null));
    }

    /** 
    Gets the method for reading the bean property value. 
    @return  The method or <code>null</code>.
    */
    public Method getReadMethod() {
        return (propertyInfo != null) ? propertyInfo.getReadMethod() : null;
    }

    /**
    Checks whether the bean property can be read.
    @return  <code>true</code> if the property can be read.
    */
    public boolean hasReadMethod() {
        return ((propertyInfo != null) && (propertyInfo.getReadMethod() != null));
    }

    /**
    Sets the property value in a bean object.
    @param   value The value of the property.
    @throws  RuntimeException When something went wrong invoking the accessor
    method.
    */
    public void setPropertyObjectValue(Object value) {
        try {
            if (propertyInfo != null) {
                Method method = propertyInfo.getWriteMethod();
                if (method != null) {
                    method.invoke(bean, new Object[] { value });
                }
            }

        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
    Returns the property value of the bean object.
    @return  The value, may be <code>null</code>.
    @throws  RuntimeException When something went wrong invoking the accessor
    method.
    */
    public Object getPropertyObjectValue() {
        try {
            if (propertyInfo == null) {
                return null;
            }

            Method method = propertyInfo.getReadMethod();
            return (method != null) ? method.invoke(bean, new Object[0]) : null;

        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
    Clients may check whether this BeanProperty instance is valid.
    @return <code>true</code> if this instance is valid.
    */
    public boolean isValid() {
        return ((beanInfo != null) && beanInfo.isValid()
        && (propertyInfo != null) && propertyInfo.isValid());
    }

    // =========================================================================
    // === PRIMITIVE WRAPPER METHODS 
    // =========================================================================

    /**
    Sets the boolean value of the property.
    @param   booleanValue The boolean value.
    @throws  RuntimeException when a reflect operation failes.
    */
    @Override
    public void setBooleanValue(boolean booleanValue) {
        setPropertyObjectValue(booleanValue);
    }

    /**
    Returns the boolean value of the property. 
    @return  The boolean value or <code>false</code> if the property's object value is 
    <code>null</code>.
    @throws  RuntimeException when a reflect operation failes.
    */
    public boolean getBooleanValue() {
        Object value = getPropertyObjectValue();
        return (value != null) ? ((Boolean) value).booleanValue() : false;
    }

    /**
    Sets the byte value of the property.
    @param   byteValue The byte value.
    @throws  RuntimeException when a reflect operation failes.
    */
    public void setByteValue(byte byteValue) {
        setPropertyObjectValue(new Byte(byteValue));
    }

    /**
    Returns the byte value of the property.
    @return  The byte value or 0 if the property's object value is <code>null</code>.
    @throws  RuntimeException when a reflect operation failes.
    */
    public byte getByteValue() {
        Object value = getPropertyObjectValue();
        return (value != null) ? ((Byte) value).byteValue() : 0;
    }

    /**
    Sets the char value of the property.
    @param   charValue The char value.
    @throws  RuntimeException when a reflect operation failes.
    */
    public void setCharValue(char charValue) {
        setPropertyObjectValue(new Character(charValue));
    }

    /**
    Returns the char value of the property.
    @return  The char value or the null char if the property's object value is
    <code>null</code>.
    @throws  RuntimeException when a reflect operation failes.
    */
    public char getCharValue() {
        Object value = getPropertyObjectValue();
        return (value != null) ? ((Character) value).charValue() : '\u0000';
    }

    /**
    Sets the short value of the property.
    @param   shortValue The short value.
    @throws  RuntimeException when a reflect operation failes.
    */
    public void setShortValue(short shortValue) {
        setPropertyObjectValue(new Short(shortValue));
    }

    /**
    Returns the short value of the property.
    @return  The short value or 0 if the property's object value is <code>null</code>.
    @throws  RuntimeException when a reflect operation failes.
    */
    public short getShortValue() {
        Object value = getPropertyObjectValue();
        return (value != null) ? ((Short) value).shortValue() : 0;
    }

    /**
    Sets the int value of the property.
    @param   intValue The int value.
    @throws  RuntimeException when a reflect operation failes.
    */
    public void setIntegerValue(int intValue) {
        setPropertyObjectValue(new Integer(intValue));
    }

    /**
    Returns the int value of the property.
    @return  The int value or 0 if the property's object value is <code>null</code>.
    @throws  RuntimeException when a reflect operation failes.
    */
    public int getIntegerValue() {
        Object value = getPropertyObjectValue();
        return (value != null) ? ((Integer) value).intValue() : 0;
    }

    /**
    Sets the float value of the property.
    @param   floatValue The float value.
    @throws  RuntimeException when a reflect operation failes.
    */
    public void setFloatValue(float floatValue) {
        setPropertyObjectValue(new Float(floatValue));
    }

    /**
    Returns the float value of the property.
    @return  The float value or 0 if the property's object value is <code>null</code>.
    @throws  RuntimeException when a reflect operation failes.
    */
    public float getFloatValue() {
        Object value = getPropertyObjectValue();
        return (value != null) ? ((Float) value).floatValue() : 0f;
    }

    /**
    Sets the double value of the property.
    @param   doubleValue The double value.
    @throws  RuntimeException when a reflect operation failes.
    */
    public void setDoubleValue(double doubleValue) {
        setPropertyObjectValue(new Double(doubleValue));
    }

    /**
    Returns the double value of the property.
    @return  The double value or 0 if the property's object value is <code>null</code>.
    @throws  RuntimeException when a reflect operation failes.
    */
    public double getDoubleValue() {
        Object value = getPropertyObjectValue();
        return (value != null) ? ((Double) value).doubleValue() : 0d;
    }

    /**
    Sets the string value of the property.
    @param   stringValue The string value.
    @throws  RuntimeException when a reflect operation failes.
    */
    public void setStringValue(String stringValue) {
        setPropertyObjectValue(stringValue);
    }

    /**
    Returns the string value of the property.
    @return  The string value or <code>null</code> if the property's object value is <code>null</code>.
    @throws  RuntimeException when a reflect operation failes.
    */
    public String getStringValue() {
        return (String) getPropertyObjectValue();
    }

    /**
    Sets the color value of the property.
    @param   colorValue The color value.
    @throws  RuntimeException when a reflect operation failes.
    */
    public void setColorValue(Color colorValue) {
        setPropertyObjectValue(colorValue);
    }

    /**
    Returns the color value of the property.
    @return  The color value or <code>null</code> if the property's object value is 
    <code>null</code>.
    @throws  RuntimeException when a reflect operation failes.
    */
    public Color getColorValue() {
        return (Color) getPropertyObjectValue();
    }

    /**
    Sets the rectangle value of the property.
    @param   rectangleValue The rectangle value.
    @throws  RuntimeException when a reflect operation failes.
    */
    public void setRectangleValue(Rectangle rectangleValue) {
        setPropertyObjectValue(rectangleValue);
    }

    /**
    Returns the rectangle value of the property.
    @return  The rectangle value or <code>null</code> if the property's object value is 
    <code>null</code>.
    @throws  RuntimeException when a reflect operation failes.
    */
    public Rectangle getRectangleValue() {
        return (Rectangle) getPropertyObjectValue();
    }

    // =========================================================================
    // === PCL MANAGEMENT 
    // =========================================================================

    /**
    Adds a PCL to the bean's property.
    @param   listener The PCL.
    @throws  RuntimeException If something went wrong invoking the method.
    */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        try {
             if ((beanInfo != null) && (propertyInfo != null)) {
                 Method method = beanInfo.getSpecificAddPCLMethod();
                 if (method != null) {
                     method.invoke(bean, new Object[] {propertyInfo.getName(), listener});
                 } else {
                     method = beanInfo.getGenericAddPCLMethod();
                     if (method != null) {
                         method.invoke(bean, new Object[] {listener});
                     }
                 }
             }

        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    /**
    Removes a PCL from the bean's property.
    @param   listener The PCL.
    @throws  RuntimeException If something went wrong invoking the method.
    */
    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        try {
            if ((beanInfo != null) && (propertyInfo != null)) {
                Method method = beanInfo.getSpecificRemovePCLMethod();
                if (method != null) {
                    method.invoke(bean, new Object[] { propertyInfo.getName(), listener});
                } else {
                    method = beanInfo.getGenericRemovePCLMethod();
                    if (method != null) {
                        method.invoke(bean, new Object[] { listener });
                    }
                }
            }
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    // =========================================================================
    // === OBJECT METHODS 
    // =========================================================================

    /**
    Returns a string representation of the bean object property's object value. 
    For <code>null</code> object values return the "null" string. 
    @return  The string (never <code>null</code>).
    */
    @Override
    public String toString() {
        Object object = getPropertyObjectValue();
        return (object != null) ? object.toString() : "null";
    }
}
