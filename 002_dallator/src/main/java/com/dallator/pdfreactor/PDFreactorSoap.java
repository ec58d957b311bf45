/*
 * Declares the contract for a document-to-PDF or image conversion service. It has named option
 * constants and setter methods that take them, three render methods each for a single byte array
 * or an array of byte arrays, and getters for the error text, log, exceeding-content records and
 * page count. The option values are plain ints and Strings, not enums, so a setter accepts any
 * number and the names below are the only guide to which values belong together. The interface
 * itself enforces no call order, and it holds no state: any configuration kept between setter
 * calls and rendering lives in the implementing class.
 */
package com.dallator.pdfreactor;

import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.contentobserver.ExceedingContent;
import com.dallator.pdfreactor.util.PDFreactorLegacy;

import java.io.IOException;

import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public interface PDFreactorSoap {

	/**
	 * The cleanup tool codes run 0 to 3, and CLEANUP_DEFAULT points at CLEANUP_CYBERNEKO, so its
	 * value is 2, not 0. Changing the alias changes the default for every client that sends
	 * CLEANUP_DEFAULT.
	 */
	public static final int CLEANUP_NONE = 0;
	public static final int CLEANUP_JTIDY = 1;
	public static final int CLEANUP_CYBERNEKO = 2;
	public static final int CLEANUP_TAGSOUP = 3;
	public static final int CLEANUP_DEFAULT = CLEANUP_CYBERNEKO;

	/**
	 * The document type codes run 0 to 3, and the default is the autodetect value 0. By name,
	 * setDocumentType and setPostTransformationDocumentType both use this group.
	 */
	public static final int DOCTYPE_AUTODETECT = 0;
	public static final int DOCTYPE_XML = 1;
	public static final int DOCTYPE_XHTML = 2;
	public static final int DOCTYPE_HTML5 = 3;
	public static final int DOCTYPE_DEFAULT = DOCTYPE_AUTODETECT;

	/**
	 * A null default language means no language is set, so a client that never calls
	 * setDocumentDefaultLanguage sends the same value as one that sends this constant.
	 */
	public static final String DOCUMENT_DEFAULT_LANGUAGE_DEFAULT = null;

	/**
	 * The encryption levels are ordered codes 0 to 2, not key lengths in bits. ENCRYPTION_128 is
	 * 2, so sending the number 128 matches none of these names.
	 */
	public static final int ENCRYPTION_NONE = 0;
	public static final int ENCRYPTION_40 = 1;
	public static final int ENCRYPTION_128 = 2;
	public static final int ENCRYPTION_DEFAULT = ENCRYPTION_NONE;

	/**
	 * These are lowercase keystore type names for the keystoreType argument of setSignPDF, which
	 * takes a String rather than an int.
	 */
	public static final String KEYSTORE_TYPE_PKCS12 = "pkcs12";
	public static final String KEYSTORE_TYPE_JKS = "jks";

	/**
	 * The signing modes start at 1, so 0 matches no named mode. They are the int signingMode
	 * argument of setSignPDF.
	 */
	public static final int SIGNING_MODE_SELF_SIGNED = 1;
	public static final int SIGNING_MODE_VERISIGN_SIGNED = 2;
	public static final int SIGNING_MODE_WINCER_SIGNED = 3;

	/**
	 * Log levels are numbered in reverse of their order here: LOG_LEVEL_NONE is the highest value
	 * at 4, and LOG_LEVEL_PERFORMANCE is the only negative one at -1. The default is NONE.
	 */
	public static final int LOG_LEVEL_NONE = 4;
	public static final int LOG_LEVEL_FATAL = 3;
	public static final int LOG_LEVEL_WARN = 2;
	public static final int LOG_LEVEL_INFO = 1;
	public static final int LOG_LEVEL_DEBUG = 0;
	public static final int LOG_LEVEL_PERFORMANCE = -1;
	public static final int LOG_LEVEL_DEFAULT = LOG_LEVEL_NONE;

	/**
	 * There are five JavaScript mode codes, 0 to 4, and the default is 0, DISABLED. All three
	 * ENABLED variants are nonzero, so a nonzero value cannot stand for the plain ENABLED mode
	 * alone.
	 */
	public static final int JAVASCRIPT_MODE_DISABLED = 0;
	public static final int JAVASCRIPT_MODE_ENABLED = 1;
	public static final int JAVASCRIPT_MODE_ENABLED_NO_LAYOUT = 2;
	public static final int JAVASCRIPT_MODE_ENABLED_REAL_TIME = 3;
	public static final int JAVASCRIPT_MODE_ENABLED_TIME_LAPSE = 4;

	public static final int JAVASCRIPT_MODE_DEFAULT = JAVASCRIPT_MODE_DISABLED;

	/**
	 * The HTTPS mode default is STRICT, 0, so leniency must be asked for explicitly with 1.
	 */
	public static final int HTTPS_MODE_STRICT = 0;
	public static final int HTTPS_MODE_LENIENT = 1;
	public static final int HTTPS_MODE_DEFAULT = HTTPS_MODE_STRICT;

	/**
	 * Unlike the groups above, the viewer preferences are single-bit flags meant to be ORed into
	 * the one int passed to setViewerPreferences. For example, SINGLE_PAGE | HIDE_TOOLBAR is 1 +
	 * 4096 = 4097. The 31 flags use bits 0 to 30.
	 */
	public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_SINGLE_PAGE = 1 << 0;
	public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_ONE_COLUMN = 1 << 1;
	public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_TWO_COLUMN_LEFT = 1 << 2;
	public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_TWO_COLUMN_RIGHT = 1 << 3;
	public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_TWO_PAGE_LEFT = 1 << 4;
	public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_TWO_PAGE_RIGHT = 1 << 5;

	public static final int VIEWER_PREFERENCES_PAGE_MODE_USE_NONE = 1 << 6;
	public static final int VIEWER_PREFERENCES_PAGE_MODE_USE_OUTLINES = 1 << 7;
	public static final int VIEWER_PREFERENCES_PAGE_MODE_USE_THUMBS = 1 << 8;
	public static final int VIEWER_PREFERENCES_PAGE_MODE_FULLSCREEN = 1 << 9;
	public static final int VIEWER_PREFERENCES_PAGE_MODE_USE_OC = 1 << 10;
	public static final int VIEWER_PREFERENCES_PAGE_MODE_USE_ATTACHMENTS = 1 << 11;

	public static final int VIEWER_PREFERENCES_HIDE_TOOLBAR = 1 << 12;
	public static final int VIEWER_PREFERENCES_HIDE_MENUBAR = 1 << 13;
	public static final int VIEWER_PREFERENCES_HIDE_WINDOW_UI = 1 << 14;

	public static final int VIEWER_PREFERENCES_FIT_WINDOW = 1 << 15;
	public static final int VIEWER_PREFERENCES_CENTER_WINDOW = 1 << 16;
	public static final int VIEWER_PREFERENCES_DISPLAY_DOC_TITLE = 1 << 17;

	/**
	 * These NON_FULLSCREEN page modes have their own bits, separate from the PAGE_MODE bits above,
	 * so USE_OUTLINES here is 1 << 19, not 1 << 7.
	 */
	public static final int VIEWER_PREFERENCES_NON_FULLSCREEN_PAGE_MODE_USE_NONE = 1 << 18;
	public static final int VIEWER_PREFERENCES_NON_FULLSCREEN_PAGE_MODE_USE_OUTLINES = 1 << 19;
	public static final int VIEWER_PREFERENCES_NON_FULLSCREEN_PAGE_MODE_USE_THUMBS = 1 << 20;
	public static final int VIEWER_PREFERENCES_NON_FULLSCREEN_PAGE_MODE_USE_OC = 1 << 21;

	public static final int VIEWER_PREFERENCES_DIRECTION_L2R = 1 << 22;
	public static final int VIEWER_PREFERENCES_DIRECTION_R2L = 1 << 23;

	public static final int VIEWER_PREFERENCES_PRINTSCALING_NONE = 1 << 24;
	public static final int VIEWER_PREFERENCES_PRINTSCALING_APPDEFAULT = 1 << 25;

	public static final int VIEWER_PREFERENCES_DUPLEX_SIMPLEX = 1 << 26;
	public static final int VIEWER_PREFERENCES_DUPLEX_FLIP_SHORT_EDGE = 1 << 27;
	public static final int VIEWER_PREFERENCES_DUPLEX_FLIP_LONG_EDGE = 1 << 28;
	public static final int VIEWER_PREFERENCES_PICKTRAYBYPDFSIZE_FALSE = 1 << 29;
	/**
	 * The last flag is 1 << 30 = 1073741824. The sign bit 1 << 31 is unused, so every combination
	 * of these flags stays a non-negative int.
	 */
	public static final int VIEWER_PREFERENCES_PICKTRAYBYPDFSIZE_TRUE = 1 << 30;

	/**
	 * These values are taken from PDFreactorLegacy rather than written here, so changing them there
	 * changes what clients send.
	 */
	public static final int COLOR_SPACE_RGB = PDFreactorLegacy.COLOR_SPACE_RGB;
	public static final int COLOR_SPACE_CMYK = PDFreactorLegacy.COLOR_SPACE_CMYK;

	/**
	 * Conformance codes run 0 to 2, and the default is plain PDF, 0.
	 */
	public static final int CONFORMANCE_PDF = 0;
	public static final int CONFORMANCE_PDFA1A = 1;
	public static final int CONFORMANCE_PDFA3A = 2;
	/**
	 * This deprecated alias equals CONFORMANCE_PDFA1A, value 1, so old clients sending it get
	 * PDF/A-1a.
	 */
	@Deprecated
	public static final int CONFORMANCE_PDFA = CONFORMANCE_PDFA1A;
	public static final int CONFORMANCE_DEFAULT = CONFORMANCE_PDF;

	/**
	 * This processing flag has the same value, 1, as VIEWER_PREFERENCES_PAGE_LAYOUT_SINGLE_PAGE.
	 * The two bit spaces are independent, so the int must go to setProcessingPreferences, not
	 * setViewerPreferences.
	 */
	public static final int PROCESSING_PREFERENCES_SAVE_MEMORY_IMAGES = 1 << 0;

	/**
	 * The merge modes start at 1, so 0 is not a named mode. Two of the four are overlay modes, and
	 * by name OVERLAY_REPEAT below goes with them.
	 */
	public static final int MERGE_MODE_APPEND = 1;
	public static final int MERGE_MODE_PREPEND = 2;
	public static final int MERGE_MODE_OVERLAY = 3;
	public static final int MERGE_MODE_OVERLAY_BELOW = 4;

	/**
	 * The overlay repeat codes start at 0, NONE, unlike the merge modes, which start at 1.
	 */
	public static final int OVERLAY_REPEAT_NONE = 0;
	public static final int OVERLAY_REPEAT_LAST_PAGE = 1;
	public static final int OVERLAY_REPEAT_ALL_PAGES = 2;

	/**
	 * Page orders are uppercase String names for setPageOrder, not int codes.
	 */
	public static final String PAGE_ORDER_REVERSE = "REVERSE";
	public static final String PAGE_ORDER_ODD = "ODD";
	public static final String PAGE_ORDER_EVEN = "EVEN";
	public static final String PAGE_ORDER_BOOKLET = "BOOKLET";
	public static final String PAGE_ORDER_BOOKLET_RTL = "BOOKLET_RTL";

	/**
	 * These eight direction codes, 0 to 7, list every pairing of a horizontal and a vertical
	 * direction in both priority orders. They are the last int argument of
	 * setPagesPerSheetProperties.
	 */
	public static final int PAGES_PER_SHEET_DIRECTION_RIGHT_DOWN = 0;
	public static final int PAGES_PER_SHEET_DIRECTION_LEFT_DOWN = 1;
	public static final int PAGES_PER_SHEET_DIRECTION_RIGHT_UP = 2;
	public static final int PAGES_PER_SHEET_DIRECTION_LEFT_UP = 3;
	public static final int PAGES_PER_SHEET_DIRECTION_DOWN_RIGHT = 4;
	public static final int PAGES_PER_SHEET_DIRECTION_DOWN_LEFT = 5;
	public static final int PAGES_PER_SHEET_DIRECTION_UP_RIGHT = 6;
	public static final int PAGES_PER_SHEET_DIRECTION_UP_LEFT = 7;

	/**
	 * The ANALYZE and AGAINST groups are the two int arguments of setLogExceedingContent, in that
	 * order. Each group uses 0 for NONE.
	 */
	public static final int EXCEEDING_CONTENT_ANALYZE_NONE = 0;
	public static final int EXCEEDING_CONTENT_ANALYZE_CONTENT = 1;
	public static final int EXCEEDING_CONTENT_ANALYZE_CONTENT_AND_STATIC_BOXES = 2;
	public static final int EXCEEDING_CONTENT_ANALYZE_CONTENT_AND_BOXES = 3;

	public static final int EXCEEDING_CONTENT_AGAINST_NONE = 0;
	public static final int EXCEEDING_CONTENT_AGAINST_PAGE_BORDERS = 1;
	public static final int EXCEEDING_CONTENT_AGAINST_PAGE_CONTENT = 2;
	public static final int EXCEEDING_CONTENT_AGAINST_PARENT = 3;

	/**
	 * The output format codes run 0 to 13. Only 0 is PDF, and 1 to 13 are image formats, among
	 * them six TIFF variants at 8 to 13.
	 */
	public static final int OUTPUT_FORMAT_PDF = 0;
	public static final int OUTPUT_FORMAT_JPEG = 1;
	public static final int OUTPUT_FORMAT_PNG = 2;
	public static final int OUTPUT_FORMAT_PNG_TRANSPARENT = 3;
	public static final int OUTPUT_FORMAT_BMP = 4;
	public static final int OUTPUT_FORMAT_GIF = 5;
	public static final int OUTPUT_FORMAT_PNG_AI = 6;
	public static final int OUTPUT_FORMAT_PNG_TRANSPARENT_AI = 7;
	public static final int OUTPUT_FORMAT_TIFF_LZW = 8;
	public static final int OUTPUT_FORMAT_TIFF_PACKBITS = 9;
	public static final int OUTPUT_FORMAT_TIFF_UNCOMPRESSED = 10;
	public static final int OUTPUT_FORMAT_TIFF_CCITT_1D = 11;
	public static final int OUTPUT_FORMAT_TIFF_CCITT_GROUP_3 = 12;
	public static final int OUTPUT_FORMAT_TIFF_CCITT_GROUP_4 = 13;

	public abstract void setLicenseKey(String licenseKey);

	public abstract void setDisableFontRegistration(boolean enable);

	public abstract void setDisableSystemFonts(boolean enable);

	public abstract void addFont(String url, String fontFamily, boolean bold,
			boolean italic);

	public abstract void addFontAlias(String alias, String fontFamily,
			boolean bold, boolean italic);

	public abstract void setCacheFonts(boolean cacheFonts);

	public abstract void setFontCachePath(String path);

	@Deprecated
	public abstract void setFontDirectory(String path);

	public abstract void addFontDirectory(String path);

	public abstract void setLogLevel(int level);

	/**
	 * Both arguments are plain ints. Swapping an ANALYZE code and an AGAINST code compiles without
	 * error, because the two groups share the values 0 to 3.
	 */
	public abstract void setLogExceedingContent(int analyze, int against);

	public abstract void setThrowLicenseExceptions(boolean throwExceptions);

	public abstract void setBaseURL(String url);

	public abstract void setXSLTMode(boolean enable);

	public abstract void setEncoding(String encoding);

	public abstract void setCleanupTool(int cleanupTool);

	public abstract void setDocumentType(int type);

	public abstract void setPostTransformationDocumentType(int type);

	public abstract void setDocumentDefaultLanguage(String language);

	public abstract void addUserStyleSheet(String url, String mediaType,
			String encoding, String altContent);

	public abstract void addIntegrationStyleSheet(String url, String mediaType,
			String encoding, String altContent);

	public abstract void removeAllUserStyleSheets();

	public abstract void removeAllIntegrationStyleSheets();

	public abstract void addXSLTStyleSheet(String url, String params);

	public abstract void removeAllXSLTStyleSheets();

	public abstract void addUserScript(String url, String altContent,
			boolean inline);

	public abstract void removeAllUserScripts();

	public abstract void setAuthor(String author);

	public abstract void setCreator(String creator);

	public abstract void setKeywords(String keywords);

	public abstract void setTitle(String title);

	public abstract void setSubject(String subject);

	public abstract void addAttachment(byte[] data, String fileName,
			String description, String mimeType);

	public abstract void addCustomDocumentProperty(String name, String value);

	public abstract void setEncryption(int encryption);

	public abstract void setFullCompression(boolean enable);

	public abstract void setOwnerPassword(String password);

	public abstract void setUserPassword(String password);

	public abstract void setAuthenticationCredentials(String username,
			String password);

	public abstract void setRequestHeader(String name, String value);

	public abstract void setCookie(String name, String value);

	public abstract void setRawCookie(String name, String value);

	public abstract void setAddLinks(boolean enable);

	public abstract void setAddBookmarks(boolean enable);

	public abstract void setAddTags(boolean enable);

	public abstract void setAddComments(boolean enable);

	public abstract void setAddPreviewImages(boolean enable);

	public abstract void setAddAttachments(boolean enable);

	public abstract void setAddOverprint(boolean enable);

	public abstract void setPrintDialogPrompt(boolean enable);

	public abstract void setAppendLog(boolean enable);


	public abstract void setAllowAnnotations(boolean enable);

	public abstract void setAllowAssembly(boolean enable);

	public abstract void setAllowCopy(boolean enable);

	public abstract void setAllowDegradedPrinting(boolean enable);

	public abstract void setAllowFillIn(boolean enable);

	public abstract void setAllowModifyContents(boolean enable);

	public abstract void setAllowPrinting(boolean enable);

	public abstract void setAllowScreenReaders(boolean enable);

	public abstract void setProcessingPreferences(int preferences);

	/**
	 * This takes the OR of the VIEWER_PREFERENCES_ flags declared above, not a single code.
	 */
	public abstract void setViewerPreferences(int preferences);

	public abstract void setConformance(int conformance);

	public abstract void setDefaultColorSpace(int colorSpace);

	public abstract void setOutputIntentFromURL(String conformance, String url);

	public abstract void setOutputIntentFromByteArray(String conformance,
			byte[] buffer);

	public abstract void setDisableFontEmbedding(boolean disable);

	public abstract void setFontFallback(String[] fontFamilies);

	public abstract void setPixelsPerInch(int ppi);

	public abstract void setPixelsPerInchShrinkToFit(boolean enable);

	public abstract void setPageOrder(String pageOrder);

	/**
	 * The spacing and margin values are Strings, while columns, rows and direction are ints. The
	 * direction is one of the PAGES_PER_SHEET_DIRECTION_ codes.
	 */
	public abstract void setPagesPerSheetProperties(int columns, int rows,
			String horizontalSpacing, String verticalSpacing, String margin,
			int direction);

	public abstract void setBookletMode(String signatureSize,
			String additionalBlankPages, boolean adaptSize);

	/**
	 * There are single and plural merge setters for both URLs and byte arrays. The interface does
	 * not say how they interact when more than one is called.
	 */
	public abstract void setMergeURL(String url);

	public abstract void setMergeURLs(String[] url);

	public abstract void setMergeByteArray(byte[] merge);

	public abstract void setMergeByteArrays(byte[][] merge);

	/**
	 * This deprecated boolean sits beside setMergeMode, whose APPEND and PREPEND codes cover a
	 * before-or-after choice by name.
	 */
	@Deprecated
	public abstract void setMergeBeforePDF(boolean enable);

	public abstract void setMergeMode(int mode);

	public abstract void setOverlayRepeat(int overlayRepeat);

	/**
	 * keystoreType takes a KEYSTORE_TYPE_ String and signingMode a SIGNING_MODE_ int.
	 */
	public abstract void setSignPDF(String keystorePath, String keystoreType,
			String keystorePassword, String alias, int signingMode);

	/**
	 * The parameter is named geckoMode, but the JAVASCRIPT_MODE_ constants above are the values
	 * whose names match this setter.
	 */
	public abstract void setJavaScriptMode(int geckoMode);

	public abstract void setHTTPSMode(int httpsMode);

	/**
	 * The image width and height are passed together with the format code in one call, including
	 * for OUTPUT_FORMAT_PDF.
	 */
	public abstract void setOutputFormat(int outputFormat, int imageWidth,
			int imageHeight);

	public abstract void setContinuousOutput(int pageSize, int dpi);

	public abstract void enableDebugMode();

	/**
	 * The three single-result render methods differ only in their source: a URL, raw document
	 * bytes, or a content String. Each returns the whole output as one byte array and declares
	 * four checked exceptions that a caller must handle or rethrow.
	 */
	public abstract byte[] renderDocumentFromURL(String url)
			throws SAXException, IOException, TransformerException,
			PDFreactorException;

	public abstract byte[] renderDocumentFromByteArray(byte[] document)
			throws SAXException, IOException, TransformerException,
			PDFreactorException;

	public abstract byte[] renderDocumentFromContent(String content)
			throws SAXException, IOException, TransformerException,
			PDFreactorException;

	/**
	 * Each AsArray variant mirrors one of the methods above with the same source and exceptions,
	 * but returns an array of byte arrays instead of a single array.
	 */
	public abstract byte[][] renderDocumentFromURLAsArray(String url)
			throws SAXException, IOException, TransformerException,
			PDFreactorException;

	public abstract byte[][] renderDocumentFromByteArrayAsArray(byte[] document)
			throws SAXException, IOException, TransformerException,
			PDFreactorException;

	public abstract byte[][] renderDocumentFromContentAsArray(String content)
			throws SAXException, IOException, TransformerException,
			PDFreactorException;

	/**
	 * The error and log are returned as Strings. Nothing in this interface ties them to a
	 * particular render call.
	 */
	public abstract String getError();

	public abstract String getLog();

	public abstract ExceedingContent[] getExceedingContents();
	
	/**
	 * The boolean argument selects between two page counts, so a caller must choose one each time
	 * it asks.
	 */
	public abstract int getNumberOfPages(boolean wholeDocuments);
}
