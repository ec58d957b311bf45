/*
 * Holds CSS function names as string constants grouped by feature, together with the CSS_FUNCTION
 * marker, which equals Short.MAX_VALUE. As interface fields they are implicitly public, static and
 * final, and any class implementing the interface can use them unqualified. The color and gradient
 * names are also gathered into arrays. The content, page, transform and other names stand only as
 * single constants.
 */
package com.dallator.css.dom;

/**
 * Constants used for the CSS Functions identification.
 *
 */
public interface CSSFunctionConstants {

	/**
	 * Marks a <code>CSSValueImpl</code> object as function.
	 */
	public static final short CSS_FUNCTION = (short)32767;

	/**
	 * Color property support.
	 */
	public static final String RGBA_FUNCTION_NAME = "rgba";
	/**
	 * By the parallel components array, cmyk takes 4 arguments, the same as rgba.
	 */
	public static final String CMYK_FUNCTION_NAME = "cmyk";
	/**
	 * gray and grey are listed separately, each with 1 argument, so either spelling has its own
	 * array slot.
	 */
	public static final String GRAY_FUNCTION_NAME = "gray";
	public static final String GREY_FUNCTION_NAME = "grey";
	/**
	 * hsl takes 3 arguments and hsla takes 4.
	 */
	public static final String HSL_FUNCTION_NAME = "hsl";
	public static final String HSLA_FUNCTION_NAME = "hsla";
	/**
	 * spotcolor takes 3 arguments.
	 */
	public static final String SPOTCOLOR_FUNCTION_NAME = "spotcolor";
	/**
	 * This name is written in mixed case and takes 1 argument.
	 */
	public static final String RO_CONTEXT_COLOR_FUNCTION_NAME = "ro-contextColor";

	/**
	 * A name's position here is its index into COLOR_FUNCTION_COMPONENTS; for example, index 4 is
	 * hsl and maps to 3. Both arrays hold 8 entries, so adding or reordering a name means editing
	 * both.
	 */
	public static final String [] COLOR_FUNCTION_NAMES = {
		RGBA_FUNCTION_NAME,
		CMYK_FUNCTION_NAME,
		GRAY_FUNCTION_NAME,
		GREY_FUNCTION_NAME,
		HSL_FUNCTION_NAME,
		HSLA_FUNCTION_NAME,
		SPOTCOLOR_FUNCTION_NAME,
		RO_CONTEXT_COLOR_FUNCTION_NAME
	};
	// number of arguments of each function in COLOR_FUNCTION_NAMES, same order
	public static final int [] COLOR_FUNCTION_COMPONENTS = {
		4,
		4,
		1,
		1,
		3,
		4,
		3,
		1
	};

	/**
	 * Content property support.
	 */
	public static final String CSS_LEADER_FUNCTION_NAME = "leader";
	/**
	 * target-counter and target-counters differ only by the trailing s and are kept as separate
	 * constants.
	 */
	public static final String CSS_TARGET_COUNTER_FUNCTION_NAME = "target-counter";
	public static final String CSS_TARGET_COUNTERS_FUNCTION_NAME = "target-counters";
	public static final String CSS_TARGET_TEXT_FUNCTION_NAME = "target-text";

	/**
	 * Page properties support.
	 */
	public static final String CSS_STRING_FUNCTION_NAME = "string";
	/**
	 * running and element sit in the page group beside string.
	 */
	public static final String CSS_RUNNING_FUNCTION_NAME = "running";
	public static final String CSS_ELEMENT_FUNCTION_NAME = "element";

	/**
	 * string() keywords.
	 */
	public static final String FUNCTION_STRING_KEYWORD_FIRST = "first";
	/**
	 * first-except and last-except are separate keywords from first and last.
	 */
	public static final String FUNCTION_STRING_KEYWORD_START = "start";
	public static final String FUNCTION_STRING_KEYWORD_LAST = "last";
	public static final String FUNCTION_STRING_KEYWORD_LAST_EXCEPT = "last-except";
	public static final String FUNCTION_STRING_KEYWORD_FIRST_EXCEPT = "first-except";
	/**
	 * This is the only string() keyword carrying the ro- prefix.
	 */
	public static final String FUNCTION_STRING_KEYWORD_RO_CONTINUOUS = "ro-continuous";

	/**
	 * Format() function support.
	 */
	public static final String CSS_LOCAL_FUNCTION_NAME = "local";
	/**
	 * local and format share the group heading above.
	 */
	public static final String CSS_FORMAT_FUNCTION_NAME = "format";

	/**
	 * HTML functions support.
	 */
	public static final String HTML_FUNCTION_NAME = "html";
	public static final String XHTML_FUNCTION_NAME = "xhtml";

