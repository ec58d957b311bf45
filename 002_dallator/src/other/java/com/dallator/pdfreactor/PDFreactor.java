package com.dallator.pdfreactor;

import com.dallator.css.parser.InputSourceExt;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.events.ProgressEventListener;
import com.dallator.pdfreactor.exceedingcontent.ExceedingContent;
import com.dallator.pdfreactor.render.AttachmentPainter;
import com.dallator.pdfreactor.render.ConversionBase;
import com.dallator.pdfreactor.render.DocumentRenderer;
import com.dallator.pdfreactor.render.DocumentRenderer2;
import com.dallator.pdfreactor.render.PageImageWriter;
import com.dallator.pdfreactor.render.RenderConfiguration;
import com.dallator.util.StringUtils;
import com.dallator.util.StringKeyMap;
import com.dallator.util.TableCollector;
import com.dallator.util.CollectionUtil;
import com.dallator.util.text.CSSSource;
import com.dallator.util.text.CSSSourceLoader;
import com.dallator.util.urlhandler.UrlUtil;
import com.dallator.xml.core.resources.ResourceLocations;
import com.dallator.xml.core.bom.script.JSScriptInfo;
import com.dallator.xml.core.util.ColorSpaces;
import com.dallator.xml.core.util.FontFaceRule;
import com.dallator.xml.core.view.changes.ChangeConfig;
import com.dallator.xml.core.view.comments.CommentConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import org.w3c.css.sac.InputSource;
import org.xml.sax.SAXException;

/**
 * The <code>PDFreactor</code> class provides the functionality of the PDFreactor
 * service. Once instantiated, the service is configured in regards
 * to the structure of the input and options of the output, then used
 * to process that input into the output document.
 */

public class PDFreactor implements PDFreactorJava{
    //*************************************************************************
    // Subclasses
    //*************************************************************************

    private static class StylesheetEntry {
        public String content = null;
        public String encoding = null;
        public String systemId = null;
        public String title = null;
        public String media = null;
    } // StylesheetEntry

    private static class XsltSheet {
        public String content = null;
        public String systemId = null;
    } // XsltSheet

    /**
     * The LogCapture class is a logging handler that captures log output.
     *
     */
    private class LogCapture extends Handler {

      /**
       * Buffered logging output.
       */
      private StringBuffer buffer;

      /**
       * Creates a new <code>LogCapture</code> instance.
       */
      public LogCapture() {
        // StringBuffer is synchronized, so records published from several threads do not
        // interleave within one append call.
        buffer = new StringBuffer();
      }

      @SuppressWarnings("NullableProblems")
      public void publish(LogRecord record) {
        // Only the message text is captured, one line per record, with no level or time.
        buffer.append(record.getMessage())
              .append('\n');
      }

      public void flush() {
      }

      public void close() throws SecurityException {
      }

      /**
       * Returns the captured log output.
       * @return Captured log output.
       */
      public String getText() {
        return buffer.toString();
      }

    }

    //*************************************************************************
    // Constants
    //*************************************************************************

    /**
     * String name of the current product.
     */
    public static final String PDFREACTOR_NAME = "PDFreactor(R)";

    public static final String DALLATOR_PDFREACTOR_NAME =
                                           "ExampleSoft " +
                                           PDFREACTOR_NAME;

    /**
     * Version from the build info resource.
     */
    public static final TableCollector BUILD_VERSION =
        new TableCollector(UrlUtil.findResource((Class<?>) null, "build.info"));

    /**
     * Major version of the current product.
     */
    public static final String PDFREACTOR_MAJOR_VERSION = "7";

    /**
     * String name and version of the current product.
     */
    public static final String PDFREACTOR_NAME_WITH_VERSION = PDFREACTOR_NAME + " " + BUILD_VERSION;

    public static final String DALLATOR_PDFREACTOR_NAME_WITH_VERSION =
                                           "ExampleSoft " +
                                           PDFREACTOR_NAME_WITH_VERSION;

    /**
     * Assumed output device resolution.
     */
    public static final int OUTPUT_DEVICE_RESOLUTION = 2400;

    public final static float SCALE_FACTOR = 0.03f;

    //
    // Constants - FontCache
    //

    private static final String FILE_SEPARATOR = System.getProperty("file.separator");

    public static final String FONTCACHE_PATH =
        System.getProperty("user.home") + FILE_SEPARATOR + ".PDFreactor";

    private static final String FONT_DAT_SUFFIX = FILE_SEPARATOR + "font.dat";

    public static final String FONTCACHE_FILE_PATH = FONTCACHE_PATH + FONT_DAT_SUFFIX;

    //
    // Constants - Cleanup Tools
    //

    /**
     * Do not use a cleanup tool.
     */
    public static final int CLEANUP_NONE = 0;

    /**
     * Use JTidy as cleanup tool.
     */
    public static final int CLEANUP_JTIDY = 1;

    /**
     * Use CyberNeko as cleanup tool.
     */
    public static final int CLEANUP_CYBERNEKO = 2;

    /**
     * Use TagSoup as cleanup tool.
     */
    public static final int CLEANUP_TAGSOUP = 3;

    /**
     * The default cleanup tool (CyberNeko).
     */
    public static final int CLEANUP_DEFAULT = CLEANUP_CYBERNEKO;

    //
    // Constants - Document Types
    //

    /**
     * Automatically detect the document type.
     */
    public static final int DOCTYPE_AUTODETECT = 0;

    /**
     * The document is treated as XML.
     */
    public static final int DOCTYPE_XML = 1;

    /**
     * The document is treated as XHTML.
     */
    public static final int DOCTYPE_XHTML = 2;

    /**
     * The document is treated as HTML5.
     */
    public static final int DOCTYPE_HTML5 = 3;

    /**
     * The default document type (auto detection).
     */
    public static final int DOCTYPE_DEFAULT = DOCTYPE_AUTODETECT;

    //
    // Constants - Encryption
    //

    /**
     * No encryption at all.
     */
    public static final int ENCRYPTION_NONE = 0;

    /**
     * Use a 40bit encryption key.
     */
    public static final int ENCRYPTION_40 = 1;

    /**
     * Use a 128bit encryption key.
     */
    public static final int ENCRYPTION_128 = 2;

    /**
     * The default encryption (no encryption).
     */
    public static final int ENCRYPTION_DEFAULT = ENCRYPTION_NONE;

    //
    // Constants - Key types
    //
    public static final String KEYSTORE_TYPE_PKCS12 = "pkcs12";
    public static final String KEYSTORE_TYPE_JKS = "jks";

    //
    // Constants - Signing Modes
    //

    /**
     * Self Signing enabled.
     */
    public static final int SIGNING_MODE_SELF_SIGNED = 1;

    /**
     * VeriSign Signing enabled.
     */
    public static final int SIGNING_MODE_VERISIGN_SIGNED = 2;

    /**
     * WinCer Signed enabled.
     */
    public static final int SIGNING_MODE_WINCER_SIGNED = 3;

    //
    // Constants - Log Levels
    //

    /**
     * Report nothing.
     */
    public static final int LOG_LEVEL_NONE = 4;

    /**
     * Report fatal messages.
     */
    public static final int LOG_LEVEL_FATAL = 3;

    /**
     * Report warning messages and above.
     */
    public static final int LOG_LEVEL_WARN = 2;

    /**
     * Report info messages and above.
     */
    public static final int LOG_LEVEL_INFO = 1;

    /**
     * Report debug messages and above.
     */
    public static final int LOG_LEVEL_DEBUG = 0;

    /**
     * Lower than debug, so it allows the most output. It maps to FINEST when logging is set up.
     */
    public static final int LOG_LEVEL_PERFORMANCE = -1;

    /**
     * The default log level (none).
     */
    public static final int LOG_LEVEL_DEFAULT = LOG_LEVEL_NONE;

    //
    // Constants - Javascript Modes
    //

    /**
     * Disabled
     */
    public static final int JAVASCRIPT_MODE_DISABLED = 0;

    /**
     * Enabled
     */
    public static final int JAVASCRIPT_MODE_ENABLED = 1;

    /**
     * Enabled Except Layout
     */
    public static final int JAVASCRIPT_MODE_ENABLED_NO_LAYOUT = 2;

    /**
     * Enabled Real Time
     */
    public static final int JAVASCRIPT_MODE_ENABLED_REAL_TIME = 3;

    /**
     * Enabled Time Lapse
     */
    public static final int JAVASCRIPT_MODE_ENABLED_TIME_LAPSE = 4;

    /**
     * The default Javascript Mode (Disabled).
     */
    public static final int JAVASCRIPT_MODE_DEFAULT = JAVASCRIPT_MODE_DISABLED;

    //
    // Constants - Https Modes
    //

    /**
     * Strict HTTPS mode.
     */
    public static final int HTTPS_MODE_STRICT = 0;

    /**
     * Lenient HTTPS mode.
     */
    public static final int HTTPS_MODE_LENIENT = 1;

    /**
     * The default Https Mode (Strict).
     */
    public static final int HTTPS_MODE_DEFAULT = HTTPS_MODE_STRICT;

    //
    // Constants - Defaults
    //

    /**
     * The default license key (none).
     */
    public static final String LICENSE_KEY_DEFAULT = null;

    /**
     * The default value for disabling font registration (not disabled).
     */
    public static final boolean DISABLE_FONT_REGISTRATION_DEFAULT = false;

    /**
     * The default value for disabling system fonts (not disabled).
     */
    public static final boolean DISABLE_SYSTEM_FONTS_DEFAULT = false;

    /**
     * The default value for caching fonts (enabled).
     */
    public static final boolean CACHE_FONTS_DEFAULT = true;

    /**
     * The default font cache path (none).
     */
    public static final String FONT_CACHE_PATH_DEFAULT = null;

    /**
     * The default font directory (system fonts).
     */
    public static final String FONT_DIRECTORY_DEFAULT = "%system%";

