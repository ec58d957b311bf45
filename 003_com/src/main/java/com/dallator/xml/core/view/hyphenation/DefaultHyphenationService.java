/*
 * Maps a language string to an ICU locale, finds a matching hyphenation pattern tree through the
 * Hyphenator, hyphenates the lower-cased word and wraps the points in a result object. hyphenate
 * tries the locale as given, then again with likely subtags added. loadTree tries keys from most
 * to least specific. A LinkageError during lookup sets lookupFailed, after which every later
 * lookup on this instance returns null.
 */
package com.dallator.xml.core.view.hyphenation;

import com.ibm.icu.util.ULocale;
import com.dallator.apache.fop.hyphenation.Hyphenation;
import com.dallator.apache.fop.hyphenation.HyphenationTree;
import com.dallator.apache.fop.hyphenation.Hyphenator;
import com.dallator.util.TextUtils;

public class DefaultHyphenationService implements HyphenationService
{
	/**
	 * Exposes a Hyphenation's points. When text is set, it holds the caller's word in its original
	 * casing, and the pre and post texts are sliced from it at each point; otherwise they come
	 * from the Hyphenation itself.
	 */
	static class HyphenationResultImpl implements HyphenationService.HyphenationResult
	{
		private final Hyphenation hyphenation;
		private final String text;

		HyphenationResultImpl(Hyphenation hyphenationValue, String textValue)
		{
			hyphenation = hyphenationValue;
			text = textValue;
		}

		@Override
		public int getPoint(int index)
		{
			// isValidIndex is true for an out-of-range index or a missing hyphenation, so this
			// yields -1 there and the stored point otherwise.
			return isValidIndex(index) ? -1 : hyphenation.getHyphenationPoints()[index];
		}

		@Override
		public String getPreText(int index)
		{
			if (isValidIndex(index)) return null;
			// When text is set, the pre and post slices at one index use the same point and so
			// join back to text.
			return text != null ? text.substring(0, getPoint(index)) : hyphenation.getPreHyphenText(index);
		}

		@Override
		public String getPostText(int index)
		{
			if (isValidIndex(index)) return null;
			return text != null ? text.substring(getPoint(index)) : hyphenation.getPostHyphenText(index);
		}

		@Override
		public int size()
		{
			return hyphenation != null ? hyphenation.length() : 0;
		}

		// returns true if the index does not denote a hyphenation point
		private boolean isValidIndex(int index)
		{
			if (hyphenation == null || index < 0) return true;
			int[] table = hyphenation.getHyphenationPoints();
			return table == null || index >= table.length;
		}

		@Override
		public String toString()
		{
			return hyphenation != null ? hyphenation.toString() : super.toString();
		}
	}

	/**
	 * Set once a LinkageError is caught; from then on loadTree returns null at once, so this
	 * instance stops hyphenating.
	 */
	private boolean lookupFailed = false;

	@Override
	public HyphenationResult hyphenate(String language, String word)
	{
		if (TextUtils.isEmpty((CharSequence) language) || TextUtils.isEmpty((CharSequence) word)) return null;
		// Underscore forms such as "de_CH" become tags such as "de-CH".
		language = language.replace('_', '-');
		ULocale locale;
		HyphenationTree hyphenationTree = null;
		// A value with a dash or any lower-case letter is read as a full tag and tried directly.
		// An all-upper-case value such as "CH" is read as a region under the undetermined
		// language, "und-CH", so only the likely-subtags step below can supply a language.
		if (language.contains("-") || !language.equals(language.toUpperCase()))
		{
			locale = ULocale.forLanguageTag(language);
			hyphenationTree = loadTree(locale);
		}
		else
		{
			locale = ULocale.forLanguageTag("und-" + language);
		}

		if (hyphenationTree == null)
		{
			// Reached on both paths when no tree was found; adding the likely language, script and
			// region gives loadTree more keys to try.
			locale = ULocale.addLikelySubtags(locale);
			hyphenationTree = loadTree(locale);
		}

		if (hyphenationTree == null) return null;

		String lowerCaseWord = TextUtils.toLowerCaseLocale(word, locale);
		// The tree gets 1 and 1 as its character limits; HyphenationProperties filters the points
		// by its own per-language minimums.
		Hyphenation hyphenation = hyphenationTree.hyphenate(lowerCaseWord, 1, 1);
		// keep the original text only if lower-casing changed it
		return hyphenation == null ? null : new HyphenationResultImpl(hyphenation, lowerCaseWord.equals(word) ? null : word);
	}

	private HyphenationTree loadTree(ULocale locale)
	{
		if (lookupFailed) return null;

		try
		{
			// An empty language, as in "und-CH", is replaced by the likely one; if even that is
			// empty, no tree can be named.
			String language = locale.getLanguage();
			if (language.isEmpty())
			{
				language = ULocale.addLikelySubtags(locale).getLanguage();
				if (language.isEmpty()) return null;
			}

			HyphenationTree hyphenationTree = null;
			if (hyphenationTree == null)
			{
				// Keys are tried in order: language with variant, language with script, language
				// with upper-cased country, the bare lower-cased language, then language with the
				// likely script. For "de-CH" that is "de_CH", then "de", then "de" joined with the
				// likely script.
				String variant = locale.getVariant();
				if (!TextUtils.isEmpty((CharSequence) variant))
				{
					hyphenationTree = Hyphenator.getFopHyphenationTree(language.toLowerCase() + "_" + TextUtils.toTitleCaseWords(variant, true));
				}
			}

			if (hyphenationTree == null)
			{
				String script = locale.getScript();
				if (!TextUtils.isEmpty((CharSequence) script))
				{
					hyphenationTree = Hyphenator.getFopHyphenationTree(language.toLowerCase() + "_" + TextUtils.toTitleCaseWords(script, true));
				}
			}

			if (hyphenationTree == null)
			{
				String country = locale.getCountry();
				if (!TextUtils.isEmpty((CharSequence) country))
				{
					hyphenationTree = Hyphenator.getFopHyphenationTree(language.toLowerCase() + "_" + country.toUpperCase());
				}
			}

			if (hyphenationTree == null)
			{
				hyphenationTree = Hyphenator.getFopHyphenationTree(language.toLowerCase());
			}

			if (hyphenationTree == null)
			{
				String script = ULocale.addLikelySubtags(locale).getScript();
				if (!TextUtils.isEmpty((CharSequence) script))
				{
					hyphenationTree = Hyphenator.getFopHyphenationTree(language.toLowerCase() + "_" + TextUtils.toTitleCaseWords(script, true));
				}
			}

			return hyphenationTree;
		}
		catch (LinkageError exception)
		{
			lookupFailed = true;
			return null;
		}
	}
}
