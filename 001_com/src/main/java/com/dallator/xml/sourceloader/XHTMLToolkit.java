package com.dallator.xml.sourceloader;

import com.dallator.apache.xerces.parsers.XMLGrammarPreparser;
import com.dallator.apache.xerces.util.XMLGrammarPoolImpl;
import com.dallator.apache.xerces.xni.grammars.XMLGrammarDescription;
import com.dallator.apache.xerces.xni.parser.XMLInputSource;
import com.dallator.css.dom.CSSStyleSheetImpl;
import com.dallator.css.parser.CssParser;
import com.dallator.util.StringToolkit;
import com.dallator.util.dom.DOMToolkit;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.style.CssAttributeConfig;
import com.dallator.xml.core.model.style.StyleResolver;
import com.dallator.xml.placeholder.Placeholder;

import java.io.IOException;
import java.util.Map;

import com.dallator.w3c.css.sac.InputSource;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A toolkit for XHTML documents.
 */

public class XHTMLToolkit
{
	/**
	 * The URL to the XHTML resources.
	 */
	public final static String XHTML_RESOURCES_URL = URLToolkit.getResource(Placeholder.class, "").toString();

	/**
	 * The URL to the XHTML 1.0 Strict dtd.
	 */
	public final static String XHTML1_STRICT_DTD_URL = XHTML_RESOURCES_URL + "xhtml1-strict.dtd";

	/**
	 * The URL to the XHTML 1.0 Strict stylesheet.
	 */
	public final static String XHTML1_STRICT_CSS_URL = XHTML_RESOURCES_URL + "xhtml1-strict.css";

	/**
	 * The public id of the XHTML 1.0 Strict dtd.
	 */
	public final static String XHTML1_STRICT_PUBLIC_ID = "-//W3C//DTD XHTML 1.0 Strict//EN";

	/**
	 * The expanded system id of the XHTML 1.0 Strict dtd.
	 */
	public final static String XHTML1_STRICT_EXPANDED_SYSTEM_ID = "http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd";


	/**
	 * The URL to the XHTML 1.0 Transitional dtd.
	 */
	public final static String XHTML1_TRANSITIONAL_DTD_URL = XHTML_RESOURCES_URL + "xhtml1-transitional.dtd";

	/**
	 * The URL to the XHTML 1.0 Transitional stylesheet.
	 */
	public final static String XHTML1_TRANSITIONAL_CSS_URL = XHTML_RESOURCES_URL + "xhtml1-transitional.css";

	/**
	 * The public id of the XHTML 1.0 Transitional dtd.
	 */
	public final static String XHTML1_TRANSITIONAL_PUBLIC_ID = "-//W3C//DTD XHTML 1.0 Transitional//EN";

	/**
	 * The expanded system id of the XHTML 1.0 Transitional dtd.
	 */
	public final static String XHTML1_TRANSITIONAL_EXPANDED_SYSTEM_ID = "http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd";


	/**
	 * The URL to the XHTML 1.1 dtd.
	 */
	public final static String XHTML11_DTD_URL = XHTML_RESOURCES_URL + "xhtml11.dtd";

	/**
	 * The URL to the XHTML 1.1 stylesheet.
	 */
	public final static String XHTML11_CSS_URL = XHTML_RESOURCES_URL + "xhtml11.css";

	/**
	 * The public id of the XHTML 1.1 dtd.
	 */
	public final static String XHTML11_PUBLIC_ID = "-//W3C//DTD XHTML 1.1//EN";

	/**
	 * The expanded system id of the XHTML 1.1 dtd.
	 */
	public final static String XHTML11_EXPANDED_SYSTEM_ID = "http://www.w3.org/TR/xhtml11/DTD/xhtml11.dtd";


