package com.dallator.pdfreactor.legacy;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.Version;
import com.dallator.pdfreactor.contentobserver.Connection;
import com.dallator.pdfreactor.contentobserver.ExceedingContent;
import com.dallator.pdfreactor.contentobserver.MissingResource;
import com.dallator.pdfreactor.PDFreactorSoap;
import com.dallator.pdfreactor.conversion.ConversionController;
import com.dallator.pdfreactor.conversion2.BufferedLogHandler;
import com.dallator.pdfreactor.conversion2.Diagnostics;
import com.dallator.pdfreactor.resources.ResourceAnchor;
import com.dallator.pdfreactor.events.ProgressEventListener;
import com.dallator.security.SecurityContext;
import com.dallator.util.VersionInfo2;
import com.dallator.util.LogLevel;
import com.dallator.util.StringUtil;
import com.dallator.xml.core.model.style.MediaFeature;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.URLStreamHandler;
import java.nio.charset.Charset;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;

import com.dallator.w3c.css.sac.InputSource;
import org.xml.sax.SAXException;

/**
 * The main class for communicating with the PDFreactor Renderer Library.
 * 
 * For usage please refer to the JavaDoc of each setter method.
 * 
 * @deprecated Use {@link Configuration} instead
 */
@Deprecated
public class PDFreactor implements PDFreactorSoap {

    /** Constant for the library's name. */
    public static final String PDFREACTOR_NAME = "PDFreactor(R)";

    /** Constant for the library's name including vendor. */
    public static final String DALLATOR_PDFREACTOR_NAME = "ExampleVendor " + PDFREACTOR_NAME;

    /** Constant for the library's build version. */
    public static final VersionInfo2 BUILD_VERSION = new VersionInfo2(SecurityContext.trusted()
            .getResource(ResourceAnchor.class, "build.info"));

    /**
     * Constant for the library's major version.
     */
    public static final String PDFREACTOR_MAJOR_VERSION = new Object() {

        int t; public String toString() { byte[] buf = new byte[2];
 t = 1184430573; buf[0] = (byte)(t >>> 15);
 t = -1741160524; buf[1] = (byte)(t >>> 23);

 return new String(buf, Charset.forName("UTF-8")); }
    }.toString();

    /** Constant for the library's version. */
    public static final String PDFREACTOR_NAME_WITH_VERSION = PDFREACTOR_NAME + " " + BUILD_VERSION;

    /** Constant for the library's version including vendor. */
    public static final String DALLATOR_PDFREACTOR_NAME_WITH_VERSION = "ExampleVendor " + PDFREACTOR_NAME_WITH_VERSION;

    /** Constant for the output device resolution (PPI). */
    public static final int OUTPUT_DEVICE_RESOLUTION = 96;

    /** Constant for the scale factor. */
    public static final float SCALE_FACTOR = 0.75F;

    /** Constant for the library version object. */
    public static final Version VERSION = new Version(BUILD_VERSION);

    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    public static final String FONTCACHE_PATH =
        System.getProperty("user.home") + FILE_SEPARATOR + ".PDFreactor";

    public static final String FONTCACHE_FILE_PATH = FONTCACHE_PATH + FILE_SEPARATOR + "font.dat";

    /**
     * Constant for not using a cleanup tool during pre-processing.
     * 
     * @see #setCleanupTool(int)
     */
    public static final int CLEANUP_NONE = 0;

    /**
     * Constant for using JTidy as cleanup tool during pre-processing.
     * 
     * @see #setCleanupTool(int)
     */
    public static final int CLEANUP_JTIDY = 1;

    /**
     * Constant for using CyberNeko as cleanup tool during pre-processing.
     * 
     * @see #setCleanupTool(int)
     */
    public static final int CLEANUP_CYBERNEKO = 2;

    /**
     * Constant for using TagSoup as cleanup tool during pre-processing.
     * 
     * @see #setCleanupTool(int)
     */
    public static final int CLEANUP_TAGSOUP = 3;

    /**
     * Constant with the default cleanup tool used during pre-processing.
     * 
     * @see #setCleanupTool(int)
     */
    public static final int CLEANUP_DEFAULT = CLEANUP_CYBERNEKO;

    /**
     * Constant for autodetecting the document type (XML, XHTML, HTML5).
     * 
     * @see #setDocumentType(int)
     */
    public static final int DOCTYPE_AUTODETECT = 0;

    /**
     * Constant for setting the document type XML.
     * 
     * @see #setDocumentType(int)
     */
    public static final int DOCTYPE_XML = 1;

    /**
     * Constant for setting the document type XHTML.
     * 
     * @see #setDocumentType(int)
     */
    public static final int DOCTYPE_XHTML = 2;

    /**
     * Constant for setting the document type HTML5.
     * 
     * @see #setDocumentType(int)
     */
    public static final int DOCTYPE_HTML5 = 3;

    /**
     * Constant for using the default document type (auto detect).
     * 
     * @see #setDocumentType(int)
     */
    public static final int DOCTYPE_DEFAULT = 0;

    /**
     * Constant for not encrypting the PDF document at all.
     * 
     * @see #setEncryption(int)
     */
    public static final int ENCRYPTION_NONE = 0;

    /**
     * Constant for encrypting the PDF document with 40 bit encryption.
     * 
     * @see #setEncryption(int)
     */
    public static final int ENCRYPTION_40 = 1;

    /**
     * Constant for encrypting the PDF document with 128 bit encryption.
     * 
     * @see #setEncryption(int)
     */
    public static final int ENCRYPTION_128 = 2;

    /**
     * Constant for using the default encryption settings.
     * 
     * @see #setEncryption(int)
     */
    public static final int ENCRYPTION_DEFAULT = ENCRYPTION_NONE;

    /**
     * Constant for the keystore type PKCS12.
     * 
     * @see #setSignPDF(String, String, String, String, int)
     */
    public static final String KEYSTORE_TYPE_PKCS12 = "pkcs12";

    /**
     * Constant for the keystore type JKS.
     * 
     * @see #setSignPDF(String, String, String, String, int)
     */
    public static final String KEYSTORE_TYPE_JKS = "jks";

    /**
     * Constant for creating a self-signed signature.
     * 
     * @see #setSignPDF(String, String, String, String, int)
     */
    public static final int SIGNING_MODE_SELF_SIGNED = 1;

    /**
     * Constant for creating a Verisign signature.
     * 
     * @see #setSignPDF(String, String, String, String, int)
     */
    public static final int SIGNING_MODE_VERISIGN_SIGNED = 2;

    /**
     * Constant for creating a Wincer signature.
     * 
     * @see #setSignPDF(String, String, String, String, int)
     */
    public static final int SIGNING_MODE_WINCER_SIGNED = 3;

    /** Constant for no logging at all. */
    public static final int LOG_LEVEL_NONE = 4;

    /** Constant for logging errors. */
    public static final int LOG_LEVEL_FATAL = 3;

    /** Constant for logging warnings. */
    public static final int LOG_LEVEL_WARN = 2;

    /** Constant for logging additional information. */
    public static final int LOG_LEVEL_INFO = 1;

    /** Constant for logging debugging information. */
    public static final int LOG_LEVEL_DEBUG = 0;

    /** Constant for logging performance information. */
    public static final int LOG_LEVEL_PERFORMANCE = -1;

    /** Constant for using the default logging level. */
    public static final int LOG_LEVEL_DEFAULT = LOG_LEVEL_NONE;

    /**
     * Constant for not executing JavaScript.
     * 
     * @see #setJavaScriptMode(int)
     */
    public static final int JAVASCRIPT_MODE_DISABLED = 0;

    /**
     * Constant for executing the JavaScript within the HTML document.
     * 
     * @see #setJavaScriptMode(int)
     */
    public static final int JAVASCRIPT_MODE_ENABLED = 1;

    /**
     * Constant for executing the JavaScript within the HTML document without layout.
     * 
     * @see #setJavaScriptMode(int)
     */
    public static final int JAVASCRIPT_MODE_ENABLED_NO_LAYOUT = 2;

    /**
     * Constant for executing the JavaScript within the HTML document in real time.
     * 
     * @see #setJavaScriptMode(int)
     */
    public static final int JAVASCRIPT_MODE_ENABLED_REAL_TIME = 3;

    /**
     * Constant for executing the JavaScript within the HTML document in time lapse mode.
     * 
     * @see #setJavaScriptMode(int)
     */
    public static final int JAVASCRIPT_MODE_ENABLED_TIME_LAPSE = 4;

    /**
     * Constant for using the default JavaScript mode.
     * 
     * @see #setJavaScriptMode(int)
     */
    public static final int JAVASCRIPT_MODE_DEFAULT = JAVASCRIPT_MODE_DISABLED;

    /**
     * Constant for executing JavaScript code on the open trigger of the PDF document.
     * 
     * @see #setPdfScriptAction(int, String)
     */
    public static final int PDF_SCRIPT_TRIGGER_EVENT_OPEN = 0;

    /**
     * Constant for executing JavaScript code on the close trigger of the PDF document.
     * 
     * @see #setPdfScriptAction(int, String)
     */
    public static final int PDF_SCRIPT_TRIGGER_EVENT_CLOSE = 1;

    /**
     * Constant for executing JavaScript code before saving the PDF document.
     * 
     * @see #setPdfScriptAction(int, String)
     */
    public static final int PDF_SCRIPT_TRIGGER_EVENT_BEFORE_SAVE = 2;

    /**
     * Constant for executing JavaScript code after saving the PDF document.
     * 
     * @see #setPdfScriptAction(int, String)
     */
    public static final int PDF_SCRIPT_TRIGGER_EVENT_AFTER_SAVE = 3;

    /**
     * Constant for executing JavaScript code before printing the PDF document.
     * 
     * @see #setPdfScriptAction(int, String)
     */
    public static final int PDF_SCRIPT_TRIGGER_EVENT_BEFORE_PRINT = 4;

    /**
     * Constant for executing JavaScript code after printing the PDF document.
     * 
     * @see #setPdfScriptAction(int, String)
     */
    public static final int PDF_SCRIPT_TRIGGER_EVENT_AFTER_PRINT = 5;

    /**
     * Constant for connecting to HTTPS resources using a strict mode.
     * 
     * @see #setHTTPSMode(int)
     */
    public static final int HTTPS_MODE_STRICT = 0;

    /**
     * Constant for connecting to HTTPS resources using a lenient mode.
     * 
     * @see #setHTTPSMode(int)
     */
    public static final int HTTPS_MODE_LENIENT = 1;

    /**
     * Constant for using the default HTTPS settings.
     * 
     * @see #setHTTPSMode(int)
     */
    public static final int HTTPS_MODE_DEFAULT = HTTPS_MODE_STRICT;

    /**
     * Constant for using the default license key.
     * 
     * @see #setLicenseKey(String)
     */
    public static final String LICENSE_KEY_DEFAULT = null;

    /**
     * Constant for using the default font registration disabling flag.
     * 
     * @see #setDisableFontRegistration(boolean)
     */
    public static final boolean DISABLE_FONT_REGISTRATION_DEFAULT = false;

    /**
     * Constant for using the default system font disabling flag.
     * 
     * @see #setDisableSystemFonts(boolean)
     */
    public static final boolean DISABLE_SYSTEM_FONTS_DEFAULT = false;

    /**
     * Constant for using the default font caching flag.
     * 
     * @see #setCacheFonts(boolean)
     */
    public static final boolean CACHE_FONTS_DEFAULT = true;

    /**
     * Constant for using the default font cache path.
     * 
     * @see #setFontCachePath(String)
     */
    public static final String FONT_CACHE_PATH_DEFAULT = null;

    /**
     * Constant for using only the JVM font registry.
     * 
     * @see #setFontDirectory(String)
     */
    public static final String FONT_DIRECTORY_DEFAULT = "%system%";

    /**
     * Constant for using the default base URL.
     * 
     * @see #setBaseURL(String)
     */
    public static final String BASE_URL_DEFAULT = null;

    /**
     * Constant for using the default XSLT mode.
     * 
     * @see #setXSLTMode(boolean)
     */
    public static final boolean XSLT_MODE_DEFAULT = false;

    /**
     * Constant for using the default encoding.
     * 
     * @see #setEncoding(String)
     */
    public static final String ENCODING_DEFAULT = null;

    /**
     * Constant for using the default author.
     * 
     * @see #setAuthor(String)
     */
    public static final String AUTHOR_DEFAULT = null;

    /**
     * Constant for using the default creator.
     * 
     * @see #setCreator(String)
     */
    public static final String CREATOR_DEFAULT = null;

    /**
     * Constant for using the default keywords.
     * 
     * @see #setKeywords(String)
     */
    public static final String KEYWORDS_DEFAULT = null;

    /**
     * Constant for using the default title.
     * 
     * @see #setTitle(String)
     */
    public static final String TITLE_DEFAULT = null;

    /**
     * Constant for using the default subject.
     * 
     * @see #setSubject(String)
     */
    public static final String SUBJECT_DEFAULT = null;

    /**
     * Constant for using the default full compression flag.
     * 
     * @see #setFullCompression(boolean)
     */
    public static final boolean FULL_COMPRESSION_DEFAULT = false;

    /**
     * Constant for using the default owner password.
     * 
     * @see #setOwnerPassword(String)
     */
    public static final String OWNER_PASSWORD_DEFAULT = null;

    /**
     * Constant for using the default user password.
     * 
     * @see #setUserPassword(String)
     */
    public static final String USER_PASSWORD_DEFAULT = null;

    /**
     * Constant for using the default links flag.
     * 
     * @see #setAddLinks(boolean)
     */
    public static final boolean ADD_LINKS_DEFAULT = false;

    /**
     * Constant for using the default bookmarks flag.
     * 
     * @see #setAddBookmarks(boolean)
     */
    public static final boolean ADD_BOOKMARKS_DEFAULT = false;

    /**
     * Constant for using the default tags flag.
     * 
     * @see #setAddTags(boolean)
     */
    public static final boolean ADD_TAGS_DEFAULT = false;

    /**
     * Constant for using the default comments flag.
     * 
     * @see #setAddComments(boolean)
     */
    public static final boolean ADD_COMMENTS_DEFAULT = false;

    /**
     * Constant for using the default preview images flag.
     * 
     * @see #setAddPreviewImages(boolean)
     */
    public static final boolean ADD_PREVIEW_IMAGES_DEFAULT = false;

    /**
     * Constant for using the default attachments flag.
     * 
     * @see #setAddAttachments(boolean)
     */
    public static final boolean ADD_ATTACHMENTS_DEFAULT = false;

    /**
     * Constant for using the default overprint flag.
     * 
     * @see #setAddOverprint(boolean)
     */
    public static final boolean ADD_OVERPRINT_DEFAULT = false;

    /**
     * Constant for using the default print dialog prompt flag.
     * 
     * @see #setPrintDialogPrompt(boolean)
     */
    public static final boolean PRINT_DIALOG_PROMPT_DEFAULT = false;

