package com.dallator.xml.core.view.decoration;

import java.awt.Graphics2D;

/**
 * One piece of a laid out text: a glyph run or a decoration shape, with its bounds in the
 * coordinates it paints in.
 */
public abstract class DecorationShape {

  public abstract float getMinX();

  public abstract float getMinY();

  public abstract float getMaxX();

  public abstract float getMaxY();

  /** True for a shape (line, box, marker), false for text. */
  public abstract boolean isShape();

  public abstract void paint(Graphics2D g);
}
