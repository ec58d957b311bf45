/*
 * Splits the text of an inline text box into line fragments and measures how much of it fits.
 * Layout first calls finish to reset the host's TextProperties (leading and trailing text,
 * character index, font-run index, locale). fitNext and fitBest then measure the first part that
 * cannot be broken, through computeBreak and computeBreakResult. createFragment repeatedly
 * consumes the leading text: measureBreakIndex finds how many characters fit, and emitText hands
 * them to the host or to a new fragment. Measurement leaves breakType, forcedBreak and
 * hyphenPending in fields that emitText reads, so the two must run in that order within one
 * createFragment call.
 */
package com.dallator.xml.core.view.inline;

import com.ibm.icu.lang.UCharacter;
import com.ibm.icu.text.BreakIterator;
import com.dallator.util.FloatTolerance;
import com.dallator.util.TextUtils;
import com.dallator.util.bidi.BidiHelper;
import com.dallator.util.dom.NodeUtils;
import com.dallator.util.font.RenderableFont;
import com.dallator.util.text.ConcatCharSequence;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.view.layout.BoxType;
import com.dallator.xml.core.view.layout.FlowBox;
import com.dallator.xml.core.view.layout.InlineWhiteSpaceCollapser;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.font.FontResolver;

import java.util.regex.Pattern;

/**
 * Methods cast getHost() back to InlineTextBox. The fields splitOffset and atBreakable keep their
 * values between createFragment calls, while breakType, forcedBreak and hyphenPending are rebuilt
 * on each measurement.
 */
public class TextWrapper extends FlowBox implements FragmentBuilder {

  /**
   * The host box passed here is what getHost() returns to every method below.
   */
  public TextWrapper(InlineTextBox host) {
    super(host);
  }

  /**
   * Line feed, carriage return and form feed, the same three characters that indexOfNewline
   * searches for.
   */
  public static final String LINE_BREAK_CHARS = "\n\r\f";

  /**
   * U+00AD. A trailing soft hyphen is left out of the width that is carried forward and turns off
   * automatic hyphenation of the text around it.
   */
  public static final char SOFT_HYPHEN = '\u00ad';

  /**
   * Used with matches(), so it accepts only a whole string of one or two CR/LF characters, such as
   * "\n" or "\r\n". A fragment made only of such a line break is emitted as empty text with a
   * DOCUMENT break.
   */
  private static final Pattern NEWLINE_PATTERN = Pattern.compile("[\r\n]{1,2}");

  /**
   * A single instance that every computeBreakResult call refills and returns. Callers must read
   * text and atBoundary before the next call, because that call overwrites them.
   */
  private final BreakResult result = new BreakResult();
  /**
   * Break kind of the fragment being built. measureBreakIndex resets it to null and sets it to
   * DOCUMENT for a newline or FORCED when the last word is moved on. createFragment may also set
   * DOCUMENT, and emitText passes the value to setTextLayout.
   */
  private com.dallator.xml.core.view.inline.LayoutBox.BreakKind breakType;
  /**
   * Set by measureBreakIndex through isLastOnLine. When it is true and the line has break options,
   * emitText uses those options in place of breakType.
   */
  private boolean forcedBreak;
  /**
   * Whether the measured fragment ends at a hyphenation point. countBreaks sets it, the
   * character-level search clears it when it picks another position, and it is restored from
   * savedPresumptions when the last segment is handed back.
   */
  private boolean hyphenPending;
  /**
   * Result of the most recent emitText: true when the emitted text ended in a soft hyphen in
   * non-strict layout.
   */
  private boolean hyphenated;

  @Override
  public BoxType createLayout() {
    return BoxType.TEXT;
  }

  /**
   * Runs finish, then sets the host's vertical scroll offset to one line spacing taken from its
   * text metrics.
   */
  @Override
  public void setOffset(float offset) {
    finish();
    getHost().setScrollOffsetY(getHost().getTextMetricsOrCreate().getLineSpacing());
  }

  /**
   * Resets the host for a new round of fragmenting. The leading text becomes the text still taken
   * from the node and the trailing text becomes empty. A break index of -1 makes createFragment
   * look up the font run again, and a character index of 0 makes measureBreakIndex add the start
   * edge width.
   */
  @Override
  public void finish() {
    InlineTextBox host = (InlineTextBox) getHost();
    TextProperties props = host.getPseudoContent();
    final BoxLinkage linkage = host.findScrollBoxWithin(true)
           .getInlineFormattingData()
           .getStrut();
    // When the linkage ends in this box, its text length becomes the start indent of the text.
    if (linkage != null && linkage.getFragment() == host) {
      props.setIndentStart(linkage.getText()
              .length());
    }
    TextHelper.shapeText(host);
    // The remaining text is taken from the node; the flag is set when the box has no merge candidate.
    props.setLeadingText(TextHelper.consumeText(host, getFragmentBreaker().getMergeCandidate(host) == null));
    // With empty trailing text, computeBreakResult and measureBreakIndex have no preceding text
    // from this box on the first fragment.
    props.setTrailingText("");
    host.setFontFallback(true);
    // Any value below 1 makes the font-fallback branch of createFragment compute a new font run.
    props.setBreakIndex(-1);
    props.setLocale((RenderableFont) null);
    props.setCharacterIndex(0);
    host.setLineSplitted(false);
    host.setLastFragment((AbstractLayoutBox) null);
  }

  /**
   * Each call builds a new InlineTextFragment over the same host.
   */
  @Override
  public final AbstractLayoutBox getState() {
    return new InlineTextFragment((InlineTextBox) getHost());
  }

  /**
   * Returns false when the host does not wrap, its text is empty, or the previous visible sibling
   * (or the last child of an inline delegate) has generated text with a non-empty namespace.
   * Otherwise it tests for a break after the first character. For "ab" the break iterator checks
   * position 1 of "ab"; for a one-character text the missing side is replaced by "a".
   */
  @Override
  public boolean canBreak() {
    InlineTextBox host = (InlineTextBox) getHost();
    TextHelper.shapeText(host);
    if (!host.allowsWrap()) {
      return false;
    }
    final String text = host.getPseudoContent().getText();
    if (text != null && text.length() >= 1) {
      // No break next to generated content of the preceding box
      LayoutBox prevVisibleSibling = host.getPrevVisibleSibling();
      if (prevVisibleSibling != null && prevVisibleSibling.isInlineDelegate()) {
        prevVisibleSibling = prevVisibleSibling.getLastChild();
      }

      if (prevVisibleSibling != null && prevVisibleSibling.hasGeneratedText() && !TextUtils.isEmpty(prevVisibleSibling.getGeneratedTextData()
              .getNamespace())) {
        return false;
      }
      // Outside NORMAL wrap mode, a last line that cannot break with the first segment of this
      // text is enough to allow the break.
      if (host.getPseudoContent().getWrapMode() != TextProperties.WrapMode.NORMAL && isBreakAllowed(text, null)) {
        return true;
      }
      return isBoundaryBetween(text.subSequence(0, 1), text.substring(1));
    }
    return false;
  }

