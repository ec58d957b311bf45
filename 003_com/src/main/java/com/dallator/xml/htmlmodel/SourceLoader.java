package com.dallator.xml.htmlmodel;

import com.dallator.apache.xerces.util.XMLCatalogResolver;
import com.dallator.apache.xerces.xni.Augmentations;
import com.dallator.apache.xerces.xni.QName;
import com.dallator.apache.xerces.xni.XMLAttributes;
import com.dallator.apache.xerces.xni.XNIException;
import com.dallator.apache.xerces.xni.parser.XMLDocumentFilter;
import com.dallator.security.SecurityContext;
import com.dallator.util.Log;
import com.dallator.util.ResourceType;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.exceptions.ConnectionSecurityException;
import com.dallator.util.exceptions.MissingLibraryException;
import com.dallator.util.logging.LibraryToolkit;
import com.dallator.util.TextUtils;
import com.dallator.util.HtmlEntities;
import com.dallator.util.url.UrlUtils;
import com.dallator.util.text.XMLSource;
import com.dallator.validator.htmlparser.common.XmlViolationPolicy;
import com.dallator.validator.htmlparser.dom.HtmlDocumentBuilder;
import com.dallator.validator.htmlparser.ropatch.ElementAppendListener;
import com.dallator.validator.htmlparser.ropatch.InstructionContainer;
import com.dallator.xml.core.model.dom.PSVIDOMImplementationImplExt;
import com.dallator.xml.core.model.dom.PSVIDocumentImplExt;
import com.dallator.xml.core.model.dom.PSVIElementNSImplExt;
import com.dallator.xml.core.model.dom.html.HTMLDOMImplementationImpl;
import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.html.NamePair;
import com.dallator.xml.core.model.dom.html.util.HtmlDoctype;
import com.dallator.xml.core.model.dom.parser.DOMParserExt;
import com.dallator.xml.placeholder.Placeholder;
import com.dallator.xml.catalog.CatalogAnchor;
import com.dallator.xml.tidy.Cleaner;
import com.dallator.xml.tidy.CybernekoCleaner;
import com.dallator.xml.tidy.TidySourceCleaner;
import com.dallator.xml.tidy.TagsoupCleaner;
import com.dallator.cyberneko.html.filters.DetectionFilter;
import com.dallator.cyberneko.html.parsers.AbortableDOMParser;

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

import javax.xml.XMLConstants;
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

/**
 * <code>SourceLoader</code> implements the generic entry point of the framework
 * to parse an XML or HTML document and return a DOM tree.
 * 
 */
public class SourceLoader {

    public static enum DocumentType2 {

        AUTODETECT, XML, XHTML, HTML5
    }

    public static final int CLEANUP_NONE = 0;
    public static final int CLEANUP_JTIDY = 1;
    public static final int CLEANUP_NEKO = 2;
    public static final int CLEANUP_TAGSOUP = 3;

    /**
     * These levels also serve as document levels: LOW = XML, MEDIUM = XHTML, HIGH = HTML5.
     */
    public static final int LEVEL_LOW = 0;
    public static final int LEVEL_MEDIUM = 1;
    public static final int LEVEL_HIGH = 2;

    /* Resource Handling */
    private static final String xhtmlResourceDir = SecurityContext.trusted().getResourceDir(Placeholder.class);

    private static final String xmlResourceDir = SecurityContext.trusted().getResourceDir(CatalogAnchor.class);

    /**
     * Catalogs are consulted in list order, so an entry in an earlier catalog wins over the same
     * entry later.
     */
    private static final String[] catalogPaths = new String[] { xhtmlResourceDir + "catalog.xml",
            xmlResourceDir + "catalog.xml",
            // HTML 4.01 entities
            xhtmlResourceDir + "catalog-html-4.01.xml" };

    /* Logging */
    private final Log log = new Log();

    /* Data Objects */
    private String currentSource;

    /* Member variables to configure document processing */
    private boolean cancelled;

    private DocumentType2 inputType = DocumentType2.AUTODETECT;

    private DocumentType2 overrideType = DocumentType2.AUTODETECT;

    /**
     * Detection falls back to this when the content does not decide the type, so it must never be
     * AUTODETECT. setFallbackType enforces this.
     */
    private DocumentType2 fallbackType = DocumentType2.XHTML; // Fallback
                                                              // must not be
                                                              // autodetect

    private boolean useHtmlDom = false;

    private HashMap<String, Object> parserFeatures = new HashMap<String, Object>();

    private HashMap<String, Object> parserProperties = new HashMap<String, Object>();

    private int cleanupMode = CLEANUP_NEKO; // Set default to
                                            // {@link #CLEANUP_NEKO}

    private boolean forceCleanup;

    private boolean applyStylesheets; // If set to true, stylesheets associated
                                      // with the document are applied

    private ArrayList<Source> extraStylesheets;

    /**
     * Set only by HTML5 parsing, and reset at the end of each process() call.
     */
    private InstructionContainer[] processingInstructions; // The processing
                                                           // instructions
                                                           // reported by the
                                                           // HTML5 parser

    private String overrideBaseUri;

    private URLStreamHandler urlStreamHandler = SecurityContext.DEFAULT_PUBLIC_API_URL_HANDLER;

    private boolean namespaceAware = false;

    private boolean validating = false;

    private boolean xincludeEnabled = false;

    private int cleanupLevel = LEVEL_HIGH;

    private boolean html5Preferred = false;

    private boolean ignoreSystemId = false;

    public Log getLog() {
        return log;
    }

    /**
     * Sets the document type that is expected from this instance.
     * 
     * @param type
     *            The document type: auto, XML, XHTML, or HTML5
     */
    public void setInputType(DocumentType2 type) {
        inputType = type;
    }

    /**
     * Returns the document type that is expected from this instance.
     * 
     * @return the type The document type: auto, XML, XHTML, or HTML5
     */
    public DocumentType2 getInputType() {
        return inputType;
    }

    /**
     * Sets the document type that is expected from the XSLT transformation.
     * 
     * @param type
     *            The document type that is expected from the XSL
     *            transformation: auto, XML, XHTML, or HTML5
     */
    public void setOverrideType(DocumentType2 type) {
        overrideType = type;
    }

    /**
     * Gets the document type that is expected from the XSLT transformation.
     * 
     * @return the type The document type that is expected from the XSL
     *         transformation: auto, XML, XHTML, or HTML5
     */
    public DocumentType2 getOverrideType() {
        return overrideType;
    }

    /**
     * Sets the document type that is used in case automatic type detection
     * failed.
     * 
     * @param type
     *            The document type that is used in case automatic type
     *            detection failed: XML, XHTML, or HTML5
     * @throws IllegalArgumentException
     *             if type is {@link DocumentType2#AUTODETECT}
     */
    public void setFallbackType(DocumentType2 type) {
        if (type == DocumentType2.AUTODETECT) {
            throw new IllegalArgumentException("Setting the fallback document type to auto is not allowed.");
        }

        fallbackType = type;
    }

    /**
     * Gets the document type that is used in case automatic type detection
     * failed.
     * 
     * @return the type The document type that is used in case automatic type
     *         detection failed: XML, XHTML, or HTML5
     */
    public DocumentType2 getFallbackType() {
        return fallbackType;
    }

