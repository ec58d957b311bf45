/*
 * Attribute extension that ties an element's classListRef field to a ClassListImpl. An attribute
 * belongs to it when the document's CSS configuration reports it as the class attribute, and each
 * change re-reads the class names from the attribute, or clears them when null is passed on
 * removal.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.css.CSSConfiguration;

import java.lang.ref.WeakReference;

import org.w3c.dom.Attr;

/**
 * Implements an attribute extension for the class attribute.
 */
class ClassListExtension extends AttributeExtension {

    public ClassListExtension(PSVIDocumentImplExt document) {
        super(document);
    }

    public void setRef(PSVIElementNSImplExt element, WeakReference ref) {
        element.classListRef = ref;
    }

    public WeakReference getRef(PSVIElementNSImplExt element) {
        return element.classListRef;
    }

    public boolean isExtensionAttribute(Attr attr) {
        CSSConfiguration configuration = getCSSConfiguration();
        return configuration != null && configuration.isClassAttribute(attr);
    }

    public Object createExtension(PSVIElementNSImplExt element) {
        return new ClassListImpl(element);
    }

    public void updateExtension(Object extensionObject, Attr attr) {
        ((ClassListImpl) extensionObject).readClassAttribute(attr);
    }

}
