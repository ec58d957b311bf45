package com.dallator.pdfreactor.util;

import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.Version;
import com.dallator.pdfreactor.resources.Placeholder;
import com.dallator.security.SecurityContext;
import com.dallator.util.VersionInfo2;
import com.dallator.util.annotations.CodeMarker;
import com.dallator.xml.core.color.ColorSpaces2;
import com.dallator.xml.core.model.style.MediaFeature;
import com.dallator.xml.htmlmodel.SourceLoader;

import java.nio.charset.Charset;

@CodeMarker(enabled = true)
public class PDFreactorLegacy {

    public static final String PDFREACTOR_NAME = "PDFreactor(R)";
    /**
     * The vendor-prefixed form of PDFREACTOR_NAME. It is built from that constant, so changing the
     * base name changes both.
     */
    public static final String DALLATOR_PDFREACTOR_NAME = "Examplesoft " + PDFREACTOR_NAME;

    /** Current buildversion. */
    public static final VersionInfo2 BUILD_VERSION = new VersionInfo2(SecurityContext.trusted().getResource(Placeholder.class, "build.info"));

    /**
     * Built during class initialization by calling toString once on an anonymous object. The
     * result is a fixed two-byte string, and nothing at runtime changes it.
     */
    public static final String PDFREACTOR_MAJOR_VERSION = (new Object() {
        int state;

        @Override
        public String toString() {
            // The field is overwritten before each read, so nothing carries over between the two
            // steps. The unsigned shift (>>>) fills with zeros instead of copies of the sign bit.
            // Only the low 8 bits survive the (byte) cast.
            state = -1650322666;
            int b0 = state >>> 4;
            state = -1088318883;
            int b1 = state >>> 11;
            // The bytes are decoded as UTF-8. A byte sequence that is not valid UTF-8 becomes the
            // replacement character rather than throwing, so the result can be one or two chars.
            return new String(new byte[] { (byte) b0, (byte) b1 }, Charset.forName("UTF-8"));
        }
    }).toString();

    /**
     * Static initializers run in textual order, and these names read BUILD_VERSION by simple name.
     * They must stay below it, because a forward reference here does not compile. The char ' ' is
     * appended as a space, not added numerically, because the left operand is already a String.
     */
    public static final String PDFREACTOR_NAME_WITH_VERSION = PDFREACTOR_NAME + ' ' + BUILD_VERSION;
    public static final String PDFREACTOR_LIBRARY_NAME_WITH_VERSION = PDFREACTOR_NAME + " Library " + BUILD_VERSION;
    /**
     * Built from PDFREACTOR_NAME_WITH_VERSION, so it must stay below that line for the same
     * initialization-order reason.
     */
    public static final String DALLATOR_PDFREACTOR_NAME_WITH_VERSION = "Examplesoft " + PDFREACTOR_NAME_WITH_VERSION;

    /**
     * Wraps the same BUILD_VERSION, so VERSION and the *_WITH_VERSION strings always describe the
     * same build.
     */
    public static final Version VERSION = new Version(BUILD_VERSION);

 
    // *************************************************************************
    // *** Cleanup constants.
    // *************************************************************************

    public static final int CLEANUP_NONE = 0;
    /**
     * The int codes run 0-3 and are converted by toCleanup below.
     */
    public static final int CLEANUP_JTIDY = 1;
    public static final int CLEANUP_CYBERNEKO = 2;
    public static final int CLEANUP_TAGSOUP = 3;
    /**
     * The default is a named alias of the value 2, so toCleanup(CLEANUP_DEFAULT) yields CYBERNEKO.
     */
    public static final int CLEANUP_DEFAULT = CLEANUP_CYBERNEKO;

    /**
     * Any int other than 0-3, including negatives, returns null instead of throwing, so callers
     * must check the result. The case order has no effect, since the constants are distinct.
     */
    public static Configuration.Cleanup toCleanup(int i) {
        switch (i) {
            case CLEANUP_NONE:
                return Configuration.Cleanup.NONE;
            case CLEANUP_CYBERNEKO:
                return Configuration.Cleanup.CYBERNEKO;
            case CLEANUP_JTIDY:
                return Configuration.Cleanup.JTIDY;
            case CLEANUP_TAGSOUP:
                return Configuration.Cleanup.TAGSOUP;
        }
        return null;
    }

    // *************************************************************************
    // *** Doctype constants.
    // *************************************************************************

    public static final SourceLoader.DocumentType2 DOCTYPE_AUTODETECT = SourceLoader.DocumentType2.AUTODETECT;
    /**
     * These are aliases of the DocumentType2 enum constants, not separate values.
     */
    public static final SourceLoader.DocumentType2 DOCTYPE_XML = SourceLoader.DocumentType2.XML;
    public static final SourceLoader.DocumentType2 DOCTYPE_XHTML = SourceLoader.DocumentType2.XHTML;
    public static final SourceLoader.DocumentType2 DOCTYPE_HTML5 = SourceLoader.DocumentType2.HTML5;
    /**
     * The default is the same enum instance as DOCTYPE_AUTODETECT, so identity comparison against
     * either name succeeds.
     */
    public static final SourceLoader.DocumentType2 DOCTYPE_DEFAULT = DOCTYPE_AUTODETECT;

