/*
 * Resolves an attr()-style CSS function against a DOM element. resolve reads the parameters as an
 * attribute name, an optional type or unit name (string when absent) and an optional fallback
 * after a comma, then builds the attribute's value for that type. createValue turns raw text into
 * a CSSValueImpl of the requested type, using createDimension for numeric units and
 * defaultValueFor when no fallback is written. matchesType checks the fallback against the type
 * unless the caller asks to assume it. The attribute value wins over the fallback, and the pair is
 * returned as a Result, or null when the parameters are malformed or nothing usable remains.
 */
package com.dallator.css.dom.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.PropertyInterface;
import com.dallator.css.parser.LexicalUnitImpl;

import com.dallator.w3c.css.sac.LexicalUnit;
import org.w3c.dom.Element;
import com.dallator.w3c.dom.css.CSSPrimitiveValue;

/**
 * All members are static and the only static fields are constant strings, so calls share no state.
 */
public class RoAttrFunctionResolver {
	private static final String EMPTY                     = "";
	private static final String INVALID_URL               = "about:invalid";
	private static final String ZERO_INTEGER              = "0";
	private static final String ZERO_NUMBER               = "0";
	private static final String ZERO_LENGTH               = "0";
	/**
	 * The plain and dash-prefixed spellings of the ident and percentage type names are handled
	 * alike in each switch below.
	 */
	private static final String CURRENT_COLOR             = "currentColor";
	@Deprecated
	private static final String RO_IDENT                  = "ro-ident";
	private static final String DASH_RO_IDENT             = "-ro-ident";
	private static final String STRING_TYPE               = "string";
	private static final String COLOR_TYPE                = "color";
	private static final String URL_TYPE                  = "url";
	private static final String INTEGER_TYPE              = "integer";
	private static final String NUMBER_TYPE               = "number";
	private static final String EM_UNIT                   = "em";
	private static final String EX_UNIT                   = "ex";
	private static final String CH_UNIT                   = "ch";
	private static final String REM_UNIT                  = "rem";
	private static final String VW_UNIT                   = "vw";
	private static final String VH_UNIT                   = "vh";
	private static final String VMIN_UNIT                 = "vmin";
	private static final String VMAX_UNIT                 = "vmax";
	private static final String DASH_RO_PW                = "-ro-pw";
	private static final String DASH_RO_PH                = "-ro-ph";
	private static final String DASH_RO_PMIN              = "-ro-pmin";
	private static final String DASH_RO_PMAX              = "-ro-pmax";
	private static final String DASH_RO_BW                = "-ro-bw";
	private static final String DASH_RO_BH                = "-ro-bh";
	private static final String DASH_RO_BMIN              = "-ro-bmin";
	private static final String DASH_RO_BMAX              = "-ro-bmax";
	private static final String DASH_RO_LH                = "-ro-lh";
	private static final String DASH_RO_RLH               = "-ro-rlh";
	private static final String DASH_RO_CAP               = "-ro-cap";
	private static final String DASH_RO_IC                = "-ro-ic";
	private static final String PX_UNIT                   = "px";
	private static final String MM_UNIT                   = "mm";
	private static final String Q_UNIT                    = "q";
	private static final String CM_UNIT                   = "cm";
	private static final String IN_UNIT                   = "in";
	private static final String PT_UNIT                   = "pt";
	private static final String PC_UNIT                   = "pc";
	private static final String DEG_UNIT                  = "deg";
	private static final String GRAD_UNIT                 = "grad";
	private static final String RAD_UNIT                  = "rad";
	private static final String MS_UNIT                   = "ms";
	private static final String S_UNIT                    = "s";
	private static final String HZ_UNIT                   = "Hz";
	/**
	 * The switches compare against these lower-case forms because type names are lower-cased
	 * before matching, so a type written Hz is matched as hz.
	 */
	private static final String HZ_LOWER                  = "hz";
	private static final String KHZ_UNIT                  = "kHZ";
	private static final String KHZ_LOWER                 = "khz";
	private static final String FR_UNIT                   = "fr";
	@Deprecated
	private static final String RO_PERCENTAGE             = "ro-percentage";
	private static final String DASH_RO_PERCENTAGE        = "-ro-percentage";
	private static final String LENGTH_TYPE               = "length";

