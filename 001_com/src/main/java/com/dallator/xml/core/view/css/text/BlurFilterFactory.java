package com.dallator.xml.core.view.css.text;

import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;

/**
 * Creates and caches filters for bluring purposes.
 * Can create vertical and horizontal blur filter in any blur radius
 * and caches the latest instances. 
 * Though using BlurFilterFactory is valuable for performance reasons, 
 * this is a not-thread-safe implementation. 
 */
public final class BlurFilterFactory {

	private int hBlurRadius;
	private ConvolveOp hBlurFilter;
	private int vBlurRadius;
	private ConvolveOp vBlurFilter;

	public ConvolveOp createHBlurFilter(int blurRadius) {
	    // Only the last radius is cached; changing radii back and forth rebuilds the filter on
	    // each call. Not thread safe.
	    if (blurRadius != hBlurRadius || hBlurFilter == null) {
	    	hBlurRadius = blurRadius;
	    	hBlurFilter = createBlurOp(blurRadius, false);
	    }
	    return hBlurFilter;
	}

	public ConvolveOp createVBlurFilter(int blurRadius) {
	    if (blurRadius != vBlurRadius || vBlurFilter == null) {
	    	vBlurRadius = blurRadius;
	    	vBlurFilter = createBlurOp(blurRadius, true);
	    }
	    return vBlurFilter;
	}

	private ConvolveOp createBlurOp(int blurRadius, boolean vertical) {
	    // Integer division: radius 5 gives sigma 2, and radii below 2 give sigma 1.
	    float sigma = Math.max(1, blurRadius / 2);
	    float sigma2 = sigma*sigma*2;
	    float sigma2PI = (float) Math.sqrt(sigma2 * Math.PI);
	    // Radius r gives 2r + 1 taps, e.g. 3 gives 7.
	    final int gaussianLength = blurRadius * 2 + 1;
	    float gaussianField[] = new float[gaussianLength];
	    float sum = 0f;
	    for (int i = -blurRadius; i <= blurRadius; i++) {
	      gaussianField[i+blurRadius] = (float) Math.exp(-(i*i) / sigma2) / sigma2PI;
	      sum += gaussianField[i+blurRadius];
	    }
	    // normalize
	    for (int i = 0; i < gaussianField.length; i++) {
	      gaussianField[i] /= sum;
	    }
		// EDGE_NO_OP copies edge pixels unblurred where the kernel would reach past the image.
		return new ConvolveOp(vertical
				              ? new Kernel(1, gaussianLength, gaussianField)
				              : new Kernel(gaussianLength,1, gaussianField),
				              ConvolveOp.EDGE_NO_OP, null);
	}
	
}
