/*
 * Builds the text of CSS generated content for an inline box by walking the host's computed
 * content value and appending each part to one lazily created StringBuilder. The parts are
 * strings, quotes, leaders, counters, target counters, target text and named strings. While
 * building, helpers record facts in the host's generated text data: the strict flag for target
 * counters, the hidden flag for target text, and the leader pattern in the language slot. The
 * source, encoding and namespace slots cache computed text and the last text used, so refreshText
 * and updateText can detect changes and trigger relayout. layoutText later repeats the leader
 * pattern across the line, and the break and emptiness overrides treat a box with a leader
 * specially.
 */
package com.dallator.xml.core.view.inline;

import com.dallator.css.CssFunction;
import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.declarations.FunctionValue3.CounterData;
import com.dallator.util.ClassNames;
import com.dallator.util.FloatTolerance;
import com.dallator.util.TextUtils;
import com.dallator.xml.core.view.layout.BoxType;
import com.dallator.xml.core.view.counter.PageCounterManager;
import com.dallator.xml.core.view.pseudocontent.ReferenceUtil;
import com.dallator.xml.core.view.sidenote.SidenoteBox;

/**
 * Holds no fields of its own; every piece of state it reads or writes lives in the host's
 * generated text data.
 */
public final class ContentGenerator extends TextWrapper {
	/**
	 * Optional hook registered as a format context property under className; when present,
	 * resolveCustom asks it for target text or counter output before the built-in handling runs.
	 */
	public interface Resolver {
		public static final String className = Resolver.class.getName();

		String resolve(String prefix, CssValueExt value, boolean restricted);
	}

	public ContentGenerator(InlineTextBox node) {
		super(node);
	}

	@Override
	public BoxType createLayout() {
		return BoxType.GENERATED_TEXT;
	}

	/**
	 * Returns the strict flag, which appendTargetCounter and appendTargetCounters set during the
	 * last computeText.
	 */
	public boolean hasStoredText() {
		return getHost().getGeneratedTextData().isStrict();
	}

	/**
	 * Returns the hidden flag, which appendTargetText sets during the last computeText.
	 */
	public boolean hasPendingUpdate() {
		return getHost().getGeneratedTextData().isHidden();
	}

	/**
	 * Measures the leader pattern stored by appendLeader, giving 0 when no leader was computed.
	 */
	public double getTextWidth() {
		String text = getHost().getGeneratedTextData().getLanguage();
		return text != null ? getHost().getTextMetricsOrCreate().getTextWidth(text) : 0;
	}

	/**
	 * Returns the leader pattern from the language slot, or null when the content had no leader.
	 */
	public String getStoredText() {
		return getHost().getGeneratedTextData().getLanguage();
	}

	/**
	 * Callers pass null until something is actually appended, so content that produces nothing
	 * leaves the builder null and computeText returns "".
	 */
	private static final StringBuilder orNewBuilder(StringBuilder builder) {
		return builder != null ? builder : new StringBuilder();
	}

	private StringBuilder appendString(ComputedValue value, StringBuilder builder) {
		StringBuilder result = orNewBuilder(builder);
		result.append(value.getStringValue());
		return result;
	}

	/**
	 * open-quote and close-quote both emit a straight double quote, while no-open-quote and
	 * no-close-quote emit nothing.
	 */
	private StringBuilder appendQuote(ComputedValue value, StringBuilder builder) {
		CssKeyword keyword = value.getIdentValue();
		if (keyword != null) {
			switch (keyword) {
				case OPEN_QUOTE:
				case CLOSE_QUOTE: {
					StringBuilder result = orNewBuilder(builder);
					result.append('"');
					return result;
				}
				case NO_OPEN_QUOTE:
				case NO_CLOSE_QUOTE: {
					return builder;
				}
			}
		}
		// Reached for any identifier other than the four quote keywords, including a null keyword;
		// normal yields nothing and anything else appends the value's string form.
		if (keyword != CssKeyword.NORMAL) {
			builder = orNewBuilder(builder);
			appendString(value, builder);
		}
		return builder;
	}

