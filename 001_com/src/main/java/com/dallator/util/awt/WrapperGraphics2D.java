/*
 * Implements a Graphics2D that passes every drawing, state and query call straight to one held
 * Graphics2D and returns its result unchanged, so a subclass can override only the calls it wants
 * to intercept. The only shared state is the wrapped reference: the constructor and setter fill
 * it, every forwarding method reads it, and dispose releases and clears it. Clip, colour,
 * transform, hints and the other settings live in the wrapped object, not here. The class stays
 * abstract because Graphics.create() is not implemented, so each concrete subclass must supply it.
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
 * Generic wrapper for Graphics2D implementations. Simply delegates all
 * methods to a wrapped Graphics2D object.
 * Subclasses can override methods according to their function.
 */
public abstract class WrapperGraphics2D extends Graphics2D {

    /**
     * Every forwarding method uses this reference directly, so while it is null (after dispose, or
     * if null was passed in) any call except dispose throws NullPointerException. Subclasses may
     * read it directly instead of through the getter.
     */
    protected Graphics2D wrappedGraphics2d = null;

    /**
     * The given object is stored as is, not copied, so drawing done through the original reference
     * and through this wrapper lands on the same target and shares one set of settings.
     */
    public WrapperGraphics2D(Graphics2D graphics2d) {
        super();
        wrappedGraphics2d = graphics2d;
    }

    /**
     * Calls made on the returned object go to it directly and skip any overrides in a subclass of
     * this wrapper.
     */
    public Graphics2D getWrappedGraphics2d() {
        return wrappedGraphics2d;
    }

    /**
     * This only swaps the reference: the previous object is neither disposed nor changed. Settings
     * such as colour or clip are not carried over, since they belong to each wrapped object.
     */
    public void setWrappedGraphics2d(Graphics2D graphics2d) {
        wrappedGraphics2d = graphics2d;
    }

    /**
     * Per the Graphics2D contract, the given hints are merged into the current ones;
     * setRenderingHints below replaces them all instead.
     */
    public void addRenderingHints(Map hints) {
        wrappedGraphics2d.addRenderingHints(hints);
    }

    public void clearRect(int x, int y, int width, int height) {
        wrappedGraphics2d.clearRect(x, y, width, height);
    }

    public void clip(Shape s) {
        wrappedGraphics2d.clip(s);
    }

    public void clipRect(int x, int y, int width, int height) {
        wrappedGraphics2d.clipRect(x, y, width, height);
    }

    public void copyArea(int x, int y, int width, int height, int dx, int dy) {
        wrappedGraphics2d.copyArea(x, y, width, height, dx, dy);
    }

    /**
     * The null check makes a second dispose a no-op. Clearing the field afterwards makes later
     * calls fail at once instead of drawing on a disposed context.
     */
    public void dispose() {
        if (wrappedGraphics2d != null) {
            wrappedGraphics2d.dispose();
            wrappedGraphics2d = null;
        }
    }

    public void draw(Shape s) {
        wrappedGraphics2d.draw(s);
    }

    /**
     * Forwarded as one call, so the wrapped object draws the bevel itself; a subclass overriding
     * drawLine or setColor here will not see the steps it takes internally. The same holds for
     * fill3DRect and the other compound calls.
     */
    public void draw3DRect(int x, int y, int width, int height, boolean raised) {
        wrappedGraphics2d.draw3DRect(x, y, width, height, raised);
    }

    public void drawArc(int x, int y, int width, int height, int arg4, int arg5) {
        wrappedGraphics2d.drawArc(x, y, width, height, arg4, arg5);
    }

    public void drawBytes(byte[] data, int offset, int length, int x, int y) {
        wrappedGraphics2d.drawBytes(data, offset, length, x, y);
    }

    public void drawChars(char[] data, int offset, int length, int x, int y) {
        wrappedGraphics2d.drawChars(data, offset, length, x, y);
    }

    public void drawGlyphVector(GlyphVector g, float x, float y) {
        wrappedGraphics2d.drawGlyphVector(g, x, y);
    }

    /**
     * The filter op is applied to the image by the wrapped object before drawing. No boolean is
     * returned, unlike the other drawImage overloads.
     */
    public void drawImage(BufferedImage image, BufferedImageOp op, int x, int y) {
        wrappedGraphics2d.drawImage(image, op, x, y);
    }

    /**
     * The boolean from the wrapped object is passed back unchanged; false means the image was not
     * yet fully loaded, and the observer is told when more of it arrives.
     */
    public boolean drawImage(Image image, AffineTransform transform, ImageObserver observer) {
        return wrappedGraphics2d.drawImage(image, transform, observer);
    }

    public boolean drawImage(Image image, int x, int y, Color colour, ImageObserver observer) {
        return wrappedGraphics2d.drawImage(image, x, y, colour, observer);
    }

