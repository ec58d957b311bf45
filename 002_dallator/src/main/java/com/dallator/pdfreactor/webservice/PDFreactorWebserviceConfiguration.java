/*
 * Holds every option for one conversion request as a plain mutable bean: each private field gets
 * its default at declaration, each setter replaces that field, and the matching getter returns it
 * unchanged. No method checks, converts or combines values, so the allowed ranges and meanings of
 * the int codes are left to whatever code reads this object. Array and byte-array setters keep the
 * caller's reference rather than a copy, so editing the array after the call also changes the
 * stored setting. Related options sit in separate fields that no method keeps in step, such as
 * fontDirectory and fontDirectories, or mergeURL and mergeURLs.
 */
package com.dallator.pdfreactor.webservice;

/**
 * This is the object that contains all settings for PDFreactor webservice connector.
 *
 */
public class PDFreactorWebserviceConfiguration {

    /**
     * Starts as an empty string, unlike every other String field here, which starts as null, so
     * getVersion returns a non-null value unless a caller explicitly stores null.
     */
    private String version = "";
    private String licenseKey = null;
    /**
     * The font switches all default to false, so fonts are registered and system fonts used unless
     * a caller turns these flags on; fontCachePath stays null until set, whether or not cacheFonts
     * is true.
     */
    private boolean disableFontRegistration = false;
    private boolean disableSystemFonts = false;
    private boolean cacheFonts = false;
    private String fontCachePath = null;
    /**
     * The single directory and the directory array are independent fields; setting one leaves the
     * other as it was, so a reader may see both filled at once.
     */
    private String fontDirectory = null;
    private String[] fontDirectories = null;
    /**
     * Both fonts and fontAliases hold PDFreactorWebserviceFontData entries of the same shape, each
     * with a source, a family and bold and italic flags; null means none were given.
     */
    private PDFreactorWebserviceFontData[] fonts = null;
    private PDFreactorWebserviceFontData[] fontAliases = null;
    /**
     * Defaults to 4, and setLogLevel accepts any int without a range check.
     */
    private int logLevel = 4;
    private String baseURL = null;
    private boolean xsltMode = false;
    private String encoding = null;
    /**
     * Defaults to 2, while documentType and postTransformationDocumentType default to 0; none of
     * these codes is validated in this class.
     */
    private int cleanupTool = 2;
    private int documentType = 0;
    private int postTransformationDocumentType = 0;
    /**
     * The style sheet, XSLT and script arrays all stay null until set.
     * PDFreactorWebserviceStyleSheetData and PDFreactorWebserviceScriptData both extend
     * PDFreactorWebserviceXSLTStyleSheetData, so every entry in these four arrays carries content
     * and a URI, plus media and title or a before-document flag.
     */
    private PDFreactorWebserviceStyleSheetData[] userStyleSheets = null;
    private PDFreactorWebserviceStyleSheetData[] integrationStyleSheets = null;
    private PDFreactorWebserviceXSLTStyleSheetData[] xsltStyleSheets = null;
    private PDFreactorWebserviceScriptData[] userScripts = null;
    /**
     * The document metadata strings default to null, which a reader can tell apart from an
     * explicitly stored empty string.
     */
    private String author = null;
    private String creator = null;
    private String keywords = null;
    private String title = null;
    private String subject = null;
    private PDFreactorWebserviceAttachmentData[] attachments = null;
    /**
     * Kept exactly as passed, as an array of string arrays; the number of entries in each inner
     * array is not checked here. The same holds for cookies and requestHeaderMap below.
     */
    private String[][] customDocumentProperties = null;
    private String documentDefaultLanguage = null;
    private boolean fullCompression = false;
    private boolean printDialogPrompt = false;
    private int viewerPreferences = 0;
    private int encryption = 0;
    /**
     * The encryption passwords and the authentication credentials are plain String fields,
     * returned by their getters exactly as stored and null until set.
     */
    private String ownerPassword = null;
    private String userPassword = null;
    private String authenticationUsername = null;
    private String authenticationPassword = null;
    /**
     * Among the add flags, only addLinks and addBookmarks default to true; addTags,
     * addPreviewImages, addAttachments, addComments and addOverprint start false.
     */
    private boolean addLinks = true;
    private boolean addBookmarks = true;
    private boolean addTags = false;
    private boolean addPreviewImages = false;
    private boolean addAttachments = false;
    private boolean addComments = false;
    private boolean addOverprint = false;
    private boolean appendLog = false;
    /**
     * Every allow permission flag defaults to true, so a caller must clear each permission it
     * wants withheld one flag at a time.
     */
    private boolean allowAnnotations = true;
    private boolean allowAssembly = true;
    private boolean allowCopy = true;
    private boolean allowDegradedPrinting = true;
    private boolean allowFillIn = true;
    private boolean allowModifyContents = true;
    private boolean allowPrinting = true;
    private boolean allowScreenReaders = true;
    /**
     * The four merge sources, a single URL, a URL array, one byte array and an array of byte
     * arrays, are separate fields with no precedence set here; all start null.
     */
    private String mergeURL = null;
    private String[] mergeURLs = null;
    private byte[] mergeByteArray = null;
    private byte[][] mergeByteArrays = null;
    /**
     * The only merge option that defaults to true; its accessors are isMergeBeforePDF and
     * setMergeBeforePDF.
     */
    private boolean mergeBeforePdf = true;
    private int mergeMode = 0;
    private int overlayRepeat = 0;
    private String pageOrder = null;
    /**
     * Columns and rows both default to 0, as does pagesPerSheetDirection, and the sheet size,
     * margin and spacing strings stay null until set.
     */
    private int pagesPerSheetCols = 0;
    private int pagesPerSheetRows = 0;
    private String pagesPerSheetSheetSize = null;
    private String pagesPerSheetSheetMargin = null;
    private String pagesPerSheetSpacing = null;
    private int pagesPerSheetDirection = 0;
    /**
     * Booklet mode is a separate switch that defaults to false; the booklet sheet size and margin
     * strings are stored even while it is off.
     */
    private boolean bookletModeEnabled = false;
    private String bookletSheetSize = null;
    private String bookletSheetMargin = null;
    private boolean bookletRtl = false;
    /**
     * Defaults to -1; apart from this field, only logExceedingContentAnalyze and
     * logExceedingContentAgainst start negative, and every other int option starts at 0, 2, 4 or
     * 96.
     */
    private int conformance = -1;
    private int defaultColorSpace  = 0;
    private String outputIntentIdentifier = null;
    private String outputIntentIccProfileUrl = null;
    /**
     * The ICC profile may be given as a URL or as raw bytes; both fields coexist, and the byte
     * array is kept by reference.
     */
    private byte[] outputIntentIccProfileData = null;
    private int processingPreferences  = 0;
    private boolean disableFontEmbedding = false;
    private String[] fontFallback = null;
    /**
     * The signing keystore URL, alias, password and type strings default to null, and the signing
     * mode int defaults to 0.
     */
    private String signPdfKeystoreUrl = null;
    private String signPdfKeystoreAlias = null;
    private String signPdfKeystorePassword = null;
    private String signPdfKeystoreType = null;
    private int signPdfSigningMode = 0;
    /**
     * Defaults to 96, and pixelsPerInchShrinkToFit defaults to false; the setter accepts any int,
     * including 0 or negative values.
     */
    private int pixelsPerInch = 96;
    private boolean pixelsPerInchShrinkToFit = false;
    /**
     * Both exceeding-content settings default to -1 and are set independently by their own
     * setters.
     */
    private int logExceedingContentAnalyze = -1;
    private int logExceedingContentAgainst = -1;
    private boolean throwLicenseExceptions = false;
    /**
     * Stored as given, like customDocumentProperties, with no check on the shape of the inner
     * arrays.
     */
    private String[][] cookies = null;
    private String[][] requestHeaderMap = null;

