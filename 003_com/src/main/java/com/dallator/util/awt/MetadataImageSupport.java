package com.dallator.util.awt;

import com.twelvemonkeys.imageio.metadata.tiff.Rational;
import com.twelvemonkeys.imageio.metadata.tiff.TIFF;
import com.twelvemonkeys.imageio.metadata.tiff.TIFFEntry;
import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageMetadata;
import com.twelvemonkeys.imageio.plugins.tiff.TIFFImageReaderSpi;

import java.util.Arrays;

import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;

/**
 * TIFF reading and TIFF resolution metadata with the TwelveMonkeys TIFF plugin.
 */
final class MetadataImageSupport {

  /** TIFF ResolutionUnit value for inches. */
  private static final int RESOLUTION_UNIT_INCH = 2;

  private MetadataImageSupport() {
  }

  static ImageReaderSpi createReaderSpi() {
    return new TIFFImageReaderSpi();
  }

  /** Metadata giving the resolution in dots per inch (to two decimals). */
  static IIOMetadata createMetadata(final double dpiX, final double dpiY) {
    return new TIFFImageMetadata(Arrays.asList(
        new TIFFEntry(TIFF.TAG_X_RESOLUTION, new Rational(Math.round(dpiX * 100), 100)),
        new TIFFEntry(TIFF.TAG_Y_RESOLUTION, new Rational(Math.round(dpiY * 100), 100)),
        new TIFFEntry(TIFF.TAG_RESOLUTION_UNIT, RESOLUTION_UNIT_INCH)));
  }
}
