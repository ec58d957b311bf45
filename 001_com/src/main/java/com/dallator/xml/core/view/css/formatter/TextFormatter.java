/*
 * Splits an inline text box's content into line fragments. The layout code calls
 * computeNextLineFragment again and again. Each call reads the unconsumed text and the processed
 * offset from the view's TextData, and uses measureFittingLength to count how many characters fit
 * the width, with help from the root's line break iterator, hyphenation and font fallback. It then
 * returns either the view itself or a new InlineTextFragment, and writes the consumed count back.
 * resetForLayout must run first to fill the available text and zero the offsets. The fields
 * lineBreakType, pendingLineBreak and hyphenated carry results from measureFittingLength into
 * applyFragmentText within one call, and twin boxes are split or merged to follow the chosen break
 * offsets.
 */
package com.dallator.xml.core.view.css.formatter;

import com.dallator.util.Bidi.BidiProcessor;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.InlineBoxView;
import com.dallator.xml.core.view.css.InlineBoxViewFragment;
import com.dallator.xml.core.view.css.InlineTextFragment;
import com.dallator.xml.core.view.css.LineFragment;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.WhiteSpaceManager;
import com.dallator.xml.core.view.css.boxData.TextData;
import com.dallator.xml.core.view.css.font.FontData;
import com.dallator.xml.core.view.css.hyphenation.Hyphenator;
import com.dallator.xml.core.view.css.pagination.BreakAnalysisResult;
import com.dallator.xml.core.view.css.pagination.MasterBreakOperation;
import com.dallator.xml.core.view.css.pagination.MasterMergeOperation;
import com.dallator.xml.core.view.css.pagination.MergeAnalysisResult;
import com.dallator.xml.core.view.css.pagination.PaginationToolkit;
import com.dallator.xml.core.view.css.pagination.SplitViewTreeAfterOperation;
import com.dallator.xml.core.view.css.pagination.SplitViewTreeBeforeOperation;
import com.dallator.xml.core.view.css.pagination.TextSplitOperation;

import java.awt.Font;
import java.text.BreakIterator;

/**
 * A formatter for inline text fragments.
 */
public class TextFormatter extends Formatter implements FragmentFormatter {
	public final static String NON_BREAKING_SPACES = "\u00A0\u202F\u2007\u180E";
	/**
	 * Characters that findLineBreakIndex treats as line breaks: newline, carriage return and form
	 * feed.
	 */
	static final String lineBreakChars = "\n\r\f";

	/**
	 * Soft hyphen; a run of these at the end of a segment is measured apart from the segment and
	 * flagged on the fragment.
	 */
	public final static char SOFTHYPHEN_SYMBOL = '\u00AD';
	/**
	 * Set to null at the start of each measureFittingLength call, then possibly set to DOCUMENT or
	 * FORCED there, in computeNextLineFragment or in applyFragmentText, and finally handed to
	 * setFragmentText.
	 */
	private LineFragment.LineBreakType lineBreakType;
	/**
	 * Set when a forced break was chosen while a following box exists only through twins;
	 * applyFragmentText then prefers the fragment's own forces-new-line type.
	 */
	private boolean pendingLineBreak;
	/**
	 * True when the latest hyphenationOffset call found a split point; passed to setFragmentText
	 * so the fragment is marked as hyphenated.
	 */
	private boolean hyphenated;

	/**
	 * Only an inline owner is told about this formatter, so only inline views delegate fragment
	 * creation to it.
	 */
	public TextFormatter(BoxView owner) {
		super(owner);

		if (owner.isInline()) {
			((InlineBoxView) owner).setFragmentFormatter(this);
		}
	}

	@Override
	public final boolean isTextFormatter() {
		return true;
	}

	@Override
	public final boolean supportsLineSplitting() {
		return true;
	}

	/**
	 * With wrapping, the result is the sum of separate measurements of each segment between line
	 * break opportunities, for example "a b" measured as "a " plus "b". Without wrapping, the
	 * whole string is measured once.
	 */
	int measureWidth(String text, boolean useWrapping) {
		if (useWrapping) {
			BreakIterator iter = getView().getViewRoot().getLineBreakIterator();
			iter.setText(text);
			int offset = iter.first();

			int lastOffset = iter.next();
			int width = 0;

			while (lastOffset != BreakIterator.DONE) {
				String segment = text.substring(offset, lastOffset);

				width += getView().getFontData().getStringWidth(segment);

				offset = lastOffset;
				lastOffset = iter.next();

			}

			return width;
		} else {
			return getView().getFontData().getStringWidth(text);
		}

	}

	@Override
	public final void resetLayoutState(short target) {
		clearTextData();
	}

	/**
	 * Updates all data, that are derived from style.
	 *
	 */
	@Override
	public void updateFormatterStyle() {
		// Cached widths and text are cleared before the superclass update, so no value derived
		// from the old style is reused.
		clearTextData();
		super.updateFormatterStyle();

		BoxView parent = getView();
		FontData fontData = parent.getFontData();
		TextData textData = parent.getTextData();
		// Content height is the font size times the root's normal line height factor, rounded; for
		// example 12 × 1.2 = 14.4 gives 14. layout repeats this computation.
		parent.getBoxData().getContent().height = Math.round(fontData.getFontSize() * getViewRoot().getLineHeightNormalValue());

		// Space and tab widths are cached because measureFittingLength subtracts them for trailing
		// white space on every segment it checks.
		textData.setSpaceWidth(fontData.getStringWidthDouble(" "));
		textData.setTabWidth(fontData.getStringWidthDouble("\t"));
	}

