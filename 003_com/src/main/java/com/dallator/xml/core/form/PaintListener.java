package com.dallator.xml.core.form;

import java.awt.Graphics2D;

/**
 * A <code>PaintListener</code> provides callbacks for the paint method of a
 * form element.
 */
public interface PaintListener
{
	/**
	 * Called before an element is painted.
	 * 
	 * @param element the element to be painted
	 * @param g2d the graphics context used for painting
	 * @return the listener's result, combined over all listeners by the caller
	 */
	public boolean beforePaint(FormElement element, Graphics2D g2d);

	/**
	 * Called after an element is painted.
	 * 
	 * @param element the element to be painted
	 * @param g2d the graphics context used for painting
	 */
	public void afterPaint(FormElement element, Graphics2D g2d);
}
