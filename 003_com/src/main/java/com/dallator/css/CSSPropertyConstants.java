/*
 * Assigns short integer codes to CSS keyword identifiers, and string names to the page-margin box
 * positions, so other code can compare and store keywords as numbers instead of strings. The codes
 * cover named colors, border styles, list numbering styles, page sizes, blend modes and more.
 * Keyword codes run as one unbroken sequence from -2 up to 529, with no value used twice. Pairs of
 * START_VALUE and END_VALUE constants mark inclusive sub-ranges of that sequence, so a caller can
 * classify a keyword with two comparisons. CONSTANTS_LAST_ENTRY sits one past the highest code.
 */
package com.dallator.css;

/**
 * Holds only constant fields. Every field of an interface is implicitly public, static and final,
 * and each initializer here is a compile-time constant. The compiler therefore copies these values
 * into any class that reads them, and a class compiled against an older value keeps that value
 * until it is recompiled itself.
 */
public interface CSSPropertyConstants {

  /**
   * The eighteen page-margin box names appear here in alphabetical order, and each has a numeric
   * twin with the same name plus a _NUM suffix. The numeric twins run from 417 to 434 in a
   * different order, so sorting the strings and sorting the codes give two different sequences.
   */
  public static final String CSS_AT_BOTTOM = "bottom";

  public static final String CSS_AT_BOTTOM_CENTER = "bottom-center";

  public static final String CSS_AT_BOTTOM_LEFT = "bottom-left";

  public static final String CSS_AT_BOTTOM_LEFT_CORNER = "bottom-left-corner";

  public static final String CSS_AT_BOTTOM_RIGHT = "bottom-right";

  public static final String CSS_AT_BOTTOM_RIGHT_CORNER = "bottom-right-corner";

  public static final String CSS_AT_LEFT_BOTTOM = "left-bottom";

  public static final String CSS_AT_LEFT_MIDDLE = "left-middle";

  public static final String CSS_AT_LEFT_TOP = "left-top";

  public static final String CSS_AT_RIGHT_BOTTOM = "right-bottom";

  public static final String CSS_AT_RIGHT_MIDDLE = "right-middle";

  public static final String CSS_AT_RIGHT_TOP = "right-top";

  /**
   * Only this name and the bare bottom name are single words; the other sixteen names join two or
   * three words with hyphens.
   */
  public static final String CSS_AT_TOP = "top";

  public static final String CSS_AT_TOP_CENTER = "top-center";

  public static final String CSS_AT_TOP_LEFT = "top-left";

  public static final String CSS_AT_TOP_LEFT_CORNER = "top-left-corner";

  public static final String CSS_AT_TOP_RIGHT = "top-right";

  public static final String CSS_AT_TOP_RIGHT_CORNER = "top-right-corner";

  /**
   * The values -2 and -1 are the only codes below zero. A table indexed directly by code has no
   * slot for them, and a test such as code >= 0 separates them from every keyword. All codes, up
   * to 530, fit well inside the short range, but arithmetic on two shorts yields an int, so a
   * computed code needs a cast before it can be stored back.
   */
  public static final short CSS_LIST_TYPE = -2;

  public static final short CSS_INVALID = -1;

  /**
   * Zero is the lowest non-negative code. Codes 0 through 8 hold general keywords, and the named
   * colors begin right after them at 9.
   */
  public static final short CSS_UNKNOWN_NUM = 0;

  public static final short CSS_NONE_NUM = 1;

  public static final short CSS_AUTO_NUM = 2;

  public static final short CSS_INHERIT_NUM = 3;

  public static final short CSS_INITIAL = 4;

  public static final short CSS_UNSET = 5;

  public static final short CSS_NORMAL = 6;

  public static final short CSS_TRUE = 7;

  public static final short CSS_FALSE = 8;

  /**
   * This is the first named color. The colors follow in alphabetical order of their names up to
   * 156. Both the gray and grey spellings get separate codes, for example 33 and 35 for the dark
   * variants, so an equality test on codes treats the two spellings as different keywords.
   */
  public static final short CSS_ALICEBLUE = 9;

  public static final short CSS_ANTIQUEWHITE = 10;

  public static final short CSS_AQUA = 11;

  public static final short CSS_AQUAMARINE = 12;

  public static final short CSS_AZURE = 13;

  public static final short CSS_BEIGE = 14;

  public static final short CSS_BISQUE = 15;

  public static final short CSS_BLACK = 16;

  public static final short CSS_BLANCHEDALMOND = 17;

  public static final short CSS_BLUE = 18;

  public static final short CSS_BLUEVIOLET = 19;

  public static final short CSS_BROWN = 20;

  public static final short CSS_BURLYWOOD = 21;

  public static final short CSS_CADETBLUE = 22;

  public static final short CSS_CHARTREUSE = 23;

  public static final short CSS_CHOCOLATE = 24;

