package com.dallator.css;

import com.dallator.css.dom.util.CSSParserToolkit;

import java.util.Map;

/**
 * Contains some shared constants for CSS property processing:
 * <dl>
 * <dt>CSS_<i>keyword</i>_STR</dt>
 * <dd>Represents the Java {@link String} used to pass the <i>keyword</i> into
 * Java methods and properties.</dd>
 * </dl>
 * {@link #getCSSNumericalValue(String)} and {@link #getCSSStringValue(short)}
 * translate between these keywords and internal numeric codes.
 */
public abstract class CSSPropertyConstantsUtil extends ROCSSPropertiesUtil {
	/**
	 * An empty {@link String}
	 */
	public static final String CSS_EMPTY_STR = "";
	/**
	 * A {@code "none"} {@link String}
	 */
	public static final String CSS_NONE_STR = "none";
	/**
	 * An {@code "auto"} {@link String}
	 */
	public static final String CSS_AUTO_STR = "auto";
	/**
	 * An {@code "inherit"} {@link String}
	 */
	public static final String CSS_INHERIT_STR = "inherit";
	/**
	 * An {@code "initial"} {@link String}
	 */
	public static final String CSS_INITIAL_STR = "initial";
	/**
	 * An {@code "unset"} {@link String}
	 */
	public static final String CSS_UNSET_STR = "unset";
	/**
	 * A {@code "normal"} {@link String}
	 */
	public static final String CSS_NORMAL_STR = "normal";
	/**
	 * A {@code "true"} {@link String}
	 */
	public static final String CSS_TRUE_STR = "true";
	/**
	 * A {@code "false"} {@link String}
	 */
	public static final String CSS_FALSE_STR = "false";

	/**
	 * An {@code "aliceblue"} {@link String}
	 */
	public static final String CSS_ALICEBLUE_STR = "aliceblue";
	/**
	 * An {@code "antiquewhite"} {@link String}
	 */
	public static final String CSS_ANTIQUEWHITE_STR = "antiquewhite";
	/**
	 * An {@code "aqua"} {@link String}
	 */
	public static final String CSS_AQUA_STR = "aqua";
	/**
	 * An {@code "aquamarine"} {@link String}
	 */
	public static final String CSS_AQUAMARINE_STR = "aquamarine";
	/**
	 * An {@code "azure"} {@link String}
	 */
	public static final String CSS_AZURE_STR = "azure";
	/**
	 * A {@code "beige"} {@link String}
	 */
	public static final String CSS_BEIGE_STR = "beige";
	/**
	 * A {@code "bisque"} {@link String}
	 */
	public static final String CSS_BISQUE_STR = "bisque";
	/**
	 * A {@code "black"} {@link String}
	 */
	public static final String CSS_BLACK_STR = "black";
	/**
	 * A {@code "blanchedalmond"} {@link String}
	 */
	public static final String CSS_BLANCHEDALMOND_STR = "blanchedalmond";
	/**
	 * A {@code "blue"} {@link String}
	 */
	public static final String CSS_BLUE_STR = "blue";
	/**
	 * A {@code "blueviolet"} {@link String}
	 */
	public static final String CSS_BLUEVIOLET_STR = "blueviolet";
	/**
	 * A {@code "brown"} {@link String}
	 */
	public static final String CSS_BROWN_STR = "brown";
	/**
	 * A {@code "burlywood"} {@link String}
	 */
	public static final String CSS_BURLYWOOD_STR = "burlywood";
	/**
	 * A {@code "cadetblue"} {@link String}
	 */
	public static final String CSS_CADETBLUE_STR = "cadetblue";
	/**
	 * A {@code "chartreuse"} {@link String}
	 */
	public static final String CSS_CHARTREUSE_STR = "chartreuse";
	/**
	 * A {@code "chocolate"} {@link String}
	 */
	public static final String CSS_CHOCOLATE_STR = "chocolate";
	/**
	 * A {@code "coral"} {@link String}
	 */
	public static final String CSS_CORAL_STR = "coral";
	/**
	 * A {@code "cornflowerblue"} {@link String}
	 */
	public static final String CSS_CORNFLOWERBLUE_STR = "cornflowerblue";
	/**
	 * A {@code "cornsilk"} {@link String}
	 */
	public static final String CSS_CORNSILK_STR = "cornsilk";
	/**
	 * A {@code "crimson"} {@link String}
	 */
	public static final String CSS_CRIMSON_STR = "crimson";
	/**
	 * A {@code "cyan"} {@link String}
	 */
	public static final String CSS_CYAN_STR = "cyan";
	/**
	 * A {@code "darkblue"} {@link String}
	 */
	public static final String CSS_DARKBLUE_STR = "darkblue";
	/**
	 * A {@code "darkcyan"} {@link String}
	 */
	public static final String CSS_DARKCYAN_STR = "darkcyan";
	/**
	 * A {@code "darkgoldenrod"} {@link String}
	 */
	public static final String CSS_DARKGOLDENROD_STR = "darkgoldenrod";
	/**
	 * A {@code "darkgray"} {@link String}
	 */
	public static final String CSS_DARKGRAY_STR = "darkgray";
	/**
	 * A {@code "darkgreen"} {@link String}
	 */
	public static final String CSS_DARKGREEN_STR = "darkgreen";
	/**
	 * A {@code "darkgrey"} {@link String}
	 */
	public static final String CSS_DARKGREY_STR = "darkgrey";
	/**
	 * A {@code "darkkhaki"} {@link String}
	 */
	public static final String CSS_DARKKHAKI_STR = "darkkhaki";
	/**
	 * A {@code "darkmagenta"} {@link String}
	 */
	public static final String CSS_DARKMAGENTA_STR = "darkmagenta";
	/**
	 * A {@code "darkolivegreen"} {@link String}
	 */
	public static final String CSS_DARKOLIVEGREEN_STR = "darkolivegreen";
	/**
	 * A {@code "darkorange"} {@link String}
	 */
	public static final String CSS_DARKORANGE_STR = "darkorange";
	/**
	 * A {@code "darkorchid"} {@link String}
	 */
	public static final String CSS_DARKORCHID_STR = "darkorchid";
	/**
	 * A {@code "darkred"} {@link String}
	 */
	public static final String CSS_DARKRED_STR = "darkred";
	/**
	 * A {@code "darksalmon"} {@link String}
	 */
	public static final String CSS_DARKSALMON_STR = "darksalmon";
	/**
	 * A {@code "darkseagreen"} {@link String}
	 */
	public static final String CSS_DARKSEAGREEN_STR = "darkseagreen";
	/**
	 * A {@code "darkslateblue"} {@link String}
	 */
	public static final String CSS_DARKSLATEBLUE_STR = "darkslateblue";
	/**
	 * A {@code "darkslategray"} {@link String}
	 */
	public static final String CSS_DARKSLATEGRAY_STR = "darkslategray";
	/**
	 * A {@code "darkslategrey"} {@link String}
	 */
	public static final String CSS_DARKSLATEGREY_STR = "darkslategrey";
	/**
	 * A {@code "darkturquoise"} {@link String}
	 */
	public static final String CSS_DARKTURQUOISE_STR = "darkturquoise";
	/**
	 * A {@code "darkviolet"} {@link String}
	 */
	public static final String CSS_DARKVIOLET_STR = "darkviolet";
	/**
	 * A {@code "deeppink"} {@link String}
	 */
	public static final String CSS_DEEPPINK_STR = "deeppink";
	/**
	 * A {@code "deepskyblue"} {@link String}
	 */
	public static final String CSS_DEEPSKYBLUE_STR = "deepskyblue";
	/**
	 * A {@code "dimgray"} {@link String}
	 */
	public static final String CSS_DIMGRAY_STR = "dimgray";
	/**
	 * A {@code "dimgrey"} {@link String}
	 */
	public static final String CSS_DIMGREY_STR = "dimgrey";
	/**
	 * A {@code "dodgerblue"} {@link String}
	 */
	public static final String CSS_DODGERBLUE_STR = "dodgerblue";
	/**
	 * A {@code "firebrick"} {@link String}
	 */
	public static final String CSS_FIREBRICK_STR = "firebrick";
	/**
	 * A {@code "floralwhite"} {@link String}
	 */
	public static final String CSS_FLORALWHITE_STR = "floralwhite";
	/**
	 * A {@code "forestgreen"} {@link String}
	 */
	public static final String CSS_FORESTGREEN_STR = "forestgreen";
	/**
	 * A {@code "fuchsia"} {@link String}
	 */
	public static final String CSS_FUCHSIA_STR = "fuchsia";
	/**
	 * A {@code "gainsboro"} {@link String}
	 */
	public static final String CSS_GAINSBORO_STR = "gainsboro";
	/**
	 * A {@code "ghostwhite"} {@link String}
	 */
	public static final String CSS_GHOSTWHITE_STR = "ghostwhite";
	/**
	 * A {@code "gold"} {@link String}
	 */
	public static final String CSS_GOLD_STR = "gold";
	/**
	 * A {@code "goldenrod"} {@link String}
	 */
	public static final String CSS_GOLDENROD_STR = "goldenrod";
	/**
	 * A {@code "gray"} {@link String}
	 */
	public static final String CSS_GRAY_STR = "gray";
	/**
	 * A {@code "green"} {@link String}
	 */
	public static final String CSS_GREEN_STR = "green";
	/**
	 * A {@code "greenyellow"} {@link String}
	 */
	public static final String CSS_GREENYELLOW_STR = "greenyellow";
	/**
	 * A {@code "grey"} {@link String}
	 */
	public static final String CSS_GREY_STR = "grey";
	/**
	 * A {@code "honeydew"} {@link String}
	 */
	public static final String CSS_HONEYDEW_STR = "honeydew";
	/**
	 * A {@code "hotpink"} {@link String}
	 */
	public static final String CSS_HOTPINK_STR = "hotpink";
	/**
	 * A {@code "indianred"} {@link String}
	 */
	public static final String CSS_INDIANRED_STR = "indianred";
	/**
	 * An {@code "indigo"} {@link String}
	 */
	public static final String CSS_INDIGO_STR = "indigo";
	/**
	 * An {@code "ivory"} {@link String}
	 */
	public static final String CSS_IVORY_STR = "ivory";
	/**
	 * A {@code "khaki"} {@link String}
	 */
	public static final String CSS_KHAKI_STR = "khaki";
	/**
	 * A {@code "lavender"} {@link String}
	 */
	public static final String CSS_LAVENDER_STR = "lavender";
	/**
	 * A {@code "lavenderblush"} {@link String}
	 */
	public static final String CSS_LAVENDERBLUSH_STR = "lavenderblush";
	/**
	 * A {@code "lawngreen"} {@link String}
	 */
	public static final String CSS_LAWNGREEN_STR = "lawngreen";
	/**
	 * A {@code "lemonchiffon"} {@link String}
	 */
	public static final String CSS_LEMONCHIFFON_STR = "lemonchiffon";
	/**
	 * A {@code "lightblue"} {@link String}
	 */
	public static final String CSS_LIGHTBLUE_STR = "lightblue";
	/**
	 * A {@code "lightcoral"} {@link String}
	 */
	public static final String CSS_LIGHTCORAL_STR = "lightcoral";
	/**
	 * A {@code "lightcyan"} {@link String}
	 */
	public static final String CSS_LIGHTCYAN_STR = "lightcyan";
	/**
	 * A {@code "lightgoldenrodyellow"} {@link String}
	 */
	public static final String CSS_LIGHTGOLDENRODYELLOW_STR = "lightgoldenrodyellow";
	/**
	 * A {@code "lightgray"} {@link String}
	 */
	public static final String CSS_LIGHTGRAY_STR = "lightgray";
	/**
	 * A {@code "lightgreen"} {@link String}
	 */
	public static final String CSS_LIGHTGREEN_STR = "lightgreen";
	/**
	 * A {@code "lightgrey"} {@link String}
	 */
	public static final String CSS_LIGHTGREY_STR = "lightgrey";
	/**
	 * A {@code "lightpink"} {@link String}
	 */
	public static final String CSS_LIGHTPINK_STR = "lightpink";
	/**
	 * A {@code "lightsalmon"} {@link String}
	 */
	public static final String CSS_LIGHTSALMON_STR = "lightsalmon";
	/**
	 * A {@code "lightseagreen"} {@link String}
	 */
	public static final String CSS_LIGHTSEAGREEN_STR = "lightseagreen";
	/**
	 * A {@code "lightskyblue"} {@link String}
	 */
	public static final String CSS_LIGHTSKYBLUE_STR = "lightskyblue";
	/**
	 * A {@code "lightslategray"} {@link String}
	 */
	public static final String CSS_LIGHTSLATEGRAY_STR = "lightslategray";
	/**
	 * A {@code "lightslategrey"} {@link String}
	 */
	public static final String CSS_LIGHTSLATEGREY_STR = "lightslategrey";
	/**
	 * A {@code "lightsteelblue"} {@link String}
	 */
	public static final String CSS_LIGHTSTEELBLUE_STR = "lightsteelblue";
	/**
	 * A {@code "lightyellow"} {@link String}
	 */
	public static final String CSS_LIGHTYELLOW_STR = "lightyellow";
	/**
	 * A {@code "lime"} {@link String}
	 */
	public static final String CSS_LIME_STR = "lime";
	/**
	 * A {@code "limegreen"} {@link String}
	 */
	public static final String CSS_LIMEGREEN_STR = "limegreen";
	/**
	 * A {@code "linen"} {@link String}
	 */
	public static final String CSS_LINEN_STR = "linen";
	/**
	 * A {@code "magenta"} {@link String}
	 */
	public static final String CSS_MAGENTA_STR = "magenta";
	/**
	 * A {@code "maroon"} {@link String}
	 */
	public static final String CSS_MAROON_STR = "maroon";
	/**
	 * A {@code "mediumaquamarine"} {@link String}
	 */
	public static final String CSS_MEDIUMAQUAMARINE_STR = "mediumaquamarine";
	/**
	 * A {@code "mediumblue"} {@link String}
	 */
	public static final String CSS_MEDIUMBLUE_STR = "mediumblue";
	/**
	 * A {@code "mediumorchid"} {@link String}
	 */
	public static final String CSS_MEDIUMORCHID_STR = "mediumorchid";
	/**
	 * A {@code "mediumpurple"} {@link String}
	 */
	public static final String CSS_MEDIUMPURPLE_STR = "mediumpurple";
	/**
	 * A {@code "mediumseagreen"} {@link String}
	 */
	public static final String CSS_MEDIUMSEAGREEN_STR = "mediumseagreen";
	/**
	 * A {@code "mediumslateblue"} {@link String}
	 */
	public static final String CSS_MEDIUMSLATEBLUE_STR = "mediumslateblue";
	/**
	 * A {@code "mediumspringgreen"} {@link String}
	 */
	public static final String CSS_MEDIUMSPRINGGREEN_STR = "mediumspringgreen";
	/**
	 * A {@code "mediumturquoise"} {@link String}
	 */
	public static final String CSS_MEDIUMTURQUOISE_STR = "mediumturquoise";
	/**
	 * A {@code "mediumvioletred"} {@link String}
	 */
	public static final String CSS_MEDIUMVIOLETRED_STR = "mediumvioletred";
	/**
	 * A {@code "midnightblue"} {@link String}
	 */
	public static final String CSS_MIDNIGHTBLUE_STR = "midnightblue";
	/**
	 * A {@code "mintcream"} {@link String}
	 */
	public static final String CSS_MINTCREAM_STR = "mintcream";
	/**
	 * A {@code "mistyrose"} {@link String}
	 */
	public static final String CSS_MISTYROSE_STR = "mistyrose";
	/**
	 * A {@code "moccasin"} {@link String}
	 */
	public static final String CSS_MOCCASIN_STR = "moccasin";
	/**
	 * A {@code "navajowhite"} {@link String}
	 */
	public static final String CSS_NAVAJOWHITE_STR = "navajowhite";
	/**
	 * A {@code "navy"} {@link String}
	 */
	public static final String CSS_NAVY_STR = "navy";
	/**
	 * An {@code "oldlace"} {@link String}
	 */
	public static final String CSS_OLDLACE_STR = "oldlace";
	/**
	 * An {@code "olive"} {@link String}
	 */
	public static final String CSS_OLIVE_STR = "olive";
	/**
	 * An {@code "olivedrab"} {@link String}
	 */
	public static final String CSS_OLIVEDRAB_STR = "olivedrab";
	/**
	 * An {@code "orange"} {@link String}
	 */
	public static final String CSS_ORANGE_STR = "orange";
	/**
	 * An {@code "orangered"} {@link String}
	 */
	public static final String CSS_ORANGERED_STR = "orangered";
	/**
	 * An {@code "orchid"} {@link String}
	 */
	public static final String CSS_ORCHID_STR = "orchid";
	/**
	 * A {@code "palegoldenrod"} {@link String}
	 */
	public static final String CSS_PALEGOLDENROD_STR = "palegoldenrod";
	/**
	 * A {@code "palegreen"} {@link String}
	 */
	public static final String CSS_PALEGREEN_STR = "palegreen";
	/**
	 * A {@code "paleturquoise"} {@link String}
	 */
	public static final String CSS_PALETURQUOISE_STR = "paleturquoise";
	/**
	 * A {@code "palevioletred"} {@link String}
	 */
	public static final String CSS_PALEVIOLETRED_STR = "palevioletred";
	/**
	 * A {@code "papayawhip"} {@link String}
	 */
	public static final String CSS_PAPAYAWHIP_STR = "papayawhip";
	/**
	 * A {@code "peachpuff"} {@link String}
	 */
	public static final String CSS_PEACHPUFF_STR = "peachpuff";
	/**
	 * A {@code "peru"} {@link String}
	 */
	public static final String CSS_PERU_STR = "peru";
	/**
	 * A {@code "pink"} {@link String}
	 */
	public static final String CSS_PINK_STR = "pink";
	/**
	 * A {@code "plum"} {@link String}
	 */
	public static final String CSS_PLUM_STR = "plum";
	/**
	 * A {@code "powderblue"} {@link String}
	 */
	public static final String CSS_POWDERBLUE_STR = "powderblue";
	/**
	 * A {@code "purple"} {@link String}
	 */
	public static final String CSS_PURPLE_STR = "purple";
	/**
	 * A {@code "rebeccapurple"} {@link String}
	 */
	public static final String CSS_REBECCAPURPLE_STR = "rebeccapurple";
	/**
	 * A {@code "red"} {@link String}
	 */
	public static final String CSS_RED_STR = "red";
	/**
	 * A {@code "rosybrown"} {@link String}
	 */
	public static final String CSS_ROSYBROWN_STR = "rosybrown";
	/**
	 * A {@code "royalblue"} {@link String}
	 */
	public static final String CSS_ROYALBLUE_STR = "royalblue";
	/**
	 * A {@code "saddlebrown"} {@link String}
	 */
	public static final String CSS_SADDLEBROWN_STR = "saddlebrown";
	/**
	 * A {@code "salmon"} {@link String}
	 */
	public static final String CSS_SALMON_STR = "salmon";
	/**
	 * A {@code "sandybrown"} {@link String}
	 */
	public static final String CSS_SANDYBROWN_STR = "sandybrown";
	/**
	 * A {@code "seagreen"} {@link String}
	 */
	public static final String CSS_SEAGREEN_STR = "seagreen";
	/**
	 * A {@code "seashell"} {@link String}
	 */
	public static final String CSS_SEASHELL_STR = "seashell";
	/**
	 * A {@code "sienna"} {@link String}
	 */
	public static final String CSS_SIENNA_STR = "sienna";
	/**
	 * A {@code "silver"} {@link String}
	 */
	public static final String CSS_SILVER_STR = "silver";
	/**
	 * A {@code "skyblue"} {@link String}
	 */
	public static final String CSS_SKYBLUE_STR = "skyblue";
	/**
	 * A {@code "slateblue"} {@link String}
	 */
	public static final String CSS_SLATEBLUE_STR = "slateblue";
	/**
	 * A {@code "slategray"} {@link String}
	 */
	public static final String CSS_SLATEGRAY_STR = "slategray";
	/**
	 * A {@code "slategrey"} {@link String}
	 */
	public static final String CSS_SLATEGREY_STR = "slategrey";
	/**
	 * A {@code "snow"} {@link String}
	 */
	public static final String CSS_SNOW_STR = "snow";
	/**
	 * A {@code "springgreen"} {@link String}
	 */
	public static final String CSS_SPRINGGREEN_STR = "springgreen";
	/**
	 * A {@code "steelblue"} {@link String}
	 */
	public static final String CSS_STEELBLUE_STR = "steelblue";
	/**
	 * A {@code "tan"} {@link String}
	 */
	public static final String CSS_TAN_STR = "tan";
	/**
	 * A {@code "teal"} {@link String}
	 */
	public static final String CSS_TEAL_STR = "teal";
	/**
	 * A {@code "thistle"} {@link String}
	 */
	public static final String CSS_THISTLE_STR = "thistle";
	/**
	 * A {@code "tomato"} {@link String}
	 */
	public static final String CSS_TOMATO_STR = "tomato";
	/**
	 * A {@code "turquoise"} {@link String}
	 */
	public static final String CSS_TURQUOISE_STR = "turquoise";
	/**
	 * A {@code "violet"} {@link String}
	 */
	public static final String CSS_VIOLET_STR = "violet";
	/**
	 * A {@code "wheat"} {@link String}
	 */
	public static final String CSS_WHEAT_STR = "wheat";
	/**
	 * A {@code "white"} {@link String}
	 */
	public static final String CSS_WHITE_STR = "white";
	/**
	 * A {@code "whitesmoke"} {@link String}
	 */
	public static final String CSS_WHITESMOKE_STR = "whitesmoke";
	/**
	 * A {@code "yellow"} {@link String}
	 */
	public static final String CSS_YELLOW_STR = "yellow";
	/**
	 * A {@code "yellowgreen"} {@link String}
	 */
	public static final String CSS_YELLOWGREEN_STR = "yellowgreen";

