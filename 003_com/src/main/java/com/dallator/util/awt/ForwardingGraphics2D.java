/*
 * Wraps another Graphics2D and passes every drawing, clipping, transform and state call straight
 * to it, so a subclass changes behaviour by overriding only the calls it cares about. The wrapper
 * keeps no graphics state of its own: color, font, clip, transform and hints all live in the
 * target field, which setTarget can swap at any time and dispose clears. Because calls such as
 * draw3DRect or drawPolygon go to the target whole, the target's own primitives do the work, and a
 * subclass override of fillRect or setColor does not see the calls made inside them.
 * Graphics.create() is not overridden here, so each concrete subclass must supply it; unwrap walks
 * a chain of wrappers back to the innermost target.
 */
package com.dallator.util.awt;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * Base class for forwarding Graphics2D implementations. Subclasses override
 * the methods they want to change; all other calls are forwarded to the
 * underlying target Graphics2D.
 */
public abstract class ForwardingGraphics2D extends Graphics2D {

	// ************************************************************************
	// *                          Instance Fields                             *
	// ************************************************************************

	protected Graphics2D target = null;

	// ************************************************************************
	// *                             Constructors                             *
	// ************************************************************************

	public ForwardingGraphics2D(Graphics2D target) {
		// The target may be null here; every forwarding method dereferences it without a check, so
		// the first such call then throws NullPointerException unless setTarget runs first.
		this.target = target;
	}

	// ************************************************************************
	// *                           Public Methods                             *
	// ************************************************************************

	/**
	 * Returns the current target.
	 */
	public Graphics2D getTarget() {
		// Returns the immediate target only, which may itself be another wrapper; use unwrap to
		// reach the innermost one.
		return target;
	}

	/**
	 * Sets the new target. Future calls will be forwarded to this target.
	 */
	public void setTarget(Graphics2D target) {
		// No state moves across: the color, font, clip and transform seen afterwards are those of
		// the new target, because this class stores none of its own.
		this.target = target;
	}

