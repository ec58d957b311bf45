package com.dallator.validator.htmlparser.dom;

import com.dallator.validator.htmlparser.common.XmlViolationPolicy;
import com.dallator.validator.htmlparser.impl.ErrorReportingTokenizer;
import com.dallator.validator.htmlparser.impl.HtmlAttributes;
import com.dallator.validator.htmlparser.io.Driver;
import com.dallator.validator.htmlparser.ropatch.ElementAppendListener;
import com.dallator.validator.htmlparser.ropatch.InstructionContainer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.LocatorImpl;

/**
 * The HTML5 document builder of the program: the library's DOM tree builder, which also reports each
 * element it opens to an {@link ElementAppendListener} (with its start location, and a locator that
 * receives its end location when the element is closed), and collects the processing instructions
 * ({@code <?...?>}, which HTML5 parses as comments). It replaces the library's class of this name.
 */
public class HtmlDocumentBuilder extends DocumentBuilder {

    private final DOMImplementation implementation;

    private final ElementAppendListener listener;

    private XmlViolationPolicy commentPolicy;
    private XmlViolationPolicy contentSpacePolicy;
    private XmlViolationPolicy contentNonXmlCharPolicy;
    private XmlViolationPolicy namePolicy;
    private XmlViolationPolicy xmlnsPolicy;
    private XmlViolationPolicy streamabilityViolationPolicy;

    private boolean ignoringComments = true;

    private boolean scriptingEnabled;

    private ErrorHandler errorHandler;

    private final List<InstructionContainer> instructions = new ArrayList<InstructionContainer>();

    public HtmlDocumentBuilder(DOMImplementation implementation, XmlViolationPolicy xmlPolicy,
            ElementAppendListener listener) {
        this.implementation = implementation;
        this.listener = listener;
        commentPolicy = contentSpacePolicy = contentNonXmlCharPolicy = namePolicy = xmlnsPolicy = xmlPolicy;
        streamabilityViolationPolicy = XmlViolationPolicy.ALLOW;
    }

    public HtmlDocumentBuilder(DOMImplementation implementation, XmlViolationPolicy xmlPolicy) {
        this(implementation, xmlPolicy, null);
    }

    public HtmlDocumentBuilder(DOMImplementation implementation) {
        this(implementation, XmlViolationPolicy.ALTER_INFOSET);
    }

    @Override
    public Document parse(InputSource is) throws SAXException, IOException {
        instructions.clear();
        Builder treeBuilder = new Builder();
        treeBuilder.setIgnoringComments(ignoringComments);
        treeBuilder.setScriptingEnabled(scriptingEnabled);
        treeBuilder.setNamePolicy(namePolicy);
        treeBuilder.setErrorHandler(errorHandler);
        Driver driver = new Driver(new ErrorReportingTokenizer(treeBuilder));
        driver.setErrorHandler(errorHandler);
        driver.setCommentPolicy(commentPolicy);
        driver.setContentSpacePolicy(contentSpacePolicy);
        driver.setContentNonXmlCharPolicy(contentNonXmlCharPolicy);
        driver.setNamePolicy(namePolicy);
        driver.setXmlnsPolicy(xmlnsPolicy);
        driver.tokenize(is);
        Document document = treeBuilder.getDocument();
        // instructions outside the elements were noted without a node: they stand in the document
        for (int i = 0; i < instructions.size(); i++) {
            if (instructions.get(i).getNode() == null) {
                instructions.set(i, new InstructionContainer(document, instructions.get(i).getInstruction()));
            }
        }
        return document;
    }

    /**
     * Parses markup as the content of an element with the given local name and namespace (the
     * HTML5 fragment parsing algorithm).
     */
    public DocumentFragment parseFragment(InputSource is, String contextLocal, String contextNamespace)
            throws SAXException, IOException {
        instructions.clear();
        Builder treeBuilder = new Builder();
        treeBuilder.setIgnoringComments(ignoringComments);
        treeBuilder.setScriptingEnabled(scriptingEnabled);
        treeBuilder.setNamePolicy(namePolicy);
        treeBuilder.setErrorHandler(errorHandler);
        treeBuilder.setFragmentContext(contextLocal.intern(), contextNamespace.intern(), null, false);
        Driver driver = new Driver(new ErrorReportingTokenizer(treeBuilder));
        driver.setErrorHandler(errorHandler);
        driver.setCommentPolicy(commentPolicy);
        driver.setContentSpacePolicy(contentSpacePolicy);
        driver.setContentNonXmlCharPolicy(contentNonXmlCharPolicy);
        driver.setNamePolicy(namePolicy);
        driver.setXmlnsPolicy(xmlnsPolicy);
        driver.tokenize(is);
        return treeBuilder.getDocumentFragment();
    }

    /**
     * @return the processing instructions of the last parsed document, in document order
     */
    public InstructionContainer[] getProcessingInstructions() {
        return instructions.toArray(new InstructionContainer[instructions.size()]);
    }

