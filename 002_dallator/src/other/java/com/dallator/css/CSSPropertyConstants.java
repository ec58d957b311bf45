/*
 * Defines a shared vocabulary for CSS handling. String constants hold property names and page
 * margin-box names exactly as they are written in a style sheet. Short constants give each keyword
 * value an integer code. The keyword codes form one gap-free run from -2 up to 412, with
 * CSS_LAST_NUM at 413, so no two keywords share a code and all of them fit easily in a short.
 * Pairs of *_START_VALUE and *_END_VALUE constants mark some runs of related keywords, so a caller
 * can classify a code with two comparisons. All values are compile-time constants, so classes that
 * use them copy the numbers in when compiled and must be recompiled after any renumbering.
 */
package com.dallator.css;

/**
 * Interface fields are implicitly public, static and final, so the modifiers written on each line
 * add nothing. A class can implement this interface to use the constants without the
 * CSSPropertyConstants prefix; there are no methods, only values.
 */
public interface CSSPropertyConstants {



    // The property names
    public final static String CSS_BACKGROUND = "background";
    /**
     * The background shorthand comes first and its longhands follow with the same prefix. The CSS3
     * longhands clip, origin and size sit further down in their own group.
     */
    public final static String CSS_BACKGROUND_ATTACHMENT = "background-attachment";
    public final static String CSS_BACKGROUND_COLOR = "background-color";
    public final static String CSS_BACKGROUND_IMAGE = "background-image";
    public final static String CSS_BACKGROUND_POSITION = "background-position";
    public final static String CSS_BACKGROUND_REPEAT = "background-repeat";

    /**
     * Names for the whole-border shorthand and its all-sides longhands. The per-side groups that
     * follow repeat the same color, style and width pattern.
     */
    public final static String CSS_BORDER = "border";
    public final static String CSS_BORDER_COLLAPSE = "border-collapse";
    public final static String CSS_BORDER_COLOR = "border-color";
    public final static String CSS_BORDER_SPACING = "border-spacing";
    public final static String CSS_BORDER_STYLE = "border-style";
    public final static String CSS_BORDER_WIDTH = "border-width";

    /**
     * Per-side border groups are ordered top, right, bottom, left. This is the clockwise order CSS
     * uses when it expands a four-value shorthand.
     */
    public final static String CSS_BORDER_TOP = "border-top";
    public final static String CSS_BORDER_TOP_COLOR = "border-top-color";
    public final static String CSS_BORDER_TOP_STYLE = "border-top-style";
    public final static String CSS_BORDER_TOP_WIDTH = "border-top-width";

    public final static String CSS_BORDER_RIGHT = "border-right";
    public final static String CSS_BORDER_RIGHT_COLOR = "border-right-color";
    public final static String CSS_BORDER_RIGHT_STYLE = "border-right-style";
    public final static String CSS_BORDER_RIGHT_WIDTH = "border-right-width";

    public final static String CSS_BORDER_BOTTOM = "border-bottom";
    public final static String CSS_BORDER_BOTTOM_COLOR = "border-bottom-color";
    public final static String CSS_BORDER_BOTTOM_STYLE = "border-bottom-style";
    public final static String CSS_BORDER_BOTTOM_WIDTH = "border-bottom-width";

    public final static String CSS_BORDER_LEFT = "border-left";
    public final static String CSS_BORDER_LEFT_COLOR = "border-left-color";
    public final static String CSS_BORDER_LEFT_STYLE = "border-left-style";
    public final static String CSS_BORDER_LEFT_WIDTH = "border-left-width";

    /**
     * From here the CSS 2.1 names run mostly alphabetically, lowercase and hyphenated as in a
     * declaration. String.equals is case-sensitive, so comparing against these values only matches
     * names that are already lowercase.
     */
    public final static String CSS_BOTTOM = "bottom";
    public final static String CSS_CAPTION_SIDE = "caption-side";
    public final static String CSS_CLEAR = "clear";
    public final static String CSS_CLIP = "clip";
    public final static String CSS_COLOR = "color";
    public final static String CSS_CONTENT = "content";
    public final static String CSS_COUNTER_INCREMENT = "counter-increment";
    public final static String CSS_COUNTER_RESET = "counter-reset";
    public final static String CSS_CURSOR = "cursor";
    public final static String CSS_DIRECTION = "direction";
    public final static String CSS_DISPLAY = "display";
    public final static String CSS_EMPTY_CELLS = "empty-cells";
    public final static String CSS_FLOAT = "float";
    /**
     * "font" is the shorthand; the family, size, style, variant and weight names after it are its
     * longhands.
     */
    public final static String CSS_FONT = "font";
    public final static String CSS_FONT_FAMILY = "font-family";
    public final static String CSS_FONT_SIZE = "font-size";
    public final static String CSS_FONT_STYLE = "font-style";
    public final static String CSS_FONT_VARIANT = "font-variant";
    public final static String CSS_FONT_WEIGHT = "font-weight";
    public final static String CSS_HEIGHT = "height";
    public final static String CSS_LEFT = "left";
    public final static String CSS_LETTER_SPACING = "letter-spacing";
    public final static String CSS_LINE_HEIGHT = "line-height";
    public final static String CSS_LIST_STYLE = "list-style";
    public final static String CSS_LIST_STYLE_IMAGE = "list-style-image";
    public final static String CSS_LIST_STYLE_POSITION = "list-style-position";
    public final static String CSS_LIST_STYLE_TYPE = "list-style-type";
    /**
     * The margin longhands are listed right, left, top, bottom, while padding below uses top,
     * right, bottom, left. Since each name is a separate constant, the listing order has no effect
     * on behaviour.
     */
    public final static String CSS_MARGIN = "margin";
    public final static String CSS_MARGIN_RIGHT = "margin-right";
    public final static String CSS_MARGIN_LEFT = "margin-left";
    public final static String CSS_MARGIN_TOP = "margin-top";
    public final static String CSS_MARGIN_BOTTOM = "margin-bottom";
    public final static String CSS_MAX_HEIGHT = "max-height";
    public final static String CSS_MAX_WIDTH = "max-width";
    public final static String CSS_MIN_HEIGHT = "min-height";
    public final static String CSS_MIN_WIDTH = "min-width";
    public final static String CSS_ORPHANS = "orphans";
    public final static String CSS_OUTLINE = "outline";
    public final static String CSS_OUTLINE_COLOR = "outline-color";
    public final static String CSS_OUTLINE_STYLE = "outline-style";
    public final static String CSS_OUTLINE_WIDTH = "outline-width";
    public final static String CSS_OVERFLOW = "overflow";
    public final static String CSS_PADDING = "padding";
    public final static String CSS_PADDING_TOP = "padding-top";
    public final static String CSS_PADDING_RIGHT = "padding-right";
    public final static String CSS_PADDING_BOTTOM = "padding-bottom";
    public final static String CSS_PADDING_LEFT = "padding-left";
    /**
     * Page-break properties apply to paged output; their keyword values, such as CSS_ALWAYS and
     * CSS_AVOID, are coded further down.
     */
    public final static String CSS_PAGE_BREAK_AFTER = "page-break-after";
    public final static String CSS_PAGE_BREAK_BEFORE = "page-break-before";
    public final static String CSS_PAGE_BREAK_INSIDE = "page-break-inside";
    public final static String CSS_POSITION = "position";
    public final static String CSS_QUOTES = "quotes";
    public final static String CSS_RIGHT = "right";
    public final static String CSS_TABLE_LAYOUT = "table-layout";
    public final static String CSS_TEXT_ALIGN = "text-align";
    public final static String CSS_TEXT_DECORATION = "text-decoration";
    public final static String CSS_TEXT_INDENT = "text-indent";
    public final static String CSS_TEXT_TRANSFORM = "text-transform";
    public final static String CSS_TEXT_SHADOW = "text-shadow";
    public final static String CSS_TOP = "top";
    public final static String CSS_UNICODE_BIDI = "unicode-bidi";
    public final static String CSS_VERTICAL_ALIGN = "vertical-align";
    public final static String CSS_VISIBILITY = "visibility";
    public final static String CSS_WHITE_SPACE = "white-space";
    public final static String CSS_WIDOWS = "widows";
    public final static String CSS_WIDTH = "width";
    public final static String CSS_WORD_SPACING = "word-spacing";
    public final static String CSS_Z_INDEX = "z-index";

