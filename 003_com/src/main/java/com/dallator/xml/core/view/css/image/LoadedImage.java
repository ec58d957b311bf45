package com.dallator.xml.core.view.css.image;

import java.awt.Graphics2D;
import java.awt.image.RenderedImage;

/**
 * Internal extension of Image.
 *
 */
public interface LoadedImage {

  boolean isOpaque();

  boolean isDisplayable();

  float getWidth2();

  float getHeight2();

  /**
   * A negative width (as a gradient reports) means the image has no intrinsic width.
   */
  default boolean hasIntrinsicWidth() {
    return getWidth2() >= 0;
  }

  default boolean hasIntrinsicHeight() {
    return getHeight2() >= 0;
  }

  /**
   * The width part of the intrinsic ratio; 0 when the image has none.
   */
  default float getRatioWidth() {
    return hasIntrinsicWidth() && hasIntrinsicHeight() ? getWidth2() : 0;
  }

  default float getRatioHeight() {
    return hasIntrinsicWidth() && hasIntrinsicHeight() ? getHeight2() : 0;
  }

  void draw(Graphics2D g, float x, float y, float w, float h);

  /**
   * Returns a thread-safe image variant of this image.
   *
   * @return a thread-safe immutable RenderedImage variant; possibly the same
   * instance as the original or null if the image could not be loaded properly
   */
  RenderedImage getRenderedImage();

  /**
   * Marks an image that must be kept instead of being reloaded on demand.
   */
  interface Uncacheable {
  }

  /**
   *
   * @return the image metadata, or null if none is available
   */
  default ImageOrientation getMetadata() {return null;}


}
