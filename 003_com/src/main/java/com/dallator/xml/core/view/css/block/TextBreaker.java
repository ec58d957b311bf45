/*
 * Lays out the text of an inline box as a run of line fragments. reset() loads the pending break
 * text and clears the consumed text, position and font state. Each breakAt(float, ...) call then
 * cuts the next fragment with findLineBreak, which measures ICU line-break segments and falls back
 * to hyphenation or grapheme cuts when a segment overflows. The box's TextStyle holds the state
 * shared between calls: position, consumed text, remaining text and cached font index. Before each
 * fragment is initialised, findLineBreak sets breakType, forcedBreak and hyphenated, and
 * addTextFragment reads them. Following twin boxes are moved, relaid or detached so that their
 * text stays adjacent to this box's text.
 */
package com.dallator.xml.core.view.css.block;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.BreakIterator;
import com.dallator.util.FloatUtils;
import com.dallator.util.StringUtils;
import com.dallator.xml.core.view.css.block.FormatterFactory.FormatterType;
import com.dallator.util.bidi.BidiProcessor;
import com.dallator.util.font.TextFont;
import com.dallator.util.text.ConcatCharSequence;
import com.dallator.xml.core.view.UpdateLevel;
import com.dallator.xml.core.view.css.BaseFragment;
import com.dallator.xml.core.view.css.BoxLayoutInfo;
import com.dallator.xml.core.view.css.CssWhitespaceCursor;
import com.dallator.xml.core.view.css.InlineBox;
import com.dallator.xml.core.view.css.InlineTextFragment;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.LineBox;
import com.dallator.xml.core.view.css.PageContainerBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.font.FontResolver;
import com.dallator.xml.core.view.css.hyphenation.HyphenationManager;
import com.dallator.xml.core.view.css.layout.InlineState;
import com.dallator.xml.core.view.css.layout.TextStyle;
import com.dallator.xml.core.view.css.pagination.BreakResult;
import com.dallator.xml.core.view.css.pagination.BreakTwins;
import com.dallator.xml.core.view.css.pagination.CellSplitter;
import com.dallator.xml.core.view.css.pagination.ColumnSplitter;
import com.dallator.xml.core.view.css.pagination.LayoutTask;
import com.dallator.xml.core.view.css.pagination.PageBoxUpdater;
import com.dallator.xml.core.view.css.pagination.PageBreakResolver;
import com.dallator.xml.core.view.css.pagination.TextSplitter;

/**
 * Formatter that lays out the text of an inline box, breaking it into
 * fragments that fit into the lines.
 */
public class TextBreaker extends BaseFormatter implements Paginatable {

    /**
     * computeTextWidth uses these to cut preserved-space text at its first line end, so only the
     * first line is measured.
     */
    static final String LINE_SEPARATORS = "\n\r\f";
    /**
     * A portion that ends in this character is a hyphenation point: its trailing soft hyphens are
     * left out of the width, and addTextFragment flags fragments that end on one.
     */
    public static final char SOFT_HYPHEN = '\u00AD';

    /**
     * findLineBreak clears this at the start of each call. It becomes DOCUMENT for line breaks in
     * preserved text and FORCED when the last word must move with the following content;
     * addTextFragment hands it to the fragment.
     */
    private BoxLayoutInfo.ForceMode breakType;
    /**
     * Set when endsLineAt finds that the next box is reached only through a twin; addTextFragment
     * then takes the fragment's own break type.
     */
    private boolean forcedBreak;
    /**
     * True when the last overflow was cut at a hyphenation offset; passed to the fragment as its
     * hyphenated flag.
     */
    private boolean hyphenated;

    /**
     * Whether the last fragment ended on a soft hyphen that is not visualised; read through
     * isSoftHyphenEnding.
     */
    private boolean endsWithHyphen = false;
    /**
     * In simple font layout, the index into the pending text of the combining mark found by the
     * scan in breakAt. It is decreased by each break length so that it stays relative to the new
     * pending text, and a value below 0 or past the text restarts the scan at 0.
     */
    int hyphenIndex = -1;
    /**
     * True once hyphenIndex points at a combining mark; fragments are then cut at that index.
     */
    boolean atBreakBoundary = false;

    /**
     * Creates a new instance.
     */
    public TextBreaker(InlineBox box) {
        super(box);
        // The text box's line splitter (as the inline delegate formatter is its box's).
        box.setLineSplitter(this);
    }

    public final boolean isLeaf() {
        return true;
    }

    /**
     * With word spacing, this sums the widths of the segments between line-break opportunities,
     * measured one at a time. For example, "ab cd" is measured as "ab " plus "cd". Without word
     * spacing, the whole string is measured in one call.
     */
    final float measureText(String text, boolean considerWordSpacing) {
        if (considerWordSpacing) {
            BreakIterator words = ((InlineBox) getBox()).createLineBreakIterator();
            words.setText(text);
            int start = words.first();
            int end = words.next();
            float textWidth = 0;
            while (end != BreakIterator.DONE) {
                textWidth += getBox().getFontData().getStringWidth(text.substring(start, end));
                start = end;
                end = words.next();
            }
            return textWidth;
        } else {
            return getBox().getFontData().getStringWidth(text);
        }
    }


    /**
     * False when the box has no inline formatting context; otherwise the context's formatter, cast
     * to InlineFormatter, decides.
     */
    final boolean usesHybridLayout() {
        BlockBox context = getBox().getInlineFormattingContext();
        if (context != null) {
            return ((InlineFormatter) context.getFormatter()).hasSpecialLineBreak();
        }
        return false;
    }

