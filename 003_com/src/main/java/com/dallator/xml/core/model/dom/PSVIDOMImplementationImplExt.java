/*
 * Adds CSS style sheet creation, extra hasFeature answers and document creation to the
 * schema-aware DOM implementation. An instance either belongs to a document, taking its URL stream
 * handler and logger from it, or stands alone with an explicit handler and logger. New documents
 * and style sheets receive the handler chosen by getURLStreamHandler, and new documents also
 * receive the logger chosen by getLogger.
 */
package com.dallator.xml.core.model.dom;

import com.dallator.apache.xerces.dom.DOMMessageFormatter;
import com.dallator.apache.xerces.dom.PSVIDOMImplementationImpl;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.util.LogLevel;
import com.dallator.w3c.dom.css.CSSStyleSheet;
import com.dallator.w3c.dom.css.DOMImplementationCSS;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;

import java.net.URLStreamHandler;
import java.util.logging.Logger;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

public class PSVIDOMImplementationImplExt extends PSVIDOMImplementationImpl implements DOMImplementationCSS {

    private final PSVIDocumentImplExt ownerDocument;
    private final URLStreamHandler urlStreamHandler;
    private final Logger logger;

    public PSVIDOMImplementationImplExt(PSVIDocumentImplExt document) {
        ownerDocument = document;
        urlStreamHandler = null;
        logger = null;
    }

    public PSVIDOMImplementationImplExt(URLStreamHandler handler, Logger logger) {
        urlStreamHandler = handler;
        this.logger = logger;
        ownerDocument = null;
    }

    @Override
    public boolean hasFeature(String s, String s1) {
        // A null or empty version matches any version below.
        boolean any = (s1 == null) || (s1.length() == 0);

        // For example, hasFeature("CSS", "2.0") and hasFeature("Validation", "") are true, while
        // hasFeature("Validation", "2.0") is true only when the superclass accepts it; names
        // starting with the SVG 1.1 feature URI are accepted for any version.
        return super.hasFeature(s, s1) ||
                ((any || s1.equals("2.0")) &&
                        (s.equalsIgnoreCase("StyleSheets") ||
                                s.equalsIgnoreCase("CSS") ||
                                s.equalsIgnoreCase("Views") ||
                                s.equalsIgnoreCase("MouseEvents") ||
                                s.equalsIgnoreCase("UIEvents"))) ||

                ((any || s1.equals("3.0")) &&
                        (s.equalsIgnoreCase("Validation") ||
                                s.equalsIgnoreCase("UndoRedo") ||
                                s.equalsIgnoreCase("KeyboardEvents") ||
                                s.equalsIgnoreCase("TextEvents")))
        ||  s.startsWith("http://www.w3.org/TR/SVG11/feature#");
    }


    @HideFromJs
    public static PSVIDOMImplementationImplExt getDOMImplementation() {
        // Builds a new standalone instance with no handler and no logger; no instance is shared
        // between calls.
        return getDOMImplementation(null, null);
    }

    @HideFromJs
    public static PSVIDOMImplementationImplExt getDOMImplementation(URLStreamHandler urlStreamHandler, Logger logger) {
        return new PSVIDOMImplementationImplExt(urlStreamHandler, logger);
    }

    @Override
    public CSSStyleSheet createCSSStyleSheet(String s, String s1) throws DOMException {
        CSSStyleSheetImpl sheet = new CSSStyleSheetImpl(s, s1);
        CssParser parser = new CssParser();
        // The parser uses the same handler selection as new documents, which may be null.
        parser.setURLStreamHandler(getURLStreamHandler());
        sheet.setCSSOMParser(parser);
        return sheet;
    }

    @Override
    public Document createDocument(String s, String s1, DocumentType documentType) throws DOMException {
        // A document type already owned by a document cannot be reused and raises
        // WRONG_DOCUMENT_ERR.
        if (documentType != null && documentType.getOwnerDocument() != null) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, DOMMessageFormatter.formatMessage("http://www.w3.org/TR/1998/REC-xml-19980210", "WRONG_DOCUMENT_ERR", null));
        }
        PSVIDocumentImplExt blank = new PSVIDocumentImplExt(documentType);
        blank.setURLStreamHandler(getURLStreamHandler());
        // The new document's log receives the chosen logger with the given prefix and the two
        // given levels.
        blank.getLog().setLoggerPrefixed(
                getLogger(), "Inner XHTML: ", LogLevel.TRACE, LogLevel.WARN //prefix and default
        );
        // A root element is created and appended only when a qualified name is given; the
        // namespace may be null.
        if (s1 != null) {
            blank.appendChild(
                    blank.createElementNS(s, s1)
            );
        }

        return blank;

    }

    protected URLStreamHandler getURLStreamHandler() {
        URLStreamHandler urlStreamHandler2Use = null;
        // An explicit handler wins over the owner document's handler; with neither, the result is
        // null.
        if (urlStreamHandler != null) {
            urlStreamHandler2Use = urlStreamHandler;
        } else if (ownerDocument != null){
            urlStreamHandler2Use = ownerDocument.getURLStreamHandler();
        }
        return urlStreamHandler2Use;
    }

    protected Logger getLogger() {
        Logger logger2 = null;
        // An explicit logger wins over the owner document's logger; with neither, the result is
        // null.
        if (logger != null) {
            logger2 = logger;
        } else if (ownerDocument != null) {
            logger2 = ownerDocument.getLog().getLogger();
        }
        return logger2;
    }
}