  public static final short CSS_CORAL = 25;

  public static final short CSS_CORNFLOWERBLUE = 26;

  public static final short CSS_CORNSILK = 27;

  public static final short CSS_CRIMSON = 28;

  public static final short CSS_CYAN = 29;

  public static final short CSS_DARKBLUE = 30;

  public static final short CSS_DARKCYAN = 31;

  public static final short CSS_DARKGOLDENROD = 32;

  public static final short CSS_DARKGRAY = 33;

  public static final short CSS_DARKGREEN = 34;

  public static final short CSS_DARKGREY = 35;

  public static final short CSS_DARKKHAKI = 36;

  public static final short CSS_DARKMAGENTA = 37;

  public static final short CSS_DARKOLIVEGREEN = 38;

  public static final short CSS_DARKORANGE = 39;

  public static final short CSS_DARKORCHID = 40;

  public static final short CSS_DARKRED = 41;

  public static final short CSS_DARKSALMON = 42;

  public static final short CSS_DARKSEAGREEN = 43;

  public static final short CSS_DARKSLATEBLUE = 44;

  public static final short CSS_DARKSLATEGRAY = 45;

  public static final short CSS_DARKSLATEGREY = 46;

  public static final short CSS_DARKTURQUOISE = 47;

  public static final short CSS_DARKVIOLET = 48;

  public static final short CSS_DEEPPINK = 49;

  public static final short CSS_DEEPSKYBLUE = 50;

  public static final short CSS_DIMGRAY = 51;

  public static final short CSS_DIMGREY = 52;

  public static final short CSS_DODGERBLUE = 53;

  public static final short CSS_FIREBRICK = 54;

  public static final short CSS_FLORALWHITE = 55;

  public static final short CSS_FORESTGREEN = 56;

  public static final short CSS_FUCHSIA = 57;

  public static final short CSS_GAINSBORO = 58;

  public static final short CSS_GHOSTWHITE = 59;

  public static final short CSS_GOLD = 60;

  public static final short CSS_GOLDENROD = 61;

  public static final short CSS_GRAY = 62;

  public static final short CSS_GREEN = 63;

  public static final short CSS_GREENYELLOW = 64;

  public static final short CSS_GREY = 65;

  public static final short CSS_HONEYDEW = 66;

  public static final short CSS_HOTPINK = 67;

  public static final short CSS_INDIANRED = 68;

  public static final short CSS_INDIGO = 69;

  public static final short CSS_IVORY = 70;

  public static final short CSS_KHAKI = 71;

  public static final short CSS_LAVENDER = 72;

  public static final short CSS_LAVENDERBLUSH = 73;

  public static final short CSS_LAWNGREEN = 74;

  public static final short CSS_LEMONCHIFFON = 75;

  public static final short CSS_LIGHTBLUE = 76;

  public static final short CSS_LIGHTCORAL = 77;

  public static final short CSS_LIGHTCYAN = 78;

  public static final short CSS_LIGHTGOLDENRODYELLOW = 79;

  public static final short CSS_LIGHTGRAY = 80;

  public static final short CSS_LIGHTGREEN = 81;

  public static final short CSS_LIGHTGREY = 82;

  public static final short CSS_LIGHTPINK = 83;

  public static final short CSS_LIGHTSALMON = 84;

  public static final short CSS_LIGHTSEAGREEN = 85;

  public static final short CSS_LIGHTSKYBLUE = 86;

  public static final short CSS_LIGHTSLATEGRAY = 87;

  public static final short CSS_LIGHTSLATEGREY = 88;

  public static final short CSS_LIGHTSTEELBLUE = 89;

  public static final short CSS_LIGHTYELLOW = 90;

  public static final short CSS_LIME = 91;

  public static final short CSS_LIMEGREEN = 92;

  public static final short CSS_LINEN = 93;

  public static final short CSS_MAGENTA = 94;

  public static final short CSS_MAROON = 95;

  public static final short CSS_MEDIUMAQUAMARINE = 96;

  public static final short CSS_MEDIUMBLUE = 97;

  public static final short CSS_MEDIUMORCHID = 98;

  public static final short CSS_MEDIUMPURPLE = 99;

  public static final short CSS_MEDIUMSEAGREEN = 100;

  public static final short CSS_MEDIUMSLATEBLUE = 101;

  public static final short CSS_MEDIUMSPRINGGREEN = 102;

  public static final short CSS_MEDIUMTURQUOISE = 103;

  public static final short CSS_MEDIUMVIOLETRED = 104;

  public static final short CSS_MIDNIGHTBLUE = 105;

  public static final short CSS_MINTCREAM = 106;

  public static final short CSS_MISTYROSE = 107;

  public static final short CSS_MOCCASIN = 108;

  public static final short CSS_NAVAJOWHITE = 109;

  public static final short CSS_NAVY = 110;

