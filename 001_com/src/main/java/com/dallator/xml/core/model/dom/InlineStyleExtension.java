/*
 * Attribute extension that ties an element's styleRef field to an InlineStyleDeclaration. An
 * attribute belongs to it when the document's CSS configuration identifies it as the style
 * attribute, and each change re-parses the declaration from the attribute value, with a null
 * attribute giving empty CSS text.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.css.CSSConfiguration;

import java.lang.ref.WeakReference;

import org.w3c.dom.Attr;

/**
 * Implements an attribute extension for the inline style attribute.
 */
class InlineStyleExtension extends AttributeExtension {

    public InlineStyleExtension(PSVIDocumentImplExt document) {
        super(document);
    }

    public void setRef(PSVIElementNSImplExt element, WeakReference ref) {
        element.styleRef = ref;
    }

    public WeakReference getRef(PSVIElementNSImplExt element) {
        return element.styleRef;
    }

    public boolean isExtensionAttribute(Attr attr) {
        CSSConfiguration configuration = getCSSConfiguration();
        return configuration != null && configuration.isStyleAttribute(attr);
    }

    public Object createExtension(PSVIElementNSImplExt element) {
        return new InlineStyleDeclaration(element);
    }

    public void updateExtension(Object extensionObject, Attr attr) {
        ((InlineStyleDeclaration) extensionObject).readStyleAttribute(attr);
    }

}
