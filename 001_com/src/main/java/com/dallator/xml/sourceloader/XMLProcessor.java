package com.dallator.xml.sourceloader;

import com.dallator.apache.xerces.util.XMLCatalogResolver;
import com.dallator.apache.xerces.xni.parser.XMLDocumentFilter;
import com.dallator.cyberneko.html.HTMLEntities;
import com.dallator.cyberneko.html.filters.DetectionFilter;
import com.dallator.cyberneko.html.parsers.AbortableDOMParser;
import com.dallator.util.Log;
import com.dallator.util.text.XMLSource;
import com.dallator.util.url.URLToolkit;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.parser.DOMParserExt;
import com.dallator.xml.sourceloader.cleanup.Cleanup;
import com.dallator.xml.sourceloader.cleanup.Cyberneko;
import com.dallator.xml.sourceloader.cleanup.Jtidy;
import com.dallator.xml.sourceloader.cleanup.Tagsoup;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * XMLProcessor parses the given input source and returns an XMLContainer.
 */
public class XMLProcessor {
	/** Document type auto-detect. */
	public static final int DOCUMENT_TYPE_AUTODETECT = 0;

	/** Detect a XML document. */
	public static final int DOCUMENT_TYPE_XML = 1;

	/** Detect a XHTML document. */
	public static final int DOCUMENT_TYPE_XHTML = 2;

	/** Do not cleanup. */
	public static final int CLEANUP_NONE = 0;

	/** Use the JTidy cleanup mode. */
	public static final int CLEANUP_JTIDY = 1;

	/** Use the Cyberneko cleanup mode. */
	public static final int CLEANUP_CYBERNEKO = 2;

	/** Use the Tagsoup cleanup mode. */
	public static final int CLEANUP_TAGSOUP = 3;

	/** Cached class objects, resolved by name on first use. */
	static Class xhtmlResourceAnchorClass;
	static Class docbookResourceAnchorClass;
	static Class psviDocumentClass;
	static Class htmlDocumentClass;

	/** Path to where all xhtml resources are located */
	private static final String xhtmlResourcePath = URLToolkit.getResource(
			xhtmlResourceAnchorClass == null ? xhtmlResourceAnchorClass = loadClass("com.dallator.xml.placeholder.Placeholder") : xhtmlResourceAnchorClass, "").toString();

	/** Path to where all docbook resources are located */
	private static final String docbookResourcePath = URLToolkit.getResource(
			docbookResourceAnchorClass == null ? docbookResourceAnchorClass = loadClass("com.dallator.xml.docbook.resources.ResourceAnchor") : docbookResourceAnchorClass, "").toString();

	/** The list of catalog files. */
	private static final String[] catalogList = new String[] {
			xhtmlResourcePath + "catalog.xml", docbookResourcePath + "catalog.xml", xhtmlResourcePath + "catalog-html-4.01.xml" };

	/** The associated <code>Log</code> instance. */
	private final Log log = new Log();

	/** The source as string. */
	private String document;

	/** The state to indicate that processing was canceled. */
	private boolean canceled;

	/** Determines the document type detection mode. */
	private int documentType = DOCUMENT_TYPE_AUTODETECT;

	/** The feature hash map. */
	private HashMap features = new HashMap();

	/** The property hash map. */
	private HashMap properties = new HashMap();

	/** The cleanup mode. */
	private int cleanupMode = CLEANUP_CYBERNEKO;

	/** Cleanup always of every document type. */
	private boolean cleanupAlways;

	/** The cleanup tools. */
	private Cleanup[] cleanups = new Cleanup[3];

	/** Enables XSL transformations. */
	private boolean xsltEnabled;

	/** The optional list of Sources of stylesheets. */
	private ArrayList stylesheets;

	/** The base URI to override a built-in base URI. */
	private String baseURI;

	/** The URL stream handler used during URL resolution. */
	private URLStreamHandler urlStreamHandler = null;

