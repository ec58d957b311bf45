package com.dallator.xml.html;

import com.dallator.apache.xerces.util.XMLCatalogResolver;
import com.dallator.apache.xerces.xni.Augmentations;
import com.dallator.apache.xerces.xni.QName;
import com.dallator.apache.xerces.xni.XMLAttributes;
import com.dallator.apache.xerces.xni.XNIException;
import com.dallator.apache.xerces.xni.parser.XMLDocumentFilter;
import com.dallator.cyberneko.html.HTMLEntities;
import com.dallator.cyberneko.html.filters.DetectionFilter;
import com.dallator.cyberneko.html.parsers.AbortableDOMParser;
import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.ResourceType;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.exceptions.ConnectionSecurityException;
import com.dallator.util.exceptions.MissingLibraryException;
import com.dallator.util.text.XMLSource;
import com.dallator.util.url.UrlUtils;
import com.dallator.validator.htmlparser.common.XmlViolationPolicy;
import com.dallator.validator.htmlparser.dom.HtmlDocumentBuilder;
import com.dallator.validator.htmlparser.ropatch.ElementAppendListener;
import com.dallator.validator.htmlparser.ropatch.InstructionContainer;
import com.dallator.xml.catalog.CatalogAnchor;
import com.dallator.xml.core.model.dom.PSVIDOMImplementationImplExt;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.PSVIElementNSImplExt;
import com.dallator.xml.core.model.dom.html.HTMLDOMImplementationImpl;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.dom.parser.DOMParserExt;
import com.dallator.xml.placeholder.Placeholder;
import com.dallator.xml.html.cleanup.CleanupLibrary;
import com.dallator.xml.html.cleanup.CleanupLibraryV1;
import com.dallator.xml.html.cleanup.CleanupLibraryV2;
import com.dallator.xml.html.cleanup.CleanupLibraryV3;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.SAXParseException;

public class DocumentLoader2 {

	// Overall document type
	public static final int TYPE_XML = 0;
	public static final int TYPE_XHTML = 1;
	public static final int TYPE_HTML5 = 2;
	public static final int TYPE_OTHER = 3;

	// Processing modes
	public static final int MODE_NONE = 0;
	public static final int MODE_AUTO = 1;
	public static final int MODE_TIDY = 2;
	public static final int MODE_STRICT = 3;

	// Core resource directory
	private static final String coreResourceDir = SecurityContext.trusted().getResourceDir(Placeholder.class);
	private static final String xmlResourceDir = SecurityContext.trusted().getResourceDir(CatalogAnchor.class);
	// Core catalog file(s)
	private static final String[] catalogFiles = new String[] { coreResourceDir + "catalog.xml",
			xmlResourceDir + "catalog.xml", coreResourceDir + "catalog-html-4.01.xml" };

	// The parsing log
	private final Log log = new Log();

	// Current input source text
	private String sourceText;
	// Processing instructions found by the HTML5 builder
	private InstructionContainer[] processingInstructions;
	// URL stream handler
	private URLStreamHandler urlStreamHandler = SecurityContext.DEFAULT_PUBLIC_API_URL_HANDLER;

	// Dirty flag, reset at the start of each load
	private boolean dirty;

	// Processing mode for the first pass
	private int primaryMode = MODE_NONE;
	// Processing mode for XSL transformed documents
	private int secondaryMode = MODE_NONE;

	// Document type used when HTML is detected (MODE_TIDY: XHTML, MODE_STRICT: HTML5)
	private int defaultDocumentType = MODE_STRICT;
	// Whether to parse documents that are neither XHTML nor HTML5 as XHTML
	private boolean forceDocumentType = false;

	// Parser features
	private HashMap<String, Object> features = new HashMap<String, Object>();
	// Parser properties
	private HashMap<String, Object> properties = new HashMap<String, Object>();

	// The cleanup mode
	private int cleanupMode = MODE_TIDY;
	// Whether to perform cleanup
	private boolean cleanupEnabled;
	// Cleanup library instances
	private CleanupLibrary[] cleanupLibraries = new CleanupLibrary[3];

	// Whether XSL transformations are enabled
	private boolean xslEnabled;

	// XSL sources to apply when no associated stylesheet is found
	private ArrayList<Source> sources;