	/**
	 * Walks the parameter units in order: attribute name, optional type, comma, fallback. For
	 * example attr(width px, 10px) reads name width, type px and fallback 10px; with assumeTypeFor
	 * false the fallback is kept only if matchesType accepts it for px. Returns null when the
	 * units do not follow this shape or no usable value remains.
	 */
	public static Result resolve(PropertyInterface property, final CSSValueImpl functionValue, final Element element, final boolean assumeTypeFor) {
		LexicalUnit funcLex = functionValue.getFunctionParamsLexicalUnit();
		String currentAttributeName = readIdentifier(funcLex);
		if (currentAttributeName == null) {
			// The first parameter must be a bare identifier; a string or number here leaves the
			// whole function unresolved.
			return null;
		}

		funcLex = funcLex.getNextLexicalUnit();

		// optional type or unit name, defaults to string
		String currentAttributeValueType = STRING_TYPE;
		// A comma straight after the name means the type was omitted, so string stays in force, as
		// in attr(title, "none").
		if ((funcLex != null) && (funcLex.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA)) {
			currentAttributeValueType = readIdentifier(funcLex);
			funcLex = funcLex.getNextLexicalUnit();
		}
		// readIdentifier returned null because the type position held something other than an
		// identifier.
		if (currentAttributeValueType == null) {
			return null;
		}
		// Anything after the type other than a comma, such as a second identifier in attr(a px
		// em), rejects the function.
		if (funcLex != null) {
			if (funcLex.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_COMMA) {
				funcLex = funcLex.getNextLexicalUnit();
			} else {
				return null;
			}
		}

		// Without a fallback the type's default comes from defaultValueFor, e.g. color gives
		// currentColor and px gives a zero px value; -ro-ident and unknown names have no default
		// and leave this null.
		CSSValueImpl defaultValue = null;
		if (funcLex == null) {
			// no fallback given: use the default value of the type
			defaultValue = createValue(defaultValueFor(currentAttributeValueType), currentAttributeValueType);
		} else {
			// otherwise the remaining units are the fallback value
			defaultValue = new CSSValueImpl(funcLex);
		}

		if (defaultValue != null) {
			// assumeTypeFor true keeps any fallback as written; false drops a fallback of another
			// kind, so attr(w px, 2em) ends with no fallback because CSS_EMS is not CSS_PX.
			if (!assumeTypeFor) {
				// unless the type is assumed, the fallback has to match the given type
				if (!matchesType(currentAttributeValueType, defaultValue)) {
					defaultValue = null;
				}
			}
		}

		// The attribute value takes precedence over the fallback.
		// Without a fallback only an identifier value is accepted.
		CSSValueImpl value = resolveAttribute(element, currentAttributeName, currentAttributeValueType);
		// Only the fallback is type-checked here; the attribute value was already built by
		// createValue from the requested type name.
		if (defaultValue != null) {
			if (value == null) {
				return new Result(currentAttributeName, defaultValue);
			} else {
				return new Result(currentAttributeName, value);
			}
		} else if (value != null && value.isIdentifier()) {
			return new Result(currentAttributeName, value);
		} else {
			return null;
		}
	}

	/**
	 * Returns the text of an identifier unit, and null for a missing unit or any other unit type,
	 * which callers treat as malformed input.
	 */
	private static String readIdentifier(LexicalUnit value) {
		if ((value != null) && (value.getLexicalUnitType() == LexicalUnit.SAC_IDENT)) {
			return value.getStringValue();
		}
		return null;
	}