    /**
     * The JavaScript, HTTPS and output codes and the output and continuous sizes all default to 0
     * and accept any int.
     */
    private int javaScriptMode = 0;
    private int httpsMode = 0;
    private int outputFormat = 0;
    private int outputWidth = 0;
    private int outputHeight = 0;
    private int continuousWidth = 0;
    private int continuousHeight = 0;

    /**
     * Defaults to false, like throwLicenseExceptions.
     */
    private boolean enableDebugMode = false;

    /*
     * Getters and setters
     */

    public String getVersion() {
        // Returns the empty string default if setVersion was never called.
        return version;
    }

    public void setVersion(final String version) {
        // Accepts null and replaces the empty string default with it.
        this.version = version;
    }


    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(final String licenseKey) {
        this.licenseKey = licenseKey;
    }


    public boolean isAddBookmarks() {
        // Returns true unless setAddBookmarks(false) was called, because of the field default.
        return addBookmarks;
    }

    public void setAddBookmarks(final boolean addBookmarks) {
        this.addBookmarks = addBookmarks;
    }


    public boolean isAddLinks() {
        return addLinks;
    }

    public void setAddLinks(final boolean addLinks) {
        this.addLinks = addLinks;
    }


    public boolean isAddComments() {
        return addComments;
    }

    public void setAddComments(final boolean addComments) {
        this.addComments = addComments;
    }


