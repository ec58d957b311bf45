/*
 * Renders a canvas element's bitmap as a replaced element. The Canvas is looked up each time
 * through the context's element, when that element is an HTMLCanvasElementImpl, and its width and
 * height become the intrinsic size. layout registers a listener that clears the cached image and
 * invalidates the context when the bitmap changes, and reset unregisters it. paint draws with the
 * page's interpolation hint, while paintScaled fits the canvas into a given box at an opacity.
 */
package com.dallator.xml.replacedElements.canvas;

import com.dallator.xml.core.model.dom.html.HTMLCanvasElementImpl;
import com.dallator.xml.core.view.image.ImageRenderingHints;
import com.dallator.xml.replacedElements.AbstractReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElementContext;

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

    Image image;


    @Override
    public void layout() {
        // Stored so that reset removes the listener from the same canvas it was added to.
        canvas = getCanvas();
        if (canvas != null) {
            canvasListener = new CanvasListenerImpl();
            canvas.addCanvasListener(canvasListener);
        }
    }

    @Override
    public void reset() {
        if (canvas != null) {
            canvas.removeCanvasListener(canvasListener);
            canvasListener = null;
            canvas = null;
        }
    }

    @Override
    public float getIntrinsicWidth() {
        Canvas canvas = getCanvas();
        // Without a canvas element, the inherited intrinsic size applies.
        return (canvas != null) ? canvas.getWidth() : super.getIntrinsicWidth();
    }

    @Override
    public float getIntrinsicHeight() {
        Canvas canvas = getCanvas();
        return (canvas != null) ? canvas.getHeight() : super.getIntrinsicHeight();
    }

    @Override
    public void paint(Graphics2D g) {
        Canvas canvas = getCanvas();
        if (canvas != null) {
            // The returned interpolation state is restored after painting so the hint does not
            // carry over to later drawing on g.
            Object info = ImageRenderingHints.applyInterpolationHint(getPageContext(), g);
            canvas.paint(g, null);
            ImageRenderingHints.restoreInterpolation(info, g);
        }
    }

    @Override
    public boolean hasContent() {
        return getCanvas() != null;
    }

    @Override
    public void paintScaled(Graphics2D g2d, float x, float y, float width, float height, float opacity) {
        Canvas canvas = getCanvas();
        if (canvas != null) {
            Composite oldComposite = g2d.getComposite();
            // SRC_ATOP with the given opacity fades the canvas; the previous composite is put back
            // afterwards.
            g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, opacity));

            AffineTransform transform = new AffineTransform();
            transform.translate(x, y);
            // Example: intrinsic 300x150 drawn into a 600x150 box at (10,20) translates by
            // (10,20), then scales by 2 and 1.
            transform.scale((double) width / getIntrinsicWidth(), (double) height / getIntrinsicHeight());

            canvas.paint(g2d, transform);
            g2d.setComposite(oldComposite);
        }
    }

    /**
     * Returns null when there is no context or its element is not a canvas element.
     */
    private HTMLCanvasElementImpl getCanvasElement() {
        ReplacedElementContext context = getContext();
        if (context != null) {
            Element element = context.getElement();
            if (element instanceof HTMLCanvasElementImpl) {
                return (HTMLCanvasElementImpl) element;
            }
        }
        return null;
    }

    private Canvas getCanvas() {
        HTMLCanvasElementImpl canvasElement = getCanvasElement();
        return (canvasElement != null) ? canvasElement.getCanvas() : null;
    }


    /**
     * bitmapChanged drops the cached image field and invalidates the context; scrollRectToVisible
     * does nothing.
     */
    final class CanvasListenerImpl implements CanvasListener {
        @Override
        public void bitmapChanged() {
            image = null;
            getContext().invalidate();
        }

        @Override
        public void scrollRectToVisible(Rectangle rectangle) {
        }
    }

}
