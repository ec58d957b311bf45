/*
 * Holds the attribute values a template applies to an element: single-valued attributes by name,
 * multi-valued attributes as a set of values per name, plus a class and a style attribute. Maps
 * and sets are created lazily on the first put, so the getters can return null until something has
 * been stored.
 */
package com.dallator.edf.styletemplates;

import com.dallator.util.StringUtils;

import java.util.HashMap;
import java.util.HashSet;

public class TemplateAttributes {

    private HashMap attributes = null;
    private HashMap multiAttributes = null;
    private String classAttribute = null;
    private String styleAttribute = null;

    /**
     * Each flag copies one group of fields from the other object, and a group whose flag is false
     * keeps its current value. The maps are shared by reference, so later puts on either object
     * show in both, and a null source map makes this one null too.
     */
    public void copyFrom(TemplateAttributes attributes, boolean regular, boolean multi, boolean classAndStyle) {

        if (regular) {
            this.attributes = attributes.getAttributes();
        }
        if (multi) {
            this.multiAttributes = attributes.getMultiAttributes();
        }
        if (classAndStyle) {
            classAttribute = attributes.getClassAttribute();
            styleAttribute = attributes.getStyleAttribute();
        }
    }

    /**
     * Null or empty names are ignored; a repeated name overwrites the earlier value.
     */
    public void putAttribute(String name, String value) {
        if (name != null && name.length() > 0) {
            if (attributes == null) {
                attributes = new HashMap();
            }
            attributes.put(name, value);
        }
    }

    /**
     * Values collect in a set per name, so duplicates collapse: adding a, then b, then a under one
     * name leaves two values, a and b.
     */
    public void addMultiAttribute(String name, String value) {
        HashSet values = null;

        if (name != null && name.length() > 0) {
            if (multiAttributes == null) {
                multiAttributes = new HashMap();
            } else {
                values = (HashSet) multiAttributes.get(name);
            }
            if (values == null) {
                values = new HashSet();
                multiAttributes.put(name, values);
            }
            values.add(value);
        }
    }

    /**
     * Empty or null input is ignored, so a class once set cannot be cleared through this method;
     * setStyleAttribute has no such check.
     */
    public void setClassAttribute(String value) {
        if (!StringUtils.isEmpty((CharSequence) value)) {
            classAttribute = value;
        }
    }

    public void setStyleAttribute(String style) {
        styleAttribute = style;
    }

    /**
     * Returns true as soon as any of the three is present: a non-empty class, at least one regular
     * entry, or at least one multi-valued name. With all three empty it returns false.
     */
    public boolean isMissingAttributes() {
        boolean missingClass = StringUtils.isEmpty((CharSequence) classAttribute);
        boolean missingAttribute = attributes == null || attributes.isEmpty();
        boolean missingMultiAttribute = multiAttributes == null || multiAttributes.isEmpty();
        return !missingClass || !missingAttribute || !missingMultiAttribute;
    }

    public HashMap getAttributes() {
        return attributes;
    }

    public HashMap getMultiAttributes() {
        return multiAttributes;
    }

    public String getClassAttribute() {
        return classAttribute;
    }

    public String getStyleAttribute() {
        return styleAttribute;
    }
}