	/**
	 * Checks whether a value is of the type or unit with the given name.
	 * @param typeName       type of the attr function
	 * @param defaultValue   of the attr function
	 * @return true if defaultValue is of type typename
	 */
	private static boolean matchesType(String typeName, CSSValueImpl defaultValue) {

		// The type name is lower-cased first, so PX and px match alike; an unknown name falls to
		// default and rejects the value.
		switch(typeName.toLowerCase()) {
			case DASH_RO_IDENT:
			case RO_IDENT:
				return defaultValue.getPrimitiveType() == CSSPrimitiveValue.CSS_IDENT;
			case STRING_TYPE:
				return defaultValue.getPrimitiveType() == CSSPrimitiveValue.CSS_STRING;
			case COLOR_TYPE:
				return defaultValue.isColor();
			case URL_TYPE:
				return defaultValue.getPrimitiveType() == CSSPrimitiveValue.CSS_URI;
			case INTEGER_TYPE:
				// Integer and number are judged by the first lexical unit rather than the
				// primitive type; a value without lexical units fails.
				if (defaultValue.getFirstLexicalUnit() != null) {
					return defaultValue.getFirstLexicalUnit().getLexicalUnitType() == LexicalUnit.SAC_INTEGER;
				}
				return false;
			case NUMBER_TYPE:
				if (defaultValue.getFirstLexicalUnit() != null) {
					return defaultValue.getFirstLexicalUnit().getLexicalUnitType() == LexicalUnit.SAC_REAL;
				}
				return false;
			case EM_UNIT:
				return defaultValue.getPrimitiveType() == CSSPrimitiveValue.CSS_EMS;
			case EX_UNIT:
				return defaultValue.getPrimitiveType() == CSSPrimitiveValue.CSS_EXS;
			case CH_UNIT:
				// Unit codes without a named constant are compared as raw numbers and must stay
				// equal to the codes createValue passes to createDimension for the same type name.
				return defaultValue.getPrimitiveType() == 9004;
			case REM_UNIT:
				return defaultValue.getPrimitiveType() == 9005;
			case PX_UNIT:
				return defaultValue.getPrimitiveType() == CSSPrimitiveValue.CSS_PX;
			case MM_UNIT:
				return defaultValue.getPrimitiveType() == CSSPrimitiveValue.CSS_MM;
			case Q_UNIT:
				return defaultValue.getPrimitiveType() == 9023;
			case CM_UNIT:
				return defaultValue.getPrimitiveType() == CSSPrimitiveValue.CSS_CM;
			case IN_UNIT:
				return defaultValue.getPrimitiveType() == CSSPrimitiveValue.CSS_IN;
			case PT_UNIT:
				return defaultValue.getPrimitiveType() == CSSPrimitiveValue.CSS_PT;
			case PC_UNIT:
				return defaultValue.getPrimitiveType() == CSSPrimitiveValue.CSS_PC;
			case VW_UNIT:
				return defaultValue.getPrimitiveType() == 9006;
			case VH_UNIT:
				return defaultValue.getPrimitiveType() == 9007;
			case VMIN_UNIT:
				return defaultValue.getPrimitiveType() == 9008;
			case VMAX_UNIT:
				return defaultValue.getPrimitiveType() == 9009;
			case DASH_RO_PW:
				return defaultValue.getPrimitiveType() == 9010;
			case DASH_RO_PH:
				return defaultValue.getPrimitiveType() == 9011;
			case DASH_RO_PMIN:
				return defaultValue.getPrimitiveType() == 9012;
			case DASH_RO_PMAX:
				return defaultValue.getPrimitiveType() == 9013;
			case DASH_RO_BW:
				return defaultValue.getPrimitiveType() == 9014;
			case DASH_RO_BH:
				return defaultValue.getPrimitiveType() == 9015;
			case DASH_RO_BMIN:
				return defaultValue.getPrimitiveType() == 9016;
			case DASH_RO_BMAX:
				return defaultValue.getPrimitiveType() == 9017;
			case DASH_RO_LH:
				return defaultValue.getPrimitiveType() == 9018;
			case DASH_RO_RLH:
				return defaultValue.getPrimitiveType() == 9019;
			case DASH_RO_CAP:
				return defaultValue.getPrimitiveType() == 9020;
			case DASH_RO_IC:
				return defaultValue.getPrimitiveType() == 9021;
			case DEG_UNIT:
				return defaultValue.getPrimitiveType() == CSSPrimitiveValue.CSS_DEG;
			case GRAD_UNIT:
				return defaultValue.getPrimitiveType() == CSSPrimitiveValue.CSS_GRAD;
			case RAD_UNIT:
				return defaultValue.getPrimitiveType() == CSSPrimitiveValue.CSS_RAD;
			case MS_UNIT:
				return defaultValue.getPrimitiveType() == CSSPrimitiveValue.CSS_MS;
			case S_UNIT:
				return defaultValue.getPrimitiveType() == CSSPrimitiveValue.CSS_S;
			case HZ_LOWER:
				return defaultValue.getPrimitiveType() == CSSPrimitiveValue.CSS_HZ;
			case KHZ_LOWER:
				return defaultValue.getPrimitiveType() == CSSPrimitiveValue.CSS_KHZ;
			case FR_UNIT:
				return defaultValue.getPrimitiveType() == 9022;
			case DASH_RO_PERCENTAGE:
			case RO_PERCENTAGE:
				return defaultValue.getPrimitiveType() == CSSPrimitiveValue.CSS_PERCENTAGE;
			case LENGTH_TYPE:
				// "length" accepts any value that isLength, as createValue does.
				return defaultValue.isLength();
			default:
				return false;
		}
	}

