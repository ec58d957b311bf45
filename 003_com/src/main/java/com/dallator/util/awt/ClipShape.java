package com.dallator.util.awt;

import java.awt.Graphics;

/**
 * Something that can paint itself onto a graphics context.
 */
public interface ClipShape {

	/**
	 * Paints onto the given graphics.
	 * @param g Graphics target.
	 */
	public void paint(Graphics g);
}
