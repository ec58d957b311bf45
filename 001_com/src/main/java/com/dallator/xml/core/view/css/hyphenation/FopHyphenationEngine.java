/*
 * Adapts an external hyphenation library to HyphenationEngine. hyphenate splits the language tag
 * into a language and an optional country, passes them with the word to the library, and wraps a
 * non-null result in FopHyphenationBreak, which checks each index before delegating to that
 * result. Any Error from the library sets a per-instance flag, after which every call returns null
 * without trying again.
 */
package com.dallator.xml.core.view.css.hyphenation;

import org.b.e.b.b_2;
import org.b.e.b.m;
import com.dallator.w3c.dom.css.CSSValue;

/**
 * Adapter for the Hyphenation engine of the FOP project.
 */
public class FopHyphenationEngine
    implements HyphenationEngine
{
    /**
     * Once set to true it is never reset, so one failure disables this instance for the rest of
     * its life.
     */
    private boolean hyphenationFailed = false;

    static class FopHyphenationBreak
        implements HyphenationEngine.HyphenationBreak
    {
        private b_2 hyphenation;

        FopHyphenationBreak(b_2 hyphenation)
        {
            this.hyphenation = hyphenation;
        }

        public int getHyphenationPoint(int index)
        {
            // An out-of-range index gives -1 here and null from both text getters, never an
            // exception.
            if (isOutOfRange(index))
                return -1;
            int[] points = hyphenation.b();
            return points[index];
        }

        public String getPreHyphenText(int index)
        {
            if (isOutOfRange(index))
                return null;
            return hyphenation.c(index);
        }

        public String getPostHyphenText(int index)
        {
            if (isOutOfRange(index))
                return null;
            return hyphenation.b(index);
        }

        public int length()
        {
            return hyphenation != null
                ? hyphenation.c() : 0;
        }

        /**
         * An index is valid only inside the array that hyphenation.b() returns; a null wrapped
         * object or a null array makes every index invalid.
         */
        private boolean isOutOfRange(int index)
        {
            if (hyphenation == null || index < 0)
                return true;

            int[] points = hyphenation.b();
            return points == null || index >= points.length;
        }

        public String toString()
        {
            return hyphenation != null
                ? hyphenation.toString() : super.toString();
        }
    }

    //------------------------------------------------------------------------

    public HyphenationEngine.HyphenationBreak hyphenate(String language,
        CSSValue resource, String word)
    {
        // check if FOP hyphenation fails completely (like with oom errors),
        // then don't try again
        if (hyphenationFailed) return null;

        assert language != null;

        String isoLang = language;
        String isoCountry = null;
        int langLength = language.length();
        // Splits only when the third character is a dash or an underscore: "de-CH" gives "de" and
        // "CH", and "en_" gives "en" with no country. "eng" and "de" pass through unchanged.
        if (langLength > 2) {
            switch (language.charAt(2)) {
                case '-':
                case '_':
                    if (langLength > 3)
                        isoCountry = language.substring(3);
                    isoLang = language.substring(0, 2);
                    break;
            }
        }

        b_2 hyphenation;
        try {
            hyphenation = m.b(isoLang, isoCountry, word, 1, 1);
            if (hyphenation == null) return null;

            return new FopHyphenationBreak(hyphenation);
        }
        catch (Error e) {
            hyphenationFailed = true;
            return null;
        }
    }
}