	/**
	 * A {@code "ro-comment-highlight"} {@link String}
	 * @deprecated Use {@link #CSS_RO_COMMENT_HIGHLIGHT_STR}
	 */
	@Deprecated
	public static final String CSS_COMMENT_HIGHLIGHT_STR = "ro-comment-highlight";
	/**
	 * A {@code "ro-comment-underline"} {@link String}
	 * @deprecated Use {@link #CSS_RO_COMMENT_UNDERLINE_STR}
	 */
	@Deprecated
	public static final String CSS_COMMENT_UNDERLINE_STR = "ro-comment-underline";
	/**
	 * A {@code "ro-comment-strikeout"} {@link String}
	 * @deprecated Use {@link #CSS_RO_COMMENT_STRIKEOUT_STR}
	 */
	@Deprecated
	public static final String CSS_COMMENT_STRIKEOUT_STR = "ro-comment-strikeout";
	/**
	 * The dashed form that keywordCodes stores, with code 157. The deprecated
	 * CSS_COMMENT_HIGHLIGHT_STR value has no row of its own.
	 */
	public static final String CSS_RO_COMMENT_HIGHLIGHT_STR = "-ro-comment-highlight";
	/**
	 * The dashed form that keywordCodes stores, with code 158. The deprecated
	 * CSS_COMMENT_UNDERLINE_STR value has no row of its own.
	 */
	public static final String CSS_RO_COMMENT_UNDERLINE_STR = "-ro-comment-underline";
	/**
	 * The dashed form that keywordCodes stores, with code 159. The deprecated
	 * CSS_COMMENT_STRIKEOUT_STR value has no row of its own.
	 */
	public static final String CSS_RO_COMMENT_STRIKEOUT_STR = "-ro-comment-strikeout";
	
	/**
	 * A {@code "transparent"} {@link String}
	 */
	public static final String CSS_TRANSPARENT_STR = "transparent";
	/**
	 * An {@code "invert"} {@link String}
	 */
	public static final String CSS_INVERT_STR = "invert";
	/**
	 * A {@code "currentColor"} {@link String}
	 */
	public static final String CSS_CURRENT_COLOR_STR = "currentColor";

	// positioning edges
	/**
	 * A {@code "top"} {@link String}
	 */
	public static final String CSS_TOP_STR = "top";
	/**
	 * A {@code "bottom"} {@link String}
	 */
	public static final String CSS_BOTTOM_STR = "bottom";
	/**
	 * A {@code "left"} {@link String}
	 */
	public static final String CSS_LEFT_STR = "left";
	/**
	 * A {@code "right"} {@link String}
	 */
	public static final String CSS_RIGHT_STR = "right";
	/**
	 * A {@code "center"} {@link String}
	 */
	public static final String CSS_CENTER_STR = "center";
	/**
	 * An {@code "inline-start"} {@link String}
	 */
	public static final String CSS_INLINE_START_STR = "inline-start";
	/**
	 * An {@code "inline-end"} {@link String}
	 */
	public static final String CSS_INLINE_END_STR = "inline-end";
	/**
	 * A {@code "-ro-inline-start"} {@link String}
	 */
	public static final String CSS_RO_INLINE_START_STR = "-ro-inline-start";
	/**
	 * A {@code "-ro-inline-end"} {@link String}
	 */
	public static final String CSS_RO_INLINE_END_STR = "-ro-inline-end";
	/**
	 * A {@code "block-start"} {@link String}
	 */
	public static final String CSS_BLOCK_START_STR = "block-start";
	/**
	 * A {@code "block-end"} {@link String}
	 */
	public static final String CSS_BLOCK_END_STR = "block-end";
	/**
	 * A {@code "-ro-block-start"} {@link String}
	 */
	public static final String CSS_RO_BLOCK_START_STR = "-ro-block-start";
	/**
	 * A {@code "-ro-block-end"} {@link String}
	 */
	public static final String CSS_RO_BLOCK_END_STR = "-ro-block-end";
	/**
	 * A {@code "recto"} {@link String}
	 */
	public static final String CSS_RECTO_STR = "recto";
	/**
	 * A {@code "verso"} {@link String}
	 */
	public static final String CSS_VERSO_STR = "verso";

	/**
	 * A {@code "scroll"} {@link String}
	 */
	public static final String CSS_SCROLL_STR = "scroll";
	/**
	 * A {@code "fixed"} {@link String}
	 */
	public static final String CSS_FIXED_STR = "fixed";

	/**
	 * A {@code "repeat"} {@link String}
	 */
	public static final String CSS_REPEAT_STR = "repeat";
	/**
	 * A {@code "repeat-x"} {@link String}
	 */
	public static final String CSS_REPEAT_X_STR = "repeat-x";
	/**
	 * A {@code "repeat-y"} {@link String}
	 */
	public static final String CSS_REPEAT_Y_STR = "repeat-y";
	/**
	 * A {@code "round"} {@link String}
	 */
	public static final String CSS_ROUND_STR = "round";
	/**
	 * A {@code "no-repeat"} {@link String}
	 */
	public static final String CSS_NO_REPEAT_STR = "no-repeat";

	/**
	 * A {@code "border-box"} {@link String}
	 */
	public static final String CSS_BORDER_BOX_STR = "border-box";
	/**
	 * A {@code "padding-box"} {@link String}
	 */
	public static final String CSS_PADDING_BOX_STR = "padding-box";
	/**
	 * A {@code "content-box"} {@link String}
	 */
	public static final String CSS_CONTENT_BOX_STR = "content-box";
	/**
	 * A {@code "margin-box"} {@link String}
	 */
	public static final String CSS_MARGIN_BOX_STR = "margin-box";
	/**
	 * A {@code "fill-box"} {@link String}
	 */
	public static final String CSS_FILL_BOX_STR = "fill-box";
	
