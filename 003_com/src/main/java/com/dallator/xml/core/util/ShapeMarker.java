/*
 * Builds and paints a marker figure as a single java.awt Area: a ring, a filled circle cut by a
 * cross, and four bars reaching the edges of a width-by-width square. setDimensions must come
 * before buildShape, because buildShape fixes the geometry at the origin from those values. paint
 * fills nothing until both setColor and buildShape have run. setLength separately resolves
 * DEFAULT_SIZE through the view root's length factory; getLength reports 0 until then.
 */
package com.dallator.xml.core.util;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

public class ShapeMarker
{
	public static final CSSValueImpl DEFAULT_SIZE = new CSSValueImpl("0.5cm");

	public static final short SHAPE_0 = 0;
	public static final short SHAPE_1 = 1;
	public static final short SHAPE_2 = 2;
	public static final short SHAPE_3 = 3;

	private Color color = null;
	private CssValue sizeLength;

	private float width = -1;
	private float thickness = -1;
	private Area shape;

	public void setDimensions(float width, float thickness)
	{
		this.width = width;
		this.thickness = thickness;
	}

	public void setColor(Color color)
	{
		this.color = color;
	}

	public void setLength(ViewRoot viewRoot, float containerHeight, float containerWidth)
	{
		this.sizeLength = viewRoot.getLengthFactory().createLength(DEFAULT_SIZE, containerHeight, containerWidth);
	}

	public float getLength()
	{
		return this.sizeLength != null ? this.sizeLength.number : 0;
	}

	public void buildShape()
	{
		shape = createShape(0, 0);
	}

	/**
	 * The figure is laid out inside a square of side width. With width 12 and thickness 1: w2=6,
	 * w4=3 and b3=1. The ring's outer circle has diameter 10 at (1,1) and its hole has diameter 8
	 * at (2,2). The filled circle has radius 3 around (6,6). The bars span 0..3 and 9..12 on each
	 * axis.
	 */
	private Area createShape(float x, float y)
	{
		float w2 = width / 2;
		float w4 = width / 4;
		float b3 = w4 / 3;
		float two_b3 = 2 * b3;
		float t2 = thickness / 2;
		float centerX = x + w2;
		float centerY = y + w2;

		Area shape = new Area();

		// #############################################################################################
		// Ring with a cross-cut filled circle inside and bars on all four sides
		// #############################################################################################

		// Aussen-Ring
		Shape outerCircle = new Ellipse2D.Float(x + b3, y + b3, width - two_b3, width - two_b3);
		shape.add(new Area(outerCircle));
		Shape innerCircle = new Ellipse2D.Float(x + b3 + thickness, y + b3 + thickness, width - two_b3 - (2 * thickness),
				width - two_b3 - (2 * thickness));
		shape.subtract(new Area(innerCircle)); // innerer Ring

		// Innerer voller Kreis
		Shape fillerCircle = new Ellipse2D.Float(centerX - w4, centerY - w4, w2, w2);
		shape.add(new Area(fillerCircle));

		// These two thin strips, vertical and horizontal, are subtracted to cut a cross through
		// the filled circle.
		Shape rectCrop = new Rectangle2D.Float(centerX - t2, centerY - w4, thickness, w2);
		shape.subtract(new Area(rectCrop));
		rectCrop = new Rectangle2D.Float(centerX - w4, centerY - t2, w2, thickness);
		shape.subtract(new Area(rectCrop));

		// Bars
		rectCrop = new Rectangle2D.Float(centerX - t2, y, thickness, w4);
		shape.add(new Area(rectCrop));
		rectCrop = new Rectangle2D.Float(centerX - t2, centerY + w4, thickness, w4);
		shape.add(new Area(rectCrop));
		rectCrop = new Rectangle2D.Float(x, centerY - t2, w4, thickness);
		shape.add(new Area(rectCrop));
		rectCrop = new Rectangle2D.Float(centerX + w4, centerY - t2, w4, thickness);
		shape.add(new Area(rectCrop));

		return shape;
	}

	public void paint(Graphics2D graphics, float x, float y)
	{
		if (color != null && shape != null)
		{
			Color oldColor = graphics.getColor();
			graphics.setColor(color);
			// The stored Area is moved in place to (x, y) for filling and then moved back, so it
			// stays at the origin for the next paint.
			AffineTransform transform = new AffineTransform();
			transform.setToTranslation(x, y);
			shape.transform(transform);
			graphics.fill(shape);
			transform.setToTranslation(-x, -y);
			shape.transform(transform);
			graphics.setColor(oldColor);
		}
	}
}