    /**
     * Constant for using the default append log flag.
     * 
     * @see #setAppendLog(boolean)
     */
    public static final boolean APPEND_LOG_DEFAULT = false;

    /**
     * Constant for using the default add annotations flag.
     * 
     * @see #setAllowAnnotations(boolean)
     */
    public static final boolean ALLOW_ANNOTATIONS_DEFAULT = false;

    /**
     * Constant for using the default assembly permission flag.
     * 
     * @see #setAllowAssembly(boolean)
     */
    public static final boolean ALLOW_ASSEMBLY_DEFAULT = false;

    /**
     * Constant for using the default copy permission flag.
     * 
     * @see #setAllowCopy(boolean)
     */
    public static final boolean ALLOW_COPY_DEFAULT = false;

    /**
     * Constant for using the default degraded printing permission flag.
     * 
     * @see #setAllowDegradedPrinting(boolean)
     */
    public static final boolean ALLOW_DEGRADED_PRINTING_DEFAULT = false;

    /**
     * Constant for using the default fill in permission flag.
     * 
     * @see #setAllowFillIn(boolean)
     */
    public static final boolean ALLOW_FILL_IN_DEFAULT = false;

    /**
     * Constant for using the default modify content permission flag.
     * 
     * @see #setAllowModifyContents(boolean)
     */
    public static final boolean ALLOW_MODIFY_CONTENTS_DEFAULT = false;

    /**
     * Constant for using the default printing permission flag.
     * 
     * @see #setAllowPrinting(boolean)
     */
    public static final boolean ALLOW_PRINTING_DEFAULT = false;

    /**
     * Constant for using the default screen readers flag.
     * 
     * @see #setAllowScreenReaders(boolean)
     */
    public static final boolean ALLOW_SCREEN_READERS_DEFAULT = false;

    /**
     * Constant for using the default viewer preferences.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_DEFAULT = 0;

    /**
     * Constant for using the default resource request timeout.
     * 
     * @see #setResourceRequestTimeout(int)
     */
    public static final int RESOURCE_REQUEST_TIMEOUT_DEFAULT = 60000;

    /** Constant for setting the reverse page order. */
    public static final String PAGE_ORDER_REVERSE = "REVERSE";

    /** Constant for setting the odd page order. */
    public static final String PAGE_ORDER_ODD = "ODD";

    /** Constant for setting the even page order. */
    public static final String PAGE_ORDER_EVEN = "EVEN";

    /** Constant for setting the booklet page order. */
    public static final String PAGE_ORDER_BOOKLET = "BOOKLET";

    /** Constant for setting the right-to-left booklet page order. */
    public static final String PAGE_ORDER_BOOKLET_RTL = "BOOKLET_RTL";

    /** Constant for placing pages on a grid from left to right, then from top to bottom. */
    public static final int PAGES_PER_SHEET_DIRECTION_RIGHT_DOWN = 0;

    /** Constant for placing pages on a grid from right to left, then from top to bottom. */
    public static final int PAGES_PER_SHEET_DIRECTION_LEFT_DOWN = 1;

    /** Constant for placing pages on a grid from left to right, then from bottom to top. */
    public static final int PAGES_PER_SHEET_DIRECTION_RIGHT_UP = 2;

    /** Constant for placing pages on a grid from right to left, then from bottom to top. */
    public static final int PAGES_PER_SHEET_DIRECTION_LEFT_UP = 3;

    /** Constant for placing pages on a grid from top to bottom, then from left to right. */
    public static final int PAGES_PER_SHEET_DIRECTION_DOWN_RIGHT = 4;

    /** Constant for placing pages on a grid from top to bottom, then from right to left. */
    public static final int PAGES_PER_SHEET_DIRECTION_DOWN_LEFT = 5;

    /** Constant for placing pages on a grid from bottom to top, then from left to right. */
    public static final int PAGES_PER_SHEET_DIRECTION_UP_RIGHT = 6;

    /** Constant for placing pages on a grid from bottom to top, then from right to left. */
    public static final int PAGES_PER_SHEET_DIRECTION_UP_LEFT = 7;

    /** Constant for appending the pages of the PDF documents while merging. */
    public static final int MERGE_MODE_APPEND = 1;

    /** Constant for prepending the pages of the PDF documents while merging. */
    public static final int MERGE_MODE_PREPEND = 2;

    /** Constant for overlaying the pages of the PDF documents on top of the rendered document while merging. */
    public static final int MERGE_MODE_OVERLAY = 3;

    /** Constant for overlaying the pages of the PDF documents below the rendered document while merging. */
    public static final int MERGE_MODE_OVERLAY_BELOW = 4;

    /** Constant for arranging the rendered document with an attachment document while merging. */
    public static final int MERGE_MODE_ARRANGE = 5;

    /** Constant for not repeating the pages of the overlay documents while merging. */
    public static final int OVERLAY_REPEAT_NONE = 0;

    /** Constant for repeating the last page of the overlay documents while merging. */
    public static final int OVERLAY_REPEAT_LAST_PAGE = 1;

    /** Constant for repeating all pages of the overlay documents while merging. */
    public static final int OVERLAY_REPEAT_ALL_PAGES = 2;

    /** Constant for repeating all pages of the overlay documents and trimming while merging. */
    public static final int OVERLAY_REPEAT_TRIM = 3;

    /** Constant for using the default merge URL. */
    public static final String MERGE_URL_DEFAULT = null;

    /** Constant for using the default merge URLs. */
    public static final String[] MERGE_URLS_DEFAULT = null;

    /** Constant for using the default merge byte array. */
    public static final byte[] MERGE_BYTE_ARRAY_DEFAULT = null;

    /** Constant for using the default merge byte arrays. */
    public static final byte[][] MERGE_BYTE_ARRAYS_DEFAULT = null;

    /** Constant for using the default merge before PDF flag. */
    public static final boolean MERGE_BEFORE_PDF_DEFAULT = false;

    /**
     * Constant for displaying a single page.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_SINGLE_PAGE = 1;

    /**
     * Constant for displaying a single column.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_ONE_COLUMN = 2;

    /**
     * Constant for displaying a left two column page layout.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_TWO_COLUMN_LEFT = 4;

    /**
     * Constant for displaying a right two column page layout.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_TWO_COLUMN_RIGHT = 8;

    /**
     * Constant for displaying a left two page layout.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_TWO_PAGE_LEFT = 16;

    /**
     * Constant for displaying a right two page layout.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_TWO_PAGE_RIGHT = 32;

    /**
     * Constant for not using a document outline or page thumbnails.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_PAGE_MODE_USE_NONE = 64;

    /**
     * Constant for showing the document outline.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_PAGE_MODE_USE_OUTLINES = 128;

    /**
     * Constant for showing the page thumbnails.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_PAGE_MODE_USE_THUMBS = 256;

    /**
     * Constant for showing the full screen mode.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_PAGE_MODE_FULLSCREEN = 512;

    /**
     * Constant for using the optional content.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_PAGE_MODE_USE_OC = 1024;

    /**
     * Constant for using the document attachments.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_PAGE_MODE_USE_ATTACHMENTS = 2048;

    /**
     * Constant for hiding the toolbar of the viewer application.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_HIDE_TOOLBAR = 4096;

    /**
     * Constant for hiding the menubar of the viewer application.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_HIDE_MENUBAR = 8192;

    /**
     * Constant for hiding the graphical user interface elements of the viewer application.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_HIDE_WINDOW_UI = 16384;

    /**
     * Constant for resizing the document window to fit the size of the first page.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_FIT_WINDOW = 32768;

    /**
     * Constant for centering the document on the screen.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_CENTER_WINDOW = 65536;

    /**
     * Constant for displaying the document title in the title bar of the viewer application.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_DISPLAY_DOC_TITLE = 131072;

    /**
     * Constant for the non full screen page mode without a document outline or page thumbnails.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_NON_FULLSCREEN_PAGE_MODE_USE_NONE = 262144;

    /**
     * Constant for the non full screen page mode with the document outline.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_NON_FULLSCREEN_PAGE_MODE_USE_OUTLINES = 524288;

    /**
     * Constant for the non full screen page mode with the page thumbnails.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_NON_FULLSCREEN_PAGE_MODE_USE_THUMBS = 1048576;

    /**
     * Constant for the non full screen page mode with the optional content.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_NON_FULLSCREEN_PAGE_MODE_USE_OC = 2097152;

    /**
     * Constant for using the predominant reading order left to right.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_DIRECTION_L2R = 4194304;

    /**
     * Constant for using the predominant reading order right to left.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_DIRECTION_R2L = 8388608;

    /**
     * Constant for suppressing page scaling in the viewer application.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_PRINTSCALING_NONE = 16777216;

    /**
     * Constant for using the current print scaling from the viewer application.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_PRINTSCALING_APPDEFAULT = 33554432;

    /**
     * Constant for printing with no duplex.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_DUPLEX_SIMPLEX = 67108864;

    /**
     * Constant for duplex printing flipping on the short edge of the sheet.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_DUPLEX_FLIP_SHORT_EDGE = 134217728;

    /**
     * Constant for duplex printing flipping on the long edge of the sheet.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_DUPLEX_FLIP_LONG_EDGE = 268435456;

    /**
     * Constant for not choosing the printing paper tray by the PDF page size in the viewer application.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_PICKTRAYBYPDFSIZE_FALSE = 536870912;

    /**
     * Constant for choosing the printing paper tray by the PDF page size in the viewer application.
     * 
     * @see #setViewerPreferences(int)
     */
    public static final int VIEWER_PREFERENCES_PICKTRAYBYPDFSIZE_TRUE = 1073741824;

    /**
     * Constant for saving memory on image processing.
     * 
     * @see #setProcessingPreferences(int)
     */
    public static final int PROCESSING_PREFERENCES_SAVE_MEMORY_IMAGES = 1;

    /**
     * Constant for setting RGB as default color space.
     * 
     * @see #setDefaultColorSpace(int)
     */
    public static final int COLOR_SPACE_RGB = 0;

    /**
     * Constant for setting CMYK as default color space.
     * 
     * @see #setDefaultColorSpace(int)
     */
    public static final int COLOR_SPACE_CMYK = 1;

    /**
     * Constant for using the default color space used by PDFreactor.
     * 
     * @see #setDefaultColorSpace(int)
     */
    public static final int COLOR_SPACE_DEFAULT = COLOR_SPACE_RGB;

    /**
     * Constant for not embedding the XMP metadata.
     * 
     * @see #setXmp(String, String, int)
     */
    public static final int XMP_PRIORITY_NONE = -1;

    /**
     * Constant for prioritising the XMP metadata low, which means only using the information to complete other metadata information.
     * 
     * @see #setXmp(String, String, int)
     */
    public static final int XMP_PRIORITY_LOW = 0;

    /**
     * Constant for prioritising the XMP metadata high, which means overwriting other metadata information with the XMP metadata information.
     * 
     * @see #setXmp(String, String, int)
     */
    public static final int XMP_PRIORITY_HIGH = 1;

    /**
     * Constant for not analyzing for exceeding contents.
     * 
     * @see #setLogExceedingContent(int, int)
     */
    public static final int EXCEEDING_CONTENT_ANALYZE_NONE = 0;

    /**
     * Constant for analyzing all contents for exceeding contents.
     * 
     * @see #setLogExceedingContent(int, int)
     */
    public static final int EXCEEDING_CONTENT_ANALYZE_CONTENT = 1;

    /**
     * Constant for analyzing all contents and static boxes for exceeding contents.
     * 
     * @see #setLogExceedingContent(int, int)
     */
    public static final int EXCEEDING_CONTENT_ANALYZE_CONTENT_AND_STATIC_BOXES = 2;

    /**
     * Constant for analzing all contents and boxes for exceeding contents.
     * 
     * @see #setLogExceedingContent(int, int)
     */
    public static final int EXCEEDING_CONTENT_ANALYZE_CONTENT_AND_BOXES = 3;

    /**
     * Constant for not analyzing against bounds for exceeding contents.
     * 
     * @see #setLogExceedingContent(int, int)
     */
    public static final int EXCEEDING_CONTENT_AGAINST_NONE = 0;

    /**
     * Constant for analyzing against page borders for exceeding contents.
     * 
     * @see #setLogExceedingContent(int, int)
     */
    public static final int EXCEEDING_CONTENT_AGAINST_PAGE_BORDERS = 1;

    /**
     * Constant for analyzing against page content for exceeding contents.
     * 
     * @see #setLogExceedingContent(int, int)
     */
    public static final int EXCEEDING_CONTENT_AGAINST_PAGE_CONTENT = 2;

    /**
     * Constant for analyzing against parent box for exceeding contents.
     * 
     * @see #setLogExceedingContent(int, int)
     */
    public static final int EXCEEDING_CONTENT_AGAINST_PARENT = 3;

    /**
     * Constant for using the PDF document conformance without PDF/A or PDF/X conformance.
     * 
     * @see #setConformance(int)
     */
    public static final int CONFORMANCE_PDF = 0;

    /**
     * Constant for creating a PDF document with PDF/A-1a conformance.
     * 
     * @see #setConformance(int)
     */
    public static final int CONFORMANCE_PDFA1A = 1;

    /**
     * Constant for creating a PDF document with PDF/A-3a conformance.
     * 
     * @see #setConformance(int)
     */
    public static final int CONFORMANCE_PDFA3A = 2;

    /**
     * Constant for creating a PDF document with PDF/A-2a conformance.
     * 
     * @see #setConformance(int)
     */
    public static final int CONFORMANCE_PDFA2A = 3;

    /**
     * Constant for creating a PDF document with PDF/A-1b conformance.
     * 
     * @see #setConformance(int)
     */
    public static final int CONFORMANCE_PDFA1B = 4;

    /**
     * Constant for creating a PDF document with PDF/A-3b conformance.
     * 
     * @see #setConformance(int)
     */
    public static final int CONFORMANCE_PDFA3B = 5;

    /**
     * Constant for creating a PDF document with PDF/A-2b conformance.
     * 
     * @see #setConformance(int)
     */
    public static final int CONFORMANCE_PDFA2B = 6;

    /**
     * Constant for creating a PDF document with PDF/A-3u conformance.
     * 
     * @see #setConformance(int)
     */
    public static final int CONFORMANCE_PDFA3U = 7;

    /**
     * Constant for creating a PDF document with PDF/A-2u conformance.
     * 
     * @see #setConformance(int)
     */
    public static final int CONFORMANCE_PDFA2U = 8;

    /**
     * Constant for creating a PDF document with PDF/X-1a:2001 conformance.
     * 
     * @see #setConformance(int)
     */
    public static final int CONFORMANCE_PDFX1A_2001 = 21;

    /**
     * Constant for creating a PDF document with PDF/X-3:2002 conformance.
     * 
     * @see #setConformance(int)
     */
    public static final int CONFORMANCE_PDFX3_2002 = 22;

