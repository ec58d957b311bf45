/*
 * Draws a 4 by 3 tile with single pixels of the given color at (0,0), (1,1), (2,2) and (3,1), the
 * rest left transparent. The same image instance is returned while calls keep passing an equal
 * color.
 */
package com.dallator.xml.core.view.decoration;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Internal cache for a text-decoration pattern image, rebuilt when the
 * color changes.
 *
 */
final class WavePatternCache {
	private Color lastColor;
	private BufferedImage patternImage;

	public WavePatternCache() {
		super();
	}

	public BufferedImage getPatternImage(final Color color) {
		if (lastColor == null || !lastColor.equals(color)) {
			lastColor = color;
			patternImage = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g2d = (Graphics2D) patternImage.getGraphics();
			g2d.setColor(color);
			g2d.fillRect(0, 0, 1, 1);
			g2d.fillRect(1, 1, 1, 1);
			g2d.fillRect(2, 2, 1, 1);
			g2d.fillRect(3, 1, 1, 1);
			g2d.dispose();
		}
		return patternImage;
	}
}