    /**
     * Returns true if and only a document is an XHTML document of a certain public id.
     * The public id has to be one of the following:
     * <ul>
     * <li>XHTML1_STRICT_PUBLIC_ID: the document is an XHTML document conforming to the XHTML 1.0 Strict standard</li>
     * <li>XHTML1_TRANSITIONAL_PUBLIC_ID: the document is an XHTML document conforming to the XHTML 1.0 Transitional standard</li>
     * <li>XHTML11_PUBLIC_ID: the document is an XHTML document conforming to the XHTML 1.1 standard</li>
     * </ul>
	 * The document type name, the root element name and the public id are compared
	 * case-insensitively.
     * @param document The document to test. If this document is null the method returns false.
     * @param publicId The public id to test. If the public id is null the method returns false.
     */
	public static boolean isXHTML(Document document, String publicId)
	{
		// Both checks come first so that a null document or id yields false instead of a
		// NullPointerException.
		if (document != null && publicId != null)
		{
			DocumentType docType = document.getDoctype();
			Element root = document.getDocumentElement();

			// Documents without a doctype are never reported as XHTML, even when the root is html.
			if (docType != null && root != null)
			{
				String docTypeName = docType.getName();
				String docTypePubId = docType.getPublicId();
				String rootName = root.getTagName();

				// The DOM may return null for a doctype without a public id; such a document is
				// treated as not XHTML.
				if (docTypeName != null && docTypePubId != null && rootName != null)
				{
					// The root and doctype names must both be "html" and the public id must match
					// the one asked for; all three compare case-insensitively.
					if (
						(
						docTypeName.equalsIgnoreCase("html"))
						&&
						(
						rootName.equalsIgnoreCase("html")
						)
						&&
						(
						docTypePubId.equalsIgnoreCase(publicId)
						))
						return true;
				}
			}
		}

		return false;
	}


    /**
     * Returns true if and only a document is an XHTML 1.0 Strict document.
     * @param document The document to test. If this document is null the method returns false.
     */
	public static boolean isXHTML1Strict(Document document)
	{
		return isXHTML(document, XHTML1_STRICT_PUBLIC_ID);
	}


    /**
     * Returns true if and only a document is an XHTML 1.0 Transitional document.
     * @param document The document to test. If this document is null the method returns false.
     */
	public static boolean isXHTML1Transitional(Document document)
	{
		return isXHTML(document, XHTML1_TRANSITIONAL_PUBLIC_ID);
	}


    /**
     * Returns true if and only a document is an XHTML 1.1 document.
     * @param document The document to test. If this document is null the method returns false.
     */
	public static boolean isXHTML11(Document document)
	{
		return isXHTML(document, XHTML11_PUBLIC_ID);
	}


	/**
	 * Only an explicit Boolean.FALSE for the load-external-dtd feature counts as disabled; a
	 * missing key, null map or other value type means enabled.
	 */
	private static boolean isExternalDtdLoadDisabled(Map features)
	{
		if (features != null)
		{
			Object value = features.get("http://apache.org/xml/features/nonvalidating/load-external-dtd");
			if (value instanceof Boolean && !((Boolean)value).booleanValue())
				return true;
		}

		return false;
	}


	/**
	 * True only when a doctype exists and declares a system id; a doctype with only an internal
	 * subset gives false.
	 */
	private static boolean hasDoctypeSystemId(Document document)
	{
		if (document != null)
		{
			DocumentType docType = document.getDoctype();

			if (docType != null && docType.getSystemId() != null)
				return true;
		}

		return false;
	}


	/**
	 * Adds a dtd catalog entry to a grammar pool.
	 * This enables the use of offline grammars with a grammar pool. Typically the resource
	 * given as systemId will be a URL relative to the current package. It is strongly
	 * recommended that baseSystemId is always set to the original document's systemId. It
	 * has also to be set if systemId is not a URL but a file or other resource that can not
	 * be resolved relative to the current path.
	 * @param systemId The reference to a grammar/DTD to resolve. If this parameter is null no grammar adding is done.
	 * @param publicId The public id of the resolved resource.
	 * @param expandedSystemId The expanded system id of the resolved resource.
	 * @param baseSystemId The base system id if systemId is relative or not a valid URL. Can be null.
	 * @param grammarPool The grammar pool the DTD/grammar is added to. If this parameter is null no grammar adding is done.
	 */
	public static void addDTDToGrammarPool(String systemId, String publicId, String expandedSystemId, String baseSystemId, XMLGrammarPoolImpl grammarPool)
	{
		// With no system id or no pool the call does nothing, so nothing tells the caller that no
		// grammar was added.
		if (systemId != null && grammarPool != null)
		{
			try
			{
				XMLGrammarPreparser preparser = new XMLGrammarPreparser();
				// Only the DTD preparser is registered, so this preparser cannot load other
				// grammar types.
				preparser.registerPreparser(XMLGrammarDescription.XML_DTD, null);
				// The pool is set before parsing so that the preparsed grammar is stored in it and
				// later parsers sharing the pool find it.
				preparser.setProperty("http://apache.org/xml/properties/internal/grammar-pool", grammarPool);
				preparser.setFeature("http://xml.org/sax/features/namespaces", true);
				preparser.setFeature("http://xml.org/sax/features/validation", true);

				// The DTD is read from systemId; the public id and expanded system id are set on
				// the description only after parsing.
				XMLGrammarDescription desc = preparser.preparseGrammar(XMLGrammarDescription.XML_DTD, new XMLInputSource(null, systemId, null)).getGrammarDescription();

				// These are the keys later documents are matched by; without them their doctype
				// would not find this pooled grammar.
				desc.setPublicId(publicId);
				desc.setExpandedSystemId(expandedSystemId);
				desc.setBaseSystemId(baseSystemId);
			}
			catch(Exception ex)
			{
				// Failures are only printed, so a missing or broken resource leaves the pool
				// unchanged and the caller is not told.
				ex.printStackTrace();
			}
		}
	}