    /**
     * Constant for creating a PDF document with PDF/X-1a:2003 conformance.
     * 
     * @see #setConformance(int)
     */
    public static final int CONFORMANCE_PDFX1A_2003 = 23;

    /**
     * Constant for creating a PDF document with PDF/X-3:2003 conformance.
     * 
     * @see #setConformance(int)
     */
    public static final int CONFORMANCE_PDFX3_2003 = 24;

    /**
     * Constant for creating a PDF document with PDF/X-4 conformance.
     * 
     * @see #setConformance(int)
     */
    public static final int CONFORMANCE_PDFX4 = 25;

    /**
     * Constant for creating a PDF document with PDF/X-4p conformance.
     * 
     * @see #setConformance(int)
     */
    public static final int CONFORMANCE_PDFX4P = 26;

    /**
     * Constant for creating a PDF document with PDF/UA-1 conformance.
     * 
     * @see #setConformance(int)
     */
    public static final int CONFORMANCE_PDFUA1 = 41;

    /**
     * Constant for creating a PDF document with PDF/A-1a and PDF/UA-1 conformance.
     *
     * @see #setConformance(int)
     */
    public static final int CONFORMANCE_PDFA1A_PDFUA1 = 61;

    /**
     * Constant for creating a PDF document with PDF/A-2a and PDF/UA-1 conformance.
     *
     * @see #setConformance(int)
     */
    public static final int CONFORMANCE_PDFA2A_PDFUA1 = 62;

    /**
     * Constant for creating a PDF document with PDF/A-3a and PDF/UA-1 conformance.
     *
     * @see #setConformance(int)
     */
    public static final int CONFORMANCE_PDFA3A_PDFUA1 = 63;

    /**
     * Constant for creating a PDF document with PDF/A-1a conformance.
     * 
     * @see #setConformance(int)
     * @deprecated Use the PDF/A-specific conformance settings {@link #CONFORMANCE_PDFA1A},
     *             {@link #CONFORMANCE_PDFA2A} and {@link #CONFORMANCE_PDFA3A} instead.
     * 
     */
    @Deprecated
    public static final int CONFORMANCE_PDFA = CONFORMANCE_PDFA1A;

    /**
     * Constant for using the default conformance of PDFreactor.
     * 
     * @see #setConformance(int)
     */
    public static final int CONFORMANCE_DEFAULT = CONFORMANCE_PDF;

    /**
     * Constant for using the default document language.
     * 
     * @see #setDocumentDefaultLanguage(String)
     */
    public static final String DOCUMENT_DEFAULT_LANGUAGE_DEFAULT = null;

    /** Constant for creating the output as PDF document. */
    public static final int OUTPUT_FORMAT_PDF = 0;

    /** Constant for creating the output as JPEG image. */
    public static final int OUTPUT_FORMAT_JPEG = 1;

    /** Constant for creating the output as PNG image. */
    public static final int OUTPUT_FORMAT_PNG = 2;

    /** Constant for creating the output as transparent PNG image. */
    public static final int OUTPUT_FORMAT_PNG_TRANSPARENT = 3;

    /** Constant for creating the output as BMP image. */
    public static final int OUTPUT_FORMAT_BMP = 4;

    /** Constant for creating the output as GIF image. */
    public static final int OUTPUT_FORMAT_GIF = 5;

    /** Constant for creating the output as PNG image with Adobe Illustrator metadata. */
    public static final int OUTPUT_FORMAT_PNG_AI = 6;

    /** Constant for creating the output as transparent PNG image with Adobe Illustrator metadata. */
    public static final int OUTPUT_FORMAT_PNG_TRANSPARENT_AI = 7;

    /** Constant for creating the output as TIFF image with LZW compression. */
    public static final int OUTPUT_FORMAT_TIFF_LZW = 8;

    /** Constant for creating the output as TIFF image with PackBits compression. */
    public static final int OUTPUT_FORMAT_TIFF_PACKBITS = 9;

    /** Constant for creating the output as TIFF image with no compression. */
    public static final int OUTPUT_FORMAT_TIFF_UNCOMPRESSED = 10;

    /** Constant for creating the output as TIFF image with CCITT 1D compression. */
    public static final int OUTPUT_FORMAT_TIFF_CCITT_1D = 11;

    /** Constant for creating the output as TIFF image with CCITT group 3 compression. */
    public static final int OUTPUT_FORMAT_TIFF_CCITT_GROUP_3 = 12;

    /** Constant for creating the output as TIFF image with CCITT group 4 compression. */
    public static final int OUTPUT_FORMAT_TIFF_CCITT_GROUP_4 = 13;

    /**
     * Constant for the media feature <code>width</code>.
     * 
     * @see #setMediaFeatureValue(int, String)
     */
    public static final int MEDIA_FEATURE_WIDTH = MediaFeature.MediaFeatureName.WIDTH.ordinal();

    /**
     * Constant for the media feature <code>height</code>.
     * 
     * @see #setMediaFeatureValue(int, String)
     */
    public static final int MEDIA_FEATURE_HEIGHT = MediaFeature.MediaFeatureName.HEIGHT.ordinal();

    /**
     * Constant for the media feature <code>device-width</code>.
     * 
     * @see #setMediaFeatureValue(int, String)
     */
    public static final int MEDIA_FEATURE_DEVICE_WIDTH = MediaFeature.MediaFeatureName.DEVICE_WIDTH.ordinal();

    /**
     * Constant for the media feature <code>device-height</code>.
     * 
     * @see #setMediaFeatureValue(int, String)
     */
    public static final int MEDIA_FEATURE_DEVICE_HEIGHT = MediaFeature.MediaFeatureName.DEVICE_HEIGHT.ordinal();

    /**
     * Constant for the media feature <code>orientation</code>.
     * 
     * @see #setMediaFeatureValue(int, String)
     */
    public static final int MEDIA_FEATURE_ORIENTATION = MediaFeature.MediaFeatureName.ORIENTATION.ordinal();

    /**
     * Constant for the media feature <code>aspect-ratio</code>.
     * 
     * @see #setMediaFeatureValue(int, String)
     */
    public static final int MEDIA_FEATURE_ASPECT_RATIO = MediaFeature.MediaFeatureName.ASPECT_RATIO.ordinal();

    /**
     * Constant for the media feature <code>device-aspect-ratio</code>.
     * 
     * @see #setMediaFeatureValue(int, String)
     */
    public static final int MEDIA_FEATURE_DEVICE_ASPECT_RATIO = MediaFeature.MediaFeatureName.DEVICE_ASPECT_RATIO.ordinal();

    /**
     * Constant for the media feature <code>color</code>.
     * 
     * @see #setMediaFeatureValue(int, String)
     */
    public static final int MEDIA_FEATURE_COLOR = MediaFeature.MediaFeatureName.COLOR.ordinal();

    /**
     * Constant for the media feature <code>color-index</code>.
     * 
     * @see #setMediaFeatureValue(int, String)
     */
    public static final int MEDIA_FEATURE_COLOR_INDEX = MediaFeature.MediaFeatureName.COLOR_INDEX.ordinal();

    /**
     * Constant for the media feature <code>monochrome</code>.
     * 
     * @see #setMediaFeatureValue(int, String)
     */
    public static final int MEDIA_FEATURE_MONOCHROME = MediaFeature.MediaFeatureName.MONOCHROME.ordinal();

    /**
     * Constant for the media feature <code>resolution</code>.
     * 
     * @see #setMediaFeatureValue(int, String)
     */
    public static final int MEDIA_FEATURE_RESOLUTION = MediaFeature.MediaFeatureName.RESOLUTION.ordinal();

    /**
     * Constant for the media feature <code>grid</code>.
     * 
     * @see #setMediaFeatureValue(int, String)
     */
    public static final int MEDIA_FEATURE_GRID = MediaFeature.MediaFeatureName.GRID.ordinal();

    /** Constant for using the default output intent profile "Coated FOGRA39". */
    public static final String OUTPUT_INTENT_DEFAULT_PROFILE_FOGRA39 = "Coated FOGRA39";

    /** Constant for using the default output intent profile "Coated GRACoL 2006". */
    public static final String OUTPUT_INTENT_DEFAULT_PROFILE_GRACOL = "Coated GRACoL 2006";

    /** Constant for using the default output intent profile "ISO News print 26% (IFRA)". */
    public static final String OUTPUT_INTENT_DEFAULT_PROFILE_IFRA = "ISO News print 26% (IFRA)";

    /** Constant for using the default output intent profile "Japan Color 2001 Coated". */
    public static final String OUTPUT_INTENT_DEFAULT_PROFILE_JAPAN = "Japan Color 2001 Coated";

    /** Constant for using the default output intent profile "Japan Color 2001 Uncoated". */
    public static final String OUTPUT_INTENT_DEFAULT_PROFILE_JAPAN_UNCOATED = "Japan Color 2001 Uncoated";

    /** Constant for using the default output intent profile "Japan Color 2001 Newspaper". */
    public static final String OUTPUT_INTENT_DEFAULT_PROFILE_JAPAN_NEWSPAPER = "Japan Color 2001 Newspaper";

    /** Constant for using the default output intent profile "Japan Web Coated (Ad)". */
    public static final String OUTPUT_INTENT_DEFAULT_PROFILE_JAPAN_WEB = "Japan Web Coated (Ad)";

    /** Constant for using the default output intent profile "US Web Coated (SWOP) v2". */
    public static final String OUTPUT_INTENT_DEFAULT_PROFILE_SWOP = "US Web Coated (SWOP) v2";

    /** Constant for using the default output intent profile "Web Coated SWOP 2006 Grade 3 Paper". */
    public static final String OUTPUT_INTENT_DEFAULT_PROFILE_SWOP_3 = "Web Coated SWOP 2006 Grade 3 Paper";

    /**
     * Constant for error policy "License errors".
     * 
     * @see #setErrorPolicies
     */
    public static final int ERROR_POLICY_LICENSE = 1;

    /**
     * Constant for error policy "Missing resource errors".
     *
     * @see #setErrorPolicies
     */
    public static final int ERROR_POLICY_MISSING_RESOURCE = 2;

    private ConversionController renderer;

    /**
     * All setters write into this one Configuration, which every render call reuses. Settings
     * persist between conversions until they are overwritten.
     */
    private final Configuration configuration = new Configuration();

    /**
     * Sets the license key.
     * 
     * @param licenseKey
     *            The license key.
     */
    public void setLicenseKey(String licenseKey) {
        configuration.setLicenseKey(licenseKey);
    }

    /**
     * Disables the font registration at startup.
     * 
     * @param disableFontRegistration
     *            The flag indicating whether font registration should be skipped.
     */
    public void setDisableFontRegistration(boolean disableFontRegistration) {
        configuration.setDisableFontRegistration(disableFontRegistration);
    }

    /**
     * Disables font search from system paths.
     * 
     * @param disableSystemFonts
     *            The flag indicating whether system fonts should be disabled.
     */
    public void setDisableSystemFonts(boolean disableSystemFonts) {
        configuration.setDisableSystemFonts(disableSystemFonts);
    }

    /**
     * Turns on or off font caching.
     * 
     * @param cacheFonts
     *            True if the fonts cache should be used
     */
    public void setCacheFonts(boolean cacheFonts) {
        configuration.setCacheFonts(cacheFonts);
    }

    /**
     * Sets the font cache path.
     * 
     * @param fontCachePath
     *            The font cache path.
     */
    public void setFontCachePath(String fontCachePath) {
        configuration.setFontCachePath(fontCachePath);
    }

    /**
     * Sets the font directory.
     * 
     * @param fontDirectory
     *            The font directory or <code>%system%</code> to use JVM font registry only.
     * @deprecated No longer needed.
     */
    @Deprecated
    public void setFontDirectory(String fontDirectory) {
        // no longer needed
    }

    /**
     * Adds a font directory.
     * 
     * @param fontDirectory
     *            An URI of the font directory.
     */
    public void addFontDirectory(String fontDirectory) {
        configuration.getFontDirectories().add(fontDirectory);
    }

    /**
     * Adds a font.
     * 
     * @param file The font file URI.
     * @param fontFamily The font family.
     * @param boldWeight The font weight.
     * @param italicStyle The font style.
     */
    public void addFont(String file, String fontFamily, boolean boldWeight, boolean italicStyle) {
        // Fonts accumulate. Adding the same font twice creates two entries.
        configuration.getFonts().add(new Configuration.Font()
                .setSource(file)
                .setFamily(fontFamily)
                .setBold(boldWeight)
                .setItalic(italicStyle));
    }

    /**
     * Adds a font alias.
     *
     * @param file The font file URI.
     * @param fontFamily The font family.
     * @param boldWeight The font weight.
     * @param italicStyle The font style.
     */
    public void addFontAlias(String file, String fontFamily, boolean boldWeight, boolean italicStyle) {
        configuration.getFontAliases().add(new Configuration.Font()
                .setSource(file)
                .setFamily(fontFamily)
                .setBold(boldWeight)
                .setItalic(italicStyle));
    }

    /**
     * Sets the logging level.
     * 
     * @param logLevel
     *            The log level enum value.
     * @see {@link #LOG_LEVEL_DEBUG}
     * @see {@link #LOG_LEVEL_INFO}
     * @see {@link #LOG_LEVEL_WARN}
     * @see {@link #LOG_LEVEL_FATAL}
     * @see {@link #LOG_LEVEL_NONE}
     * @see {@link #LOG_LEVEL_PERFORMANCE}
     */
    public void setLogLevel(int logLevel) {
        Configuration.LogLevel pdfreactorLogLevel = null;
        // The log level constants run from -1 (PERFORMANCE) to 4 (NONE), in the same order as the
        // cases. Any value outside that range disables logging, the same as LOG_LEVEL_DEFAULT.
        switch (logLevel) {
            case -1:
                pdfreactorLogLevel = Configuration.LogLevel.PERFORMANCE;
                break;
            case 0:
                pdfreactorLogLevel = Configuration.LogLevel.DEBUG;
                break;
            case 1:
                pdfreactorLogLevel = Configuration.LogLevel.INFO;
                break;
            case 2:
                pdfreactorLogLevel = Configuration.LogLevel.WARN;
                break;
            case 3:
                pdfreactorLogLevel = Configuration.LogLevel.FATAL;
                break;
            case 4:
                pdfreactorLogLevel = Configuration.LogLevel.NONE;
                break;
            default:
                pdfreactorLogLevel = Configuration.LogLevel.NONE;
                break;
        }
        configuration.setLogLevel(pdfreactorLogLevel);
    }

