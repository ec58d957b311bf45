package com.dallator.xml.core.model.dom.parser;

import com.dallator.apache.xerces.dom.DocumentImpl;
import com.dallator.apache.xerces.parsers.DOMParser;
import com.dallator.apache.xerces.util.SymbolTable;
import com.dallator.apache.xerces.xni.Augmentations;
import com.dallator.apache.xerces.xni.NamespaceContext;
import com.dallator.apache.xerces.xni.QName;
import com.dallator.apache.xerces.xni.XMLLocator;
import com.dallator.apache.xerces.xni.XMLString;
import com.dallator.apache.xerces.xni.XNIException;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.stylesheets.LinkStyle;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

/**
 * Extension of Xerces' DOMParser that uses an internal entity configuration
 * and does not generate EntityReference nodes.
 */
public class DOMParserExt extends DOMParser {

    /**
     * @see com.dallator.apache.xerces.parsers.DOMParser#DOMParser()
     */
    public DOMParserExt() {
        // The entity configuration gets a fresh symbol table of 2039 slots and no parent settings,
        // so each parser instance owns its own table.
        super(new XMLInternalEntityConfiguration(
                new SymbolTable(2039), null));
        // Entity references are expanded in place rather than kept as EntityReference nodes; a
        // failure here is only printed, so construction still succeeds with the default.
        try {
            setFeature(
                    "http://apache.org/xml/features/dom/create-entity-ref-nodes",
                    false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gets a reference to the document during parsing if it supports the DocumentImpl interface.
     * @see com.dallator.apache.xerces.parsers.AbstractDOMParser#startDocument(com.dallator.apache.xerces.xni.XMLLocator, java.lang.String, com.dallator.apache.xerces.xni.NamespaceContext, com.dallator.apache.xerces.xni.Augmentations)
     */
    public void startDocument(XMLLocator locator, String encoding,
            NamespaceContext namespaceContext, Augmentations augs) {
        super.startDocument(locator, encoding, namespaceContext, augs);
        // True only for the plain base class name; subclasses of DocumentImpl are matched by the
        // assignability check below.
        boolean isDocumentImplementation = fDocumentClassName
                .equals("com.dallator.apache.xerces.dom.DocumentImpl");
        try {
            // A document class that cannot be loaded throws ClassNotFoundException, which is
            // ignored and leaves fDocumentImpl untouched.
            boolean canBeAssignedToDocumentImplementation = Class.forName(
                    "com.dallator.apache.xerces.dom.DocumentImpl")
                    .isAssignableFrom(
                            Class.forName(fDocumentClassName));
            // Only a subclass of DocumentImpl is handed to fDocumentImpl here; the exact base
            // class is left to the superclass.
            if (!isDocumentImplementation
                    && canBeAssignedToDocumentImplementation) {
                fDocumentImpl = (DocumentImpl) fDocument;
            }
        } catch (ClassNotFoundException ex) {
        }
    }

    /**
     * Checks if the created element implements the LinkStyle interface and if so adds the element to 
     * an internal list that will later help to update the stylesheets.
     * @see com.dallator.apache.xerces.parsers.AbstractDOMParser#createElementNode(com.dallator.apache.xerces.xni.QName)
     */
    protected Element createElementNode(QName qname) {
        Element element = super.createElementNode(qname);
        if (element instanceof LinkStyle) {
            // The list is created on the first LinkStyle node only, so documents without any keep
            // it null.
            if (linkStyleNodes == null) {
                linkStyleNodes = new ArrayList();
            }
            linkStyleNodes.add(element);
        }
        return element;
    }

    /**
     * Checks if the current processing instruction node implements the LinkStyle interface and if so adds
     * the node to the internal list of LinkStyle nodes.
     * @see com.dallator.apache.xerces.parsers.AbstractDOMParser#processingInstruction(java.lang.String, com.dallator.apache.xerces.xni.XMLString, com.dallator.apache.xerces.xni.Augmentations)
     */
    public void processingInstruction(String target, XMLString data,
            Augmentations augs) {
        super.processingInstruction(target, data, augs);

        // The superclass appends the new processing instruction to fCurrentNode, so the last child
        // is the node just created.
        Node lastNode = fCurrentNode.getLastChild();
        if (lastNode instanceof LinkStyle) {
            if (linkStyleNodes == null)
                linkStyleNodes = new ArrayList();
            linkStyleNodes.add(lastNode);
        }

    }

    /**
     * Adds the link style nodes that have been found during parsing to the document
     * @see com.dallator.apache.xerces.parsers.AbstractDOMParser#endDocument(com.dallator.apache.xerces.xni.Augmentations)
     */
    public void endDocument(Augmentations augs) throws XNIException {
        super.endDocument(augs);
        // The cast assumes the configured document class extends PSVIDocumentImplExt; any other
        // class fails here with ClassCastException.
        PSVIDocumentImplExt doc = (PSVIDocumentImplExt) fDocument;
        // The list is handed over to the document and then dropped, so a later parse with this
        // parser starts a new list instead of adding to this one.
        if (linkStyleNodes != null && !linkStyleNodes.isEmpty()) {
            doc.setLinkStyleNodeList(linkStyleNodes);
            linkStyleNodes = null;
        }
        if (doc instanceof HTMLDocumentImpl) {
            ((HTMLDocumentImpl) doc).setEnsureElements(true);
        }
    }

    /**
     * @see com.dallator.apache.xerces.xni.parser.XMLParserConfiguration#setFeature(java.lang.String, boolean)
     */
    public void setFeature(String name, boolean value)
            throws SAXNotRecognizedException, SAXNotSupportedException {
        // A null feature name is ignored silently instead of being passed to the superclass.
        if (name != null) {
            super.setFeature(name, value);
        }
    }

    /**
     * Set features.
     * 
     * @see com.dallator.apache.xerces.xni.parser.XMLParserConfiguration#setFeature(java.lang.String, boolean)
     * @param features a map of feature names and feature values
     */
    public void setFeatures(Map features) {
        // A null map is a no-op.
        if (features != null) {
            // iterate through all entries
            Iterator it = features.entrySet().iterator();
            while (it.hasNext()) {
                // Unknown or unsupported features and entries whose key is not a String or whose
                // value is not a Boolean are skipped, so one bad entry does not stop the rest.
                try {
                    Map.Entry entry = (Map.Entry) it.next();
                    setFeature((String) entry.getKey(),
                            ((Boolean) entry.getValue()).booleanValue());
                    // ignore exceptions
                } catch (SAXNotRecognizedException ex) {
                } catch (SAXNotSupportedException ex) {
                } catch (ClassCastException ex) {
                }
            }
        }
    }

    /**
     * @see com.dallator.apache.xerces.xni.parser.XMLParserConfiguration#setProperty(java.lang.String, java.lang.Object)
     */
    public void setProperty(String name, Object value)
            throws SAXNotRecognizedException, SAXNotSupportedException {
        // A null property name is ignored silently instead of being passed to the superclass.
        if (name != null) {
            super.setProperty(name, value);
        }
    }

    /**
     * Set properties.
     * 
     * @see com.dallator.apache.xerces.xni.parser.XMLParserConfiguration#setProperty(java.lang.String, java.lang.Object)
     * @param properties a map of property names and property values
     */
    public void setProperties(Map properties) {
        if (properties != null) {
            // iterate through all entries
            Iterator it = properties.entrySet().iterator();
            while (it.hasNext()) {
                // Unknown or unsupported properties and entries whose key is not a String are
                // skipped; the remaining entries are still applied.
                try {
                    Map.Entry entry = (Map.Entry) it.next();
                    setProperty((String) entry.getKey(), entry.getValue());
                    // ignore exceptions
                } catch (SAXNotRecognizedException ex) {
                } catch (SAXNotSupportedException ex) {
                } catch (ClassCastException ex) {
                }
            }
        }
    }

    /**
     * Sets the error handler; null is ignored.
     * @see com.dallator.apache.xerces.parsers.DOMParser#setErrorHandler(org.xml.sax.ErrorHandler)
     */
    public void setErrorHandler(ErrorHandler errorHandler) {
        // Passing null keeps the previous error handler instead of clearing it.
        if (errorHandler != null) {
            super.setErrorHandler(errorHandler);
        }
    }

    /**
     * LinkStyle elements and processing instructions gathered during one parse, in document order;
     * null until the first one is found.
     */
    private ArrayList linkStyleNodes = null; // list of LinkStyle Nodes

}