	/**
	 * The third parameter is the type name. Reads the named attribute and converts it with
	 * createValue; returns null for a null element, an empty name, or an attribute that is empty,
	 * which is how DOM getAttribute reports a missing one, so the caller can fall back.
	 */
	private static CSSValueImpl resolveAttribute(Element element, String attributeName, String stringValue) {
		if ((element != null) && !CSSParserToolkit.isEmpty(attributeName)) {
			String value = element.getAttribute(attributeName);
			// For example " 12 " with type px becomes "12", while for string the spaces stay part
			// of the text.
			if (!stringValue.equalsIgnoreCase(STRING_TYPE)) {
				// All is trimmed except the string value which can not be trimmed
				value = trimWhitespace(value);
			}
			// A whitespace-only value becomes null from trimWhitespace, and isEmpty treats that
			// like an absent attribute.
			if (!CSSParserToolkit.isEmpty(value)) {
				return createValue(value, stringValue);
			}
		}
		return null;
	}

	/**
	* Trim leading and trailing CSS whitespace from the given String.
	* @param str the String to check
	* @return the trimmed String, null if it consists of whitespace only
	*/
	private static String trimWhitespace(String str) {

		// CSS Whitespaces
		int beginIndex = 0;
		// Uses the characters isWS accepts rather than String.trim; the input must be non-null.
		while (beginIndex < str.length() && CSSParserToolkit.isWS(str.charAt(beginIndex))) {
			beginIndex++;
		}
		// Reached only when a non-whitespace character exists, so subStr starts with one and the
		// result is never empty. Example: "  12px \t" gives beginIndex 2, subStr "12px \t",
		// endIndex from 6 down to 4, result "12px".
		if (beginIndex < str.length()) {
			String subStr = str.substring(beginIndex);
			int endIndex = subStr.length();
			while (endIndex > 1 && CSSParserToolkit.isWS(subStr.charAt(endIndex - 1))) {
				endIndex--;
			}
			if (endIndex > 0) {
				return subStr.substring(0, endIndex);
			}
		}
		// Empty or all-whitespace input.
		return null;
	}