	// Whether to perform validation
	private boolean validating = false;
	// Whether to use namespaces
	private boolean namespaceAware = false;

	// Document base URI override
	private String overrideBaseUri;

	// Create the instance
	public DocumentLoader2() {
		// Initialize cleanup libraries
		try {
			// Each cleanup library is created on its own so that a missing dependency
			// (LinkageError) disables only that version. The others stay usable and the loader can
			// still be constructed.
			cleanupLibraries[0] = new CleanupLibraryV1();
		} catch (LinkageError e) {
			cleanupLibraries[0] = null;
		}
		try {
			cleanupLibraries[1] = new CleanupLibraryV2();
		} catch (LinkageError e) {
			cleanupLibraries[1] = null;
		}
		try {
			cleanupLibraries[2] = new CleanupLibraryV3();
		} catch (LinkageError e) {
			cleanupLibraries[2] = null;
		}
	}

	// Get access to the logger
	public Log getLog() {
		return log;
	}

	// Set primary mode
	// Uses MODE_xxx flags
	public void setPrimaryMode(int mode) {
		// Values outside MODE_NONE..MODE_STRICT are ignored silently, and the current mode is
		// kept.
		if (mode >= MODE_NONE && mode <= MODE_STRICT)
			primaryMode = mode;
	}

	// Get primary mode
	// Returns one of MODE_xxx flags
	public int getPrimaryMode() {
		return primaryMode;
	}

	// Set secondary mode
	// Uses MODE_xxx flags
	public void setSecondaryMode(int mode) {
		if (mode >= MODE_NONE && mode <= MODE_STRICT)
			secondaryMode = mode;
	}

	// Get secondary mode
	// Returns one of MODE_xxx flags
	public int getSecondaryMode() {
		return secondaryMode;
	}

	// Set default document type
	// Uses MODE_TIDY or MODE_STRICT
	public void setDefaultDocumentType(int type) {
		// The range check is against the MODE_TIDY..MODE_STRICT constants, matching how
		// detectDocumentType reads the field.
		if (type >= MODE_TIDY && type <= MODE_STRICT)
			defaultDocumentType = type;
	}

	// Get default document type
	// Returns MODE_TIDY or MODE_STRICT
	public int getDefaultDocumentType() {
		return defaultDocumentType;
	}

	// Get whether we force the XHTML document type
	public boolean isForceDocumentType() {
		return forceDocumentType;
	}

	// Set whether we force the XHTML document type
	public void setForceDocumentType(boolean enabled) {
		forceDocumentType = enabled;
	}

	// Set parser features
	public void setFeatures(HashMap<String, Object> features) {
		this.features = features;
	}

	// Get parser features
	public HashMap<String, Object> getFeatures() {
		return features;
	}

	// Set parser properties
	public void setProperties(HashMap<String, Object> properties) {
		this.properties = properties;
	}

	// Get parser properties
	public HashMap<String, Object> getProperties() {
		return properties;
	}

	// Set cleanup mode
	// Uses MODE_xxx flags
	public void setCleanupMode(int mode) {
		if (mode >= MODE_NONE && mode <= MODE_STRICT)
			cleanupMode = mode;
	}

	// Get cleanup mode
	// Returns one of MODE_xxx flags
	public int getCleanupMode() {
		return cleanupMode;
	}

	// Set whether to perform cleanup
	public void setCleanupEnabled(boolean enabled) {
		cleanupEnabled = enabled;
	}

	// Get whether to perform cleanup
	public boolean isCleanupEnabled() {
		return cleanupEnabled;
	}

	// Set whether to apply XSLs
	public void setXslEnabled(boolean enabled) {
		xslEnabled = enabled;
	}

	// Get whether to apply XSLs
	public boolean isXslEnabled() {
		return xslEnabled;
	}

	// Add an XSL source
	public void addSource(Source source) {
		if (source != null) {
			if (sources == null)
				sources = new ArrayList<Source>();
			sources.add(source);
		}
	}

	// Add XSL sources
	public void addSources(Collection<Source> sources) {
		if (sources != null && !sources.isEmpty()) {
			if (this.sources == null)
				this.sources = new ArrayList<Source>();
			this.sources.addAll(sources);
		}
	}

	// Clear XSL sources
	public void clearSources() {
		if (sources != null)
			sources.clear();
	}