    // introduced with CSS3

    public final static String CSS_BACKGROUND_CLIP = "background-clip";
    /**
     * background-clip and background-origin share the box keywords coded as CSS_BORDER_BOX,
     * CSS_PADDING_BOX and CSS_CONTENT_BOX, as the comment on those codes says.
     */
    public final static String CSS_BACKGROUND_ORIGIN = "background-origin";
    public final static String CSS_BACKGROUND_SIZE = "background-size";
    /**
     * border-radius is the shorthand. The four corner longhands after it name the vertical side
     * first and then the horizontal one, as CSS spells them.
     */
    public final static String CSS_BORDER_RADIUS = "border-radius";

    public final static String CSS_BORDER_TOP_RIGHT_RADIUS = "border-top-right-radius";
    public final static String CSS_BORDER_BOTTOM_RIGHT_RADIUS = "border-bottom-right-radius";
    public final static String CSS_BORDER_BOTTOM_LEFT_RADIUS = "border-bottom-left-radius";
    public final static String CSS_BORDER_TOP_LEFT_RADIUS = "border-top-left-radius";

    /**
     * Hyphenation property names. The CSS_TRUE and CSS_FALSE codes below are documented as the
     * on/off values for these properties.
     */
    public final static String CSS_HYPHENS = "hyphens";
    public final static String CSS_HYPHENATE_RESOURCE = "hyphenate-resource";
    public final static String CSS_HYPHENATE_BEFORE = "hyphenate-before";
    public final static String CSS_HYPHENATE_AFTER = "hyphenate-after";
    public final static String CSS_HYPHENATE_CHARACTER = "hyphenate-character";

    // introduced with CSS3 Paged Media
    public final static String CSS_PAGE = "page";
    /**
     * "page" and "size" come from paged media. The ISO and other sheet-size codes from CSS_A10
     * onward are listed below as values for the page property.
     */
    public final static String CSS_SIZE = "size";

    /**
     * string-set names a running string; CSS_RUNNING below is noted as its value in page-number
     * boxes.
     */
    public final static String CSS_STRING_SET = "string-set";

    // introduced with CSS3
    public final static String CSS_WORD_WRAP = "word-wrap";
    /**
     * word-wrap and overflow-wrap are two names for the same wrapping property in CSS.
     * CSS_BREAK_WORD_NUM is the keyword coded for both.
     */
    public final static String CSS_OVERFLOW_WRAP = "overflow-wrap";


    // introduced with CSS3 Paged Media
    public final static String CSS_AT_TOP = "top";
    /**
     * CSS_AT_TOP and CSS_AT_BOTTOM hold the same strings as CSS_TOP and CSS_BOTTOM. A table keyed
     * by these strings therefore cannot tell the margin box from the property; only the context in
     * which the name is read can separate them.
     */
    public final static String CSS_AT_BOTTOM = "bottom";
    /**
     * The margin-box names here are in a different order from their numeric codes starting at
     * CSS_AT_TOP_NUM. Neither list can be derived from the other by position.
     */
    public final static String CSS_AT_TOP_LEFT = "top-left";
    public final static String CSS_AT_TOP_LEFT_CORNER = "top-left-corner";
    public final static String CSS_AT_TOP_CENTER = "top-center";
    public final static String CSS_AT_TOP_RIGHT = "top-right";
    public final static String CSS_AT_TOP_RIGHT_CORNER = "top-right-corner";
    public final static String CSS_AT_LEFT_TOP = "left-top";
    public final static String CSS_AT_LEFT_MIDDLE = "left-middle";
    public final static String CSS_AT_LEFT_BOTTOM = "left-bottom";
    public final static String CSS_AT_RIGHT_TOP = "right-top";
    public final static String CSS_AT_RIGHT_MIDDLE = "right-middle";
    public final static String CSS_AT_RIGHT_BOTTOM = "right-bottom";
    public final static String CSS_AT_BOTTOM_LEFT = "bottom-left";
    public final static String CSS_AT_BOTTOM_LEFT_CORNER = "bottom-left-corner";
    public final static String CSS_AT_BOTTOM_CENTER = "bottom-center";
    public final static String CSS_AT_BOTTOM_RIGHT = "bottom-right";
    public final static String CSS_AT_BOTTOM_RIGHT_CORNER = "bottom-right-corner";

