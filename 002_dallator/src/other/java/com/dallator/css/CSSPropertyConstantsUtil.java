/*
 * Gives CSS keyword strings named constants and maps each keyword to a short code and back again.
 * keywordCodeTable pairs keyword constants with their codes. During class initialization the table
 * feeds makeMap, which builds the map that getCSSNumericalValue searches after lowercasing its
 * input. It also feeds buildCodeKeywordNames, which builds the code-indexed array that
 * getCSSStringValue reads. A keyword that is not in the table is passed on to the inherited
 * getNumericalPropertyValue. All state is static and final and is set once, in declaration order,
 * so the table must stay declared above both fields derived from it.
 */
package com.dallator.css;

import java.util.Map;

/**
 * Every member shown here is static, so the class is used through its static methods and never
 * needs an instance. Extending ROCSSPropertiesUtil lets this class call makeMap and
 * getNumericalPropertyValue without qualification.
 */
public abstract class CSSPropertyConstantsUtil extends ROCSSPropertiesUtil {

        // Possible types.
    public static final String CSS_EMPTY_STR= ""; //$NON-NLS-1$
    /**
     * Has code 1, the lowest code that getCSSStringValue can turn back into a name, because its
     * range check starts at 1.
     */
    public static final String CSS_NONE_STR= "none"; //$NON-NLS-1$
    /**
     * Has code 2. The codes of these general values follow their declaration order, so inherit
     * below gets 3 and normal gets 4.
     */
    public static final String CSS_AUTO_STR= "auto"; //$NON-NLS-1$
    /**
     * Has code 3. A lookup of "INHERIT" also finds it, because getCSSNumericalValue lowercases its
     * argument before it searches the map.
     */
    public static final String CSS_INHERIT_STR= "inherit"; //$NON-NLS-1$
    /**
     * Has code 4. It is the last of the general values before the two boolean words.
     */
    public static final String CSS_NORMAL_STR= "normal"; //$NON-NLS-1$
    /**
     * Has code 5. Like every other entry, it is matched as a plain lowercase keyword, so "True"
     * and "TRUE" both give 5.
     */
    public static final String CSS_TRUE_STR= "true"; //$NON-NLS-1$
    /**
     * Has code 6, the last code before the color names begin at 7.
     */
    public static final String CSS_FALSE_STR= "false"; //$NON-NLS-1$