  /**
   * Takes the first unbreakable segment of text, with following as preceding context, and asks the
   * last line box of the nearest scroll box whether it can break with it. Returns false when there
   * is no such line.
   */
  private boolean isBreakAllowed(String text, String following) {
    LineBox line = getHost().findNearestScrollBox()
            .getInlineFormattingData()
            .getLastBox();
    return line != null && !line.canBreakWith(breakText(text, following));
  }

  /**
   * Uses the same guards as canBreak, but looks at the next visible sibling (or the first child of
   * an inline delegate). It then tests for a boundary between the last character of this text and
   * the first character of remainingText. computeBreak and measureBreakIndex use a true result to
   * decide that this box may end a line.
   */
  @Override
  public boolean isEmpty() {
    InlineTextBox host = (InlineTextBox) getHost();
    TextHelper.shapeText(host);
    if (!host.allowsWrap()) {
      return false;
    }
    final String text = host.getPseudoContent().getText();
    if (text != null && text.length() >= 1) {
      // No break next to generated content of the following box
      LayoutBox nextVisibleSibling = host.getNextVisibleSibling();
      if (nextVisibleSibling != null && nextVisibleSibling.isInlineDelegate()) {
        nextVisibleSibling = nextVisibleSibling.getFirstChild();
      }

      if (nextVisibleSibling != null && nextVisibleSibling.hasGeneratedText() && !TextUtils.isEmpty(nextVisibleSibling.getGeneratedTextData()
              .getNamespace())) {
        return false;
      }

      return isBoundaryBetween(text, remainingText());
    }
    return false;
  }

  /**
   * Works like isEmpty, but reads the text from getTextAlignment. The following text comes from
   * the next visible sibling, or from the twin tail's next sibling when the host has a next twin
   * but no next sibling. With neither, isBoundaryBetween uses "a" for the missing side.
   */
  private boolean canBreakAcrossNodes() {
    final InlineTextBox host = (InlineTextBox) getHost();
    TextHelper.shapeText(host);
    if (!host.allowsWrap()) {
      return false;
    }
    final String text = host.getPseudoContent().getTextAlignment();
    if (text != null && text.length() >= 1) {
      // No break next to generated content of the following box
      LayoutBox nextVisibleSibling = host.getNextVisibleSibling();
      if (nextVisibleSibling != null && nextVisibleSibling.isInlineDelegate()) {
        nextVisibleSibling = nextVisibleSibling.getFirstChild();
      }

      if (nextVisibleSibling != null && nextVisibleSibling.hasGeneratedText() && !TextUtils.isEmpty(nextVisibleSibling.getGeneratedTextData()
              .getNamespace())) {
        return false;
      }

      LayoutBox other = null;
      if (host.hasNextSibling()) {
        other = host.getNextVisibleSibling();
      } else if (host.hasNextTwin()) {
        other = host.getTwinTail()
                .getNextVisibleSibling();
      }

      String following = null;
      if (other != null) {
        TextHelper.consumeText(other, false);
        following = other.getPseudoContent()
                .getText();
      }
      return isBoundaryBetween(text, following);
    }
    return false;
  }

  /**
   * Finds the text that continues after this box's text. The getMaxLines value is used as a
   * character position in the full text. For example, with a full text of "hello world" (11
   * characters) and the value 5, 5 < 10 holds, so " world" is returned. Otherwise it uses the next
   * twin's text when that twin is a text box (null when it is not), then a text-box sibling with
   * the same parent, and null when none applies.
   */
  private String remainingText() {
    final LayoutBox host = getHost();
    final TextProperties props = host.getPseudoContent();
    final String text = props.getTextAlignment();
    if (props.getMaxLines() < text.length() - 1) {
      return text.substring(props.getMaxLines());
    }
    // A split box continues with its next twin's text only when that twin is flagged.
    if (host.hasNextTwin()) {
      if (host.getNextTwin()
              .isTextBox()) {
        return host.getNextTwin()
                .getPseudoContent()
                .getText();
      } else {
        return null;
      }
    }
    LayoutBox nextVisibleSibling = host.getNextVisibleSibling();
    // Only siblings with the same parent continue this text
    if (nextVisibleSibling != null && nextVisibleSibling.isTextBox() && nextVisibleSibling.getParentBox() == host.getParentBox()) {
      return nextVisibleSibling.getPseudoContent()
              .getText();
    }
    return null;
  }

  /**
   * Sees only two characters: the last one of one and the first one of other, placed at positions
   * 0 and 1 of a new string. For example, "foo " and "bar" give " b", and the host iterator is
   * asked whether position 1 is a boundary. A null or empty side is replaced by "a", so it acts as
   * a letter.
   */
  private boolean isBoundaryBetween(CharSequence one, CharSequence other) {
    if (one == null || one.length() <= 0) {
      one = "a";
    }
    if (other == null || other.length() <= 0) {
      other = "a";
    }
    final BreakIterator bi = ((InlineTextBox) getHost()).getBreakIterator();
    StringBuilder sb = new StringBuilder();
    sb.append(one.charAt(one.length() - 1));
    sb.append(other.charAt(0));
    String temp = sb.toString();
    bi.setText(temp);
    return bi.isBoundary(1);
  }

  /**
   * Returns a zero-size wrapped result for empty text, and for blank preserved white-space that
   * has no paint result. Otherwise it measures the whole text with no preceding context. finalSize
   * is true once getMaxLines is at least the full text length, and a null from computeBreak
   * becomes an empty FragmentSize.
   */
  @Override
  public FragmentSize fitNext(float availableWidth, float nextWidth) {
    final InlineTextBox host = (InlineTextBox) getHost();
    TextHelper.shapeText(host);
    final TextProperties props = host.getPseudoContent();
    String textToBreak = props.getText();
    if (TextUtils.isEmpty(textToBreak) || (host.isPreserved() && InlineWhiteSpaceCollapser.isBlank(textToBreak)
            && !host.hasPaintResult())) {
      return new FragmentSize().setWrapped(true);
    }
    FragmentSize fit = computeBreak(textToBreak, "", availableWidth, nextWidth, props.getMaxLines() >= props.getTextAlignment()
            .length());
    return fit != null ? fit : new FragmentSize();
  }

  /**
   * Measures the text that createFragment has not yet consumed, with the text consumed last as
   * context, and always treats it as the end of the text. It returns null when the leading text is
   * null or empty.
   */
  @Override
  public FragmentSize fitBest(float maxWidth, float nextWidth) {
    return computeBreak(getHost().getPseudoContent()
            .getLeadingText(), getHost().getPseudoContent()
            .getTrailingText(), maxWidth, nextWidth, true);
  }