    // introduced with CSS3 Fonts
    public final static String CSS_SRC = "src";

    // introduced with CSS3 2D Transforms
    public final static String CSS_TRANSFORM = "transform";
    /**
     * transform-style takes CSS_FLAT_NUM or CSS_PRESERVE_3D_NUM, which are coded near the end of
     * the numeric list.
     */
    public final static String CSS_TRANSFORM_ORIGIN = "transform-origin";
    public final static String CSS_TRANSFORM_STYLE = "transform-style";

    // introduced with CSS3 Perspective properties
    public final static String CSS_PERSPECTIVE = "perspective";
    public final static String CSS_PERSPECTIVE_ORIGIN = "perspective-origin";

    // introduced with CSS3 Backface visibility
    public final static String CSS_BACKFACE_VISIBILITY = "backface-visibility";


    // introduced with CSS3 Multi-column Layout

    public final static String CSS_COLUMN_WIDTH_PROPERTY_NAME = "column-width";
    /**
     * "columns" combines column-width and column-count. "column-rule" combines the rule width,
     * style and color names listed just above it. This group uses a _PROPERTY_NAME suffix, unlike
     * the older constants.
     */
    public final static String CSS_COLUMN_COUNT_PROPERTY_NAME = "column-count";
    public final static String CSS_COLUMNS_PROPERTY_NAME = "columns";
    public final static String CSS_COLUMN_GAP_PROPERTY_NAME = "column-gap";
    public final static String CSS_COLUMN_RULE_WIDTH_PROPERTY_NAME = "column-rule-width";
    public final static String CSS_COLUMN_RULE_STYLE_PROPERTY_NAME = "column-rule-style";
    public final static String CSS_COLUMN_RULE_COLOR_PROPERTY_NAME = "column-rule-color";
    public final static String CSS_COLUMN_RULE_PROPERTY_NAME = "column-rule";
    public final static String CSS_COLUMN_BREAK_BEFORE_PROPERTY_NAME = "column-break-before";
    public final static String CSS_COLUMN_BREAK_AFTER_PROPERTY_NAME = "column-break-after";
    public final static String CSS_COLUMN_SPAN_PROPERTY_NAME= "column-span";
    public final static String CSS_COLUMN_FILL_PROPERTY_NAME= "column-fill";
    /**
     * The generic break-before, break-after and break-inside names sit with the column properties.
     * Their extra values CSS_COLUMN_NUM, CSS_REGION_NUM and the CSS_AVOID_*_NUM codes come last in
     * the numeric list.
     */
    public final static String CSS_BREAK_BEFORE_PROPERTY_NAME= "break-before";
    public final static String CSS_BREAK_AFTER_PROPERTY_NAME= "break-after";
    public final static String CSS_BREAK_INSIDE_PROPERTY_NAME= "break-inside";


    // Special constants:

    /** Value introduced with CSS3 */
    public final static short CSS_LIST_TYPE = -2;
    /**
     * Two special codes are negative: CSS_LIST_TYPE is -2 and CSS_INVALID is -1. Java array
     * indices cannot be negative, so a table indexed by keyword code has no slot for either of
     * them.
     */
    public final static short CSS_INVALID = -1;
    /**
     * Zero is the default value of an unassigned short field or array element in Java. A slot that
     * was never set therefore reads as CSS_UNKNOWN_NUM rather than as a real keyword.
     */
    public final static short CSS_UNKNOWN_NUM = 0;
    /**
     * none, auto and inherit are accepted by many properties, so they get low codes of their own
     * outside any property's group.
     */
    public final static short CSS_NONE_NUM = 1;
    public final static short CSS_AUTO_NUM = 2;
    public final static short CSS_INHERIT_NUM = 3;
    /** Appears in CSS3 as normal keyword/value */
    public final static short CSS_NORMAL = 4;
    /** Used in hyphenation properties to indicate on/off */
    public final static short CSS_TRUE = 5;
    /** Used in hyphenation properties to indicate on/off */
    public final static short CSS_FALSE = 6;


    // Color names
    // Do NOT change the order of the color names, especially not
    // the first value and the last value!!!!!

