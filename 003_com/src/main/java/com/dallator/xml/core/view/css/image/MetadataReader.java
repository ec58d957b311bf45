/*
 * Fills a caller-supplied ImageOrientation with orientation and resolution read through the
 * metadata-extractor library. When the library classes are missing, or any parse step throws,
 * readMetadata returns quietly and leaves the values already set. Every directory is scanned in
 * order, so a later matching directory overwrites the scale and unit written by an earlier one.
 */
package com.dallator.xml.core.view.css.image;

import com.adobe.internal.xmp.XMPMeta;
import com.drew.imaging.ImageMetadataReader;
import com.drew.lang.Rational;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.bmp.BmpHeaderDirectory;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.jfif.JfifDirectory;
import com.drew.metadata.png.PngDirectory;

import java.io.ByteArrayInputStream;

/**
 * Reads orientation and resolution from image metadata.
 */
class MetadataReader {

  /**
   * Computed once when the class initializes; when false, readMetadata does nothing.
   */
  private final static boolean metadataAvailable = checkLibrariesPresent();

  private static boolean checkLibrariesPresent() {
    try {
      // referencing these classes will cause a linkage error if they are not available
      Metadata.class.getName();
      XMPMeta.class.getName();
      return true;
    } catch (Exception | LinkageError e) {
      return false;
    }
  }

  static void readMetadata(byte[] bytes, final ImageOrientation metadata) {
    if (!metadataAvailable) {
      return;
    }

    try {
      // Passing the length lets the library know the full stream size up front.
      Metadata md = ImageMetadataReader.readMetadata(new ByteArrayInputStream(bytes), bytes.length);
      if (md == null || md.getDirectoryCount() < 1) {
        return;
      }

      for (Directory d : md.getDirectories()) {
        if (d instanceof ExifDirectoryBase) {
          Object o = d.getObject(ExifDirectoryBase.TAG_ORIENTATION);
          if (o != null) {
            // An orientation outside 1 to 8, or one that cannot be parsed (toInt gives
            // Integer.MIN_VALUE), falls back to 1.
            metadata.rotation = clampOrDefault(toInt(o), 1, 8, 1);
          }

          // resolution
          Object xo = d.getObject(ExifDirectoryBase.TAG_X_RESOLUTION);
          Object yo = d.getObject(ExifDirectoryBase.TAG_Y_RESOLUTION);
          if (xo != null || yo != null) {
            // A missing or non-positive axis becomes 0.0 even when the other axis holds a value.
            metadata.scaleX = toDoubleOr(xo, 0.0);
            metadata.scaleY = toDoubleOr(yo, 0.0);
            // resolution unit - inch is the default
            metadata.resolutionUnit = clampOrDefault(toInt(d.getObject(ExifDirectoryBase.TAG_RESOLUTION_UNIT)), 1, 3, 2);
          }
        } else if (d instanceof BmpHeaderDirectory) {
          // resolution
          Object xo = d.getObject(6);
          Object yo = d.getObject(7);
          if (xo != null || yo != null) {
            // values are in pixel per meter
            metadata.scaleX = toDoubleOr(xo, 0.0) / 100.0;
            metadata.scaleY = toDoubleOr(yo, 0.0) / 100.0;
            metadata.resolutionUnit = 3;
          }
        } else if (d instanceof JfifDirectory) {
          // resolution
          Object xo = d.getObject(JfifDirectory.TAG_RESX);
          Object yo = d.getObject(JfifDirectory.TAG_RESY);
          if (xo != null || yo != null) {
            metadata.scaleX = toDoubleOr(xo, 0.0);
            metadata.scaleY = toDoubleOr(yo, 0.0);
            // JFIF units are shifted up by one, so 0, 1 and 2 become 1, 2 and 3. A missing tag
            // gives Integer.MIN_VALUE + 1, which falls back to 2.
            metadata.resolutionUnit = clampOrDefault(toInt(d.getObject(JfifDirectory.TAG_UNITS)) + 1, 1, 3, 2);
          }
        } else if (d instanceof PngDirectory) {
          // resolution
          Object xo = d.getObject(PngDirectory.TAG_PIXELS_PER_UNIT_X);
          Object yo = d.getObject(PngDirectory.TAG_PIXELS_PER_UNIT_Y);
          if (xo != null || yo != null) {
            metadata.scaleX = toDoubleOr(xo, 0.0);
            metadata.scaleY = toDoubleOr(yo, 0.0);
            // Only a specifier of exactly 0 maps to 1. Any other value, including a missing tag,
            // maps to 3 and is divided by 100 below.
            metadata.resolutionUnit = toInt(d.getObject(PngDirectory.TAG_UNIT_SPECIFIER)) == 0 ? 1 : 3;
            if (metadata.resolutionUnit == 3) {
              // values are in pixel per meter
              metadata.scaleX /= 100.0;
              metadata.scaleY /= 100.0;
            }
          }
        }
      }
    } catch (Exception | LinkageError e) {
      // silent by intent
    }
  }

  /**
   * Non-Integer values are parsed as float and rounded, so "6.0" gives 6. Null or unparsable input
   * gives Integer.MIN_VALUE, which no clamp range accepts.
   */
  private static int toInt(Object o) {
    if (o instanceof Integer) {
      return (Integer) o;
    } else if (o != null) {
      try {
        return Math.round(Float.parseFloat(o.toString()));
      } catch (Exception e) {
        return Integer.MIN_VALUE;
      }
    } else {
      return Integer.MIN_VALUE;
    }
  }

  private static int clampOrDefault(int value, int min, int max, int defaultValue) {
    if (value >= min && value <= max) {
      return value;
    } else {
      return defaultValue;
    }
  }

  /**
   * A Rational is divided only when both parts are positive, so 300/1 gives 300.0 and 0/0 gives
   * the default.
   */
  private static double toDoubleOr(Object o, double defaultValue) {
    double value = -1;
    if (o instanceof Rational) {
      Rational r = (Rational) o;
      if (r.getNumerator() > 0 && r.getDenominator() > 0) {
        value = (double) r.getNumerator() / r.getDenominator();
      }
    } else if (o instanceof Double) {
      value = (Double) o;
    } else if (o instanceof Number) {
      value = ((Number) o).doubleValue();
    } else if (o != null) {
      try {
        value = Double.parseDouble(o.toString());
      } catch (Exception e) {
        // silent by intent
      }
    }
    // Zero, negative and unparsed values all fall back to the default.
    return value > 0 ? value : defaultValue;
  }

}
