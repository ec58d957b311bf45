package com.dallator.xml.html;

import com.dallator.apache.xerces.parsers.XMLGrammarPreparser;
import com.dallator.apache.xerces.util.XMLGrammarPoolImpl;
import com.dallator.apache.xerces.xni.XNIException;
import com.dallator.apache.xerces.xni.grammars.Grammar;
import com.dallator.apache.xerces.xni.grammars.XMLGrammarDescription;
import com.dallator.apache.xerces.xni.parser.XMLInputSource;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.security.SecurityContext;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.StyleSheetCache;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.model.style.DefaultAttributeNames;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.html.util.HtmlDoctype;
import com.dallator.xml.placeholder.Placeholder;

import java.io.IOException;
import java.net.URL;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Static helpers for recognising XHTML documents, preparsing bundled DTDs, loading the default
 * style sheet and reading or editing head content.
 */
public class HtmlDocumentUtil
{

    // CONSTANTS

    // default CSS/DTD resources
    public static final String resourceDir = SecurityContext.trusted().getResourceDir(Placeholder.class);

    public static final String xhtml1StrictDtdPath = resourceDir + "xhtml1-strict.dtd";
    public static final String xhtml1StrictPublicId = HtmlDoctype.XHTML_1_STRICT.getPublicId();
    /**
     * The system IDs are the identifiers as declared in a DOCTYPE; the DTD content itself comes
     * from the matching resource path, not from this URL.
     */
    public static final String xhtml1StrictSystemId = "http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd";

    public static final String xhtml1TransitionalDtdPath = resourceDir + "xhtml1-transitional.dtd";
    public static final String xhtml1TransitionalCssPath = resourceDir + "xhtml1-transitional.css";
    public static final String xhtml1TransitionalPublicId = HtmlDoctype.XHTML_1_TRANSITIONAL.getPublicId();
    public static final String xhtml1TransitionalSystemId = "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd";

    public static final String xhtml11DtdPath = resourceDir + "xhtml11.dtd";
    public static final String xhtml11PublicId = HtmlDoctype.XHTML_11.getPublicId();
    public static final String xhtml11SystemId = "http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd";

    // METHODS

    /**
     * Returns whether the identified document is of the respective DOCTYPE. This method checks that the document is not
     * <code>null</code>, that the DOCTYPE of the document is not <code>null</code>, that the DOCTYPE name is <code>html</code>, that the
     * document root element has the tag name <code>html</code>, and that the DOCTYPE public ID is of the respective value.
     *
     * @param document Identifies a document to be checked. The document may be <code>null</code>. If it is <code>null</code>, this method
     * returns <code>false</code>.
     * @param type Represents the respective DOCTYPE public ID.
     * @return Returns whether the identified document is of the respective DOCTYPE.
     */
    public static boolean matchesPublicId(Document document, String type)
    {
        // A null type returns false rather than throwing, so callers may pass an unknown public
        // ID.
        if (document == null || type == null)
        {
            // no document or type
            return false;
        }

        DocumentType docType = document.getDoctype();

        Element documentElement = document.getDocumentElement();

        if (docType == null || documentElement == null)
        {
            // ensure actual DOCTYPE is available and document element is set
            return false;
        }

        String docTypeName = docType.getName();
        String docTypePublicId = docType.getPublicId();
        String docElementLocalName = documentElement.getTagName();

        // DOM getters may return null for these names; any null means no match rather than an
        // exception.
        if (docTypeName == null || docTypePublicId == null || docElementLocalName == null)
        {
            // ensure actual DOCTYPE and document element are completely specified
            return false;
        }

        // All three comparisons ignore case, so "HTML" as DOCTYPE name or root tag also matches.
        if (docTypeName.equalsIgnoreCase("html")
                && docElementLocalName.equalsIgnoreCase("html")
                && docTypePublicId.equalsIgnoreCase(type))
        {
            // correct document
            return true;
        }
        else
        {
            // wrong document
            return false;
        }
    }