  /**
   * Computes the size of the first part of the text that cannot be broken.
   *
   * @param textToBreak The text to measure.
   * @param trailingText The text preceding it.
   * @param availableWidth The width available on the current line.
   * @param maxWidth The width passed on to the following boxes.
   * @param finalSize Whether the end of the text has been reached.
   */
  protected FragmentSize computeBreak(String textToBreak, String trailingText, float availableWidth, float maxWidth, boolean finalSize) {
    // Null and empty text give null; fitNext turns that into an empty FragmentSize.
    if (textToBreak == null) {
      return null;
    }
    int expectedLength = textToBreak.length();
    if (expectedLength == 0) {
      return null;
    }
    final InlineTextBox host = (InlineTextBox) getHost();
    // With collapsing white-space, only the text before the first newline character counts:
    // "ab\ncd" becomes "ab" with an expected length of 2.
    if (host.isWhiteSpaceCollapsing()) {
      final int leadingLineBreak = TextWrapper.indexOfNewline(textToBreak);
      if (leadingLineBreak >= 0) {
        textToBreak = textToBreak.substring(0, leadingLineBreak);
      }
      expectedLength = textToBreak.length();
    }
    final boolean atBreakCharacter;
    Boolean potentiallyEmpty = null;
    if (host.allowsWrap()) {
      final LineBox line = host.findNearestScrollBox()
              .getInlineFormattingData()
              .getLastBox();
      // Hyphenation may overflow (last argument true) when there is no line, or when the line
      // cannot break with this text.
      BreakResult result = computeBreakResult(textToBreak, trailingText, line, host.getPseudoContent(), line == null || !line.canBreakWith(textToBreak));
      String maxWidthStr = result.text;
      boolean isBreakPos = result.atBoundary;
      // Outside NORMAL wrap, a segment that is wider than availableWidth and cannot follow the
      // line is cut to its first character, so a break inside the word can be reported.
      if (textToBreak.length() > 0 && host.getPseudoContent()
              .getWrapMode() != TextProperties.WrapMode.NORMAL && isBreakAllowed(textToBreak, trailingText) && FloatTolerance.isGreaterThan(host.getTextMetricsOrCreate().getTextWidth(maxWidthStr), availableWidth)) {
        maxWidthStr = textToBreak.substring(0, 1);
      }
      atBreakCharacter = isBreakPos;
      // potentiallyEmpty tells whether this box may end a line here. A text ending in a no-break
      // space never may. At the end of the text it depends on a break toward the next node or the
      // host's previous break; otherwise on a boundary after the text or a word-boundary start.
      if (isBreakPos) {
        if (finalSize) {
          potentiallyEmpty = !endsWithNbsp() && (canBreakAcrossNodes() || host.checkPrevBreak(true));
        } else {
          potentiallyEmpty = !endsWithNbsp() && (isEmpty() || host.startsAtWordBoundary());
        }
      }
      // A segment shorter than the text is returned alone unless the box is known not to be able
      // to end the line there. For example, for "foo bar" with segment "foo", 3 < 7, so only the
      // width of "foo" is returned.
      if (maxWidthStr.length() < expectedLength && potentiallyEmpty != Boolean.FALSE) {
        return new FragmentSize(measureText(host, maxWidthStr), host.getContentWidth2());
      }
    } else {
      atBreakCharacter = false;
    }
    // From here on the whole text counts, plus the end edge of the host (and of the parent, where
    // measureEdge adds it).
    final float measure = measureText(host, textToBreak) + measureEdge(host, false);
    if (potentiallyEmpty == null) {
      potentiallyEmpty = !endsWithNbsp() && (isEmpty() || host.startsAtWordBoundary());
    }
    final FragmentSize fit = new FragmentSize(measure, host.getContentWidth2());
    // When this box cannot end a line, the result gets a lazily computed continuation. It measures
    // what follows against the width still left, so with 100 available and 30 used the following
    // boxes are measured against 70.
    if (potentiallyEmpty != Boolean.TRUE) {
      fit.setNext(() -> host.findBreak(availableWidth - measure, maxWidth, atBreakCharacter));
    }
    fit.setWrapped(true);
    return fit;
  }

  /**
   * The text width uses a trailing soft hyphen replaced by the real hyphen character, plus one
   * word spacing per U+00A0 in the original text. For example, "a" + U+00A0 + "b" with a word
   * spacing of 2 adds 2 to the font width.
   */
  private float measureText(final InlineTextBox host, String targetText) {
    float word = host.getTextMetricsOrCreate()
            .getTextWidth(replaceHyphen(targetText, host, host.getLocale()));
    // Word spacing is added for each non-breaking space
    float spacing = host.getTextMetricsOrCreate()
            .getWordSpacing();
    if (spacing != 0f) {
      for (int index = 0; index < targetText.length(); index++) {
        if (targetText.charAt(index) == '\u00a0') {
          word += spacing;
        }
      }
    }
    return word;
  }

  /**
   * A text ending in U+00A0 is treated by computeBreak and measureBreakIndex as one that cannot
   * end a line.
   */
  private boolean endsWithNbsp() {
    final String text = getHost().getPseudoContent()
            .getText();
    return !TextUtils.isEmpty(text) && text.endsWith("\u00a0");
  }

