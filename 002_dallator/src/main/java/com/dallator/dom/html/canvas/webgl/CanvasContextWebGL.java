/*
 * Serves as a canvas's WebGL rendering context, ignoring the canvas it is given and keeping no
 * properties, so every lookup yields null.
 */
package com.dallator.dom.html.canvas.webgl;

import com.dallator.xml.replacedElements.canvas.Canvas;
import com.dallator.xml.replacedElements.canvas.CanvasContext;

public class CanvasContextWebGL implements CanvasContext, CanvasRenderingContextWebGL {
    public CanvasContextWebGL(Canvas canvas) {
    }

    @Override
    public void putProperty(String key, Object value) {

    }

    @Override
    public Object getProperty(String key) {
        // Yields null even for keys just passed to putProperty, because nothing is stored.
        return null;
    }

    @Override
    public void reset() {

    }
}
