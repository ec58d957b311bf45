/*
 * Hands out word, line, character and sentence break iterators, with or without a locale,
 * preferring ICU-backed wrappers and falling back to the JDK's own. Every getter follows the same
 * pattern around one shared static flag. While the flag is set, the ICU factory is tried, and any
 * Throwable, including Errors such as a class that cannot be loaded, clears the flag before the
 * JDK iterator is returned.
 */
package com.dallator.util.textbreak;

import java.text.BreakIterator;
import java.util.Locale;

/**
 * Helper class that acts as a proxy for {@link java.text.BreakIterator}. It checks if the ICU library is available
 * and creates ICU wrappers in this case (always checking for possible {@link Throwable}), otherwise it simply
 * acts as a proxy in view of {@link java.text.BreakIterator}.
 */
public class BreakIteratorFactory
{
    /**
     * Starts true so the first request tries ICU; once a failure clears it, it stays false for
     * every kind of iterator until setIcuEnabled(true) is called.
     */
    private static boolean icuEnabled = true;

    public static boolean isIcuEnabled()
    {
        return icuEnabled;
    }

    /**
     * Passing false makes every getter return JDK iterators without touching ICU; passing true
     * lets the next getter retry ICU after an earlier failure.
     */
    public static void setIcuEnabled(boolean icuEnabled)
    {
        BreakIteratorFactory.icuEnabled = icuEnabled;
    }

    public static BreakIterator getWordIterator()
    {
        if (icuEnabled) {
            try {
                return IcuBreakIterator.getWordInstance();
            }
            catch (Throwable th) {
                // Catching Throwable rather than Exception matters because linkage failures are
                // Errors; from here on, this call and all later ones use the JDK.
                icuEnabled = false;
            }
        }

        return BreakIterator.getWordInstance();
    }

    public static BreakIterator getWordIterator(Locale locale)
    {
        if (icuEnabled) {
            try {
                // The locale goes to both the ICU and the JDK factory, so the fallback honours the
                // same locale.
                return IcuBreakIterator.getWordInstance(locale);
            }
            catch (Throwable th) {
                icuEnabled = false;
            }
        }

        return BreakIterator.getWordInstance(locale);
    }

    public static BreakIterator getLineIterator()
    {
        if (icuEnabled) {
            try {
                return IcuBreakIterator.getLineInstance();
            }
            catch (Throwable th) {
                icuEnabled = false;
            }
        }

        return BreakIterator.getLineInstance();
    }

    public static BreakIterator getLineIterator(Locale locale)
    {
        if (icuEnabled) {
            try {
                return IcuBreakIterator.getLineInstance(locale);
            }
            catch (Throwable th) {
                icuEnabled = false;
            }
        }

        return BreakIterator.getLineInstance(locale);
    }

    public static BreakIterator getCharacterIterator()
    {
        if (icuEnabled) {
            try {
                return IcuBreakIterator.getCharacterInstance();
            }
            catch (Throwable th) {
                icuEnabled = false;
            }
        }

        return BreakIterator.getCharacterInstance();
    }

    public static BreakIterator getCharacterIterator(Locale locale)
    {
        if (icuEnabled) {
            try {
                return IcuBreakIterator.getCharacterInstance(locale);
            }
            catch (Throwable th) {
                icuEnabled = false;
            }
        }

        return BreakIterator.getCharacterInstance(locale);
    }

    public static BreakIterator getSentenceIterator()
    {
        if (icuEnabled) {
            try {
                return IcuBreakIterator.getSentenceInstance();
            }
            catch (Throwable th) {
                icuEnabled = false;
            }
        }

        return BreakIterator.getSentenceInstance();
    }

    public static BreakIterator getSentenceIterator(Locale locale)
    {
        if (icuEnabled) {
            try {
                return IcuBreakIterator.getSentenceInstance(locale);
            }
            catch (Throwable th) {
                icuEnabled = false;
            }
        }

        return BreakIterator.getSentenceInstance(locale);
    }
}