	/**
	 * A {@code "cover"} {@link String}
	 */
	public static final String CSS_COVER_STR = "cover";
	/**
	 * A {@code "contain"} {@link String}
	 */
	public static final String CSS_CONTAIN_STR = "contain";
	/**
	 * A {@code "dotted"} {@link String}
	 */
	public static final String CSS_DOTTED_STR = "dotted";
	/**
	 * A {@code "dashed"} {@link String}
	 */
	public static final String CSS_DASHED_STR = "dashed";
	/**
	 * A {@code "solid"} {@link String}
	 */
	public static final String CSS_SOLID_STR = "solid";
	/**
	 * A {@code "double"} {@link String}
	 */
	public static final String CSS_DOUBLE_STR = "double";
	/**
	 * A {@code "groove"} {@link String}
	 */
	public static final String CSS_GROOVE_STR = "groove";
	/**
	 * A {@code "ridge"} {@link String}
	 */
	public static final String CSS_RIDGE_STR = "ridge";
	/**
	 * An {@code "inset"} {@link String}
	 */
	public static final String CSS_INSET_STR = "inset";
	/**
	 * An {@code "outset"} {@link String}
	 */
	public static final String CSS_OUTSET_STR = "outset";
	/**
	 * A {@code "thin"} {@link String}
	 */
	public static final String CSS_THIN_STR = "thin";
	/**
	 * A {@code "medium"} {@link String}
	 */
	public static final String CSS_MEDIUM_STR = "medium";
	/**
	 * A {@code "thick"} {@link String}
	 */
	public static final String CSS_THICK_STR = "thick";
	/**
	 * A {@code "both"} {@link String}
	 */
	public static final String CSS_BOTH_STR = "both";
	/**
	 * An {@code "open-quote"} {@link String}
	 */
	public static final String CSS_OPEN_QUOTE_STR = "open-quote";
	/**
	 * A {@code "close-quote"} {@link String}
	 */
	public static final String CSS_CLOSE_QUOTE_STR = "close-quote";
	/**
	 * A {@code "no-open-quote"} {@link String}
	 */
	public static final String CSS_NO_OPEN_QUOTE_STR = "no-open-quote";
	/**
	 * A {@code "no-close-quote"} {@link String}
	 */
	public static final String CSS_NO_CLOSE_QUOTE_STR = "no-close-quote";
	/**
	 * A {@code "space"} {@link String}
	 */
	public static final String CSS_SPACE_STR = "space";
	/**
	 * A {@code "crosshair"} {@link String}
	 */
	public static final String CSS_CROSSHAIR_STR = "crosshair";
	/**
	 * A {@code "default"} {@link String}
	 */
	public static final String CSS_DEFAULT_STR = "default";
	/**
	 * A {@code "pointer"} {@link String}
	 */
	public static final String CSS_POINTER_STR = "pointer";
	/**
	 * A {@code "move"} {@link String}
	 */
	public static final String CSS_MOVE_STR = "move";
	/**
	 * An {@code "n-resize"} {@link String}
	 */
	public static final String CSS_N_RESIZE_STR = "n-resize";
	/**
	 * An {@code "e-resize"} {@link String}
	 */
	public static final String CSS_E_RESIZE_STR = "e-resize";
	/**
	 * An {@code "s-resize"} {@link String}
	 */
	public static final String CSS_S_RESIZE_STR = "s-resize";
	/**
	 * A {@code "w-resize"} {@link String}
	 */
	public static final String CSS_W_RESIZE_STR = "w-resize";
	/**
	 * An {@code "ne-resize"} {@link String}
	 */
	public static final String CSS_NE_RESIZE_STR = "ne-resize";
	/**
	 * An {@code "nw-resize"} {@link String}
	 */
	public static final String CSS_NW_RESIZE_STR = "nw-resize";
	/**
	 * An {@code "se-resize"} {@link String}
	 */
	public static final String CSS_SE_RESIZE_STR = "se-resize";
	/**
	 * An {@code "sw-resize"} {@link String}
	 */
	public static final String CSS_SW_RESIZE_STR = "sw-resize";
	/**
	 * A {@code "text"} {@link String}
	 */
	public static final String CSS_TEXT_STR = "text";
	/**
	 * A {@code "wait"} {@link String}
	 */
	public static final String CSS_WAIT_STR = "wait";
	/**
	 * A {@code "help"} {@link String}
	 */
	public static final String CSS_HELP_STR = "help";
	/**
	 * A {@code "progress"} {@link String}
	 */
	public static final String CSS_PROGRESS_STR = "progress";
	/**
	 * A {@code "ltr"} {@link String}
	 */
	public static final String CSS_LTR_STR = "ltr";
	/**
	 * A {@code "rtl"} {@link String}
	 */
	public static final String CSS_RTL_STR = "rtl";
	/**
	 * A {@code "horizontal-tb"} {@link String}
	 */
	public static final String CSS_HORIZONTAL_TB_STR = "horizontal-tb";
	/**
	 * A {@code "vertical-rl"} {@link String}
	 */
	public static final String CSS_VERTICAL_RL_STR = "vertical-rl";
	/**
	 * A {@code "vertical-lr"} {@link String}
	 */
	public static final String CSS_VERTICAL_LR_STR = "vertical-lr";
	/**
	 * An {@code "inline"} {@link String}
	 */
	public static final String CSS_INLINE_STR = "inline";
	/**
	 * A {@code "block"} {@link String}
	 */
	public static final String CSS_BLOCK_STR = "block";
	/**
	 * A {@code "list-item"} {@link String}
	 */
	public static final String CSS_LIST_ITEM_STR = "list-item";
	/**
	 * A {@code "run-in"} {@link String}
	 */
	public static final String CSS_RUN_IN_STR = "run-in";
	/**
	 * An {@code "inline-block"} {@link String}
	 */
	public static final String CSS_INLINE_BLOCK_STR = "inline-block";
	/**
	 * A {@code "table"} {@link String}
	 */
	public static final String CSS_TABLE_STR = "table";
	/**
	 * An {@code "inline-table"} {@link String}
	 */
	public static final String CSS_INLINE_TABLE_STR = "inline-table";
	/**
	 * A {@code "table-header-group"} {@link String}
	 */
	public static final String CSS_TABLE_HEADER_GROUP_STR = "table-header-group";
	/**
	 * A {@code "table-footer-group"} {@link String}
	 */
	public static final String CSS_TABLE_FOOTER_GROUP_STR = "table-footer-group";
	/**
	 * A {@code "table-row"} {@link String}
	 */
	public static final String CSS_TABLE_ROW_STR = "table-row";
	/**
	 * A {@code "table-row-group"} {@link String}
	 */
	public static final String CSS_TABLE_ROW_GROUP_STR = "table-row-group";
	/**
	 * A {@code "table-column"} {@link String}
	 */
	public static final String CSS_TABLE_COLUMN_STR = "table-column";
	/**
	 * A {@code "table-column-group"} {@link String}
	 */
	public static final String CSS_TABLE_COLUMN_GROUP_STR = "table-column-group";
	/**
	 * A {@code "table-cell"} {@link String}
	 */
	public static final String CSS_TABLE_CELL_STR = "table-cell";
	/**
	 * A {@code "table-caption"} {@link String}
	 */
	public static final String CSS_TABLE_CAPTION_STR = "table-caption";
	/**
	 * A {@code "flex"} {@link String}
	 */
	public static final String CSS_FLEX_STR = "flex";
	/**
	 * An {@code "inline-flex"} {@link String}
	 */
	public static final String CSS_INLINE_FLEX_STR = "inline-flex";
	/**
	 * A {@code "grid"} {@link String}
	 */
	public static final String CSS_GRID_STR = "grid";
	/**
	 * An {@code "inline-grid"} {@link String}
	 */
	public static final String CSS_INLINE_GRID_STR = "inline-grid";
	/**
	 * A {@code "show"} {@link String}
	 */
	public static final String CSS_SHOW_STR = "show";
	/**
	 * A {@code "hide"} {@link String}
	 */
	public static final String CSS_HIDE_STR = "hide";
	/**
	 * A {@code "small"} {@link String}
	 */
	public static final String CSS_SMALL_STR = "small";
	/**
	 * An {@code "x-small"} {@link String}
	 */
	public static final String CSS_X_SMALL_STR = "x-small";
	/**
	 * An {@code "xx-small"} {@link String}
	 */
	public static final String CSS_XX_SMALL_STR = "xx-small";
	/**
	 * A {@code "large"} {@link String}
	 */
	public static final String CSS_LARGE_STR = "large";
	/**
	 * An {@code "x-large"} {@link String}
	 */
	public static final String CSS_X_LARGE_STR = "x-large";
	/**
	 * An {@code "xx-large"} {@link String}
	 */
	public static final String CSS_XX_LARGE_STR = "xx-large";
	/**
	 * A {@code "smaller"} {@link String}
	 */
	public static final String CSS_SMALLER_STR = "smaller";
	/**
	 * A {@code "larger"} {@link String}
	 */
	public static final String CSS_LARGER_STR = "larger";
	/**
	 * An {@code "-ro-from-font"} {@link String}
	 */
	public static final String CSS_RO_FROM_FONT_STR = "-ro-from-font";
	/**
	 * An {@code "italic"} {@link String}
	 */
	public static final String CSS_ITALIC_STR = "italic";
	/**
	 * An {@code "oblique"} {@link String}
	 */
	public static final String CSS_OBLIQUE_STR = "oblique";
	/**
	 * A {@code "small-caps"} {@link String}
	 */
	public static final String CSS_SMALL_CAPS_STR = "small-caps";
	/**
	 * A {@code "lighter"} {@link String}
	 */
	public static final String CSS_LIGHTER_STR = "lighter";
	/**
	 * A {@code "bold"} {@link String}
	 */
	public static final String CSS_BOLD_STR = "bold";
	/**
	 * A {@code "bolder"} {@link String}
	 */
	public static final String CSS_BOLDER_STR = "bolder";
	/**
	 * A {@code "caption"} {@link String}
	 */
	public static final String CSS_CAPTION_STR = "caption";
	/**
	 * An {@code "icon"} {@link String}
	 */
	public static final String CSS_ICON_STR = "icon";
	/**
	 * A {@code "menu"} {@link String}
	 */
	public static final String CSS_MENU_STR = "menu";
	/**
	 * A {@code "message-box"} {@link String}
	 */
	public static final String CSS_MESSAGE_BOX_STR = "message-box";
	/**
	 * A {@code "small-caption"} {@link String}
	 */
	public static final String CSS_SMALL_CAPTION_STR = "small-caption";
	/**
	 * A {@code "status-bar"} {@link String}
	 */
	public static final String CSS_STATUS_BAR_STR = "status-bar";
	/**
	 * A {@code "manual"} {@link String}
	 */
	public static final String CSS_MANUAL_STR = "manual";
	/**
	 * A {@code "disc"} {@link String}
	 */
	public static final String CSS_DISC_STR = "disc";
	/**
	 * A {@code "circle"} {@link String}
	 */
	public static final String CSS_CIRCLE_STR = "circle";
	/**
	 * A {@code "square"} {@link String}
	 */
	public static final String CSS_SQUARE_STR = "square";
	/**
	 * A {@code "box"} {@link String}
	 */
	public static final String CSS_BOX_STR = "box";
	/**
	 * A {@code "check"} {@link String}
	 */
	public static final String CSS_CHECK_STR = "check";
	/**
	 * A {@code "diamond"} {@link String}
	 */
	public static final String CSS_DIAMOND_STR = "diamond";
	/**
	 * A {@code "hyphen"} {@link String}
	 */
	public static final String CSS_HYPHEN_STR = "hyphen";
	/**
	 * A {@code "lower-roman"} {@link String}
	 */
	public static final String CSS_LOWER_ROMAN_STR = "lower-roman";
	/**
	 * An {@code "upper-roman"} {@link String}
	 */
	public static final String CSS_UPPER_ROMAN_STR = "upper-roman";
	/**
	 * An {@code "armenian"} {@link String}
	 */
	public static final String CSS_ARMENIAN_STR = "armenian";
	/**
	 * A {@code "lower-armenian"} {@link String}
	 */
	public static final String CSS_LOWER_ARMENIAN_STR = "lower-armenian";
	/**
	 * An {@code "upper-armenian"} {@link String}
	 */
	public static final String CSS_UPPER_ARMENIAN_STR = "upper-armenian";
	/**
	 * A {@code "georgian"} {@link String}
	 */
	public static final String CSS_GEORGIAN_STR = "georgian";
	/**
	 * A {@code "japanese-formal"} {@link String}
	 */
	public static final String CSS_JAPANESE_FORMAL_STR = "japanese-formal";
	/**
	 * A {@code "japanese-informal"} {@link String}
	 */
	public static final String CSS_JAPANESE_INFORMAL_STR = "japanese-informal";
	/**
	 * A {@code "simp-chinese-formal"} {@link String}
	 */
	public static final String CSS_SIMP_CHINESE_FORMAL_STR = "simp-chinese-formal";
	/**
	 * A {@code "simp-chinese-informal"} {@link String}
	 */
	public static final String CSS_SIMP_CHINESE_INFORMAL_STR = "simp-chinese-informal";
	/**
	 * A {@code "trad-chinese-formal"} {@link String}
	 */
	public static final String CSS_TRAD_CHINESE_FORMAL_STR = "trad-chinese-formal";
	/**
	 * A {@code "trad-chinese-informal"} {@link String}
	 */
	public static final String CSS_TRAD_CHINESE_INFORMAL_STR = "trad-chinese-informal";
	/**
	 * A {@code "decimal"} {@link String}
	 */
	public static final String CSS_DECIMAL_STR = "decimal";
	/**
	 * A {@code "decimal-leading-zero"} {@link String}
	 */
	public static final String CSS_DECIMAL_LEADING_ZERO_STR = "decimal-leading-zero";
	/**
	 * A {@code "binary"} {@link String}
	 */
	public static final String CSS_BINARY_STR = "binary";
	/**
	 * An {@code "octal"} {@link String}
	 */
	public static final String CSS_OCTAL_STR = "octal";
	/**
	 * A {@code "lower-hexadecimal"} {@link String}
	 */
	public static final String CSS_LOWER_HEXADECIMAL_STR = "lower-hexadecimal";
	/**
	 * An {@code "upper-hexadecimal"} {@link String}
	 */
	public static final String CSS_UPPER_HEXADECIMAL_STR = "upper-hexadecimal";
	/**
	 * A {@code "super-decimal"} {@link String}
	 */
	public static final String CSS_SUPER_DECIMAL_STR = "super-decimal";
	/**
	 * An {@code "arabic-indic"} {@link String}
	 */
	public static final String CSS_ARABIC_INDIC_STR = "arabic-indic";
	/**
	 * A {@code "bengali"} {@link String}
	 */
	public static final String CSS_BENGALI_STR = "bengali";
	/**
	 * A {@code "cambodian"} {@link String}
	 */
	public static final String CSS_CAMBODIAN_STR = "cambodian";
	/**
	 * A {@code "devanagari"} {@link String}
	 */
	public static final String CSS_DEVANAGARI_STR = "devanagari";
	/**
	 * A {@code "khmer"} {@link String}
	 */
	public static final String CSS_KHMER_STR = "khmer";
	/**
	 * A {@code "gujarati"} {@link String}
	 */
	public static final String CSS_GUJARATI_STR = "gujarati";
	/**
	 * A {@code "gurmukhi"} {@link String}
	 */
	public static final String CSS_GURMUKHI_STR = "gurmukhi";
	/**
	 * A {@code "kannada"} {@link String}
	 */
	public static final String CSS_KANNADA_STR = "kannada";
	/**
	 * A {@code "lao"} {@link String}
	 */
	public static final String CSS_LAO_STR = "lao";
	/**
	 * A {@code "malayalam"} {@link String}
	 */
	public static final String CSS_MALAYALAM_STR = "malayalam";
	/**
	 * A {@code "mongolian"} {@link String}
	 */
	public static final String CSS_MONGOLIAN_STR = "mongolian";
	/**
	 * A {@code "myanmar"} {@link String}
	 */
	public static final String CSS_MYANMAR_STR = "myanmar";
	/**
	 * An {@code "oriya"} {@link String}
	 */
	public static final String CSS_ORIYA_STR = "oriya";
	/**
	 * A {@code "persian"} {@link String}
	 */
	public static final String CSS_PERSIAN_STR = "persian";
	/**
	 * An {@code "urdu"} {@link String}
	 */
	public static final String CSS_URDU_STR = "urdu";
	/**
	 * A {@code "telugu"} {@link String}
	 */
	public static final String CSS_TELUGU_STR = "telugu";
	/**
	 * A {@code "tibetan"} {@link String}
	 */
	public static final String CSS_TIBETAN_STR = "tibetan";
	/**
	 * A {@code "thai"} {@link String}
	 */
	public static final String CSS_THAI_STR = "thai";
	/**
	 * A {@code "lower-latin"} {@link String}
	 */
	public static final String CSS_LOWER_LATIN_STR = "lower-latin";
	/**
	 * A {@code "lower-alpha"} {@link String}
	 */
	public static final String CSS_LOWER_ALPHA_STR = "lower-alpha";
	/**
	 * An {@code "upper-latin"} {@link String}
	 */
	public static final String CSS_UPPER_LATIN_STR = "upper-latin";
	/**
	 * An {@code "upper-alpha"} {@link String}
	 */
	public static final String CSS_UPPER_ALPHA_STR = "upper-alpha";
	/**
	 * A {@code "lower-greek"} {@link String}
	 */
	public static final String CSS_LOWER_GREEK_STR = "lower-greek";
	/**
	 * An {@code "upper-greek"} {@link String}
	 */
	public static final String CSS_UPPER_GREEK_STR = "upper-greek";
	/**
	 * A {@code "hiragana"} {@link String}
	 */
	public static final String CSS_HIRAGANA_STR = "hiragana";
	/**
	 * A {@code "katakana"} {@link String}
	 */
	public static final String CSS_KATAKANA_STR = "katakana";
	/**
	 * A {@code "hiragana-iroha"} {@link String}
	 */
	public static final String CSS_HIRAGANA_IROHA_STR = "hiragana-iroha";
	/**
	 * A {@code "katakana-iroha"} {@link String}
	 */
	public static final String CSS_KATAKANA_IROHA_STR = "katakana-iroha";
	/**
	 * An {@code "asterisks"} {@link String}
	 */
	public static final String CSS_ASTERISKS_STR = "asterisks";
	/**
	 * A {@code "footnotes"} {@link String}
	 */
	public static final String CSS_FOOTNOTES_STR = "footnotes";
	/**
	 * An {@code "ethiopic-numeric"} {@link String}
	 */
	public static final String CSS_ETHIOPIC_NUMERIC_STR = "ethiopic-numeric";
	/**
	 * An {@code "ro-spelled-out-en"} {@link String}
	 * @deprecated Use {@link #CSS_RO_DASHED_SPELLED_OUT_EN_STR}
	 */
	@Deprecated
	public static final String CSS_RO_SPELLED_OUT_EN_STR = "ro-spelled-out-en";
	/**
	 * An {@code "ro-spelled-out-de"} {@link String}
	 * @deprecated Use {@link #CSS_RO_DASHED_SPELLED_OUT_DE_STR}
	 */
	@Deprecated
	public static final String CSS_RO_SPELLED_OUT_DE_STR = "ro-spelled-out-de";
	/**
	 * An {@code "ro-spelled-out-fr"} {@link String}
	 * @deprecated Use {@link #CSS_RO_DASHED_SPELLED_OUT_FR_STR}
	 */
	@Deprecated
	public static final String CSS_RO_SPELLED_OUT_FR_STR = "ro-spelled-out-fr";
	/**
	 * An {@code "ro-spelled-out-en-ordinal"} {@link String}
	 * @deprecated Use {@link #CSS_RO_DASHED_SPELLED_OUT_EN_ORDINAL_STR}
	 */
	@Deprecated
	public static final String CSS_RO_SPELLED_OUT_EN_ORDINAL_STR = "ro-spelled-out-en-ordinal";
	/**
	 * The dashed form that keywordCodes stores, with code 322. The deprecated
	 * CSS_RO_SPELLED_OUT_EN_STR value has no row of its own.
	 */
	public static final String CSS_RO_DASHED_SPELLED_OUT_EN_STR = "-ro-spelled-out-en";
	/**
	 * The dashed form that keywordCodes stores, with code 323. The deprecated
	 * CSS_RO_SPELLED_OUT_DE_STR value has no row of its own.
	 */
	public static final String CSS_RO_DASHED_SPELLED_OUT_DE_STR = "-ro-spelled-out-de";
	/**
	 * The dashed form that keywordCodes stores, with code 324. The deprecated
	 * CSS_RO_SPELLED_OUT_FR_STR value has no row of its own.
	 */
	public static final String CSS_RO_DASHED_SPELLED_OUT_FR_STR = "-ro-spelled-out-fr";
	/**
	 * The dashed form that keywordCodes stores, with code 325. The deprecated
	 * CSS_RO_SPELLED_OUT_EN_ORDINAL_STR value has no row of its own.
	 */
	public static final String CSS_RO_DASHED_SPELLED_OUT_EN_ORDINAL_STR = "-ro-spelled-out-en-ordinal";
	/**
	 * An {@code "inside"} {@link String}
	 */
	public static final String CSS_INSIDE_STR = "inside";
	/**
	 * An {@code "outside"} {@link String}
	 */
	public static final String CSS_OUTSIDE_STR = "outside";