    public boolean isAllowAnnotations() {
        // Returns true by default, like every other allow getter in this class.
        return allowAnnotations;
    }

    public void setAllowAnnotations(final boolean allowAnnotations) {
        this.allowAnnotations = allowAnnotations;
    }


    public boolean isAllowAssembly() {
        return allowAssembly;
    }

    public void setAllowAssembly(final boolean allowAssembly) {
        this.allowAssembly = allowAssembly;
    }


    public boolean isAllowCopy() {
        return allowCopy;
    }

    public void setAllowCopy(final boolean allowCopy) {
        this.allowCopy = allowCopy;
    }


    public boolean isAllowDegradedPrinting() {
        return allowDegradedPrinting;
    }

    public void setAllowDegradedPrinting(final boolean allowDegradedPrinting) {
        this.allowDegradedPrinting = allowDegradedPrinting;
    }


    public boolean isAllowFillIn() {
        return allowFillIn;
    }

    public void setAllowFillIn(final boolean allowFillIn) {
        this.allowFillIn = allowFillIn;
    }


    public boolean isAllowModifyContents() {
        return allowModifyContents;
    }

    public void setAllowModifyContents(final boolean allowModifyContents) {
        this.allowModifyContents = allowModifyContents;
    }


    public boolean isAllowPrinting() {
        return allowPrinting;
    }

    public void setAllowPrinting(final boolean allowPrinting) {
        this.allowPrinting = allowPrinting;
    }


    public boolean isAllowScreenReaders() {
        return allowScreenReaders;
    }

    public void setAllowScreenReaders(final boolean allowScreenReaders) {
        this.allowScreenReaders = allowScreenReaders;
    }


    public boolean isAppendLog() {
        return appendLog;
    }

