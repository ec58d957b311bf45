package com.dallator.css.dom.util;

import com.dallator.css.dom.CSSFunctionConstants;

import java.util.HashMap;
import java.util.Locale;

/**
 * Static helpers for the CSS parser: vendor prefix handling, function name casing, CSS whitespace,
 * locale parsing and string padding.
 */
public class CSSParserToolkit {
	public static final String RO_VENDOR_PREFIX_DASH = "ro-";
	private static final String DASH = "-";

	private static final HashMap<String, String> functionNameCases = buildFunctionNameCases();

	public static String dashRoVendorPrefix(String ident) {
		// Case-insensitive match, and only when something follows "ro-": "ro-" alone stays as is,
		// "Ro-foo" becomes "-Ro-foo".
		if ((ident != null) && (ident.length() > 3) && ident.regionMatches(true, 0, RO_VENDOR_PREFIX_DASH, 0, RO_VENDOR_PREFIX_DASH.length())) {
			return "-" + ident;
		} else {
			return ident;
		}
	}

	/**
	 * Case-sensitive counterpart: "Ro-foo" is returned unchanged, and unlike dashRoVendorPrefix a
	 * bare "ro-" also gets the dash.
	 */
	public static String dashRoVendorPrefixCase(String ident) {
		if ((ident != null) && ident.startsWith(RO_VENDOR_PREFIX_DASH)) {
			return "-" + ident;
		}
		return ident;
	}

	public static String resolveFunctionNameCase(String name) {
		// The lookup is case-sensitive on the key, so callers must pass the name in lower case;
		// unknown names come back unchanged.
		String caseName=functionNameCases.get(name);
		return caseName==null?name:caseName; 
	}

	private static HashMap<String, String> buildFunctionNameCases() {
		HashMap<String, String> map=new HashMap<>();
		for (String functionName: CSSFunctionConstants.FUNCTION_NAMES_WITH_SPECIAL_CASING) {
			// Keyed by lower-cased name; two entries differing only in case would leave the last
			// one in the map.
			map.put(functionName.toLowerCase(), functionName);
		}
		return map;
	}

	// CSS whitespace characters
	public final static boolean isWS(char aCh) {
		// Includes vertical tab (0xB) and form feed (0xC) besides space, tab, CR and LF.
		return ((' ' == aCh) || ('\n' == aCh) || ('\r' == aCh) || ((char)0xB == aCh)
		 || ('\t' == aCh) || ((char)0xC == aCh));
	}
	
	
	/**
	 * Returns null for null input; "de-CH" or "de_CH" gives language "de", country "CH". A '-'
	 * anywhere takes precedence over '_'.
	 */
	public static Locale getLocaleFromLanguageTag(String language) {
		if (language != null) {
			// language and country are separated by '-' or '_'
			int index = language.indexOf('-');
			if (index == -1) {
				index = language.indexOf('_');
			}
			// A trailing separator such as "de-" has nothing after it, so the whole trimmed tag,
			// separator included, becomes the language.
			if ((index != -1) && (language.length() > index + 1)) {
				return new Locale(language.substring(0, index).trim(), language.substring(index + 1).trim());
			} else {
				return new Locale(language.trim());
			}
		}
		return null;
	}
	

	public static boolean isEmpty(CharSequence aValue) {
		return aValue==null || aValue.length()==0;
	}
	
	/**
	 * Pads a given string to a given length.
	 * Will return the original if no padding is needed.
	 * 
	 * @param aValue The original value
	 * @param aCount The length of the padded string.
	 * @param aPadChar The padding character.
	 * @param aSuffix <code>true</code> to prepend the padding to the value, <code>false</code> to append it at the end.
	 * 
	 * @return A new string padded from or to the original.
	 */
	public static String pad(String aValue, int aCount, char aPadChar, boolean aSuffix) {
		aValue=ensure(aValue);
		// aCount now holds the number of pad characters still needed, e.g. value "7" padded to 3
		// gives 2.
		aCount=aCount-aValue.length();
		if (aCount<=0) {
			return aValue;
		}
		
		StringBuilder sb = new StringBuilder(aCount+8);
		// aSuffix true puts the padding first ("007"), false puts it after the value ("700").
		if (!aSuffix) {
			sb.append(aValue);
		}
		for (int i = 0; i < aCount; i++) {
			sb.append(aPadChar);
		}
		if (aSuffix) {
			sb.append(aValue);
		}
		return sb.toString();
	}
	

	/**
	 * Return the input value as string.
	 * If the input is <code>null</code> will return the empty string.
	 * 
	 * @param aValue The object.
	 * 
	 * @return The final string.
	 */
	public static String ensure(Object aValue) {
		return (aValue==null)?"":aValue.toString();
	}
}
