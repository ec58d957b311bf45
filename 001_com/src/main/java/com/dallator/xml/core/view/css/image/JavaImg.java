/*
 * Adapts a non-null java.awt.Image to the Image interface: both sizes are always reported as
 * intrinsic and read from the AWT image, and draw scales it into the target rectangle.
 */
package com.dallator.xml.core.view.css.image;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;

/**
 * A java.awt.Image based Image implementation.
 */
public class JavaImg implements Image {

  private final java.awt.Image image;

  public JavaImg(final java.awt.Image image) {
    if (image == null) {
      throw new IllegalArgumentException("image may not be null");
    }
    this.image = image;
  }

  @Override
  public boolean hasIntrinsicWidth() {
    return true;
  }

  @Override
  public boolean hasIntrinsicHeight() {
    return true;
  }

  @Override
  public int getIntrinsicWidth() {
    return image.getWidth(null);
  }

  @Override
  public int getIntrinsicHeight() {
    return image.getHeight(null);
  }

  @Override
  public void draw(final Graphics2D g, final float x, final float y, final float width, final float height) {
    final AffineTransform transform = new AffineTransform();
    transform.translate(x, y);
    // Float division, e.g. a 100 by 50 image drawn at 50 by 50 scales by 0.5 and 1.
    transform.scale(width / image.getWidth(null), height / image.getHeight(null));
    g.drawImage(image, transform, null); // use null if observer's not usable
  }

  public java.awt.Image getJavaImage() {
    return image;
  }
}
