package com.dallator.xml.core.view.css.decoration;

import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

/**
 * Creates Gaussian blur operators. The instances are reused when appropriate.
 *
 */
public final class GaussianBlurCache {
	/**
	 * Caches one operator per direction. A new radius replaces it, and the null check forces a
	 * build on the first call.
	 */
	private int horizontalRadius;
	private ConvolveOp horizontalOp;
	private int verticalRadius;
	private ConvolveOp verticalOp;

	public GaussianBlurCache() {
		super();
	}

	/**
	 * Returns a <b>gaussian</b> blur operator for a corresponding horizontal
	 * radius. Returns a previously constructed instance when possible.
	 *
	 * @param radius Radius of blur area in pixels
	 * @return Horizontal blur operator
	 * @see #createBlurOp(int, boolean)
	 */
	public ConvolveOp getHorizontalBlur(int radius) {
		if (radius != horizontalRadius || horizontalOp == null) {
			horizontalRadius = radius;
			horizontalOp = createBlurOp(radius, false);
		}
		return horizontalOp;
	}

	/**
	 * Returns a <b>gaussian</b> blur operator for a corresponding vertical
	 * radius. Returns a previously constructed instance when possible.
	 *
	 * @param radius Radius of blur area in pixels
	 * @see #createBlurOp(int, boolean)
	 */
	public ConvolveOp getVerticalBlur(int radius) {
		if (radius != verticalRadius || verticalOp == null) {
			verticalRadius = radius;
			verticalOp = createBlurOp(radius, true);
		}
		return verticalOp;
	}

	/**
	 * Creates a <b>convolution</b> operator for a <b>gaussian</b> blur
	 * operation.
	 *
	 * @param radius Radius of blur area in pixels
	 * @return Convolution operator implementing the gaussian blur
	 */
	private ConvolveOp createBlurOp(int radius, boolean vertical) {
		// Sigma is max(1, radius/2) using integer division, and this holds 2*sigma squared. For
		// example, radius 5 gives sigma 2, so the value is 8.
		float radiusSqrd2 = Math.max(1, (radius / 2));
		radiusSqrd2 *= radiusSqrd2 * 2f;
		// This normalizer cancels out in the division by total below.
		final float radiusSqrd2PI = (float) Math.sqrt(radiusSqrd2 * Math.PI);
		// Kernel length is 2r+1, so radius 0 gives one weight and radius 5 gives 11. A negative
		// radius fails here.
		final int info = radius * 2 + 1;
		final float[] data = new float[info];
		float total = 0;
		for (int i = -radius; i <= radius; i++) {
			int pos = i + radius;
			final int iSqrd = i * i;
			data[pos] = (float) Math.exp(-iSqrd / radiusSqrd2) / radiusSqrd2PI;
			total += data[pos];
		}
		// The weights sum to 1, so the blur keeps the total alpha.
		for (int i = 0; i < data.length; i++) {
			data[i] /= total;
		}
		// A 1×n kernel for vertical, n×1 for horizontal. With EDGE_NO_OP, pixels within the radius
		// of the border are copied unfiltered.
		return new ConvolveOp(vertical ? new Kernel(1, info, data) : new Kernel(info, 1, data), ConvolveOp.EDGE_NO_OP, null);
	}
}
