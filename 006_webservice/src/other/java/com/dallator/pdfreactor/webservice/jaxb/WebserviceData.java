/*
 * Defines the data model that a PDF conversion web service exchanges as XML through JAXB: one root
 * configuration type, nested value types that its properties refer to, and enumerations for its
 * fixed choices. WebserviceConfiguration is the only class here marked as an XML root element; the
 * other classes are reached as property values of it or of each other. Each value type can also
 * flatten itself into an Object array through toArguments, listing its fields in declaration
 * order. Instances share no state, and the classes need no order of calls beyond setting
 * properties before the object is read.
 */
package com.dallator.pdfreactor.webservice.jaxb;

import com.dallator.pdfreactor.api.ApiComplexType;
import com.dallator.pdfreactor.api.Expose;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Utility class providing data holder classes for data exchanged with the PDFreactor Webservice.
 */
public class WebserviceData {

    /**
     * Root of a request. With PROPERTY access, JAXB binds it through getter and setter pairs, so
     * the binding annotations sit on the getters and the binder never reads the private fields
     * directly. Every property has a wrapper or reference type, so after unmarshalling a null
     * value means the element was absent, not false or zero.
     */
    @XmlAccessorType(XmlAccessType.PROPERTY)
    @XmlRootElement(name=WebserviceConfiguration.ELEMENT_NAME)
    @XmlType(name=WebserviceConfiguration.CLASS_NAME)
    @Expose
    public static class WebserviceConfiguration {

        public final static String ELEMENT_NAME = "configuration";
        public final static String CLASS_NAME = "Configuration";

        private String document;
        /**
         * Boolean wrapper like every flag below. Null marks an omitted element, which lets a
         * reader tell an option that was never sent from an explicit false.
         */
        private Boolean keepDocument;

        private String apiKey;
        private Boolean addAttachments;
        private Boolean addBookmarks;
        private Boolean addComments;
        private Boolean addLinks;
        private Boolean addOverprint;
        private Boolean addPreviewImages;
        private Boolean addTags;
        private Boolean allowAnnotations;
        private Boolean allowAssembly;
        private Boolean allowCopy;
        private Boolean allowDegradedPrinting;
        private Boolean allowFillIn;
        private Boolean allowModifyContents;
        private Boolean allowPrinting;
        private Boolean allowScreenReaders;
        private Boolean appendLog;
        /**
         * Array properties bind to repeated sibling elements of the same name. If none are sent,
         * the setter is never called and the field stays null rather than becoming an empty array.
         */
        private Attachment[] attachments;
        /**
         * A single pair, unlike the pair arrays used for cookies, raw cookies, request headers and
         * custom document properties.
         */
        private KeyValuePair authenticationCredentials;
        private String author;
        private String baseURL;
        /**
         * Nested complex values such as this one are read from child elements shaped by their own
         * class further down in this file.
         */
        private BookletMode bookletMode;
        private Cleanup cleanupTool;
        private Conformance conformance;
        private ContinuousOutput continuousOutput;
        private String conversionName;
        private KeyValuePair[] cookies;
        private String creator;
        private KeyValuePair[] customDocumentProperties;
        /**
         * Enum-typed properties accept only the constant names of their enum as element text,
         * because none of the enums declares alternative XML values.
         */
        private ColorSpace defaultColorSpace;
        private Boolean disableFontEmbedding;
        private String documentDefaultLanguage;
        private Doctype documentType;
        private Boolean enableDebugMode;
        private String encoding;
        private Encryption encryption;
        private Font[] fontAliases;
        private String[] fontFallback;
        private Font[] fonts;
        private Boolean fullCompression;
        private HttpsMode httpsMode;
        private Boolean ignoreAlpha;
        private Resource[] integrationStyleSheets;
        private JavaScriptMode javaScriptMode;
        private String keywords;
        private String licenseKey;
        private LogExceedingContent logExceedingContent;
        private LogLevel logLevel;
        private MediaFeatureValue[] mediaFeatureValues;
        private String[] mediaTypes;
        /**
         * JAXB carries byte arrays as base64 text. The byte[][] field below holds one such encoded
         * element per inner array, so two merge sources arrive as two mergeByteArrays elements.
         */
        private byte[] mergeByteArray;
        private byte[][] mergeByteArrays;
        private MergeMode mergeMode;
        private String mergeURL;
        private String[] mergeURLs;
        /**
         * A complex type and not an enum. The defaults held inside OutputFormat apply only when an
         * outputFormat element is actually present; otherwise this field stays null.
         */
        private OutputFormat outputFormat;
        private OutputIntent outputIntent;
        private OverlayRepeat overlayRepeat;
        private String ownerPassword;
        /**
         * Free text, so binding passes any string through without checking it against a fixed set
         * of values.
         */
        private String pageOrder;
        private PagesPerSheetProperties pagesPerSheetProperties;
        private PdfScriptAction[] pdfScriptAction;
        /**
         * Integer wrapper, as is resourceRequestTimeout, so null stays distinct from zero.
         */
        private Integer pixelsPerInch;
        private Boolean pixelsPerInchShrinkToFit;
        private Doctype postTransformationDocumentType;
        private Boolean printDialogPrompt;
        private ProcessingPreferences[] processingPreferences;
        private KeyValuePair[] rawCookies;
        private KeyValuePair[] requestHeaders;
        private Integer resourceRequestTimeout;
        /**
         * Groups the keystore location, alias, password, type and mode into one value so they bind
         * as a unit under a single signPDF element.
         */
        private SignPDF signPDF;
        private String subject;
        private Boolean throwLicenseExceptions;
        private String title;
        private String userPassword;
        private ScriptResource[] userScripts;
        private Resource[] userStyleSheets;
        private ViewerPreferences[] viewerPreferences;
        private Xmp xmp;
        private Boolean xsltMode;
        private Resource[] xsltStyleSheets;


        @XmlElement(required=true)
        @Expose(name="document", required=true)
        public String getDocument() {
            return document;
        }

        /**
         * JAXB pairs this setter with the annotated getter under PROPERTY access; a property needs
         * both halves to be filled while unmarshalling.
         */
        public void setDocument(String document) {
            this.document = document;
        }


        /**
         * Optional, as is every property other than document; null here means the element was left
         * out.
         */
        @XmlElement(required=false)
        @Expose(name="keepDocument")
        public Boolean getKeepDocument() {
            return keepDocument;
        }

        public void setKeepDocument(Boolean keepDocument) {
            this.keepDocument = keepDocument;
        }


        /**
         * Like licenseKey and the two passwords, this string is stored and returned exactly as
         * given, with no format or length check in this class.
         */
        @XmlElement(required=false)
        @Expose(name="apiKey")
        public String getApiKey() {
            return apiKey;
        }

        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }


        /**
         * Each flag getter returns the stored Boolean unchanged. Callers must handle null before
         * unboxing: if the addAttachments element was omitted, writing if (getAddAttachments())
         * throws a NullPointerException.
         */
        @XmlElement(required=false)
        @Expose(name="addAttachments")
        public Boolean getAddAttachments() {
            return addAttachments;
        }

        public void setAddAttachments(Boolean addAttachments) {
            this.addAttachments = addAttachments;
        }