  /**
   * Consumes the next part of the leading text that fits maxWidth, clamped to at least 0. It
   * returns the host itself when everything fits at once, a newly appended fragment when only a
   * part fits, and null when nothing is left or no segment can be taken. A negative
   * maximumChacters means no character limit.
   */
  @Override
  public com.dallator.xml.core.view.inline.LayoutBox createFragment(final float maxWidth, boolean strictly, int maximumChacters, final byte bidiLevel, final float paperWidth) {
    final InlineTextBox host = (InlineTextBox) getHost();
    float desiredWidth = maxWidth;
    if (desiredWidth < 0) {
      desiredWidth = 0f;
    }
    final TextProperties props = host.getPseudoContent();
    final int consumedIndex = props.getCharacterIndex();
    final String fullText = props.getTextAlignment();
    final String textToConsume = props.getLeadingText();
    // Indices computed on the hybrid text are applied to the leading text and the other way round,
    // so both must have the same length. If a replacement changes the length, a one-time warning
    // is logged and the plain text is used instead.
    String hybridText = props.applyReplaceRules(textToConsume, TextProperties.ReplaceScope.HYBRID_LAYOUT);
    if (hybridText.length() != textToConsume.length()) {
      getLog().warnNonRepeating("Hybrid layout text replacement must not change the length of strings." + ViewUtils
              .describeView(host), "HybridLayoutLengths");
      hybridText = textToConsume;
    }
    // Nothing left to consume: the host is marked as laid out and no fragment is produced.
    if (consumedIndex >= fullText.length() || textToConsume.length() == 0) {
      host.markLayouted();
      return null;
    }
    // Clamps the limit to the leading text length; with 10 characters left, both -1 and 50 become
    // 10.
    if (maximumChacters < 0 || maximumChacters > textToConsume.length()) {
      maximumChacters = textToConsume.length();
    }
    // The break index is the end of the current font run, counted from the start of the leading
    // text. Below 1 it must be found again: 0 from findClusterEnd means the first character needs
    // a fallback font, and a run covering the whole text switches fallback off. At the end it is
    // reduced by the characters consumed.
    if (host.isFontFallbackEnabled()) {
      // Limit the fragment to the current font run
      int breakIndex = props.getBreakIndex();
      if (breakIndex < 1) {
        props.setLocale((RenderableFont) null);
        breakIndex = getHost().getTextMetricsOrCreate().findClusterEnd(hybridText, 0, getHost()
                .getFontMetrics());
        if (breakIndex == 0) {
          // The text starts with characters that need a fallback font
          final RenderableFont fallback = getHost().getTextMetricsOrCreate().findFontForCodePoint(UCharacter.codePointAt(hybridText, 0), null);
          props.setLocale(fallback);
          breakIndex = getHost().getTextMetricsOrCreate().findWordBoundary(hybridText, 0, fallback);
          props.setBreakIndex(breakIndex);
        } else if (breakIndex == hybridText.length()) {
          host.setFontFallback(false);
        }
      }
      maximumChacters = Math.min(maximumChacters, breakIndex);
    }
    // splitOffset and atBreakable track a combining-character position in the leading text across
    // calls, because splitOffset is shifted back by each consumed count. An out-of-range offset
    // restarts at 0. A combining character at 0 limits the fragment to 1 character. Otherwise the
    // fragment stops at the next combining character found up to the limit, so a combining
    // character at 3 with a limit of 10 gives 3.
    if (host.getTextMetricsOrCreate().isSimpleLayout()) {
      // Avoid splitting before combining characters
      if (splitOffset < 0 || splitOffset > hybridText.length()) {
        splitOffset = 0;
        atBreakable = TextUtils.isCombiningAt(hybridText, splitOffset);
      }
      if (atBreakable) {
        if (splitOffset == 0) {
          maximumChacters = 1;
        } else if (splitOffset <= maximumChacters) {
          maximumChacters = splitOffset;
        }
      } else if (splitOffset < maximumChacters) {
        splitOffset++;
        final int reschituAt = Math.min(maximumChacters, hybridText.length() - 1);
        while (atBreakable == false && splitOffset <= reschituAt) {
          if (TextUtils.isCombiningAt(hybridText, splitOffset)) {
            maximumChacters = splitOffset;
            atBreakable = true;
          } else {
            splitOffset++;
          }
        }
      }
    }
    // Number of characters that fit; this can be 0 when not even the first segment fits.
    int breakIndex = measureBreakIndex(textToConsume, hybridText, desiredWidth, strictly, maximumChacters, props.getLocale(), paperWidth);
    if (bidiLevel != 0 && breakIndex > 1) {
      // Keep a leading or trailing run of white-space apart from the rest
      int trimmedCharacterCount = breakIndex;
      // In bidi text only the white-space run is taken. For example, "  ab" with a count of 4
      // keeps 2 (the leading spaces), and "ab  " with a count of 4 keeps 2 (the text before the
      // trailing spaces).
      if (InlineWhiteSpaceCollapser.isWhiteSpaceChar(textToConsume.charAt(0))) {
        for (breakIndex = 1; breakIndex < trimmedCharacterCount && InlineWhiteSpaceCollapser.isWhiteSpaceChar(textToConsume.charAt(breakIndex)); breakIndex++);
      } else if (InlineWhiteSpaceCollapser.isWhiteSpaceChar(textToConsume.charAt(trimmedCharacterCount - 1))) {
        for (breakIndex = trimmedCharacterCount - 1; breakIndex > 0 && InlineWhiteSpaceCollapser.isWhiteSpaceChar(textToConsume.charAt(breakIndex - 1)); breakIndex--);
      }
    }
    // The absolute end position is total indent plus characters already consumed plus new ones;
    // for example, 0 + 4 + 3 gives 7. When it differs from getMaxLines and a merge candidate
    // exists, the twin text is merged at that position.
    if (props.getTotalIndent() + consumedIndex + breakIndex != props.getMaxLines() && (host.hasNextTwin() && getFragmentBreaker()
            .getMergeCandidate(host) != null)) {
      int pos = props.getTotalIndent() + consumedIndex + breakIndex;
      getFragmentBreaker().mergeText(this, pos);
    }
    final com.dallator.xml.core.view.inline.LayoutBox peekLine;
    if (consumedIndex == 0 && breakIndex == textToConsume.length()) {
      // The whole text fits, the host itself becomes the fragment
      peekLine = host;
      peekLine.setLocale(props.getLocale());
      // Merged twins are detached before the host is laid out as the single fragment.
      removeConsumedNodes();
      host.setNextLogicalBox((com.dallator.xml.core.view.inline.LayoutBox) null);
      host.setLineSplitted(false);
      getLayoutEngine().layoutBox(host, desiredWidth, paperWidth);
      host.invalidate();
      // breakType is set after measureBreakIndex has reset it, so emitText passes the DOCUMENT
      // break on for a text that is only a line break.
      if (breakIndex > 0 && (NEWLINE_PATTERN.matcher(props.getText())
              .matches())) {
        breakType = com.dallator.xml.core.view.inline.LayoutBox.BreakKind.DOCUMENT;
      }
      emitText(host, props.getTotalIndent(), textToConsume, hybridText, bidiLevel);
    } else {
      // Only a part fits, split it off into a new fragment
      if (breakIndex == 0) {
        String next = breakText(textToConsume, props.getTrailingText());
        if (next == null) {
          return null;
        }
        breakIndex = next.length();
        if (breakIndex == 0) {
          return null;
        }
      }
      peekLine = host.appendFragment();
      peekLine.setLocale(props.getLocale());
      // The last piece of the text closes the fragment chain and completes the host.
      if (breakIndex == textToConsume.length()) {
        removeConsumedNodes();
        ((AbstractLayoutBox) peekLine).markFragmentEnd();
        host.markLayouted();
      }
      // A piece made only of a line break is emitted as empty text but still carries the DOCUMENT
      // break.
      if (NEWLINE_PATTERN.matcher(textToConsume.substring(0, breakIndex))
              .matches()) {
        if (breakIndex > 0) {
          breakType = com.dallator.xml.core.view.inline.LayoutBox.BreakKind.DOCUMENT;
        }
        emitText(peekLine, props.getTotalIndent() + consumedIndex, "", "", bidiLevel);
      } else {
        emitText(peekLine, props.getTotalIndent() + consumedIndex, textToConsume.substring(0, breakIndex), hybridText.substring(0, breakIndex), bidiLevel);
      }
    }
    // For example, a leading text of "hello world" with a break index of 6 leaves trailing "hello
    // " (context for the next call), leading "world", and the character index raised by 6.
    props.setCharacterIndex(consumedIndex + breakIndex);
    props.setTrailingText(textToConsume.substring(0, breakIndex));
    props.setLeadingText(textToConsume.substring(breakIndex));
    splitOffset = splitOffset - breakIndex;
    if (host.isFontFallbackEnabled()) {
      props.setBreakIndex(props.getBreakIndex() - breakIndex);
    }
    return peekLine;
  }

