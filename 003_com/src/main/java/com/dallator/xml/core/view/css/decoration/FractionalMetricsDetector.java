package com.dallator.xml.core.view.css.decoration;

import java.awt.Font;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.util.HashMap;

/**
 * Measures a probe string "iiiiiiiiii" in a font at whole point sizes and at
 * 0.3pt larger sizes and reports whether the measured widths come out equal.
 * The results are cached per font name.
 */
public final class FractionalMetricsDetector {

	/**
	 * Ten narrow glyphs magnify small width differences between sizes.
	 */
	private static final String PROBE_TEXT = "iiiiiiiiii";
	private static final int PROBE_SIZE = 20;

	private boolean antialiasing;
	private FontRenderContext renderContext =
		new FontRenderContext(null,
							  RenderingHints.VALUE_TEXT_ANTIALIAS_ON,
							  RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	private boolean fractionalMetrics;

	/**
	 * Keyed by font name only; style and size of the argument are ignored.
	 */
	private final HashMap<String, Boolean> fractionCache = new HashMap<String, Boolean>();

	public void setAntialiasing(boolean antialiasing) {
		if (antialiasing != this.antialiasing) {
			this.antialiasing = antialiasing;
			// Cached results depend on antialiasing and render context, so both changes clear the
			// cache.
			clearCache();
			updateFractionalMetrics();
		}
	}

	public boolean isAntialiasing() {
		return this.antialiasing;
	}

	public void setRenderContext(FontRenderContext renderContext) {
		if (renderContext != this.renderContext) {
			this.renderContext = renderContext;
			clearCache();
			updateFractionalMetrics();
		}
	}

	public FontRenderContext getRenderContext() {
		return this.renderContext;
	}

	public void clearCache() {
		this.fractionCache.clear();
	}

	public boolean isFractionalMetrics() {
		return this.fractionalMetrics;
	}

	private void updateFractionalMetrics() {
		// Detection is active only with antialiasing on and a context using fractional metrics.
		this.fractionalMetrics = this.antialiasing && (this.renderContext != null) && this.renderContext.usesFractionalMetrics();
	}

	/**
	 * Returns whether, for some size from 1 to 30, the probe string has the
	 * same width at that size and at 0.3pt more; <code>false</code> if
	 * fractional metrics are off or the font is <code>null</code>.
	 */
	public boolean usesFractionalMetrics(Font f) {
		if (!this.fractionalMetrics || (f == null)) {
			return false;
		}

		String name = f.getFontName();
		Boolean result = this.fractionCache.get(name);
		if (result == null) {
			result = detectFractional(f);
			this.fractionCache.put(name, result);
		}
		return result.booleanValue();
	}

	private boolean detectFractional(Font font) {

		// plain probe font of the same face
		final Font smaller = probeFont(font);

		// true as soon as one size yields identical widths
		for (int size = 1; size <= 30; size++) {
			// Width unchanged by a 0.3pt increase means the width snapped to whole values at that
			// size.
			if (widthsEqual(smaller, size)) {
				return true;
			}
		}

		return false;
	}

	private boolean widthsEqual(Font font, int size) {
		Font f1 = font.deriveFont((float)size);
		Font f2 = font.deriveFont((float)size + 0.3f);
		double w1 = f1.getStringBounds(PROBE_TEXT, this.renderContext).getWidth();
		double w2 = f2.getStringBounds(PROBE_TEXT, this.renderContext).getWidth();
		// Exact double comparison is intended: any difference counts as fractional.
		return w1 == w2;
	}

	private Font probeFont(Font font) {
		// The probe uses the plain style at size 20; widthsEqual derives the actual test sizes.
		return new Font(font.getFontName(), Font.PLAIN, PROBE_SIZE);
	}

}
