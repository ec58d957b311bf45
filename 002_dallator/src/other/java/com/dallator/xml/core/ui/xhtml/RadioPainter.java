/*
 * Draws a radio button as a background ellipse inside the border, a border ring, and a centered
 * dot shown only when checked. layout turns the size, override, border and dot-scale settings into
 * shapes and must run before paint. Each layer is skipped while its colour or shape is null.
 */
package com.dallator.xml.core.ui.xhtml;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;

public class RadioPainter {

	public static final int DEFAULT_BORDER = 1;
	public static final int DEFAULT_WIDTH = 15;
	public static final int DEFAULT_HEIGHT = 15;

	private Color dotColor;
	private Color backgroundColor;
	private Color borderColor;
	private int borderWidth = DEFAULT_BORDER;
	private float dotScale = 0.25f;
	/**
	 * -1 means no override: layout then uses width and height.
	 */
	private int widthOverride = -1;
	private int heightOverride = -1;
	
	private int width = DEFAULT_WIDTH;
	private int height = DEFAULT_HEIGHT;
	
	private boolean checked = false;

	private int computedWidth;
	private int computedHeight;
	private Shape outerShape;
  	private Area ringArea;
	private Shape dotShape;

	/**
	 * The dot defaults to the formatter's black; the background and border stay null, so they are
	 * not painted until set.
	 */
	public RadioPainter(FormElementFormatter formatter) {
		dotColor = formatter.getBlack();
	}

	public void setBackgroundColor(Color color) {
		backgroundColor = color;
	}
	
	public void setBorderColor(Color color) {
		borderColor = color;
	}

	public void setDotColor(Color color) {
		dotColor = color;
	}

	public void setBorderWidth(int width) {
		borderWidth = width;
	}

	public void setDotScale(float scale) {
		dotScale = scale;
	}	

	public void setWidthOverride(int width) {
		widthOverride = width;
	}
	
	public int getWidthOverride() {
		return widthOverride;
	}
	
	public void setHeightOverride(int height) {
		heightOverride = height;
	}

	public int getHeightOverride() {
		return heightOverride;
	}
	
	public void setWidth(int w) {
		width = w;
	}
	
	public void setHeight(int h) {
		height = h;
	}
	
	public void setChecked(boolean c) {
		checked = c;
	}
	
	public int getComputedWidth() {
		return computedWidth;
	}
	
	public int getComputedHeight() {
		return computedHeight;
	}

	/**
	 * With the defaults 15x15, border 1 and scale 0.25: the inner ellipse sits at (1,1) and is
	 * 13x13, and the ring is the full 15x15 ellipse minus it. dotleft is max(2, round(3.75)) = 4,
	 * giving a 7x7 dot at (4,4).
	 */
	public void layout() {
		computedWidth = (widthOverride != -1) ? widthOverride : width;
		computedHeight = (heightOverride != -1) ? heightOverride : height;

		outerShape = new Ellipse2D.Float(borderWidth, borderWidth, 
								computedWidth-borderWidth*2, computedHeight-borderWidth*2);
		ringArea = new Area(new Ellipse2D.Float(0, 0, computedWidth, computedHeight));
		ringArea.subtract(new Area(outerShape));
		
		// Math.max keeps the dot at least one pixel inside the border, however small the scale.
		int dotleft = Math.max(borderWidth+1, Math.round((float)computedWidth * dotScale));
		int dottop = Math.max(borderWidth+1, Math.round((float)computedHeight * dotScale));
		dotShape = new Ellipse2D.Float(dotleft, dottop, 
								computedWidth-dotleft*2, computedHeight-dottop*2);
	}
	
	public void paint(Graphics2D g) {
		if (backgroundColor != null && outerShape != null) {
			g.setColor(backgroundColor);
			g.fill(outerShape);
		}
		if (borderColor != null && ringArea != null) {
			g.setColor(borderColor);
			g.fill(ringArea);
		}
		if (checked && dotColor != null && dotShape != null) {
			g.setColor(dotColor);
			g.fill(dotShape);
		}
	}

}