	/**
	 * A {@code "separate"} {@link String}
	 */
	public static final String CSS_SEPARATE_STR = "separate";
	/**
	 * A {@code "collapse"} {@link String}
	 */
	public static final String CSS_COLLAPSE_STR = "collapse";

	/**
	 * A {@code "visible"} {@link String}
	 */
	public static final String CSS_VISIBLE_STR = "visible";
	/**
	 * A {@code "hidden"} {@link String}
	 */
	public static final String CSS_HIDDEN_STR = "hidden";
	/**
	 * An {@code "always"} {@link String}
	 */
	public static final String CSS_ALWAYS_STR = "always";
	/**
	 * An {@code "avoid"} {@link String}
	 */
	public static final String CSS_AVOID_STR = "avoid";

	/**
	 * A {@code "static"} {@link String}
	 */
	public static final String CSS_STATIC_STR = "static";
	/**
	 * A {@code "relative"} {@link String}
	 */
	public static final String CSS_RELATIVE_STR = "relative";
	/**
	 * An {@code "absolute"} {@link String}
	 */
	public static final String CSS_ABSOLUTE_STR = "absolute";

	/**
	 * A {@code "running"} {@link String}
	 */
	public static final String CSS_RUNNING_STR = "running";

	/**
	 * An {@code "a10"} {@link String}
	 */
	public static final String CSS_A10_STR = "a10";
	/**
	 * An {@code "a9"} {@link String}
	 */
	public static final String CSS_A9_STR = "a9";
	/**
	 * An {@code "a8"} {@link String}
	 */
	public static final String CSS_A8_STR = "a8";
	/**
	 * An {@code "a7"} {@link String}
	 */
	public static final String CSS_A7_STR = "a7";
	/**
	 * An {@code "a6"} {@link String}
	 */
	public static final String CSS_A6_STR = "a6";
	/**
	 * An {@code "a5"} {@link String}
	 */
	public static final String CSS_A5_STR = "a5";
	/**
	 * An {@code "a4"} {@link String}
	 */
	public static final String CSS_A4_STR = "a4";
	/**
	 * An {@code "a3"} {@link String}
	 */
	public static final String CSS_A3_STR = "a3";
	/**
	 * An {@code "a2"} {@link String}
	 */
	public static final String CSS_A2_STR = "a2";
	/**
	 * An {@code "a1"} {@link String}
	 */
	public static final String CSS_A1_STR = "a1";
	/**
	 * An {@code "a0"} {@link String}
	 */
	public static final String CSS_A0_STR = "a0";

	/**
	 * A {@code "b10"} {@link String}
	 */
	public static final String CSS_B10_STR = "b10";
	/**
	 * A {@code "b9"} {@link String}
	 */
	public static final String CSS_B9_STR = "b9";
	/**
	 * A {@code "b8"} {@link String}
	 */
	public static final String CSS_B8_STR = "b8";
	/**
	 * A {@code "b7"} {@link String}
	 */
	public static final String CSS_B7_STR = "b7";
	/**
	 * A {@code "b6"} {@link String}
	 */
	public static final String CSS_B6_STR = "b6";
	/**
	 * A {@code "b5"} {@link String}
	 */
	public static final String CSS_B5_STR = "b5";
	/**
	 * A {@code "b4"} {@link String}
	 */
	public static final String CSS_B4_STR = "b4";
	/**
	 * A {@code "b3"} {@link String}
	 */
	public static final String CSS_B3_STR = "b3";
	/**
	 * A {@code "b2"} {@link String}
	 */
	public static final String CSS_B2_STR = "b2";
	/**
	 * A {@code "b1"} {@link String}
	 */
	public static final String CSS_B1_STR = "b1";

	/**
	 * A {@code "c10"} {@link String}
	 */
	public static final String CSS_C10_STR = "c10";
	/**
	 * A {@code "c9"} {@link String}
	 */
	public static final String CSS_C9_STR = "c9";
	/**
	 * A {@code "c8"} {@link String}
	 */
	public static final String CSS_C8_STR = "c8";
	/**
	 * A {@code "c7"} {@link String}
	 */
	public static final String CSS_C7_STR = "c7";
	/**
	 * A {@code "c6"} {@link String}
	 */
	public static final String CSS_C6_STR = "c6";
	/**
	 * A {@code "c5"} {@link String}
	 */
	public static final String CSS_C5_STR = "c5";
	/**
	 * A {@code "c4"} {@link String}
	 */
	public static final String CSS_C4_STR = "c4";
	/**
	 * A {@code "c3"} {@link String}
	 */
	public static final String CSS_C3_STR = "c3";
	/**
	 * A {@code "c2"} {@link String}
	 */
	public static final String CSS_C2_STR = "c2";
	/**
	 * A {@code "c1"} {@link String}
	 */
	public static final String CSS_C1_STR = "c1";

	/**
	 * A {@code "letter"} {@link String}
	 */
	public static final String CSS_LETTER_STR = "letter";
	/**
	 * A {@code "legal"} {@link String}
	 */
	public static final String CSS_LEGAL_STR = "legal";
	/**
	 * A {@code "ledger"} {@link String}
	 */
	public static final String CSS_LEDGER_STR = "ledger";
	/**
	 * An {@code "invoice"} {@link String}
	 */
	public static final String CSS_INVOICE_STR = "invoice";
	/**
	 * An {@code "executive"} {@link String}
	 */
	public static final String CSS_EXECUTIVE_STR = "executive";
	/**
	 * A {@code "broadsheet"} {@link String}
	 */
	public static final String CSS_BROADSHEET_STR = "broadsheet";

	/**
	 * A {@code "portrait"} {@link String}
	 */
	public static final String CSS_PORTRAIT_STR = "portrait";
	/**
	 * A {@code "landscape"} {@link String}
	 */
	public static final String CSS_LANDSCAPE_STR = "landscape";

	/**
	 * A {@code "start"} {@link String}
	 */
	public static final String CSS_START_STR = "start";
	/**
	 * An {@code "end"} {@link String}
	 */
	public static final String CSS_END_STR = "end";
	/**
	 * A {@code "justify"} {@link String}
	 */
	public static final String CSS_JUSTIFY_STR = "justify";
	/**
	 * A {@code "justify-all"} {@link String}
	 */
	public static final String CSS_JUSTIFY_ALL_STR = "justify-all";
	/**
	 * A {@code "match-parent"} {@link String}
	 */
	public static final String CSS_MATCH_PARENT_STR = "match-parent";

	/**
	 * An {@code "underline"} {@link String}
	 */
	public static final String CSS_UNDERLINE_STR = "underline";
	/**
	 * An {@code "overline"} {@link String}
	 */
	public static final String CSS_OVERLINE_STR = "overline";
	/**
	 * A {@code "line-through"} {@link String}
	 */
	public static final String CSS_LINE_THROUGH_STR = "line-through";
	/**
	 * A {@code "blink"} {@link String}
	 */
	public static final String CSS_BLINK_STR = "blink";

	/**
	 * A {@code "capitalize"} {@link String}
	 */
	public static final String CSS_CAPITALIZE_STR = "capitalize";
	/**
	 * An {@code "uppercase"} {@link String}
	 */
	public static final String CSS_UPPERCASE_STR = "uppercase";
	/**
	 * A {@code "lowercase"} {@link String}
	 */
	public static final String CSS_LOWERCASE_STR = "lowercase";

	/**
	 * An {@code "embed"} {@link String}
	 */
	public static final String CSS_EMBED_STR = "embed";
	/**
	 * A {@code "bidi-override"} {@link String}
	 */
	public static final String CSS_BIDI_OVERRIDE_STR = "bidi-override";
	/**
	 * An {@code "isolate"} {@link String}
	 */
	public static final String CSS_ISOLATE_STR = "isolate";
	/**
	 * An {@code "isolate-override"} {@link String}
	 */
	public static final String CSS_ISOLATE__OVERRIDE_STR = "isolate-override";
	/**
	 * A {@code "plaintext"} {@link String}
	 */
	public static final String CSS_PLAINTEXT_STR = "plaintext";

