package com.dallator.cyberneko.html.parsers;

import com.dallator.apache.xerces.xni.QName;

import org.xml.sax.SAXException;

/**
 * A NekoHTML DOM parser that a subclass can stop with {@code abort()} (Xerces' parser then ends the
 * parse with its Abort exception), and that knows the document's root element as written in the source,
 * reported by a {@link com.dallator.cyberneko.html.filters.DetectionFilter} among its filters.
 */
public class AbortableDOMParser extends DOMParser {

    private String rootElementName;

    private String rootLocalName;

    private String rootNamespaceURI;

    public AbortableDOMParser() {
        try {
            // tells the filter which elements the tag balancer made up
            setFeature("http://cyberneko.org/html/features/augmentations", true);
        } catch (SAXException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Called by the detection filter with the first element of the source. */
    public void setRootElement(QName element) {
        rootElementName = element.rawname;
        rootLocalName = element.localpart != null ? element.localpart : element.rawname;
        rootNamespaceURI = element.uri;
    }

    public String getRootElementName() {
        return rootElementName;
    }

    public String getRootLocalName() {
        return rootLocalName;
    }

    public String getRootNamespaceURI() {
        return rootNamespaceURI;
    }
}
