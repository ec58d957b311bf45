package com.dallator.util.awt;

import com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi;

import javax.imageio.spi.ImageReaderSpi;

/**
 * WebP reading with the TwelveMonkeys WebP plugin.
 */
final class ReaderSpiProvider {

  private ReaderSpiProvider() {
  }

  static ImageReaderSpi createReaderSpi() {
    return new WebPImageReaderSpi();
  }
}
