package com.dallator.xml.core.view.replaced.content;

import java.awt.Graphics2D;

/**
 * The content of a replaced element, drawn at its intrinsic size.
 * <p/>
 * It can be created by a {@link ContentFactory}.
 */
public interface ReplacedContent {

  /**
   * Painting divides the element size by these values to get the scale factors.
   */
  float getIntrinsicWidth();

  float getIntrinsicHeight();

  /**
   * This is where painting must be made.
   *
   * @param graphics graphics context.
   */
  void draw(Graphics2D graphics);
}