    /**
     * Sets the logging of exceeding contents.
     * 
     * @param analyzeExceedingContent
     *            The enum value indicating what should be analyzed for exceeding contents.
     * @param againstExceedingContent
     *            The enum value indicating what should be used as reference bounds for this analysis.
     * @see {@link #EXCEEDING_CONTENT_ANALYZE_NONE}
     * @see {@link #EXCEEDING_CONTENT_ANALYZE_CONTENT}
     * @see {@link #EXCEEDING_CONTENT_ANALYZE_CONTENT_AND_STATIC_BOXES}
     * @see {@link #EXCEEDING_CONTENT_ANALYZE_CONTENT_AND_BOXES}
     * @see {@link #EXCEEDING_CONTENT_AGAINST_NONE}
     * @see {@link #EXCEEDING_CONTENT_AGAINST_PAGE_BORDERS}
     * @see {@link #EXCEEDING_CONTENT_AGAINST_PAGE_CONTENT}
     * @see {@link #EXCEEDING_CONTENT_AGAINST_PARENT}
     * @deprecated Use <a href="#setContentObserver(int, int, boolean, boolean)">setContentObserver</a> instead.
     * 
     */
    @Deprecated
    public void setLogExceedingContent(int analyzeExceedingContent, int againstExceedingContent) {
        // Resource and connection observing are always switched off by this legacy entry point.
        setContentObserver(analyzeExceedingContent, againstExceedingContent, false, false);
    }

    /**
     * Turns content observing or logging on or off.
     * 
     * @param analyzeExceedingContent
     *            The enum value indicating what should be analyzed for exceeding contents.
     * @param againstExceedingContent
     *            The enum value indicating what should be used as reference bounds for this analysis.
     * @param missingResources
     *            Turns the observing or logging of missing resources on or off.
     * @param connections
     *            Turns the observing or logging of external connections on or off.
     * @see {@link #EXCEEDING_CONTENT_ANALYZE_NONE}
     * @see {@link #EXCEEDING_CONTENT_ANALYZE_CONTENT}
     * @see {@link #EXCEEDING_CONTENT_ANALYZE_CONTENT_AND_STATIC_BOXES}
     * @see {@link #EXCEEDING_CONTENT_ANALYZE_CONTENT_AND_BOXES}
     * @see {@link #EXCEEDING_CONTENT_AGAINST_NONE}
     * @see {@link #EXCEEDING_CONTENT_AGAINST_PAGE_BORDERS}
     * @see {@link #EXCEEDING_CONTENT_AGAINST_PAGE_CONTENT}
     * @see {@link #EXCEEDING_CONTENT_AGAINST_PARENT}
     * 
     */
    public void setContentObserver(int analyzeExceedingContent, int againstExceedingContent, boolean missingResources, boolean connections) {
        Configuration.ExceedingContentAnalyze analyze = null;
        Configuration.ExceedingContentAgainst against = null;
        // An analyze value of 0 and any unknown value both map to NONE. The same holds for the
        // "against" switch below.
        switch (analyzeExceedingContent) {
            case 1:
                analyze = Configuration.ExceedingContentAnalyze.CONTENT;
                break;
            case 2:
                analyze = Configuration.ExceedingContentAnalyze.CONTENT_AND_STATIC_BOXES;
                break;
            case 3:
                analyze = Configuration.ExceedingContentAnalyze.CONTENT_AND_BOXES;
                break;
            default:
                analyze = Configuration.ExceedingContentAnalyze.NONE;
                break;
        }
        switch (againstExceedingContent) {
            case 1:
                against = Configuration.ExceedingContentAgainst.PAGE_BORDERS;
                break;
            case 2:
                against = Configuration.ExceedingContentAgainst.PAGE_CONTENT;
                break;
            case 3:
                against = Configuration.ExceedingContentAgainst.PARENT;
                break;
            default:
                against = Configuration.ExceedingContentAgainst.NONE;
                break;
        }
        // The content observer is created lazily and then reused. A later call overwrites all four
        // of its settings, so passing false here turns off resource and connection observing that
        // an earlier call had enabled.
        if (configuration.getContentObserver() == null) {
            configuration.setContentObserver(new Configuration.ContentObserver());
        }
        configuration.getContentObserver().setExceedingContentAgainst(against);
        configuration.getContentObserver().setExceedingContentAnalyze(analyze);
        configuration.getContentObserver().setMissingResources(missingResources);
        configuration.getContentObserver().setConnections(connections);
    }

    /**
     * Enables the license error policy.
     * 
     * @param throwLicenseExceptions
     *            Ignored; the license error policy is always enabled.
     * @deprecated Use <a href="#setErrorPolicies(int...)">setErrorPolicies</a> instead.
     */
    @Deprecated
    public void setThrowLicenseExceptions(boolean throwLicenseExceptions) {
        // The flag is not read. ERROR_POLICY_LICENSE is always set, and this replaces any policies
        // configured before.
        setErrorPolicies(ERROR_POLICY_LICENSE);
    }

    /**
     * Defines whether or not exceptions are thrown in the listed cases.
     *
     * @param errorPolicies the error policies
     *
     * @see {@link #ERROR_POLICY_LICENSE}
     * @see {@link #ERROR_POLICY_MISSING_RESOURCE}
     */
    public void setErrorPolicies(int... errorPolicies) {
        // Every call builds a fresh list, so the previous policy set is replaced, not extended. A
        // null or empty argument clears all policies.
        List<Configuration.ErrorPolicy> policies = new LinkedList<>();
        if (errorPolicies != null) {
            for (int policy : errorPolicies) {
                // Unknown policy numbers are dropped without error. A duplicate number adds the
                // same policy twice.
                switch (policy) {
                    case ERROR_POLICY_LICENSE:
                        policies.add(Configuration.ErrorPolicy.LICENSE);
                        break;
                    case ERROR_POLICY_MISSING_RESOURCE:
                        policies.add(Configuration.ErrorPolicy.MISSING_RESOURCE);
                        break;
                    default:
                        // unknown policy: ignore
                        break;
                }
            }
        }
        configuration.setErrorPolicies(policies.toArray(new Configuration.ErrorPolicy[0]));
    }

    /**
     * Sets the URI that will be used as base URI (i.e. for the base tag and for following relative paths).
     * 
     * @param baseURL
     *            The base URI.
     */
    public void setBaseURL(String baseURL) {
        configuration.setBaseURL(baseURL);
    }

    /**
     * Enables XSLT mode.
     * 
     * @param useXSLT
     *            The flag indicating whether to use XSLT mode.
     */
    public void setXSLTMode(boolean useXSLT) {
        configuration.setXsltMode(useXSLT);
    }

    /**
     * Sets the encoding of the HTML document.
     * 
     * @param encoding
     *            The encoding.
     */
    public void setEncoding(String encoding) {
        configuration.setEncoding(encoding);
    }

    /**
     * Sets the tool for cleaning up during pre-processing.
     * 
     * @param cleanupTool
     *            The enum value indicating which tool should be used during pre-processing.
     * @see {@link #CLEANUP_NONE}
     * @see {@link #CLEANUP_JTIDY}
     * @see {@link #CLEANUP_CYBERNEKO}
     * @see {@link #CLEANUP_TAGSOUP}
     * 
     */
    public void setCleanupTool(int cleanupTool) {
        Configuration.Cleanup pdfreactorCleanupTool = null;
        // CLEANUP_NONE (0) disables cleanup. Any unknown value falls into the default branch and
        // selects CYBERNEKO.
        switch (cleanupTool) {
            case 0:
                pdfreactorCleanupTool = Configuration.Cleanup.NONE;
                break;
            case 1:
                pdfreactorCleanupTool = Configuration.Cleanup.JTIDY;
                break;
            case 2:
                pdfreactorCleanupTool = Configuration.Cleanup.CYBERNEKO;
                break;
            case 3:
                pdfreactorCleanupTool = Configuration.Cleanup.TAGSOUP;
                break;
            default:
                pdfreactorCleanupTool = Configuration.Cleanup.CYBERNEKO;
                break;
        }
        configuration.setCleanupTool(pdfreactorCleanupTool);
    }

    /**
     * Sets the JavaScript mode.
     * 
     * @param javaScriptMode
     *            The enumeration value indicating how JavaScript code should be executed during conversion. Default is disabled.
     * @see #JAVASCRIPT_MODE_DISABLED
     * @see #JAVASCRIPT_MODE_ENABLED
     * @see #JAVASCRIPT_MODE_ENABLED_NO_LAYOUT
     * @see #JAVASCRIPT_MODE_ENABLED_REAL_TIME
     * @see #JAVASCRIPT_MODE_ENABLED_TIME_LAPSE
     */
    public void setJavaScriptMode(int javaScriptMode) {
        Configuration.JavaScriptSettings jsMode = new Configuration.JavaScriptSettings();
        // Unknown modes map to DISABLED, which matches JAVASCRIPT_MODE_DEFAULT.
        switch (javaScriptMode) {
            case 0:
                jsMode.setDisabled(true);
                break;
            case 1:
                jsMode.setDisabled(false);
                break;
            case 2:
                jsMode.setDisabled(false).setNoLayout(true);
                break;
            case 3:
                jsMode.setDisabled(false).setNoVirtualTime(true);
                break;
            case 4:
                jsMode.setDisabled(false).setTimeLapse(true);
                break;
            default:
                jsMode.setDisabled(true);
                break;
        }
        configuration.setJavaScriptSettings(jsMode);
    }

    /**
     * Sets the HTTPS mode.
     * 
     * @param httpsMode
     *            The enum value for the SSL handshake mode.
     * @see {@link #HTTPS_MODE_STRICT}
     * @see {@link #HTTPS_MODE_LENIENT}
     */
    public void setHTTPSMode(int httpsMode) {
        Configuration.HttpsMode mode = null;
        // Any value other than 1 selects STRICT.
        switch (httpsMode) {
            case 0:
                mode = Configuration.HttpsMode.STRICT;
                break;
            case 1:
                mode = Configuration.HttpsMode.LENIENT;
                break;
            default:
                mode = Configuration.HttpsMode.STRICT;
                break;
        }
        configuration.setHttpsMode(mode);
    }

    /**
     * Configures the maximum timeout for resource requests.
     * 
     * @param timeout
     *            Timeout for resource requests in milliseconds. Default is 60000 ms.
     */
    public void setResourceRequestTimeout(int timeout) {
        configuration.setResourceConnectTimeout(timeout);
        configuration.setResourceReadTimeout(timeout);
    }

    /**
     * Sets the type of the document which should be converted.
     * 
     * @param documentType
     *            The enum value indicating the type of the HTML document. Default is auto-detect.
     * @see {@link #DOCTYPE_AUTODETECT}
     * @see {@link #DOCTYPE_XML}
     * @see {@link #DOCTYPE_XHTML}
     * @see {@link #DOCTYPE_HTML5}
     * @see #setPostTransformationDocumentType(int)
     */
    public void setDocumentType(int documentType) {
        Configuration.Doctype doctype = null;
        // Unknown values map to AUTODETECT, the same as DOCTYPE_DEFAULT.
        switch (documentType) {
            case 0:
                doctype = Configuration.Doctype.AUTODETECT;
                break;
            case 1:
                doctype = Configuration.Doctype.XML;
                break;
            case 2:
                doctype = Configuration.Doctype.XHTML;
                break;
            case 3:
                doctype = Configuration.Doctype.HTML5;
                break;
            default:
                doctype = Configuration.Doctype.AUTODETECT;
                break;
        }
        configuration.setDocumentType(doctype);
    }

    /**
     * Sets the type of the document after any transformation performed when using XSLT.
     * 
     * @param postTransformationDocumentType
     *            The post transformation enum value indicating the type of the HTML document. Default is auto-detect.
     * @see {@link #DOCTYPE_AUTODETECT}
     * @see {@link #DOCTYPE_XML}
     * @see {@link #DOCTYPE_XHTML}
     * @see {@link #DOCTYPE_HTML5}
     * @see #setDocumentType(int)
     */
    public void setPostTransformationDocumentType(int postTransformationDocumentType) {
        Configuration.Doctype doctype = null;
        // This uses the same mapping as setDocumentType, but it is stored as the separate
        // post-transformation type.
        switch (postTransformationDocumentType) {
            case 0:
                doctype = Configuration.Doctype.AUTODETECT;
                break;
            case 1:
                doctype = Configuration.Doctype.XML;
                break;
            case 2:
                doctype = Configuration.Doctype.XHTML;
                break;
            case 3:
                doctype = Configuration.Doctype.HTML5;
                break;
            default:
                doctype = Configuration.Doctype.AUTODETECT;
                break;
        }
        configuration.setPostTransformationDocumentType(doctype);
    }

    /**
     * Adds a user style sheet.
     * 
     * @param userSS
     *            The style sheet as input source.
     * @throws IOException 
     *            if obtaining the resource as configuration fails.
     */
    public void addUserStyleSheet(InputSource userSS) throws IOException {
        configuration.getUserStyleSheets().add(new Configuration.Resource().setInputSource(userSS));
    }

    /**
     * Adds a user style sheet as byte array.
     * 
     * @param userStyleSheet
     *            The style sheet data as byte array.
     */
    public void addUserStyleSheet(final byte[] userStyleSheet) {
        configuration.getUserStyleSheets().add(new Configuration.Resource().setData(userStyleSheet));
    }

    /**
     * Adds an integration style sheet.
     * 
     * @param ssURL
     *            The location of the style sheet.
     * @throws IOException 
     *            if obtaining the resource as configuration fails.
     */
    public void addIntegrationStyleSheet(InputSource ssURL) throws IOException {
        configuration.getIntegrationStyleSheets().add(new Configuration.Resource().setInputSource(ssURL));
    }

    /**
     * Adds a user style sheet by content.
     * 
     * @param content
     *            The content of the style sheet as string.
     * @param userStyleSheet
     *            Ignored.
     * @param encoding
     *            The encoding of the style sheet. (ignored)
     * @param baseURI
     *            The base URI of the style sheet.
     */
    public void addUserStyleSheet(String content, String userStyleSheet, String encoding, String baseURI) {
        // The userStyleSheet and encoding arguments are not used. Only the content and base URI
        // are stored.
        configuration.getUserStyleSheets().add(new Configuration.Resource().setContent(content).setUri(baseURI));
    }

    /**
     * Adds an integration style sheet by content.
     * 
     * @param content
     *            The content of the style sheet as string.
     * @param userStyleSheet
     *            Ignored.
     * @param encoding
     *            The encoding of the style sheet. (ignored)
     * @param baseURI
     *            The base URI of the style sheet.
     */
    public void addIntegrationStyleSheet(String content, String userStyleSheet, String encoding, String baseURI) {
        // The userStyleSheet and encoding arguments are not used here either.
        configuration.getIntegrationStyleSheets().add(new Configuration.Resource().setContent(content).setUri(baseURI));
    }

    /**
     * Removes all user stylesheets.
     */
    public void removeAllUserStyleSheets() {
        configuration.getUserStyleSheets().clear();
    }

    /**
     * Removes all integration stylesheets.
     */
    public void removeAllIntegrationStyleSheets() {
        configuration.getIntegrationStyleSheets().clear();
    }