  public static final short CSS_OLDLACE = 111;

  public static final short CSS_OLIVE = 112;

  public static final short CSS_OLIVEDRAB = 113;

  public static final short CSS_ORANGE = 114;

  public static final short CSS_ORANGERED = 115;

  public static final short CSS_ORCHID = 116;

  public static final short CSS_PALEGOLDENROD = 117;

  public static final short CSS_PALEGREEN = 118;

  public static final short CSS_PALETURQUOISE = 119;

  public static final short CSS_PALEVIOLETRED = 120;

  public static final short CSS_PAPAYAWHIP = 121;

  public static final short CSS_PEACHPUFF = 122;

  public static final short CSS_PERU = 123;

  public static final short CSS_PINK = 124;

  public static final short CSS_PLUM = 125;

  public static final short CSS_POWDERBLUE = 126;

  public static final short CSS_PURPLE = 127;

  public static final short CSS_REBECCAPURPLE = 128;

  public static final short CSS_RED = 129;

  public static final short CSS_ROSYBROWN = 130;

  public static final short CSS_ROYALBLUE = 131;

  public static final short CSS_SADDLEBROWN = 132;

  public static final short CSS_SALMON = 133;

  public static final short CSS_SANDYBROWN = 134;

  public static final short CSS_SEAGREEN = 135;

  public static final short CSS_SEASHELL = 136;

  public static final short CSS_SIENNA = 137;

  public static final short CSS_SILVER = 138;

  public static final short CSS_SKYBLUE = 139;

  public static final short CSS_SLATEBLUE = 140;

  public static final short CSS_SLATEGRAY = 141;

  public static final short CSS_SLATEGREY = 142;

  public static final short CSS_SNOW = 143;

  public static final short CSS_SPRINGGREEN = 144;

  public static final short CSS_STEELBLUE = 145;

  public static final short CSS_TAN = 146;

  public static final short CSS_TEAL = 147;

  public static final short CSS_THISTLE = 148;

  public static final short CSS_TOMATO = 149;

  public static final short CSS_TURQUOISE = 150;

  public static final short CSS_VIOLET = 151;

  public static final short CSS_WHEAT = 152;

  public static final short CSS_WHITE = 153;

  public static final short CSS_WHITESMOKE = 154;

  public static final short CSS_YELLOW = 155;

  public static final short CSS_YELLOWGREEN = 156;

  /**
   * These three codes follow the last color at 156 and are not color names. They still fall inside
   * the color range declared below, which ends at 159.
   */
  public static final short CSS_COMMENT_HIGHLIGHT = 157;

  public static final short CSS_COMMENT_UNDERLINE = 158;

  public static final short CSS_COMMENT_STRIKEOUT = 159;

  /**
   * These are the inclusive bounds of the named-color range, 9 to 159. The test start <= code &&
   * code <= end accepts the 148 colors and also the three comment codes 157 to 159, which is 151
   * codes in all.
   */
  public static final short COLOR_NAMES_START_VALUE = 9;

  public static final short COLOR_NAMES_END_VALUE = 159;

  /**
   * These three color-related keywords take 160 to 162, just past the color range end. The
   * two-comparison range test rejects them, so they must be tested on their own.
   */
  public static final short CSS_TRANSPARENT = 160;

  public static final short CSS_INVERT = 161;

  public static final short CSS_CURRENT_COLOR = 162;

  /**
   * The four side keywords take 163 to 166 in the order top, right, bottom, left.
   */
  public static final short CSS_TOP_NUM = 163;

  public static final short CSS_RIGHT_NUM = 164;

  public static final short CSS_BOTTOM_NUM = 165;

  public static final short CSS_LEFT_NUM = 166;

  public static final short CSS_CENTER = 167;

  /**
   * Codes 168 to 175 come in start and end pairs, with each start code one below its end code.
   */
  public static final short CSS_INLINE_START = 168;

  public static final short CSS_INLINE_END = 169;

  public static final short CSS_RO_INLINE_START = 170;

  public static final short CSS_RO_INLINE_END = 171;

  public static final short CSS_BLOCK_START = 172;

  public static final short CSS_BLOCK_END = 173;

  public static final short CSS_RO_BLOCK_START = 174;

  public static final short CSS_RO_BLOCK_END = 175;

  public static final short CSS_RECTO = 176;

  public static final short CSS_VERSO = 177;

  public static final short CSS_SCROLL = 178;

  public static final short CSS_FIXED = 179;

  /**
   * The five repeat keywords run from 180 to 184, with round at 183 between repeat-y and
   * no-repeat.
   */
  public static final short CSS_REPEAT = 180;

  public static final short CSS_REPEAT_X = 181;

  public static final short CSS_REPEAT_Y = 182;

  public static final short CSS_ROUND = 183;

  public static final short CSS_NO_REPEAT = 184;

