/*
 * Translates CSS keyword strings to short ID constants and back, using one table of name/ID pairs.
 * During class initialization, keywordPairs is built first. The forward map keywordIds (made by
 * makeMap) and the reverse array keywordNames (made by buildKeywordNames) both come from that
 * table. The table must therefore stay declared above both fields, because static fields
 * initialize in textual order. getCSSNumericalValue lower-cases its input and looks it up in the
 * map, and falls back to the inherited getNumericalPropertyValue when the string is not a listed
 * keyword. getCSSStringValue reads the reverse array, which holds one name per ID, so names that
 * share an ID do not round-trip.
 */
package com.dallator.css;

import java.util.Map;

/**
 * The class is abstract and all its members are static, so callers use it by name and never create
 * an instance. The only import is Map, and makeMap and getNumericalPropertyValue are called
 * without qualification, so both resolve through ROCSSPropertiesUtil or its supertypes.
 */
public abstract class CSSPropertyConstantsUtil extends
		ROCSSPropertiesUtil {

	/**
	 * This constant is paired with ID 0. That is the one assigned ID rejected by the lower bound
	 * of 1 in getCSSStringValue, so this name can come out of the forward lookup but never out of
	 * the reverse one.
	 */
	public static final String CSS_EMPTY_STR = "";
	/**
	 * none, auto, inherit, normal, true and false take IDs 1 through 6, in the order declared
	 * here. These general keywords come before the color range.
	 */
	public static final String CSS_NONE_STR = "none";
	public static final String CSS_AUTO_STR = "auto";
	public static final String CSS_INHERIT_STR = "inherit";
	/**
	 * Lookup takes only the keyword, never the property being parsed, so every property that
	 * accepts normal receives the same ID 4.
	 */
	public static final String CSS_NORMAL_STR = "normal";
	public static final String CSS_TRUE_STR = "true";
	public static final String CSS_FALSE_STR = "false";
	/**
	 * The named colors from aliceblue to yellowgreen take consecutive IDs 7 through 153, in the
	 * alphabetical order shown. Each ID is written out as a literal number in keywordPairs and is
	 * not derived from position. Adding a color therefore means picking an unused ID by hand, and
	 * the new ID must stay below the reverse array size of 421.
	 */
	public static final String CSS_ALICEBLUE_STR = "aliceblue";
	public static final String CSS_ANTIQUEWHITE_STR = "antiquewhite";
	public static final String CSS_AQUA_STR = "aqua";
	public static final String CSS_AQUAMARINE_STR = "aquamarine";
	public static final String CSS_AZURE_STR = "azure";
	public static final String CSS_BEIGE_STR = "beige";
	public static final String CSS_BISQUE_STR = "bisque";
	public static final String CSS_BLACK_STR = "black";
	public static final String CSS_BLANCHEDALMOND_STR = "blanchedalmond";
	/**
	 * As a round trip, getCSSNumericalValue("blue") returns 16 and getCSSStringValue((short) 16)
	 * returns "blue". This holds because no other name is paired with 16.
	 */
	public static final String CSS_BLUE_STR = "blue";
	public static final String CSS_BLUEVIOLET_STR = "blueviolet";
	public static final String CSS_BROWN_STR = "brown";
	public static final String CSS_BURLYWOOD_STR = "burlywood";
	public static final String CSS_CADETBLUE_STR = "cadetblue";
	public static final String CSS_CHARTREUSE_STR = "chartreuse";
	public static final String CSS_CHOCOLATE_STR = "chocolate";
	public static final String CSS_CORAL_STR = "coral";
	public static final String CSS_CORNFLOWERBLUE_STR = "cornflowerblue";
	public static final String CSS_CORNSILK_STR = "cornsilk";
	public static final String CSS_CRIMSON_STR = "crimson";
	public static final String CSS_CYAN_STR = "cyan";
	public static final String CSS_DARKBLUE_STR = "darkblue";
	public static final String CSS_DARKCYAN_STR = "darkcyan";
	public static final String CSS_DARKGOLDENROD_STR = "darkgoldenrod";
	/**
	 * darkgray (31) and darkgrey (33) have separate IDs. So do the other gray/grey pairs:
	 * darkslategray 43 and darkslategrey 44, dimgray 49 and dimgrey 50, gray 60 and grey 63,
	 * lightgray 78 and lightgrey 80, lightslategray 85 and lightslategrey 86, and slategray 138
	 * and slategrey 139. Code that compares IDs treats the two spellings as different keywords.
	 */
	public static final String CSS_DARKGRAY_STR = "darkgray";
	public static final String CSS_DARKGREEN_STR = "darkgreen";
	public static final String CSS_DARKGREY_STR = "darkgrey";
	public static final String CSS_DARKKHAKI_STR = "darkkhaki";
	public static final String CSS_DARKMAGENTA_STR = "darkmagenta";
	public static final String CSS_DARKOLIVEGREEN_STR = "darkolivegreen";
	public static final String CSS_DARKORANGE_STR = "darkorange";
	public static final String CSS_DARKORCHID_STR = "darkorchid";
	public static final String CSS_DARKRED_STR = "darkred";
	public static final String CSS_DARKSALMON_STR = "darksalmon";
	public static final String CSS_DARKSEAGREEN_STR = "darkseagreen";
	public static final String CSS_DARKSLATEBLUE_STR = "darkslateblue";
	public static final String CSS_DARKSLATEGRAY_STR = "darkslategray";
	public static final String CSS_DARKSLATEGREY_STR = "darkslategrey";
	public static final String CSS_DARKTURQUOISE_STR = "darkturquoise";
	public static final String CSS_DARKVIOLET_STR = "darkviolet";
	public static final String CSS_DEEPPINK_STR = "deeppink";
	public static final String CSS_DEEPSKYBLUE_STR = "deepskyblue";
	public static final String CSS_DIMGRAY_STR = "dimgray";
	public static final String CSS_DIMGREY_STR = "dimgrey";
	public static final String CSS_DODGERBLUE_STR = "dodgerblue";
	public static final String CSS_FIREBRICK_STR = "firebrick";
	public static final String CSS_FLORALWHITE_STR = "floralwhite";
	public static final String CSS_FORESTGREEN_STR = "forestgreen";
	public static final String CSS_FUCHSIA_STR = "fuchsia";
	public static final String CSS_GAINSBORO_STR = "gainsboro";
	public static final String CSS_GHOSTWHITE_STR = "ghostwhite";
	public static final String CSS_GOLD_STR = "gold";
	public static final String CSS_GOLDENROD_STR = "goldenrod";
	public static final String CSS_GRAY_STR = "gray";
	public static final String CSS_GREEN_STR = "green";
	public static final String CSS_GREENYELLOW_STR = "greenyellow";
	public static final String CSS_GREY_STR = "grey";
	public static final String CSS_HONEYDEW_STR = "honeydew";
	public static final String CSS_HOTPINK_STR = "hotpink";
	public static final String CSS_INDIANRED_STR = "indianred";
	public static final String CSS_INDIGO_STR = "indigo";
	public static final String CSS_IVORY_STR = "ivory";
	public static final String CSS_KHAKI_STR = "khaki";
	public static final String CSS_LAVENDER_STR = "lavender";
	public static final String CSS_LAVENDERBLUSH_STR = "lavenderblush";
	public static final String CSS_LAWNGREEN_STR = "lawngreen";
	public static final String CSS_LEMONCHIFFON_STR = "lemonchiffon";
	public static final String CSS_LIGHTBLUE_STR = "lightblue";
	public static final String CSS_LIGHTCORAL_STR = "lightcoral";
	public static final String CSS_LIGHTCYAN_STR = "lightcyan";
	public static final String CSS_LIGHTGOLDENRODYELLOW_STR = "lightgoldenrodyellow";
	public static final String CSS_LIGHTGRAY_STR = "lightgray";
	public static final String CSS_LIGHTGREEN_STR = "lightgreen";
	public static final String CSS_LIGHTGREY_STR = "lightgrey";
	public static final String CSS_LIGHTPINK_STR = "lightpink";
	public static final String CSS_LIGHTSALMON_STR = "lightsalmon";
	public static final String CSS_LIGHTSEAGREEN_STR = "lightseagreen";
	public static final String CSS_LIGHTSKYBLUE_STR = "lightskyblue";
	public static final String CSS_LIGHTSLATEGRAY_STR = "lightslategray";
	public static final String CSS_LIGHTSLATEGREY_STR = "lightslategrey";
	public static final String CSS_LIGHTSTEELBLUE_STR = "lightsteelblue";
	public static final String CSS_LIGHTYELLOW_STR = "lightyellow";
	public static final String CSS_LIME_STR = "lime";
	public static final String CSS_LIMEGREEN_STR = "limegreen";
	public static final String CSS_LINEN_STR = "linen";
	public static final String CSS_MAGENTA_STR = "magenta";
	public static final String CSS_MAROON_STR = "maroon";
	public static final String CSS_MEDIUMAQUAMARINE_STR = "mediumaquamarine";
	public static final String CSS_MEDIUMBLUE_STR = "mediumblue";
	public static final String CSS_MEDIUMORCHID_STR = "mediumorchid";
	public static final String CSS_MEDIUMPURPLE_STR = "mediumpurple";
	public static final String CSS_MEDIUMSEAGREEN_STR = "mediumseagreen";
	public static final String CSS_MEDIUMSLATEBLUE_STR = "mediumslateblue";
	public static final String CSS_MEDIUMSPRINGGREEN_STR = "mediumspringgreen";
	public static final String CSS_MEDIUMTURQUOISE_STR = "mediumturquoise";
	public static final String CSS_MEDIUMVIOLETRED_STR = "mediumvioletred";
	public static final String CSS_MIDNIGHTBLUE_STR = "midnightblue";
	public static final String CSS_MINTCREAM_STR = "mintcream";
	public static final String CSS_MISTYROSE_STR = "mistyrose";
	public static final String CSS_MOCCASIN_STR = "moccasin";
	public static final String CSS_NAVAJOWHITE_STR = "navajowhite";
	public static final String CSS_NAVY_STR = "navy";
	public static final String CSS_OLDLACE_STR = "oldlace";
	public static final String CSS_OLIVE_STR = "olive";
	public static final String CSS_OLIVEDRAB_STR = "olivedrab";
	public static final String CSS_ORANGE_STR = "orange";
	public static final String CSS_ORANGERED_STR = "orangered";
	public static final String CSS_ORCHID_STR = "orchid";
	public static final String CSS_PALEGOLDENROD_STR = "palegoldenrod";
	public static final String CSS_PALEGREEN_STR = "palegreen";
	public static final String CSS_PALETURQUOISE_STR = "paleturquoise";
	public static final String CSS_PALEVIOLETRED_STR = "palevioletred";
	public static final String CSS_PAPAYAWHIP_STR = "papayawhip";
	public static final String CSS_PEACHPUFF_STR = "peachpuff";
	public static final String CSS_PERU_STR = "peru";
	public static final String CSS_PINK_STR = "pink";
	public static final String CSS_PLUM_STR = "plum";
	public static final String CSS_POWDERBLUE_STR = "powderblue";
	public static final String CSS_PURPLE_STR = "purple";
	public static final String CSS_RED_STR = "red";
	public static final String CSS_ROSYBROWN_STR = "rosybrown";
	public static final String CSS_ROYALBLUE_STR = "royalblue";
	public static final String CSS_SADDLEBROWN_STR = "saddlebrown";
	public static final String CSS_SALMON_STR = "salmon";
	public static final String CSS_SANDYBROWN_STR = "sandybrown";
	public static final String CSS_SEAGREEN_STR = "seagreen";
	public static final String CSS_SEASHELL_STR = "seashell";
	public static final String CSS_SIENNA_STR = "sienna";
	public static final String CSS_SILVER_STR = "silver";
	public static final String CSS_SKYBLUE_STR = "skyblue";
	public static final String CSS_SLATEBLUE_STR = "slateblue";
	public static final String CSS_SLATEGRAY_STR = "slategray";
	public static final String CSS_SLATEGREY_STR = "slategrey";
	public static final String CSS_SNOW_STR = "snow";
	public static final String CSS_SPRINGGREEN_STR = "springgreen";
	public static final String CSS_STEELBLUE_STR = "steelblue";
	public static final String CSS_TAN_STR = "tan";
	public static final String CSS_TEAL_STR = "teal";
	public static final String CSS_THISTLE_STR = "thistle";
	public static final String CSS_TOMATO_STR = "tomato";
	public static final String CSS_TURQUOISE_STR = "turquoise";
	public static final String CSS_VIOLET_STR = "violet";
	public static final String CSS_WHEAT_STR = "wheat";
	public static final String CSS_WHITE_STR = "white";
	public static final String CSS_WHITESMOKE_STR = "whitesmoke";
	public static final String CSS_YELLOW_STR = "yellow";
	public static final String CSS_YELLOWGREEN_STR = "yellowgreen";
	/**
	 * transparent (154) and invert (155) come right after the last color ID, 153.
	 */
	public static final String CSS_TRANSPARENT_STR = "transparent";
	public static final String CSS_INVERT_STR = "invert";
	/**
	 * The five position words take IDs 156 to 160, but keywordPairs gives right 157 and bottom
	 * 158. Declaration order here (top, bottom, left, right, center) therefore does not match ID
	 * order (top, right, bottom, left, center).
	 */
	public static final String CSS_TOP_STR = "top";
	public static final String CSS_BOTTOM_STR = "bottom";
	public static final String CSS_LEFT_STR = "left";
	public static final String CSS_RIGHT_STR = "right";
	public static final String CSS_CENTER_STR = "center";
	/**
	 * scroll and fixed take 161 and 162. The repeat words follow as 163 to 166, ending with
	 * no-repeat.
	 */
	public static final String CSS_SCROLL_STR = "scroll";
	public static final String CSS_FIXED_STR = "fixed";
	public static final String CSS_REPEAT_STR = "repeat";
	public static final String CSS_REPEAT_X_STR = "repeat-x";
	public static final String CSS_REPEAT_Y_STR = "repeat-y";
	public static final String CSS_NO_REPEAT_STR = "no-repeat";
	/**
	 * The border-style words run from dotted at 167 to outset at 174. The thin, medium and thick
	 * widths continue at 175 to 177.
	 */
	public static final String CSS_DOTTED_STR = "dotted";
	public static final String CSS_DASHED_STR = "dashed";
	public static final String CSS_SOLID_STR = "solid";
	public static final String CSS_DOUBLE_STR = "double";
	public static final String CSS_GROOVE_STR = "groove";
	public static final String CSS_RIDGE_STR = "ridge";
	public static final String CSS_INSET_STR = "inset";
	public static final String CSS_OUTSET_STR = "outset";
	public static final String CSS_THIN_STR = "thin";
	/**
	 * medium (176) is a key of its own. Color names that start with medium, such as mediumblue
	 * (95), are separate keys, because the map matches whole strings only.
	 */
	public static final String CSS_MEDIUM_STR = "medium";
	public static final String CSS_THICK_STR = "thick";
	/**
	 * both is 178 and attr is 179. The four quote keywords are 180 to 183, and space is 184.
	 */
	public static final String CSS_BOTH_STR = "both";
	public static final String CSS_ATTR_STR = "attr";
	public static final String CSS_OPEN_QUOTE_STR = "open-quote";
	public static final String CSS_CLOSE_QUOTE_STR = "close-quote";
	public static final String CSS_NO_OPEN_QUOTE_STR = "no-open-quote";
	public static final String CSS_NO_CLOSE_QUOTE_STR = "no-close-quote";
	public static final String CSS_SPACE_STR = "space";
	/**
	 * The cursor names run from crosshair at 185 to progress at 200. The eight resize directions
	 * take 189 to 196, in the order n, e, s, w, ne, nw, se, sw.
	 */
	public static final String CSS_CROSSHAIR_STR = "crosshair";
	public static final String CSS_DEFAULT_STR = "default";
	public static final String CSS_POINTER_STR = "pointer";
	public static final String CSS_MOVE_STR = "move";
	public static final String CSS_N_RESIZE_STR = "n-resize";
	public static final String CSS_E_RESIZE_STR = "e-resize";
	public static final String CSS_S_RESIZE_STR = "s-resize";
	public static final String CSS_W_RESIZE_STR = "w-resize";
	public static final String CSS_NE_RESIZE_STR = "ne-resize";
	public static final String CSS_NW_RESIZE_STR = "nw-resize";
	public static final String CSS_SE_RESIZE_STR = "se-resize";
	public static final String CSS_SW_RESIZE_STR = "sw-resize";
	/**
	 * text (197) sits in the cursor range. text-top (355) and text-bottom (357) are unrelated
	 * keys, and lookup never strips a prefix.
	 */
	public static final String CSS_TEXT_STR = "text";
	public static final String CSS_WAIT_STR = "wait";
	public static final String CSS_HELP_STR = "help";
	public static final String CSS_PROGRESS_STR = "progress";
	/**
	 * ltr and rtl take 201 and 202.
	 */
	public static final String CSS_LTR_STR = "ltr";
	public static final String CSS_RTL_STR = "rtl";
	/**
	 * The display values run from inline at 203 to table-caption at 217, with the table forms from
	 * 208 on. show and hide follow at 218 and 219.
	 */
	public static final String CSS_INLINE_STR = "inline";
	public static final String CSS_BLOCK_STR = "block";
	public static final String CSS_LIST_ITEM_STR = "list-item";
	public static final String CSS_RUN_IN_STR = "run-in";
	public static final String CSS_INLINE_BLOCK_STR = "inline-block";
	public static final String CSS_TABLE_STR = "table";
	public static final String CSS_INLINE_TABLE_STR = "inline-table";
	public static final String CSS_TABLE_HEADER_GROUP_STR = "table-header-group";
	public static final String CSS_TABLE_FOOTER_GROUP_STR = "table-footer-group";
	public static final String CSS_TABLE_ROW_STR = "table-row";
	public static final String CSS_TABLE_ROW_GROUP_STR = "table-row-group";
	public static final String CSS_TABLE_COLUMN_STR = "table-column";
	public static final String CSS_TABLE_COLUMN_GROUP_STR = "table-column-group";
	public static final String CSS_TABLE_CELL_STR = "table-cell";
	public static final String CSS_TABLE_CAPTION_STR = "table-caption";
	public static final String CSS_SHOW_STR = "show";
	public static final String CSS_HIDE_STR = "hide";
	/**
	 * The font-size words use IDs 220 to 225, with the three small sizes reversed: small is 220,
	 * x-small 221 and xx-small 222, then large 223, x-large 224 and xx-large 225. smaller and
	 * larger follow at 226 and 227. A larger ID does not mean a larger size, so comparing these
	 * IDs numerically will not order sizes.
	 */
	public static final String CSS_SMALL_STR = "small";
	public static final String CSS_X_SMALL_STR = "x-small";
	public static final String CSS_XX_SMALL_STR = "xx-small";
	public static final String CSS_LARGE_STR = "large";
	public static final String CSS_X_LARGE_STR = "x-large";
	public static final String CSS_XX_LARGE_STR = "xx-large";
	public static final String CSS_SMALLER_STR = "smaller";
	public static final String CSS_LARGER_STR = "larger";
	/**
	 * italic, oblique and small-caps take 228 to 230. The weight words lighter, bold and bolder
	 * take 231 to 233.
	 */
	public static final String CSS_ITALIC_STR = "italic";
	public static final String CSS_OBLIQUE_STR = "oblique";
	public static final String CSS_SMALL_CAPS_STR = "small-caps";
	public static final String CSS_LIGHTER_STR = "lighter";
	public static final String CSS_BOLD_STR = "bold";
	public static final String CSS_BOLDER_STR = "bolder";
	/**
	 * The system font names run from caption at 234 to status-bar at 239. caption (234),
	 * small-caption (238) and table-caption (217) are three separate keys.
	 */
	public static final String CSS_CAPTION_STR = "caption";
	public static final String CSS_ICON_STR = "icon";
	public static final String CSS_MENU_STR = "menu";
	public static final String CSS_MESSAGE_BOX_STR = "message-box";
	public static final String CSS_SMALL_CAPTION_STR = "small-caption";
	public static final String CSS_STATUS_BAR_STR = "status-bar";
	/**
	 * manual takes 240. In keywordPairs it is listed near the end, after pre-line, yet its ID
	 * fills the only gap between status-bar (239) and disc (241). Search keywordPairs by ID, not
	 * by position, to find what is free.
	 */
	public static final String CSS_MANUAL_STR = "manual";
	/**
	 * The marker shapes run from disc at 241 to hyphen at 247.
	 */
	public static final String CSS_DISC_STR = "disc";
	public static final String CSS_CIRCLE_STR = "circle";
	public static final String CSS_SQUARE_STR = "square";
	public static final String CSS_BOX_STR = "box";
	public static final String CSS_CHECK_STR = "check";
	public static final String CSS_DIAMOND_STR = "diamond";
	public static final String CSS_HYPHEN_STR = "hyphen";
	/**
	 * lower-roman is 248 and upper-roman is 249.
	 */
	public static final String CSS_LOWER_ROMAN_STR = "lower-roman";
	public static final String CSS_UPPER_ROMAN_STR = "upper-roman";
	/**
	 * armenian and upper-armenian are both paired with 251, and upper-armenian is listed later. So
	 * getCSSStringValue(251) returns "upper-armenian", while getCSSNumericalValue("armenian")
	 * still gives 251. lower-armenian is 250.
	 */
	public static final String CSS_ARMENIAN_STR = "armenian";
	public static final String CSS_LOWER_ARMENIAN_STR = "lower-armenian";
	public static final String CSS_UPPER_ARMENIAN_STR = "upper-armenian";
	/**
	 * georgian is listed before the Japanese and Chinese styles but takes 256, after
	 * simp-chinese-informal at 255. japanese-formal through simp-chinese-informal take 252 to 255.
	 */
	public static final String CSS_GEORGIAN_STR = "georgian";
	public static final String CSS_JAPANESE_FORMAL_STR = "japanese-formal";
	public static final String CSS_JAPANESE_INFORMAL_STR = "japanese-informal";
	public static final String CSS_SIMP_CHINESE_FORMAL_STR = "simp-chinese-formal";
	public static final String CSS_SIMP_CHINESE_INFORMAL_STR = "simp-chinese-informal";
	/**
	 * decimal through super-decimal take 257 to 263. arabic-indic is 264 and bengali is 265.
	 */
	public static final String CSS_DECIMAL_STR = "decimal";
	public static final String CSS_DECIMAL_LEADING_ZERO_STR = "decimal-leading-zero";
	public static final String CSS_BINARY_STR = "binary";
	public static final String CSS_OCTAL_STR = "octal";
	public static final String CSS_LOWER_HEXADECIMAL_STR = "lower-hexadecimal";
	public static final String CSS_UPPER_HEXADECIMAL_STR = "upper-hexadecimal";
	public static final String CSS_SUPER_DECIMAL_STR = "super-decimal";
	public static final String CSS_ARABIC_INDIC_STR = "arabic-indic";
	public static final String CSS_BENGALI_STR = "bengali";
	/**
	 * cambodian and khmer are both paired with 266, and devanagari, listed between them, takes
	 * 267. Because khmer comes later, reverse lookup of 266 gives "khmer". Gujarati then resumes
	 * at 268.
	 */
	public static final String CSS_CAMBODIAN_STR = "cambodian";
	public static final String CSS_DEVANAGARI_STR = "devanagari";
	public static final String CSS_KHMER_STR = "khmer";
	public static final String CSS_GUJARATI_STR = "gujarati";
	public static final String CSS_GURMUKHI_STR = "gurmukhi";
	public static final String CSS_KANNADA_STR = "kannada";
	public static final String CSS_LAO_STR = "lao";
	public static final String CSS_MALAYALAM_STR = "malayalam";
	public static final String CSS_MONGOLIAN_STR = "mongolian";
	public static final String CSS_MYANMAR_STR = "myanmar";
	public static final String CSS_ORIYA_STR = "oriya";
	/**
	 * persian and urdu are both paired with 276, and urdu is listed later, so
	 * getCSSStringValue(276) returns "urdu". telugu continues at 277.
	 */
	public static final String CSS_PERSIAN_STR = "persian";
	public static final String CSS_URDU_STR = "urdu";
	public static final String CSS_TELUGU_STR = "telugu";
	public static final String CSS_TIBETAN_STR = "tibetan";
	public static final String CSS_THAI_STR = "thai";
	/**
	 * lower-latin and lower-alpha share 280, and upper-latin and upper-alpha share 281. The alpha
	 * names are listed second in each pair, so the reverse lookup returns "lower-alpha" and
	 * "upper-alpha", while either spelling maps forward to the same ID.
	 */
	public static final String CSS_LOWER_LATIN_STR = "lower-latin";
	public static final String CSS_LOWER_ALPHA_STR = "lower-alpha";
	public static final String CSS_UPPER_LATIN_STR = "upper-latin";
	public static final String CSS_UPPER_ALPHA_STR = "upper-alpha";
	/**
	 * The Greek styles are 282 and 283. hiragana through katakana-iroha take 284 to 287.
	 */
	public static final String CSS_LOWER_GREEK_STR = "lower-greek";
	public static final String CSS_UPPER_GREEK_STR = "upper-greek";
	public static final String CSS_HIRAGANA_STR = "hiragana";
	public static final String CSS_KATAKANA_STR = "katakana";
	public static final String CSS_HIRAGANA_IROHA_STR = "hiragana-iroha";
	public static final String CSS_KATAKANA_IROHA_STR = "katakana-iroha";
	/**
	 * asterisks is 288 and footnotes is 289. footnotes is a different key from footnote (369),
	 * since the two strings differ by one letter.
	 */
	public static final String CSS_ASTERISKS_STR = "asterisks";
	public static final String CSS_FOOTNOTES_STR = "footnotes";
	/**
	 * inside and outside take 290 and 291. separate and collapse take 292 and 293.
	 */
	public static final String CSS_INSIDE_STR = "inside";
	public static final String CSS_OUTSIDE_STR = "outside";
	public static final String CSS_SEPARATE_STR = "separate";
	public static final String CSS_COLLAPSE_STR = "collapse";
	/**
	 * visible and hidden take 294 and 295. always and avoid continue at 296 and 297.
	 */
	public static final String CSS_VISIBLE_STR = "visible";
	public static final String CSS_HIDDEN_STR = "hidden";
	public static final String CSS_ALWAYS_STR = "always";
	public static final String CSS_AVOID_STR = "avoid";
	/**
	 * static, relative and absolute take 298 to 300.
	 */
	public static final String CSS_STATIC_STR = "static";
	public static final String CSS_RELATIVE_STR = "relative";
	public static final String CSS_ABSOLUTE_STR = "absolute";
	/**
	 * Page sizes count down by name and up by ID: a10 is 301 and a0 is 311, b10 to b1 are 312 to
	 * 321, and c10 to c1 are 322 to 331. There is no b0 or c0 constant, so the A series has eleven
	 * entries and the B and C series ten each.
	 */
	public static final String CSS_A10_STR = "a10";
	public static final String CSS_A9_STR = "a9";
	public static final String CSS_A8_STR = "a8";
	public static final String CSS_A7_STR = "a7";
	public static final String CSS_A6_STR = "a6";
	public static final String CSS_A5_STR = "a5";
	public static final String CSS_A4_STR = "a4";
	public static final String CSS_A3_STR = "a3";
	public static final String CSS_A2_STR = "a2";
	public static final String CSS_A1_STR = "a1";
	public static final String CSS_A0_STR = "a0";
	public static final String CSS_B10_STR = "b10";
	public static final String CSS_B9_STR = "b9";
	public static final String CSS_B8_STR = "b8";
	public static final String CSS_B7_STR = "b7";
	public static final String CSS_B6_STR = "b6";
	public static final String CSS_B5_STR = "b5";
	public static final String CSS_B4_STR = "b4";
	public static final String CSS_B3_STR = "b3";
	public static final String CSS_B2_STR = "b2";
	public static final String CSS_B1_STR = "b1";
	public static final String CSS_C10_STR = "c10";
	public static final String CSS_C9_STR = "c9";
	public static final String CSS_C8_STR = "c8";
	public static final String CSS_C7_STR = "c7";
	public static final String CSS_C6_STR = "c6";
	public static final String CSS_C5_STR = "c5";
	public static final String CSS_C4_STR = "c4";
	public static final String CSS_C3_STR = "c3";
	public static final String CSS_C2_STR = "c2";
	public static final String CSS_C1_STR = "c1";
	/**
	 * letter through broadsheet take 332 to 337, and portrait and landscape follow at 338 and 339.
	 */
	public static final String CSS_LETTER_STR = "letter";
	public static final String CSS_LEGAL_STR = "legal";
	public static final String CSS_LEDGER_STR = "ledger";
	public static final String CSS_INVOICE_STR = "invoice";
	public static final String CSS_EXECUTIVE_STR = "executive";
	public static final String CSS_BROADSHEET_STR = "broadsheet";
	public static final String CSS_PORTRAIT_STR = "portrait";
	public static final String CSS_LANDSCAPE_STR = "landscape";
	/**
	 * start, end and justify take 340 to 342. There are no separate alignment entries for left,
	 * right or center, so those names map only to 159, 157 and 160.
	 */
	public static final String CSS_START_STR = "start";
	public static final String CSS_END_STR = "end";
	public static final String CSS_JUSTIFY_STR = "justify";
	/**
	 * underline through blink take 343 to 346. The text-transform words capitalize, uppercase and
	 * lowercase take 347 to 349.
	 */
	public static final String CSS_UNDERLINE_STR = "underline";
	public static final String CSS_OVERLINE_STR = "overline";
	public static final String CSS_LINE_THROUGH_STR = "line-through";
	public static final String CSS_BLINK_STR = "blink";
	public static final String CSS_CAPITALIZE_STR = "capitalize";
	public static final String CSS_UPPERCASE_STR = "uppercase";
	public static final String CSS_LOWERCASE_STR = "lowercase";
	/**
	 * embed is 350 and bidi-override is 351.
	 */
	public static final String CSS_EMBED_STR = "embed";
	public static final String CSS_BIDI_OVERRIDE_STR = "bidi-override";
	/**
	 * The vertical-align words run from baseline at 352 to text-bottom at 357. top and bottom are
	 * not repeated here and keep their position IDs, 156 and 158.
	 */
	public static final String CSS_BASELINE_STR = "baseline";
	public static final String CSS_SUB_STR = "sub";
	public static final String CSS_SUPER_STR = "super";
	public static final String CSS_TEXT_TOP_STR = "text-top";
	public static final String CSS_MIDDLE_STR = "middle";
	public static final String CSS_TEXT_BOTTOM_STR = "text-bottom";
	/**
	 * pre, nowrap, pre-wrap and pre-line take 358 to 361. The white-space value normal reuses the
	 * general ID 4.
	 */
	public static final String CSS_PRE_STR = "pre";
	public static final String CSS_NOWRAP_STR = "nowrap";
	public static final String CSS_PRE_WRAP_STR = "pre-wrap";
	public static final String CSS_PRE_LINE_STR = "pre-line";
	/**
	 * self is 362. The pseudo-element names first-letter, before and after are 363 to 365, and
	 * page, multicol and next are 366 to 368.
	 */
	public static final String CSS_SELF_STR = "self";
	public static final String CSS_FIRST_LETTER_STR = "first-letter";
	public static final String CSS_BEFORE_STR = "before";
	public static final String CSS_AFTER_STR = "after";
	public static final String CSS_PAGE_STR = "page";
	public static final String CSS_MULTICOL_STR = "multicol";
	public static final String CSS_NEXT_STR = "next";
	/**
	 * footnote and sidenote take 369 and 370.
	 */
	public static final String CSS_FOOTNOTE_STR = "footnote";
	public static final String CSS_SIDENOTE_STR = "sidenote";
	/**
	 * break-word is 371, the highest ID in keywordPairs. The reverse array has 421 slots, so
	 * indices 372 to 420 stay empty.
	 */
	public static final String CSS_BREAK_WORD_STR = "break-word";

	/**
	 * Keyword names paired with their ID constants. Where several names share
	 * an ID, the last one listed becomes that ID's name.
	 */
	private static final Object[][] keywordPairs = {
		{ CSS_EMPTY_STR, new Short((short) 0) },
		{ CSS_NONE_STR, new Short((short) 1) },
		{ CSS_AUTO_STR, new Short((short) 2) },
		{ CSS_INHERIT_STR, new Short((short) 3) },
		{ CSS_NORMAL_STR, new Short((short) 4) },
		{ CSS_TRUE_STR, new Short((short) 5) },
		{ CSS_FALSE_STR, new Short((short) 6) },

		// colors
		{ CSS_ALICEBLUE_STR, new Short((short) 7) },
		{ CSS_ANTIQUEWHITE_STR, new Short((short) 8) },
		{ CSS_AQUA_STR, new Short((short) 9) },
		{ CSS_AQUAMARINE_STR, new Short((short) 10) },
		{ CSS_AZURE_STR, new Short((short) 11) },
		{ CSS_BEIGE_STR, new Short((short) 12) },
		{ CSS_BISQUE_STR, new Short((short) 13) },
		{ CSS_BLACK_STR, new Short((short) 14) },
		{ CSS_BLANCHEDALMOND_STR, new Short((short) 15) },
		{ CSS_BLUE_STR, new Short((short) 16) },
		{ CSS_BLUEVIOLET_STR, new Short((short) 17) },
		{ CSS_BROWN_STR, new Short((short) 18) },
		{ CSS_BURLYWOOD_STR, new Short((short) 19) },
		{ CSS_CADETBLUE_STR, new Short((short) 20) },
		{ CSS_CHARTREUSE_STR, new Short((short) 21) },
		{ CSS_CHOCOLATE_STR, new Short((short) 22) },
		{ CSS_CORAL_STR, new Short((short) 23) },
		{ CSS_CORNFLOWERBLUE_STR, new Short((short) 24) },
		{ CSS_CORNSILK_STR, new Short((short) 25) },
		{ CSS_CRIMSON_STR, new Short((short) 26) },
		{ CSS_CYAN_STR, new Short((short) 27) },
		{ CSS_DARKBLUE_STR, new Short((short) 28) },
		{ CSS_DARKCYAN_STR, new Short((short) 29) },
		{ CSS_DARKGOLDENROD_STR, new Short((short) 30) },
		{ CSS_DARKGRAY_STR, new Short((short) 31) },
		{ CSS_DARKGREEN_STR, new Short((short) 32) },
		{ CSS_DARKGREY_STR, new Short((short) 33) },
		{ CSS_DARKKHAKI_STR, new Short((short) 34) },
		{ CSS_DARKMAGENTA_STR, new Short((short) 35) },
		{ CSS_DARKOLIVEGREEN_STR, new Short((short) 36) },
		{ CSS_DARKORANGE_STR, new Short((short) 37) },
		{ CSS_DARKORCHID_STR, new Short((short) 38) },
		{ CSS_DARKRED_STR, new Short((short) 39) },
		{ CSS_DARKSALMON_STR, new Short((short) 40) },
		{ CSS_DARKSEAGREEN_STR, new Short((short) 41) },
		{ CSS_DARKSLATEBLUE_STR, new Short((short) 42) },
		{ CSS_DARKSLATEGRAY_STR, new Short((short) 43) },
		{ CSS_DARKSLATEGREY_STR, new Short((short) 44) },
		{ CSS_DARKTURQUOISE_STR, new Short((short) 45) },
		{ CSS_DARKVIOLET_STR, new Short((short) 46) },
		{ CSS_DEEPPINK_STR, new Short((short) 47) },
		{ CSS_DEEPSKYBLUE_STR, new Short((short) 48) },
		{ CSS_DIMGRAY_STR, new Short((short) 49) },
		{ CSS_DIMGREY_STR, new Short((short) 50) },
		{ CSS_DODGERBLUE_STR, new Short((short) 51) },
		{ CSS_FIREBRICK_STR, new Short((short) 52) },
		{ CSS_FLORALWHITE_STR, new Short((short) 53) },
		{ CSS_FORESTGREEN_STR, new Short((short) 54) },
		{ CSS_FUCHSIA_STR, new Short((short) 55) },
		{ CSS_GAINSBORO_STR, new Short((short) 56) },
		{ CSS_GHOSTWHITE_STR, new Short((short) 57) },
		{ CSS_GOLD_STR, new Short((short) 58) },
		{ CSS_GOLDENROD_STR, new Short((short) 59) },
		{ CSS_GRAY_STR, new Short((short) 60) },
		{ CSS_GREEN_STR, new Short((short) 61) },
		{ CSS_GREENYELLOW_STR, new Short((short) 62) },
		{ CSS_GREY_STR, new Short((short) 63) },
		{ CSS_HONEYDEW_STR, new Short((short) 64) },
		{ CSS_HOTPINK_STR, new Short((short) 65) },
		{ CSS_INDIANRED_STR, new Short((short) 66) },
		{ CSS_INDIGO_STR, new Short((short) 67) },
		{ CSS_IVORY_STR, new Short((short) 68) },
		{ CSS_KHAKI_STR, new Short((short) 69) },
		{ CSS_LAVENDER_STR, new Short((short) 70) },
		{ CSS_LAVENDERBLUSH_STR, new Short((short) 71) },
		{ CSS_LAWNGREEN_STR, new Short((short) 72) },
		{ CSS_LEMONCHIFFON_STR, new Short((short) 73) },
		{ CSS_LIGHTBLUE_STR, new Short((short) 74) },
		{ CSS_LIGHTCORAL_STR, new Short((short) 75) },
		{ CSS_LIGHTCYAN_STR, new Short((short) 76) },
		{ CSS_LIGHTGOLDENRODYELLOW_STR, new Short((short) 77) },
		{ CSS_LIGHTGRAY_STR, new Short((short) 78) },
		{ CSS_LIGHTGREEN_STR, new Short((short) 79) },
		{ CSS_LIGHTGREY_STR, new Short((short) 80) },
		{ CSS_LIGHTPINK_STR, new Short((short) 81) },
		{ CSS_LIGHTSALMON_STR, new Short((short) 82) },
		{ CSS_LIGHTSEAGREEN_STR, new Short((short) 83) },
		{ CSS_LIGHTSKYBLUE_STR, new Short((short) 84) },
		{ CSS_LIGHTSLATEGRAY_STR, new Short((short) 85) },
		{ CSS_LIGHTSLATEGREY_STR, new Short((short) 86) },
		{ CSS_LIGHTSTEELBLUE_STR, new Short((short) 87) },
		{ CSS_LIGHTYELLOW_STR, new Short((short) 88) },
		{ CSS_LIME_STR, new Short((short) 89) },
		{ CSS_LIMEGREEN_STR, new Short((short) 90) },
		{ CSS_LINEN_STR, new Short((short) 91) },
		{ CSS_MAGENTA_STR, new Short((short) 92) },
		{ CSS_MAROON_STR, new Short((short) 93) },
		{ CSS_MEDIUMAQUAMARINE_STR, new Short((short) 94) },
		{ CSS_MEDIUMBLUE_STR, new Short((short) 95) },
		{ CSS_MEDIUMORCHID_STR, new Short((short) 96) },
		{ CSS_MEDIUMPURPLE_STR, new Short((short) 97) },
		{ CSS_MEDIUMSEAGREEN_STR, new Short((short) 98) },
		{ CSS_MEDIUMSLATEBLUE_STR, new Short((short) 99) },
		{ CSS_MEDIUMSPRINGGREEN_STR, new Short((short) 100) },
		{ CSS_MEDIUMTURQUOISE_STR, new Short((short) 101) },
		{ CSS_MEDIUMVIOLETRED_STR, new Short((short) 102) },
		{ CSS_MIDNIGHTBLUE_STR, new Short((short) 103) },
		{ CSS_MINTCREAM_STR, new Short((short) 104) },
		{ CSS_MISTYROSE_STR, new Short((short) 105) },
		{ CSS_MOCCASIN_STR, new Short((short) 106) },
		{ CSS_NAVAJOWHITE_STR, new Short((short) 107) },
		{ CSS_NAVY_STR, new Short((short) 108) },
		{ CSS_OLDLACE_STR, new Short((short) 109) },
		{ CSS_OLIVE_STR, new Short((short) 110) },
		{ CSS_OLIVEDRAB_STR, new Short((short) 111) },
		{ CSS_ORANGE_STR, new Short((short) 112) },
		{ CSS_ORANGERED_STR, new Short((short) 113) },
		{ CSS_ORCHID_STR, new Short((short) 114) },
		{ CSS_PALEGOLDENROD_STR, new Short((short) 115) },
		{ CSS_PALEGREEN_STR, new Short((short) 116) },
		{ CSS_PALETURQUOISE_STR, new Short((short) 117) },
		{ CSS_PALEVIOLETRED_STR, new Short((short) 118) },
		{ CSS_PAPAYAWHIP_STR, new Short((short) 119) },
		{ CSS_PEACHPUFF_STR, new Short((short) 120) },
		{ CSS_PERU_STR, new Short((short) 121) },
		{ CSS_PINK_STR, new Short((short) 122) },
		{ CSS_PLUM_STR, new Short((short) 123) },
		{ CSS_POWDERBLUE_STR, new Short((short) 124) },
		{ CSS_PURPLE_STR, new Short((short) 125) },
		{ CSS_RED_STR, new Short((short) 126) },
		{ CSS_ROSYBROWN_STR, new Short((short) 127) },
		{ CSS_ROYALBLUE_STR, new Short((short) 128) },
		{ CSS_SADDLEBROWN_STR, new Short((short) 129) },
		{ CSS_SALMON_STR, new Short((short) 130) },
		{ CSS_SANDYBROWN_STR, new Short((short) 131) },
		{ CSS_SEAGREEN_STR, new Short((short) 132) },
		{ CSS_SEASHELL_STR, new Short((short) 133) },
		{ CSS_SIENNA_STR, new Short((short) 134) },
		{ CSS_SILVER_STR, new Short((short) 135) },
		{ CSS_SKYBLUE_STR, new Short((short) 136) },
		{ CSS_SLATEBLUE_STR, new Short((short) 137) },
		{ CSS_SLATEGRAY_STR, new Short((short) 138) },
		{ CSS_SLATEGREY_STR, new Short((short) 139) },
		{ CSS_SNOW_STR, new Short((short) 140) },
		{ CSS_SPRINGGREEN_STR, new Short((short) 141) },
		{ CSS_STEELBLUE_STR, new Short((short) 142) },
		{ CSS_TAN_STR, new Short((short) 143) },
		{ CSS_TEAL_STR, new Short((short) 144) },
		{ CSS_THISTLE_STR, new Short((short) 145) },
		{ CSS_TOMATO_STR, new Short((short) 146) },
		{ CSS_TURQUOISE_STR, new Short((short) 147) },
		{ CSS_VIOLET_STR, new Short((short) 148) },
		{ CSS_WHEAT_STR, new Short((short) 149) },
		{ CSS_WHITE_STR, new Short((short) 150) },
		{ CSS_WHITESMOKE_STR, new Short((short) 151) },
		{ CSS_YELLOW_STR, new Short((short) 152) },
		{ CSS_YELLOWGREEN_STR, new Short((short) 153) },

		{ CSS_TRANSPARENT_STR, new Short((short) 154) },
		{ CSS_INVERT_STR, new Short((short) 155) },

		// background-position
		{ CSS_TOP_STR, new Short((short) 156) },
		{ CSS_RIGHT_STR, new Short((short) 157) },
		{ CSS_BOTTOM_STR, new Short((short) 158) },
		{ CSS_LEFT_STR, new Short((short) 159) },
		{ CSS_CENTER_STR, new Short((short) 160) },

		// background-attachment
		{ CSS_SCROLL_STR, new Short((short) 161) },
		{ CSS_FIXED_STR, new Short((short) 162) },

		// background-repeat
		{ CSS_REPEAT_STR, new Short((short) 163) },
		{ CSS_REPEAT_X_STR, new Short((short) 164) },
		{ CSS_REPEAT_Y_STR, new Short((short) 165) },
		{ CSS_NO_REPEAT_STR, new Short((short) 166) },

		// border-style
		{ CSS_DOTTED_STR, new Short((short) 167) },
		{ CSS_DASHED_STR, new Short((short) 168) },
		{ CSS_SOLID_STR, new Short((short) 169) },
		{ CSS_DOUBLE_STR, new Short((short) 170) },
		{ CSS_GROOVE_STR, new Short((short) 171) },
		{ CSS_RIDGE_STR, new Short((short) 172) },
		{ CSS_INSET_STR, new Short((short) 173) },
		{ CSS_OUTSET_STR, new Short((short) 174) },

		// border thickness
		{ CSS_THIN_STR, new Short((short) 175) },
		{ CSS_MEDIUM_STR, new Short((short) 176) },
		{ CSS_THICK_STR, new Short((short) 177) },

		// clear
		{ CSS_BOTH_STR, new Short((short) 178) },

		// content
		{ CSS_ATTR_STR, new Short((short) 179) },
		{ CSS_OPEN_QUOTE_STR, new Short((short) 180) },
		{ CSS_CLOSE_QUOTE_STR, new Short((short) 181) },
		{ CSS_NO_OPEN_QUOTE_STR, new Short((short) 182) },
		{ CSS_NO_CLOSE_QUOTE_STR, new Short((short) 183) },

		{ CSS_SPACE_STR, new Short((short) 184) },

		// cursor
		{ CSS_CROSSHAIR_STR, new Short((short) 185) },
		{ CSS_DEFAULT_STR, new Short((short) 186) },
		{ CSS_POINTER_STR, new Short((short) 187) },
		{ CSS_MOVE_STR, new Short((short) 188) },
		{ CSS_N_RESIZE_STR, new Short((short) 189) },
		{ CSS_E_RESIZE_STR, new Short((short) 190) },
		{ CSS_S_RESIZE_STR, new Short((short) 191) },
		{ CSS_W_RESIZE_STR, new Short((short) 192) },
		{ CSS_NE_RESIZE_STR, new Short((short) 193) },
		{ CSS_NW_RESIZE_STR, new Short((short) 194) },
		{ CSS_SE_RESIZE_STR, new Short((short) 195) },
		{ CSS_SW_RESIZE_STR, new Short((short) 196) },
		{ CSS_TEXT_STR, new Short((short) 197) },
		{ CSS_WAIT_STR, new Short((short) 198) },
		{ CSS_HELP_STR, new Short((short) 199) },
		{ CSS_PROGRESS_STR, new Short((short) 200) },

		// direction
		{ CSS_LTR_STR, new Short((short) 201) },
		{ CSS_RTL_STR, new Short((short) 202) },

		// display & display for tables
		{ CSS_INLINE_STR, new Short((short) 203) },
		{ CSS_BLOCK_STR, new Short((short) 204) },
		{ CSS_LIST_ITEM_STR, new Short((short) 205) },
		{ CSS_RUN_IN_STR, new Short((short) 206) },
		{ CSS_INLINE_BLOCK_STR, new Short((short) 207) },
		{ CSS_TABLE_STR, new Short((short) 208) },
		{ CSS_INLINE_TABLE_STR, new Short((short) 209) },
		{ CSS_TABLE_HEADER_GROUP_STR, new Short((short) 210) },
		{ CSS_TABLE_FOOTER_GROUP_STR, new Short((short) 211) },
		{ CSS_TABLE_ROW_STR, new Short((short) 212) },
		{ CSS_TABLE_ROW_GROUP_STR, new Short((short) 213) },
		{ CSS_TABLE_COLUMN_STR, new Short((short) 214) },
		{ CSS_TABLE_COLUMN_GROUP_STR, new Short((short) 215) },
		{ CSS_TABLE_CELL_STR, new Short((short) 216) },
		{ CSS_TABLE_CAPTION_STR, new Short((short) 217) },

		{ CSS_SHOW_STR, new Short((short) 218) },
		{ CSS_HIDE_STR, new Short((short) 219) },

		// font-size
		{ CSS_XX_SMALL_STR, new Short((short) 222) },
		{ CSS_X_SMALL_STR, new Short((short) 221) },
		{ CSS_SMALL_STR, new Short((short) 220) },
		{ CSS_LARGE_STR, new Short((short) 223) },
		{ CSS_X_LARGE_STR, new Short((short) 224) },
		{ CSS_XX_LARGE_STR, new Short((short) 225) },
		{ CSS_SMALLER_STR, new Short((short) 226) },
		{ CSS_LARGER_STR, new Short((short) 227) },

		// font-style and font-variant
		{ CSS_ITALIC_STR, new Short((short) 228) },
		{ CSS_OBLIQUE_STR, new Short((short) 229) },
		{ CSS_SMALL_CAPS_STR, new Short((short) 230) },

		// font-weight
		{ CSS_LIGHTER_STR, new Short((short) 231) },
		{ CSS_BOLD_STR, new Short((short) 232) },
		{ CSS_BOLDER_STR, new Short((short) 233) },

		// font keywords
		{ CSS_CAPTION_STR, new Short((short) 234) },
		{ CSS_ICON_STR, new Short((short) 235) },
		{ CSS_MENU_STR, new Short((short) 236) },
		{ CSS_MESSAGE_BOX_STR, new Short((short) 237) },
		{ CSS_SMALL_CAPTION_STR, new Short((short) 238) },
		{ CSS_STATUS_BAR_STR, new Short((short) 239) },

		// list-style
		{ CSS_DISC_STR, new Short((short) 241) },
		{ CSS_CIRCLE_STR, new Short((short) 242) },
		{ CSS_SQUARE_STR, new Short((short) 243) },
		{ CSS_BOX_STR, new Short((short) 244) },
		{ CSS_CHECK_STR, new Short((short) 245) },
		{ CSS_DIAMOND_STR, new Short((short) 246) },
		{ CSS_HYPHEN_STR, new Short((short) 247) },

			// list-style-type
		{ CSS_LOWER_ROMAN_STR, new Short((short) 248) },
		{ CSS_UPPER_ROMAN_STR, new Short((short) 249) },
		{ CSS_ARMENIAN_STR, new Short((short) 251) },
		{ CSS_LOWER_ARMENIAN_STR, new Short((short) 250) },
		{ CSS_UPPER_ARMENIAN_STR, new Short((short) 251) },
		{ CSS_GEORGIAN_STR, new Short((short) 256) },
		{ CSS_JAPANESE_FORMAL_STR, new Short((short) 252) },
		{ CSS_JAPANESE_INFORMAL_STR, new Short((short) 253) },
		{ CSS_SIMP_CHINESE_FORMAL_STR, new Short((short) 254) },
		{ CSS_SIMP_CHINESE_INFORMAL_STR, new Short((short) 255) },

		// extended list styles
			{ CSS_DECIMAL_STR, new Short((short) 257) },
			{ CSS_DECIMAL_LEADING_ZERO_STR, new Short((short) 258) },
			{ CSS_BINARY_STR, new Short((short) 259) },
			{ CSS_OCTAL_STR, new Short((short) 260) },
			{ CSS_LOWER_HEXADECIMAL_STR, new Short((short) 261) },
			{ CSS_UPPER_HEXADECIMAL_STR, new Short((short) 262) },
			{ CSS_SUPER_DECIMAL_STR, new Short((short) 263) },
			{ CSS_ARABIC_INDIC_STR, new Short((short) 264) },
			{ CSS_BENGALI_STR, new Short((short) 265) },
			{ CSS_CAMBODIAN_STR, new Short((short) 266) },
			{ CSS_DEVANAGARI_STR, new Short((short) 267) },
			{ CSS_KHMER_STR, new Short((short) 266) },
			{ CSS_GUJARATI_STR, new Short((short) 268) },
			{ CSS_GURMUKHI_STR, new Short((short) 269) },
			{ CSS_KANNADA_STR, new Short((short) 270) },
			{ CSS_LAO_STR, new Short((short) 271) },
			{ CSS_MALAYALAM_STR, new Short((short) 272) },
			{ CSS_MONGOLIAN_STR, new Short((short) 273) },
			{ CSS_MYANMAR_STR, new Short((short) 274) },
			{ CSS_ORIYA_STR, new Short((short) 275) },
			{ CSS_PERSIAN_STR, new Short((short) 276) },
			{ CSS_URDU_STR, new Short((short) 276) },
			{ CSS_TELUGU_STR, new Short((short) 277) },
			{ CSS_TIBETAN_STR, new Short((short) 278) },
			{ CSS_THAI_STR, new Short((short) 279) },
			{ CSS_LOWER_LATIN_STR, new Short((short) 280) },
			{ CSS_LOWER_ALPHA_STR, new Short((short) 280) },
			{ CSS_UPPER_LATIN_STR, new Short((short) 281) },
			{ CSS_UPPER_ALPHA_STR, new Short((short) 281) },
			{ CSS_LOWER_GREEK_STR, new Short((short) 282) },
			{ CSS_UPPER_GREEK_STR, new Short((short) 283) },
			{ CSS_HIRAGANA_STR, new Short((short) 284) },
			{ CSS_KATAKANA_STR, new Short((short) 285) },
			{ CSS_HIRAGANA_IROHA_STR, new Short((short) 286) },
			{ CSS_KATAKANA_IROHA_STR, new Short((short) 287) },

			{ CSS_ASTERISKS_STR, new Short((short) 288) },
			{ CSS_FOOTNOTES_STR, new Short((short) 289) },

		// list-style-position
		{ CSS_INSIDE_STR, new Short((short) 290) },
		{ CSS_OUTSIDE_STR, new Short((short) 291) },

		// border-collapse
		{ CSS_SEPARATE_STR, new Short((short) 292) },
		{ CSS_COLLAPSE_STR, new Short((short) 293) },

		// overflow
		{ CSS_VISIBLE_STR, new Short((short) 294) },
		{ CSS_HIDDEN_STR, new Short((short) 295) },

		// pagination
		{ CSS_ALWAYS_STR, new Short((short) 296) },
		{ CSS_AVOID_STR, new Short((short) 297) },

			// position
		{ CSS_STATIC_STR, new Short((short) 298) },
		{ CSS_RELATIVE_STR, new Short((short) 299) },
		{ CSS_ABSOLUTE_STR, new Short((short) 300) },

			// size
		{ CSS_A10_STR, new Short((short) 301) },
		{ CSS_A9_STR, new Short((short) 302) },
		{ CSS_A8_STR, new Short((short) 303) },
		{ CSS_A7_STR, new Short((short) 304) },
		{ CSS_A6_STR, new Short((short) 305) },
		{ CSS_A5_STR, new Short((short) 306) },
		{ CSS_A4_STR, new Short((short) 307) },
		{ CSS_A3_STR, new Short((short) 308) },
		{ CSS_A2_STR, new Short((short) 309) },
		{ CSS_A1_STR, new Short((short) 310) },
		{ CSS_A0_STR, new Short((short) 311) },

		{ CSS_B10_STR, new Short((short) 312) },
		{ CSS_B9_STR, new Short((short) 313) },
		{ CSS_B8_STR, new Short((short) 314) },
		{ CSS_B7_STR, new Short((short) 315) },
		{ CSS_B6_STR, new Short((short) 316) },
		{ CSS_B5_STR, new Short((short) 317) },
		{ CSS_B4_STR, new Short((short) 318) },
		{ CSS_B3_STR, new Short((short) 319) },
		{ CSS_B2_STR, new Short((short) 320) },
		{ CSS_B1_STR, new Short((short) 321) },

		{ CSS_C10_STR, new Short((short) 322) },
		{ CSS_C9_STR, new Short((short) 323) },
		{ CSS_C8_STR, new Short((short) 324) },
		{ CSS_C7_STR, new Short((short) 325) },
		{ CSS_C6_STR, new Short((short) 326) },
		{ CSS_C5_STR, new Short((short) 327) },
		{ CSS_C4_STR, new Short((short) 328) },
		{ CSS_C3_STR, new Short((short) 329) },
		{ CSS_C2_STR, new Short((short) 330) },
		{ CSS_C1_STR, new Short((short) 331) },

		{ CSS_LETTER_STR, new Short((short) 332) },
		{ CSS_LEGAL_STR, new Short((short) 333) },
		{ CSS_LEDGER_STR, new Short((short) 334) },
		{ CSS_INVOICE_STR, new Short((short) 335) },
		{ CSS_EXECUTIVE_STR, new Short((short) 336) },
		{ CSS_BROADSHEET_STR, new Short((short) 337) },

		// page-orientation
		{ CSS_PORTRAIT_STR, new Short((short) 338) },
		{ CSS_LANDSCAPE_STR, new Short((short) 339) },

			// text-align
		{ CSS_START_STR, new Short((short) 340) },
		{ CSS_END_STR, new Short((short) 341) },
		{ CSS_JUSTIFY_STR, new Short((short) 342) },

			// text-decoration
		{ CSS_UNDERLINE_STR, new Short((short) 343) },
		{ CSS_OVERLINE_STR, new Short((short) 344) },
		{ CSS_LINE_THROUGH_STR, new Short((short) 345) },
		{ CSS_BLINK_STR, new Short((short) 346) },

			// text-transform
		{ CSS_CAPITALIZE_STR, new Short((short) 347) },
		{ CSS_UPPERCASE_STR, new Short((short) 348) },
		{ CSS_LOWERCASE_STR, new Short((short) 349) },

			// unicode bidi
		{ CSS_EMBED_STR, new Short((short) 350) },
		{ CSS_BIDI_OVERRIDE_STR, new Short((short) 351) },

		// vertical align
		{ CSS_BASELINE_STR, new Short((short) 352) },
		{ CSS_SUB_STR, new Short((short) 353) },
		{ CSS_SUPER_STR, new Short((short) 354) },
		{ CSS_TEXT_TOP_STR, new Short((short) 355) },
		{ CSS_MIDDLE_STR, new Short((short) 356) },
		{ CSS_TEXT_BOTTOM_STR, new Short((short) 357) },

		// white space
		{ CSS_PRE_STR, new Short((short) 358) },
		{ CSS_NOWRAP_STR, new Short((short) 359) },
		{ CSS_PRE_WRAP_STR, new Short((short) 360) },
		{ CSS_PRE_LINE_STR, new Short((short) 361) },

		{ CSS_MANUAL_STR, new Short((short) 240) },

		{ CSS_SELF_STR, new Short((short) 362) },

			// pseudo-elements
		{ CSS_FIRST_LETTER_STR, new Short((short) 363) },
		{ CSS_BEFORE_STR, new Short((short) 364) },
		{ CSS_AFTER_STR, new Short((short) 365) },

		{ CSS_PAGE_STR, new Short((short) 366) },
		{ CSS_MULTICOL_STR, new Short((short) 367) },
		{ CSS_NEXT_STR, new Short((short) 368) },

			// footnotes and side notes
		{ CSS_FOOTNOTE_STR, new Short((short) 369) },
		{ CSS_SIDENOTE_STR, new Short((short) 370) },

		// word wrap
		{ CSS_BREAK_WORD_STR, new Short((short) 371) },

	};

	/**
	 * Maps keyword names to id constants.
	 */
	private static final Map keywordIds = makeMap(keywordPairs);

	/**
	 * Looks up the lower-cased string as a CSS keyword ID; if it is no
	 * keyword, falls back to {@code getNumericalPropertyValue}.
	 */
	public static short getCSSNumericalValue(String keyword) {
		// Lower-casing makes the lookup case-insensitive, which works because every name in
		// keywordPairs is lower case: "Red" and "RED" both find 126. A null keyword throws
		// NullPointerException here, before any lookup. The cast expects makeMap to have stored
		// each pair's Short as the map value.
		Short id = (Short) keywordIds.get(keyword.toLowerCase());
		// On a miss, the caller's original string is passed to the inherited
		// getNumericalPropertyValue, not the lower-cased copy. Whatever that method returns
		// becomes the result, so an unknown word never yields a keyword ID directly from this
		// table.
		return id == null ? getNumericalPropertyValue(keyword) : id.shortValue();
	}

	/**
	 * All keyword names indexed by their ID constants.
	 */
	private static final String[] keywordNames = buildKeywordNames();

	/**
	 * Returns the keyword name for the given ID constant.
	 */
	public static String getCSSStringValue(short id) {
		// IDs below 1, and from 421 up, return null without touching the array, so negative shorts
		// and ID 0 never index it. Within range, slots that no pair filled also return null: 240
		// gives "manual", but 372 gives null because the highest assigned ID is 371.
		if (id < 1 || id >= 421)
			return null;
		else
			return keywordNames[id];
	}

	/**
	 * Builds the reverse table once, during class initialization. It sees a filled keywordPairs
	 * only because that field is declared earlier in the file; declaring keywordNames above it
	 * would make the loop read a null array and fail initialization.
	 */
	private static String[] buildKeywordNames() {
		// The 421 slots cover indices 0 to 420, which matches the upper bound in
		// getCSSStringValue. Every ID in keywordPairs must fit in that range, or the store below
		// throws ArrayIndexOutOfBoundsException and the class cannot load.
		String[] names = new String[421];
		// Walks the pairs in listed order, so for a shared ID each later pair overwrites the
		// earlier name: 251 ends as "upper-armenian", 266 as "khmer", 276 as "urdu", 280 as
		// "lower-alpha" and 281 as "upper-alpha".
		for (int i = 0; i < keywordPairs.length; i++) {
			// Unboxes the Short and uses it directly as the array index. A pair whose first
			// element is not a String, or whose second is not a Short, fails here with
			// ClassCastException.
			names[((Short) keywordPairs[i][1]).shortValue()] = (String) keywordPairs[i][0];
		}
		// Slots that no pair names, such as 372 to 420, are left null, and getCSSStringValue
		// passes that null back unchanged.
		return names;
	}

}