	// Set a base URI override
	public void setOverrideBaseUri(String uri) {
		overrideBaseUri = uri;
	}

	// Get base URI override
	public String getOverrideBaseUri() {
		return overrideBaseUri;
	}

	// Set a URL stream handler override
	public void setUrlStreamHandler(URLStreamHandler urlStreamHandler) {
		this.urlStreamHandler = urlStreamHandler;
	}

	// Get URL stream handler override
	public URLStreamHandler getUrlStreamHandler() {
		return urlStreamHandler;
	}

	// Get whether to perform validation
	public boolean isValidating() {
		return validating;
	}

	// Set whether to perform validation
	public void setValidating(boolean validating) {
		this.validating = validating;
	}

	// Get whether to use namespaces
	public boolean isNamespaceAware() {
		return namespaceAware;
	}

	// Set whether to use namespaces
	public void setNamespaceAware(boolean namespaceAware) {
		this.namespaceAware = namespaceAware;
	}

	// Mark content as dirty
	public void markDirty() {
		dirty = true;
	}

	// Return whether content is dirty
	public boolean isDirty() {
		return dirty;
	}

	// Parse a document instance
	// Returns the final ParseResult
	public ParseResult loadDocument(XMLSource source) throws IOException, SAXException, TransformerException {
		log.finer("Start of document processing.");
		long l = System.currentTimeMillis();
		// The dirty flag is reset for each load. Only markDirty sets it again.
		dirty = false;
		ParseResult result = new ParseResult();
		if (source != null) {
			// Prepare
			sourceText = source.getDocument();
			result.setOptions(features);
			result.setAttributes(properties);
			result.addPair("Original Source", sourceText);
			// Process
			try {
				// The second pass runs only if a stylesheet was applied. It re-parses sourceText,
				// which transform has replaced with the transformation output.
				processPass(source, result, applyMode(result, false)); // Initial processing pass
				if (applyStylesheets(source, result)) // Application of supplied stylesheets
					processPass(source, result, applyMode(result, true)); // Secondary processing pass after
																			// application of stylesheets
			} finally {
				// Post processing
				processingInstructions = null;
			}
		}
		result.setTimestamp(System.currentTimeMillis() - l);
		log.finer("End of document processing.");
		return result;
	}

	// Apply appropriate processing mode to parse result depending on whether we
	// are a secondary pass or not
	// Returns whether document should be autoprocessed
	private boolean applyMode(final ParseResult result, boolean secondary) {
		// A mode of MODE_NONE means "detect". Any explicit mode fixes the document type and skips
		// detection.
		switch (secondary ? secondaryMode : primaryMode) {
		case MODE_TIDY:
			result.setMode(TYPE_XHTML);
			break;
		case MODE_STRICT:
			result.setMode(TYPE_HTML5);
			break;
		case MODE_AUTO:
			result.setMode(TYPE_XML);
			break;
		default: // Auto detect
			return true;
		}
		return false;
	}

	// Process a document instance according to the set parameters
	// Handles cleanup and parsing
	// Transmits the final document to provided ParseResult object
	// If detect is specified we detect document type first
	private void processPass(XMLSource source, ParseResult result, boolean detect) throws SAXException, IOException {
		if (detect)
			detectDocumentType(source, result);
		// Remember the detected type; when forced, documents that are neither
		// XHTML nor HTML5 are parsed as XHTML and the type is restored afterwards
		final int originalType = result.getMode();
		if (forceDocumentType && result.getMode() != TYPE_XHTML && result.getMode() != TYPE_HTML5)
			result.setMode(TYPE_XHTML);
		// Parse document
		if (result.getMode() == TYPE_XHTML) {
			log.info("Document type is XHTML.");
			// If cleanup is required we run the cleanup process directly,
			// otherwise only when the HTML parse fails
			if (cleanupEnabled && cleanupMode != MODE_NONE) {
				parseXhtml(source, result);
			} else if (parseHtml(source, result)) {
				parseXhtml(source, result);
			}
		} else if (result.getMode() == TYPE_HTML5) {
			log.info("Document type is HTML5.");
			// HTML parser
			parseHtml(source, result);
		} else {
			log.info("Document type is XML.");
			parseXml(source, result);
		}
		if (forceDocumentType)
			result.setMode(originalType);
	}