    public boolean drawImage(Image image, int x, int y, ImageObserver observer) {
        return wrappedGraphics2d.drawImage(image, x, y, observer);
    }

    public boolean drawImage(Image image, int x, int y, int width, int height, Color colour, ImageObserver observer) {
        return wrappedGraphics2d.drawImage(image, x, y, width, height, colour, observer);
    }

    public boolean drawImage(Image image, int x, int y, int width, int height, ImageObserver observer) {
        return wrappedGraphics2d.drawImage(image, x, y, width, height, observer);
    }

    public boolean drawImage(Image image, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, Color colour, ImageObserver observer) {
        return wrappedGraphics2d.drawImage(image, x1, y1, x2, y2, x3, y3, x4, y4, colour, observer);
    }

    public boolean drawImage(Image image, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, ImageObserver observer) {
        return wrappedGraphics2d.drawImage(image, x1, y1, x2, y2, x3, y3, x4, y4, observer);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        wrappedGraphics2d.drawLine(x1, y1, x2, y2);
    }

    public void drawOval(int x, int y, int width, int height) {
        wrappedGraphics2d.drawOval(x, y, width, height);
    }

    public void drawPolygon(int[] xPoints, int[] yPoints, int nPoints) {
        wrappedGraphics2d.drawPolygon(xPoints, yPoints, nPoints);
    }

    public void drawPolygon(Polygon p) {
        wrappedGraphics2d.drawPolygon(p);
    }

    public void drawPolyline(int[] xPoints, int[] yPoints, int nPoints) {
        wrappedGraphics2d.drawPolyline(xPoints, yPoints, nPoints);
    }

    public void drawRect(int x, int y, int width, int height) {
        wrappedGraphics2d.drawRect(x, y, width, height);
    }

    public void drawRenderableImage(RenderableImage image, AffineTransform transform) {
        wrappedGraphics2d.drawRenderableImage(image, transform);
    }

    public void drawRenderedImage(RenderedImage image, AffineTransform transform) {
        wrappedGraphics2d.drawRenderedImage(image, transform);
    }

    public void drawRoundRect(int x, int y, int width, int height, int arc2, int arc3) {
        wrappedGraphics2d.drawRoundRect(x, y, width, height, arc2, arc3);
    }

    public void drawString(AttributedCharacterIterator text, float x, float y) {
        wrappedGraphics2d.drawString(text, x, y);
    }

    public void drawString(AttributedCharacterIterator text, int x, int y) {
        wrappedGraphics2d.drawString(text, x, y);
    }

    public void drawString(String text, float x, float y) {
        wrappedGraphics2d.drawString(text, x, y);
    }

    public void drawString(String text, int x, int y) {
        wrappedGraphics2d.drawString(text, x, y);
    }

    /**
     * Equality is decided entirely by the wrapped object's equals, applied to the argument as
     * given, so the result depends only on how the wrapped object compares itself to that
     * argument.
     */
    public boolean equals(Object object) {
        return wrappedGraphics2d.equals(object);
    }

    public void fill(Shape s) {
        wrappedGraphics2d.fill(s);
    }

    public void fill3DRect(int x, int y, int width, int height, boolean raised) {
        wrappedGraphics2d.fill3DRect(x, y, width, height, raised);
    }

    public void fillArc(int x, int y, int width, int height, int arg4, int arg5) {
        wrappedGraphics2d.fillArc(x, y, width, height, arg4, arg5);
    }

    public void fillOval(int x, int y, int width, int height) {
        wrappedGraphics2d.fillOval(x, y, width, height);
    }

    public void fillPolygon(int[] xPoints, int[] yPoints, int points) {
        wrappedGraphics2d.fillPolygon(xPoints, yPoints, points);
    }

    public void fillPolygon(Polygon p) {
        wrappedGraphics2d.fillPolygon(p);
    }

    public void fillRect(int x, int y, int width, int height) {
        wrappedGraphics2d.fillRect(x, y, width, height);
    }

    public void fillRoundRect(int x, int y, int width, int height, int arc3, int arc4) {
        wrappedGraphics2d.fillRoundRect(x, y, width, height, arc3, arc4);
    }

    public Color getBackground() {
        return wrappedGraphics2d.getBackground();
    }

    public Shape getClip() {
        return wrappedGraphics2d.getClip();
    }

    public Rectangle getClipBounds() {
        return wrappedGraphics2d.getClipBounds();
    }

    /**
     * Per the Graphics contract, the wrapped object writes the clip bounds into the given
     * rectangle and returns it, which avoids allocating a new one.
     */
    public Rectangle getClipBounds(Rectangle arg) {
        return wrappedGraphics2d.getClipBounds(arg);
    }

    public Rectangle getClipRect() {
        return wrappedGraphics2d.getClipRect();
    }

    public Color getColor() {
        return wrappedGraphics2d.getColor();
    }

