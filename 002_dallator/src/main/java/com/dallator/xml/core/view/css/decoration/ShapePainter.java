/*
 * Holds one shape with its paint and shadow style and draws it filled, or outlined when a stroke
 * is given. Its bounds feed the edge getters. paint draws with the shape's own paint at no offset,
 * which is how ShadowBuilder fills its mask. drawTo lets a caller use another paint and shift the
 * drawing, which DecorationGroup does for unblurred shadows.
 */
package com.dallator.xml.core.view.css.decoration;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * Renders a glyph shape or a text decoration into a
 * {@link java.awt.Graphics2D} context.
 *
 */
public final class ShapePainter implements DecorationItem {
	private final Shape shape;
	private final Stroke stroke;
	private final Paint paint;
	private final Rectangle2D bounds;
	private final TextShadow style;

	public ShapePainter(final Shape shape, final Paint paint, final TextShadow style) {
		super();
		this.shape = shape;
		this.stroke = null;
		this.bounds = shape.getBounds2D();
		this.paint = paint;
		this.style = style;
	}

	public ShapePainter(final Shape shape, final Stroke stroke, final Paint paint, final TextShadow style) {
		super();
		this.shape = shape;
		this.stroke = stroke;
		// Bounds cover the stroked outline, so a wide stroke makes them larger than the bare
		// shape.
		this.bounds = stroke.createStrokedShape(shape).getBounds2D();
		this.paint = paint;
		this.style = style;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public float getLeft() {
		return (float) bounds.getMinX();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public float getTop() {
		return (float) bounds.getMinY();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public float getRight() {
		return (float) bounds.getMaxX();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public float getBottom() {
		return (float) bounds.getMaxY();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TextShadow getShadow() {
		return style;
	}

	/**
	 * Paints this glyph shape or text decoration.
	 *
	 * @see com.dallator.util.awt.Paintable#paint(java.awt.Graphics)
	 */
	@Override
	public void paint(Graphics g) {
		drawTo(g, 0f, 0f, paint);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drawTo(Graphics g, float dx, float dy, Paint paint) {
		final Graphics2D g2d = (Graphics2D) g;
		Object hint = g2d.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g2d.setPaint(paint);
		// The transform is saved and restored only when an offset is applied; at 0,0 no
		// translation happens.
		AffineTransform origTransformT = (dx == 0f && dy == 0f) ? null : g2d.getTransform();
		if (origTransformT != null) {
			g2d.translate(dx, dy);
		}
		if (stroke != null) {
			g2d.setStroke(stroke);
			g2d.draw(shape);
		} else {
			g2d.fill(this.shape);
		}
		if (origTransformT != null) {
			g2d.setTransform(origTransformT);
		}
		// A null previous hint is not restored, so the nearest-neighbor hint then remains; the
		// paint and stroke set here also stay on the graphics afterwards.
		if (hint != null) {
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, hint);
		}
	}
}