  /**
   * Only acts when the host has a next twin and a merge candidate. It detaches next twins one by
   * one while hasNextTwin stays true, invalidates each former parent, and finally clears the
   * max-lines value that createFragment compares positions with.
   */
  private void removeConsumedNodes() {
    final InlineTextBox host = (InlineTextBox) getHost();
    if (host.hasNextTwin() && getFragmentBreaker().getMergeCandidate(host) != null) {
      do {
        LayoutBox parentBox = host.getNextTwin()
                .getParent();
        host.getNextTwin()
                .detachFromParent();
        parentBox.invalidateLayoutSelf();
      } while (host.hasNextTwin());
      host.getPseudoContent()
              .clearMaxLines();
    }
  }

  /**
   * Position in the leading text found by the combining-character scan. It starts at -1, so the
   * first createFragment call resets it to 0, and it is shifted back by each consumed count.
   */
  private int splitOffset = -1;

  /**
   * Whether the character at splitOffset is combining.
   */
  private boolean atBreakable;

  /*
   * Returns the number of characters of the text that fit into the given width.
   */
  private int measureBreakIndex(final String unprocessed, String hybrid, final float hypotheticalWidth, boolean forNextRender, int maximumCharacters, RenderableFont lastUsedFont, float fullWidth) {
    final InlineTextBox host = (InlineTextBox) getHost();
    final TextProperties props = host.getPseudoContent();
    final boolean collapsing = host.isWhiteSpaceCollapsing();
    final boolean wrapping = host.allowsWrap();
    BreakIterator bi = host.getBreakIterator();
    if (forNextRender) {
      // Non-breaking spaces are ignored by the iterator
      bi = new RegexBreakIterator(new String[][] {{"\u00a0", ""}}, null, true, bi);
    }
    final LineBox line = host.findNearestScrollBox()
            .getInlineFormattingData()
            .getLastBox();
    // The iterator starts in the text preceding this one
    String preceding = null;
    int prepending = 0;
    // Text starting with a non-letter-or-digit is measured together with what precedes it: the
    // trailing text, or else the text of the last box on the line. Every boundary is then shifted
    // by prepending. For example, with "foo" before ", bar", a boundary at 4 in the joined text
    // becomes 1. DONE (-1) minus prepending is at most -1, which ends the loop.
    if (!UCharacter.isLetterOrDigit(UCharacter.codePointAt(unprocessed, 0))) {
      preceding = props.getTrailingText();
      if (line != null && TextUtils.isEmpty(preceding)) {
        com.dallator.xml.core.view.inline.LayoutBox lastBox = line.getLastBox();
        if (lastBox != null) {
          preceding = lastBox.getText();
        }
      }
      if (!TextUtils.isEmpty(preceding)) {
        prepending = preceding.length();
      }
    }
    bi.setText(ConcatCharSequence.concat(preceding, unprocessed).toString());
    int textStart = 0;
    int textEnd = bi.following(prepending) - prepending;
    String text = null;
    String markup = null;
    int consumedChars = 0;
    int breakChars = 0;
    double consumedWidth = 0;
    double reducedWidth = 0;
    boolean firstBreak = true;
    int previousBreaks = 0;
    boolean savedPresumptions = false;
    // Resets the state that emitText reads for the fragment being measured.
    breakType = null;
    forcedBreak = false;
    hyphenPending = false;
    // Only the first fragment of the text pays for the start edge.
    if (props.getCharacterIndex() == 0) {
      consumedWidth += measureEdge(host, true);
    }
    double alignmentWidth = 0f;
    final ViewRoot context = getFormatContext();
    FontResolver fontMetrics = host.getTextMetricsOrCreate();
    while (textEnd > -1) {
      savedPresumptions = hyphenPending;
      float measure = 0f;
      // measure is the width adjustment where the previous segment meets this one; the first
      // segment gets none. In complex layout it comes from a window of up to 5 characters on each
      // side. For example, with textStart 20 it is width(15..25) minus width(15..20) minus
      // width(20..25).
      if (textStart > 0 && (fontMetrics.needsComplexLayout(hybrid, lastUsedFont))) {
        // Spacing at the boundary: width of the joined text minus the widths of both parts
        final int from = Math.max(0, textStart - 5);
        final int to = Math.min(textEnd, textStart + 5);
        measure = (float) (fontMetrics.measureTextWidth(hybrid.substring(from, to)) - fontMetrics.measureTextWidth(hybrid.substring(from, textStart)) - fontMetrics.measureTextWidth(hybrid.substring(textStart, to)));
      } else if (textStart > 0) {
        measure = fontMetrics.getFont()
                .getSpacing(UCharacter.codePointBefore(hybrid, textStart), UCharacter.codePointAt(hybrid, textStart), context.getFontRenderContext());
      }
      text = unprocessed.substring(textStart, textEnd);
      markup = hybrid.substring(textStart, textEnd);
      textStart = textEnd;
      // The iterator moves on before this segment is shortened, so the next segment still starts
      // at the original boundary.
      textEnd = bi.next() - prepending;
      boolean overprinting = false;
      if (fontMetrics.getWordSpacing() != 0f) {
        // With word spacing, measure only up to and including the first space
        for (int index = 0; index < text.length() && overprinting == false; index++) {
          if (InlineWhiteSpaceCollapser.isSpaceOrNbsp(text.charAt(index))) {
            // overprinting ends the loop after this segment, so each call then measures only up to
            // the first space.
            overprinting = true;
            text = text.substring(0, index + 1);
            markup = markup.substring(0, index + 1);
          }
        }
      }
      breakChars = text.length();
      double textWidth = fontMetrics.measureTextWithCase(replaceHyphen(markup, host, lastUsedFont), lastUsedFont, host.isFontFallbackEnabled()) + measure;
      reducedWidth = 0;
      float trimmedWidth = 0f;
      float initialWidth = 0f;
      if (textEnd <= -1) {
        // Last part of the text: add the end edge and what must follow on the same line
        trimmedWidth = measureEdge(host, false);
        textWidth += trimmedWidth;
        // When this box cannot end the line, the width of what follows on the same line counts
        // toward the fit test. A line break in the text (such as a <br>) ends the line there, so
        // nothing follows it on this line.
        if (!(collapsing && InlineWhiteSpaceCollapser.containsNewline(text))
                && (endsWithNbsp() || !isEmpty() && !host.startsAtWordBoundary())) {
          // What follows is measured against the width left after this segment. The merged width
          // is then added in the fit test below.
          FragmentSize initialSize = host.computeBreakAt((float) (hypotheticalWidth - (consumedWidth + textWidth)), fullWidth);
          if (initialSize != null) {
            initialSize.mergeUntil(hypotheticalWidth);
            initialWidth = initialSize.getWidth();
          } else {
            initialWidth = 0f;
          }
        }
      }
      // hyphenIndex is the last character that counts toward the width. skipHyphen blocks
      // automatic hyphenation when this segment or the previous one ends in a soft hyphen.
      int hyphenIndex = breakChars - 1;
      boolean skipHyphen = previousBreaks != 0;
      previousBreaks = 0;
      // For example, for "abc" followed by two soft hyphens, hyphenIndex stops at 2. The width of
      // both soft hyphens is taken out of textWidth and kept in reducedWidth.
      if (text.charAt(breakChars - 1) == SOFT_HYPHEN) {
        skipHyphen = true;
        previousBreaks = 1;
        // Trailing soft hyphens don't count toward the width
        while (--hyphenIndex >= 0) {
          if (text.charAt(hyphenIndex) != SOFT_HYPHEN) {
            break;
          }
        }
        reducedWidth = fontMetrics.measureTextWithCase(markup.substring(hyphenIndex + 1), lastUsedFont, host.isFontFallbackEnabled());
        textWidth -= reducedWidth;
      }
      if (wrapping) {
        // Trailing tabs and spaces don't count toward the width
        int index = hyphenIndex;
        while (index > 0) {
          switch (markup.charAt(index--)) {
            case '\t':
              reducedWidth = reducedWidth - props.getTabWidth();
              hyphenIndex--;
              continue;
            case ' ':
              reducedWidth = reducedWidth - props.getSpaceWidth();
              hyphenIndex--;
              continue;
            default:
              index = 0;
          }
        }
        // The segment overflows. compressedTextEnd becomes the number of its characters still
        // taken: a hyphenation offset, a character-level break, or nothing.
        if (FloatTolerance.isGreaterThan((float) (consumedWidth + textWidth + reducedWidth + initialWidth), hypotheticalWidth)) {
          int compressedTextEnd = 0;
          if (!skipHyphen && canHyphenate(text, line, props, firstBreak)) {
            // A first segment in NORMAL wrap mode is passed to findHyphenOffset as one that may
            // overflow at the start of the text.
            boolean forceGrandfather = firstBreak && props.getWrapMode() == TextProperties.WrapMode.NORMAL;
            compressedTextEnd = countBreaks(text, markup, consumedWidth, hypotheticalWidth, forceGrandfather);
          }
          // A first segment that cannot be hyphenated is split between clusters outside NORMAL
          // wrap. In NORMAL wrap it is taken whole and overflows.
          if (firstBreak && compressedTextEnd <= 0) {
            if (props.getWrapMode() != TextProperties.WrapMode.NORMAL) {
              // Break between characters at the last boundary that still fits
              final int scheitOffset = hyphenIndex;
              final BreakIterator charIterator = context.getCharacterBreakIterator();
              charIterator.setText(text);
              charIterator.following(scheitOffset);
              if (charIterator.current() == BreakIterator.DONE) {
                charIterator.last();
              }
              final int prevWrap = charIterator.current();
              final int firstWrap = charIterator.following(0);
              // Start from an estimate based on the average character width
              charIterator.following(Math.max(0, Math.min(text.length(), (int) (breakChars / (textWidth - trimmedWidth) * (hypotheticalWidth - consumedWidth - trimmedWidth)))));
              if (charIterator.current() == BreakIterator.DONE) {
                charIterator.last();
              }
              compressedTextEnd = charIterator.current();
              double max = fontMetrics.measureTextWithCase(markup.substring(0, compressedTextEnd), lastUsedFont, host.isFontFallbackEnabled());
              double previousWidth = max;
              boolean fits = !FloatTolerance.isGreaterThan((float) (consumedWidth + max + (compressedTextEnd == text.length() ? trimmedWidth : 0f)), hypotheticalWidth);
              boolean previousFits = fits;
              final boolean backwards = !fits;
              if (compressedTextEnd > firstWrap) {
                for (; fits == previousFits && compressedTextEnd > firstWrap; previousFits = fits, fits = !FloatTolerance.isGreaterThan((float) (consumedWidth + max
                        + (compressedTextEnd == text.length() ? trimmedWidth : 0f)), hypotheticalWidth)) {
                  compressedTextEnd = Math.max(0, backwards ? charIterator.previous() : charIterator.next());
                  previousWidth = max;
                  max = fontMetrics.measureTextWithCase(markup.substring(0, compressedTextEnd), lastUsedFont, host.isFontFallbackEnabled());
                }
                // A forward walk stops one step past the last fitting position, so step back one
                // cluster and restore that width.
                if (!backwards) {
                  compressedTextEnd = compressedTextEnd > 0 ? charIterator.previous() : compressedTextEnd;
                  max = previousWidth;
                }
              }
              // At least one cluster is taken when walking backwards; otherwise the position
              // before the trailing soft hyphens and blanks is used.
              if (compressedTextEnd < firstWrap) {
                compressedTextEnd = backwards ? firstWrap : prevWrap;
              }
              // A hyphen is only kept when the break stays at the end of the segment.
              if (compressedTextEnd != prevWrap) {
                hyphenPending = false;
              }
            } else {
              compressedTextEnd = breakChars;
            }
          }
          // Characters of earlier segments plus the part of this one that was taken, never more
          // than maximumCharacters.
          consumedChars = consumedChars + compressedTextEnd;
          if (consumedChars > maximumCharacters) {
            consumedChars = maximumCharacters;
          }
          break;
        }
      }
      consumedWidth += textWidth;
      consumedChars = consumedChars + breakChars;
      // With collapsing white-space, a newline inside the segment ends the fragment with a
      // DOCUMENT break.
      if (collapsing && InlineWhiteSpaceCollapser.containsNewline(text)) {
        breakType = com.dallator.xml.core.view.inline.LayoutBox.BreakKind.DOCUMENT;
        break;
      }
      if (consumedChars > maximumCharacters) {
        consumedChars = maximumCharacters;
        break;
      }
      // In forNextRender mode only one segment is measured, unless it ends in a soft hyphen.
      if (overprinting || (forNextRender && (breakChars == 0 || text.charAt(breakChars - 1) != SOFT_HYPHEN))) {
        break;
      }
      firstBreak = false;
    }
    // The line is marked as overflowing when several segments were passed and more characters were
    // consumed than the last segment alone.
    if (!firstBreak && consumedChars > breakChars) {
      LineBox currentLine = host.findNearestScrollBox()
              .getInlineFormattingData()
              .getLastBox();
      if (currentLine != null) {
        currentLine.markOverflow();
      }
    }
    // Move the last word to the next line if what follows can't be broken
    if (wrapping && breakType == null && consumedChars == unprocessed.length() && text != null && consumedChars > breakChars
            && !host.hasBreakBefore3() && !isAtEndOfLine(host, consumedChars)
            && !overflowsAt(hypotheticalWidth, consumedWidth - reducedWidth, host, consumedChars, fullWidth)) {
      // Everything fit, but what follows cannot start a new line here and does not fit the width
      // left. In that case the last segment is handed back. For example, 11 consumed with a last
      // segment of 5 leaves 6, with a FORCED break and hyphenPending as it was before that
      // segment.
      forcedBreak = isLastOnLine(host, consumedChars);
      if (!isEmpty() || forcedBreak) {
        breakType = com.dallator.xml.core.view.inline.LayoutBox.BreakKind.FORCED;
        hyphenPending = savedPresumptions;
        consumedChars -= breakChars;
      }
    }
    return consumedChars;
  }

