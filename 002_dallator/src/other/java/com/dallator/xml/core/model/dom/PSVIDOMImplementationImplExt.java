package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.DOMMessageFormatter;
import com.dallator.apache.xerces.dom.PSVIDOMImplementationImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.css.CSSStyleSheet;
import org.w3c.dom.css.DOMImplementationCSS;

/**
 * Extends the PSVI DOM implementation with CSS style sheet creation and extra feature reports.
 */
public class PSVIDOMImplementationImplExt extends PSVIDOMImplementationImpl implements DOMImplementationCSS {
    /**
     * Shared instance that getDOMImplementation returns; created eagerly when the class loads.
     */
    private static PSVIDOMImplementationImplExt ourInstance = new PSVIDOMImplementationImplExt();

    public boolean hasFeature(String feature, String version) {
        // A null or empty version accepts any level of the extra features.
        boolean anyVersion = (version == null || version.length() == 0);
        // Feature names are compared case-insensitively; the second group answers only to version
        // "2.0" and the third only to "3.0" when a version is given.
        return super.hasFeature(feature, version) ||
            (anyVersion || version.equals("2.0")) && (feature.equalsIgnoreCase("StyleSheets") || feature.equalsIgnoreCase("CSS") || feature.equalsIgnoreCase("Views") || feature.equalsIgnoreCase("MouseEvents") || feature.equalsIgnoreCase("UIEvents")) ||
            (anyVersion || version.equals("3.0")) && (feature.equalsIgnoreCase("Validation") || feature.equalsIgnoreCase("UndoRedo") || feature.equalsIgnoreCase("KeyboardEvents") || feature.equalsIgnoreCase("TextEvents"));
    }

    public static DOMImplementation getDOMImplementation() {
        return (DOMImplementation) ourInstance;
    }

    public CSSStyleSheet createCSSStyleSheet(String title, String media) throws DOMException {
        return (CSSStyleSheet) new CSSStyleSheetImpl(title, media);
    }

    /**
     * Creates a PSVIDocumentImplExt object of the specified type.
     *
     * @param namespaceURI The namespace URI of the document element to create,
     * or null.
     * @param qualifiedName The qualified name of the document element to be
     * created, or null.
     * @param doctype The type of document to be created or null.
     *
     * @return Document A new Document object.
     *
     * @throws DOMException WRONG_DOCUMENT_ERR: Raised if doctype has already
     * been used with a different document.
     */
    public Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype) throws DOMException {

        // A doctype that already has an owner document is rejected, so one DocumentType never
        // belongs to two documents.
        if (doctype != null && doctype.getOwnerDocument() != null) {
            String msg = DOMMessageFormatter.formatMessage(
                "http://www.w3.org/TR/1998/REC-xml-19980210",
                "WRONG_DOCUMENT_ERR",null);
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, msg);
        }
        Document doc = new PSVIDocumentImplExt(doctype);

        // create and append document element
        if (qualifiedName != null) {
            // With a null qualifiedName the document is returned with no document element;
            // namespaceURI is then ignored.
            Element docElement = doc.createElementNS(namespaceURI,qualifiedName);
            doc.appendChild(docElement);
        }

        return doc;

    } // createDocument(String,String,DocumentType):Document

}
