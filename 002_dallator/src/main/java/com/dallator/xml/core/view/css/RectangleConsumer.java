package com.dallator.xml.core.view.css;

import java.awt.Rectangle;

/**
 * Receives rectangles.
 */
public interface RectangleConsumer
{
	/**
	 * Passes the given rectangle to this consumer.
	 * 
	 * @param union the rectangle
	 */
	void apply(Rectangle union);
}