  /**
   * left selects the start edge (true) or the end edge. For a text or CDATA node whose parent has
   * the box flag, the parent's edge on the same side is added to the first or last visible child.
   */
  private float measureEdge(InlineTextBox host, boolean left) {
    float measure = host.getEffectiveWidth(left != false);
    if (host.isTextBox() && (NodeUtils.isTextOrCDATA(host.getNode())) && (host.getParent() != null) && host.getParent()
            .hasBoxFlag()) {
      // Add the parent's edge on the first or last child
      if (left) {
        if (host.getPrevVisibleSibling() == null) {
          measure += host.getParent()
                  .getEffectiveWidth(left != false);
        }
      } else if (host.getNextVisibleSibling() == null) {
        measure += host.getParent()
                .getEffectiveWidth(left != false);
      }
    }
    return measure;
  }

  /**
   * consumedChars is passed on as a position to findNextNode. Returns true when nothing follows;
   * otherwise it depends on whether the following node has a break after it.
   */
  private boolean isAtEndOfLine(InlineTextBox host, int textWidth) {
    final InlineTextBox followingNode = findNextNode(host, textWidth);
    return followingNode == null ? true : followingNode.hasBreakAfter3();
  }

  /**
   * available is the width left after the consumed text. Returns true when the first unbreakable
   * part of what follows fits into it. That is the preceding box from getPrecedingBox if there is
   * one, else the node from findNextNode, counting 0 when there is none. For example, 20 available
   * against a follower 25 wide gives false, and measureBreakIndex then moves the last word.
   */
  private boolean overflowsAt(float hypotheticalWidth, double consumedWidth, InlineTextBox host, int measuredWidth, float fullWidth) {
    float available = (float) (hypotheticalWidth - consumedWidth);
    InlineTextBox textBox = (InlineTextBox) host.getPrecedingBox();
    final InlineTextBox textBox2 = findNextNode(host, measuredWidth);
    if (textBox != null) {
      final FragmentSize wrapReference = textBox.computeBreak(available, fullWidth);
      wrapReference.mergeUntil(available);
      return !FloatTolerance.isLessThan(available, wrapReference.getWidth());
    }
    final float availableAnyway;
    if (textBox2 != null) {
      final FragmentSize wrapReference = textBox2.computeBreak(available, fullWidth);
      wrapReference.mergeUntil(available);
      availableAnyway = wrapReference.getWidth();
    } else {
      availableAnyway = 0;
    }
    return !FloatTolerance.isLessThan(available, availableAnyway);
  }