	/**
	 * Adds the DTD of an XHTML 1.0 Strict document to a grammar pool.
	 * This enables the use of offline grammars with a grammar pool. It is strongly recommended
	 * that baseSystemId is always set to the original document's systemId.
	 * @param grammarPool The grammar pool the DTD/grammar is added to. If this parameter is null no grammar adding is done.
	 * @param baseSystemId The base system id. Can be null.
	 */
	public static void addXHTML1StrictDTDToGrammarPool(XMLGrammarPoolImpl grammarPool, String baseSystemId)
	{
		addDTDToGrammarPool(XHTMLToolkit.XHTML1_STRICT_DTD_URL, XHTMLToolkit.XHTML1_STRICT_PUBLIC_ID, XHTMLToolkit.XHTML1_STRICT_EXPANDED_SYSTEM_ID, baseSystemId, grammarPool);
	}


	/**
	 * Adds the DTD of an XHTML 1.0 Transitional document to a grammar pool.
	 * This enables the use of offline grammars with a grammar pool. It is strongly recommended
	 * that baseSystemId is always set to the original document's systemId.
	 * @param grammarPool The grammar pool the DTD/grammar is added to. If this parameter is null no grammar adding is done.
	 * @param baseSystemId The base system id. Can be null.
	 */
	public static void addXHTML1TransitionalDTDToGrammarPool(XMLGrammarPoolImpl grammarPool, String baseSystemId)
	{
		addDTDToGrammarPool(XHTMLToolkit.XHTML1_TRANSITIONAL_DTD_URL, XHTMLToolkit.XHTML1_TRANSITIONAL_PUBLIC_ID, XHTMLToolkit.XHTML1_TRANSITIONAL_EXPANDED_SYSTEM_ID, baseSystemId, grammarPool);
	}


	/**
	 * Adds the DTD of an XHTML 1.1 document to a grammar pool.
	 * This enables the use of offline grammars with a grammar pool. It is strongly recommended
	 * that baseSystemId is always set to the original document's systemId.
	 * @param grammarPool The grammar pool the DTD/grammar is added to. If this parameter is null no grammar adding is done.
	 * @param baseSystemId The base system id. Can be null.
	 */
	public static void addXHTML11DTDToGrammarPool(XMLGrammarPoolImpl grammarPool, String baseSystemId)
	{
		addDTDToGrammarPool(XHTMLToolkit.XHTML11_DTD_URL, XHTMLToolkit.XHTML11_PUBLIC_ID, XHTMLToolkit.XHTML11_EXPANDED_SYSTEM_ID, baseSystemId, grammarPool);
	}


	/**
	 * A null URI gives null rather than an exception.
	 */
	private static CSSStyleSheetImpl parseStyleSheet(String styleSheetURI)
		throws IOException
	{
		if (styleSheetURI != null)
		{
			InputSource inputSource = new InputSource(styleSheetURI);

			// The cast assumes CssParser returns a CSSStyleSheetImpl; any other type throws
			// ClassCastException.
			return (CSSStyleSheetImpl)new CssParser().parseStyleSheet(inputSource);
		}
		else
			return null;
	}


