package com.dallator.xml.core.view.css.decoration;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * Provides a small wave pattern image in a given color; the image is cached
 * until the color changes.
 */
final class WavePattern {

	private Color color;
	private BufferedImage image;

	public BufferedImage getPattern(Color color) {
		// A null argument after a non-null color rebuilds the image each time, since equals(null)
		// is false.
		if ((this.color == null) || !this.color.equals(color)) {
			this.color = color;
			// A 4 by 3 pixel tile with one pixel per column, forming a zigzag meant to be repeated
			// horizontally.
			this.image = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = (Graphics2D) this.image.getGraphics();
			g.setColor(color);
			g.fillRect(0, 0, 1, 1);
			g.fillRect(1, 1, 1, 1);
			g.fillRect(2, 2, 1, 1);
			g.fillRect(3, 1, 1, 1);
			g.dispose();
		}
		return this.image;
	}

}