	/**
	 * A {@code "baseline"} {@link String}
	 */
	public static final String CSS_BASELINE_STR = "baseline";
	/**
	 * A {@code "sub"} {@link String}
	 */
	public static final String CSS_SUB_STR = "sub";
	/**
	 * A {@code "super"} {@link String}
	 */
	public static final String CSS_SUPER_STR = "super";
	/**
	 * A {@code "text-top"} {@link String}
	 */
	public static final String CSS_TEXT_TOP_STR = "text-top";
	/**
	 * A {@code "middle"} {@link String}
	 */
	public static final String CSS_MIDDLE_STR = "middle";
	/**
	 * A {@code "text-bottom"} {@link String}
	 */
	public static final String CSS_TEXT_BOTTOM_STR = "text-bottom";

	/**
	 * A {@code "pre"} {@link String}
	 */
	public static final String CSS_PRE_STR = "pre";
	/**
	 * A {@code "nowrap"} {@link String}
	 */
	public static final String CSS_NOWRAP_STR = "nowrap";
	/**
	 * A {@code "pre-wrap"} {@link String}
	 */
	public static final String CSS_PRE_WRAP_STR = "pre-wrap";
	/**
	 * A {@code "pre-line"} {@link String}
	 */
	public static final String CSS_PRE_LINE_STR = "pre-line";

	/**
	 * A {@code "self"} {@link String}
	 */
	public static final String CSS_SELF_STR = "self";

	/**
	 * A {@code "first-letter"} {@link String}
	 */
	public static final String CSS_FIRST_LETTER_STR = "first-letter";
	/**
	 * A {@code "before"} {@link String}
	 */
	public static final String CSS_BEFORE_STR = "before";
	/**
	 * An {@code "after"} {@link String}
	 */
	public static final String CSS_AFTER_STR = "after";

	/**
	 * A {@code "page"} {@link String}
	 */
	public static final String CSS_PAGE_STR = "page";
	/**
	 * A {@code "multicol"} {@link String}
	 */
	public static final String CSS_MULTICOL_STR = "multicol";
	/**
	 * A {@code "next"} {@link String}
	 */
	public static final String CSS_NEXT_STR = "next";
	/**
	 * A {@code "footnote"} {@link String}
	 */
	public static final String CSS_FOOTNOTE_STR = "footnote";
	/**
	 * A {@code "sidenote"} {@link String}
	 */
	public static final String CSS_SIDENOTE_STR = "sidenote";

	/**
	 * A {@code "break-word"} {@link String}
	 */
	public static final String CSS_BREAK_WORD_STR = "break-word";
	/**
	 * An {@code "anywhere"} {@link String}
	 */
	public static final String CSS_ANYWHERE_STR = "anywhere";
	/**
	 * An {@code "ellipsis"} {@link String}
	 */
	public static final String CSS_ELLIPSIS_STR = "ellipsis";

	/**
	 * An {@code "woff"} {@link String}
	 */
	public static final String CSS_FONT_FORMAT_WOFF = "woff";
	/**
	 * A {@code "truetype"} {@link String}
	 */
	public static final String CSS_FONT_FORMAT_TRUETYPE = "truetype";
	/**
	 * An {@code "opentype"} {@link String}
	 */
	public static final String CSS_FONT_FORMAT_OPENTYPE = "opentype";
	/**
	 * An {@code "embedded-opentype"} {@link String}
	 */
	public static final String CSS_FONT_FORMAT_EMBEDDED_OPENTYPE = "embedded-opentype";
	/**
	 * An {@code "svg"} {@link String}
	 */
	public static final String CSS_FONT_FORMAT_SVG = "svg";

	/**
	 * A {@code "flat"} {@link String}
	 */
	public static final String CSS_FLAT_STR = "flat";
	/**
	 * A {@code "preserve-3d"} {@link String}
	 */
	public static final String CSS_PRESERVE_3D_STR = "preserve-3d";

	/**
	 * A {@code "fill"} {@link String}
	 */
	public static final String CSS_FILL_STR = "fill";
	/**
	 * A {@code "scale-down"} {@link String}
	 */
	public static final String CSS_SCALE_DOWN_STR = "scale-down";

	/**
	 * A {@code "column"} {@link String}
	 */
	public static final String CSS_COLUMN_STR = "column";
	/**
	 * A {@code "region"} {@link String}
	 */
	public static final String CSS_REGION_STR = "region";
	/**
	 * An {@code "avoid-page"} {@link String}
	 */
	public static final String CSS_AVOID_PAGE_STR = "avoid-page";
	/**
	 * An {@code "avoid-column"} {@link String}
	 */
	public static final String CSS_AVOID_COLUMN_STR = "avoid-column";
	/**
	 * An {@code "avoid-region"} {@link String}
	 */
	public static final String CSS_AVOID_REGION_STR = "avoid-region";
	/**
	 * A {@code "slice"} {@link String}
	 */
	public static final String CSS_SLICE_STR = "slice";
	/**
	 * A {@code "clone"} {@link String}
	 */
	public static final String CSS_CLONE_STR = "clone";

	/**
	 * A {@code "column-reverse"} {@link String}
	 */
	public static final String CSS_COLUMN_REVERSE_STR = "column-reverse";
	/**
	 * A {@code "content"} {@link String}
	 */
	public static final String CSS_CONTENT_STR = "content";
	/**
	 * A {@code "flex-end"} {@link String}
	 */
	public static final String CSS_FLEX_END_STR = "flex-end";
	/**
	 * A {@code "flex-start"} {@link String}
	 */
	public static final String CSS_FLEX_START_STR = "flex-start";
	/**
	 * A {@code "row"} {@link String}
	 */
	public static final String CSS_ROW_STR = "row";
	/**
	 * A {@code "row-reverse"} {@link String}
	 */
	public static final String CSS_ROW_REVERSE_STR = "row-reverse";

	/**
	 * A "space-around" String with code 457. Lookup goes by this value, not by the constant's
	 * name, so changing the text changes which input finds the code.
	 */
	public static final String CSS_SPACE_AROUND_STR = "space-around";
	/**
	 * A "space-between" String with code 458.
	 */
	public static final String CSS_SPACE_BETWEEN_STR = "space-between";
	/**
	 * A "space-evenly" String with code 459.
	 */
	public static final String CSS_SPACE_EVENLY_STR = "space-evenly";
	/**
	 * A "legacy" String with code 468. Its table row sits among the flexbox rows but takes a
	 * number from the grid run, between "auto-flow" (467) and "self-start" (469).
	 */
	public static final String CSS_LEGACY_STR = "legacy";
	/**
	 * A "stretch" String with code 460, which directly follows "space-evenly" because "legacy" is
	 * numbered elsewhere.
	 */
	public static final String CSS_STRETCH_STR = "stretch";
	/**
	 * A "wrap" String with code 461.
	 */
	public static final String CSS_WRAP_STR = "wrap";
	/**
	 * A "wrap-reverse" String with code 462.
	 */
	public static final String CSS_WRAP_REVERSE_STR = "wrap-reverse";
	/**
	 * A "dense" String with code 463, the first of the grid rows.
	 */
	public static final String CSS_DENSE_STR = "dense";
	/**
	 * A "span" String with code 464.
	 */
	public static final String CSS_SPAN_STR = "span";
	/**
	 * An "auto-fill" String with code 465.
	 */
	public static final String CSS_AUTO_FILL_STR = "auto-fill";
	/**
	 * An "auto-fit" String with code 466.
	 */
	public static final String CSS_AUTO_FIT_STR = "auto-fit";
	/**
	 * An "auto-flow" String with code 467. The next grid keyword skips 468 because "legacy" holds
	 * it.
	 */
	public static final String CSS_AUTO_FLOW_STR = "auto-flow";
	/**
	 * A "self-start" String with code 469.
	 */
	public static final String CSS_SELF_START_STR = "self-start";
	/**
	 * A "self-end" String with code 470.
	 */
	public static final String CSS_SELF_END_STR = "self-end";
	/**
	 * A "first" String with code 471. It is a separate key from "first-letter", which has 406.
	 */
	public static final String CSS_FIRST_STR = "first";
	/**
	 * A "last" String with code 472.
	 */
	public static final String CSS_LAST_STR = "last";
	/**
	 * A "safe" String with code 473.
	 */
	public static final String CSS_SAFE_STR = "safe";
	/**
	 * An "unsafe" String with code 474.
	 */
	public static final String CSS_UNSAFE_STR = "unsafe";
	/**
	 * An "open" String with code 475.
	 */
	public static final String CSS_OPEN_STR = "open";
	/**
	 * A "closed" String with code 476.
	 */
	public static final String CSS_CLOSED_STR = "closed";
	/**
	 * An "ultra-condensed" String with code 477. The eight width keywords from here to
	 * "ultra-expanded" hold consecutive codes 477 to 484 in narrow-to-wide order.
	 */
	public static final String CSS_ULTRA_CONDENSED_STR = "ultra-condensed";
	/**
	 * An "extra-condensed" String with code 478.
	 */
	public static final String CSS_EXTRA_CONDENSED_STR = "extra-condensed";
	/**
	 * A "condensed" String with code 479.
	 */
	public static final String CSS_CONDENSED_STR = "condensed";
	/**
	 * A "semi-condensed" String with code 480.
	 */
	public static final String CSS_SEMI_CONDENSED_STR = "semi-condensed";
	/**
	 * A "semi-expanded" String with code 481.
	 */
	public static final String CSS_SEMI_EXPANDED_STR = "semi-expanded";
	/**
	 * An "expanded" String with code 482.
	 */
	public static final String CSS_EXPANDED_STR = "expanded";
	/**
	 * An "extra-expanded" String with code 483.
	 */
	public static final String CSS_EXTRA_EXPANDED_STR = "extra-expanded";
	/**
	 * An "ultra-expanded" String with code 484.
	 */
	public static final String CSS_ULTRA_EXPANDED_STR = "ultra-expanded";
	/**
	 * A "speed" String with code 485.
	 */
	public static final String CSS_SPEED_STR = "speed";
	/**
	 * A "quality" String with code 486.
	 */
	public static final String CSS_QUALITY_STR = "quality";
	/**
	 * A "disable" String with code 487.
	 */
	public static final String CSS_DISABLE_STR = "disable";
	/**
	 * An "enable" String with code 488.
	 */
	public static final String CSS_ENABLE_STR = "enable";
	/**
	 * A "min-content" String with code 489.
	 */
	public static final String CSS_MIN_CONTENT_STR = "min-content";
	/**
	 * A "max-content" String with code 490. The next number, 491, belongs to "-ro-from-font" in
	 * the font-size rows, so "closest-side" starts at 492.
	 */
	public static final String CSS_MAX_CONTENT_STR = "max-content";
	
	/**
	 * A "closest-side" String with code 492. Unlike most constants here, its name has no _STR
	 * suffix.
	 */
	public static final String CSS_CLOSEST_SIDE = "closest-side";
	/**
	 * A "farthest-side" String with code 493.
	 */
	public static final String CSS_FARTHEST_SIDE = "farthest-side";

	/**
	 * A "nonzero" String with code 494. The value has no dash even though the constant's name
	 * splits the word.
	 */
	public static final String CSS_NON_ZERO = "nonzero";
	/**
	 * An "evenodd" String with code 495.
	 */
	public static final String CSS_EVEN_ODD = "evenodd";

	/**
	 * A "multiply" String with code 496, the first of the compositing rows.
	 */
	public static final String CSS_MULTIPLY_STR = "multiply";
	/**
	 * A "screen" String with code 497.
	 */
	public static final String CSS_SCREEN_STR = "screen";
	/**
	 * An "overlay" String with code 498.
	 */
	public static final String CSS_OVERLAY_STR = "overlay";
	/**
	 * A "darken" String with code 499.
	 */
	public static final String CSS_DARKEN_STR = "darken";
	/**
	 * A "lighten" String with code 500.
	 */
	public static final String CSS_LIGHTEN_STR = "lighten";
	/**
	 * A "color-dodge" String with code 501.
	 */
	public static final String CSS_COLOR_DODGE_STR = "color-dodge";
	/**
	 * A "color-burn" String with code 502.
	 */
	public static final String CSS_COLOR_BURN_STR = "color-burn";
	/**
	 * A "hard-light" String with code 503.
	 */
	public static final String CSS_HARD_LIGHT_STR = "hard-light";
	/**
	 * A "soft-light" String with code 504.
	 */
	public static final String CSS_SOFT_LIGHT_STR = "soft-light";
	/**
	 * A "difference" String with code 505.
	 */
	public static final String CSS_DIFFERENCE_STR = "difference";
	/**
	 * An "exclusion" String with code 506.
	 */
	public static final String CSS_EXCLUSION_STR = "exclusion";
	/**
	 * A "hue" String with code 507.
	 */
	public static final String CSS_HUE_STR = "hue";
	/**
	 * A "saturation" String with code 508.
	 */
	public static final String CSS_SATURATION_STR = "saturation";
	/**
	 * A "luminosity" String with code 510. Code 509 goes to the CssProperty.COLOR row placed
	 * between it and "saturation".
	 */
	public static final String CSS_LUMINOSITY_STR = "luminosity";
	
	/**
	 * A "from-image" String with code 511.
	 */
	public static final String CSS_FROM_IMAGE_STR = "from-image";
	/**
	 * A "snap" String with code 512.
	 */
	public static final String CSS_SNAP_STR = "snap";
	/**
	 * A "flip" String with code 513.
	 */
	public static final String CSS_FLIP_STR = "flip";
	/**
	 * An "at" String with code 515. No row uses 514, so getCSSStringValue returns null for it.
	 */
	public static final String CSS_AT = "at";

	/**
	 * A "cyclic" String with code 516, the first of the list and counter rows.
	 */
	public static final String CSS_CYCLIC_STR = "cyclic";
	/**
	 * A "symbolic" String with code 517.
	 */
	public static final String CSS_SYMBOLIC_STR = "symbolic";
	/**
	 * An "alphabetic" String with code 518.
	 */
	public static final String CSS_ALPHABETIC_STR = "alphabetic";
	/**
	 * A "numeric" String with code 519.
	 */
	public static final String CSS_NUMERIC_STR = "numeric";
	/**
	 * An "additive" String with code 520.
	 */
	public static final String CSS_ADDITIVE_STR = "additive";
	/**
	 * An "extends" String with code 521.
	 */
	public static final String CSS_EXTENDS_STR = "extends";