	/**
	 * Get the default value as string depending on the given type.
	 *  
	 * @see com.dallator.css.dom.util.RoAttrFunctionResolver#resolve(com.dallator.css.dom.PropertyInterface, com.dallator.css.dom.CSSValueImpl, org.w3c.dom.Element, boolean)
	 * 
	 * @param typeName the type to return default value for
	 * @return the default value, null if no default value exists
	 */
	private static String defaultValueFor(String typeName) {
		// Lower-cased like matchesType, so the same spellings are recognised. Every numeric type,
		// including integer, number, percentage and length, defaults to the text 0, which
		// createValue turns into a zero of that type; ident types and unknown names have no
		// default.
		switch(typeName.toLowerCase()) {
			case STRING_TYPE:
				return EMPTY;
			case COLOR_TYPE:
				return CURRENT_COLOR;
			case URL_TYPE:
				return INVALID_URL;
			case INTEGER_TYPE:
				return ZERO_INTEGER;
			case NUMBER_TYPE:
				return ZERO_NUMBER;
			case EM_UNIT:
			case EX_UNIT:
			case PX_UNIT:
			case MM_UNIT:
			case CM_UNIT:
			case IN_UNIT:
			case PT_UNIT:
			case PC_UNIT:
			case CH_UNIT:
			case FR_UNIT:
			case Q_UNIT:
			case REM_UNIT:
			case VH_UNIT:
			case VW_UNIT:
			case VMIN_UNIT:
			case VMAX_UNIT:
			case DASH_RO_BH:
			case DASH_RO_BW:
			case DASH_RO_BMIN:
			case DASH_RO_BMAX:
			case DASH_RO_PH:
			case DASH_RO_PW:
			case DASH_RO_PMIN:
			case DASH_RO_PMAX:
			case DASH_RO_CAP:
			case DASH_RO_IC:
			case DASH_RO_LH:
			case DASH_RO_RLH:
			case DEG_UNIT:
			case GRAD_UNIT:
			case RAD_UNIT:
			case MS_UNIT:
			case S_UNIT:
			case HZ_LOWER:
			case KHZ_LOWER:
			case DASH_RO_PERCENTAGE:
			case RO_PERCENTAGE:
			case LENGTH_TYPE:
				return ZERO_LENGTH;
			default:
				return null;
		}
	}

