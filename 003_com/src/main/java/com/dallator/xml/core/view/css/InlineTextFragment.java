package com.dallator.xml.core.view.css;

import com.dallator.util.SystemUtils;
import com.dallator.util.StringUtils;
import com.dallator.util.font.TextFont;
import com.dallator.xml.core.view.css.block.GeneratedContentFormatter;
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
  private float extraWidth = 0f;
  private float leading;
  private float width;

  protected float height;
  protected StyledText textLayout;
  private LineLayout.ForceMode breakMode;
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
  public InlineBox getFormattingContext() {
    return getInlineBox();
  }

  @Override
  public LineBox getFont() {
    return font;
  }

  @Override
  public void setFont(LineBox font) {
    this.font = font;
  }

  @Override
  public String getText() {
    return text;
  }

  @Override
  public String getRawText() {
    return rawText;
  }

  /**
   * The word spacing is added only when the raw text ends in a space or nbsp. extraWidth is not
   * cleared when the text later changes.
   */
  @Override
  public void setRawText(String value) {
    if (!SystemUtils.areEqual(rawText, value)) {
      rawText = value;
      float lb = box.getFontData().getWordSpacing();
      if (lb != 0)
        if (!StringUtils.isEmpty((CharSequence) rawText) && CssWhitespaceCursor.isSpaceOrNbsp(rawText.charAt(rawText.length() - 1)))
          extraWidth = lb;
    }
  }

  @Override
  public void setTextFragment(int offset, String text) {
    // Keeps the current break, trim, end-of-line, hyphen and bidi settings and only replaces
    // offset and text.
    initTextFragment(offset, text, breakMode, trimsLast, endOfLine, hyphenated, bidiLevel);
  }

  @Override
  public void initTextFragment(int offset, String newText, LineLayout.ForceMode breakMode, boolean trimsLast, boolean endOfLine, boolean hyphenated, byte bidiLevel) {
    this.text = newText;
    this.offset = offset;
    // The layout is dropped so a stale layout is never kept for empty display text.
    this.textLayout = null;
    this.breakMode = breakMode;
    this.trimsLast = trimsLast;
    this.endOfLine = endOfLine;
    this.hyphenated = hyphenated;
    this.bidiLevel = bidiLevel;

    String displayText = newText;
    // The hyphen character is part of the measured and laid-out text but not of text itself.
    if (hyphenated) {
      if (displayText == null)
        displayText = "";
      displayText = displayText + box.getHyphenCharacter();
    }
    int textLength = displayText.length();
    if (textLength > 0) {
      if (textLayout == null)
        textLayout = new StyledText(this);
      textLayout.setText(displayText);
      // The layout keeps the full text. Only the measured width excludes the trimmed last
      // character.
      if (trimsLast)
        displayText = displayText.substring(0, textLength - 1);
    }
    if (displayText.length() == 1 && StringUtils.isCombiningMark(displayText, 0))
      // This happens, if the CSS white space processing trims or retains a single, combining mark.
      computeWidth(0);
    else {
      float measuredWidth = box.getFontData().measureText(displayText, textMeasure, false);
      computeWidth(measuredWidth);
    }
  }

  @Override
  public int getOffset() {
    return offset;
  }

  @Override
  public StyledText getTextLayout() {
    return textLayout;
  }

  @Override
  public float getTextWidth() {
    return width;
  }

  private void computeWidth(float realWidth) {
    width = normalizeWidth(realWidth);
  }

  @Override
  public float getAdjustedWidth() {
    float width = getTextWidth();
    // Extra word spacing applies only to fragments with width or text, so empty fragments stay
    // zero wide.
    if (extraWidth != 0f && (width > 0 || getText().length() > 0))
      width += extraWidth;
    return width;
  }

  @Override
  public float getAscent() {
    return box.getAscent();
  }

  @Override
  public float getDescent() {
    return box.getDescent();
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
    // Absolute positions are invalidated only on a real change. The same holds for setYPos.
    if (this.xPos != xPos) {
      box.invalidateAbsolutePosition();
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
      box.invalidateAbsolutePosition();
    }
    this.yPos = yPos;
  }

  @Override
  public float getYPos() {
    return yPos;
  }

  @Override
  public float getBaseline() {
    return box.getBaseline();
  }

  @Override
  public boolean isEmptyContext() {
    return getInlineBox().isEmptyFormattingContext();
  }

  @Override
  public LineLayout.ForceMode getBreakMode() {
    return breakMode;
  }

  @Override
  public final boolean hasBreakMode() {
    return breakMode != null;
  }

  @Override
  public boolean isTrimmingLast() {
    return trimsLast;
  }

  @Override
  public boolean isEndOfLine() {
    return endOfLine;
  }

  @Override
  public boolean isHyphenated() {
    return hyphenated;
  }

  @Override
  public TextFont getTextMeasure() {
    return textMeasure;
  }

  @Override
  public void setTextMeasure(TextFont textMeasure) {
    this.textMeasure = textMeasure;
  }

  @Override
  public byte getBidiLevel() {
    return bidiLevel;
  }

  @Override
  public void setBidiLevel(byte newBidiLevel) {
    bidiLevel = newBidiLevel;
  }

  @Override
  public boolean isLeftToRightTextDirection() {
    // Even bidi levels are left-to-right, odd levels right-to-left.
    return (bidiLevel % 2) == 0;
  }

  @Override
  public boolean canBreakBefore() {
    if (!box.isTextFormattingContext())
      return true;
    TextBreaker breaker = (TextBreaker) box.getFormatter();
    // Only the fragment at offset 0 checks the start of the whole text. Inner fragments use the
    // box's inside-break rule.
    if (offset == 0)
      // first text: check whiteSpace, nbsp...
      return breaker.canBreakAtStart();
    return box.canBreakInside();
  }

  @Override
  public boolean canBreakAfter() {
    if (hasBreakMode() || !box.isTextFormattingContext())
      return true;
    TextBreaker breaker = (TextBreaker) box.getFormatter();
    String completeText = box.getTextData().getText();
    // This fragment reaches the end of the box's full text, so the end-of-text rule applies.
    if (offset + text.length() == completeText.length())
      // last text: check whiteSpace, nbsp...
      return breaker.canBreakAtEnd();
    return box.canBreakInside();
  }

  @Override
  public boolean isEndBreakable() {
    if (hasBreakMode() || !box.isTextFormattingContext())
      return true;
    String completeText = box.getTextData().getText();
    if (offset + text.length() == completeText.length())
      return box.isEndBreakable();
    return box.canBreakInside();
  }

  @Override
  public boolean hasVisibleContent() {
    InlineBox inlineBox = getInlineBox();
    if (inlineBox.isEmptyFormattingContext())
      return false;
    if (!inlineBox.isTextFormattingContext())
      return true;
    if (hasBreakMode() || (getText() != null && getText().length() > 0)) {
      return true;
    }
    // A fragment without text can still be visible when the break ends on a soft hyphen.
    return getFormatter() instanceof TextBreaker && ((TextBreaker) getFormatter()).isSoftHyphenEnding();
  }

  @Override
  public boolean hasGeneratedText() {
    InlineBox inlineBox = getInlineBox();
    return inlineBox.isTextFormattingContext() && inlineBox.isGeneratedContent() ? ((GeneratedContentFormatter) inlineBox.getFormatter()).getGeneratedText() != null : false;
  }

  @Override
  public void setPosition(float x, float y) {
    if (box.isGeneratedContent() && box.isTextFormattingContext())
      ((GeneratedContentFormatter) box.getFormatter()).placeFragment(this, x, y);
    setXPos(x);
  }

  @Override
  public void resetAfterReflow(PageContainerBox.BreakType breakType) {
    // Rewinds the breaker to just after this fragment's text.
    reflowState = null;
    ((TextBreaker) box.getFormatter()).resetTo(getOffset() + getText().length());
  }

  @Override
  public String toString() {
    return "inlineTextFragment [text: \"" + text + (isHyphenated() ? HyphenationManager.DEFAULT_CHARACTER : "") + "\", " +
        "xPos: " + xPos + ", " +
        "yPos: " + yPos + ", " +
        "width: " + width + ", " +
        "height: " + height;
  }
}