    /**
     * Causes a break in the text to occur at the specified index.
     */
    public final void breakAt(final int pos___) {
        // The requested index is raised by the soft-hyphen count TextHelper reports for it, so
        // that the position addresses the processed text that still holds soft hyphens.
        int pos = pos___ + TextHelper.countSoftHyphens(getBox(), pos___ - 1, true);
        BlockBox box = getBox();
        // A position before the box's text moves the whole box with a NEXT column split, and a
        // position at or past its end uses a NEXT cell split. A position inside the text either
        // moves the twin boundary or splits the text.
        if (pos < box.getTextData().getStartOffset()) {
            ColumnSplitter task = new ColumnSplitter(box.getViewRoot());
            task.setBox(box);
            task.setBreakType(PageContainerBox.BreakType.NEXT);
            task.run();
        } else if (pos >= box.getTextData().getProcessedText().length()) {
            CellSplitter task = new CellSplitter(box.getViewRoot());
            task.setBox(box);
            task.setBreakType(PageContainerBox.BreakType.NEXT);
            task.run();
        } else if (box.hasNextTwin()) {
            // Special case: here is a twin.
            moveTwinBoundary(pos);
        } else {
            TextSplitter task = new TextSplitter(box.getViewRoot());
            task.setSourceText(box);
            task.setSplitOffset(pos);
            task.run();

            // When TextSplitter produced no new text, a NEXT break result for the whole box is
            // applied through PageBoxUpdater instead.
            if (task.getNewText() == null) { //No break happened.
                PageBoxUpdater updater = new PageBoxUpdater(box.getViewRoot());
                updater.setAnalysisResult(new BreakResult(box, PageContainerBox.BreakType.NEXT));
                updater.run();
            }
        }
    }

    /**
     * Keeps this box and its next twin adjacent after a break position changes. Nothing happens
     * when pos already equals the end offset or there is no twin. When pos lies before the twin's
     * end and inside the processed text, the twin's start moves to pos and the twin is relaid.
     * Otherwise pos is clamped to the twin's end and a BreakTwins layout task runs. For example,
     * with box end 40, twin 40..90 and pos 30, the twin becomes 30..90 and the box ends at 30.
     */
    private void moveTwinBoundary(int pos) {
        BlockBox box = getBox();
        if (pos < 0) {
            pos = 0;
        }

        if (pos != box.getTextData().getEndOffset() && box.hasNextTwin()) {
            InlineBox twin = (InlineBox) box.getNextTwin();
            if (pos < twin.getTextData().getEndOffset()
                    && pos < box.getTextData().getProcessedText().length()) {
                twin.getTextData().setStartOffset(pos);
                twin.invalidate(UpdateLevel.NEED_LAYOUT);
            } else {
                if (pos > twin.getTextData().getEndOffset()) {
                }
                pos = twin.getTextData().getEndOffset();
                LayoutTask task = new LayoutTask(box.getViewRoot());
                task.setPositionInfo(new BreakTwins(box));
                task.run();
            }
            box.getTextData().setEndOffset(pos);
        }
    }

    /**
     * Invoked when we must recalculate text layout. Resets the pending text
     * and the layout state of the box.
     */
    @Override
    public void reset() {
        InlineBox box = (InlineBox) getBox();
        TextStyle data = box.getTextData();
        // The formatting context's line layout state; it can name this very box as the one whose
        // label text is already shown.
        InlineState state = box.getInlineFormattingContext(true).getInlineFormattingData().getLineLayout();
        // When the inline state is on this very box, the text starts after the state's label (the
        // first letter, which its own box shows) before the text is taken again.
        if (state != null && state.getText() == box) {
            data.setStartOffset(state.getLabel().length());
        }
        // The layout text must be computed before takeText builds the pending text from it.
        TextHelper.layoutText(box);
        // The pending text is the text still to be broken. takeText gets true when pagination does
        // not allow this box to be split.
        data.setBreakText(TextHelper.takeText(box, !box.getViewRoot().getPaginationToolkit().allowsSplit(box)));
        // Clears all per-pass state. A cached index of -1 is below 1, so the next breakAt
        // recomputes the fallback font run. Position 0 also makes findLineBreak add the leading
        // surrounding area again.
        data.setTextValue("");
        box.setFontFallbackEnabled(true);
        data.setCachedIndex(-1);
        data.setTextFont((TextFont) null);
        data.setPosition(0);
        box.setLineSplitted(false);
        box.setLastFragment(null);
    }

    @Override
    public final BaseFragment getTextData() {
        // Builds a new fragment wrapper on every call rather than returning a stored one.
        return new InlineTextFragment(((InlineBox) getBox()));
    }

    @Override
    public boolean canSplitBefore() {
        // The style and layout text are refreshed first, because wrappability and the text may
        // have changed.
        getBox().updateStyle();

        TextHelper.layoutText(getBox());
        if (!((InlineBox) getBox()).isWrappable()) {
            return false;
        }
        String text = getBox().getTextData().getLayoutText();
        if (text == null || text.length() < 1) {
            return false;
        }
        // A previous sibling that delegates inline formatting is replaced by its last child.
        // Generated text with a non-empty prefix before this box blocks a split here.
        BlockBox prev = getBox().getPreviousNormalFlowSibling();
        if (prev != null && prev.isInlineDelegateFormattingContext()) {
            prev = prev.getLastChild();
        }
        if (prev != null && prev.hasGeneratedTextData()
                && !StringUtils.isEmpty(prev.getGeneratedTextData().getPrefix())) {
            return false;
        }
        // With a non-normal word break, a split is allowed whenever canBreakBetween holds.
        // Otherwise only the ICU boundary between the first and second characters is tested; for a
        // one-character text the empty rest is replaced by "a" in isBoundaryBetween.
        if (getBox().getTextData().getWordBreak() != TextStyle.WordBreak.NORMAL && canBreakBetween(text, null)) {
            return true;
        }
        return isBoundaryBetween(text.subSequence(0, 1), text.substring(1));
    }

    private boolean canBreakBetween(String text, String prepend) {
        // True only when a last line exists and its checkBreakOpportunity rejects the first
        // portion of the text, with prepend as leading context. Without a last line the result is
        // false.
        LineBox line = getBox().getInlineFormattingContext().getInlineFormattingData().getLastLine();
        return line != null && !line.checkBreakOpportunity(getTextPortion(text, prepend));
    }