    /**
     * Returns whether the identified document is of DOCTYPE XHTML 1.0 Strict. This method checks that the document is not <code>null</code>,
     * that the DOCTYPE of the document is not <code>null</code>, that the DOCTYPE name is <code>html</code>, that the document root element has
     * the tag name <code>html</code>, and that the DOCTYPE public ID is the one of <code>HtmlDoctype.XHTML_1_STRICT</code>.
     *
     * @param document Identifies a document to be checked. The document may be <code>null</code>. If it is <code>null</code>, this method
     * returns <code>false</code>.
     * @return Returns whether the identified document is of DOCTYPE XHTML 1.0 Strict.
     */
    public static boolean isXhtml1Strict(Document document)
    {
        return matchesPublicId(document, xhtml1StrictPublicId);
    }

    /**
     * Returns whether the identified document is of DOCTYPE XHTML 1.0 Transitional. This method checks that the document is not
     * <code>null</code>, that the DOCTYPE of the document is not <code>null</code>, that the DOCTYPE name is <code>html</code>, that the
     * document root element has the tag name <code>html</code>, and that the DOCTYPE public ID is the one of
     * <code>HtmlDoctype.XHTML_1_TRANSITIONAL</code>.
     *
     * @param document Identifies a document to be checked. The document may be <code>null</code>. If it is <code>null</code>, this method
     * returns <code>false</code>.
     * @return Returns whether the identified document is of DOCTYPE XHTML 1.0 Transitional.
     */
    public static boolean isXhtml1Transitional(Document document)
    {
        return matchesPublicId(document, xhtml1TransitionalPublicId);
    }

    /**
     * Returns whether the identified document is of DOCTYPE XHTML 1.1. This method checks that the document is not <code>null</code>, that the
     * DOCTYPE of the document is not <code>null</code>, that the DOCTYPE name is <code>html</code>, that the document root element has the
     * tag name <code>html</code>, and that the DOCTYPE public ID is the one of <code>HtmlDoctype.XHTML_11</code>.
     *
     * @param document Identifies a document to be checked. The document may be <code>null</code>. If it is <code>null</code>, this method
     * returns <code>false</code>.
     * @return Returns whether the identified document is of DOCTYPE XHTML 1.1.
     */
    public static boolean isXhtml11(Document document)
    {
        return matchesPublicId(document, xhtml11PublicId);
    }

    /**
     * Checks whether 'load-external-dtd' property is explicitly set to <code>false</code>.
     *
     * @param properties Represents a set of configuration parameters or <code>null</code>.
     * @return Returns <code>true</code> if 'load-external-dtd' property is explicitly set to <code>false</code>. Otherwise, the method
     * returns <code>false</code>.
     */
    private static boolean isExternalDtdLoadingDisabled(Map<?, ?> properties)
    {
        // Only a Boolean value counts; a string "false" or any other type leaves external DTD
        // loading treated as enabled.
        if (properties != null)
        {
            Object value = properties.get("http://apache.org/xml/features/nonvalidating/load-external-dtd");
            if (value instanceof Boolean)
            {
                if (((Boolean) value).booleanValue() == false)
                {
                    // 'load-external-dtd' = false
                    return true;
                }
            }
        }

        // no such specification or 'load-external-dtd' = true
        return false;
    }

    /**
     * Checks whether the identified document has a system ID.
     *
     * @param document Represents the identified document or <code>null</code>.
     * @return Returns <code>true</code> if the document type has a system ID. Otherwise, the method returns <code>false</code>.
     */
    private static boolean hasSystemId(Document document)
    {
        // A null document, missing DOCTYPE or missing system ID all give false.
        if (document != null)
        {
            DocumentType docType = document.getDoctype();
            if (docType != null && docType.getSystemId() != null)
            {
                // system ID is specified
                return true;
            }
        }

        // no document or no DOCTYPE or no system ID
        return false;
    }

