/*
 * Builds the text of a generated inline box from its CSS content value. It walks single values and
 * value lists and sends strings, counters, quote codes and functions (leader, string, target-text
 * and the target-counter family) to helpers that append into one StringBuilder, created only when
 * something is appended. The helpers also set flags in the box's ShapeStyle: target counters set
 * enabled, target-text sets expanded, and leader stores its fill string as the prefix;
 * computeContent resets all three before each pass. refreshGeneratedText computes the text early
 * and keeps it pending, so a later consumePendingText returns it without recomputing.
 * layoutWrappedText repeats the leader prefix to fill the available width.
 */
package com.dallator.xml.core.view.css.block;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.CounterImpl;
import com.dallator.css.parser.LexicalUnitImpl;
import com.dallator.util.StringUtils;
import com.dallator.util.SystemUtils;
import com.dallator.w3c.css.sac.LexicalUnit;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.content.ContentUtils;
import com.dallator.xml.core.view.css.layout.ShapeStyle;
import com.dallator.xml.core.view.css.scope.ScopeUtils;
import com.dallator.xml.core.view.css.scope.counter.CounterManager;
import com.dallator.xml.core.view.css.scope.namedStrings.NamedStringManager;

public class GeneratedText extends TextBreaker {

	/**
	 * Pluggable lookup for target references. resolveTargetText fetches it from the view root's
	 * properties and, when it returns non-null text, that text replaces the built-in counter or
	 * text-content lookup.
	 */
	public interface TargetResolver {

		/**
		 * Property key under which a resolver is stored on the view root: the interface's fully
		 * qualified class name.
		 */
		final static String RESOLVER_KEY = TargetResolver.class.getName();

		String resolveTarget(String reference, CSSValueImpl content, boolean checkFootnotes);
	}

	public final static String EMPTY = "";

	/**
	 * Text computed by refreshGeneratedText and not yet taken by consumePendingText; null means
	 * the next consume must compute the content itself.
	 */
	private String pendingText = null;

	/**
	 * Reflects the enabled flag, which only appendTargetCounter and appendTargetCounters set to
	 * true during computeContent.
	 */
	public boolean isGeneratedTextDisplayed() {
		return getBox().getGeneratedTextData().isEnabled();
	}

	public boolean isGeneratedTextFixed() {
		return getBox().getGeneratedTextData().isExpanded();
	}

	/**
	 * Width of the leader prefix in the box's font, or 0 when no leader set a prefix.
	 */
	public double getGeneratedTextWidth() {
		String label = getBox().getGeneratedTextData().getPrefix();
		return label != null ? getBox().getFontData().measureWidth(label) : 0;
	}

	/**
	 * Returns the leader prefix, not the full computed content; the split checks below test this
	 * value.
	 */
	public String getGeneratedText() {
		return getBox().getGeneratedTextData().getPrefix();
	}

	public GeneratedText(InlineBox inlineBox) {
		super(inlineBox);
	}

	/**
	 * Casts the parameter to LexicalUnitImpl and returns null when the parameter at that index is
	 * absent.
	 */
	private final String getStringParameter(CSSValueImpl content, int index) {
		LexicalUnitImpl value = (LexicalUnitImpl) content.getParameter(index);
		return value != null ? value.getStringValue() : null;
	}

	private static final StringBuilder ensureBuilder(StringBuilder builder) {
		return builder != null ? builder : new StringBuilder();
	}

	private StringBuilder appendStringValue(CSSValueImpl value, StringBuilder builder) {
		builder = ensureBuilder(builder);
		builder.append(value.getStringValue());
		return builder;
	}

	/**
	 * Codes 204 and 205 append a quote, codes 206 and 207 append nothing, and any other code
	 * appends the string value unless the value matches numerical code 6.
	 */
	private StringBuilder appendNumericalValue(CSSValueImpl value, StringBuilder builder) {
		switch (value.getNumericalStringValue()) {
		case 204:
		case 205:
			// append a quote character
			builder = ensureBuilder(builder);
			builder.append('"');
			break;
		case 206:
		case 207:
			break;
		default:
			if (!value.isNumericalStringValue((short) 6)) {
				builder = ensureBuilder(builder);
				appendStringValue(value, builder);
			}
			break;
		}
		return builder;
	}

