/*
 * Holds one piece of an inline box's text as placed on a line: its offset and text within the
 * box's layout text, its measured width, position, break flags and bidi level. initialize is the
 * central step: it stores the slice and flags, rebuilds the StyledText and measures the width with
 * the owner's font data. Break questions are answered from the stored flags together with the
 * owner's TextBreaker, whose result depends on whether the fragment starts or ends the box's
 * layout text.
 */
package com.dallator.xml.core.view.css;

import com.dallator.util.SystemUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.view.css.block.GeneratedText;
import com.dallator.xml.core.view.css.block.TextBreaker;
import com.dallator.xml.core.view.css.hyphenation.HyphenationManager;

/**
 * InlineTextFragment
 * concrete class for an inline text fragment
 *
 */
public final class InlineTextFragment extends BaseFragment {
  private LineBox font;
  private int offset;
  private String text;
  private String rawText;
  private float xPos;
  private float yPos;
  /**
   * Word spacing added by getInlineWidthWithWordSpacing; set only by setName.
   */
  private float extraWidth = 0f;
  private float leading;
  private float width;

  protected float height;
  protected StyledText textLayout;
  private ForceMode breakMode;
  private boolean trimsLast;
  private boolean hyphenated;
  private boolean endOfLine;
  private byte bidiLevel;
  private TextFont textMeasure;

  /**
   * Constructor
   *
   * @param box the parent inline box
   */
  public InlineTextFragment(InlineBox box) {
    super(box);
  }

  @Override
  public InlineBox getLineInfo() {
    return getInlineInfo();
  }

  @Override
  public LineBox getFloatInfo() {
    return font;
  }

  @Override
  public void setFloatInfo(LineBox font) {
    this.font = font;
  }

  @Override
  public String getText() {
    return text;
  }

  @Override
  public String getName() {
    return rawText;
  }

  /**
   * The word spacing is added only when the raw text ends in a space or nbsp. extraWidth is
   * cleared whenever the text changes.
   */
  @Override
  public void setName(String value) {
    // Unchanged text keeps extraWidth; for a word spacing of 2, "ab " sets extraWidth to 2 and
    // "ab" leaves it 0.
    if (!SystemUtils.areEqual(rawText, value)) {
      rawText = value;
      extraWidth = 0f;
      float lb = owner.getFontData().getWordSpacing();
      if (lb != 0)
        if (!StringUtils.isEmpty((CharSequence) rawText) && CssWhitespaceCursor.isSpaceOrNbsp(rawText.charAt(rawText.length() - 1)))
          extraWidth = lb;
    }
  }

  @Override
  public void setNamedValue(int offset, String text) {
    // Re-runs initialize with the flags already held, so only offset and text change while layout
    // and width are rebuilt.
    initialize(offset, text, breakMode, trimsLast, endOfLine, hyphenated, bidiLevel);
  }

  @Override
  public void initialize(int offset, String newText, ForceMode breakMode, boolean trimsLast, boolean endOfLine, boolean hyphenated, byte bidiLevel) {
    this.text = newText;
    this.offset = offset;
    // The old layout is cleared first; it is rebuilt only for non-empty display text, so an empty
    // fragment leaves getViewBox returning null.
    this.textLayout = null;
    this.breakMode = breakMode;
    this.trimsLast = trimsLast;
    this.endOfLine = endOfLine;
    this.hyphenated = hyphenated;
    this.bidiLevel = bidiLevel;

    String displayText = newText;
    if (hyphenated) {
      if (displayText == null)
        displayText = "";
      // The owner's getTextContent2 text is appended for a hyphenated fragment, so it is laid out
      // and measured with the rest; toString shows the hyphenation character for such fragments.
      displayText = displayText + owner.getTextContent2();
    }
    int textLength = displayText.length();
    if (textLength > 0) {
      if (textLayout == null)
        textLayout = new StyledText(this);
      textLayout.setText(displayText);
      // The layout keeps the full text while the width leaves out the last character; for "word "
      // the layout holds "word " and the width is measured for "word".
      if (trimsLast)
        displayText = displayText.substring(0, textLength - 1);
    }
    if (displayText.length() == 1 && StringUtils.isCombiningMark(displayText, 0))
      // This happens, if the CSS white space processing trims or retains a single, combining mark.
      computeWidth(0);
    else {
      float measuredWidth = owner.getFontData().getStringWidthFor(displayText, textMeasure, false);
      computeWidth(measuredWidth);
    }
  }

  @Override
  public int getTextOffset() {
    return offset;
  }

  @Override
  public StyledText getViewBox() {
    return textLayout;
  }

  @Override
  public float getInlineWidth() {
    return width;
  }

  private void computeWidth(float realWidth) {
    // The stored width is the measured width after adjustForSurrounding.
    width = adjustForSurrounding(realWidth);
  }

  @Override
  public float getInlineWidthWithWordSpacing() {
    float width = getInlineWidth();
    // Word spacing is added only if the fragment has width or text, so an empty zero-width
    // fragment never gets it.
    if (extraWidth != 0f && (width > 0 || getText().length() > 0))
      width += extraWidth;
    return width;
  }

  @Override
  public float getInlineHeight() {
    return owner.getInlineHeight();
  }

  @Override
  public float getLineHeight() {
    return owner.getLineHeight();
  }