	// Determine document type
	// Fills given ParseResult object with document type and parse results
	private void detectDocumentType(XMLSource source, ParseResult result) throws SAXException, IOException {
		if (result != null) {
			log.finer("Determine document type.");
			result.addRecord(1, 0, 0, getSourceName(result), "SourceLoader", "Determine document type.");

			// Create a document builder
			AbortableDOMParser p = new RootProbeParser();
			// Set features
			String[] recognizedFeatures = { "http://apache.org/xml/features/nonvalidating/load-external-dtd" };
			p.getXMLParserConfiguration().addRecognizedFeatures(recognizedFeatures);
			p.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			p.setProperty("http://cyberneko.org/html/properties/names/elems", "lower"); // Lower-case element names
			p.setProperty("http://cyberneko.org/html/properties/names/attrs", "lower"); // Lower-case attribute names
			p.setProperty("http://cyberneko.org/html/properties/filters",
					new XMLDocumentFilter[] { new DetectionFilter() });
			try {
				p.parse(createInputSource(result, source));
			} catch (RuntimeException e) {
				// Exceptions declared by the parser itself end the probe
				Class<?> c = e.getClass().getEnclosingClass();
				if (c == null || !c.isAssignableFrom(p.getClass()))
					throw e;
			}
			// The document counts as HTML when the root element or the DOCTYPE name is "html",
			// compared ignoring case. Everything else is parsed as plain XML.
			if (!"html".equalsIgnoreCase(p.getRootElementName()) && (p.getDocument() == null
					|| p.getDocument().getDoctype() == null || !"html"
					.equalsIgnoreCase(p.getDocument().getDoctype().getName())))
				result.setMode(TYPE_XML); // Do not run XHTML nor HTML5
			else {
				// When defaultDocumentType holds any value other than MODE_TIDY or MODE_STRICT,
				// the type set by applyMode stays unchanged.
				switch (defaultDocumentType) { // Apply default HTML document type
				case MODE_TIDY:
					result.setMode(TYPE_XHTML);
					break;
				case MODE_STRICT:
					result.setMode(TYPE_HTML5);
					break;
				}
			}
		}
	}

	// Parse XML content into a DOM document
	private void parseXml(XMLSource source, ParseResult result) throws SAXException, IOException {
		if (result != null) {
			log.finer("Parsing content as XML.");
			result.addRecord(1, 0, 0, getSourceName(result), "SourceLoader", "Parsing content as XML.");
			// Document preparation
			HashMap<String, Object> f = new HashMap<String, Object>(features);
			HashMap<String, Object> p = new HashMap<String, Object>(properties);
			// XML parsing resolves entities through the catalog files listed in catalogFiles.
			p.put("http://apache.org/xml/properties/internal/entity-resolver", createCatalogResolver());
			// Parse
			result.setDocument(buildDocument(createInputSource(result, source), f, p, new ReportingErrorHandler(result),
					PSVIDOMImplementationImplExt.getDOMImplementation(getUrlStreamHandler(), getLog().getLogger()),
					result));
		}
	}

