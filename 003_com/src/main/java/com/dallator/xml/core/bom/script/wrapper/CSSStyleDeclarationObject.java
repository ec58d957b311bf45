/*
 * Wraps a CSSStyleDeclaration for Rhino so that scripts can read and write CSS properties as plain
 * object properties. Reads go first to the normal Java-member lookup and fall back to the
 * declaration only for names it misses; writes always go to the declaration.
 */
package com.dallator.xml.core.bom.script.wrapper;

import com.dallator.css.properties.CssPropertyValidator;
import com.dallator.mozilla.javascript.Context;
import com.dallator.mozilla.javascript.Scriptable;
import com.dallator.mozilla.javascript.UniqueTag;
import com.dallator.util.TextUtils;
import com.dallator.w3c.dom.css.CSSStyleDeclaration;

/**
 * A js "wrapper" that passes any unknown property to the wrapped CSSStyleDeclaration
 */
public class CSSStyleDeclarationObject extends NativeJavaObjectExt {

    /**
     * Create a NativeJavaObject wrapping the given Java object.
     */
    public CSSStyleDeclarationObject(Scriptable scope, Object javaObject, Class<?> staticType, boolean isAdapter) {
        super(scope, javaObject, staticType, isAdapter);
    }

    /**
     * Create a NativeJavaObject wrapping the given Java object.
     */
    public CSSStyleDeclarationObject(Scriptable scope, Object javaObject, Class<?> staticType) {
        super(scope, javaObject, staticType);
    }

    public CSSStyleDeclarationObject() {
    }

    @Override
    public Object get(String name, Scriptable start) {
        Object o = super.get(name, start);
        // Names starting with "__" never fall through, so such internal lookups stay NOT_FOUND.
        if (o == UniqueTag.NOT_FOUND && !name.startsWith("__")) {
            // Only names whose hyphenated form is a known property in RO_THIRD_PARTY mode reach
            // the declaration; any other missing name still returns NOT_FOUND.
            if (CssPropertyValidator.isKnownProperty(
                    TextUtils.toHyphenated(name, false), CssPropertyValidator.ValidationMode.RO_THIRD_PARTY)) {
                String value = ((CSSStyleDeclaration) javaObject)
                        .getPropertyValue(TextUtils.toHyphenated(TextUtils.toStringOrEmpty((Object) name), false));
                // A null value keeps NOT_FOUND, so the property reads as absent instead of null.
                if (value != null) {
                    o = value;
                }
            }
        }
        return o;
    }

    /**
     * Unlike get, there is no known-property check: every write becomes setProperty on the
     * hyphenated name with an empty priority, and Context.toString turns the number 10 into "10".
     */
    @Override
    public void putSpecific(String name, Scriptable start, Object value) {
        ((CSSStyleDeclaration) javaObject).setProperty(
                TextUtils.toHyphenated(TextUtils.toStringOrEmpty((Object) name), false), Context.toString(value), "");
    }

    @Override
    protected String objectTag() {
        // Supplies "[object CSSStyleDeclaration]" as this wrapper's object tag.
        return "[object CSSStyleDeclaration]";
    } 

}
