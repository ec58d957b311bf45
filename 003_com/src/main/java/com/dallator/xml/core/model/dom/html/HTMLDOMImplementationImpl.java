/*
 * Builds HTML documents. createDocument makes an HTMLDocumentImpl that carries this
 * implementation's URL stream handler and logger, then adds the root element if a name is given.
 * createHTMLDocument builds on it to produce an html root holding head and then body, and the
 * title variant also sets the title. The static factories return a new instance on each call.
 */
package com.dallator.xml.core.model.dom.html;

import com.dallator.apache.xerces.dom.DOMMessageFormatter;
import com.dallator.util.LogLevel;
import com.dallator.w3c.dom.html.HTMLDOMImplementation;
import com.dallator.w3c.dom.html.HTMLDocument;
import com.dallator.xml.core.bom.script.annotations.HideFromJs;
import com.dallator.xml.core.model.dom.PSVIDOMImplementationImplExt;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;

import java.net.URLStreamHandler;
import java.util.logging.Logger;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;

public class HTMLDOMImplementationImpl extends PSVIDOMImplementationImplExt implements HTMLDOMImplementation {

	HTMLDOMImplementationImpl(PSVIDocumentImplExt documentImplExt) {
		super(documentImplExt);
	}

	HTMLDOMImplementationImpl(URLStreamHandler urlStreamHandler, Logger logger) {
		super(urlStreamHandler, logger);
	}

	@Override
	public final HTMLDocument createHTMLDocument(String title) {
		HTMLDocument rtn = createHTMLDocument();
		// Appending "" turns a null title into the text "null" instead of passing null on.
		rtn.setTitle(title + "");	
		return rtn;
	}

	public final HTMLDocument createHTMLDocument() {
		// The doctype is freshly created with an empty public and system id, so it has no owner
		// yet and passes createDocument's ownership check.
		HTMLDocumentImpl rtn = (HTMLDocumentImpl) createDocument("http://www.w3.org/1999/xhtml", "html", createDocumentType("html", "", ""));
		Element html = rtn.getDocumentElement();
		// head is appended before body, so it is always the root's first child here.
		html.appendChild(rtn.createElement("head"));
		html.appendChild(rtn.createElement("body"));
		return rtn;
	}

	@HideFromJs
	public static HTMLDOMImplementation getHTMLDOMImplementation() {
		// Delegates to the two-argument factory with both the handler and the logger null.
		return getHTMLDOMImplementation(null, null);
	}

	@HideFromJs
	public static HTMLDOMImplementation getHTMLDOMImplementation(URLStreamHandler urlStreamHandler, Logger logger) {
		return new HTMLDOMImplementationImpl(urlStreamHandler, logger);
	}

    @Override
    public Document createDocument(String namespaceURI,
                                   String qualifiedName,
                                   DocumentType doctype)
                            throws DOMException {
    	// A doctype that already belongs to a document is rejected with WRONG_DOCUMENT_ERR; a null
    	// doctype is accepted.
    	if (doctype != null && doctype.getOwnerDocument() != null) {
    		throw new DOMException(DOMException.WRONG_DOCUMENT_ERR,
    				DOMMessageFormatter.formatMessage("http://www.w3.org/TR/1998/REC-xml-19980210", "WRONG_DOCUMENT_ERR", null));
    	}

    	HTMLDocumentImpl doc = new HTMLDocumentImpl(doctype);
    	doc.setURLStreamHandler(getURLStreamHandler());
    	// Routes the document's log to this implementation's logger with the "Inner XHTML: "
    	// prefix and the TRACE and WARN levels.
    	doc.getLog().setLoggerPrefixed(getLogger(), "Inner XHTML: ", LogLevel.TRACE, LogLevel.WARN);

		// With a null qualifiedName the document is returned without any root element.
		if (qualifiedName != null) {
			doc.appendChild(doc.createElementNS(namespaceURI, qualifiedName));
		}
    	return doc;
    }

}