	/**
	 * Maps the first parameter to a pattern: dotted gives ".", solid "_", space " ", and a string
	 * is used as is; other identifiers give null. The pattern is stored even when null, so a
	 * leader with no usable pattern clears the stored one.
	 */
	private StringBuilder appendLeader(ComputedValue value, StringBuilder builder) {
		ComputedValue item = value.getFunctionParams().getItemAt(0);
		String text = null;
		if (item.isIdent()) {
			if (item.isIdentValue(CssKeyword.DOTTED)) {
				text = ".";
			} else if (item.isIdentValue(CssKeyword.SOLID)) {
				text = "_";
			} else if (item.isIdentValue(CssKeyword.SPACE)) {
				text = " ";
			}
		} else if (item.isString()) {
			text = item.getStringValue();
		}
		if (!TextUtils.isEmpty(text)) {
			builder = orNewBuilder(builder);
			builder.append(text);
		}
		getHost().getGeneratedTextData().setLanguage(text);
		return builder;
	}

	/**
	 * Expects (reference, name, separator, style), where odd positions hold comma items, so the
	 * name is item 2, the separator item 4 and the optional style item 6.
	 */
	private StringBuilder appendTargetCounters(ComputedValue value, StringBuilder builder) {
		// Set before any early return, so even a failed lookup marks the text as depending on a
		// target.
		getHost().getGeneratedTextData().setStrict(true);
		com.dallator.xml.core.view.layout.LayoutBox element = getHost();
		PageCounterManager counterManager = getPageCounterManager();
		// Without a page counter manager nothing is appended, not even the fallback text.
		if (counterManager != null) {
			ComputedValue params = value.getFunctionParams();
			boolean ok = params != null;
			int valueCount = ok ? params.getItemCount() : 0;
			ComputedValue item1 = ok ? params.getItemAt(0) : null;
			if (item1 != null && (item1.isString() || item1.isURI())) {
				String ref = ReferenceUtil.resolveReference(element, item1.getStringValue(), item1.isURI());
				// Requires a non-empty resolved reference, at least three items and a comma
				// operator on item 1.
				ok = !TextUtils.isEmpty(ref) && (valueCount >= 3)
						&& (params.getItemAt(1).getOperator() == CssValueExt.OperatorType.COMMA);
				if (ok) {
					item1 = params.getItemAt(2);
					ok = item1.isIdent();
				}
				if (ok) {
					String name = item1.getStringValue();
					ComputedValue item2 = valueCount > 4 ? params.getItemAt(4) : null;
					String separator = item2 != null && item2.isString() ? item2.getStringValue() : "";
					ComputedValue item3 = valueCount > 6 ? params.getItemAt(6) : null;
					com.dallator.xml.core.view.layout.LayoutBox target = ReferenceUtil.lookupNode(getFormatContext(), ref);
					// A registered resolver takes precedence over the counter manager; false
					// selects counter mode in the candidate check.
					String text = resolveCustom(ref, value, target, false);
					if (text != null) {
						StringBuilder result = orNewBuilder(builder);
						result.append(text);
						return result;
					} else {
						if ((name != null) && (separator != null)) {
							builder = orNewBuilder(builder);
							counterManager.appendCounterText(builder, target, name, separator, item3);
						} else {
							ok = false;
						}
					}
				}
			}
			// Covers any parse or lookup failure; an empty fallback leaves the builder unchanged.
			if (!ok) {
				String fallbackText = getFormatContext().getFallbackText();
				if (!TextUtils.isEmpty(fallbackText)) {
					StringBuilder result = orNewBuilder(builder);
					result.append(fallbackText);
					return result;
				}
			}
		}
		return builder;
	}