    /**
     * Checks whether we can break after the current text, i.e. whether
     * there is a break boundary between its end and the following text.
     */
    @Override
    public boolean canSplitAfter() {
        TextHelper.layoutText(getBox());
        if (!((InlineBox) getBox()).isWrappable()) {
            return false;
        }
        String text = getBox().getTextData().getLayoutText();
        if (text == null || text.length() < 1) {
            return false;
        }
        // Mirrors canSplitBefore on the following side: a delegating next sibling is replaced by
        // its first child, and a non-empty generated prefix there blocks the split.
        BlockBox next = getBox().getNextNormalFlowSibling();
        if (next != null && next.isInlineDelegateFormattingContext()) {
            next = next.getFirstChild();
        }
        if (next != null && next.hasGeneratedTextData()
                && !StringUtils.isEmpty(next.getGeneratedTextData().getPrefix())) {
            return false;
        }
        // The boundary is tested between the last character of this text and the first character
        // of whatever text follows.
        return isBoundaryBetween(text, nextTextPortion());
    }

    private String nextTextPortion() {
        BlockBox box = getBox();
        TextStyle style = box.getTextData();
        // Sources are tried in order. The first is the rest of the processed text after the end
        // offset, used only while the end offset is below length - 1. The second is the twin's
        // layout text, or null if the twin is not a text formatting context. The third is a next
        // text sibling in the same containing block. Otherwise the result is null.
        String fullText = style.getProcessedText();
        if (style.getEndOffset() < fullText.length() - 1) {
            return fullText.substring(style.getEndOffset());
        }

        if (box.hasNextTwin()) {
            return box.getNextTwin().isTextFormattingContext() ? box.getNextTwin().getTextData().getLayoutText() : null;
        }

        BlockBox next = box.getNextNormalFlowSibling();
        if (next != null && next.isTextFormattingContext() && next.getContainingBlockBox() == box.getContainingBlockBox()) {
            return next.getTextData().getLayoutText();
        }

        return null;
    }

    private boolean isBoundaryBetween(CharSequence current, CharSequence next) {
        // Null or empty sides become "a", so a missing neighbour is judged as an ordinary letter.
        if (current == null || current.length() <= 0) {
            current = "a";
        }
        if (next == null || next.length() <= 0) {
            next = "a"; // just use something to be able to check the boundary
        }
        BreakIterator iterator = ((InlineBox) getBox()).createLineBreakIterator();
        StringBuffer buf = new StringBuffer();
        // Only one character from each side is seen. For " " and "b", the string is " b" and
        // offset 1 is a boundary, because a break after a space is allowed.
        buf.append(current.charAt(current.length() - 1));
        buf.append(next.charAt(0));
        iterator.setText(buf.toString());
        return iterator.isBoundary(1);
    }

    /**
     * Gets the width of the first unbreakable portion of the text.
     */
    @Override
    public float getLeadingSpace(float maxw) {
        BlockBox box = getBox();
        TextHelper.layoutText(box);
        String text = box.getTextData().getLayoutText();
        // Empty text, or collapsible whitespace-only text, needs no leading space.
        if (StringUtils.isEmpty(text)
                || ((InlineBox) getBox()).isWhiteSpaceCollapsible() && CssWhitespaceCursor.isWhitespaceOnly(text)) {
            return 0;
        }
        // computeTextWidth returns -1 for null or empty text, which is clamped here to 0.
        float w = computeTextWidth(text, "", maxw);
        return w >= 0 ? w : 0;
    }

    /**
     * Returns the maximum width of this box.
     */
    @Override
    public float getTrailingSpace(float maxw) {
        // Measures the remaining break text, with the consumed text value as context for finding
        // its first portion; the result is -1 when nothing remains.
        return computeTextWidth(getBox().getTextData().getBreakText(), getBox().getTextData().getTextValue(), maxw);
    }

    private float computeTextWidth(String text, String context, float maxw) {
        if (text == null) {
            // A width of -1 marks "no text", so callers can tell it apart from a measured width of
            // 0.
            return -1;
        }
        int length = text.length();
        if (length == 0) {
            return -1;
        }
        InlineBox box = (InlineBox) getBox();
        // With preserved spaces only the first line counts; length is updated so the portion test
        // below compares against that line.
        if (box.isPreserveSpace()) {
            int index = indexOfLineSeparator(text);
            if (index >= 0) {
                text = text.substring(0, index);
            }
            length = text.length();
        }
        if (box.isWrappable()) {
            // getTextPortion returns the first unbreakable portion. Under a non-normal word break,
            // if that portion is wider than maxw and the line allows breaking, only the first
            // character is measured, since such text may break anywhere.
            String portion = getTextPortion(text, context);
            if (text.length() > 0 &&
                    box.getTextData().getWordBreak() != TextStyle.WordBreak.NORMAL
                    && canBreakBetween(text, context)
                    && FloatUtils.isSignificantlyGreater(box.getFontData().getStringWidth(portion), maxw)) {
                portion = text.substring(0, 1);
            }
            if (portion == null) {
                return -1;
            }
            // A portion shorter than the text means a break exists inside it, so only the
            // portion's width is needed.
            if (portion.length() < length) {
                return getBox().getFontData().getStringWidth(portion);
            }
        }
        if (box.isPreserveSpace()) {
            return getBox().getFontData().getStringWidth(text);
        }
        // The whole text is one unit here, so the box's end surrounding area is added. When no
        // break is allowed after it, whatever measurePreviousWidth reports for the remaining width
        // maxw - width is added as well.
        float width = getBox().getFontData().getStringWidth(text) + box.getSurroundingAreaStart(false);
        if (!canSplitAfter() && !box.isReplaced()) {
            return width + box.measurePreviousWidth(maxw - width);
        }
        return width;
    }

