package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.DOMMessageFormatter;
import com.dallator.apache.xerces.dom.PSVIDOMImplementationImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.e.t;
import org.w3c.dom.e.u;

/**
 * The DOMImplementation interface provides a number of methods for performing operations
 * that are independent of any particular instance of the document object model.
 * Extends the PSVIDOMImplementationImpl by a Style and CSS Factory.
 */
public class PSVIDOMImplementationImplExt extends PSVIDOMImplementationImpl implements u {

    /**
     * A single shared instance is returned by getDOMImplementation.
     */
    static private PSVIDOMImplementationImplExt instance = new PSVIDOMImplementationImplExt();

    public boolean hasFeature(String feature, String version) {
        // A null or empty version matches every version of the listed features.
        boolean anyVersion = version == null ||
                version.length() == 0;
        // The 2.0 features cover style sheets, CSS, views and mouse and UI events; the 3.0
        // features cover validation, undo and keyboard, text and caret events.
        if (super.hasFeature(feature, version) ||
                (anyVersion || version.equals("2.0")) &&
                (feature.equalsIgnoreCase("StyleSheets") ||
                feature.equalsIgnoreCase("CSS") ||
                feature.equalsIgnoreCase("Views") ||
                feature.equalsIgnoreCase("MouseEvents") ||
                feature.equalsIgnoreCase("UIEvents")) ||
                (anyVersion || version.equals("3.0")) &&
                (feature.equalsIgnoreCase("Validation") ||
                feature.equalsIgnoreCase("UndoRedo") ||
                feature.equalsIgnoreCase("KeyboardEvents") ||
                feature.equalsIgnoreCase("TextEvents") ||
                feature.equalsIgnoreCase("CaretEvents"))) {
            return true;
        }
        return false;
    }

    public static DOMImplementation getDOMImplementation() {
        return instance;
    }

    /**
     * Creates a new CSS style sheet.
     *
     * @param title the title of the style sheet
     * @param media the media of the style sheet
     * @return the new style sheet
     * @throws DOMException
     */
    public t createCSSStyleSheet(String title, String media) throws
            DOMException {
        return new CSSStyleSheetImpl(title, media);
    }

    /**
     * Creates an XML Document object of the specified type with its document element.
     *
     * @param namespaceURI      The namespace URI of the document element to create, or null.
     * @param qualifiedName     The qualified name of the document element to be created, or null.
     * @param doctype           The type of document to be created or null.
     * @return the new document
     * @throws DOMException     WRONG_DOCUMENT_ERR: Raised if doctype has already been used with a different document.
     */
    public Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype)
            throws DOMException {
        // A doctype already attached to a document cannot be reused.
        if ((doctype != null) && (doctype.getOwnerDocument() != null)) {
            throw new DOMException(
                    DOMException.WRONG_DOCUMENT_ERR,
                    DOMMessageFormatter.formatMessage(
                    "http://www.w3.org/TR/1998/REC-xml-19980210", "WRONG_DOCUMENT_ERR", null));
        }

        Document doc = new PSVIDocumentImplExt(doctype);
        // The document element is created and appended before the document is returned, unless
        // both the namespace URI and the qualified name are null.
        if (namespaceURI != null || qualifiedName != null) {
            Element e = doc.createElementNS(namespaceURI, qualifiedName);
            doc.appendChild(e);
        }
        return doc;
    }

}
