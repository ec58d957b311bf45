/*
 * Wraps a Graphics2D so that drawing, state and query calls print their name and arguments to
 * standard output before being passed to the WrapperGraphics2D superclass, which receives the
 * wrapped context in the constructor. Every logging override prints first and delegates second, so
 * a call that throws still leaves its line in the output. create() wraps the copied context in
 * another DebugGraphics2D, so child contexts taken during painting keep logging. create itself,
 * dispose, equals, hashCode and toString print nothing.
 */
package com.dallator.util.awt;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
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

public class DebugGraphics2D extends WrapperGraphics2D {

  /**
   * The wrapped context goes to the superclass unchanged. This class declares no fields of its
   * own, so a printed line does not show which wrapper produced it when several are in use.
   */
  public DebugGraphics2D(Graphics2D wrappedGraphics2d) {
    super(wrappedGraphics2d);
  }
  
  /**
   * Every logging override funnels through here and prints one line per call. The message is built
   * by string concatenation before this method runs, so each call pays the cost of calling
   * toString on its arguments, such as maps, shapes or transforms. Changing where the output goes
   * only needs this method changed.
   */
  private void log(String message) {
    System.out.println(message);
  }

/**
 * This call is not logged. The copy comes from the wrapped context, not from super, and is cast to
 * Graphics2D, which throws ClassCastException if the copy is not one. It is then wrapped again so
 * calls on the child context are printed too; the caller owns the returned wrapper and disposes
 * it.
 */
public Graphics create() {
  return new DebugGraphics2D((Graphics2D) wrappedGraphics2d.create());
  
}
/**
 * The hints map is printed through its toString, so every key and value in it appears on one line.
 */
public void addRenderingHints(Map hints) {
  log("addRenderingHints, hints:" + hints);
  super.addRenderingHints(hints);
}
/**
 * Rectangle-style calls print x, y, width and height in parameter order. For example clearRect(0,
 * 0, 10, 5) prints "clearRect, x=0, y=0, width=10, height=5" and then the superclass does the
 * clearing.
 */
public void clearRect(int x, int y, int width, int height) {
  log("clearRect, x=" + x + ", y=" + y + ", width=" + width + ", height=" + height);
  super.clearRect(x, y, width, height);
}
public void clip(Shape s) {
  log("clip, s=" + s);
  super.clip(s);
}
public void clipRect(int x, int y, int width, int height) {
  log("clipRect, x=" + x + ", y=" + y + ", width=" + width + ", height=" + height);
  super.clipRect(x, y, width, height);
}
/**
 * dx and dy follow the source rectangle in the output, in the same order as the parameters.
 */
public void copyArea(int x, int y, int width, int height, int dx, int dy) {
  log("copyArea, x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ", dx=" + dx + ", dy=" + dy);
  super.copyArea(x, y, width, height, dx, dy);
}
public void draw(Shape s) {
  log("draw, s=" + s);
  super.draw(s);
}
public void draw3DRect(int x, int y, int width, int height, boolean raised) {
  log("draw3DRect, x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ", raised=" + raised);
  super.draw3DRect(x, y, width, height, raised);
}
/**
 * Only the bounding box is printed. startAngle and arcAngle are still passed to the superclass but
 * do not appear in the line.
 */
public void drawArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
  log("drawArc, x=" + x + ", y=" + y + ", width=" + width + ", height=" + height);
  super.drawArc(x, y, width, height, startAngle, arcAngle);
}
/**
 * data is concatenated as an array, so the line shows the array's type and identity hash, not its
 * bytes.
 */
public void drawBytes(byte[] data, int offset, int length, int x, int y) {
  log("drawBytes, data=" + data + ", offset=" + offset + ", length=" + length + ", x=" + x + ", y=" + y);
  super.drawBytes(data, offset, length, x, y);
}
/**
 * new String(data) prints the whole char array whatever offset and length say. It throws
 * NullPointerException before anything is delegated if data is null.
 */
public void drawChars(char[] data, int offset, int length, int x, int y) {
  log("drawChars, data=" + new String(data) + ", offset=" + offset + ", length=" + length + ", x=" + x + ", y=" + y);
  super.drawChars(data, offset, length, x, y);
}
public void drawGlyphVector(GlyphVector g, float x, float y) {
  log("drawGlyphVector, g=" + g + ", x=" + x + ", y=" + y);
  super.drawGlyphVector(g, x, y);
}
/**
 * This overload returns nothing. The other drawImage overloads return the superclass's boolean
 * unchanged.
 */
public void drawImage(BufferedImage img, BufferedImageOp op, int x, int y) {
  log("drawImage, img=" + img + ", op=" + op + ", x=" + x +  ", y=" + y);
  super.drawImage(img, op, x, y);
}
public boolean drawImage(Image img, AffineTransform xform, ImageObserver obs) {
  log("drawImage, img=" + img + ", xform=" + xform + ", obs=" + obs);
  return super.drawImage(img, xform, obs);
}
public boolean drawImage(Image img, int x, int y, Color bgcolor, ImageObserver observer) {
  log("drawImage, img=" + img + ", x=" + x + ", y=" + y + ", bgcolor=" + bgcolor + ", observer=" + observer);
  return super.drawImage(img, x, y, bgcolor, observer);
}
public boolean drawImage(Image img, int x, int y, ImageObserver observer) {
  log("drawImage, img=" + img + ", x=" + x + ", y=" + y + ", observer=" + observer);
  return super.drawImage(img, x, y, observer);
}
public boolean drawImage(Image img, int x, int y, int width, int height, Color bgcolor, ImageObserver observer) {
  log("drawImage, img=" + img + ", x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ", bgcolor=" + bgcolor + ", observer=" + observer);
  return super.drawImage(img, x, y, width, height, bgcolor, observer);
}
public boolean drawImage(Image img, int x, int y, int width, int height, ImageObserver observer) {
  log("drawImage, img=" + img + ", x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ", observer=" + observer);
  return super.drawImage(img, x, y, width, height, observer);
}
/**
 * The destination corners dx1 to dy2 and the source corners sx1 to sy2 are printed in parameter
 * order, ahead of bgcolor and observer.
 */
public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, Color bgcolor, ImageObserver observer) {
  log("drawImage, img=" + img + ", dx1=" + dx1 + ", dy1=" + dy1 + ", dx2=" + dx2 + ", dy2=" + dy2 + ", sx1=" + sx1 + ", sy1=" + sy1 + ", sx2=" + sx2 + ", sy2=" + sy2 + ", bgcolor=" + bgcolor + ", observer=" + observer);
  return super.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, bgcolor, observer);
}
public boolean drawImage(Image img, int dx1, int dy1, int dx2, int dy2, int sx1, int sy1, int sx2, int sy2, ImageObserver observer) {
  log("drawImage, img=" + img + ", dx1=" + dx1 + ", dy1=" + dy1 + ", dx2=" + dx2 + ", dy2=" + dy2 + ", sx1=" + sx1 + ", sy1=" + sy1 + ", sx2=" + sx2 + ", sy2=" + sy2 + ", observer=" + observer);
  return super.drawImage(img, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
}
public void drawLine(int x1, int y1, int x2, int y2) {
  log("drawLine, x1=" + x1 + ", y1=" + y1 + ", x2=" + x2 + ", y2=" + y2);
  super.drawLine(x1, y1, x2, y2);
}
public void drawOval(int x, int y, int width, int height) {
  log("drawOval, x=" + x + ", y=" + y + ", width=" + width + ", height=" + height);
  super.drawOval(x, y, width, height);
}
/**
 * points and points2 print as array identities, so the coordinates are not visible in the output;
 * points3 prints as a plain int. drawPolyline and fillPolygon below log their arrays the same way.
 */
public void drawPolygon(int[] points, int[] points2, int points3) {
  log("drawPolygon, points=" + points + ", points2=" + points2 + ", points3=" + points3);
  super.drawPolygon(points, points2, points3);
}
/**
 * The Polygon is printed through its toString.
 */
public void drawPolygon(Polygon p) {
  log("drawPolygon, p=" + p);
  super.drawPolygon(p);
}
public void drawPolyline(int[] points, int[] points2, int points3) {
  log("drawPolyline, points=" + points + ", points2=" + points2 + ", points3=" + points3);
  super.drawPolyline(points, points2, points3);
}
public void drawRect(int x, int y, int width, int height) {
  log("drawRect, x=" + x + ", y=" + y + ", width=" + width + ", height=" + height);
  super.drawRect(x, y, width, height);
}
public void drawRenderableImage(RenderableImage img, AffineTransform xform) {
  log("drawRenderableImage, img=" + img + ", xform=" + xform);
  super.drawRenderableImage(img, xform);
}
public void drawRenderedImage(RenderedImage img, AffineTransform xform) {
  log("drawRenderedImage, img=" + img + ", xform=" + xform);
  super.drawRenderedImage(img, xform);
}
public void drawRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
  log("drawRoundRect, x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ", arcWidth=" + arcWidth + ", arcHeight=" + arcHeight);
  super.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
}
/**
 * The word after drawString in the line ("float" or "int") shows which overload ran. The iterator
 * prints through its toString, not as the text it iterates.
 */
public void drawString(AttributedCharacterIterator iterator, float x, float y) {
  log("drawString float, iterator=" + iterator + ", x=" + x + ", y=" + y);
  super.drawString(iterator, x, y);
}
public void drawString(AttributedCharacterIterator iterator, int x, int y) {
  log("drawSstring int, iterator=" + iterator + ", x=" + x + ", y=" + y);
  super.drawString(iterator, x, y);
}
public void drawString(String s, float x, float y) {
  log("drawString float, s=" + s + ", x=" + x + ", y=" + y);
  super.drawString(s, x, y);
}
public void drawString(String str, int x, int y) {
  log("drawString int, str=" + str + ", x=" + x + ", y=" + y);
  super.drawString(str, x, y);
}
/**
 * Shape-based calls print the shape through its toString and then delegate. draw above does the
 * same.
 */
public void fill(Shape s) {
  log("fill, s=" + s);
  super.fill(s);
}
public void fill3DRect(int x, int y, int width, int height, boolean raised) {
  log("fill3DRect, x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ", raised=" + raised);
  super.fill3DRect(x, y, width, height, raised);
}
/**
 * As with drawArc, the angles reach the superclass but are not printed.
 */
public void fillArc(int x, int y, int width, int height, int startAngle, int arcAngle) {
  log("fillArc, x=" + x + ", y=" + y + ", width=" + width + ", height=" + height);
  super.fillArc(x, y, width, height, startAngle, arcAngle);
}
public void fillOval(int x, int y, int width, int height) {
  log("fillOval, x=" + x + ", y=" + y + ", width=" + width + ", height=" + height);
  super.fillOval(x, y, width, height);
}
public void fillPolygon(int[] points, int[] points2, int points3) {
  log("fillPolygon, points=" + points + ", points2=" + points2 + ", points3=" + points3);
  super.fillPolygon(points, points2, points3);
}
public void fillPolygon(Polygon p) {
  log("fillPolygon, p=" + p);
  super.fillPolygon(p);
}
public void fillRect(int x, int y, int width, int height) {
  log("fillRect, x=" + x + ", y=" + y + ", width=" + width + ", height=" + height);
  super.fillRect(x, y, width, height);
}
public void fillRoundRect(int x, int y, int width, int height, int arcWidth, int arcHeight) {
  log("fillRoundRect, x=" + x + ", y=" + y + ", width=" + width + ", height=" + height + ", arcWidth=" + arcWidth + ", arcHeight=" + arcHeight);
  super.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
}
/**
 * Query methods print only their name, plus the argument where there is one, and return the
 * superclass value untouched. Reading state during painting therefore also shows up in the output.
 */
public Color getBackground() {
  log("getBackground");
  return super.getBackground();
}
public Shape getClip() {
  log("getClip");
  return super.getClip();
}
public Rectangle getClipBounds() {
  log("getClipBounds");
  return super.getClipBounds();
}
public Rectangle getClipBounds(Rectangle r) {
  log("getClipBounds, r=" + r);
  return super.getClipBounds(r);
}
public Rectangle getClipRect() {
  log("getClipRect");
  return super.getClipRect();
}
public Color getColor() {
  log("getColor");
  return super.getColor();
}
public Composite getComposite() {
  log("getComposite");
  return super.getComposite();
}
public GraphicsConfiguration getDeviceConfiguration() {
  log("getDeviceConfiguration");
  return super.getDeviceConfiguration();
}
public Font getFont() {
  log("getFont");
  return super.getFont();
}
public FontMetrics getFontMetrics() {
  log("getFontMetrics");
  return super.getFontMetrics();
}
public FontMetrics getFontMetrics(Font f) {
  log("getFontMetrics, f=" + f);
  return super.getFontMetrics(f);
}
public FontRenderContext getFontRenderContext() {
  log("getFontRenderContext");
  return super.getFontRenderContext();
}
public Paint getPaint() {
  log("getPaint");
  return super.getPaint();
}
public Object getRenderingHint(RenderingHints.Key hintKey) {
  log("getRenderingHint, hintKey=" + hintKey);
  return super.getRenderingHint(hintKey);
}
public RenderingHints getRenderingHints() {
  log("getRenderingHints");
  return super.getRenderingHints();
}
public Stroke getStroke() {
  log("getStroke");
  return super.getStroke();
}
public AffineTransform getTransform() {
  log("getTransform");
  return super.getTransform();
}
/**
 * The superclass's hit-test result is returned as is, after rect, s and onStroke are printed.
 */
public boolean hit(Rectangle rect, Shape s, boolean onStroke) {
  log("hit, rect=" + rect + ", s=" + s + ", onStroke=" + onStroke);
  return super.hit(rect, s, onStroke);
}
public boolean hitClip(int x, int y, int width, int height) {
  log("hitClip, x=" + x + ", y=" + y + ", width=" + width + ", height=" + height);
  return super.hitClip(x, y, width, height);
}
/**
 * Transform changes print only their raw arguments, not the resulting matrix. To see the combined
 * effect, call getTransform, which is itself logged.
 */
public void rotate(double theta, double x, double y) {
  log("rotate, theta=" + theta + ", x=" + x + ", y=" + y);
  super.rotate(theta, x, y);
}
public void rotate(double theta) {
  log("rotate, theta=" + theta);
  super.rotate(theta);
}
public void scale(double sx, double sy) {
  log("scale, sx=" + sx + ", sy=" + sy);
  super.scale(sx, sy);
}
public void setBackground(Color color) {
  log("setBackground, color=" + color);
  super.setBackground(color);
}
/**
 * The two setClip overloads are told apart in the output by "int" and "shape" after the method
 * name.
 */
public void setClip(int x, int y, int width, int height) {
  log("setClip int, x=" + x + ", y=" + y + ", width=" + width + ", height=" + height);
  super.setClip(x, y, width, height);
}
public void setClip(Shape clip) {
  log("setSlip shape, clip=" + clip);
  super.setClip(clip);
}
public void setColor(Color c) {
  log("setColor, c=" + c);
  super.setColor(c);
}
public void setComposite(Composite comp) {
  log("setComposite, comp=" + comp);
  super.setComposite(comp);
}
public void setFont(Font font) {
  log("setFont, font=" + font);
  super.setFont(font);
}
public void setPaint(Paint paint) {
  log("setPaint, paint=" + paint);
  super.setPaint(paint);
}
public void setPaintMode() {
  log("setPaintMode");
  super.setPaintMode();
}
public void setRenderingHint(RenderingHints.Key hintKey, Object hintValue) {
  log("setRenderingHint, hintKey=" + hintKey + ", hintValue=" + hintValue);
  super.setRenderingHint(hintKey, hintValue);
}
public void setRenderingHints(Map hints) {
  log("setRenderingHints, hints=" + hints);
  super.setRenderingHints(hints);
}
public void setStroke(Stroke s) {
  log("setStroke, s=" + s);
  super.setStroke(s);
}
public void setTransform(AffineTransform Tx) {
  log("setTransform, Tx=" + Tx);
  super.setTransform(Tx);
}
/**
 * Switching between XOR and paint mode is logged in both directions; setPaintMode above prints its
 * name alone.
 */
public void setXORMode(Color c1) {
  log("setXORMode, c1=" + c1);
  super.setXORMode(c1);
}
public void shear(double shx, double shy) {
  log("shear, shx=" + shx + ", shy=" + shy);
  super.shear(shx, shy);
}
public void transform(AffineTransform Tx) {
  log("transform, Tx=" + Tx);
  super.transform(Tx);
}
/**
 * The double and int translate overloads are tagged "double" and "int" in the output so the two
 * can be told apart.
 */
public void translate(double tx, double ty) {
  log("translate double, tx=" + tx + ", ty=" + ty);
  super.translate(tx, ty);
}
public void translate(int x, int y) {
  log("translate int, x=" + x + ", y=" + y);
  super.translate(x, y);
}
/**
 * Releasing the context prints nothing and passes straight to the superclass.
 */
public void dispose() {
  super.dispose();
}
/**
 * equals, hashCode and toString defer to the superclass and add no log line here. Comparing or
 * printing the wrapper therefore does not show up as a call in the output.
 */
public boolean equals(Object obj) {
  return super.equals(obj);
}
public int hashCode() {
  return super.hashCode();
}
public String toString() {
  return super.toString();
}
}
