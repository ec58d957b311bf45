package com.dallator.util.awt;

import com.twelvemonkeys.imageio.plugins.jpeg.JPEGImageReaderSpi;
import com.twelvemonkeys.imageio.plugins.jpeg.JPEGImageWriterSpi;

import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;

/**
 * JPEG reading and writing with the TwelveMonkeys JPEG plugin.
 */
final class ReaderWriterSpiProvider {

  private ReaderWriterSpiProvider() {
  }

  static ImageReaderSpi createReaderSpi() {
    return new JPEGImageReaderSpi();
  }

  static ImageWriterSpi createWriterSpi() {
    return new JPEGImageWriterSpi();
  }
}