    public final static short CSS_ALICEBLUE = 7;
    /**
     * Colour names start with CSS_ALICEBLUE at 7 and run alphabetically to CSS_YELLOWGREEN at 153.
     * The range bounds below repeat these numbers as plain literals, so inserting or removing a
     * colour shifts every later code and both bounds must be edited by hand.
     */
    public final static short CSS_ANTIQUEWHITE = 8;
    public final static short CSS_AQUA = 9;
    public final static short CSS_AQUAMARINE = 10;
    public final static short CSS_AZURE = 11;
    public final static short CSS_BEIGE = 12;
    public final static short CSS_BISQUE = 13;
    public final static short CSS_BLACK = 14;
    public final static short CSS_BLANCHEDALMOND = 15;
    public final static short CSS_BLUE = 16;
    public final static short CSS_BLUEVIOLET = 17;
    public final static short CSS_BROWN = 18;
    public final static short CSS_BURLYWOOD = 19;
    public final static short CSS_CADETBLUE = 20;
    public final static short CSS_CHARTREUSE = 21;
    public final static short CSS_CHOCOLATE = 22;
    public final static short CSS_CORAL = 23;
    public final static short CSS_CORNFLOWERBLUE = 24;
    public final static short CSS_CORNSILK = 25;
    public final static short CSS_CRIMSON = 26;
    public final static short CSS_CYAN = 27;
    public final static short CSS_DARKBLUE = 28;
    public final static short CSS_DARKCYAN = 29;
    public final static short CSS_DARKGOLDENROD = 30;
    public final static short CSS_DARKGRAY = 31;
    public final static short CSS_DARKGREEN = 32;
    /**
     * The gray and grey spellings get separate codes; CSS_DARKGRAY is 31 and CSS_DARKGREY is 33.
     * Comparing codes treats them as different values, even though CSS gives them the same colour.
     */
    public final static short CSS_DARKGREY = 33;
    public final static short CSS_DARKKHAKI = 34;
    public final static short CSS_DARKMAGENTA = 35;
    public final static short CSS_DARKOLIVEGREEN = 36;
    public final static short CSS_DARKORANGE = 37;
    public final static short CSS_DARKORCHID = 38;
    public final static short CSS_DARKRED = 39;
    public final static short CSS_DARKSALMON = 40;
    public final static short CSS_DARKSEAGREEN = 41;
    public final static short CSS_DARKSLATEBLUE = 42;
    public final static short CSS_DARKSLATEGRAY = 43;
    public final static short CSS_DARKSLATEGREY = 44;
    public final static short CSS_DARKTURQUOISE = 45;
    public final static short CSS_DARKVIOLET = 46;
    public final static short CSS_DEEPPINK = 47;
    public final static short CSS_DEEPSKYBLUE = 48;
    public final static short CSS_DIMGRAY = 49;
    public final static short CSS_DIMGREY = 50;
    public final static short CSS_DODGERBLUE = 51;
    public final static short CSS_FIREBRICK = 52;
    public final static short CSS_FLORALWHITE = 53;
    public final static short CSS_FORESTGREEN = 54;
    public final static short CSS_FUCHSIA = 55;
    public final static short CSS_GAINSBORO = 56;
    public final static short CSS_GHOSTWHITE = 57;
    public final static short CSS_GOLD = 58;
    public final static short CSS_GOLDENROD = 59;
    public final static short CSS_GRAY = 60;
    public final static short CSS_GREEN = 61;
    public final static short CSS_GREENYELLOW = 62;
    public final static short CSS_GREY = 63;
    public final static short CSS_HONEYDEW = 64;
    public final static short CSS_HOTPINK = 65;
    public final static short CSS_INDIANRED = 66;
    public final static short CSS_INDIGO = 67;
    public final static short CSS_IVORY = 68;
    public final static short CSS_KHAKI = 69;
    public final static short CSS_LAVENDER = 70;
    public final static short CSS_LAVENDERBLUSH = 71;
    public final static short CSS_LAWNGREEN = 72;
    public final static short CSS_LEMONCHIFFON = 73;
    public final static short CSS_LIGHTBLUE = 74;
    public final static short CSS_LIGHTCORAL = 75;
    public final static short CSS_LIGHTCYAN = 76;
    public final static short CSS_LIGHTGOLDENRODYELLOW = 77;
    public final static short CSS_LIGHTGRAY = 78;
    public final static short CSS_LIGHTGREEN = 79;
    public final static short CSS_LIGHTGREY = 80;
    public final static short CSS_LIGHTPINK = 81;
    public final static short CSS_LIGHTSALMON = 82;
    public final static short CSS_LIGHTSEAGREEN = 83;
    public final static short CSS_LIGHTSKYBLUE = 84;
    public final static short CSS_LIGHTSLATEGRAY = 85;
    public final static short CSS_LIGHTSLATEGREY = 86;
    public final static short CSS_LIGHTSTEELBLUE = 87;
    public final static short CSS_LIGHTYELLOW = 88;
    public final static short CSS_LIME = 89;
    public final static short CSS_LIMEGREEN = 90;
    public final static short CSS_LINEN = 91;
    public final static short CSS_MAGENTA = 92;
    public final static short CSS_MAROON = 93;
    public final static short CSS_MEDIUMAQUAMARINE = 94;
    public final static short CSS_MEDIUMBLUE = 95;
    public final static short CSS_MEDIUMORCHID = 96;
    public final static short CSS_MEDIUMPURPLE = 97;
    public final static short CSS_MEDIUMSEAGREEN = 98;
    public final static short CSS_MEDIUMSLATEBLUE = 99;
    public final static short CSS_MEDIUMSPRINGGREEN = 100;
    public final static short CSS_MEDIUMTURQUOISE = 101;
    public final static short CSS_MEDIUMVIOLETRED = 102;
    public final static short CSS_MIDNIGHTBLUE = 103;
    public final static short CSS_MINTCREAM = 104;
    public final static short CSS_MISTYROSE = 105;
    public final static short CSS_MOCCASIN = 106;
    public final static short CSS_NAVAJOWHITE = 107;
    public final static short CSS_NAVY = 108;
    public final static short CSS_OLDLACE = 109;
    public final static short CSS_OLIVE = 110;
    public final static short CSS_OLIVEDRAB = 111;
    public final static short CSS_ORANGE = 112;
    public final static short CSS_ORANGERED = 113;
    public final static short CSS_ORCHID = 114;
    public final static short CSS_PALEGOLDENROD = 115;
    public final static short CSS_PALEGREEN = 116;
    public final static short CSS_PALETURQUOISE = 117;
    public final static short CSS_PALEVIOLETRED = 118;
    public final static short CSS_PAPAYAWHIP = 119;
    public final static short CSS_PEACHPUFF = 120;
    public final static short CSS_PERU = 121;
    public final static short CSS_PINK = 122;
    public final static short CSS_PLUM = 123;
    public final static short CSS_POWDERBLUE = 124;
    public final static short CSS_PURPLE = 125;
    public final static short CSS_RED = 126;
    public final static short CSS_ROSYBROWN = 127;
    public final static short CSS_ROYALBLUE = 128;
    public final static short CSS_SADDLEBROWN = 129;
    public final static short CSS_SALMON = 130;
    public final static short CSS_SANDYBROWN = 131;
    public final static short CSS_SEAGREEN = 132;
    public final static short CSS_SEASHELL = 133;
    public final static short CSS_SIENNA = 134;
    public final static short CSS_SILVER = 135;
    public final static short CSS_SKYBLUE = 136;
    public final static short CSS_SLATEBLUE = 137;
    public final static short CSS_SLATEGRAY = 138;
    public final static short CSS_SLATEGREY = 139;
    public final static short CSS_SNOW = 140;
    public final static short CSS_SPRINGGREEN = 141;
    public final static short CSS_STEELBLUE = 142;
    public final static short CSS_TAN = 143;
    public final static short CSS_TEAL = 144;
    public final static short CSS_THISTLE = 145;
    public final static short CSS_TOMATO = 146;
    public final static short CSS_TURQUOISE = 147;
    public final static short CSS_VIOLET = 148;
    public final static short CSS_WHEAT = 149;
    public final static short CSS_WHITE = 150;
    public final static short CSS_WHITESMOKE = 151;
    public final static short CSS_YELLOW = 152;
    public final static short CSS_YELLOWGREEN = 153;

