/*
 * Resolves a CSS attr() value for one DOM element. resolve reads the attribute name, an optional
 * type or unit keyword and an optional fallback from the lexical units. resolveAttributeValue then
 * fetches and trims the element's attribute text, and createTypedValue and createPrimitiveValue
 * turn it into a CSSValueImpl of the requested kind. TypeOrUnit links each keyword to the
 * primitive type and the default fallback text used in that conversion. An absent or unconvertible
 * attribute falls back to the explicit or default fallback, and the chosen value is returned
 * together with the attribute name in a Result.
 */
package com.dallator.css.dom.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.w3c.css.sac.LexicalUnit;

import org.w3c.dom.Element;

public class AttrFunctionResolver {

	// The second argument is the primitive value type used for the created value
	private enum TypeOrUnit {
		/**
		 * RO_IDENT has no default fallback, so without an explicit fallback it resolves only when
		 * the attribute converts to an identifier.
		 */
		RO_IDENT("-ro-ident", (short) 21, null),
		CSS_STRING("string", (short) 19, ""),
		CSS_COLOR("color", (short) 0, "currentColor"),
		CSS_URL("url", (short) 20, "about:invalid"),
		/**
		 * Entries built without a third argument fall back to the text "0".
		 */
		CSS_INTEGER("integer", (short) 0),
		CSS_NUMBER("number", (short) 0),
		CSS_LENGTH("length", (short) 18),
		CSS_EM("em", (short) 3),
		CSS_REM("rem", (short) 9005),
		CSS_EX("ex", (short) 4),
		CSS_CH("ch", (short) 9004),
		CSS_PX("px", (short) 5),
		CSS_PT("pt", (short) 9),
		CSS_PC("pc", (short) 10),
		CSS_IN("in", (short) 8),
		CSS_Q("q", (short) 9023),
		CSS_MM("mm", (short) 7),
		CSS_CM("cm", (short) 6),
		CSS_VW("vw", (short) 9006),
		CSS_VH("vh", (short) 9007),
		CSS_VMIN("vmin", (short) 9008),
		CSS_VMAX("vmax", (short) 9009),
		RO_PW("-ro-pw", (short) 9010),
		RO_PH("-ro-ph", (short) 9011),
		RO_PMIN("-ro-pmin", (short) 9012),
		RO_PMAX("-ro-pmax", (short) 9013),
		RO_BW("-ro-bw", (short) 9014),
		RO_BH("-ro-bh", (short) 9015),
		RO_BMIN("-ro-bmin", (short) 9016),
	    RO_BMAX("-ro-bmax", (short) 9017),
	    RO_LH("-ro-lh", (short) 9018),
	    RO_RLH("-ro-rlh", (short) 9019),
	    RO_CAP("-ro-cap", (short) 9020),
	    RO_IC("-ro-ic", (short) 9021),
		CSS_ANGLE("angle", (short) 0, "0deg"),
		CSS_DEG("deg", (short) 11),
		CSS_GRAD("grad", (short) 13),
		CSS_RAD("rad", (short) 12),
		CSS_TURN("turn", (short) 9024),
		CSS_TIME("time", (short) 0, "0s"),
		CSS_S("s", (short) 15),
		CSS_MS("ms", (short) 14),
		CSS_FREQUENCY("frequency", (short) 0, "0Hz"),
		CSS_HZ("hz", (short) 16),
		CSS_KHZ("khz", (short) 17),
		CSS_FR("fr", (short) 9022),
		RO_PERCENTAGE("-ro-percentage", (short) 2);
		
		private final String unitName;
		private final String fallback;
		private final short primitiveType;
		
		TypeOrUnit(final String unitName, final short primitiveType, final String fallback) {
			this.unitName = unitName;
			this.primitiveType = primitiveType;
			this.fallback = fallback;
		}
		
		TypeOrUnit(final String unitName, final short primitiveType) {
			this(unitName, primitiveType, "0");
		}
		
		public String getName() {
			return this.unitName;
		}
		
		public String getFallback() {
			return this.fallback;
		}
		
		/**
		 * Matching is exact and case-sensitive by linear search, so "PX" or an unknown word
		 * returns null.
		 */
		public static TypeOrUnit parse(String unitName) {
			for(TypeOrUnit val : values()) {
				if(val.getName().equals(unitName)) {
					return val;
				}
			}
			return null;
		}

		public short getPrimitiveType() {
			return this.primitiveType;
		}
		
	}
	
	private static final String                       emptyValue      = "";
	private static final String                       zeroValue       = "0";

	/**
	 * Pairs the attribute that was read with the value finally chosen, which is either the
	 * converted attribute or the fallback.
	 */
	public static class Result {
		private final String      attributeName;
		private final CSSValueImpl value;

