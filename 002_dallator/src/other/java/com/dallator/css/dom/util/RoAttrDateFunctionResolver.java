/*
 * Resolves a date-formatting attr()-style function. resolve parses an attribute name, an optional
 * output pattern, time zone and language, an optional input pattern, time zone and language, and
 * an optional ancestor tag after a slash. It reads the attribute as untrimmed text from the
 * element or the nearest matching ancestor and parses it as a date with the input settings through
 * DateUtil. It then rewrites the value in place with the date formatted by the output settings,
 * with DEFAULT_FORMAT and English as defaults.
 */
package com.dallator.css.dom.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.util.DateUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.w3c.css.sac.LexicalUnit;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.css.CSSPrimitiveValue;

public class RoAttrDateFunctionResolver {
	private static final String            AUTO            = "auto";

	private static final Locale            DEFAULT_LOCALE  = Locale.ENGLISH;
	/**
	 * Shared across calls; resolve clones it before changing a time zone on it.
	 */
	private static final SimpleDateFormat  DEFAULT_FORMAT  = DateUtil.createDefaultFormat();

	private static final String            STRING_TYPE     = "string";

	/**
	 * Parameter order, members of a group separated only by spaces: name; target pattern, zone,
	 * language; a comma; source pattern, zone, language; a slash and a quoted tag. For example
	 * attr(d, "d MMMM yyyy" auto "de", "yyyy-MM-dd" / "article") sets targetFormat "d MMMM yyyy",
	 * no toTimeZone because of auto, toLanguage "de", sourceFormat "yyyy-MM-dd" and attributeTag
	 * "article".
	 */
	public static Result resolve(CSSValueImpl functionValue, Element element) {
		LexicalUnit funcLex = functionValue.getFunctionParamsLexicalUnit();
		String currentAttributeName = readIdentifier(funcLex);
		if (currentAttributeName == null) {
			return null;
		}

		funcLex = funcLex.getNextLexicalUnit();

		// optional pattern the attribute value is parsed with, defaults to the default date format
		String sourceFormat = null;
		// optional language tag used for parsing, defaults to english
		String fromLanguage = null;
		// optional time zone used for parsing
		String fromTimeZone = null;
		// optional pattern of the result, defaults to the default date format
		String targetFormat = null;
		// optional language tag of the result, defaults to english
		String toLanguage = null;
		// optional time zone of the result
		String toTimeZone = null;
		// optional name of the ancestor element to read the attribute from, default is the current element
		String attributeTag = null;

		if (funcLex != null) {
			if (funcLex.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA) {
				return null;
			} else {
				funcLex = funcLex.getNextLexicalUnit();
			}
		}
		if ((funcLex != null) && (funcLex.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA)
				&& (funcLex.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_SLASH)) {
			// The identifier auto fills a slot without setting it, keeping the default; a quoted
			// "auto" is taken literally.
			if ((funcLex.getLexicalUnitType() != LexicalUnit.SAC_IDENT) || !AUTO.equals(funcLex.getStringValue())) {
				targetFormat = funcLex.getStringValue();
			}
			funcLex = funcLex.getNextLexicalUnit();
		}
		if ((funcLex != null) && (funcLex.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA)
				&& (funcLex.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_SLASH)) {
			if ((funcLex.getLexicalUnitType() != LexicalUnit.SAC_IDENT) || !AUTO.equals(funcLex.getStringValue())) {
				toTimeZone = funcLex.getStringValue();
			}
			funcLex = funcLex.getNextLexicalUnit();
		}
		if ((funcLex != null) && (funcLex.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_COMMA)
				&& (funcLex.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_SLASH)) {
			if ((funcLex.getLexicalUnitType() != LexicalUnit.SAC_IDENT) || !AUTO.equals(funcLex.getStringValue())) {
				toLanguage = funcLex.getStringValue();
			}
			funcLex = funcLex.getNextLexicalUnit();
		}
		// A comma moves on to the source group, a slash goes straight to the tag, and anything
		// else, such as a fourth target item, rejects the function.
		if (funcLex != null) {
			if (funcLex.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_COMMA) {
				funcLex = funcLex.getNextLexicalUnit();
			} else if (funcLex.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_SLASH) {
				return null;
			}
		}
		if ((funcLex != null) && (funcLex.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_SLASH)) {
			if ((funcLex.getLexicalUnitType() != LexicalUnit.SAC_IDENT) || !AUTO.equals(funcLex.getStringValue())) {
				sourceFormat = funcLex.getStringValue();
			}
			funcLex = funcLex.getNextLexicalUnit();
		}
		if ((funcLex != null) && (funcLex.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_SLASH)) {
			if ((funcLex.getLexicalUnitType() != LexicalUnit.SAC_IDENT) || !AUTO.equals(funcLex.getStringValue())) {
				fromTimeZone = funcLex.getStringValue();
			}
			funcLex = funcLex.getNextLexicalUnit();
		}
		if ((funcLex != null) && (funcLex.getLexicalUnitType() != LexicalUnit.SAC_OPERATOR_SLASH)) {
			if ((funcLex.getLexicalUnitType() != LexicalUnit.SAC_IDENT) || !AUTO.equals(funcLex.getStringValue())) {
				fromLanguage = funcLex.getStringValue();
			}
			funcLex = funcLex.getNextLexicalUnit();
		}
		// The tag is read only as a quoted string right after a slash; other units here are
		// ignored and the current element is kept.
		if (funcLex != null) {
			boolean tag = (funcLex.getLexicalUnitType() == LexicalUnit.SAC_OPERATOR_SLASH);
			if (tag) {
				funcLex = funcLex.getNextLexicalUnit();
			}
			if ((funcLex != null) && (funcLex.getLexicalUnitType() == LexicalUnit.SAC_STRING_VALUE) && tag) {
				attributeTag = funcLex.getStringValue().toLowerCase();
			}
		}
		// Walks from the element up through its parents, comparing node names case-insensitively;
		// if nothing matches, or the match is not an Element, the function yields null.
		if (attributeTag != null) {
			Node node = element;
			while ((node != null) && !(node.getNodeName().toLowerCase().equals(attributeTag))) {
				node = node.getParentNode();
			}
			if (!(node instanceof Element)) {
				return null;
			}
			element = (Element)node;
		}

		// A missing or empty attribute skips date handling and returns a Result with a null value.
		CSSValueImpl attributeValue = resolveAttribute(element, currentAttributeName, STRING_TYPE);
		if (attributeValue != null) {
			Locale fromLang;
			if (fromLanguage != null) {
				fromLang = CSSParserToolkit.getLocaleFromLanguageTag(fromLanguage);
			} else {
				fromLang = DEFAULT_LOCALE;
			}
			SimpleDateFormat sdf = null;
			// An invalid pattern makes the SimpleDateFormat constructor throw, which is caught so
			// parsing falls back to DEFAULT_FORMAT.
			if (sourceFormat != null) {
				try {
					sdf = new SimpleDateFormat(sourceFormat, fromLang);
				} catch (Exception e) {
				}
			}
			if (sdf == null) {
				sdf = DEFAULT_FORMAT;
			}
			TimeZone fromTimeZoneObject = DateUtil.getTimeZone(fromTimeZone);
			Date date = null;
			try {
				date = DateUtil.parseDate(attributeValue.getStringValue(), fromTimeZoneObject, sdf);
			} catch (DOMException e) {
				e.printStackTrace();
			}
			// If parsing gave no date, the value keeps the original attribute text.
			if (date != null) {
				Locale toLang;
				if (toLanguage != null) {
					toLang = CSSParserToolkit.getLocaleFromLanguageTag(toLanguage);
				} else {
					toLang = DEFAULT_LOCALE;
				}
				sdf = null;
				if (targetFormat != null) {
					try {
						sdf = new SimpleDateFormat(targetFormat, toLang);
					} catch (Exception e) {

					}
				}
				if (sdf == null) {
					// Cloned because setTimeZone below would otherwise change the shared static
					// formatter used by later calls.
					sdf = (SimpleDateFormat)DEFAULT_FORMAT.clone();
				}

				sdf.setTimeZone(DateUtil.getTimeZone(toTimeZone));
				String dateString = sdf.format(date);

				attributeValue.setStringValue(CSSPrimitiveValue.CSS_STRING, dateString);
			}
		}

		return new Result(currentAttributeName, attributeValue);
	}

	private static String readIdentifier(LexicalUnit value) {
		if ((value != null) && (value.getLexicalUnitType() == LexicalUnit.SAC_IDENT)) {
			return value.getStringValue();
		}
		return null;
	}

	/**
	 * Values are not trimmed here, and the only type passed in is string.
	 */
	private static CSSValueImpl resolveAttribute(Element element, String attributeName, String typeName) {
		if ((element != null) && !CSSParserToolkit.isEmpty(attributeName)) {
			String value = element.getAttribute(attributeName);
			if (!CSSParserToolkit.isEmpty(value)) {
				return createValue(value, typeName);
			}
		}
		return null;
	}

	/**
	 * Only the string type produces a value; other type names give null.
	 */
	private static CSSValueImpl createValue(String stringValue, String typeName) {
		if (stringValue == null) {
			return null;
		}
		if (typeName.equalsIgnoreCase(STRING_TYPE)) {
			return new CSSValueImpl(LexicalUnitImpl.createString(null, stringValue));
		}
		return null;
	}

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