	// Parse HTML content into a DOM document
	// Return whether cleanup must be performed
	private boolean parseHtml(XMLSource source, ParseResult result) throws SAXException, IOException {
		if (result != null) {
			log.finer("Parsing content as HTML.");
			result.addRecord(1, 0, 0, getSourceName(result), "SourceLoader", "Parsing content as HTML.");
			// Document preparation
			HashMap<String, Object> f = new HashMap<String, Object>(features);
			HashMap<String, Object> p = new HashMap<String, Object>(properties);
			// HTML parsing never loads external DTDs and relies on the internal entity table.
			f.put("http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE);
			p.put("http://dallator.com/xml/features/internal-entity-table", InternalEntityTable.getEntityTable());
			// Parse
			if (result.getMode() == TYPE_HTML5 || cleanupMode == MODE_NONE)
				result.setDocument(buildDocument(createInputSource(result, source), f, p,
						new ReportingErrorHandler(result), HTMLDOMImplementationImpl
								.getHTMLDOMImplementation(getUrlStreamHandler(), getLog().getLogger()), result));
			else
				try {
					result.setDocument(buildDocument(createInputSource(result, source), f, p,
							new ReportingErrorHandler(result), HTMLDOMImplementationImpl.getHTMLDOMImplementation(
									getUrlStreamHandler(), getLog().getLogger()), result));
				} catch (Exception e) {
					String s = formatError(e);
					log.warning(s);
					result.addRecord(3, 0, 0, getSourceName(result), "SourceLoader", s);
					// Returning true tells processPass to retry through parseXhtml. The partial
					// document is not stored.
					return true;
				}
		}
		return false;
	}

	// Build a document from provided data
	private PSVIDocumentImplExt buildDocument(InputSource source, Map<String, Object> features,
			Map<String, Object> properties, ErrorHandler errorHandler, DOMImplementation implementation,
			ParseResult result) throws SAXException, IOException {
		PSVIDocumentImplExt document = null;
		if (result.getMode() == TYPE_HTML5) {
			HtmlDocumentBuilder builder = createHtmlBuilder(implementation);
			document = (PSVIDocumentImplExt) builder.parse(source);
			// HTML5 documents treat names as case-insensitive.
			if (document instanceof HTMLDocumentImpl)
				((HTMLDocumentImpl) document).setCaseInsensitive(true);
			// These instructions are read later by findStylesheet. They exist only after an HTML5
			// build and are cleared at the end of loadDocument.
			processingInstructions = builder.getProcessingInstructions();
		} else {
			DOMParserExt parser = createParser();
			applyFeatures(parser, features);
			applyProperties(parser, properties);
			parser.setErrorHandler(errorHandler);
			// The parser is told to instantiate the implementation's document class. A throwaway
			// document is created just to obtain that class name.
			parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
					implementation.createDocument(null, null, null).getClass().getName());
			parser.parse(source);
			// The cast assumes the configured document class extends PSVIDocumentImplExt.
			document = (PSVIDocumentImplExt) parser.getDocument();
		}
		if (document != null) {
			// These settings are applied to every built document, whichever parser created it.
			document.setDocumentURI(source.getSystemId());
			document.setInputEncoding(source.getEncoding());
			document.setOverrideBaseURI(overrideBaseUri);
			document.setURLStreamHandler(urlStreamHandler);
			document.getLog().setLogger(log.getLogger());
		}
		return document;
	}