  /**
   * These inclusive bounds, 180 to 184, cover exactly the five repeat keywords declared just
   * above.
   */
  public static final short BACKGROUND_REPEAT_START_VALUE = 180;

  public static final short BACKGROUND_REPEAT_END_VALUE = 184;

  public static final short CSS_BORDER_BOX = 185;

  public static final short CSS_PADDING_BOX = 186;

  public static final short CSS_CONTENT_BOX = 187;

  public static final short CSS_MARGIN_BOX = 188;

  /**
   * The bounds 185 to 187 take in border, padding and content box but stop before margin box at
   * 188. Fill box at 189 also lies outside, so the range test accepts three of these five box
   * keywords.
   */
  public static final short BACKGROUND_BOX_START_VALUE = 185;

  public static final short BACKGROUND_BOX_END_VALUE = 187;

  public static final short CSS_FILL_BOX = 189;

  public static final short CSS_COVER = 190;

  public static final short CSS_CONTAIN = 191;

  public static final short CSS_DOTTED = 192;

  public static final short CSS_DASHED = 193;

  public static final short CSS_SOLID = 194;

  public static final short CSS_DOUBLE = 195;

  public static final short CSS_GROOVE = 196;

  public static final short CSS_RIDGE = 197;

  public static final short CSS_INSET = 198;

  public static final short CSS_OUTSET = 199;

  /**
   * The bounds 192 to 199 cover the eight line styles from dotted to outset. The codes for none
   * (1) and hidden (331) lie outside this range, so a range test alone does not match them.
   */
  public static final short BORDER_STYLE_START_VALUE = 192;

  public static final short BORDER_STYLE_END_VALUE = 199;

  /**
   * Thin, medium and thick take 200 to 202 and lie outside every declared range. Medium at 201 is
   * also far below the font size range, which starts at 251.
   */
  public static final short CSS_THIN = 200;

  public static final short CSS_MEDIUM = 201;

  public static final short CSS_THICK = 202;

  public static final short CSS_BOTH = 203;

  public static final short CSS_OPEN_QUOTE = 204;

  public static final short CSS_CLOSE_QUOTE = 205;

  public static final short CSS_NO_OPEN_QUOTE = 206;

  public static final short CSS_NO_CLOSE_QUOTE = 207;

  public static final short CSS_SPACE = 208;

  /**
   * No range bounds are declared for the codes from crosshair at 209 to progress at 224. Grouping
   * them takes an explicit test such as 209 <= code && code <= 224.
   */
  public static final short CSS_CROSSHAIR = 209;

  public static final short CSS_DEFAULT = 210;

  public static final short CSS_POINTER = 211;

  public static final short CSS_MOVE = 212;

  public static final short CSS_N_RESIZE = 213;

  public static final short CSS_E_RESIZE = 214;

  public static final short CSS_S_RESIZE = 215;

  public static final short CSS_W_RESIZE = 216;

  public static final short CSS_NE_RESIZE = 217;

  public static final short CSS_NW_RESIZE = 218;

  public static final short CSS_SE_RESIZE = 219;

  public static final short CSS_SW_RESIZE = 220;

  public static final short CSS_TEXT = 221;

  public static final short CSS_WAIT = 222;

  public static final short CSS_HELP = 223;

  public static final short CSS_PROGRESS = 224;

  public static final short CSS_LTR = 225;

  public static final short CSS_RTL = 226;

  public static final short CSS_HORIZONTAL_TB = 227;

  public static final short CSS_VERTICAL_RL = 228;

  public static final short CSS_VERTICAL_LR = 229;

  /**
   * The display keywords run from inline at 230 to inline-grid at 248 with no range bounds. The
   * table parts sit together from 235 to 244.
   */
  public static final short CSS_INLINE = 230;

  public static final short CSS_BLOCK = 231;

  public static final short CSS_LIST_ITEM = 232;

  public static final short CSS_RUN_IN = 233;

  public static final short CSS_INLINE_BLOCK = 234;

  public static final short CSS_TABLE = 235;

  public static final short CSS_INLINE_TABLE = 236;

  public static final short CSS_TABLE_HEADER_GROUP = 237;

  public static final short CSS_TABLE_FOOTER_GROUP = 238;

  public static final short CSS_TABLE_ROW = 239;

  public static final short CSS_TABLE_ROW_GROUP = 240;

  public static final short CSS_TABLE_COLUMN = 241;

  public static final short CSS_TABLE_COLUMN_GROUP = 242;

  public static final short CSS_TABLE_CELL = 243;

  public static final short CSS_TABLE_CAPTION = 244;

  public static final short CSS_FLEX_NUM = 245;

  public static final short CSS_INLINE_FLEX = 246;

  public static final short CSS_GRID_NUM = 247;

  public static final short CSS_INLINE_GRID = 248;

  public static final short CSS_SHOW = 249;

