/*
 * Content with a float width and height that paints itself onto a Graphics2D.
 */
package com.dallator.xml.core.view.css.replacedobject;

import java.awt.Graphics2D;

public interface Renderable
{
	public float getWidth();

	public float getHeight();

	public void paint(Graphics2D g);
}