    /**
     * Lays out the next fragment of the pending text that fits into the
     * available width. Returns null when there is no text left.
     */
    @Override
    public BoxLayoutInfo breakAt(float left, boolean canBreak, int length, byte direction) {
        InlineBox box = (InlineBox) getBox();
        if (left < 0) {
            left = 0;
        }
        TextStyle data = box.getTextData();
        int offset = data.getPosition();
        String text = data.getProcessedText();
        String pendingText = data.getBreakText();
        // Widths are measured on the replaced text, while break indices and fragment text come
        // from the original. Both must therefore have the same length; if not, a warning is logged
        // once and the original text is used.
        String pendingTextClean = data.applyReplacements(pendingText, TextStyle.ReplaceScope.HYBRID_LAYOUT);
        if (pendingTextClean.length() != pendingText.length()) {
            getBox().getViewRoot().getLog().warningNonRepeating(
                "Hybrid layout text replacement must not change the length of strings.",
                "HybridLayoutLengths");
            pendingTextClean = pendingText;
        }
        // Nothing left to lay out: the box's absolute position is invalidated, its layout state is
        // lowered, and null tells the caller the text is done.
        if (offset >= text.length() || pendingText.length() == 0) {
            box.invalidateAbsolutePosition();
            box.decreaseLayoutState(UpdateLevel.NORMAL);
            return null;
        }
        // A negative or oversized limit means the whole pending text may be used.
        if (length < 0 || length > pendingText.length()) {
            length = pendingText.length();
        }

        if (box.isFontFallbackEnabled()) {
            int fallbackIndex = data.getCachedIndex();
            // The cached index counts down by each break, so a value below 1 means the current
            // font run is used up and must be found again. A result of 0 for the box font means
            // the first code point needs a fallback font: that font is stored, and its run,
            // searched from after that code point, is cached. A run covering the whole text turns
            // fallback off. The length is limited to the run, so each fragment uses one font.
            if (fallbackIndex < 1) {
                data.setTextFont((TextFont) null);
                fallbackIndex = getBox().getFontData().findBreakIndex(pendingTextClean, getBox().getFont(), 0, false);
                if (fallbackIndex == 0) {
                    TextFont fallbackFont = getBox().getFontData().findFontForCodePoint(
                            UCharacter.codePointAt(pendingTextClean, 0), null, new String[0]);
                    data.setTextFont(fallbackFont);
                    fallbackIndex = getBox().getFontData().findBreakIndex(pendingTextClean, fallbackFont,
                            UCharacter.charCount(UCharacter.codePointAt(pendingTextClean, 0)), true);
                    data.setCachedIndex(fallbackIndex);
                } else if (fallbackIndex == pendingTextClean.length()) {
                    box.setFontFallbackEnabled(false);
                }
            }
            length = Math.min(length, fallbackIndex);
        }

        // Combining marks are given fragments of their own in simple layout. For example, with
        // pending "abc" + U+0301 + "d" and no mark at 0, the scan stops at 3, so the length
        // becomes 3. After "abc" is placed, hyphenIndex drops to 0 while atBreakBoundary stays
        // true, so the next fragment is the mark alone, of length 1. After that, hyphenIndex drops
        // to -1, which restarts the scan.
        if (box.getFontData().isSimpleLayout()) {
            if (hyphenIndex < 0 || hyphenIndex > pendingTextClean.length()) {
                hyphenIndex = 0;
                atBreakBoundary = StringUtils.isCombiningMark(pendingTextClean, hyphenIndex);
            }
            if (atBreakBoundary) {
                if (hyphenIndex == 0) {
                    length = 1;
                } else if (hyphenIndex <= length) {
                    length = hyphenIndex;
                }
            } else {
                if (hyphenIndex < length) {
                    hyphenIndex++;
                    int finalIndex = Math.min(length, pendingTextClean.length() - 1);
                    while (!atBreakBoundary && hyphenIndex <= finalIndex) {
                        if (StringUtils.isCombiningMark(pendingTextClean, hyphenIndex)) {
                            length = hyphenIndex;
                            atBreakBoundary = true;
                        } else {
                            hyphenIndex++;
                        }
                    }
                }
            }
        }

        // The number of pending characters that fit, possibly cut further by the checks above or
        // by a forced break.
        int breakIndex = findLineBreak(pendingText, pendingTextClean, left, canBreak, length, data.getTextFont());
        if (direction != 0 && breakIndex > 1) {

            // Keep only the leading or trailing whitespace run of the fragment.

            int origIndex = breakIndex;
            // Only when a direction is set, whitespace at either edge is split into its own
            // fragment. For "  ab" the fragment is "  " and "ab" follows. For "ab  " the fragment
            // is "ab" and "  " is left for the next call.
            if (CssWhitespaceCursor.isAsciiWhitespace(pendingText.charAt(0))) {
                for (breakIndex = 1; breakIndex < origIndex; breakIndex++) {
                    if (!CssWhitespaceCursor.isAsciiWhitespace(pendingText.charAt(breakIndex))) {
                        break;
                    }
                }
            } else if (CssWhitespaceCursor.isAsciiWhitespace(pendingText.charAt(origIndex - 1))) {
                for (breakIndex = origIndex - 1; breakIndex > 0; breakIndex--) {
                    if (!CssWhitespaceCursor.isAsciiWhitespace(pendingText.charAt(breakIndex - 1))) {
                        break;
                    }
                }
            }
        }

        PageBreakResolver toolkit = box.getViewRoot().getPaginationToolkit();
        // The twin's start must follow wherever this fragment ends in the processed text, which is
        // offset by the box's start offset.
        if (data.getStartOffset() + offset + breakIndex != data.getEndOffset() && box.hasNextTwin() && toolkit.allowsSplit(box)) {
            moveTwinBoundary(data.getStartOffset() + offset + breakIndex);
        }
        BoxLayoutInfo fragment;
        // All pending text fits from position 0, so the box itself serves as the fragment. Twins
        // are dropped and the box is laid out directly at left.
        if (offset == 0 && breakIndex == pendingText.length()) {
            fragment = box; // Lay out the box itself.
            fragment.setTextStyle(data.getTextFont());
            removeNextTwins();
            box.setContainingInfo(null);
            box.setLineSplitted(false);
            getCSSLayouter2().layoutBox(box, left);
            box.invalidateAbsolutePosition();
            if (breakIndex > 0) {
                // Text that is only one or two CR/LF characters marks a DOCUMENT break.
                if (data.getLayoutText().matches("[\r\n]{1,2}")) {
                    this.breakType = BoxLayoutInfo.ForceMode.DOCUMENT;
                }
            }
            addTextFragment(box, data.getStartOffset(), pendingText, pendingTextClean, direction);
        } else {
            // When nothing fits, the first unbreakable portion is taken anyway so that the line
            // still advances. An empty or missing portion ends with null.
            if (breakIndex == 0) {
                String candidateText = getTextPortion(pendingText, data.getTextValue());
                if (candidateText == null) {
                    return null;
                }
                breakIndex = candidateText.length();
                if (breakIndex == 0) {
                    return null;
                }
            }
            // Partial text gets an appended fragment. If that fragment takes the rest of the
            // pending text, twins are dropped and the box is marked as laid out.
            fragment = box.appendFragment();
            fragment.setTextStyle(data.getTextFont());
            if (breakIndex == pendingText.length()) {
                removeNextTwins();
                ((BaseFragment) fragment).layoutContent();
                box.invalidateAbsolutePosition();
                box.decreaseLayoutState(UpdateLevel.NORMAL);
            }
            // A fragment made only of line-break characters carries empty text plus a DOCUMENT
            // break.
            if (pendingText.substring(0, breakIndex).matches("[\r\n]{1,2}")) {
                if (breakIndex > 0) {
                    this.breakType = BoxLayoutInfo.ForceMode.DOCUMENT;
                }
                addTextFragment(fragment, data.getStartOffset() + offset, "", "", direction);
            } else {
                addTextFragment(fragment, data.getStartOffset() + offset, pendingText.substring(0, breakIndex),
                        pendingTextClean.substring(0, breakIndex), direction);
            }


        }

        // Advances the shared state: position moves on, the consumed text becomes the context for
        // the next portion, and the rest becomes the pending text.
        data.setPosition(offset + breakIndex);
        data.setTextValue(pendingText.substring(0, breakIndex));
        data.setBreakText(pendingText.substring(breakIndex));
        // Keeps the combining-mark index relative to the new pending text. It may go negative,
        // which restarts the scan.
        hyphenIndex -= breakIndex;
        if (box.isFontFallbackEnabled()) {
            // The cached run length is kept relative too. For example, a run of 12 with a break of
            // 5 leaves 7.
            data.setCachedIndex(data.getCachedIndex() - breakIndex);
        }
        return fragment;
    }