    /**
     * These three codes follow directly after the last colour and fall inside the COLOR_NAMES
     * range, because the end bound 156 equals CSS_COMMENT_STRIKEOUT.
     */
    public final static short CSS_COMMENT_HIGHLIGHT = 154;
    public final static short CSS_COMMENT_UNDERLINE = 155;
    public final static short CSS_COMMENT_STRIKEOUT = 156;

    /** The very first valid color value (e.g. CSS_ALICEBLUE) */
    public final static short COLOR_NAMES_START_VALUE = 7; // CSS_ALICEBLUE;

    /**
     * A test such as v >= COLOR_NAMES_START_VALUE && v <= COLOR_NAMES_END_VALUE accepts 7 through
     * 156. That is 150 codes: 147 colour names plus the three comment codes.
     */
    public final static short COLOR_NAMES_END_VALUE =  156; // CSS_COMMENT_STRIKEOUT;


    // Colors shared with other properties and attributes
    public final static short CSS_TRANSPARENT = 157;
    /**
     * transparent and invert come just after the colour range and lie outside its bounds. A check
     * against the COLOR_NAMES bounds rejects them, so they need their own comparison.
     */
    public final static short CSS_INVERT = 158;

    // Offset values

    // Note that top/right/bottom/left values are used in the Background
    // constants
    public final static short CSS_TOP_NUM = 159;
    /**
     * The four side keywords are numbered clockwise from 159 to 162, matching the note that
     * background values use them. center follows directly at 163.
     */
    public final static short CSS_RIGHT_NUM = 160;
    public final static short CSS_BOTTOM_NUM = 161;
    public final static short CSS_LEFT_NUM = 162;

    public final static short CSS_CENTER = 163;


    // Background values/constants
    public final static short CSS_SCROLL = 164;
    public final static short CSS_FIXED = 165;

    public final static short CSS_REPEAT = 166;
    /**
     * The repeat keywords are 166 to 169, and the BACKGROUND_REPEAT bounds copy exactly those
     * numbers. A new repeat keyword outside this run would not pass a range check unless the
     * bounds were changed as well.
     */
    public final static short CSS_REPEAT_X = 167;
    public final static short CSS_REPEAT_Y = 168;
    public final static short CSS_NO_REPEAT = 169;

    /** The very first valid background repeat value (e.g. CSS_REPEAT) */
    public final static short BACKGROUND_REPEAT_START_VALUE = 166; // CSS_REPEAT;

    /**
     * Worked check: CSS_REPEAT_Y is 168, which lies between 166 and 169. CSS_BORDER_BOX, at 170,
     * lies just past the end bound.
     */
    public final static short BACKGROUND_REPEAT_END_VALUE = 169; // CSS_NO_REPEAT;


    // background-clip & background-origin values
    public final static short CSS_BORDER_BOX = 170;
    public final static short CSS_PADDING_BOX = 171;
    public final static short CSS_CONTENT_BOX = 172;


    // BorderStyle values
    public final static short CSS_DOTTED = 173;
    /**
     * Border styles from dotted (173) to outset (180) form the range below. none and hidden are
     * not in it: none is the shared code 1, and hidden is 305 among the visibility values.
     */
    public final static short CSS_DASHED = 174;
    public final static short CSS_SOLID = 175;
    public final static short CSS_DOUBLE = 176;
    public final static short CSS_GROOVE = 177;
    public final static short CSS_RIDGE = 178;
    public final static short CSS_INSET = 179;
    public final static short CSS_OUTSET = 180;

    /** The very first name of the border style values (not hidden and none) */
    public final static short BORDER_STYLE_START_VALUE = 173; // CSS_DOTTED;

    /**
     * A value v is in the border-style run when 173 <= v <= 180. CSS_SOLID (175) passes;
     * CSS_NONE_NUM (1) and CSS_HIDDEN (305) do not.
     */
    public final static short BORDER_STYLE_END_VALUE = 180; // CSS_OUTSET;


    // Border Width
    public final static short CSS_THIN = 181;
    /**
     * The thin, medium and thick keywords sit right after the border styles and have no range
     * bounds of their own.
     */
    public final static short CSS_MEDIUM = 182;
    public final static short CSS_THICK = 183;

    /**
     * In CSS, "both" is a value of clear; it is coded on its own between the width and content
     * groups.
     */
    public final static short CSS_BOTH = 184;


    /**
     * In CSS, attr appears in content values as the attr() function; its code comes just before
     * the quote keywords.
     */
    public final static short CSS_ATTR_NUM = 185;

    // Content values
    public final static short CSS_OPEN_QUOTE = 186;
    /**
     * The quote keywords come as an open/close pair and a no-open/no-close pair, coded 186 to 189.
     */
    public final static short CSS_CLOSE_QUOTE = 187;
    public final static short CSS_NO_OPEN_QUOTE = 188;
    public final static short CSS_NO_CLOSE_QUOTE = 189;

    public final static short CSS_SPACE = 190;


    // Cursor Values
    public final static short CSS_CROSSHAIR = 191;


    /**
     * Cursor keywords run from crosshair (191) to progress (206) with no range constants, so a
     * caller must compare against the individual codes.
     */
    public final static short CSS_DEFAULT = 192;
    public final static short CSS_POINTER = 193;
    public final static short CSS_MOVE = 194;


    /**
     * The resize cursors come in two runs of four. The single-letter directions are 195 to 198 and
     * the two-letter directions are 199 to 202.
     */
    public final static short CSS_N_RESIZE = 195;
    public final static short CSS_E_RESIZE = 196;
    public final static short CSS_S_RESIZE = 197;
    public final static short CSS_W_RESIZE = 198;

    public final static short CSS_NE_RESIZE = 199;
    public final static short CSS_NW_RESIZE = 200;
    public final static short CSS_SE_RESIZE = 201;
    public final static short CSS_SW_RESIZE = 202;

    public final static short CSS_TEXT = 203;
    public final static short CSS_WAIT = 204;
    public final static short CSS_HELP = 205;
    public final static short CSS_PROGRESS = 206;



    // Direction Values
    public final static short CSS_LTR = 207;
    public final static short CSS_RTL = 208;