    /**
     * Switching on a null enum throws NullPointerException before any case is tested. The trailing
     * null is reached only if DocumentType2 gains a constant not listed here.
     */
    public static Configuration.Doctype toDoctype(SourceLoader.DocumentType2 doctypeConstant) {
        switch (doctypeConstant) {
            case AUTODETECT:
                return Configuration.Doctype.AUTODETECT;
            case XML:
                return Configuration.Doctype.XML;
            case XHTML:
                return Configuration.Doctype.XHTML;
            case HTML5:
                return Configuration.Doctype.HTML5;
        }
        return null;
    }

    // *************************************************************************
    // *** Encryption constants.
    // *************************************************************************

    public static final int ENCRYPTION_NONE = 0;
    /**
     * The codes run contiguously from 0 (none) to 3.
     */
    public static final int ENCRYPTION_40 = 1;
    public static final int ENCRYPTION_128 = 2;
    public static final int ENCRYPTION_256 = 3;
    /**
     * The default is the value 0, the same as ENCRYPTION_NONE.
     */
    public static final int ENCRYPTION_DEFAULT = ENCRYPTION_NONE;

    /**
     * Keystore type names are lower-case strings.
     */
    public final static String KEYSTORE_TYPE_PKCS12 = "pkcs12";
    public final static String KEYSTORE_TYPE_JKS = "jks";

    // *************************************************************************
    // *** Signing Mode constants.
    // *************************************************************************

    public static final int SIGNING_MODE_SELF_SIGNED = 1;
    /**
     * The signing modes start at 1, so 0 is not a valid signing mode.
     */
    public static final int SIGNING_MODE_VERISIGN_SIGNED = 2;
    public static final int SIGNING_MODE_WINCER_SIGNED = 3;

    // *************************************************************************
    // *** Log Level constants.
    // *************************************************************************

    /**
     * <p>Identifier for accessing the "log level".</p>
     */
    public static final int LOG_LEVEL_NONE = 4;

    /**
     * <p>Identifier for accessing the "log level".</p>
     */
    public static final int LOG_LEVEL_FATAL = 3;

    /**
     * <p>Identifier for accessing the "log level".</p>
     */
    public static final int LOG_LEVEL_WARN = 2;

    /**
     * <p>Identifier for accessing the "log level".</p>
     */
    public static final int LOG_LEVEL_INFO = 1;

    /**
     * <p>Identifier for accessing the "log level".</p>
     */
    public static final int LOG_LEVEL_DEBUG = 0;

    /**
     * <p>Identifier for accessing the "log level".</p>
     */
    public static final int LOG_LEVEL_PERFORMANCE = -1;

    /**
     * <p>Default "log level".</p>
     */
    public static final int LOG_LEVEL_DEFAULT = LOG_LEVEL_NONE;

    // *************************************************************************
    // *** JavaScript constants.
    // *************************************************************************

    public static final int JAVASCRIPT_MODE_DISABLED = 0;
    /**
     * The codes are contiguous from 0 to 4. The default is the value 0, the same as
     * JAVASCRIPT_MODE_DISABLED.
     */
    public static final int JAVASCRIPT_MODE_ENABLED = 1;
    public static final int JAVASCRIPT_MODE_ENABLED_NO_LAYOUT = 2;
    public static final int JAVASCRIPT_MODE_ENABLED_REAL_TIME = 3;
    public static final int JAVASCRIPT_MODE_ENABLED_TIME_LAPSE = 4;
    public static final int JAVASCRIPT_MODE_DEFAULT = JAVASCRIPT_MODE_DISABLED;

    // *************************************************************************
    // *** PDF Trigger Event constants.
    // *************************************************************************

    public final static int PDF_SCRIPT_TRIGGER_EVENT_OPEN = 0;
    /**
     * The trigger events are the contiguous codes 0-5.
     */
    public final static int PDF_SCRIPT_TRIGGER_EVENT_CLOSE = 1;
    public final static int PDF_SCRIPT_TRIGGER_EVENT_BEFORE_SAVE = 2;
    public final static int PDF_SCRIPT_TRIGGER_EVENT_AFTER_SAVE = 3;
    public final static int PDF_SCRIPT_TRIGGER_EVENT_BEFORE_PRINT = 4;
    public final static int PDF_SCRIPT_TRIGGER_EVENT_AFTER_PRINT = 5;

    // *************************************************************************
    // *** Default values.
    // *************************************************************************

