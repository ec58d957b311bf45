package com.dallator.util.awt;

import java.awt.Graphics;

/**
 * Interface that can provide its internal state as AWT/Swing graphics.
 */
public interface Paintable {

	/**
	 * Paints this component's output onto the specified graphics context.
	 * 
	 * @param g the graphics context the implementation should paint onto.
	 */
	public void paint(Graphics g);
}