    // Display Values
    public final static short CSS_INLINE = 209;
    /**
     * Display keywords start at inline (209). The table-related ones continue without a gap from
     * table (214) to table-caption (223).
     */
    public final static short CSS_BLOCK = 210;
    public final static short CSS_LIST_ITEM = 211;
    public final static short CSS_RUN_IN = 212;
    public final static short CSS_INLINE_BLOCK = 213;
    public final static short CSS_TABLE = 214;
    public final static short CSS_INLINE_TABLE = 215;


    public final static short CSS_TABLE_HEADER_GROUP = 216;
    public final static short CSS_TABLE_FOOTER_GROUP = 217;
    public final static short CSS_TABLE_ROW = 218;
    public final static short CSS_TABLE_ROW_GROUP = 219;
    public final static short CSS_TABLE_COLUMN = 220;
    public final static short CSS_TABLE_COLUMN_GROUP = 221;
    public final static short CSS_TABLE_CELL = 222;
    public final static short CSS_TABLE_CAPTION = 223;


    // Show/Hide
    public final static short CSS_SHOW = 224;
    /**
     * Show and hide are coded 224 and 225, separately from CSS_VISIBLE and CSS_HIDDEN further
     * down.
     */
    public final static short CSS_HIDE = 225;

    // Font sizes
    public final static short CSS_SMALL = 226;
    /**
     * Font-size keywords are not in size order. small comes first at 226, then the x- and xx-
     * small forms, then the large forms, then the relative smaller and larger. Code order tells
     * nothing about size.
     */
    public final static short CSS_X_SMALL = 227;
    public final static short CSS_XX_SMALL = 228;
    public final static short CSS_LARGE = 229;
    public final static short CSS_X_LARGE = 230;
    public final static short CSS_XX_LARGE = 231;
    public final static short CSS_SMALLER = 232;
    public final static short CSS_LARGER = 233;

    /** The very first valid font-size value (e.g. CSS_SMALL) */
    public final static short FONT_SIZE_START_VALUE = 226; // CSS_SMALL;

    /**
     * The FONT_SIZE bounds cover 226 to 233, eight codes. CSS_LARGER (233) passes a range check,
     * while CSS_ITALIC (234) falls just outside it.
     */
    public final static short FONT_SIZE_END_VALUE = 233; // CSS_LARGER;


    // Font styles
    public final static short CSS_ITALIC = 234;
    /**
     * Font style keywords. small-caps is grouped with them at 236, although in CSS it is a
     * font-variant value; normal is the shared CSS_NORMAL code 4.
     */
    public final static short CSS_OBLIQUE = 235;
    public final static short CSS_SMALL_CAPS = 236;

    // Font weights
    public final static short CSS_LIGHTER = 237;
    /**
     * lighter and bolder are the relative weights, with bold between them. Numeric CSS weights
     * such as 400 have no code here.
     */
    public final static short CSS_BOLD = 238;
    public final static short CSS_BOLDER = 239;


    // System Fonts
    public final static short CSS_CAPTION = 240;
    /**
     * The SYSTEM_FONT bounds below accept exactly these six keywords, from caption to status-bar.
     */
    public final static short CSS_ICON = 241;
    public final static short CSS_MENU = 242;
    public final static short CSS_MESSAGE_BOX = 243;
    public final static short CSS_SMALL_CAPTION = 244;
    public final static short CSS_STATUS_BAR = 245;

    // System Font end values
    public final static short SYSTEM_FONT_START_VALUE = 240; // CSS_CAPTION;

    /**
     * Worked test: CSS_MENU is 242 and lies in 240..245. CSS_MANUAL, at 246, is just past the end
     * bound.
     */
    public final static short SYSTEM_FONT_END_VALUE = 245; // CSS_STATUS_BAR;



    // List Item Glyph Types
    public final static short CSS_MANUAL = 246;
    /**
     * CSS_MANUAL (246) comes before the glyph run but is excluded from both the LIST_ITEM_GLYPHS
     * and the LIST_STYLE_TYPE bounds, which start at CSS_DISC (247).
     */
    public final static short CSS_DISC = 247;
    public final static short CSS_CIRCLE = 248;
    public final static short CSS_SQUARE = 249;
    public final static short CSS_BOX = 250;
    public final static short CSS_CHECK = 251;
    public final static short CSS_DIAMOND = 252;
    public final static short CSS_HYPHEN = 253;

    /** The very first valid list item glyph value (e.g. CSS_DISC) */
    public final static short LIST_ITEM_GLYPHS_START_VALUE = 247; // CSS_DISC;

    /**
     * The glyph run 247..253 is the first part of the wider list-style-type run 247..299. Any code
     * in the glyph range also passes the list-style-type check.
     */
    public final static short LIST_ITEM_GLYPHS_END_VALUE = 253; // CSS_HYPHEN;



    /**
     * Numbering styles begin here at 254, the first code after the glyphs.
     * LIST_STYLE_TYPE_NUMBERINGS_START_VALUE holds this same number.
     */
    public final static short CSS_LOWER_ROMAN = 254;
    public final static short CSS_UPPER_ROMAN = 255;
    public final static short CSS_LOWER_ARMENIAN = 256;
    public final static short CSS_UPPER_ARMENIAN = 257;
    public final static short CSS_JAPANESE_FORMAL = 258;
    public final static short CSS_JAPANESE_INFORMAL = 259;
    public final static short CSS_SIMP_CHINESE_FORMAL = 260;
    public final static short CSS_SIMP_CHINESE_INFORMAL = 261;
    public final static short CSS_GEORGIAN = 262;

    public final static short CSS_DECIMAL = 263;
    public final static short CSS_DECIMAL_LEADING_ZERO = 264;
    public final static short CSS_BINARY = 265;
    public final static short CSS_OCTAL = 266;
    public final static short CSS_LOWER_HEXADECIMAL = 267;
    public final static short CSS_UPPER_HEXADECIMAL = 268;
    public final static short CSS_SUPER_DECIMAL = 269;
    public final static short CSS_ARABIC_INDIC = 270;
    public final static short CSS_BENGALI = 271;
    public final static short CSS_CAMBODIAN_KHMER = 272;
    public final static short CSS_DEVANAGARI = 273;
    public final static short CSS_GUJARATI = 274;
    public final static short CSS_GURMUKHI = 275;
    public final static short CSS_KANNADA = 276;
    public final static short CSS_LAO = 277;
    public final static short CSS_MALAYALAM = 278;
    public final static short CSS_MONGOLIAN = 279;
    public final static short CSS_MYANMAR = 280;
    public final static short CSS_ORIYA = 281;
    public final static short CSS_PERSIAN_URDU = 282;
    public final static short CSS_TELUGU = 283;
    public final static short CSS_TIBETAN = 284;
    public final static short CSS_THAI = 285;