    /**
     * Adds a XSLT stylesheet that processes the document before it gets rendered.
     * 
     * @param content
     *            The content of the XSLT stylesheet.
     * @param baseURI
     *            The location of the XSLT stylesheet.
     */
    public void addXSLTStyleSheet(String content, String baseURI) {
        configuration.getXsltStyleSheets().add(new Configuration.Resource().setContent(content).setUri(baseURI));
    }

    /**
     * Removes all XSLT stylesheets (i.e. defined by method addXSLTStyleSheet).
     */
    public void removeAllXSLTStyleSheets() {
        configuration.getXsltStyleSheets().clear();
    }

    /**
     * Adds scripts for manipulating the document before rendering.
     * 
     * @param content
     *            The content of the scripts.
     * @param baseURI
     *            The base URI for the scripts.
     * @param beforeDocument
     *            The flag if scripts are placed before the document scripts.
     */
    public void addUserScript(String content, String baseURI, boolean beforeDocument) {
        configuration.getUserScripts().add(new Configuration.Resource().setContent(content).setUri(baseURI).setBeforeDocumentScripts(beforeDocument));
    }

    /**
     * Removes all user scripts.
     */
    public void removeAllUserScripts() {
        configuration.getUserScripts().clear();
    }

    /**
     * Sets the PDF document's author name.
     * 
     * @param author
     *            The author name.
     */
    public void setAuthor(String author) {
        configuration.setAuthor(author);
    }

    /**
     * Sets the PDF document's creator name.
     * 
     * @param creator
     *            The creator name.
     */
    public void setCreator(String creator) {
        configuration.setCreator(creator);
    }

    /**
     * Sets the PDF document's keywords.
     * 
     * @param keywords
     *            The keyword list.
     */
    public void setKeywords(String keywords) {
        configuration.setKeywords(keywords);
    }

    /**
     * Sets the PDF document's title.
     * 
     * @param title
     *            The title.
     */
    public void setTitle(String title) {
        configuration.setTitle(title);
    }

    /**
     * Sets the PDF document's subject.
     * 
     * @param subject
     *            The subject.
     */
    public void setSubject(String subject) {
        configuration.setSubject(subject);
    }

    /**
     * Adds a custom document property as key-value pair.
     * 
     * @param key
     *            The key of the property.
     * @param value
     *            The associated value.
     */
    public void addCustomDocumentProperty(String key, String value) {
        configuration.getCustomDocumentProperties().add(new Configuration.KeyValuePair(key, value));
    }

    /**
     * Adds an attachment with byte array, URL, name and description.
     * 
     * @param attachment
     *            The attachment as byte array.
     * @param attachmentURL
     *            The attachment as URL.
     * @param attachmentName
     *            The file name for the attachment.
     * @param attachmentDescription
     *            The description for the attachment.
     */
    public void addAttachment(byte[] attachment, String attachmentURL, String attachmentName, String attachmentDescription) {
        configuration.getAttachments().add(new Configuration.Attachment()
                .setData(attachment)
                .setUrl(attachmentURL)
                .setName(attachmentName)
                .setDescription(attachmentDescription));
    }

    /**
     * Sets the XMP metadata.
     * 
     * @param xmp
     *            The XMP metadata in string form.
     * @param xmpURL
     *            The URL of XMP metadata.
     * @param priority
     *            The priority of the XMP metadata.
     * @see {@link #XMP_PRIORITY_NONE}
     * @see {@link #XMP_PRIORITY_LOW}
     * @see {@link #XMP_PRIORITY_HIGH}
     */
    public void setXmp(String xmp, String xmpURL, int priority) {
        Configuration.XmpPriority priorityValue = null;
        // XMP_PRIORITY_NONE (-1) and all unknown values map to NONE. A new Xmp object replaces any
        // earlier one.
        switch (priority) {
            case 0:
                priorityValue = Configuration.XmpPriority.LOW;
                break;
            case 1:
                priorityValue = Configuration.XmpPriority.HIGH;
                break;
            default:
                priorityValue = Configuration.XmpPriority.NONE;
                break;
        }
        // This replaces any earlier XMP settings rather than adding to them.
        configuration.setXmp(new Configuration.Xmp().setContent(xmp).setUri(xmpURL).setPriority(priorityValue));
    }

    /**
     * Set the default language of the document.
     * 
     * @param language
     *            The language code, e.g. "en-US".
     */
    public void setDocumentDefaultLanguage(String language) {
        configuration.setDocumentDefaultLanguage(language);
    }

    /**
     * Sets the document encryption.
     * 
     * @param encryption
     *            The encryption mode.
     * @see {@link #ENCRYPTION_NONE}
     * @see {@link #ENCRYPTION_40}
     * @see {@link #ENCRYPTION_128}
     */
    public void setEncryption(int encryption) {
        Configuration.Encryption enc = null;
        // Unknown values map to NONE, so an out-of-range value leaves the document unencrypted.
        switch (encryption) {
            case 0:
                enc = Configuration.Encryption.NONE;
                break;
            case 1:
                enc = Configuration.Encryption.TYPE_40;
                break;
            case 2:
                enc = Configuration.Encryption.TYPE_128;
                break;
            default:
                enc = Configuration.Encryption.NONE;
                break;
        }
        configuration.setEncryption(enc);
    }

    /**
     * Sets whether or not to use full compression of PDF files.
     * 
     * @param fullCompression
     *            Whether or not to use full compression.
     */
    public void setFullCompression(boolean fullCompression) {
        configuration.setFullCompression(fullCompression);
    }

    /**
     * Sets the owner password.
     * 
     * @param ownerPassword
     *            The owner password.
     */
    public void setOwnerPassword(String ownerPassword) {
        configuration.setOwnerPassword(ownerPassword);
    }

    /**
     * Sets the user password.
     * 
     * @param userPassword
     *            The user password.
     */
    public void setUserPassword(String userPassword) {
        configuration.setUserPassword(userPassword);
    }

    /**
     * Sets whether or not to add links to the PDF document.
     * 
     * @param addLinks
     *            The flag indicating whether links should be used.
     */
    public void setAddLinks(boolean addLinks) {
        configuration.setAddLinks(addLinks);
    }

    /**
     * Sets whether or not to add bookmarks to the PDF document.
     * 
     * @param addBookmarks
     *            The flag indicating whether bookmarks should be used.
     */
    public void setAddBookmarks(boolean addBookmarks) {
        configuration.setAddBookmarks(addBookmarks);
    }

    /**
     * Sets whether or not to add tags to the PDF document.
     * 
     * @param addTags
     *            The flag indicating whether tags should be used.
     */
    public void setAddTags(boolean addTags) {
        configuration.setAddTags(addTags);
    }

    /**
     * Sets whether or not to add comments to the PDF document.
     * 
     * @param addComments
     *            The flag indicating whether comments should be used.
     */
    public void setAddComments(boolean addComments) {
        configuration.setAddComments(addComments);
    }

    /**
     * Sets whether or not to add preview images to the PDF document.
     * 
     * @param addPreviewImages
     *            The flag indicating whether preview images should be used.
     */
    public void setAddPreviewImages(boolean addPreviewImages) {
        configuration.setAddPreviewImages(addPreviewImages);
    }

    /**
     * Sets whether or not to add attachments to the PDF document.
     * 
     * @param addAttachments
     *            The flag indicating whether attachments should be used.
     */
    public void setAddAttachments(boolean addAttachments) {
        configuration.setAddAttachments(addAttachments);
    }

    /**
     * Sets whether or not to add overprint to the PDF document.
     * 
     * @param addOverprint
     *            Whether or not to add overprint.
     */
    public void setAddOverprint(boolean addOverprint) {
        configuration.setAddOverprint(addOverprint);
    }

    /**
     * Sets whether or not to add a print dialog prompt to the PDF document.
     * 
     * @param printDialogPrompt
     *            Whether or not to add a print dialog prompt.
     */
    public void setPrintDialogPrompt(boolean printDialogPrompt) {
        configuration.setPrintDialogPrompt(printDialogPrompt);
    }

    /**
     * Adds a JavaScript action to be executed on specific PDF document events.
     * 
     * @param triggerEvent
     *            The enum value for the trigger event type.
     * @param script
     *            The JavaScript code to be executed.
     * @see {@link #PDF_SCRIPT_TRIGGER_EVENT_OPEN}
     * @see {@link #PDF_SCRIPT_TRIGGER_EVENT_CLOSE}
     * @see {@link #PDF_SCRIPT_TRIGGER_EVENT_BEFORE_SAVE}
     * @see {@link #PDF_SCRIPT_TRIGGER_EVENT_AFTER_SAVE}
     * @see {@link #PDF_SCRIPT_TRIGGER_EVENT_BEFORE_PRINT}
     * @see {@link #PDF_SCRIPT_TRIGGER_EVENT_AFTER_PRINT}
     */
    public void setPdfScriptAction(int triggerEvent, String script) {
        Configuration.PdfScriptTriggerEvent event = null;
        // There is no default case. An unknown trigger leaves event null, and the script is
        // dropped below.
        switch (triggerEvent) {
            case 0:
                event = Configuration.PdfScriptTriggerEvent.OPEN;
                break;
            case 1:
                event = Configuration.PdfScriptTriggerEvent.CLOSE;
                break;
            case 2:
                event = Configuration.PdfScriptTriggerEvent.BEFORE_SAVE;
                break;
            case 3:
                event = Configuration.PdfScriptTriggerEvent.AFTER_SAVE;
                break;
            case 4:
                event = Configuration.PdfScriptTriggerEvent.BEFORE_PRINT;
                break;
            case 5:
                event = Configuration.PdfScriptTriggerEvent.AFTER_PRINT;
                break;
        }
        if (event != null) {
            // Actions accumulate. Two calls with the same trigger add two entries.
            configuration.getPdfScriptAction().add(new Configuration.PdfScriptAction().setTriggerEvent(event).setScript(script));
        }
    }

    /**
     * Sets whether to append to the log.
     * 
     * @param appendLog
     *            The flag indicating whether the log gets appended to.
     */
    public void setAppendLog(boolean appendLog) {
        configuration.setAppendLog(appendLog);
    }

    /**
     * Sets whether to allow annotations in the PDF document.
     * 
     * @param allowAnnotations
     *            The flag indicating whether annotations can be added.
     */
    public void setAllowAnnotations(boolean allowAnnotations) {
        configuration.setAllowAnnotations(allowAnnotations);
    }

    /**
     * Sets whether to allow assembly.
     * 
     * @param allowAssembly
     *            The flag indicating whether assembly is allowed.
     */
    public void setAllowAssembly(boolean allowAssembly) {
        configuration.setAllowAssembly(allowAssembly);
    }

    /**
     * Sets whether to allow copying.
     * 
     * @param allowCopy
     *            The flag indicating whether copying is allowed.
     */
    public void setAllowCopy(boolean allowCopy) {
        configuration.setAllowCopy(allowCopy);
    }

    /**
     * Sets whether to allow degraded printing.
     * 
     * @param allowDegradedPrinting
     *            The flag indicating whether degraded printing is allowed.
     */
    public void setAllowDegradedPrinting(boolean allowDegradedPrinting) {
        configuration.setAllowDegradedPrinting(allowDegradedPrinting);
    }

    /**
     * Sets whether to allow filling in forms.
     * 
     * @param allowFillIn
     *            The flag indicating whether filling in forms is allowed.
     */
    public void setAllowFillIn(boolean allowFillIn) {
        configuration.setAllowFillIn(allowFillIn);
    }

    /**
     * Sets whether to allow modifying contents.
     * 
     * @param allowModifyContents
     *            The flag indicating whether modifying contents is allowed.
     */
    public void setAllowModifyContents(boolean allowModifyContents) {
        configuration.setAllowModifyContents(allowModifyContents);
    }

    /**
     * Sets whether to allow printing.
     * 
     * @param allowPrinting
     *            The flag indicating whether printing is allowed.
     */
    public void setAllowPrinting(boolean allowPrinting) {
        configuration.setAllowPrinting(allowPrinting);
    }

    /**
     * Sets whether to allow screen readers.
     * 
     * @param allowScreenReaders
     *            The flag indicating whether screen readers shall be used.
     */
    public void setAllowScreenReaders(boolean allowScreenReaders) {
        configuration.setAllowScreenReaders(allowScreenReaders);
    }

    /**
     * Turns on or off font embedding.
     *
     * @param disableFontEmbedding
     *            Whether to disable font embedding.
     */
    public void setDisableFontEmbedding(boolean disableFontEmbedding) {
        configuration.setDisableFontEmbedding(disableFontEmbedding);
    }

    /**
     * Sets the fonts fallback.
     * 
     * @param fonts
     *            The array of fonts to be used as fall back.
     */
    public void setFontFallback(String[] fonts) {
        configuration.setFontFallback(fonts);
    }

    /**
     * Sets the PDF document resolution.
     * 
     * @param pixelsPerInch
     *            The pixel per inch ratio.
     */
    public void setPixelsPerInch(int pixelsPerInch) {
        configuration.setPixelsPerInch(pixelsPerInch);
    }

    /**
     * Sets whether the pixels per inch are shrunk to fit.
     * 
     * @param shrinkToFit
     *            Whether to auto fit.
     */
    public void setPixelsPerInchShrinkToFit(boolean shrinkToFit) {
        configuration.setPixelsPerInchShrinkToFit(shrinkToFit);
    }

    /**
     * Sets how to merge the output with a provided PDF.
     * 
     * @param mergeMode
     *            The merge mode enum value.
     * @see {@link #MERGE_MODE_APPEND}
     * @see {@link #MERGE_MODE_PREPEND}
     * @see {@link #MERGE_MODE_OVERLAY}
     * @see {@link #MERGE_MODE_OVERLAY_BELOW}
     * @see {@link #MERGE_MODE_ARRANGE}
     */
    public void setMergeMode(int mergeMode) {
        Configuration.MergeMode mode = null;
        // There is no default case. A value outside 1 to 5 passes null to the configuration.
        switch (mergeMode) {
            case 1:
                mode = Configuration.MergeMode.APPEND;
                break;
            case 2:
                mode = Configuration.MergeMode.PREPEND;
                break;
            case 3:
                mode = Configuration.MergeMode.OVERLAY;
                break;
            case 4:
                mode = Configuration.MergeMode.OVERLAY_BELOW;
                break;
            case 5:
                mode = Configuration.MergeMode.ARRANGE;
                break;
        }
        configuration.setMergeMode(mode);
    }

    /**
     * Sets the merge URL referencing a PDF document.
     * 
     * @param mergeURL
     *            The URL of a valid PDF document.
     */
    public void setMergeURL(String mergeURL) {
        // A single URL is passed through the same setter used for arrays, so it replaces any URLs
        // set before.
        configuration.setMergeDocuments(new Configuration.Resource().setUri(mergeURL));
    }