  @Override
  public void setLeading(float leading) {
    this.leading = leading;
  }

  @Override
  public float getLeading() {
    return leading;
  }

  @Override
  public void setXPos(float xPos) {
    // The owner's absolute position is invalidated only when the value really changes; setYPos
    // does the same.
    if (this.xPos != xPos) {
      owner.invalidateAbsolutePosition();
    }
    this.xPos = xPos;
  }

  @Override
  public float getXPos() {
    return xPos;
  }

  @Override
  public void setYPos(float yPos) {
    if (this.yPos != yPos) {
      owner.invalidateAbsolutePosition();
    }
    this.yPos = yPos;
  }

  @Override
  public float getBaselineOffset() {
    return yPos;
  }

  @Override
  public float getBaseline() {
    return owner.getBaseline();
  }

  @Override
  public boolean isEmptyContent() {
    return getInlineInfo().isEmptyFormattingContext();
  }

  @Override
  public ForceMode getBreakType() {
    return breakMode;
  }

  @Override
  public final boolean isBreakBefore() {
    return breakMode != null;
  }

  @Override
  public boolean isBreakAfter() {
    return trimsLast;
  }

  @Override
  public boolean isPageStart() {
    return endOfLine;
  }

  @Override
  public boolean isPageEnd() {
    return hyphenated;
  }

  @Override
  public TextFont getTextStyle() {
    return textMeasure;
  }

  @Override
  public void setTextStyle(TextFont textMeasure) {
    this.textMeasure = textMeasure;
  }

  @Override
  public byte getDirection() {
    return bidiLevel;
  }

  @Override
  public void setDirection(byte newBidiLevel) {
    bidiLevel = newBidiLevel;
  }

  @Override
  public boolean isLeftToRightTextDirection() {
    // An even bidi level reads left to right: level 0 or 2 gives true, level 1 gives false.
    return (bidiLevel % 2) == 0;
  }

  @Override
  public boolean isAbsolute() {
    // A non-text owner always allows this; the fragment at offset 0 asks the breaker's
    // canSplitBefore, any later fragment follows the owner's wrappability.
    if (!owner.isTextFormattingContext())
      return true;
    TextBreaker breaker = (TextBreaker) owner.getFormatter();
    if (offset == 0)
      // first text: check whiteSpace, nbsp...
      return breaker.canSplitBefore();
    return owner.isWrappable();
  }

  @Override
  public boolean canBreakAfter() {
    if (isBreakBefore() || !owner.isTextFormattingContext())
      return true;
    TextBreaker breaker = (TextBreaker) owner.getFormatter();
    String completeText = owner.getTextData().getLayoutText();
    // The fragment is last when its end reaches the layout text's end; for offset 4 and text
    // "word" in an 8-character text, 4 + 4 = 8.
    if (offset + text.length() == completeText.length())
      // last text: check whiteSpace, nbsp...
      return breaker.canSplitAfter();
    return owner.isWrappable();
  }

  @Override
  public boolean isReplaced() {
    if (isBreakBefore() || !owner.isTextFormattingContext())
      return true;
    String completeText = owner.getTextData().getLayoutText();
    // For the last fragment the owner's own isReplaced answer is used instead of the breaker.
    if (offset + text.length() == completeText.length())
      return owner.isReplaced();
    return owner.isWrappable();
  }

  @Override
  public boolean isAnonymousBox() {
    InlineBox inlineBox = getInlineInfo();
    // An empty formatting context gives false first; a non-text context gives true; otherwise a
    // break mode or non-empty text gives true, and else a TextBreaker ending in a soft hyphen.
    if (inlineBox.isEmptyFormattingContext())
      return false;
    if (!inlineBox.isTextFormattingContext())
      return true;
    if (isBreakBefore() || (getText() != null && getText().length() > 0)) {
      return true;
    }
    return owner.getFormatter() instanceof TextBreaker && ((TextBreaker) owner.getFormatter()).isSoftHyphenEnding();
  }

  @Override
  public boolean isHidden() {
    InlineBox inlineBox = getInlineInfo();
    // True only for generated text whose formatter reports non-null generated text.
    return inlineBox.isTextFormattingContext() && inlineBox.isGeneratedContent() ? ((GeneratedText) inlineBox.getFormatter()).getGeneratedText() != null : false;
  }

  @Override
  public void setPosition(float x, float y) {
    // Generated text lays out its wrapped text at both coordinates; the fragment itself stores
    // only x, and yPos stays as it was.
    if (owner.isGeneratedContent() && owner.isTextFormattingContext())
      ((GeneratedText) owner.getFormatter()).layoutWrappedText(this, x, y);
    setXPos(x);
  }

  @Override
  public void setBreakType(PageContainerBox.BreakType breakType) {
    // Breaks the box's text just after this fragment's text: the rest goes on in the box's next part.
    parentBox = null;
    ((TextBreaker) owner.getFormatter()).breakAt(getTextOffset() + getText().length());
  }

  @Override
  public String toString() {
    return "inlineTextFragment [text: \"" + text + (isPageEnd() ? HyphenationManager.DEFAULT_CHARACTER : "") + "\", " +
        "xPos: " + xPos + ", " +
        "yPos: " + yPos + ", " +
        "width: " + width + ", " +
        "height: " + height;
  }
}