	/** Creates a new instance. */
	public XMLProcessor() {
		try {
			cleanups[CLEANUP_JTIDY-1] = new Jtidy();
		} catch(Error e) {
			// in case of no JTidy library is being available
			cleanups[CLEANUP_JTIDY-1] = null;
		}
		cleanups[CLEANUP_CYBERNEKO-1] = new Cyberneko();
		try {
			cleanups[CLEANUP_TAGSOUP-1] = new Tagsoup();
		} catch(Error e) {
			// in case of no TagSoup library is being available
			cleanups[CLEANUP_TAGSOUP-1] = null;
		}
	}

	/**
	 * Returns the associated <code>Log</code> instance.
	 *
	 * @return The log instance.
	 */
	public Log getLog() {
		return log;
	}

	/**
	 * Sets the document type detection mode.
	 *
	 * @param documentType The document type.
	 */
	public void setDocumentType(int documentType) {
		this.documentType = Math.min(Math.max(documentType,
				DOCUMENT_TYPE_AUTODETECT), DOCUMENT_TYPE_XHTML);
	}

	/**
	 * Returns the document type detection mode.
	 *
	 * @return The document type.
	 */
	public int getDocumentType() {
		return documentType;
	}

	/**
	 * Sets features to be used in subsequent processing.
	 *
	 * @param features Features to use.
	 */
	public void setFeatures(HashMap features) {
		this.features = features;
	}

	/**
	 * Returns the features currently in use.
	 *
	 * @return the features currently in use.
	 */
	public HashMap getFeatures() {
		return features;
	}

	/**
	 * Sets properties to be used in subsequent processing.
	 *
	 * @param properties Properties to use.
	 */
	public void setProperties(HashMap properties) {
		this.properties = properties;
	}

	/**
	 * Returns the properties currently in use.
	 *
	 * @return the properties currently in use.
	 */
	public HashMap getProperties() {
		return properties;
	}

	/**
	 * Sets the cleanup mode.
	 *
	 * @param cleanupMode The cleanup mode.
	 */
	public void setCleanup(int cleanupMode) {
		this.cleanupMode = Math.min(Math.max(cleanupMode, CLEANUP_NONE),
				CLEANUP_TAGSOUP);
	}

	/**
	 * Returns the cleanup mode.
	 *
	 * @return The cleanup mode.
	 */
	public int getCleanup() {
		return cleanupMode;
	}

	/**
	 * Sets to state to enable cleanup always of every document type.
	 *
	 * @param cleanupAlways <code>true</code> if cleanup should always be used;
	 * <code>false</code> otherwise.
	 */
	public void setCleanupAlways(boolean cleanupAlways) {
		this.cleanupAlways = cleanupAlways;
	}

	/**
	 * Checks whether cleanup is always set.
	 *
	 * @return <code>true</code> if cleanup is always set; <code>false</code>
	 * otherwise.
	 */
	public boolean isCleanupAlways() {
		return cleanupAlways;
	}

	/**
	 * Sets the state to enable the XSL transformations.
	 *
	 * @param xsltEnabled If the state is <code>true</code>, the XSLT
	 *                    transformation is used; <code>false</code> otherwise.
	 */
	public void setXSLTEnabled(boolean xsltEnabled) {
		this.xsltEnabled = xsltEnabled;
	}

	/**
	 * Checks whether XSL transformations are enabled.
	 *
	 * @return <code>true</code> if XSL transformations are enabled;
	 *         <code>false</code> otherwise.
	 */
	public boolean isXSLTEnabled() {
		return xsltEnabled;
	}

	/**
	 * Adds the given XSLT stylesheet <code>Source</code>.
	 *
	 * @param source The <code>Source</code> representing an XSL stylesheet to
	 *               use.
	 */
	public void addXSLTStyleSheet(Source source) {
		if (source != null) {
			if (stylesheets == null) {
				stylesheets = new ArrayList();
			}
			stylesheets.add(source);
		}
	}

	/**
	 * Adds the collection of XSLT stylesheet <code>Source</code>s.
	 *
	 * @param styles The collection of <code>Source</code>s representing XSL
	 *               stylesheets to use.
	 */
	public void addXSLTStyleSheets(Collection styles) {
		if (styles != null) {
			if (stylesheets == null) {
				stylesheets = new ArrayList();
			}
			stylesheets.addAll(styles);
		}
	}

