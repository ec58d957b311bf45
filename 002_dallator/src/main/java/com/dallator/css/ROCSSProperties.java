/*
 * Holds the names of the -ro- prefixed CSS properties and the short numeric ids of their keyword
 * values, adding both to the constants inherited from CSSPropertyConstants. ROCSSPropertiesUtil
 * implements this interface and maps each id to its keyword text and back. The keyword ids run
 * from 414 to 453 with no gaps. CSS_MAXIMUM_NUMERICAL sizes the array that maps ids back to text.
 */
package com.dallator.css;

/**
 * Names and numerical value ids of the proprietary CSS properties.
 */
public interface ROCSSProperties extends CSSPropertyConstants {


    /**
     * Name of the property that sets a style's priority. Like every name here it keeps the -ro-
     * prefix, which sets it apart from the standard property names.
     */
    final static String RO_PRIORITY_PROPERTY = "-ro-priority";

    final static String RO_DISPLAY_PROPERTY = "-ro-display";


    /**
     * The keyword values written for this name have the ids RO_ELEMENT and RO_CONTENT, whose texts
     * are "element" and "content".
     */
    final static String RO_REPLACED_ELEMENT_PROPERTY = "-ro-replacedelement";

    final static String RO_CONTEXT_PROPERTY = "-ro-context";

    final static String RO_DEFAULT_CONTEXT_PROPERTY = "-ro-default-context";

    final static String RO_PASSDOWN_STYLES_PROPERTY = "-ro-passdown-styles";

    final static String RO_BOOKMARKS_ENABLED_PROPERTY = "-ro-bookmarks-enabled";

    final static String RO_ROUNDING_MODE_PROPERTY = "-ro-rounding-mode";

    final static String RO_ID_PROPERTY = "-ro-id";

    /**
     * Page geometry names follow: media, bleed, crop and art sizes, then printer marks with their
     * width and color. The text of RO_BLEED_PROPERTY is "-ro-bleed-width", not a size name.
     */
    final static String RO_MEDIA_SIZE_PROPERTY = "-ro-media-size";

    final static String RO_BLEED_PROPERTY = "-ro-bleed-width";

    final static String RO_CROP_SIZE_PROPERTY = "-ro-crop-size";

    final static String RO_ART_SIZE_PROPERTY = "-ro-art-size";

    final static String RO_MARKS_PROPERTY = "-ro-marks";

    final static String RO_MARKS_WIDTH_PROPERTY = "-ro-marks-width";

    final static String RO_MARKS_COLOR_PROPERTY = "-ro-marks-color";

    /**
     * There are eight colorbar names, two per page edge. Each name gives the edge first and the
     * end of that edge second, so -ro-colorbar-top-left and -ro-colorbar-left-top are separate
     * properties.
     */
    final static String RO_COLORBAR_TOP_LEFT_PROPERTY = "-ro-colorbar-top-left";

    final static String RO_COLORBAR_TOP_RIGHT_PROPERTY = "-ro-colorbar-top-right";

    final static String RO_COLORBAR_BOTTOM_LEFT_PROPERTY = "-ro-colorbar-bottom-left";

    final static String RO_COLORBAR_BOTTOM_RIGHT_PROPERTY = "-ro-colorbar-bottom-right";

    final static String RO_COLORBAR_LEFT_TOP_PROPERTY = "-ro-colorbar-left-top";

    final static String RO_COLORBAR_LEFT_BOTTOM_PROPERTY = "-ro-colorbar-left-bottom";

    final static String RO_COLORBAR_RIGHT_TOP_PROPERTY = "-ro-colorbar-right-top";

    final static String RO_COLORBAR_RIGHT_BOTTOM_PROPERTY = "-ro-colorbar-right-bottom";

    /**
     * ProprietaryCSSProperties pairs each of the twelve column names from here to
     * RO_COLUMN_FILL_PROPERTY_NAME with a getter and a setter.
     */
    final static String RO_COLUMN_WIDTH_PROPERTY_NAME = "-ro-column-width";

    final static String RO_COLUMN_COUNT_PROPERTY_NAME = "-ro-column-count";

    final static String RO_COLUMNS_PROPERTY_NAME = "-ro-columns";

    final static String RO_COLUMN_GAP_PROPERTY_NAME = "-ro-column-gap";

    final static String RO_COLUMN_RULE_WIDTH_PROPERTY_NAME = "-ro-column-rule-width";

    final static String RO_COLUMN_RULE_STYLE_PROPERTY_NAME = "-ro-column-rule-style";

    final static String RO_COLUMN_RULE_COLOR_PROPERTY_NAME = "-ro-column-rule-color";

    final static String RO_COLUMN_RULE_PROPERTY_NAME = "-ro-column-rule";

    final static String RO_COLUMN_BREAK_BEFORE_PROPERTY_NAME = "-ro-column-break-before";

    final static String RO_COLUMN_BREAK_AFTER_PROPERTY_NAME = "-ro-column-break-after";

    final static String RO_COLUMN_SPAN_PROPERTY_NAME = "-ro-column-span";

    final static String RO_COLUMN_FILL_PROPERTY_NAME = "-ro-column-fill";