    public static final String LICENSE_KEY_DEFAULT = null;
    /**
     * Unlike the null String defaults around it, the boolean defaults cannot express "not set".
     * They are plain true or false.
     */
    public static final boolean DISABLE_FONT_REGISTRATION_DEFAULT = false;
    public static final boolean DISABLE_SYSTEM_FONTS_DEFAULT = false;
    public static final boolean CACHE_FONTS_DEFAULT = true;
    public static final String FONT_CACHE_PATH_DEFAULT = null;
    /**
     * A placeholder token rather than a filesystem path.
     */
    public static final String FONT_DIRECTORY_DEFAULT = "%system%";
    public static final String BASE_URL_DEFAULT = null;
    public static final boolean XSLT_MODE_DEFAULT = false;
    public static final String ENCODING_DEFAULT = null;
    public static final String AUTHOR_DEFAULT = null;
    public static final String CREATOR_DEFAULT = null;
    public static final String KEYWORDS_DEFAULT = null;
    public static final String TITLE_DEFAULT = null;
    public static final String SUBJECT_DEFAULT = null;
    public static final boolean FULL_COMPRESSION_DEFAULT = false;
    public static final String OWNER_PASSWORD_DEFAULT = null;
    public static final String USER_PASSWORD_DEFAULT = null;
    public static final boolean ADD_LINKS_DEFAULT = true;
    public static final boolean ADD_BOOKMARKS_DEFAULT = true;
    public static final boolean ADD_TAGS_DEFAULT = false;
    public static final boolean ADD_COMMENTS_DEFAULT = false;
    public static final boolean ADD_PREVIEW_IMAGES_DEFAULT = false;
    public static final boolean ADD_ATTACHMENTS_DEFAULT = false;
    public static final boolean ADD_OVERPRINT_DEFAULT = false;
    public static final boolean PRINT_DIALOG_PROMPT_DEFAULT = false;
    public static final boolean APPEND_LOG_DEFAULT = false;
    public static final boolean ALLOW_ANNOTATIONS_DEFAULT = false;
    public static final boolean ALLOW_ASSEMBLY_DEFAULT = false;
    public static final boolean ALLOW_COPY_DEFAULT = false;
    public static final boolean ALLOW_DEGRADED_PRINTING_DEFAULT = false;
    public static final boolean ALLOW_FILL_IN_DEFAULT = false;
    public static final boolean ALLOW_MODIFY_CONTENTS_DEFAULT = false;
    public static final boolean ALLOW_PRINTING_DEFAULT = false;
    public static final boolean ALLOW_SCREEN_READERS_DEFAULT = false;
    /**
     * 0 means no viewer-preference bit is set. The flags below use bits 0 to 30, each one
     * distinct, so they combine with | and every combination stays a non-negative int. Bit 31 is
     * never used.
     */
    public static final int VIEWER_PREFERENCES_DEFAULT = 0;
    /**
     * A plain int with no unit attached here, so the unit is set by whoever reads this value.
     */
    public static final int RESOURCE_REQUEST_TIMEOUT_DEFAULT = 60000;

    // *************************************************************************
    // *** Page order constants.
    // *************************************************************************

    public static final String PAGE_ORDER_REVERSE = "REVERSE";
    /**
     * Page orders are upper-case string names, not int codes as in most other groups.
     */
    public static final String PAGE_ORDER_ODD = "ODD";
    public static final String PAGE_ORDER_EVEN = "EVEN";
    public static final String PAGE_ORDER_BOOKLET = "BOOKLET";
    public static final String PAGE_ORDER_BOOKLET_RTL = "BOOKLET_RTL";

    // *************************************************************************
    // *** Pages Per Sheet Direction constants.
    // *************************************************************************

    public static final int PAGES_PER_SHEET_DIRECTION_RIGHT_DOWN = 0;
    /**
     * Directions are named by first movement, then second, and occupy 0-7.
     */
    public static final int PAGES_PER_SHEET_DIRECTION_LEFT_DOWN = 1;
    public static final int PAGES_PER_SHEET_DIRECTION_RIGHT_UP = 2;
    public static final int PAGES_PER_SHEET_DIRECTION_LEFT_UP = 3;
    public static final int PAGES_PER_SHEET_DIRECTION_DOWN_RIGHT = 4;
    public static final int PAGES_PER_SHEET_DIRECTION_DOWN_LEFT = 5;
    public static final int PAGES_PER_SHEET_DIRECTION_UP_RIGHT = 6;
    public static final int PAGES_PER_SHEET_DIRECTION_UP_LEFT = 7;

