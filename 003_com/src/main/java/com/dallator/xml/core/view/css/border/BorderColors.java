/*
 * Holds one border color per box side, each set individually, all at once, or copied from another
 * instance. A null side means no color has been given for it. fillDefaults replaces only the null
 * sides. hasAnyColor and hasUnsetColor judge sides by PaintHelper.isVisible rather than by null.
 * So a side holding a color that isVisible rejects counts as unset there, yet fillDefaults keeps
 * it.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.util.awt.PaintHelper;

import java.awt.Color;

public class BorderColors
{
  private Color topColor;
  private Color leftColor;
  private Color rightColor;
  private Color bottomColor;

  public BorderColors()
  {
  }

  public BorderColors(Color masterReference)
  {
    setAll(masterReference);
  }

  public BorderColors(Color top, Color right, Color bottom, Color left)
  {
    setSides(top, right, bottom, left);
  }

  public BorderColors(BorderColors masterReference)
  {
    copyFrom(masterReference);
  }

  public void setTopColor(Color color)
  {
    topColor = color;
  }

  public Color getTopColor()
  {
    return topColor;
  }

  public void setRightColor(Color color)
  {
    rightColor = color;
  }

  public Color getRightColor()
  {
    return rightColor;
  }

  public void setBottomColor(Color color)
  {
    bottomColor = color;
  }

  public Color getBottomColor()
  {
    return bottomColor;
  }

  public void setLeftColor(Color color)
  {
    leftColor = color;
  }

  public Color getLeftColor()
  {
    return leftColor;
  }

  public void setAll(Color color)
  {
    topColor = color;
    leftColor = color;
    rightColor = color;
    bottomColor = color;
  }

  public void setSides(Color top, Color right, Color bottom, Color left)
  {
    topColor = top;
    rightColor = right;
    bottomColor = bottom;
    leftColor = left;
  }

  public void copyFrom(BorderColors masterReference)
  {
    // A null source clears every side to null instead of keeping the previous colors, so copying
    // from null acts as a reset.
    if (masterReference != null)
    {
      topColor = masterReference.topColor;
      leftColor = masterReference.leftColor;
      rightColor = masterReference.rightColor;
      bottomColor = masterReference.bottomColor;
    }
    else
    {
      topColor = null;
      leftColor = null;
      rightColor = null;
      bottomColor = null;
    }
  }

  public boolean hasAnyColor()
  {
    return PaintHelper.isVisible(topColor)
        || PaintHelper.isVisible(rightColor)
        || PaintHelper.isVisible(bottomColor)
        || PaintHelper.isVisible(leftColor);
  }

  /**
   * True as soon as one side fails PaintHelper.isVisible, whether it is null or holds a color that
   * the helper rejects.
   */
  public boolean hasUnsetColor()
  {
    return !PaintHelper.isVisible(topColor)
      ||!PaintHelper.isVisible(rightColor)
      ||!PaintHelper.isVisible(bottomColor)
      ||!PaintHelper.isVisible(leftColor);
  }

  /**
   * Only null sides are replaced, so colors already set are kept even when isVisible rejects them.
   */
  public void fillDefaults(Color defaultColor)
  {
    if (topColor==null)
      topColor=defaultColor;
    if (leftColor==null)
      leftColor=defaultColor;
    if (rightColor==null)
      rightColor=defaultColor;
    if (bottomColor==null)
      bottomColor=defaultColor;
  }

  @Override
  public Object clone()
  {
    // The copy constructor shares the four Color references with this instance instead of creating
    // new Color objects.
    return new BorderColors(this);
  }
}
