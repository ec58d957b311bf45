/*
 * Holds one color for each of a border's four corners. Colors can be set one at a time, all at
 * once, by copying another instance, or by filling only the unset ones. Two queries use
 * ColorUtils.isVisible to report whether any corner would show and whether any corner would not.
 */
package com.dallator.xml.core.view.background;

import com.dallator.xml.core.color.ColorUtils;
import java.awt.Color;

public class BorderColors {
  private Color topLeftColor;
  private Color topRightColor;
  private Color bottomLeftColor;
  private Color bottomRightColor;

  public BorderColors() {
  }

  public BorderColors(Color color) {
    setAll(color);
  }

  /**
   * The arguments run counterclockwise: top-left, bottom-left, bottom-right, top-right. This
   * differs from the field order, so callers must pass them in exactly this order.
   */
  public BorderColors(Color topLeft, Color bottomLeft, Color bottomRight, Color topRight) {
    setEach(topLeft, bottomLeft, bottomRight, topRight);
  }

  public BorderColors(BorderColors colors) {
    copyFrom(colors);
  }

  public void setTopLeftColor(Color color) {
    topLeftColor = color;
  }

  public Color getTopLeftColor() {
    return topLeftColor;
  }

  public void setBottomLeftColor(Color color) {
    bottomLeftColor = color;
  }

  public Color getBottomLeftColor() {
    return bottomLeftColor;
  }

  public void setBottomRightColor(Color color) {
    bottomRightColor = color;
  }

  public Color getBottomRightColor() {
    return bottomRightColor;
  }

  public void setTopRightColor(Color color) {
    topRightColor = color;
  }

  public Color getTopRightColor() {
    return topRightColor;
  }

  public void setAll(Color color) {
    topLeftColor = color;
    topRightColor = color;
    bottomLeftColor = color;
    bottomRightColor = color;
  }

  /**
   * Uses the same counterclockwise order as the four-color constructor.
   */
  public void setEach(Color topLeft, Color bottomLeft, Color bottomRight, Color topRight) {
    topLeftColor = topLeft;
    bottomLeftColor = bottomLeft;
    bottomRightColor = bottomRight;
    topRightColor = topRight;
  }

  /**
   * A null source clears all four corners to null rather than leaving them as they were. Otherwise
   * the Color references are shared with the source, not duplicated.
   */
  public void copyFrom(BorderColors colors) {
    if (colors != null) {
      topLeftColor = colors.topLeftColor;
      topRightColor = colors.topRightColor;
      bottomLeftColor = colors.bottomLeftColor;
      bottomRightColor = colors.bottomRightColor;
    } else {
      topLeftColor = null;
      topRightColor = null;
      bottomLeftColor = null;
      bottomRightColor = null;
    }
  }

  /**
   * Stops at the first corner that ColorUtils.isVisible accepts.
   */
  public boolean hasVisibleColor() {
    return ColorUtils.isVisible(topLeftColor) ||
        ColorUtils.isVisible(bottomLeftColor) ||
        ColorUtils.isVisible(bottomRightColor) ||
        ColorUtils.isVisible(topRightColor);
  }

  /**
   * True when any corner fails ColorUtils.isVisible. A border with some visible and some invisible
   * corners therefore answers true to both this and hasVisibleColor.
   */
  public boolean hasUnsetColor() {
    return !ColorUtils.isVisible(topLeftColor) ||
        !ColorUtils.isVisible(bottomLeftColor) ||
        !ColorUtils.isVisible(bottomRightColor) ||
        !ColorUtils.isVisible(topRightColor);
  }

  /**
   * Replaces only null corners. A corner holding a non-null color that isVisible rejects keeps it,
   * even though hasUnsetColor counts that corner as unset.
   */
  public void fillMissing(Color color) {
    if (topLeftColor == null) {
      topLeftColor = color;
    }
    if (topRightColor == null) {
      topRightColor = color;
    }
    if (bottomLeftColor == null) {
      bottomLeftColor = color;
    }
    if (bottomRightColor == null) {
      bottomRightColor = color;
    }
  }

  /**
   * Builds the copy through the copy constructor instead of Object.clone.
   */
  @Override
  public Object clone() {
    return new BorderColors(this);
  }
}