    /**
     * Controls whether HTML5 is preferred over XHTML if auto-detection is
     * enabled. By default this is false.
     * 
     * @param flag
     *            If set to <code>true</code> then HTML5 will be preferred over
     *            XHTML
     */
    public void setHtml5Preferred(boolean flag) {
        html5Preferred = flag;
    }

    /**
     * Returns a boolean indicating whether HTML5 is preferred over XHTML if
     * auto-detection is enabled. By default this is false.
     * 
     * @return Returns <code>true</code> if HTML5 is preferred over XHTML.
     */
    public boolean isHtml5Preferred() {
        return html5Preferred;
    }

    /**
     * Enables/disable evaluation of the SystemId of the <code>XMLSource</code>
     * in {@link #process(XMLSource)}. By default, this is disabled in which
     * case the SystemId of the <code>XMLSource</code> is evaluated to parse the
     * source. When enabled, the SystemId is ignored.
     * <p>
     * This is especially useful for HTML conversion when on the one hand the
     * SystemId indicates an HTML file which by default is interpreted as HTML5
     * if {@link #setHtml5Preferred(boolean) HTML5 is preferred} but on the
     * other hand the source is XHTML or HTML4 (or less).
     * 
     * @param ignoreSystemId
     *            If <code>true</code> don't evaluate the SystemId, even if
     *            present
     */
    public void setIgnoreSystemId(boolean ignoreSystemId) {
        this.ignoreSystemId = ignoreSystemId;
    }

    /**
     * Gets whether the SystemId of the <code>XMLSource</code> in
     * {@link #process(XMLSource)} is ignored. By default, it is evaluated and
     * the returned value is <code>false</code>.
     * <p>
     * This is especially useful for HTML conversion when on the one hand the
     * SystemId indicates an HTML file which by default is interpreted as HTML5
     * if {@link #setHtml5Preferred(boolean) HTML5 is preferred} but on the
     * other hand the source is XHTML or HTML4 (or less).
     * 
     * @return Returns <code>true</code> if the SystemId is not evaluated, even
     *         if present
     */
    public boolean isIgnoreSystemId() {
        return ignoreSystemId;
    }

    /**
     * Controls whether content parsed as XML uses the HTML DOM implementation
     * ({@link HTMLDOMImplementationImpl}) rather than the PSVI DOM
     * implementation.
     * 
     * @param flag
     *            if set to <code>true</code> then the HTML DOM is used
     */
    public void setUseHtmlDom(boolean flag) {
        useHtmlDom = flag;
    }

    /**
     * Returns whether content parsed as XML uses the HTML DOM implementation
     * ({@link HTMLDOMImplementationImpl}) rather than the PSVI DOM
     * implementation.
     * 
     * @return Returns <code>true</code> if using the HTML DOM rather than
     *         PSVI.
     */
    public boolean isUseHtmlDom() {
        return useHtmlDom;
    }

    /**
     * Allows to set features that are used together with initializing the
     * internal parser.
     * 
     * @param flags
     *            Set of flags
     */
    public void setParserFeatures(HashMap<String, Object> flags) {
        // The map is kept by reference. Each parse copies it, so later changes by the caller apply
        // to later parses. It must not be null.
        parserFeatures = flags;
    }

    /**
     * Gets features that are used together with initializing the internal
     * parser.
     * 
     * @return the features
     */
    public HashMap<String, Object> getParserFeatures() {
        return parserFeatures;
    }

    /**
     * Allows to set properties that are used together with initializing the
     * internal parser.
     * 
     * @param flags
     *            Set of flags
     */
    public void setParserProperties(HashMap<String, Object> flags) {
        parserProperties = flags;
    }

    /**
     * Gets properties that are used together with initializing the internal
     * parser.
     * 
     * @return the properties
     */
    public HashMap<String, Object> getParserProperties() {
        return parserProperties;
    }

    /**
     * Sets which tidy library to use for cleaning up the input source.
     * <p>
     * Available cleanup values:
     * <ul>
     * <li>CLEANUP_NONE - Do not attempt to clean up the input source</li>
     * <li>CLEANUP_NEKO - Use the cyberneko library for cleaning up input source
     * (default)</li>
     * <li>CLEANUP_JTIDY - Use the tidy library for cleaning up input source</li>
     * <li>CLEANUP_TAGSOUP - Use TagSoup library for cleaning up input source</li>
     * </ul>
     * </p>
     * 
     * @param mode
     *            The selected cleanup mode.
     */
    public void setCleanupMode(int mode) {
        // Values outside CLEANUP_NONE..CLEANUP_TAGSOUP are ignored silently, and the previous mode
        // stays.
        if ((mode >= CLEANUP_NONE) && (mode <= CLEANUP_TAGSOUP)) {
            cleanupMode = mode;
        }
    }

    /**
     * Returns which library will be used for cleaning up the input source.
     * 
     * @return The selected cleanup mode (by default, it's
     *         {@link #CLEANUP_NEKO})
     */
    public int getCleanupMode() {
        return cleanupMode;
    }

    /**
     * Sets whether to force cleanup of XHTML input before parsing. When set to
     * <code>true</code> and a cleanup mode other than
     * {@link #CLEANUP_NONE} is selected, the input will be cleaned up without
     * a prior attempt to parse it. Set to <code>false</code> to try to parse
     * without cleanup first.
     * 
     * @param forceCleanup
     *            Set to <code>true</code> to force cleanup even if the input
     *            could be parsed. Set to <code>false</code> to try to parse the
     *            document first.
     */
    public void setForceCleanup(boolean forceCleanup) {
        this.forceCleanup = forceCleanup;
    }

    /**
     * Gets whether to force cleanup of the input source before parsing.
     * 
     * @return Returns <code>true</code> if cleanup is forced, <code>false</code>
     *         otherwise
     */
    public boolean isForceCleanup() {
        return forceCleanup;
    }

    /**
     * Controls whether stylesheets associated with the source document are
     * applied to the source document. If a stylesheet is applied, the source
     * resulting from the XSL transformation is parsed again.
     * 
     * @param applyStylesheets
     *            Should stylesheets associated with the source document be
     *            applied to the source document?
     */
    public void setApplyStylesheets(boolean applyStylesheets) {
        this.applyStylesheets = applyStylesheets;
    }

    /**
     * Returns whether stylesheets associated with the source document should be
     * applied to the source document.
     * 
     * @return Returns <code>true</code> if stylesheets associated with the
     *         source document should be applied to the source document,
     *         <code>false</code> otherwise
     */
    public boolean isApplyStylesheets() {
        return applyStylesheets;
    }

    /**
     * Adds a style sheet to apply to the input document before parsing. The
     * style sheet is appended to the list which are applied sequentially in the
     * order they are added. If a style sheet associated with the input document
     * is found, it is used instead.
     * 
     * @see #isApplyStylesheets()
     * 
     * @param stylesheet
     *            The style sheet used for transformation of the document before
     *            parsing
     */
    public void addStylesheet(Source stylesheet) {
        if (stylesheet != null) {
            if (extraStylesheets == null) {
                extraStylesheets = new ArrayList<Source>();
            }

            extraStylesheets.add(stylesheet);
        }
    }