	/**
	 * Removes all XSLT stylesheets.
	 */
	public void removeAllXSLTStyleSheets() {
		if (stylesheets != null) {
			stylesheets.clear();
		}
	}

	/**
	 * Sets the base URI to override the built-in base URI.
	 *
	 * @param baseURI The base URI or <code>null</code> if the default base URI
	 * is to be used.
	 */
	public void setBaseURI(String baseURI) {
		this.baseURI = baseURI;
	}

	/**
	 * Returns the base URI overriding the built-in base URI.
	 *
	 * @return The base URI or <code>null</code> if the built-in base URI is
	 * being used.
	 */
	public String getBaseURI() {
		return baseURI;
	}

	/**
	 * Cancels the document processing.
	 */
	public void cancel() {
		canceled = true;
	}

	/**
	 * Checks whether processing was canceled.
	 *
	 * @return <code>true</code> if processing was canceled; <code>false</code>
	 * otherwise.
	 */
	public boolean wasCanceled() {
		return canceled;
	}

	/**
	 * Returns the associated <code>SourceStage</code>'s name of the specified
	 * <code>XMLContainer</code>.
	 *
	 * @param container The <code>XMLContainer</code> to query.
	 * @return The name of the associated <code>SourceStage</code> name.
	 */
	final String getStageName(XMLContainer container) {
		if (container != null) {
			SourceStage stage = container.getLastSourceStage();
			if (stage != null) {
				return stage.getName();
			}
		}
		return "Global";
	}

	/**
	 * Processes the given XML input source and returns the resulting XML
	 * container.
	 *
	 * @param source Input to process.
	 */
	public XMLContainer process(XMLSource source) throws IOException, SAXException, TransformerException {
		log.finer("Start of document processing.");
		long startTime = System.currentTimeMillis();

		// reset state
		canceled = false;

		// check source
		XMLContainer container = new XMLContainer();
		if (source != null) {
			// set initial source stage document
			document = source.getDocument();

			// keep used features and properties
			container.setUsedFeatures(features);
			container.setUsedProperties(properties);

			// add document to source stage
			container.addSourceStage("Original Source", document);

			// resolve document type
			boolean detect = resolveDocumentType(container);

			// parse the document
			parseDocument(source, container, detect);

			// transform with stylesheets
			if (transformWithStylesheets(source, container)) {
				// parse the document again
				parseDocument(source, container, true);
			}
		}
		container.setLoadTime(System.currentTimeMillis() - startTime);
		log.finer("End of document processing.");
		return container;
	}

	/**
	 * Resolves the document type and returns the detection state.
	 */
	private boolean resolveDocumentType(XMLContainer container) {
		// resolve the document type (container: 0 = XML, 1 = XHTML)
		switch (documentType) {
			case DOCUMENT_TYPE_XML:
				container.setDocumentType(0);
				return false;

			case DOCUMENT_TYPE_XHTML:
				container.setDocumentType(1);
				return false;
		}
		return true;
	}

	/**
	 * Parses the given XML document.
	 */
	private void parseDocument(XMLSource source, XMLContainer container,
			boolean detect) throws SAXException, IOException {
		// auto-detect the document
		if (detect) {
			detectDocumentType(source, container);
		}

		// parse the document (1 = XHTML)
		if (container.getDocumentType() == 1) {
			log.info("Document type is XHTML");

			// cleanup is always applied if enabled
			if ((cleanupAlways && (cleanupMode != CLEANUP_NONE)) ||
					// in case of an error while parsing, apply the cleanup
					parseAsXHTML(source, container)) {
				// apply cleanup and parse as XHTML again
				cleanupDocument(source, container);
			}
		} else {
			log.info("Document type is XML");
			parseAsXML(source, container);
		}
	}