  /**
   * Without a box from getPrecedingBox, the next twin follows only when the position lies inside
   * its non-empty text. For example, indent 10 with 5 characters gives an end of 15: position 12
   * picks the twin, position 16 picks the twin's next visible sibling. With no twin, the last
   * inline of the parent's next twin is used, and otherwise null is returned.
   */
  private InlineTextBox findNextNode(InlineTextBox host, int consumedWidth) {
    InlineTextBox followingNode = (InlineTextBox) host.getPrecedingBox();
    if (followingNode == null) {
      if (host.hasNextTwin()) {
        InlineTextBox nextTwin = (InlineTextBox) host.getNextTwin();
        final int offset = nextTwin.getPseudoContent()
                .getTotalIndent();
        final String textLine = nextTwin.getPseudoContent()
                .getText();
        final int lastTextWidth = offset + (textLine == null ? 0 : textLine.length());
        // The twin only follows if the position lies within its text
        if (offset == lastTextWidth || consumedWidth > lastTextWidth) {
          followingNode = (InlineTextBox) nextTwin.getNextVisibleSibling();
        } else {
          followingNode = nextTwin;
        }
      } else if (host.getParent()
              .hasNextTwin()) {
        followingNode = (InlineTextBox) host.getParent()
                .getNextTwin()
                .getLastInline();
      }
    }
    return followingNode;
  }

  /**
   * True only when getPrecedingBox gives no box but findNextNode still finds one.
   */
  private boolean isLastOnLine(InlineTextBox iter, int textOffset) {
    InlineTextBox nextTextBox = (InlineTextBox) iter.getPrecedingBox();
    final InlineTextBox followingNode = findNextNode(iter, textOffset);
    if (nextTextBox == null && followingNode != null) {
      return true;
    }
    return false;
  }

  /**
   * Returns false when a positive hyphen-before limit is reached at the line's nesting level
   * (unless overflow is allowed) or when the text already has soft hyphens. When overflow is
   * allowed, it reads whether the previous line's last box, or the previous twin's last fragment
   * on a first line, added a hyphen. That flag goes to isHyphenatable.
   */
  private boolean canHyphenate(String text, LineBox line, TextProperties props, boolean overflowAllowed) {
    if (line != null && props != null) {
      final int maxHyphenDepth = props.getHyphenBefore();
      if (maxHyphenDepth > 0 && !overflowAllowed && line.getNestingLevel() >= maxHyphenDepth) {
        return false;
      }
    }
    if (text.indexOf(SOFT_HYPHEN) >= 0) {
      // Text with soft hyphens is not hyphenated automatically
      return false;
    }
    boolean ret = false;
    if (overflowAllowed && (line != null)) {
      final LineBox precedingLine = line.getPrevLine();
      if (precedingLine == null && getHost().hasPrevTwin()) {
        InlineTextBox twin = (InlineTextBox) getHost().getPrevTwin2();
        final AbstractLayoutBox remains = twin.getLastFragment();
        ret = remains != null && remains.isAddHyphen();
      } else if (precedingLine != null && !precedingLine.isEmpty()) {
        ret = precedingLine.getLastBox()
                .isAddHyphen();
      }
    }
    return getHyphenationProperties().isHyphenatable(getHost(), text, ret);
  }

  /**
   * A positive offset means a hyphenation point was found inside the text, and it becomes the
   * number of characters taken. Zero or less means none was found.
   */
  private int countBreaks(String text, String lowerCaseBlock, double textBoxAvailable, float widthAvailable, boolean textStartOverflow) {
    final int count = getHyphenationProperties().findHyphenOffset(getHost(), text, lowerCaseBlock, textBoxAvailable, widthAvailable, textStartOverflow);
    hyphenPending = count > 0;
    return count;
  }