	/**
	 * Handles target-counter and, with hasOffset, its offset variant. The offset variant needs an
	 * integer at item 4 and reads its style from item 6, while the plain form reads its style from
	 * item 4. The output is the target's counter plus the offset, formatted with that style.
	 */
	private StringBuilder appendTargetCounter(ComputedValue value, StringBuilder builder, boolean hasOffset) {
		getHost().getGeneratedTextData().setStrict(true);
		InlineTextBox element = (InlineTextBox) getHost();
		PageCounterManager counterManager = getPageCounterManager();
		if (counterManager != null) {
			ComputedValue item = null;
			int counterValue = 0;
			int offset = 0;
			ComputedValue params = value.getFunctionParams();
			String targetId = null;
			boolean ok = true;
			// Needs at least reference, comma and name.
			if (params == null || params.getItemCount() < 3) {
				ok = false;
			}
			if (ok) {
				ComputedValue item0 = params.getItemAt(0);
				if (item0.isString() || item0.isURI()) {
					targetId = ReferenceUtil.resolveReference(element, item0.getStringValue(), item0.isURI());
					ok = !TextUtils.isEmpty(targetId);
				} else {
					ok = false;
				}
			}
			if (ok) {
				ComputedValue name = params.getItemAt(2);
				if (hasOffset) {
					ComputedValue offsetValue = params.getItemCount() > 4 ? params.getItemAt(4) : null;
					if (offsetValue != null && offsetValue.isInteger()) {
						offset = offsetValue.getIntegerValue(0);
					} else {
						// A missing or non-integer offset ends here, without fallback text.
						return builder;
					}
					item = params.getItemCount() > 6 ? params.getItemAt(6) : null;
				} else {
					item = params.getItemCount() > 4 ? params.getItemAt(4) : null;
				}
				com.dallator.xml.core.view.layout.LayoutBox target = ReferenceUtil.lookupNode(getFormatContext(), targetId);
				String text = resolveCustom(targetId, value, target, false);
				if (text != null) {
					StringBuilder result = orNewBuilder(builder);
					result.append(text);
					return result;
				}
				// A target that cannot be found, or a missing name, counts as a failure and leads
				// to the fallback.
				if (target != null && name != null) {
					String counterName = name.getStringValue();
					counterValue = counterManager.getCounterOrRoot(target, counterName);
				} else {
					ok = false;
				}
			}
			// If the fallback is empty, execution continues and formats 0 plus any offset already
			// parsed; for example, a missing target with offset 2 prints 2 in the chosen style.
			if (!ok) {
				String fallbackText = getFormatContext().getFallbackText();
				if (!TextUtils.isEmpty(fallbackText)) {
					StringBuilder result = orNewBuilder(builder);
					result.append(fallbackText);
					return result;
				}
			}
			builder = orNewBuilder(builder);
			counterManager.appendCounterStyle(builder, counterValue + offset, item, getHost().isDirectionLtr());
		}
		return builder;
	}

	/**
	 * Expects (name, comma, integer, comma, style). Item 2 is taken as the offset only when it is
	 * an integer, and item 4 as the style; every other item must carry a comma operator, or the
	 * builder is returned unchanged. Example: page is 5 and the offset is 3, so 8 is formatted.
	 */
	private StringBuilder appendCounterOffset(com.dallator.xml.core.view.layout.LayoutBox element, ComputedValue counter, StringBuilder builder) {
		ComputedValue params = counter.getFunctionParams();
		if (params == null) {
			return builder;
		}
		ComputedValue item = params.getItemAt(0);
		if ((item != null) && item.isIdent()) {
			int itemCount = params.getItemCount();
			if (itemCount < 3) {
				return builder;
			}
			ComputedValue counterName = null;
			int offsetValue = 0;
			for (int i = 1; i < itemCount; i++) {
				ComputedValue next = params.getItemAt(i);
				if ((i == 2) && next.isInteger()) {
					offsetValue = next.getIntegerValue(0);
				} else if (i == 4) {
					counterName = next;
				} else {
					if (next.getOperator() == CssValueExt.OperatorType.COMMA) {
						continue;
					}
					return builder;
				}
			}

			String identifier = item.getStringValue();
			int counterValue = getPageCounterManager().getCounterOrRoot(element, identifier);

			builder = orNewBuilder(builder);
			getPageCounterManager().appendCounterStyle(builder, counterValue + offsetValue, counterName,
				getHost().isDirectionLtr());
		}
		return builder;
	}