	/**
	 * Splits the pagination view tree at a text offset. An offset before the formatter text start
	 * splits the tree before this box. An offset at or past the end of the view text splits it
	 * after this box. When a next twin exists, only the shared boundary moves. Otherwise a
	 * TextSplitOperation tries to create a twin.
	 */
	public final void splitPageViewTreeInside(int iOffset) {
		// The offset is raised by the soft hyphen count, the reverse of the reduction in
		// applyFragmentText.
		iOffset = iOffset + ViewTextHelper.countSoftHyphens(getView(), iOffset - 1, true);

		BoxView parent = getView();

		if (iOffset < parent.getTextData().getFormatterTextStartOffset()) {
			SplitViewTreeBeforeOperation op = new SplitViewTreeBeforeOperation(parent.getViewRoot());
			op.setBox(parent);
			op.setContainerType((short) 0);
			op.perform();

		} else if (iOffset >= parent.getTextData().getViewTextContent().length()) {
			SplitViewTreeAfterOperation op = new SplitViewTreeAfterOperation(parent.getViewRoot());
			op.setBox(parent);
			op.setContainerType((short) 0);
			op.perform();

		} else if (parent.hasNextTwin()) {
			splitAtOffset(iOffset);
		} else {
			TextSplitOperation op1 = new TextSplitOperation(parent.getViewRoot());
			op1.setBox(parent);
			op1.setSplitOffset(iOffset);
			op1.perform();

			if (op1.getTwin() == null)
			{
				// only if TextSplitOperation had no effect!
				MasterBreakOperation op2 = new MasterBreakOperation(parent.getViewRoot());
				// Break analysis is anchored at this box with container type 0, the same type
				// given to both tree split operations.
				op2.setAnalysisResult(new BreakAnalysisResult(parent, (short) 0));
				op2.perform();
			}
		}
	}

	/**
	 * Moves the boundary between this view and its next twin. If the offset lies inside the twin's
	 * range and inside the view text, the twin's start moves there. Otherwise the twin is merged
	 * back and this view takes over the twin's old end. Example: this view covers 0–10 and the
	 * twin covers 10–25. Offset 7 gives 0–7 and 7–25, while offset 30 merges them and sets the end
	 * to 25.
	 */
	private void splitAtOffset(int iOffset) {
		BoxView parent = getView();

		// When assertions are disabled, a negative offset is clamped to 0 and processing goes on.
		if (iOffset < 0) {
			assert false;
			iOffset = 0;
		}

		// Nothing changes when the boundary is already at this offset or there is no twin to move.
		if (iOffset == parent.getTextData().getFormatterTextEndOffset()
				|| !parent.hasNextTwin()) {
			return;
		}

		InlineBoxView sibling = (InlineBoxView) parent.getNextTwin();

		if ((iOffset < sibling.getTextData().getFormatterTextEndOffset())
				&& (iOffset < parent.getTextData().getViewTextContent().length())) {
			sibling.getTextData().setFormatterTextStartOffset(iOffset);
			sibling.invalidate((short) 1);

		} else {
			if (iOffset > sibling.getTextData().getFormatterTextEndOffset()) {
			}

			// The twin's end is read before the merge, so this view's end becomes the end of the
			// whole merged range.
			iOffset = sibling.getTextData().getFormatterTextEndOffset();

			MasterMergeOperation operation = new MasterMergeOperation(parent.getViewRoot());
			operation.setAnalysisResult(new MergeAnalysisResult(parent));
			operation.perform();
		}

		// Both branches finish by making this offset the view's end.
		parent.getTextData().setFormatterTextEndOffset(iOffset);
	}

	/**
	 * Returns whether the InlineFormatter of the enclosing inline formatting context is justified,
	 * and false when there is no context.
	 */
	boolean inFormattingContextAllowsWrap() {
		BoxView context = getView().getInlineFormattingContext();
		if (context != null) {
			InlineFormatter inlinefFormatter = (InlineFormatter) context.getFormatter();
			return inlinefFormatter.isJustified();
		} else {
			return false;
		}
	}

	/**
	 * The cached widths go to -1 and the DOM text goes to null, and the character sequence is
	 * invalidated, so stale values from an earlier style or layout are not reused.
	 */
	void clearTextData() {
		TextData textData = getView().getTextData();
		textData.setMinWrappedWidth(-1);
		textData.setMinWidth(-1);
		textData.setMaxWidth(-1);

		textData.setDomTextContent(null);
		getView().invalidateViewCharSequence();
	}

