/*
 * Measures and paints one line of text inside a box made of an optional fixed content size,
 * padding and four margins. Callers set text, font, render context and sizes, then call layout()
 * to compute the content and total sizes and the text origin, and read the totals back. paint()
 * fills the background, draws an outset border when padding is positive, and draws the text
 * through a decorated text layout. The constructor takes that layout and the border painter from
 * the form element and starts with black text, a silver background and a white border. layout()
 * needs the font and render context set, and must run before paint().
 */
package com.dallator.xml.core.form;

import com.dallator.css.CssKeyword;
import com.dallator.util.TextUtils;
import com.dallator.util.font.RenderableFont;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.background.BorderColors;
import com.dallator.xml.core.view.background.BorderPainter;
import com.dallator.xml.core.view.background.BorderStyles;
import com.dallator.xml.core.view.background.PaintShapes;
import com.dallator.xml.core.view.background.PaintStyle;
import com.dallator.xml.core.view.decoration.DecoratedTextLayout;
import com.dallator.xml.core.view.decoration.DecorationLayout;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.font.TextAttribute;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;

public class TextLabel {

  private String text;
  private Color textColor;
  private RenderableFont font;
  private FontRenderContext fontRenderContext;
  private Color backgroundColor;
  private Color borderColor;
  private BorderColors border = new BorderColors();
  private int padding;
  private BorderStyles borderStyle = new BorderStyles(CssKeyword.OUTSET);
  /**
   * Margins default to 1 on every side until a setter changes them.
   */
  private int topMargin = 1, rightMargin = 1, bottomMargin = 1, leftMargin = 1;
  /**
   * Exactly -1 means "measure the text"; layout() compares with -1 alone, so any other value,
   * including other negatives, is used as the content size.
   */
  private float fixedWidth = -1, fixedHeight = -1;

  private float contentWidth;
  private float contentHeight;
  private float totalWidth;
  private float totalHeight;
  private float textX;
  private float textY;

  final DecoratedTextLayout textRenderer;
  final BorderPainter styleFactory;


  public TextLabel(FormElement element) {
    textRenderer = element.getPageContext().getLayoutContext().getDecoratedTextLayout();
    styleFactory = element.getStyle();

    setTextColor(element.getBlackColor());
    setBackgroundColor(element.getSilverColor());
    setBorderColor(element.getWhiteColor());
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setTextColor(Color textColor) {
    this.textColor = textColor;
  }

  public void setBackgroundColor(Color backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  public void setBorderColor(Color borderColor) {
    this.borderColor = borderColor;
    // One colour is set on all four sides of the outline.
    this.border.setAll(borderColor);
  }

  /**
   * Padding sits on each side of the content in layout() and is the border offset in paint(); the
   * border is drawn only when it is above 0.
   */
  public void setPadding(int padding) {
    this.padding = padding;
  }

  public void setFontRenderContext(FontRenderContext fontRenderContext) {
    this.fontRenderContext = fontRenderContext;
  }

  public void setTopMargin(int topMargin) {
    this.topMargin = topMargin;
  }

  public void setRightMargin(int rightMargin) {
    this.rightMargin = rightMargin;
  }

  public void setBottomMargin(int bottomMargin) {
    this.bottomMargin = bottomMargin;
  }

  public void setLeftMargin(int leftMargin) {
    this.leftMargin = leftMargin;
  }

  public void setFont(RenderableFont font) {
    this.font = font;
  }

  public void setFixedWidth(float fixedWidth) {
    this.fixedWidth = fixedWidth;
  }

  public float getFixedWidth() {
    return fixedWidth;
  }

  public void setFixedHeight(float fixedHeight) {
    this.fixedHeight = fixedHeight;
  }

  public float getFixedHeight() {
    return fixedHeight;
  }

  public float getContentWidth() {
    return contentWidth;
  }

  public float getContentHeight() {
    return contentHeight;
  }

  public float getTotalWidth() {
    return totalWidth;
  }

  public float getTotalHeight() {
    return totalHeight;
  }

  public void layout() {
    Rectangle2D textBounds = font.getLineBounds(text, fontRenderContext);
    LineMetrics metrics = font.getLineMetrics(text, fontRenderContext);

    if (fixedWidth != -1) {
      contentWidth = fixedWidth;
    } else {
      // Rounded up to a whole pixel: a text width of 40.3 gives 41.
      contentWidth = (int) Math.ceil(textBounds.getWidth());
    }
    // For example, content 41, padding 0 and margins 3 and 3 give a total width of 47.
    totalWidth = contentWidth + (padding * 2) + leftMargin + rightMargin;

    if (fixedHeight != -1) {
      contentHeight = fixedHeight;
    } else {
      contentHeight = (float) textBounds.getHeight();
    }
    totalHeight = contentHeight + (padding * 2) + topMargin + bottomMargin;

    // center the text inside the area left between the margins
    textX = leftMargin + (totalWidth - leftMargin - rightMargin - (float) textBounds.getWidth()) / 2;
    // The ascent is added because text is drawn from its baseline. With total height 18, margins 1
    // and 2, metrics height 15 and ascent 12, textY = 1 + (18 - 3 - 15) / 2 + 12 = 13.
    textY = topMargin + (totalHeight - topMargin - bottomMargin - metrics.getHeight()) / 2 + metrics.getAscent();
  }

  public void paint(Graphics2D graphics) {
    // Drawing goes to a copy so colour changes do not leak to the caller; the copy is disposed at
    // the end.
    Graphics2D copy = (Graphics2D) graphics.create();

    if (backgroundColor != null) {
      copy.setColor(backgroundColor);
      copy.fill(new FloatRect(0, 0, totalWidth, totalHeight));
    }

    if (borderColor != null && padding > 0) {
      PaintStyle decorationStyle = new PaintStyle();
      decorationStyle.bounds = new FloatRect(0, 0, totalWidth, totalHeight);
      decorationStyle.topOffset = padding;
      decorationStyle.rightOffset = padding;
      decorationStyle.bottomOffset = padding;
      decorationStyle.leftOffset = padding;
      decorationStyle.borders = borderStyle;
      decorationStyle.outline = border;
      // The caller's transform, not the copy's, is passed on; they are equal because nothing
      // changes the copy's transform first.
      decorationStyle.transform = graphics.getTransform();

      PaintShapes decoration = styleFactory.buildBorder(decorationStyle);
      // The border painter may return no shapes, in which case no border is drawn.
      if (decoration != null) {
        decoration.paint(copy);
      }
    }

    // Text is drawn only when font, colour and non-empty text are all present, so the background
    // and border can still appear alone.
    if (font != null && textColor != null && !TextUtils.isEmpty((CharSequence) text)) {
      AttributedString string = new AttributedString(text);
      string.addAttribute(TextAttribute.FONT, font);
      string.addAttribute(TextAttribute.FOREGROUND, textColor);

      DecorationLayout layoutState = textRenderer.createLayoutState();
      layoutState.setText(string);
      // The render context comes from the target graphics at paint time, which may differ from the
      // one layout() measured with.
      layoutState.setRenderContext(graphics.getFontRenderContext(), graphics.getTransform());
      layoutState.setX(textX);
      layoutState.setY(textY);

      layoutState.paint(copy);
    }

    copy.dispose();
  }
}