        // Colors.
    public static final String CSS_ALICEBLUE_STR= "aliceblue"; //$NON-NLS-1$
    /**
     * Color names take codes 7 to 153 in keywordCodeTable, assigned in the same alphabetical order
     * as these declarations. Each color's code is therefore its position in this run plus 7:
     * aliceblue is 7 and antiquewhite is 8.
     */
    public static final String CSS_ANTIQUEWHITE_STR= "antiquewhite"; //$NON-NLS-1$
    public static final String CSS_AQUA_STR= "aqua"; //$NON-NLS-1$
    public static final String CSS_AQUAMARINE_STR= "aquamarine"; //$NON-NLS-1$
    public static final String CSS_AZURE_STR= "azure"; //$NON-NLS-1$
    public static final String CSS_BEIGE_STR= "beige"; //$NON-NLS-1$
    public static final String CSS_BISQUE_STR= "bisque"; //$NON-NLS-1$
    /**
     * Has code 14. Using getCSSStringValue((short) 14) returns "black", because no other row
     * shares that code.
     */
    public static final String CSS_BLACK_STR= "black"; //$NON-NLS-1$
    public static final String CSS_BLANCHEDALMOND_STR= "blanchedalmond"; //$NON-NLS-1$
    /**
     * Has code 16. Colors are kept as keyword codes here, not as color values, so nothing in this
     * class turns "blue" into RGB numbers.
     */
    public static final String CSS_BLUE_STR= "blue"; //$NON-NLS-1$
    public static final String CSS_BLUEVIOLET_STR= "blueviolet"; //$NON-NLS-1$
    public static final String CSS_BROWN_STR= "brown"; //$NON-NLS-1$
    public static final String CSS_BURLYWOOD_STR= "burlywood"; //$NON-NLS-1$
    public static final String CSS_CADETBLUE_STR= "cadetblue"; //$NON-NLS-1$
    public static final String CSS_CHARTREUSE_STR= "chartreuse"; //$NON-NLS-1$
    public static final String CSS_CHOCOLATE_STR= "chocolate"; //$NON-NLS-1$
    public static final String CSS_CORAL_STR= "coral"; //$NON-NLS-1$
    public static final String CSS_CORNFLOWERBLUE_STR= "cornflowerblue"; //$NON-NLS-1$
    public static final String CSS_CORNSILK_STR= "cornsilk"; //$NON-NLS-1$
    public static final String CSS_CRIMSON_STR= "crimson"; //$NON-NLS-1$
    /**
     * Has code 27, separate from aqua at 9. Likewise magenta (92) is separate from fuchsia (55).
     * Because each name keeps its own code, the reverse lookup returns the spelling that was
     * looked up.
     */
    public static final String CSS_CYAN_STR= "cyan"; //$NON-NLS-1$
    public static final String CSS_DARKBLUE_STR= "darkblue"; //$NON-NLS-1$
    public static final String CSS_DARKCYAN_STR= "darkcyan"; //$NON-NLS-1$
    public static final String CSS_DARKGOLDENROD_STR= "darkgoldenrod"; //$NON-NLS-1$
    /**
     * Has code 31. The gray and grey spellings get different codes, with darkgrey at 33, so
     * getCSSStringValue(31) gives "darkgray" and getCSSStringValue(33) gives "darkgrey".
     */
    public static final String CSS_DARKGRAY_STR= "darkgray"; //$NON-NLS-1$
    public static final String CSS_DARKGREEN_STR= "darkgreen"; //$NON-NLS-1$
    /**
     * Has code 33. darkgreen at 32 lies between the two spellings because the codes follow strict
     * alphabetical order.
     */
    public static final String CSS_DARKGREY_STR= "darkgrey"; //$NON-NLS-1$
    public static final String CSS_DARKKHAKI_STR= "darkkhaki"; //$NON-NLS-1$
    public static final String CSS_DARKMAGENTA_STR= "darkmagenta"; //$NON-NLS-1$
    public static final String CSS_DARKOLIVEGREEN_STR= "darkolivegreen"; //$NON-NLS-1$
    public static final String CSS_DARKORANGE_STR= "darkorange"; //$NON-NLS-1$
    public static final String CSS_DARKORCHID_STR= "darkorchid"; //$NON-NLS-1$
    public static final String CSS_DARKRED_STR= "darkred"; //$NON-NLS-1$
    public static final String CSS_DARKSALMON_STR= "darksalmon"; //$NON-NLS-1$
    public static final String CSS_DARKSEAGREEN_STR= "darkseagreen"; //$NON-NLS-1$
    public static final String CSS_DARKSLATEBLUE_STR= "darkslateblue"; //$NON-NLS-1$
    public static final String CSS_DARKSLATEGRAY_STR= "darkslategray"; //$NON-NLS-1$
    public static final String CSS_DARKSLATEGREY_STR= "darkslategrey"; //$NON-NLS-1$
    public static final String CSS_DARKTURQUOISE_STR= "darkturquoise"; //$NON-NLS-1$
    public static final String CSS_DARKVIOLET_STR= "darkviolet"; //$NON-NLS-1$
    public static final String CSS_DEEPPINK_STR= "deeppink"; //$NON-NLS-1$
    public static final String CSS_DEEPSKYBLUE_STR= "deepskyblue"; //$NON-NLS-1$
    /**
     * Has code 49, and dimgrey right after it has 50. They are adjacent because no other name
     * sorts between them.
     */
    public static final String CSS_DIMGRAY_STR= "dimgray"; //$NON-NLS-1$
    /**
     * Has code 50. Code comparisons cannot detect that this is the same color as dimgray, since
     * the two codes differ.
     */
    public static final String CSS_DIMGREY_STR= "dimgrey"; //$NON-NLS-1$
    public static final String CSS_DODGERBLUE_STR= "dodgerblue"; //$NON-NLS-1$
    public static final String CSS_FIREBRICK_STR= "firebrick"; //$NON-NLS-1$
    public static final String CSS_FLORALWHITE_STR= "floralwhite"; //$NON-NLS-1$
    public static final String CSS_FORESTGREEN_STR= "forestgreen"; //$NON-NLS-1$
    public static final String CSS_FUCHSIA_STR= "fuchsia"; //$NON-NLS-1$
    public static final String CSS_GAINSBORO_STR= "gainsboro"; //$NON-NLS-1$
    public static final String CSS_GHOSTWHITE_STR= "ghostwhite"; //$NON-NLS-1$
    public static final String CSS_GOLD_STR= "gold"; //$NON-NLS-1$
    public static final String CSS_GOLDENROD_STR= "goldenrod"; //$NON-NLS-1$
    /**
     * Has code 60. grey has 63, with green (61) and greenyellow (62) between them in alphabetical
     * order.
     */
    public static final String CSS_GRAY_STR= "gray"; //$NON-NLS-1$
    public static final String CSS_GREEN_STR= "green"; //$NON-NLS-1$
    public static final String CSS_GREENYELLOW_STR= "greenyellow"; //$NON-NLS-1$
    /**
     * Has code 63, distinct from gray's 60. Code that treats the two spellings alike must test
     * both values.
     */
    public static final String CSS_GREY_STR= "grey"; //$NON-NLS-1$
    public static final String CSS_HONEYDEW_STR= "honeydew"; //$NON-NLS-1$
    public static final String CSS_HOTPINK_STR= "hotpink"; //$NON-NLS-1$
    public static final String CSS_INDIANRED_STR= "indianred"; //$NON-NLS-1$
    public static final String CSS_INDIGO_STR= "indigo"; //$NON-NLS-1$
    public static final String CSS_IVORY_STR= "ivory"; //$NON-NLS-1$
    public static final String CSS_KHAKI_STR= "khaki"; //$NON-NLS-1$
    public static final String CSS_LAVENDER_STR= "lavender"; //$NON-NLS-1$
    public static final String CSS_LAVENDERBLUSH_STR= "lavenderblush"; //$NON-NLS-1$
    public static final String CSS_LAWNGREEN_STR= "lawngreen"; //$NON-NLS-1$
    public static final String CSS_LEMONCHIFFON_STR= "lemonchiffon"; //$NON-NLS-1$
    public static final String CSS_LIGHTBLUE_STR= "lightblue"; //$NON-NLS-1$
    public static final String CSS_LIGHTCORAL_STR= "lightcoral"; //$NON-NLS-1$
    public static final String CSS_LIGHTCYAN_STR= "lightcyan"; //$NON-NLS-1$
    public static final String CSS_LIGHTGOLDENRODYELLOW_STR= "lightgoldenrodyellow"; //$NON-NLS-1$
    /**
     * Has code 78. lightgreen (79) comes between it and lightgrey (80).
     */
    public static final String CSS_LIGHTGRAY_STR= "lightgray"; //$NON-NLS-1$
    public static final String CSS_LIGHTGREEN_STR= "lightgreen"; //$NON-NLS-1$
    /**
     * Has code 80. getCSSStringValue(80) returns this spelling, not "lightgray".
     */
    public static final String CSS_LIGHTGREY_STR= "lightgrey"; //$NON-NLS-1$
    public static final String CSS_LIGHTPINK_STR= "lightpink"; //$NON-NLS-1$
    public static final String CSS_LIGHTSALMON_STR= "lightsalmon"; //$NON-NLS-1$
    public static final String CSS_LIGHTSEAGREEN_STR= "lightseagreen"; //$NON-NLS-1$
    public static final String CSS_LIGHTSKYBLUE_STR= "lightskyblue"; //$NON-NLS-1$
    public static final String CSS_LIGHTSLATEGRAY_STR= "lightslategray"; //$NON-NLS-1$
    public static final String CSS_LIGHTSLATEGREY_STR= "lightslategrey"; //$NON-NLS-1$
    public static final String CSS_LIGHTSTEELBLUE_STR= "lightsteelblue"; //$NON-NLS-1$
    public static final String CSS_LIGHTYELLOW_STR= "lightyellow"; //$NON-NLS-1$
    public static final String CSS_LIME_STR= "lime"; //$NON-NLS-1$
    public static final String CSS_LIMEGREEN_STR= "limegreen"; //$NON-NLS-1$
    public static final String CSS_LINEN_STR= "linen"; //$NON-NLS-1$
    /**
     * Has code 92. Code 92 maps only to this name, so the reverse lookup returns "magenta".
     */
    public static final String CSS_MAGENTA_STR= "magenta"; //$NON-NLS-1$
    public static final String CSS_MAROON_STR= "maroon"; //$NON-NLS-1$
    public static final String CSS_MEDIUMAQUAMARINE_STR= "mediumaquamarine"; //$NON-NLS-1$
    public static final String CSS_MEDIUMBLUE_STR= "mediumblue"; //$NON-NLS-1$
    public static final String CSS_MEDIUMORCHID_STR= "mediumorchid"; //$NON-NLS-1$
    public static final String CSS_MEDIUMPURPLE_STR= "mediumpurple"; //$NON-NLS-1$
    public static final String CSS_MEDIUMSEAGREEN_STR= "mediumseagreen"; //$NON-NLS-1$
    public static final String CSS_MEDIUMSLATEBLUE_STR= "mediumslateblue"; //$NON-NLS-1$
    public static final String CSS_MEDIUMSPRINGGREEN_STR= "mediumspringgreen"; //$NON-NLS-1$
    public static final String CSS_MEDIUMTURQUOISE_STR= "mediumturquoise"; //$NON-NLS-1$
    public static final String CSS_MEDIUMVIOLETRED_STR= "mediumvioletred"; //$NON-NLS-1$
    public static final String CSS_MIDNIGHTBLUE_STR= "midnightblue"; //$NON-NLS-1$
    public static final String CSS_MINTCREAM_STR= "mintcream"; //$NON-NLS-1$
    public static final String CSS_MISTYROSE_STR= "mistyrose"; //$NON-NLS-1$
    public static final String CSS_MOCCASIN_STR= "moccasin"; //$NON-NLS-1$
    public static final String CSS_NAVAJOWHITE_STR= "navajowhite"; //$NON-NLS-1$
    public static final String CSS_NAVY_STR= "navy"; //$NON-NLS-1$
    public static final String CSS_OLDLACE_STR= "oldlace"; //$NON-NLS-1$
    public static final String CSS_OLIVE_STR= "olive"; //$NON-NLS-1$
    public static final String CSS_OLIVEDRAB_STR= "olivedrab"; //$NON-NLS-1$
    public static final String CSS_ORANGE_STR= "orange"; //$NON-NLS-1$
    public static final String CSS_ORANGERED_STR= "orangered"; //$NON-NLS-1$
    public static final String CSS_ORCHID_STR= "orchid"; //$NON-NLS-1$
    public static final String CSS_PALEGOLDENROD_STR= "palegoldenrod"; //$NON-NLS-1$
    public static final String CSS_PALEGREEN_STR= "palegreen"; //$NON-NLS-1$
    public static final String CSS_PALETURQUOISE_STR= "paleturquoise"; //$NON-NLS-1$
    public static final String CSS_PALEVIOLETRED_STR= "palevioletred"; //$NON-NLS-1$
    public static final String CSS_PAPAYAWHIP_STR= "papayawhip"; //$NON-NLS-1$
    public static final String CSS_PEACHPUFF_STR= "peachpuff"; //$NON-NLS-1$
    public static final String CSS_PERU_STR= "peru"; //$NON-NLS-1$
    public static final String CSS_PINK_STR= "pink"; //$NON-NLS-1$
    public static final String CSS_PLUM_STR= "plum"; //$NON-NLS-1$
    public static final String CSS_POWDERBLUE_STR= "powderblue"; //$NON-NLS-1$
    public static final String CSS_PURPLE_STR= "purple"; //$NON-NLS-1$
    /**
     * Has code 126. For example, getCSSNumericalValue("Red") lowercases its input to "red" and
     * finds 126.
     */
    public static final String CSS_RED_STR= "red"; //$NON-NLS-1$
    public static final String CSS_ROSYBROWN_STR= "rosybrown"; //$NON-NLS-1$
    public static final String CSS_ROYALBLUE_STR= "royalblue"; //$NON-NLS-1$
    public static final String CSS_SADDLEBROWN_STR= "saddlebrown"; //$NON-NLS-1$
    public static final String CSS_SALMON_STR= "salmon"; //$NON-NLS-1$
    public static final String CSS_SANDYBROWN_STR= "sandybrown"; //$NON-NLS-1$
    public static final String CSS_SEAGREEN_STR= "seagreen"; //$NON-NLS-1$
    public static final String CSS_SEASHELL_STR= "seashell"; //$NON-NLS-1$
    public static final String CSS_SIENNA_STR= "sienna"; //$NON-NLS-1$
    public static final String CSS_SILVER_STR= "silver"; //$NON-NLS-1$
    public static final String CSS_SKYBLUE_STR= "skyblue"; //$NON-NLS-1$
    public static final String CSS_SLATEBLUE_STR= "slateblue"; //$NON-NLS-1$
    public static final String CSS_SLATEGRAY_STR= "slategray"; //$NON-NLS-1$
    /**
     * Has code 139. slategray (138) is the entry just before it.
     */
    public static final String CSS_SLATEGREY_STR= "slategrey"; //$NON-NLS-1$
    public static final String CSS_SNOW_STR= "snow"; //$NON-NLS-1$
    public static final String CSS_SPRINGGREEN_STR= "springgreen"; //$NON-NLS-1$
    public static final String CSS_STEELBLUE_STR= "steelblue"; //$NON-NLS-1$
    public static final String CSS_TAN_STR= "tan"; //$NON-NLS-1$
    public static final String CSS_TEAL_STR= "teal"; //$NON-NLS-1$
    public static final String CSS_THISTLE_STR= "thistle"; //$NON-NLS-1$
    public static final String CSS_TOMATO_STR= "tomato"; //$NON-NLS-1$
    public static final String CSS_TURQUOISE_STR= "turquoise"; //$NON-NLS-1$
    public static final String CSS_VIOLET_STR= "violet"; //$NON-NLS-1$
    public static final String CSS_WHEAT_STR= "wheat"; //$NON-NLS-1$
    /**
     * Has code 150. whitesmoke follows at 151.
     */
    public static final String CSS_WHITE_STR= "white"; //$NON-NLS-1$
    public static final String CSS_WHITESMOKE_STR= "whitesmoke"; //$NON-NLS-1$
    public static final String CSS_YELLOW_STR= "yellow"; //$NON-NLS-1$
    /**
     * Has code 153, the last color. The next code, 154, goes to the first of the three ro-comment
     * keywords below.
     */
    public static final String CSS_YELLOWGREEN_STR= "yellowgreen"; //$NON-NLS-1$

