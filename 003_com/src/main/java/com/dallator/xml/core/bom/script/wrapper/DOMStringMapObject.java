/*
 * Wraps a DOMStringMap for Rhino so that map keys act as script properties: reads check the map
 * first, while writes, deletes and key enumeration go only to the map.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.xml.core.bom.DOMStringMap;

/**
 * A js "wrapper" that passes any unknown property to the wrapped DOMStringMap
 */
public class DOMStringMapObject extends NativeJavaObjectExt {

    public DOMStringMapObject(Scriptable scope, Object javaObject, Class<?> staticType) {
        super(scope, javaObject, staticType);
    }

    @Override
    public Object get(String name, Scriptable start) {
        // Map entries come first, so a key with the same name as a Java member hides it; only a
        // null value falls back to the normal lookup.
        String value = ((DOMStringMap) javaObject).getPropertyValue(name);
        if (value != null) {
            return Context.javaToJS(value, this);
        }
        return super.get(name, start);
    }

    /**
     * Every write is stored as a string, so assigning 5 stores "5".
     */
    @Override
    public void putSpecific(String name, Scriptable start, Object value) {
        ((DOMStringMap) javaObject).setProperty(name, Context.toString(value));
    }

    @Override
    public Object[] getIds() {
        // Only the map's keys are listed, so enumeration shows no Java members.
        return ((DOMStringMap) javaObject).getProperties();
    }
    
    @Override
    public void delete(final int index) {
         // Numeric deletes use the decimal string as the key, so deleting index 0 removes "0".
         delete(String.valueOf(index));
    }
    
    @Override
    public void delete(final String name) {
        ((DOMStringMap) javaObject).removeProperty(name);
    }
    
}
