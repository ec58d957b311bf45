package com.dallator.util;

import java.util.Locale;

public class LanguageToolkit {

	/**
	 * @return String The param locale as a language tag "lang-country"
	 * See ISO 639 and ISO 3166
	 */
	public static String getLanguageTag(Locale locale) {
		String language = null;
		if (locale != null) {
			language = locale.getLanguage();
			if (StringToolkit.hasContent(language)) {
				final StringBuffer tag = new StringBuffer(language);
				final String country = locale.getCountry();
				if (StringToolkit.hasContent(country)) {
					tag.append("-");
					tag.append(country);
				}
				language = tag.toString();
			} else {
				language = null;
			}
		}
		return language;
	}

	/**
	 * @param languageTag Language tag ("lang-country" or "lang_country")
	 * See ISO 639 and ISO 3166
	 * @return Locale from params language and country
	 */
	public static Locale getLocaleFromLanguageTag(String languageTag) {
		Locale locale = null;
		if (languageTag != null) {
			// A hyphen is searched for first; an underscore is used only when there is no hyphen.
			int pos = languageTag.indexOf('-');
			if (pos == -1) {
				pos = languageTag.indexOf('_');
			}
			// A separator at the very end, as in "en-", leaves a language-only locale built from
			// the whole tag.
			if (pos != -1 && languageTag.length() > pos + 1) {
				locale =
					new Locale(
						languageTag.substring(0, pos).trim(),
						languageTag.substring(pos + 1).trim());
			} else {
				locale = new Locale(languageTag.trim());
			}
		}
		return locale;
	}
}