        /**
         * Same tri-state behaviour as the other flags: null, true and false remain three distinct
         * states after unmarshalling.
         */
        @XmlElement(required=false)
        @Expose(name="addBookmarks")
        public Boolean getAddBookmarks() {
            return addBookmarks;
        }

        public void setAddBookmarks(Boolean addBookmarks) {
            this.addBookmarks = addBookmarks;
        }


        @XmlElement(required=false)
        @Expose(name="addComments")
        public Boolean getAddComments() {
            return addComments;
        }

        public void setAddComments(Boolean addComments) {
            this.addComments = addComments;
        }


        @XmlElement(required=false)
        @Expose(name="addLinks")
        public Boolean getAddLinks() {
            return addLinks;
        }

        public void setAddLinks(Boolean addLinks) {
            this.addLinks = addLinks;
        }


        @XmlElement(required=false)
        @Expose(name="addOverprint")
        public Boolean getAddOverprint() {
            return addOverprint;
        }

        public void setAddOverprint(Boolean addOverprint) {
            this.addOverprint = addOverprint;
        }


        @XmlElement(required=false)
        @Expose(name="addPreviewImages")
        public Boolean getAddPreviewImages() {
            return addPreviewImages;
        }

        public void setAddPreviewImages(Boolean addPreviewImages) {
            this.addPreviewImages = addPreviewImages;
        }


        @XmlElement(required=false)
        @Expose(name="addTags")
        public Boolean getAddTags() {
            return addTags;
        }

        public void setAddTags(Boolean addTags) {
            this.addTags = addTags;
        }


        /**
         * The allow* flags from here on each bind to their own field. Setting one never changes
         * another, because every setter writes only its own field.
         */
        @XmlElement(required=false)
        @Expose(name="allowAnnotations")
        public Boolean getAllowAnnotations() {
            return allowAnnotations;
        }

        public void setAllowAnnotations(Boolean allowAnnotations) {
            this.allowAnnotations = allowAnnotations;
        }


        @XmlElement(required=false)
        @Expose(name="allowAssembly")
        public Boolean getAllowAssembly() {
            return allowAssembly;
        }

        public void setAllowAssembly(Boolean allowAssembly) {
            this.allowAssembly = allowAssembly;
        }


        @XmlElement(required=false)
        @Expose(name="allowCopy")
        public Boolean getAllowCopy() {
            return allowCopy;
        }

        public void setAllowCopy(Boolean allowCopy) {
            this.allowCopy = allowCopy;
        }


        @XmlElement(required=false)
        @Expose(name="allowDegradedPrinting")
        public Boolean getAllowDegradedPrinting() {
            return allowDegradedPrinting;
        }

        public void setAllowDegradedPrinting(Boolean allowDegradedPrinting) {
            this.allowDegradedPrinting = allowDegradedPrinting;
        }


        @XmlElement(required=false)
        @Expose(name="allowFillIn")
        public Boolean getAllowFillIn() {
            return allowFillIn;
        }

        public void setAllowFillIn(Boolean allowFillIn) {
            this.allowFillIn = allowFillIn;
        }


        @XmlElement(required=false)
        @Expose(name="allowModifyContents")
        public Boolean getAllowModifyContents() {
            return allowModifyContents;
        }

        public void setAllowModifyContents(Boolean allowModifyContents) {
            this.allowModifyContents = allowModifyContents;
        }


        @XmlElement(required=false)
        @Expose(name="allowPrinting")
        public Boolean getAllowPrinting() {
            return allowPrinting;
        }

        public void setAllowPrinting(Boolean allowPrinting) {
            this.allowPrinting = allowPrinting;
        }


        @XmlElement(required=false)
        @Expose(name="allowScreenReaders")
        public Boolean getAllowScreenReaders() {
            return allowScreenReaders;
        }

        public void setAllowScreenReaders(Boolean allowScreenReaders) {
            this.allowScreenReaders = allowScreenReaders;
        }


        /**
         * Optional flag; no default is filled in here, so an omitted element reads back as null.
         */
        @XmlElement(required=false)
        @Expose(name="appendLog")
        public Boolean getAppendLog() {
            return appendLog;
        }

        public void setAppendLog(Boolean appendLog) {
            this.appendLog = appendLog;
        }


        /**
         * Returns the stored array itself and not a copy, so changes a caller makes to its
         * elements show through this configuration.
         */
        @XmlElement(required=false)
        @Expose(name="attachments")
        public Attachment[] getAttachments() {
            return attachments;
        }

        public void setAttachments(Attachment[] attachments) {
            this.attachments = attachments;
        }


        /**
         * Null when no credentials element was sent. Even when present, the key and the value of
         * the pair can each be null, because KeyValuePair marks neither as required.
         */
        @XmlElement(required=false)
        @Expose(name="authenticationCredentials")
        public KeyValuePair getAuthenticationCredentials() {
            return authenticationCredentials;
        }

        public void setAuthenticationCredentials(KeyValuePair authenticationCredentials) {
            this.authenticationCredentials = authenticationCredentials;
        }


        @XmlElement(required=false)
        @Expose(name="author")
        public String getAuthor() {
            return author;
        }

        public void setAuthor(String author) {
            this.author = author;
        }


        /**
         * A plain String, so binding performs no URL syntax check and accepts relative or
         * malformed text unchanged.
         */
        @XmlElement(required=false)
        @Expose(name="baseURL")
        public String getBaseURL() {
            return baseURL;
        }

        public void setBaseURL(String baseURL) {
            this.baseURL = baseURL;
        }


        /**
         * Null unless a bookletMode element was present; inside it, sheetSize, sheetMargin and rtl
         * are each independently optional.
         */
        @XmlElement(required=false)
        @Expose(name="bookletMode")
        public BookletMode getBookletMode() {
            return bookletMode;
        }

        public void setBookletMode(BookletMode bookletMode) {
            this.bookletMode = bookletMode;
        }


        /**
         * The bound values are the Cleanup constant names, for example NONE or TAGSOUP, written
         * exactly as declared.
         */
        @XmlElement(required=false)
        @Expose(name="cleanupTool")
        public Cleanup getCleanupTool() {
            return cleanupTool;
        }

        public void setCleanupTool(Cleanup cleanupTool) {
            this.cleanupTool = cleanupTool;
        }


        /**
         * One Conformance constant per configuration, because this property is a single value and
         * not an array.
         */
        @XmlElement(required=false)
        @Expose(name="conformance")
        public Conformance getConformance() {
            return conformance;
        }

        public void setConformance(Conformance conformance) {
            this.conformance = conformance;
        }


        /**
         * Null when absent. When present, any dimension left out keeps the -1 initializer declared
         * in ContinuousOutput.
         */
        @XmlElement(required=false)
        @Expose(name="continuousOutput")
        public ContinuousOutput getContinuousOutput() {
            return continuousOutput;
        }

        public void setContinuousOutput(ContinuousOutput continuousOutput) {
            this.continuousOutput = continuousOutput;
        }


        @XmlElement(required=false)
        @Expose(name="conversionName")
        public String getConversionName() {
            return conversionName;
        }

        public void setConversionName(String conversionName) {
            this.conversionName = conversionName;
        }