  /*
   * Assigns the consumed text to the given fragment.
   */
  private void emitText(com.dallator.xml.core.view.inline.LayoutBox line, int textStart, String before, String markup, byte bidiLevel) {
    // The raw text is the hybrid form, while the displayed text is built from before.
    line.setRawText(markup);
    final int textLength = before.length();
    final ViewRoot context = getFormatContext();
    // Only non-strict layout treats a final soft hyphen as a hyphenated line end; the result is
    // also stored for isHyphenated.
    boolean softAlignEnd = !context.isStrictLayout() && (textLength > 0) && (before.charAt(textLength - 1) == SOFT_HYPHEN);
    hyphenated = softAlignEnd;
    before = TextHelper.trimLineEnd(before, markup, context.isStrictLayout(), true);
    if (before.length() > 0) {
      final BidiHelper bidi = context.getBidiHelper();
      // Right-to-left text is reordered unless the font layout already does so
      if (bidi != null && (bidiLevel % 2) != 0 && !getHost().getTextMetricsOrCreate()
              .needsComplexLayout(before, null) && (!getHost().getTextMetricsOrCreate()
                      .isVisualOnly() || !bidi.isVisualOrder())) {
        before = bidi.reorder(before);
      }
    }
    // A forced break takes over the break options the line already has, when it has any.
    if (forcedBreak && line.getBreakOptions() != null) {
      breakType = line.getBreakOptions();
    }
    // Soft hyphens before textStart, counted by countSoftHyphens, are subtracted from the start
    // offset.
    line.setTextLayout(textStart - TextHelper.countSoftHyphens(getHost(), textStart, false), before, breakType, false, softAlignEnd, hyphenPending, bidiLevel);
  }

  public boolean isHyphenated() {
    return hyphenated;
  }

  /**
   * No line and no properties are passed, so canHyphenate skips the depth and previous-line checks
   * and overflow is not allowed.
   */
  private String breakText(String text, String remains) {
    return computeBreakResult(text, remains, null, null, false).text;
  }

  /**
   * Mutable text and boundary pair; only the shared result field is filled.
   */
  private static class BreakResult {

    public String text;
    public boolean atBoundary;

    /**
     * Sets both values and returns the same instance, so results can be returned in one statement.
     */
    BreakResult with(String text, boolean atBoundary) {
      this.text = text;
      this.atBoundary = atBoundary;
      return this;
    }
  }

  /*
   * Finds the first segment of the text that cannot be broken, skipping leading white-space.
   */
  private BreakResult computeBreakResult(String text, String remains, LineBox line, TextProperties props, boolean overflowAllowed) {
    if (TextUtils.isEmpty(text)) {
      return result.with("", true);
    }
    // Preceding text that ends in a soft hyphen turns off hyphenation of this segment.
    boolean isRemainsAvailable = !TextUtils.isEmpty(remains);
    boolean endsWithShy = isRemainsAvailable && remains.lastIndexOf(SOFT_HYPHEN) == remains.length() - 1;
    String targetText = remains;
    String candidate = text;
    // Unless the content is collapsed, soft hyphens are removed from both parts before the break
    // iterator sees them.
    if (!getHost().getPseudoContent()
            .isCollapsed()) {
      if (isRemainsAvailable) {
        targetText = TextHelper.removeSoftHyphens(targetText, true);
      }
      candidate = TextHelper.removeSoftHyphens(candidate, true);
    }
    // For example, preceding "foo " and text "bar baz" give "foo bar baz" with start 4, so the
    // first boundary is searched after the preceding text.
    if (isRemainsAvailable) {
      candidate = targetText + candidate;
    }
    int breakAt;
    BreakIterator bi = ((InlineTextBox) getHost()).getBreakIterator();
    bi.setText(candidate);
    int start;
    if (isRemainsAvailable) {
      start = targetText.length();
      breakAt = bi.following(start);
    } else {
      start = 0;
      breakAt = bi.next();
    }
    // start stays fixed, so the segment grows to each next boundary until it holds a non-blank
    // character, and any leading white-space stays in it. If there is no boundary, the initial " "
    // is returned.
    String segment = " ";
    int end = 0;
    int segmentLength = 0;
    while (breakAt != BreakIterator.DONE && InlineWhiteSpaceCollapser.isBlank(segment)) {
      segment = candidate.substring(start, breakAt);
      end = breakAt;
      segmentLength = end - start;
      breakAt = bi.next();
    }
    // Drop trailing white-space from the segment
    if (segmentLength > 1 && InlineWhiteSpaceCollapser.isWhiteSpaceChar(segment.charAt(segmentLength - 1))) {
      do {
        --end;
      } while (--segmentLength > 1 && InlineWhiteSpaceCollapser.isWhiteSpaceChar(segment.charAt(segmentLength - 1)));
      segment = candidate.substring(start, end);
    }
    // hyphenatePrefix may return a shorter part of the segment. That part is only at the boundary
    // when the iterator is exhausted and nothing was cut off.
    if (!endsWithShy && canHyphenate(candidate, line, props, overflowAllowed)) {
      String hyphenatedSegment = getHyphenationProperties().hyphenatePrefix(getHost(), segment);
      if (hyphenatedSegment != null) {
        return result.with(hyphenatedSegment, breakAt == BreakIterator.DONE && hyphenatedSegment.length() == segment.length());
      }
    }
    // atBoundary is true when no boundary follows the segment, so the segment reaches the end of
    // the joined text.
    return result.with(segment, breakAt == BreakIterator.DONE);
  }

  /**
   * Only a trailing soft hyphen is replaced, by the hyphen character the properties resolve for
   * the font. Null, empty and other texts are returned unchanged.
   */
  private String replaceHyphen(String text, InlineTextBox host, RenderableFont font) {
    if (TextUtils.isEmpty(text) || !text.endsWith(TextUtils.SOFT_HYPHEN_STRING)) {
      return text;
    }
    text = text.substring(0, text.length() - 1) + host.getPseudoContent()
        .resolveHyphenCharacter(font);
    return text;
  }

  /**
   * Returns the index of the first line feed, carriage return or form feed in the text, or -1 if there is none.
   */
  public static int indexOfNewline(String text) {
    // Null and empty text both give -1.
    if (text == null)
      return -1;
    int strLen = text.length();
    if (strLen == 0)
      return -1;
    // Returns the first match; for "ab\rc" that is 2.
    for (int index = 0;;) {
      char currentCharacter = text.charAt(index);
      if (currentCharacter == '\n' || currentCharacter == '\r' || currentCharacter == '\f')
        return index;
      if (++index >= strLen)
        // Not found.
        return -1;
    }
  }
}