	// ************************************************************************
	// *                    Graphics2D interface methods                      *
	// ************************************************************************

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void addRenderingHints(Map hints) {
		// Hints are merged into the target's map, unlike setRenderingHints below, which replaces
		// it.
		target.addRenderingHints(hints);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearRect(int x, int y, int width, int height) {
		// Fills with the target's background color, which setBackground, also forwarded, controls.
		target.clearRect(x, y, width, height);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clip(Shape s) {
		target.clip(s);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clipRect(int x, int y, int width, int height) {
		target.clipRect(x, y, width, height);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void copyArea(int x, int y, int width, int height, int dx, int dy) {
		target.copyArea(x, y, width, height, dx, dy);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void dispose() {
		// The null check makes a second dispose a no-op instead of a NullPointerException.
		if (target != null) {
			target.dispose();
			// Clearing the field drops the reference to the disposed target; until setTarget is
			// called again, any forwarded call throws NullPointerException, and unwrap on this
			// wrapper returns null.
			target = null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void draw(Shape s) {
		target.draw(s);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void draw3DRect(int x, int y, int width, int height, boolean raised) {
		// Forwarded whole, so the target's own implementation picks the light and dark shades and
		// draws the edges, not any overrides in a subclass.
		target.draw3DRect(x, y, width, height, raised);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drawArc(int x, int y, int width, int height, int startAngle,
			int arcAngle) {
		target.drawArc(x, y, width, height, startAngle, arcAngle);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drawBytes(byte[] data, int offset, int length, int x, int y) {
		target.drawBytes(data, offset, length, x, y);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drawChars(char[] data, int offset, int length, int x, int y) {
		target.drawChars(data, offset, length, x, y);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drawGlyphVector(GlyphVector g, float x, float y) {
		target.drawGlyphVector(g, x, y);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
		target.drawImage(img, op, x, y);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean drawImage(Image img, AffineTransform xform,
			ImageObserver obs) {
		// The boolean comes from the target unchanged; for drawImage it is false while the image
		// is still loading and the observer will be notified later.
		return target.drawImage(img, xform, obs);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean drawImage(Image img, int x, int y, Color bgcolor,
			ImageObserver observer) {
		return target.drawImage(img, x, y, bgcolor, observer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
		return target.drawImage(img, x, y, observer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height,
			Color bgcolor, ImageObserver observer) {
		return target.drawImage(img, x, y, width, height, bgcolor, observer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean drawImage(Image img, int x, int y, int width, int height,
			ImageObserver observer) {
		return target.drawImage(img, x, y, width, height, observer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2, Color bgcolor,
			ImageObserver observer) {
		// Destination corners dx1,dy1 to dx2,dy2 and source corners sx1,sy1 to sx2,sy2 are passed
		// in the same order, so any scaling or flipping between them is done by the target.
		return target.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2,
				bgcolor, observer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2,
			int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
		return target.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2,
				observer);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drawLine(int x1, int y1, int x2, int y2) {
		target.drawLine(x1, y1, x2, y2);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drawOval(int x, int y, int width, int height) {
		target.drawOval(x, y, width, height);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		target.drawPolygon(xPoints, yPoints, nPoints);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drawPolygon(Polygon p) {
		target.drawPolygon(p);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
		target.drawPolyline(xPoints, yPoints, nPoints);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drawRect(int x, int y, int width, int height) {
		target.drawRect(x, y, width, height);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
		target.drawRenderableImage(img, xform);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
		target.drawRenderedImage(img, xform);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drawRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		target.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drawString(AttributedCharacterIterator iterator, float x, float y) {
		// Each overload goes to the matching overload on the target, so float coordinates are not
		// rounded here.
		target.drawString(iterator, x, y);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drawString(AttributedCharacterIterator iterator, int x, int y) {
		target.drawString(iterator, x, y);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drawString(String s, float x, float y) {
		target.drawString(s, x, y);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void drawString(String str, int x, int y) {
		target.drawString(str, x, y);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean equals(Object obj) {
		return target.equals(obj);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fill(Shape s) {
		target.fill(s);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fill3DRect(int x, int y, int width, int height, boolean raised) {
		target.fill3DRect(x, y, width, height, raised);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fillArc(int x, int y, int width, int height, int startAngle,
			int arcAngle) {
		target.fillArc(x, y, width, height, startAngle, arcAngle);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fillOval(int x, int y, int width, int height) {
		target.fillOval(x, y, width, height);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fillPolygon(int[] xPoints, int[] yPoints, int nPoints) {
		target.fillPolygon(xPoints, yPoints, nPoints);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fillPolygon(Polygon p) {
		target.fillPolygon(p);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fillRect(int x, int y, int width, int height) {
		target.fillRect(x, y, width, height);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void fillRoundRect(int x, int y, int width, int height,
			int arcWidth, int arcHeight) {
		target.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Color getBackground() {
		return target.getBackground();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Shape getClip() {
		// Clip queries report the target's clip; they reflect clip, clipRect and setClip calls
		// only because those are forwarded to the same target.
		return target.getClip();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Rectangle getClipBounds() {
		return target.getClipBounds();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Rectangle getClipBounds(Rectangle r) {
		// The passed rectangle goes to the target, which fills it and returns it, so the caller's
		// instance is the one returned.
		return target.getClipBounds(r);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Rectangle getClipRect() {
		return target.getClipRect();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Color getColor() {
		return target.getColor();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Composite getComposite() {
		return target.getComposite();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public GraphicsConfiguration getDeviceConfiguration() {
		return target.getDeviceConfiguration();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Font getFont() {
		return target.getFont();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public FontMetrics getFontMetrics() {
		return target.getFontMetrics();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public FontMetrics getFontMetrics(Font f) {
		return target.getFontMetrics(f);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public FontRenderContext getFontRenderContext() {
		return target.getFontRenderContext();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Paint getPaint() {
		return target.getPaint();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object getRenderingHint(RenderingHints.Key hintKey) {
		return target.getRenderingHint(hintKey);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RenderingHints getRenderingHints() {
		return target.getRenderingHints();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Stroke getStroke() {
		return target.getStroke();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public AffineTransform getTransform() {
		// Graphics2D.getTransform returns a copy, so changing the result does not move the target;
		// use setTransform or transform to apply it.
		return target.getTransform();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int hashCode() {
		// Identity methods report on the target, so the wrapper's hash code equals its target's
		// and changes when setTarget swaps it.
		return target.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
		// Hit testing uses the target's current transform, clip and stroke, since those are held
		// by the target.
		return target.hit(rect, s, onStroke);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hitClip(int x, int y, int width, int height) {
		return target.hitClip(x, y, width, height);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void rotate(double theta, double x, double y) {
		// Transform calls change the target's transform directly, so they stay in effect on the
		// target after this wrapper is discarded or retargeted.
		target.rotate(theta, x, y);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void rotate(double theta) {
		target.rotate(theta);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void scale(double sx, double sy) {
		target.scale(sx, sy);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setBackground(Color color) {
		target.setBackground(color);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setClip(int x, int y, int width, int height) {
		target.setClip(x, y, width, height);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setClip(Shape clip) {
		target.setClip(clip);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setColor(Color c) {
		target.setColor(c);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setComposite(Composite comp) {
		target.setComposite(comp);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setFont(Font font) {
		target.setFont(font);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPaint(Paint paint) {
		target.setPaint(paint);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPaintMode() {
		target.setPaintMode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
		target.setRenderingHint(hintKey, hintValue);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setRenderingHints(Map hints) {
		// Replaces the target's whole hint map with the given entries, whereas addRenderingHints
		// only merges.
		target.setRenderingHints(hints);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setStroke(Stroke s) {
		target.setStroke(s);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setTransform(AffineTransform Tx) {
		target.setTransform(Tx);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setXORMode(Color c1) {
		// XOR mode set here stays on the target until setPaintMode, also forwarded, restores
		// normal painting.
		target.setXORMode(c1);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void shear(double shx, double shy) {
		target.shear(shx, shy);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String toString() {
		// Printing or logging the wrapper shows the target's text, not this class.
		return target.toString();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void transform(AffineTransform Tx) {
		target.transform(Tx);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void translate(double tx, double ty) {
		target.translate(tx, ty);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void translate(int x, int y) {
		// The int overload is forwarded separately rather than through translate(double, double),
		// keeping the target's own integer path.
		target.translate(x, y);
	}

	// ************************************************************************
	// *                         Static utilities                             *
	// ************************************************************************

	/**
	 * Unwraps the given graphics objects to its original instance if it is a
	 * ForwardingGraphics2D.
	 *
	 * @param g a Graphics2D instance.
	 * @return the original Graphics2D.
	 */
	public static final Graphics2D unwrap(Graphics2D g) {
		// Each pass steps one wrapper inward: for a wrapper A around wrapper B around a plain
		// Graphics2D C, the loop visits A then B and returns C.
		while (g instanceof ForwardingGraphics2D)
			g = ((ForwardingGraphics2D) g).getTarget();
		// A non-wrapper argument is returned as is, and null comes back as null because instanceof
		// fails on it; a wrapper whose target was cleared by dispose also yields null.
		return g;
	}
}