	/**
	 * Prepares the text data for layout and resets the font fallback state.
	 */
	@Override
	public void resetForLayout() {
		InlineBoxView baseView = (InlineBoxView) getView();
		TextData textData = baseView.getTextData();

		// The view text must exist before the formatter text, which is taken from it.
		ViewTextHelper.computeViewTextContent(baseView);
		// The second argument is true when box pulling is not allowed for this view, so the chosen
		// formatter text follows the pagination mode.
		String text = ViewTextHelper.computeFormatterTextContent(baseView, !baseView.getViewRoot().getPaginationToolkit().isBoxPullAllowed(baseView));

		// The full formatter text becomes the pool that computeNextLineFragment takes from, one
		// fragment at a time.
		textData.setTextAvailable(text);


		// The fallback flag is read once per layout; computeNextLineFragment can switch it off for
		// the rest of the layout.
		fontFallbackEnabled = getView().getViewRoot().isFontFallbackEnabled();

		if (fontFallbackEnabled) {
			// A fallback position of -1 makes the first computeNextLineFragment call search for a
			// fallback boundary.
			textData.setFallbackPos(-1);
			textData.setOverrideFont(null);
		}

		// Resetting the processed offset to 0 makes measureFittingLength add the leading
		// surrounding area to the first fragment again.
		textData.setLastViewTextOffset(0);
		baseView.setLineSplitted(false);
		baseView.setCurrentInlineBoxViewFragment(null);
	}

	@Override
	public final InlineBoxViewFragment createInlineBoxViewFragment() {
		// Continuation fragments are InlineTextFragment objects bound to this view, the type that
		// computeNextLineFragment asserts.
		InlineBoxViewFragment result = new InlineTextFragment((InlineBoxView) getView());

		return result;
	}

	/**
	 * Returns false unless wrapping is on and text exists. Otherwise it tests the boundary between
	 * the first and second characters. For one-character text the second side is empty and becomes
	 * "a".
	 */
	@Override
	public final boolean allowsLineBreakBefore() {
		ViewTextHelper.computeViewTextContent(getView());

		if (!((InlineBoxView) getView()).getWrapContent()) {
			return false;
		}

		String formatterText = getView().getTextData().getFormatterTextContent();
		if (formatterText == null || formatterText.length() < 1) {
			return false;
		}

		return canBreakBetween(formatterText.subSequence(0, 1),
				formatterText.substring(1));
	}

	/**
	 * Tests the boundary between the last character of this view's text and the first character of
	 * the text that follows it; a null following text is treated as "a".
	 */
	@Override
	public final boolean allowsLineBreakAfter() {
		ViewTextHelper.computeViewTextContent(getView());

		if (!((InlineBoxView) getView()).getWrapContent()) {
			return false;
		}

		String formatterText = getView().getTextData().getFormatterTextContent();
		if (formatterText == null || formatterText.length() < 1) {
			return false;
		}

		return canBreakBetween(formatterText, getFollowingText());
	}

	/**
	 * Tries three sources in turn: the view text after this view's end offset, the next twin's
	 * formatter text, and then a next normal-flow text sibling with the same containing block. It
	 * returns null when none applies. The view text tail is used only when at least two characters
	 * follow the end offset. For example, with length 10, end 8 returns the tail, while end 9 goes
	 * on to the twin and sibling checks.
	 */
	private String getFollowingText() {
		BoxView owner = getView();
		TextData textData = owner.getTextData();
		String viewTextContent = textData.getViewTextContent();
		if (textData.getFormatterTextEndOffset() < viewTextContent.length() - 1) {
			return viewTextContent.substring(textData.getFormatterTextEndOffset());
		}

		if (owner.hasNextTwin()) {
			// A twin that is not formatted as text gives null, which canBreakBetween treats as
			// "a".
			if (owner.getNextTwin().getFormatter().isTextFormatter()) {
				return owner.getNextTwin().getTextData().getFormatterTextContent();
			} else {
				return null;
			}
		}

		BoxViewNode nextSibling = owner.getNextNormalFlowSibling();
		if (nextSibling != null && nextSibling.isContentText()
				&& (((BoxView) nextSibling).getContainingBlockBox() == owner.getContainingBlockBox())) {
			return nextSibling.getTextData().getFormatterTextContent();
		}

		return null;
	}

	/**
	 * Only one character from each side is tested. A two-character string is built from the last
	 * character of str1 and the first character of str2, and the method asks whether offset 1 is a
	 * boundary. Null or empty sides become "a". For example, "word " and null test " a", where a
	 * line break iterator reports a boundary after the space.
	 */
	private boolean canBreakBetween(CharSequence str1, CharSequence str2) {
		if (str1 == null || str1.length() <= 0) {
			str1 = "a";
		}
		if (str2 == null || str2.length() <= 0) {
			str2 = "a";
		}

		BreakIterator iter = getView().getViewRoot().getLineBreakIterator();
		StringBuffer pendingBreakString = new StringBuffer();
		pendingBreakString.append(str1.charAt(str1.length() - 1));
		pendingBreakString.append(str2.charAt(0));
		iter.setText(pendingBreakString.toString());
		return iter.isBoundary(1);
	}

	@Override
	public int firstFragmentMinSize() {
		// The view text is recomputed first, so this works before resetForLayout has run. The -1
		// returned for no text becomes 0.
		BoxView view = getView();
		ViewTextHelper.computeViewTextContent(view);
		int result = computeMinFragmentWidth(view.getTextData().getFormatterTextContent());

		if (result >= 0) {
			return result;
		}
		return 0;
	}

