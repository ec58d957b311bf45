/*
 * Makes a form's controls readable as properties by name, resolving each name through the form's
 * elements collection before falling back to HTMLElementObject.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.w3c.dom.html.HTMLFormElement;

import org.w3c.dom.Node;

public class HTMLFormElementObject extends HTMLElementObject {

    public HTMLFormElementObject() {
        super();
    }

    public HTMLFormElementObject(Scriptable scope, Object javaObject, Class<?> staticType) {
        super(scope, javaObject, staticType);
    }

    public HTMLFormElementObject(Scriptable scope, Object javaObject, Class<?> staticType, boolean isAdapter) {
        super(scope, javaObject, staticType, isAdapter);
    }

    @Override
    public Object get(String name, Scriptable start) {
        // Controls take precedence: a control named action is returned in place of the form's
        // action property. The elements collection is fetched again on every read.
        Node namedItem = ((HTMLFormElement) javaObject).getElements().namedItem(name);
        if (namedItem != null) {
            return Context.javaToJS(namedItem, start);
        }
        return super.get(name, start);
    }

}
