package com.dallator.xml.core.view.css;

import java.awt.Rectangle;

/**
 * Receives a bounds rectangle.
 */
public interface BoundsConsumer {
  /**
   * Receives one bounds rectangle.
   */
  public void accept(Rectangle rect);
}