  public static final short CSS_HIDE = 250;

  /**
   * The size words are not ordered by magnitude: small comes first and xx-small third. The
   * difference between two size codes therefore says nothing about which size is larger.
   */
  public static final short CSS_SMALL = 251;

  public static final short CSS_X_SMALL = 252;

  public static final short CSS_XX_SMALL = 253;

  public static final short CSS_LARGE = 254;

  public static final short CSS_X_LARGE = 255;

  public static final short CSS_XX_LARGE = 256;

  public static final short CSS_SMALLER = 257;

  public static final short CSS_LARGER = 258;

  /**
   * These bounds, 251 to 258, take in the six absolute size words and also the relative words
   * smaller and larger.
   */
  public static final short FONT_SIZE_START_VALUE = 251;

  public static final short FONT_SIZE_END_VALUE = 258;

  public static final short CSS_ITALIC = 259;

  public static final short CSS_OBLIQUE = 260;

  public static final short CSS_SMALL_CAPS = 261;

  public static final short CSS_LIGHTER = 262;

  public static final short CSS_BOLD = 263;

  public static final short CSS_BOLDER = 264;

  public static final short CSS_CAPTION = 265;

  public static final short CSS_ICON = 266;

  public static final short CSS_MENU = 267;

  public static final short CSS_MESSAGE_BOX = 268;

  public static final short CSS_SMALL_CAPTION = 269;

  public static final short CSS_STATUS_BAR = 270;

  /**
   * The bounds 265 to 270 cover the six system font names from caption to status-bar. The style
   * and weight words just below, at 259 to 264, fall outside.
   */
  public static final short SYSTEM_FONT_START_VALUE = 265;

  public static final short SYSTEM_FONT_END_VALUE = 270;

  /**
   * Manual takes 271, one code before the glyph range begins, so the glyph and list style type
   * range tests do not count it.
   */
  public static final short CSS_MANUAL = 271;

  public static final short CSS_DISC = 272;

  public static final short CSS_CIRCLE = 273;

  public static final short CSS_SQUARE = 274;

  public static final short CSS_BOX = 275;

  public static final short CSS_CHECK = 276;

  public static final short CSS_DIAMOND = 277;

  public static final short CSS_HYPHEN = 278;

  /**
   * The glyph bounds, 272 to 278, cover disc through hyphen.
   */
  public static final short LIST_ITEM_GLYPHS_START_VALUE = 272;

  public static final short LIST_ITEM_GLYPHS_END_VALUE = 278;

  public static final short CSS_LOWER_ROMAN = 279;

  public static final short CSS_UPPER_ROMAN = 280;

  public static final short CSS_LOWER_ARMENIAN = 281;

  public static final short CSS_UPPER_ARMENIAN = 282;

  public static final short CSS_JAPANESE_FORMAL = 283;

  public static final short CSS_JAPANESE_INFORMAL = 284;

  public static final short CSS_SIMP_CHINESE_FORMAL = 285;

  public static final short CSS_SIMP_CHINESE_INFORMAL = 286;

  public static final short CSS_GEORGIAN = 287;

  public static final short CSS_DECIMAL = 288;

  public static final short CSS_DECIMAL_LEADING_ZERO = 289;

  public static final short CSS_BINARY = 290;

  public static final short CSS_OCTAL = 291;

  public static final short CSS_LOWER_HEXADECIMAL = 292;

  public static final short CSS_UPPER_HEXADECIMAL = 293;

  public static final short CSS_SUPER_DECIMAL = 294;

  public static final short CSS_ARABIC_INDIC = 295;

  public static final short CSS_BENGALI = 296;

  public static final short CSS_CAMBODIAN_KHMER = 297;

  public static final short CSS_DEVANAGARI = 298;

  public static final short CSS_GUJARATI = 299;

  public static final short CSS_GURMUKHI = 300;

  public static final short CSS_KANNADA = 301;

  public static final short CSS_LAO = 302;

  public static final short CSS_MALAYALAM = 303;

  public static final short CSS_MONGOLIAN = 304;

  public static final short CSS_MYANMAR = 305;

  public static final short CSS_ORIYA = 306;

  public static final short CSS_PERSIAN_URDU = 307;

  public static final short CSS_TELUGU = 308;

  public static final short CSS_TIBETAN = 309;

  public static final short CSS_THAI = 310;

  public static final short CSS_LOWER_LATIN = 311;

  public static final short CSS_UPPER_LATIN = 312;

  public static final short CSS_LOWER_GREEK = 313;

  public static final short CSS_UPPER_GREEK = 314;

  public static final short CSS_HIRAGANA = 315;

  public static final short CSS_KATAKANA = 316;

  public static final short CSS_HIRAGANA_IROHA = 317;

  public static final short CSS_KATAKANA_IROHA = 318;

  public static final short CSS_ASTERISKS = 319;

