/*
 * Defines the short codes for the value categories that CssPrimitiveTypeValidator checks, plus the
 * accepted transform function names. Each code is its predecessor plus one, from ABSOLUTE_LENGTH
 * at 1 to ZERO at 49, so every value depends on the order of the declarations above it.
 */
package com.dallator.css.data.validator;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public final class CssValidatorConstants {

	/**
	 * These are compile-time constant expressions, which lets them serve as case labels in a
	 * switch. Codes start at 1, so 0 stays free, and the no-argument CssPrimitiveTypeValidator
	 * therefore rejects everything. Inserting a constant renumbers all later ones.
	 */
	public static final short ABSOLUTE_LENGTH = 1;

	public static final short ANGLE = ABSOLUTE_LENGTH + 1;

	public static final short BACKGROUND_ATTACHMENT = ANGLE + 1;

	public static final short BACKGROUND_REPEAT = BACKGROUND_ATTACHMENT + 1;

	public static final short BACKGROUND_SINGLE_POSITION = BACKGROUND_REPEAT + 1;

	public static final short BACKGROUND_SINGLE_SIZE = BACKGROUND_SINGLE_POSITION + 1;

	public static final short BORDER_STYLE = BACKGROUND_SINGLE_SIZE + 1;
	
	public static final short CALC_FUNCTION = BORDER_STYLE + 1;

	public static final short COVER_OR_CONTAIN = CALC_FUNCTION + 1;

	public static final short CSS_COLORSTRING = COVER_OR_CONTAIN + 1;
	
	public static final short CUSTOM = CSS_COLORSTRING + 1;

	public static final short FLOATED = CUSTOM + 1;
	
	public static final short FONT_LINEHEIGHT = FLOATED + 1;

	public static final short FONT_SIZE = FONT_LINEHEIGHT + 1;
	
	public static final short FONT_STYLE = FONT_SIZE + 1;

	public static final short FONT_VARIANT = FONT_STYLE + 1;

	public static final short FONT_WEIGHT = FONT_VARIANT + 1;
	
	public static final short FUNCTION = FONT_WEIGHT + 1;

	public static final short IDENTIFIER = FUNCTION + 1;

	public static final short IMAGE = IDENTIFIER + 1;
	
	public static final short INHERIT = IMAGE + 1;
	
	public static final short INTEGER = INHERIT + 1;

	public static final short LENGTH = INTEGER + 1;
	
	public static final short LENGTH_OR_PERCENTAGE = LENGTH + 1;

	public static final short LIST_STYLE_POSITION = LENGTH_OR_PERCENTAGE + 1;
	
	public static final short LIST_STYLE_TYPE = LIST_STYLE_POSITION + 1;
	
	public static final short LINEWIDTH = LIST_STYLE_TYPE + 1;
	
	public static final short LOADABLE_DESTINATION = LINEWIDTH + 1;

	public static final short NON_NEGATIVE_LENGTH_OR_PERCENTAGE = LOADABLE_DESTINATION + 1;
	
	public static final short NORMED_NUMBER = NON_NEGATIVE_LENGTH_OR_PERCENTAGE + 1;
	
	/**
	 * NULL has no case in matchesType; CssPrimitiveTypeValidator handles it only when the value
	 * list itself is null.
	 */
	public static final short NULL = NORMED_NUMBER + 1;
	
	public static final short NUMBER = NULL + 1;
	
	public static final short NUMERICAL_FONT_WEIGHT = NUMBER + 1;

	public static final short PAGE_SIZE = NUMERICAL_FONT_WEIGHT + 1;

	public static final short PERCENTAGE = PAGE_SIZE + 1;

	public static final short PRIMITIVE_COLOR = PERCENTAGE + 1;
	
	public static final short PRIMITIVE_VALUE = PRIMITIVE_COLOR + 1;
	
	public static final short RELATIVE_LENGTH = PRIMITIVE_VALUE + 1;

	public static final short RELATIVE_LENGTH_OR_PERCENTAGE = RELATIVE_LENGTH + 1;

	public static final short RESOLUTION = RELATIVE_LENGTH_OR_PERCENTAGE + 1;

	public static final short STRING = RESOLUTION + 1;
	
	public static final short STRING_LIST = STRING + 1;

	public static final short SYSTEM_COLORSTRING = STRING_LIST + 1;

	public static final short SYSTEM_FONT = SYSTEM_COLORSTRING + 1;
	
	public static final short TRANSFORM_FUNCTION = SYSTEM_FONT + 1;

	public static final short URI = TRANSFORM_FUNCTION + 1;
	
	public static final short URL = URI + 1;

	public static final short VALUE_LIST = URL + 1;
	
	/**
	 * ZERO ends the chain at 49. matchesType has no case for it, so it falls to the default.
	 */
	public static final short ZERO = VALUE_LIST + 1;
	
	/**
	 * Entries must be lowercase, since CssPrimitiveTypeValidator lowercases the function name
	 * before calling contains; a capitalized entry would never match.
	 */
	public static final List<String> TRANSFORM_FUNCTIONS = new LinkedList<String>(
			Arrays.asList("matrix", "translate", "translatex", "translatey",
					          "scale", "scalex", "scaley",
					          "rotate",
					          "skew", "skewx", "skewy" ));
}
