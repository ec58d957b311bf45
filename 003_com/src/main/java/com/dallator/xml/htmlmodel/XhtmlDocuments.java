/*
 * Holds static helpers for XHTML documents: it recognises the XHTML 1.0 Strict, 1.0 Transitional
 * and 1.1 doctypes by public identifier, preparses their bundled DTDs into a Xerces grammar pool,
 * loads the bundled default CSS sheet, and reads or edits head content. Every resource path is
 * built from one resource directory, resolved when the class loads. The default style sheet comes
 * through a nested holder class whose static initializer reads its bytes once, on first use. The
 * head, body, title, base and meta helpers share one rule: the root must be named html, and child
 * elements are found under it by local name.
 */
package com.dallator.xml.htmlmodel;

import com.dallator.apache.xerces.parsers.XMLGrammarPreparser;
import com.dallator.apache.xerces.util.XMLGrammarPoolImpl;
import com.dallator.apache.xerces.xni.XNIException;
import com.dallator.apache.xerces.xni.grammars.XMLGrammarDescription;
import com.dallator.apache.xerces.xni.parser.XMLInputSource;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.dom.SourceInfo;
import com.dallator.security.SecurityContext;
import com.dallator.util.ResourceIo;
import com.dallator.util.ResourceType;
import com.dallator.util.StyleSheetCache;
import com.dallator.util.TextUtils;
import com.dallator.util.dom.NodeUtils;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.html.util.HtmlDoctype;
import com.dallator.xml.core.model.style.CSSStyledDocument;
import com.dallator.xml.core.model.style.CssAttributeConfig;
import com.dallator.xml.placeholder.Placeholder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XhtmlDocuments {

    /**
     * Resolved once at class initialization. The DTD and CSS paths below are plain string
     * concatenations onto this value, so any separator must already be part of it.
     */
    public  static final String resourceDir = SecurityContext.trusted().getResourceDir(Placeholder.class);

    /**
     * Local file of the Strict DTD. preparseGrammar parses it, then labels the resulting grammar
     * with the public and system identifiers that follow.
     */
    public  static final String strictDtdPath = resourceDir+"xhtml1-strict.dtd";
    public  static final String strictPublicId = HtmlDoctype.XHTML_1_STRICT.getPublicId();
    public  static final String strictSystemId = "http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd";

    /**
     * The transitional CSS path is also the source of the default user-agent style sheet loaded by
     * StyleSheetHolder.
     */
    public  static final String transitionalDtdPath = resourceDir+"xhtml1-transitional.dtd";
    public  static final String transitionalCssPath = resourceDir+"xhtml1-transitional.css";
    public  static final String transitionalPublicId = HtmlDoctype.XHTML_1_TRANSITIONAL.getPublicId();
    public  static final String transitionalSystemId = "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd";

    public  static final String xhtml11DtdPath = resourceDir+"xhtml11.dtd";
    public  static final String xhtml11PublicId = HtmlDoctype.XHTML_11.getPublicId();
    public  static final String xhtml11SystemId = "http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd";

    /**
     * Returns true only when doc, ident, the doctype, the root element and the doctype's name,
     * public id and root tag are all non-null, both names equal "html" ignoring case, and the
     * public id equals ident ignoring case. The system id is not consulted. Example: doctype name
     * "HTML", root tag "html" and a matching public id give true; a root tag of "svg" gives false
     * whatever the public id.
     */
    public static boolean matchesDoctype(Document doc, String ident) {
    	if ((doc != null) && (ident != null)) {
    		DocumentType doctype = doc.getDoctype();
    		Element root = doc.getDocumentElement();
    		if ((doctype != null) && (root != null)) {
    			String rootName = doctype.getName();
    			String publicId = doctype.getPublicId();
    			String rootTag = root.getTagName();
	    		if ((rootName != null) && (publicId != null) && (rootTag != null)) {
	    			if ("html".equalsIgnoreCase(rootName) && "html".equalsIgnoreCase(rootTag)) {
	    				if (publicId.equalsIgnoreCase(ident)) {
	    					return true;
	    				}
	    			}
	            }
    		}
    	}
        return false;
    }

    public static boolean isXhtml1Strict(Document doc) {
    	return matchesDoctype(doc, strictPublicId);
    }

    public static boolean isXhtml1Transitional(Document doc) {
    	return matchesDoctype(doc, transitionalPublicId);
    }

    public static boolean isXhtml11(Document doc) {
    	return matchesDoctype(doc, xhtml11PublicId);
    }

    /**
     * Returns true only when the bindings hold a Boolean false under the Xerces load-external-dtd
     * feature key. A null map, a missing key or a non-Boolean value all count as loading enabled
     * and give false.
     */
    private static boolean isExternalDtdDisabled(Map<?,?> bindings) {
        if (bindings != null) {
            Object load = bindings.get("http://apache.org/xml/features/nonvalidating/load-external-dtd");
            if (load instanceof Boolean) {
                Boolean isLoad = (Boolean) load;
                if (!isLoad.equals(true)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * True when the document has a doctype that declares a system id; a null document or a missing
     * doctype gives false.
     */
    private static boolean hasSystemId(Document doc) {
        if (doc != null) {
            DocumentType doctype = doc.getDoctype();
            if (doctype != null) {
                if (doctype.getSystemId() != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Does nothing when dtdPath or grammarPool is null. Otherwise it parses the DTD at dtdPath,
     * then overwrites the description of the parsed grammar with the given public id, expanded
     * system id and base system id.
     */
    public static void preparseGrammar(String dtdPath, String publicId, String systemId, String baseSystemId, XMLGrammarPoolImpl grammarPool) throws XNIException, IOException {
        if ((dtdPath != null) && (grammarPool != null)) {
            XMLGrammarPreparser preparser = new XMLGrammarPreparser();
            // A null loader asks the preparser to use its default DTD loader.
            preparser.registerPreparser(XMLGrammarDescription.XML_DTD, null);
            // The pool is set before parsing so that the grammar produced by preparseGrammar is
            // stored in this pool.
            preparser.setProperty("http://apache.org/xml/properties/internal/grammar-pool", grammarPool);
            preparser.setFeature("http://xml.org/sax/features/namespaces", true);
            preparser.setFeature("http://xml.org/sax/features/validation", true);
            // The DTD is read from dtdPath as its system id, with no public id or base; the
            // identifiers are set afterwards on the returned description.
            XMLGrammarDescription grammarDescr = preparser.preparseGrammar(XMLGrammarDescription.XML_DTD, new XMLInputSource(null, dtdPath, null)).getGrammarDescription();
            grammarDescr.setPublicId(publicId);
            grammarDescr.setExpandedSystemId(systemId);
            grammarDescr.setBaseSystemId(baseSystemId);
        }
    }

    public static void preparseXhtml1Strict(XMLGrammarPoolImpl grammarPool, String baseSystemId) throws XNIException, IOException {
        preparseGrammar(strictDtdPath, strictPublicId, strictSystemId, baseSystemId, grammarPool);
    }

    public static void preparseXhtml1Transitional(XMLGrammarPoolImpl grammarPool, String baseSystemId) throws XNIException, IOException {
        preparseGrammar(transitionalDtdPath, transitionalPublicId, transitionalSystemId, baseSystemId, grammarPool);
    }

    public static void preparseXhtml11(XMLGrammarPoolImpl grammarPool, String baseSystemId) throws XNIException, IOException {
        preparseGrammar(xhtml11DtdPath, xhtml11PublicId, xhtml11SystemId, baseSystemId, grammarPool);
    }

    /**
     * Delegating to the nested holder delays reading the CSS bytes until the first call, because
     * the holder's static initializer runs only then.
     */
    public static CSSStyleSheetImpl loadDefaultStyleSheet() throws IOException {
        return StyleSheetHolder.loadStyleSheet();
    }

    private static class StyleSheetHolder {

        /**
         * Read once during holder initialization. It stays null when the read throws IOException,
         * and that null is passed on to StyleSheetCache.load on every call.
         */
        private static final byte[] styleSheetBytes;
        
        static {
            byte[] result = null;
            try {
                result = ResourceIo.readUrlBytes(styleSheetUrl());
            } catch (IOException consume) {
                // leave result null
            }
            styleSheetBytes = result;
        }

        public static CSSStyleSheetImpl loadStyleSheet() throws IOException {
            // The sheet is labelled and sealed only while its SourceInfo is unsealed, so the
            // identifier is set at most once per SourceInfo, even when later calls return a sheet
            // that is already labelled.
            CSSStyleSheetImpl result = StyleSheetCache.load(styleSheetUrl(), styleSheetBytes);
            if (result.isSourceInfoEnabled()) {
                SourceInfo info = result.getSourceInfo();
                if (!info.isSealed()) {
                    info.setIdentifier("HTML Style Sheet");
                    info.seal();
                }
            }
            return result;
        }

        private static URL styleSheetUrl() throws MalformedURLException {

            // Builds a fresh URL for the transitional CSS as an internal resource on each call;
            // both the static initializer and loadStyleSheet use it.
            return SecurityContext.trusted().withResourceType(ResourceType.INTERNAL).newURL(transitionalCssPath);
        }

    }

    /**
     * Does nothing when cssDocument or parseState is null. At level 0 it can only adjust the id
     * attribute name; at any other level it only adds the user-agent sheet. The parsed document is
     * attached in both cases, and an IOException from loading the sheet is rethrown as a
     * RuntimeException.
     */
    public static void applyDocumentSettings(CSSStyledDocument cssDocument, ParseState parseState, CSSStyleSheetImpl defaultStyleSheet) {
        if ((cssDocument != null) && (parseState != null)) {
            PSVIDocumentImplExt document = parseState.getDocument();
            cssDocument.attachDocument(document);
            if (parseState.getLevel() == 0) {
                // Without a system id, or with external DTD loading switched off, no external DTD
                // is read to declare ID attributes, so "id" is named explicitly. The change
                // applies only when the configuration is a CssAttributeConfig.
                if (!hasSystemId(document) || isExternalDtdDisabled(parseState.getBindings())) {
                    if (cssDocument.getConfiguration() instanceof CssAttributeConfig) {
                        CssAttributeConfig config = (CssAttributeConfig) cssDocument.getConfiguration();
                        config.setIdAttributeName("id");
                    }
                }
            } else {
                try {
                    CSSStyleSheetImpl cssStyleSheet = defaultStyleSheet;
                    if (cssStyleSheet == null) {
                        // A null argument falls back to the bundled default sheet, loaded through
                        // the holder.
                        cssStyleSheet = loadDefaultStyleSheet();
                    }
                    if (cssStyleSheet != null) {
                        cssDocument.addUserAgentSheet(cssStyleSheet);
                    }
                } catch (IOException iox) {
                    throw new RuntimeException(iox);
                }
            }
        }
    }

    /**
     * Returns null when the document is null, has no root, or has a root whose local name (or
     * name) is not "html", ignoring case. In every other case the result comes from
     * findChildByLocalName.
     */
    public static Node getHead(Document doument) {
        if (doument != null) {
            Element root = doument.getDocumentElement();
            if (root != null) {
                if (NodeUtils.getNodeLocalNameOrName(root).equalsIgnoreCase("html")) {
                    return NodeUtils.findChildByLocalName(root, "head", true);
                }
            }
        }
        return null;
    }

    public static Node getBody(Document document) {
        if (document != null) {
            Element root = document.getDocumentElement();
            if (root != null) {
                if (NodeUtils.getNodeLocalNameOrName(root).equalsIgnoreCase("html")) {
                    return NodeUtils.findChildByLocalName(root, "body", true);
                }
            }
        }
        return null;
    }

    /**
     * Returns null when there is no head or no title; otherwise it returns whatever
     * getTextContentOrEmpty yields for the title, without trimming.
     */
    public static String getTitle(Document document) {
        Node head = getHead(document);
        if (head != null) {
            Node title = NodeUtils.findChildByLocalName(head, "title", true);
            if (title != null) {
                return NodeUtils.getTextContentOrEmpty(title);
            }
        }
        return null;
    }

    public static String getTrimmedTitle(Document document) {
        String title = getTitle(document);
        if (title!=null) {
            // Trimming runs before collapsing, so whitespace at the ends is removed rather than
            // reduced.
            return TextUtils.collapseWhitespace(title.trim());
        }
        return null;
    }

    public static String getBaseHref(Document document) {
        Node head = getHead(document);
        if (head != null) {
            Node baseTag = NodeUtils.findChildByLocalName(head, "base", true);
            if (baseTag != null) {
                // Gives the href value of the base element, with null as the default; a missing
                // head or base also gives null.
                return NodeUtils.getAttributeValueOrDefault(baseTag, "href", null, true);
            }
        }
        return null;
    }

    /**
     * useIdent picks the lookup key: a meta with http-equiv equal to ident, or else a meta with
     * name equal to name. All four attributes are then set or removed from the arguments,
     * whichever key was used. Example: (doc, "Content-Type", null, true, "text/html", null) finds
     * or creates meta http-equiv="Content-Type", sets content to "text/html" and removes name and
     * scheme. A root not named html leaves the document unchanged.
     */
    public static void setMetaTags(Document doc, String ident, String name, boolean useIdent, String content, String scheme) {
        if (doc != null) {
            Element docElement = doc.getDocumentElement();
            String nodeName = NodeUtils.getNodeLocalNameOrName(docElement);

            if (nodeName.equalsIgnoreCase("html")) {
                Node headElement = NodeUtils.findChildByLocalName(docElement, "head", true);
                if (headElement == null) {
                    // A missing head is created in the root's namespace and placed first. If the
                    // root has no children, the DOM inserts it as the only child, because the
                    // reference node is null.
                    headElement = doc.createElementNS(NodeUtils.getNamespaceUri(docElement), "head");
                    docElement.insertBefore(headElement, docElement.getFirstChild());
                }
                if (headElement != null) {
                    Node metaElement = null;
                    if (useIdent) {
                        metaElement = NodeUtils.findChildWithAttribute(headElement, "meta", "http-equiv", ident, true);
                    } else {
                        metaElement = NodeUtils.findChildWithAttribute(headElement, "meta", "name", name, true);
                    }

                    if (metaElement == null) {
                        metaElement = doc.createElementNS(NodeUtils.getNamespaceUri(headElement), "meta");
                        // A newly created meta is inserted as the first child of head, ahead of
                        // any existing children.
                        headElement.insertBefore(metaElement, headElement.getFirstChild());
                    }

                    // Each null argument removes its attribute rather than leaving it as it was,
                    // so a reused meta ends up carrying exactly the values passed in.
                    if (metaElement != null) {
                        if (ident != null) {
                            NodeUtils.setAttributeValue(metaElement, "http-equiv", ident, true);
                        } else {
                            NodeUtils.removeAttribute(metaElement, "http-equiv", true);
                        }
                        if (name != null) {
                            NodeUtils.setAttributeValue(metaElement, "name", name, true);
                        } else {
                            NodeUtils.removeAttribute(metaElement, "name", true);
                        }
                        if (content != null) {
                            NodeUtils.setAttributeValue(metaElement, "content", content, true);
                        } else {
                            NodeUtils.removeAttribute(metaElement, "content", true);
                        }
                        if (scheme != null) {
                            NodeUtils.setAttributeValue(metaElement, "scheme", scheme, true);
                        } else {
                            NodeUtils.removeAttribute(metaElement, "scheme", true);
                        }
                    }
                }
            }
        }
    }

}
