/*
 * Gathers, as interface constants, the spellings of CSS function names and function keywords, two
 * short type codes, and lookup arrays over some of those names. Interface fields are implicitly
 * public, static and final, so the fields declared without modifiers are constants like the rest.
 * Each name is a plain string, so a case-sensitive comparison matches the camel-case transform
 * names and "-ro-contextColor" only with that exact casing. FUNCTION_NAMES_WITH_SPECIAL_CASING
 * lists the eight X and Y transform variants written that way.
 */
package com.dallator.css.dom;

public interface CSSFunctionConstants {

	/**
	 * Two type codes at the top of the short range: 32767 is Short.MAX_VALUE and the
	 * sub-expression code is one below it.
	 */
	short				CSS_FUNCTION							= 32767;
	short				CSS_SUB_EXPRESSION						= 32766;

	/**
	 * Lowercase color function names, most of which reappear in COLOR_FUNCTION_NAMES below.
	 */
	public static final String		RGB_FUNCTION_NAME						= "rgb";
	public static final String		RGBA_FUNCTION_NAME						= "rgba";
	public static final String		CMYK_FUNCTION_NAME						= "cmyk";
	public static final String		GRAY_FUNCTION_NAME						= "gray";
	public static final String		GREY_FUNCTION_NAME						= "grey";
	public static final String		HSL_FUNCTION_NAME						= "hsl";
	public static final String		HSLA_FUNCTION_NAME						= "hsla";
	
	
	/**
	 * Prefixed color function names; they are the last three entries of COLOR_FUNCTION_NAMES.
	 */
	public static final String RO_SPOT_FUNCTION_NAME = "-ro-spot";
	public static final String RO_SEPARATION_FUNCTION_NAME = "-ro-separation";
	public static final String RO_CONTEXT_COLOR_FUNCTION_NAME = "-ro-contextColor";

	/**
	 * Nine color function names whose order must match the counts in COLOR_FUNCTION_COMPONENTS.
	 */
	public static final String[] COLOR_FUNCTION_NAMES = new String[] { RGBA_FUNCTION_NAME, CMYK_FUNCTION_NAME, GRAY_FUNCTION_NAME, GREY_FUNCTION_NAME, HSL_FUNCTION_NAME, HSLA_FUNCTION_NAME, RO_SPOT_FUNCTION_NAME, RO_SEPARATION_FUNCTION_NAME, RO_CONTEXT_COLOR_FUNCTION_NAME };
	/**
	 * Read by index alongside COLOR_FUNCTION_NAMES, so both arrays hold nine entries in the same
	 * order: index 1 pairs "cmyk" with 4, index 2 pairs "gray" with 1, index 4 pairs "hsl" with 3
	 * and index 8 pairs "-ro-contextColor" with 1. Inserting a name without its count shifts every
	 * later pair.
	 */
	public static final int[] COLOR_FUNCTION_COMPONENTS = new int[] { 4, 4, 1, 1, 3, 4, 3, 3 , 1 };

	/**
	 * Names of content functions: leader, the target-counter family, target-text, string, running
	 * and element.
	 */
	public static final String	CSS_LEADER_FUNCTION_NAME				= "leader";
	public static final String	CSS_TARGET_COUNTER_FUNCTION_NAME		= "target-counter";
	public static final String	CSS_TARGET_COUNTERS_FUNCTION_NAME		= "target-counters";
	public static final String	CSS_TARGET_TEXT_FUNCTION_NAME			= "target-text";
	public static final String	CSS_STRING_FUNCTION_NAME				= "string";
	public static final String	CSS_RUNNING_FUNCTION_NAME				= "running";
	public static final String	CSS_ELEMENT_FUNCTION_NAME				= "element";

	/**
	 * Keyword strings grouped with the string function; all are lowercase, and the last one
	 * carries the "-ro-" prefix.
	 */
	public static final String	FUNCTION_STRING_KEYWORD_FIRST			= "first";
	public static final String	FUNCTION_STRING_KEYWORD_START			= "start";
	public static final String	FUNCTION_STRING_KEYWORD_LAST			= "last";
	public static final String	FUNCTION_STRING_KEYWORD_FIRST_EXCEPT	= "first-except";
	public static final String FUNCTION_STRING_KEYWORD_RO_CONTINUOUS = "-ro-continuous";

