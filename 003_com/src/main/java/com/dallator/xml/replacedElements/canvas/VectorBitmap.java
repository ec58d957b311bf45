package com.dallator.xml.replacedElements.canvas;

import com.dallator.util.awt.GraphicsUtil;
import com.dallator.xml.replacedElements.canvas.g2d.ImageProvider;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class VectorBitmap implements ImageProvider.WritableSizedPaintable {

    /**
     * The graphics representing this vector bitmap.
     */
    private RecorderG2d graphics;
    /**
     * The width of this vector bitmap.
     */
    private int width;
    /**
     * The height of this vector bitmap.
     */
    private int height;
    /**
     * The pixel size.
     */
    private int pixelSize;

    /**
     * Creates a new VectorBitmap.
     */
    public VectorBitmap() {
        this.graphics = null;
    }

    @Override
    public void paint(Graphics2D g2d, AffineTransform transform) {
        if (transform == null) {
            transform = new AffineTransform();
        }
        // The recording is made at pixelSize scale (see resetG2dTransform), so playback scales by
        // 1/pixelSize to draw at unit size; with pixelSize 2 this gives 2 × 0.5 = 1. The given
        // transform object is copied before scaling.
        double sc = 1d / (double) getPixelSize();
        transform = new AffineTransform(transform);
        transform.scale(sc, sc);
        // Playback changes g2d's transform, so the caller's transform is restored afterwards.
        AffineTransform originalTransform = g2d.getTransform();
        g2d.transform(transform);
        getGraphics2D().playBack(g2d);
        g2d.setTransform(originalTransform);
    }

    @Override
    public BufferedImage getBufferedImage() {
        BufferedImage image = getBufferedImageInternal(true);
        return image;
    }

    @Override
    public BufferedImage getBufferedImageScaledDown() {
        return getBufferedImageInternal(false);
    }

    public BufferedImage getBufferedImageInternal(boolean scaled) {
        // Scaled output keeps full recorded resolution; width 100 and pixelSize 2 give a
        // 200-pixel-wide image.
        BufferedImage image = new BufferedImage(getWidth() * (scaled ? getPixelSize() : 1), getHeight() * (scaled ? getPixelSize() : 1), BufferedImage.TYPE_4BYTE_ABGR);
        Graphics2D g2d = (Graphics2D) image.getGraphics();
        if (!scaled) {
            // Undoes the recording scale so the content fits width × height.
            g2d.scale(1d / (double) pixelSize, 1d / (double) pixelSize);
        }
        GraphicsUtil.applyDefaultRenderHints(g2d);
        getGraphics2D().playBack(g2d);
        g2d.dispose();
        return image;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public ImageProvider.SizedPaintable createSnapshot() {
        // Returns this same instance; no copy is made.
        return this;
    }

    @Override
    public boolean isRaster() {
        return false;
    }

    /**
     * Returns the Graphics2D object representing this vector bitmap.
     *
     * @return the Graphics2D object representing this vector bitmap.
     */
    @Override
    public RecorderG2d getGraphics2D() {
        if (graphics == null) {
            graphics = new RecorderG2d();
            // A fresh recorder starts from the pixelSize scale transform.
            resetG2dTransform();
        }
        return graphics;
    }

    @Override
    public void clear() {
        invalidate();
    }

    /**
     * Resets the transform of the internal Graphics2D object to
     * the scale-only transform (without offset).
     */
    @Override
    public void resetG2dTransform() {
        getGraphics2D().setTransform(AffineTransform.getScaleInstance(pixelSize, pixelSize));
    }

    @Override
    public void setWidth(int width) {
        this.width = width;
        invalidate();
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
        invalidate();
    }

    @Override
    public void setPixelSize(int pixelSize) {
        this.pixelSize = pixelSize;
        invalidate();
    }

    private void invalidate() {
        // Drops every recorded operation; the next getGraphics2D call starts an empty recording
        // with the current size and pixel size.
        this.graphics = null;
    }

    @Override
    public int getPixelSize() {
        return pixelSize;
    }

    @Override
    public void clear(Rectangle2D rect, Shape shape) {
        Area clipArea = new Area(rect);
        clipArea.intersect(new Area(shape));
        Area viewClipArea = new Area(new Rectangle(0, 0, width * pixelSize, height * pixelSize));
        viewClipArea.subtract(clipArea.createTransformedArea(getGraphics2D().getTransform()));
        // When the cleared area covers the whole view, the recording is discarded instead of
        // keeping a clear clip.
        if(viewClipArea.isEmpty()) {
            getGraphics2D().clearFully();
        } else {
            getGraphics2D().addClearClip(clipArea);
        }
    }

}
