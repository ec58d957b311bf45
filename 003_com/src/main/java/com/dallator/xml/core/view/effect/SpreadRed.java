/*
 * Grows or shrinks the alpha channel of a packed integer ARGB image, while keeping each pixel's
 * RGB. A positive radius takes the highest alpha in the square window around each pixel; a
 * negative radius takes the lowest.
 */
package com.dallator.xml.core.view.effect;

import com.dallator.apache.batik.ext.awt.image.rendered.AbstractRed;
import com.dallator.apache.batik.ext.awt.image.rendered.CachableRed;

import java.awt.image.DataBufferInt;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

public class SpreadRed extends AbstractRed {

  private final int radius;
  private final boolean inverted;

  public SpreadRed(CachableRed src, int radius) {
    super(src, null);
    // The sign of the radius picks the mode, and its magnitude is the window's half-width; 0
    // leaves the data as copied.
    this.radius = Math.abs(radius);
    inverted = (radius < 0);
  }

  @Override
  public WritableRaster copyData(WritableRaster raster) {
    CachableRed src = (CachableRed) getSources().get(0);
    WritableRaster data = src.copyData(raster);

    if (radius != 0) {
      final int width = data.getWidth();
      final int height = data.getHeight();

      // These casts require a SinglePixelPackedSampleModel backed by a DataBufferInt, meaning one
      // int per pixel.
      final int scanStride = ((SinglePixelPackedSampleModel) data.getSampleModel()).getScanlineStride();
      final int bandOffset = data.getDataBuffer().getOffset()
        + ((SinglePixelPackedSampleModel) data.getSampleModel()).getOffset(
        data.getMinX() - data.getSampleModelTranslateX(),
        data.getMinY() - data.getSampleModelTranslateY());

      final int[] pixels = ((DataBufferInt) data.getDataBuffer()).getBankData()[0];

      // Windows read from this snapshot, so values already rewritten in this pass cannot spread
      // further.
      final int[] src2 = new int[pixels.length];
      System.arraycopy(pixels, bandOffset, src2, bandOffset,
        (height * scanStride) - (bandOffset % scanStride));

      final int width1 = scanStride;

      // grows the alpha channel by the radius (shrinks it when inverted)
      int off = bandOffset;
      for (int y = 0; y < height; y++) {
        // The window is clamped at the edges. With radius 2 at x = 0, it spans x to x + 2.
        final int min_y = -Math.min(radius, y);
        final int max_y = Math.min(radius, height - y - 1);
        for (int x = 0; x < width; x++) {
          final int min_x = -Math.min(radius, x);
          final int max_x = Math.min(radius, width - x - 1);

          int a2;

          if (inverted) {
            a2 = 0xFF;

            for (int yy = min_y; yy <= max_y; yy++) {
              // Stops once the minimum reaches 0, since it cannot go lower.
              if (a2 <= 0) break;
              for (int xx = min_x; xx <= max_x; xx++) {
                if (a2 <= 0) break;
                a2 = Math.min(a2, (src2[off + xx + yy * width1] >> 24) & 0xFF);
              }
            }
          } else {
            a2 = 0;

            for (int yy = min_y; yy <= max_y; yy++) {
              // Stops once alpha reaches 255. Next to a 200-alpha pixel within the radius, a
              // transparent pixel becomes 200.
              if (a2 >= 255) break;
              for (int xx = min_x; xx <= max_x; xx++) {
                if (a2 >= 255) break;
                a2 = Math.max(a2, (src2[off + xx + yy * width1] >> 24) & 0xFF);
              }
            }
          }

          pixels[off] = (src2[off] & 0x00FFFFFF) | (a2 << 24);

          off++;
        }

        // Skips the row padding between the image width and the scanline stride.
        off += width1 - width;
      }
    }

    return data;
  }

}