	/**
	 * For counter(), with no separator, the value comes from one of four sources. "pages" uses the
	 * total page count, a ul pseudo reads from its owner content, and an hm pseudo reads from the
	 * nearest sidenote owner data. Otherwise the element itself is used. For counters(), with a
	 * separator, the full chain is appended, except for "pages", which yields nothing.
	 */
	private StringBuilder appendCounters(com.dallator.xml.core.view.layout.LayoutBox element, ComputedValue value, StringBuilder builder) {
		CounterData cd = value.getCounterValue();
		String identifier;
		if (cd == null) {
			return builder;
		}
		identifier = cd.getIdentifier();
		if (identifier != null) {
			PageCounterManager counterManager = getPageCounterManager();
			String separator = cd.getSeparator();
			if (TextUtils.isEmpty(separator)) {
				int counterValue = 0;
				if (identifier.equals("pages")) {
					counterValue = counterManager.getPageCount();
				} else if (element.hasUlPseudo()) {
					InlineTextBox ownerContent = element.getOwnerContent();
					if (ownerContent != null) {
						counterValue = counterManager.getCounterOrRoot(ownerContent, identifier);
					}
				} else if (element.hasHmPseudo()) {
					com.dallator.xml.core.view.layout.LayoutBox candidate = element;
					// Stops at a sidenote box itself; if no owner data is found on the way up, the
					// value stays 0.
					while (candidate != null && !candidate.isSidenote()) {
						SidenoteBox sidenoteBox = candidate.getSidenoteOwnerData();
						if (sidenoteBox != null) {
							counterValue = counterManager.getCounterOrRoot(sidenoteBox.getBox(), identifier);
							break;
						}
						candidate = candidate.getParent();
					}
				} else {
					counterValue = counterManager.getCounterOrRoot(element, identifier);
				}
				builder = orNewBuilder(builder);
				counterManager.appendCounterStyle(
					builder, counterValue, cd.getCounterStyleValue(), getHost().isDirectionLtr());
			} else if (!identifier.equals("pages")) {
				builder = orNewBuilder(builder);
				counterManager.appendCounterText(builder, element, identifier, separator, cd.getCounterStyleValue());
			}
		}
		return builder;
	}

	/**
	 * Expects (reference[, comma, keyword]). The fallback is used only when params are missing or
	 * the first item is neither a string nor a URI.
	 */
	private StringBuilder appendTargetText(ComputedValue value, StringBuilder builder) {
		getHost().getGeneratedTextData().setHidden(true);
		ComputedValue params = value.getFunctionParams();
		boolean ok = (params != null) && (params.getItemCount() >= 1);
		if (ok) {
			ComputedValue item0 = params.getItemAt(0);
			if (item0.isString() || item0.isURI()) {
				String targetId = ReferenceUtil.resolveReference(
					getHost(), item0.getStringValue(), item0.isURI());
				// An empty resolved reference appends nothing and skips the fallback, because ok
				// stays true.
				if ((targetId != null) && (targetId.length() > 0)) {
					ComputedValue name;
					if ((params.getItemCount() > 2)
							&& (params.getItemAt(1).getOperator() == CssValueExt.OperatorType.COMMA)) {
						name = params.getItemAt(2);
					} else {
						name = null;
					}
					com.dallator.xml.core.view.layout.LayoutBox target = ReferenceUtil.lookupNode(getFormatContext(), targetId);
					String text = resolveCustom(targetId, value, target, true);
					if (text != null) {
						StringBuilder result = orNewBuilder(builder);
						result.append(text);
						return result;
					} else {
						// Without a resolver result, the keyword selects which pseudo content of
						// the target to use; resolveKeyword supplies the fallback when that is
						// null.
						String freeContent = resolveKeyword(target, name != null ? name.getIdentValue() : null);
						if (freeContent != null) {
							builder = orNewBuilder(builder);
							builder.append(freeContent);
						}
					}
				}
			} else {
				ok = false;
			}
		}
		if (!ok) {
			String text = getFormatContext().getFallbackText();
			if (!TextUtils.isEmpty(text)) {
				builder = orNewBuilder(builder);
				builder.append(text);
			}
		}
		return builder;
	}

