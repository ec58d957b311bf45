/*
 * Wraps an HTMLCollection so that script indexes and names resolve to collection entries first,
 * falling back to the NativeJavaObjectExt lookup when the collection has nothing there.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.w3c.dom.html.HTMLCollection;

import org.w3c.dom.Node;

public class HTMLCollectionObject extends NativeJavaObjectExt {

    public HTMLCollectionObject(Scriptable scope, Object javaObject, Class<?> staticType, boolean isAdapter) {
        super(scope, javaObject, staticType, isAdapter);
    }

    public HTMLCollectionObject(Scriptable scope, Object javaObject, Class<?> staticType) {
        super(scope, javaObject, staticType);
    }

    public HTMLCollectionObject() {
        super();
    }

    @Override
    public Object get(int index, Scriptable start) {
        Node item = ((HTMLCollection) javaObject).item(index);
        // An index past the end makes item return null, so the read falls through to the
        // superclass; found nodes are wrapped with this as scope.
        if (item != null) {
            return Context.javaToJS(item, this);
        }
        return super.get(index, start);
    }

    @Override
    public Object get(String name, Scriptable start) {
        // Named entries win over members: an entry found under the name length is returned instead
        // of the length property.
        Node namedItem = ((HTMLCollection) javaObject).namedItem(name);
        if (namedItem != null) {
            return Context.javaToJS(namedItem, this);
        }
        return super.get(name, start);
    }

}
