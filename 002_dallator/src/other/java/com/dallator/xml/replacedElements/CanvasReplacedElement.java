/*
 * Shows the bitmap of an HTML canvas element as replaced content. The canvas is looked up from the
 * view's DOM element on every call, so sizing, painting and preview follow whatever canvas the
 * element holds. When the element is not a canvas element or has no canvas, sizing falls back to
 * the inherited 16 by 16 and nothing is painted. init attaches a listener to the canvas present at
 * that moment. On a bitmap change the listener clears cachedImage and asks the view to repaint,
 * and release detaches it.
 */
package com.dallator.xml.replacedElements;

import com.dallator.dom.html.canvas.Canvas;
import com.dallator.dom.html.canvas.CanvasListener;
import com.dallator.xml.core.model.dom.html.HTMLCanvasElementImpl;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;

import org.w3c.dom.Element;

public class CanvasReplacedElement extends AbstractReplacedElement {

    private Canvas canvas;
    private CanvasListener canvasListener;

    /**
     * Package-visible image that is reset to null on every bitmap change reported by the canvas.
     */
    Image cachedImage;

    @Override
    public void init() {
        canvas = getCanvas();
        // A listener is registered only if the canvas exists when init runs; a canvas that appears
        // later gets no listener.
        if (canvas != null) {
            canvasListener = new CanvasListenerImpl();
            canvas.addCanvasListener(canvasListener);
        }
    }

    @Override
    public void release() {
        // Detaches only when init found a canvas. Clearing the fields makes a second release do
        // nothing.
        if (canvas != null) {
            canvas.removeCanvasListener(canvasListener);
            canvasListener = null;
            canvas = null;
        }
    }


    @Override
    public int getIntrinsicWidth() {
        Canvas canvas = getCanvas();
        if (canvas != null) {
            return canvas.getWidth();
        } else {
            return super.getIntrinsicWidth();
        }
    }

    @Override
    public int getIntrinsicHeight() {
        Canvas canvas = getCanvas();
        if (canvas != null) {
            return canvas.getHeight();
        } else {
            return super.getIntrinsicHeight();
        }
    }

    @Override
    public void paintContent(Graphics2D graphics) {
        Canvas canvas = getCanvas();
        if (canvas != null) {
            canvas.paint(graphics, null);
        }
    }

    @Override
    public boolean supportsPreview() {
        // Preview is offered only while the element currently holds a canvas.
        return getCanvas() != null;
    }

    @Override
    public void paintPreview(Graphics2D g2d, int x, int y, int width, int height, float opacity) {
        Canvas canvas = getCanvas();
        if (canvas != null) {
            Composite originalComposite = g2d.getComposite();
            // SRC_ATOP with the given opacity draws the canvas only over pixels that already exist
            // in the destination. The original composite is restored after painting.
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, opacity));


            AffineTransform transform = new AffineTransform();
            transform.translate(x, y);
            // Maps the intrinsic size onto the preview rectangle. Example: a 300 by 150 canvas
            // previewed at 60 by 30 from (10,20) is translated by (10,20) and scaled by 0.2 both
            // ways.
            transform.scale((double)width / (double)getIntrinsicWidth(), (double)height / (double)getIntrinsicHeight());
            canvas.paint(g2d, transform);
            g2d.setComposite(originalComposite);
        }
    }

    /**
     * Returns null when no view is set or when the view's DOM element is not an
     * HTMLCanvasElementImpl.
     */
    private HTMLCanvasElementImpl getCanvasElement() {
        ReplacedElementBox box = getReplacedElementView();
        if (box != null) {
            Element domElement = box.getDOMElement();
            if (domElement instanceof HTMLCanvasElementImpl) {
                return (HTMLCanvasElementImpl) domElement;
            }
        }
        return null;
    }

    private Canvas getCanvas() {
        HTMLCanvasElementImpl element = getCanvasElement();
        if (element != null) {
            return element.getCanvas();
        } else {
            return null;
        }
    }

    final class CanvasListenerImpl implements CanvasListener {

        @Override
        public void bitmapChanged() {
            // Clears the cached image before the repaint so the repaint does not use a stale
            // bitmap.
            cachedImage = null;
            getReplacedElementView().repaint();;
        }

        /**
         * Scroll requests from the canvas are ignored.
         */
        @Override
        public void scrollRectToVisible(Rectangle rectangle) {
        }
    }
}