    private void removeNextTwins() {
        BlockBox box = getBox();
        // Only when pagination allows splitting. Each twin is detached and its former parent
        // relaid until no twin is left, and then the box's text data is reset.
        if (box.hasNextTwin() && box.getViewRoot().getPaginationToolkit().allowsSplit(box)) {
            do {
                BlockBox parent = box.getNextTwin().getParent();
                box.getNextTwin().detachSingle();
                parent.invalidate(UpdateLevel.NEED_LAYOUT);
            } while (box.hasNextTwin());
            box.getTextData().resetText();
        }
    }


    /**
     * Computes the length of the text which will fit into the available
     * width.
     *
     * @param pendingText    The original text.
     * @param pendingTextMod The text after hybrid layout replacements.
     * @param width          The width available for the text.
     * @param canBreak       Whether text can be broken
     * @param length         The maximum length which should be considered.
     * @param font           The font set on the text data.
     * @return The number of characters from the string to use.
     */
    private int findLineBreak(
            String pendingText, String pendingTextMod, float width,
            boolean canBreak, int length, TextFont font) {
        InlineBox box = (InlineBox) getBox();
        TextStyle data = box.getTextData();
        // With preserved spaces, a segment that contains a line break ends measurement with a
        // DOCUMENT break.
        boolean lineBreaking = box.isPreserveSpace();
        boolean textLayout = box.isWrappable();

        BreakIterator words = box.createLineBreakIterator();
        int offset = 0;
        String preceding = null;
        // When the pending text starts with a non-letter, non-digit character, the preceding text
        // is put in front so the first boundary respects its context. That text is the consumed
        // text, or else the last fragment on the line. Offset is subtracted from iterator results
        // so that indices address pendingText: with preceding "foo", following(3) - 3 gives the
        // first boundary in pendingText.
        if (!UCharacter.isLetterOrDigit(UCharacter.codePointAt(pendingText, 0))) {
            preceding = data.getTextValue();
            if (StringUtils.isEmpty(preceding)) {
                LineBox line = box.getInlineFormattingContext().getInlineFormattingData().getLastLine();
                if (line != null) {
                    BoxLayoutInfo previous = line.getLastChild();
                    if (previous != null) {
                        preceding = previous.getText();
                    }
                }
            }
            if (!StringUtils.isEmpty(preceding)) {
                offset = preceding.length();
            }
        }
        words.setText(ConcatCharSequence.concat(preceding, pendingText));
        int start = 0;
        int end = words.following(offset) - offset;
        String textPortion = null;
        int nwords = 0;
        int portionLength = 0;
        double presentWidth = 0;
        double trailingWidth = 0;
        boolean isFirst = true;
        boolean hyphenEnding = false;
        boolean wasHyphenated = false;
        // These fields describe only the current fragment, so they are cleared on every call.
        breakType = null;
        forcedBreak = false;
        hyphenated = false;

        // The first fragment of the box also carries the box's leading surrounding area.
        if (data.getPosition() == 0) {
            presentWidth += box.getSurroundingAreaStart(true);
        }

        // BreakIterator.DONE is -1, so with offset subtracted, end drops to -1 or lower after the
        // last segment; this loop condition and the end <= -1 test below both rely on that.
        while (end > -1) {
            FontResolver fontInfo = getBox().getFontData();
            wasHyphenated = hyphenated;
            float kerning = 0;
            // Each segment after the first adds the adjustment between it and the previous one.
            // For complex text, that is a window of up to five characters on each side measured
            // together minus measured apart. Otherwise it is the font's pair kerning.
            if (start > 0) {
                if (fontInfo.isComplexText(pendingTextMod)) {
                    int begin = Math.max(0, start - 5);
                    int finish = Math.min(end, start + 5);
                    kerning = (float) (fontInfo.measureWidth(pendingTextMod.substring(begin, finish)) -
                            fontInfo.measureWidth(pendingTextMod.substring(begin, start)) -
                            fontInfo.measureWidth(pendingTextMod.substring(start, finish)));
                } else {
                    kerning = fontInfo.getFont().getKerning(
                            pendingTextMod.codePointBefore(start), pendingTextMod.codePointAt(start),
                            getBox().getViewRoot().getFontRenderContext());
                }
            }
            textPortion = pendingText.substring(start, end);
            String portionMod = pendingTextMod.substring(start, end);
            start = end;
            end = words.next() - offset;

            // With word spacing, cut the portion after its first space.
            boolean bIsCorrected = false;
            // The cut also sets bIsCorrected, which ends the loop after this segment, so the
            // fragment ends right after that space.
            if (box.getFontData().getWordSpacing() != 0.0F) {
                for (int i = 0; i < textPortion.length() && !bIsCorrected; i++) {
                    if (CssWhitespaceCursor.isSpaceOrNbsp(textPortion.charAt(i))) {
                        bIsCorrected = true;
                        textPortion = textPortion.substring(0, i + 1);
                        portionMod = portionMod.substring(0, i + 1);
                    }
                }
            }

            // A leading inline blank is joined with the following word.
            if (isFirst && canBreak && !bIsCorrected && end >= 0 && CssWhitespaceCursor.isInlineBlank(textPortion)) {
                textPortion = pendingText.substring(0, end);
                portionMod = pendingTextMod.substring(0, end);
                start = end;
                end = words.next() - offset;
            }

            portionLength = textPortion.length();
            double pendingWidth = fontInfo.measureMixedCaseWidth(portionMod, font, box.isFontFallbackEnabled()) + kerning;
            trailingWidth = 0;
            float startSpace = 0;
            float trailingSpace = 0;
            // On the last segment, the box's end surrounding area is added. When no break is
            // allowed after the text, the following content that must share the line is added too.
            if (end <= -1) {
                startSpace = box.getSurroundingAreaStart(false);
                pendingWidth += startSpace;
                if (!canSplitAfter() && !box.isReplaced()) {
                    trailingSpace = box.measurePreviousWidth((float) (width - (presentWidth + pendingWidth)));
                }
            }
            int lastIndex = portionLength - 1;
            boolean endedHyphen = hyphenEnding;
            hyphenEnding = false;
            // Trailing soft hyphens are invisible unless the portion breaks there, so their width
            // is taken off and lastIndex moves before them. hyphenEnding is carried to the next
            // pass, where it suppresses hyphenation search.
            if (textPortion.charAt(portionLength - 1) == SOFT_HYPHEN) {
                endedHyphen = true;
                hyphenEnding = true;
                while (--lastIndex >= 0) {
                    if (textPortion.charAt(lastIndex) != SOFT_HYPHEN) {
                        break;
                    }
                }

                trailingWidth = fontInfo.measureMixedCaseWidth(portionMod.substring(lastIndex + 1), font,
                        box.isFontFallbackEnabled());
                pendingWidth -= trailingWidth;
            }
            if (textLayout) {
                // Trailing spaces and tabs have their widths subtracted, so they may hang past the
                // edge. For example, "word  " with a space width of 4 still fits when it overflows
                // by up to 8. Index 0 is never examined.
                for (int counter = lastIndex; counter > 0; counter--) {
                    char ch = portionMod.charAt(counter);
                    switch (ch) {
                        case ' ':
                            trailingWidth -= data.getSpaceWidth();
                            lastIndex--;
                            break;
                        default:
                            if (ch == '\t') {
                                trailingWidth -= data.getTabWidth();
                                lastIndex--;
                            } else {
                                counter = 0; // set lowest value as exit action
                            }
                    }
                }
                // The portion does not fit: it is cut by hyphenation, taken whole, or cut at a
                // grapheme, and the loop ends.
                if (FloatUtils.isSignificantlyGreater((float) (presentWidth + pendingWidth + trailingWidth + trailingSpace), width)) {
                    int hyphenIndex = 0;
                    if (!endedHyphen) {
                        if (shouldHyphenate(textPortion)) {
                            hyphenIndex = findHyphenIndex(textPortion, portionMod, presentWidth, width,
                                    isFirst && data.getWordBreak() == TextStyle.WordBreak.NORMAL);
                        }
                    }
                    // The first portion cannot move to a later pass. Under normal word break it is
                    // taken whole and may overflow; otherwise it is cut at a grapheme.
                    if (isFirst && hyphenIndex <= 0) {
                        if (data.getWordBreak() == TextStyle.WordBreak.NORMAL) {
                            hyphenIndex = portionLength;
                        } else {
                            // Search the grapheme boundary that fits the available width.
                            int index = lastIndex;
                            // original is the grapheme boundary after lastIndex, and previous is
                            // the first boundary. The first candidate is estimated in proportion
                            // to the width: with 10 characters, 100 of width and 45 available,
                            // following(4) gives 5 for single-character graphemes. The search then
                            // steps backward while nothing fits, or forward while it does, until
                            // the fit flips. After a forward run it steps back one, since the last
                            // step overflowed.
                            BreakIterator graphemes = getBox().getViewRoot().getCharacterBreakIterator();
                            graphemes.setText(textPortion);
                            graphemes.following(index);
                            if (graphemes.current() == BreakIterator.DONE) {
                                graphemes.last();
                            }
                            int original = graphemes.current();
                            int previous = graphemes.following(0);

                            graphemes.following(
                                    (int) (portionLength / (pendingWidth - startSpace) * (width - presentWidth - startSpace)));
                            if (graphemes.current() == BreakIterator.DONE) {
                                graphemes.last();
                            }
                            int candidate = graphemes.current();
                            double defaultWidth = fontInfo.measureMixedCaseWidth(
                                    portionMod.substring(0, candidate), font, box.isFontFallbackEnabled());
                            double lastWidth = defaultWidth;
                            boolean isFits = !FloatUtils.isSignificantlyGreater(
                                    (float) (presentWidth + defaultWidth +
                                            (candidate == textPortion.length() ? startSpace : 0.0F)), width);
                            boolean wasFits = isFits;
                            boolean backward = !isFits;

                            if (candidate > previous) {
                                while (isFits == wasFits && candidate > previous) {
                                    candidate = Math.max(0, backward ? graphemes.previous() : graphemes.next());
                                    lastWidth = defaultWidth;
                                    defaultWidth = fontInfo.measureMixedCaseWidth(
                                            portionMod.substring(0, candidate), font, box.isFontFallbackEnabled());
                                    wasFits = isFits;
                                    isFits = !FloatUtils.isSignificantlyGreater(
                                            (float) (presentWidth + defaultWidth +
                                                    (candidate == textPortion.length() ? startSpace : 0.0F)), width);
                                }
                                if (!backward) {
                                    candidate = candidate > 0 ? graphemes.previous() : candidate; // New value is too big
                                    defaultWidth = lastWidth;
                                }
                            }
                            // A candidate below the first boundary falls back to that boundary
                            // when searching backward, or to original when searching forward.
                            if (candidate < previous) {
                                candidate = backward ? previous : original;
                            }

                            // A grapheme cut that differs from original clears the hyphenation
                            // flag.
                            if (candidate != original) {
                                hyphenated = false;
                            }

                            hyphenIndex = candidate;
                        }
                    }
                    // The cut is added to the characters already taken, capped at the caller's
                    // limit.
                    nwords += hyphenIndex;
                    if (nwords > length) {
                        nwords = length;
                    }
                    break;
                }
            }

            presentWidth += pendingWidth;
            nwords += portionLength;
            if (lineBreaking && CssWhitespaceCursor.containsLineBreak(textPortion)) {
                this.breakType = BoxLayoutInfo.ForceMode.DOCUMENT;
                break;
            }
            if (nwords > length) {
                nwords = length;
                break;
            }
            // When breaking is allowed, the loop stops after one segment unless that segment ends
            // in a soft hyphen. Without breaking, segments are added until overflow, a line break
            // or the limit.
            if (bIsCorrected || (canBreak && (portionLength == 0 || textPortion.charAt(portionLength - 1) != SOFT_HYPHEN))) {
                break;
            }
            isFirst = false;
        }

        // More than one segment on the line tells the line box, through markLineBreak, that a
        // break was placed inside the text.
        if (!isFirst && nwords > portionLength) {
            LineBox lbox = getBox().getInlineFormattingContext().getInlineFormattingData().getLastLine();
            if (lbox != null) {
                lbox.markLineBreak();
            }
        }

        // Everything fits, but no break follows and the next content would not fit after it. The
        // last portion is then dropped and FORCED is set, so it moves with the following content.
        // For example, "foo bar" with portion "bar" returns 4.
        if (textLayout && breakType == null && nwords == pendingText.length() && textPortion != null
                && nwords > portionLength && !box.canBreakAfter()
                && !isNextBreakable(box, nwords) && !hasRoomForNext(width, presentWidth - trailingWidth, box, nwords)) {
            forcedBreak = endsLineAt(box, nwords);
            if (!canSplitAfter() || forcedBreak) {
                breakType = BoxLayoutInfo.ForceMode.FORCED;
                hyphenated = wasHyphenated;
                nwords -= portionLength;
            }
        }
        return nwords;
    }

