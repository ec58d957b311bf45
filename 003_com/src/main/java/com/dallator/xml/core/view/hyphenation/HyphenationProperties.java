/*
 * Decides whether and where text in a layout box is hyphenated. Each query builds a
 * HyphenationLimits from the box, trims non-letters off the ends of the text and asks the
 * HyphenationService for points. It keeps only points that leave at least minPrefix letters before
 * and minSuffix after. hyphenatePrefix, findHyphenOffset and maxSegmentWidth turn those points
 * into a prefix string, a break offset and a widest segment width. active combines enabled, mode
 * and the service; setMode and setHyphenationService invalidate the view's layout when it flips,
 * while enable and disable do not.
 */
package com.dallator.xml.core.view.hyphenation;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.util.ULocale;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.declarations.CascadedStyle;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.inline.TextProperties;

import java.util.HashMap;

public final class HyphenationProperties extends BoxContextHolder
{
	/**
	 * Values accepted by setMode; anything outside 0 to 2 is replaced by DEFAULT_MODE.
	 */
	public static final short HYPHENATE_NONE = 0;
	public static final short HYPHENATE_AUTO = 1;
	public static final short HYPHENATE_ALL = 2;

	public static final short DEFAULT_MODE = HYPHENATE_AUTO;
	public static final int DEFAULT_HYPHENATE_BEFORE = 1;
	public static final int DEFAULT_HYPHENATE_AFTER = 1;
	/**
	 * Sentinel for an unset word length: getIntProperty returns it only when the property is not a
	 * non-negative number. HyphenationLimits then uses 5 for languages whose prefix and suffix
	 * minimums both exceed 1.
	 */
	public static final int UNLIMITED_WORD_LENGTH = Integer.MIN_VALUE;
	public static final int DEFAULT_LIMIT_LINES = 0;
	// hyphen-minus, hyphen, non-breaking hyphen, figure dash, en dash, minus sign, em dash, horizontal bar
	public static final int[] HYPHEN_CHARACTERS = new int[]
	{
		45, 8208, 8209, 8210,
		8211, 8722, 8212, 8213
	};
	/**
	 * The first entry, hyphen-minus, used whenever hyphenate-character yields no usable text.
	 */
	public static final String DEFAULT_HYPHEN_CHARACTER = UCharacter.toString(HYPHEN_CHARACTERS[0]);

	private HyphenationService hyphenationService;
	private int mode = DEFAULT_MODE;
	/**
	 * enabled is the caller's switch; active caches computeActive and gates shouldHyphenate and
	 * isHyphenatable.
	 */
	private boolean enabled = false;
	private boolean active = false;

	public HyphenationProperties(ViewRoot viewRoot)
	{
		super(viewRoot);
	}

	public void setHyphenationService(HyphenationService hyphenationServiceValue)
	{
		// Only a different service recomputes active, and only a flip of active invalidates the
		// layout.
		if (hyphenationService != hyphenationServiceValue)
		{
			hyphenationService = hyphenationServiceValue;
			updateActive();
		}
	}

	public HyphenationService getHyphenationService()
	{
		return hyphenationService;
	}

	public void setMode(int modeValue)
	{
		// setMode(7) or setMode(-1) thus sets HYPHENATE_AUTO.
		if (modeValue < HYPHENATE_NONE || modeValue > HYPHENATE_ALL) modeValue = DEFAULT_MODE;
		if (mode != modeValue)
		{
			mode = modeValue;
			updateActive();
		}
	}

	public int getMode()
	{
		return mode;
	}

	public void enable()
	{
		// Calling enable while already enabled passes through disable first; neither method
		// invalidates layout.
		if (enabled) disable();
		enabled = true;
		active = computeActive();
	}

	public void disable()
	{
		enabled = false;
		active = computeActive();
	}

