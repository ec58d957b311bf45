/*
 * Describes how canvas drawing code gets paintable images from image, canvas and video elements.
 * Each getImage returns a SizedPaintable, which reports a size and draws itself through a
 * Graphics2D with a given transform. ScaledImage wraps a BufferedImage whose pixels are scale
 * times denser than its reported size. WritableSizedPaintable adds drawing-surface operations such
 * as clearing, resizing and setting the pixel size.
 */
package com.dallator.xml.replacedElements.canvas.g2d;

import com.dallator.w3c.dom.html.HTMLImageElement;
import com.dallator.xml.core.model.dom.html.HTMLCanvasElement;
import com.dallator.xml.core.model.dom.html.HTMLVideoElement;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public interface ImageProvider {

  public interface SizedPaintable {
    void paint(Graphics2D g, AffineTransform transform);
    BufferedImage getBufferedImage();
    int getWidth();
    int getHeight();
    SizedPaintable createSnapshot();
  }

  public static final class ScaledImage implements SizedPaintable {

    private final BufferedImage image;
    /**
     * Backing-image pixels per reported unit. getWidth and getHeight divide by it with integer
     * division, so a 301-pixel image at scale 2 reports 150.
     */
    private final int scale;


    private ScaledImage(BufferedImage image, int scale) {
      super();
      this.image = image;
      this.scale = scale;
    }

    public void paint(Graphics2D g, AffineTransform transform) {
      // The caller's transform is scaled in place; a null one is replaced by identity. For
      // example, scale 2 gives factor 0.5, so a 200-pixel image draws 100 units wide.
      if (transform == null) {
        transform = new AffineTransform();
      }
      double scaleFactor = 1d/scale;
      transform.scale(scaleFactor, scaleFactor);
      g.drawImage(getBufferedImage(), transform, null);
    }

    public BufferedImage getBufferedImage() {
      return image;
    }

    public int getWidth() {
      return image.getWidth()/scale;
    }

    public int getHeight() {
      return image.getHeight()/scale;
    }

    public SizedPaintable createSnapshot() {
      // The pixels are copied into a new buffer, so later drawing on this image does not change
      // the snapshot; the scale is kept.
      return create(copyToBufferedImage(getBufferedImage()), scale);
    }

    public static BufferedImage copyToBufferedImage(Image source) {
      // The copy is always TYPE_4BYTE_ABGR, whatever type the source image has.
      BufferedImage buffer = new BufferedImage(source.getWidth(null), source.getHeight(null), BufferedImage.TYPE_4BYTE_ABGR);
      Graphics g = buffer.getGraphics();
      g.drawImage(source, 0, 0, null);
      g.dispose();
      return buffer;
    }

    public static SizedPaintable create(Image source, int scale) {
      // A null source gives null. A BufferedImage source is wrapped without copying, so the caller
      // and the ScaledImage share its pixels.
      if (source != null) {
        BufferedImage bufferedImage;
        if (source instanceof BufferedImage) {
          bufferedImage = (BufferedImage)source;
        } else {
          bufferedImage = copyToBufferedImage(source);
        }
        return new ScaledImage(bufferedImage, scale);
      }
      return null;
    }

    public static SizedPaintable create(Image source) {
      return create(source, 1);
    }

  }


  public interface WritableSizedPaintable extends SizedPaintable {
    boolean isRaster();
    Graphics2D getGraphics2D();
    void clear();
    void resetG2dTransform();
    void setWidth(int width);
    void setHeight(int height);
    void setPixelSize(int pixelSize);
    int getPixelSize();
    BufferedImage getBufferedImageScaledDown();
    void clear(Rectangle2D rcFillRegion, Shape hardwareClip);
  }

  SizedPaintable getImage(HTMLImageElement imageElement);
  SizedPaintable getImage(HTMLCanvasElement imageElement);
  SizedPaintable getImage(HTMLVideoElement videoElement);
}
