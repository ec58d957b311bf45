package com.dallator.dom.html.canvas.webgl;

/**
 * The WebGL rendering context of a canvas, as scripts see it (the counterpart of the 2D
 * context's CanvasRenderingContext2D). No WebGL drawing operation is offered.
 */
public interface CanvasRenderingContextWebGL {

}