  public static final short CSS_FOOTNOTES = 320;

  public static final short CSS_ETHIOPIC_NUMERIC = 321;

  public static final short CSS_RO_SPELLED_OUT_EN = 322;

  public static final short CSS_RO_SPELLED_OUT_DE = 323;

  public static final short CSS_RO_SPELLED_OUT_FR = 324;

  public static final short CSS_RO_SPELLED_OUT_EN_ORDINAL = 325;

  /**
   * The list style type range, 272 to 325, is the union of the glyph range (272 to 278) and the
   * numbering range (279 to 325). The two inner ranges meet without overlap, so any code in the
   * outer range belongs to exactly one of them. For example, decimal at 288 passes the outer test
   * and the numbering test but fails the glyph test.
   */
  public static final short LIST_STYLE_TYPE_START_VALUE = 272;

  public static final short LIST_STYLE_TYPE_END_VALUE = 325;

  public static final short LIST_STYLE_TYPE_NUMBERINGS_START_VALUE = 279;

  public static final short LIST_STYLE_TYPE_NUMBERINGS_END_VALUE = 325;

  /**
   * Inside and outside take 326 and 327, right after the last numbering code, and lie outside all
   * three list ranges.
   */
  public static final short CSS_INSIDE = 326;

  public static final short CSS_OUTSIDE = 327;

  public static final short CSS_SEPARATE = 328;

  public static final short CSS_COLLAPSE = 329;

  public static final short CSS_VISIBLE = 330;

  public static final short CSS_HIDDEN = 331;

  public static final short CSS_CLIP_NUM = 332;

  public static final short CSS_ALWAYS = 333;

  public static final short CSS_AVOID = 334;

  public static final short CSS_STATIC = 335;

  public static final short CSS_RELATIVE = 336;

  public static final short CSS_ABSOLUTE = 337;

  public static final short CSS_RUNNING = 338;

  /**
   * Within each paper series the code rises as the series number falls. For the A series the code
   * is 349 minus n, so A10 is 339 and A0 is 349. For the B series it is 360 minus n, and for the C
   * series 370 minus n. The B and C series stop at 1, with no B0 or C0 code.
   */
  public static final short CSS_A10 = 339;

  public static final short CSS_A9 = 340;

  public static final short CSS_A8 = 341;

  public static final short CSS_A7 = 342;

  public static final short CSS_A6 = 343;

  public static final short CSS_A5 = 344;

  public static final short CSS_A4 = 345;

  public static final short CSS_A3 = 346;

  public static final short CSS_A2 = 347;

  public static final short CSS_A1 = 348;

  public static final short CSS_A0 = 349;

  public static final short CSS_B10 = 350;

  public static final short CSS_B9 = 351;

  public static final short CSS_B8 = 352;

  public static final short CSS_B7 = 353;

  public static final short CSS_B6 = 354;

  public static final short CSS_B5 = 355;

  public static final short CSS_B4 = 356;

  public static final short CSS_B3 = 357;

  public static final short CSS_B2 = 358;

  public static final short CSS_B1 = 359;

  public static final short CSS_C10 = 360;

  public static final short CSS_C9 = 361;

  public static final short CSS_C8 = 362;

  public static final short CSS_C7 = 363;

  public static final short CSS_C6 = 364;

  public static final short CSS_C5 = 365;

  public static final short CSS_C4 = 366;

  public static final short CSS_C3 = 367;

  public static final short CSS_C2 = 368;

  public static final short CSS_C1 = 369;

  public static final short CSS_LETTER = 370;

  public static final short CSS_LEGAL = 371;

  public static final short CSS_LEDGER = 372;

  public static final short CSS_INVOICE = 373;

  public static final short CSS_EXECUTIVE = 374;

  public static final short CSS_BROADSHEET = 375;

  /**
   * These page size bounds, 339 to 375, cover the 31 series codes and the six named sizes from
   * letter to broadsheet, which is 37 codes in all. Portrait and landscape, right after at 376 and
   * 377, fall outside.
   */
  public static final short CSS_PAGE_SIZES_START_VALUE = 339;

  public static final short CSS_PAGE_SIZES_END_VALUE = 375;

  public static final short CSS_PORTRAIT = 376;

  public static final short CSS_LANDSCAPE = 377;

  public static final short CSS_START = 378;

  public static final short CSS_END = 379;

  public static final short CSS_JUSTIFY = 380;

  public static final short CSS_JUSTIFY_ALL = 381;

  public static final short CSS_MATCH_PARENT = 382;

  public static final short CSS_UNDERLINE = 383;

  public static final short CSS_OVERLINE = 384;

  public static final short CSS_LINE_THROUGH = 385;

  public static final short CSS_BLINK = 386;

  public static final short CSS_CAPITALIZE = 387;

  public static final short CSS_UPPERCASE = 388;