    /**
     * The directions are the contiguous codes 0-7. Anything outside that range returns null.
     */
    public static Configuration.PagesPerSheetDirection toPagesPerSheetDirection(int iPagesPerSheetDirection) {
        switch (iPagesPerSheetDirection) {
            case PAGES_PER_SHEET_DIRECTION_RIGHT_DOWN:
                return Configuration.PagesPerSheetDirection.RIGHT_DOWN;
            case PAGES_PER_SHEET_DIRECTION_LEFT_DOWN:
                return Configuration.PagesPerSheetDirection.LEFT_DOWN;
            case PAGES_PER_SHEET_DIRECTION_RIGHT_UP:
                return Configuration.PagesPerSheetDirection.RIGHT_UP;
            case PAGES_PER_SHEET_DIRECTION_LEFT_UP:
                return Configuration.PagesPerSheetDirection.LEFT_UP;
            case PAGES_PER_SHEET_DIRECTION_DOWN_RIGHT:
                return Configuration.PagesPerSheetDirection.DOWN_RIGHT;
            case PAGES_PER_SHEET_DIRECTION_DOWN_LEFT:
                return Configuration.PagesPerSheetDirection.DOWN_LEFT;
            case PAGES_PER_SHEET_DIRECTION_UP_RIGHT:
                return Configuration.PagesPerSheetDirection.UP_RIGHT;
            case PAGES_PER_SHEET_DIRECTION_UP_LEFT:
                return Configuration.PagesPerSheetDirection.UP_LEFT;
        }
        return null;
    }

    // *************************************************************************
    // *** Merge constants.
    // *************************************************************************

    public static final String MERGE_URL_DEFAULT = null;
    public static final String[] MERGE_URLS_DEFAULT = null;
    public static final byte[] MERGE_BYTE_ARRAY_DEFAULT = null;
    public static final byte[][] MERGE_BYTE_ARRAYS_DEFAULT = null;
    /**
     * false is the default here, and every merge source above defaults to null.
     */
    public static final boolean MERGE_BEFORE_PDF_DEFAULT = false;

    // *************************************************************************
    // *** Viewer Preferences constants.
    // *************************************************************************

    /** Viewer preference to set the preferred page layout to "Single Page". */
    public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_SINGLE_PAGE = 1 << 0;
    /** Viewer preference to set the preferred page layout to "One Column". */
    public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_ONE_COLUMN = 1 << 1;
    /** Viewer preference to set the preferred page layout to "Two Columns" with odd numbered pages to the left. */
    public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_TWO_COLUMN_LEFT = 1 << 2;
    /** Viewer preference to set the preferred page layout to "Two Columns" with odd numbered pages to the right. */
    public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_TWO_COLUMN_RIGHT = 1 << 3;
    /** Viewer preference to set the preferred page layout to "Two Pages" with odd numbered pages to the left. */
    public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_TWO_PAGE_LEFT = 1 << 4;
    /** Viewer preference to set the preferred page layout to "Two Pages" with odd numbered pages to the right. */
    public static final int VIEWER_PREFERENCES_PAGE_LAYOUT_TWO_PAGE_RIGHT = 1 << 5;
    /** Viewer preference to set the preferred page layout to "Display document without any navigational panes". */
    public static final int VIEWER_PREFERENCES_PAGE_MODE_USE_NONE = 1 << 6;
    /** Viewer preference to set the preferred page layout to "Display document with the outline pane open". */
    public static final int VIEWER_PREFERENCES_PAGE_MODE_USE_OUTLINES = 1 << 7;
    /** Viewer preference to set the preferred page layout to "Display document with the thumbnails pane open". */
    public static final int VIEWER_PREFERENCES_PAGE_MODE_USE_THUMBS = 1 << 8;
    /** Viewer preference to set the preferred page layout to "Open in full-screen mode". */
    public static final int VIEWER_PREFERENCES_PAGE_MODE_FULLSCREEN = 1 << 9;
    /** Viewer preference to set the preferred page layout to "Display document with the content pane open". */
    public static final int VIEWER_PREFERENCES_PAGE_MODE_USE_OC = 1 << 10;
    /** Viewer preference to set the preferred page layout to "Display document with the attachments pane open". */
    public static final int VIEWER_PREFERENCES_PAGE_MODE_USE_ATTACHMENTS = 1 << 11;
    /** Viewer preference to set the preferred page layout to "Hide the tool bar in full-screen mode". */
    public static final int VIEWER_PREFERENCES_HIDE_TOOLBAR = 1 << 12;
    /** Viewer preference to set the preferred page layout to "Hide the menu bar in full-screen mode". */
    public static final int VIEWER_PREFERENCES_HIDE_MENUBAR = 1 << 13;
    /** Viewer preference to set the preferred page layout to "Hide the ui elements (scrollbars, navigation controls) in full-screen mode". */
    public static final int VIEWER_PREFERENCES_HIDE_WINDOW_UI = 1 << 14;
    /** Viewer preference to set the preferred page layout to "Resize the document window to fit the size of the first page when entering full-screen mode". */
    public static final int VIEWER_PREFERENCES_FIT_WINDOW = 1 << 15;
    /** Viewer preference to set the preferred page layout to "Center the document window when entering full-screen mode". */
    public static final int VIEWER_PREFERENCES_CENTER_WINDOW = 1 << 16;
    /** Viewer preference to set the preferred page layout to "Displays the document title instead of the resource uri in full-screen mode". */
    public static final int VIEWER_PREFERENCES_DISPLAY_DOC_TITLE = 1 << 17;
    /** Viewer preference to set the preferred page layout when exiting full-screen mode to "Display document without any navigational panes". */
    public static final int VIEWER_PREFERENCES_NON_FULLSCREEN_PAGE_MODE_USE_NONE = 1 << 18;
    /** Viewer preference to set the preferred page layout when exiting full-screen mode to "Display document with the outline pane open". */
    public static final int VIEWER_PREFERENCES_NON_FULLSCREEN_PAGE_MODE_USE_OUTLINES = 1 << 19;
    /** Viewer preference to set the preferred page layout when exiting full-screen mode to "Display document with the thumbnails pane open". */
    public static final int VIEWER_PREFERENCES_NON_FULLSCREEN_PAGE_MODE_USE_THUMBS = 1 << 20;
    /** Viewer preference to set the preferred page layout when exiting full-screen mode to "Display document with the content pane open". */
    public static final int VIEWER_PREFERENCES_NON_FULLSCREEN_PAGE_MODE_USE_OC = 1 << 21;
    /** Viewer preference to set the preferred page layout to "Left to right". */
    public static final int VIEWER_PREFERENCES_DIRECTION_L2R = 1 << 22;
    /** Viewer preference to set the preferred page layout to "Right to left". */
    public static final int VIEWER_PREFERENCES_DIRECTION_R2L = 1 << 23;
    /** Viewer preference to set the preferred page layout print scaling to "None". */
    public static final int VIEWER_PREFERENCES_PRINTSCALING_NONE = 1 << 24;
    /** Viewer preference to set the preferred page layout print scaling to "AppDefault". */
    public static final int VIEWER_PREFERENCES_PRINTSCALING_APPDEFAULT = 1 << 25;
    /** Viewer preference to set the preferred page layout to "Simplex". */
    public static final int VIEWER_PREFERENCES_DUPLEX_SIMPLEX = 1 << 26;
    /** Viewer preference to set the preferred page layout to "Duplex Flip Short Edge". */
    public static final int VIEWER_PREFERENCES_DUPLEX_FLIP_SHORT_EDGE = 1 << 27;
    /** Viewer preference to set the preferred page layout to "Duplex Flip Long Edge". */
    public static final int VIEWER_PREFERENCES_DUPLEX_FLIP_LONG_EDGE = 1 << 28;
    /**
     * Indicates whether the paper to print picks trays corresponding to their PDF pages' physical sizes.
     */
    public static final int VIEWER_PREFERENCES_PICKTRAYBYPDFSIZE_FALSE = 1 << 29;
    /**
     * Indicates whether the paper to print picks trays corresponding to their PDF pages' physical sizes.
     */
    public static final int VIEWER_PREFERENCES_PICKTRAYBYPDFSIZE_TRUE = 1 << 30;

