/*
 * Declares a two-dimensional drawing context in the manner of the HTML canvas 2D API. Its calls
 * work together in groups. Save and restore bracket changes to the drawing state: transform,
 * compositing, styles, and line, shadow and text settings. beginPath, moveTo, lineTo, the curve
 * calls, arc and rect build a current path that fill, stroke, clip and isPointInPath then use. The
 * drawImage and image-data calls move pixels into and out of the canvas that getCanvas returns.
 */
package com.dallator.xml.replacedElements.canvas.g2d;

import com.dallator.w3c.dom.html.HTMLImageElement;
import com.dallator.xml.core.model.dom.html.HTMLCanvasElement;
import com.dallator.xml.core.model.dom.html.HTMLVideoElement;

import org.w3c.dom.Element;

public interface CanvasRenderingContext2D {

    HTMLCanvasElement getCanvas();

    /**
     * As in the canvas model, save pushes a copy of the drawing state and restore goes back to the
     * most recent copy; the current path is not part of that state.
     */
    void save();

    void restore();

    void scale(double x, double y);

    void rotate(double angle);

    void translate(double x, double y);

    /**
     * The six values form a 2x3 matrix in canvas order: a and d scale, b and c shear, e and f
     * translate, so a point maps to (a*x + c*y + e, b*x + d*y + f). transform multiplies this into
     * the current matrix, while setTransform replaces it.
     */
    void transform(double a, double b, double c, double d, double e, double f);

    void setTransform(double a, double b, double c, double d, double e, double f);

    void resetTransform();

    void setGlobalAlpha(double alpha);

    double getGlobalAlpha();

    void setGlobalCompositeOperation(String op);

    String getGlobalCompositeOperation();

    /**
     * The style is typed Object because, as in the canvas model, it may be a color string, a
     * CanvasGradient or a CanvasPattern.
     */
    void setStrokeStyle(Object value);

    Object getStrokeStyle();

    void setFillStyle(Object value);

    Object getFillStyle();

    CanvasGradient createLinearGradient(double x0, double y0, double x1, double y1);

    CanvasGradient createRadialGradient(double x0, double y0, double r0, double x1, double y1, double r1);

    CanvasPattern createPattern(HTMLImageElement image, String repetition);

    CanvasPattern createPattern(HTMLCanvasElement image, String repetition);

    CanvasPattern createPattern(HTMLVideoElement image, String repetition);

    void setLineWidth(double width);

    double getLineWidth();

    void setLineCap(String cap);

    String getLineCap();

    void setLineJoin(String join);

    String getLineJoin();

    void setMiterLimit(double limit);

    double getMiterLimit();

    /**
     * Segments alternate between dash and gap lengths, and an empty array turns dashing off.
     */
    void setLineDash(float[] segments);

    float[] getLineDash();

    void setLineDashOffset(float dashOffset);

    float getLineDashOffset();

    void setShadowColor(String color);

    String getShadowColor();

    void setShadowOffsetX(double x);

    double getShadowOffsetX();

    void setShadowOffsetY(double y);

    double getShadowOffsetY();

    void setShadowBlur(double blur);

    double getShadowBlur();

    void clearRect(double x, double y, double width, double height);

    void fillRect(double x, double y, double width, double height);

    void strokeRect(double x, double y, double width, double height);

    void beginPath();

    void closePath();

    void moveTo(double x, double y);

    void lineTo(double x, double y);

    void quadraticCurveTo(double cpx, double cpy, double x, double y);

    void bezierCurveTo(double cp1x, double cp1y, double cp2x, double cp2y, double x, double y);

    void arc(double x, double y, double radius, double startAngle, double endAngle, boolean anticlockwise);

    void arcTo(double x0, double y0, double x1, double y1, double radius);

    void rect(double x, double y, double width, double height);

    void fill(Object path);

    void stroke();

    void drawSystemFocusRing(Element element);

    boolean drawCustomFocusRing(Element element);

    void scrollPathIntoView();

    void clip();

    void resetClip();

    boolean isPointInPath(double x, double y);

    void setFont(String font);

    String getFont();

    void setTextAlign(String textAlign);

    String getTextAlign();

    void setTextBaseline(String textBaseline);

    String getTextBaseline();

    /**
     * maxWidth is variadic so that it can be left out, matching the optional argument of the
     * canvas call.
     */
    void fillText(String text, double x, double y, double... maxWidth);

    void strokeText(String text, double x, double y, double... maxWidth);

    TextMetrics measureText(String text);

    /**
     * Each source type has three forms: draw at dx, dy at natural size; draw scaled into dw by dh;
     * or copy the source rectangle sx, sy, sw, sh into the destination rectangle dx, dy, dw, dh.
     */
    void drawImage(HTMLImageElement image, double dx, double dy);

    void drawImage(HTMLImageElement image, double dx, double dy, double dw, double dh);

    void drawImage(HTMLImageElement image, double sx, double sy, double sw, double sh, double dx, double dy, double dw, double dh);

    void drawImage(HTMLCanvasElement image, double dx, double dy);

    void drawImage(HTMLCanvasElement image, double dx, double dy, double dw, double dh);

    void drawImage(HTMLCanvasElement image, double sx, double sy, double sw, double sh, double dx, double dy, double dw, double dh);

    void drawImage(CanvasRenderingContext2D context, double dx, double dy);

    void drawImage(CanvasRenderingContext2D context, double dx, double dy, double dw, double dh);

    void drawImage(CanvasRenderingContext2D context, double sx, double sy, double sw, double sh, double dx, double dy, double dw, double dh);

    void drawImage(HTMLVideoElement image, double dx, double dy);

    void drawImage(HTMLVideoElement image, double dx, double dy, double dw, double dh);

    void drawImage(HTMLVideoElement image, double sx, double sy, double sw, double sh, double dx, double dy, double dw, double dh);

    /**
     * The first form makes a blank buffer of sw by sh pixels; the second takes only the size of
     * the given buffer, not its pixels.
     */
    ImageData createImageData(double sw, double sh);

    ImageData createImageData(ImageData imagedata);

    ImageData getImageData(double sx, double sy, double sw, double sh);

    void putImageData(ImageData imagedata, double dx, double dy);

    /**
     * The dirty rectangle, in the buffer's own coordinates, limits which part of imagedata is
     * written; dx and dy still position the whole buffer.
     */
    void putImageData(ImageData imagedata, double dx, double dy, double dirtyX, double dirtyY, double dirtyWidth, double dirtyHeight);

}