    /**
     * Has code 154. The three ro-comment keywords take consecutive codes from 154 to 156, right
     * after the last color.
     */
    public static final String CSS_COMMENT_HIGHLIGHT_STR = "ro-comment-highlight"; //$NON-NLS-1$
    /**
     * Has code 155. The whole value, including its "ro-" prefix, is the map key.
     */
    public static final String CSS_COMMENT_UNDERLINE_STR = "ro-comment-underline"; //$NON-NLS-1$
    /**
     * Has code 156. Its code is the one just before transparent, whose code is 157.
     */
    public static final String CSS_COMMENT_STRIKEOUT_STR = "ro-comment-strikeout"; //$NON-NLS-1$

    /**
     * Has code 157. invert follows at 158. The keyword block proper then starts at 159.
     */
    public static final String CSS_TRANSPARENT_STR = "transparent"; //$NON-NLS-1$
    /**
     * Has code 158. It is the last code before the keyword section of keywordCodeTable.
     */
    public static final String CSS_INVERT_STR = "invert"; //$NON-NLS-1$

    /**
     * Holds the only mixed-case value among these constants. Because getCSSNumericalValue
     * lowercases its argument, passing this constant makes it search for "currentcolor".
     */
    public static final String CSS_CURRENT_COLOR_STR = "currentColor"; //$NON-NLS-1$