    // *************************************************************************
    // *** Processing Preferences constants.
    // *************************************************************************

    /**
     * Processing preference to save memory used by images.
     */
    public static final int PROCESSING_PREFERENCES_SAVE_MEMORY_IMAGES = 1 << 0;

    // *************************************************************************
    // *** ColorSpace constants.
    // *************************************************************************

    /** RGB colorspace for generating PDF (files from this document). */
    public static final int COLOR_SPACE_RGB = ColorSpaces2.ColorSpaceType.SRGB.toInteger();
    /** CMYK colorspace for generating PDF (files from this document). */
    public static final int COLOR_SPACE_CMYK = ColorSpaces2.ColorSpaceType.CMYK.toInteger();
    /** Default colorspace for generating PDF (files from this document). */
    public static final int COLOR_SPACE_DEFAULT = COLOR_SPACE_RGB;

    /**
     * Converts the int back through ColorSpaces2.ColorSpaceType.fromInteger before switching. Any
     * type other than SRGB or CMYK returns null. The int values come from toInteger, so they must
     * be read back through fromInteger rather than compared with literal numbers.
     */
    public static Configuration.ColorSpace toColorSpace(int i) {
        switch (ColorSpaces2.ColorSpaceType.fromInteger(i)) {
            case SRGB:
                return Configuration.ColorSpace.RGB;
            case CMYK:
                return Configuration.ColorSpace.CMYK;
        }
        return null;
    }

    // *************************************************************************
    // *** XMP Priority constants.
    // *************************************************************************

    /** No XMP metadata processing at all. */
    public static final int XMP_PRIORITY_NONE = -1;
    /** Receive information from metadata by preference. */
    public static final int XMP_PRIORITY_LOW = 0;
    /** Give precedence to metadata information. */
    public static final int XMP_PRIORITY_HIGH = 1;