	/**
	 * Reads a named string from the string-set manager, with an optional keyword after a comma at
	 * item 2 selecting which value to take.
	 */
	private StringBuilder appendStringFunction(com.dallator.xml.core.view.layout.LayoutBox element, ComputedValue function, StringBuilder builder) {
		ComputedValue params = function.getFunctionParams();
		if (params == null) {
			return builder;
		}
		ComputedValue item = params.getItemAt(0);
		if ((item != null) && item.isIdent()) {
			// Holds the parameter count, not a box.
			int target = params.getItemCount();
			CssKeyword name = null;
			ComputedValue sep;
			if (target > 2) {
				sep = params.getItemAt(1);
				if (sep.getOperator() == CssValueExt.OperatorType.COMMA) {
					ComputedValue part = params.getItemAt(2);
					name = part.getIdentValue();
				}
			}
			String text = getStringSetManager().getStringOrDefault(
				element, item.getStringValue(), name);
			builder = orNewBuilder(builder);
			builder.append(text);
		}
		return builder;
	}

	/**
	 * Functions are evaluated only when the host finds a box with content; unlisted function types
	 * append nothing.
	 */
	private StringBuilder appendValue(ComputedValue value, StringBuilder builder) {
		if (value.isString()) {
			builder = appendString(value, builder);
		} else if (value.isIdent()) {
			builder = appendQuote(value, builder);
		} else {
			CssFunction function = value.getFunctionType();
			if (function != null) {
				com.dallator.xml.core.view.layout.LayoutBox element = getHost().findBoxWithContent();
				if (element != null) {
					switch (function) {
						case LEADER: {
							builder = appendLeader(value, builder);
							break;
						}
						case TARGET_COUNTER: {
							builder = appendTargetCounter(value, builder, false);
							break;
						}
						case COUNTER:
						case COUNTERS: {
							builder = appendCounters(element, value, builder);
							break;
						}
						case TARGET_COUNTERS: {
							builder = appendTargetCounters(value, builder);
							break;
						}
						case TARGET_TEXT: {
							builder = appendTargetText(value, builder);
							break;
						}
						case STRING: {
							builder = appendStringFunction(element, value, builder);
							break;
						}
						case RO_COUNTER_OFFSET: {
							builder = appendCounterOffset(element, value, builder);
							break;
						}
						case RO_TARGET_COUNTER_OFFSET: {
							builder = appendTargetCounter(value, builder, true);
							break;
						}
					}
				}
			}
		}
		return builder;
	}