	// Cleanup HTML content and parse into a DOM document
	private void parseXhtml(XMLSource source, ParseResult result) throws IOException, SAXException {
		if (result != null && cleanupMode != MODE_NONE) {
			// Get library
			CleanupLibrary l = cleanupLibraries[cleanupMode - 1];
			// A slot is null when the library failed to link in the constructor. That case is
			// reported here, at first use, not when the instance is created.
			if (l == null)
				throw new MissingLibraryException("XHTML cleanup library is missing");

			log.finer("Cleanup the document.");
			result.addRecord(1, 0, 0, getSourceName(result), "SourceLoader", "Perform cleanup.");

			result.setValidating(true);
			try {
				// Output document config info
				l.init(sourceText, log);

				// Cleanup code
				sourceText = l.cleanup(result, source);
			} catch (LinkageError e) {
				throw new MissingLibraryException("XHTML cleanup library is missing");
			}

			result.addPair("Source after cleanup", sourceText);

			// Document preparation
			HashMap<String, Object> f = new HashMap<String, Object>(features);
			HashMap<String, Object> p = new HashMap<String, Object>(properties);
			f.put("http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE);
			p.put("http://dallator.com/xml/features/internal-entity-table", InternalEntityTable.getEntityTable());

			// Parse
			result.setDocument(buildDocument(createInputSource(result, source), f, p, new ReportingErrorHandler(result),
					HTMLDOMImplementationImpl.getHTMLDOMImplementation(getUrlStreamHandler(), getLog().getLogger()),
					result));
		}
	}

	// Apply stylesheets to the parsed document
	private boolean applyStylesheets(XMLSource source, ParseResult result) throws TransformerException, IOException {
		Source stylesheet = findStylesheet(source, result); // First try to find an associated stylesheet
		if (stylesheet != null) {
			transform(source, result, result.getDocument(), stylesheet, true); // Apply transformation
			return true;
		} else if (sources != null) {
			int l = sources.size();
			if (l > 0) {
				// Stylesheets are chained in order, and each output node feeds the next. The last
				// flag only marks the final one, so with one source that single pass is the last.
				Node input = transform(source, result, result.getDocument(), sources.get(0), l == 1); // First (and only
																									// pass if
																									// length == 1)
				for (int i = 1; i < l; ++i)
					input = transform(source, result, input, sources.get(i), i == l - 1); // Apply transformation
				return true;
			}
		}
		return false;
	}

	// Apply stylesheet to the parsed document
	private Node transform(XMLSource source, ParseResult result, Node docOrFrag, Source sourceXsl, boolean last)
			throws TransformerException, IOException {
		if (result != null && sourceXsl != null) {
			log.finer("Transforming the document with XSL.");
			result.addRecord(1, 0, 0, getSourceName(result), "SourceLoader", "Transforming the content with XSL.");

			// Create XSL input source
			sourceXsl.setSystemId(resolveUrl(sourceXsl.getSystemId(), result));
			// Sources other than DOM or stream sources are reopened from their system ID. If that
			// ID is not a valid URL, the original source is kept.
			if (!(sourceXsl instanceof DOMSource || sourceXsl instanceof StreamSource))
				try {
					sourceXsl = openResource(sourceXsl.getSystemId());
				} catch (MalformedURLException e) {
					// Do nothing
				}

			// Create result object; only the last pass in MODE_AUTO produces text directly
			boolean isDom = !(last && secondaryMode == MODE_AUTO);
			Result resultXmlToHtml = isDom ? new DOMResult() : new StreamResult(new StringWriter());

			// Create transformer from XSL source and transform
			TransformerFactory transformerFactory = TransformerFactory.newInstance();
			try {
				// Secure processing is requested on a best-effort basis. Factories that reject the
				// feature are still used.
				transformerFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true);
			} catch (Exception e) {
				// ignore
			}

			Transformer transformerXmlToHtml = transformerFactory.newTransformer(sourceXsl);
			transformerXmlToHtml.setURIResolver(new URIResolver() {
				@Override
				public Source resolve(String href, String base) throws TransformerException {
					URL url = null;
					try {
						// Resources imported by the stylesheet are opened in the untrusted context
						// with the loader's stream handler. Checked errors are wrapped because
						// resolve may throw only TransformerException.
						url = SecurityContext.untrusted().newURL(base, href, urlStreamHandler);
						InputSource is = new InputSource(url.openStream());
						is.setSystemId(url.toExternalForm());
						SAXSource ss = new SAXSource(is);
						ss.setSystemId(url.toExternalForm());
						return ss;
					} catch (ConnectionSecurityException e) {
						throw new RuntimeException("Disallowed external resource accessed in XSLT transformer"
								+ (url != null ? ": " + url : "") + " (" + e.getMessage() + ")", e);
					} catch (Exception e) {
						throw (e instanceof RuntimeException) ? ((RuntimeException) e) : new RuntimeException(e);
					}
				}
			});

			transformerXmlToHtml.transform(new DOMSource(docOrFrag, docOrFrag.getBaseURI()), resultXmlToHtml);
			// Serialize a DOM result, otherwise take the text output
			if (isDom) {
				docOrFrag = ((DOMResult) resultXmlToHtml).getNode();
				// Get document serializer instance and prepare
				DocumentSerializer serializer = new DocumentSerializer();
				serializer.setEncoding(source.getEncoding());
				serializer.setOutputMode(toDocumentType(secondaryMode));
				sourceText = serializer.serializeToString(docOrFrag); // Update source text
			} else {
				// Text output has no node, so null is returned. This pass must be the last in the
				// chain.
				docOrFrag = null;
				sourceText = ((StringWriter) ((StreamResult) resultXmlToHtml).getWriter()).toString(); // Update source
																										// text
			}
			result.addPair("Source after transformation", sourceText);
		}
		return docOrFrag;
	}