	@Override
	public int nextFragmentMinSize() {
		// Uses the text not yet consumed, so the value changes as computeNextLineFragment
		// advances. It can be -1 when nothing remains.
		return computeMinFragmentWidth(getView().getTextData().getTextAvailable());
	}

	/**
	 * Returns -1 for null or empty text. With wrapping, a shorter leading word from trimForLine
	 * gives the minimum; for example, "hello world" gives the width of "hello". With preserved
	 * line breaks, the width runs up to the first break character. Otherwise the width is the
	 * whole text plus getSurroundingAreaStart(false). When no break is allowed after this view or
	 * before the next fragment, the next view's first fragment minimum is added as well.
	 */
	private int computeMinFragmentWidth(String text) {
		if (text == null) {
			return -1;
		}

		int length = text.length();
		if (length == 0) {
			return -1;
		}

		InlineBoxView baseView = (InlineBoxView) getView();
		if (baseView.getWrapContent()) {
			String trimmed = trimForLine(text);
			if (trimmed == null) {
				return -1;
			}

			if (trimmed.length() < length) {
				return getView().getFontData().getStringWidth(trimmed);
			}
		}

		if (baseView.getPreserveLineBreaks()) {
			int lineBreakIndex = findLineBreakIndex(text);
			if (lineBreakIndex >= 0) {
				return getView().getFontData().getStringWidth(text.substring(0, lineBreakIndex));
			}
		}

		int result = getView().getFontData().getStringWidth(text) + baseView.getSurroundingAreaStart(false);

		if (allowsLineBreakAfter() || baseView.nextFragmentAllowsLineBreakBefore()) {
			return result;
		}

		return result + baseView.nextFirstFragmentMinSize();
	}