        /**
         * Kept apart from rawCookies and requestHeaders even though all three use KeyValuePair;
         * binding never merges them.
         */
        @XmlElement(required=false)
        @Expose(name="cookies")
        public KeyValuePair[] getCookies() {
            return cookies;
        }

        public void setCookies(KeyValuePair[] cookies) {
            this.cookies = cookies;
        }


        @XmlElement(required=false)
        @Expose(name="creator")
        public String getCreator() {
            return creator;
        }

        public void setCreator(String creator) {
            this.creator = creator;
        }


        /**
         * Duplicate keys stay as separate array entries, because nothing in this class removes or
         * merges repeated pairs.
         */
        @XmlElement(required=false)
        @Expose(name="customDocumentProperties")
        public KeyValuePair[] getCustomDocumentProperties() {
            return customDocumentProperties;
        }

        public void setCustomDocumentProperties(KeyValuePair[] customDocumentProperties) {
            this.customDocumentProperties = customDocumentProperties;
        }


        @XmlElement(required=false)
        @Expose(name="defaultColorSpace")
        public ColorSpace getDefaultColorSpace() {
            return defaultColorSpace;
        }

        public void setDefaultColorSpace(ColorSpace defaultColorSpace) {
            this.defaultColorSpace = defaultColorSpace;
        }


        @XmlElement(required=false)
        @Expose(name="disableFontEmbedding")
        public Boolean getDisableFontEmbedding() {
            return disableFontEmbedding;
        }

        public void setDisableFontEmbedding(Boolean disableFontEmbedding) {
            this.disableFontEmbedding = disableFontEmbedding;
        }


        @XmlElement(required=false)
        @Expose(name="documentDefaultLanguage")
        public String getDocumentDefaultLanguage() {
            return documentDefaultLanguage;
        }

        public void setDocumentDefaultLanguage(String documentDefaultLanguage) {
            this.documentDefaultLanguage = documentDefaultLanguage;
        }


        /**
         * Shares the Doctype enum with postTransformationDocumentType, so both accept AUTODETECT,
         * HTML5, XHTML and XML.
         */
        @XmlElement(required=false)
        @Expose(name="documentType")
        public Doctype getDocumentType() {
            return documentType;
        }

        public void setDocumentType(Doctype documentType) {
            this.documentType = documentType;
        }


        @XmlElement(required=false)
        @Expose(name="enableDebugMode")
        public Boolean getEnableDebugMode() {
            return enableDebugMode;
        }

        public void setEnableDebugMode(Boolean enableDebugMode) {
            this.enableDebugMode = enableDebugMode;
        }


        @XmlElement(required=false)
        @Expose(name="encoding")
        public String getEncoding() {
            return encoding;
        }

        public void setEncoding(String encoding) {
            this.encoding = encoding;
        }


        /**
         * An enum and not a complex type, so only NONE, TYPE_128 or TYPE_40 can be bound; the
         * owner and user passwords are separate properties.
         */
        @XmlElement(required=false)
        @Expose(name="encryption")
        public Encryption getEncryption() {
            return encryption;
        }

        public void setEncryption(Encryption encryption) {
            this.encryption = encryption;
        }


        /**
         * Both fontAliases and fonts use the Font type, so each entry of either array binds the
         * same four members: source, family, bold and italic.
         */
        @XmlElement(required=false)
        @Expose(name="fontAliases")
        public Font[] getFontAliases() {
            return fontAliases;
        }

        public void setFontAliases(Font[] fontAliases) {
            this.fontAliases = fontAliases;
        }


        /**
         * An ordered list of plain strings; the array keeps the element order of the XML.
         */
        @XmlElement(required=false)
        @Expose(name="fontFallback")
        public String[] getFontFallback() {
            return fontFallback;
        }

        public void setFontFallback(String[] fontFallback) {
            this.fontFallback = fontFallback;
        }


        @XmlElement(required=false)
        @Expose(name="fonts")
        public Font[] getFonts() {
            return fonts;
        }

        public void setFonts(Font[] fonts) {
            this.fonts = fonts;
        }


        @XmlElement(required=false)
        @Expose(name="fullCompression")
        public Boolean getFullCompression() {
            return fullCompression;
        }

        public void setFullCompression(Boolean fullCompression) {
            this.fullCompression = fullCompression;
        }


        @XmlElement(required=false)
        @Expose(name="httpsMode")
        public HttpsMode getHttpsMode() {
            return httpsMode;
        }

        public void setHttpsMode(HttpsMode httpsMode) {
            this.httpsMode = httpsMode;
        }


        @XmlElement(required=false)
        @Expose(name="ignoreAlpha")
        public Boolean getIgnoreAlpha() {
            return ignoreAlpha;
        }

        public void setIgnoreAlpha(Boolean ignoreAlpha) {
            this.ignoreAlpha = ignoreAlpha;
        }


        /**
         * Integration, user and XSLT style sheets all use Resource, so each entry gives its
         * content inline, a uri, or both.
         */
        @XmlElement(required=false)
        @Expose(name="integrationStyleSheets")
        public Resource[] getIntegrationStyleSheets() {
            return integrationStyleSheets;
        }

        public void setIntegrationStyleSheets(Resource[] integrationStyleSheets) {
            this.integrationStyleSheets = integrationStyleSheets;
        }


        @XmlElement(required=false)
        @Expose(name="javaScriptMode")
        public JavaScriptMode getJavaScriptMode() {
            return javaScriptMode;
        }

        public void setJavaScriptMode(JavaScriptMode javaScriptMode) {
            this.javaScriptMode = javaScriptMode;
        }


        @XmlElement(required=false)
        @Expose(name="keywords")
        public String getKeywords() {
            return keywords;
        }

        public void setKeywords(String keywords) {
            this.keywords = keywords;
        }


        @XmlElement(required=false)
        @Expose(name="licenseKey")
        public String getLicenseKey() {
            return licenseKey;
        }

        public void setLicenseKey(String licenseKey) {
            this.licenseKey = licenseKey;
        }


        @XmlElement(required=false)
        @Expose(name="logExceedingContent")
        public LogExceedingContent getLogExceedingContent() {
            return logExceedingContent;
        }

        public void setLogExceedingContent(LogExceedingContent logExceedingContent) {
            this.logExceedingContent = logExceedingContent;
        }


        @XmlElement(required=false)
        @Expose(name="logLevel")
        public LogLevel getLogLevel() {
            return logLevel;
        }

