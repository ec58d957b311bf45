package com.dallator.xml.core.view.image;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.RenderedImage;
import java.net.URL;

/**
 * A decoded raster image; its intrinsic size is its size in pixels.
 */
public class BitmapImage implements ImageContent {

    private final Image image;
    private final boolean smooth;

    public BitmapImage(Image image, boolean smooth) {
        if (image == null) {
            throw new IllegalArgumentException("image may not be null");
        }
        this.image = image;
        this.smooth = smooth;
    }

    public Image getImage() {
        return this.image;
    }

    @Override
    public float getWidth() {
        return this.image.getWidth(null);
    }

    @Override
    public float getHeight() {
        return this.image.getHeight(null);
    }

    @Override
    public RenderedImage getRenderedImage() {
        return this.image instanceof RenderedImage ? (RenderedImage) this.image : null;
    }

    /**
     * Maps the pixel size onto the target rectangle; a smooth image is drawn with bilinear
     * interpolation.
     */
    @Override
    public void paint(Graphics2D g, float x, float y, float w, float h) {
        AffineTransform tx = new AffineTransform();
        tx.translate(x, y);
        tx.scale(w / getWidth(), h / getHeight());
        Object oldHint = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        if (this.smooth) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        }
        g.drawImage(this.image, tx, null);
        if (this.smooth && oldHint != null) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldHint);
        }
    }

    /**
     * Turns a decoded AWT image into image content. The output formats give their own factories
     * (e.g. one that embeds the original data into a PDF).
     */
    public static class Factory {

        /** Draws scaled images without interpolation. */
        public static final Factory DEFAULT = new Factory(false);
        /** Draws scaled images with interpolation. */
        public static final Factory SMOOTH = new Factory(true);

        private final boolean smooth;

        public Factory(boolean smooth) {
            this.smooth = smooth;
        }

        /**
         * @return true when the created content can be given as a raster
         */
        public boolean supportsRaster() {
            return true;
        }

        /**
         * @param image the decoded image, fully loaded
         * @param url the origin of the image, or null
         * @param visible whether the image is painted (false: only its size is used)
         * @return the content, or null for no image
         */
        public ImageContent create(Image image, URL url, boolean visible) {
            return image != null ? new BitmapImage(image, this.smooth) : null;
        }
    }
}
