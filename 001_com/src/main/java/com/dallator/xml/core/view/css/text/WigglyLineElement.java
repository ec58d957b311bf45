/*
 * Paints one piece of a wiggly line onto a Graphics2D, outlining the shape with the stroke when
 * one is given and filling it otherwise, then restores the interpolation hint it changed.
 */
package com.dallator.xml.core.view.css.text;

import com.dallator.util.awt.Paintable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;

/** 
 * This class represents a single line element of a wiggly line.
 */
public final class WigglyLineElement implements Paintable {
	private Paint fillPaint;
	private Shape shape;
	private Stroke stroke;
	
	
	public WigglyLineElement(Paint fillPaint, Shape shape) {
		this.fillPaint = fillPaint;
		this.shape     = shape;
		// A null stroke makes paint fill the shape instead of drawing its outline.
		this.stroke    = null;
	}

	public WigglyLineElement(Paint fillPaint, Shape shape, Stroke stroke) {
		this.fillPaint = fillPaint;
		this.shape     = shape;
		this.stroke    = stroke;
	}
	
	public void paint(Graphics g) {
		// Any Graphics that is not a Graphics2D makes this cast throw ClassCastException.
		Graphics2D g2d = (Graphics2D) g;
		// The caller's hint is saved for restoring; if it was unset (null), the nearest-neighbour
		// hint remains after painting.
		Object oldInterpolationHint = g2d.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
		// Activate nearest neighbour interpolation to paint the wiggly line pixel-exact.
		g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		if (stroke != null) {
			g2d.setPaint(fillPaint);
			g2d.setStroke(stroke);
			g2d.draw(shape);
		} else {
			g2d.setPaint(fillPaint);
			g2d.fill(shape);
		}
		if (oldInterpolationHint != null) {
			g2d.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolationHint);
		}
	}
}