	/**
	 * An "infinite" String with code 523. No row uses 522, so getCSSStringValue returns null for
	 * it.
	 */
	public static final String CSS_INFINITE_STR = "infinite";

	/**
	 * A "read-only" String with code 524.
	 */
	public static final String CSS_READ_ONLY_STR = "read-only";
	/**
	 * A "required" String with code 525.
	 */
	public static final String CSS_REQUIRED_STR = "required";
	/**
	 * A "no-export" String with code 526.
	 */
	public static final String CSS_NO_EXPORT_STR = "no-export";
	/**
	 * A "no-scroll" String with code 527.
	 */
	public static final String CSS_NO_SCROLL_STR = "no-scroll";
	/**
	 * A "multi-line" String with code 528.
	 */
	public static final String CSS_MULTI_LINE_STR = "multi-line";
	/**
	 * A "rich-text" String with code 529, currently the highest code in keywordCodes. The FORMAT
	 * in the constant's name is not part of the value.
	 */
	public static final String CSS_RICH_TEXT_FORMAT_STR = "rich-text";

	/**
	 * This table is declared above codeByKeyword and keywordByCode because static initializers run
	 * in textual order and both of those fields read it. Moved below them, they would see null
	 * while the class initializes. Codes here are not unique: five codes are shared by two
	 * keywords each, and the later row wins on the way back. Codes also skip 417 to 434, 468
	 * (which sits out of order under flexbox), 491 (used by "-ro-from-font" in the font-size
	 * group), 514 and 522. Giving a new row a code that is already used makes getCSSStringValue
	 * return the new string for the older keyword too. Every code must stay within 0 to 671 and
	 * every row must be a String followed by a Short, because buildKeywordByCode casts both.
	 */
	private static final Object[][] keywordCodes = {
			{ CSS_EMPTY_STR, new Short((short) 0) },
			{ CSS_NONE_STR, new Short((short) 1) },
			{ CSS_AUTO_STR, new Short((short) 2) },
			{ CSS_INHERIT_STR, new Short((short) 3) },
			{ CSS_INITIAL_STR, new Short((short) 4) },
			{ CSS_UNSET_STR, new Short((short) 5) },
			{ CSS_NORMAL_STR, new Short((short) 6) },
			{ CSS_TRUE_STR, new Short((short) 7) },
			{ CSS_FALSE_STR, new Short((short) 8) },

			{ CSS_ALICEBLUE_STR, new Short((short) 9) },
			{ CSS_ANTIQUEWHITE_STR, new Short((short) 10) },
			{ CSS_AQUA_STR, new Short((short) 11) },
			{ CSS_AQUAMARINE_STR, new Short((short) 12) },
			{ CSS_AZURE_STR, new Short((short) 13) },
			{ CSS_BEIGE_STR, new Short((short) 14) },
			{ CSS_BISQUE_STR, new Short((short) 15) },
			{ CSS_BLACK_STR, new Short((short) 16) },
			{ CSS_BLANCHEDALMOND_STR, new Short((short) 17) },
			{ CSS_BLUE_STR, new Short((short) 18) },
			{ CSS_BLUEVIOLET_STR, new Short((short) 19) },
			{ CSS_BROWN_STR, new Short((short) 20) },
			{ CSS_BURLYWOOD_STR, new Short((short) 21) },
			{ CSS_CADETBLUE_STR, new Short((short) 22) },
			{ CSS_CHARTREUSE_STR, new Short((short) 23) },
			{ CSS_CHOCOLATE_STR, new Short((short) 24) },
			{ CSS_CORAL_STR, new Short((short) 25) },
			{ CSS_CORNFLOWERBLUE_STR, new Short((short) 26) },
			{ CSS_CORNSILK_STR, new Short((short) 27) },
			{ CSS_CRIMSON_STR, new Short((short) 28) },
			{ CSS_CYAN_STR, new Short((short) 29) },
			{ CSS_DARKBLUE_STR, new Short((short) 30) },
			{ CSS_DARKCYAN_STR, new Short((short) 31) },
			{ CSS_DARKGOLDENROD_STR, new Short((short) 32) },
			{ CSS_DARKGRAY_STR, new Short((short) 33) },
			{ CSS_DARKGREEN_STR, new Short((short) 34) },
			{ CSS_DARKGREY_STR, new Short((short) 35) },
			{ CSS_DARKKHAKI_STR, new Short((short) 36) },
			{ CSS_DARKMAGENTA_STR, new Short((short) 37) },
			{ CSS_DARKOLIVEGREEN_STR, new Short((short) 38) },
			{ CSS_DARKORANGE_STR, new Short((short) 39) },
			{ CSS_DARKORCHID_STR, new Short((short) 40) },
			{ CSS_DARKRED_STR, new Short((short) 41) },
			{ CSS_DARKSALMON_STR, new Short((short) 42) },
			{ CSS_DARKSEAGREEN_STR, new Short((short) 43) },
			{ CSS_DARKSLATEBLUE_STR, new Short((short) 44) },
			{ CSS_DARKSLATEGRAY_STR, new Short((short) 45) },
			{ CSS_DARKSLATEGREY_STR, new Short((short) 46) },
			{ CSS_DARKTURQUOISE_STR, new Short((short) 47) },
			{ CSS_DARKVIOLET_STR, new Short((short) 48) },
			{ CSS_DEEPPINK_STR, new Short((short) 49) },
			{ CSS_DEEPSKYBLUE_STR, new Short((short) 50) },
			{ CSS_DIMGRAY_STR, new Short((short) 51) },
			{ CSS_DIMGREY_STR, new Short((short) 52) },
			{ CSS_DODGERBLUE_STR, new Short((short) 53) },
			{ CSS_FIREBRICK_STR, new Short((short) 54) },
			{ CSS_FLORALWHITE_STR, new Short((short) 55) },
			{ CSS_FORESTGREEN_STR, new Short((short) 56) },
			{ CSS_FUCHSIA_STR, new Short((short) 57) },
			{ CSS_GAINSBORO_STR, new Short((short) 58) },
			{ CSS_GHOSTWHITE_STR, new Short((short) 59) },
			{ CSS_GOLD_STR, new Short((short) 60) },
			{ CSS_GOLDENROD_STR, new Short((short) 61) },
			{ CSS_GRAY_STR, new Short((short) 62) },
			{ CSS_GREEN_STR, new Short((short) 63) },
			{ CSS_GREENYELLOW_STR, new Short((short) 64) },
			{ CSS_GREY_STR, new Short((short) 65) },
			{ CSS_HONEYDEW_STR, new Short((short) 66) },
			{ CSS_HOTPINK_STR, new Short((short) 67) },
			{ CSS_INDIANRED_STR, new Short((short) 68) },
			{ CSS_INDIGO_STR, new Short((short) 69) },
			{ CSS_IVORY_STR, new Short((short) 70) },
			{ CSS_KHAKI_STR, new Short((short) 71) },
			{ CSS_LAVENDER_STR, new Short((short) 72) },
			{ CSS_LAVENDERBLUSH_STR, new Short((short) 73) },
			{ CSS_LAWNGREEN_STR, new Short((short) 74) },
			{ CSS_LEMONCHIFFON_STR, new Short((short) 75) },
			{ CSS_LIGHTBLUE_STR, new Short((short) 76) },
			{ CSS_LIGHTCORAL_STR, new Short((short) 77) },
			{ CSS_LIGHTCYAN_STR, new Short((short) 78) },
			{ CSS_LIGHTGOLDENRODYELLOW_STR, new Short((short) 79) },
			{ CSS_LIGHTGRAY_STR, new Short((short) 80) },
			{ CSS_LIGHTGREEN_STR, new Short((short) 81) },
			{ CSS_LIGHTGREY_STR, new Short((short) 82) },
			{ CSS_LIGHTPINK_STR, new Short((short) 83) },
			{ CSS_LIGHTSALMON_STR, new Short((short) 84) },
			{ CSS_LIGHTSEAGREEN_STR, new Short((short) 85) },
			{ CSS_LIGHTSKYBLUE_STR, new Short((short) 86) },
			{ CSS_LIGHTSLATEGRAY_STR, new Short((short) 87) },
			{ CSS_LIGHTSLATEGREY_STR, new Short((short) 88) },
			{ CSS_LIGHTSTEELBLUE_STR, new Short((short) 89) },
			{ CSS_LIGHTYELLOW_STR, new Short((short) 90) },
			{ CSS_LIME_STR, new Short((short) 91) },
			{ CSS_LIMEGREEN_STR, new Short((short) 92) },
			{ CSS_LINEN_STR, new Short((short) 93) },
			{ CSS_MAGENTA_STR, new Short((short) 94) },
			{ CSS_MAROON_STR, new Short((short) 95) },
			{ CSS_MEDIUMAQUAMARINE_STR, new Short((short) 96) },
			{ CSS_MEDIUMBLUE_STR, new Short((short) 97) },
			{ CSS_MEDIUMORCHID_STR, new Short((short) 98) },
			{ CSS_MEDIUMPURPLE_STR, new Short((short) 99) },
			{ CSS_MEDIUMSEAGREEN_STR, new Short((short) 100) },
			{ CSS_MEDIUMSLATEBLUE_STR, new Short((short) 101) },
			{ CSS_MEDIUMSPRINGGREEN_STR, new Short((short) 102) },
			{ CSS_MEDIUMTURQUOISE_STR, new Short((short) 103) },
			{ CSS_MEDIUMVIOLETRED_STR, new Short((short) 104) },
			{ CSS_MIDNIGHTBLUE_STR, new Short((short) 105) },
			{ CSS_MINTCREAM_STR, new Short((short) 106) },
			{ CSS_MISTYROSE_STR, new Short((short) 107) },
			{ CSS_MOCCASIN_STR, new Short((short) 108) },
			{ CSS_NAVAJOWHITE_STR, new Short((short) 109) },
			{ CSS_NAVY_STR, new Short((short) 110) },
			{ CSS_OLDLACE_STR, new Short((short) 111) },
			{ CSS_OLIVE_STR, new Short((short) 112) },
			{ CSS_OLIVEDRAB_STR, new Short((short) 113) },
			{ CSS_ORANGE_STR, new Short((short) 114) },
			{ CSS_ORANGERED_STR, new Short((short) 115) },
			{ CSS_ORCHID_STR, new Short((short) 116) },
			{ CSS_PALEGOLDENROD_STR, new Short((short) 117) },
			{ CSS_PALEGREEN_STR, new Short((short) 118) },
			{ CSS_PALETURQUOISE_STR, new Short((short) 119) },
			{ CSS_PALEVIOLETRED_STR, new Short((short) 120) },
			{ CSS_PAPAYAWHIP_STR, new Short((short) 121) },
			{ CSS_PEACHPUFF_STR, new Short((short) 122) },
			{ CSS_PERU_STR, new Short((short) 123) },
			{ CSS_PINK_STR, new Short((short) 124) },
			{ CSS_PLUM_STR, new Short((short) 125) },
			{ CSS_POWDERBLUE_STR, new Short((short) 126) },
			{ CSS_PURPLE_STR, new Short((short) 127) },
			{ CSS_REBECCAPURPLE_STR, new Short((short) 128) },
			{ CSS_RED_STR, new Short((short) 129) },
			{ CSS_ROSYBROWN_STR, new Short((short) 130) },
			{ CSS_ROYALBLUE_STR, new Short((short) 131) },
			{ CSS_SADDLEBROWN_STR, new Short((short) 132) },
			{ CSS_SALMON_STR, new Short((short) 133) },
			{ CSS_SANDYBROWN_STR, new Short((short) 134) },
			{ CSS_SEAGREEN_STR, new Short((short) 135) },
			{ CSS_SEASHELL_STR, new Short((short) 136) },
			{ CSS_SIENNA_STR, new Short((short) 137) },
			{ CSS_SILVER_STR, new Short((short) 138) },
			{ CSS_SKYBLUE_STR, new Short((short) 139) },
			{ CSS_SLATEBLUE_STR, new Short((short) 140) },
			{ CSS_SLATEGRAY_STR, new Short((short) 141) },
			{ CSS_SLATEGREY_STR, new Short((short) 142) },
			{ CSS_SNOW_STR, new Short((short) 143) },
			{ CSS_SPRINGGREEN_STR, new Short((short) 144) },
			{ CSS_STEELBLUE_STR, new Short((short) 145) },
			{ CSS_TAN_STR, new Short((short) 146) },
			{ CSS_TEAL_STR, new Short((short) 147) },
			{ CSS_THISTLE_STR, new Short((short) 148) },
			{ CSS_TOMATO_STR, new Short((short) 149) },
			{ CSS_TURQUOISE_STR, new Short((short) 150) },
			{ CSS_VIOLET_STR, new Short((short) 151) },
			{ CSS_WHEAT_STR, new Short((short) 152) },
			{ CSS_WHITE_STR, new Short((short) 153) },
			{ CSS_WHITESMOKE_STR, new Short((short) 154) },
			{ CSS_YELLOW_STR, new Short((short) 155) },
			{ CSS_YELLOWGREEN_STR, new Short((short) 156) },
			{ CSS_RO_COMMENT_HIGHLIGHT_STR, new Short((short) 157) },
			{ CSS_RO_COMMENT_UNDERLINE_STR, new Short((short) 158) },
			{ CSS_RO_COMMENT_STRIKEOUT_STR, new Short((short) 159) },
			{ CSS_TRANSPARENT_STR, new Short((short) 160) },
			{ CSS_INVERT_STR, new Short((short) 161) },
			{ CSS_CURRENT_COLOR_STR.toLowerCase(), new Short((short) 162) },

			{ CSS_TOP_STR, new Short((short) 163) },
			{ CSS_RIGHT_STR, new Short((short) 164) },
			{ CSS_BOTTOM_STR, new Short((short) 165) },
			{ CSS_LEFT_STR, new Short((short) 166) },
			{ CSS_CENTER_STR, new Short((short) 167) },
			{ CSS_INLINE_START_STR, new Short((short) 168) },
			{ CSS_INLINE_END_STR, new Short((short) 169) },
			{ CSS_RO_INLINE_START_STR, new Short((short) 170) },
			{ CSS_RO_INLINE_END_STR, new Short((short) 171) },
			{ CSS_BLOCK_START_STR, new Short((short) 172) },
			{ CSS_BLOCK_END_STR, new Short((short) 173) },
			{ CSS_RO_BLOCK_START_STR, new Short((short) 174) },
			{ CSS_RO_BLOCK_END_STR, new Short((short) 175) },
			{ CSS_RECTO_STR, new Short((short) 176) },
			{ CSS_VERSO_STR, new Short((short) 177) },

			{ CSS_SCROLL_STR, new Short((short) 178) },
			{ CSS_FIXED_STR, new Short((short) 179) },

			{ CSS_REPEAT_STR, new Short((short) 180) },
			{ CSS_REPEAT_X_STR, new Short((short) 181) },
			{ CSS_REPEAT_Y_STR, new Short((short) 182) },
			{ CSS_ROUND_STR, new Short((short) 183) },
			{ CSS_NO_REPEAT_STR, new Short((short) 184) },

			{ CSS_BORDER_BOX_STR, new Short((short) 185) },
			{ CSS_PADDING_BOX_STR, new Short((short) 186) },
			{ CSS_CONTENT_BOX_STR, new Short((short) 187) },
			{ CSS_MARGIN_BOX_STR, new Short((short) 188) },
			{ CSS_FILL_BOX_STR, new Short((short) 189) },
			
			{ CSS_COVER_STR, new Short((short) 190) },
			{ CSS_CONTAIN_STR, new Short((short) 191) },
			{ CSS_DOTTED_STR, new Short((short) 192) },
			{ CSS_DASHED_STR, new Short((short) 193) },
			{ CSS_SOLID_STR, new Short((short) 194) },
			{ CSS_DOUBLE_STR, new Short((short) 195) },
			{ CSS_GROOVE_STR, new Short((short) 196) },
			{ CSS_RIDGE_STR, new Short((short) 197) },
			{ CSS_INSET_STR, new Short((short) 198) },
			{ CSS_OUTSET_STR, new Short((short) 199) },
			{ CSS_THIN_STR, new Short((short) 200) },
			{ CSS_MEDIUM_STR, new Short((short) 201) },
			{ CSS_THICK_STR, new Short((short) 202) },
			{ CSS_BOTH_STR, new Short((short) 203) },
			{ CSS_OPEN_QUOTE_STR, new Short((short) 204) },
			{ CSS_CLOSE_QUOTE_STR, new Short((short) 205) },
			{ CSS_NO_OPEN_QUOTE_STR, new Short((short) 206) },
			{ CSS_NO_CLOSE_QUOTE_STR, new Short((short) 207) },
			{ CSS_SPACE_STR, new Short((short) 208) },
			{ CSS_CROSSHAIR_STR, new Short((short) 209) },
			{ CSS_DEFAULT_STR, new Short((short) 210) },
			{ CSS_POINTER_STR, new Short((short) 211) },
			{ CSS_MOVE_STR, new Short((short) 212) },
			{ CSS_N_RESIZE_STR, new Short((short) 213) },
			{ CSS_E_RESIZE_STR, new Short((short) 214) },
			{ CSS_S_RESIZE_STR, new Short((short) 215) },
			{ CSS_W_RESIZE_STR, new Short((short) 216) },
			{ CSS_NE_RESIZE_STR, new Short((short) 217) },
			{ CSS_NW_RESIZE_STR, new Short((short) 218) },
			{ CSS_SE_RESIZE_STR, new Short((short) 219) },
			{ CSS_SW_RESIZE_STR, new Short((short) 220) },
			{ CSS_TEXT_STR, new Short((short) 221) },
			{ CSS_WAIT_STR, new Short((short) 222) },
			{ CSS_HELP_STR, new Short((short) 223) },
			{ CSS_PROGRESS_STR, new Short((short) 224) },
			{ CSS_LTR_STR, new Short((short) 225) },
			{ CSS_RTL_STR, new Short((short) 226) },
			{ CSS_HORIZONTAL_TB_STR, new Short((short) 227) },
			{ CSS_VERTICAL_RL_STR, new Short((short) 228) },
			{ CSS_VERTICAL_LR_STR, new Short((short) 229) },
			{ CSS_INLINE_STR, new Short((short) 230) },
			{ CSS_BLOCK_STR, new Short((short) 231) },
			{ CSS_LIST_ITEM_STR, new Short((short) 232) },
			{ CSS_RUN_IN_STR, new Short((short) 233) },
			{ CSS_INLINE_BLOCK_STR, new Short((short) 234) },
			{ CSS_TABLE_STR, new Short((short) 235) },
			{ CSS_INLINE_TABLE_STR, new Short((short) 236) },
			{ CSS_TABLE_HEADER_GROUP_STR, new Short((short) 237) },
			{ CSS_TABLE_FOOTER_GROUP_STR, new Short((short) 238) },
			{ CSS_TABLE_ROW_STR, new Short((short) 239) },
			{ CSS_TABLE_ROW_GROUP_STR, new Short((short) 240) },
			{ CSS_TABLE_COLUMN_STR, new Short((short) 241) },
			{ CSS_TABLE_COLUMN_GROUP_STR, new Short((short) 242) },
			{ CSS_TABLE_CELL_STR, new Short((short) 243) },
			{ CSS_TABLE_CAPTION_STR, new Short((short) 244) },
			{ CSS_FLEX_STR, new Short((short) 245) },
			{ CSS_INLINE_FLEX_STR, new Short((short) 246) },
			{ CSS_GRID_STR, new Short((short) 247) },
			{ CSS_INLINE_GRID_STR, new Short((short) 248) },
			{ CSS_SHOW_STR, new Short((short) 249) },
			{ CSS_HIDE_STR, new Short((short) 250) },

			// FONT-SIZE
			{ CSS_XX_SMALL_STR, new Short((short) 253) },
			{ CSS_X_SMALL_STR, new Short((short) 252) },
			{ CSS_SMALL_STR, new Short((short) 251) },
			{ CSS_LARGE_STR, new Short((short) 254) },
			{ CSS_X_LARGE_STR, new Short((short) 255) },
			{ CSS_XX_LARGE_STR, new Short((short) 256) },
			{ CSS_SMALLER_STR, new Short((short) 257) },
			{ CSS_LARGER_STR, new Short((short) 258) },
			{ CSS_RO_FROM_FONT_STR, new Short((short) 491) },

			{ CSS_ITALIC_STR, new Short((short) 259) },
			{ CSS_OBLIQUE_STR, new Short((short) 260) },
			{ CSS_SMALL_CAPS_STR, new Short((short) 261) },

			{ CSS_LIGHTER_STR, new Short((short) 262) },
			{ CSS_BOLD_STR, new Short((short) 263) },
			{ CSS_BOLDER_STR, new Short((short) 264) },

			{ CSS_CAPTION_STR, new Short((short) 265) },
			{ CSS_ICON_STR, new Short((short) 266) },
			{ CSS_MENU_STR, new Short((short) 267) },
			{ CSS_MESSAGE_BOX_STR, new Short((short) 268) },
			{ CSS_SMALL_CAPTION_STR, new Short((short) 269) },
			{ CSS_STATUS_BAR_STR, new Short((short) 270) },
			{ CSS_MANUAL_STR, new Short((short) 271) },

			{ CSS_DISC_STR, new Short((short) 272) },
			{ CSS_CIRCLE_STR, new Short((short) 273) },
			{ CSS_SQUARE_STR, new Short((short) 274) },
			{ CSS_BOX_STR, new Short((short) 275) },
			{ CSS_CHECK_STR, new Short((short) 276) },
			{ CSS_DIAMOND_STR, new Short((short) 277) },
			{ CSS_HYPHEN_STR, new Short((short) 278) },

			{ CSS_LOWER_ROMAN_STR, new Short((short) 279) },
			{ CSS_UPPER_ROMAN_STR, new Short((short) 280) },
			{ CSS_ARMENIAN_STR, new Short((short) 282) },
			{ CSS_LOWER_ARMENIAN_STR, new Short((short) 281) },
			{ CSS_UPPER_ARMENIAN_STR, new Short((short) 282) },
			{ CSS_GEORGIAN_STR, new Short((short) 287) },
			{ CSS_JAPANESE_FORMAL_STR, new Short((short) 283) },
			{ CSS_JAPANESE_INFORMAL_STR, new Short((short) 284) },
			{ CSS_SIMP_CHINESE_FORMAL_STR, new Short((short) 285) },
			{ CSS_SIMP_CHINESE_INFORMAL_STR, new Short((short) 286) },
			{ CSS_DECIMAL_STR, new Short((short) 288) },
			{ CSS_DECIMAL_LEADING_ZERO_STR, new Short((short) 289) },

			{ CSS_BINARY_STR, new Short((short) 290) },
			{ CSS_OCTAL_STR, new Short((short) 291) },
			{ CSS_LOWER_HEXADECIMAL_STR, new Short((short) 292) },
			{ CSS_UPPER_HEXADECIMAL_STR, new Short((short) 293) },
			{ CSS_SUPER_DECIMAL_STR, new Short((short) 294) },
			{ CSS_ARABIC_INDIC_STR, new Short((short) 295) },
			{ CSS_BENGALI_STR, new Short((short) 296) },
			{ CSS_CAMBODIAN_STR, new Short((short) 297) },
			{ CSS_DEVANAGARI_STR, new Short((short) 298) },
			{ CSS_KHMER_STR, new Short((short) 297) },
			{ CSS_GUJARATI_STR, new Short((short) 299) },
			{ CSS_GURMUKHI_STR, new Short((short) 300) },
			{ CSS_KANNADA_STR, new Short((short) 301) },
			{ CSS_LAO_STR, new Short((short) 302) },
			{ CSS_MALAYALAM_STR, new Short((short) 303) },
			{ CSS_MONGOLIAN_STR, new Short((short) 304) },
			{ CSS_MYANMAR_STR, new Short((short) 305) },
			{ CSS_ORIYA_STR, new Short((short) 306) },
			{ CSS_PERSIAN_STR, new Short((short) 307) },
			{ CSS_URDU_STR, new Short((short) 307) },
			{ CSS_TELUGU_STR, new Short((short) 308) },
			{ CSS_TIBETAN_STR, new Short((short) 309) },
			{ CSS_THAI_STR, new Short((short) 310) },
			{ CSS_LOWER_LATIN_STR, new Short((short) 311) },
			{ CSS_LOWER_ALPHA_STR, new Short((short) 311) },
			{ CSS_UPPER_LATIN_STR, new Short((short) 312) },
			{ CSS_UPPER_ALPHA_STR, new Short((short) 312) },
			{ CSS_LOWER_GREEK_STR, new Short((short) 313) },
			{ CSS_UPPER_GREEK_STR, new Short((short) 314) },
			{ CSS_HIRAGANA_STR, new Short((short) 315) },
			{ CSS_KATAKANA_STR, new Short((short) 316) },
			{ CSS_HIRAGANA_IROHA_STR, new Short((short) 317) },
			{ CSS_KATAKANA_IROHA_STR, new Short((short) 318) },
			{ CSS_ASTERISKS_STR, new Short((short) 319) },
			{ CSS_FOOTNOTES_STR, new Short((short) 320) },
			{ CSS_ETHIOPIC_NUMERIC_STR, new Short((short) 321) },
			{ CSS_RO_DASHED_SPELLED_OUT_EN_STR, new Short((short) 322) },
			{ CSS_RO_DASHED_SPELLED_OUT_DE_STR, new Short((short) 323) },
			{ CSS_RO_DASHED_SPELLED_OUT_FR_STR, new Short((short) 324) },
			{ CSS_RO_DASHED_SPELLED_OUT_EN_ORDINAL_STR, new Short((short) 325) },

			{ CSS_INSIDE_STR, new Short((short) 326) },
			{ CSS_OUTSIDE_STR, new Short((short) 327) },

			{ CSS_SEPARATE_STR, new Short((short) 328) },
			{ CSS_COLLAPSE_STR, new Short((short) 329) },

			{ CSS_VISIBLE_STR, new Short((short) 330) },
			{ CSS_HIDDEN_STR, new Short((short) 331) },
			{ CssProperty.CLIP.toString(), new Short((short) 332) },
			{ CSS_ALWAYS_STR, new Short((short) 333) },
			{ CSS_AVOID_STR, new Short((short) 334) },
			{ CSS_STATIC_STR, new Short((short) 335) },
			{ CSS_RELATIVE_STR, new Short((short) 336) },
			{ CSS_ABSOLUTE_STR, new Short((short) 337) },
			{ CSS_RUNNING_STR, new Short((short) 338) },
			{ CSS_A10_STR, new Short((short) 339) },
			{ CSS_A9_STR, new Short((short) 340) },
			{ CSS_A8_STR, new Short((short) 341) },
			{ CSS_A7_STR, new Short((short) 342) },
			{ CSS_A6_STR, new Short((short) 343) },
			{ CSS_A5_STR, new Short((short) 344) },
			{ CSS_A4_STR, new Short((short) 345) },
			{ CSS_A3_STR, new Short((short) 346) },
			{ CSS_A2_STR, new Short((short) 347) },
			{ CSS_A1_STR, new Short((short) 348) },
			{ CSS_A0_STR, new Short((short) 349) },
			{ CSS_B10_STR, new Short((short) 350) },
			{ CSS_B9_STR, new Short((short) 351) },
			{ CSS_B8_STR, new Short((short) 352) },
			{ CSS_B7_STR, new Short((short) 353) },
			{ CSS_B6_STR, new Short((short) 354) },
			{ CSS_B5_STR, new Short((short) 355) },
			{ CSS_B4_STR, new Short((short) 356) },
			{ CSS_B3_STR, new Short((short) 357) },
			{ CSS_B2_STR, new Short((short) 358) },
			{ CSS_B1_STR, new Short((short) 359) },
			{ CSS_C10_STR, new Short((short) 360) },
			{ CSS_C9_STR, new Short((short) 361) },
			{ CSS_C8_STR, new Short((short) 362) },
			{ CSS_C7_STR, new Short((short) 363) },
			{ CSS_C6_STR, new Short((short) 364) },
			{ CSS_C5_STR, new Short((short) 365) },
			{ CSS_C4_STR, new Short((short) 366) },
			{ CSS_C3_STR, new Short((short) 367) },
			{ CSS_C2_STR, new Short((short) 368) },
			{ CSS_C1_STR, new Short((short) 369) },
			{ CSS_LETTER_STR, new Short((short) 370) },
			{ CSS_LEGAL_STR, new Short((short) 371) },
			{ CSS_LEDGER_STR, new Short((short) 372) },
			{ CSS_INVOICE_STR, new Short((short) 373) },
			{ CSS_EXECUTIVE_STR, new Short((short) 374) },
			{ CSS_BROADSHEET_STR, new Short((short) 375) },
			{ CSS_PORTRAIT_STR, new Short((short) 376) },
			{ CSS_LANDSCAPE_STR, new Short((short) 377) },
			
			{ CSS_START_STR, new Short((short) 378) },
			{ CSS_END_STR, new Short((short) 379) },
			{ CSS_JUSTIFY_STR, new Short((short) 380) },
			{ CSS_JUSTIFY_ALL_STR, new Short((short) 381) },
			{ CSS_MATCH_PARENT_STR, new Short((short) 382) },

			{ CSS_UNDERLINE_STR, new Short((short) 383) },
			{ CSS_OVERLINE_STR, new Short((short) 384) },
			{ CSS_LINE_THROUGH_STR, new Short((short) 385) },
			{ CSS_BLINK_STR, new Short((short) 386) },

			{ CSS_CAPITALIZE_STR, new Short((short) 387) },
			{ CSS_UPPERCASE_STR, new Short((short) 388) },
			{ CSS_LOWERCASE_STR, new Short((short) 389) },

			{ CSS_EMBED_STR, new Short((short) 390) },
			{ CSS_BIDI_OVERRIDE_STR, new Short((short) 391) },
			{ CSS_ISOLATE_STR, new Short((short) 392) },
			{ CSS_ISOLATE__OVERRIDE_STR, new Short((short) 393) },
			{ CSS_PLAINTEXT_STR, new Short((short) 394) },

			{ CSS_BASELINE_STR, new Short((short) 395) },
			{ CSS_SUB_STR, new Short((short) 396) },
			{ CSS_SUPER_STR, new Short((short) 397) },
			{ CSS_TEXT_TOP_STR, new Short((short) 398) },
			{ CSS_MIDDLE_STR, new Short((short) 399) },
			{ CSS_TEXT_BOTTOM_STR, new Short((short) 400) },

			{ CSS_PRE_STR, new Short((short) 401) },
			{ CSS_NOWRAP_STR, new Short((short) 402) },
			{ CSS_PRE_WRAP_STR, new Short((short) 403) },
			{ CSS_PRE_LINE_STR, new Short((short) 404) },

			{ CSS_SELF_STR, new Short((short) 405) },
			{ CSS_FIRST_LETTER_STR, new Short((short) 406) },
			{ CSS_BEFORE_STR, new Short((short) 407) },
			{ CSS_AFTER_STR, new Short((short) 408) },
			{ CSS_PAGE_STR, new Short((short) 409) },
			{ CSS_MULTICOL_STR, new Short((short) 410) },
			{ CSS_NEXT_STR, new Short((short) 411) },
			{ CSS_FOOTNOTE_STR, new Short((short) 412) },
			{ CSS_SIDENOTE_STR, new Short((short) 413) },

			{ CSS_BREAK_WORD_STR, new Short((short) 414) },
			{ CSS_ANYWHERE_STR, new Short((short) 415) },
			{ CSS_ELLIPSIS_STR, new Short((short) 416) },

			// Font Formats
			{ CSS_FONT_FORMAT_WOFF, new Short((short) 435) },
			{ CSS_FONT_FORMAT_TRUETYPE, new Short((short) 436) },
			{ CSS_FONT_FORMAT_OPENTYPE, new Short((short) 437) },
			{ CSS_FONT_FORMAT_EMBEDDED_OPENTYPE, new Short((short) 438) },
			{ CSS_FONT_FORMAT_SVG, new Short((short) 439) },

			// Preserve simple 3D transformations (CSS-TRANSFORMS, CSS-TRANSFORMS-2)
			{ CSS_FLAT_STR, new Short((short) 440) },
			{ CSS_PRESERVE_3D_STR, new Short((short) 441) },

			// CSS-IMAGES
			{ CSS_FILL_STR, new Short((short) 442) },
			{ CSS_SCALE_DOWN_STR, new Short((short) 443) },

			// CSS-BREAK
			{ CSS_COLUMN_STR, new Short((short) 444) },
			{ CSS_REGION_STR, new Short((short) 445) },
			{ CSS_AVOID_PAGE_STR, new Short((short) 446) },
			{ CSS_AVOID_COLUMN_STR, new Short((short) 447) },
			{ CSS_AVOID_REGION_STR, new Short((short) 448) },

			{ CSS_AVOID_REGION_STR, new Short((short) 448) },
			{ CSS_SLICE_STR, new Short((short) 449) },
			{ CSS_CLONE_STR, new Short((short) 450) },

			// CSS-FLEXBOX
			{ CSS_COLUMN_REVERSE_STR, new Short((short) 451) },
			{ CSS_CONTENT_STR, new Short((short) 452) },
			{ CSS_FLEX_END_STR, new Short((short) 453) },
			{ CSS_FLEX_START_STR, new Short((short) 454) },
			{ CSS_ROW_STR, new Short((short) 455) },
			{ CSS_ROW_REVERSE_STR, new Short((short) 456) },
			{ CSS_SPACE_AROUND_STR, new Short((short) 457) },
			{ CSS_SPACE_BETWEEN_STR, new Short((short) 458) },
			{ CSS_SPACE_EVENLY_STR, new Short((short) 459) },
			{ CSS_LEGACY_STR, new Short((short) 468) },
			{ CSS_STRETCH_STR, new Short((short) 460) },
			{ CSS_WRAP_STR, new Short((short) 461) },
			{ CSS_WRAP_REVERSE_STR, new Short((short) 462) },

			// CSS-GRID
			{ CSS_DENSE_STR, new Short((short) 463) },
			{ CSS_SPAN_STR, new Short((short) 464) },
			{ CSS_AUTO_FILL_STR, new Short((short) 465) },
			{ CSS_AUTO_FIT_STR, new Short((short) 466) },
			{ CSS_AUTO_FLOW_STR, new Short((short) 467) },
			{ CSS_SELF_START_STR, new Short((short) 469) },
			{ CSS_SELF_END_STR, new Short((short) 470) },
			{ CSS_FIRST_STR, new Short((short) 471) },
			{ CSS_LAST_STR, new Short((short) 472) },
			{ CSS_SAFE_STR, new Short((short) 473) },
			{ CSS_UNSAFE_STR, new Short((short) 474) },
			{ CSS_OPEN_STR, new Short((short) 475) },
			{ CSS_CLOSED_STR, new Short((short) 476) },

			// CSS-FONTS
			{ CSS_ULTRA_CONDENSED_STR, new Short((short) 477) },
			{ CSS_EXTRA_CONDENSED_STR, new Short((short) 478) },
			{ CSS_CONDENSED_STR, new Short((short) 479) },
			{ CSS_SEMI_CONDENSED_STR, new Short((short) 480) },
			{ CSS_SEMI_EXPANDED_STR, new Short((short) 481) },
			{ CSS_EXPANDED_STR, new Short((short) 482) },
			{ CSS_EXTRA_EXPANDED_STR, new Short((short) 483) },
			{ CSS_ULTRA_EXPANDED_STR, new Short((short) 484) },

			{ CSS_SPEED_STR, new Short((short) 485) },
			{ CSS_QUALITY_STR, new Short((short) 486) },

			{ CSS_DISABLE_STR, new Short((short) 487) },
			{ CSS_ENABLE_STR, new Short((short) 488) },

			// CSS-SIZING
			{ CSS_MIN_CONTENT_STR, new Short((short) 489) },
			{ CSS_MAX_CONTENT_STR, new Short((short) 490) },

			{ CSS_CLOSEST_SIDE, new Short((short) 492) },
			{ CSS_FARTHEST_SIDE, new Short((short) 493) },

			{ CSS_NON_ZERO, new Short((short) 494) },
			{ CSS_EVEN_ODD, new Short((short) 495) },

			// CSS-COMPOSITING
			{ CSS_MULTIPLY_STR, new Short((short) 496) },
			{ CSS_SCREEN_STR, new Short((short) 497) },
			{ CSS_OVERLAY_STR, new Short((short) 498) },
			{ CSS_DARKEN_STR, new Short((short) 499) },
			{ CSS_LIGHTEN_STR, new Short((short) 500) },
			{ CSS_COLOR_DODGE_STR, new Short((short) 501) },
			{ CSS_COLOR_BURN_STR, new Short((short) 502) },
			{ CSS_HARD_LIGHT_STR, new Short((short) 503) },
			{ CSS_SOFT_LIGHT_STR, new Short((short) 504) },
			{ CSS_DIFFERENCE_STR, new Short((short) 505) },
			{ CSS_EXCLUSION_STR, new Short((short) 506) },
			{ CSS_HUE_STR, new Short((short) 507) },
			{ CSS_SATURATION_STR, new Short((short) 508) },
			{ CssProperty.COLOR.toString(), new Short((short) 509) },
			{ CSS_LUMINOSITY_STR, new Short((short) 510) },

			{ CSS_FROM_IMAGE_STR, new Short((short) 511) },
			{ CSS_SNAP_STR, new Short((short) 512) },
			{ CSS_FLIP_STR, new Short((short) 513) },
			{ CSS_AT, new Short((short) 515) },
			// CSS LISTS AND COUNTERS
			{ CSS_CYCLIC_STR, new Short((short) 516) },
			{ CSS_SYMBOLIC_STR, new Short((short) 517) },
			{ CSS_ALPHABETIC_STR, new Short((short) 518) },
			{ CSS_NUMERIC_STR, new Short((short) 519) },
			{ CSS_ADDITIVE_STR, new Short((short) 520) },
			{ CSS_EXTENDS_STR, new Short((short) 521) },
			// CSS ANIMATIONS
			{ CSS_INFINITE_STR, new Short((short) 523) },

			{ CSS_READ_ONLY_STR, new Short((short) 524) },
			{ CSS_REQUIRED_STR, new Short((short) 525) },
			{ CSS_NO_EXPORT_STR, new Short((short) 526) },
			{ CSS_NO_SCROLL_STR, new Short((short) 527) },
			{ CSS_MULTI_LINE_STR, new Short((short) 528) },
			{ CSS_RICH_TEXT_FORMAT_STR, new Short((short) 529) },

	};

