package com.dallator.xml.replacedElements.canvas.g2d;

/**
 * This interface represents an opaque object describing a pattern, based on an image, a canvas, or a video.
 * <br>
 * It is returned by the CanvasRenderingContext2D.createPattern() method.
 */
public interface CanvasPattern {

}