	/**
	 * Returns the next piece of this view's text that fits the width, or null once all text is
	 * consumed. The view itself is returned only on a first call that consumes everything;
	 * otherwise a new fragment is created. forced runs measureFittingLength in single-segment
	 * mode, and a negative maxnChar means no limit.
	 */
	@Override
	public LineFragment computeNextLineFragment(int width, boolean forced, int maxnChar, byte bidiLevel) {
		InlineBoxView baseView = (InlineBoxView) getView();

		// A negative width is treated as zero.
		if (width < 0) {
			width = 0;
		}

		TextData textData = baseView.getTextData();

		int textOffsetProcessed = textData.getLastViewTextOffset();
		String viewText = textData.getViewTextContent();

		String remainingText = textData.getTextAvailable();

		// Once all text is consumed, the view's layout state is lowered and the text markers
		// annotate it before null ends the sequence.
		if (textOffsetProcessed >= viewText.length() || remainingText.length() == 0) {
			if (baseView != null) {
				baseView.invalidateComputedPosition();
				baseView.decreaseLayoutState((short) 0);
				baseView.getTextData().getTextMarkerManager().annotateView();
			}

			return null;// We are finished!
		}


		if (maxnChar < 0) {
			maxnChar = Integer.MAX_VALUE;
		}

		// The value from getFallbackPos caps the characters of this fragment. The stored value is
		// reduced by each consumed count, so later calls count from the same point. A result of 0
		// picks an override font for the first character and searches again from index 1 with it.
		// A result equal to the remaining length switches fallback off for the rest of this
		// layout.
		if (fontFallbackEnabled) {
			int fallbackPos = textData.getFallbackPos();

			if (fallbackPos < 1) {
				textData.setOverrideFont(null);
				fallbackPos = getView().getFontData().getFallbackPos(remainingText, getView().getFont(), 0, false);
				if (fallbackPos == 0) {
					char attemptChar = remainingText.charAt(0);
					Font overrideFont = getView().getFontData().getFallbackFont(attemptChar, null);
					textData.setOverrideFont(overrideFont);

					fallbackPos = getView().getFontData().getFallbackPos(remainingText, overrideFont, 1, true);
					textData.setFallbackPos(fallbackPos);
				} else if (fallbackPos == remainingText.length()) {
					fontFallbackEnabled = false;
				}
			}

			maxnChar = Math.min(maxnChar, fallbackPos);
		}

		// forced is passed as the single-segment mode, and the override font chosen above is used
		// for measuring.
		int nChar = measureFittingLength(remainingText, width, forced, maxnChar, textData.getOverrideFont());

		PaginationToolkit toolkit = baseView.getViewRoot().getPaginationToolkit();
		// The new end of this fragment is the formatter start plus the processed count plus nChar.
		// If it differs from the current end and pulling is allowed, the twin boundary moves
		// there. For example, start 0, processed 20 and nChar 15 give 35; if the end was 40, the
		// twin now starts at 35.
		if (textData.getFormatterTextStartOffset() + textOffsetProcessed + nChar != textData.getFormatterTextEndOffset() && baseView.hasNextTwin() && toolkit.isBoxPullAllowed(baseView)) {
			splitAtOffset(textData.getFormatterTextStartOffset() + textOffsetProcessed + nChar);
		}

		LineFragment fragment;

		// A separate fragment is needed when earlier text was already consumed or when not all
		// remaining text fits.
		if (textOffsetProcessed != 0 || nChar != remainingText.length()) {
			// When nothing fits, the leading word from trimForLine is taken anyway, so each line
			// still moves forward; null is returned only if even that word is empty.
			if (nChar == 0) {
				String trimmedText = trimForLine(remainingText);

				assert trimmedText != null;

				if (trimmedText == null) {
					return null;
				}

				nChar = trimmedText.length();
				if (nChar == 0) {
					return null;
				}
			}

			fragment = baseView.initializeNextFragment();
			fragment.setOverrideFont(textData.getOverrideFont());

			assert fragment instanceof InlineTextFragment;

			// The fragment that takes the last characters drops the twins, is marked last in the
			// view, and lowers the layout state, just like the completion path.
			if (nChar == remainingText.length()) {
				detachNextTwins();
				((InlineBoxViewFragment) fragment).setLastInView();

				assert baseView.getLayoutState() != 2;

				baseView.invalidateComputedPosition();
				baseView.decreaseLayoutState((short) 0);
				baseView.getTextData().getTextMarkerManager().annotateView();
			}

			String choppedText = remainingText.substring(0, nChar);

			// A fragment of only one or two CR/LF characters gets empty text and a DOCUMENT break,
			// so it forces a new line without drawing anything.
			if (choppedText.matches("[\r\n]{1,2}")) {
				if (nChar > 0) {
					lineBreakType = LineFragment.LineBreakType.DOCUMENT;
				}
				applyFragmentText(fragment, textData.getFormatterTextStartOffset() + textOffsetProcessed, "", bidiLevel);
			} else
			{
				assert nChar <= remainingText.length();
				applyFragmentText(fragment, textData.getFormatterTextStartOffset() + textOffsetProcessed, choppedText, bidiLevel);
			}

		} else {
			assert !baseView.isLineSplitted();

			// In the whole-text path, the view is its own fragment. Twins and any previous line
			// split are cleared, and the view is laid out at the full width before its text is
			// applied.
			fragment = baseView;
			fragment.setOverrideFont(textData.getOverrideFont());

			if (baseView != null) {
				detachNextTwins();
				baseView.setNextLineFragment(null);
				baseView.setLineSplitted(false);

				getLayouter().layout(baseView, width);

				assert baseView.getLayoutState() < 1;

				baseView.invalidateComputedPosition();
				if (nChar > 0 && textData.getFormatterTextContent().matches("[\r\n]{1,2}")) {
					lineBreakType = LineFragment.LineBreakType.DOCUMENT;
				}

				applyFragmentText(fragment,
						textData.getFormatterTextStartOffset(),
						textData.getFormatterTextContent(), bidiLevel);

				// let the text marker manager annotate (and invalidate)
				baseView.getTextData().getTextMarkerManager().annotateView();
			}
		}

		assert nChar > 0;

		// The processed offset and the remaining text advance together. For example, remaining
		// "foo bar" with nChar 4 leaves "bar" and adds 4 to the offset.
		textOffsetProcessed += nChar;
		textData.setLastViewTextOffset(textOffsetProcessed);

		remainingText = remainingText.substring(nChar);
		textData.setTextAvailable(remainingText);

		if (fontFallbackEnabled) {
			// This keeps the stored fallback position relative to the shortened remaining text.
			textData.setFallbackPos(textData.getFallbackPos() - nChar);
		}

		// assert that complete view text content was processed:
		assert !toolkit.isBoxPullAllowed(getView()) || textData.getFormatterTextStartOffset() + textOffsetProcessed + remainingText.length() == viewText.length();

		assert fragment.isInlineBoxView() != ((InlineBoxView) getView()).isLineSplitted();

		return fragment;
	}

	/**
	 * Runs only when pulling is allowed. It detaches the next twin again and again, invalidating
	 * each twin's former parent, until none remain. It then resets the end offset that
	 * splitAtOffset had narrowed.
	 */
	private void detachNextTwins() {
		BoxView parent = getView();
		if (parent.hasNextTwin() && parent.getViewRoot().getPaginationToolkit().isBoxPullAllowed(parent)) {
			do {
				// The parent is captured first because the twin is detached on the next line.
				BoxViewNode parentTwin = parent.getNextTwin().getParent();
				parent.getNextTwin().detachSingle();
				parentTwin.invalidate((short) 1);
			} while (parent.hasNextTwin());

			parent.getTextData().resetFormatterTextEndOffset();
		}
	}