    public Composite getComposite() {
        return wrappedGraphics2d.getComposite();
    }

    public GraphicsConfiguration getDeviceConfiguration() {
        return wrappedGraphics2d.getDeviceConfiguration();
    }

    public Font getFont() {
        return wrappedGraphics2d.getFont();
    }

    public FontMetrics getFontMetrics() {
        return wrappedGraphics2d.getFontMetrics();
    }

    public FontMetrics getFontMetrics(Font f) {
        return wrappedGraphics2d.getFontMetrics(f);
    }

    public FontRenderContext getFontRenderContext() {
        return wrappedGraphics2d.getFontRenderContext();
    }

    public Paint getPaint() {
        return wrappedGraphics2d.getPaint();
    }

    public Object getRenderingHint(RenderingHints.Key key) {
        return wrappedGraphics2d.getRenderingHint(key);
    }

    public RenderingHints getRenderingHints() {
        return wrappedGraphics2d.getRenderingHints();
    }

    public Stroke getStroke() {
        return wrappedGraphics2d.getStroke();
    }

    public AffineTransform getTransform() {
        return wrappedGraphics2d.getTransform();
    }

    /**
     * Kept consistent with equals above: both answer for the wrapped object, not for this wrapper.
     */
    public int hashCode() {
        return wrappedGraphics2d.hashCode();
    }

    /**
     * The test runs in device space against the wrapped object's current transform, clip and, when
     * onStroke is true, its stroke.
     */
    public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
        return wrappedGraphics2d.hit(rect, s, onStroke);
    }

    public boolean hitClip(int x, int y, int width, int height) {
        return wrappedGraphics2d.hitClip(x, y, width, height);
    }

    /**
     * Rotating about a point is forwarded as a single call, not split into translate, rotate and
     * translate, so a subclass overriding translate or rotate(double) alone will not see it.
     */
    public void rotate(double theta, double x, double y) {
        wrappedGraphics2d.rotate(theta, x, y);
    }

    public void rotate(double theta) {
        wrappedGraphics2d.rotate(theta);
    }

    public void scale(double sx, double sy) {
        wrappedGraphics2d.scale(sx, sy);
    }

    /**
     * The colour set here is the one clearRect fills with; getColor and setColor are a separate
     * setting.
     */
    public void setBackground(Color colour) {
        wrappedGraphics2d.setBackground(colour);
    }

    public void setClip(int x, int y, int width, int height) {
        wrappedGraphics2d.setClip(x, y, width, height);
    }

    public void setClip(Shape clip) {
        wrappedGraphics2d.setClip(clip);
    }

    public void setColor(Color c) {
        wrappedGraphics2d.setColor(c);
    }

    public void setComposite(Composite comp) {
        wrappedGraphics2d.setComposite(comp);
    }

    public void setFont(Font font) {
        wrappedGraphics2d.setFont(font);
    }

    public void setPaint(Paint paint) {
        wrappedGraphics2d.setPaint(paint);
    }

    /**
     * Switches the wrapped object back to overwrite drawing, undoing setXORMode.
     */
    public void setPaintMode() {
        wrappedGraphics2d.setPaintMode();
    }

    public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
        wrappedGraphics2d.setRenderingHint(hintKey, hintValue);
    }

    /**
     * Replaces all current hints with the given map, while addRenderingHints keeps those not named
     * in it.
     */
    public void setRenderingHints(Map hints) {
        wrappedGraphics2d.setRenderingHints(hints);
    }

    public void setStroke(Stroke s) {
        wrappedGraphics2d.setStroke(s);
    }

    /**
     * Replaces the wrapped object's whole transform, whereas transform, rotate, scale, shear and
     * translate compose with the current one. A subclass tracking the transform has to handle both
     * kinds of call.
     */
    public void setTransform(AffineTransform transform) {
        wrappedGraphics2d.setTransform(transform);
    }

    /**
     * While this mode is set, drawing swaps pixels between the current colour and the given one,
     * so drawing the same shape twice restores the original pixels.
     */
    public void setXORMode(Color colour) {
        wrappedGraphics2d.setXORMode(colour);
    }

    public void shear(double shx, double shy) {
        wrappedGraphics2d.shear(shx, shy);
    }

    /**
     * Describes the wrapped object only; nothing in the text shows that a wrapper is involved.
     */
    public String toString() {
        return wrappedGraphics2d.toString();
    }

    /**
     * The given transform is concatenated onto the current one, so it acts on coordinates before
     * the existing transform does.
     */
    public void transform(AffineTransform transform) {
        wrappedGraphics2d.transform(transform);
    }

    public void translate(double x, double y) {
        wrappedGraphics2d.translate(x, y);
    }

    /**
     * The int overload is forwarded separately from the double one, so a subclass that changes how
     * offsets are applied must override both.
     */
    public void translate(int x, int y) {
        wrappedGraphics2d.translate(x, y);
    }
}
