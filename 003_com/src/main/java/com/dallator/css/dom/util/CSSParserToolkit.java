package com.dallator.css.dom.util;

import com.dallator.css.dom.CSSFunctionConstants;

import java.util.HashMap;
import java.util.Locale;

public class CSSParserToolkit {

	public static final String RO_VENDOR_PREFIX_DASH ="ro-";

	/**
	 * Convert the texts like 'ro-...' to '-ro-...'.
	 * 
	 * @param txt the string to process
	 * @return a string converted to CSS vendor extension notation (leading dashes)
	 */
	public static String dashRoVendorPrefix(final String txt) {
		if ((txt != null) && (txt.length() > 3)) {
			if (txt.regionMatches(true, 0, RO_VENDOR_PREFIX_DASH, 0, RO_VENDOR_PREFIX_DASH.length())) {
				return DASH + txt;
			}
		}
		return txt;
	}

	public static String dashRoVendorPrefixCase(final String txt) {
		if (txt != null) {
			if (txt.startsWith(RO_VENDOR_PREFIX_DASH)) {
				return DASH + txt;
			}
		}
		return txt;
	}

	/**
	 * Resolves the case for specific CSS function names (where the case is used to differentiate from the media list context). (e.g. rotatex
	 * vs. rotateX)
	 */
	public static String resolveFunctionNameCase(final String potentialFunctionName) {
		final String funcNameAllLower = functionNameCases.get(potentialFunctionName);
		if (funcNameAllLower != null) {
			return funcNameAllLower;
		}
		return potentialFunctionName;
	}

	private static HashMap<String, String> buildFunctionNameCases() {
		final HashMap<String, String> table = new HashMap<String, String>();
		for (final String funcName : CSSFunctionConstants.FUNCTION_NAMES_WITH_SPECIAL_CASING) {
			table.put(funcName.toLowerCase(), funcName);
		}
		return table;
	}
	
	private static final HashMap<String, String> functionNameCases = buildFunctionNameCases();
	private static final String DASH = "-";

	public static final boolean isWS(final char ch) {
		return ch == ' ' || ch == '\n' || ch == '\r' || ch == '\u000B' || ch == '\t' || ch == '\f';
	}

	/**
	 * Returns a locale according to the given language tag (en, en-US etc).
	 * 
	 * @param languageTag the languageTag to convert to a local
	 */
	public static Locale getLocaleFromLanguageTag(final String languageTag) {
		if (languageTag != null) {
			int hyphenIndex = languageTag.indexOf(DASH);
			if (hyphenIndex == -1) {
				hyphenIndex = languageTag.indexOf('_');
			}
			if ((hyphenIndex != -1) && (languageTag.length() > (hyphenIndex + 1))) {
				return new Locale(languageTag.substring(0, hyphenIndex).trim(), languageTag.substring(hyphenIndex + 1).trim());
			} else {
				return new Locale(languageTag.trim());
			}
		}
		return null;
	}

	public static final boolean isEmpty(final CharSequence string) {
		return (string == null) || (string.length() == 0);
	}

	public static final String pad(final String source, final int length, final char character, final boolean before) {
		final String value = CSSParserToolkit.ensure(source);
		final int deficiency = length - value.length();
		if (deficiency <= 0) {
			return value; // do not truncate
		}

		final StringBuilder out = new StringBuilder(deficiency + 8);

		if (before == false) {
			out.append(value);
		}
		for (int i = 0; i < deficiency; i++) {
			out.append(character);
		}

		if (before) {
			out.append(value);
		}

		return out.toString();
	}

	public static final String ensure(final Object value) {
		if (value == null) {
			return ""; //$NON-NLS-1$
		} else {
			return value.toString();
		}
	}
	
	
	
}