	/**
	 * A {@link Map} of the normalized keyword strings to numeric constants.
	 */
	private static final Map<String, Short> codeByKeyword = makeMap(keywordCodes);
	/**
	 * A lookup table for the string keywords by numeric constant, populated
	 * from {@link #keywordCodes}.
	 */
	private static final String[] keywordByCode = buildKeywordByCode();

	/**
	 * Returns the internal numeric value for the keyword.
	 * @param keyword any of the {@code CSS_}<i>KEYWORD</i> values
	 * @return the numeric keyword code
	 */
	public static short getCSSNumericalValue(String keyword) {
		// The keyword is lowercased before anything else, so "Red", "RED" and "red" all find code
		// 129. This is also why the "currentColor" row is stored as
		// CSS_CURRENT_COLOR_STR.toLowerCase(): a mixed-case key could never match a lowercased
		// lookup. A null keyword throws NullPointerException here.
		keyword = CSSParserToolkit.dashRoVendorPrefixCase(keyword.toLowerCase());
		// A miss here is not an error yet; it falls through to lookupNumericalValue. Only the
		// dashed "-ro-" forms have rows in keywordCodes. The deprecated undashed constants such as
		// CSS_COMMENT_HIGHLIGHT_STR and CSS_RO_SPELLED_OUT_EN_STR have none of their own.
		Short keywordNumber = codeByKeyword.get(keyword);
		// Whatever lookupNumericalValue returns for an unknown keyword is passed through
		// unchanged. A round trip through both methods is not always the identity. The "armenian"
		// row carries 282, and 282 reads back as "upper-armenian". Likewise "cambodian" becomes
		// 297, which reads back as "khmer".
		return (keywordNumber == null) ? lookupNumericalValue(keyword) : keywordNumber.shortValue();
	}