	/**
	 * A parameter of dotted, solid or space becomes ".", "_" or " "; any other string is used as
	 * it stands. The same string becomes the box prefix that layoutWrappedText repeats, and an
	 * empty string clears the prefix to null.
	 */
	private StringBuilder appendLeader(CSSValueImpl value, StringBuilder builder) {
		String label = ContentUtils.stringValueOf(value.getParameter(0));
		if (label.equals("dotted")) {
			label = ".";
		} else if (label.equals("solid")) {
			label = "_";
		} else if (label.equals("space")) {
			label = " ";
		}

		if (label.length() != 0) {
			builder = ensureBuilder(builder);
			builder.append(label);
		} else {
			label = null;
		}

		getBox().getGeneratedTextData().setPrefix(label);
		return builder;
	}

	/**
	 * Handles target-counters(reference, name, separator[, style]). The resolver's text wins;
	 * otherwise all levels of the named counter at the target box are appended. An empty
	 * reference, or no resolver text together with a missing name or separator, counts as invalid,
	 * and only then the view root's error string is appended, if it is non-empty. Without a
	 * counter manager nothing is appended, but the enabled flag stays set.
	 */
	private StringBuilder appendTargetCounters(CSSValueImpl value, StringBuilder builder) {
		getBox().getGeneratedTextData().setEnabled(true);
		BlockBox anchor = getBox();
		CounterManager counterManager = anchor.getViewRoot().getCounterManager();
		if (counterManager != null) {
			String target = ContentUtils
					.resolveReference(anchor, ContentUtils.stringValueOf(value.getParameter(0)));
			boolean invalid = StringUtils.isEmpty(target);
			if (!invalid) {
				String text;
				String identifier = ContentUtils.stringValueOf(value.getParameter(1));
				String separator = ContentUtils.stringValueOf(value.getParameter(2));
				String style = getStringParameter(value, 3);
				BlockBox targetBox = ContentUtils.findBox(anchor.getViewRoot(), target);
				text = resolveTargetText(target, value, targetBox, false);
				if (text != null) {
					builder = ensureBuilder(builder);
					builder.append(text);
				} else if (identifier != null && separator != null) {
					builder = ensureBuilder(builder);
					counterManager.getValuesStyled(builder, targetBox, identifier, separator, style);
				} else {
					invalid = true;
				}
			}
			if (invalid) {
				String error = getBox().getViewRoot().getTargetTextErrorString();
				if (!StringUtils.isEmpty(error)) {
					builder = ensureBuilder(builder);
					builder.append(error);
				}
			}
		}
		return builder;
	}

	/**
	 * With hasOffset the parameters are (reference, name, offset[, style]), otherwise (reference,
	 * name[, style]). An offset that is missing or not a number returns at once and appends
	 * nothing, not even the error string.
	 */
	private StringBuilder appendTargetCounter(CSSValueImpl value, StringBuilder builder, boolean hasOffset) {
		getBox().getGeneratedTextData().setEnabled(true);
		BlockBox anchor = getBox();
		CounterManager counterManager = anchor.getViewRoot().getCounterManager();
		if (counterManager != null) {
			String style = null;
			int offset = 0;
			int counterValue = 0;

			String target = ContentUtils
					.resolveReference(anchor, ContentUtils.stringValueOf(value.getParameter(0)));
			boolean invalid = StringUtils.isEmpty(target);
			if (!invalid) {
				String identifier = ContentUtils.stringValueOf(value.getParameter(1));

				if (hasOffset) {
					LexicalUnitImpl offsetParam = (LexicalUnitImpl) value.getParameter(2);
					if (offsetParam == null || offsetParam.isNumber() == false) {
						return builder;
					}
					offset = offsetParam.getIntegerValue();
					style = getStringParameter(value, 3);
				}
				else
				{
					style = getStringParameter(value, 2);
				}
	
				BlockBox targetBox = ContentUtils.findBox(getBox().getViewRoot(), target);

				String text = resolveTargetText(target, value, targetBox, false);
				if (text != null) {
					builder = ensureBuilder(builder);
					builder.append(text);
					// Resolver text replaces the counter entirely, so neither the offset nor the
					// style is applied.
					return builder;
				} else if (targetBox != null && identifier != null) {
					counterValue = counterManager.getValueRaw(targetBox, identifier);
				} else {
					invalid = true;
				}
			}
			// When invalid and the error string is empty, execution falls through with
			// counterValue still 0, so only the offset is styled; for example, offset 2 with no
			// style appends "2".
			if (invalid) {
				String error = getBox().getViewRoot().getTargetTextErrorString();
				if (!StringUtils.isEmpty(error)) {
					builder = ensureBuilder(builder);
					builder.append(error);
					return builder;
				}
			}
			if (style == null) {
				style = "decimal";
			}
			builder = ensureBuilder(builder);
			// Example: a raw counter value of 4 with offset -1 and no style is styled as decimal
			// 3.
			counterManager.styleCounter(builder, counterValue + offset, style, false);
		}
		return builder;
	}

