package com.dallator.cyberneko.html.filters;

import com.dallator.apache.xerces.xni.Augmentations;
import com.dallator.apache.xerces.xni.QName;
import com.dallator.apache.xerces.xni.XMLAttributes;
import com.dallator.apache.xerces.xni.XNIException;
import com.dallator.cyberneko.html.HTMLEventInfo;
import com.dallator.cyberneko.html.parsers.AbortableDOMParser;

/**
 * Filter of the document type detection: passes on only the elements written in the source (not
 * those the tag balancer adds, such as an implied html element), and reports the first of them to
 * the {@link AbortableDOMParser} that receives the events.
 */
public class DetectionFilter extends DefaultFilter {

    private boolean rootSeen;

    @Override
    public void startElement(QName element, XMLAttributes attributes, Augmentations augs) throws XNIException {
        if (!isSynthesized(augs)) {
            noteRoot(element);
            super.startElement(element, attributes, augs);
        }
    }

    @Override
    public void emptyElement(QName element, XMLAttributes attributes, Augmentations augs) throws XNIException {
        if (!isSynthesized(augs)) {
            noteRoot(element);
            super.emptyElement(element, attributes, augs);
        }
    }

    @Override
    public void endElement(QName element, Augmentations augs) throws XNIException {
        if (!isSynthesized(augs)) {
            super.endElement(element, augs);
        }
    }

    private void noteRoot(QName element) {
        if (!rootSeen) {
            rootSeen = true;
            if (getDocumentHandler() instanceof AbortableDOMParser) {
                ((AbortableDOMParser) getDocumentHandler()).setRootElement(element);
            }
        }
    }

    private static boolean isSynthesized(Augmentations augs) {
        Object info = augs != null ? augs.getItem("http://cyberneko.org/html/features/augmentations") : null;
        return info instanceof HTMLEventInfo && ((HTMLEventInfo) info).isSynthesized();
    }
}