	/**
	 * Builds a value of the named type from raw text; backslashes are doubled first, so a\b is
	 * stored as a\\b. Returns null for null text, empty text of any non-string type, text that
	 * does not parse for the type, and unknown type names.
	 */
	private static CSSValueImpl createValue(String stringValue, String typeName) {
		if (stringValue == null) {
			return null;
		}

		// double all backslashes so that they survive a later unescape
		stringValue = stringValue.replaceAll("\\\\", "\\\\\\\\");
		typeName = typeName.toLowerCase();

		// String is handled before the length check, so empty text still yields an empty string
		// value; this is how the string default of "" becomes a fallback.
		if (typeName.equals(STRING_TYPE)) {
			return new CSSValueImpl(LexicalUnitImpl.createString(null, stringValue));
		}
		// Every other type needs at least one character; empty text gives null.
		if(stringValue.length() > 0) {

			switch (typeName) {
				case DASH_RO_IDENT:
				case RO_IDENT:
					return new CSSValueImpl(LexicalUnitImpl.createIdent(null, stringValue));
				case COLOR_TYPE:
					// Color text goes through the CSSValueImpl string constructor as a whole CSS
					// value rather than as a single built unit.
					return new CSSValueImpl(stringValue);
				case URL_TYPE:
					return new CSSValueImpl(LexicalUnitImpl.createURI(null, stringValue));
				// Example: "7" yields integer 7, while "7.5" fails parseInt and becomes the number
				// 7.5 through the case below.
				case INTEGER_TYPE:
					try {
						// A valid whole number becomes an integer value; anything else falls
						// through to the number case.
						return new CSSValueImpl(LexicalUnitImpl.createInteger(null, Integer.parseInt(stringValue)));
					} catch (Exception e) {
						// Parse as number -> fall through
					}
				case NUMBER_TYPE:
					return createDimension(stringValue, CSSPrimitiveValue.CSS_NUMBER);
				// Unit types expect a bare number and take the unit from the type name: "12" with
				// px gives a 12 px value, but "12px" fails parseFloat and yields null.
				case PX_UNIT:
					return createDimension(stringValue, CSSPrimitiveValue.CSS_PX);
				case MM_UNIT:
					return createDimension(stringValue, CSSPrimitiveValue.CSS_MM);
				case Q_UNIT:
					return createDimension(stringValue, (short) 9023);
				case CM_UNIT:
					return createDimension(stringValue, CSSPrimitiveValue.CSS_CM);
				case IN_UNIT:
					return createDimension(stringValue, CSSPrimitiveValue.CSS_IN);
				case PT_UNIT:
					return createDimension(stringValue, CSSPrimitiveValue.CSS_PT);
				case PC_UNIT:
					return createDimension(stringValue, CSSPrimitiveValue.CSS_PC);
				case EM_UNIT:
					return createDimension(stringValue, CSSPrimitiveValue.CSS_EMS);
				case EX_UNIT:
					return createDimension(stringValue, CSSPrimitiveValue.CSS_EXS);
				case CH_UNIT:
					return createDimension(stringValue, (short) 9004);
				case REM_UNIT:
					return createDimension(stringValue, (short) 9005);
				case VW_UNIT:
					return createDimension(stringValue, (short) 9006);
				case VH_UNIT:
					return createDimension(stringValue, (short) 9007);
				case VMIN_UNIT:
					return createDimension(stringValue, (short) 9008);
				case VMAX_UNIT:
					return createDimension(stringValue, (short) 9009);
				case DASH_RO_PW:
					return createDimension(stringValue, (short) 9010);
				case DASH_RO_PH:
					return createDimension(stringValue, (short) 9011);
				case DASH_RO_PMIN:
					return createDimension(stringValue, (short) 9012);
				case DASH_RO_PMAX:
					return createDimension(stringValue, (short) 9013);
				case DASH_RO_BW:
					return createDimension(stringValue, (short) 9014);
				case DASH_RO_BH:
					return createDimension(stringValue, (short) 9015);
				case DASH_RO_BMIN:
					return createDimension(stringValue, (short) 9016);
				case DASH_RO_BMAX:
					return createDimension(stringValue, (short) 9017);
				case DASH_RO_LH:
					return createDimension(stringValue, (short) 9018);
				case DASH_RO_RLH:
					return createDimension(stringValue, (short) 9019);
				case DASH_RO_CAP:
					return createDimension(stringValue, (short) 9020);
				case DASH_RO_IC:
					return createDimension(stringValue, (short) 9021);
				case DEG_UNIT:
					return createDimension(stringValue, CSSPrimitiveValue.CSS_DEG);
				case GRAD_UNIT:
					return createDimension(stringValue, CSSPrimitiveValue.CSS_GRAD);
				case RAD_UNIT:
					return createDimension(stringValue, CSSPrimitiveValue.CSS_RAD);
				case MS_UNIT:
					return createDimension(stringValue, CSSPrimitiveValue.CSS_MS);
				case S_UNIT:
					return createDimension(stringValue, CSSPrimitiveValue.CSS_S);
				case HZ_LOWER:
					return createDimension(stringValue, CSSPrimitiveValue.CSS_HZ);
				case KHZ_LOWER:
					return createDimension(stringValue, CSSPrimitiveValue.CSS_KHZ);
				case FR_UNIT:
					return createDimension(stringValue, (short) 9022);
				case DASH_RO_PERCENTAGE:
				case RO_PERCENTAGE:
					return createDimension(stringValue, CSSPrimitiveValue.CSS_PERCENTAGE);
				case LENGTH_TYPE:

					// The text is parsed as a whole CSS value, so it carries its own unit; the
					// result is kept only if isLength holds.
					CSSValueImpl check = new CSSValueImpl(stringValue);
					if(check.isLength()) {
						return check;
					}
					return null;
				default:
					return null;
			}
		}
		return null;

	}

	/**
	 * Parses the text with Float.parseFloat and pairs it with the given unit code; any parse
	 * failure, such as trailing unit letters, returns null instead of throwing.
	 */
	private static CSSValueImpl createDimension(String stringValue, short unit) {
		try {
			return new CSSValueImpl(Float.parseFloat(stringValue), unit);
		} catch (Exception e) {

		}
		return null;
	}

	/**
	 * Immutable pair of the attribute name read from the function and the value chosen for it,
	 * taken from either the attribute or the fallback.
	 */
	public static class Result {
		private final String    attributeName;
		private final CSSValueImpl value;

		public Result(String aAttributeName, CSSValueImpl aValue) {
			super();
			attributeName = aAttributeName;
			value = aValue;
		}

		public CSSValueImpl getValue() {
			return value;
		}
		@SuppressWarnings("unused")
		public String getAttributeName() {
			return attributeName;
		}
	}
}