	// Find a suitable stylesheet for the document
	private Source findStylesheet(XMLSource source, ParseResult result)
			throws TransformerConfigurationException, IOException {
		if (result != null && xslEnabled) {
			// Look for <?xml-stylesheet ... ?> instructions
			if (processingInstructions != null)
				for (int i = 0; i < processingInstructions.length; ++i) {
					InstructionContainer container = processingInstructions[i];
					// Only instructions attached to the document node itself are considered, not
					// ones inside elements.
					if (container != null && container.getNode() == result.getDocument()) {
						// Interpret stylesheet content
						String attrs = stripStylesheetPi(container.getInstruction());
						if (NodeUtils.hasAttributeInString(attrs, "type", "text/xsl", false)) {
							String href = NodeUtils.getAttributeInString(attrs, "href");

							if (href != null && href.length() > 0)
								return openResource(resolveUrl(href, result));
						}
					}
				}
			// Look for standard XSL discovery methods
			if (result.getDocument() != null) {
				String base = UrlUtils.cleanUriString(result.getDocument().getBaseURI());
				if (base != null) {
					TransformerFactory t = TransformerFactory.newInstance();
					try {
						Source associated = t.getAssociatedStylesheet(
								new DOMSource(result.getDocument(), base), null, null, null);
						// Discovery through the standard API is tried only when the document has a
						// cleanable base URI. Configuration errors end the search with no
						// stylesheet.
						if (associated == null) {
							return null;
						} else {
							final Source s = associated;
							return s;
						}
					} catch (TransformerConfigurationException e) {
						// Simply finish the search
					}
				}
			}
		}
		return null;
	}

	// Return the pseudo-attributes of an XML stylesheet instruction
	// Works with formatted instructions only
	private String stripStylesheetPi(String pi) {
		if (pi != null && pi.startsWith("<?xml-stylesheet ") && pi.endsWith("?>"))
			return pi.substring(17, pi.length() - 2).trim();
		return null;
	}

	// Resolve relative URLs against document base
	private String resolveUrl(String url, ParseResult result) {
		try {
			// Absolute URLs and null are returned unchanged. If resolution fails, it is logged and
			// the input is returned.
			if (url != null && !(new URI(url)).isAbsolute()) // Only for relative URLs
			{
				URL u = SecurityContext.trusted().newURL(result.getDocument().getBaseURI(), url);
				return u == null ? url : u.toExternalForm();
			} else
				return url;
		} catch (Exception e) {
			// Use original url
			log.warning(formatError(e));
		}
		return url;
	}

	// Open provided url as a stream source
	private StreamSource openResource(String loc) throws MalformedURLException, IOException {
		// External documents are always opened in the untrusted context, typed as DOCUMENT.
		return new StreamSource(SecurityContext.untrusted().withResourceType(ResourceType.DOCUMENT)
				.newURL(loc, urlStreamHandler).openStream(), loc);
	}

	// Translates a processing mode to a DocumentSerializer output mode
	private int toDocumentType(final int t) {
		switch (t) {
		case TYPE_XML:
			return 0;
		case TYPE_XHTML:
			return 1;
		case TYPE_HTML5:
			return 2;
		case TYPE_OTHER:
			return 3;
		default:
			throw new IllegalArgumentException("invalid document type");
		}
	}

	// Create a parser instance
	protected DOMParserExt createParser() {
		return new DOMParserExt(validating, namespaceAware, urlStreamHandler);
	}

	// Return a new reader instance for the provided text
	protected StringReader newReader(String txt) {
		return new StringReader(txt);
	}

	// Return a new input source for the document
	private InputSource createInputSource(ParseResult result, XMLSource source) {
		if (result != null) {
			InputSource s = new InputSource();
			// Every parse reads the current sourceText, not the original input. So after cleanup
			// or a transformation, later parses see the rewritten text.
			s.setCharacterStream(newReader(sourceText));
			s.setSystemId(source.getSystemId());
			s.setEncoding(source.getEncoding());
			return s;
		}
		return null;
	}

	// Return a string describing the given parse result source
	final String getSourceName(ParseResult result) {
		if (result != null) {
			NamePair info = result.lastPair();
			if (info != null)
				return info.getName();
		}
		return "Global";
	}

	// Format associated error message
	private String formatError(Exception e) {
		StringBuffer sb = new StringBuffer();
		// This text is used only on the path where an HTML parse failure falls back to cleanup, so
		// the header always states that cleanup is needed.
		sb.append("Cleanup must be used.\n");
		if (e instanceof SAXParseException) {
			SAXParseException ex = (SAXParseException) e;
			sb.append("Reason: ");
			sb.append(ex.getMessage());
			sb.append('\n');
			sb.append("SystemID: ");
			sb.append(ex.getSystemId());
			sb.append('\n');
			sb.append("Line: ");
			sb.append(ex.getLineNumber());
			sb.append(", Column: ");
			sb.append(ex.getColumnNumber());
		} else {
			sb.append("Reason: ");
			sb.append(e.getMessage());
			sb.append('\n');
		}
		return sb.toString();
	}

