/*
 * Lets scripts treat a select element like its option list: indexes and names resolve through
 * getOptions, so select[0] reads the first option. Only misses fall back to NativeJavaObjectExt,
 * and found options are wrapped with this as scope.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.w3c.dom.html.HTMLSelectElement;

import org.w3c.dom.Node;

public class HTMLSelectElementObject extends NativeJavaObjectExt {

    public HTMLSelectElementObject(Scriptable scope, Object javaObject, Class<?> staticType, boolean isAdapter) {
        super(scope, javaObject, staticType, isAdapter);
    }

    public HTMLSelectElementObject(Scriptable scope, Object javaObject, Class<?> staticType) {
        super(scope, javaObject, staticType);
    }

    public HTMLSelectElementObject() {
        super();
    }

    @Override
    public Object get(int index, Scriptable start) {
        // An index past the last option gives null, so the read falls through to the superclass.
        Node item = ((HTMLSelectElement) javaObject).getOptions().item(index);
        if (item != null) {
            return Context.javaToJS(item, this);
        }
        return super.get(index, start);
    }

    @Override
    public Object get(String name, Scriptable start) {
        // If getOptions finds an option under the name length, that option shadows the select's
        // own length property.
        Node namedItem = ((HTMLSelectElement) javaObject).getOptions().namedItem(name);
        if (namedItem != null) {
            return Context.javaToJS(namedItem, this);
        }
        return super.get(name, start);
    }

}
