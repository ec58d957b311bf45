package com.dallator.xml.core.view.css.decoration;

import java.awt.Graphics2D;

/**
 * A <code>Decoration</code> represents a feature that can be painted and has
 * X/Y/Width/Height bounds. This class does not specify the drawing
 * implementation in any way.
 */
public abstract class Decoration {
	/**
	 * Implementations report bounds in the same coordinates they paint in.
	 */
	public abstract void paint(Graphics2D g);
	public abstract float getX();
	public abstract float getY();
	public abstract float getWidth4();
	public abstract float getHeight();
}
