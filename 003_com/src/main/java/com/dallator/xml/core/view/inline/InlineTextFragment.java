package com.dallator.xml.core.view.inline;

import com.dallator.util.ClassNames;
import com.dallator.util.TextUtils;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.view.layout.InlineWhiteSpaceCollapser;
import com.dallator.xml.core.view.hyphenation.HyphenationProperties;

/**
 * A text fragment of an inline text box.
 *
 */
public final class InlineTextFragment extends AbstractLayoutBox {

  private LineBox textLayout;
  /**
   * The height of this fragment.
   */
  protected float height;
  private float xPosition;
  private float yPosition;
  private float width;
  private float baseOffset;
  private String text;
  private LayoutBox.BreakKind breakType;
  private boolean hyphenated;
  private int textOffset;
  private boolean trimTrailingChar;
  private boolean endsLine;
  private byte bidiLevel;
  
  /**
   * Creates a new instance.
   *
   * @param owner the owner box
   */
  public InlineTextFragment(InlineTextBox owner) {
    super(owner);
  }

  /**
   * Returns the sub fragment, which a text fragment does not have.
   * 
   * @return <code>null</code>
   */
  @Override
  public LayoutBox getSubFragment() {
    return null;
  }

  /**
   * Returns the container of this fragment.
   * 
   * @return the container
   */
  public InlineTextBox getContainer() {
    return getOwner();
  }

  /**
   * Returns the line box that is assigned to this inline element.
   * 
   * @return the line box; may be <code>null</code> if not yet assigned
   */
  @Override
  public LineBox getLineBreakState() {
    return textLayout;
  }

  /**
   * Sets the line layout.
   * 
   * @param layout the line layout; may be <code>null</code> for discarding the line
   */
  @Override
  public void setLine(LineBox layout) {
    textLayout = layout;
  }

  /**
   * Returns the text of this fragment without a trailing hyphen.
   * 
   * @return the text, may be <code>null</code>
   * @see #setTextLayout(int, String, LayoutBox.BreakKind, boolean, boolean, boolean, byte)
   */
  @Override
  public String getText() {
    return text;
  }

  private String lastText;
  
  /**
   * Returns the raw text value of this box.
   * 
   * @return the text, may be <code>null</code> if no text has been set
   */
  @Override
  public String getRawText() {
    return lastText;
  }
  
  /**
   * Sets the raw text. If the text ends with a space, the word spacing is added as trailing spacing.
   * 
   * @param text the new text, may be <code>null</code>
   */
  @Override
  public void setRawText(String text) {
    // Runs only when the text changes. Trailing spacing takes the word spacing when that is
    // non-zero and the last character is a space or no-break space.
    if (!ClassNames.isEqual(lastText, text)) {
      lastText = text;
      trailingSpacing = 0;
      float wordSpacing = getOwner().getTextMetricsOrCreate().getWordSpacing();
      if (wordSpacing != 0 && !TextUtils.isEmpty(lastText)) {
        char lastChar = lastText.charAt(lastText.length() - 1);
        if (InlineWhiteSpaceCollapser.isSpaceOrNbsp(lastChar)) {
          trailingSpacing = wordSpacing;
        }
      }
    }
  }

  @Override
  public void setText(int start, String text) {
    // Keeps the current break kind, flags and bidi level; only the start offset and text change.
    setTextLayout(start, text, breakType, trimTrailingChar, endsLine, hyphenated, bidiLevel);
  }

  @Override
  public void setTextLayout(int start, String text, LayoutBox.BreakKind breakType, boolean trimTrailingChar,  boolean endsLine, boolean hyphenated, byte bidiLevel) {
    // The field keeps the text without the hyphen; the hyphen is appended to the local copy only.
    this.text = text;
    this.textOffset = start;
    // The builder is dropped and recreated only for non-empty text, so getStyle returns null for
    // empty text.
    this.attributedText = null;
    this.breakType = breakType;
    this.trimTrailingChar = trimTrailingChar;
    this.endsLine = endsLine;
    this.hyphenated = hyphenated;
    this.bidiLevel = bidiLevel;
    if (hyphenated) {
      // A hyphenated null text becomes just the hyphen string.
      if (text == null) text = "";
      text += getOwner().getPseudoContent().resolveHyphenCharacter(font);
    }
    int l = text.length();
    if (l > 0) {
      if (attributedText == null) {
        attributedText = new AttributedTextBuilder(this);
      }
      attributedText.setText(text);
      // The builder gets the full text, while the width below is measured without the last
      // character. For example "ab " is attributed as "ab " but measured as "ab".
      if (trimTrailingChar) {
        text = text.substring(0, l - 1);
      }
    }
    // A lone combining character takes no width of its own.
    if (text.length() == 1 && TextUtils.isCombiningAt(text, 0)) {
      updateWidth(0f);
    }
    else {
      updateWidth(getOwner().getTextMetricsOrCreate().getTextWidthWith(text, font, false));
    }
  }
  
  /**
   * Returns the index relative to the start of the text.
   * 
   * @return the local offset
   */
  @Override
  public int getStartOffset() {
    return textOffset;
  }

	protected AttributedTextBuilder attributedText;

  /**
   * Returns the cached attributed text of this inline.
   * 
   * @return the attributed text; <code>null</code> if the text is empty
   * @see #setTextLayout(int, String, LayoutBox.BreakKind, boolean, boolean, boolean, byte)
   */
  @Override
  public AttributedTextBuilder getOffsetMapping() {
    return attributedText;
  }

  @Override
  public float getWidth() {
    return width;
  }