        // Keywords.
    public static final String CSS_TOP_STR= "top"; //$NON-NLS-1$
    /**
     * The declaration order here is top, bottom, left, right, but the codes are top 159, right
     * 160, bottom 161 and left 162. Codes follow the row order of keywordCodeTable, not the order
     * of these constants.
     */
    public static final String CSS_BOTTOM_STR= "bottom"; //$NON-NLS-1$
    /**
     * Has code 162. It is the last of the four side keywords, even though it is declared before
     * right.
     */
    public static final String CSS_LEFT_STR= "left"; //$NON-NLS-1$
    /**
     * Has code 160, lower than both bottom and left.
     */
    public static final String CSS_RIGHT_STR= "right"; //$NON-NLS-1$
    /**
     * Has code 163. From here to running, every keyword's code follows the declaration order again
     * until the list-style block.
     */
    public static final String CSS_CENTER_STR= "center"; //$NON-NLS-1$
    /**
     * Has code 164. fixed follows at 165.
     */
    public static final String CSS_SCROLL_STR= "scroll"; //$NON-NLS-1$
    public static final String CSS_FIXED_STR= "fixed"; //$NON-NLS-1$
    /**
     * Has code 166. repeat, repeat-x, repeat-y and no-repeat take 166 to 169.
     */
    public static final String CSS_REPEAT_STR= "repeat"; //$NON-NLS-1$
    public static final String CSS_REPEAT_X_STR= "repeat-x"; //$NON-NLS-1$
    public static final String CSS_REPEAT_Y_STR= "repeat-y"; //$NON-NLS-1$
    /**
     * Has code 169. Because the hyphen is part of the key, the form "norepeat" would not match.
     */
    public static final String CSS_NO_REPEAT_STR= "no-repeat"; //$NON-NLS-1$
    /**
     * Has code 170. The three box keywords take 170 to 172.
     */
    public static final String CSS_BORDER_BOX_STR= "border-box"; //$NON-NLS-1$
    public static final String CSS_PADDING_BOX_STR= "padding-box"; //$NON-NLS-1$
    public static final String CSS_CONTENT_BOX_STR= "content-box"; //$NON-NLS-1$
    /**
     * Has code 173. The eight border-style keywords take 173 (dotted) to 180 (outset).
     */
    public static final String CSS_DOTTED_STR= "dotted"; //$NON-NLS-1$
    public static final String CSS_DASHED_STR= "dashed"; //$NON-NLS-1$
    public static final String CSS_SOLID_STR= "solid"; //$NON-NLS-1$
    public static final String CSS_DOUBLE_STR= "double"; //$NON-NLS-1$
    public static final String CSS_GROOVE_STR= "groove"; //$NON-NLS-1$
    public static final String CSS_RIDGE_STR= "ridge"; //$NON-NLS-1$
    public static final String CSS_INSET_STR= "inset"; //$NON-NLS-1$
    /**
     * Has code 180, the last border style. The width keywords thin, medium and thick then take 181
     * to 183.
     */
    public static final String CSS_OUTSET_STR= "outset"; //$NON-NLS-1$
    public static final String CSS_THIN_STR= "thin"; //$NON-NLS-1$
    /**
     * Has code 182. This one entry serves every property that uses "medium", because the table
     * keys on the keyword text and not on the property.
     */
    public static final String CSS_MEDIUM_STR= "medium"; //$NON-NLS-1$
    public static final String CSS_THICK_STR= "thick"; //$NON-NLS-1$
    /**
     * Has code 184. attr follows at 185.
     */
    public static final String CSS_BOTH_STR= "both"; //$NON-NLS-1$
    public static final String CSS_ATTR_STR= "attr"; //$NON-NLS-1$
    /**
     * Has code 186. The four quote keywords take 186 to 189.
     */
    public static final String CSS_OPEN_QUOTE_STR= "open-quote"; //$NON-NLS-1$
    public static final String CSS_CLOSE_QUOTE_STR= "close-quote"; //$NON-NLS-1$
    public static final String CSS_NO_OPEN_QUOTE_STR= "no-open-quote"; //$NON-NLS-1$
    public static final String CSS_NO_CLOSE_QUOTE_STR= "no-close-quote"; //$NON-NLS-1$
    /**
     * Has code 190. crosshair follows at 191.
     */
    public static final String CSS_SPACE_STR= "space"; //$NON-NLS-1$
    /**
     * Has code 191. The cursor keywords from crosshair to progress take 191 to 206.
     */
    public static final String CSS_CROSSHAIR_STR= "crosshair"; //$NON-NLS-1$
    public static final String CSS_DEFAULT_STR= "default"; //$NON-NLS-1$
    public static final String CSS_POINTER_STR= "pointer"; //$NON-NLS-1$
    public static final String CSS_MOVE_STR= "move"; //$NON-NLS-1$
    /**
     * Has code 195. The eight resize directions take 195 (n-resize) to 202 (sw-resize).
     */
    public static final String CSS_N_RESIZE_STR= "n-resize"; //$NON-NLS-1$
    public static final String CSS_E_RESIZE_STR= "e-resize"; //$NON-NLS-1$
    public static final String CSS_S_RESIZE_STR= "s-resize"; //$NON-NLS-1$
    public static final String CSS_W_RESIZE_STR= "w-resize"; //$NON-NLS-1$
    public static final String CSS_NE_RESIZE_STR= "ne-resize"; //$NON-NLS-1$
    public static final String CSS_NW_RESIZE_STR= "nw-resize"; //$NON-NLS-1$
    public static final String CSS_SE_RESIZE_STR= "se-resize"; //$NON-NLS-1$
    public static final String CSS_SW_RESIZE_STR= "sw-resize"; //$NON-NLS-1$
    /**
     * Has code 203. The same code is returned however "text" is used, because only the keyword
     * string is looked up.
     */
    public static final String CSS_TEXT_STR= "text"; //$NON-NLS-1$
    public static final String CSS_WAIT_STR= "wait"; //$NON-NLS-1$
    public static final String CSS_HELP_STR= "help"; //$NON-NLS-1$
    public static final String CSS_PROGRESS_STR= "progress"; //$NON-NLS-1$
    /**
     * Has code 207. rtl follows at 208.
     */
    public static final String CSS_LTR_STR= "ltr"; //$NON-NLS-1$
    public static final String CSS_RTL_STR= "rtl"; //$NON-NLS-1$
    /**
     * Has code 209. The display keywords from inline to table-caption take 209 to 223.
     */
    public static final String CSS_INLINE_STR= "inline"; //$NON-NLS-1$
    public static final String CSS_BLOCK_STR= "block"; //$NON-NLS-1$
    public static final String CSS_LIST_ITEM_STR= "list-item"; //$NON-NLS-1$
    public static final String CSS_RUN_IN_STR= "run-in"; //$NON-NLS-1$
    public static final String CSS_INLINE_BLOCK_STR= "inline-block"; //$NON-NLS-1$
    /**
     * Has code 214. Its key is distinct from each "table-..." key, so lookups match the whole
     * string only.
     */
    public static final String CSS_TABLE_STR= "table"; //$NON-NLS-1$
    public static final String CSS_INLINE_TABLE_STR= "inline-table"; //$NON-NLS-1$
    public static final String CSS_TABLE_HEADER_GROUP_STR= "table-header-group"; //$NON-NLS-1$
    public static final String CSS_TABLE_FOOTER_GROUP_STR= "table-footer-group"; //$NON-NLS-1$
    public static final String CSS_TABLE_ROW_STR= "table-row"; //$NON-NLS-1$
    public static final String CSS_TABLE_ROW_GROUP_STR= "table-row-group"; //$NON-NLS-1$
    public static final String CSS_TABLE_COLUMN_STR= "table-column"; //$NON-NLS-1$
    public static final String CSS_TABLE_COLUMN_GROUP_STR= "table-column-group"; //$NON-NLS-1$
    public static final String CSS_TABLE_CELL_STR= "table-cell"; //$NON-NLS-1$
    /**
     * Has code 223. Its key is distinct from "caption", which has code 240.
     */
    public static final String CSS_TABLE_CAPTION_STR= "table-caption"; //$NON-NLS-1$
    /**
     * Has code 224. hide follows at 225.
     */
    public static final String CSS_SHOW_STR= "show"; //$NON-NLS-1$
    public static final String CSS_HIDE_STR= "hide"; //$NON-NLS-1$
    /**
     * Has code 226. The size keywords are coded small 226, x-small 227, xx-small 228, large 229,
     * x-large 230, xx-large 231. Comparing codes therefore does not order the sizes.
     */
    public static final String CSS_SMALL_STR= "small"; //$NON-NLS-1$
    public static final String CSS_X_SMALL_STR= "x-small"; //$NON-NLS-1$
    public static final String CSS_XX_SMALL_STR= "xx-small"; //$NON-NLS-1$
    public static final String CSS_LARGE_STR= "large"; //$NON-NLS-1$
    public static final String CSS_X_LARGE_STR= "x-large"; //$NON-NLS-1$
    public static final String CSS_XX_LARGE_STR= "xx-large"; //$NON-NLS-1$
    /**
     * Has code 232. larger follows at 233.
     */
    public static final String CSS_SMALLER_STR= "smaller"; //$NON-NLS-1$
    public static final String CSS_LARGER_STR= "larger"; //$NON-NLS-1$
    /**
     * Has code 234. oblique and small-caps follow at 235 and 236.
     */
    public static final String CSS_ITALIC_STR= "italic"; //$NON-NLS-1$
    public static final String CSS_OBLIQUE_STR= "oblique"; //$NON-NLS-1$
    public static final String CSS_SMALL_CAPS_STR= "small-caps"; //$NON-NLS-1$
    /**
     * Has code 237. lighter, bold and bolder take 237 to 239.
     */
    public static final String CSS_LIGHTER_STR= "lighter"; //$NON-NLS-1$
    /**
     * Has code 238, between lighter (237) and bolder (239).
     */
    public static final String CSS_BOLD_STR= "bold"; //$NON-NLS-1$
    public static final String CSS_BOLDER_STR= "bolder"; //$NON-NLS-1$
    /**
     * Has code 240. The system font keywords from caption to status-bar take 240 to 245.
     */
    public static final String CSS_CAPTION_STR= "caption"; //$NON-NLS-1$
    public static final String CSS_ICON_STR= "icon"; //$NON-NLS-1$
    public static final String CSS_MENU_STR= "menu"; //$NON-NLS-1$
    public static final String CSS_MESSAGE_BOX_STR= "message-box"; //$NON-NLS-1$
    public static final String CSS_SMALL_CAPTION_STR= "small-caption"; //$NON-NLS-1$
    /**
     * Has code 245. manual follows at 246.
     */
    public static final String CSS_STATUS_BAR_STR= "status-bar"; //$NON-NLS-1$
    public static final String CSS_MANUAL_STR= "manual"; //$NON-NLS-1$
    /**
     * Has code 247. The marker shapes from disc to hyphen take 247 to 253.
     */
    public static final String CSS_DISC_STR= "disc"; //$NON-NLS-1$
    public static final String CSS_CIRCLE_STR= "circle"; //$NON-NLS-1$
    public static final String CSS_SQUARE_STR= "square"; //$NON-NLS-1$
    public static final String CSS_BOX_STR= "box"; //$NON-NLS-1$
    public static final String CSS_CHECK_STR= "check"; //$NON-NLS-1$
    public static final String CSS_DIAMOND_STR= "diamond"; //$NON-NLS-1$
    public static final String CSS_HYPHEN_STR= "hyphen"; //$NON-NLS-1$
    /**
     * Has code 254. upper-roman follows at 255.
     */
    public static final String CSS_LOWER_ROMAN_STR= "lower-roman"; //$NON-NLS-1$
    public static final String CSS_UPPER_ROMAN_STR= "upper-roman"; //$NON-NLS-1$
    /**
     * Has code 257, the same code as upper-armenian. Since upper-armenian's row comes later in the
     * table, getCSSStringValue(257) returns "upper-armenian", never "armenian".
     */
    public static final String CSS_ARMENIAN_STR= "armenian"; //$NON-NLS-1$
    /**
     * Has code 256. It is coded one below armenian even though it is declared after it.
     */
    public static final String CSS_LOWER_ARMENIAN_STR= "lower-armenian"; //$NON-NLS-1$
    /**
     * Has code 257, the same code as armenian. It is the name the reverse array keeps for that
     * code.
     */
    public static final String CSS_UPPER_ARMENIAN_STR= "upper-armenian"; //$NON-NLS-1$
    /**
     * Declared before the Japanese and Chinese names, but it has code 262. That puts it after
     * simp-chinese-informal (261) in code order.
     */
    public static final String CSS_GEORGIAN_STR= "georgian"; //$NON-NLS-1$
    /**
     * Has code 258. The Japanese and simplified Chinese styles take 258 to 261.
     */
    public static final String CSS_JAPANESE_FORMAL_STR= "japanese-formal"; //$NON-NLS-1$
    public static final String CSS_JAPANESE_INFORMAL_STR= "japanese-informal"; //$NON-NLS-1$
    public static final String CSS_SIMP_CHINESE_FORMAL_STR= "simp-chinese-formal"; //$NON-NLS-1$
    public static final String CSS_SIMP_CHINESE_INFORMAL_STR= "simp-chinese-informal"; //$NON-NLS-1$
    /**
     * Has code 263. The keywords from decimal to super-decimal take 263 to 269.
     */
    public static final String CSS_DECIMAL_STR= "decimal"; //$NON-NLS-1$
    public static final String CSS_DECIMAL_LEADING_ZERO_STR= "decimal-leading-zero"; //$NON-NLS-1$
    public static final String CSS_BINARY_STR= "binary"; //$NON-NLS-1$
    public static final String CSS_OCTAL_STR= "octal"; //$NON-NLS-1$
    public static final String CSS_LOWER_HEXADECIMAL_STR= "lower-hexadecimal"; //$NON-NLS-1$
    public static final String CSS_UPPER_HEXADECIMAL_STR= "upper-hexadecimal"; //$NON-NLS-1$
    public static final String CSS_SUPER_DECIMAL_STR= "super-decimal"; //$NON-NLS-1$
    /**
     * Has code 270. bengali follows at 271.
     */
    public static final String CSS_ARABIC_INDIC_STR= "arabic-indic"; //$NON-NLS-1$
    public static final String CSS_BENGALI_STR= "bengali"; //$NON-NLS-1$
    /**
     * Has code 272, the same code as khmer. The khmer row is later in the table, so
     * getCSSStringValue(272) returns "khmer".
     */
    public static final String CSS_CAMBODIAN_STR= "cambodian"; //$NON-NLS-1$
    /**
     * Has code 273. It follows the shared code 272 even though khmer is declared between it and
     * gurmukhi.
     */
    public static final String CSS_DEVANAGARI_STR= "devanagari"; //$NON-NLS-1$
    /**
     * Has code 272, the same code as cambodian. Its key is still distinct in the forward map, so
     * looking up either name gives 272.
     */
    public static final String CSS_KHMER_STR= "khmer"; //$NON-NLS-1$
    public static final String CSS_GUJARATI_STR= "gujarati"; //$NON-NLS-1$
    public static final String CSS_GURMUKHI_STR= "gurmukhi"; //$NON-NLS-1$
    public static final String CSS_KANNADA_STR= "kannada"; //$NON-NLS-1$
    /**
     * Has code 277. malayalam, mongolian, myanmar and oriya follow at 278 to 281.
     */
    public static final String CSS_LAO_STR= "lao"; //$NON-NLS-1$
    public static final String CSS_MALAYALAM_STR= "malayalam"; //$NON-NLS-1$
    public static final String CSS_MONGOLIAN_STR= "mongolian"; //$NON-NLS-1$
    public static final String CSS_MYANMAR_STR= "myanmar"; //$NON-NLS-1$
    public static final String CSS_ORIYA_STR= "oriya"; //$NON-NLS-1$
    /**
     * Has code 282, the same code as urdu. The urdu row comes later, so getCSSStringValue(282)
     * returns "urdu".
     */
    public static final String CSS_PERSIAN_STR= "persian"; //$NON-NLS-1$
    /**
     * Has code 282, the same code as persian. It is the name the reverse array keeps for that
     * code.
     */
    public static final String CSS_URDU_STR= "urdu"; //$NON-NLS-1$
    /**
     * Has code 283. telugu, tibetan and thai take 283 to 285.
     */
    public static final String CSS_TELUGU_STR= "telugu"; //$NON-NLS-1$
    public static final String CSS_TIBETAN_STR= "tibetan"; //$NON-NLS-1$
    public static final String CSS_THAI_STR= "thai"; //$NON-NLS-1$
    /**
     * Has code 286, the same code as lower-alpha. lower-alpha is the later row, so
     * getCSSStringValue(286) returns "lower-alpha".
     */
    public static final String CSS_LOWER_LATIN_STR= "lower-latin"; //$NON-NLS-1$
    /**
     * Has code 286. It is the name the reverse array keeps for that code.
     */
    public static final String CSS_LOWER_ALPHA_STR= "lower-alpha"; //$NON-NLS-1$
    /**
     * Has code 287, the same code as upper-alpha. getCSSStringValue(287) returns "upper-alpha" for
     * the same reason as with lower-alpha.
     */
    public static final String CSS_UPPER_LATIN_STR= "upper-latin"; //$NON-NLS-1$
    public static final String CSS_UPPER_ALPHA_STR= "upper-alpha"; //$NON-NLS-1$
    /**
     * Has code 288. upper-greek follows at 289.
     */
    public static final String CSS_LOWER_GREEK_STR= "lower-greek"; //$NON-NLS-1$
    public static final String CSS_UPPER_GREEK_STR= "upper-greek"; //$NON-NLS-1$
    /**
     * Has code 290. The hiragana and katakana styles take 290 to 293.
     */
    public static final String CSS_HIRAGANA_STR= "hiragana"; //$NON-NLS-1$
    public static final String CSS_KATAKANA_STR= "katakana"; //$NON-NLS-1$
    public static final String CSS_HIRAGANA_IROHA_STR= "hiragana-iroha"; //$NON-NLS-1$
    public static final String CSS_KATAKANA_IROHA_STR= "katakana-iroha"; //$NON-NLS-1$
    /**
     * Has code 294. footnotes follows at 295.
     */
    public static final String CSS_ASTERISKS_STR= "asterisks"; //$NON-NLS-1$
    /**
     * Has code 295. Its key is distinct from the singular "footnote", which has code 380.
     */
    public static final String CSS_FOOTNOTES_STR= "footnotes"; //$NON-NLS-1$
    /**
     * Has code 296. The four ro-spelled-out keywords take 296 to 299.
     */
    public static final String CSS_RO_SPELLED_OUT_EN_STR = "ro-spelled-out-en"; //$NON-NLS-1$
    public static final String CSS_RO_SPELLED_OUT_DE_STR = "ro-spelled-out-de"; //$NON-NLS-1$
    public static final String CSS_RO_SPELLED_OUT_FR_STR = "ro-spelled-out-fr"; //$NON-NLS-1$
    /**
     * Has code 299, the last list-style code. inside starts the next run at 300.
     */
    public static final String CSS_RO_SPELLED_OUT_EN_ORDINAL_STR = "ro-spelled-out-en-ordinal"; //$NON-NLS-1$
    /**
     * Has code 300. outside follows at 301.
     */
    public static final String CSS_INSIDE_STR= "inside"; //$NON-NLS-1$
    public static final String CSS_OUTSIDE_STR= "outside"; //$NON-NLS-1$
    /**
     * Has code 302. collapse follows at 303.
     */
    public static final String CSS_SEPARATE_STR= "separate"; //$NON-NLS-1$
    public static final String CSS_COLLAPSE_STR= "collapse"; //$NON-NLS-1$
    /**
     * Has code 304. hidden follows at 305.
     */
    public static final String CSS_VISIBLE_STR= "visible"; //$NON-NLS-1$
    public static final String CSS_HIDDEN_STR= "hidden"; //$NON-NLS-1$
    /**
     * Has code 306. avoid follows at 307.
     */
    public static final String CSS_ALWAYS_STR= "always"; //$NON-NLS-1$
    /**
     * Has code 307. Its key is distinct from avoid-page, avoid-column and avoid-region, which have
     * codes 410 to 412.
     */
    public static final String CSS_AVOID_STR= "avoid"; //$NON-NLS-1$
    /**
     * Has code 308. relative, absolute and running take 309 to 311.
     */
    public static final String CSS_STATIC_STR= "static"; //$NON-NLS-1$
    public static final String CSS_RELATIVE_STR= "relative"; //$NON-NLS-1$
    public static final String CSS_ABSOLUTE_STR= "absolute"; //$NON-NLS-1$
    public static final String CSS_RUNNING_STR= "running"; //$NON-NLS-1$
    /**
     * Has code 312. The A series runs from a10 to a0, so the code rises as the number falls: a9 is
     * 313 and a0 is 322.
     */
    public static final String CSS_A10_STR= "a10"; //$NON-NLS-1$
    public static final String CSS_A9_STR= "a9"; //$NON-NLS-1$
    public static final String CSS_A8_STR= "a8"; //$NON-NLS-1$
    public static final String CSS_A7_STR= "a7"; //$NON-NLS-1$
    public static final String CSS_A6_STR= "a6"; //$NON-NLS-1$
    public static final String CSS_A5_STR= "a5"; //$NON-NLS-1$
    public static final String CSS_A4_STR= "a4"; //$NON-NLS-1$
    public static final String CSS_A3_STR= "a3"; //$NON-NLS-1$
    public static final String CSS_A2_STR= "a2"; //$NON-NLS-1$
    public static final String CSS_A1_STR= "a1"; //$NON-NLS-1$
    /**
     * Has code 322, the last of the A series.
     */
    public static final String CSS_A0_STR= "a0"; //$NON-NLS-1$
    /**
     * Has code 323. The B series runs from b10 to b1 and takes 323 to 332, with no b0 entry.
     */
    public static final String CSS_B10_STR= "b10"; //$NON-NLS-1$
    public static final String CSS_B9_STR= "b9"; //$NON-NLS-1$
    public static final String CSS_B8_STR= "b8"; //$NON-NLS-1$
    public static final String CSS_B7_STR= "b7"; //$NON-NLS-1$
    public static final String CSS_B6_STR= "b6"; //$NON-NLS-1$
    public static final String CSS_B5_STR= "b5"; //$NON-NLS-1$
    public static final String CSS_B4_STR= "b4"; //$NON-NLS-1$
    public static final String CSS_B3_STR= "b3"; //$NON-NLS-1$
    public static final String CSS_B2_STR= "b2"; //$NON-NLS-1$
    /**
     * Has code 332. c10 starts the C series at 333.
     */
    public static final String CSS_B1_STR= "b1"; //$NON-NLS-1$
    /**
     * Has code 333. The C series runs from c10 to c1 and takes 333 to 342.
     */
    public static final String CSS_C10_STR= "c10"; //$NON-NLS-1$
    public static final String CSS_C9_STR= "c9"; //$NON-NLS-1$
    public static final String CSS_C8_STR= "c8"; //$NON-NLS-1$
    public static final String CSS_C7_STR= "c7"; //$NON-NLS-1$
    public static final String CSS_C6_STR= "c6"; //$NON-NLS-1$
    public static final String CSS_C5_STR= "c5"; //$NON-NLS-1$
    public static final String CSS_C4_STR= "c4"; //$NON-NLS-1$
    public static final String CSS_C3_STR= "c3"; //$NON-NLS-1$
    public static final String CSS_C2_STR= "c2"; //$NON-NLS-1$
    /**
     * Has code 342. The named sizes begin at 343 with letter.
     */
    public static final String CSS_C1_STR= "c1"; //$NON-NLS-1$
    /**
     * Has code 343. The named sizes from letter to broadsheet take 343 to 348.
     */
    public static final String CSS_LETTER_STR= "letter"; //$NON-NLS-1$
    public static final String CSS_LEGAL_STR= "legal"; //$NON-NLS-1$
    public static final String CSS_LEDGER_STR= "ledger"; //$NON-NLS-1$
    public static final String CSS_INVOICE_STR= "invoice"; //$NON-NLS-1$
    public static final String CSS_EXECUTIVE_STR= "executive"; //$NON-NLS-1$
    public static final String CSS_BROADSHEET_STR= "broadsheet"; //$NON-NLS-1$
    /**
     * Has code 349. landscape follows at 350.
     */
    public static final String CSS_PORTRAIT_STR= "portrait"; //$NON-NLS-1$
    public static final String CSS_LANDSCAPE_STR= "landscape"; //$NON-NLS-1$
    /**
     * Has code 351. end and justify follow at 352 and 353.
     */
    public static final String CSS_START_STR= "start"; //$NON-NLS-1$
    public static final String CSS_END_STR= "end"; //$NON-NLS-1$
    public static final String CSS_JUSTIFY_STR= "justify"; //$NON-NLS-1$
    /**
     * Has code 354. The decoration keywords from underline to blink take 354 to 357.
     */
    public static final String CSS_UNDERLINE_STR= "underline"; //$NON-NLS-1$
    public static final String CSS_OVERLINE_STR= "overline"; //$NON-NLS-1$
    public static final String CSS_LINE_THROUGH_STR= "line-through"; //$NON-NLS-1$
    public static final String CSS_BLINK_STR= "blink"; //$NON-NLS-1$
    /**
     * Has code 358. uppercase and lowercase follow at 359 and 360.
     */
    public static final String CSS_CAPITALIZE_STR= "capitalize"; //$NON-NLS-1$
    public static final String CSS_UPPERCASE_STR= "uppercase"; //$NON-NLS-1$
    public static final String CSS_LOWERCASE_STR= "lowercase"; //$NON-NLS-1$
    /**
     * Has code 361. bidi-override follows at 362.
     */
    public static final String CSS_EMBED_STR= "embed"; //$NON-NLS-1$
    public static final String CSS_BIDI_OVERRIDE_STR= "bidi-override"; //$NON-NLS-1$
    /**
     * Has code 363. The alignment keywords from baseline to text-bottom take 363 to 368.
     */
    public static final String CSS_BASELINE_STR= "baseline"; //$NON-NLS-1$
    public static final String CSS_SUB_STR= "sub"; //$NON-NLS-1$
    public static final String CSS_SUPER_STR= "super"; //$NON-NLS-1$
    public static final String CSS_TEXT_TOP_STR= "text-top"; //$NON-NLS-1$
    public static final String CSS_MIDDLE_STR= "middle"; //$NON-NLS-1$
    public static final String CSS_TEXT_BOTTOM_STR= "text-bottom"; //$NON-NLS-1$
    /**
     * Has code 369. The white-space keywords from pre to pre-line take 369 to 372.
     */
    public static final String CSS_PRE_STR= "pre"; //$NON-NLS-1$
    public static final String CSS_NOWRAP_STR= "nowrap"; //$NON-NLS-1$
    public static final String CSS_PRE_WRAP_STR= "pre-wrap"; //$NON-NLS-1$
    public static final String CSS_PRE_LINE_STR= "pre-line"; //$NON-NLS-1$
    /**
     * Has code 373. first-letter, before and after take 374 to 376.
     */
    public static final String CSS_SELF_STR= "self"; //$NON-NLS-1$
    public static final String CSS_FIRST_LETTER_STR= "first-letter"; //$NON-NLS-1$
    public static final String CSS_BEFORE_STR= "before"; //$NON-NLS-1$
    public static final String CSS_AFTER_STR= "after"; //$NON-NLS-1$
    /**
     * Has code 377. multicol and next follow at 378 and 379.
     */
    public static final String CSS_PAGE_STR= "page"; //$NON-NLS-1$
    public static final String CSS_MULTICOL_STR= "multicol"; //$NON-NLS-1$
    public static final String CSS_NEXT_STR= "next"; //$NON-NLS-1$