    /**
     * The default base URL (none).
     */
    public static final String BASE_URL_DEFAULT = null;

    /**
     * The default value for identifying the input as an XML/XSL pair (disabled).
     */
    public static final boolean XSLT_MODE_DEFAULT = false;

    /**
     * The default encoding to use if the input source does not define one (none).
     */
    public static final String ENCODING_DEFAULT = null;

    /**
     * The default value for identifying the author of the document (none).
     */
    public static final String AUTHOR_DEFAULT = null;

    /**
     * The default value for identifying the creator of the document (none).
     */
    public static final String CREATOR_DEFAULT = null;

    /**
     * The default value for the keywords associated with the document (none).
     */
    public static final String KEYWORDS_DEFAULT = null;

    /**
     * The default value for the title of the document (none).
     */
    public static final String TITLE_DEFAULT = null;

    /**
     * The default value for the subject of the document (none).
     */
    public static final String SUBJECT_DEFAULT = null;

    /**
     * The default value for compressing the output (disabled).
     */
    public static final boolean FULL_COMPRESSION_DEFAULT = false;

    /**
     * The default value for the password required to edit the encrypted document (none).
     */
    public static final String OWNER_PASSWORD_DEFAULT = null;

    /**
     * The default value for the password required to open the encrypted document (none).
     */
    public static final String USER_PASSWORD_DEFAULT = null;

    /**
     * The default value for preserving links (disabled).
     */
    public static final boolean ADD_LINKS_DEFAULT = false;

    /**
     * The default value for preserving bookmarks (disabled).
     */
    public static final boolean ADD_BOOKMARKS_DEFAULT = false;

    /**
     * The default value for enabling tagged PDF (disabled).
     */
    public static final boolean ADD_TAGS_DEFAULT = false;

    /**
     * The default value for preserving comments (disabled).
     */
    public static final boolean ADD_COMMENTS_DEFAULT = false;

    /**
     * The default value for adding preview images (disabled).
     */
    public static final boolean ADD_PREVIEW_IMAGES_DEFAULT = false;

    /**
     * The default value for adding attachments (disabled).
     */
    public static final boolean ADD_ATTACHMENTS_DEFAULT = false;

    /**
     * The default value for adding the overprint flag (disabled).
     */
    public static final boolean ADD_OVERPRINT_DEFAULT = false;

    /**
     * The default value for prompting the printer dialog (disabled).
     */
    public static final boolean PRINT_DIALOG_PROMPT_DEFAULT = false;

    /**
     * The default value for appending messages to the log (disabled).
     */
    public static final boolean APPEND_LOG_DEFAULT = false;

    /**
     * The default value for allowing modifications to annotations (disabled).
     */
    public static final boolean ALLOW_ANNOTATIONS_DEFAULT = false;

    /**
     * The default value for allowing assembly of the document (disabled).
     */
    public static final boolean ALLOW_ASSEMBLY_DEFAULT = false;

    /**
     * The default value for allowing the content to be copied (disabled).
     */
    public static final boolean ALLOW_COPY_DEFAULT = false;

    /**
     * The default value for allowing degraded printing of the document (disabled).
     */
    public static final boolean ALLOW_DEGRADED_PRINTING_DEFAULT = false;

    /**
     * The default value for allowing the form to be filled in (disabled).
     */
    public static final boolean ALLOW_FILL_IN_DEFAULT = false;

    /**
     * The default value for allowing modifications to the content (disabled).
     */
    public static final boolean ALLOW_MODIFY_CONTENTS_DEFAULT = false;

    /**
     * The default value for allowing the document to be printed (disabled).
     */
    public static final boolean ALLOW_PRINTING_DEFAULT = false;

    /**
     * The default value for allowing use of screen reader devices (disabled).
     */
    public static final boolean ALLOW_SCREEN_READERS_DEFAULT = false;

    /**
     * The default viewer preferences (No preferences).
     */
    public static final int VIEWER_PREFERENCES_DEFAULT = 0;

    /**
     * Reverses the pages in the document.
     */
    public static final String PAGE_ORDER_REVERSE = "REVERSE";

    /**
     * Only prints the odd pages in the document.
     */
    public static final String PAGE_ORDER_ODD = "ODD";

    /**
     * Only prints the even pages in the document.
     */
    public static final String PAGE_ORDER_EVEN = "EVEN";

    /**
     * Arrange pages for booklet printing.
     */
    public static final String PAGE_ORDER_BOOKLET = "BOOKLET";

    /**
     * Arrange pages for booklet printing, right-to-left.
     */
    public static final String PAGE_ORDER_BOOKLET_RTL = "BOOKLET_RTL";

    /**
     * Place initial page into the top left position; directions first right, then down.
     */
    public static final int PAGES_PER_SHEET_DIRECTION_RIGHT_DOWN = 0;

    /**
     * Place initial page into the top right position; directions first left, then down.
     */
    public static final int PAGES_PER_SHEET_DIRECTION_LEFT_DOWN = 1;

    /**
     * Place initial page into the bottom left position; directions first right, then up.
     */
    public static final int PAGES_PER_SHEET_DIRECTION_RIGHT_UP = 2;

    /**
     * Place initial page into the bottom right position; directions first left, then up.
     */
    public static final int PAGES_PER_SHEET_DIRECTION_LEFT_UP = 3;

    /**
     * Place initial page into the top left position; directions first down, then right.
     */
    public static final int PAGES_PER_SHEET_DIRECTION_DOWN_RIGHT = 4;

    /**
     * Place initial page into the top right position; directions first down, then left.
     */
    public static final int PAGES_PER_SHEET_DIRECTION_DOWN_LEFT = 5;

    /**
     * Place initial page into the bottom left position; directions first up, then right.
     */
    public static final int PAGES_PER_SHEET_DIRECTION_UP_RIGHT = 6;

    /**
     * Place initial page into the bottom right position; directions first up, then left.
     */
    public static final int PAGES_PER_SHEET_DIRECTION_UP_LEFT = 7;

    // PDF append
    public static final int MERGE_MODE_APPEND = 1;

    // PDF prepend
    public static final int MERGE_MODE_PREPEND = 2;

    // Overlay
    public static final int MERGE_MODE_OVERLAY = 3;

    // Overlay below
    public static final int MERGE_MODE_OVERLAY_BELOW = 4;

    // No repeat of overlay page
    public static final int OVERLAY_REPEAT_NONE = 0;

    // Repeat last overlay page
    public static final int OVERLAY_REPEAT_LAST_PAGE = 1;

    // Repeat all overlay pages
    public static final int OVERLAY_REPEAT_ALL_PAGES = 2;

    public static final String MERGE_URL_DEFAULT = null;

    public static final String[] MERGE_URLS_DEFAULT = null;

    public static final byte[] MERGE_BYTE_ARRAY_DEFAULT = null;

    public static final byte[][] MERGE_BYTE_ARRAYS_DEFAULT = null;

    public static final boolean MERGE_BEFORE_PDF_DEFAULT = false;

    /**
     * The default logger (none).
     */
    public static final Logger LOGGER_DEFAULT = null;

    // viewer sub-preferences

    /**
     * Page Layout: Do not scroll continuously; display one page at a time.
     */
    public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_SINGLE_PAGE = 1;

    /**
     * Page Layout: Display the pages in one column.
     */
    public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_ONE_COLUMN = 2;

    /**
     * Page Layout: Display the pages in two columns, with odd-numbered pages on the left.
     */
    public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_TWO_COLUMN_LEFT = 4;

    /**
     * Page Layout: Display the pages in two columns, with odd-numbered pages on the right.
     */
    public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_TWO_COLUMN_RIGHT = 8;

    /**
     * Page Layout: Display the pages two at a time, with odd-numbered pages on the left.
     */
    public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_TWO_PAGE_LEFT = 16;

    /**
     * Page Layout: Display the pages two at a time, with odd-numbered pages on the right.
     */
    public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_TWO_PAGE_RIGHT = 32;

    /**
     * Page Mode: Neither document outline nor thumbnail images visible.
     */
    public static final int VIEWER_PREFERENCES_PAGE_MODE_USE_NONE = 64;

    /**
     * Page Mode: Document outline visible.
     */
    public static final int VIEWER_PREFERENCES_PAGE_MODE_USE_OUTLINES = 128;

    /**
     * Page Mode: Thumbnail images visible.
     */
    public static final int VIEWER_PREFERENCES_PAGE_MODE_USE_THUMBS = 256;

    /**
     * Page Mode: Full-screen mode, with no menu bar, window controls, or any other window visible.
     */
    public static final int VIEWER_PREFERENCES_PAGE_MODE_FULLSCREEN = 512;

    /**
     * Page Mode: Optional content group (OCG) panel visible.
     */
    public static final int VIEWER_PREFERENCES_PAGE_MODE_USE_OC = 1024;

    /**
     * Page Mode: Attachments panel visible.
     */
    public static final int VIEWER_PREFERENCES_PAGE_MODE_USE_ATTACHMENTS = 2048;

    /**
     * Hide the viewer application's tool bars when the document is active.
     */
    public static final int VIEWER_PREFERENCES_HIDE_TOOLBAR = 4096;

    /**
     * Hide the viewer application's menu bar when the document is active.
     */
    public static final int VIEWER_PREFERENCES_HIDE_MENUBAR = 8192;

    /**
     * Hide user interface elements in the document's window (such as scroll bars and navigation controls).
     */
    public static final int VIEWER_PREFERENCES_HIDE_WINDOW_UI = 16384;

    /**
     * Resize the document's window to fit the size of the first displayed page.
     */
    public static final int VIEWER_PREFERENCES_FIT_WINDOW = 32768;

    /**
     * Position the document's window in the center of the screen.
     */
    public static final int VIEWER_PREFERENCES_CENTER_WINDOW = 65536;

    /**
     * Display the document's title in the window's title bar.
     */
    public static final int VIEWER_PREFERENCES_DISPLAY_DOC_TITLE = 131072;

