/*
 * Converts between Locale objects and hyphenated language tags, and reads the language of a styled
 * document; each method returns null for null input. formatLocale joins language and country with
 * a hyphen, parseLocale accepts a hyphen or an underscore as separator, and getDocumentLanguage
 * asks the document for the root element's language before falling back to the HTML body.
 */
package com.dallator.util;

import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.style.CSSStyledDocument;

import java.util.Locale;

public class LocaleUtils {

    public static String formatLocale(Locale lang){
        if (lang != null) {
            String language = lang.getLanguage();
            // An empty language yields null even when a country is set, so a Locale with only a
            // country formats to null.
            if (TextUtils.isNotEmpty(language)) {
                StringBuilder formattedLanguage = new StringBuilder(language);
                String country = lang.getCountry();
                if (TextUtils.isNotEmpty(country)) {
                    formattedLanguage.append("-");
                    formattedLanguage.append(country);
                }
                return formattedLanguage.toString();
            }
        }
        return null;
    }

    public static Locale parseLocale(String languageString) {
        if (languageString != null) {
            // The hyphen is tried first, so "en-US_x" splits at the hyphen.
            int separator = languageString.indexOf('-');
            if (separator == -1) {
                separator = languageString.indexOf('_');
            }
            // A trailing separator such as "en-" fails this length check, so the whole trimmed
            // string, separator included, becomes the language.
            if (separator != -1 && languageString.length() > separator + 1) {
                return new Locale(languageString.substring(0, separator).trim(), languageString.substring(separator + 1).trim());
            }
            return new Locale(languageString.trim());
        }
        return null;
    }

    public static String getDocumentLanguage(CSSStyledDocument document) {
        if (document != null) {
            String language = document.getLanguage(document.getDocument().getDocumentElement());
            if (language == null) {
                // Only an HTMLDocumentImpl gets the body fallback; for any other document the root
                // element's result, possibly null, is returned.
                if (document.getDocument() instanceof HTMLDocumentImpl) {
                    language = document.getLanguage(((HTMLDocumentImpl) document.getDocument()).getBody());
                }
            }
            return language;
        }
        return null;
    }

}