	/**
	 * Returns the {@code CSS_}<i>VALUE</i>_{@code _STR} {@link String} value
	 * for the given numeric keyword code.
	 * @param keywordCode any of the numeric keyword codes
	 * @return the given keyword's string value, or if not available, {@code null}
	 */
	public static String getCSSStringValue(short keywordCode) {
		// The upper bound must match the length of keywordByCode. Codes below 1 return null, and
		// that includes 0, so the row for CSS_EMPTY_STR can only be reached from the string side.
		// Codes inside the range that no row uses also return null, because the array slot was
		// never filled. For example, 420 (from the unused run 417 to 434), 514, 522 and anything
		// from 530 to 671 all give null.
		return (((keywordCode < 1) || (keywordCode >= 672))) ? null
				: keywordByCode[keywordCode];
	}

	/**
	 * Returns the keywords, for lookup by code.
	 * @return a lookup table of numeric keyword codes to keyword strings
	 */
	private static String[] buildKeywordByCode() {
		// The 672 here and the 672 in getCSSStringValue must stay equal and above the highest code
		// in keywordCodes, which is currently 529. Adding a row with a code of 672 or more needs
		// both numbers raised. Otherwise class initialization fails in the loop below.
		String[] keywordByCode = new String[672];
		// Rows are copied in table order, so when two rows share a code, the later row's string is
		// the one read back. Five codes are shared this way: 282 reads back as "upper-armenian"
		// (not "armenian"), 297 as "khmer" (not "cambodian"), 307 as "urdu" (not "persian"), 311
		// as "lower-alpha" (not "lower-latin") and 312 as "upper-alpha" (not "upper-latin").
		// Reordering those rows changes what getCSSStringValue returns for them. The repeated
		// "avoid-region" row carries the same code, 448, both times, so it changes nothing here.
		for (int i = 0; i < keywordCodes.length; ++i) {
			// The row's code is the array index and its string is the value. Every row must
			// therefore hold a String and a Short, or the casts throw ClassCastException. A code
			// below 0 or at or above 672 throws ArrayIndexOutOfBoundsException. Either failure
			// happens during class initialization, so the whole class becomes unusable rather than
			// just one lookup.
			keywordByCode[((Short)keywordCodes[i][1]).shortValue()] = (String)keywordCodes[i][0];
		}
		// The same array is shared by every call to getCSSStringValue. Only single elements, which
		// are immutable Strings, ever leave this class.
		return keywordByCode;
	}
}
