/*
 * Computes and paints a radio button as up to three filled ellipse shapes: a background disc, a
 * border ring and a check dot, built from settable colors, border width, padding fraction and
 * size. layout() must run after the setters and before paint(), since it derives the size and
 * rebuilds all shapes from the current settings. paint() skips any part whose color or shape is
 * null and draws the dot only when checked.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

public class RadioButtonLayout {

  // Constants
  public static final int BORDER_WIDTH_DEFAULT_VALUE = 1;
  public static final int DEFAULT_WIDTH_DEFAULT_VALUE = 15;
  public static final int DEFAULT_HEIGHT_DEFAULT_VALUE = 15;


  // Fields
  private Color color;
  private Color backgroundColor;
  private Color borderColor;
  private int borderWidth = BORDER_WIDTH_DEFAULT_VALUE;
  /**
   * Fraction of width and height used as the inset of the check dot.
   */
  private float padding = .25f;
  /**
   * -1 means no preferred size, so layout() falls back to the default.
   */
  private int preferredWidth = -1;
  private int preferredHeight = -1;
  private int defaultWidth = DEFAULT_WIDTH_DEFAULT_VALUE;
  private int defaultHeight = DEFAULT_HEIGHT_DEFAULT_VALUE;

  private boolean checked;

  // Derived fields
  private int width;
  private int height;

  private Shape backgroundShape;
  private Area borderShape;
  private Shape checkShape;


  // Constructor
  public RadioButtonLayout(FormElementFormatter formatter) {
    this.color = formatter.getBlack();
  }


  // Getter/Setter
  public void setBackgroundColor(Color backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  public void setBorderColor(Color borderColor) {
    this.borderColor = borderColor;
  }

  public void setColor(Color color) {
    this.color = color;
  }

  public void setBorderWidth(int borderWidth) {
    this.borderWidth = borderWidth;
  }

  public void setPadding(float padding) {
    this.padding = padding;
  }

  public void setPreferredWidth(int preferredWidth) {
    this.preferredWidth = preferredWidth;
  }

  public int getPreferredWidth() {
    return preferredWidth;
  }

  public void setPreferredHeight(int preferredHeight) {
    this.preferredHeight = preferredHeight;
  }

  public int getPreferredHeight() {
    return preferredHeight;
  }

  public void setDefaultWidth(int defaultWidth) {
    this.defaultWidth = defaultWidth;
  }

  public void setDefaultHeight(int defaultHeight) {
    this.defaultHeight = defaultHeight;
  }

  public void setChecked(boolean checked) {
    this.checked = checked;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }


  // Layout/Paint
  public void layout() {
    // A preferred size wins; otherwise the default is used.
    width = preferredWidth != -1 ? preferredWidth : defaultWidth;
    height = preferredHeight != -1 ? preferredHeight : defaultHeight;

    // Create shapes
    backgroundShape = new Ellipse2D.Float(borderWidth, borderWidth, width - (borderWidth << 1), height - (borderWidth << 1));

    // The background disc is inset by borderWidth on each side, so for 15x15 with width 1 it is
    // 13x13 at (1,1); the ring is the full ellipse minus that disc, and a border width of 0 leaves
    // it empty.
    borderShape = new Area(new Ellipse2D.Float(0, 0, width, height));
    borderShape.subtract(new Area(backgroundShape));

    // For 15x15, padding 0.25 and border 1, round(3.75) = 4 beats 2, so the dot is 7x7 at (4,4);
    // the floor of borderWidth + 1 keeps the dot clear of the ring.
    int x = Math.max(borderWidth + 1, Math.round(padding * width));
    int y = Math.max(borderWidth + 1, Math.round(padding * height));
    checkShape = new Ellipse2D.Float(x, y, width - (x << 1), height - (y << 1));
  }

  /**
   * Painted in order background, ring, dot, so the dot sits on top.
   */
  public void paint(Graphics2D g2d) {
    if ((backgroundColor != null) && (backgroundShape != null)) {
      g2d.setColor(backgroundColor);
      g2d.fill(backgroundShape);
    }

    if ((borderColor != null) && (borderShape != null)) {
      g2d.setColor(borderColor);
      g2d.fill(borderShape);
    }

    if (checked && (color != null) && (checkShape != null)) {
      g2d.setColor(color);
      g2d.fill(checkShape);
    }
  }

}