	/**
	 * Appends text only when parameter 1 is a number. The counter is read at the anchor box, then
	 * the offset is added, and the style falls back to decimal; e.g. a value of 3 with offset 2
	 * gives 5.
	 */
	private StringBuilder appendCounterOffset(BlockBox anchor, CSSValueImpl value, StringBuilder builder) {
		String identifier = getStringParameter(value, 0);
		if (identifier != null) {
			CounterManager counterManager = getBox().getViewRoot().getCounterManager();
			if (counterManager != null) {
				String style = null;
				int offset = 0;

				LexicalUnitImpl offsetParam = (LexicalUnitImpl) value.getParameter(1);
				if (offsetParam != null && offsetParam.isNumber() == true) {
					offset = offsetParam.getIntegerValue();
					style = getStringParameter(value, 2);
					if (style == null) {
						style = "decimal";
					}
					int counterValue = counterManager.getValueRaw(anchor, identifier);
					builder = ensureBuilder(builder);
					counterManager.styleCounter(builder, counterValue + offset, style, false);
				}
			}
		}
		return builder;
	}

	/**
	 * An empty separator means a single counter value; a non-empty separator appends every nested
	 * level through getValuesStyled. The builder is created once a counter manager exists, even if
	 * nothing is appended to it.
	 */
	private StringBuilder appendCounter(BlockBox anchor, CSSValueImpl value, StringBuilder builder) {
		CounterImpl counter = (CounterImpl) value.getCounterValue();
		String identifier = ScopeUtils.defaultString(counter.getIdentifier(), counter);
		String separator = counter.getSeparator();
		String style = counter.getListStyle();
		int counterValue = 0;
		if (identifier != null) {
			CounterManager counterManager = getBox().getViewRoot().getCounterManager();
			if (counterManager != null) {
				builder = ensureBuilder(builder);
				if (StringUtils.isEmpty(separator)) {
					/*
					 * Special case for the total page count.
					 */
					if (identifier.equals("pages")) {
						counterValue = counterManager.getTotalPagesCounter();
					} else if (anchor.isDOMGeneratedFootnoteMarkerPseudoElement()) {
						while (anchor != null
								&& anchor.isFootnoteArea() == false) {
							final BlockBox footnoteCall = anchor.getFootnoteCall();
							if (footnoteCall != null) {
								counterValue = counterManager.getValueRaw(footnoteCall, identifier);
								break;
							}
							anchor = anchor.getParent();
						}
					} else {
						counterValue = counterManager.getValueRaw(anchor, identifier);
					}
					counterManager.styleCounter(builder, counterValue, style, false);
				} else {
					if (identifier.equals("pages") == false) {
						/*
						 * Special case for the total page count: no text is
						 * appended here.
						 */
						counterManager.getValuesStyled(builder, anchor, identifier, separator,
								style);
					}
				}
			}
		}
		return builder;
	}

	/**
	 * Sets the expanded flag, then takes the resolver's text if it has any, or otherwise the
	 * target box's text content, optionally narrowed to a pseudo element by parameter 1. An empty
	 * reference appends the error string instead.
	 */
	private StringBuilder appendTargetText(BlockBox anchor, CSSValueImpl value, StringBuilder builder) {
		getBox().getGeneratedTextData().setExpanded(true);
		String target = ContentUtils.resolveReference(getBox(), ContentUtils
				.stringValueOf(value.getParameter(0)));

		if (target != null && target.length() > 0) {
			String pseudo = ContentUtils.stringValueOf(value.getParameter(1));
			BlockBox targetBox = ContentUtils.findBox(getBox().getViewRoot(), target);
			String text;

			text = resolveTargetText(target, value, targetBox, true);
			if (text != null) {
				builder = ensureBuilder(builder);
				builder.append(text);
			} else {
				text = resolveTextContent(targetBox, target, pseudo);
				if (text != null) {
					builder = ensureBuilder(builder);
					builder.append(text);
				}
			}
		} else {
			String error = getBox().getViewRoot().getTargetTextErrorString();
			if (!StringUtils.isEmpty(error)) {
				builder = ensureBuilder(builder);
				builder.append(error);
			}
		}
		return builder;
	}

