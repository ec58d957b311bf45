package com.dallator.xml.core.view.css.image;

import com.dallator.xml.core.view.css.ViewRoot;

import java.net.URL;

/**
 * An image decoder decodes the image data and finally produces a LoadedImage
 * object.
 *
 * @see StandardImageDecoder
 *
 */

public interface ImageDecoder {

  /**
   * Applies the decoder's algorithm to a downloaded image byte stream.
   *
   * @param url         the origin of the (already downloaded) image data
   * @param data        the (downloaded) image data
   * @param loadContext the current load context
   * @param infoSink    for reporting the image size in advance, prior to
   *                    decoding the image
   * @return the possibly still incomplete LoadedImage, or null if image
   * decoding failed
   */
  LoadedImage decode(URL url, byte[] data, ViewRoot loadContext, LazyImage.ImageInfoSink infoSink);
}