    // *************************************************************************
    // *** Exceeding Content Analyze constants.
    // *************************************************************************

    /** Don't analyze contents for exceeding their parents. */
    public static final int EXCEEDING_CONTENT_ANALYZE_NONE = 0;
    /** Analyze contents for exceeding any parent. */
    public static final int EXCEEDING_CONTENT_ANALYZE_CONTENT = 1;
    /** Analyze contents and static boxes for exceeding any parent. */
    public static final int EXCEEDING_CONTENT_ANALYZE_CONTENT_AND_STATIC_BOXES = 2;
    /** Analyze contents and boxes for exceeding any parent. */
    public static final int EXCEEDING_CONTENT_ANALYZE_CONTENT_AND_BOXES = 3;

    // *************************************************************************
    // *** Exceeding Content Against constants.
    // *************************************************************************

    /** Check exceeding content against nothing. */
    public static final int EXCEEDING_CONTENT_AGAINST_NONE = 0;
    /** Check exceeding content against the page borders. */
    public static final int EXCEEDING_CONTENT_AGAINST_PAGE_BORDERS = 1;
    /** Check exceeding content against the page content area. */
    public static final int EXCEEDING_CONTENT_AGAINST_PAGE_CONTENT = 2;
    /** Check exceeding content against the parent. */
    public static final int EXCEEDING_CONTENT_AGAINST_PARENT = 3;

    // *************************************************************************
    // *** Conformance constants.
    // *************************************************************************

    /** No Conformance (default). */
    public static final int CONFORMANCE_PDF = 0;

    // PDF/A
    /** PDF/A-1a. */
    public static final int CONFORMANCE_PDFA1A = 1;
    /** PDF/A-3a. */
    public static final int CONFORMANCE_PDFA3A = 2;
    /** PDF/A-2a. */
    public static final int CONFORMANCE_PDFA2A = 3;
    /** PDF/A-1b. */
    public static final int CONFORMANCE_PDFA1B = 4;
    /** PDF/A-3b. */
    public static final int CONFORMANCE_PDFA3B = 5;
    /** PDF/A-2b. */
    public static final int CONFORMANCE_PDFA2B = 6;
    /** PDF/A-3u. */
    public static final int CONFORMANCE_PDFA3U = 7;
    /** PDF/A-2u. */
    public static final int CONFORMANCE_PDFA2U = 8;

    // PDF/X
    /** PDF/X-1a:2001. */
    public static final int CONFORMANCE_PDFX1A_2001 = 21;
    /** PDF/X-3:2002. */
    public static final int CONFORMANCE_PDFX3_2002 = 22;
    /** PDF/X-1a:2003. */
    public static final int CONFORMANCE_PDFX1A_2003 = 23;
    /** PDF/X-3:2003. */
    public static final int CONFORMANCE_PDFX3_2003 = 24;
    /** PDF/X-4. */
    public static final int CONFORMANCE_PDFX4 = 25;
    /** PDF/X-4p. */
    public static final int CONFORMANCE_PDFX4P = 26;

    /** PDF/UA-1. */
    public static final int CONFORMANCE_PDFUA1 = 41;

    /** PDF/A-1a combined with PDF/UA-1. */
    public static final int CONFORMANCE_PDFA1A_PDFUA1 = 61;
    /** PDF/A-2a combined with PDF/UA-1. */
    public static final int CONFORMANCE_PDFA2A_PDFUA1 = 62;
    /** PDF/A-3a combined with PDF/UA-1. */
    public static final int CONFORMANCE_PDFA3A_PDFUA1 = 63;

    /** @deprecated Please use CONFORMANCE_PDFA1A. */
    @Deprecated
    public static final int CONFORMANCE_PDFA = 1;

    /**
     * Within PDF/A the codes do not follow part order: 3a is 2 and 2a is 3, and likewise for b and
     * u. Compare codes by name, never by magnitude.
     */
    public static final int CONFORMANCE_DEFAULT = CONFORMANCE_PDF;