    /**
     * Adds a list of style sheet to apply to the input document before parsing.
     * The style sheets are appended to the list which are applied sequentially
     * in the order the style sheets are listed. If a style sheet associated
     * with the input document is found, it is used instead.
     * 
     * @see #isApplyStylesheets()
     * 
     * @param stylesheet
     *            The style sheet used for transformation of the document before
     *            parsing
     */
    public void addStylesheets(Collection<Source> stylesheet) {
        if ((stylesheet != null) && !stylesheet.isEmpty()) {
            if (extraStylesheets == null) {
                extraStylesheets = new ArrayList<Source>();
            }

            extraStylesheets.addAll(stylesheet);
        }
    }

    /**
     * Clears the list of stylesheets added via
     * {@link #addStylesheet(javax.xml.transform.Source)} or
     * {@link #addStylesheets(java.util.Collection)}. This does not affect the
     * style sheet that may be associated with the input document.
     */
    public void clearStylesheets() {
        if (extraStylesheets != null) {
            extraStylesheets.clear();
        }
    }

    /**
     * Set an alternative base URI for the parsed document. It overrides the
     * base URI that is derived from the source.
     * 
     * @param override
     *            The override base URI or <code>null</code>
     */
    public void setOverrideBaseUri(String override) {
        overrideBaseUri = override;
    }

    /**
     * Gets the alternative base URI for the parsed document.
     * 
     * @see #setOverrideBaseUri(String)
     * 
     * @return Returns the override base URI or <code>null</code>
     */
    public String getOverrideBaseUri() {
        return overrideBaseUri;
    }

    /**
     * Sets a URL stream handler that this instance uses to specify the
     * protocols to handle.
     * 
     * @param handler
     *            The stream handler to use
     */
    public void setUrlStreamHandler(URLStreamHandler handler) {
        urlStreamHandler = handler;
    }

    /**
     * Returns the URL stream handler to use.
     * 
     * @see #setUrlStreamHandler(URLStreamHandler)
     * 
     * @return The stream handler that is used.
     */
    public URLStreamHandler getUrlStreamHandler() {
        return urlStreamHandler;
    }

    /**
     * Checks whether this instance is namespace aware.
     * 
     * @see #setNamespaceAware(boolean)
     * 
     * @return true if namespace aware, false otherwise
     */
    public boolean isNamespaceAware() {
        return namespaceAware;
    }

    /**
     * Sets whether or not this instance is namespace aware.
     * 
     * @param aware
     *            If <code>true</code> then this instance is namespace aware
     *            otherwise it is not.
     */
    public void setNamespaceAware(boolean aware) {
        namespaceAware = aware;
    }

    /**
     * Checks whether internal parser will do validation.
     * 
     * @return true if performing validation, false otherwise
     */
    public boolean isValidating() {
        return validating;
    }

    /**
     * Sets whether or not to attempt validating XML documents.
     * 
     * @param validating
     *            If <code>true</code> then attempt to validate XML documents
     */
    public void setValidating(boolean validating) {
        this.validating = validating;
    }

    /**
     * Returns the flag that is passed to the HTML5 parser as its scripting
     * flag.
     * 
     * @return Returns <code>true</code> if enabled, <code>false</code>
     *         otherwise
     */
    public boolean isXincludeEnabled() {
        return xincludeEnabled;
    }

    /**
     * Sets the flag that is passed to the HTML5 parser as its scripting flag.
     * 
     * @param xincludeEnabled
     *            A boolean telling if the flag is enabled.
     */
    public void setXincludeEnabled(boolean xincludeEnabled) {
        this.xincludeEnabled = xincludeEnabled;
    }

    /**
     * Sets the cleanup level which is passed to the neko cleanup. Allowed
     * values are {@link #LEVEL_LOW}, {@link #LEVEL_MEDIUM} and
     * {@link #LEVEL_HIGH}; other values are ignored.
     * 
     * @param level
     *            The cleanup level: low = {@link #LEVEL_LOW}, medium =
     *            {@link #LEVEL_MEDIUM}, high = {@link #LEVEL_HIGH}
     */
    public void setCleanupLevel(int level) {
        // Out-of-range levels are ignored silently, and the previous level stays.
        if ((level >= LEVEL_LOW) && (level <= LEVEL_HIGH)) {
            cleanupLevel = level;
        }
    }

    /**
     * Gets the cleanup level which is passed to the neko cleanup.
     * 
     * @return the cleanupLevel The cleanup level
     */
    public int getCleanupLevel() {
        return cleanupLevel;
    }

    /**
     * Cancels the current processing. If there is no processing currently
     * ongoing this method has no effect.
     */
    public void cancel() {
        cancelled = true;
    }

    /**
     * Determines if the processing has been cancelled.
     * 
     * @return <code>true</code> if the processing was cancelled,
     *         <code>false</code> otherwise
     */
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Processes the given XMLSource. The following operations are performed:
     * <ol>
     * <li>Parse: the document type is detected if required and the source is
     * parsed accordingly, with cleanup if required</li>
     * <li>Transform (optional): stylesheets are applied to the source document</li>
     * <li>Parse (requires transformation): in case a transformation is applied
     * this will generate a new source which requires an additional parsing
     * step</li>
     * </ol>
     * 
     * @param source
     *            the source to process
     * @return the processing result that contains the resulting DOM, available
     *         error records, the document type, and more
     * @throws IOException
     *             in case an I/O error occurred
     * @throws SAXException
     * @throws TransformerException
     *             if evaluating the stylesheets fails
     */
    public ParseState process(XMLSource source) throws IOException, SAXException, TransformerException {
        log.debug("Start of document processing.");

        long startTime = System.currentTimeMillis();

        // Cancellation is reset at the start of every call. cancel() before process() has no
        // effect.
        cancelled = false;

        ParseState parseState = new ParseState();

        // A null source yields a state holding only the elapsed time.
        if (source != null) {
            currentSource = source.getDocument();

            parseState.setBindings(parserFeatures);
            parseState.setProperties(parserProperties);

            parseState.addPair("Original Source", currentSource);

            try {
                // Step 1: parse, performs type detection if required
                parseDocument(source, parseState, applyTypeSetting(parseState, false));

                // Step 2 (optional): apply style sheets and parse
                if (applyStylesheets(source, parseState)) {
                    // The second pass uses the override type. With AUTODETECT it detects the type
                    // again on the transformed text. Detection still sees the original system ID,
                    // so its file extension can decide the type unless the system ID is ignored.
                    parseDocument(source, parseState, applyTypeSetting(parseState, true));
                }
            } finally {
                // Instructions belong to the HTML5 document of one call. They are cleared even on
                // failure, so a later call cannot match another document's stylesheet instruction.
                processingInstructions = null;
            }
        }

        // Elapsed wall-clock time of the whole call, in milliseconds.
        parseState.setTimestamp(System.currentTimeMillis() - startTime);

        log.debug("End of document processing.");

        return parseState;
    }

    private boolean applyTypeSetting(ParseState parseState, boolean override) {
        DocumentType2 type = override ? overrideType : inputType;

        // AUTODETECT leaves the level unset and asks for detection. XML falls to the default and
        // maps to LOW.
        switch (type) {
        case AUTODETECT:
            return true; // Requires detection

        case XHTML:
            parseState.setLevel(LEVEL_MEDIUM);
            break;

        case HTML5:
            parseState.setLevel(LEVEL_HIGH);
            break;

        default:
            parseState.setLevel(LEVEL_LOW);
            break;
        }

        return false;
    }

