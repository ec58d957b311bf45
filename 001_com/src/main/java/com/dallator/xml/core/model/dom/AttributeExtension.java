/*
 * Gives elements of a document a cached extension object when that document has a CSS
 * configuration. getExtension first asks getRef for a weak reference to an existing object, then
 * falls back to createExtension and stores the result with setRef.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.xml.core.model.style.ViewCSSConfiguration;

import java.lang.ref.WeakReference;

import org.w3c.dom.Attr;

class AttributeExtension {
    private PSVIDocumentImplExt document;

    public AttributeExtension(PSVIDocumentImplExt document) {
        this.document = document;
    }

    public PSVIDocumentImplExt getDocument() {
        return document;
    }

    public ViewCSSConfiguration getCSSConfiguration() {
        if (document != null) {
            return document.getCSSConfiguration();
        }
        return null;
    }

    /**
     * Returns the extension object of the element, creating it if needed.
     */
    public Object getExtension(PSVIElementNSImplExt element) {
        // A null document also yields no configuration, so nothing is looked up or created.
        if (getCSSConfiguration() == null) {
            return null;
        }

        // See if we already have it.
        WeakReference ref = getRef(element);
        if (ref != null) {
            Object result = ref.get();
            // A cleared weak reference falls through, so a collected extension gets rebuilt.
            if (result != null) {
                return result;
            }
        }

        // Create a new one.
        Object result = createExtension(element);
        // The new object is held only weakly and can be collected once callers drop it.
        setRef(element, new WeakReference(result));
        return result;
    }

    public void setRef(PSVIElementNSImplExt element, WeakReference value) {
    }

    public WeakReference getRef(PSVIElementNSImplExt element) {
        return null;
    }


    public boolean isExtensionAttribute(Attr attr) {
        return false;
    }

    public Object createExtension(PSVIElementNSImplExt element) {
        return null;
    }

    public void updateExtension(Object extensionObject, Attr attr) {
    }

}
