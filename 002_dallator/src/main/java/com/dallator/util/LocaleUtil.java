/*
 * Converts between Locale objects and language tags joined by '-', and reads a document's language
 * from a computed style view. Tags are built from language and country only, and parsing accepts
 * either '-' or '_' as the separator. The style helper asks the view for the language of the root
 * element and, for HTML documents with none, the language of the body.
 */
package com.dallator.util;

import com.dallator.xml.core.model.dom.html.HTMLDocumentImpl;
import com.dallator.xml.core.model.style.AbstractStyleResolver;
import com.dallator.xml.core.model.style.ComputedStyleView;

import java.util.Locale;

import org.w3c.dom.Document;

public class LocaleUtil {

    /**
     * Variant and script are dropped; for example, Locale("en","US") gives "en-US" and
     * Locale("fr") gives "fr". Returns null when the locale or its language is missing.
     */
    public static String toTag(Locale locale) {
        if (locale != null) 
        {
            String language = locale.getLanguage();
            if (Strings.isNotEmpty(language)) 
            {
                StringBuffer sb = new StringBuffer(language);
                String country = locale.getCountry();
                if (Strings.isNotEmpty(country)) 
                {
                    sb.append("-").append(country);
                }
                return sb.toString();
            }
        }
        return null;
    }

    /**
     * Splits at the first '-', or at the first '_' when there is no '-'; "en_US" becomes language
     * "en" with country "US". If there is no separator, or the separator is the last character,
     * the whole trimmed tag is used as the language.
     */
    public static Locale parseLocale(String tag) {
        if (tag != null) {
            int idx = tag.indexOf('-');
            if(idx == -1) {
                idx = tag.indexOf('_');
            }
            if (idx != -1 && tag.length()>(idx+1)) {
                return new Locale(tag.substring(0,idx).trim(), tag.substring(idx+1).trim());
            }
            else
            {
                return new Locale(tag.trim());
            }
        }
        return null;
    }
    
    /**
     * The view is cast to AbstractStyleResolver, so it must be one. The body is consulted only
     * when the document element yields no language and the document is an HTMLDocumentImpl.
     */
    public static String extractText(ComputedStyleView view) {
        if (view != null) {
            String language = ((AbstractStyleResolver) view).getLanguageOfElement(((Document) view.getDocument()).getDocumentElement());
            if(language == null) {
                if(view.getDocument() instanceof HTMLDocumentImpl) {
                    language = ((AbstractStyleResolver) view).getLanguageOfElement(((HTMLDocumentImpl)view.getDocument()).getBody());
                }
            }
            return language;
        }
        return null;
    }

}
