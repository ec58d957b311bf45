package com.dallator.util.awt;

import com.twelvemonkeys.imageio.path.AdobePathReader;

import java.awt.Shape;
import java.io.IOException;

/**
 * Reads an Adobe clipping path (Photoshop path resource data) with the TwelveMonkeys path reader.
 */
final class ShapeDecoder {

  private ShapeDecoder() {
  }

  static Shape decode(final byte[] data) throws IOException {
    return new AdobePathReader(data).readPath();
  }
}