    private boolean isNextBreakable(InlineBox box, int nwords) {
        InlineBox other = findNextBox(box, nwords);

        // True when nothing follows or the next box is absolutely positioned.
        return other == null ? true : other.isAbsolute();
    }

    private boolean hasRoomForNext(float width, double presentWidth, InlineBox box, int nwords) {
        float available = (float) (width - presentWidth);
        InlineBox other = (InlineBox) box.findNextContentSibling();
        InlineBox next = findNextBox(box, nwords);
        // The next content sibling is preferred. Without one, the box from findNextBox is used,
        // and the absence of both counts as width 0, so room exists whenever the available width
        // is at least 0.
        return other != null ? !FloatUtils.isSignificantlyLess(available, other.measureWidthBefore(available)) :
                !FloatUtils.isSignificantlyLess(available, next == null ? 0 : next.measureWidthBefore(available));
    }

    private InlineBox findNextBox(InlineBox box, int nwords) {
        InlineBox other = (InlineBox) box.findNextContentSibling();
        // Without a content sibling, the next twin is used when it has text and nwords is at most
        // start plus its layout-text length. Otherwise the twin's next sibling is used. Without a
        // twin, the first child of the parent's twin is used.
        if (other == null) {
            if (box.hasNextTwin()) {
                InlineBox twin = (InlineBox) box.getNextTwin();
                int start = twin.getTextData().getStartOffset();
                String text = twin.getTextData().getLayoutText();
                int end = start + (text == null ? 0 : text.length());
                if (start != end && nwords <= end) {
                    other = twin;
                } else {
                    other = (InlineBox) twin.getNextNormalFlowSibling();
                }
            } else {
                if (box.getParent().hasNextTwin()) {
                    other = (InlineBox) box.getParent().getNextTwin().getFirstNormalFlowChild();
                }
            }
        }
        return other;
    }