    /**
     * Non-fullscreen Page Mode: Neither document outline nor thumbnail images visible.
     */
    public static final int VIEWER_PREFERENCES_NON_FULLSCREEN_PAGE_MODE_USE_NONE = 1 << 18;

    /**
     * Non-fullscreen Page Mode: Document outline visible.
     */
    public static final int VIEWER_PREFERENCES_NON_FULLSCREEN_PAGE_MODE_USE_OUTLINES = 1 << 19;

    /**
     * Non-fullscreen Page Mode: Thumbnail images visible.
     */
    public static final int VIEWER_PREFERENCES_NON_FULLSCREEN_PAGE_MODE_USE_THUMBS = 1 << 20;

    /**
     * Non-fullscreen Page Mode: Optional content group panel visible.
     */
    public static final int VIEWER_PREFERENCES_NON_FULLSCREEN_PAGE_MODE_USE_OC = 1 << 21;

    /**
     * The predominant reading order is left to right.
     */
    public static final int VIEWER_PREFERENCES_DIRECTION_L2R = 1 << 22;

    /**
     * The predominant reading order is right to left.
     */
    public static final int VIEWER_PREFERENCES_DIRECTION_R2L = 1 << 23;

    /**
     * The print dialog shall indicate that no scaling shall be applied.
     */
    public static final int VIEWER_PREFERENCES_PRINTSCALING_NONE = 1 << 24;

    /**
     * The print dialog shall indicate that the application's default scaling shall be applied.
     */
    public static final int VIEWER_PREFERENCES_PRINTSCALING_APPDEFAULT = 1 << 25;

    /**
     * The document shall be printed by printing in simplex (single-sided).
     */
    public static final int VIEWER_PREFERENCES_DUPLEX_SIMPLEX = 1 << 26;

    /**
     * The document shall be printed by printing in duplex (double sided) with short-edge binding.
     */
    public static final int VIEWER_PREFERENCES_DUPLEX_FLIP_SHORT_EDGE = 1 << 27;

    /**
     * The document shall be printed by printing in duplex (double sided) with long-edge binding.
     */
    public static final int VIEWER_PREFERENCES_DUPLEX_FLIP_LONG_EDGE = 1 << 28;

    /**
     * Pick tray by paper size, feature off.
     */
    public static final int VIEWER_PREFERENCES_PICKTRAYBYPDFSIZE_FALSE = 1 << 29;

    /**
     * Pick tray by paper size, feature on.
     */
    public static final int VIEWER_PREFERENCES_PICKTRAYBYPDFSIZE_TRUE = 1 << 30;

    // processing sub-preferences

    /**
     * Apply tweaks to decrease memory consumption for images.
     */
    public static final int PROCESSING_PREFERENCES_SAVE_MEMORY_IMAGES = 0x1;

    public static final int COLOR_SPACE_RGB = ColorSpaces.RGB;

    /**
     * A CMYK four channel color space.
     */
    public static final int COLOR_SPACE_CMYK = ColorSpaces.CMYK;

    /**
     * The color space used to output data.
     */
    public static final int COLOR_SPACE_DEFAULT = COLOR_SPACE_RGB;

    // Constants - Exceeding Content flags

    /**
     * No exceeding content will be reported.
     */
    public static final int EXCEEDING_CONTENT_ANALYZE_NONE = 0;

    /**
     * Exceeding content (inline content) will be reported.
     */
    public static final int EXCEEDING_CONTENT_ANALYZE_CONTENT = 1;

    /**
     * Exceeding content (inline content and fitted static boxes) will be reported.
     */
    public static final int EXCEEDING_CONTENT_ANALYZE_CONTENT_AND_STATIC_BOXES = 2;

    /**
     * Exceeding content (inline content and all boxes) will be reported.
     */
    public static final int EXCEEDING_CONTENT_ANALYZE_CONTENT_AND_BOXES = 3;

    /**
     * No exceeding content will be reported.
     */
    public static final int EXCEEDING_CONTENT_AGAINST_NONE = 0;

    /**
     * Exceeding content against pageborder will be reported.
     */
    public static final int EXCEEDING_CONTENT_AGAINST_PAGE_BORDERS = 1;

    /**
     * Exceeding content against page content edge will be reported.
     */
    public static final int EXCEEDING_CONTENT_AGAINST_PAGE_CONTENT = 2;

    /**
     * Exceeding content against parent will be reported.
     */
    public static final int EXCEEDING_CONTENT_AGAINST_PARENT = 3;

    // Conformance

    /**
     * No additional conformance requirements.
     */
    public static final int CONFORMANCE_PDF = 0;

    /**
     * PDF/A-1a.
     */
    public static final int CONFORMANCE_PDFA1A = CONFORMANCE_PDF + 1;

    /**
     * PDF/A-3a.
     */
    public static final int CONFORMANCE_PDFA3A = CONFORMANCE_PDF + 2;

    /**
     * PDF/A deprecated synonym for PDF/A-1a.
     *
     * @deprecated
     */
    @Deprecated
    public static final int CONFORMANCE_PDFA = CONFORMANCE_PDFA1A;

    // Output Format

    /**
     * PDF
     */
    public static final int OUTPUT_FORMAT_PDF = 0;

    /**
     * JPEG
     */
    public static final int OUTPUT_FORMAT_JPEG = 1;

    /**
     * PNG
     */
    public static final int OUTPUT_FORMAT_PNG = 2;

    /**
     * PNG transparent, with alpha channel
     */
    public static final int OUTPUT_FORMAT_PNG_TRANSPARENT = 3;

    /**
     * BMP
     */
    public static final int OUTPUT_FORMAT_BMP = 4;

    /**
     * GIF
     */
    public static final int OUTPUT_FORMAT_GIF = 5;

    /**
     * PNG AI
     */
    public static final int OUTPUT_FORMAT_PNG_AI = 6;

    /**
     * PNG AI transparent
     */
    public static final int OUTPUT_FORMAT_PNG_TRANSPARENT_AI = 7;

    /**
     * TIFF using LZW compresson
     */
    public static final int OUTPUT_FORMAT_TIFF_LZW = 8;

    /**
     * TIFF using PackBits compression
     */
    public static final int OUTPUT_FORMAT_TIFF_PACKBITS = 9;

    /**
     * TIFF without compression
     */
    public static final int OUTPUT_FORMAT_TIFF_UNCOMPRESSED = 10;

    /**
     * TIFF using CCITT compression scheme 1D
     */
    public static final int OUTPUT_FORMAT_TIFF_CCITT_1D = 11;

    /**
     * TIFF using CCITT compression scheme Group 3
     */
    public static final int OUTPUT_FORMAT_TIFF_CCITT_GROUP_3 = 12;

    /**
     * TIFF using CCITT compression scheme Group 4
     */
    public static final int OUTPUT_FORMAT_TIFF_CCITT_GROUP_4 = 13;

    //*************************************************************************
    // Members
    //*************************************************************************

    /**
     * The license key - Null means demo.
     */
    private String licenseKey = LICENSE_KEY_DEFAULT;

    /**
     * Whether font registration is disabled.
     */
    private boolean disableFontRegistration = DISABLE_FONT_REGISTRATION_DEFAULT;

    /**
     * Whether system fonts are disabled.
     */
    private boolean disableSystemFonts = DISABLE_SYSTEM_FONTS_DEFAULT;

    /**
     * Should the font cache be used.
     */
    private boolean cacheFonts = CACHE_FONTS_DEFAULT;

    /**
     * The path of the font cache.
     */
    private String fontCachePath = FONT_CACHE_PATH_DEFAULT;

    /**
     * Path containing the fonts.
     */
    private String fontDirectory = FONT_DIRECTORY_DEFAULT;

    /**
     * Paths containing the fonts.
     */
    private List<String> fontDirectories;

    /**
     * List of FontFaceRules.
     */
    private List<FontFaceRule> fontFaceRules;

    /**
     * Logging level output (-1 to 4).
     */
    private int logLevel = LOG_LEVEL_DEFAULT;

    /**
     * Throw license Exceptions.
     */
    private boolean throwLicenseExceptions = false;

    /**
     * The base URL to the document.
     */
    private String baseUrl = BASE_URL_DEFAULT;

    /**
     * Processing an XSLT document.
     */
    private boolean xsltMode = XSLT_MODE_DEFAULT;

    /**
     * The encoding of the document.
     */
    private String encoding = ENCODING_DEFAULT;

    /**
     * Cleanup tool to fix invalid HTML.
     */
    private int cleanupTool = CLEANUP_DEFAULT;

    /**
     * The type of the document to convert.
     */
    private int documentType = DOCTYPE_DEFAULT;

    /**
     * Uses the same constants and range as the input document type.
     */
    private int postTransformationDocumentType = DOCTYPE_DEFAULT;

    /**
     * List of user stylesheets
     */
    private ArrayList<StylesheetEntry> userStyleSheets = new ArrayList<StylesheetEntry>();

    /**
     * List of integration stylesheets
     */
    private ArrayList<StylesheetEntry> integrationStyleSheets = new ArrayList<StylesheetEntry>();

    /**
     * List of XSLT stylesheets
     */
    private ArrayList<XsltSheet> xsltStyleSheets = new ArrayList<XsltSheet>();

    /**
     * List of head JavaScripts
     */
    private ArrayList<JSScriptInfo> headScripts = new ArrayList<JSScriptInfo>();

    /**
     * List of footer JavaScripts
     */
    private ArrayList<JSScriptInfo> footScripts = new ArrayList<JSScriptInfo>();

    /**
     * The javaScript Mode.
     */
    private int javaScriptMode = JAVASCRIPT_MODE_DEFAULT;

    /**
     * The https mode.
     */
    private int httpsMode = HTTPS_MODE_DEFAULT;

    // Language Options

    /**
     * The name of the person that created the document.
     */
    private String author = AUTHOR_DEFAULT;

    /**
     * The creator of the document.
     */
    private String creator = CREATOR_DEFAULT;