		public Result(final String attributeName, final CSSValueImpl value) {
			this.attributeName = attributeName;
			this.value = value;
		}

		public CSSValueImpl getValue() {
			return this.value;
		}

		public String getAttributeName() {
			return this.attributeName;
		}

	}
	
	
	/**
	 * Resolves an 'attr()' function value against the given element and returns
	 * the typed attribute value or the fallback value,
	 * or null if the value cannot be resolved.
	 */
	public static Result resolve(final CSSValueImpl value, final Element element) {
		final LexicalUnit lexicalUnit = value.getFirstLexicalUnit();
		// The attribute name may be written quoted or as an identifier; any other first unit makes
		// resolution fail.
		final String attributeName = (lexicalUnit.getLexicalUnitType() == LexicalUnit.SAC_STRING_VALUE) ? lexicalUnit.getStringValue()
				: AttrFunctionResolver.identifierString(lexicalUnit);
		if (attributeName == null) {
			return null;
		}

		LexicalUnit vom = lexicalUnit.getNextLexicalUnit();
		TypeOrUnit typeOrUnit = TypeOrUnit.CSS_STRING;
		// A comma directly after the name means no type was given, and the default CSS_STRING
		// stays in place.
		if ((vom != null) && (vom.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA)) {
			final String name = AttrFunctionResolver.identifierString(vom);
			if (name != null) {
				String resolvedName = name;
				// The keywords arrive without their leading dash, while the enum names carry it;
				// for example "ro-ident" becomes "-ro-ident".
				if(resolvedName.equals("ro-ident") || resolvedName.equals("ro-percentage")) {
					resolvedName = "-" + resolvedName;
				}
				typeOrUnit = TypeOrUnit.parse(resolvedName);
			}
			// The type slot is consumed whether or not it held an identifier. A non-identifier
			// leaves CSS_STRING in place.
			vom = vom.getNextLexicalUnit();
		}
		// An identifier that names no entry, such as "furlong", makes the whole attr()
		// unresolvable.
		if (typeOrUnit == null) {
			return null;
		}

		if (vom != null) {
			// After the type only a comma may follow, so attr(w px 5) returns null.
			if (vom.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA) {
				return null;
			}
			vom = vom.getNextLexicalUnit();
		}

		CSSValueImpl fallbackValue = null;
		// With no fallback, or a comma with nothing after it, the entry's default is converted.
		// For example, px gives 0 with the px primitive type, string gives an empty string, and
		// RO_IDENT gives null.
		if (vom == null) {
			fallbackValue = createTypedValue(typeOrUnit.getFallback(), typeOrUnit);
		} else {
			// An explicit fallback is kept as written, from the unit after the comma onward, and
			// is not checked against the requested type.
			fallbackValue = new CSSValueImpl(vom);
		}

		final CSSValueImpl attributeValue = AttrFunctionResolver.resolveAttributeValue(element, attributeName, typeOrUnit);

		if (fallbackValue != null) {
			if (attributeValue == null) {
				return new Result(attributeName, fallbackValue);
			} else {
			    return new Result(attributeName, attributeValue);
			}
		}
		
		// With no fallback available, a converted attribute counts only if it is an identifier;
		// otherwise resolution fails.
		if(attributeValue != null) {
			if( attributeValue.isIdentifier() ) {
				return new Result(attributeName, attributeValue);
			} else {
				return null;
			}
		} else {
			return null;
		}

	}

	/**
	 * Returns the text of an identifier unit, and null for null or any other unit type.
	 */
	private static String identifierString(final LexicalUnit lexicalUnit) {
		if ((lexicalUnit == null) || (lexicalUnit.getLexicalUnitType() != LexicalUnit.SAC_IDENT)) {
			return null;
		}

		return lexicalUnit.getStringValue();
	}

	/**
	 * DOM getAttribute returns an empty string for an absent attribute, so absent and empty
	 * attributes both end in null here.
	 */
	private static CSSValueImpl resolveAttributeValue(final Element element, final String attributeName, final TypeOrUnit typeOrUnit) {
		if ((element == null) || CSSParserToolkit.isEmpty(attributeName)) {
			return null; // couldn't find attribute
		}
		String attributeValue = element.getAttribute(attributeName);
		// String values keep their surrounding whitespace, while every other type is trimmed
		// first; for example " 12 " becomes "12".
		if (typeOrUnit != TypeOrUnit.CSS_STRING) {
			attributeValue = AttrFunctionResolver.trimWhitespace(attributeValue);
		}
		if (CSSParserToolkit.isEmpty(attributeValue)) {
			return null; // attribute value is empty
		}

		// Try converting the attribute value 
		return AttrFunctionResolver.createTypedValue(attributeValue, typeOrUnit);
	}