    private boolean endsLineAt(InlineBox box, int nwords) {
        InlineBox other = (InlineBox) box.findNextContentSibling();
        InlineBox next = findNextBox(box, nwords);
        // True only when the next box is reached through a twin rather than as a direct content
        // sibling.
        return other == null && next != null;
    }

    private HyphenationManager getHyphenator2() {
        return getBox().getViewRoot().getHyphenator();
    }

    private boolean shouldHyphenate(String text) {
        return getHyphenator2().canHyphenate(getBox(), text);
    }

    private int findHyphenIndex(
            String text, String withHyphen,
            double presentWidth, float width, boolean isFirst) {
        int hyphenIndex;
        // Any exception from the hyphenator counts as no hyphenation point. The field is updated
        // from the result as a side effect.
        try {
            hyphenIndex = getHyphenator2().findBreakOffset(getBox(), text, withHyphen, presentWidth, width, isFirst);
        } catch (Exception ignore) {
            hyphenIndex = 0;
        }
        hyphenated = hyphenIndex > 0;
        return hyphenIndex;
    }


    /**
     * Initialises the fragment with the specified text of the box.
     */
    private void addTextFragment(BoxLayoutInfo fragment, int start, String underlyingText,
                                 String displayText, byte direction) {
        fragment.setName(displayText);
        int length = underlyingText.length();
        ViewRoot root = getBox().getViewRoot();
        // A trailing soft hyphen counts as the fragment's ending only when soft hyphens are not
        // visualised.
        boolean endedOnHyphen = !root.isVisualiseSoftHyphen()
                && length > 0 && underlyingText.charAt(length - 1) == SOFT_HYPHEN;
        this.endsWithHyphen = endedOnHyphen;
        displayText = TextHelper.trimLine(underlyingText,
                displayText, root.isVisualiseSoftHyphen(), true);
        if (displayText.length() > 0) {
            BidiProcessor bidiProcessor = root.getBidiProcessor();
            // Odd embedding levels are right-to-left in bidi, so such text is reordered, unless
            // the font reports it as complex.
            if (bidiProcessor != null &&
                    direction % 2 != 0
                    && !getBox().getFontData().isComplexText(displayText)) {
                displayText = bidiProcessor.reorder(displayText);
            }
        }

        // With a forced break, a break type already on the fragment overrides the computed one.
        if (this.forcedBreak && fragment.getBreakType() != null) {
            this.breakType = fragment.getBreakType();
        }
        // The start offset is reduced by TextHelper's soft-hyphen count for it, the reverse of the
        // shift in breakAt(int).
        fragment.initialize(start - TextHelper.countSoftHyphens(getBox(), start, false),
                displayText, breakType, false, endedOnHyphen, hyphenated, direction);
    }

