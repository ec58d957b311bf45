/*
 * Declares the 2D canvas drawing calls as Java signatures under the ProtoInterface name
 * CanvasRenderingContext2D: save and restore, transforms, gradients and patterns, line dashes,
 * rectangles, paths, focus rings, clipping, hit testing, text, image drawing and pixel data. Each
 * method carries an IdlParams annotation, either with validCounts and sometimes nonOptionalCount,
 * or with nonIdl set instead. Several call names are split into Java overloads by source type and
 * argument count, so the compiler picks the variant from the static types at the call site.
 * Gradients, patterns, image data and text metrics come back as classes from the canvas g2d
 * package.
 */
package com.dallator.xml.core.javascript.dom;

import com.dallator.w3c.dom.html.HTMLImageElement;
import com.dallator.xml.core.bom.script.annotations.IdlParams;
import com.dallator.xml.core.bom.script.annotations.ProtoInterface;
import com.dallator.xml.core.model.dom.html.HTMLCanvasElement;
import com.dallator.xml.core.model.dom.html.HTMLVideoElement;
import com.dallator.xml.replacedElements.canvas.g2d.CanvasGradient;
import com.dallator.xml.replacedElements.canvas.g2d.CanvasPattern;
import com.dallator.xml.replacedElements.canvas.g2d.CanvasRenderingContext2D;
import com.dallator.xml.replacedElements.canvas.g2d.ImageData;
import com.dallator.xml.replacedElements.canvas.g2d.TextMetrics;

import org.w3c.dom.Element;

@ProtoInterface("CanvasRenderingContext2D")
public interface ProtoCanvasRenderingContext2D
{
    // state
    @IdlParams(validCounts = 0)
    void save();

    @IdlParams(validCounts = 0)
    void restore();

    // transformations
    @IdlParams(validCounts = 2)
    void scale(double x, double y);

    @IdlParams(validCounts = 1)
    void rotate(double angle);

    @IdlParams(validCounts = 2)
    void translate(double x, double y);

    /**
     * transform takes six doubles, and validCounts 6 equals that count, so none of them is marked
     * optional; setTransform repeats the same list and count.
     */
    @IdlParams(validCounts = 6)
    void transform(double scale, double translation00, double translation10, double translation01, double translation11,
            double rotation);

    @IdlParams(validCounts = 6)
    void setTransform(double scale, double translation00, double translation10, double translation01, double translation11,
            double rotation);

    @IdlParams(validCounts = 0)
    void resetTransform();

    // colors and styles
    @IdlParams(validCounts = 4)
    CanvasGradient createLinearGradient(double x0, double y0, double x1, double y1);

    @IdlParams(validCounts = 6)
    CanvasGradient createRadialGradient(double x0, double y0, double r0, double x1, double y1, double r1);

    /**
     * createPattern has three overloads, one per source type (image, canvas, video), each with
     * validCounts 2; HTMLImageElement is imported from a different package than the canvas and
     * video element types.
     */
    @IdlParams(validCounts = 2)
    CanvasPattern createPattern(HTMLImageElement image, String repetition);
    
    @IdlParams(validCounts = 2)
    CanvasPattern createPattern(HTMLCanvasElement image, String repetition);

    @IdlParams(validCounts = 2)
    CanvasPattern createPattern(HTMLVideoElement image, String repetition);

    // dashed lines
    @IdlParams(validCounts = 1)
    void setLineDash(float[] segments);

    /**
     * getLineDash returns the same float[] type that setLineDash takes, so a dash pattern passes
     * between them without conversion.
     */
    @IdlParams(validCounts = 0)
    float[] getLineDash();

    // rects
    @IdlParams(validCounts = 4)
    void clearRect(double x, double y, double width, double height);

    @IdlParams(validCounts = 4)
    void fillRect(double x, double y, double width, double height);

    @IdlParams(validCounts = 4)
    void strokeRect(double x, double y, double width, double height);

    // path API
    @IdlParams(validCounts = 0)
    void beginPath();

    @IdlParams(validCounts = 0)
    void closePath();

    @IdlParams(validCounts = 2)
    void moveTo(double x, double y);

    @IdlParams(validCounts = 2)
    void lineTo(double x, double y);

    @IdlParams(validCounts = 4)
    void quadraticCurveTo(double cpx, double cpy, double x, double y);

    @IdlParams(validCounts = 6)
    void bezierCurveTo(double cp1x, double cp1y, double cp2x, double cp2y, double x, double y);

    /**
     * validCounts lists 5 and 6 with nonOptionalCount 5, leaving anticlockwise as the one trailing
     * optional parameter; as a primitive boolean it can never be null.
     */
    @IdlParams(validCounts = { 5, 6 }, nonOptionalCount = 5)
    void arc(double x, double y, double radius, double startAngle, double endAngle, boolean anticlockwise);

    @IdlParams(validCounts = 5)
    void arcTo(double x1, double y1, double x2, double y2, double radius);

    @IdlParams(validCounts = 4)
    void rect(double x, double y, double width, double height);
    
