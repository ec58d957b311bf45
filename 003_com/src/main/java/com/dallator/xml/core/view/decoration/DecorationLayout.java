package com.dallator.xml.core.view.decoration;

import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.text.AttributedString;

/**
 * One text to paint with its decorations: the attributed text, its position and the settings of
 * its line. Each change invalidates the layout, which the owning DecoratedTextLayout redoes on the
 * next access to the bounds or on painting. NaN stands for an unset position.
 */
public final class DecorationLayout {

  private final DecoratedTextLayout owner;
  private boolean valid;

  AttributedString text;
  FontRenderContext fontRenderContext;
  AffineTransform transform;

  /** origin of the text: start x and baseline y */
  float x;
  float y;
  private float baselineOffset;
  /** baselines of the lines when they differ from the text's, else NaN */
  float underlineShift = Float.NaN;
  float strikethroughShift = Float.NaN;
  float overlineShift = Float.NaN;
  /** top and bottom of the line box the background spans, NaN for the font's ascent/descent */
  float lineTop = Float.NaN;
  float lineBottom = Float.NaN;
  /** where the first/last group reaches when it continues beyond the text */
  float leftLimit = Float.NaN;
  float rightLimit = Float.NaN;
  boolean backgroundStart;
  boolean backgroundEnd;
  boolean underlineStart;
  boolean underlineEnd;
  boolean overlineStart;
  boolean overlineEnd;
  boolean strikethroughStart;
  boolean strikethroughEnd;

  boolean perGlyph;
  private boolean useTextLayout;
  /** The whitespace that ends the text is left out (the line breaks after it). */
  boolean removeLastWhitespace;

  DecorationShape[] shapes;
  Rectangle2D bounds;

  DecorationLayout(DecoratedTextLayout owner) {
    this.owner = owner;
  }

  private void invalidate() {
    valid = false;
  }

  public void setText(AttributedString text) {
    this.text = text;
    invalidate();
  }

  public void setRenderContext(FontRenderContext fontRenderContext, AffineTransform transform) {
    this.fontRenderContext = fontRenderContext;
    this.transform = transform;
    invalidate();
  }

  public void setContext(FontRenderContext fontRenderContext, AffineTransform transform) {
    setRenderContext(fontRenderContext, transform);
  }

  public void setX(float x) {
    this.x = x;
    invalidate();
  }

  public float getX() {
    return x;
  }

  /** Sets the top of the text; its baseline lies the baseline offset (see setBaseline) below. */
  public void setY(float y) {
    this.y = y + baselineOffset;
    invalidate();
  }

  public float getY() {
    return y;
  }

  /**
   * Sets the baseline's distance below the top that setY gives (the baseline y until then); the
   * line decorations follow it again, dropping their own baselines given before.
   */
  public void setBaseline(float baseline) {
    baselineOffset = baseline;
    y = baseline;
    underlineShift = Float.NaN;
    strikethroughShift = Float.NaN;
    overlineShift = Float.NaN;
    invalidate();
  }

  public void setUnderline(float baseline) {
    underlineShift = baseline;
    invalidate();
  }

  public void setOverline(float baseline) {
    overlineShift = baseline;
    invalidate();
  }

  public void setLineThrough(float baseline) {
    strikethroughShift = baseline;
    invalidate();
  }

  public void setTop(float top) {
    lineTop = top;
    invalidate();
  }

  public void setLineTop(float top) {
    setTop(top);
  }

  public void setBottom(float bottom) {
    lineBottom = bottom;
    invalidate();
  }

  public void setLineBottom(float bottom) {
    setBottom(bottom);
  }

  public void setLeft(float left) {
    leftLimit = left;
    invalidate();
  }

  public void setLeftLimit(float left) {
    setLeft(left);
  }

  public void setRight(float right) {
    rightLimit = right;
    invalidate();
  }

  public void setRightLimit(float right) {
    setRight(right);
  }

  /** The background reaches the left limit. */
  public void setHasLeft(boolean value) {
    backgroundStart = value;
    invalidate();
  }

  /** The background reaches the right limit. */
  public void setHasNeighbours(boolean value) {
    backgroundEnd = value;
    invalidate();
  }

  public void setLeftBackgroundOmitted(boolean value) {
    setHasLeft(value);
  }

  public void setRightBackgroundOmitted(boolean value) {
    setHasNeighbours(value);
  }

  /*
   * Border, padding and margin of a side that continues (box-decoration-break: slice). A decoration
   * layout paints the text, its background and its lines only, never a box edge, so nothing here
   * acts on these: the side's background and lines are omitted by the calls above.
   */
  public void setLeftBorderOmitted(boolean value) {
  }

  public void setRightBorderOmitted(boolean value) {
  }

  public void setLeftPaddingOmitted(boolean value) {
  }

  public void setRightPaddingOmitted(boolean value) {
  }

  public void setLeftMarginOmitted(boolean value) {
  }

  public void setRightMarginOmitted(boolean value) {
  }

  /** The underline continues from the left limit. */
  public void setJoinedStart(boolean value) {
    underlineStart = value;
    invalidate();
  }

  /** The underline continues to the right limit. */
  public void setJoinedStartAlt(boolean value) {
    underlineEnd = value;
    invalidate();
  }

  /** The overline continues from the left limit. */
  public void setJoinedEnd(boolean value) {
    overlineStart = value;
    invalidate();
  }

  /** The overline continues to the right limit. */
  public void setJoinedEndAlt(boolean value) {
    overlineEnd = value;
    invalidate();
  }

  /** Every line decoration continues from the left limit. */
  public void setLeftDecorationOmitted(boolean value) {
    underlineStart = overlineStart = strikethroughStart = value;
    invalidate();
  }

  /** Every line decoration continues to the right limit. */
  public void setRightDecorationOmitted(boolean value) {
    underlineEnd = overlineEnd = strikethroughEnd = value;
    invalidate();
  }

  /** Glyphs are placed one by one (used only while the owner is hinted). */
  public void setFractionalMetrics(boolean value) {
    perGlyph = value;
    invalidate();
  }

  public void setRemoveLastWhitespace(boolean value) {
    removeLastWhitespace = value;
    invalidate();
  }

  /** Text is shaped and drawn through a TextLayout (ligatures, hyphenation shaping). */
  public void setHyphenate(boolean value) {
    useTextLayout = value;
    invalidate();
  }

  public boolean isUseTextLayout() {
    return useTextLayout;
  }

  private void layout() {
    if (!valid) {
      owner.layout(this);
      valid = true;
    }
  }

  public Rectangle2D getBounds() {
    layout();
    return bounds;
  }

  public void paint(Graphics2D g) {
    layout();
    for (DecorationShape shape : shapes) {
      owner.paintPiece(shape, g);
    }
  }

  public void draw(Graphics2D g) {
    paint(g);
  }
}