    public boolean isSoftHyphenEnding() {
        return endsWithHyphen;
    }

    private int indexOfLineSeparator(String text) {
        // Returns -1 for null, empty or separator-free text; otherwise the first index of a
        // character in LINE_SEPARATORS.
        if (text == null || text.length() == 0) {
            return -1;
        }
        int i = 0;
        while (true) {
            if (LINE_SEPARATORS.indexOf(text.charAt(i)) >= 0) {
                return i;
            }
            if (++i >= text.length()) {
                return -1;
            }
        }
    }

    /**
     * Returns the first segment that is not whitespace only, with spaces put in front as context
     * and then skipped. Trailing ASCII whitespace is stripped but at least one character is kept.
     * If hyphenation applies, the text up to the first hyphen is returned instead. For "  foo
     * bar", the segments are "  " and "foo ", giving "foo".
     */
    private String getTextPortion(String text, String spaces) {
        if (StringUtils.isEmpty(text)) {
            return "";
        }
        boolean hasWS = !StringUtils.isEmpty(spaces);
        if (hasWS) {
            text = spaces + text;
        }
        if (!getBox().getTextData().isHyphenationActive()) {
            // Soft hyphens are removed when hyphenation is off, so they cannot cause boundaries.
            text = TextHelper.removeSoftHyphens(text, true);
        }
        // Starting with a blank makes the loop run at least once. All-whitespace text ends with
        // its last segment trimmed to one character.
        String portion = " ";
        BreakIterator words = ((InlineBox) getBox()).createLineBreakIterator();
        words.setText(text);
        int start;
        int end;
        if (hasWS) {
            start = spaces.length();
            end = words.following(start);
        } else {
            start = 0;
            end = words.next();
        }
        int portionEnd = 0;
        int length = 0;
        while (end != BreakIterator.DONE && CssWhitespaceCursor.isWhitespaceOnly(portion)) {
            portion = text.substring(start, end);
            portionEnd = end;
            length = portionEnd - start;
            end = words.next();
        }
        // Strip trailing whitespace from the portion.
        if (length > 1 && CssWhitespaceCursor.isAsciiWhitespace(portion.charAt(length - 1))) {
            do {
                portionEnd--;
            } while (--length > 1 && CssWhitespaceCursor.isAsciiWhitespace(portion.charAt(length - 1)));
            portion = text.substring(start, portionEnd);
        }
        if (shouldHyphenate(portion)) {
            String hyphenated = getHyphenator2().applyFirstHyphen(getBox(), portion);
            if (hyphenated != null) {
                return hyphenated;
            }
        }
        return portion;
    }

    @Override
    public void layout(float left) {
        // Layout only prepares the text; the fragments are produced later by breakAt. The content
        // height is one line box of the box's font.
        BlockBox box = getBox();
        reset();
        box.updateContentHeight(getBox().getFontData().getLineBoxHeight());
    }

    @Override
    public FormatterType getType() {
        return FormatterType.TEXT;
    }

    /**
     * The text is broken into line fragments by this formatter, the text box's line splitter.
     */
    @Override
    public boolean isDelegating() {
        return true;
    }
}