  private void updateWidth(float newWidth) {
    width = adjustForBorders(newWidth);
  }

  private float trailingSpacing;

  /**
   * Returns the content width of this object, including the trailing word spacing if the
   * text ends with a space.
   * 
   * @return the content width
   */
  @Override
  public float getWidthWithHyphen() {
    float result = getWidth();
    // Trailing spacing is only added to a fragment that has width or a non-empty label.
    if (trailingSpacing != 0 && (result > 0.0f || getText().length() > 0)) {
      result += trailingSpacing;
    }
    return result;
  }

  @Override
  public float getHeight() {
    return getOwner().getHeight();
  }

  @Override
  public float getContentWidth2() {
    return getOwner().getContentWidth2();
  }

  @Override
  public void setTrailingSpace(float trailing) {
    baseOffset = trailing;
  }
  
  @Override
  public float getTrailingSpace() {
    return baseOffset;
  }

  @Override
  public void setHorizontalOffset(float xPos) {
    // The owner is only invalidated when the position actually changes.
    if (xPosition != xPos) {
      getOwner().invalidate();
    }
    xPosition = xPos;
  }

  @Override
  public float getHorizontalOffset() {
    return xPosition;
  }

  @Override
  public void setVerticalOffset(float yPos) {
    if (yPosition != yPos) {
      getOwner().invalidate();
    }
    yPosition = yPos;
  }

  @Override
  public float getVerticalOffset() {
    return yPosition;
  }
  
  @Override
  public float getBottom() {
    return getOwner().getBottom();
  }
  
  @Override
  public boolean isEmptyBox() {
    return getOwner().isEmpty();
  }
  
  /**
   * The getters from here report the values stored by setPropertyFlags under these names.
   */
  @Override
  public LayoutBox.BreakKind getBreakOptions() {
    return breakType;
  }

  @Override
  public final boolean hasBreakOptions() {
    return breakType != null;
  }
  
  @Override
  public boolean isRemoveLastWs() {
    return trimTrailingChar;
  }
  
  @Override
  public boolean isRemoveSoftHyphen() {
    return endsLine;
  }
  
  @Override
  public boolean isAddHyphen() {
    return hyphenated;
  }
  
  private RenderableFont font;
  
  @Override
  public RenderableFont getLocale() {
    return font;
  }

  @Override
  public void setLocale(RenderableFont color) {
    font = color;
  }

  @Override
  public byte getBidiLevel() {
    return bidiLevel;
  }
  
  @Override
  public void setBidiLevel(byte kind) {
    this.bidiLevel = kind;
  }

  @Override
  public boolean isLtrDirection() {
    // True for even bidi levels such as 0 and 2; odd levels give false.
    return bidiLevel % 2 == 0;
  }

  @Override
  public boolean hasBreakAfter3() {
    if (!getOwner().isTextBox()) return true;
    TextWrapper renderer = (TextWrapper)getOwner().getLayoutNode();
    // The first fragment of the text asks the renderer; later ones follow the owner's wrap
    // setting.
    if (textOffset == 0) {
      return renderer.canBreak();
    }
    return getOwner().allowsWrap();
  }

  @Override
  public boolean hasBreakBefore3() {
    if (hasBreakOptions() || !getOwner().isTextBox()) return true;
    TextWrapper renderer = (TextWrapper)getOwner().getLayoutNode();
    String text = getOwner().getPseudoContent().getLeadingTextWithLoad();
    // True for the last fragment, whose offset plus length reaches the end of the owner's leading
    // text. For example, offset 6 and length 4 in a text of 10.
    if ((this.textOffset + this.text.length()) == text.length()) {
      return renderer.isEmpty();
    }
    return getOwner().allowsWrap();
  }

  @Override
  public boolean startsAtWordBoundary() {
    if (hasBreakOptions() || !getOwner().isTextBox()) return true;
    String text = getOwner().getPseudoContent().getLeadingTextWithLoad();
    if ((textOffset + this.text.length()) == text.length()) {
      return getOwner().startsAtWordBoundary(); 
    }
    return getOwner().allowsWrap();
  }

  @Override
  public boolean isRenderable2() {
    InlineTextBox box = getOwner();
    if (box.isEmpty()) return false;
    if (!box.isTextBox()) return true;
    return hasBreakOptions() || getText() != null && getText().length() > 0 || (getRenderer() instanceof TextWrapper && ((TextWrapper)getRenderer()).isHyphenated());
  }

  @Override
  public boolean hasPaintResult() {
    InlineTextBox box = getOwner();
    if (box.isGeneratedText()) {
      ContentGenerator generator = (ContentGenerator) box.getLayoutNode();
      return generator.getStoredText() != null;
    }
    else {
      return false;
    }
  }
  
  @Override
  public void paintText(float xPos, float min, float outerWidth) {
    // Generated text is laid out by its generator before the x position is set.
    if (getOwner().isGeneratedText()) {
      ContentGenerator generator = (ContentGenerator) getOwner().getLayoutNode();
      generator.layoutText(this, xPos, min, outerWidth);
    }
    setHorizontalOffset(xPos);
  }
  
  @Override
  public String toString() {
    // The hyphen is appended here because the stored text lacks it.
    return "inlineTextFragment"
        + " [" + "text: \"" + text + (isAddHyphen() ? HyphenationProperties.DEFAULT_HYPHEN_CHARACTER : "") + "\""
        + ", xPos: " + xPosition
        + ", yPos: " + yPosition
        + ", width: " + width
        + ", height: " + height
        + "]";

  }
}