	/**
	 * Parses the XHTML 1.0 Strict stylesheet and returns it in a CSSStyleSheet instance.
	 */
	public static CSSStyleSheetImpl getXHTMLStrictStyleSheet()
		throws IOException
	{
		return parseStyleSheet(XHTMLToolkit.XHTML1_STRICT_CSS_URL);
	}


	/**
	 * Parses the XHTML 1.0 Transitional stylesheet and returns it in a CSSStyleSheet instance.
	 */
	public static CSSStyleSheetImpl getXHTMLTransitionalStyleSheet()
		throws IOException
	{
		return parseStyleSheet(XHTMLToolkit.XHTML1_TRANSITIONAL_CSS_URL);
	}


	/**
	 * Parses the XHTML 1.1 stylesheet and returns it in a CSSStyleSheet instance.
	 */
	public static CSSStyleSheetImpl getXHTML11StyleSheet()
		throws IOException
	{
		return parseStyleSheet(XHTMLToolkit.XHTML11_CSS_URL);
	}


	/**
	 * Initializes a styled document by setting a document and assigning the correct stylesheet.
	 * For XML documents without a doctype system id, or loaded without external DTDs, the id
	 * attribute name is set to "id". For XHTML documents a user agent stylesheet is added.
	 * @param styledDocument The StyleResolver (or a subclass of it) to initialize.
	 * @param xmlContainer The container holding the loaded document.
	 * @param styleSheet The style sheet to use if the document is an XHTML document. If null the XHTML 1.0 Transitional stylesheet is used.
	 */
	public static void addXHTMLStylesToStyledDocument(StyleResolver styledDocument, XMLContainer xmlContainer, CSSStyleSheetImpl styleSheet)
	{
		if (styledDocument != null && xmlContainer != null)
		{
			PSVIDocumentImplExt document = xmlContainer.getDocument();
			// The document is set before the branches, so it is assigned even when no style change
			// follows.
			styledDocument.attach(document);

			// Every type other than DOCUMENT_TYPE_XML takes the XHTML branch below.
			if (xmlContainer.getDocumentType() == XMLContainer.DOCUMENT_TYPE_XML)
			{
				// Without a reachable DTD the parser cannot mark ID attributes, so "id" is named
				// by hand to keep id lookups working.
				if (!hasDoctypeSystemId(document) || isExternalDtdLoadDisabled(xmlContainer.getUsedFeatures()))
					((CssAttributeConfig)document.getCSSConfiguration()).setIdAttributeName("id");
			}
			else
			{
				try
				{
					// If no stylesheet is given try to parse using XHTML 1.0 Transitional
					if (styleSheet == null)
						styleSheet = styledDocument.parseStyleSheet(XHTMLToolkit.XHTML1_TRANSITIONAL_CSS_URL);
				}
				catch(Exception ex)
				{
					// A parse failure is printed and the stylesheet stays null, so the document
					// gets no user agent stylesheet.
					ex.printStackTrace();
				}

				if (styleSheet != null)
					styledDocument.addAuthorSheet(styleSheet);
			}
		}
	}


	/**
	 * Returns the head element of an document.
	 * If this document does not have a head this method returns null.
	 * @param document The document to extract the head from.
	 */
	public static Node getHead(Document document)
	{
		if (document != null)
		{
			Element root = document.getDocumentElement();

			// getLocalName may be null for a root made without a namespace; such a root is not
			// treated as html.
			if (root != null && "html".equalsIgnoreCase(root.getLocalName()))
				return DOMToolkit.getChildByName(root, "head", true);
		}

		return null;
	}


	/**
	 * Returns the body element of an document.
	 * If this document does not have a body this method returns null.
	 * @param document The document to extract the body from.
	 */
	public static Node getBody(Document document)
	{
		if (document != null)
		{
			Element root = document.getDocumentElement();

			if (root != null && "html".equalsIgnoreCase(root.getLocalName()))
				return DOMToolkit.getChildByName(root, "body", true);
		}

		return null;
	}


	/**
	 * Returns the title of an XHTML document.
	 * Returns null if the document is not an XHTML document or does not have a title.
	 */
	public static String getTitle(Document document)
	{
		Node head = getHead(document);
		if (head != null)
		{
			Node title = DOMToolkit.getChildByName(head, "title", true);
			if (title != null)
			{
				return DOMToolkit.getTextContent(title);
			}
		}

		return null;
	}