	/**
	 * Names for the local and format functions and for the html, xhtml, htmlurl and xhtmlurl
	 * functions.
	 */
	public static final String	CSS_LOCAL_FUNCTION_NAME					= "local";
	public static final String	CSS_FORMAT_FUNCTION_NAME				= "format";
	public static final String	HTML_FUNCTION_NAME						= "html";
	public static final String	XHTML_FUNCTION_NAME						= "xhtml";
	public static final String	HTMLURL_FUNCTION_NAME					= "htmlurl";
	public static final String	XHTMLURL_FUNCTION_NAME					= "xhtmlurl";

	/**
	 * These four omit modifiers but, being interface fields, are still public static final
	 * constants.
	 */
	String						ATTR_FUNCTION_NAME						= "attr";
	String RO_ATTR_FUNCTION_NAME ="-ro-attr";
	String RO_ATTR_DATE_FUNCTION_NAME ="-ro-attr-date";
	String RO_ATTR_ANCESTOR_FUNCTION_NAME = "-ro-attr-ancestor";
	/**
	 * Counter-offset names; both begin with "-ro-" like the other prefixed names here.
	 */
	public static final String	RO_COUNTER_OFFSET_FUNCTION_NAME		= "-ro-counter-offset";
	public static final String	RO_TARGET_COUNTER_OFFSET_FUNCTION_NAME		= "-ro-target-counter-offset";
	/**
	 * The two AttrValue fields hold identical text, as do the two AttrByUnit fields, so either
	 * name of a pair matches the same string. Unlike the other names, they begin with an uppercase
	 * letter.
	 */
	String						ATTR_VALUE_FUNCTION_NAME						= "AttrValue";
	String						ATTR_BY_UNIT_FUNCTION_NAME						= "AttrByUnit";
	String						ATTR_VALUE						= "AttrValue";
	String						ATTR_BY_UNIT						= "AttrByUnit";
	
	// Custom Gradient functions
	public static final String	RO_LINEAR_GRADIENT_FUNCTION_NAME = "-ro-linear-gradient";
	/**
	 * Each prefixed gradient name matches a standard one below with "-ro-" in front.
	 */
	public static final String	RO_RADIAL_GRADIENT_FUNCTION_NAME = "-ro-radial-gradient";
	public static final String	RO_REPEATING_LINEAR_GRADIENT_FUNCTION_NAME = "-ro-repeating-linear-gradient";
	public static final String	RO_REPEATING_RADIAL_GRADIENT_FUNCTION_NAME = "-ro-repeating-radial-gradient";
	
	// Gradients
	public static final String	LINEAR_GRADIENT_FUNCTION_NAME = "linear-gradient";
	public static final String	RADIAL_GRADIENT_FUNCTION_NAME = "radial-gradient";
	public static final String	REPEATING_LINEAR_GRADIENT_FUNCTION_NAME = "repeating-linear-gradient";
	public static final String	REPEATING_RADIAL_GRADIENT_FUNCTION_NAME = "repeating-radial-gradient";
	
	/**
	 * Eight gradient names: the four prefixed ones first, then the four standard ones in the same
	 * linear, radial, repeating-linear, repeating-radial order.
	 */
	public static final String[] GRADIENT_FUNCTION_NAMES = new String[] { RO_LINEAR_GRADIENT_FUNCTION_NAME, RO_RADIAL_GRADIENT_FUNCTION_NAME, RO_REPEATING_LINEAR_GRADIENT_FUNCTION_NAME, RO_REPEATING_RADIAL_GRADIENT_FUNCTION_NAME, LINEAR_GRADIENT_FUNCTION_NAME, RADIAL_GRADIENT_FUNCTION_NAME, REPEATING_LINEAR_GRADIENT_FUNCTION_NAME, REPEATING_RADIAL_GRADIENT_FUNCTION_NAME };