	/**
	 * Transforms the document with the available stylesheets.
	 */
	private boolean transformWithStylesheets(XMLSource source, XMLContainer container) throws TransformerException {
		// use associated stylesheet(s) if possible
		Source associatedSource = findAssociatedStylesheet(source, container);
		if (associatedSource != null) {
			transformWithXSL(source, container, associatedSource);
			return true;
		} else if(stylesheets != null && !stylesheets.isEmpty()) {
			// transform with presupplied stylesheet(s)
			int count = stylesheets.size();
			for (int i = 0; i < count; i++) {
				if (i > 0) {
					// parse the previous result so the next stylesheet applies to it
					try {
						parseDocument(source, container, true);
					} catch (SAXException e) {
						throw new TransformerException(e);
					} catch (IOException e) {
						throw new TransformerException(e);
					}
				}
				transformWithXSL(source, container, (Source)stylesheets.get(i));
			}
			return true;
		}
		return false;
	}

	/**
	 * Automatically detects the document type by inspecting the root element.
	 *
	 * @param source The source to process.
	 * @param container The XMLContainer.
	 */
	private void detectDocumentType(XMLSource source, XMLContainer container) throws SAXException, IOException {
		if (container != null) {
			log.finer("Determine document type.");
			container.addMessage(1, 0, 0,
					getStageName(container), "SourceLoader", "Determine document type.");

			// parse document: use the detection parser
			AbortableDOMParser parser = new AbortableDOMParser();

			// control the loading of external DTD
			String feature = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
			parser.getXMLParserConfiguration().addRecognizedFeatures(
					new String[] {feature});
			parser.setFeature(feature, false);

			// force elements and attributes to lowercase
			parser.setProperty("http://cyberneko.org/html/properties/names/elems", "lower");
			parser.setProperty("http://cyberneko.org/html/properties/names/attrs", "lower");

			// set filter to get document type
			parser.setProperty("http://cyberneko.org/html/properties/filters",
					new XMLDocumentFilter[] {new DetectionFilter()});

			// parse the document
			parser.parse(createInputSource(container, source));

			// check root element
			String rootElement = parser.getRootElementName();
			if (rootElement != null) {
				// compare with HTML
				if (rootElement.equalsIgnoreCase("html")) {
					// set as XHTML document type
					container.setDocumentType(1);
				} else {
					// set as XML document type
					container.setDocumentType(0);
				}
			} else {
				// fall-back: set as XML document type
				container.setDocumentType(0);
			}
		}
	}

	/**
	 * Parses the document as XML.
	 *
	 * @param source The source to process.
	 * @param container The XMLContainer.
	 */
	private void parseAsXML(XMLSource source, XMLContainer container) throws SAXException, IOException {
		if (container != null) {
			log.finer("Parsing content as XML.");
			container.addMessage(1, 0, 0,
					getStageName(container), "SourceLoader", "Parsing content as XML.");

			// clone using HashMap
			HashMap parserFeatures = new HashMap(features);
			HashMap parserProperties = new HashMap(properties);

			// do not expand external general entities unless configured
			if (!parserFeatures.containsKey("http://xml.org/sax/features/external-general-entities")) {
				parserFeatures.put("http://xml.org/sax/features/external-general-entities",
						Boolean.FALSE);
			}

			// add entity resolver
			parserProperties.put("http://apache.org/xml/properties/internal/entity-resolver",
					createCatalogResolver());

			// parse the document as XML
			container.setDocument(parseToDocument(
					createInputSource(container, source),
					parserFeatures, parserProperties, new XMLErrorHandler(
					container), (psviDocumentClass == null ? psviDocumentClass = loadClass("com.dallator.xml.core.model.dom.PSVIDocumentImplExt") : psviDocumentClass).getName()));
		}
	}

