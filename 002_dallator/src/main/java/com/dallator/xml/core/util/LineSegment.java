/*
 * Holds an elbow connector between two integer points and paints it as two lines with a configured
 * stroke and color: a vertical one at the start x and a horizontal one at the start y. setBounds
 * stores the points, resets the shifted start to the start point and classifies the end point's
 * direction into a quadrant. setOffsetX and setOffsetY move only the start ends of the two lines.
 * paint swaps the graphics color and stroke only for its own drawing and restores both afterwards.
 */
package com.dallator.xml.core.util;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;

public class LineSegment {
	// constants --------------------------------------------------------------
	
	public static final short QUADRANT_0 = 0;
	public static final short QUADRANT_1 = 1;
	public static final short QUADRANT_2 = 2;
	public static final short QUADRANT_3 = 3;
	
	// fields -----------------------------------------------------------------
	
	private static final boolean DEBUG = false;
	
	/**
	 * Both stroke and color must be set before paint draws anything.
	 */
	private BasicStroke stroke = null;
	private Color color = null;
	
	private int startX;
	private int startY;
	private int endX;
	private int endY;
	/**
	 * Set by setBounds from comparing the end point with the start: right and below gives 2, right
	 * and not below gives 1, not right and below gives 3, otherwise 0; (0,0) to (10,10) gives 2,
	 * and equal points give 0.
	 */
	private short quadrant;

	private int offsetX;
	private int offsetY;
	private int shiftedX;
	private int shiftedY;
	
	// interface --------------------------------------------------------------
	
	public void setBounds(final int x1, final int y1, final int x2, final int y2) {
		startX = x1;
		startY = y1;
		endX = x2;
		endY = y2;
		// Shifted starts go back to the start point, so offsets set earlier no longer apply until
		// setOffsetX/Y are called again.
		shiftedX = x1;
		shiftedY = y1;
		if (x1 < x2) {
			if (y1 < y2) {
				quadrant = QUADRANT_2;
			} else {
				quadrant = QUADRANT_1;
			}
		} else {
			if (y1 < y2) {
				quadrant = QUADRANT_3;
			} else {
				quadrant = QUADRANT_0;
			}
		}
	}
	
	public void setOffsetX(final float layoutOffsetX) {
		// The cast truncates toward zero, so 2.9 becomes 2 and -2.9 becomes -2; the shifted x is
		// the start x plus that.
		offsetX = (int)layoutOffsetX;
		shiftedX = startX + offsetX;
	}
	
	public void setOffsetY(final float layoutOffsetY) {
		offsetY = (int)layoutOffsetY;
		shiftedY = startY + offsetY;
	}
	
	public void setStroke(final BasicStroke stroke) {
		this.stroke = stroke;
	}

	public void setColor(final Color color) {
		this.color = color;
	}
	
	public short getQuadrant() {
		return quadrant;
	}

	public void paint(final Graphics2D g) {
		// Also returns when the stroke width is zero, negative or NaN, since the negated
		// comparison is true for NaN.
		if (color == null || stroke == null || !(stroke.getLineWidth() > 0.0f)) {
			// no drawing to do
			return;
		}
		Color saveColor = g.getColor();
		Stroke saveStroke = null;
		if (stroke != null) {
			saveStroke = g.getStroke(); 
			g.setStroke(stroke);
		}
		g.setColor(color);
		
		// All four quadrant cases draw the same two lines, so the painted shape does not depend on
		// the quadrant here.
		switch (quadrant) {
			case QUADRANT_0: {
				// The vertical line runs from the shifted start y to the end y at the unshifted
				// start x; the horizontal line runs from the shifted start x to the end x at the
				// unshifted start y.
				drawLine(g, startX, shiftedY, startX, endY); // vertical
				drawLine(g, shiftedX, startY, endX, startY); // horizontal
				break;
			}
			case QUADRANT_1: {
				drawLine(g, startX, shiftedY, startX, endY); // vertical
				drawLine(g, shiftedX, startY, endX, startY); // horizontal
				break;
			}
			case QUADRANT_2: {
				drawLine(g, startX, shiftedY, startX, endY); // vertical
				drawLine(g, shiftedX, startY, endX, startY); // horizontal
				break;
			}
			case QUADRANT_3: {
				drawLine(g, startX, shiftedY, startX, endY); // vertical
				drawLine(g, shiftedX, startY, endX, startY); // horizontal
				break;
			}
			default: {
				break;
			}
		}

		if (saveStroke != null) {
			g.setStroke(saveStroke);
		}
		// Restoring the color and stroke leaves the shared Graphics2D as the caller set it.
		g.setColor(saveColor);
	}

	// helpers ----------------------------------------------------------------
	
	private void drawLine(final Graphics2D g, final int x1, final int y1, final int x2, final int y2) {
		if (stroke != null) {
			g.drawLine(x1, y1, x2, y2);
		}
	}
	
	private void drawHighlightRect(final Graphics2D g, final int x1, final int y1, final int x2, final int y2) {
		Color saveColor = g.getColor();
		g.setColor(Color.WHITE);
		int x;
		int width;
		int y;
		int height;
		float lineWidth = stroke.getLineWidth();
		if (x1 < x2) {
			x = (int)(x1 - lineWidth);
			width = (int)(x2 - x1 + 2 * lineWidth);
		} else {
			x = (int)(x2 - lineWidth);
			width = (int)(x1 - x2 + 2 * lineWidth);
		}
		if (y1 < y2) {
			y = (int)(y1 - lineWidth); 
			height = (int)(y2 - y1 + 2 * lineWidth);
		} else {
			y = (int)(y2 - lineWidth); 
			height = (int)(y1 - y2 + 2 * lineWidth);
		}
		
		g.drawRect(x, y, width, height);
		g.setColor(saveColor);
	}
	
}
