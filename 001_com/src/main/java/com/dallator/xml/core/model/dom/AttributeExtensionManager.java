/*
 * Keeps a document's attribute extensions in step with attribute changes on its elements.
 * Extensions go into a lazily created list, and the first registration installs a single
 * capture-phase DOMAttrModified listener on the document; removing the last extension detaches it
 * again. On each modification event the listener asks every registered extension whether the
 * changed attribute belongs to it. For each match it follows that extension's weak reference from
 * the target element to its extension object, then passes that extension the new attribute, or
 * null on removal, through updateExtension.
 */
package com.dallator.xml.core.model.dom;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;

/**
 * Manages the attribute extensions of a document and keeps them in sync
 * with attribute modifications of its elements.
 */
class AttributeExtensionManager {

    /**
     * List of registered attribute extensions.
     */
    ArrayList extensions;

    // The document whose attribute modifications are observed.
    PSVIDocumentImplExt document;

    public AttributeExtensionManager(PSVIDocumentImplExt document) {
        this.document = document;
    }

    /**
     * Null is ignored. The same extension added twice is kept twice, since the list allows
     * duplicates, and is then updated twice per event.
     */
    public void addExtension(AttributeExtension extension) {
        if (extension != null) {
            if (extensions == null) {
                extensions = new ArrayList();
            }
            extensions.add(extension);
            if (listener == null) {
                //Add AttributeModificationListener
                listener = new AttributeModificationListener();
                // Listening in the capture phase lets this one document-level listener see events
                // targeted at any descendant element.
                document.addEventListener(
                        "DOMAttrModified", listener, true);
            }
        }
    }

    public void removeExtension(AttributeExtension extension) {
        if (extensions != null) {
            extensions.remove(extension);
            if (extensions.isEmpty() && listener != null) {
                // remove AttributeModificationListener
                document.removeEventListener(
                        "DOMAttrModified", listener,
                        true);
                // Clearing the field lets a later addExtension register a fresh listener.
                listener = null;
            }
        }
    }

    private AttributeModificationListener listener;

    final class AttributeModificationListener implements EventListener {

        public void handleEvent(Event event) {
            int size = extensions.size();
            PSVIElementNSImplExt element = (PSVIElementNSImplExt) event.getTarget();
            MutationEvent attrModificationEvent = (MutationEvent) event;
            for (int i = 0; i < size; i++) {
                try {
                    AttributeExtension extension = (AttributeExtension) extensions.get(i);
                    if (extension.isExtensionAttribute(
                            (Attr) attrModificationEvent.
                            getRelatedNode())) {
                        // A null reference means the element holds no object for this extension,
                        // so there is nothing to update.
                        WeakReference ref = extension.getRef(element);
                        if (ref == null) {
                            continue;
                        }
                        Object extensionObject = ref.get();
                        if (extensionObject == null) {
                            // The object was garbage collected, so the stale reference is dropped
                            // from the element.
                            extension.setRef(element, null);
                            continue;
                        }
                        extension.updateExtension(extensionObject,
                                attrModificationEvent.
                                getAttrChange() == MutationEvent.REMOVAL ?
                                null :
                                (Attr) attrModificationEvent.
                                getRelatedNode());
                    }
                } catch (Throwable th) {
                    // Catching per extension keeps one failing extension from stopping the updates
                    // of the rest.
                    th.printStackTrace();
                }
            }
        }
    }
}