    /**
     * Has code 380. sidenote follows at 381.
     */
    public static final String CSS_FOOTNOTE_STR = "footnote"; //$NON-NLS-1$
    public static final String CSS_SIDENOTE_STR = "sidenote"; //$NON-NLS-1$

    /**
     * Has code 382, the highest code before a gap. No table row uses codes 383 to 400, so
     * getCSSStringValue returns null for them.
     */
    public static final String CSS_BREAK_WORD_STR = "break-word"; //$NON-NLS-1$

    // font formats
    public static final String CSS_FONT_FORMAT_WOFF = "woff"; //$NON-NLS-1$
    /**
     * Has code 402. The font formats resume the codes after the gap, beginning at 401 with woff,
     * and run to 405 with svg.
     */
    public static final String CSS_FONT_FORMAT_TRUETYPE = "truetype"; //$NON-NLS-1$
    public static final String CSS_FONT_FORMAT_OPENTYPE = "opentype"; //$NON-NLS-1$
    public static final String CSS_FONT_FORMAT_EMBEDDED_OPENTYPE = "embedded-opentype"; //$NON-NLS-1$
    /**
     * Has code 405, the last font format.
     */
    public static final String CSS_FONT_FORMAT_SVG = "svg"; //$NON-NLS-1$

    /**
     * Has code 406. preserve-3d follows at 407.
     */
    public static final String CSS_FLAT_STR = "flat"; //$NON-NLS-1$