    /**
     * The keywords associated with the document.
     */
    private String keywords = KEYWORDS_DEFAULT;

    /**
     * The title of the document.
     */
    private String title = TITLE_DEFAULT;

    /**
     * The document's subject.
     */
    private String subject = SUBJECT_DEFAULT;

    private String defaultLanguage = DOCUMENT_DEFAULT_LANGUAGE_DEFAULT;

    /**
     * The encryption mode.
     */
    private int encryption = ENCRYPTION_DEFAULT;

    /**
     * Whether or not the document should be compressed.
     */
    private boolean fullCompression = FULL_COMPRESSION_DEFAULT;

    /**
     * The owner password.
     */
    private String ownerPassword = OWNER_PASSWORD_DEFAULT;

    /**
     * The user password.
     */
    private String userPassword = USER_PASSWORD_DEFAULT;


    /**
     * Keep links in document.
     */
    private boolean addLinks = ADD_LINKS_DEFAULT;

    /**
     * Keep bookmarks in document.
     */
    private boolean addBookmarks = ADD_BOOKMARKS_DEFAULT;

    /**
     * Create PDF as tagged document.
     */
    private boolean addTags = ADD_TAGS_DEFAULT;

    /**
     * Keep comments in document.
     */
    private boolean addComments = ADD_COMMENTS_DEFAULT;

    /**
     * Add preview images.
     */
    private boolean addPreviewImages = ADD_PREVIEW_IMAGES_DEFAULT;

    /**
     * Keep attachments in document.
     */
    private boolean addAttachments = ADD_ATTACHMENTS_DEFAULT;

    /**
     * Add the overprint flag.
     */
    private boolean addOverprint = ADD_OVERPRINT_DEFAULT;

    /**
     * Prompt the print dialog.
     */
    private boolean printDialogPrompt = PRINT_DIALOG_PROMPT_DEFAULT;

    /**
     * Append log messages to the document.
     */
    private boolean appendLog = APPEND_LOG_DEFAULT;

    /**
     * Allow the modifying of annotations.
     */
    private boolean allowAnnotations = ALLOW_ANNOTATIONS_DEFAULT;

    /**
     * Allow the assembling of the document.
     */
    private boolean allowAssembly = ALLOW_ASSEMBLY_DEFAULT;

    /**
     * Allow the copying of text.
     */
    private boolean allowCopy = ALLOW_COPY_DEFAULT;

    /**
     * Allow degraded printing.
     */
    private boolean allowDegradedPrinting = ALLOW_DEGRADED_PRINTING_DEFAULT;

    /**
     * Allow filling in forms.
     */
    private boolean allowFillIn = ALLOW_FILL_IN_DEFAULT;

    /**
     * Allow modification of contents.
     */
    private boolean allowModifyContents = ALLOW_MODIFY_CONTENTS_DEFAULT;

    /**
     * Allow printing of document.
     */
    private boolean allowPrinting = ALLOW_PRINTING_DEFAULT;

    /**
     * Allow the usage of screen readers with the document.
     */
    private boolean allowScreenReaders = ALLOW_SCREEN_READERS_DEFAULT;

    /**
     * Disable embedding of fonts in document.
     */
    private boolean disableFontEmbedding = false;

    /**
     * Names of the fallback fonts.
     */
    private String[] fontFallback = null;

    // Conversion Mode Options

    /**
     * Pixels per inch of CSS.
     */
    private int pixelsPerInch = 96;

    /**
     * Activate shrink to fit pixels per inch.
     */
    private boolean pixelsPerInchShrinkToFit = false;

   // Pages per sheet properties

   private boolean pagesPerSheetEnabled = false;
   /**
    * These values are used only after setPagesPerSheetProperties has turned the layout on.
    */
   private int pagesPerSheetColumns = 0;
   private int pagesPerSheetRows = 0;
   private String sheetSize = null;
   private String sheetMargin = null;
   private String sheetStyle = null;
   private int sheetDirection = 0;

    // Output Options

    /**
     * The basic viewer preferences for the document.
     */
    private int viewerPreferences = VIEWER_PREFERENCES_DEFAULT;

    /**
     * The conformance level.
     */
    private int conformance = CONFORMANCE_PDF;

    /**
     * The default colour space to use in the PDF.
     */
    private int defaultColorSpace = COLOR_SPACE_DEFAULT;

    private String outputIntentName = null;

    private String outputIntentUrl = null;

    private byte[] outputIntentBytes = null;

    private int processingPreferences = 0;

    private String pageOrder = null;

    private String authUser = null;

    private String authPassword = null;

    private Map<String, String> requestHeaders = null;

    private Map<String, String> cookies = null;

    // SignPDF Properties

    private String signingKeystore;

    private String signingKeystorePassword;

    private String signingKeyPassword;

    private String signingLocation;

    private int signingMode;

    // Output Format Properties

    private int outputFormat;

    private int outputQuality;

    private int outputOption;


    // Output Non-PDF Properties

    private int continuousOutputStart;

    private int continuousOutputCount;


    // misc

    /**
     * Debug mode.
     */
    private boolean debugMode = false;

    /**
     * The logger.
     */
    private Logger logger = LOGGER_DEFAULT;

    /**
     * An error message if an internal error has occured.
     */
    private String error = null;

    /**
     * The complete log.
     */
    private String log = null;

    /**
     * Exceeding content descriptions.
     */
    private ExceedingContent[] exceedingContents = null;


    /**
     * The number of current pages.
     */
    private int currentPages = 0;

    /**
     * The number of total pages.
     */
    private int totalPages = 0;


    /**
     * The PDF merge source.
     */
    private Object[] mergeSources = null;

    /**
     * The PDF merge mode.
     */
    private int mergeMode = MERGE_MODE_APPEND;

    /**
     * The PDF overlay repeat mode.
     */
    private int overlayRepeat = OVERLAY_REPEAT_NONE;

    /**
     * The ProgressEventListener.
     */
    private java.util.List<ProgressEventListener> progressListeners = null;

    /**
     * The custom document properties passed via API.
     */
    private HashMap<String, String> customDocumentProperties = null;

    /**
     * The custom document attachments passed via API.
     */
    private LinkedList<AttachmentPainter.Attachment> attachments = null;

    /**
     * The document stages requested via API.
     */
    private EnumSet<ConversionBase.DocumentStage> documentStages = null;

    /**
     * Internal exceeding content analyse type specific flags
     */
    private int exceedingContentAnalyze = -1;

    /**
     * Internal exceeding content against type specific flags .
     */
    private int exceedingContentAgainst = -1;

    /**
     * List of protocol handlers.
     */
    private Map<String, URLStreamHandler> protocolHandlers;

	/**
	 * Flag passed to the configuration when rendering from content.
	 */
	private boolean contentRendering = false;

    private InputSource headerSource = new InputSource(ResourceLocations.DEFAULT_HEADER.toString());

    private InputSource watermarkSource = new InputSource(ResourceLocations.DEFAULT_WATERMARK.toString());

    private CommentConfig commentSettings = CommentConfig.DEFAULT;

    private int depth = 1;

    private InputSource footerSource = new InputSource(ResourceLocations.DEFAULT_FOOTER.toString());

    private ChangeConfig changeTracker = ChangeConfig.DEFAULT;

    private int threshold = 3;

    //*************************************************************************
    // Methods
    //*************************************************************************

    // Methods - Configuration - Miscellaneous

    /**
     * Sets the license key.
     * @param licenseKey The license key.
     */
    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    /**
     * Disables font registration.
     * @param disableFontRegistration True to disable.
     */
    public void setDisableFontRegistration(boolean disableFontRegistration) {
        this.disableFontRegistration = disableFontRegistration;
    }

    /**
     * Disables the use of the fonts in the systems at the conversion.
     * @param disableSystemFonts True to disable.
     */
    public void setDisableSystemFonts(boolean disableSystemFonts) {
        this.disableSystemFonts = disableSystemFonts;
    }

    /**
     * Enables the caching of font information
     * @param cacheFonts True to enable.
     */
    public void setCacheFonts(boolean cacheFonts) {
        this.cacheFonts = cacheFonts;
    }

    /**
     * The path of the font cache.
     * @param fontCachePath The file name and path of the cache of fonts.
     */
    public void setFontCachePath(String fontCachePath) {
        this.fontCachePath = fontCachePath;
    }

    /**
     * Specifies the path to the font root directory.
     * @param fontDirectory The path to the location of the custom fonts.
     */
    @Deprecated
    public void setFontDirectory(String fontDirectory) {
        this.fontDirectory = fontDirectory;
    }

    public void addFontDirectory(String directory) {
        // The list is created on first use and keeps the order in which directories were added.
        if (fontDirectories == null) {
            fontDirectories = new LinkedList<String>();
        }
        fontDirectories.add(directory);
    }

    public void addFont(String source, String family, boolean bold, boolean italic) {
        FontFaceRule rule = new FontFaceRule(family);
        rule.setBold(bold);
        rule.setItalic(italic);
        // Each added font is registered as a single truetype source for the given family, weight
        // and style.
        rule.addSource(source, "truetype", true);
        if (fontFaceRules == null) {
            fontFaceRules = new LinkedList<FontFaceRule>();
        }
        fontFaceRules.add(rule);
    }

    public void addFontAlias(String alias, String family, boolean bold, boolean italic) {
        FontFaceRule rule = new FontFaceRule(family);
        rule.setBold(bold);
        rule.setItalic(italic);
        // An alias rule points the family at an existing font name and not at a file.
        rule.addAliasSource(alias);
        if (fontFaceRules == null) {
            fontFaceRules = new LinkedList<FontFaceRule>();
        }
        fontFaceRules.add(rule);
    }

    /**
     * Sets the the level of logging.
     * @param logLevel The amount of logging to provide.
     */
    public void setLogLevel(int logLevel) {
        // A level outside -1 to 4 is ignored silently, and the previous level stays.
        if (isValidLogLevel(logLevel)) {
            this.logLevel = logLevel;
        }
    }


