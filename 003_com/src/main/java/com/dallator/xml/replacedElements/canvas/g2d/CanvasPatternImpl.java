package com.dallator.xml.replacedElements.canvas.g2d;

import com.dallator.w3c.dom.html.HTMLImageElement;
import com.dallator.xml.core.model.dom.html.HTMLCanvasElement;
import com.dallator.xml.core.model.dom.html.HTMLVideoElement;

import java.awt.Color;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;

/**
 * Implementation of a pattern, based on an image, a canvas, or a video.
 * <br>
 * It is returned by the CanvasRenderingContext2D.createPattern() method.
 */
final class CanvasPatternImpl implements CanvasPattern {

  /** Private Fields. */
  private final CanvasContext2D context;

  /**
   * Set once at construction; null when the context has no image provider or the provider returns
   * no image.
   */
  private final ImageProvider.SizedPaintable image;
  private Paint paint;

  /**
   * Public Constructor.
   *
   * @param context (CanvasContext2D) The context
   * @param htmlImageElement (HTMLImageElement) HTML img element
   * @param repetition (String) Tiling repetition (currently ignored)
   */
  public CanvasPatternImpl(CanvasContext2D context, HTMLImageElement htmlImageElement, String repetition) {
    // Must be assigned before loadImage, which reads the image provider from the context.
    this.context = context;
    image = loadImage(htmlImageElement);
  }

  /**
   * Public Constructor.
   *
   * @param context (CanvasContext2D) The context
   * @param htmlCanvasElement (HTMLCanvasElement) HTML canvas element
   * @param repetition (String) Tiling repetition (currently ignored)
   */
  public CanvasPatternImpl(CanvasContext2D context, HTMLCanvasElement htmlCanvasElement, String repetition) {
    this.context = context;
    image = loadImage(htmlCanvasElement);
  }

  /**
   * Public Constructor.
   *
   * @param context (CanvasContext2D) The context
   * @param htmlVideoElement (HTMLVideoElement) HTML video element
   * @param repetition (String) Tiling repetition (currently ignored)
   */
  public CanvasPatternImpl(CanvasContext2D context, HTMLVideoElement htmlVideoElement, String repetition) {
    this.context = context;
    image = loadImage(htmlVideoElement);
  }

  /**
   * Built on first use and reused after that; the image never changes after construction.
   */
  Paint getPaint() {
    if (paint == null) {
      paint = createPaint();
    }
    return paint;
  }

  /**
   * One tile spans the image's full size at the origin, so a 40x30 image repeats every 40 units
   * across and 30 down; the repetition argument has no effect.
   */
  private Paint createPaint() {
    // TODO: support repetition
    if (image == null) {
      return new Color(0, 0, 0, 0);
    }
    return new TexturePaint(image.getBufferedImage(), new Rectangle2D.Double(0d, 0d, image.getWidth(), image.getHeight()));
  }

  private ImageProvider.SizedPaintable loadImage(final HTMLImageElement htmlElement) {
    ImageProvider imageProvider = context.getImageProvider();
    return imageProvider != null ? snapshotImage(imageProvider.getImage(htmlElement)) : null;
  }

  private ImageProvider.SizedPaintable loadImage(final HTMLCanvasElement htmlElement) {
    ImageProvider imageProvider = context.getImageProvider();
    return imageProvider != null ? snapshotImage(imageProvider.getImage(htmlElement)) : null;
  }

  private ImageProvider.SizedPaintable loadImage(final HTMLVideoElement htmlElement) {
    ImageProvider imageProvider = context.getImageProvider();
    return imageProvider != null ? snapshotImage(imageProvider.getImage(htmlElement)) : null;
  }

  /**
   * Passes a null image through unchanged; otherwise the pattern keeps the snapshot, not the
   * provider's own object.
   */
  private ImageProvider.SizedPaintable snapshotImage(ImageProvider.SizedPaintable image) {
    return image != null ? image.createSnapshot() : null;
  }

}