    @Override
    public Document newDocument() {
        return implementation.createDocument(null, null, null);
    }

    @Override
    public DOMImplementation getDOMImplementation() {
        return implementation;
    }

    @Override
    public boolean isNamespaceAware() {
        return true;
    }

    @Override
    public boolean isValidating() {
        return false;
    }

    @Override
    public void setEntityResolver(EntityResolver er) {
        // HTML5 parsing resolves no entities
    }

    @Override
    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    public void setIgnoringComments(boolean ignoringComments) {
        this.ignoringComments = ignoringComments;
    }

    public void setScriptingEnabled(boolean scriptingEnabled) {
        this.scriptingEnabled = scriptingEnabled;
    }

    public boolean isScriptingEnabled() {
        return scriptingEnabled;
    }

    public void setXmlnsPolicy(XmlViolationPolicy xmlnsPolicy) {
        this.xmlnsPolicy = xmlnsPolicy;
    }

    public XmlViolationPolicy getXmlnsPolicy() {
        return xmlnsPolicy;
    }

    /**
     * Kept for the callers; the DOM is only returned once the whole document is parsed, so the
     * policy has no effect here.
     */
    public void setStreamabilityViolationPolicy(XmlViolationPolicy streamabilityViolationPolicy) {
        this.streamabilityViolationPolicy = streamabilityViolationPolicy;
    }

    public XmlViolationPolicy getStreamabilityViolationPolicy() {
        return streamabilityViolationPolicy;
    }

    private final class Builder extends DOMTreeBuilder {

        private final Map<Element, LocatorImpl> ends = new IdentityHashMap<Element, LocatorImpl>();

        Builder() {
            super(implementation);
        }

        @Override
        protected Element createElement(String ns, String name, HtmlAttributes attributes) throws SAXException {
            Element element = super.createElement(ns, name, HtmlAttributes.EMPTY_ATTRIBUTES);
            setAttributes(element, attributes, false);
            return element;
        }

        @Override
        protected Element createHtmlElementSetAsRoot(HtmlAttributes attributes) throws SAXException {
            Element element = super.createHtmlElementSetAsRoot(HtmlAttributes.EMPTY_ATTRIBUTES);
            setAttributes(element, attributes, false);
            return element;
        }

        @Override
        protected void addAttributesToElement(Element element, HtmlAttributes attributes) throws SAXException {
            setAttributes(element, attributes, true);
        }

        /**
         * Sets the attributes as the library's builder does, except the xmlns attributes that the xmlns
         * policy ALLOW keeps: the tokenizer gives them no namespace on HTML elements, so they are set
         * through setAttribute, which places them in the xmlns namespace that the DOM requires of that name.
         */
        private void setAttributes(Element element, HtmlAttributes attributes, boolean onlyMissing)
                throws SAXException {
            try {
                for (int i = 0; i < attributes.getLength(); i++) {
                    String uri = attributes.getURI(i);
                    String localName = attributes.getLocalName(i);
                    String value = attributes.getValue(i);
                    if (uri.isEmpty() && (localName.equals("xmlns") || localName.startsWith("xmlns:"))) {
                        if (!onlyMissing || !element.hasAttribute(localName)) {
                            element.setAttribute(localName, value);
                        }
                    } else if (!onlyMissing || !element.hasAttributeNS(uri, localName)) {
                        element.setAttributeNS(uri, localName, value);
                        if (!onlyMissing && "ID".equals(attributes.getType(i))) {
                            element.setIdAttributeNS(null, localName, true);
                        }
                    }
                }
            } catch (DOMException e) {
                fatal(e);
            }
        }

        @Override
        protected void elementPushed(String ns, String name, Element node) throws SAXException {
            super.elementPushed(ns, name, node);
            if (listener != null) {
                LocatorImpl end = new LocatorImpl(tokenizer);
                ends.put(node, end);
                listener.handleStartTag(node, new LocatorImpl(tokenizer), end);
            }
        }

        @Override
        protected void elementPopped(String ns, String name, Element node) throws SAXException {
            super.elementPopped(ns, name, node);
            LocatorImpl end = ends.remove(node);
            if (end != null) {
                end.setLineNumber(tokenizer.getLineNumber());
                end.setColumnNumber(tokenizer.getColumnNumber());
            }
        }

        @Override
        protected void appendComment(Element parent, String comment) throws SAXException {
            super.appendComment(parent, comment);
            noteInstruction(parent, comment);
        }

        @Override
        protected void appendCommentToDocument(String comment) throws SAXException {
            super.appendCommentToDocument(comment);
            noteInstruction(null, comment);
        }

        private void noteInstruction(Element parent, String comment) {
            if (comment.startsWith("?")) {
                instructions.add(new InstructionContainer(parent, "<" + comment + ">"));
            }
        }
    }
}