    /**
     * Sets the merge URLs referencing multiple PDF documents.
     * 
     * @param mergeURLs
     *            The URLs of PDF documents.
     */
    public void setMergeURLs(String[] mergeURLs) {
        configuration.setMergeDocuments(mergeURLs == null ? null : java.util.Arrays.stream(mergeURLs).map(url -> new Configuration.Resource().setUri(url)).toArray(Configuration.Resource[]::new));
    }

    /**
     * Sets the merge byte array representing a PDF document.
     * 
     * @param mergeByteArray
     *            The byte array of a valid PDF document.
     */
    public void setMergeByteArray(byte[] mergeByteArray) {
        // The single array is wrapped as a one-element array, so it replaces any merge byte arrays
        // set before.
        configuration.setMergeDocuments(new Configuration.Resource().setData(mergeByteArray));
    }

    /**
     * Sets the merge byte arrays referencing multiple PDF documents.
     * 
     * @param mergeByteArrays
     *            The byte arrays of PDF documents.
     */
    public void setMergeByteArrays(byte[][] mergeByteArrays) {
        configuration.setMergeDocuments(mergeByteArrays == null ? null : java.util.Arrays.stream(mergeByteArrays).map(data -> new Configuration.Resource().setData(data)).toArray(Configuration.Resource[]::new));
    }

    /**
     * Sets whether the merge PDF file should be before the rendered PDF.
     * 
     * @param mergeBeforePDF
     *            The flag indicating whether the merge PDF is placed before the PDF.
     * @deprecated Use <a href="#setMergeMode(int)">setMergeMode</a> instead.
     */
    @Deprecated
    public final void setMergeBeforePDF(boolean mergeBeforePDF) {
        // true maps to PREPEND and false to APPEND. Either way this overwrites a mode chosen with
        // setMergeMode.
        if (mergeBeforePDF) {
            configuration.setMergeMode(Configuration.MergeMode.PREPEND);
        } else {
            configuration.setMergeMode(Configuration.MergeMode.APPEND);
        }
    }

    /**
     * Indicates how to repeat the pages of the overlay documents.
     * 
     * @param overlayRepeat
     *            The enum value representing the way to repeat overlay pages.
     * @see {@link #OVERLAY_REPEAT_NONE}
     * @see {@link #OVERLAY_REPEAT_LAST_PAGE}
     * @see {@link #OVERLAY_REPEAT_ALL_PAGES}
     * @see {@link #OVERLAY_REPEAT_TRIM}
     */
    public void setOverlayRepeat(int overlayRepeat) {
        Configuration.OverlayRepeat repeat = null;
        // Unknown values map to NONE.
        switch (overlayRepeat) {
            case 0:
                repeat = Configuration.OverlayRepeat.NONE;
                break;
            case 1:
                repeat = Configuration.OverlayRepeat.LAST_PAGE;
                break;
            case 2:
                repeat = Configuration.OverlayRepeat.ALL_PAGES;
                break;
            case 3:
                repeat = Configuration.OverlayRepeat.TRIM;
                break;
            default:
                repeat = Configuration.OverlayRepeat.NONE;
                break;
        }
        configuration.setOverlayRepeat(repeat);
    }

    /**
     * Sets the page order.
     * 
     * @param pageOrder
     *            REVERSE, ODD, EVEN, BOOKLET, BOOKLET_RTL or custom-defined page order values.
     */
    public void setPageOrder(String pageOrder) {
        // Only exact, case-sensitive matches of the five constants are turned into enum values.
        // Any other string, including null, is passed on unchanged as a custom page order.
        if (PAGE_ORDER_BOOKLET.equals(pageOrder)) {
            configuration.setPageOrder(Configuration.PageOrder.BOOKLET);
        } else if (PAGE_ORDER_BOOKLET_RTL.equals(pageOrder)) {
            configuration.setPageOrder(Configuration.PageOrder.BOOKLET_RTL);
        } else if (PAGE_ORDER_EVEN.equals(pageOrder)) {
            configuration.setPageOrder(Configuration.PageOrder.EVEN);
        } else if (PAGE_ORDER_ODD.equals(pageOrder)) {
            configuration.setPageOrder(Configuration.PageOrder.ODD);
        } else if (PAGE_ORDER_REVERSE.equals(pageOrder)) {
            configuration.setPageOrder(Configuration.PageOrder.REVERSE);
        } else {
            configuration.setPageOrder(pageOrder);
        }
    }

    /**
     * Sets multiple pages per sheet properties.
     * 
     * @param cols
     *            The number of columns on the sheets.
     * @param rows
     *            The number of rows on the sheets.
     * @param sheetSize
     *            The sheet size. Can either be a page size name or custom size (e.g. "297mm 210mm"), eventually with a page orientation
     *            (e.g. "A4 landscape").
     * @param sheetMargin
     *            The sheet margin.
     * @param spacing
     *            The sheet spacing.
     * @param direction
     *            The enum value for the render direction.
     * @see {@link #PAGES_PER_SHEET_DIRECTION_RIGHT_DOWN}
     * @see {@link #PAGES_PER_SHEET_DIRECTION_LEFT_DOWN}
     * @see {@link #PAGES_PER_SHEET_DIRECTION_RIGHT_UP}
     * @see {@link #PAGES_PER_SHEET_DIRECTION_LEFT_UP}
     * @see {@link #PAGES_PER_SHEET_DIRECTION_DOWN_RIGHT}
     * @see {@link #PAGES_PER_SHEET_DIRECTION_DOWN_LEFT}
     * @see {@link #PAGES_PER_SHEET_DIRECTION_UP_RIGHT}
     * @see {@link #PAGES_PER_SHEET_DIRECTION_UP_LEFT}
     */
    public void setPagesPerSheetProperties(int cols, int rows, String sheetSize, String sheetMargin, String spacing, int direction) {
        Configuration.PagesPerSheetDirection pagesPerSheetDirection = null;
        // There is no default case. An unknown direction leaves this null, and the whole call is
        // then ignored.
        switch (direction) {
            case 0:
                pagesPerSheetDirection = Configuration.PagesPerSheetDirection.RIGHT_DOWN;
                break;
            case 1:
                pagesPerSheetDirection = Configuration.PagesPerSheetDirection.LEFT_DOWN;
                break;
            case 2:
                pagesPerSheetDirection = Configuration.PagesPerSheetDirection.RIGHT_UP;
                break;
            case 3:
                pagesPerSheetDirection = Configuration.PagesPerSheetDirection.LEFT_UP;
                break;
            case 4:
                pagesPerSheetDirection = Configuration.PagesPerSheetDirection.DOWN_RIGHT;
                break;
            case 5:
                pagesPerSheetDirection = Configuration.PagesPerSheetDirection.DOWN_LEFT;
                break;
            case 6:
                pagesPerSheetDirection = Configuration.PagesPerSheetDirection.UP_RIGHT;
                break;
            case 7:
                pagesPerSheetDirection = Configuration.PagesPerSheetDirection.UP_LEFT;
                break;
        }
        // Properties are only stored when the direction is valid. Otherwise the previous
        // pages-per-sheet settings stay in place.
        if (pagesPerSheetDirection != null) {
            configuration.setPagesPerSheetProperties(new Configuration.PagesPerSheetProperties()
                    .setCols(cols)
                    .setRows(rows)
                    .setSheetSize(sheetSize)
                    .setSheetMargin(sheetMargin)
                    .setSpacing(spacing)
                    .setDirection(pagesPerSheetDirection));
        }
    }

    /**
     * Sets booklet mode properties.
     * 
     * @param sheetSize
     *            The sheet size. Can either be a page size name or custom size (e.g. "297mm 210mm"), eventually with a page orientation
     *            (e.g. "portrait"). Defaults to "A4 landscape" if empty.
     * @param sheetMargin
     *            The sheet margin.
     * @param rightToLeft
     *            The flag indicating whether to lay out the booklet from right to left.
     */
    public void setBookletMode(String sheetSize, String sheetMargin, boolean rightToLeft) {
        // A null or empty size falls back to "A4 landscape", as the parameter documentation
        // promises.
        if (StringUtil.isEmpty((CharSequence) sheetSize)) {
            sheetSize = "A4 landscape";
        }
        // Booklet mode sets the page order too, so it overwrites any order from setPageOrder.
        if (rightToLeft) {
            configuration.setPageOrder(Configuration.PageOrder.BOOKLET_RTL);
        } else {
            configuration.setPageOrder(Configuration.PageOrder.BOOKLET);
        }
        // Two columns by one row with the LEFT_DOWN direction place two pages per sheet. Any
        // earlier pages-per-sheet properties are replaced. The spacing is left unset.
        configuration
                .setPagesPerSheetProperties(new Configuration.PagesPerSheetProperties()
                        .setCols(2)
                        .setRows(1)
                        .setSheetSize(sheetSize)
                        .setSheetMargin(sheetMargin)
                        .setDirection(Configuration.PagesPerSheetDirection.LEFT_DOWN));
    }