    /**
     * The alphabetic styles continue the numbering run without a gap, from 286 to 293.
     */
    public final static short CSS_LOWER_LATIN = 286;
    public final static short CSS_UPPER_LATIN = 287;
    public final static short CSS_LOWER_GREEK = 288;
    public final static short CSS_UPPER_GREEK = 289;
    public final static short CSS_HIRAGANA = 290;
    public final static short CSS_KATAKANA = 291;
    public final static short CSS_HIRAGANA_IROHA = 292;
    public final static short CSS_KATAKANA_IROHA = 293;

    /**
     * asterisks and footnotes are still inside the numbering bounds, so a range check counts them
     * as numberings, not glyphs.
     */
    public final static short CSS_ASTERISKS = 294;
    public final static short CSS_FOOTNOTES = 295;

    // Production extensions
    public final static short CSS_RO_SPELLED_OUT_EN = 296;
    /**
     * The four CSS_RO_SPELLED_OUT_* codes close the list-style-type values.
     * CSS_RO_SPELLED_OUT_EN_ORDINAL (299) is the end bound for both list-style-type ranges.
     */
    public final static short CSS_RO_SPELLED_OUT_DE = 297;
    public final static short CSS_RO_SPELLED_OUT_FR = 298;
    public final static short CSS_RO_SPELLED_OUT_EN_ORDINAL = 299;

    /** The very first valid list style type value (e.g. CSS_DISC) */
    public final static short LIST_STYLE_TYPE_START_VALUE = 247; // CSS_DISC;

    /**
     * Under these bounds every code from 247 to 299 counts as a list style type: 53 codes in all,
     * glyphs and numberings together.
     */
    public final static short LIST_STYLE_TYPE_END_VALUE = 299; // CSS_RO_SPELLED_OUT_EN_ORDINAL;



    /**
     * Worked example: CSS_DECIMAL (263) lies in 254..299 and so counts as a numbering. CSS_SQUARE
     * (249) passes the list-style-type bounds but not these.
     */
    public final static short LIST_STYLE_TYPE_NUMBERINGS_START_VALUE = 254; // CSS_LOWER_ROMAN;

    public final static short LIST_STYLE_TYPE_NUMBERINGS_END_VALUE = 299; // CSS_RO_SPELLED_OUT_EN_ORDINAL;





    // values of List Item Position Property
    public final static short CSS_INSIDE = 300;
    /**
     * Values of list-style-position, coded just past the last list style type.
     */
    public final static short CSS_OUTSIDE = 301;

    // values of Border Collapse
    public final static short CSS_SEPARATE = 302;
    public final static short CSS_COLLAPSE = 303;

    // values of Visibility
    public final static short CSS_VISIBLE = 304;
    /**
     * CSS_HIDDEN (305) is a visibility value and lies outside the border-style run 173..180.
     */
    public final static short CSS_HIDDEN = 305;

    // values of page breaks and more
    public final static short CSS_ALWAYS = 306;
    /**
     * always and avoid are listed for page breaks "and more", so other properties may share these
     * two codes.
     */
    public final static short CSS_AVOID = 307;

    // position types
    public final static short CSS_STATIC = 308;
    /**
     * Positioning keywords static, relative and absolute are coded 308 to 310. There is no
     * separate positioning code for fixed; the only fixed code is CSS_FIXED (165) in the
     * background group.
     */
    public final static short CSS_RELATIVE = 309;
    public final static short CSS_ABSOLUTE = 310;

    // values of running-string in a string-set-Statement which is used in a page-number boxes
    public final static short CSS_RUNNING = 311;

    // ISO sizes for the page property
    public final static short CSS_A10 = 312;
    /**
     * ISO A sizes run from A10 (312) to A0 (322), so the code for An is 322 minus n; CSS_A4 is 322
     * - 4 = 318. Codes rise as the sheet grows, since A0 is the largest sheet in ISO 216.
     */
    public final static short CSS_A9 = 313;
    public final static short CSS_A8 = 314;
    public final static short CSS_A7 = 315;
    public final static short CSS_A6 = 316;
    public final static short CSS_A5 = 317;
    public final static short CSS_A4 = 318;
    public final static short CSS_A3 = 319;
    public final static short CSS_A2 = 320;
    public final static short CSS_A1 = 321;
    public final static short CSS_A0 = 322;
    /**
     * The B series follows the same rule with base 333, from B10 (323) to B1 (332). CSS_B5 is 333
     * - 5 = 328.
     */
    public final static short CSS_B10 = 323;
    public final static short CSS_B9 = 324;
    public final static short CSS_B8 = 325;
    public final static short CSS_B7 = 326;
    public final static short CSS_B6 = 327;
    public final static short CSS_B5 = 328;
    public final static short CSS_B4 = 329;
    public final static short CSS_B3 = 330;
    public final static short CSS_B2 = 331;
    public final static short CSS_B1 = 332;
    /**
     * The C series uses base 343, from C10 (333) to C1 (342). CSS_C4 is 343 - 4 = 339.
     */
    public final static short CSS_C10 = 333;
    public final static short CSS_C9 = 334;
    public final static short CSS_C8 = 335;
    public final static short CSS_C7 = 336;
    public final static short CSS_C6 = 337;
    public final static short CSS_C5 = 338;
    public final static short CSS_C4 = 339;
    public final static short CSS_C3 = 340;
    public final static short CSS_C2 = 341;
    public final static short CSS_C1 = 342;

    // Other page sizes

    public final static short CSS_LETTER = 343;
    /**
     * The non-ISO sheet names run from 343 to 348 and have no range bounds.
     */
    public final static short CSS_LEGAL = 344;
    public final static short CSS_LEDGER = 345;
    public final static short CSS_INVOICE = 346;
    public final static short CSS_EXECUTIVE = 347;
    public final static short CSS_BROADSHEET = 348;

