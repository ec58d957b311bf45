/*
 * Adapts a gradient descriptor to the loaded-image interface used when painting a box. It reports
 * no intrinsic size, no rendered image and no opacity. draw fills exactly the requested rectangle
 * with the descriptor's paint for those bounds. The box view serves only to reach the log when
 * building or filling the paint runs out of memory.
 */
package com.dallator.xml.core.view.css.gradient;

import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.image.LoadedImage;

import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.awt.image.RenderedImage;

public final class GradientRenderer implements LoadedImage {

  private final BlockBox boxView;

  private final GradientDescriptor gradient;

  public GradientRenderer(BlockBox boxView, GradientDescriptor gradient) {
    if (boxView == null) {
      throw new IllegalArgumentException("box view may not be null");
    }
    if (gradient == null) {
      throw new IllegalArgumentException("gradient descriptor may not be null");
    }
    this.boxView = boxView;
    this.gradient = gradient;
  }

  @Override
  public boolean isOpaque() {
    return false;
  }

  @Override
  public boolean isDisplayable() {
    return false;
  }

  @Override
  public float getWidth2() {
    // A width of -1 is returned because the gradient has no size of its own; it is drawn at
    // whatever size draw receives.
    return -1;
  }

  @Override
  public float getHeight2() {
    return -1;
  }

  @Override
  public RenderedImage getRenderedImage() {
    return null;
  }

  @Override
  public void draw(Graphics2D g, float x, float y, float width, float height) {
    try {
      Paint paint = gradient.getPaint(x, y, width, height);
      // A null paint, as LinearGradient returns when there are no stops, leaves the area
      // unpainted.
      if (paint != null) {
        g.setPaint(paint);
        Shape shape = new Rectangle2D.Float(x, y, width, height);
        g.fill(shape);
      }
    } catch (OutOfMemoryError e) {
      ViewRoot viewRoot = boxView.getViewRoot();
      if (viewRoot != null) {
        viewRoot.getLog().warning("Gradient consumes too much memory and will be ignored");
      }
    }
  }
}