	/**
	 * Returns text cut at the first acceptable point, keeping leading non-letters and appending
	 * the box's hyphen text; trailing non-letters are dropped. Text with no letters, a word
	 * shorter than minSuffix, no qualifying point or a logged exception returns text unchanged.
	 */
	public String hyphenatePrefix(LayoutBox box, String text)
	{
		int from = 0;
		int to = text.length();
		String word = text;
		while (from < to && !UCharacter.isLetter(text.charAt(from))) ++from;
		while (to > from && !UCharacter.isLetter(text.charAt(to - 1))) --to;

		HyphenationLimits limits = new HyphenationLimits(box);
		if (to <= from || to - from < limits.minSuffix) return text;

		if (from > 0 || to < text.length())
		{
			word = text.substring(from, to);
		}

		try
		{
			HyphenationService.HyphenationResult hyphenationResult = lookupTree(word, limits.language);
			if (hyphenationResult != null)
			{
				final int size = hyphenationResult.size();
				if (size > 0)
				{
					int minimumPrefix = limits.minPrefix;
					int maximumPrefixEnd = word.length() - limits.minSuffix;
					// Points are read as ascending: the first point at or past minPrefix wins, and
					// the scan stops once a point exceeds word length minus minSuffix. For
					// "(example)" with limits 2 and 3 and points 2 and 4, the word is "example",
					// the bound is 4, and point 2 gives "(ex" plus the hyphen.
					for (int index = 0; ; ++index)
					{
						int point = hyphenationResult.getPoint(index);
						if (point > maximumPrefixEnd) break;
						if (point >= minimumPrefix)
						{
							StringBuilder result = new StringBuilder();
							if (from > 0) result.append(text.substring(0, from));
							result.append(hyphenationResult.getPreText(index));
							result.append(box.getPseudoContent().getHyphenCharacterText());
							return result.toString();
						}

						// Needed because getPoint returns -1 past the last index, which passes
						// neither test above, so the loop would not end.
						if (index + 1 >= size) break;
					}
				}
			}
		}
		catch (Exception exception)
		{
			getLog().throwable(exception, "Unable to determine first HyphenationPrefix");
		}
		return text;
	}

	/**
	 * Returns the offset in text at which to break, or 0 for no break. The break is chosen so that
	 * the used width, plus the prefix up to a point, plus the hyphen, fits availableWidth. Points
	 * are tried from last to first, so the longest fitting prefix wins; metricsText supplies the
	 * leading characters measured with the hyphen.
	 */
	public int findHyphenOffset(LayoutBox box, String text, String metricsText, double width, float availableWidth, boolean forceHeadOverflow)
	{
		int from = 0;
		int to = text.length();
		String word = text;
		while (from < to && !UCharacter.isLetter(text.charAt(from))) ++from;
		while (to > from && !UCharacter.isLetter(text.charAt(to - 1))) --to;

		HyphenationLimits limits = new HyphenationLimits(box);
		if (to <= from || to - from < limits.minSuffix) return 0;

		if (from > 0 || to < text.length())
		{
			word = text.substring(from, to);
		}

		try
		{
			HyphenationService.HyphenationResult hyphenationResult = lookupTree(word, limits.language);
			if (hyphenationResult != null)
			{
				final int size = hyphenationResult.size();
				if (size > 0)
				{
					int minimumPrefix = limits.minPrefix;
					int maximumPrefixEnd = word.length() - limits.minSuffix;
					int index = size - 1;
					// Measured once, on first need: the hyphen text plus any leading non-letters,
					// which precede every prefix.
					double hyphenCharacterWidth = -1;
					String hyphenCharacterText = box.getPseudoContent().getHyphenCharacterText();
					// Example: points 2, 4 and 6 in an 8-letter word with limits 2 and 3 give a
					// bound of 5. Point 6 is skipped, point 4 is kept if it fits, and otherwise
					// point 2 is tried.
					for (boolean single = false; ; --index)
					{
						int point = hyphenationResult.getPoint(index);
						// A point below minPrefix ends the search with 0 unless forceHeadOverflow
						// is set, a later point exists and this point is within the bound. In that
						// case index steps to the later point, which single accepts regardless of
						// width.
						if (point < minimumPrefix)
						{
							if (!forceHeadOverflow || size <= index + 1 || point > maximumPrefixEnd) return 0;
							++index;
							single = true;
						}

						if (point <= maximumPrefixEnd)
						{
							if (hyphenCharacterWidth < 0)
							{
								hyphenCharacterWidth = box.getTextMetricsOrCreate().getTextWidth(hyphenCharacterText);
								if (from > 0)
								{
									String prefix = metricsText.substring(0, from);
									hyphenCharacterWidth += box.getTextMetricsOrCreate().getTextWidth(prefix);
								}
							}
							String preText = hyphenationResult.getPreText(index);
							// with forced overflow the first point is taken even if it does not fit
							if (single || index == 0 && forceHeadOverflow || width + box.getTextMetricsOrCreate().getTextWidth(preText) + hyphenCharacterWidth <= availableWidth)
							{
								String postText = hyphenationResult.getPostText(index);
								// A post text shorter than minSuffix returns from, the start of
								// the word, instead of splitting inside it.
								return postText.length() < limits.minSuffix ? from : from + preText.length();
							}
						}

						// After index 0 no earlier point remains, so the method falls through to
						// 0.
						if (index <= 0) break;
					}
				}
			}
		}
		catch (Exception exception)
		{
			getLog().throwable(exception, "Unable to determine hyphenation offset");
		}
		return 0;
	}