    /**
     * Has code 407. The break keywords then continue at 408.
     */
    public static final String CSS_PRESERVE_3D_STR = "preserve-3d"; //$NON-NLS-1$

    /**
     * Has code 408. region, avoid-page, avoid-column and avoid-region take 409 to 412.
     */
    public static final String CSS_COLUMN_STR = "column"; //$NON-NLS-1$
    public static final String CSS_REGION_STR = "region"; //$NON-NLS-1$
    public static final String CSS_AVOID_PAGE_STR = "avoid-page"; //$NON-NLS-1$
    public static final String CSS_AVOID_COLUMN_STR = "avoid-column"; //$NON-NLS-1$
    /**
     * Has code 412, the highest code in the table. It must stay below the 453 slots that
     * buildCodeKeywordNames allocates.
     */
    public static final String CSS_AVOID_REGION_STR = "avoid-region"; //$NON-NLS-1$

    /**
     * Each row is a two-element pair: column 0 is the keyword and column 1 its code. Both derived
     * fields cast the columns to String and Short, so a row of another shape fails class
     * initialization. Codes may repeat to make aliases, as the khmer row shows, and row order
     * decides which alias the reverse array keeps. Keys must be lowercase to be found, because
     * getCSSNumericalValue lowercases its argument first. A new code must be at least 0 and below
     * 453.
     */
    private static final Object[][] keywordCodeTable = {
        { CSS_EMPTY_STR, new Short((short)0) },
        { CSS_NONE_STR, new Short((short) 1) },
        { CSS_AUTO_STR, new Short((short) 2) },
        { CSS_INHERIT_STR, new Short((short) 3) },
        { CSS_NORMAL_STR, new Short((short) 4) },
        { CSS_TRUE_STR, new Short((short) 5) },
        { CSS_FALSE_STR, new Short((short) 6) },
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

                { CSS_COMMENT_HIGHLIGHT_STR, new Short((short) 154) },
                { CSS_COMMENT_UNDERLINE_STR, new Short((short) 155) },
                { CSS_COMMENT_STRIKEOUT_STR, new Short((short) 156) },

        // others
        { CSS_TRANSPARENT_STR, new Short((short) 157) },
        { CSS_INVERT_STR, new Short((short) 158) },

        // keywords
        { CSS_TOP_STR, new Short((short) 159) },
        { CSS_RIGHT_STR, new Short((short) 160) },
        { CSS_BOTTOM_STR, new Short((short) 161) },
        { CSS_LEFT_STR, new Short((short) 162) },
        { CSS_CENTER_STR, new Short((short) 163) },
        { CSS_SCROLL_STR, new Short((short) 164) },
        { CSS_FIXED_STR, new Short((short) 165) },
        { CSS_REPEAT_STR, new Short((short) 166) },
        { CSS_REPEAT_X_STR, new Short((short) 167) },
        { CSS_REPEAT_Y_STR, new Short((short) 168) },
        { CSS_NO_REPEAT_STR, new Short((short) 169) },
        { CSS_BORDER_BOX_STR, new Short((short) 170) },
        { CSS_PADDING_BOX_STR, new Short((short) 171) },
        { CSS_CONTENT_BOX_STR, new Short((short) 172) },
        { CSS_DOTTED_STR, new Short((short) 173) },
        { CSS_DASHED_STR, new Short((short) 174) },
        { CSS_SOLID_STR, new Short((short) 175) },
        { CSS_DOUBLE_STR, new Short((short) 176) },
        { CSS_GROOVE_STR, new Short((short) 177) },
        { CSS_RIDGE_STR, new Short((short) 178) },
        { CSS_INSET_STR, new Short((short) 179) },
        { CSS_OUTSET_STR, new Short((short) 180) },
        { CSS_THIN_STR, new Short((short) 181) },
        { CSS_MEDIUM_STR, new Short((short) 182) },
        { CSS_THICK_STR, new Short((short) 183) },
        { CSS_BOTH_STR, new Short((short) 184) },
        { CSS_ATTR_STR, new Short((short) 185) },
        { CSS_OPEN_QUOTE_STR, new Short((short) 186) },
        { CSS_CLOSE_QUOTE_STR, new Short((short) 187) },
        { CSS_NO_OPEN_QUOTE_STR, new Short((short) 188) },
        { CSS_NO_CLOSE_QUOTE_STR, new Short((short) 189) },
        { CSS_SPACE_STR, new Short((short) 190) },
        { CSS_CROSSHAIR_STR, new Short((short) 191) },
        { CSS_DEFAULT_STR, new Short((short) 192) },
        { CSS_POINTER_STR, new Short((short) 193) },
        { CSS_MOVE_STR, new Short((short) 194) },
        { CSS_N_RESIZE_STR, new Short((short) 195) },
        { CSS_E_RESIZE_STR, new Short((short) 196) },
        { CSS_S_RESIZE_STR, new Short((short) 197) },
        { CSS_W_RESIZE_STR, new Short((short) 198) },
        { CSS_NE_RESIZE_STR, new Short((short) 199) },
        { CSS_NW_RESIZE_STR, new Short((short) 200) },
        { CSS_SE_RESIZE_STR, new Short((short) 201) },
        { CSS_SW_RESIZE_STR, new Short((short) 202) },
        { CSS_TEXT_STR, new Short((short) 203) },
        { CSS_WAIT_STR, new Short((short) 204) },
        { CSS_HELP_STR, new Short((short) 205) },
        { CSS_PROGRESS_STR, new Short((short) 206) },
        { CSS_LTR_STR, new Short((short) 207) },
        { CSS_RTL_STR, new Short((short) 208) },
        { CSS_INLINE_STR, new Short((short) 209) },
        { CSS_BLOCK_STR, new Short((short) 210) },
        { CSS_LIST_ITEM_STR, new Short((short) 211) },
        { CSS_RUN_IN_STR, new Short((short) 212) },
        { CSS_INLINE_BLOCK_STR, new Short((short) 213) },
        { CSS_TABLE_STR, new Short((short) 214) },
        { CSS_INLINE_TABLE_STR, new Short((short) 215) },
        { CSS_TABLE_HEADER_GROUP_STR, new Short((short) 216) },
        { CSS_TABLE_FOOTER_GROUP_STR, new Short((short) 217) },
        { CSS_TABLE_ROW_STR, new Short((short) 218) },
        { CSS_TABLE_ROW_GROUP_STR, new Short((short) 219) },
        { CSS_TABLE_COLUMN_STR, new Short((short) 220) },
        { CSS_TABLE_COLUMN_GROUP_STR, new Short((short) 221) },
        { CSS_TABLE_CELL_STR, new Short((short) 222) },
        { CSS_TABLE_CAPTION_STR, new Short((short) 223) },
        { CSS_SHOW_STR, new Short((short) 224) },
        { CSS_HIDE_STR, new Short((short) 225) },

        { CSS_SMALL_STR, new Short((short) 226) },
        { CSS_X_SMALL_STR, new Short((short) 227) },
        { CSS_XX_SMALL_STR, new Short((short) 228) },
        { CSS_LARGE_STR, new Short((short) 229) },
        { CSS_X_LARGE_STR, new Short((short) 230) },
        { CSS_XX_LARGE_STR, new Short((short) 231) },
        { CSS_SMALLER_STR, new Short((short) 232) },
        { CSS_LARGER_STR, new Short((short) 233) },
        { CSS_ITALIC_STR, new Short((short) 234) },
        { CSS_OBLIQUE_STR, new Short((short) 235) },
        { CSS_SMALL_CAPS_STR, new Short((short) 236) },
        { CSS_LIGHTER_STR, new Short((short) 237) },
        { CSS_BOLD_STR, new Short((short) 238) },
        { CSS_BOLDER_STR, new Short((short) 239) },
        { CSS_CAPTION_STR, new Short((short) 240) },
        { CSS_ICON_STR, new Short((short) 241) },
        { CSS_MENU_STR, new Short((short) 242) },
        { CSS_MESSAGE_BOX_STR, new Short((short) 243) },
        { CSS_SMALL_CAPTION_STR, new Short((short) 244) },
        { CSS_STATUS_BAR_STR, new Short((short) 245) },

        { CSS_MANUAL_STR, new Short((short) 246) },
        { CSS_DISC_STR, new Short((short) 247) },
        { CSS_CIRCLE_STR, new Short((short) 248) },
        { CSS_SQUARE_STR, new Short((short) 249) },
        { CSS_BOX_STR, new Short((short) 250) },
        { CSS_CHECK_STR, new Short((short) 251) },
        { CSS_DIAMOND_STR, new Short((short) 252) },
        { CSS_HYPHEN_STR, new Short((short) 253) },
        { CSS_LOWER_ROMAN_STR, new Short((short) 254) },
        { CSS_UPPER_ROMAN_STR, new Short((short) 255) },
        { CSS_LOWER_ARMENIAN_STR, new Short((short) 256) },
        { CSS_ARMENIAN_STR, new Short((short) 257) }, // Armenian == uppercase default
        { CSS_UPPER_ARMENIAN_STR, new Short((short) 257) },
        { CSS_JAPANESE_FORMAL_STR, new Short((short) 258) },
        { CSS_JAPANESE_INFORMAL_STR, new Short((short) 259) },
        { CSS_SIMP_CHINESE_FORMAL_STR, new Short((short) 260) },
        { CSS_SIMP_CHINESE_INFORMAL_STR, new Short((short) 261) },
        { CSS_GEORGIAN_STR, new Short((short) 262) },
        { CSS_DECIMAL_STR, new Short((short) 263) },
        { CSS_DECIMAL_LEADING_ZERO_STR, new Short((short) 264) },
        { CSS_BINARY_STR, new Short((short) 265) },
        { CSS_OCTAL_STR, new Short((short) 266) },
        { CSS_LOWER_HEXADECIMAL_STR, new Short((short) 267) },
        { CSS_UPPER_HEXADECIMAL_STR, new Short((short) 268) },
        { CSS_SUPER_DECIMAL_STR, new Short((short) 269) },
        { CSS_ARABIC_INDIC_STR, new Short((short) 270) },
        { CSS_BENGALI_STR, new Short((short) 271) },
        { CSS_CAMBODIAN_STR, new Short((short) 272) },

                // khmer and cambodian are two names for the same list style
                { CSS_KHMER_STR, new Short((short) 272) },

        { CSS_DEVANAGARI_STR, new Short((short) 273) },
        { CSS_GUJARATI_STR, new Short((short) 274) },
        { CSS_GURMUKHI_STR, new Short((short) 275) },
        { CSS_KANNADA_STR, new Short((short) 276) },
        { CSS_LAO_STR, new Short((short) 277) },
        { CSS_MALAYALAM_STR, new Short((short) 278) },
        { CSS_MONGOLIAN_STR, new Short((short) 279) },
        { CSS_MYANMAR_STR, new Short((short) 280) },
        { CSS_ORIYA_STR, new Short((short) 281) },
                { CSS_PERSIAN_STR, new Short((short) 282) },
                { CSS_URDU_STR, new Short((short) 282) },

        { CSS_TELUGU_STR, new Short((short) 283) },
        { CSS_TIBETAN_STR, new Short((short) 284) },
        { CSS_THAI_STR, new Short((short) 285) },
        { CSS_LOWER_LATIN_STR, new Short((short) 286) },
        { CSS_LOWER_ALPHA_STR, new Short((short) 286) },
        { CSS_UPPER_LATIN_STR, new Short((short) 287) },
        { CSS_UPPER_ALPHA_STR, new Short((short) 287) },
        { CSS_LOWER_GREEK_STR, new Short((short) 288) },
        { CSS_UPPER_GREEK_STR, new Short((short) 289) },
        { CSS_HIRAGANA_STR, new Short((short) 290) },
        { CSS_KATAKANA_STR, new Short((short) 291) },
        { CSS_HIRAGANA_IROHA_STR, new Short((short) 292) },
        { CSS_KATAKANA_IROHA_STR, new Short((short) 293) },
                { CSS_ASTERISKS_STR, new Short((short) 294) },
                { CSS_FOOTNOTES_STR, new Short((short) 295) },

                { CSS_RO_SPELLED_OUT_EN_STR, new Short((short) 296) },
                { CSS_RO_SPELLED_OUT_DE_STR, new Short((short) 297) },
                { CSS_RO_SPELLED_OUT_FR_STR, new Short((short) 298) },
                { CSS_RO_SPELLED_OUT_EN_ORDINAL_STR, new Short((short) 299) },


        { CSS_INSIDE_STR, new Short((short) 300) },
        { CSS_OUTSIDE_STR, new Short((short) 301) },
        { CSS_SEPARATE_STR, new Short((short) 302) },
        { CSS_COLLAPSE_STR, new Short((short) 303) },
        { CSS_VISIBLE_STR, new Short((short) 304) },
        { CSS_HIDDEN_STR, new Short((short) 305) },
        { CSS_ALWAYS_STR, new Short((short) 306) },
        { CSS_AVOID_STR, new Short((short) 307) },
        { CSS_STATIC_STR, new Short((short) 308) },
        { CSS_RELATIVE_STR, new Short((short) 309) },
        { CSS_ABSOLUTE_STR, new Short((short) 310) },
        { CSS_RUNNING_STR, new Short((short) 311) },
        { CSS_A10_STR, new Short((short) 312) },
        { CSS_A9_STR, new Short((short) 313) },
        { CSS_A8_STR, new Short((short) 314) },
        { CSS_A7_STR, new Short((short) 315) },
        { CSS_A6_STR, new Short((short) 316) },
        { CSS_A5_STR, new Short((short) 317) },
        { CSS_A4_STR, new Short((short) 318) },
        { CSS_A3_STR, new Short((short) 319) },
        { CSS_A2_STR, new Short((short) 320) },
        { CSS_A1_STR, new Short((short) 321) },
        { CSS_A0_STR, new Short((short) 322) },
        { CSS_B10_STR, new Short((short) 323) },
        { CSS_B9_STR, new Short((short) 324) },
        { CSS_B8_STR, new Short((short) 325) },
        { CSS_B7_STR, new Short((short) 326) },
        { CSS_B6_STR, new Short((short) 327) },
        { CSS_B5_STR, new Short((short) 328) },
        { CSS_B4_STR, new Short((short) 329) },
        { CSS_B3_STR, new Short((short) 330) },
        { CSS_B2_STR, new Short((short) 331) },
        { CSS_B1_STR, new Short((short) 332) },
        { CSS_C10_STR, new Short((short) 333) },
        { CSS_C9_STR, new Short((short) 334) },
        { CSS_C8_STR, new Short((short) 335) },
        { CSS_C7_STR, new Short((short) 336) },
        { CSS_C6_STR, new Short((short) 337) },
        { CSS_C5_STR, new Short((short) 338) },
        { CSS_C4_STR, new Short((short) 339) },
        { CSS_C3_STR, new Short((short) 340) },
        { CSS_C2_STR, new Short((short) 341) },
        { CSS_C1_STR, new Short((short) 342) },
        { CSS_LETTER_STR, new Short((short) 343) },
        { CSS_LEGAL_STR, new Short((short) 344) },
        { CSS_LEDGER_STR, new Short((short) 345) },
        { CSS_INVOICE_STR, new Short((short) 346) },
        { CSS_EXECUTIVE_STR, new Short((short) 347) },
        { CSS_BROADSHEET_STR, new Short((short) 348) },
        { CSS_PORTRAIT_STR, new Short((short) 349) },
        { CSS_LANDSCAPE_STR, new Short((short) 350) },
        { CSS_START_STR, new Short((short) 351) },
        { CSS_END_STR, new Short((short) 352) },
        { CSS_JUSTIFY_STR, new Short((short) 353) },
        { CSS_UNDERLINE_STR, new Short((short) 354) },
        { CSS_OVERLINE_STR, new Short((short) 355) },
        { CSS_LINE_THROUGH_STR, new Short((short) 356) },
        { CSS_BLINK_STR, new Short((short) 357) },
        { CSS_CAPITALIZE_STR, new Short((short) 358) },
        { CSS_UPPERCASE_STR, new Short((short) 359) },
        { CSS_LOWERCASE_STR, new Short((short) 360) },
        { CSS_EMBED_STR, new Short((short) 361) },
        { CSS_BIDI_OVERRIDE_STR, new Short((short) 362) },
        { CSS_BASELINE_STR, new Short((short) 363) },
        { CSS_SUB_STR, new Short((short) 364) },
        { CSS_SUPER_STR, new Short((short) 365) },
        { CSS_TEXT_TOP_STR, new Short((short) 366) },
        { CSS_MIDDLE_STR, new Short((short) 367) },
        { CSS_TEXT_BOTTOM_STR, new Short((short) 368) },
        { CSS_PRE_STR, new Short((short) 369) },
        { CSS_NOWRAP_STR, new Short((short) 370) },
        { CSS_PRE_WRAP_STR, new Short((short) 371) },
        { CSS_PRE_LINE_STR, new Short((short) 372) },

        { CSS_SELF_STR, new Short((short) 373) },
        { CSS_FIRST_LETTER_STR, new Short((short) 374) },
        { CSS_BEFORE_STR, new Short((short) 375) },
        { CSS_AFTER_STR, new Short((short) 376) },

        { CSS_PAGE_STR, new Short((short) 377) },
        { CSS_MULTICOL_STR, new Short((short) 378) },
        { CSS_NEXT_STR, new Short((short) 379) },

        { CSS_FOOTNOTE_STR, new Short((short) 380) },
        { CSS_SIDENOTE_STR, new Short((short) 381) },

        { CSS_BREAK_WORD_STR, new Short((short) 382) },

        // font formats
        { CSS_FONT_FORMAT_WOFF, new Short((short) 401) },
        { CSS_FONT_FORMAT_TRUETYPE, new Short((short) 402) },
        { CSS_FONT_FORMAT_OPENTYPE, new Short((short) 403) },
        { CSS_FONT_FORMAT_EMBEDDED_OPENTYPE, new Short((short) 404) },
        { CSS_FONT_FORMAT_SVG, new Short((short) 405) },

        { CSS_FLAT_STR, new Short((short) 406) },

        { CSS_PRESERVE_3D_STR, new Short((short) 407) },

        { CSS_COLUMN_STR, new Short((short) 408) },
        { CSS_REGION_STR, new Short((short) 409) },
        { CSS_AVOID_PAGE_STR, new Short((short) 410) },
        { CSS_AVOID_COLUMN_STR, new Short((short) 411) },
        { CSS_AVOID_REGION_STR, new Short((short) 412) }
    };