    /**
     * Sets the level of log output concerning exceeding content.
     * @param exceedingContentAnalyze The analyse level which should be used for exceeding content
     * @param exceedingContentAgainst The level which should be used for exceeding content
     */
	public void setLogExceedingContent(int exceedingContentAnalyze, int exceedingContentAgainst)
	{
		this.exceedingContentAnalyze = exceedingContentAnalyze;
		this.exceedingContentAgainst = exceedingContentAgainst;
	}

    /**
     * Determines if an exception will be thrown on invalid license keys.
     * @param throwLicenseExceptions True to throw exceptions.
     */
    public void setThrowLicenseExceptions(boolean throwLicenseExceptions) {
        this.throwLicenseExceptions = throwLicenseExceptions;
    }

    /**
     * Sets the the base URL to the document.
     * @param baseUrl The URL to the document.
     */
    public void setBaseURL(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    /**
     * Toggles the parsing of the input as an XML/XSL pair.
     * @param xsltMode True to enable.
     */
    public void setXSLTMode(boolean xsltMode) {
        this.xsltMode = xsltMode;
    }

    /**
     * Sets the encoding of the document if the input source does not define one.
     * @param encoding The encoding of the document.
     */
    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    /**
     * Sets the cleanup tool.
     * @param cleanupTool The cleanup tool.
     */
    public void setCleanupTool(int cleanupTool) {
        // A value outside 0 to 3 is ignored, and the previous tool stays.
        if (isValidCleanup(cleanupTool)) {
            this.cleanupTool = cleanupTool;
        }
    }

    /**
     * Sets the javaScriptMode.
     * @param javaScriptMode The javaScriptMode.
     */
    public void setJavaScriptMode(int javaScriptMode) {
        // Unlike the log level or cleanup tool, the mode is stored without a range check.
        this.javaScriptMode = javaScriptMode;
    }

    /**
     * Sets the https mode.
     * @param httpsMode The https mode.
     */
    public void setHTTPSMode(int httpsMode) {
        this.httpsMode = httpsMode;
    }


    /**
     * Sets the type of the document to convert.
     * @param documentType The type of the document to convert.
     */
    public void setDocumentType(int documentType) {
        // A value outside 0 to 3 is ignored, and the previous type stays.
        if (isValidDocType(documentType)) {
            this.documentType = documentType;
        }
    }

    /**
     * Sets the type of the document after transformation.
     * @param postTransformationDocumentType The type of the transformed document.
     */
    public void setPostTransformationDocumentType(int postTransformationDocumentType) {
        // Uses the same range check as the input document type.
        if (isValidDocType(postTransformationDocumentType)) {
            this.postTransformationDocumentType = postTransformationDocumentType;
        }
    }

    /**
     * Adds the given stylesheet as user stylesheet.
     * @param inputSource The stylesheet.
     */
    public void addUserStyleSheet(InputSource inputSource) throws IOException
    {
        this.addStyleSheet(inputSource, this.userStyleSheets);
    }

    /**
     * Adds the given stylesheet as integration stylesheet.
     * @param inputSource The stylesheet.
     */
    public void addIntegrationStyleSheet(InputSource inputSource) throws IOException
    {
        this.addStyleSheet(inputSource, this.integrationStyleSheets);
    }

    /**
     * Loads the given stylesheet and adds it to the target list.
     * @param inputSource The document to be added as a stylesheet.
     */
    private void addStyleSheet(final InputSource inputSource, final List<StylesheetEntry> targetList) throws IOException
    {
        // A null source is ignored. Otherwise the CSS is loaded right away, so read errors surface
        // from the add call and not at render time.
        if (inputSource != null) {
        	final CSSSourceLoader loader = new CSSSourceLoader();
        	// The loaded text and its encoding, system ID, title and media are copied into the
        	// entry. The source itself is not kept.
        	final CSSSource cssSource = loader.loadCss(inputSource);

            StylesheetEntry entry = new StylesheetEntry();
            entry.content = cssSource.getDocument();
            entry.encoding = cssSource.getEncoding();
            entry.systemId = cssSource.getSystemId();
            entry.title = cssSource.getTitle();
            entry.media = cssSource.getMedia();
            targetList.add(entry);
        }
    }

    /**
     * Adds a user stylesheet.
     * @param content The content of the stylesheet.
     * @param media The stylesheet media.
     * @param title The stylesheet title.
     * @param systemId The stylesheet system ID.
     */
    public void addUserStyleSheet(String content, String media, String title, String systemId) {
        this.addStyleSheetEntry(content, media, title, systemId, this.userStyleSheets);
    }

    /**
     * Adds an integration stylesheet.
     * @param content The content of the stylesheet.
     * @param media The stylesheet media.
     * @param title The stylesheet title.
     * @param systemId The stylesheet system ID.
     */
    public void addIntegrationStyleSheet(String content, String media, String title, String systemId) {
        this.addStyleSheetEntry(content, media, title, systemId, this.integrationStyleSheets);
    }

    private void addStyleSheetEntry(String content, String media, String title, String systemId, List<StylesheetEntry> targetList) {
        StylesheetEntry entry = new StylesheetEntry();
        entry.content = content;
        entry.media = media;
        entry.title = title;
        entry.systemId = systemId;
        targetList.add(entry);
    }

    /**
     * Removes all userStyleSheets.
     */
    public void removeAllUserStyleSheets() {
        this.userStyleSheets.clear();
    }

    /**
     * Removes all integrationStyleSheets.
     */
    public void removeAllIntegrationStyleSheets() {
        this.integrationStyleSheets.clear();
    }

    /**
     * Adds the given XSLT stylesheet.
     * @param content Content of the xslt stylesheet.
     * @param systemId System Id of the xslt stylesheet.
     */
    public void addXSLTStyleSheet(String content, String systemId) {
    	XsltSheet sheet = new XsltSheet();
    	sheet.content = content;
    	sheet.systemId = systemId;
        this.xsltStyleSheets.add(sheet);
    }

    /**
     * Removes all XSLT StyleSheets.
     */
    public void removeAllXSLTStyleSheets() {
        this.xsltStyleSheets.clear();
    }

    /**
     * Adds a user JavaScript.
     * @param content Content of the JavaScript.
     * @param uri The uri of the file including the JavaScript.
     */
    public void addUserScript(String content, String uri, boolean htmlHead) {
        JSScriptInfo info = new JSScriptInfo(content, uri);
        // Head scripts and footer scripts are kept apart; each list keeps its insertion order.
        if (htmlHead) {
            this.headScripts.add(info);
        } else {
            this.footScripts.add(info);
        }
    }

    /**
     * Removes all user JavaScripts.
     */
    public void removeAllUserScripts() {
        // Both head and footer scripts are cleared together.
        this.headScripts.clear();
        this.footScripts.clear();
    }

    // Methods - Configuration - Language Options

    /**
     * The author of the document.
     * @param author The author's name.
     */
    public void setAuthor(String author) {
        this.author = author;
    }

    /**
     * The creator of the document.
     * @param creator The creator's name.
     */
    public void setCreator(String creator) {
        this.creator = creator;
    }

    /**
     * The keywords associated with the document.
     * @param keywords Keywords
     */
    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /**
     * The document's title.
     * @param title The title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The document's subject.
     * @param subject The subject.
     */
    public void setSubject(String subject) {
        this.subject = subject;
    }

    /**
     * Set a custom document property.
     */
    public void addCustomDocumentProperty(String key, String value) {
        if (customDocumentProperties == null) {
            customDocumentProperties = new HashMap<String, String>();
        }
        // The map is created on first use. A repeated key replaces the earlier value.
        customDocumentProperties.put(key, value);
    }

    /**
     * Add a custom attachment.
     * A filename of the form "#" followed by the name of a document stage
     * (case-insensitive) requests that stage instead of adding an attachment.
     *
     * @param data The raw data of the attachment.
     *
     * @param filename The filename of the attachment
     *
     * @param description A free text as a description.
     *
     * @param mimeType The mime type of the raw data.
     */
    public void addAttachment(byte[] data, String filename, String description, String mimeType) {

      // identifiers for document stages
      //
      ConversionBase.DocumentStage documentStage = null;

      // A filename is lowercased before it is compared, so "#NAME" and "#name" both select the
      // same document stage. The lowercased name is also the one stored for an ordinary
      // attachment.
      if (filename != null) {
        filename = filename.toLowerCase();
        ConversionBase.DocumentStage[] stages = ConversionBase.DocumentStage.values();
        for (ConversionBase.DocumentStage stage : stages) {
          if (("#" + stage.name().toLowerCase()).equals(filename)) {
            documentStage = stage;
            break;
          }
        }
      }

      // A stage request adds no attachment, and its data, description and mime type are ignored.
      // Asking for the same stage twice is harmless because the set keeps each stage once.
      if (documentStage != null) {
        if(documentStages == null) {
            // EnumSet.of returns a mutable set, so later stages can be added to it.
            documentStages = EnumSet.of(documentStage);
        } else {
            documentStages.add(documentStage);
        }
      } else {
        if (attachments == null) {
            attachments = new LinkedList<AttachmentPainter.Attachment>();
        }
        attachments.add(new AttachmentPainter.Attachment(data, filename, description, mimeType));
      }
    }

    /**
     * The default language of the document.
     * @param defaultLanguage The language to default to.
     */
    public void setDocumentDefaultLanguage(String defaultLanguage) {
        this.defaultLanguage = defaultLanguage;
    }

    // Methods - Configuration - Output Options

    /**
     * Specifies encryption strength.
     * @param encryption The strength of the encryption.
     */
    public void setEncryption(int encryption) {
        // A value outside 0 to 2 is ignored, and the previous strength stays.
        if (isValidEncryption(encryption)) {
            this.encryption = encryption;
        }
    }

    /**
     * Full Compression.
     * @param fullCompression Full Compression.
     */
    public void setFullCompression(boolean fullCompression) {
        this.fullCompression = fullCompression;
    }

    /**
     * Owner Password for PDF Encryption.
     * @param ownerPassword Owner Password for PDF Encryption
     */
    public void setOwnerPassword(String ownerPassword) {
        this.ownerPassword = ownerPassword;
    }

    /**
     * User Password for PDF Encryption.
     * @param userPassword User Password for PDF Encryption
     */
    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    /**
     * Sets the behaviour of links.
     * @param addLinks True to preserve links (if applicable) in the document.
     */
    public void setAddLinks(boolean addLinks) {
        this.addLinks = addLinks;
    }

    /**
     * Sets the behaviour of bookmarks.
     * @param addBookmarks True to preserve bookmarks in the document.
     */
    public void setAddBookmarks(boolean addBookmarks) {
        this.addBookmarks = addBookmarks;
    }

    /**
     * Sets the behaviour of tags.
     * @param addTags True to add tags.
     */
    public void setAddTags(boolean addTags) {
        this.addTags = addTags;
    }

    /**
     * Sets the behaviour of comments.
     * @param addComments True to preserve comments in the document.
     */
    public void setAddComments(boolean addComments) {
        this.addComments = addComments;
    }

    /**
     * Set behaviour of preview images.
     * @param addPreviewImages True to add preview images.
     */
    public void setAddPreviewImages(boolean addPreviewImages) {
        this.addPreviewImages = addPreviewImages;
    }

    /**
     * Sets the behaviour of attachments.
     * @param addAttachments True to preserve attachments in the document.
     */
    public void setAddAttachments(boolean addAttachments) {
        this.addAttachments = addAttachments;
    }

    /**
     * Adds an overprint flag.
     * @param addOverprint Enables or disables adding of overprint.
     */
    public void setAddOverprint(boolean addOverprint) {
        this.addOverprint = addOverprint;
    }

    public void setPrintDialogPrompt(boolean printDialogPrompt) {
        this.printDialogPrompt = printDialogPrompt;
    }

    public void setAppendLog(boolean appendLog) {
        this.appendLog = appendLog;
    }

    public void setAllowAnnotations(boolean allowAnnotations) {
        this.allowAnnotations = allowAnnotations;
    }

    public void setAllowAssembly(boolean allowAssembly) {
        this.allowAssembly = allowAssembly;
    }

    public void setAllowCopy(boolean allowCopy) {
        this.allowCopy = allowCopy;
    }

    public void setAllowDegradedPrinting(boolean allowDegradedPrinting) {
        this.allowDegradedPrinting = allowDegradedPrinting;
    }

    public void setAllowFillIn(boolean allowFillIn) {
        this.allowFillIn = allowFillIn;
    }

    public void setAllowModifyContents(boolean allowModifyContents) {
        this.allowModifyContents = allowModifyContents;
    }

    public void setAllowPrinting(boolean allowPrinting) {
        this.allowPrinting = allowPrinting;
    }

    public void setAllowScreenReaders(boolean allowScreenReaders) {
        this.allowScreenReaders = allowScreenReaders;
    }

    public void setDisableFontEmbedding(boolean disableFontEmbedding) {
        this.disableFontEmbedding = disableFontEmbedding;
    }

    public void setFontFallback(final String[] fontFallback) {
        this.fontFallback = fontFallback;
    }

    // Methods - Configuration - Conversion Mode Options

    public void setPixelsPerInch(int pixelsPerInch) {
        this.pixelsPerInch = pixelsPerInch;
    }

    public void setPixelsPerInchShrinkToFit(boolean pixelsPerInchShrinkToFit) {
        this.pixelsPerInchShrinkToFit = pixelsPerInchShrinkToFit;
    }

    // Methods - Configuration - Processing Options

    public void setMergeMode(int mergeMode) {
        this.mergeMode = mergeMode;
    }

    public void setMergeURL(String mergeUrl) {
        if (mergeUrl != null) {
            // A null URL leaves the current merge sources unchanged. A single URL becomes a
            // one-element list.
            setMergeURLs(new String[]{mergeUrl});
        }
    }

    public void setMergeURLs(String[] mergeUrls) {
        // A null or empty array is ignored. URL and byte sources share one field, so setting
        // either one replaces the other.
        if (!CollectionUtil.isArrayEmpty(mergeUrls)) {
            this.mergeSources = mergeUrls;
        }
    }

    public void setMergeByteArray(byte[] mergeBytes) {
        if (mergeBytes != null) {
            // A null array leaves the current merge sources unchanged.
            setMergeByteArrays(new byte[][]{mergeBytes});
        }
    }

    public void setMergeByteArrays(byte[][] mergeBytes) {
        if (!CollectionUtil.isArrayEmpty(mergeBytes)) {
            this.mergeSources = mergeBytes;
        }
    }

    @Deprecated
    public final void setMergeBeforePDF(boolean mergeBeforePDF) {
        // The deprecated flag maps true to prepend and false to append, and it overwrites any mode
        // set earlier.
        if (mergeBeforePDF) {
            mergeMode = MERGE_MODE_PREPEND;
        }
        else {
            mergeMode = MERGE_MODE_APPEND;
        }
    }

    /**
     * The value is stored as passed, without a range check.
     */
    public void setOverlayRepeat(int overlayRepeat) {
        this.overlayRepeat = overlayRepeat;
    }

    public void setPageOrder(final String pageOrder) {
        this.pageOrder = pageOrder;
    }


    public void setPagesPerSheetProperties(int columns, int rows, String size, String margin, String style, int direction) {
        // A sheet layout is turned on only when both columns and rows are at least 1. Once turned
        // on it stays on for this instance, because no call here sets it back to false. The
        // remaining values are stored even when the layout is not turned on.
        if (columns >= 1 && rows >= 1) {
            pagesPerSheetEnabled = true;
        }
        this.pagesPerSheetColumns = columns;
        this.pagesPerSheetRows = rows;
        this.sheetSize = size;
        this.sheetMargin = margin;
        this.sheetStyle = style;
        this.sheetDirection = direction;
    }

    public void setBookletMode(String sheetSize, String sheetMargin, boolean rightToLeft) {
        if (StringUtils.isEmpty(sheetSize)) {
            // Null or empty sheet size falls back to this size before the layout is stored.
            sheetSize = "A4 landscape"; //$NON-NLS-1$
        }
        if (rightToLeft) {
            setPageOrder(PAGE_ORDER_BOOKLET_RTL);
        } else {
            setPageOrder(PAGE_ORDER_BOOKLET);
        }
        // Booklet printing always uses two columns and one row. The initial page goes into the top
        // right position and pages run left, then down.
        setPagesPerSheetProperties(2, 1, sheetSize, sheetMargin, null, PAGES_PER_SHEET_DIRECTION_LEFT_DOWN);
    }


    // Methods - Configuration - Output Options

    public void setViewerPreferences(int viewerPreferences) {
        // Preferences are bit flags and are combined with bitwise OR. For example, outlines (128)
        // plus the document title (131072) gives 131200.
        this.viewerPreferences = viewerPreferences;
    }

    /**
     * The value is stored as passed, without a range check.
     */
    public void setConformance(int conformance) {
        this.conformance = conformance;
    }

    public void setDefaultColorSpace(int defaultColorSpace) {
        this.defaultColorSpace = defaultColorSpace;
    }

    public void setOutputIntentFromURL(String profile, String URL) {
        this.outputIntentName = profile;
        this.outputIntentUrl = URL;
        // A URL and bytes are mutually exclusive; whichever was set last wins.
        this.outputIntentBytes = null;
    }

    public void setOutputIntentFromByteArray(String profile, byte[] bytes) {
        this.outputIntentName = profile;
        this.outputIntentBytes = bytes;
        // Setting bytes clears a previously set URL.
        this.outputIntentUrl = null;
    }

    public void setProcessingPreferences(int processingPreferences) {
        this.processingPreferences = processingPreferences;
    }

    public void setAuthenticationCredentials(String user, String password) {
        this.authUser = user;
        this.authPassword = password;
    }

    public void setRequestHeader(String key, String value) {
        if (this.requestHeaders == null) {
            requestHeaders = new StringKeyMap<String>();
        }

        // The map is created on first use. A repeated key replaces the earlier value.
        requestHeaders.put(key, value);
    }

    public void setCookie(String name, String value) {
        // Name and value are URL-encoded first. setRawCookie stores them exactly as given.
        setRawCookie(UrlUtil.encodeUrlComponent(name), UrlUtil.encodeUrlComponent(value));
    }

    public void setRawCookie(String name, String value) {
        if (this.cookies == null) {
            cookies = new HashMap<String, String>();
        }
        // A cookie with a name already present replaces the earlier value.
        cookies.put(name, value);
    }

    public void setSignPDF(String keyStore, String keyStorePassword, String keyPassword, String location, int mode) {
        this.signingKeystore = keyStore;
        this.signingKeystorePassword = keyStorePassword;
        this.signingKeyPassword = keyPassword;
        this.signingLocation = location;
        this.signingMode = mode;
    }

    // Methods - Configuration - Output Format Options

    public void setOutputFormat(int outputFormat, int quality, int option) {
        this.outputFormat = outputFormat;
        this.outputQuality = quality;
        this.outputOption = option;
    }

    public void setContinuousOutput(int cacheSize, int maxThreads) {
        this.continuousOutputStart = cacheSize;
        this.continuousOutputCount = maxThreads;
    }

    // Methods - Configuration - Debug Options

    public void enableDebugMode() {
        debugMode = true;
    }


    //
    // Conversion with result
    //

    private RenderConfiguration createConfiguration() {
        RenderConfiguration configuration = new RenderConfiguration();

        // The license key is passed as a character stream built from the string. With no key set,
        // none is handed over.
        if (licenseKey != null) {
        	// the license key is passed on as a character stream
        	configuration.setLicense(new org.xml.sax.InputSource(new StringReader(licenseKey)));
        }

        configuration.setSubject(authUser);
        configuration.setKeywords(authPassword);
        configuration.setMetaTags(requestHeaders);
        configuration.setAttributes(cookies);
        configuration.setFullPage(disableFontRegistration);
        configuration.setLandscape(disableSystemFonts);
        configuration.setUseCache(cacheFonts);
        configuration.setUserStyle(fontCachePath);
        configuration.setSystemKey(fontDirectory);
        configuration.setFontNames(fontDirectories);
        configuration.setEntries(fontFaceRules);
        configuration.setOutputName(baseUrl);
        configuration.setPrintable(xsltMode);
        configuration.setJpegQuality(cleanupTool);
        configuration.setMaxPages(documentType);
        configuration.setStartPage(postTransformationDocumentType);

        //
        // iterate over user stylesheets
        //
        int index = 0;
        int length = userStyleSheets.size();
        while(index < length) {
        	final InputSourceExt inputSourceExt = new InputSourceExt();
        	final StylesheetEntry entry = (StylesheetEntry)userStyleSheets.get(index++);

        	// An empty or null content gives no character stream, so the sheet is described only
        	// by its URI, encoding, media and title.
        	if (StringUtils.isNotEmpty(entry.content)) {
            	inputSourceExt.setCharacterStream(entry.content);
        	}

        	inputSourceExt.setEncoding(entry.encoding);
        	inputSourceExt.setMedia(entry.media);
        	inputSourceExt.setTitle(entry.title);
        	inputSourceExt.setURI(entry.systemId);

        	// User sheets are added in the order they were registered, and integration sheets
        	// follow them.
        	configuration.addAuthorSheet(inputSourceExt);
        }

        //
        // iterate over integration stylesheets
        //
        index = 0;
        length = integrationStyleSheets.size();
        while(index < length) {
        	final InputSourceExt inputSourceExt = new InputSourceExt();
        	final StylesheetEntry entry = (StylesheetEntry)integrationStyleSheets.get(index++);

        	if (StringUtils.isNotEmpty(entry.content)) {
            	inputSourceExt.setCharacterStream(entry.content);
        	}

        	inputSourceExt.setEncoding(entry.encoding);
        	inputSourceExt.setMedia(entry.media);
        	inputSourceExt.setTitle(entry.title);
        	inputSourceExt.setURI(entry.systemId);

        	configuration.addUserSheet(inputSourceExt);
        }

        //
        // iterate over XSLT stylesheets
        //
        index = 0;
        length = xsltStyleSheets.size();
        while(index < length) {
        	final StreamSource streamSource = new StreamSource();
            final XsltSheet xsltSheet = (XsltSheet)xsltStyleSheets.get(index++);

            // Without content, the XSLT source carries only its system ID.
            if(!StringUtils.isEmpty(xsltSheet.content)) {
            	streamSource.setReader(new StringReader(xsltSheet.content));
            }

            streamSource.setSystemId(xsltSheet.systemId);

            configuration.addXmlSource(streamSource);
        }

        //
        // add user JavaScripts
        //
        configuration.setHeadScripts(headScripts);
        configuration.setFootScripts(footScripts);

        configuration.setTitle(userPassword);
        configuration.setProducer(author);
        configuration.setCreatorName(creator);
        configuration.setHeaders(keywords);
        configuration.setCreator(title);
        configuration.setLocale(subject);
        configuration.setDefaultLanguage(defaultLanguage);

        configuration.setDpi(encryption);
        configuration.setDebug(fullCompression);
        configuration.setAuthor(ownerPassword);
        configuration.setCompress(addLinks);
        configuration.setEncrypt(addBookmarks);
        configuration.setWatermark(addAttachments);
        configuration.setValidate(addOverprint);
        configuration.setEmbedFonts(addTags);
        configuration.setTagged(addComments);
        configuration.setInteractive(addPreviewImages);
        configuration.setStrict(printDialogPrompt);
        configuration.setLinkify(appendLog);
        configuration.setHideToolbar(allowAnnotations);
        configuration.setAutoRotate(allowAssembly);
        configuration.setHideMenus(allowCopy);
        configuration.setDebugOutput(allowDegradedPrinting);
        configuration.setPrintScaling(allowFillIn);
        configuration.setAllowJavaScript(allowModifyContents);
        configuration.setSplitPages(allowPrinting);
        configuration.setUseRuntime(allowScreenReaders);
        configuration.setWidth(viewerPreferences);
        configuration.setHeight(conformance);
        configuration.setColorSpace(defaultColorSpace);
        configuration.setStylesheet(outputIntentName);
        configuration.setPdfVersion(outputIntentUrl);
        configuration.setContent(outputIntentBytes);
        configuration.setPageOffset(processingPreferences);
        configuration.setBaseUri(pageOrder);
        configuration.setProxy(signingKeystore, signingKeystorePassword, signingKeyPassword, signingLocation, signingMode);
        configuration.setTrackChanges(disableFontEmbedding);
        configuration.setFontFiles(fontFallback);
        configuration.setResolution(pixelsPerInch);
        configuration.setPixelsPerInchShrinkToFit(pixelsPerInchShrinkToFit);
        configuration.setViewport(exceedingContentAnalyze, exceedingContentAgainst);
        configuration.setThrowLicenseExceptions(throwLicenseExceptions);

        configuration.setScriptArgs(mergeSources);
        configuration.setJobPriority(mergeMode);
        configuration.setRetries(overlayRepeat);
        configuration.setColumns(javaScriptMode);
        configuration.setMinPages(httpsMode);
        configuration.setCustomDocumentProperties(customDocumentProperties);
        configuration.setPageBreaks(attachments);
        configuration.setFeatures(documentStages);

        configuration.setCacheSize(continuousOutputStart);
        configuration.setMaxThreads(continuousOutputCount);

        //
        // set configuration properties for pages per sheet
        //
        if(pagesPerSheetEnabled) {
        	// The pages per sheet values are passed on only after a call has turned the layout on.
        	configuration.createRenderRequest(
        			pagesPerSheetColumns,
        			pagesPerSheetRows,
        			sheetSize,
        			sheetMargin,
        			sheetStyle,
        			sheetDirection
            );
        }

        configuration.setHeaderSource(headerSource);
        configuration.setWatermarkSource(watermarkSource);
        configuration.setCommentSettings(commentSettings);
        configuration.setDepth(depth);
        configuration.setFooterSource(footerSource);
        configuration.setChangeTracker(changeTracker);
        configuration.setThreshold(threshold);
        configuration.setProtocolHandlers(protocolHandlers);
        configuration.setAllowNetwork(contentRendering);

        return configuration;
    }


    /**
     * Renders the document provided in the InputSource.
     * @param inputSource The source of the input document.
     * @param outputStream The stream to write the output document to.
     * @throws SAXException If an internal XML parsing error occurs.
     * @throws IOException Various other errors occur.
     * @throws TransformerException If internal stylesheet processing errors occur.
     * @throws PDFreactorException If an internal PDFreactor error occurs.
     */
    public void renderDocument(org.xml.sax.InputSource inputSource, OutputStream outputStream) throws SAXException, IOException, TransformerException, PDFreactorException {
  		outputStream.write(renderSource(inputSource, false).getBytes());
    }


	private PageImageWriter renderSource(final org.xml.sax.InputSource inputSource, final boolean multiPage)
	throws SAXException, IOException, TransformerException, PDFreactorException {
		Logger logger = null;

      // debug
      if (debugMode) {

          // setup
          logger = getLogger();
          // Debug mode changes this instance's settings for good: the logger, log level, appended
          // log, all document stages and license exception behaviour all stay as set here after
          // the call. The caller's logger is kept in the local variable first, so it still gets
          // forwarded output.
          setLogger(null);
          setLogLevel(PDFreactor.LOG_LEVEL_PERFORMANCE);
          setAppendLog(true);

          // request all document stages
          for(ConversionBase.DocumentStage stage : ConversionBase.DocumentStage.values()) {
              // The "#" prefix makes addAttachment record the name as a stage request instead of a
              // file.
              addAttachment(null, "#" + stage.name(), null, null);
          }

		    // do not throw license exceptions
		    setThrowLicenseExceptions(false);
      }

		//log capture
       LogCapture logCapture = new LogCapture();

      // do conversion
      final Logger currentLogger = this.logger;
      // A null writer means no image format was chosen. The document then goes through
      // DocumentRenderer2, and its bytes end up in a dummy writer.
      PageImageWriter imageWriter = PageImageWriter.AbstractImageWriter.createWriter(outputFormat, outputQuality, outputOption, multiPage);
      final ConversionBase renderer;

      if (imageWriter != null) {
          renderer = new DocumentRenderer();
      }
      else {
          imageWriter = new PageImageWriter.DummyImageWriter();
          renderer = new DocumentRenderer2();
      }

      try
      {

          // update encoding if not already defined
    	  final String sourceEncoding = inputSource.getEncoding();
    	  // The configured encoding only fills in a source that has none or an empty one. An
    	  // encoding already on the source always takes precedence.
    	  if(sourceEncoding == null || sourceEncoding.equals("")) {
    		    inputSource.setEncoding(encoding);
    	  }

          // register handlers, add listeners
          this.configureLogging(currentLogger, logCapture, renderer, logger);

          final RenderConfiguration renderConfiguration = this.createConfiguration();
          renderer.convertDocument(inputSource, renderConfiguration, imageWriter);
          log = logCapture.getText();

          // The capture handler is detached after each run. Without this, repeated runs would
          // stack handlers on a caller's logger and capture each message more than once.
          if (currentLogger != null) {
              currentLogger.removeHandler(logCapture);
          }

          // retrieve results
          exceedingContents = renderer.getExceedingContent();
          currentPages = renderer.getCurrentPage();
          totalPages = renderer.getTotalPages();
      }
      catch (Exception e)
      {

          error = e.toString();
          log = logCapture.getText();

          if (currentLogger != null) {
              currentLogger.removeHandler(logCapture);
          }

          if (debugMode) {
          	PageImageWriter.DummyImageWriter dummyImageWriter = new PageImageWriter.DummyImageWriter();
            StringWriter stackTrace = new StringWriter();
            e.printStackTrace(new PrintWriter(stackTrace));
            // In debug mode a failure does not throw. It returns UTF-8 text joining the error, the
            // log and the stack trace, separated by blank lines, in place of the document.
            dummyImageWriter.setData((error + "\n\n\n" + log + "\n\n\n" + stackTrace.toString()).getBytes("UTF-8"));
            return dummyImageWriter;
          }
          else {
            // Outside debug mode the exception is rethrown as its declared type, so callers see
            // the original SAXException, IOException, TransformerException or PDFreactorException.
            if(e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
            else if(e instanceof SAXException) {
                throw (SAXException)e;
            }
            else if(e instanceof IOException) {
                throw (IOException)e;
            }
            else if(e instanceof TransformerException) {
                throw (TransformerException)e;
            }
            else if(e instanceof PDFreactorException) {
                throw (PDFreactorException)e;
            }
          }
      }
      // The renderer is released only after page counts and exceeding content have been read from
      // it.
      renderer.release();
      return imageWriter;
	}

    /**
     * Configures the logging for the current rendering process.
     */
    private void configureLogging(Logger currentLogger, LogCapture logCapture, ConversionBase renderer, final Logger logger) {

        // logging
        if (currentLogger == null) {

            // create logger based on log level
            Level level = null;
            // Log levels map from -1 to 4 onto java.util.logging, from FINEST up to OFF. Any value
            // outside that range is treated as OFF.
            switch (logLevel) {
                case PDFreactor.LOG_LEVEL_PERFORMANCE: level = Level.FINEST; break;
                case PDFreactor.LOG_LEVEL_DEBUG: level = Level.FINER; break;
                case PDFreactor.LOG_LEVEL_INFO: level = Level.INFO; break;
                case PDFreactor.LOG_LEVEL_WARN: level = Level.WARNING; break;
                case PDFreactor.LOG_LEVEL_FATAL: level = Level.SEVERE; break;
                case PDFreactor.LOG_LEVEL_NONE: level = Level.OFF; break;
                default: level = Level.OFF; break;
            }

            // With OFF and no logger supplied, no logger is made and nothing is captured, so the
            // log text comes back empty.
            if (!level.equals(Level.OFF)) {
                currentLogger = Logger.getAnonymousLogger();
                // Not using parent handlers keeps the anonymous logger's output away from the root
                // console handler.
                currentLogger.setUseParentHandlers(false);
                currentLogger.setLevel(level);
            }
        }
        if (currentLogger != null) {
            currentLogger.addHandler(logCapture);

            renderer.getLog().setLogger(currentLogger);

            // propagate log output
            if (logger != null) {
                // forward each record's level and message to the given logger
                Handler propagator = new Handler() {
					public void publish(LogRecord record) {
                        // Only the level and message are passed on. Thrown exceptions and
                        // parameters in the record are dropped.
                        logger.log(record.getLevel(), record.getMessage());
                    }
                    public void flush() {
                    }
                    public void close() throws SecurityException {
                    }
                };
                currentLogger.addHandler(propagator);
            }
        }


         // set event listeners.
         if (this.progressListeners != null) {

            // An empty listener list is reset to null, so the next run skips this block entirely.
            if(progressListeners.size() > 0) {

                // register progress listeners.
                for(ProgressEventListener progressListener : progressListeners) {
                    renderer.addProgressListener(progressListener);
                }
            }
            else {
                this.progressListeners = null;
            }
         }

    }

    // Methods - Conversion to byte array

    public byte[] renderDocumentFromURL(String documentUrl) throws SAXException, IOException, TransformerException, PDFreactorException {
        return renderSource(new org.xml.sax.InputSource(documentUrl), false).getBytes();
    }

    public byte[][] renderDocumentFromURLAsArray(String documentUrl) throws SAXException, IOException, TransformerException, PDFreactorException {
        // Page arrays exist only for image formats. The cast below depends on the writer created
        // for a multi-page render being a MultiPageWriter.
        if (outputFormat == OUTPUT_FORMAT_PDF) {
            throw new IllegalArgumentException("renderDocumentFromURLAsArray can only be used with image output formats"); //$NON-NLS-1$
        }
        return ((PageImageWriter.MultiPageWriter)renderSource(new org.xml.sax.InputSource(documentUrl), true)).getPageData();
    }

    public byte[] renderDocumentFromByteArray(byte[] documentBytes) throws SAXException, IOException, TransformerException, PDFreactorException {
        // A null array fails in the ByteArrayInputStream constructor before any rendering starts.
        return renderSource(new org.xml.sax.InputSource(new ByteArrayInputStream(documentBytes)), false).getBytes();
    }

    public byte[][] renderDocumentFromByteArrayAsArray(byte[] documentBytes) throws SAXException, IOException, TransformerException, PDFreactorException {
        // Same rule as the URL variant: PDF output cannot be split into per-page arrays.
        if (outputFormat == OUTPUT_FORMAT_PDF) {
            throw new IllegalArgumentException("renderDocumentFromByteArrayAsArray can only be used with image output formats"); //$NON-NLS-1$
        }
        return ((PageImageWriter.MultiPageWriter)renderSource(new org.xml.sax.InputSource(new ByteArrayInputStream(documentBytes)), true)).getPageData();
    }

    public byte[] renderDocumentFromContent(String content) throws SAXException, IOException, TransformerException, PDFreactorException {
        return this.renderContent(content, false);
    }

    protected byte[] renderContent(String content, boolean allowNetwork)
            throws SAXException, IOException, TransformerException, PDFreactorException {
        // The flag stays set on this instance, so it also applies to later renders that do not go
        // through this method.
        this.contentRendering = allowNetwork;
        return renderSource(new org.xml.sax.InputSource(new StringReader(content)), false).getBytes();
    }

    public byte[][] renderDocumentFromContentAsArray(String content) throws SAXException, IOException, TransformerException, PDFreactorException {
        // Same rule as the URL variant: PDF output cannot be split into per-page arrays.
        if (outputFormat == OUTPUT_FORMAT_PDF) {
            throw new IllegalArgumentException("renderDocumentFromContentAsArray can only be used with image output formats"); //$NON-NLS-1$
        }
        return ((PageImageWriter.MultiPageWriter)renderSource(new org.xml.sax.InputSource(new StringReader(content)), true)).getPageData();
    }

    // Methods - Misc

    public void addProgressEventListener(final ProgressEventListener listener)
    {
      // A null listener is ignored, and a listener already registered is not added a second time.
      if(listener != null) {
        if(progressListeners == null) {
          progressListeners = new ArrayList<ProgressEventListener>();
        }
        if(!progressListeners.contains(listener)) {
          progressListeners.add(listener);
        }
      }
    }

    public void removeProgressEventListener(final ProgressEventListener listener)
    {
      // Removing a listener that was never added does nothing.
      if(listener != null && progressListeners != null) {
        progressListeners.remove(listener);
      }
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public Logger getLogger() {
        return logger;
    }

    public String getError() {
        return error;
    }

    public String getLog() {
        return log;
    }

    public ExceedingContent[] getExceedingContents() {
        return exceedingContents;
    }

    public int getNumberOfPages(boolean total) {
        // True returns the total page count, false the current page count, both from the last
        // successful run.
        return total ? totalPages : currentPages;
    }

    /**
     * Returns whether the specified value is a valid cleanup tool.
     * @param value The value to be compared.
     * @return True if it is in the range, false otherwise.
     */
    public static boolean isValidCleanup(int value) {
        // The valid range runs from none (0) to TagSoup (3).
        return value >= CLEANUP_NONE && value <= CLEANUP_TAGSOUP;
    }

    /**
     * Returns whether the specified value is a valid document type.
     * @param value The value to be compared.
     * @return True if it is in the range, false otherwise.
     */
    public static boolean isValidDocType(int value) {
        // The valid range runs from auto detection (0) to HTML5 (3).
        return value >= DOCTYPE_AUTODETECT && value <= DOCTYPE_HTML5;
    }

    /**
     * Returns whether the specified value is valid encryption strength mode.
     * @param value The value to be compared.
     * @return True if it is in the range, false otherwise.
     */
    public static boolean isValidEncryption(int value) {
        // The valid range runs from no encryption (0) to 128 bit (2).
        return value >= ENCRYPTION_NONE && value <= ENCRYPTION_128;
    }

    /**
     * Returns whether the specified value is valid logging level.
     * @param value The value to be compared.
     * @return True if it is in the range, false otherwise.
     */
    public static boolean isValidLogLevel(int value) {
        // The performance level is -1, so the valid range is -1 to 4.
        return value >= LOG_LEVEL_PERFORMANCE && value <= LOG_LEVEL_NONE;
    }

    protected void setHeaderSource(InputSource newHeaderSource) {
        this.headerSource = newHeaderSource;
    }

    protected void setWatermarkSource(InputSource newWatermarkSource) {
        this.watermarkSource = newWatermarkSource;
    }

    protected void setCommentSettings(CommentConfig commentSettings) {
        this.commentSettings = commentSettings;
    }

    protected void setDepth(int depth) {
        this.depth = depth;
    }

    protected void setFooterSource(InputSource footerSource) {
        this.footerSource = footerSource;
    }

    protected void setChangeTracker(ChangeConfig changeTracker) {
        this.changeTracker = changeTracker;
    }

    protected void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Add a protocol handler.
     *
     * @param protocol The protocol.
     * @param handler  The protocol handler.
     */
    protected void addProtocolHandler(String protocol, URLStreamHandler handler) {
        if (protocolHandlers == null) {
            // The map is created only when the first handler is added.
            protocolHandlers = new HashMap<String, URLStreamHandler>();
        }

        // A protocol already present gets its handler replaced.
        protocolHandlers.put(protocol, handler);
    }

}
