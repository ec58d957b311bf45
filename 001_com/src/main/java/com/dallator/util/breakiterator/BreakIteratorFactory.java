package com.dallator.util.breakiterator;

import java.text.BreakIterator;
import java.util.Locale;

/**
 * This factory class offers usage of BreakIterator instance based on international components for Unicode
 * transparently, if available. Otherwise {@link java.text.BreakIterator} will be used.
 */
public class BreakIteratorFactory {

	/**
	 * Boolean flag of ICU availability.
	 */
	private static boolean icuEnabled = true;

	/**
	 * Returns true if ICU is used, false, if java.text is used.
	 * @return is ICU available
	 */
	public static boolean useICU() {
		return icuEnabled;
	}

	/**
	 * Enables or disables usage of ICU Break Iterator.
	 * @param ICUEnabled true to enable ICU, false to disable.
	 */
	public static void setUseICU(boolean ICUEnabled) {
		icuEnabled = ICUEnabled;
	}

	/**
	 * Returns an instance for word-based text breaking.
	 * @return a break iterator
	 */
	public static BreakIterator getWordInstance() {

		// Check if we have ICU
		if (icuEnabled) {
			// Throwable is caught and not just Exception, because a missing ICU library surfaces
			// as a NoClassDefFoundError.
			try {
				return BreakIteratorICU.getWordInstance();
			}
			catch (Throwable t) {
				// ICU not available
				icuEnabled = false;
			}
		}

		// Use JDK BreakIterator
		return BreakIterator.getWordInstance();
	}

	/**
	 * Returns an instance for word-based text breaking using a Locale.
	 * @param locale a locale
	 * @return a break iterator
	 */
	public static BreakIterator getWordInstance(Locale locale) {

		// Check if we have ICU
		if (icuEnabled) {
			// Same fallback as above: any failure here also switches every later call to the JDK
			// iterator.
			try {
				return BreakIteratorICU.getWordInstance(locale);
			}
			catch (Throwable t) {
				// ICU not available
				icuEnabled = false;
			}
		}

		// Use JDK BreakIterator
		return BreakIterator.getWordInstance(locale);
	}

	/**
	 * Returns an instance for line-based text breaking.
	 * @return a break iterator
	 */
	public static BreakIterator getLineInstance() {
		// Check if we have ICU
		if (icuEnabled) {
			// A failure here also disables ICU for word, character and sentence instances.
			try {
				return BreakIteratorICU.getLineInstance();
			}
			catch (Throwable t) {
				// ICU not available
				icuEnabled = false;
			}
		}

		// Use JDK BreakIterator
		return BreakIterator.getLineInstance();
	}

	/**
	 * Returns an instance for line-based text breaking using a Locale.
	 * @param locale a locale
	 * @return a break iterator
	 */
	public static BreakIterator getLineInstance(Locale locale) {
		// Check if we have ICU
		if (icuEnabled) {
			// Same fallback: a failure switches every later call to the JDK iterator.
			try {
				return BreakIteratorICU.getLineInstance(locale);
			}
			catch (Throwable t) {
				// ICU not available
				icuEnabled = false;
			}
		}

		// Use JDK BreakIterator
		return BreakIterator.getLineInstance(locale);
	}

	/**
	 * Returns an instance for character-based text breaking.
	 * @return a break iterator
	 */
	public static BreakIterator getCharacterInstance() {

		// Check if we have ICU
		if (icuEnabled) {
			// A failure here turns ICU off process-wide, because the flag is static.
			try {
				return BreakIteratorICU.getCharacterInstance();
			}
			catch (Throwable t) {
				// ICU not available
				icuEnabled = false;
			}
		}

		// Use JDK BreakIterator
		return BreakIterator.getCharacterInstance();
	}

	/**
	 * Returns an instance for character-based text breaking using a Locale.
	 * @param locale a locale
	 * @return a break iterator
	 */
	public static BreakIterator getCharacterInstance(Locale locale) {
		// Check if we have ICU
		if (icuEnabled) {
			// Same fallback: a failure switches every later call to the JDK iterator.
			try {
				return BreakIteratorICU.getCharacterInstance(locale);
			}
			catch (Throwable t) {
				// ICU not available
				icuEnabled = false;
			}
		}

		// Use JDK BreakIterator
		return BreakIterator.getCharacterInstance(locale);
	}

	/**
	 * Returns an instance for sentence-based text breaking.
	 * @return a break iterator
	 */
	public static BreakIterator getSentenceInstance() {
		// Check if we have ICU
		if (icuEnabled) {
			// Same fallback: a failure switches every later call to the JDK iterator.
			try {
				return BreakIteratorICU.getSentenceInstance();
			}
			catch (Throwable t) {
				// ICU not available
				icuEnabled = false;
			}
		}

		// Use JDK BreakIterator
		return BreakIterator.getSentenceInstance();
	}

	/**
	 * Returns an instance for sentence-based text breaking using a Locale.
	 * @param locale a locale
	 * @return a break iterator
	 */
	public static BreakIterator getSentenceInstance(Locale locale) {
		// Check if we have ICU
		if (icuEnabled) {
			// This is the last ICU path. After a failure, every factory method returns JDK
			// iterators.
			try {
				return BreakIteratorICU.getSentenceInstance(locale);
			}
			catch (Throwable t) {
				// ICU not available
				icuEnabled = false;
			}
		}

		// Use JDK BreakIterator
		return BreakIterator.getSentenceInstance(locale);
	}
	
}
