package com.dallator.xml.replacedElements;

import com.dallator.dom.html.canvas.Canvas;
import com.dallator.dom.html.canvas.CanvasListener;
import com.dallator.xml.core.model.dom.html.HTMLCanvasElementImpl;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.geom.AffineTransform;

import org.w3c.dom.Element;

/**
 * This {@link ReplacedElement} displays the contents of a HTML5 {@code <canvas>} tag.
 */
public class CanvasReplacedElement extends AbstractReplacedElement {
    /** The canvas of the associated {@code <canvas>} element. */
    private Canvas canvas;
    /** The canvas listener that is registered to the {@code canvas}. */
    private CanvasListener canvasListener;
    /** The cached image of the last {@code canvas}. */
    Image cachedImage;

    /**
     * If {@code true}, the canvas image is copied to a new {@code Image}.
     */
    private boolean copyImage;

    /**
     * {@inheritDoc}
     */
    @Override
    public void init() {
        // Cached so release removes the listener from the same canvas it was added to.
        canvas= getCanvas();
        if (canvas!=null) {
            canvasListener= new CanvasListenerImpl();
            canvas.addCanvasListener(canvasListener);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void release() {
        if (canvas!=null) {
            canvas.removeCanvasListener(canvasListener);
            canvasListener= null;
            canvas= null;
        }
    }

    /**
     * {@inheritDoc}
     *
     * Gets the width from the canvas, or a given default width
     * if no canvas is available.
     */
    @Override
    public int getIntrinsicWidth() {
        Canvas canvas = getCanvas();
        if(canvas!=null) {
            // Falls back to the 16 by 16 placeholder when the element is not a canvas element or
            // has no canvas.
            return canvas.getWidth();
        }
        return super.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        Canvas canvas = getCanvas();
        if(canvas!=null) {
            return canvas.getHeight();
        }
        return super.getIntrinsicHeight();
    }

    /**
     * {@inheritDoc}
     *
     * Draws the current canvas.
     */
    public void paintContent(Graphics2D graphics) {
        Image image = getImage();
        if (image!=null) {
            // paint image
            double scale= 1.0/canvas.getPixelSize();
            AffineTransform transform= new AffineTransform();
            transform.scale(scale, scale);
            graphics.drawImage(image, transform, null);
        }
    }

    /**
     * {@inheritDoc}
     *
     * Returns {@code true} if a canvas image is available.
     */
    @Override
    public boolean supportsPreview() {
        return getImage()!=null;
    }

    /**
     * {@inheritDoc}
     *
     * Use the cached canvas image if available.
     */
    @Override
    public void paintPreview(Graphics2D graphics, int x, int y, int width, int height,
            float alpha) {
        Image image = getImage();
        if (image!=null) {
      Composite previousComposite = graphics.getComposite();
      // The preview is blended with the given alpha, and the previous composite is restored
      // afterwards.
      graphics.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, alpha));

            AffineTransform transform= new AffineTransform();
            transform.translate(x, y);
            // Stretches the image to fill the preview rectangle independent of its pixel size.
            transform.scale((double)width/image.getWidth(null), (double)height/image.getHeight(null));
            graphics.drawImage(image, transform, null);

            graphics.setComposite(previousComposite);
        }
    }

    /**
     * Gets the {@code <canvas>} element this replaced element is associated with.
     *
     * @return the {@code <canvas>} element this replaced element is associated with, otherwise {@code null}
     */
    private HTMLCanvasElementImpl getCanvasElement() {
        ReplacedElementBox replacedElementBox= getReplacedElementView();
        if (replacedElementBox!=null) {
            Element element= replacedElementBox.getDOMElement();
            if (element instanceof HTMLCanvasElementImpl) {
                return (HTMLCanvasElementImpl) element;
            }
        }

        return null;
    }

    /**
     * Gets the canvas for the {@code canvas} element this replaced element is associated with.
     *
     * @return the canvas for the {@code canvas} element this replaced element is associated with,
     *          otherwise {@code null}
     */
    private Canvas getCanvas() {
        HTMLCanvasElementImpl canvasElement= getCanvasElement();
        if (canvasElement!=null) {
            return canvasElement.getCanvas();
        }

        return null;
    }

    /**
     * Gets the image for the canvas for the {@code canvas} element this replaced element is associated with.
     *
     * @return the image for the canvas for the {@code canvas} element this replaced element is associated with,
     *          otherwise {@code null}
     */
    private Image getImage() {
        // The image is cached until bitmapChanged clears it, so repeated paints don't fetch it
        // again.
        if (cachedImage==null) {
            Canvas canvas= getCanvas();
            if (canvas!=null) {
                Image image= canvas.getImage();
                if (image!=null) {
                    if (copyImage) {
                        // Copying gives a separate image so later canvas drawing doesn't change
                        // what is painted; copyImage is never set here, so the canvas image is
                        // used directly.
                        cachedImage= Toolkit.getDefaultToolkit().createImage(image.getSource());
                    }
                    else {
                        cachedImage= image;
                    }
                }
            }
        }
        return cachedImage;
    }

    /**
     * This listener is added to the {@code Canvas} this replaced element is based on.
     * It handles the changed bitmap, by dropping the cached image and
     * refreshing the element.
     */
    final class CanvasListenerImpl implements CanvasListener {

        public void bitmapChanged() {
            // Clearing the cache before repaint makes the next paint fetch the new bitmap.
            cachedImage= null;
            getReplacedElementView().repaint();
        }

        public void scrollRectToVisible(Rectangle rect) {
            // nothing to do
        }

    }

}
