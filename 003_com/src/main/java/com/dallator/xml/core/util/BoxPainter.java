package com.dallator.xml.core.util;

import com.dallator.xml.core.view.css.LayoutBox;

import java.awt.Graphics2D;

/**
 * Enables low-level control over a view's painting
 */
public interface BoxPainter
{
	/**
	 * Implementations draw a single layout box onto the given canvas.
	 */
	public void drawBox(LayoutBox box, Graphics2D canvas);

	public boolean drawsBox(LayoutBox marker, Graphics2D canvas);

	public boolean drawGenerated(String name, LayoutBox t, boolean line, boolean block, Graphics2D canvas);

	public void drawMarker(String name, LayoutBox t, Graphics2D canvas);

	public void drawPage(Graphics2D canvas);

}
