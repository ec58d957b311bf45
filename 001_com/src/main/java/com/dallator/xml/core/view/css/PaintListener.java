package com.dallator.xml.core.view.css;

import java.awt.Graphics2D;

/**
 * This interface should be implemented by objects that want to get informed
 * about the painting of BoxViews.
 */
public interface PaintListener
{

	public void prePaint(BlockBox boxView, Graphics2D g);

	public void postPaint(BlockBox boxView, Graphics2D g);

	/**
	 * Returns whether this listener should also be informed for descendant boxes.
	 */
	public boolean isPassedDown();
}