	/**
	 * Walks the line break segments of text and adds up their widths. It stops in four cases: a
	 * segment overflows while wrapping, the count passes maxChars, a preserved line break appears,
	 * or one segment has been taken in single-segment mode. It returns the number of characters
	 * that fit and sets lineBreakType, pendingLineBreak and hyphenated for applyFragmentText.
	 */
	private int measureFittingLength(String text,
			int maxWidth,
			boolean singleCharMode,
			int maxChars,
			Font overrideFont) {

		InlineBoxView baseView = (InlineBoxView) getView();
		TextData textData = baseView.getTextData();
		boolean keepLineBreaks = baseView.getPreserveLineBreaks();
		boolean wrapContent = baseView.getWrapContent();

		BreakIterator iter = getView().getViewRoot().getLineBreakIterator();

		if (!textData.isSoftHyphenationPermitted()) {
		}
		iter.setText(text);

		int startOffset = iter.first();
		int endOffset = iter.next();
		String segment = null;
		int charsFit = 0;
		int segmentLength = 0;
		double fitWidth = 0;
		// width of trailing soft hyphens, reduced by the width of trailing white space
		double trailingWidth = 0;
		boolean firstSegment = true;
		boolean previousSegmentIsSoftHyphen = false;
		boolean lastHyphenationWasSuccessful = false;
		// These fields are reset so that values from an earlier call do not reach this fragment.
		lineBreakType = null;
		pendingLineBreak = false;
		hyphenated = false;

		// Only the view's first fragment starts with the leading surrounding area.
		if (textData.getLastViewTextOffset() == 0) {
			fitWidth += baseView.getSurroundingAreaStart(true);
		}

		while (endOffset != BreakIterator.DONE) {
			// The hyphenated state from before this segment is kept, so the back-off after the
			// loop can restore it when it drops the last segment.
			lastHyphenationWasSuccessful = this.hyphenated;
			segment = text.substring(startOffset, endOffset);

			startOffset = endOffset;
			endOffset = iter.next();

			// In single-segment mode, a first segment made only of spaces is joined with the
			// segment after it, so a forced fragment is not only spaces.
			if (firstSegment && singleCharMode && endOffset >= 0 && WhiteSpaceManager.containsSpaceOnly(segment)) {
				segment = text.substring(0, endOffset);
				startOffset = endOffset;
				endOffset = iter.next();
			}

			segmentLength = segment.length();
			double segmentWidth = getView().getFontData().getStringWidthDouble(segment, overrideFont, fontFallbackEnabled);

			trailingWidth = 0;

			// The last segment also carries getSurroundingAreaStart(false).
			if (endOffset == -1) {
				segmentWidth += baseView.getSurroundingAreaStart(false);
			}

			// mark,chop trailing soft hyphens
			int lastRegularChar = segmentLength - 1;
			boolean lastSegmentIsSoftHyphen = previousSegmentIsSoftHyphen;
			previousSegmentIsSoftHyphen = false;

			if (segment.charAt(segmentLength - 1) == SOFTHYPHEN_SYMBOL) {
				lastSegmentIsSoftHyphen = true;
				previousSegmentIsSoftHyphen = true;
				while (--lastRegularChar >= 0 && segment.charAt(lastRegularChar) == SOFTHYPHEN_SYMBOL)
					; /* nothing */

				trailingWidth = getView().getFontData().getStringWidthDouble(segment.substring(lastRegularChar + 1), overrideFont, fontFallbackEnabled);

				segmentWidth -= trailingWidth;
			}

			if (wrapContent) {
				// trailing white space does not count against the available width
				int trailingIndex = lastRegularChar;
				// Index 0 is never checked, so a segment of one character is never reduced. For
				// "word  ", two space widths come off trailingWidth, so the segment fits whenever
				// "word" fits.
				while (trailingIndex > 0) {
					switch (segment.charAt(trailingIndex--)) {
						case '\t':
							trailingWidth -= textData.getTabWidth();
							lastRegularChar--;
							break;
						case ' ':
							trailingWidth -= textData.getSpaceWidth();
							lastRegularChar--;
							break;
						default:
							trailingIndex = 0;
							break;
					}
				}

				// The sum is rounded before it is compared with the integer width.
				if (Math.round(fitWidth + segmentWidth + trailingWidth) > maxWidth) {
					int fitIn = 0;

					// Hyphenation is not tried directly after a soft hyphen segment; otherwise
					// hyphenationOffset returns how many characters of this segment fit.
					if (!lastSegmentIsSoftHyphen && isHyphenationAllowed(segment)) {
						fitIn = hyphenationOffset(segment, fitWidth, maxWidth);
					}

					assert fitIn >= 0;

					// When nothing fits in the first segment, the segment is cut short if the
					// first word may be broken; otherwise the whole segment is taken and
					// overflows. Example: with width 30, "abcdef" at 10 per character and fitWidth
					// 0, fitIn drops from 5 (50) and 4 (40) to 3 (30). The loop never goes below
					// 1.
					if (fitIn <= 0 && firstSegment) {
						if (textData.isPermitBreakInsideFirstWordInLine()) {
							fitIn = lastRegularChar;

							while (fitIn > 1 && Math.round(fitWidth + getView().getFontData().getStringWidthDouble(segment.substring(0, fitIn), overrideFont, fontFallbackEnabled)) > maxWidth) {
								--fitIn;
							}
						} else {
							fitIn = segmentLength;
						}
					}

					// Only the part of this segment that fits is added. That part is 0 for a later
					// segment that is not hyphenated.
					charsFit += fitIn;

					break;

				}
			}

			fitWidth += segmentWidth;

			charsFit += segmentLength;

			// When the count passes maxChars it is cut to exactly maxChars, which can end in the
			// middle of a segment.
			if (charsFit > maxChars) {
				charsFit = maxChars;

				break;
			}


			// With preserved line breaks, a segment containing a carriage return ends the fragment
			// with a DOCUMENT break.
			if (keepLineBreaks && WhiteSpaceManager.containsCarriageReturn(segment)) {
				lineBreakType = LineFragment.LineBreakType.DOCUMENT;
				break;
			}

			// In single-segment mode the loop ends after one segment, unless that segment ends in
			// a soft hyphen.
			if (singleCharMode && (segmentLength == 0 || segment.charAt(segmentLength - 1) != SOFTHYPHEN_SYMBOL)) {
				break;
			}

			firstSegment = false;
		}

		// Backs off the last segment when all of the text fits and its last segment has no
		// trailing adjustment, but the next inline box can neither break before itself nor fit
		// beside it. The segment is dropped only if no break is allowed after this view or a
		// pending break exists, and the break becomes FORCED. Example: "foo bar" followed by an
		// unbreakable "baz" with no room returns 4 ("foo ").
		if (wrapContent && lineBreakType == null && trailingWidth == 0 && charsFit == text.length() && segment != null && charsFit > segmentLength && !canBreakBefore(baseView, charsFit) && !hasRoomForNextFragment(maxWidth, fitWidth, baseView, charsFit)) {
			pendingLineBreak = nextFragmentNeedsBreak(baseView, charsFit);
			if (!allowsLineBreakAfter() || pendingLineBreak) {
				lineBreakType = LineFragment.LineBreakType.FORCED;
				hyphenated = lastHyphenationWasSuccessful;
				charsFit -= segmentLength;
			}
		}

		return charsFit;
	}

