/*
 * Decodes raw bytes with the standard ImageIO readers and wraps the result through the given
 * raster factory.
 */
package com.dallator.xml.core.view.css.image;

import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.image.RasterImage.RasterImageFactory;

import java.io.ByteArrayInputStream;
import java.net.URL;

import javax.imageio.ImageIO;

public class ImageIOLoader implements ImageDecoder {

  private final RasterImageFactory factory;

  public ImageIOLoader(RasterImageFactory factory) {
    this.factory = factory;
  }

  @Override
  public LoadedImage decode(URL originUrl, byte[] imageData, ViewRoot settings, LazyImage.ImageInfoSink imageInfoSink) {
    try {
      // For an unrecognised format ImageIO.read returns null, and the factory turns that into
      // null; any exception also yields null.
      return factory.create(ImageIO.read(new ByteArrayInputStream(imageData)), originUrl);
    } catch (Exception e) {
      return null;
    }
  }
}