    public void setAppendLog(final boolean appendLog) {
        this.appendLog = appendLog;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(final String author) {
        this.author = author;
    }

    public String getBaseURL() {
        return baseURL;
    }

    public void setBaseURL(final String baseURL) {
        this.baseURL = baseURL;
    }

    public boolean isCacheFonts() {
        return cacheFonts;
    }

    public void setCacheFonts(final boolean cacheFonts) {
        this.cacheFonts = cacheFonts;
    }

    public int getCleanupTool() {
        return cleanupTool;
    }

    public void setCleanupTool(final int cleanupTool) {
        this.cleanupTool = cleanupTool;
    }

    public String getCreator() {
        return creator;
    }

    public void setCreator(final String creator) {
        this.creator = creator;
    }

    public String getDocumentDefaultLanguage() {
        return documentDefaultLanguage;
    }

    public void setDocumentDefaultLanguage(final String documentDefaultLanguage) {
        this.documentDefaultLanguage = documentDefaultLanguage;
    }

    public int getDocumentType() {
        return documentType;
    }

    public void setDocumentType(final int documentType) {
        this.documentType = documentType;
    }

    public int getPostTransformationDocumentType() {
        return postTransformationDocumentType;
    }

    public void setPostTransformationDocumentType(final int postTransformationDocumentType) {
        this.postTransformationDocumentType = postTransformationDocumentType;
    }

    public String getEncoding() {
        return encoding;
    }

    public void setEncoding(final String encoding) {
        this.encoding = encoding;
    }

    public boolean isFullCompression() {
        return fullCompression;
    }

    public void setFullCompression(final boolean fullCompression) {
        this.fullCompression = fullCompression;
    }

    public boolean isPrintDialogPrompt() {
        return printDialogPrompt;
    }

    public void setPrintDialogPrompt(final boolean printDialogPrompt) {
        this.printDialogPrompt = printDialogPrompt;
    }

    public int getEncryption() {
        return encryption;
    }

    public void setEncryption(final int encryption) {
        this.encryption = encryption;
    }

    public String getFontCachePath() {
        return fontCachePath;
    }

    public void setFontCachePath(final String fontCachePath) {
        this.fontCachePath = fontCachePath;
    }

    public String getFontDirectory() {
        return fontDirectory;
    }

    public void setFontDirectory(final String fontDirectory) {
        this.fontDirectory = fontDirectory;
    }

    public String[] getFontDirectories() {
        // Returns the stored array itself, so a caller that writes into it changes this
        // configuration.
        return fontDirectories;
    }

    public void setFontDirectories(final String[] fontDirectories) {
        // Keeps the given reference and does not touch fontDirectory.
        this.fontDirectories = fontDirectories;
    }

    public PDFreactorWebserviceFontData[] getFonts() {
        return fonts;
    }

    public void setFonts(final PDFreactorWebserviceFontData[] fonts) {
        // Keeps the caller's array reference; later edits to its elements show through getFonts.
        this.fonts = fonts;
    }

    public PDFreactorWebserviceFontData[] getFontAliases() {
        return fontAliases;
    }

    public void setFontAliases(final PDFreactorWebserviceFontData[] fontAliases) {
        this.fontAliases = fontAliases;
    }

    public boolean isDisableFontRegistration() {
        return disableFontRegistration;
    }

    public void setDisableFontRegistration(final boolean disableFontRegistration) {
        this.disableFontRegistration = disableFontRegistration;
    }

    public boolean isDisableSystemFonts() {
        return disableSystemFonts;
    }

    public void setDisableSystemFonts(final boolean disableSystemFonts) {
        this.disableSystemFonts = disableSystemFonts;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(final String keywords) {
        this.keywords = keywords;
    }

    public String getOwnerPassword() {
        return ownerPassword;
    }

    public void setOwnerPassword(final String ownerPassword) {
        this.ownerPassword = ownerPassword;
    }

    public String[][] getCookies() {
        return cookies;
    }

    public void setCookies(final String[][] cookies) {
        // Stores the caller's array of arrays as is; passing null clears the setting back to its
        // default.
        this.cookies = cookies;
    }

    public String[][] getRequestHeaderMap() {
        return requestHeaderMap;
    }

    public void setRequestHeaderMap(final String[][] requestHeaderMap) {
        this.requestHeaderMap = requestHeaderMap;
    }

    public String getAuthenticationUsername() {
        return authenticationUsername;
    }

    public void setAuthenticationUsername(final String authenticationUsername) {
        this.authenticationUsername = authenticationUsername;
    }

    public String getAuthenticationPassword() {
        return authenticationPassword;
    }

    public void setAuthenticationPassword(final String authenticationPassword) {
        this.authenticationPassword = authenticationPassword;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(final String subject) {
        this.subject = subject;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public PDFreactorWebserviceAttachmentData[] getAttachments() {
        return attachments;
    }

    public void setAttachments(final PDFreactorWebserviceAttachmentData[] attachments) {
        // Keeps the caller's attachment array by reference.
        this.attachments = attachments;
    }

    public String[][] getCustomDocumentProperties() {
        return customDocumentProperties;
    }

    public void setCustomDocumentProperties(final String[][] customDocumentProperties) {
        this.customDocumentProperties = customDocumentProperties;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(final String userPassword) {
        this.userPassword = userPassword;
    }

    public PDFreactorWebserviceStyleSheetData[] getUserStyleSheets() {
        return userStyleSheets;
    }

    public void setUserStyleSheets(final PDFreactorWebserviceStyleSheetData[] userStyleSheets) {
        this.userStyleSheets = userStyleSheets;
    }
    public PDFreactorWebserviceStyleSheetData[] getIntegrationStyleSheets() {
        return integrationStyleSheets;
    }

    public void setIntegrationStyleSheets(final PDFreactorWebserviceStyleSheetData[] integrationStyleSheets) {
        this.integrationStyleSheets = integrationStyleSheets;
    }

    public PDFreactorWebserviceXSLTStyleSheetData[] getXSLTStyleSheets() {
        return xsltStyleSheets;
    }

    /**
     * The XSLT accessors write and read xsltStyleSheets, which is separate from the user and
     * integration style sheet arrays.
     */
    public void setXSLTStyleSheets(final PDFreactorWebserviceXSLTStyleSheetData[] xsltStyleSheets) {
        this.xsltStyleSheets = xsltStyleSheets;
    }

    public PDFreactorWebserviceScriptData[] getUserScripts() {
        return userScripts;
    }

    public void setUserScripts(final PDFreactorWebserviceScriptData[] userScripts) {
        this.userScripts = userScripts;
    }

    /**
     * Returns false by default; this flag is stored apart from xsltStyleSheets, and neither setter
     * changes the other.
     */
    public boolean isXSLTMode() {
        return xsltMode;
    }

    public void setXSLTMode(final boolean xsltMode) {
        this.xsltMode = xsltMode;
    }

    public boolean isAddPreviewImages() {
        return addPreviewImages;
    }

    public void setAddPreviewImages(final boolean addPreviewImages) {
        this.addPreviewImages = addPreviewImages;
    }

    public boolean isAddAttachments() {
        return addAttachments;
    }

    public void setAddAttachments(final boolean addAttachments) {
        this.addAttachments = addAttachments;
    }

    public boolean isAddOverprint() {
        return addOverprint;
    }

    public void setAddOverprint(final boolean addOverprint) {
        this.addOverprint = addOverprint;
    }

    public boolean isAddTags() {
        return addTags;
    }

    public void setAddTags(final boolean addTags) {
        this.addTags = addTags;
    }

    public int getLogLevel() {
        return logLevel;
    }

    public void setLogLevel(final int logLevel) {
        this.logLevel = logLevel;
    }

    public String getMergeURL() {
        return mergeURL;
    }

    public void setMergeURL(final String mergeURL) {
        this.mergeURL = mergeURL;
    }

    public String[] getMergeURLs() {
        return mergeURLs;
    }

    public void setMergeURLs(final String[] mergeURLs) {
        // Independent of mergeURL; setting this array leaves any single merge URL in place.
        this.mergeURLs = mergeURLs;
    }

    public byte[] getMergeByteArray() {
        return mergeByteArray;
    }

    public void setMergeByteArray(final byte[] mergeByteArray) {
        // Stores the byte array by reference, without copying it.
        this.mergeByteArray = mergeByteArray;
    }

    public byte[][] getMergeByteArrays() {
        return mergeByteArrays;
    }

    public void setMergeByteArrays(final byte[][] mergeByteArrays) {
        // Keeps the outer array by reference, so the inner byte arrays are shared with the caller
        // as well.
        this.mergeByteArrays = mergeByteArrays;
    }

    public boolean isMergeBeforePDF() {
		// Reads mergeBeforePdf, which is true unless the setter below stored false.
		return mergeBeforePdf;
	}

	public void setMergeBeforePDF(final boolean mergeBeforePdf) {
		this.mergeBeforePdf = mergeBeforePdf;
	}

	public int getMergeMode() {
        return mergeMode;
    }

    public void setMergeMode(final int mergeMode) {
        this.mergeMode = mergeMode;
    }

    public int getOverlayRepeat() {
        return overlayRepeat;
    }

    public void setOverlayRepeat(final int overlayRepeat) {
        this.overlayRepeat = overlayRepeat;
    }

    public String getPageOrder() {
        return pageOrder;
    }

    public void setPageOrder(final String pageOrder) {
        this.pageOrder = pageOrder;
    }

    public int getPagesPerSheetCols() {
        return pagesPerSheetCols;
    }

    public void setPagesPerSheetCols(final int pagesPerSheetCols) {
        this.pagesPerSheetCols = pagesPerSheetCols;
    }

    public int getPagesPerSheetRows() {
        return pagesPerSheetRows;
    }

    public void setPagesPerSheetRows(final int pagesPerSheetRows) {
        this.pagesPerSheetRows = pagesPerSheetRows;
    }

    public String getPagesPerSheetSheetSize() {
        return pagesPerSheetSheetSize;
    }

    public void setPagesPerSheetSheetSize(final String pagesPerSheetSheetSize) {
        this.pagesPerSheetSheetSize = pagesPerSheetSheetSize;
    }

    public String getPagesPerSheetSheetMargin() {
        return pagesPerSheetSheetMargin;
    }

    public void setPagesPerSheetSheetMargin(final String pagesPerSheetSheetMargin) {
        this.pagesPerSheetSheetMargin = pagesPerSheetSheetMargin;
    }

    public String getPagesPerSheetSpacing() {
        return pagesPerSheetSpacing;
    }

    public void setPagesPerSheetSpacing(final String pagesPerSheetSpacing) {
        this.pagesPerSheetSpacing = pagesPerSheetSpacing;
    }

    public int getPagesPerSheetDirection() {
        return pagesPerSheetDirection;
    }

    public void setPagesPerSheetDirection(final int pagesPerSheetDirection) {
        this.pagesPerSheetDirection = pagesPerSheetDirection;
    }

    /**
     * The booklet accessors work the same way as the multi-line ones; only the layout differs.
     */
    public void setBookletModeEnabled(final boolean bookletModeEnabled) { this.bookletModeEnabled = bookletModeEnabled; }

    public boolean isBookletModeEnabled() { return this.bookletModeEnabled; }

    public String getBookletSheetSize() { return bookletSheetSize; }

    public void setBookletSheetSize(final String bookletSheetSize) { this.bookletSheetSize = bookletSheetSize; }

    public String getBookletSheetMargin() {
        return bookletSheetMargin;
    }

    public void setBookletSheetMargin(final String bookletSheetMargin) {
        this.bookletSheetMargin = bookletSheetMargin;
    }
    public boolean isBookletRTL() {
        return bookletRtl;
    }

    public void setBookletRTL(final boolean bookletRtl) {
        this.bookletRtl = bookletRtl;
    }

    public int getViewerPreferences() {
        return viewerPreferences;
    }

    public void setViewerPreferences(final int viewerPreferences) {
        this.viewerPreferences = viewerPreferences;
    }

    public int getConformance() {
        // Returns -1 until setConformance is called.
        return conformance;
    }

    public void setConformance(final int conformance) {
        this.conformance = conformance;
    }

	public int getDefaultColorSpace() {
		return defaultColorSpace;
	}

	public void setDefaultColorSpace(final int defaultColorSpace) {
		this.defaultColorSpace = defaultColorSpace;
	}

	public String getOutputIntentIdentifier() {
		return outputIntentIdentifier;
	}

	public void setOutputIntentIdentifier(final String outputIntentIdentifier) {
		this.outputIntentIdentifier = outputIntentIdentifier;
	}

	public String getOutputIntentICCProfileURL() {
		return outputIntentIccProfileUrl;
	}

	public void setOutputIntentICCProfileURL(final String outputIntentIccProfileUrl) {
		this.outputIntentIccProfileUrl = outputIntentIccProfileUrl;
	}

	public byte[] getOutputIntentICCProfileData() {
		return outputIntentIccProfileData;
	}

	public void setOutputIntentICCProfileData(final byte[] outputIntentIccProfileData) {
		// Keeps the raw profile bytes by reference, next to any URL stored through
		// setOutputIntentICCProfileURL.
		this.outputIntentIccProfileData = outputIntentIccProfileData;
	}

	public int getProcessingPreferences() {
		return processingPreferences;
	}

	public void setProcessingPreferences(final int processingPreferences) {
		this.processingPreferences = processingPreferences;
	}

	public boolean isDisableFontEmbedding() {
		return disableFontEmbedding;
	}

	public void setDisableFontEmbedding(final boolean disableFontEmbedding) {
		this.disableFontEmbedding = disableFontEmbedding;
	}

	public String[] getFontFallback() {
		return fontFallback;
	}

	public void setFontFallback(final String[] fontFallback) {
		// Stores the fallback font list by reference; null is the default.
		this.fontFallback = fontFallback;
	}

	public String getSignPdfKeystoreURL() {
		return signPdfKeystoreUrl;
	}

	public void setSignPdfKeystoreURL(final String signPdfKeystoreUrl) {
		this.signPdfKeystoreUrl = signPdfKeystoreUrl;
	}

	public String getSignPdfKeystoreAlias() {
		return signPdfKeystoreAlias;
	}

	public void setSignPdfKeyAlias(final String signPdfKeystoreAlias) {
		// Writes signPdfKeystoreAlias, the field returned by getSignPdfKeystoreAlias, though the
		// setter's name does not mirror the getter's.
		this.signPdfKeystoreAlias = signPdfKeystoreAlias;
	}

	public String getSignPdfKeystorePassword() {
		return signPdfKeystorePassword;
	}

	public void setSignPdfKeystorePassword(final String signPdfKeystorePassword) {
		this.signPdfKeystorePassword = signPdfKeystorePassword;
	}

	public String getSignPdfKeystoreType() {
		return signPdfKeystoreType;
	}

	public void setSignPdfKeystoreType(final String signPdfKeystoreType) {
		this.signPdfKeystoreType = signPdfKeystoreType;
	}

	public int getSignPdfSigningMode() {
		return signPdfSigningMode;
	}

	public void setSignPdfSigningMode(final int signPdfSigningMode) {
		this.signPdfSigningMode = signPdfSigningMode;
	}

	public int getPixelsPerInch() {
		// Returns 96 until setPixelsPerInch is called.
		return pixelsPerInch;
	}

	public void setPixelsPerInch(final int pixelsPerInch) {
		this.pixelsPerInch = pixelsPerInch;
	}

	public boolean isPixelsPerInchShrinkToFit() {
		return pixelsPerInchShrinkToFit;
	}

	public void setPixelsPerInchShrinkToFit(final boolean pixelsPerInchShrinkToFit) {
		this.pixelsPerInchShrinkToFit = pixelsPerInchShrinkToFit;
	}


	public int getLogExceedingContentAnalyze() {
		// Returns -1 until a caller stores another value.
		return logExceedingContentAnalyze;
	}

	public void setLogExceedingContentAnalyze(final int logExceedingContentAnalyze) {
		this.logExceedingContentAnalyze = logExceedingContentAnalyze;
	}

	public int getLogExceedingContentAgainst() {
		return logExceedingContentAgainst;
	}

	public void setLogExceedingContentAgainst(final int logExceedingContentAgainst) {
		this.logExceedingContentAgainst = logExceedingContentAgainst;
	}

    public boolean isThrowLicenseExceptions() {
        return this.throwLicenseExceptions;
    }

    public void setThrowLicenseExceptions(final boolean throwLicenseExceptions) {
        this.throwLicenseExceptions = throwLicenseExceptions;
    }

	public int getJavaScriptMode() {
		return javaScriptMode;
	}

	public void setJavaScriptMode(final int javaScriptMode) {
		this.javaScriptMode = javaScriptMode;
	}

	public int getHttpsMode() {
		return httpsMode;
	}

	public void setHttpsMode(final int httpsMode) {
		this.httpsMode = httpsMode;
	}

	public int getOutputFormat() {
		return outputFormat;
	}

	public void setOutputFormat(final int outputFormat) {
		// Accepts any int; outputWidth, outputHeight and the continuous sizes are stored
		// separately and default to 0.
		this.outputFormat = outputFormat;
	}

	public int getOutputWidth() {
		return outputWidth;
	}

	public void setOutputWidth(final int outputWidth) {
		this.outputWidth = outputWidth;
	}

	public int getOutputHeight() {
		return outputHeight;
	}

	public void setOutputHeight(final int outputHeight) {
		this.outputHeight = outputHeight;
	}

	public int getContinuousWidth() {
		return continuousWidth;
	}

	public void setContinuousWidth(final int continuousWidth) {
		this.continuousWidth = continuousWidth;
	}

	public int getContinuousHeight() {
		return continuousHeight;
	}

	public void setContinuousHeight(final int continuousHeight) {
		this.continuousHeight = continuousHeight;
	}

	public boolean isEnableDebugMode() {
		return this.enableDebugMode;
	}

	public void setEnableDebugMode(final boolean enableDebugMode) {
		// Last of the simple setters; like the rest, it only replaces the field.
		this.enableDebugMode = enableDebugMode;
	}
}