	// Transformations
	public static final String	MATRIX_FUNCTION_NAME = "matrix";
	/**
	 * Transform names; the X, Y and Z variants use camel case, so a case-sensitive comparison only
	 * matches them exactly as written here.
	 */
	public static final String	MATRIX_3D_FUNCTION_NAME = "matrix3d";
	public static final String	TRANSLATE_FUNCTION_NAME = "translate";
	public static final String	TRANSLATE_3D_FUNCTION_NAME = "translate3d";
	public static final String	TRANSLATE_X_FUNCTION_NAME = "translateX";
	public static final String	TRANSLATE_Y_FUNCTION_NAME = "translateY";
	public static final String	TRANSLATE_Z_FUNCTION_NAME = "translateZ";
	public static final String	SCALE_FUNCTION_NAME = "scale";
	public static final String	SCALE_3D_FUNCTION_NAME = "scale3d";
	public static final String	SCALE_X_FUNCTION_NAME = "scaleX";
	public static final String	SCALE_Y_FUNCTION_NAME = "scaleY";
	public static final String	SCALE_Z_FUNCTION_NAME = "scaleZ";
	public static final String	ROTATE_FUNCTION_NAME = "rotate";
	public static final String	ROTATE_3D_FUNCTION_NAME = "rotate3d";
	public static final String	ROTATE_X_FUNCTION_NAME = "rotateX";
	public static final String	ROTATE_Y_FUNCTION_NAME = "rotateY";
	public static final String	ROTATE_Z_FUNCTION_NAME = "rotateZ";
	public static final String	SKEW_FUNCTION_NAME = "skew";
	public static final String	SKEW_X_FUNCTION_NAME = "skewX";
	public static final String	SKEW_Y_FUNCTION_NAME = "skewY";
	public static final String	PERSPECTIVE_FUNCTION_NAME = "perspective";
	
	// Filters
	public static final String	BLUR_FUNCTION_NAME = "blur";
	public static final String	BRIGHTNESS_FUNCTION_NAME = "brightness";
	public static final String	CONTRAST_FUNCTION_NAME = "contrast";
	public static final String	DROP_SHADOW_FUNCTION_NAME = "drop-shadow";
	public static final String	GRAYSCALE_FUNCTION_NAME = "grayscale";
	public static final String	HUE_ROTATE_FUNCTION_NAME = "hue-rotate";
	public static final String	INVERT_FUNCTION_NAME = "invert";
	public static final String	OPACITY_FUNCTION_NAME = "opacity";
	public static final String	SATURATE_FUNCTION_NAME = "saturate";
	public static final String	SEPIA_FUNCTION_NAME = "sepia";
	
	// Markers
	public static final String	LOSSLESS_FUNCTION_NAME = "lossless";
	public static final String	JPEG_FUNCTION_NAME = "jpeg";
	
	// Others
	public static final String	CALC_FUNCTION_NAME = "calc";
	public static final String	VAR_FUNCTION_NAME = "var";
	
	// Basic shapes
	public static final String	INSET_FUNCTION_NAME = "inset";
	public static final String	CIRCLE_FUNCTION_NAME = "circle";
	public static final String	ELLIPSE_FUNCTION_NAME = "ellipse";
	public static final String	POLYGON_FUNCTION_NAME = "polygon";
	
	// Grid function names
	public static final String MINMAX_FUNCTION_NAME = "minmax";
	public static final String FIT_CONTENT_FUNCTION_NAME = "fit-content";
	public static final String REPEAT_FUNCTION_NAME = "repeat";
	
	// Function names that are written in camel case
	public static final String[] FUNCTION_NAMES_WITH_SPECIAL_CASING = { TRANSLATE_X_FUNCTION_NAME, TRANSLATE_Y_FUNCTION_NAME, SCALE_X_FUNCTION_NAME, SCALE_Y_FUNCTION_NAME, ROTATE_X_FUNCTION_NAME, ROTATE_Y_FUNCTION_NAME, SKEW_X_FUNCTION_NAME, SKEW_Y_FUNCTION_NAME };
}