	/**
	 * Parameter 0 names the string and the optional parameter 1 is passed on as its style; nothing
	 * is appended when there is no parameter or no manager.
	 */
	private StringBuilder appendNamedString(BlockBox anchor, CSSValueImpl value, StringBuilder builder) {
		LexicalUnit param = value.getParameter(0);
		if (param != null) {
			String identifier = param.getStringValue();
			NamedStringManager stringManager = getBox().getViewRoot().getNamedStringManager();
			if (stringManager != null) {
				String style = null;
				param = value.getParameter(1);
				if (param != null) {
					style = param.getStringValue();
				}

				builder = ensureBuilder(builder);
				builder.append(stringManager.getValue(anchor, identifier, style));
			}
		}
		return builder;
	}

	/**
	 * Codes 19, 23 and 21 go to the string, counter and numerical helpers. Function names are
	 * lower-cased before matching, so they match without regard to case, and unknown functions and
	 * other types add nothing.
	 */
	private StringBuilder appendByPrimitiveType(BlockBox anchor, CSSValueImpl value, StringBuilder builder) {
		switch (value.getPrimitiveType()) {
		case 19:
			builder = appendStringValue(value, builder);
			break;
		case 23:
			builder = appendCounter(anchor, value, builder);
			break;
		case 21:
			builder = appendNumericalValue(value, builder);
			break;
		case 32767:
			// function values, dispatched by name
			String identifier = value.getStringValue();
			switch (identifier.toLowerCase()) {
			case "leader":
				builder = appendLeader(value, builder);
				break;
			case "-ro-target-counter-offset":
				builder = appendTargetCounter(value, builder, true);
				break;
			case "-ro-counter-offset":
				builder = appendCounterOffset(anchor, value, builder);
				break;
			case "string":
				builder = appendNamedString(anchor, value, builder);
				break;
			case "target-text":
				builder = appendTargetText(anchor, value, builder);
				break;
			case "target-counter":
				builder = appendTargetCounter(value, builder, false);
				break;
			case "target-counters":
				builder = appendTargetCounters(value, builder);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		return builder;
	}

	/**
	 * Fills one wrapped line with repeated leader text: a tail of the label fills the space left
	 * on the first line, whole labels fill the middle, and a head of the label fills the end. The
	 * prefix must be set, because it is measured and concatenated with no null check.
	 */
	public void layoutWrappedText(BoxLayoutInfo layoutInfo, float firstWidth,
			float wrappedWidth) {
		StringBuilder content = new StringBuilder();
		String label = getBox().getGeneratedTextData().getPrefix();

		double l1 = getBox().getFontData().measureWidth(label);
		double label2w = getBox().getFontData().measureWidth(label + label);
		// Width lost when two copies are measured together; e.g. l1 = 10 and label2w = 19 give 1,
		// so each repeated copy adds only 9.
		double reducedLabelWidth = l1 * 2 - label2w;

		// Part of one label width that whole labels leave unused on the first line; e.g. l1 = 10
		// and firstWidth = 25 give 10 - 5 = 5.
		double spaceLeft = l1 - firstWidth%l1;
		double remainingWidth = wrappedWidth - spaceLeft;

		// Fill in top space
		if (label.length() > 0) {
			int pos = label.length();
			String result = EMPTY;
			double txtl = 0;
			String next = EMPTY;
			double nextl = 0;

			// Tries tails of the label, longest last, keeping in result the tail tried before the
			// current one. When a tail exceeds spaceLeft, the longest fitting tail is kept and its
			// width is subtracted.
			while (pos-- > 0) {
				result = next;
				txtl = nextl;
				next = label.substring(pos);
				nextl = getBox().getFontData().measureWidth(next);
				if (nextl > spaceLeft) {
					break;
				}
			}
			next = result;
			if (StringUtils.isEmpty(next) == false) {
				content.append(next);
				spaceLeft -= txtl;
			}
		}

		// Whatever the tail did not fill becomes the line's leading.
		layoutInfo.setLeading((float) spaceLeft);
		spaceLeft = remainingWidth - reducedLabelWidth;

		// The label is appended at least once
		do {
			content.append(label);
			spaceLeft -= l1 - reducedLabelWidth;
		} while (spaceLeft >= l1);

		// Fill in bottom space
		if (label.length() > 0) {
			int pos = 0;
			String result = EMPTY;
			String next = EMPTY;
			// Tries heads of the label from one character upward and keeps the head tried before
			// the first one that is wider than the remaining space.
			while (pos++ < label.length()) {
				result = next;
				next = label.substring(0, pos);
				if (getBox().getFontData().measureWidth(next) > spaceLeft) {
					break;
				}
			}
			next = result;
			if (StringUtils.isEmpty(next) == false) {
				content.append(next);
			}
		}

		layoutInfo.setNamedValue(layoutInfo.getTextOffset(), content.toString());
	}

	/**
	 * The view root's error string, or EMPTY without a view root, is the fallback when there is no
	 * target box or the box has no node. The before and after pseudo elements return at once,
	 * using the fallback if they have no text. first-letter returns only the first char; any other
	 * pseudo value, or empty text for first-letter, yields the full text content.
	 */
	private String resolveTextContent(BlockBox anchor, String target, String pseudo) {
		String result;
		String text = EMPTY;
		final ViewRoot viewRoot = getBox().getViewRoot();
		if (viewRoot != null) {
			text = viewRoot.getTargetTextErrorString();
		}

		result = null;
		if (anchor != null) {
			if (anchor.getNodeOrAnonymousNode() != null) {
				if (pseudo != null) {
					if (pseudo.equals("first-letter")) {
						String content = anchor.getTextContent();
						if (StringUtils.isEmpty(content) == false) {
							result = StringUtils.codePointToString(content.charAt(0));
						}
					} else if (pseudo.equals("before")) {
						result = anchor.getTextContentDOMGeneratedBeforeElement();
						if (result == null) {
							result = text;
						}
						return result;
					} else if (pseudo.equals("after")) {
						result = anchor.getTextContentDOMGeneratedAfterElement();
						if (result == null) {
							result = text;
						}
						return result;
					}
				}

				if (result == null) {
					result = anchor.getTextContent();
				}
			} else {
				result = text;
			}
		} else {
			result = text;
		}
		return result;
	}

	/**
	 * Returns null when no TargetResolver is registered, so callers use their own lookup. The flag
	 * passed to the resolver is false without a target box, or when the target's
	 * RO_TARGET_CANDIDATE is "all" or names the current kind ("text" for lookups, "counter"
	 * otherwise).
	 */
	private String resolveTargetText(String target, CSSValueImpl value, BlockBox targetBox, boolean lookup) {
		String text = null;
		Object rawResolver = getBox().getViewRoot().getProperty(TargetResolver.RESOLVER_KEY);
		if (rawResolver instanceof TargetResolver) {
			boolean resolve = targetBox != null;
			if (resolve) {
				String handling = targetBox.getComputedStyle().getPropertyValueSimple(
						CssProperty.RO_TARGET_CANDIDATE);
				resolve = !handling.equals("all")
						&& !handling.equals(lookup ? "text" : "counter");
			}
			text = ((TargetResolver) rawResolver).resolveTarget(target, value,
					resolve);
		}
		return text;
	}

	/**
	 * Type 1 is a single value and type 2 a list, handled recursively in order; other types are
	 * skipped. The builder stays null until a helper appends something.
	 */
	private StringBuilder appendContentValues(BlockBox anchor, CSSValueImpl value, StringBuilder builder) {
		if (value.getCssValueType() == 1) {
			// Primitive value
			builder = appendByPrimitiveType(anchor, value, builder);
		} else if (value.getCssValueType() == 2) {
			// Value list
			int limit = value.getLength();
			for (int index = 0; index < limit; index++) {
				builder = appendContentValues(anchor, (CSSValueImpl) value.item(index), builder);
			}
		}
		return builder;
	}

	/**
	 * Returns whether the box's content holds a target-text() function.
	 */
	public boolean hasTargetText() {
		return hasFunction(contentValue(), "target-text");
	}

	/**
	 * Returns whether the box's content holds a target-counter(), target-counters() or
	 * -ro-target-counter-offset() function.
	 */
	public boolean hasTargetCounters() {
		CSSValueImpl value = contentValue();
		return hasFunction(value, "target-counter") || hasFunction(value, "target-counters")
				|| hasFunction(value, "-ro-target-counter-offset");
	}

	private CSSValueImpl contentValue() {
		InlineBox anchor = (InlineBox) getBox();
		return anchor.getCSSContent() != null
				? anchor.getCSSContent() : anchor.getNonAnonymousBox().getCSSValue(CssProperty.CONTENT);
	}

	/**
	 * Checks only top-level values and list items, the same ones appendContentValues visits, so
	 * function names nested inside other parameters are not found.
	 */
	private static boolean hasFunction(CSSValueImpl value, String name) {
		if (value == null) {
			return false;
		}
		if (value.getCssValueType() == 1) {
			return value.getPrimitiveType() == 32767 && name.equalsIgnoreCase(value.getStringValue());
		}
		if (value.getCssValueType() == 2) {
			for (int index = 0; index < value.getLength(); index++) {
				if (hasFunction((CSSValueImpl) value.item(index), name)) {
					return true;
				}
			}
		}
		return false;
	}

	/*
	 * Returns the text computed by #refreshGeneratedText() if it is pending and
	 * clears it, otherwise computes the content.
	 */
	String consumePendingText() {
		String result;
		if (pendingText == null) {
			result = computeContent();
		} else {
			result = pendingText;
			pendingText = null;
		}
		getBox().getGeneratedTextData().setLabel(result);
		return result;
	}

	/**
	 * Drops the pending text and clears the suffix that refreshGeneratedText had set.
	 */
	public void clearPendingText() {
		pendingText = null;
		getBox().getGeneratedTextData().setSuffix(pendingText);
	}

	String computeContent() {
		InlineBox anchor = (InlineBox) getBox();
		BlockBox owner = anchor.getNonAnonymousBox();
		StringBuilder result;
		CSSValueImpl value = anchor.getCSSContent() != null
				? anchor.getCSSContent() : owner
				.getCSSValue(CssProperty.CONTENT);

		// The flags are reset first, so after this pass they reflect only the functions evaluated
		// in it.
		ShapeStyle data = getBox().getGeneratedTextData();

		data.setEnabled(false);
		data.setExpanded(false);
		data.setPrefix(null);

		// Page margin boxes and footnote areas read counters and strings from their page box;
		// without a page box the content is EMPTY, with the flags already reset.
		if (owner.isPageMarginBox() || owner.isFootnoteArea()) {
			owner = owner.getPageBox();
			if (owner == null) {
				return EMPTY;
			}
		}

		result = appendContentValues(owner, value, null);
		return result == null ? EMPTY : result.toString();
	}

	@Override
	public FormatterFactory.FormatterType getType() {
		return FormatterFactory.FormatterType.GENERATED_TEXT;
	}

	/**
	 * Footnote call pseudo elements are only invalidated and get no pending text. Otherwise the
	 * new text is stored for consumePendingText, and layout is requested only when it differs from
	 * the last consumed label.
	 */
	public void refreshGeneratedText() {
		if (getBox().isDOMGeneratedFootnoteCallPseudoElement()) {
			getBox().invalidate(UpdateLevel.NEED_LAYOUT);
			return;
		}
		ShapeStyle data = getBox().getGeneratedTextData();
		String text = computeContent();
		pendingText = text;
		getBox().getGeneratedTextData().setSuffix(text);
		if (SystemUtils.areEqual(text, data.getLabel()) == false) {
			getBox().invalidate(UpdateLevel.NEED_LAYOUT);
		}
	}

	/**
	 * A box holding a non-empty leader prefix is never split before or after it.
	 */
	@Override
	public boolean canSplitBefore() {
		if (StringUtils.isEmpty(getGeneratedText()) == false) {
			return false;
		}
		return super.canSplitBefore();
	}

	@Override
	public boolean canSplitAfter() {
		if (StringUtils.isEmpty(getGeneratedText()) == false) {
			return false;
		}
		return super.canSplitAfter();
	}

}