  public static final short CSS_LOWERCASE = 389;

  public static final short CSS_EMBED = 390;

  public static final short CSS_BIDI_OVERRIDE = 391;

  public static final short CSS_ISOLATE = 392;

  public static final short CSS_ISOLATE_OVERRIDE = 393;

  public static final short CSS_PLAINTEXT = 394;

  public static final short CSS_BASELINE = 395;

  public static final short CSS_SUB = 396;

  public static final short CSS_SUPER = 397;

  public static final short CSS_TEXT_TOP = 398;

  public static final short CSS_MIDDLE = 399;

  public static final short CSS_TEXT_BOTTOM = 400;

  public static final short CSS_PRE = 401;

  public static final short CSS_NOWRAP = 402;

  public static final short CSS_PRE_WRAP = 403;

  public static final short CSS_PRE_LINE = 404;

  public static final short CSS_SELF = 405;

  public static final short CSS_FIRST_LETTER = 406;

  public static final short CSS_BEFORE = 407;

  public static final short CSS_AFTER = 408;

  public static final short CSS_PAGE_NUM = 409;

  public static final short CSS_MULTICOL_NUM = 410;

  public static final short CSS_NEXT_NUM = 411;

  public static final short CSS_FOOTNOTE_NUM = 412;

  public static final short CSS_SIDENOTE_NUM = 413;

  public static final short CSS_BREAK_WORD_NUM = 414;

  public static final short CSS_ANYWHERE_NUM = 415;

  public static final short CSS_ELLIPSIS = 416;

  /**
   * These are the numeric twins of the eighteen margin box strings at the top of the interface.
   * They run from 417 to 434 edge by edge: the top row with its corners, then the left side, then
   * the right side, then the bottom row with its corners.
   */
  public static final short CSS_AT_TOP_NUM = 417;

  public static final short CSS_AT_TOP_LEFT_CORNER_NUM = 418;

  public static final short CSS_AT_TOP_LEFT_NUM = 419;

  public static final short CSS_AT_TOP_CENTER_NUM = 420;

  public static final short CSS_AT_TOP_RIGHT_NUM = 421;

  public static final short CSS_AT_TOP_RIGHT_CORNER_NUM = 422;

  public static final short CSS_AT_LEFT_TOP_NUM = 423;

  public static final short CSS_AT_LEFT_MIDDLE_NUM = 424;

  public static final short CSS_AT_LEFT_BOTTOM_NUM = 425;

  public static final short CSS_AT_RIGHT_TOP_NUM = 426;

  public static final short CSS_AT_RIGHT_MIDDLE_NUM = 427;

  public static final short CSS_AT_RIGHT_BOTTOM_NUM = 428;

  public static final short CSS_AT_BOTTOM_NUM = 429;

  public static final short CSS_AT_BOTTOM_LEFT_CORNER_NUM = 430;

  public static final short CSS_AT_BOTTOM_LEFT_NUM = 431;

  public static final short CSS_AT_BOTTOM_CENTER_NUM = 432;

  public static final short CSS_AT_BOTTOM_RIGHT_NUM = 433;

  public static final short CSS_AT_BOTTOM_RIGHT_CORNER_NUM = 434;

  /**
   * The five font format codes take 435 to 439 with no range bounds.
   */
  public static final short CSS_FONT_FORMAT_WOFF_NUM = 435;

  public static final short CSS_FONT_FORMAT_TRUETYPE_NUM = 436;

  public static final short CSS_FONT_FORMAT_OPENTYPE_NUM = 437;

  public static final short CSS_FONT_FORMAT_EMBEDDED_OPENTYPE_NUM = 438;

  public static final short CSS_FONT_FORMAT_SVG_NUM = 439;

  public static final short CSS_FLAT_NUM = 440;

  public static final short CSS_PRESERVE_3D_NUM = 441;

  public static final short CSS_FILL = 442;

  public static final short CSS_SCALE_DOWN = 443;

  public static final short CSS_COLUMN_NUM = 444;

  public static final short CSS_REGION_NUM = 445;

  public static final short CSS_AVOID_PAGE_NUM = 446;

  public static final short CSS_AVOID_COLUMN_NUM = 447;

  public static final short CSS_AVOID_REGION_NUM = 448;

  public static final short CSS_SLICE = 449;

  public static final short CSS_CLONE = 450;

  public static final short CSS_COLUMN_REVERSE = 451;

  public static final short CSS_CONTENT_NUM = 452;

  public static final short CSS_FLEX_END = 453;

  public static final short CSS_FLEX_START = 454;

  public static final short CSS_ROW = 455;

  public static final short CSS_ROW_REVERSE = 456;

  public static final short CSS_SPACE_AROUND = 457;

  public static final short CSS_SPACE_BETWEEN = 458;

  public static final short CSS_SPACE_EVENLY = 459;