	/**
	 * Parses the document as XHTML. This method returns a boolean value to
	 * indicate the need for cleanup.
	 *
	 * @param source The source to process.
	 * @param container The XMLContainer.
	 *
	 * @return <code>true</code> if the document needs to be cleaned up;
	 * <code>false</code> otherwise.
	 */
	private boolean parseAsXHTML(XMLSource source, XMLContainer container) throws SAXException, IOException {
		if (container != null) {
			log.finer("Parsing content as XHTML");
			container.addMessage(1, 0, 0,
					getStageName(container), "SourceLoader", "Parsing content as XHTML.");

			// clone using HashMap
			HashMap parserFeatures = new HashMap(features);
			HashMap parserProperties = new HashMap(properties);

			// control the loading of external DTD
			parserFeatures.put("http://apache.org/xml/features/nonvalidating/load-external-dtd",
					Boolean.FALSE);

			// do not expand external entities unless configured
			if (!parserFeatures.containsKey("http://xml.org/sax/features/external-general-entities")) {
				parserFeatures.put("http://xml.org/sax/features/external-general-entities",
						Boolean.FALSE);
			}
			if (!parserFeatures.containsKey("http://xml.org/sax/features/external-parameter-entities")) {
				parserFeatures.put("http://xml.org/sax/features/external-parameter-entities",
						Boolean.FALSE);
			}

			// add entities to avoid errors by HTML parsing
			parserProperties.put("http://dallator.com/xml/features/internal-entity-table",
					HTMLEntitiesImpl.getHTMLEntitiesMap());

			// no need to have a try-catch block in case of no cleanup
			if (cleanupMode == CLEANUP_NONE) {
				container.setDocument(parseToDocument(
						createInputSource(container, source),
						parserFeatures, parserProperties, new XMLErrorHandler(
						container), (htmlDocumentClass == null ? htmlDocumentClass = loadClass("com.dallator.xml.core.model.dom.html.HTMLDocumentImpl") : htmlDocumentClass).getName()));
			} else {
				try {
					container.setDocument(parseToDocument(
							createInputSource(container, source),
							parserFeatures, parserProperties, new XMLErrorHandler(
							container), (htmlDocumentClass == null ? htmlDocumentClass = loadClass("com.dallator.xml.core.model.dom.html.HTMLDocumentImpl") : htmlDocumentClass).getName()));
				} catch (Exception e) {
					// no error, it may require cleanup -> stop here
					String error = describeError(e);
					log.warning(error);
					container.addMessage(3, 0, 0,
							getStageName(container), "SourceLoader", error);

					// in case of an error, we want the document
					// to be cleaned up before
					return true;
				}
			}
		}
		return false;
	}

