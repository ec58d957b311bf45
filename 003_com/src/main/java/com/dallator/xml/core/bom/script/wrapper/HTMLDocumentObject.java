/*
 * Reads document properties in two stages: the NodeObject lookup first, then
 * HTMLDocumentImpl.get(name) for names it misses, returning NOT_FOUND when both miss. Writes pass
 * through, except currentScript, which scripts cannot replace.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.UniqueTag;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;

public class HTMLDocumentObject extends NodeObject {

    public HTMLDocumentObject() {
        super();
    }

    public HTMLDocumentObject(Scriptable scope, Object javaObject, Class<?> staticType) {
        super(scope, javaObject, staticType);
    }

    public HTMLDocumentObject(Scriptable scope, Object javaObject, Class<?> staticType, boolean isAdapter) {
        super(scope, javaObject, staticType, isAdapter);
    }

    @Override
    public Object get(String name, Scriptable start) {
        Object value = super.get(name, start);
        if (value != UniqueTag.NOT_FOUND) {
            // A string xmlVersion is reported as null; non-string values, and every other name
            // NodeObject finds, are returned unchanged.
            if (name.equals("xmlVersion")) {
                if (value instanceof String) {
                    // Just ignore <?xml version='1.0' ?>
                    return null;
                }
            }
            return value;
        }
        // Only reached after NodeObject reports NOT_FOUND, so a document-level name never shadows
        // a real member; a non-null result is wrapped with start as scope.
        Object scriptableValue = ((HTMLDocumentImpl) javaObject).get(name);
        if (scriptableValue != null) {
            return Context.javaToJS(scriptableValue, start);
        }
        return UniqueTag.NOT_FOUND;
    }

    @Override
    public void put(String name, Scriptable start, Object value) {
        // Assignments to currentScript are dropped without error, so later reads still come from
        // get.
        if ("currentScript".equals(name)) {
            return;
        }
        super.put(name, start, value);
    }


}