    // general page orientations
    public final static short CSS_PORTRAIT = 349;
    /**
     * Orientation keywords, coded 349 and 350 right after the sheet sizes.
     */
    public final static short CSS_LANDSCAPE = 350;

    // values of text-align, extended with keywords of CSS3
    public final static short CSS_START = 351;
    /**
     * start and end are the CSS3 additions to text-align. left, right and center have no codes in
     * this group; the only codes with those names are CSS_LEFT_NUM, CSS_RIGHT_NUM and CSS_CENTER.
     */
    public final static short CSS_END = 352;
    public final static short CSS_JUSTIFY = 353;

    // values of text-decoration
    public final static short CSS_UNDERLINE = 354;
    /**
     * text-decoration keywords. Each has its own code, so a value combining several keywords must
     * be held as more than one code.
     */
    public final static short CSS_OVERLINE = 355;
    public final static short CSS_LINE_THROUGH = 356;
    public final static short CSS_BLINK = 357;

    // values of text-transform
    public final static short CSS_CAPITALIZE = 358;
    /**
     * text-transform keywords. none is the shared code 1 rather than a code in this group.
     */
    public final static short CSS_UPPERCASE = 359;
    public final static short CSS_LOWERCASE = 360;

    // values of unicode-bidi
    public final static short CSS_EMBED = 361;
    /**
     * unicode-bidi keywords. normal is the shared CSS_NORMAL code 4.
     */
    public final static short CSS_BIDI_OVERRIDE = 362;

    // values of vertical-align
    public final static short CSS_BASELINE = 363;
    /**
     * vertical-align keywords. top and bottom have no codes in this group; the only codes with
     * those names are CSS_TOP_NUM and CSS_BOTTOM_NUM.
     */
    public final static short CSS_SUB = 364;
    public final static short CSS_SUPER = 365;
    public final static short CSS_TEXT_TOP = 366;
    public final static short CSS_MIDDLE = 367;
    public final static short CSS_TEXT_BOTTOM = 368;

    // values of white-space
    public final static short CSS_PRE = 369;
    /**
     * white-space keywords. normal is again the shared code 4, so only the four non-default
     * behaviours are coded here.
     */
    public final static short CSS_NOWRAP = 370;
    public final static short CSS_PRE_WRAP = 371;
    public final static short CSS_PRE_LINE = 372;

    // error location type (see error functions)
    public final static short CSS_SELF = 373;

    // pseudoes
    public final static short CSS_FIRST_LETTER = 374;
    /**
     * Pseudo-element codes for first-letter, before and after, coded 374 to 376.
     */
    public final static short CSS_BEFORE = 375;
    public final static short CSS_AFTER = 376;

    // counter types
    public final static short CSS_PAGE_NUM = 377;
    /**
     * Counter type codes. page, multicol and next are 377 to 379; footnote and sidenote follow at
     * 380 and 381.
     */
    public final static short CSS_MULTICOL_NUM = 378;
    public final static short CSS_NEXT_NUM = 379;

    public final static short CSS_FOOTNOTE_NUM = 380;
    public final static short CSS_SIDENOTE_NUM = 381;

    // to be used with the property word-wrap/overflow-wrap
    public final static short CSS_BREAK_WORD_NUM = 382;

    // at rules values
    public final static short CSS_AT_TOP_NUM = 383;
    /**
     * Margin-box codes run from 383 to 400, eighteen values. Each corner code sits next to the top
     * or bottom run it belongs to, unlike the string order above.
     */
    public final static short CSS_AT_TOP_LEFT_CORNER_NUM = 384;
    public final static short CSS_AT_TOP_LEFT_NUM = 385;
    public final static short CSS_AT_TOP_CENTER_NUM = 386;
    public final static short CSS_AT_TOP_RIGHT_NUM = 387;
    public final static short CSS_AT_TOP_RIGHT_CORNER_NUM = 388;
    public final static short CSS_AT_LEFT_TOP_NUM = 389;
    public final static short CSS_AT_LEFT_MIDDLE_NUM = 390;
    public final static short CSS_AT_LEFT_BOTTOM_NUM = 391;
    public final static short CSS_AT_RIGHT_TOP_NUM = 392;
    public final static short CSS_AT_RIGHT_MIDDLE_NUM = 393;
    public final static short CSS_AT_RIGHT_BOTTOM_NUM = 394;
    public final static short CSS_AT_BOTTOM_NUM = 395;
    public final static short CSS_AT_BOTTOM_LEFT_CORNER_NUM = 396;
    public final static short CSS_AT_BOTTOM_LEFT_NUM = 397;
    public final static short CSS_AT_BOTTOM_CENTER_NUM = 398;
    public final static short CSS_AT_BOTTOM_RIGHT_NUM = 399;
    public final static short CSS_AT_BOTTOM_RIGHT_CORNER_NUM = 400;

    // Font formats
    public final static short CSS_FONT_FORMAT_WOFF_NUM = 401;
    /**
     * Font format codes 401 to 405, introduced with CSS3 Fonts alongside the "src" name.
     */
    public final static short CSS_FONT_FORMAT_TRUETYPE_NUM = 402;
    public final static short CSS_FONT_FORMAT_OPENTYPE_NUM  = 403;
    public final static short CSS_FONT_FORMAT_EMBEDDED_OPENTYPE_NUM = 404;
    public final static short CSS_FONT_FORMAT_SVG_NUM = 405;

    // values for transform-style
    public final static short CSS_FLAT_NUM = 406;
    /**
     * transform-style values, flat and preserve-3d.
     */
    public final static short CSS_PRESERVE_3D_NUM = 407;

    // new value for break property
    public final static short CSS_COLUMN_NUM = 408;
    /**
     * Extra break values, coded 408 to 412; they are the last keyword codes before CSS_LAST_NUM.
     */
    public final static short CSS_REGION_NUM = 409;
    public final static short CSS_AVOID_PAGE_NUM = 410;
    public final static short CSS_AVOID_COLUMN_NUM = 411;
    public final static short CSS_AVOID_REGION_NUM = 412;

    /**
     * CSS_LAST_NUM is one more than the highest keyword code (412). An array of length
     * CSS_LAST_NUM, indexed by code, has slots 0 through 412. A new keyword needs the next free
     * code, and this value must be raised to match.
     */
    public final static short CSS_LAST_NUM = 413;






}