	/** Returns the description of the specified <code>Throwable</code>. */
	private String describeError(Throwable error) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("Cleanup must be used.\n");
		if (error instanceof SAXParseException) {
			SAXParseException pe = (SAXParseException)error;
			buffer.append("Reason: ");
			buffer.append(pe.getMessage());
			buffer.append('\n');
			buffer.append("SystemID: ");
			buffer.append(pe.getSystemId());
			buffer.append('\n');
			buffer.append("Line: ");
			buffer.append(pe.getLineNumber());
			buffer.append(", Column: ");
			buffer.append(pe.getColumnNumber());
		} else {
			buffer.append("Reason: ");
			buffer.append(error.getMessage());
			buffer.append('\n');
		}
		return buffer.toString();
	}

	/**
	 * Parses and returns the document.
	 *
	 * @param source the <code>InputSource</code> to parse.
	 * @param features the features used on the <code>DOMParserExt</code>.
	 * @param properties the properties used on the <code>DOMParserExt</code>.
	 * @param errorHandler the <code>ErrorHandler</code> to use.
	 * @param documentClassName the class name of the document to create.
	 *
	 * @return The document instance.
	 */
	private PSVIDocumentImplExt parseToDocument(InputSource source,
			Map features, Map properties, ErrorHandler errorHandler,
			String documentClassName) throws SAXException,
	IOException {
		// parse with a DOM parser
		DOMParserExt parser = createDOMParser();

		// set the features
		parser.setFeatures(features);

		// set the properties
		parser.setProperties(properties);

		// set error handler
		parser.setErrorHandler(errorHandler);

		// set correct document class
		parser.setProperty(
				"http://apache.org/xml/properties/dom/document-class-name",
				documentClassName);

		// parse the given source
		parser.parse(source);

		// set the encoding on the created document
		PSVIDocumentImplExt document = (PSVIDocumentImplExt)parser.getDocument();
		document.setInputEncoding(source.getEncoding());

		// set the base URI in case of it was set
		document.setOverrideBaseURI(baseURI);

		// set the URLStreamHandler in case of it was set
		document.setURLStreamHandler(urlStreamHandler);

		// set associated log
		document.getLog().setLogger(log.getLogger());
		return document;
	}

	/**
	 * Cleans up the document as XHTML. The DOM tree is being generated in a
	 * second step, while having the cleaned source.
	 *
	 * @param source The source to process.
	 * @param container The XMLContainer.
	 */
	private void cleanupDocument(XMLSource source, XMLContainer container) throws IOException, SAXException {
		if (container != null && cleanupMode != CLEANUP_NONE) {
			// get cleanup implementation to use
			Cleanup cleanup = cleanups[cleanupMode-1];
			if (cleanup != null) {
				log.finer("Cleanup the document.");
				container.addMessage(1, 0, 0,
						getStageName(container), "SourceLoader", "Perform cleanup.");

				// modify state of container
				container.setCleanupWasUsed(true);

				// prepare the cleanup for use
				cleanup.prepare(document, log);

				// modify the document to use the cleaned one
				document = cleanup.cleanup(container, source);

				// add document to source stage
				container.addSourceStage("Source after cleanup", document);

				// use cleaned up source
				ErrorHandler errorHandler = new XMLErrorHandler(container);

				// clone using HashMap
				HashMap parserFeatures = new HashMap(features);
				HashMap parserProperties = new HashMap(properties);

				// control the loading of external DTD
				parserFeatures.put("http://apache.org/xml/features/nonvalidating/load-external-dtd",
						Boolean.FALSE);

				// do not expand external entities unless configured
				if (!parserFeatures.containsKey("http://xml.org/sax/features/external-general-entities")) {
					parserFeatures.put("http://xml.org/sax/features/external-general-entities",
							Boolean.FALSE);
				}
				if (!parserFeatures.containsKey("http://xml.org/sax/features/external-parameter-entities")) {
					parserFeatures.put("http://xml.org/sax/features/external-parameter-entities",
							Boolean.FALSE);
				}

				// add entities to avoid errors by HTML parsing
				parserProperties.put("http://dallator.com/xml/features/internal-entity-table",
						HTMLEntitiesImpl.getHTMLEntitiesMap());

				// set document now
				container.setDocument(parseToDocument(
						createInputSource(container, source),
						parserFeatures, parserProperties, errorHandler, (htmlDocumentClass == null ? htmlDocumentClass = loadClass("com.dallator.xml.core.model.dom.html.HTMLDocumentImpl") : htmlDocumentClass).getName()));
			}
		}
	}

	/** Checks whether an associated XSL stylesheet exists and returns it. */
	private Source findAssociatedStylesheet(XMLSource source, XMLContainer container) throws TransformerConfigurationException {
		// get the associated stylesheet
		if (container != null && xsltEnabled) {
			PSVIDocumentImplExt document = container.getDocument();
			if (document != null) {
				// check for valid URI
				String uri = URLToolkit.getValidURIString(document.getBaseURI());
				if (uri != null) {
					return TransformerFactory.newInstance().getAssociatedStylesheet(
							new DOMSource(document, uri), null, null, null);
				}
			}
		}
		return null;
	}

	/** Transforms the document with the specified stylesheet. */
	private void transformWithXSL(XMLSource source, XMLContainer container, Source transformSource) throws TransformerException {
		if (container != null && transformSource != null) {
			log.finer("Transforming the document with XSL.");
			container.addMessage(1, 0, 0,
					getStageName(container), "SourceLoader", "Transforming the content with XSL.");

			// transform the document with the given stylesheet
			TransformerFactory transformerFactory = TransformerFactory.newInstance();

			// resolve systemId
			resolveSystemId(container, transformSource);

			// open other kinds of sources as a stream from their systemId
			if (!(transformSource instanceof DOMSource) && !(transformSource instanceof StreamSource)) {
				try {
					transformSource = new StreamSource(URLToolkit.newURL(transformSource.getSystemId(), urlStreamHandler).openStream(), transformSource.getSystemId());
				} catch(Exception e) {
					// keep the original source
				}
			}

			Transformer transformer = transformerFactory.newTransformer(
					transformSource);
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(container.getDocument(),
					container.getDocument().getBaseURI()), new StreamResult(
							writer));
			document = writer.toString();

			// add document to source stage
			container.addSourceStage("Source after transformation", document);
		}
	}

	/*
	 * Tries to resolve the systemId of the specified source.
	 */
	private void resolveSystemId(XMLContainer container, Source source) {
		String systemId = source.getSystemId();
		if (systemId != null) {
			try {
				// check if the systemId is already an absolute URI
				URI uri = new URI(systemId);
				if (!uri.isAbsolute()) {
					// resolve the relative systemId
					URL url = URLToolkit.newURL(container.getDocument().getBaseURI(), systemId);
					if (url != null) source.setSystemId(url.toExternalForm());
				}
			} catch(Throwable e) {
				// only log failures while parsing or resolving the URI
				log.warning(describeError(e));
			}
		}
	}

	/** Creates a new <code>InputSource</code>. */
	private InputSource createInputSource(XMLContainer container, XMLSource source) {
		if (container != null) {
			InputSource inputSource = new InputSource();
			inputSource.setCharacterStream(createSourceReader(document));
			inputSource.setSystemId(source.getSystemId());
			inputSource.setPublicId(source.getPublicId());
			inputSource.setEncoding(source.getEncoding());
			return inputSource;
		} else {
            return null;
        }
	}

	/** Creates a new <code>DOMParserExt</code> instance. */
	protected DOMParserExt createDOMParser() {
		return new DOMParserExt();
	}

	/** Creates a new StringReader instance. */
	protected StringReader createSourceReader(String document) {
		return new StringReader(document);
	}

	/** Creates a new XMLCatalogResolver instance. */
	private XMLCatalogResolver createCatalogResolver() {
		// create a new catalog resolver
		XMLCatalogResolver resolver = new XMLCatalogResolver();

		// set catalog list
		resolver.setCatalogList(catalogList);
		return resolver;
	}

	/**
	 * Returns the currently set <code>URLStreamHandler</code>.
	 *
	 * @return URLStreamHandler The currently set URLStreamHandler.
	 */
	public URLStreamHandler getUrlStreamHandler() {
        return urlStreamHandler;
    }

	/**
	 * Sets the URL stream handler used during URL resolution.
	 *
	 * @param urlStreamHandler The new <code>URLStreamHandler</code> implementation.
	 */
	public void setUrlStreamHandler(URLStreamHandler urlStreamHandler) {
        this.urlStreamHandler = urlStreamHandler;
    }

	/** Loads the named class, failing with a <code>NoClassDefFoundError</code>. */
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException ex) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}

	/** The <code>ErrorHandler</code> implementation for an XMLContainer instance. */
	final class XMLErrorHandler implements ErrorHandler {
		/** The associated <code>XMLContainer</code> instance. */
		private final XMLContainer container;

		/**
		 * Creates a new instance.
		 *
		 * @param container The associated <code>XMLContainer</code> instance.
		 */
		public XMLErrorHandler(XMLContainer container) {
			this.container = container;
		}

		/**
		 * Receive notification of a recoverable error.
		 *
		 * @param exception The error information encapsulated in a SAX parse
		 * exception.
		 */
		public void error(SAXParseException exception) throws SAXException {
			container.addMessage(3,
					exception.getLineNumber(), exception.getColumnNumber(),
					getStageName(container), "XML Parser", exception.getMessage());
		}

		/**
		 * Report a fatal XML parsing error.
		 *
		 * @param exception The error information encapsulated in a SAX parse
		 * exception.
		 */
		public void fatalError(SAXParseException exception) throws SAXException {
			container.addMessage(3,
					exception.getLineNumber(), exception.getColumnNumber(),
					getStageName(container), "XML Parser", exception.getMessage());
		}

		/**
		 * Receive notification of a warning.
		 *
		 * @param exception The warning information encapsulated in a Sax parse
		 * exception.
		 */
		public void warning(SAXParseException exception) throws SAXException {
			container.addMessage(2,
					exception.getLineNumber(), exception.getColumnNumber(),
					getStageName(container), "XML Parser", exception.getMessage());
		}
	}

	/** Exposes the HTML entity table. */
	final static class HTMLEntitiesImpl extends HTMLEntities {
		/** Returns the HTML entities Map. */
		public static Map getHTMLEntitiesMap() {
			return ENTITIES;
		}
	}
}