    /**
     * Must stay declared below keywordCodeTable, because static fields initialize in textual
     * order. If it were moved above the table, makeMap would receive null. The map is raw, so
     * getCSSNumericalValue casts each value it reads to Short.
     */
    private static final Map keywordCodeMap = makeMap(keywordCodeTable);
    /**
     * Depends on textual order in the same way: buildCodeKeywordNames reads keywordCodeTable,
     * which must already be assigned when this line runs.
     */
    private static final String[] codeKeywordNames = buildCodeKeywordNames();

    /**
     * Returns the code for a keyword, such as 126 for "red". It searches this class's table first
     * and passes any keyword it does not find to the inherited getNumericalPropertyValue, whose
     * result is returned unchanged.
     */
    public static short getCSSNumericalValue(String stringValue) {

        // Lowercases the input so that "RED", "Red" and "red" all find the key "red". A null
        // stringValue throws NullPointerException here, before any lookup.
        Short result = (Short)keywordCodeMap.get(stringValue.toLowerCase());
        // A miss here, for example "currentColor" lowered to "currentcolor", goes to the fallback.
        // The fallback receives the original string, not the lowercased copy.
        if (result == null) {
            // try in ROCSSProperties keyword values
            return getNumericalPropertyValue(stringValue);
        }
        else {
            // Unboxes the stored Short, so "none" returns 1 and "avoid-region" returns 412.
            return result.shortValue();
        }
    }