    private void parseDocument(XMLSource source, ParseState parseState, boolean detectionRequired) throws SAXException,
            IOException {
        // Determine document type (required if doctype is not set final but
        // auto)
        if (detectionRequired) {
            detectDocumentType(source, parseState);
        }

        if (parseState.getLevel() == LEVEL_MEDIUM) {
            log.info("Document type is XHTML.");
            // Order matters: when cleanup is forced and a cleanup mode is set, the short-circuit
            // skips the first HTML parse entirely. Otherwise cleanup runs only if parseAsHtml
            // reports a failure.
            if ((forceCleanup && (cleanupMode != CLEANUP_NONE)) || parseAsHtml(source, parseState)) {
                cleanupAndParse(source, parseState);
            }
        } else if (parseState.getLevel() == LEVEL_HIGH) {
            log.info("Document type is HTML5.");
            parseAsHtml(source, parseState);
        } else {
            log.info("Document type is XML.");
            parseAsXml(source, parseState);
        }
    }

    /**
     * Attempts to identify the document type and sets the document level
     * accordingly. The following factors are considered (in order of precedence
     * descending):
     * <ol>
     * <li>System ID extension (supported: xml, xht, xhtml, htm, html)</li>
     * <li>DOCTYPE (xhtml, html)</li>
     * <li>XML namespace (xhtml, other, none)</li>
     * </ol>
     * 
     * @param source
     *            The document source
     */
    private void detectDocumentType(XMLSource source, ParseState parseState) throws SAXException, IOException {
        if ((parseState != null)) {
            log.debug("Determine document type.");
            parseState.addRecord(1, 0, 0, getScopeName(parseState), "SourceLoader", "Determine document type.");

            boolean xml = false;

            String systemId = source.getSystemId();
            if ((systemId != null) && !isIgnoreSystemId()) {
                String id;
                try {
                    // Parsing as a URL keeps only the path, so "x.html?a=1" still yields "html". A
                    // relative id that fails to parse is used raw, so a query string stays in the
                    // extension and matches nothing.
                    id = SecurityContext.inert().newURL(systemId).getPath();
                } catch (MalformedURLException e) {
                    // Handle as relative:
                    id = systemId;
                }
                // Only text after the last dot counts, and a trailing dot is ignored. "a/b.HTML"
                // gives "html". "file." and "name" go on to content detection. "dir.v2/file" gives
                // "v2/file", which matches no case and also falls through.
                int i = id.lastIndexOf('.');
                if ((i >= 0) && (i < (id.length() - 1))) {
                    id = id.substring(i + 1);

                    switch (id.toLowerCase()) {
                    // An .xml extension is not final. XHTML content still wins, so an .xml file
                    // with an "html" root is parsed as XHTML, not as XML.
                    case "xml":
                        // Defer XML level, go on to verify level
                        xml = true;
                        break;

                    case "xhtml":
                    case "xht":
                        parseState.setLevel(LEVEL_MEDIUM);
                        return; // Result

                    case "htm":
                    case "html":
                        parseState.setLevel(isHtml5Preferred() ? LEVEL_HIGH : LEVEL_MEDIUM);
                        return; // Result
                    }
                }
            }

            XmlDeclScanner loader = new XmlDeclScanner(); // Check DOCTYPE

            final String dtdDecl = "http://apache.org/xml/features/nonvalidating/load-external-dtd";
            // The feature must be registered before it is set, or setFeature would reject it as
            // unrecognized. External DTDs are not fetched during detection.
            loader.getXMLParserConfiguration().addRecognizedFeatures(new String[] { dtdDecl });
            loader.setFeature(dtdDecl, false);
            // Lower-casing names makes "HTML" and "html" roots compare alike.
            loader.setProperty("http://cyberneko.org/html/properties/names/elems", "lower");
            loader.setProperty("http://cyberneko.org/html/properties/names/attrs", "lower");
            loader.setProperty("http://cyberneko.org/html/properties/filters",
                    new XMLDocumentFilter[] { new DetectionFilter() });

            // The scanner aborts by throwing a RuntimeException from the first start tag. Only the
            // prolog and the root element are read, so detection cost does not grow with document
            // size.
            try {
                loader.parse(createInputSource(parseState, source));
            } catch (RuntimeException e) {
                // The scanner aborts at the first element

                Class clazz = e.getClass().getEnclosingClass();
                if ((clazz != null) && clazz.isAssignableFrom(loader.getClass())) {
                    // OK, abort expected
                } else {
                    throw e;
                }
            }

            String ns = loader.getRootNamespaceURI();
            // HTML is indicated by a root named "html" in any case, or the XHTML namespace, or
            // below by any HTML doctype.
            boolean xhtml = "html".equalsIgnoreCase(loader.getRootLocalName()) || isXhtmlNamespace(ns);

            HtmlDoctype dt = HtmlDoctype.from(loader.getDocument());
            xhtml = xhtml || HtmlDoctype.isHtmlAny(dt);
            // XML is indicated by an .xml extension, an XML declaration, an XHTML doctype or a
            // foreign root namespace.
            xml = xml || loader.isXmlDeclSeen() || HtmlDoctype.isXhtml(dt) || isForeignNamespace(ns);

            // Decision table with document levels LOW = XML, MEDIUM = XHTML and HIGH = HTML5. If
            // the content looks like HTML, an XML marker gives XHTML; otherwise HTML5 is used only
            // when HTML5 is preferred, else XHTML. If the content does not look like HTML, an XML
            // marker gives XML; otherwise the fallback type decides. A fallback of HTML5 still
            // yields XHTML unless HTML5 is preferred. Example: root "html", no XML declaration,
            // HTML5 preferred gives HIGH. The same input without HTML5 preferred gives MEDIUM.
            switch (xhtml ? (xml ? LEVEL_MEDIUM : (isHtml5Preferred() ? LEVEL_HIGH : LEVEL_MEDIUM))
                    : (xml ? LEVEL_LOW
                            : (getFallbackType() == DocumentType2.XML ? LEVEL_LOW : (getFallbackType() == DocumentType2.XHTML ? LEVEL_MEDIUM : (isHtml5Preferred() ? LEVEL_HIGH
                                    : LEVEL_MEDIUM))))) {

            case LEVEL_HIGH:
                parseState.setLevel(LEVEL_HIGH);
                break;

            case LEVEL_MEDIUM:
                parseState.setLevel(LEVEL_MEDIUM);
                break;

            default:
                parseState.setLevel(LEVEL_LOW);
                break;
            }
        }
    }

    private boolean isForeignNamespace(String ns) {
        // Any namespace other than XHTML, MathML or SVG marks the content as XML. An empty or null
        // namespace does not count.
        if (!TextUtils.isEmpty((CharSequence) ns) && !"http://www.w3.org/1999/xhtml".equalsIgnoreCase(ns)
                && !"http://www.w3.org/1998/Math/MathML".equalsIgnoreCase(ns)
                && !"http://www.w3.org/2000/svg".equalsIgnoreCase(ns)) {
            return true;
        }

        return false;
    }