  public static final short CSS_STRETCH = 460;

  public static final short CSS_WRAP = 461;

  public static final short CSS_WRAP_REVERSE = 462;

  public static final short CSS_DENSE = 463;

  public static final short CSS_SPAN = 464;

  public static final short CSS_AUTO_FILL = 465;

  public static final short CSS_AUTO_FIT = 466;

  public static final short CSS_AUTO_FLOW = 467;

  public static final short CSS_LEGACY = 468;

  public static final short CSS_SELF_START = 469;

  public static final short CSS_SELF_END = 470;

  public static final short CSS_FIRST = 471;

  public static final short CSS_LAST = 472;

  public static final short CSS_SAFE = 473;

  public static final short CSS_UNSAFE = 474;

  public static final short CSS_OPEN = 475;

  public static final short CSS_CLOSED = 476;

  /**
   * The eight width keywords run from ultra-condensed at 477 to ultra-expanded at 484. Subtracting
   * 477 gives a step from 0 to 7 in the listed order; for example, semi-expanded at 481 gives step
   * 4.
   */
  public static final short CSS_ULTRA_CONDENSED = 477;

  public static final short CSS_EXTRA_CONDENSED = 478;

  public static final short CSS_CONDENSED = 479;

  public static final short CSS_SEMI_CONDENSED = 480;

  public static final short CSS_SEMI_EXPANDED = 481;

  public static final short CSS_EXPANDED = 482;

  public static final short CSS_EXTRA_EXPANDED = 483;

  public static final short CSS_ULTRA_EXPANDED = 484;

  public static final short CSS_SPEED = 485;

  public static final short CSS_QUALITY = 486;

  public static final short CSS_DISABLE_NUM = 487;

  public static final short CSS_ENABLE_NUM = 488;

  public static final short CSS_MIN_CONTENT_NUM = 489;

  public static final short CSS_MAX_CONTENT_NUM = 490;

  public static final short CSS_RO_FROM_FONT = 491;

  public static final short CSS_CLOSEST_SIDE_NUM = 492;

  public static final short CSS_FARTHEST_SIDE_NUM = 493;

  public static final short CSS_NON_ZERO_NUM = 494;

  public static final short CSS_EVEN_ODD_NUM = 495;

  /**
   * The blend mode keywords fill one block from multiply at 496 to luminosity at 510, fifteen
   * codes with no range bounds.
   */
  public static final short CSS_MULTIPLY_NUM = 496;

  public static final short CSS_SCREEN_NUM = 497;

  public static final short CSS_OVERLAY_NUM = 498;

  public static final short CSS_DARKEN_NUM = 499;

  public static final short CSS_LIGHTEN_NUM = 500;

  public static final short CSS_COLOR_DODGE_NUM = 501;

  public static final short CSS_COLOR_BURN_NUM = 502;

  public static final short CSS_HARD_LIGHT_NUM = 503;

  public static final short CSS_SOFT_LIGHT_NUM = 504;

  public static final short CSS_DIFFERENCE_NUM = 505;

  public static final short CSS_EXCLUSION_NUM = 506;

  public static final short CSS_HUE_NUM = 507;

  public static final short CSS_SATURATION_NUM = 508;

  public static final short CSS_COLOR_NUM = 509;

  public static final short CSS_LUMINOSITY_NUM = 510;

  public static final short CSS_FROM_IMAGE_NUM = 511;

  public static final short CSS_SNAP_NUM = 512;

  public static final short CSS_FLIP_NUM = 513;

  public static final short CSS_EXPAND = 514;

  public static final short CSS_AT_NUM = 515;

  public static final short CSS_CYCLIC_NUM = 516;

  public static final short CSS_SYMBOLIC_NUM = 517;

  public static final short CSS_ALPHABETIC_NUM = 518;

  public static final short CSS_NUMERIC_NUM = 519;

  public static final short CSS_ADDITIVE_NUM = 520;

  public static final short CSS_EXTENDS_NUM = 521;

  public static final short CSS_CHINESE_NUMBERING_NUM = 522;

  public static final short CSS_INFINITE_NUM = 523;

  public static final short CSS_READ_ONLY_NUM = 524;

  public static final short CSS_REQUIRED_NUM = 525;

  public static final short CSS_NO_EXPORT_NUM = 526;

  public static final short CSS_NO_SCROLL_NUM = 527;

  public static final short CSS_MULTI_LINE_NUM = 528;

  public static final short CSS_RICH_TEXT_FORMAT_NUM = 529;

  /**
   * This value is one more than the highest keyword code, 529. An array of this length therefore
   * has one slot for each code from 0 to 529, and the negative codes -2 and -1 cannot index it. A
   * keyword appended after 529 would take 530, and this value would then have to move to 531 to
   * keep that property.
   */
  public static final short CONSTANTS_LAST_ENTRY = 530;

}
