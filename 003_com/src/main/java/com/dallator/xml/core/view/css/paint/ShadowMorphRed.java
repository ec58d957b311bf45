/*
 * Dilates or erodes the alpha channel of the source image over a square window while keeping each
 * pixel's RGB. A positive radius takes the window's maximum alpha and a negative radius its
 * minimum. copyData copies the source into the raster, then rewrites alpha from a snapshot of the
 * original pixels, so new values never feed into their neighbors. The raster must use an
 * int-packed single-pixel sample model, as the casts require.
 */
package com.dallator.xml.core.view.css.paint;

import com.dallator.apache.batik.ext.awt.image.rendered.AbstractRed;
import com.dallator.apache.batik.ext.awt.image.rendered.CachableRed;

import java.awt.image.DataBufferInt;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

public class ShadowMorphRed extends AbstractRed {
	private final int radius;
	private final boolean inverted;

	public ShadowMorphRed(final CachableRed src, final int radius) {
		super(src, null);
		// The sign selects the operation; radius 0 leaves the copy unchanged.
		this.radius = Math.abs(radius);
		this.inverted = radius < 0;
	}

	@Override
	public WritableRaster copyData(WritableRaster wr) {
		final CachableRed srcImg = (CachableRed) this.getSources().get(0);
		wr = srcImg.copyData(wr);

		if (this.radius != 0) {
			final int w = wr.getWidth();
			final int h = wr.getHeight();
			final int modulusStride = ((SinglePixelPackedSampleModel)wr.getSampleModel()).getScanlineStride();
			final int dpStart = wr.getDataBuffer().getOffset() + ((SinglePixelPackedSampleModel)wr.getSampleModel()).getOffset(wr.getMinX() - wr.getSampleModelTranslateX(), wr.getMinY() - wr.getSampleModelTranslateY());

			final int[] pixels = ((DataBufferInt)wr.getDataBuffer()).getBankData()[0];
			final int[] pixelSrc = new int[pixels.length];
			// The snapshot lets each window read the unmodified alpha values.
			System.arraycopy(pixels, dpStart, pixelSrc, dpStart, h * modulusStride - (dpStart % modulusStride));

			int aCenter;
			for (int y = 0, cnt = dpStart; y < h; y++) {
				// The window is clipped to the raster: with radius 2 and y = 0, top is 0, so only
				// rows 0 to 2 are read.
				final int top = -Math.min(this.radius, y);
				final int bottom = Math.min(this.radius, h - y - 1);
				for (int x = 0; x < w; x++, cnt++) {
					final int left = -Math.min(this.radius, x);
					final int right = Math.min(this.radius, w - x - 1);

					if (this.inverted) {
						aCenter = 255;
						loop0: for (int lx = left; lx <= right; lx++) {
							// Stops early once the minimum reaches 0, since it cannot go lower.
							if (aCenter<=0) break;
							for (int ly = top; ly <= bottom; ly++) {
								if (aCenter<=0) break loop0;
								final int curIdx = cnt + lx + ly * modulusStride;
								final int a = (pixelSrc[curIdx] >> 24) & 0xFF;
								aCenter = Math.min(aCenter, a);
							}
						}
					} else {
						aCenter = 0;
						loop0: for (int lx = left; lx <= right; lx++) {
							// Stops early once the maximum reaches 255, since it cannot go higher.
							if (aCenter>=255) break;
							for (int ly = top; ly <= bottom; ly++) {
								if (aCenter>=255) break loop0;
								final int curIdx = cnt + lx + ly * modulusStride;
								final int a = (pixelSrc[curIdx] >> 24) & 0xFF;
								aCenter = Math.max(aCenter, a);
							}
						}
					}
					pixels[cnt] = (pixelSrc[cnt] & 0xFFFFFF) | (aCenter<<24);
				}
				// Skips the padding between the raster width and the scanline stride.
				cnt += (modulusStride - w);
			}
		}

		return wr;
	}
}
