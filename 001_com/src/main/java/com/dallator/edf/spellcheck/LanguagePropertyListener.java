/*
 * Rechecks an element when one of its attributes that the document's CSS configuration treats as a
 * language attribute is modified. setEnabled adds or removes this as a non-capturing
 * DOMAttrModified listener on the editor's document, which must be a PSVIDocumentImplExt.
 */
package com.dallator.edf.spellcheck;

import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.MutationEvent;

public class LanguagePropertyListener extends ReSpellCheckListener implements EventListener {
    public LanguagePropertyListener() {
    }

    public void setEnabled(boolean enabled) {
        PSVIDocumentImplExt doc = (PSVIDocumentImplExt) getDocument();

        if(doc!=null) {
            if(enabled)
                doc.addEventListener("DOMAttrModified", this, false);
            else
                doc.removeEventListener("DOMAttrModified", this, false);
        }
    }

    public void handleEvent(Event event) {
        if(event.getType().equals("DOMAttrModified")) {
            Element element = (Element) event.getTarget();
            MutationEvent mutEvent = (MutationEvent) event;

            // For an attribute mutation the related node is the changed attribute. Changes to any
            // other attribute are ignored.
            if(((PSVIDocumentImplExt) element.getOwnerDocument()).getCSSConfiguration()
                    .isLanguageAttribute((Attr)mutEvent.getRelatedNode())) {
                recheck(element);
            }
        }
    }
}