    /**
     * Sets the viewer's preferences as configured in the document.
     * 
     * @param viewerPreferences
     *            The flag representing a compilation of the available preferences.
     * @see {@link #VIEWER_PREFERENCES_PAGE_LAYOUT_SINGLE_PAGE}
     * @see {@link #VIEWER_PREFERENCES_PAGE_LAYOUT_ONE_COLUMN}
     * @see {@link #VIEWER_PREFERENCES_PAGE_LAYOUT_TWO_COLUMN_LEFT}
     * @see {@link #VIEWER_PREFERENCES_PAGE_LAYOUT_TWO_COLUMN_RIGHT}
     * @see {@link #VIEWER_PREFERENCES_PAGE_LAYOUT_TWO_PAGE_LEFT}
     * @see {@link #VIEWER_PREFERENCES_PAGE_LAYOUT_TWO_PAGE_RIGHT}
     * @see {@link #VIEWER_PREFERENCES_PAGE_MODE_USE_NONE}
     * @see {@link #VIEWER_PREFERENCES_PAGE_MODE_USE_OUTLINES}
     * @see {@link #VIEWER_PREFERENCES_PAGE_MODE_USE_THUMBS}
     * @see {@link #VIEWER_PREFERENCES_PAGE_MODE_FULLSCREEN}
     * @see {@link #VIEWER_PREFERENCES_PAGE_MODE_USE_OC}
     * @see {@link #VIEWER_PREFERENCES_PAGE_MODE_USE_ATTACHMENTS}
     * @see {@link #VIEWER_PREFERENCES_HIDE_TOOLBAR}
     * @see {@link #VIEWER_PREFERENCES_HIDE_MENUBAR}
     * @see {@link #VIEWER_PREFERENCES_HIDE_WINDOW_UI}
     * @see {@link #VIEWER_PREFERENCES_FIT_WINDOW}
     * @see {@link #VIEWER_PREFERENCES_CENTER_WINDOW}
     * @see {@link #VIEWER_PREFERENCES_DISPLAY_DOC_TITLE}
     * @see {@link #VIEWER_PREFERENCES_NON_FULLSCREEN_PAGE_MODE_USE_NONE}
     * @see {@link #VIEWER_PREFERENCES_NON_FULLSCREEN_PAGE_MODE_USE_OUTLINES}
     * @see {@link #VIEWER_PREFERENCES_NON_FULLSCREEN_PAGE_MODE_USE_THUMBS}
     * @see {@link #VIEWER_PREFERENCES_NON_FULLSCREEN_PAGE_MODE_USE_OC}
     * @see {@link #VIEWER_PREFERENCES_DIRECTION_L2R}
     * @see {@link #VIEWER_PREFERENCES_DIRECTION_R2L}
     * @see {@link #VIEWER_PREFERENCES_PRINTSCALING_NONE}
     * @see {@link #VIEWER_PREFERENCES_PRINTSCALING_APPDEFAULT}
     * @see {@link #VIEWER_PREFERENCES_DUPLEX_SIMPLEX}
     * @see {@link #VIEWER_PREFERENCES_DUPLEX_FLIP_SHORT_EDGE}
     * @see {@link #VIEWER_PREFERENCES_DUPLEX_FLIP_LONG_EDGE}
     * @see {@link #VIEWER_PREFERENCES_PICKTRAYBYPDFSIZE_FALSE}
     * @see {@link #VIEWER_PREFERENCES_PICKTRAYBYPDFSIZE_TRUE}
     */
    public void setViewerPreferences(int viewerPreferences) {
        // Each of bits 0 to 30 is tested on its own, so a combined mask such as 4096 | 8192 =
        // 12288 adds both HIDE_TOOLBAR and HIDE_MENUBAR. Bit 31 (the sign bit) is never tested,
        // and no constant uses it.
        for (int i = 0; i <= 30; ++i) {
            int value = 1 << i;
            // Preferences are only ever added to the configuration's list, never removed. Calling
            // this twice merges both masks, and a mask of 0 changes nothing.
            if ((value & viewerPreferences) != 0) {
                // Every power of two from 1 to 1073741824 has a case. These case values must stay
                // equal to the VIEWER_PREFERENCES_* constants above.
                switch (value) {
                    case 1:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.PAGE_LAYOUT_SINGLE_PAGE);
                        break;
                    case 2:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.PAGE_LAYOUT_ONE_COLUMN);
                        break;
                    case 4:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.PAGE_LAYOUT_TWO_COLUMN_LEFT);
                        break;
                    case 8:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.PAGE_LAYOUT_TWO_COLUMN_RIGHT);
                        break;
                    case 16:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.PAGE_LAYOUT_TWO_PAGE_LEFT);
                        break;
                    case 32:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.PAGE_LAYOUT_TWO_PAGE_RIGHT);
                        break;
                    case 64:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.PAGE_MODE_USE_NONE);
                        break;
                    case 128:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.PAGE_MODE_USE_OUTLINES);
                        break;
                    case 256:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.PAGE_MODE_USE_THUMBS);
                        break;
                    case 512:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.PAGE_MODE_FULLSCREEN);
                        break;
                    case 1024:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.PAGE_MODE_USE_OC);
                        break;
                    case 2048:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.PAGE_MODE_USE_ATTACHMENTS);
                        break;
                    case 4096:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.HIDE_TOOLBAR);
                        break;
                    case 8192:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.HIDE_MENUBAR);
                        break;
                    case 16384:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.HIDE_WINDOW_UI);
                        break;
                    case 32768:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.FIT_WINDOW);
                        break;
                    case 65536:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.CENTER_WINDOW);
                        break;
                    case 131072:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.DISPLAY_DOC_TITLE);
                        break;
                    case 262144:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.NON_FULLSCREEN_PAGE_MODE_USE_NONE);
                        break;
                    case 524288:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.NON_FULLSCREEN_PAGE_MODE_USE_OUTLINES);
                        break;
                    case 1048576:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.NON_FULLSCREEN_PAGE_MODE_USE_THUMBS);
                        break;
                    case 2097152:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.NON_FULLSCREEN_PAGE_MODE_USE_OC);
                        break;
                    case 4194304:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.DIRECTION_L2R);
                        break;
                    case 8388608:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.DIRECTION_R2L);
                        break;
                    case 16777216:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.PRINTSCALING_NONE);
                        break;
                    case 33554432:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.PRINTSCALING_APPDEFAULT);
                        break;
                    case 67108864:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.DUPLEX_SIMPLEX);
                        break;
                    case 134217728:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.DUPLEX_FLIP_SHORT_EDGE);
                        break;
                    case 268435456:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.DUPLEX_FLIP_LONG_EDGE);
                        break;
                    case 536870912:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.PICKTRAYBYPDFSIZE_FALSE);
                        break;
                    case 1073741824:
                        configuration.getViewerPreferences().add(Configuration.ViewerPreferences.PICKTRAYBYPDFSIZE_TRUE);
                        break;
                }
            }
        }
    }

    /**
     * Sets the conformance of the PDF document.
     * 
     * @param pdfa
     *            The conformance to be used
     * @see {@link #CONFORMANCE_PDF}
     * @see {@link #CONFORMANCE_PDFA3A}
     * @see {@link #CONFORMANCE_PDFA2A}
     * @see {@link #CONFORMANCE_PDFA1A}
     * @see {@link #CONFORMANCE_PDFA3B}
     * @see {@link #CONFORMANCE_PDFA2B}
     * @see {@link #CONFORMANCE_PDFA1B}
     */
    public void setConformance(int pdfa) {
        Configuration.Conformance conformance = null;
        // The case labels are the public constants rather than literals, because the conformance
        // numbers are not contiguous: 0 to 8, 21 to 26, 41 and 61 to 63. Any value not listed
        // falls back to plain PDF.
        switch(pdfa) {
            case CONFORMANCE_PDF:
                conformance = Configuration.Conformance.PDF;
                break;
            case CONFORMANCE_PDFA3A:
                conformance = Configuration.Conformance.PDFA3A;
                break;
            case CONFORMANCE_PDFA2A:
                conformance = Configuration.Conformance.PDFA2A;
                break;
            case CONFORMANCE_PDFA1A:
                conformance = Configuration.Conformance.PDFA1A;
                break;
            case CONFORMANCE_PDFA3B:
                conformance = Configuration.Conformance.PDFA3B;
                break;
            case CONFORMANCE_PDFA2B:
                conformance = Configuration.Conformance.PDFA2B;
                break;
            case CONFORMANCE_PDFA1B:
                conformance = Configuration.Conformance.PDFA1B;
                break;
            case CONFORMANCE_PDFA3U:
                conformance = Configuration.Conformance.PDFA3U;
                break;
            case CONFORMANCE_PDFA2U:
                conformance = Configuration.Conformance.PDFA2U;
                break;
            case CONFORMANCE_PDFX1A_2001:
                conformance = Configuration.Conformance.PDFX1A_2001;
                break;
            case CONFORMANCE_PDFX3_2002:
                conformance = Configuration.Conformance.PDFX3_2002;
                break;
            case CONFORMANCE_PDFX1A_2003:
                conformance = Configuration.Conformance.PDFX1A_2003;
                break;
            case CONFORMANCE_PDFX3_2003:
                conformance = Configuration.Conformance.PDFX3_2003;
                break;
            case CONFORMANCE_PDFX4:
                conformance = Configuration.Conformance.PDFX4;
                break;
            case CONFORMANCE_PDFX4P:
                conformance = Configuration.Conformance.PDFX4P;
                break;
            case CONFORMANCE_PDFUA1:
                conformance = Configuration.Conformance.PDFUA1;
                break;
            case CONFORMANCE_PDFA1A_PDFUA1:
                conformance = Configuration.Conformance.PDFA1A_PDFUA1;
                break;
            case CONFORMANCE_PDFA2A_PDFUA1:
                conformance = Configuration.Conformance.PDFA2A_PDFUA1;
                break;
            case CONFORMANCE_PDFA3A_PDFUA1:
                conformance = Configuration.Conformance.PDFA3A_PDFUA1;
                break;
            default:
                conformance = Configuration.Conformance.PDF;
        }
        configuration.setConformance(conformance);
    }

    /**
     * Sets the default color space.
     * 
     * @param colorSpace
     *            The color space, either RGB or CMYK.
     * @see {@link #COLOR_SPACE_RGB}
     * @see {@link #COLOR_SPACE_CMYK}
     */
    public void setDefaultColorSpace(int colorSpace) {
        Configuration.ColorSpace pdfreactorColorSpace = null;
        // Unknown values map to RGB, which matches COLOR_SPACE_DEFAULT.
        switch (colorSpace) {
            case 0:
                pdfreactorColorSpace = Configuration.ColorSpace.RGB;
                break;
            case 1:
                pdfreactorColorSpace = Configuration.ColorSpace.CMYK;
                break;
            default:
                pdfreactorColorSpace = Configuration.ColorSpace.RGB;
                break;
        }
        Configuration.ColorSpaceSettings colorSpaceSettings = configuration.getColorSpaceSettings();
        configuration.setColorSpaceSettings((colorSpaceSettings != null ? colorSpaceSettings : new Configuration.ColorSpaceSettings()).setTargetColorSpace(pdfreactorColorSpace));
    }

    /**
     * Sets the output intent from URL.
     * 
     * @param outputIntentProfile
     *            The profile for the output intent or a self-made alias of the URL profile.
     * @param output
     *            The URL of the output intent.
     */
    public void setOutputIntentFromURL(String outputIntentProfile, String output) {
        configuration.setOutputIntent(new Configuration.OutputIntent()
                .setIdentifier(outputIntentProfile)
                .setUrl(output));
    }

    /**
     * Sets the output intent from byte array.
     * 
     * @param outputIntentProfile
     *            The profile for the output intent or a self-made alias.
     * @param output
     *            The byte array of the output intent.
     * @see {@link #setOutputIntent}
     */
    public void setOutputIntentFromByteArray(String outputIntentProfile, byte[] output) {
        configuration.setOutputIntent(new Configuration.OutputIntent()
                .setIdentifier(outputIntentProfile)
                .setData(output));
    }

    /**
     * Sets the output intent.
     * 
     * @param outputIntentProfile
     *            The profile for the output intent or a self-made alias.
     * @param outputIntent
     *            The byte array of the output profile.
     * @param outputProfile
     *            The URL of the output profile.
     */
    public void setOutputIntent(String outputIntentProfile, byte[] outputIntent, String outputProfile) {
        configuration.setOutputIntent(new Configuration.OutputIntent()
                .setIdentifier(outputIntentProfile)
                .setData(outputIntent)
                .setUrl(outputProfile));
    }

    /**
     * Ignores the alpha channel of images.
     * 
     * @param ignoreAlpha
     *            The flag indicating whether the alpha channel of images is ignored.
     */
    public void setIgnoreAlpha(boolean ignoreAlpha) {
        configuration.setIgnoreAlpha(ignoreAlpha);
    }

    /**
     * Sets the processing preferences.
     * 
     * @param processingPreferences
     *            The flags for the processing preferences.
     * @see {@link #PROCESSING_PREFERENCES_SAVE_MEMORY_IMAGES}
     */
    public void setProcessingPreferences(int processingPreferences) {
        Configuration.ProcessingPreferences processing = null;
        // Only the value 1 is recognised. Combined flags and other values are ignored, and
        // recognised ones accumulate.
        switch (processingPreferences) {
            case 1:
                processing = Configuration.ProcessingPreferences.SAVE_MEMORY_IMAGES;
                break;
        }
        if (processing != null) {
            configuration.getProcessingPreferences().add(processing);
        }
    }

    /**
     * Sets the credentials used for authentication of requests.
     * 
     * @param user
     *            The user part of the credentials.
     * @param password
     *            The password part of the credentials.
     */
    public void setAuthenticationCredentials(String user, String password) {
        configuration.setAuthenticationCredentials(new Configuration.KeyValuePair(user, password));
    }

    /**
     * Set a request header used when requesting external resources.
     * 
     * @param key
     *            The key for the header.
     * @param value
     *            The value for the header.
     */
    public void setRequestHeader(String key, String value) {
        // Headers are appended, so setting the same key twice sends both values.
        configuration.getRequestHeaders().add(new Configuration.KeyValuePair(key, value));
    }

    /**
     * Adds a simple cookie specified only by key and value.
     * 
     * For more options to specify a cookie see <code>setRawCookie(String, String)</code>.
     * 
     * @param key
     *            The key for the cookie.
     * @param value
     *            The value for the cookie.
     */
    public void setCookie(String key, String value) {
        configuration.getCookies().add(new Configuration.KeyValuePair(key, value));
    }

    /**
     * Adds a raw cookie.
     * 
     * @param key
     *            The key for the cookie.
     * @param value
     *            The value for the cookie.
     */
    public void setRawCookie(String key, String value) {
        configuration.getRawCookies().add(new Configuration.KeyValuePair(key, value));
    }

    /**
     * Sets whether the PDF document should be signed.
     * 
     * @param keystoreURL
     *            The URL to the keystore.
     * @param keyAlias
     *            The key alias for the keystore.
     * @param keystorePassword
     *            The password for the key in the keystore.
     * @param keystoreType
     *            The type of the keystore file (e.g. PKCS12 or JKS).
     * @param signingMode
     *            The way the document shall be signed.
     * @see {@link #SIGNING_MODE_SELF_SIGNED}
     * @see {@link #SIGNING_MODE_VERISIGN_SIGNED}
     * @see {@link #SIGNING_MODE_WINCER_SIGNED}
     */
    public void setSignPDF(String keystoreURL, String keyAlias, String keystorePassword, String keystoreType, int signingMode) {
        Configuration.KeystoreType keyType = null;
        // The comparison is exact and case-sensitive against "jks" and "pkcs12". Any other type
        // leaves keyType null.
        if (KEYSTORE_TYPE_JKS.equals(keystoreType)) {
            keyType = Configuration.KeystoreType.JKS;
        } else if (KEYSTORE_TYPE_PKCS12.equals(keystoreType)) {
            keyType = Configuration.KeystoreType.PKCS12;
        }
        Configuration.SigningMode mode = null;
        // There is no default case. An unknown signing mode is stored as null.
        switch (signingMode) {
            case 1:
                mode = Configuration.SigningMode.SELF_SIGNED;
                break;
            case 2:
                mode = Configuration.SigningMode.VERISIGN_SIGNED;
                break;
            case 3:
                mode = Configuration.SigningMode.WINCER_SIGNED;
                break;
        }
        configuration.setSignPDF(new Configuration.SignPDF()
                .setKeystoreURL(keystoreURL)
                .setKeyAlias(keyAlias)
                .setKeystorePassword(keystorePassword)
                .setKeystoreType(keyType)
                .setSigningMode(mode));
    }

    /**
     * Defines the format of the output.
     * 
     * @param type
     *            The type for the format of the output (PDF, JPEG, PNG...)
     * @param width
     *            The width of the images.
     * @param height
     *            The height of the images.
     * 
     */
    public void setOutputFormat(int type, int width, int height) {
        setOutputFormat(type, width, height, false);
    }

    /**
     * Defines the format of the output.
     * 
     * @param type
     *            The enum value for the format of the output (PDF, JPEG, PNG...)
     * @param width
     *            The width of the images.
     * @param height
     *            The height of the images.
     * @param multiImage
     *            The multi image flag of the output format.
     * @see #OUTPUT_FORMAT_BMP
     * @see #OUTPUT_FORMAT_GIF
     * @see #OUTPUT_FORMAT_JPEG
     * @see #OUTPUT_FORMAT_PDF
     * @see #OUTPUT_FORMAT_PNG
     * @see #OUTPUT_FORMAT_PNG_TRANSPARENT
     * @see #OUTPUT_FORMAT_PNG_AI
     * @see #OUTPUT_FORMAT_PNG_TRANSPARENT_AI
     * @see #OUTPUT_FORMAT_TIFF_LZW
     * @see #OUTPUT_FORMAT_TIFF_PACKBITS
     * @see #OUTPUT_FORMAT_TIFF_UNCOMPRESSED
     * @see #OUTPUT_FORMAT_TIFF_CCITT_1D
     * @see #OUTPUT_FORMAT_TIFF_CCITT_GROUP_3
     * @see #OUTPUT_FORMAT_TIFF_CCITT_GROUP_4
     */
    public void setOutputFormat(int type, int width, int height, boolean multiImage) {
        Configuration.OutputType outputType = null;
        // Unknown values map to PDF.
        switch (type) {
            case 0:
                outputType = Configuration.OutputType.PDF;
                break;
            case 1:
                outputType = Configuration.OutputType.JPEG;
                break;
            case 2:
                outputType = Configuration.OutputType.PNG;
                break;
            case 3:
                outputType = Configuration.OutputType.PNG_TRANSPARENT;
                break;
            case 4:
                outputType = Configuration.OutputType.BMP;
                break;
            case 5:
                outputType = Configuration.OutputType.GIF;
                break;
            case 6:
                outputType = Configuration.OutputType.PNG_AI;
                break;
            case 7:
                outputType = Configuration.OutputType.PNG_TRANSPARENT_AI;
                break;
            case 8:
                outputType = Configuration.OutputType.TIFF_LZW;
                break;
            case 9:
                outputType = Configuration.OutputType.TIFF_PACKBITS;
                break;
            case 10:
                outputType = Configuration.OutputType.TIFF_UNCOMPRESSED;
                break;
            case 11:
                outputType = Configuration.OutputType.TIFF_CCITT_1D;
                break;
            case 12:
                outputType = Configuration.OutputType.TIFF_CCITT_GROUP_3;
                break;
            case 13:
                outputType = Configuration.OutputType.TIFF_CCITT_GROUP_4;
                break;
            default:
                outputType = Configuration.OutputType.PDF;
        }
        configuration.setOutputFormat(new Configuration.OutputFormat()
                .setType(outputType)
                .setHeight(height)
                .setWidth(width)
                .setMultiImage(multiImage));
    }

    /**
     * Defines the output being created for continuous media.
     *
     * @param width
     *            The width of the continuous media.
     * @param height
     *            The height of the continuous media.
     */
    public void setContinuousOutput(final int width, final int height) {
        configuration.setContinuousOutput(new Configuration.ContinuousOutput()
                .setHeight(height)
                .setWidth(width));
    }

    /**
     * Forces all images as grayscale images to the output.
     * 
     * @param forceGrayscaleImage
     *            The flag indicating whether images are forced to a grayscale value.
     */
    public void setForceGrayscaleImage(boolean forceGrayscaleImage) {
        configuration.setForceGrayscaleImage(forceGrayscaleImage);
    }

    /**
     * Sets the media feature values.
     * 
     * @param mediaFeature
     *            The media feature to apply this value to.
     * @param value
     *            The associated value for the media feature.
     * @see {@link #MEDIA_FEATURE_WIDTH}
     * @see {@link #MEDIA_FEATURE_HEIGHT}
     * @see {@link #MEDIA_FEATURE_DEVICE_WIDTH}
     * @see {@link #MEDIA_FEATURE_DEVICE_HEIGHT}
     * @see {@link #MEDIA_FEATURE_ORIENTATION}
     * @see {@link #MEDIA_FEATURE_ASPECT_RATIO}
     * @see {@link #MEDIA_FEATURE_DEVICE_ASPECT_RATIO}
     * @see {@link #MEDIA_FEATURE_COLOR}
     * @see {@link #MEDIA_FEATURE_COLOR_INDEX}
     * @see {@link #MEDIA_FEATURE_MONOCHROME}
     * @see {@link #MEDIA_FEATURE_RESOLUTION}
     * @see {@link #MEDIA_FEATURE_GRID}
     */
    public void setMediaFeatureValue(int mediaFeature, String value) {
        Configuration.MediaFeature feature = null;
        // The media feature constants are enum ordinals, not compile-time constants, so they
        // cannot be switch labels. That is why this is an if/else chain.
        if (mediaFeature == MEDIA_FEATURE_ASPECT_RATIO) {
            feature = Configuration.MediaFeature.ASPECT_RATIO;
        } else if (mediaFeature == MEDIA_FEATURE_COLOR) {
            feature = Configuration.MediaFeature.COLOR;
        } else if (mediaFeature == MEDIA_FEATURE_COLOR_INDEX) {
            feature = Configuration.MediaFeature.COLOR_INDEX;
        } else if (mediaFeature == MEDIA_FEATURE_DEVICE_ASPECT_RATIO) {
            feature = Configuration.MediaFeature.DEVICE_ASPECT_RATIO;
        } else if (mediaFeature == MEDIA_FEATURE_DEVICE_HEIGHT) {
            feature = Configuration.MediaFeature.DEVICE_HEIGHT;
        } else if (mediaFeature == MEDIA_FEATURE_DEVICE_WIDTH) {
            feature = Configuration.MediaFeature.DEVICE_WIDTH;
        } else if (mediaFeature == MEDIA_FEATURE_GRID) {
            feature = Configuration.MediaFeature.GRID;
        } else if (mediaFeature == MEDIA_FEATURE_HEIGHT) {
            feature = Configuration.MediaFeature.HEIGHT;
        } else if (mediaFeature == MEDIA_FEATURE_MONOCHROME) {
            feature = Configuration.MediaFeature.MONOCHROME;
        } else if (mediaFeature == MEDIA_FEATURE_ORIENTATION) {
            feature = Configuration.MediaFeature.ORIENTATION;
        } else if (mediaFeature == MEDIA_FEATURE_RESOLUTION) {
            feature = Configuration.MediaFeature.RESOLUTION;
        } else if (mediaFeature == MEDIA_FEATURE_WIDTH) {
            feature = Configuration.MediaFeature.WIDTH;
        }
        // A value is added even when no branch matched. In that case the feature stored with it is
        // null. Repeated calls add further entries and never replace earlier ones.
        configuration.getMediaFeatureValues().add(new Configuration.MediaFeatureValue().setMediaFeature(feature).setValue(value));
    }

    /**
     * Sets the media types.
     * 
     * @param mediaTypes
     *            The media types.
     */
    public void setMediaTypes(String... mediaTypes) {
        configuration.setMediaTypes(mediaTypes);
    }

    /**
     * Sets the security settings.
     * 
     * @param securitySettings
     *            The security settings.
     */
    public void setSecuritySettings(Configuration.SecuritySettings securitySettings) {
        configuration.setSecuritySettings(securitySettings);
    }

    /**
     * Enables the debug mode.
     */
    public void enableDebugMode() {
        configuration.setDebugSettings(new Configuration.DebugSettings().setAll(true));
    }

    /**
     * Sets the name of the conversion.
     *
     * @param name The name for this conversion.
     */
    public void setConversionName(final String name) {
        configuration.setConversionName(name);
    }

    /**
     * Renders the XML input source to the output stream.
     * 
     * @param source
     *            The input source.
     * @param out
     *            The stream where to write the produced output to.
     * @throws SAXException
     *             if an error occurred during parsing the source.
     * @throws IOException
     *             if an error occurred when writing to the output stream.
     * @throws TransformerException 
     *             if transforming operation was unsuccessful.
     * @throws PDFreactorException 
     *             if an error occurred while processing the PDF document.
     */
    public void renderDocument(org.xml.sax.InputSource source, OutputStream out) throws SAXException, IOException, TransformerException, PDFreactorException {
        // Each render replaces the renderer. The getters below therefore report on the most recent
        // conversion only.
        renderer = new ConversionController(configuration, new TextLogCollector());
        renderer.convert(source, out, false, null);
    }

    /**
     * Renders the XML input source from URL and returns the result as byte array.
     * 
     * @param documentURL
     *            The input source URL.
     * @return The byte array holding the PDF.
     * @throws SAXException
     *                if an error occurred during parsing the source.
     * @throws IOException
     *                if an error occurred when writing to the output stream.
     * @throws TransformerException
     *                 if transforming operation was unsuccessful.
     * @throws PDFreactorException 
     *             if an error occurred while processing the PDF document.
     */
    public byte[] renderDocumentFromURL(String documentURL) throws SAXException, IOException, TransformerException, PDFreactorException {
        renderer = new ConversionController(configuration, new TextLogCollector());
        return renderer.convertToBytes(new org.xml.sax.InputSource(documentURL), false);
    }

    /**
     * Renders the XML input source from URL and returns the result as array of byte arrays.
     *
     * Can only be used with image output formats.
     *
     * @param documentURL
     *            The input source URL.
     * @return The byte arrays holding the images.
     * @throws SAXException
     *                if an error occurred during parsing the source.
     * @throws IOException
     *                if an error occurred when writing to the output stream.
     * @throws TransformerException
     *                 if transforming operation was unsuccessful.
     * @throws PDFreactorException 
     *             if an error occurred while processing the documents.
     */
    public byte[][] renderDocumentFromURLAsArray(String documentURL) throws SAXException, IOException, TransformerException, PDFreactorException {
        // A null output format passes this check, so the renderer decides what happens in that
        // case. Only an explicit PDF format is rejected before rendering.
        if (configuration.getOutputFormat() != null && configuration.getOutputFormat().getType() == Configuration.OutputType.PDF) {
            throw new IllegalArgumentException("renderDocumentFromURLAsArray can only be used with image output formats");
        }
        // Null is passed for the stream because the images are returned rather than written, one per
        // page (the third argument asks for an image per page).
        renderer = new ConversionController(configuration, new TextLogCollector());
        return renderer.convert(new org.xml.sax.InputSource(documentURL), null, true, null);
    }

    /**
     * Renders the XML input from byte array and returns the result as byte array.
     * 
     * @param document
     *            The XML input as byte array.
     * @return The byte array holding the PDF.
     * @throws SAXException
     *                if an error occurred during parsing the source.
     * @throws IOException
     *                if an error occurred when writing to the output stream.
     * @throws TransformerException
     *                 if transforming operation was unsuccessful.
     * @throws PDFreactorException 
     *             if an error occurred while processing the PDF document.
     */
    public byte[] renderDocumentFromByteArray(byte[] document) throws SAXException, IOException, TransformerException, PDFreactorException {
        renderer = new ConversionController(configuration, new TextLogCollector());
        return renderer.convertToBytes(new org.xml.sax.InputSource(new ByteArrayInputStream(document)), false);
    }

    /**
     * Renders the XML input from byte array and returns the result as array of byte arrays.
     *
     * Can only be used with image output formats.
     *
     * @param document
     *            The XML input as byte array.
     * @return The byte arrays holding the images.
     * @throws SAXException
     *                if an error occurred during parsing the source.
     * @throws IOException
     *                if an error occurred when writing to the output stream.
     * @throws TransformerException
     *                 if transforming operation was unsuccessful.
     * @throws PDFreactorException 
     *             if an error occurred while processing the documents.
     */
    public byte[][] renderDocumentFromByteArrayAsArray(byte[] document) throws SAXException, IOException, TransformerException, PDFreactorException {
        if (configuration.getOutputFormat() != null && configuration.getOutputFormat().getType() == Configuration.OutputType.PDF) {
            throw new IllegalArgumentException("renderDocumentFromByteArrayAsArray can only be used with image output formats");
        }
        renderer = new ConversionController(configuration, new TextLogCollector());
        return renderer.convert(new org.xml.sax.InputSource(new ByteArrayInputStream(document)), null, true, null);
    }

    /**
     * Renders the XML input content and returns the result as byte array.
     * 
     * @param document
     *            The XML input as String.
     * @return The byte array holding the PDF.
     * @throws SAXException
     *                if an error occurred during parsing the source.
     * @throws IOException
     *                if an error occurred when writing to the output stream.
     * @throws TransformerException
     *                 if transforming operation was unsuccessful.
     * @throws PDFreactorException 
     *             if an error occurred while processing the PDF document.
     */
    public byte[] renderDocumentFromContent(String document) throws SAXException, IOException, TransformerException, PDFreactorException {
        renderer = new ConversionController(configuration, new TextLogCollector());
        return renderer.convertToBytes(new org.xml.sax.InputSource(new StringReader(document)), false);
    }

    /**
     * Renders the XML input content and returns the result as array of byte arrays.
     *
     * Can only be used with image output formats.
     *
     * @param document
     *            The XML input as String.
     * @return The byte arrays holding the images.
     * @throws SAXException
     *                if an error occurred during parsing the source.
     * @throws IOException
     *                if an error occurred when writing to the output stream.
     * @throws TransformerException
     *                 if transforming operation was unsuccessful.
     * @throws PDFreactorException 
     *             if an error occurred while processing the documents.
     */
    public byte[][] renderDocumentFromContentAsArray(String document) throws SAXException, IOException, TransformerException, PDFreactorException {
        if (configuration.getOutputFormat() != null && configuration.getOutputFormat().getType() == Configuration.OutputType.PDF) {
            throw new IllegalArgumentException("renderDocumentFromContentAsArray can only be used with image output formats");
        }
        renderer = new ConversionController(configuration, new TextLogCollector());
        return renderer.convert(new org.xml.sax.InputSource(new StringReader(document)), null, true, null);
    }

    /**
     * Adds a listener for receiving information about the progress.
     * 
     * @param eventListener
     *            The listener to be added.
     */
    public void addProgressEventListener(ProgressEventListener eventListener) {
        // Null is ignored, and a listener that is already registered is not added a second time.
        if (eventListener != null && !configuration.getProgressEventListeners().contains(eventListener)) {
            configuration.getProgressEventListeners().add(eventListener);
        }
    }

    /**
     * Removes a listener from receiving information about the progress.
     * 
     * @param eventListener
     *            The listener to be removed.
     */
    public void removeProgressEventListener(ProgressEventListener eventListener) {
        if (eventListener != null) {
            configuration.getProgressEventListeners().remove(eventListener);
        }
    }

    /**
     * Sets the logger.
     *
     * @param logger the java logger to be used
     */
    public void setLogger(final Logger logger) {
        configuration.setLogger(logger);
    }

    /**
     * Gets the logger.
     *
     * @return the logger
     */
    public Logger getLogger() {
        return configuration.getLogger();
    }

    /**
     * Gets the latest error if any occurred.
     * 
     * @return The error or <code>null</code> if nothing was rendered yet.
     */
    public String getError() {
        // Before any render there is no renderer, so null is returned instead of a result.
        if (renderer == null) {
            return null;
        }
        return renderer.getErrorMessage();
    }

    /**
     * Gets the latest log.
     * 
     * @return The log or <code>null</code> if nothing was rendered yet.
     */
    public String getLog() {
        if (renderer == null) {
            return null;
        }
        return renderer.getTextLog();
    }

    /**
     * Gets the ExceedingContents if existing.
     * 
     * @return The ExceedingContent or <code>null</code>.
     */
    public ExceedingContent[] getExceedingContents() {
        if (renderer == null) {
            return null;
        }
        return renderer.getExceedingContent();
    }

    /**
     * Gets the MissingResources if any occurred.
     * 
     * @return The MissingResource or <code>null</code>.
     */
    public MissingResource[] getMissingResources() {
        if (renderer == null) {
            return null;
        }
        return renderer.getMissingResources();
    }

    /**
     * Gets the connections if any occurred.
     * 
     * @return The connection or <code>null</code>.
     */
    public Connection[] getConnections() {
        if (renderer == null) {
            return null;
        }
        return renderer.getConnections();
    }

    /**
     * Gets the number of pages of the input.
     * 
     * @param suppressOutput
     *            The flag passed on to the renderer.
     * @return The number of pages or -1 if nothing was rendered yet.
     */
    public int getNumberOfPages(boolean suppressOutput) {
        // -1 marks that nothing has been rendered yet.
        if (renderer == null) {
            return -1;
        }
        return renderer.getResult(suppressOutput);
    }

    /**
     * Gets the JavaScript exports made during this conversion.
     *
     * @return The exports or <code>null</code> if nothing was rendered yet.
     */
    public String getJavaScriptExports() {
        if (renderer == null) {
            return null;
        }
        return renderer.getOutputName();
    }

    /**
     * Adds a custom {@link java.net.URLStreamHandler} for a protocol.
     *
     * @param protocol the protocol
     * @param urlStreamHandler the java URL stream handler that should be associated with the given protocol
     */
    public void addCustomUrlStreamHandler(String protocol, URLStreamHandler urlStreamHandler) {
        configuration.getCustomUrlStreamHandlers().add(new Configuration.CustomUrlStreamHandler().setProtocol(protocol).setHandler(urlStreamHandler));
    }

    /** Builds the text log once from the collected log records. */
    private class TextLogCollector extends BufferedLogHandler {
        /**
         * The text is built once on first request and cached. Records collected after that first
         * call do not appear in it.
         */
        private StringBuffer textBuffer = null;

        /** Keeps the records of the configured log level and line limit, as the API does. */
        TextLogCollector() {
            super(LogLevel.from(Diagnostics.toJulLevel(configuration.getDebugSettings() != null
                            ? Configuration.LogLevel.TRACE : configuration.getLogLevel())),
                    configuration.getSecuritySettings() != null && configuration.getSecuritySettings().isUntrustedApi(),
                    configuration.getLogMaxLinesInt());
        }

        @Override
        public String getTextLog() {
            if (textBuffer == null) {
                textBuffer = new StringBuffer();
                if (getLogRecords() != null) {
                    for (LogRecord log : getLogRecords()) {
                        // One line per record, holding only the message text, each ended by a
                        // newline.
                        textBuffer.append(log.getMessage()).append('\n');
                    }
                }
            }
            return textBuffer.toString();
        }
    }
}