	/**
	 * Fills the width with the leader pattern, aligned to a grid, with partial copies at each end.
	 * The language slot must hold a pattern, since its length is read.
	 */
	public void layoutText(LayoutBox root, float y, float width, float textWidth) {
		StringBuilder text = new StringBuilder();
		String language = getHost().getGeneratedTextData().getLanguage();
		float charWidth = getHost().getTextMetricsOrCreate().getTextWidth(language);
		double repeatedWidth = getHost().getTextMetricsOrCreate().getTextWidth(language + language);
		// Simplifies to the width of two copies minus one copy, the advance one extra copy adds
		// when joined to another.
		float repeatWidth = charWidth - (float) (2f * charWidth - repeatedWidth);
		float offset = getHost().isRtlContext() ? y : textWidth - y;
		// Example: charWidth 4, textWidth 30, y 10, left to right gives 20 % 4 = 0, so no leading
		// partial copy is needed.
		offset %= charWidth;
		float h1 = y + offset;
		float start = (y + offset) - charWidth;
		int charCount = language.length();
		float x;
		// leading partial repetition that fills the offset
		for (int i = 1; i < charCount; i++) {
			String part = language.substring(i);
			charWidth = getHost().getTextMetricsOrCreate().getTextWidth(part);
			if (FloatTolerance.isNotGreaterThan(charWidth, offset)) {
				text.append(part);
				float h2 = start + charWidth;
				offset -= charWidth;
				break;
			}
		}
		x = h1;
		// Starts at y plus the original offset. Example: x starts at 2, width 20 and repeatWidth 4
		// give copies at 2, 6, 10 and 14, ending with x at 18.
		while (FloatTolerance.isNotGreaterThan(x, width - repeatWidth)) {
			text.append(language);
			x += repeatWidth;
		}
		// trailing partial repetition up to the available width
		if (FloatTolerance.isLessThan(x, width)) {
			// Appends the longest prefix that still fits before width.
			for (int i = charCount - 1; i > 0; i--) {
				String part = language.substring(0, i);
				charWidth = getHost().getTextMetricsOrCreate().getTextWidth(part);
				if (FloatTolerance.isNotGreaterThan(x + charWidth, width)) {
					text.append(part);
					x = x + charWidth;
					break;
				}
			}
		}
		// The offset has been reduced by any leading suffix that was appended.
		root.setHorizontalOffset(offset);
		root.setText(root.getStartOffset(), text.toString());
	}

	/**
	 * Uses the target's pseudo content for the keyword, or the format context's fallback text when
	 * that is null.
	 */
	private String resolveKeyword(com.dallator.xml.core.view.layout.LayoutBox target, CssKeyword name) {
		String text = TextHelper.getPseudoContent(target, name);
		if (text == null) {
			text = getFormatContext().getFallbackText();
		}
		return text;
	}

	/**
	 * Returns null when no Resolver is registered. The restricted flag is true only when a target
	 * exists and its candidate property is neither all nor the mode keyword, text or counter.
	 */
	private String resolveCustom(String prefix, ComputedValue function, com.dallator.xml.core.view.layout.LayoutBox element, boolean text) {
		String result = null;
		Object resolver = getFormatContext().getProperty(Resolver.className);
		if (resolver instanceof Resolver) {
			boolean restrict = element != null;
			if (restrict) {
				restrict = !element.getCssValue(CssProperty.RO_TARGET_CANDIDATE)
						.isIdentValue(CssKeyword.ALL, text ? CssKeyword.TEXT : CssKeyword.COUNTER);
			}
			result = ((Resolver) resolver).resolve(prefix, function, restrict);
		}
		return result;
	}

	/**
	 * Flattens nested value lists in order into the same builder.
	 */
	private StringBuilder appendValues(ComputedValue value, StringBuilder builder) {
		if (value.isValueList()) {
			int items = value.getItemCount();
			for (int i = 0; i < items; i++) {
				ComputedValue item = value.getItemAt(i);
				builder = appendValues(item, builder);
			}
			return builder;
		} else {
			return appendValue(value, builder);
		}
	}

	/**
	 * Prefers the source slot set by updateText, then the encoding slot set by refreshText, and
	 * only then computes. The result is always recorded in the namespace slot as the last text
	 * used.
	 */
	String getOrComputeText() {
		ElementOptions generatedTextData = getHost().getGeneratedTextData();
		String text = generatedTextData.getSource();
		if (text == null) {
			text = generatedTextData.getEncoding();
		}
		if (text == null) {
			text = computeText();
		}
		generatedTextData.setNamespace(text);
		return text;
	}