    @IdlParams(validCounts = { 0, 1, 2 }, nonOptionalCount = 0)
    void fill(Object path);

    @IdlParams(validCounts = { 0, 1 })
    void stroke();

    /**
     * The focus-ring methods and scrollPathIntoView, like resetClip, are flagged nonIdl and given
     * no validCounts; drawCustomFocusRing alone among them returns a boolean.
     */
    @IdlParams(nonIdl = true)
    void drawSystemFocusRing(Element element);

    @IdlParams(nonIdl = true)
    boolean drawCustomFocusRing(Element element);

    @IdlParams(nonIdl = true)
    void scrollPathIntoView();

    @IdlParams(validCounts = { 0, 1, 2 }, nonOptionalCount = 0)
    void clip();

    @IdlParams(nonIdl = true)
    void resetClip();

    @IdlParams(validCounts = { 2, 3, 4 }, nonOptionalCount = 2)
    boolean isPointInPath(double x, double y);

    /**
     * maxWidth is a Java varargs parameter, so a three-argument call passes an empty array and
     * fillText(t, 0, 0, 80) passes {80.0}; an implementation has to check the length before
     * reading index 0. strokeText has the same shape and counts.
     */
    @IdlParams(validCounts = { 3, 4 }, nonOptionalCount = 3)
    void fillText(String text, double x, double y, double... maxWidth);

    @IdlParams(validCounts = { 3, 4 }, nonOptionalCount = 3)
    void strokeText(String text, double x, double y, double... maxWidth);

    @IdlParams(validCounts = 1)
    TextMetrics measureText(String value);
    
    /**
     * drawImage is overloaded twelve times: four source types (HTMLImageElement,
     * HTMLCanvasElement, CanvasRenderingContext2D, HTMLVideoElement) at 3, 5 and 9 arguments each,
     * and every overload carries the same validCounts 3, 5 and 9. For example drawImage(video, 0,
     * 0, 64, 48) binds to the five-argument video overload.
     */
    @IdlParams(validCounts = { 3, 5, 9 })
    void drawImage(HTMLImageElement image, double dx, double dy);
 
    @IdlParams(validCounts = { 3, 5, 9 })
    void drawImage(HTMLImageElement image, double dx, double dy, double dw, double dh);
    
    @IdlParams(validCounts = { 3, 5, 9 })
    void drawImage(HTMLImageElement image,double sx, double sy, double sw, double sh, double dx, double dy, double dw, double dh);
 

    @IdlParams(validCounts = { 3, 5, 9 })
    void drawImage(HTMLCanvasElement image, double dx, double dy);

    @IdlParams(validCounts = { 3, 5, 9 })
    void drawImage(HTMLCanvasElement image, double dx, double dy, double dw, double dh);

    @IdlParams(validCounts = { 3, 5, 9 })
    void drawImage(HTMLCanvasElement image, double sx, double sy, double sw, double sh, double dx, double dy,
            double dw, double dh);

    @IdlParams(validCounts = { 3, 5, 9 })
    void drawImage(CanvasRenderingContext2D image, double dx, double dy);

    @IdlParams(validCounts = { 3, 5, 9 })
    void drawImage(CanvasRenderingContext2D image, double dx, double dy, double dw, double dh);

    @IdlParams(validCounts = { 3, 5, 9 })
    void drawImage(CanvasRenderingContext2D image , double sx, double sy, double sw, double sh, double dx, double dy, double dw, double dh);


    @IdlParams(validCounts = { 3, 5, 9 })
    void drawImage(HTMLVideoElement image, double dx, double dy);

    @IdlParams(validCounts = { 3, 5, 9 })
    void drawImage(HTMLVideoElement image, double dx, double dy, double dw, double dh);

    @IdlParams(validCounts = { 3, 5, 9 })
    void drawImage(HTMLVideoElement image, double sx, double sy, double sw, double sh, double dx, double dy,
            double dw, double dh);

    // pixel manipulation
    @IdlParams(validCounts = { 1, 2 })
    ImageData createImageData(double sw, double sh);

    /**
     * This second createImageData overload takes an ImageData and shares validCounts 1 and 2 with
     * the width-and-height overload; Java selects between them by argument type.
     */
    @IdlParams(validCounts = { 1, 2 })
    ImageData createImageData(ImageData imagedata);

    @IdlParams(validCounts = 4)
    ImageData getImageData(double sx, double sy, double sw, double sh);

    /**
     * putImageData has a three-argument and a seven-argument overload, both annotated with
     * validCounts 3 and 7; the longer form adds dirtyX, dirtyY, dirtyWidth and dirtyHeight.
     */
    @IdlParams(validCounts = { 3, 7 })
    void putImageData(ImageData imagedata, double dx, double dy);

    @IdlParams(validCounts = { 3, 7 })
    void putImageData(ImageData imagedata, double dx, double dy, double dirtyX, double dirtyY, double dirtyWidth,
            double dirtyHeight);

}
