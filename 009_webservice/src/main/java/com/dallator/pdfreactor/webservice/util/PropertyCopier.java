/*
 * Copies properties between two objects of the same class by reflection, pairing each declared
 * getX with a matching setX. Null values are skipped, so the target keeps its own value; that is
 * what lets mergeConfigurations layer several configurations. In deep mode, values whose class
 * lies under packagePrefix (enums and arrays excepted) are merged field by field, either into the
 * target's existing object or into a fresh copy. List values are turned into arrays sized for the
 * setter. Reflection errors are printed and only the affected property is skipped.
 */
package com.dallator.pdfreactor.webservice.util;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.webservice.jaxb.WebserviceData;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Generic class to copy the properties of a configuration object into another.
 */
public class PropertyCopier {
    
    private static final String setPrefix = "set";
    private static final String getPrefix = "get";
    
    private final boolean deepCopy;     // whether nested configuration objects are merged recursively
    private final String packagePrefix; // to identify proper/non-final configuration objects
    
    public PropertyCopier(boolean deepCopy, String packagePrefix) {
        this.deepCopy = deepCopy;
        this.packagePrefix = packagePrefix;
    }
    
    public void copyWebserviceConfiguration(WebserviceData.WebserviceConfiguration to, WebserviceData.WebserviceConfiguration from) {
        copyObjects(to, from);
    }
    
    public void copyConfiguration(Configuration to, Configuration from) {
        copyObjects(to, from);
    }
    
    /**
     * Does nothing unless both objects have exactly the same class. Only methods declared by that
     * class are examined, so inherited getters are not copied.
     */
    private void copyObjects(Object to, Object from) {
        Class<?> clazz = to.getClass();
        if (clazz == from.getClass()) {
            Method setter;
            for (Method getter : clazz.getDeclaredMethods()) {
                if (getter.getName().startsWith(getPrefix)) {
                try {
                    Object value = getter.invoke(from);
                    if (value != null) {
                        // Nested configuration objects are merged in place when the target already
                        // has one. Otherwise a copy of the value is set.
                        if (deepCopy && isConfigurationObject(value)) {
                            Object nv = getter.invoke(to);
                            if (nv != null) {
                                copyObjects(nv, value);
                                // The nested object was merged in place, so calling the setter is
                                // unnecessary.
                                continue;
                            }
                            // Needs a no-argument constructor; otherwise the exception is printed
                            // and this property is left unset.
                            nv = value.getClass().getDeclaredConstructor().newInstance();
                            copyObjects(nv, value);
                            value = nv;
                        }

                        setter = findSetter(clazz, getter);

                        if (setter != null) {
                            // Example: a list of two rules becomes an array of length 2 of the
                            // setter's component type. An empty list becomes null, so the target's
                            // value is kept.
                            if (value instanceof List<?>) {
                                List<?> list = (List<?>) value;
                                if (list.size() > 0) value = list.toArray((Object[]) Array.newInstance(setter.getParameterTypes()[0].getComponentType(), list.size()));
                                else value = null;
                            }
                            if (value != null) setter.invoke(to, value);
                        }
                    }
                } catch (SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException | NoSuchMethodException | InstantiationException e) {
                    e.printStackTrace();
                }
                }
            }
        }
    }
    
    /**
     * Enums and arrays are excluded even when they sit under the prefix, so they are copied by
     * reference, as are values from other packages.
     */
    private boolean isConfigurationObject(Object value) {
        if (value.getClass().getPackage() != null)
            return
                ! value.getClass().isEnum() &&
                ! value.getClass().isArray() &&
                value.getClass().getPackage().getName().startsWith(packagePrefix);
        else
            return false;
    }

    private Method findSetter(Class<?> clazz, Method getter) {
        Method setter = null;
        
        // Example: getter "getTitle" gives "setTitle".
        String setterName = setPrefix + getter.getName().substring(getPrefix.length());

        try {
            // First tries a public setter whose parameter type equals the getter's return type.
            // The fallback takes the first declared method with the right name, which covers
            // getters returning a List and setters taking an array.
            setter = clazz.getMethod(setterName, getter.getReturnType());
        } catch (NoSuchMethodException | SecurityException e) {
            ;
        }

        if (setter == null) {
            for (Method method : clazz.getDeclaredMethods()) {
                if (method.getName().equals(setterName)) {
                    setter = method;
                    break;
                }
            }
        }
        
        return setter;
    }

    /**
     * Merges multiple {@link Configuration} objects.
     * 
     * @param configs a list of configuration objects to merge
     * @return a merged {@link Configuration} object
     */
    public static Configuration mergeConfigurations(Configuration... configs) {
        if (configs != null && configs.length > 0) {
            Configuration c = new Configuration();
            
            PropertyCopier copier = new PropertyCopier(true, Configuration.class.getPackage().getName());
            
            // Copies run from the last configuration to the first, so configs[0] wins. Example:
            // titles "A" and "B" give "A"; if configs[0] has no title, the result is "B". A null
            // or empty argument returns null.
            for (int i = configs.length - 1; i >= 0; i--)
                copier.copyConfiguration(c, configs[i]);
            
            return c;
        } else
            return null;
    }
}