	/**
	 * Returns true when there is no next inline box, or when that box allows a break before
	 * itself.
	 */
	private boolean canBreakBefore(InlineBoxView baseView, int charsFit) {
		InlineBoxView sib = getNextInlineSibling(baseView, charsFit);
		return (sib == null || sib.allowsLineBreakBefore());
	}

	private boolean hasRoomForNextFragment(int maxWidth, double fitWidth, InlineBoxView baseView, int charsFit) {
		// Room is the width left after fitWidth, compared with the first fragment minimum of the
		// next box; when no next box exists, the minimum counts as 0.
		long availWidth = Math.round(maxWidth - fitWidth);

		InlineBoxView sameView = (InlineBoxView) baseView.getNextNFSibling();
		InlineBoxView sib = getNextInlineSibling(baseView, charsFit);
		if (sameView != null) {
			return availWidth >= sameView.firstFragmentMinSize();
		} else {
			return availWidth >= ((sib == null) ? 0 : sib.firstFragmentMinSize());
		}
	}

	/**
	 * Prefers the next normal-flow sibling. Without one, it takes the next twin if the twin's text
	 * range is non-empty and charsFit is at most the twin's end, and otherwise the twin's next
	 * sibling. Without a twin, it takes the first normal-flow child of the parent's next twin. The
	 * casts expect InlineBoxView results.
	 */
	private InlineBoxView getNextInlineSibling(InlineBoxView baseView, int charsFit) {
		InlineBoxView sib = (InlineBoxView) baseView.getNextNFSibling();
		if (sib == null) {
			if (baseView.hasNextTwin()) {
				InlineBoxView twin = (InlineBoxView) baseView.getNextTwin();
				int twinFragmentStart = twin.getTextData().getFormatterTextStartOffset();
				String twinFormatterText = twin.getTextData().getFormatterTextContent();
				int twinFragmentEnd = twinFragmentStart + (twinFormatterText == null ? 0 : twinFormatterText.length());
				if (twinFragmentStart != twinFragmentEnd && charsFit <= twinFragmentEnd) {
					sib = twin;
				} else {
					sib = (InlineBoxView) twin.getNextNormalFlowSibling();
				}
			} else {
				BoxViewNode parent = baseView.getParent();
				if (parent.hasNextTwin()) {
					sib = (InlineBoxView) parent.getNextTwin().getFirstNormalFlowChild();
				}
			}
		}
		return sib;
	}

	private boolean nextFragmentNeedsBreak(InlineBoxView baseView, int charsFit) {
		InlineBoxView sameView = (InlineBoxView) baseView.getNextNFSibling();
		InlineBoxView sib = getNextInlineSibling(baseView, charsFit);
		// Returns true only when there is no direct next sibling, yet a following box was found
		// through twins.
		return sameView == null && sib != null;
	}

	private Hyphenator getHyphenator2() {
		// Returns the hyphenator shared through the view root.
		return getView().getViewRoot().getHyphenator();
	}

	private boolean isHyphenationAllowed(String str) {
		return getHyphenator2().isHyphenAddable(getView(), str);
	}

	private String firstHyphenationPrefix(String str) {
		String firstHypenationPrefix;

		assert isHyphenationAllowed(str);

		// If the hyphenator throws anything, the whole string is used instead, so trimming goes on
		// without hyphenation.
		try {
			firstHypenationPrefix = getHyphenator2().determineFirstHyphenationPrefix(getView(), str);
		} catch (Throwable thr) {
			firstHypenationPrefix = str;
		}

		assert firstHypenationPrefix != null;
		assert firstHypenationPrefix.length() <= str.length();

		return firstHypenationPrefix;
	}

