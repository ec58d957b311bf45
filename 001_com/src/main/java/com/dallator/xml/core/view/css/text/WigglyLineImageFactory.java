package com.dallator.xml.core.view.css.text;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** 
 * This class provides a factory for wiggly line images.
 */
final class WigglyLineImageFactory {
	private Color color;
	private BufferedImage wigglyLineImage;

	public WigglyLineImageFactory() {}
	
	/**
	 * Retrieves an image containing a 'wiggly line' of the required color.
	 * The same image may be used over and over again.
	 * @param color a Color indicating the color of the wiggly line.
	 * @return a BufferedImage containing the wiggly line
	 */
	public BufferedImage create(Color color) {
		// If color has changed, (re)create the image, otherwise, reuse the last one.
		if (this.color == null || (!this.color.equals(color))) {
			this.color = color;
			// A 4x3 tile with one pixel per column, stepping down to row 2 and back up to row 1,
			// forms a repeating zigzag.
			this.wigglyLineImage = new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB);
			Graphics2D gfx = (Graphics2D) wigglyLineImage.getGraphics();
			gfx.setColor(color);
	    gfx.fillRect(0, 0, 1, 1);
	    gfx.fillRect(1, 1, 1, 1);
	    gfx.fillRect(2, 2, 1, 1);
	    gfx.fillRect(3, 1, 1, 1);
	    // Disposing here is fine because the image is complete; later callers only read it.
	    gfx.dispose();
		}
		return this.wigglyLineImage;
	}
}