    /**
     * Turns a code back into its keyword using codeKeywordNames. It returns null for codes outside
     * the array's range and for codes that no table row uses.
     */
    public static String getCSSStringValue(short code) {

        // Stays null when the range check fails, which covers 0, every negative code and 453 or
        // above.
        String strValue = null;

        // Accepts 1 to 452. Code 0 is rejected even though a table row uses it, so
        // getCSSStringValue(0) returns null. The upper bound comes from the array length, so it
        // follows any change to the size in buildCodeKeywordNames.
        if ((code >= 1) && (code < codeKeywordNames.length)) {
            // Can still produce null inside the range: 390 passes the check, but no row uses it,
            // so its slot was never filled. For a shared code the stored name is the later row, so
            // 287 gives "upper-alpha".
            strValue = codeKeywordNames[code];
        }

        // Callers get either a keyword from the table or null, never an empty result to test for.
        return strValue;
    }

    // Reverse lookup table indexed by code; for shared codes the last table entry wins.
    private static String[] buildCodeKeywordNames() {

        // The 453 slots cover indexes 0 to 452, leaving room above the highest code, 412. Slots
        // with no row, that is 383 to 400 and 413 to 452, stay null.
        String[] result = new String[453];

        // Walks the rows in table order, which is what makes the later row of a shared code
        // overwrite the earlier one. For example, the armenian row first writes "armenian" into
        // slot 257, and the upper-armenian row then replaces it.
        for (int i = 0; i < keywordCodeTable.length; i++) {
            // Fails with ClassCastException, during class initialization, if a row's second
            // element is not a Short.
            Short code = (Short)keywordCodeTable[i][1];
            // Uses the code directly as the array index. A negative code or one of 453 or more
            // would throw ArrayIndexOutOfBoundsException and stop the class from initializing.
            result[code.shortValue()] = (String)keywordCodeTable[i][0];
        }

        // Returns the array to the static initializer, which stores it in codeKeywordNames for
        // getCSSStringValue.
        return result;
    }
}