    /**
     * Preparses the respective DTD from the identified location and stores the resulting grammar in the identified grammar pool.
     *
     * @param resolvedSystemId Identifies the expanded system ID of the DTD. This is the URL to the DTD resource.
     * @param docTypePublicId Identifies the DOCTYPE public ID that is declared in the DOCTYPE specifier.
     * @param docTypeSystemId Identifies the DOCTYPE system ID that is declared in the DOCTYPE specifier.
     * @param baseSystemId Identifies the system ID of the referencing document (typically the location of document going to be parsed).
     * @param grammarPool Identifies the grammar pool where the resulting DTD-grammar is cached.
     * @throws XNIException Indicates an error that occurred during parsing.
     * @throws IOException Indicates an I/O error that occurred during parsing.
     */
    public static void preparseGrammar(String resolvedSystemId, String docTypePublicId,
            String docTypeSystemId, String baseSystemId, XMLGrammarPoolImpl grammarPool) throws XNIException, IOException
    {
        // A null location or pool makes this a silent no-op instead of an error.
        if (resolvedSystemId == null || grammarPool == null)
        {
            // nothing to do
            return;
        }

        // define resource to be preparsed
        XMLInputSource source;
        source = new XMLInputSource(null, resolvedSystemId, null);

        // initialize parser
        XMLGrammarPreparser preparser = new XMLGrammarPreparser();
        // Only the DTD preparser is registered; the null argument lets the preparser pick its
        // default loader.
        preparser.registerPreparser(XMLGrammarDescription.XML_DTD, null);
        // Setting the pool here makes the preparsed grammar land in the caller's pool, which is
        // the only output of this method.
        preparser.setProperty("http://apache.org/xml/properties/internal/grammar-pool", grammarPool);
        preparser.setFeature("http://xml.org/sax/features/namespaces", true);
        preparser.setFeature("http://xml.org/sax/features/validation", true);
        // Reads the bundled DTD from resolvedSystemId, not from the declared system ID.
        Grammar dtd = preparser.preparseGrammar(XMLGrammarDescription.XML_DTD, source);

        // Overwrites the description after preparsing so that the cached grammar is looked up
        // under the identifiers a parsed DOCTYPE declares. Without this, a later parse would look
        // for the resource path and miss the cache.
        XMLGrammarDescription desc = dtd.getGrammarDescription();
        desc.setPublicId(docTypePublicId);
        desc.setExpandedSystemId(docTypeSystemId); // this is the system ID as declared in the DOCTYPE specifier
        desc.setBaseSystemId(baseSystemId);
    }

    /**
     * Preparses the default DTD XHTML 1.0 Strict available from the resources and stores the resulting grammar in the identified grammar pool.
     *
     * @param grammarPool Identifies the grammar pool where the resulting DTD-grammar is cached.
     * @param baseSystemId Identifies the system ID of the referencing document (typically the location of document going to be parsed).
     * @throws XNIException Indicates an error that occurred during parsing.
     * @throws IOException Indicates an I/O error that occurred during parsing.
     */
    public static void preparseXhtml1Strict(XMLGrammarPoolImpl grammarPool, String baseSystemId) throws XNIException, IOException
    {
        preparseGrammar(xhtml1StrictDtdPath, xhtml1StrictPublicId, xhtml1StrictSystemId, baseSystemId, grammarPool);
    }

    /**
     * Preparses the default DTD XHTML 1.0 Transitional available from the resources and stores the resulting grammar in the identified grammar
     * pool.
     *
     * @param grammarPool Identifies the grammar pool where the resulting DTD-grammar is cached.
     * @param baseSystemId Identifies the system ID of the referencing document (typically the location of document going to be parsed).
     * @throws XNIException Indicates an error that occurred during parsing.
     * @throws IOException Indicates an I/O error that occurred during parsing.
     */
    public static void preparseXhtml1Transitional(XMLGrammarPoolImpl grammarPool, String baseSystemId) throws XNIException, IOException
    {
        preparseGrammar(xhtml1TransitionalDtdPath, xhtml1TransitionalPublicId, xhtml1TransitionalSystemId, baseSystemId, grammarPool);
    }

    /**
     * Preparses the default DTD XHTML 1.1 available from the resources and stores the resulting grammar in the identified grammar pool.
     *
     * @param grammarPool Identifies the grammar pool where the resulting DTD-grammar is cached.
     * @param baseSystemId Identifies the system ID of the referencing document (typically the location of document going to be parsed).
     * @throws XNIException Indicates an error that occurred during parsing.
     * @throws IOException Indicates an I/O error that occurred during parsing.
     */
    public static void preparseXhtml11(XMLGrammarPoolImpl grammarPool, String baseSystemId) throws XNIException, IOException
    {
        preparseGrammar(xhtml11DtdPath, xhtml11PublicId, xhtml11SystemId, baseSystemId, grammarPool);
    }