	/**
	 * Strips leading and trailing characters that CSSParserToolkit.isWS accepts, and returns null
	 * for empty or all-whitespace input.
	 */
	private static String trimWhitespace(final String property) {
		int start = 0;
		while ((start < property.length()) && CSSParserToolkit.isWS(property.charAt(start))) {
			start++;
		}
		if (start < property.length()) {
			final String trimmed = property.substring(start);
			int end = trimmed.length();
			// Index 0 of the trimmed text is known to be non-whitespace, so the scan can stop at
			// 1; for example "12 \t" ends at 2.
			while ((end > 1) && CSSParserToolkit.isWS(trimmed.charAt(end - 1))) {
				end--;
			}
			if (end > 0) {
				return trimmed.substring(0, end);
			}
		}
		return null;
	}
	
	private static CSSValueImpl createTypedValue(final String value, final TypeOrUnit typeOrUnit) {
		if( value == null ) {
			return null;
		}
		// Each backslash is doubled before any value is built, so a\b becomes a\\b.
		final String updatedValue = value.replaceAll("\\\\", "\\\\\\\\");
		if (typeOrUnit == TypeOrUnit.CSS_STRING) {
			// The string case comes before the empty check, so "" still becomes an empty string
			// value; this is what the CSS_STRING default fallback relies on.
			return new CSSValueImpl(LexicalUnitImpl.createString(null, updatedValue));
		}
		
		if( updatedValue.length() <= 0) {
			return null;
		}
		
		switch(typeOrUnit) {
		
			case RO_IDENT:
				return new CSSValueImpl(LexicalUnitImpl.createIdent(null, updatedValue));
			case CSS_COLOR:
				// Colour text goes straight to the parsing constructor without a type check.
				return new CSSValueImpl(updatedValue);
			case CSS_URL:
				return new CSSValueImpl(LexicalUnitImpl.createURI(null, updatedValue));
			case CSS_INTEGER:
				// Text that is not an integer, such as "2.5", falls through to the number path and
				// is built as a float with CSS_INTEGER's primitive type.
				try {
					final Integer intVal = Integer.parseInt(updatedValue);
					return new CSSValueImpl(LexicalUnitImpl.createInteger(null, intVal));
				} catch (Exception eak) {
					// not an integer: parse it as a number below
				}
			case CSS_NUMBER:
		    case CSS_PX:
		    case CSS_MM:
		    case CSS_Q:
		    case CSS_CM:
		    case CSS_IN:
		    case CSS_PT:
		    case CSS_PC:
		    case CSS_EM:
		    case CSS_EX:
		    case CSS_CH:
		    case CSS_REM:
		    case CSS_VW:
		    case CSS_VH:
		    case CSS_VMIN:
		    case CSS_VMAX:
		    case RO_PW:
			case RO_PH:
			case RO_PMIN:
			case RO_PMAX:
		    case RO_BW:
		    case RO_BH:
		    case RO_BMIN:
		    case RO_BMAX:
		    case RO_LH:
		    case RO_RLH:
		    case RO_CAP:
		    case RO_IC:
		    case CSS_DEG:
		    case CSS_GRAD:
		    case CSS_RAD:
		    case CSS_TURN:
		    case CSS_MS:
		    case CSS_S:
		    case CSS_HZ:
		    case CSS_KHZ:
		    case CSS_FR:
		    case RO_PERCENTAGE:
		    	// The attribute text must be a bare number; with px, "12" gives 12 in the px type,
		    	// while "12px" fails to parse and yields null.
		    	return AttrFunctionResolver.createPrimitiveValue(updatedValue, typeOrUnit.getPrimitiveType());
			default:
				
		}
		
		// Default will parse values and determine value automatically 
		final CSSValueImpl parsedValue =  new CSSValueImpl(updatedValue); 
		switch (typeOrUnit) {
			case CSS_LENGTH:
				if(parsedValue.isLength() ) {
					return parsedValue;
				} else {
					return null;
				}
			case CSS_ANGLE:
				if(parsedValue.isAngle()) {
					return parsedValue;
				} else {
					return null;
				}
			case CSS_FREQUENCY:
				if(parsedValue.isFrequency()) {
					return parsedValue;
				} else {
					return null;
				}
			case CSS_TIME:
				if(parsedValue.isTime()) {
					return parsedValue;
				} else {
					return null;
				}
			default:
				return null;
		}
	}

	/**
	 * Returns null when Float.parseFloat rejects the text, so conversion failures fall back
	 * instead of throwing.
	 */
	private static CSSValueImpl createPrimitiveValue(final String value, final short unit) {
		try {
			return new CSSValueImpl(Float.parseFloat(value), unit);
		} catch (Exception ex) {

		}
		return null;
	}

}
