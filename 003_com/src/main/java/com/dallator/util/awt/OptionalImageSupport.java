/*
 * Each method makes one call into the TwelveMonkeys image library or into a helper of this package
 * and turns any Exception or LinkageError into null or false, so the library can be absent at
 * runtime. A missing class surfaces as NoClassDefFoundError, which is a LinkageError. The methods
 * share no state and may be called in any order, but callers must treat null as "not available".
 */
package com.dallator.util.awt;

import com.twelvemonkeys.image.DiffusionDither;
import com.twelvemonkeys.image.ImageUtil;
import com.twelvemonkeys.image.ResampleOp;
import com.twelvemonkeys.imageio.AbstractMetadata;
import com.twelvemonkeys.imageio.color.ColorSpaces;

import java.awt.Color;
import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;

class OptionalImageSupport {
  /**
   * Referencing the class literal forces AbstractMetadata to be resolved; the comparison is true
   * whenever resolution succeeds, so false only ever comes from the catch below.
   */
  static final boolean hasAbstractMetadata() {
    try {
      return AbstractMetadata.class != null;
    } catch(Exception | LinkageError excluded) {
      return false;
    }
  }

  /**
   * Returns null instead of failing when the library cannot supply the color space, so callers
   * must check the result before use.
   */
  static final ColorSpace getColorSpace() {
    try {
      return ColorSpaces.getColorSpace(5001);
    } catch(Exception | LinkageError excluded) {
      return null;
    }
  }

  static final Shape parseShape(final byte[] data) {
    try {
      return ShapeDecoder.decode(data);
    } catch(Exception | LinkageError excluded) {
      return null;
    }
  }

  /**
   * The four reader-provider getters differ only in which helper builds the provider; each yields
   * null if that helper or the classes it needs cannot load.
   */
  static final ImageReaderSpi getPrimaryImageReaderSpi() {
    try {
      return MetadataImageSupport.createReaderSpi();
    } catch(Exception | LinkageError excluded) {
      return null;
    }
  }

  static final ImageReaderSpi getAlternateImageReaderSpi() {
    try {
      return ReaderSpiProvider.createReaderSpi();
    } catch(Exception | LinkageError excluded) {
      return null;
    }
  }

  static final ImageReaderSpi getFallbackImageReaderSpi() {
    try {
      return PsdReaderSupport.createPsdSpi();
    } catch(Exception | LinkageError excluded) {
      return null;
    }
  }

  static final ImageReaderSpi getExtraImageReaderSpi() {
    try {
      return ReaderWriterSpiProvider.createReaderSpi();
    } catch(Exception | LinkageError excluded) {
      return null;
    }
  }

  static final ImageWriterSpi getImageWriterSpi() {
    try {
      return ReaderWriterSpiProvider.createWriterSpi();
    } catch(Exception | LinkageError excluded) {
      return null;
    }
  }

  static final BufferedImageOp createDitherOp() {
    try {
      final DiffusionDither result = new DiffusionDither();
      result.setAlternateScans(true);
      return result;
    } catch(Exception | LinkageError excluded) {
      return null;
    }
  }

  static final BufferedImageOp createResampleOp(final int width, final int height) {
    try {
      return new ResampleOp(width, height, 13);
    } catch(Exception | LinkageError excluded) {
      return null;
    }
  }

  static final IIOMetadata createMetadata(final double dpiX, final double dpiY) {
    try {
      return MetadataImageSupport.createMetadata(dpiX, dpiY);
    } catch(Exception | LinkageError excluded) {
      return null;
    }
  }

  /**
   * Reduces the image to at most 256 colors with white as the matte color; null means the library
   * was unavailable or the conversion failed.
   */
  static final BufferedImage createIndexedImage(final BufferedImage image) {
    try {
      return ImageUtil.createIndexed(image, 256, Color.WHITE, 66051);
    } catch(Exception | LinkageError excluded) {
      return null;
    }
  }

  /**
   * False covers both a reader the helper does not recognize and a helper that cannot load.
   */
  static boolean canReadImage(final ImageReader reader) {
    try {
      return PsdReaderSupport.isPsdReader(reader);
    } catch(Exception | LinkageError excluded) {
      return false;
    }
  }
}