	/**
	 * The URL forms stand beside html and xhtml as their own names.
	 */
	public static final String HTMLURL_FUNCTION_NAME = "htmlurl";
	public static final String XHTMLURL_FUNCTION_NAME = "xhtmlurl";

	/**
	 * ro-attr() and ro-attr-date() functions support.
	 */
	public static final String RO_ATTR_FUNCTION_NAME = "ro-attr";
	/**
	 * ro-attr-date has its own constant, separate from ro-attr.
	 */
	public static final String RO_ATTR_DATE_FUNCTION_NAME= "ro-attr-date";

	/**
	 * Gradient functions support: the '-ro-' prefixed names and the
	 * unprefixed CSS3 names.
	 */
	public static final String RO_LINEAR_GRADIENT_FUNCTION_NAME = "-ro-linear-gradient";
	/**
	 * The -ro- prefixed names are kept beside the unprefixed ones, and both forms appear in
	 * GRADIENT_FUNCTION_NAMES.
	 */
	public static final String RO_RADIAL_GRADIENT_FUNCTION_NAME = "-ro-radial-gradient";
	public static final String RO_REPEATING_LINEAR_GRADIENT_FUNCTION_NAME = "-ro-repeating-linear-gradient";
	public static final String RO_REPEATING_RADIAL_GRADIENT_FUNCTION_NAME = "-ro-repeating-radial-gradient";
	public static final String LINEAR_GRADIENT_FUNCTION_NAME = "linear-gradient";
	public static final String RADIAL_GRADIENT_FUNCTION_NAME = "radial-gradient";
	public static final String REPEATING_LINEAR_GRADIENT_FUNCTION_NAME = "repeating-linear-gradient";
	public static final String REPEATING_RADIAL_GRADIENT_FUNCTION_NAME = "repeating-radial-gradient";
	/**
	 * Holds all 8 gradient names: first the 4 prefixed forms, then the 4 unprefixed ones in the
	 * same order of linear, radial, repeating linear and repeating radial.
	 */
	public static final String [] GRADIENT_FUNCTION_NAMES = {
		RO_LINEAR_GRADIENT_FUNCTION_NAME,
		RO_RADIAL_GRADIENT_FUNCTION_NAME,
		RO_REPEATING_LINEAR_GRADIENT_FUNCTION_NAME,
		RO_REPEATING_RADIAL_GRADIENT_FUNCTION_NAME,
		LINEAR_GRADIENT_FUNCTION_NAME,
		RADIAL_GRADIENT_FUNCTION_NAME,
		REPEATING_LINEAR_GRADIENT_FUNCTION_NAME,
		REPEATING_RADIAL_GRADIENT_FUNCTION_NAME
	};

	// ---------------------------------------------------------- CSS Transforms

	/**
	 * CSS Transform functions.
	 */
	public static final String MATRIX_FUNCTION_NAME = "matrix";
	/**
	 * Transform names keep their mixed case as written, such as translateX and matrix3d. Unlike
	 * the color and gradient names, they have no collecting array.
	 */
	public static final String MATRIX_3D_FUNCTION_NAME = "matrix3d";
	public static final String TRANSLATE_FUNCTION_NAME = "translate";
	public static final String TRANSLATE_3D_FUNCTION_NAME = "translate3d";
	public static final String TRANSLATE_X_FUNCTION_NAME = "translateX";
	public static final String TRANSLATE_Y_FUNCTION_NAME = "translateY";
	public static final String TRANSLATE_Z_FUNCTION_NAME = "translateZ";
	public static final String SCALE_FUNCTION_NAME = "scale";
	public static final String SCALE_3D_FUNCTION_NAME = "scale3d";
	public static final String SCALE_X_FUNCTION_NAME = "scaleX";
	public static final String SCALE_Y_FUNCTION_NAME = "scaleY";
	public static final String SCALE_Z_FUNCTION_NAME = "scaleZ";
	public static final String ROTATE_FUNCTION_NAME = "rotate";
	public static final String ROTATE_3D_FUNCTION_NAME = "rotate3d";
	public static final String ROTATE_X_FUNCTION_NAME = "rotateX";
	public static final String ROTATE_Y_FUNCTION_NAME = "rotateY";
	public static final String ROTATE_Z_FUNCTION_NAME = "rotateZ";
	public static final String SKEW_FUNCTION_NAME = "skew";
	public static final String SKEW_X_FUNCTION_NAME = "skewX";
	public static final String SKEW_Y_FUNCTION_NAME = "skewY";
	/**
	 * perspective is the only transform name here without an axis or 3d variant.
	 */
	public static final String PERSPECTIVE_FUNCTION_NAME = "perspective";

}