	private int hyphenationOffset(String str, double fitWidth, int maxWidth) {
		assert isHyphenationAllowed(str);

		int hyphonationOffset;
		// If the hyphenator throws anything, the result is 0, meaning no split. The hyphenated
		// field is set as a side effect for applyFragmentText.
		try {
			hyphonationOffset = getHyphenator2().determineHyphenationOffset(getView(), str, fitWidth, maxWidth);
		} catch (Throwable thr) {
			hyphonationOffset = 0;
		}

		assert hyphonationOffset >= 0;
		assert hyphonationOffset <= str.length();
		hyphenated = hyphonationOffset > 0;

		return hyphonationOffset;
	}

	/**
	 * The raw text is stored before any cleanup. hasSoftHyphen is set only when soft hyphens are
	 * hidden and the text ends with one. Invisible characters are then removed, and when the bidi
	 * processor reorders text, odd levels (right to left) are reversed. For example, level 1 is
	 * reversed and level 2 is not.
	 */
	private void applyFragmentText(LineFragment view, int nStartOffset, String strText, byte level) {
		view.setRawFragmentText(strText);

		int l = strText.length();
		ViewRoot root = getView().getViewRoot();
		boolean hasSoftHyphen = (!root.isVisualiseSoftHyphen() && l > 0 && strText.charAt(l - 1) == SOFTHYPHEN_SYMBOL);

		strText = ViewTextHelper.cleanInvisibleCharacters(strText, root.isVisualiseSoftHyphen(), false);
		if (strText.length() > 0) {
			BidiProcessor bp = root.getBidiProcessor();
			if (bp != null && bp.isReorderText()) {
				if ((level % 2) != 0) {
					strText = bp.writeReverse(strText);
				}
			}
		}

		// A pending break lets the fragment's own forces-new-line type replace the type computed
		// during measurement.
		if (pendingLineBreak && view.getForcesNewLine() != null) {
			lineBreakType = view.getForcesNewLine();
		}
		// The start offset is reduced by the soft hyphen count, the reverse of the adjustment in
		// splitPageViewTreeInside.
		nStartOffset -= ViewTextHelper.countSoftHyphens(getView(), nStartOffset, false);
		view.setFragmentText(nStartOffset,
				strText,
				lineBreakType,
				false,
				hasSoftHyphen,
				hyphenated,
				level);
	}

	/**
	 * Returns the leading word of the text without trailing white space, shortened to the first
	 * hyphenation prefix when hyphenation allows it, and "" for null or empty input. For example,
	 * "hello world" takes the segment "hello ", and stripping leaves "hello".
	 */
	private String trimForLine(String remainingText) {
		if (remainingText == null || remainingText.length() == 0) {
			return "";
		} else {
			// When soft hyphenation is not permitted, soft hyphens are removed before segmenting,
			// so they cannot create break points.
			if (!getView().getTextData().isSoftHyphenationPermitted()) {
				remainingText = ViewTextHelper.cleanSoftHyphens(remainingText, true);
			}

			// The starting value is white space only, so the loop takes at least one segment
			// whenever one exists.
			String text = " ";
			BreakIterator iter = getView().getViewRoot().getLineBreakIterator();
			iter.setText(remainingText);

			int segmentEnd = 0;
			int next = iter.next();
			// take segments until the text contains more than white space
			while (next != BreakIterator.DONE && WhiteSpaceManager.containsWhiteSpaceOnly(text)) {
				text = remainingText.substring(0, next);
				segmentEnd = next;
				next = iter.next();
			}

			// strip trailing white space
			if (segmentEnd > 1 && WhiteSpaceManager.isWS(text.charAt(segmentEnd - 1))) {
				// The loop stops at length 1, so a result of one character is never stripped to
				// empty.
				while (--segmentEnd > 1 && WhiteSpaceManager.isWS(text.charAt(segmentEnd - 1)))
					; /* nothing */
				text = remainingText.substring(0, segmentEnd);
			}

			if (isHyphenationAllowed(text)) {
				String result = firstHyphenationPrefix(text);
				if (result != null) {
					return result;
				}
			}

			return text;
		}
	}

	/**
	 * Returns the index of the first newline, carriage return or form feed, or -1 if there is
	 * none; for example, "ab\ncd" gives 2.
	 */
	private int findLineBreakIndex(String text) {
		if (text == null || text.length() == 0) {
			return -1;
		}

		int index = 0;
		do {
			if (lineBreakChars.indexOf(text.charAt(index)) >= 0) {
				return index;
			}

			++index;
		} while (index < text.length());
		return -1;
	}

	@Override
	public void layout(int availableWidth, int containingHeight) {
		BoxView baseView = getView();

		assert !((InlineBoxView) baseView).isLineSplitted();

		resetForLayout();
		baseView.getBoxData().getContent().height = Math.round(getView().getFontData().getFontSize() * baseView.getViewRoot().getLineHeightNormalValue());
	}

	@Override
	public Formatter cloneFormatter(BoxView viewNode) {
	    // A new TextFormatter is installed on the given view and registers itself when that view
	    // is inline. No state of this formatter is carried over.
	    viewNode.setFormatter(new TextFormatter(viewNode));
	    return viewNode.getFormatter();
	}
}