	/**
	 * Returns the widest piece when the word is split at every acceptable point, each piece but
	 * the last measured with the hyphen, or -1 when there is no usable word or no point. Points
	 * are accepted greedily: the piece since the last accepted point must reach minPrefix, and the
	 * rest of the word must reach minSuffix. For a 9-letter word with points 2, 3 and 6 and limits
	 * 2 and 3, points 2 and 6 are accepted, giving pieces of 2 letters plus hyphen, 4 letters plus
	 * hyphen, and 3 letters.
	 */
	public float maxSegmentWidth(String text, LayoutBox box)
	{
		HyphenationLimits limits = new HyphenationLimits(box);
		String word = trimToLetters(text, limits.minLength);
		if (word == null) return -1;

		HyphenationService.HyphenationResult hyphenationResult = lookupTree(word, limits.language);
		if (hyphenationResult != null)
		{
			final int size = hyphenationResult.size();
			if (size > 0)
			{
				float result = 0;
				String hyphen = box.getPseudoContent().getHyphenCharacterText();
				int length = word.length();
				int from = 0;
				for (int i = 0; i < size; ++i)
				{
					int to = hyphenationResult.getPoint(i);
					if (to - from >= limits.minPrefix && length - to >= limits.minSuffix)
					{
						String segment = word.substring(from, to);
						float width = box.getTextMetricsOrCreate().getTextWidth(segment + hyphen);
						if (width > result) result = width;
						from = to;
					}
				}

				String postText = word.substring(from);
				float width = box.getTextMetricsOrCreate().getTextWidth(postText);
				if (width > result) result = width;
				return result;
			}
		}

		return -1;
	}

	/**
	 * Returns the text without leading and trailing non-letters, or the same instance when nothing
	 * was trimmed. Returns null when no letters remain or fewer than minimumLength letters remain.
	 */
	private String trimToLetters(String text, int minimumLength)
	{
		int from = 0;
		int to = text.length();
		while (from < to && !UCharacter.isLetter(text.charAt(from))) ++from;
		while (to > from && !UCharacter.isLetter(text.charAt(to - 1))) --to;
		if (to <= from || to - from < minimumLength) return null;
		if (text.indexOf(173) >= 0) return null;	// contains a soft hyphen

		return from > 0 || to < text.length() ? text.substring(from, to) : text;
	}

	private HyphenationService.HyphenationResult lookupTree(String from, String language)
	{
		// A missing language yields null; any exception from the service is logged and also
		// becomes null.
		if (language == null || language.isEmpty()) return null;

		try
		{
			return hyphenationService.hyphenate(language, from);
		}
		catch (Exception exception)
		{
			getLog().throwable(exception, "Unable to hyphenate");
			return null;
		}
	}

	public boolean shouldHyphenate(CssKeyword hyphensSetting)
	{
		if (!active) return false;
		// HYPHENATE_ALL hyphenates whatever the CSS hyphens value is; HYPHENATE_AUTO hyphenates
		// only when that value is the auto keyword.
		switch (mode)
		{
			case HYPHENATE_NONE: return false;
			case HYPHENATE_ALL: return true;
			default: return hyphensSetting == CssKeyword.AUTO;
		}
	}

	public boolean isHyphenatable(LayoutBox box, String text, boolean mayBeShort)
	{
		HyphenationLimits limits = new HyphenationLimits(box);
		// mayBeShort skips the minLength check, leaving only active and the box's own hyphenate
		// setting to decide.
		return active && limits.enabled && (mayBeShort || text.length() >= limits.minLength);
	}

	public int getHyphenateBefore(CascadedStyle style)
	{
		return getIntProperty(style, CssProperty.HYPHENATE_BEFORE, DEFAULT_HYPHENATE_BEFORE);
	}

	public int getHyphenateAfter(CascadedStyle style)
	{
		return getIntProperty(style, CssProperty.HYPHENATE_AFTER, DEFAULT_HYPHENATE_AFTER);
	}

	public int getHyphenateWordLength(CascadedStyle style)
	{
		return getIntProperty(style, CssProperty.RO_HYPHENATE_WORD_LENGTH, UNLIMITED_WORD_LENGTH);
	}

	public int getHyphenateLimitLines(CascadedStyle style)
	{
		return getIntProperty(style, CssProperty.RO_HYPHENATE_LIMIT_LINES, DEFAULT_LIMIT_LINES);
	}

	private static int getIntProperty(CascadedStyle style, CssProperty property, int defaultValue)
	{
		// A non-number, or a value that rounds below 0, yields defaultValue; 0 is kept.
		ComputedValue value = style.getValue(property);
		if (value.isNumber())
		{
			int result = value.getIntegerValueRounded();
			if (result >= 0) return result;
		}
		return defaultValue;
	}