    /**
     * Loads the default CSS definitions for XHTML 1.0 Transitional. This method loads the style sheet from the resource
     * <code>xhtml1-transitional.css</code>.
     *
     * @return Returns the default CSS style sheet loaded from the resource <code>xhtml1-transitional.css</code>.
     * @throws IOException Indicates an I/O exception while reading the style sheet.
     */
    public static CSSStyleSheetImpl loadDefaultStyleSheet() throws IOException
    {
        // Throws MalformedURLException, an IOException, if the resource path is not a valid URL.
        CSSStyleSheetImpl sheet = StyleSheetCache.load(new URL(xhtml1TransitionalCssPath));
        // Fixed label so the sheet can be identified in style sheet source info.
        sheet.getSourceInfo().setIdentifier("HTML Style Sheet");
        return sheet;
    }

    /**
     * Configures the mandatory parts of the identified document. This involves configuring the document's style sheet and the style resolver.
     *
     * @param styleResolver Identifies a configurable <code>StyleResolver</code> object.
     * @param parseResult Identifies the configurable parsing result.
     * @param defaultSheet Represents the default CSS style sheet for the document or <code>null</code>. In the latter case, the default CSS
     * style sheet (<code>xhtml1-transitional.css</code>) is loaded from the default location.
     * @throws RuntimeException Indicates an I/O exception while reading the style sheet.
     */
    public static void configureDocument(StyleResolver styleResolver, ParseResult parseResult, CSSStyleSheetImpl defaultSheet)
    {
        // Returns without configuring anything when either argument is null.
        if (styleResolver == null || parseResult == null)
        {
            // nothing to do
            return;
        }

        CSSStyleSheetImpl sheet;

        // retrieve document just parsed
        PSVIDocumentImplExt document = parseResult.getDocument();

        // set document to style resolver
        styleResolver.attach(document);

        // configure CSS and document depending on parsing result
        if (parseResult.getMode() == 0)
        {
            // When the DTD will be loaded it can declare the ID attribute; otherwise "id" is named
            // explicitly so ID lookups still work, but only if the configuration is a
            // DefaultAttributeNames.
            if (hasSystemId(document) && (!isExternalDtdLoadingDisabled(parseResult.getAttributes())))
            {
                // system ID available and external DTD loading not disabled: nothing to configure
            }
            else if (styleResolver.getConfiguration() instanceof DefaultAttributeNames)
            {
                // declare the 'id' attribute name explicitly
                ((DefaultAttributeNames) styleResolver.getConfiguration()).setIdAttributeName("id");
            }
        }
        else
        {
            // ensure we have the default style sheet (CSS) loaded
            try
            {
                if (defaultSheet == null)
                {
                    // Loaded on every call that passes null; callers configuring many documents
                    // can pass a preloaded sheet to avoid repeated reads.
                    defaultSheet = loadDefaultStyleSheet();
                }
            }
            catch (IOException ex)
            {
                // Wrapped unchecked because this method declares no checked exceptions.
                throw new RuntimeException(ex);
            }

            sheet = defaultSheet;

            if (sheet != null)
            {
                // we have a valid CSS style sheet: add sheet to resolver
                styleResolver.addAgentSheet(sheet);
            }
        }
    }

    public static Node getHeadElement(Document document)
    {
        if (document == null)
        {
            return null;
        }
        Element htmlElement = document.getDocumentElement();
        if (htmlElement == null)
        {
            return null;
        }
        // The root must be named "html", ignoring case, or no head is searched for.
        if (!NodeUtils.getNodeLocalName(htmlElement).equalsIgnoreCase("html"))
        {
            return null;
        }
        // Finds only a direct child of the root, not a nested head.
        return NodeUtils.findChildByLocalName(htmlElement, "head", true);
    }

    public static Node getBodyElement(Document document)
    {
        if (document == null)
        {
            return null;
        }
        Element htmlElement = document.getDocumentElement();
        if (htmlElement == null)
        {
            return null;
        }
        if (!NodeUtils.getNodeLocalName(htmlElement).equalsIgnoreCase("html"))
        {
            return null;
        }
        return NodeUtils.findChildByLocalName(htmlElement, "body", true);
    }