	// Apply features to a parser instance
	private void applyFeatures(DOMParserExt parser, Map<String, Object> features) {
		if (parser != null && features != null) {
			for (Map.Entry<String, Object> e : features.entrySet()) {
				try {
					// The cast assumes every feature value is a Boolean. A value of any other type
					// throws ClassCastException, which is not caught here.
					parser.setFeature(e.getKey(), (Boolean) e.getValue());
				} catch (SAXNotRecognizedException ex) {
					log.throwable(ex, "unknown feature");
				} catch (SAXNotSupportedException ex) {
					log.throwable(ex, "unsupported feature");
				}
			}
		}
	}

	// Apply properties to a parser instance
	private void applyProperties(DOMParserExt parser, Map<String, Object> properties) {
		if (parser != null && properties != null) {
			for (Map.Entry<String, Object> e : properties.entrySet()) {
				try {
					parser.setProperty(e.getKey(), e.getValue());
				} catch (SAXNotRecognizedException ex) {
					log.throwable(ex, "unknown property");
				} catch (SAXNotSupportedException ex) {
					log.throwable(ex, "unsupported property");
				}
			}
		}
	}

	// Return a new entity resolver
	private XMLCatalogResolver createCatalogResolver() {
		XMLCatalogResolver r = new XMLCatalogResolver();
		r.setCatalogList(catalogFiles);
		return r;
	}

	public static final HtmlDocumentBuilder createHtmlBuilder(DOMImplementation domimpl) {
		HtmlDocumentBuilder db = new HtmlDocumentBuilder(domimpl, XmlViolationPolicy.ALTER_INFOSET,
				new SourceLocationListener());
		// Comments are kept in the DOM, and xmlns attributes are allowed.
		db.setIgnoringComments(false);
		db.setXmlnsPolicy(XmlViolationPolicy.ALLOW);
		return db;
	}

	// --------------------------------------------------------------------------------------------------
	// - Additional classes
	// --------------------------------------------------------------------------------------------------

	// Exposes the parser's internal entity table
	static final class InternalEntityTable extends HTMLEntities {
		/**
		 * Gives access to the inherited entities map of HTMLEntities.
		 */
		public static Map<Object, Object> getEntityTable() {
			return ENTITIES;
		}
	}

	// Error handler reporting to the parse result
	final class ReportingErrorHandler implements ErrorHandler {
		private final ParseResult result;

		public ReportingErrorHandler(ParseResult result) {
			this.result = result;
		}

		@Override
		public void error(SAXParseException e) throws SAXException {
			result.addRecord(3, e.getLineNumber(), e.getColumnNumber(), getSourceName(result), "XML Parser",
					e.getMessage());
		}

		@Override
		public void fatalError(SAXParseException e) throws SAXException {
			result.addRecord(3, e.getLineNumber(), e.getColumnNumber(), getSourceName(result), "XML Parser",
					e.getMessage());
		}

		@Override
		public void warning(SAXParseException e) throws SAXException {
			result.addRecord(2, e.getLineNumber(), e.getColumnNumber(), getSourceName(result), "XML Parser",
					e.getMessage());
		}
	}

	// Document parser implementation that halts the parsing on first start tag
	private static final class RootProbeParser extends AbortableDOMParser {
		@Override
		public void startElement(QName qname, XMLAttributes attrs, Augmentations augs) throws XNIException {
			// Interrupt the parse on first start element
			abort();
		}
	}

	// Records source locations on created elements
	public static final class SourceLocationListener implements ElementAppendListener {
		@Override
		public void handleStartTag(Element element, Locator l, Locator end) {
			// Only elements of this type can hold a location. Other elements are skipped.
			if (element instanceof PSVIElementNSImplExt) {
				((PSVIElementNSImplExt) element).setSourceLocationStartLine(l.getLineNumber());
				((PSVIElementNSImplExt) element).setSourceLocationStartColumn(l.getColumnNumber());
			}
		}
	}
}
