/*
 * Declares painting callbacks that receive a layout box (drawPage receives only the canvas) plus
 * the Graphics2D to draw on; drawsBox and drawGenerated also return a boolean.
 */
package com.dallator.xml.core.util;

import com.dallator.xml.core.view.css.BlockBox;

import java.awt.Graphics2D;

/**
 * Enables low-level control over a view's painting
 */
public interface BoxPainter
{
	public void drawBox(BlockBox box, Graphics2D canvas);

	public boolean drawsBox(BlockBox marker, Graphics2D canvas);

	public boolean drawGenerated(String name, BlockBox t, boolean line, boolean block, Graphics2D canvas);

	public void drawMarker(String name, BlockBox t, Graphics2D canvas);

	public void drawPage(Graphics2D canvas);

}