        public void setLogLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
        }


        /**
         * Each entry pairs one MediaFeature constant with a text value; several entries may name
         * the same feature.
         */
        @XmlElement(required=false)
        @Expose(name="mediaFeatureValues")
        public MediaFeatureValue[] getMediaFeatureValues() {
            return mediaFeatureValues;
        }

        public void setMediaFeatureValues(MediaFeatureValue[] mediaFeatureValues) {
            this.mediaFeatureValues = mediaFeatureValues;
        }


        @XmlElement(required=false)
        @Expose(name="mediaTypes")
        public String[] getMediaTypes() {
            return mediaTypes;
        }

        public void setMediaTypes(String[] mediaTypes) {
            this.mediaTypes = mediaTypes;
        }


        /**
         * Single and multiple merge sources are separate properties, as bytes here and in
         * mergeByteArrays, and as URLs in mergeURL and mergeURLs. Nothing in this class stops
         * several of them from being filled at once.
         */
        @XmlElement(required=false)
        @Expose(name="mergeByteArray")
        public byte[] getMergeByteArray() {
            return mergeByteArray;
        }

        public void setMergeByteArray(byte[] mergeByteArray) {
            this.mergeByteArray = mergeByteArray;
        }


        /**
         * Returns the outer array as stored; each inner array is one decoded base64 element.
         */
        @XmlElement(required=false)
        @Expose(name="mergeByteArrays")
        public byte[][] getMergeByteArrays() {
            return mergeByteArrays;
        }

        public void setMergeByteArrays(byte[][] mergeByteArrays) {
            this.mergeByteArrays = mergeByteArrays;
        }


        /**
         * Null unless a mergeMode element was sent; only the five MergeMode constant names are
         * accepted.
         */
        @XmlElement(required=false)
        @Expose(name="mergeMode")
        public MergeMode getMergeMode() {
            return mergeMode;
        }

        public void setMergeMode(MergeMode mergeMode) {
            this.mergeMode = mergeMode;
        }


        @XmlElement(required=false)
        @Expose(name="mergeURL")
        public String getMergeURL() {
            return mergeURL;
        }

        public void setMergeURL(String mergeURL) {
            this.mergeURL = mergeURL;
        }


        @XmlElement(required=false)
        @Expose(name="mergeURLs")
        public String[] getMergeURLs() {
            return mergeURLs;
        }

        public void setMergeURLs(String[] mergeURLs) {
            this.mergeURLs = mergeURLs;
        }


        /**
         * Null when the element is absent. In that case no OutputFormat object exists, so its PDF
         * default is never created; only an explicit outputFormat element yields that default.
         */
        @XmlElement(required=false)
        @Expose(name="outputFormat")
        public OutputFormat getOutputFormat() {
            return outputFormat;
        }

        public void setOutputFormat(OutputFormat outputFormat) {
            this.outputFormat = outputFormat;
        }


        /**
         * Null unless an outputIntent element was sent; its identifier, data and url are each
         * optional.
         */
        @XmlElement(required=false)
        @Expose(name="outputIntent")
        public OutputIntent getOutputIntent() {
            return outputIntent;
        }

        public void setOutputIntent(OutputIntent outputIntent) {
            this.outputIntent = outputIntent;
        }


        @XmlElement(required=false)
        @Expose(name="overlayRepeat")
        public OverlayRepeat getOverlayRepeat() {
            return overlayRepeat;
        }

        public void setOverlayRepeat(OverlayRepeat overlayRepeat) {
            this.overlayRepeat = overlayRepeat;
        }


        @XmlElement(required=false)
        @Expose(name="ownerPassword")
        public String getOwnerPassword() {
            return ownerPassword;
        }

        public void setOwnerPassword(String ownerPassword) {
            this.ownerPassword = ownerPassword;
        }


        @XmlElement(required=false)
        @Expose(name="pageOrder")
        public String getPageOrder() {
            return pageOrder;
        }

        public void setPageOrder(String pageOrder) {
            this.pageOrder = pageOrder;
        }


        /**
         * Null unless the element was sent. Its cols and rows are not checked against each other
         * or against any range.
         */
        @XmlElement(required=false)
        @Expose(name="pagesPerSheetProperties")
        public PagesPerSheetProperties getPagesPerSheetProperties() {
            return pagesPerSheetProperties;
        }

        public void setPagesPerSheetProperties(PagesPerSheetProperties pagesPerSheetProperties) {
            this.pagesPerSheetProperties = pagesPerSheetProperties;
        }


        /**
         * A singular name but an array: each entry pairs one trigger event with one script string.
         */
        @XmlElement(required=false)
        @Expose(name="pdfScriptAction")
        public PdfScriptAction[] getPdfScriptAction() {
            return pdfScriptAction;
        }

        public void setPdfScriptAction(PdfScriptAction[] pdfScriptAction) {
            this.pdfScriptAction = pdfScriptAction;
        }


        /**
         * No range check is done here, so zero or negative values pass through binding unchanged.
         */
        @XmlElement(required=false)
        @Expose(name="pixelsPerInch")
        public Integer getPixelsPerInch() {
            return pixelsPerInch;
        }

        public void setPixelsPerInch(Integer pixelsPerInch) {
            this.pixelsPerInch = pixelsPerInch;
        }


        /**
         * Optional flag, read separately from pixelsPerInch; setting one does not set the other.
         */
        @XmlElement(required=false)
        @Expose(name="pixelsPerInchShrinkToFit")
        public Boolean getPixelsPerInchShrinkToFit() {
            return pixelsPerInchShrinkToFit;
        }

        public void setPixelsPerInchShrinkToFit(Boolean pixelsPerInchShrinkToFit) {
            this.pixelsPerInchShrinkToFit = pixelsPerInchShrinkToFit;
        }


        @XmlElement(required=false)
        @Expose(name="postTransformationDocumentType")
        public Doctype getPostTransformationDocumentType() {
            return postTransformationDocumentType;
        }

        public void setPostTransformationDocumentType(Doctype postTransformationDocumentType) {
            this.postTransformationDocumentType = postTransformationDocumentType;
        }


        @XmlElement(required=false)
        @Expose(name="printDialogPrompt")
        public Boolean getPrintDialogPrompt() {
            return printDialogPrompt;
        }

        public void setPrintDialogPrompt(Boolean printDialogPrompt) {
            this.printDialogPrompt = printDialogPrompt;
        }


        /**
         * An array of an enum with a single constant, SAVE_MEMORY_IMAGES; repeating the element
         * produces duplicate entries in the array.
         */
        @XmlElement(required=false)
        @Expose(name="processingPreferences")
        public ProcessingPreferences[] getProcessingPreferences() {
            return processingPreferences;
        }

        public void setProcessingPreferences(ProcessingPreferences[] processingPreferences) {
            this.processingPreferences = processingPreferences;
        }


        @XmlElement(required=false)
        @Expose(name="rawCookies")
        public KeyValuePair[] getRawCookies() {
            return rawCookies;
        }

        public void setRawCookies(KeyValuePair[] rawCookies) {
            this.rawCookies = rawCookies;
        }


        /**
         * Header pairs are kept in XML order, and repeated names are not merged.
         */
        @XmlElement(required=false)
        @Expose(name="requestHeaders")
        public KeyValuePair[] getRequestHeaders() {
            return requestHeaders;
        }

        public void setRequestHeaders(KeyValuePair[] requestHeaders) {
            this.requestHeaders = requestHeaders;
        }


        /**
         * Integer wrapper; null means no element was sent, and the value is passed through without
         * a range check.
         */
        @XmlElement(required=false)
        @Expose(name="resourceRequestTimeout")
        public Integer getResourceRequestTimeout() {
            return resourceRequestTimeout;
        }

        public void setResourceRequestTimeout(Integer resourceRequestTimeout) {
            this.resourceRequestTimeout = resourceRequestTimeout;
        }


        /**
         * Null unless a signPDF element was present. If it is present, its members are still
         * individually optional, so a SignPDF with every field null is possible.
         */
        @XmlElement(required=false)
        @Expose(name="signPDF")
        public SignPDF getSignPDF() {
            return signPDF;
        }

        public void setSignPDF(SignPDF signPDF) {
            this.signPDF = signPDF;
        }


        @XmlElement(required=false)
        @Expose(name="subject")
        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }


        /**
         * Optional flag with the same null, true or false states as the others.
         */
        @XmlElement(required=false)
        @Expose(name="throwLicenseExceptions")
        public Boolean getThrowLicenseExceptions() {
            return throwLicenseExceptions;
        }

        public void setThrowLicenseExceptions(Boolean throwLicenseExceptions) {
            this.throwLicenseExceptions = throwLicenseExceptions;
        }


        @XmlElement(required=false)
        @Expose(name="title")
        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }


        @XmlElement(required=false)
        @Expose(name="userPassword")
        public String getUserPassword() {
            return userPassword;
        }

        public void setUserPassword(String userPassword) {
            this.userPassword = userPassword;
        }


        /**
         * Uses ScriptResource rather than Resource because each script also carries its
         * beforeDocumentScripts flag.
         */
        @XmlElement(required=false)
        @Expose(name="userScripts")
        public ScriptResource[] getUserScripts() {
            return userScripts;
        }

        public void setUserScripts(ScriptResource[] userScripts) {
            this.userScripts = userScripts;
        }


        @XmlElement(required=false)
        @Expose(name="userStyleSheets")
        public Resource[] getUserStyleSheets() {
            return userStyleSheets;
        }

        public void setUserStyleSheets(Resource[] userStyleSheets) {
            this.userStyleSheets = userStyleSheets;
        }


        /**
         * An array, so several ViewerPreferences constants can be sent together, each as its own
         * element.
         */
        @XmlElement(required=false)
        @Expose(name="viewerPreferences")
        public ViewerPreferences[] getViewerPreferences() {
            return viewerPreferences;
        }

        public void setViewerPreferences(ViewerPreferences[] viewerPreferences) {
            this.viewerPreferences = viewerPreferences;
        }


        /**
         * Null unless an xmp element was sent; it then carries content, uri and priority, each
         * optional.
         */
        @XmlElement(required=false)
        @Expose(name="xmp")
        public Xmp getXmp() {
            return xmp;
        }

        public void setXmp(Xmp xmp) {
            this.xmp = xmp;
        }


        @XmlElement(required=false)
        @Expose(name="xsltMode")
        public Boolean getXsltMode() {
            return xsltMode;
        }

        public void setXsltMode(Boolean xsltMode) {
            this.xsltMode = xsltMode;
        }


        /**
         * Style sheets for XSLT use the same Resource shape as the user and integration style
         * sheets.
         */
        @XmlElement(required=false)
        @Expose(name="xsltStyleSheets")
        public Resource[] getXsltStyleSheets() {
            return xsltStyleSheets;
        }

        public void setXsltStyleSheets(Resource[] xsltStyleSheets) {
            this.xsltStyleSheets = xsltStyleSheets;
        }
    }

    /**
     * Pairs one media feature with its value as text. Like every value class below, it implements
     * ApiComplexType and can be flattened by position through toArguments.
     */
    @XmlType(name="MediaFeatureValue")
    public static class MediaFeatureValue implements ApiComplexType {
        private MediaFeature mediaFeature;
        private String value;

        @XmlElement(required=false)
        @Expose(name="mediaFeature")
        public MediaFeature getMediaFeature() {
            return mediaFeature;
        }

        public void setMediaFeature(MediaFeature mediaFeature) {
            this.mediaFeature = mediaFeature;
        }

        @XmlElement(required=false)
        @Expose(name="value")
        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Index 0 holds mediaFeature and index 1 holds value; fields that are null stay null in
         * the array.
         */
        @Override
        public Object[] toArguments() {
            return new Object[]{mediaFeature, value};
        }
    }

    /**
     * Source given as inline content, as a uri, or as both. Neither is required, and nothing here
     * enforces that exactly one is set.
     */
    @XmlType(name="Resource")
    public static class Resource implements ApiComplexType {
        private String content;
        private String uri;

        @XmlElement(required=false)
        @Expose(name="content")
        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        @XmlElement(required=false)
        @Expose(name="uri")
        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        /**
         * Index 0 is content and index 1 is uri, following the field order; reordering this array
         * changes what each position holds for whatever reads it.
         */
        @Override
        public Object[] toArguments() {
            return new Object[]{content, uri};
        }
    }

    /**
     * One file to attach, either as raw bytes or by url, plus an optional name and description.
     */
    @XmlType(name="Attachment")
    public static class Attachment implements ApiComplexType {
        private byte[] data;
        private String url;
        private String name;
        private String description;

        @XmlElement(required=false)
        @Expose(name="data")
        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        @XmlElement(required=false)
        @Expose(name="url")
        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        @XmlElement(required=false)
        @Expose(name="name")
        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        @XmlElement(required=false)
        @Expose(name="description")
        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        /**
         * Builds a new array on each call, but data is placed in it by reference, so the bytes are
         * shared with this object and not copied.
         */
        @Override
        public Object[] toArguments() {
            return new Object[]{data, url, name, description};
        }
    }

    /**
     * Every field starts with a non-null default, so a freshly built instance already reads as
     * type PDF, width -1, height -1 and multiImage false.
     */
    @XmlType(name="OutputFormat")
    public static class OutputFormat implements ApiComplexType {
        /**
         * Initializers run in the no-argument constructor that JAXB uses, so elements left out of
         * the XML keep these values because their setters are never called.
         */
        private OutputType type = OutputType.PDF;
        /**
         * Width and height default to -1. A direct call such as setWidth(null) can still replace
         * that with null, because the setters perform no check.
         */
        private Integer width = -1;
        private Integer height = -1;
        private Boolean multiImage = false;

        @XmlElement(required=false)
        @Expose(name="type")
        public OutputType getType() {
            return type;
        }

        public void setType(OutputType type) {
            this.type = type;
        }

        @XmlElement(required=false)
        @Expose(name="width")
        public Integer getWidth() {
            return width;
        }

        public void setWidth(Integer width) {
            this.width = width;
        }

        @XmlElement(required=false)
        @Expose(name="height")
        public Integer getHeight() {
            return height;
        }

        public void setHeight(Integer height) {
            this.height = height;
        }

        @XmlElement(required=false)
        @Expose(name="multiImage")
        public Boolean getMultiImage() {
            return multiImage;
        }

        public void setMultiImage(Boolean multiImage) {
            this.multiImage = multiImage;
        }

        /**
         * Example: an outputFormat element holding only a PNG type unmarshals to type PNG with the
         * other fields untouched, so this returns {PNG, -1, -1, false}.
         */
        @Override
        public Object[] toArguments() {
            return new Object[]{type, width, height, multiImage};
        }
    }

    /**
     * Color profile given by identifier, by raw data, or by url; all three are optional, and this
     * class does not require any particular one.
     */
    @XmlType(name="OutputIntent")
    public static class OutputIntent implements ApiComplexType {
        private String identifier;
        private byte[] data;
        private String url;

        @XmlElement(required=false)
        @Expose(name="identifier")
        public String getIdentifier() {
            return identifier;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }

        @XmlElement(required=false)
        @Expose(name="data")
        public byte[] getData() {
            return data;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        @XmlElement(required=false)
        @Expose(name="url")
        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        /**
         * Order is identifier, data, url; data goes in by reference, like the bytes in Attachment.
         */
        @Override
        public Object[] toArguments() {
            return new Object[]{identifier, data, url};
        }
    }

    /**
     * Signing settings read as one unit. The keystore password is a plain String field held for
     * the lifetime of the object.
     */
    @XmlType(name="SignPDF")
    public static class SignPDF implements ApiComplexType {
        private String keystoreURL;
        private String keyAlias;
        private String keystorePassword;
        private KeystoreType keystoreType;
        private SigningMode signinMode;

        @XmlElement(required=false)
        @Expose(name="keystoreURL")
        public String getKeystoreURL() {
            return keystoreURL;
        }

        public void setKeystoreURL(String keystoreURL) {
            this.keystoreURL = keystoreURL;
        }

        @XmlElement(required=false)
        @Expose(name="keyAlias")
        public String getKeyAlias() {
            return keyAlias;
        }

        public void setKeyAlias(String keyAlias) {
            this.keyAlias = keyAlias;
        }

        @XmlElement(required=false)
        @Expose(name="keystorePassword")
        public String getKeystorePassword() {
            return keystorePassword;
        }

        public void setKeystorePassword(String keystorePassword) {
            this.keystorePassword = keystorePassword;
        }

        @XmlElement(required=false)
        @Expose(name="keystoreType")
        public KeystoreType getKeystoreType() {
            return keystoreType;
        }

        public void setKeystoreType(KeystoreType keystoreType) {
            this.keystoreType = keystoreType;
        }

        @XmlElement(required=false)
        @Expose(name="signinMode")
        public SigningMode getSigninMode() {
            return signinMode;
        }

        public void setSigninMode(SigningMode signinMode) {
            this.signinMode = signinMode;
        }

        /**
         * Five positions in declaration order: keystoreURL, keyAlias, keystorePassword,
         * keystoreType, signinMode.
         */
        @Override
        public Object[] toArguments() {
            return new Object[]{keystoreURL, keyAlias, keystorePassword, keystoreType, signinMode};
        }
    }

    /**
     * Two dimensions, each defaulting to -1 through its initializer, in the same way as
     * OutputFormat.
     */
    @XmlType(name="ContinuousOutput")
    public static class ContinuousOutput implements ApiComplexType {
        private Integer width = -1;

        @XmlElement(required=false)
        @Expose(name="width")
        public Integer getWidth() {
            return width;
        }

        public void setWidth(Integer width) {
            this.width = width;
        }

        /**
         * Declared between the width and height accessors; the field's position has no effect on
         * binding, and toArguments still lists width before height.
         */
        private Integer height = -1;

        @XmlElement(required=false)
        @Expose(name="height")
        public Integer getHeight() {
            return height;
        }

        public void setHeight(Integer height) {
            this.height = height;
        }

        /**
         * Example: an element that sets only width to 800 leaves height at its initializer, so
         * this returns {800, -1}.
         */
        @Override
        public Object[] toArguments() {
            return new Object[]{width, height};
        }
    }

    /**
     * Sheet size and margin as free text plus an rtl flag; all three are optional.
     */
    @XmlType(name="BookletMode")
    public static class BookletMode implements ApiComplexType {
        private String sheetSize;
        private String sheetMargin;
        /**
         * Boolean wrapper, so an omitted rtl element stays null and is not read as false.
         */
        private Boolean rtl;

        @XmlElement(required=false)
        @Expose(name="sheetSize")
        public String getSheetSize() {
            return sheetSize;
        }

        public void setSheetSize(String sheetSize) {
            this.sheetSize = sheetSize;
        }

        @XmlElement(required=false)
        @Expose(name="sheetMargin")
        public String getSheetMargin() {
            return sheetMargin;
        }

        public void setSheetMargin(String sheetMargin) {
            this.sheetMargin = sheetMargin;
        }

        @XmlElement(required=false)
        @Expose(name="rtl")
        public Boolean getRtl() {
            return rtl;
        }

        public void setRtl(Boolean rtl) {
            this.rtl = rtl;
        }

        @Override
        public Object[] toArguments() {
            // Order sheetSize, sheetMargin, rtl; the array is rebuilt on every call and reflects
            // the current field values.
            return new Object[]{sheetSize, sheetMargin, rtl};
        }
    }

    /**
     * Generic pair reused for credentials, cookies, raw cookies, request headers and custom
     * document properties; both halves are optional strings.
     */
    @XmlType(name="KeyValuePair")
    public static class KeyValuePair implements ApiComplexType {
        private String key;
        private String value;

        @XmlElement(required=false)
        @Expose(name="key")
        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        @XmlElement(required=false)
        @Expose(name="value")
        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        @Override
        public Object[] toArguments() {
            // Key at index 0 and value at index 1; a pair that was never filled returns {null,
            // null}.
            return new Object[]{key, value};
        }
    }

    /**
     * Combines what to analyze with what to test it against; the two enums are independent, and
     * either can be null.
     */
    @XmlType(name="LogExceedingContent")
    public static class LogExceedingContent implements ApiComplexType {
        private ExceedingContentAnalyze logExceedingContentAnalyze;
        private ExceedingContentAgainst logExceedingContentAgainst;

        @XmlElement(required=false)
        @Expose(name="logExceedingContentAnalyze")
        public ExceedingContentAnalyze getLogExceedingContentAnalyze() {
            return logExceedingContentAnalyze;
        }

        public void setLogExceedingContentAnalyze(ExceedingContentAnalyze logExceedingContentAnalyze) {
            this.logExceedingContentAnalyze = logExceedingContentAnalyze;
        }

        @XmlElement(required=false)
        @Expose(name="logExceedingContentAgainst")
        public ExceedingContentAgainst getLogExceedingContentAgainst() {
            return logExceedingContentAgainst;
        }

        public void setLogExceedingContentAgainst(ExceedingContentAgainst logExceedingContentAgainst) {
            this.logExceedingContentAgainst = logExceedingContentAgainst;
        }

        @Override
        public Object[] toArguments() {
            // The analyze value comes first and the against value second, matching the field
            // order.
            return new Object[]{logExceedingContentAnalyze, logExceedingContentAgainst};
        }
    }

    /**
     * Font entry shared by the fonts and fontAliases lists; bold and italic are wrapper Booleans,
     * so null differs from false.
     */
    @XmlType(name="Font")
    public static class Font implements ApiComplexType {
        private String source;
        private String family;
        private Boolean bold;
        private Boolean italic;

        @XmlElement(required=false)
        @Expose(name="source")
        public String getSource() {
            return source;
        }

        public void setSource(String source) {
            this.source = source;
        }

        @XmlElement(required=false)
        @Expose(name="family")
        public String getFamily() {
            return family;
        }

        public void setFamily(String family) {
            this.family = family;
        }

        @XmlElement(required=false)
        @Expose(name="bold")
        public Boolean getBold() {
            return bold;
        }

        public void setBold(Boolean bold) {
            this.bold = bold;
        }

        @XmlElement(required=false)
        @Expose(name="italic")
        public Boolean getItalic() {
            return italic;
        }

        public void setItalic(Boolean italic) {
            this.italic = italic;
        }

        @Override
        public Object[] toArguments() {
            // Order source, family, bold, italic; a null style flag stays null in the array and is
            // not turned into false.
            return new Object[]{source, family, bold, italic};
        }
    }

    /**
     * Extends the Resource shape with beforeDocumentScripts, so the same content-or-uri rule
     * applies, plus one extra flag.
     */
    @XmlType(name="ScriptResource")
    public static class ScriptResource implements ApiComplexType {
        private String content;
        private String uri;
        private Boolean beforeDocumentScripts;

        @XmlElement(required=false)
        @Expose(name="content")
        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        @XmlElement(required=false)
        @Expose(name="uri")
        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        @XmlElement(required=false)
        @Expose(name="beforeDocumentScripts")
        public Boolean getBeforeDocumentScripts() {
            return beforeDocumentScripts;
        }

        public void setBeforeDocumentScripts(Boolean beforeDocumentScripts) {
            this.beforeDocumentScripts = beforeDocumentScripts;
        }

        @Override
        public Object[] toArguments() {
            // Three positions: content, uri, then the beforeDocumentScripts flag.
            return new Object[]{content, uri, beforeDocumentScripts};
        }
    }

    /**
     * One script bound to one trigger event; both members are optional, so a script without an
     * event can bind.
     */
    @XmlType(name="PdfScriptAction")
    public static class PdfScriptAction implements ApiComplexType {
        private PdfScriptTriggerEvent triggerEvent;
        private String script;

        @XmlElement(required=false)
        @Expose(name="triggerEvent")
        public PdfScriptTriggerEvent getTriggerEvent() {
            return triggerEvent;
        }

        public void setTriggerEvent(PdfScriptTriggerEvent triggerEvent) {
            this.triggerEvent = triggerEvent;
        }

        @XmlElement(required=false)
        @Expose(name="script")
        public String getScript() {
            return script;
        }

        public void setScript(String script) {
            this.script = script;
        }

        @Override
        public Object[] toArguments() {
            // The trigger event comes first and the script text second.
            return new Object[]{triggerEvent, script};
        }
    }

    /**
     * Metadata source given inline or by uri, with a priority taken from XmpPriority.
     */
    @XmlType(name="Xmp")
    public static class Xmp implements ApiComplexType {
        private String content;
        private String uri;
        private XmpPriority priority;

        @XmlElement(required=false)
        @Expose(name="content")
        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        @XmlElement(required=false)
        @Expose(name="uri")
        public String getUri() {
            return uri;
        }

        public void setUri(String uri) {
            this.uri = uri;
        }

        @XmlElement(required=false)
        @Expose(name="priority")
        public XmpPriority getPriority() {
            return priority;
        }

        public void setPriority(XmpPriority priority) {
            this.priority = priority;
        }

        @Override
        public Object[] toArguments() {
            // Order content, uri, priority, matching the fields; a missing priority stays null.
            return new Object[]{content, uri, priority};
        }
    }

    /**
     * Grid layout settings. cols and rows are unchecked Integers, so zero, negative or null values
     * pass through, while size, margin and spacing are plain strings.
     */
    @XmlType(name="PagesPerSheetProperties")
    public static class PagesPerSheetProperties implements ApiComplexType {
        private Integer cols;
        private Integer rows;
        private String sheetSize;
        private String sheetMargin;
        private String spacing;
        private PagesPerSheetDirection direction;

        @XmlElement(required=false)
        @Expose(name="cols")
        public Integer getCols() {
            return cols;
        }

        public void setCols(Integer cols) {
            this.cols = cols;
        }

        @XmlElement(required=false)
        @Expose(name="rows")
        public Integer getRows() {
            return rows;
        }

        public void setRows(Integer rows) {
            this.rows = rows;
        }

        @XmlElement(required=false)
        @Expose(name="sheetSize")
        public String getSheetSize() {
            return sheetSize;
        }

        public void setSheetSize(String sheetSize) {
            this.sheetSize = sheetSize;
        }

        @XmlElement(required=false)
        @Expose(name="sheetMargin")
        public String getSheetMargin() {
            return sheetMargin;
        }

        public void setSheetMargin(String sheetMargin) {
            this.sheetMargin = sheetMargin;
        }

        @XmlElement(required=false)
        @Expose(name="spacing")
        public String getSpacing() {
            return spacing;
        }

        public void setSpacing(String spacing) {
            this.spacing = spacing;
        }

        @XmlElement(required=false)
        @Expose(name="direction")
        public PagesPerSheetDirection getDirection() {
            return direction;
        }

        public void setDirection(PagesPerSheetDirection direction) {
            this.direction = direction;
        }

        @Override
        public Object[] toArguments() {
            // Six positions in declaration order; for example cols 2 and rows 1 with nothing else
            // set returns {2, 1, null, null, null, null}.
            return new Object[]{cols, rows, sheetSize, sheetMargin, spacing, direction};
        }
    }

    @XmlEnum
    @XmlType(name="Cleanup")
    @Expose
    public enum Cleanup {
        CYBERNEKO,
        JTIDY,
        NONE,
        TAGSOUP
    }

    @XmlEnum
    @XmlType(name="ColorSpace")
    @Expose
    public enum ColorSpace {
        CMYK,
        RGB
    }

    /**
     * Combined values such as PDFA1A_PDFUA1 are single constants, so the client sends one element
     * text and not two separate values.
     */
    @XmlEnum
    @XmlType(name="Conformance")
    @Expose
    public enum Conformance {
        PDF,
        PDFA1A,
        PDFA1A_PDFUA1,
        PDFA1B,
        PDFA2A,
        PDFA2A_PDFUA1,
        PDFA2B,
        PDFA2U,
        PDFA3A,
        PDFA3A_PDFUA1,
        PDFA3B,
        PDFA3U,
        PDFUA1,
        PDFX1A_2001,
        PDFX1A_2003,
        PDFX3_2002,
        PDFX3_2003,
        PDFX4,
        PDFX4P
    }

    @XmlEnum
    @XmlType(name="Doctype")
    @Expose
    public enum Doctype {
        AUTODETECT,
        HTML5,
        XHTML,
        XML
    }

    /**
     * Three choices only; the ordinal of each constant follows its declaration order, with NONE
     * first.
     */
    @XmlEnum
    @XmlType(name="Encryption")
    @Expose
    public enum Encryption {
        NONE,
        TYPE_128,
        TYPE_40
    }

    /**
     * Paired with ExceedingContentAnalyze inside LogExceedingContent, which holds one value of
     * each.
     */
    @XmlEnum
    @XmlType(name="ExceedingContentAgainst")
    @Expose
    public enum ExceedingContentAgainst {
        NONE,
        PAGE_BORDERS,
        PAGE_CONTENT,
        PARENT
    }

    /**
     * Each constant name, such as CONTENT_AND_STATIC_BOXES, is the exact text accepted in XML.
     */
    @XmlEnum
    @XmlType(name="ExceedingContentAnalyze")
    @Expose
    public enum ExceedingContentAnalyze {
        CONTENT,
        CONTENT_AND_BOXES,
        CONTENT_AND_STATIC_BOXES,
        NONE
    }

    /**
     * Two constants; a configuration that omits httpsMode leaves its field null and picks neither.
     */
    @XmlEnum
    @XmlType(name="HttpsMode")
    @Expose
    public enum HttpsMode {
        LENIENT,
        STRICT
    }

    /**
     * Five constants, with ENABLED and its three suffixed forms kept as separate values and not as
     * a flag plus a modifier.
     */
    @XmlEnum
    @XmlType(name="JavaScriptMode")
    @Expose
    public enum JavaScriptMode {
        DISABLED,
        ENABLED,
        ENABLED_NO_LAYOUT,
        ENABLED_REAL_TIME,
        ENABLED_TIME_LAPSE
    }

    @XmlEnum
    @XmlType(name="KeystoreType")
    @Expose
    public enum KeystoreType {
        JKS,
        PKCS12
    }

    /**
     * Ordinals follow declaration order, DEBUG first and WARN last, so comparing constants by
     * ordinal or compareTo follows this listing and not any other ranking.
     */
    @XmlEnum
    @XmlType(name="LogLevel")
    @Expose
    public enum LogLevel {
        DEBUG,
        FATAL,
        INFO,
        NONE,
        PERFORMANCE,
        WARN
    }

    /**
     * Used only through MediaFeatureValue, which pairs one of these constants with a text value.
     */
    @XmlEnum
    @XmlType(name="MediaFeature")
    @Expose
    public enum MediaFeature {
        ASPECT_RATIO,
        COLOR,
        COLOR_INDEX,
        DEVICE_ASPECT_RATIO,
        DEVICE_HEIGHT,
        DEVICE_WIDTH,
        GRID,
        HEIGHT,
        MONOCHROME,
        ORIENTATION,
        RESOLUTION,
        WIDTH
    }

    @XmlEnum
    @XmlType(name="MergeMode")
    @Expose
    public enum MergeMode {
        APPEND,
        ARRANGE,
        OVERLAY,
        OVERLAY_BELOW,
        PREPEND
    }

    /**
     * Named profile constants that bind by name like the other enums.
     */
    @XmlEnum
    @XmlType(name="OutputIntentDefaultProfile")
    @Expose
    public enum OutputIntentDefaultProfile {
        FOGRA39,
        GRACOL,
        IFRA,
        JAPAN,
        JAPAN_NEWSPAPER,
        JAPAN_UNCOATED,
        JAPAN_WEB,
        SWOP,
        SWOP_3
    }

    /**
     * Supplies the PDF default used by OutputFormat.type; the remaining constants name image
     * formats, including five TIFF variants.
     */
    @XmlEnum
    @XmlType(name="OutputType")
    @Expose
    public enum OutputType {
        BMP,
        GIF,
        JPEG,
        PDF,
        PNG,
        PNG_AI,
        PNG_TRANSPARENT,
        PNG_TRANSPARENT_AI,
        TIFF_CCITT_1D,
        TIFF_CCITT_GROUP_3,
        TIFF_CCITT_GROUP_4,
        TIFF_LZW,
        TIFF_PACKBITS,
        TIFF_UNCOMPRESSED
    }

    /**
     * Bound by name through the overlayRepeat property; omitting that element leaves it null and
     * does not select NONE.
     */
    @XmlEnum
    @XmlType(name="OverlayRepeat")
    @Expose
    public enum OverlayRepeat {
        ALL_PAGES,
        LAST_PAGE,
        NONE,
        TRIM
    }

    /**
     * Page order choices as constants; the pageOrder property itself is declared as a String.
     */
    @XmlEnum
    @XmlType(name="PageOrder")
    @Expose
    public enum PageOrder {
        BOOKLET,
        BOOKLET_RTL,
        EVEN,
        ODD,
        REVERSE
    }

    @XmlEnum
    @XmlType(name="PagesPerSheetDirection")
    @Expose
    public enum PagesPerSheetDirection {
        DOWN_LEFT,
        DOWN_RIGHT,
        LEFT_DOWN,
        LEFT_UP,
        RIGHT_DOWN,
        RIGHT_UP,
        UP_LEFT,
        UP_RIGHT
    }

    @XmlEnum
    @XmlType(name="PdfScriptTriggerEvent")
    @Expose
    public enum PdfScriptTriggerEvent {
        AFTER_PRINT,
        AFTER_SAVE,
        BEFORE_PRINT,
        BEFORE_SAVE,
        CLOSE,
        OPEN
    }

    /**
     * A single constant; processingPreferences holds it in an array, so it can be sent once,
     * repeatedly, or not at all.
     */
    @XmlEnum
    @XmlType(name="ProcessingPreferences")
    @Expose
    public enum ProcessingPreferences {
        SAVE_MEMORY_IMAGES
    }

    /**
     * Selected through SignPDF.signinMode; three constants, each bound by its exact name.
     */
    @XmlEnum
    @XmlType(name="SigningMode")
    @Expose
    public enum SigningMode {
        SELF_SIGNED,
        VERISIGN_SIGNED,
        WINCER_SIGNED
    }

    /**
     * Constants fall into named groups, such as the three DUPLEX_ values. Because
     * viewerPreferences is an array, several can be sent, and nothing here stops two from the same
     * group from appearing together.
     */
    @XmlEnum
    @XmlType(name="ViewerPreferences")
    @Expose
    public enum ViewerPreferences {
        CENTER_WINDOW,
        DIRECTION_L2R,
        DIRECTION_R2L,
        DISPLAY_DOC_TITLE,
        DUPLEX_FLIP_LONG_EDGE,
        DUPLEX_FLIP_SHORT_EDGE,
        DUPLEX_SIMPLEX,
        FIT_WINDOW,
        HIDE_MENUBAR,
        HIDE_TOOLBAR,
        HIDE_WINDOW_UI,
        NON_FULLSCREEN_PAGE_MODE_USE_NONE,
        NON_FULLSCREEN_PAGE_MODE_USE_OC,
        NON_FULLSCREEN_PAGE_MODE_USE_OUTLINES,
        NON_FULLSCREEN_PAGE_MODE_USE_THUMBS,
        PAGE_LAYOUT_ONE_COLUMN,
        PAGE_LAYOUT_SINGLE_PAGE,
        PAGE_LAYOUT_TWO_COLUMN_LEFT,
        PAGE_LAYOUT_TWO_COLUMN_RIGHT,
        PAGE_LAYOUT_TWO_PAGE_LEFT,
        PAGE_LAYOUT_TWO_PAGE_RIGHT,
        PAGE_MODE_FULLSCREEN,
        PAGE_MODE_USE_ATTACHMENTS,
        PAGE_MODE_USE_NONE,
        PAGE_MODE_USE_OC,
        PAGE_MODE_USE_OUTLINES,
        PAGE_MODE_USE_THUMBS,
        PICKTRAYBYPDFSIZE_FALSE,
        PICKTRAYBYPDFSIZE_TRUE,
        PRINTSCALING_APPDEFAULT,
        PRINTSCALING_NONE
    }

    /**
     * Used by Xmp.priority; omitting that element leaves the field null, which is distinct from
     * the NONE constant.
     */
    @XmlEnum
    @XmlType(name="XmpPriority")
    @Expose
    public enum XmpPriority {
        HIGH,
        LOW,
        NONE
    }
}
