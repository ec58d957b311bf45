package com.dallator.xml.core.view.css.border;

import com.dallator.util.awt.Paintable;

import java.awt.Graphics;
import java.util.ArrayList;

/**
 * Holds a number of painters for (possibly several layers of) a background.
 */
public final class Background implements Paintable {
  /**
   * The background painters to paint.
   */
  private final BackgroundLayerPaint[] painters;

  /**
   * The renderer this background belongs to.
   */
  private final BorderRenderer owner;

  /**
   * Creates a new Background instance.
   *
   * @param list the painters to paint
   * @param owner the renderer this background belongs to
   */
  Background(final ArrayList list, final BorderRenderer owner) {
    // The list is copied into an array, so later changes to it do not affect painting. Every
    // element must be a BackgroundLayerPaint, or toArray throws ArrayStoreException.
    this.painters = (BackgroundLayerPaint[])
      list.toArray(new BackgroundLayerPaint[list.size()]);
    this.owner = owner;
  }

  /**
   * Returns whether this background has any layers and therefore needs to be
   * painted.
   *
   * @return true iff there are layers
   */
  public boolean hasPainters() {
    return painters.length > 0;
  }

  /**
   * Returns the renderer this background belongs to.
   *
   * @return the renderer
   */
  public BorderRenderer getOwner() {
    return owner;
  }

  @Override
  public void paint(final Graphics g) {
    // Painters run in list order, so later layers are drawn over earlier ones.
    for (int i = 0; i < painters.length; i++) {
      painters[i].paint(g);
    }
  }
}