    private boolean isXhtmlNamespace(String ns) {
        return "http://www.w3.org/1999/xhtml".equalsIgnoreCase(ns);
    }

    /**
     * Parses the XMLSource as XML (no XHTML handling, no cleanup). The
     * resulting document will be stored in <code>parseState</code>.
     * 
     * @param source
     *            The XML source
     * @param parseState
     *            The parse state
     */
    private void parseAsXml(XMLSource source, ParseState parseState) throws SAXException, IOException {
        if (parseState != null) {
            log.debug("Parsing content as XML.");
            parseState.addRecord(1, 0, 0, getScopeName(parseState), "SourceLoader", "Parsing content as XML.");

            // Copies keep the per-parse additions, such as the entity resolver, out of the maps
            // shared by all calls. A null map set by the caller makes this constructor throw
            // NullPointerException.
            HashMap<String, Object> features = new HashMap<String, Object>(parserFeatures);
            HashMap<String, Object> properties = new HashMap<String, Object>(parserProperties);

            // A fresh catalog resolver is built for each XML parse.
            properties.put("http://apache.org/xml/properties/internal/entity-resolver", createCatalogResolver());

            InputSource inputSource = createInputSource(parseState, source);

            parseState.setDocument(
                    buildDocument(inputSource, features, properties, new ErrorReporter(parseState),
                            createDomImplementation(useHtmlDom), parseState));
        }
    }