	/**
	 * Returns the title of an XHTML document after removing leading, trailing and excessive whitespaces.
	 * Returns null if the document is not an XHTML document or does not have a title.
	 */
	public static String getTitleCleaned(Document document)
	{
		String title = getTitle(document);

		if (title != null)
			return StringToolkit.cleanWhitespaces(title.trim());

		return null;
	}


	/**
	 * Returns the base URL as provided in the head section of an XHTML document.
	 * Returns null if the document is not an XHTML document or does not have a base element.
	 */
	public static String getBaseURL(Document document)
	{
		Node head = getHead(document);
		if (head != null)
		{
			// The variable holds the base element; its href attribute is returned and may be null.
			Node title = DOMToolkit.getChildByName(head, "base", true);
			if (title != null)
			{
				return DOMToolkit.getAttribute(title, "href", null, true);
			}
		}

		return null;
	}


	/**
	 * Set an XHTML 1.0 compatible meta element in the head section.
	 * The parameter useHttpEquiv determines if an existing meta element is looked up by its
	 * http-equiv or by its name attribute. If there already is such a meta element it is
	 * modified, otherwise a new meta element is added at the beginning of the head section.
	 * A missing head section is created. If the document is no XHTML document nothing happens.
	 * @param document The document to include the meta element in.
	 * @param httpEquiv The http-equiv attribute of a new or modified meta element. If this parameter is null the attribute is removed.
	 * @param name The name attribute of a new or modified meta element. If this parameter is null the attribute is removed.
	 * @param useHttpEquiv If set the parameter httpEquiv is used for the lookup, if not set the parameter name is used.
	 * @param content The content attribute of a new or modified meta element. If this parameter is null the attribute is removed.
	 * @param scheme The scheme attribute of a new or modified meta element. If this parameter is null the attribute is removed.
	 */
	public static void setMetaElement(Document document, String httpEquiv, String name, boolean useHttpEquiv, String content, String scheme)
	{
		if (document != null)
		{
			Element root = document.getDocumentElement();

			// Unlike getHead, root is not checked for null, so a document without a root element
			// throws here.
			if ("html".equalsIgnoreCase(root.getLocalName()))
			{
				Node head = DOMToolkit.getChildByName(root, "head", true);

				if (head == null)
				{
					head = document.createElementNS(DOMToolkit.lookupNamespaceURI(root), "head");
					// The new head goes in as the first child of html, ahead of any body.
					root.insertBefore(head, root.getFirstChild());
				}

				if (head != null)
				{
					Node meta = null;

					// Use the http-equiv attribute or the name attribute?
					if (useHttpEquiv)
						meta = DOMToolkit.getChildWithNameAndAttribute(head, "meta", "http-equiv", httpEquiv, true);
					else // Use the name attribute
						meta = DOMToolkit.getChildWithNameAndAttribute(head, "meta", "name", name, true);

					// If there no meta element with the given http-equiv or name was found
					// create one and add it to the beginning of the head element.
					if (meta == null)
					{
						meta = document.createElementNS(DOMToolkit.lookupNamespaceURI(head), "meta");
						// A new meta element goes first in the head, ahead of any title.
						head.insertBefore(meta, head.getFirstChild());
					}

					if (meta != null)
					{
						// Set or remove the http-equiv attribute
						if (httpEquiv != null)
							DOMToolkit.setAttribute(meta, "http-equiv", httpEquiv, true);
						else // httpEquiv == null
							DOMToolkit.removeAttribute(meta, "http-equiv", true);

						// Set or remove the name attribute
						if (name != null)
							DOMToolkit.setAttribute(meta, "name", name, true);
						else // name == null
							DOMToolkit.removeAttribute(meta, "name", true);

						// Set or remove the content attribute
						if (content != null)
							DOMToolkit.setAttribute(meta, "content", content, true);
						else // content == null
							DOMToolkit.removeAttribute(meta, "content", true);

						// Set or remove the scheme attribute
						if (scheme != null)
							DOMToolkit.setAttribute(meta, "scheme", scheme, true);
						else // scheme == null
							DOMToolkit.removeAttribute(meta, "scheme", true);
					}
				}
			}
		}
	}
}