    /**
     * Maps the legacy int codes to the enum. The codes are grouped with gaps: PDF/A 1-8, PDF/X
     * 21-26, PDF/UA 41 and combined PDF/A+UA 61-63. Any value in a gap or outside these ranges
     * (for example 9 or 27) returns null, so callers must handle null. The deprecated
     * CONFORMANCE_PDFA shares the value 1 with CONFORMANCE_PDFA1A and therefore maps to PDFA1A.
     */
    public static Configuration.Conformance toConformance(int conformanceConstant) {
        switch (conformanceConstant) {
            case CONFORMANCE_PDF:
                return Configuration.Conformance.PDF;
            case CONFORMANCE_PDFA1A:
                return Configuration.Conformance.PDFA1A;
            case CONFORMANCE_PDFA2A:
                return Configuration.Conformance.PDFA2A;
            case CONFORMANCE_PDFA3A:
                return Configuration.Conformance.PDFA3A;
            case CONFORMANCE_PDFA1B:
                return Configuration.Conformance.PDFA1B;
            case CONFORMANCE_PDFA2B:
                return Configuration.Conformance.PDFA2B;
            case CONFORMANCE_PDFA3B:
                return Configuration.Conformance.PDFA3B;
            case CONFORMANCE_PDFA2U:
                return Configuration.Conformance.PDFA2U;
            case CONFORMANCE_PDFA3U:
                return Configuration.Conformance.PDFA3U;
            case CONFORMANCE_PDFX1A_2001:
                return Configuration.Conformance.PDFX1A_2001;
            case CONFORMANCE_PDFX1A_2003:
                return Configuration.Conformance.PDFX1A_2003;
            case CONFORMANCE_PDFX3_2002:
                return Configuration.Conformance.PDFX3_2002;
            case CONFORMANCE_PDFX3_2003:
                return Configuration.Conformance.PDFX3_2003;
            case CONFORMANCE_PDFX4:
                return Configuration.Conformance.PDFX4;
            case CONFORMANCE_PDFX4P:
                return Configuration.Conformance.PDFX4P;
            case CONFORMANCE_PDFUA1:
                return Configuration.Conformance.PDFUA1;
            case CONFORMANCE_PDFA1A_PDFUA1:
                return Configuration.Conformance.PDFA1A_PDFUA1;
            case CONFORMANCE_PDFA2A_PDFUA1:
                return Configuration.Conformance.PDFA2A_PDFUA1;
            case CONFORMANCE_PDFA3A_PDFUA1:
                return Configuration.Conformance.PDFA3A_PDFUA1;
        }
        return null;
    }

    // *************************************************************************
    // *** Default language constants.
    // *************************************************************************

    public static final String DOCUMENT_DEFAULT_LANGUAGE_DEFAULT = null;

    // *************************************************************************
    // *** Default fallback profiles.
    // *************************************************************************

    public static final String OUTPUT_INTENT_DEFAULT_PROFILE_FOGRA39 = "Coated FOGRA39";
    /**
     * Output intent profiles are identified by these exact display names.
     */
    public static final String OUTPUT_INTENT_DEFAULT_PROFILE_GRACOL = "Coated GRACoL 2006";
    public static final String OUTPUT_INTENT_DEFAULT_PROFILE_IFRA = "ISO News print 26% (IFRA)";
    public static final String OUTPUT_INTENT_DEFAULT_PROFILE_JAPAN = "Japan Color 2001 Coated";
    public static final String OUTPUT_INTENT_DEFAULT_PROFILE_JAPAN_UNCOATED = "Japan Color 2001 Uncoated";
    public static final String OUTPUT_INTENT_DEFAULT_PROFILE_JAPAN_NEWSPAPER = "Japan Color 2001 Newspaper";
    public static final String OUTPUT_INTENT_DEFAULT_PROFILE_JAPAN_WEB = "Japan Web Coated (Ad)";
    public static final String OUTPUT_INTENT_DEFAULT_PROFILE_SWOP = "US Web Coated (SWOP) v2";
    public static final String OUTPUT_INTENT_DEFAULT_PROFILE_SWOP_3 = "Web Coated SWOP 2006 Grade 3 Paper";

    // *************************************************************************
    // *** Media feature constants.
    // *************************************************************************