    /**
     * Parses the XMLSource as HTML. If parsing XHTML with a cleanup mode other
     * than {@link #CLEANUP_NONE} fails, the failure is recorded and cleanup is
     * requested.
     * 
     * @param source
     *            The XML source
     * @return <code>true</code> if parsing failed and cleanup is required,
     *         <code>false</code> otherwise
     */
    private boolean parseAsHtml(XMLSource source, ParseState parseState) throws SAXException, IOException {
        boolean performCleanup = false;

        if (parseState != null) {
            log.debug("Parsing content as HTML.");
            parseState.addRecord(1, 0, 0, getScopeName(parseState), "SourceLoader", "Parsing content as HTML.");

            InputSource inputSource = createInputSource(parseState, source);

            HashMap<String, Object> features = new HashMap<String, Object>(parserFeatures);
            HashMap<String, Object> properties = new HashMap<String, Object>(parserProperties);
            // External DTDs are never loaded for HTML. Entities come from the built-in table
            // chosen by whether the level is XHTML.
            features.put("http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE);
            properties.put("http://dallator.com/xml/features/internal-entity-table",
                    HtmlEntities.selectNameToCharMap(parseState.getLevel() == LEVEL_MEDIUM));

            // Without a fallback, parse errors propagate to the caller and the method returns
            // false.
            if ((parseState.getLevel() == LEVEL_HIGH) || (cleanupMode == CLEANUP_NONE)) {
                // HTML5 or no cleanup available: parse without fallback
                parseState.setDocument(
                        buildDocument(inputSource, features, properties, new ErrorReporter(parseState),
                                createDomImplementation(true), parseState));
            } else {
                try {
                    parseState.setDocument(
                            buildDocument(inputSource, features, properties, new ErrorReporter(parseState),
                                    createDomImplementation(true), parseState));
                    if (parseState.getLevel() == LEVEL_MEDIUM) {
                        if (parseState.getDocument() instanceof HTMLDocumentImpl) {
                            Element root = ((HTMLDocumentImpl) parseState.getDocument()).getDocumentElement();

                            // Harmonize the XHTML namespace
                            if ((root != null) && (root.getNamespaceURI() == null)
                                    && ((inputType == DocumentType2.XHTML) || "html".equalsIgnoreCase(root.getNodeName()) || HtmlDoctype
                                            .isHtmlAny(HtmlDoctype.from(root)))) {
                                NodeUtils.updateNamespaceRecursive(root, "http://www.w3.org/1999/xhtml", null, true);
                            }
                        }
                    }
                } catch (Exception e) {
                    String errorMsg = describeFailure(e);
                    log.warn(errorMsg);
                    parseState.addRecord(3, 0, 0, getScopeName(parseState), "SourceLoader", errorMsg);
                    performCleanup = true;
                }
            }
        }

        return performCleanup;
    }

    /**
     * Builds a document for the given input source using the designated
     * document type.
     * 
     * @param inputSource
     *            the input source
     * @param features
     *            the parser features
     * @param properties
     *            the parser properties
     * @param errorHandler
     *            any error handler
     * @param domImplementation
     *            the DOM implementation to use
     * @param parseState
     *            the parse state
     * @return a document
     * @throws SAXException
     *             in case of parsing issues
     * @throws IOException
     *             in case of parsing issues
     */
    private PSVIDocumentImplExt buildDocument(InputSource inputSource, Map<String, Object> features,
            Map<String, Object> properties, ErrorHandler errorHandler, DOMImplementation domImplementation,
            ParseState parseState) throws SAXException, IOException {
        PSVIDocumentImplExt document = null;

        // The HTML5 builder ignores the feature and property maps and the error handler. Those
        // apply only to the XML parser below.
        if (parseState.getLevel() == LEVEL_HIGH) {
            HtmlDocumentBuilder builder = createHtmlBuilder(domImplementation, isXincludeEnabled());
            document = (PSVIDocumentImplExt) builder.parse(inputSource);
            if (document instanceof HTMLDocumentImpl) {
                ((HTMLDocumentImpl) document).setCaseInsensitive(true); // HTML5
                                                                        // style
            }
            // Only the HTML5 path records instructions. findAssociatedStylesheet relies on them
            // because getAssociatedStylesheet is used on the DOM.
            processingInstructions = builder.getProcessingInstructions();
        } else {
            DOMParserExt parser = createParser();

            applyFeatures(parser, features);
            applyProperties(parser, properties);

            parser.setErrorHandler(errorHandler);
            // A throwaway document from the chosen implementation supplies its class name, so the
            // parser builds documents of that implementation. The class must extend
            // PSVIDocumentImplExt or the cast below fails.
            parser.setProperty("http://apache.org/xml/properties/dom/document-class-name",
                    domImplementation.createDocument(null, null, null).getClass().getName());

            parser.parse(inputSource);

            document = (PSVIDocumentImplExt) parser.getDocument();
        }

        if (document != null) {
            // The document URI is the original system ID even after cleanup or transformation. The
            // override base URI, if set, takes precedence for base-URI lookups.
            document.setDocumentURI(inputSource.getSystemId());
            document.setInputEncoding(inputSource.getEncoding());
            document.setOverrideBaseURI(overrideBaseUri);
            document.setURLStreamHandler(urlStreamHandler);
            document.getLog().setLogger(log.getLogger());
        }

        return document;
    }

    /**
     * Performs cleanup on the XMLSource using the libraries set via
     * <code>setCleanupMode</code> and than parses the cleaned doc.
     * 
     * @param source
     *            the original source
     */
    private void cleanupAndParse(XMLSource source, ParseState parseState) throws IOException, SAXException {
        if ((parseState != null) && (cleanupMode != CLEANUP_NONE)) {
            Cleaner cleaner = createCleanupLibrary(cleanupMode);
            // Neko is always constructed. JTidy and TagSoup give null when their library is not
            // available, which becomes a MissingLibraryException.
            if (cleaner == null) {
                throw new MissingLibraryException("XHTML cleanup library is missing");
            }

            log.debug("Cleanup the document.");
            parseState.addRecord(1, 0, 0, getScopeName(parseState), "SourceLoader", "Perform cleanup.");
            parseState.setScriptMode(true);

            try {
                // The cleanup level is passed as namespace mode to the Neko cleaner only. The
                // other cleaners ignore it.
                if (cleaner instanceof CybernekoCleaner) {
                    ((CybernekoCleaner) cleaner).setNamespaceMode(cleanupLevel);
                }
                cleaner.configure(currentSource, log);

                // Cleaning replaces the current text. The re-parse below reads the cleaned text at
                // the unchanged level.
                currentSource = cleaner.clean(parseState, source);
            } catch (LinkageError e) {
                throw new MissingLibraryException("XHTML cleanup library is missing");
            }
            parseState.addPair("Source after cleanup", currentSource);

            HashMap<String, Object> features = new HashMap<String, Object>(parserFeatures);
            HashMap<String, Object> properties = new HashMap<String, Object>(parserProperties);
            features.put("http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE);
            properties.put("http://dallator.com/xml/features/internal-entity-table",
                    HtmlEntities.selectNameToCharMap(parseState.getLevel() == LEVEL_MEDIUM));

            InputSource inputSource = createInputSource(parseState, source); // Process
                                                                             // again

            parseState.setDocument(
                    buildDocument(inputSource, features, properties, new ErrorReporter(parseState),
                            createDomImplementation(true), parseState));
        }
    }

    private Cleaner createCleanupLibrary(int cleanupMode) {
        switch (cleanupMode) {
        case CLEANUP_JTIDY:
            if (LibraryToolkit.isAvailable(LibraryToolkit.Lib.JTIDY)) {
                return new TidySourceCleaner();
            } else {
                return null;
            }
        case CLEANUP_NEKO:
            return new CybernekoCleaner();
        case CLEANUP_TAGSOUP:
            if (LibraryToolkit.isAvailable(LibraryToolkit.Lib.TAGSOUP)) {
                return new TagsoupCleaner();
            } else {
                return null;
            }
        default:
            return null;
        }
    }

    /**
     * Attempts to apply a style sheet to the document.
     * <p>
     * The following algorithm is applied to select and apply stylesheets:
     * <ol>
     * <li>if ApplyStylesheets is set to true and a style sheet associated with
     * the document is found (a processing instruction with type = "text/xsl"
     * or an associated style sheet): apply it</li>
     * <li>otherwise, if style sheets were added: apply all of them in the
     * order they were added</li>
     * </ol>
     * 
     * @param source
     *            the original source
     * @return <code>true</code> if any style sheet was applied,
     *         <code>false</code> otherwise
     * @throws TransformerException
     * @throws IOException
     */
    private boolean applyStylesheets(XMLSource source, ParseState parseState) throws TransformerException, IOException {
        // Associated stylesheets are looked up only when applyStylesheets is set. Added
        // stylesheets are applied whatever that flag says.
        Source style = findAssociatedStylesheet(source, parseState);
        if (style != null) {
            // A stylesheet associated with the document replaces the added ones, which are then
            // not applied at all.
            transform(source, parseState, parseState.getDocument(), style, true);
        } else if (extraStylesheets != null) {
            int i = 0, n = extraStylesheets.size();
            if (n > 0) {
                // Each stylesheet transforms the previous result. Only the final call gets last =
                // true. Example with three sheets: false, false, true. With one sheet the first
                // call is already the last.
                Node node = transform(source, parseState, parseState.getDocument(), extraStylesheets.get(i++), n == 1);
                while (i < n) {
                    node = transform(source, parseState, node, extraStylesheets.get(i), i == (n - 1));
                    ++i;
                }
            } else {
                // An empty added list counts as no transformation, so process() does not parse a
                // second time.
                return false;
            }
        } else {
            return false;
        }

        return true;
    }

    private Node transform(XMLSource source, ParseState parseState, Node document, Source style, boolean last)
            throws TransformerException, IOException {
        if ((parseState != null) && (style != null)) {
            log.debug("Transforming the document with XSL.");
            parseState.addRecord(1, 0, 0, getScopeName(parseState), "SourceLoader",
                    "Transforming the content with XSL.");

            // Resolving the stylesheet's system ID against the document base happens before the
            // transformer is built. Relative includes and imports inside it then resolve from the
            // stylesheet's own location.
            style.setSystemId(resolveUrl(style.getSystemId(), parseState));

            // Sources other than DOM or stream sources are reopened from their system ID. If that
            // ID is not a valid URL, the original source object is kept.
            if (!((style instanceof DOMSource) || (style instanceof StreamSource))) {
                try {
                    style = openStylesheet(style.getSystemId());
                } catch (MalformedURLException e) {
                    // Default behavior:
                }
            }

            // Only the last transformation into XML produces plain text
            boolean dom = !last || (overrideType != DocumentType2.XML);

            Result result = dom ? new DOMResult() : new StreamResult(new StringWriter());
            TransformerFactory factory = TransformerFactory.newInstance();
            try {
                // Per JAXP, an empty string allows no protocol for external DTDs or stylesheets.
                // Factories that do not know the attribute throw IllegalArgumentException; it is
                // ignored and the transform goes on without the limit.
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            } catch (IllegalArgumentException e) {
            }
            try {
                factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            } catch (IllegalArgumentException e) {
            }
            try {
                // Secure processing is requested but not required. A factory that rejects the
                // feature still gets used.
                factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            } catch (TransformerConfigurationException e) {
            }

            Transformer transformer = factory.newTransformer(style);
            transformer.setURIResolver(new URIResolver() {

                @Override
                public Source resolve(String href, String base) throws TransformerException {
                    URL resolvedURL = null;
                    try {
                        // Documents pulled in by the stylesheet are opened through the untrusted
                        // context with this instance's stream handler, relative to the requesting
                        // base.
                        resolvedURL = SecurityContext.untrusted().newURL(base, href, urlStreamHandler);
                        InputSource input = new InputSource(resolvedURL.openStream());
                        input.setSystemId(resolvedURL.toExternalForm());
                        SAXSource result = new SAXSource(input);
                        result.setSystemId(resolvedURL.toExternalForm());

                        return result;
                    } catch (ConnectionSecurityException e) {
                        throw new RuntimeException("Disallowed external resource accessed in XSLT transformer"
                                + ((resolvedURL != null) ? (": " + resolvedURL) : "") + " (" + e.getMessage() + ")", e);
                    } catch (Exception e) {
                        throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
                    }

                }
            });
            // The base URI is passed so that relative references evaluated during the transform
            // resolve against the document.
            transformer.transform(new DOMSource(document, document.getBaseURI()), result);

            if (dom) {
                document = ((DOMResult) result).getNode();

                XhtmlSerializer serializer = new XhtmlSerializer();
                serializer.setEncoding(source.getEncoding()); // harmonize
                                                              // encoding
                serializer.setMode(toOutputMode(overrideType));
                // The serialized result replaces the current text, and the second parse reads that
                // text rather than the returned node.
                currentSource = serializer.serialize(document);
            } else {
                // A text result has no node. This is reached only for the final stylesheet, so the
                // null never feeds a further transform.
                document = null;
                currentSource = ((StringWriter) ((StreamResult) result).getWriter()).toString();
            }

            parseState.addPair("Source after transformation", currentSource);
        }

        return document;
    }

    /**
     * Tries to locate a stylesheet associated with the source document from
     * processing instructions or the source document itself and returns it if
     * found.
     * 
     * @param source
     *            the original source
     * @param parseState
     *            the parse state holding the parsed document
     * @return the stylesheet associated with the document or <code>null</code>
     */
    private Source findAssociatedStylesheet(XMLSource source, ParseState parseState)
            throws TransformerConfigurationException, IOException {
        if ((parseState != null) && applyStylesheets) {
            if (processingInstructions != null) {
                for (int i = 0; i < processingInstructions.length; ++i) {
                    InstructionContainer container = processingInstructions[i];
                    // Only instructions whose node is the parsed document itself, that is,
                    // top-level instructions, are considered. The first one with type "text/xsl"
                    // and a non-empty href wins.
                    if ((container != null) && (container.getNode() == parseState.getDocument())) {
                        String data = extractStylesheetPi(container.getInstruction());
                        if (NodeUtils.hasAttributeInMarkup(data, "type", "text/xsl", false)) {
                            String ref = NodeUtils.getAttributeInMarkup(data, "href");
                            if ((ref != null) && (ref.length() > 0)) {
                                return openStylesheet(resolveUrl(ref, parseState));
                            }
                        }
                    }
                }
            }

            PSVIDocumentImplExt document = parseState.getDocument();
            if (document != null) {
                // Check validity of base URI for the transformer
                String baseUri = UrlUtils.normalizeUriString(document.getBaseURI());
                if (baseUri != null) {
                    TransformerFactory tf = TransformerFactory.newInstance();
                    try {
                        Source stylesheet = tf.getAssociatedStylesheet(new DOMSource(document, baseUri), null, null,
                                null);
                        if (stylesheet != null) {
                            return stylesheet;
                        }
                    } catch (TransformerConfigurationException e) {
                        // Ignore
                    }
                }
            }
        }

        return null;
    }

    /**
     * Converts a PI
     * <code>&lt;?xml-stylesheet type="text/xsl" href="xyz.xsl"?&gt;</code> to
     * the PI
     * <code>&nbsp;type="text/xsl" href="xyz.xsl"&nbsp;</code>.
     * 
     * @param pi
     *            The PI passed as string
     * @return the converted PI
     */
    private String extractStylesheetPi(String pi) {
        if ((pi != null) && pi.startsWith("<?xml-stylesheet ") && pi.endsWith("?>")) {
            // 17 is the length of "<?xml-stylesheet " including the space, and 2 drops "?>".
            // Example: <?xml-stylesheet type="text/xsl" href="a.xsl"?> becomes type="text/xsl"
            // href="a.xsl". A name followed by a tab or a newline gives null.
            return pi.substring(17, pi.length() - 2).trim();
        }

        return null;
    }

    private String resolveUrl(String url, ParseState parseState) {
        try {
            // Null and absolute URLs come back unchanged. Relative ones resolve against the
            // document's base URI.
            if ((url == null) || new URI(url).isAbsolute()) {
                return url;
            }

            // This only builds the URL string. The stylesheet itself is fetched later, through the
            // untrusted context in openStylesheet or the resolver.
            URL result = SecurityContext.trusted().newURL(parseState.getDocument().getBaseURI(), url);

            return (result == null) ? url : result.toExternalForm();
        } catch (Exception e) {
            log.warn(describeFailure(e));
        }

        return url; // Fall back to default case
    }

    private StreamSource openStylesheet(String resolvedUrl) throws MalformedURLException, IOException {
        // Retrieve the style sheet with the document resource type
        return new StreamSource(SecurityContext.untrusted().withResourceType(ResourceType.DOCUMENT)
                .newURL(resolvedUrl, urlStreamHandler).openStream(), resolvedUrl);
    }

    /**
     * Mode numbers passed to the serializer: AUTODETECT 0, XML 1, XHTML 2, HTML5 3. A type added
     * to the enum without a case here throws.
     */
    private int toOutputMode(DocumentType2 type) {
        switch (type) {
        case AUTODETECT:
            return 0;

        case XML:
            return 1;

        case XHTML:
            return 2;

        case HTML5:
            return 3;

        default:
            throw new IllegalArgumentException("invalid document type");
        }
    }

    /**
     * Creates a parser used for this instance. Subclasses may override this
     * method to return a parser of their choice.
     * 
     * @return Returns a <code>DOMParserExt</code> configured with the namespace
     *         awareness, validation and URL stream handler of this instance
     */
    protected DOMParserExt createParser() {
        return new DOMParserExt(namespaceAware, validating, urlStreamHandler);
    }

    /**
     * Creates a reader from the given string.
     * 
     * @param source
     *            The source for the reader.
     * @return Returns a reader.
     */
    protected StringReader createReader(String source) {
        return new StringReader(source);
    }

    /**
     * Creates an input source from the current source text that is suitable to
     * be passed to <code>parse</code>.
     * 
     * @param parseState
     *            The parse state.
     * @param source
     *            The source providing the system ID and encoding.
     * @return Returns an <code>InputSource</code> set up with the systemId and
     *         encoding, or <code>null</code> if <code>parseState</code> is
     *         <code>null</code>
     */
    private InputSource createInputSource(ParseState parseState, XMLSource source) {
        InputSource out = null;

        if ((parseState != null)) {
            out = new InputSource();

            // Every parse reads the current text, not the bytes of the original source. Re-parses
            // after cleanup or transformation go through here and see the changed text. System ID
            // and encoding still come from the original source.
            out.setCharacterStream(createReader(currentSource));
            out.setSystemId(source.getSystemId());
            out.setEncoding(source.getEncoding());
        }

        return out;
    }

    /**
     * Gets the scope name to use for error records. This is either the name
     * of the most recent source pair or represents the global scope.
     * 
     * @param parseState
     *            the context
     * @return the name of the scope
     */
    final String getScopeName(ParseState parseState) {
        String name = "Global";

        if (parseState != null) {
            // Records are scoped to the most recent source pair, for example "Source after
            // cleanup".
            NamePair pair = parseState.lastPair();
            if (pair != null) {
                name = pair.getName();
            }
        }

        return name;
    }

    private String describeFailure(Exception e) {
        StringBuilder sb = new StringBuilder();
        sb.append("Cleanup must be used.\n");
        if (e instanceof SAXParseException) {
            SAXParseException se = (SAXParseException) e;

            sb.append("Reason: ");
            sb.append(se.getMessage());
            sb.append('\n');
            sb.append("SystemID: ");
            sb.append(se.getSystemId());
            sb.append('\n');
            sb.append("Line: ");
            sb.append(se.getLineNumber());
            sb.append(", Column: ");
            sb.append(se.getColumnNumber());
        } else {
            sb.append("Reason: ");
            sb.append(e.getMessage());
            sb.append('\n');
        }

        return sb.toString();
    }

    /**
     * Attempts to apply the features. Feature not recognized and unsupported
     * feature exceptions are logged rather than raised.
     * 
     * @param parser
     *            The SAX parser
     * @param features
     *            the features to apply
     */
    private void applyFeatures(DOMParserExt parser, Map<String, Object> features) {
        if ((parser != null) && (features != null)) {
            for (Map.Entry<String, Object> entry : features.entrySet()) {
                try {
                    // Feature values must be Boolean. Any other type throws ClassCastException,
                    // which is not caught.
                    parser.setFeature(entry.getKey(), (Boolean) entry.getValue());
                } catch (SAXNotRecognizedException e) {
                    // Unknown or unsupported entries are logged and skipped, and the remaining
                    // ones are still applied.
                    log.throwable(e, "unknown feature");
                } catch (SAXNotSupportedException e) {
                    log.throwable(e, "unsupported feature");
                }
            }
        }
    }

    /**
     * Attempts to apply the properties. Property not recognized and
     * unsupported property exceptions are logged rather than raised.
     * 
     * @param parser
     *            The SAX parser
     * @param parserProperties
     *            the properties to apply
     */
    private void applyProperties(DOMParserExt parser, Map<String, Object> parserProperties) {
        if ((parser != null) && (parserProperties != null)) {
            for (Map.Entry<String, Object> entry : parserProperties.entrySet()) {
                try {
                    parser.setProperty(entry.getKey(), entry.getValue());
                } catch (SAXNotRecognizedException e) {
                    log.throwable(e, "unknown property");
                } catch (SAXNotSupportedException e) {
                    log.throwable(e, "unsupported property");
                }
            }
        }
    }

    /**
     * Creates a catalog resolver that uses the built-in catalogs.
     * 
     * @return Returns a catalog resolver.
     */
    private XMLCatalogResolver createCatalogResolver() {
        XMLCatalogResolver out = new XMLCatalogResolver();
        out.setCatalogList(catalogPaths);
        return out;
    }

    /**
     * Creates an HTML5 document builder that records source locations.
     * 
     * @param impl
     *            the DOM implementation to use
     * @param scriptEnabled
     *            true if scripting should be enabled
     */
    public static final HtmlDocumentBuilder createHtmlBuilder(DOMImplementation impl, boolean scriptEnabled) {
        return createHtmlBuilderWithListener(impl, new LocationRecorder(), scriptEnabled);
    }

    /**
     * Creates an HTML5 document builder with a custom listener.
     * 
     * @param impl
     *            the DOM implementation to use
     * @param listener
     *            which is notified about each element start tag
     * @param scriptEnabled
     *            true if scripting should be enabled
     */
    public static final HtmlDocumentBuilder createHtmlBuilderWithListener(DOMImplementation impl,
            ElementAppendListener listener, boolean scriptEnabled) {

        // Malformed XML constructs are altered rather than rejected. Comments are kept and xmlns
        // attributes are allowed.
        HtmlDocumentBuilder builder = new HtmlDocumentBuilder(impl, XmlViolationPolicy.ALTER_INFOSET, listener);

        builder.setIgnoringComments(false);
        builder.setXmlnsPolicy(XmlViolationPolicy.ALLOW);
        builder.setScriptingEnabled(scriptEnabled);

        return builder;
    }

    /**
     * Creates a DOM implementation instance.
     * 
     * @param useHtml
     *            <code>true</code> if using HTML, <code>false</code> otherwise
     * @return the DOM implementation instance
     */
    private DOMImplementation createDomImplementation(boolean useHtml) {
        if (useHtml) {
            // HTML parsing always uses the HTML DOM. XML uses it only when useHtmlDom is set.
            return HTMLDOMImplementationImpl.getHTMLDOMImplementation(getUrlStreamHandler(), getLog().getLogger());
        } else {
            return PSVIDOMImplementationImplExt
                    .getDOMImplementation(getUrlStreamHandler(), getLog().getLogger());
        }
    }

    /**
     * The <code>ErrorReporter</code> handles errors that occur while parsing
     * the XML document. It records the error and continues processing.
     */
    final class ErrorReporter implements ErrorHandler {
        // Data Objects
        private final ParseState result;

        /**
         * Initializes an error reporter with the specified results object.
         * 
         * @param result
         *            The object in which to record parsing errors.
         */
        public ErrorReporter(ParseState result) {
            this.result = result;
        }

        // ErrorHandler methods

        /**
         * Logs a parsing error that occurred that is recoverable.
         * 
         * @param exception
         *            The exception that occurred.
         * 
         * @exception SAXException
         *                Never thrown.
         */
        @Override
        public void error(SAXParseException exception) throws SAXException {
            // Errors and fatal errors are recorded with severity 3 and warnings with 2. Nothing is
            // rethrown from here.
            result.addRecord(3, exception.getLineNumber(), exception.getColumnNumber(),
                    getScopeName(result), "XML Parser", exception.getMessage());
        }

        /**
         * Logs a fatal error that occurred during the parsing of an XML
         * document.
         */
        @Override
        public void fatalError(SAXParseException exception) throws SAXException {
            result.addRecord(3, exception.getLineNumber(), exception.getColumnNumber(),
                    getScopeName(result), "XML Parser", exception.getMessage());
        }

        /**
         * Logs a warning that occurred during the parsing of an XML document.
         * 
         * @param exception
         *            The warning that occurred.
         * 
         * @exception SAXException
         *                Never thrown.
         */
        @Override
        public void warning(SAXParseException exception) throws SAXException {
            result.addRecord(2, exception.getLineNumber(), exception.getColumnNumber(),
                    getScopeName(result), "XML Parser", exception.getMessage());
        }
    }

    private static final class XmlDeclScanner extends AbortableDOMParser {

        private boolean xmlDeclSeen = false;

        @Override
        public void startElement(QName element, XMLAttributes attrs, Augmentations augs) throws XNIException {
            // The root element is the last event the scanner gets. Abort ends the parse here.
            abort();
        }

        @Override
        public void xmlDecl(String version, String encoding, String standalone, Augmentations augs) throws XNIException {
            super.xmlDecl(version, encoding, standalone, augs);
            // The flag is set only after the superclass accepted the declaration, so a failure
            // there leaves it false.
            xmlDeclSeen = true;
        }

        public boolean isXmlDeclSeen() {
            return xmlDeclSeen;
        }
    }

    /**
     * Handles source location information upon element startTag.
     * 
     */
    public final static class LocationRecorder implements ElementAppendListener {

        @Override
        public void handleStartTag(Element elt, Locator startLocator, Locator endLocator) {
            // Only elements of this implementation get source locations. Other element classes are
            // skipped.
            if (elt instanceof PSVIElementNSImplExt) {
                ((PSVIElementNSImplExt) elt).setSourceLocationStartLine(startLocator.getLineNumber());
                ((PSVIElementNSImplExt) elt).setSourceLocationStartColumn(startLocator.getColumnNumber());
                ((PSVIElementNSImplExt) elt).setSourceLocationEndLine(endLocator.getLineNumber());
                ((PSVIElementNSImplExt) elt).setSourceLocationEndColumn(endLocator.getColumnNumber());
            }
        }
    }
}
