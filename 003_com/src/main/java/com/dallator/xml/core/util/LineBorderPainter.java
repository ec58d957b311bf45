/*
 * Draws two lines of one color that meet at the start point. The vertical line runs along x =
 * startX from innerY to endY, and the horizontal line runs along y = startY from innerX to endX.
 * Call setBounds before setOffsetX/setOffsetY, because setBounds resets the inner point. Call
 * setStrokes and setColor before paint; otherwise nothing is drawn.
 */
package com.dallator.xml.core.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Line2D;

public class LineBorderPainter{

	
	public static final short NONE = 0;
	public static final short SOLID = 1;
	public static final short DOTTED = 2;
	public static final short DASHED = 3;
	
	private float startX;
	private float startY;
	private float endX;
	private float endY;
	
	private float offsetX;
	private float offsetY;

	private float innerX;
	private float innerY;	
	
	private Color color;
	private BasicStroke buttStroke;
	private BasicStroke squareStroke;
	
	/**
	 *start, end points of axes of incident lines
	 */
	public void setBounds(float sx, float sy, float ex, float ey)
	{	
		startX = sx;
		startY = sy;
		endX = ex;
		endY = ey;
		
		innerX = sx;
		innerY = sy;		
		
	}
	
	/**
	 *offset in x-direction for inner line 
	 */
	public void setOffsetX(float ox)
	{
		offsetX = ox;
		// Example: startX 10 with ox 3 starts the horizontal line at x 13.
		innerX = startX + offsetX;
	}
	
	/**
	 *offset in y-direction for inner line 
	 */
	public void setOffsetY(float oy)
	{
		offsetY = oy;
		innerY = startY + offsetY;
	}
		
	/**
	 *derives a butt-capped and a square-capped variant of the given stroke
	 */
	public void setStrokes(BasicStroke pattern)
	{
		// The given stroke is reused if its cap already matches; derived strokes carry only width,
		// cap and join.
		buttStroke = (pattern.getEndCap() == BasicStroke.CAP_BUTT)?
			pattern : new BasicStroke(pattern.getLineWidth(), BasicStroke.CAP_BUTT, pattern.getLineJoin());
		squareStroke = (pattern.getEndCap() == BasicStroke.CAP_SQUARE)?
		pattern : new BasicStroke(pattern.getLineWidth(), BasicStroke.CAP_SQUARE, pattern.getLineJoin());
	}
	
	/**
	 *Color used for both lines 
	 */	
	public void setColor(Color c)
	{		
		color = c;
	}
	
	public void paint(Graphics2D target)
	{
		if (color != null && buttStroke != null && buttStroke.getLineWidth() > 0)
		{
			
			Color savedColor = target.getColor();
			Stroke savedStroke = target.getStroke();			
			
			// Without offsets both lines share the corner, and square caps extend by half the
			// width to close it; with offsets, butt caps keep the ends flush.
			Stroke stroke = (offsetX == 0 && offsetY == 0)? squareStroke : buttStroke;
			
			target.setStroke(stroke);
			target.setColor(color);
			target.draw(new Line2D.Float(startX, innerY, startX, endY));
			target.draw(new Line2D.Float(innerX, startY, endX, startY));
			
			// The caller's color and stroke are restored so the Graphics2D is left unchanged.
			target.setStroke(savedStroke);
			target.setColor(savedColor);

		}
	}
}