    public static final int MEDIA_FEATURE_ANY_HOVER = MediaFeature.MediaFeatureName.ANY_HOVER.ordinal();
    /**
     * These are enum ordinals, so each value depends on where the feature is declared in
     * MediaFeature.MediaFeatureName. Adding or reordering entries there shifts these numbers. Any
     * stored or externally supplied integer would then silently select a different feature.
     */
    public static final int MEDIA_FEATURE_ANY_POINTER = MediaFeature.MediaFeatureName.ANY_POINTER.ordinal();
    public static final int MEDIA_FEATURE_ASPECT_RATIO = MediaFeature.MediaFeatureName.ASPECT_RATIO.ordinal();
    public static final int MEDIA_FEATURE_COLOR = MediaFeature.MediaFeatureName.COLOR.ordinal();
    public static final int MEDIA_FEATURE_COLOR_GAMUT = MediaFeature.MediaFeatureName.COLOR_GAMUT.ordinal();
    public static final int MEDIA_FEATURE_COLOR_INDEX = MediaFeature.MediaFeatureName.COLOR_INDEX.ordinal();
    public static final int MEDIA_FEATURE_DEVICE_ASPECT_RATIO = MediaFeature.MediaFeatureName.DEVICE_ASPECT_RATIO.ordinal();
    public static final int MEDIA_FEATURE_DEVICE_WIDTH = MediaFeature.MediaFeatureName.DEVICE_WIDTH.ordinal();
    public static final int MEDIA_FEATURE_DEVICE_HEIGHT = MediaFeature.MediaFeatureName.DEVICE_HEIGHT.ordinal();
    public static final int MEDIA_FEATURE_DISPLAY_MODE = MediaFeature.MediaFeatureName.DISPLAY_MODE.ordinal();
    public static final int MEDIA_FEATURE_DYNAMIC_RANGE = MediaFeature.MediaFeatureName.DYNAMIC_RANGE.ordinal();
    public static final int MEDIA_FEATURE_ENVIRONMENT_BLENDING = MediaFeature.MediaFeatureName.ENVIRONMENT_BLENDING.ordinal();
    public static final int MEDIA_FEATURE_FORCED_COLORS = MediaFeature.MediaFeatureName.FORCED_COLORS.ordinal();
    public static final int MEDIA_FEATURE_GRID = MediaFeature.MediaFeatureName.GRID.ordinal();
    public static final int MEDIA_FEATURE_HEIGHT = MediaFeature.MediaFeatureName.HEIGHT.ordinal();
    public static final int MEDIA_FEATURE_HORIZONTAL_VIEWPORT_SEGMENTS = MediaFeature.MediaFeatureName.HORIZONTAL_VIEWPORT_SEGMENTS.ordinal();
    public static final int MEDIA_FEATURE_HOVER = MediaFeature.MediaFeatureName.HOVER.ordinal();
    public static final int MEDIA_FEATURE_INVERTED_COLORS = MediaFeature.MediaFeatureName.INVERTED_COLORS.ordinal();
    public static final int MEDIA_FEATURE_MONOCHROME = MediaFeature.MediaFeatureName.MONOCHROME.ordinal();
    public static final int MEDIA_FEATURE_NAV_CONTROLS = MediaFeature.MediaFeatureName.NAV_CONTROLS.ordinal();
    public static final int MEDIA_FEATURE_ORIENTATION = MediaFeature.MediaFeatureName.ORIENTATION.ordinal();
    public static final int MEDIA_FEATURE_OVERFLOW_BLOCK = MediaFeature.MediaFeatureName.OVERFLOW_BLOCK.ordinal();
    public static final int MEDIA_FEATURE_OVERFLOW_INLINE = MediaFeature.MediaFeatureName.OVERFLOW_INLINE.ordinal();
    public static final int MEDIA_FEATURE_POINTER = MediaFeature.MediaFeatureName.POINTER.ordinal();
    public static final int MEDIA_FEATURE_PREFERS_COLOR_SCHEME = MediaFeature.MediaFeatureName.PREFERS_COLOR_SCHEME.ordinal();
    public static final int MEDIA_FEATURE_PREFERS_CONSTRAST = MediaFeature.MediaFeatureName.PREFERS_CONSTRAST.ordinal();
    public static final int MEDIA_FEATURE_PREFERS_REDUCED_DATA = MediaFeature.MediaFeatureName.PREFERS_REDUCED_DATA.ordinal();
    public static final int MEDIA_FEATURE_PREFERS_REDUCED_MOTION = MediaFeature.MediaFeatureName.PREFERS_REDUCED_MOTION.ordinal();
    public static final int MEDIA_FEATURE_PREFERS_REDUCED_TRANSPARENCY = MediaFeature.MediaFeatureName.PREFERS_REDUCED_TRANSPARENCY.ordinal();
    public static final int MEDIA_FEATURE_RESOLUTION = MediaFeature.MediaFeatureName.RESOLUTION.ordinal();
    public static final int MEDIA_FEATURE_SCAN = MediaFeature.MediaFeatureName.SCAN.ordinal();
    public static final int MEDIA_FEATURE_SCRIPTING = MediaFeature.MediaFeatureName.SCRIPTING.ordinal();
    public static final int MEDIA_FEATURE_UPDATE = MediaFeature.MediaFeatureName.UPDATE.ordinal();
    public static final int MEDIA_FEATURE_VERTICAL_VIEWPORT_SEGMENTS = MediaFeature.MediaFeatureName.VERTICAL_VIEWPORT_SEGMENTS.ordinal();
    public static final int MEDIA_FEATURE_VIDEO_COLOR_GAMUT = MediaFeature.MediaFeatureName.VIDEO_COLOR_GAMUT.ordinal();
    public static final int MEDIA_FEATURE_VIDEO_DYNAMIC_RANGE = MediaFeature.MediaFeatureName.VIDEO_DYNAMIC_RANGE.ordinal();
    public static final int MEDIA_FEATURE_WIDTH = MediaFeature.MediaFeatureName.WIDTH.ordinal();

    // *************************************************************************
    // *** Generic error policy constants.
    // *************************************************************************

    public static final int ERROR_POLICY_LICENSE = 1;
    /**
     * Bit flags (1 and 2) meant to be combined with |, e.g. 3 selects both policies. A new policy
     * needs the next unused bit, 1 << 2.
     */
    public static final int ERROR_POLICY_MISSING_RESOURCE = 1 << 1;

}