    public static String getTitle(Document document)
    {
        Node headElement = getHeadElement(document);
        if (headElement == null)
        {
            return null;
        }
        Node titleElement = NodeUtils.findChildByLocalName(headElement, "title", true);
        // Returns null, not an empty string, when there is no head or no title.
        return titleElement != null ? NodeUtils.getTextContent(titleElement) : null;
    }

    public static String getTrimmedTitle(Document document)
    {
        String title = getTitle(document);
        // Example: "  My   Page\n" becomes "My Page", assuming collapseWhitespace folds runs into
        // one space.
        return title != null ? StringUtils.collapseWhitespace(title.trim()) : null;
    }

    public static String getBaseHref(Document document)
    {
        Node headElement = getHeadElement(document);
        if (headElement == null)
        {
            return null;
        }
        Node baseElement = NodeUtils.findChildByLocalName(headElement, "base", true);
        // Only the first base element found is read; null when it or its href is absent.
        return baseElement != null ? NodeUtils.getAttribute(baseElement, "href", null, true) : null;
    }

    /**
     * Sets the identified meta data of a document.
     *
     * @param document Represents the document to modified.
     * @param httpEquiv Represents the value of attribute <code>http-equiv</code>. Specify <code>null</code> if attribute is not required.
     * @param name Represents the value of attribute <code>name</code>. Specify <code>null</code> if attribute is not required.
     * @param useHttpEquiv If <code>true</code> an existing <code>meta</code> element is looked up by its <code>http-equiv</code> attribute.
     * Otherwise, it is looked up by its <code>name</code> attribute.
     * @param content Represents the value of attribute <code>content</code>. Specify <code>null</code> if attribute is not required.
     * @param scheme Represents the value of attribute <code>scheme</code>. Specify <code>null</code> if attribute is not required.
     */
    public static void setMeta(Document document, String httpEquiv, String name, boolean useHttpEquiv, String content, String scheme)
    {
        if (document == null)
        {
            return;
        }
        Element htmlElement = document.getDocumentElement();
        // No null check on htmlElement, so a document without a root element fails here.
        if (!NodeUtils.getNodeLocalName(htmlElement).equalsIgnoreCase("html"))
        {
            return;
        }
        Node headElement = NodeUtils.findChildByLocalName(htmlElement, "head", true);
        if (headElement == null)
        {
            // A missing head is created in the root's namespace and placed first, so it precedes
            // body.
            headElement = document.createElementNS(
                NodeUtils.getEffectiveNamespace(htmlElement),
                "head");
            htmlElement.insertBefore(headElement, htmlElement.getFirstChild());
        }
        if (headElement == null)
        {
            return;
        }
        // look up an existing "meta" element in the head of the document, or create one
        Node metaElement;
        // Lookup uses only one key; e.g. useHttpEquiv true with httpEquiv "refresh" finds the meta
        // with http-equiv="refresh" regardless of its name.
        if (useHttpEquiv)
        {
            metaElement = NodeUtils.findChildByNameAndAttribute(headElement, "meta", "http-equiv", httpEquiv, true);
        }
        else
        {
            metaElement = NodeUtils.findChildByNameAndAttribute(headElement, "meta", "name", name, true);
        }
        if (metaElement == null)
        {
            metaElement = document.createElementNS(
                NodeUtils.getEffectiveNamespace(headElement),
                "meta");
            // New meta elements go first in head, ahead of title and other content.
            headElement.insertBefore(metaElement, headElement.getFirstChild());
        }
        if (metaElement != null)
        {
            // set or remove each attribute of the "meta" element
            if (httpEquiv != null)
            {
                NodeUtils.setAttribute(metaElement, "http-equiv", httpEquiv, true);
            }
            else
            {
                NodeUtils.removeAttribute(metaElement, "http-equiv", true);
            }
            if (name != null)
            {
                NodeUtils.setAttribute(metaElement, "name", name, true);
            }
            else
            {
                NodeUtils.removeAttribute(metaElement, "name", true);
            }
            if (content != null)
            {
                NodeUtils.setAttribute(metaElement, "content", content, true);
            }
            else
            {
                NodeUtils.removeAttribute(metaElement, "content", true);
            }
            if (scheme != null)
            {
                NodeUtils.setAttribute(metaElement, "scheme", scheme, true);
            }
            else
            {
                NodeUtils.removeAttribute(metaElement, "scheme", true);
            }
        }
    }

}
