/*
 * Mirrors the left bracket by drawing the same three red lines with x flipped. It uses w-1 as the
 * right edge so the vertical stroke stays inside the box, and any exception while drawing is
 * printed and swallowed.
 */
package com.dallator.xml.replacedElements;

import java.awt.Color;
import java.awt.Graphics2D;

public class RightBracketReplacedElement
	extends LeftBracketReplacedElement
{
	
	public RightBracketReplacedElement()
	{
		super();
	}
	
	/*
	 * @see com.dallator.xml.replacedElements.LeftBracketReplacedElement#paintContent(java.awt.Graphics2D)
	 */
	public void paintContent(Graphics2D g)
	{

		try{
			int w = getIntrinsicWidth();
			int h = getIntrinsicHeight();
			Graphics2D g2d = (Graphics2D)g.create();
	
			g2d.setColor(Color.RED);
	
			// line 1
			g2d.drawLine(w-1, (h*hightDividerMinusOne) / hightDivider , w-1, h/hightDivider);
	
			// line 2
			g2d.drawLine(w-1, (h*hightDividerMinusOne) / hightDivider , 0, h);
	
			// line 3
			g2d.drawLine(w-1, h/hightDivider , 0, 0);
		} catch (Exception e){
			e.printStackTrace();
		}
	}
}