	public String getHyphenateCharacter(CascadedStyle style)
	{
		ComputedValue value = style.getValue(CssProperty.HYPHENATE_CHARACTER);
		// Falls back to the hyphen-minus when the value is missing, not a string or identifier,
		// the auto keyword, empty, or contains a soft hyphen.
		String result = value == null || !value.isStringOrIdent() || value.isIdentValue(CssKeyword.AUTO) ? null : value.getStringValue();
		if (TextUtils.isEmpty((CharSequence) result) || result.contains(TextUtils.SOFT_HYPHEN_STRING)) result = DEFAULT_HYPHEN_CHARACTER;
		return result;
	}

	private boolean computeActive()
	{
		return enabled && mode >= HYPHENATE_AUTO && hyphenationService != null;
	}

	private void updateActive()
	{
		boolean activeValue = computeActive();
		// Layout is invalidated recursively only when active actually changes.
		if (activeValue != active)
		{
			active = activeValue;
			getContext().invalidateLayoutRecursive();
		}
	}

	/**
	 * Per-box limits built anew for each query. The language is read from the box's
	 * getListMarkerText(), and the minimums come from the table, raised by the box's text
	 * properties.
	 */
	private static final class HyphenationLimits
	{
		// per language: tens digit is the minimum prefix, units digit the minimum suffix
		private static final HashMap<String, Integer> MIN_SIZES_BY_LANGUAGE = new HashMap<>(23);
		static
		{
			MIN_SIZES_BY_LANGUAGE.put("as", 11);
			MIN_SIZES_BY_LANGUAGE.put("bn", 11);
			MIN_SIZES_BY_LANGUAGE.put("el", 11);
			MIN_SIZES_BY_LANGUAGE.put("grc", 11);
			MIN_SIZES_BY_LANGUAGE.put("gu", 11);
			MIN_SIZES_BY_LANGUAGE.put("hi", 11);
			MIN_SIZES_BY_LANGUAGE.put("kn", 11);
			MIN_SIZES_BY_LANGUAGE.put("ml", 11);
			MIN_SIZES_BY_LANGUAGE.put("mr", 11);
			MIN_SIZES_BY_LANGUAGE.put("mul", 11);
			MIN_SIZES_BY_LANGUAGE.put("or", 11);
			MIN_SIZES_BY_LANGUAGE.put("pa", 11);
			MIN_SIZES_BY_LANGUAGE.put("ta", 11);
			MIN_SIZES_BY_LANGUAGE.put("te", 11);
			MIN_SIZES_BY_LANGUAGE.put("af", 12);
			MIN_SIZES_BY_LANGUAGE.put("ka", 12);
			MIN_SIZES_BY_LANGUAGE.put("sa", 13);
			MIN_SIZES_BY_LANGUAGE.put("cy", 23);
			MIN_SIZES_BY_LANGUAGE.put("en", 23);
			MIN_SIZES_BY_LANGUAGE.put("et", 23);
			MIN_SIZES_BY_LANGUAGE.put("fr", 23);
			MIN_SIZES_BY_LANGUAGE.put("pt", 23);
			MIN_SIZES_BY_LANGUAGE.put("th", 23);
		}

		public final String language;
		public final int minPrefix;
		public final int minSuffix;
		public final int minLength;
		public final boolean enabled;

		public HyphenationLimits(LayoutBox box)
		{
			language = box.getListMarkerText();
			if (TextUtils.isEmpty((CharSequence) language))
			{
				// Without a language, hyphenation is off for the box and all limits fall to 1.
				minPrefix = minSuffix = minLength = 1;
				enabled = false;
			}
			else
			{
				// Unlisted languages get 22. For "en-GB" the language is "en", giving 23: a prefix
				// of 2 and a suffix of 3, each raised to the box's own limit if that is larger.
				int minimumSizes = MIN_SIZES_BY_LANGUAGE.getOrDefault(ULocale.forLanguageTag(language).getLanguage(), 22);
				TextProperties textProperties = box.getPseudoContent();
				int prefix = minimumSizes / 10;
				int suffix = minimumSizes % 10;
				minPrefix = Math.max(prefix, textProperties.getHyphenLimit());
				minSuffix = Math.max(suffix, textProperties.getHyphenMinimum());
				int minimumWordLength = textProperties.getHyphenAfter();
				// For "en" with the length unset this gives 5, so minLength is at least 5.
				// Languages at 11 keep the sentinel, so their minLength is minPrefix + minSuffix
				// alone.
				if (minimumWordLength == UNLIMITED_WORD_LENGTH && prefix > 1 && suffix > 1) minimumWordLength = 5;
				minLength = Math.max(minPrefix + minSuffix, minimumWordLength);
				enabled = textProperties.isHyphenateEnabled();
			}
		}
	}
}
