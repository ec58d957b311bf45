package com.dallator.util.beans;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;

/**
BeanInfo is an internal helper class used by {@link Introspector}.
*/
final class BeanInfo {

    // =========================================================================
    // === INSTANCE VARIABLES
    // =========================================================================

    /** Bean class */
    private Class beanClass;
    /** 'Generic' addPropertyChangeListener(..) method. */
    private Method genericAddPCLMethod;
    /** 'Generic' removePropertyChangeListener(..) method. */
    private Method genericRemovePCLMethod;
    /** 'Specific' addPropertyChangeListener(..) method (with property name). */
    private Method specificAddPCLMethod;
    /** 'Specific' removePropertyChangeListener(..) method (with property name). */
    private Method specificRemovePCLMethod;
    /** Property information mapped by property name. */
    private HashMap propertyInfos;

    // =========================================================================
    // === INITIALIZATION
    // =========================================================================

    /**
    Creates a new BeanInfo instance.
    @param   beanClass The class of the bean the information is gathered of.
    */
    public BeanInfo(Class beanClass) {
        this.beanClass = beanClass;
    }

    // =========================================================================
    // === PUBLIC METHODS 
    // =========================================================================

    /**
    Returns the bean class the information is gathered of.
    @return The bean class.
    */
    public Class getBeanClass() {
        return beanClass;
    }

    /**
    Sets the 'generic' addPropertyChangeListener(..) method.
    @param   method The method.
    */
    void setGenericAddPCLMethod(Method method) {
        genericAddPCLMethod = method;
    }

    /**
    Gets the 'generic' addPropertyChangeListener(..) method.
    @return  The method.
    */
    public Method getGenericAddPCLMethod() {
        return genericAddPCLMethod;
    }

    /**
    Sets the 'generic' removePropertyChangeListener(..) method.
    @param   method The method.
    */
    void setGenericRemovePCLMethod(Method method) {
        genericRemovePCLMethod = method;
    }

    /**
    Gets the 'generic' removePropertyChangeListener(..) method.
    @return  The method.
    */
    public Method getGenericRemovePCLMethod() {
        return genericRemovePCLMethod;
    }

    /**
    Sets the 'specific' addPropertyChangeListener(..) method (with property name).
    @param   method The method.
    */
    void setSpecificAddPCLMethod(Method method) {
        specificAddPCLMethod = method;
    }

    /**
    Gets the 'specific' addPropertyChangeListener(..) method (with property name).
    @return  The method.
    */
    public Method getSpecificAddPCLMethod() {
        return specificAddPCLMethod;
    }

    /**
    Sets the 'specific' removePropertyChangeListener(..) method (with property name).
    @param   method The method.
    */
    void setSpecificRemovePCLMethod(Method method) {
        specificRemovePCLMethod = method;
    }

    /**
    Gets the 'specific' removePropertyChangeListener(..) method (with property name).
    @return  The method.
    */
    public Method getSpecificRemovePCLMethod() {
        return specificRemovePCLMethod;
    }

    /** 
    Registers the write method for the property with the given name.
    @param   propertyName The name of the property.
    @param   writeMethod The method to write values. or <code>null</code>.
    @param   propertyType The value class
    */
    void registerWriteMethod(String propertyName, Method writeMethod, Class propertyType) {
        PropertyInfo propertyInfo = getOrCreatePropertyInfo(propertyName);
        propertyInfo.setWriteMethod(writeMethod, propertyType);
    }

    /** 
    Registers the read method for the property with the given name.
    @param   propertyName The name of the property.
    @param   readMethod The method to read values. or <code>null</code>.
    @param   propertyType The value class
    */
    void registerReadMethod(String propertyName, Method readMethod, Class propertyType) {
        PropertyInfo propertyInfo = getOrCreatePropertyInfo(propertyName);
        propertyInfo.setReadMethod(readMethod, propertyType);
    }

    /**
    Gets the PropertyInfo for the given property name, creates it if necessary.
    The property info will be registered for the given <code>propertyName</code>
    if it was not found.
    @param   propertyName The name of the property.
    @return  The PropertyInfo for the property with the given name.
    */
    private PropertyInfo getOrCreatePropertyInfo(String propertyName) {
        // Create property info map
        if (propertyInfos == null) {
            propertyInfos = new HashMap();
        }
        // Get property info
        PropertyInfo propertyInfo = (PropertyInfo) propertyInfos.get(propertyName);
        // Create property info if necessary
        if (propertyInfo == null) {
            propertyInfo = new PropertyInfo(propertyName);
            // Register property info
            propertyInfos.put(propertyName, propertyInfo);
        }
        return propertyInfo;
    }

    /** 
    Gets the property info for the property with the given name.
    @param   propertyName The name of the property.
    @return  Property info, might be <code>null</code> if there is no property registered
    with the given <code>propertyName</code>.
    */
    public PropertyInfo getPropertyInfo(String propertyName) {
        return (propertyInfos != null) ? (PropertyInfo) propertyInfos.get(propertyName) : null;
    }

    /**
    Checks whether this instance contains valid information.
    @return  <code>true</code>, if all required information is registered.
    */
    public boolean isValid() {
        if ((beanClass != null) && (propertyInfos != null)) {
            if (((genericAddPCLMethod != null) && (genericRemovePCLMethod != null))
            || (specificAddPCLMethod != null) && (specificRemovePCLMethod != null)) {
                // Check each property info
                for (PropertyInfo propertyInfo : (Collection<PropertyInfo>) propertyInfos.values()) {
                    // A bean is valid when at least one property is valid
                    if (propertyInfo.isValid()) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
