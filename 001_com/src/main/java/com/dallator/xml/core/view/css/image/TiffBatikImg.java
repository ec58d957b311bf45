/*
 * Wraps a decoded Batik TIFF image. The constructor rejects a null image, and one whose color
 * model has a single color component while its sample model has four bands. It also fixes the
 * width and height from the image. draw renders the TIFF directly as a rendered image, scaled into
 * the target rectangle.
 */
package com.dallator.xml.core.view.css.image;

import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.ColorModel;
import java.awt.image.ImageProducer;
import java.awt.image.MemoryImageSource;
import java.awt.image.Raster;

import com.dallator.apache.xmlgraphics.image.codec.tiff.TIFFImage;

/**
 * A Batik TIFF based Image implementation.
 */
public class TiffBatikImg implements Image {

  private static final boolean debug = false;

  private final TIFFImage tiffImage;

  private final int width;

  private final int height;
  
  private final java.awt.Image awtImage;

  public TiffBatikImg(final TIFFImage tiffImage) {
    if (tiffImage == null) {
      throw new IllegalArgumentException("image may not be null");
    }
    // E.g. a grayscale color model over four bands is refused with IllegalArgumentException.
    if (tiffImage.getColorModel().getNumColorComponents() == 1 && tiffImage.getSampleModel().getNumBands() == 4) {
      throw new IllegalArgumentException("invalid tiff format");
    }
    this.tiffImage = tiffImage;
    this.width = tiffImage.getWidth();
    this.height = tiffImage.getHeight();
    this.awtImage = null;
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
    return width;
  }

  @Override
  public int getIntrinsicHeight() {
    return height;
  }

  /**
   * Target size divided by intrinsic size gives the scale, e.g. a 200 by 100 image drawn into 100
   * by 100 scales by 0.5 and 1.
   */
  @Override
  public void draw(final Graphics2D g, final float x, final float y, final float width, final float height) {
    final AffineTransform transform = AffineTransform.getTranslateInstance(x, y);
    transform.scale((double)width / getIntrinsicWidth(), (double)height / getIntrinsicHeight());
    if (tiffImage != null) {
      g.drawRenderedImage(tiffImage, transform);
    } else if (awtImage != null) {
      g.drawImage(awtImage, transform, null);
    }
  }

  /**
   * Reads only band 0 of every pixel into one int array and wraps it in a MemoryImageSource with
   * the image's color model, offset 0 and a scan size equal to the width. For example, a 10 by 5
   * image gives 50 samples with scan size 10.
   */
  private ImageProducer createImageProducer() {
    if (tiffImage != null) {
      ColorModel cm = tiffImage.getColorModel();
      Raster r = tiffImage.getData();
      int width = tiffImage.getWidth();
      int height = tiffImage.getHeight();
      int pixel[] = r.getSamples(0, 0, width, height, 0, (int[])null);
      return new MemoryImageSource(width, height, cm, pixel, 0, width);
    } else {
      return null;
    }
  }
}