	/**
	 * Clears only the encoding slot, so a later getOrComputeText recomputes unless a source was
	 * stored.
	 */
	public void clearText() {
		getHost().getGeneratedTextData().setEncoding(null);
	}

	/**
	 * Resets the three flags first because the append helpers only ever set them; without this,
	 * leader or target state from an earlier run would persist.
	 */
	private String computeText() {
		ElementOptions data = getHost().getGeneratedTextData();
		data.setStrict(false);
		data.setHidden(false);
		data.setLanguage(null);
		StringBuilder value = appendValues(getHost().getContent(), null);
		return (value != null) ? value.toString() : "";
	}

	/**
	 * Only boxes already laid out are refreshed. Changed text in page margin content that has no
	 * target dependency and sits on an unlaid page area only invalidates pseudo content and its
	 * own layout. Any other change relayouts through the format context when allowed, or marks the
	 * box dirty.
	 */
	public void refreshText() {
		com.dallator.xml.core.view.layout.LayoutBox element = getHost();
		if (!element.isLayouted()) {
			return;
		}
		String text = computeText();
		ElementOptions data = element.getGeneratedTextData();
		data.setEncoding(text);
		boolean changed = !ClassNames.isSameText(text, data.getNamespace());
		if (!changed) {
			return;
		}
		if (!element.isPageMarginContent() || data.isStrict() ||
				data.isHidden() ||
				element.getPageArea().isLayouted()) {
			if (getFormatContext().canRelayout(element)) {
				getFormatContext().relayout(element);
			} else if (element.isLayouted()) {
				element.markDirty(true);
			}
		} else {
			element.getPseudoContent().invalidate();
			element.invalidateLayoutSelf();
		}
	}

	/**
	 * Stores the new text in both the source and encoding slots and schedules relayout when it
	 * differs from the last text used; the namespace slot is left for getOrComputeText to update.
	 */
	public String updateText() {
		ElementOptions data = getHost().getGeneratedTextData();
		String text = computeText();
		data.setSource(text);
		data.setEncoding(text);
		if (!ClassNames.isSameText(text, data.getNamespace())) {
			getHost().scheduleRelayout();
		}
		return text;
	}

	/**
	 * With a leader, breaking is allowed only when the host has a following sibling.
	 */
	@Override
	public boolean canBreak() {
		if (!TextUtils.isEmpty(getStoredText())) {
			return getHost().hasNextSibling();
		} else {
			return super.canBreak();
		}
	}

	/**
	 * A leader makes the box non-empty even when the rendered string is empty.
	 */
	@Override
	public boolean isEmpty() {
		if (!TextUtils.isEmpty(getStoredText())) {
			return false;
		} else {
			return super.isEmpty();
		}
	}

	@Override
	protected FragmentBuilder.FragmentSize computeBreak(String text, String token, float blockOffset,
			float textWidth, boolean needsFallback) {
		// For a leader with an empty token, the break is computed after shifting blockOffset back
		// by the pattern width plus the box's effective width. That margin is then added back and
		// the result is marked wrapped.
		if (!TextUtils.isEmpty(getStoredText()) && TextUtils.isEmpty(token)) {
			InlineTextBox box = (InlineTextBox) getHost();
			float leftIndent = (float) box.getTextMetricsOrCreate().measureTextWidth(getStoredText());
			float leftMargin = leftIndent + box.getEffectiveWidth(false);
			return box.computeBreakAt(blockOffset - leftMargin, textWidth)
					.add(leftMargin, box.getContentWidth2())
					.setWrapped(true);
		} else {
			return super.computeBreak(text, token, blockOffset, textWidth, needsFallback);
		}
	}
}