    final static String RO_FLOW_INTO_PROPERTY_NAME = "-ro-flow-into";

    final static String RO_FLOW_FROM_PROPERTY_NAME = "-ro-flow-from";

    final static String RO_POSITION_CHARACTERS_PROPERTY = "-ro-position-characters";


    /**
     * CSS3 transform property.
     */
    final static String RO_TRANSFORM = "-ro-transform";

    /**
     * CSS3 transform-origin property.
     */
    final static String RO_TRANSFORM_ORIGIN = "-ro-transform-origin";

    /**
     * CSS3 transform-style property.
     */
    final static String RO_TRANSFORM_STYLE = "-ro-transform-style";

    final static String RO_PERSPECTIVE = "-ro-perspective";

    final static String RO_PERSPECTIVE_ORIGIN = "-ro-perspective-origin";

    final static String RO_BACKFACE_VISIBILITY = "-ro-backface-visibility";

    /* Special CSS property */
    final static String RO_AT_BUBBLE_AREA = "bubble-area";

    /**
     * Read and written through getRoTextAlignLast and setRoTextAlignLast in
     * ProprietaryCSSProperties.
     */
    final static String RO_TEXT_ALIGN_LAST = "-ro-text-align-last";

    final static String RO_ALIGN_CONTENT = "-ro-align-content";



    //
    //	ro css enums
    //----------------------------------------------------------------------------------------

    public final static short CSS_RO_DEFAULT = 414;

    /**
     * CSS_RO_DEFAULT above has the keyword text "ro-default". This id's text is "document", with
     * no prefix.
     */
    public final static short CSS_RO_DOCUMENT = 415;

    /**
     * The three ids 416 to 418 have the texts ro-no-underline, ro-no-line-through and
     * ro-no-overline.
     */
    public final static short CSS_RO_NO_UNDERLINE = 416;

    public final static short CSS_RO_NO_LINE_THROUGH = 417;

    public final static short CSS_RO_NO_OVERLINE = 418;

    /**
     * Nine ids from 419 to 427 fall as the digit in the name rises: RO_RA8 is 419 and RO_RA0 is
     * 427, so id = 427 - digit.
     */
    public final static short RO_RA8 = 419;

    public final static short RO_RA7 = 420;

    public final static short RO_RA6 = 421;

    public final static short RO_RA5 = 422;

    public final static short RO_RA4 = 423;

    public final static short RO_RA3 = 424;

    public final static short RO_RA2 = 425;

    public final static short RO_RA1 = 426;

    public final static short RO_RA0 = 427;

    /**
     * The SRA series repeats that order at 428 to 436, so id = 436 - digit; for example, RO_SRA3
     * is 433.
     */
    public final static short RO_SRA8 = 428;

    public final static short RO_SRA7 = 429;

    public final static short RO_SRA6 = 430;

    public final static short RO_SRA5 = 431;

    public final static short RO_SRA4 = 432;

    public final static short RO_SRA3 = 433;

    public final static short RO_SRA2 = 434;

    public final static short RO_SRA1 = 435;

    public final static short RO_SRA0 = 436;

    /**
     * The keywords trim, bleed, media, crop and art take the ids 437 to 441. keywordValuePairs
     * lists media before bleed, which does not change their ids.
     */
    public final static short RO_TRIM = 437;

    public final static short RO_BLEED = 438;

    public final static short RO_MEDIA = 439;

    public final static short RO_CROP = 440;

    public final static short RO_ART = 441;

    /**
     * Printer marks keyword "none".
     */
    public final static short RO_NONE = 442;

    /**
     * Printer marks keyword "registration"; it has its own id, separate from RO_NONE.
     */
    public final static short RO_REGISTRATION = 453;

    /**
     * The colorbar keywords are gradient-tint (443) and progressive-color (444).
     */
    public final static short RO_COLORBAR_GRADIENT_TINT = 443;

    public final static short RO_COLORBAR_PROGRESSIVE_COLOR = 444;

    /**
     * Ids 445 to 447 carry the texts balance, balance-prototype and balance-multilayout.
     */
    public final static short RO_BALANCE = 445;

    public final static short RO_BALANCE_PROTOTYPE = 446;

    public final static short RO_BALANCE_MULTILAYOUT = 447;

    /**
     * The keyword text is "all". A lookup of "ALL" also gives 448, because ROCSSPropertiesUtil
     * lowercases a keyword before searching.
     */
    public final static short RO_ALL = 448;

    // some value id for the replacedelement property
    public final static short RO_ELEMENT = 449;

    public final static short RO_CONTENT = 450;

    /* Value id of the "stylesheets-only" passdown keyword. */
    public final static short RO_PASSDOWN_STYLESHEETS = 451;

    /**
     * No row in ROCSSPropertiesUtil uses this id, so getStringPropertyValue(452) returns null.
     */
    public final static short RO_AT_BUBBLE_AREA_NUM = 452;


    /**
     * One past the highest id in use (453); it sizes the reverse table, so any new id must stay
     * below it or this must be raised.
     */
    public final static short CSS_MAXIMUM_NUMERICAL = 454;


}
