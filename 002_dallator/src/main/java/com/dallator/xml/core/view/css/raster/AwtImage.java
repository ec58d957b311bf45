/*
 * Wraps an AWT Image as a LoadedImage that always claims intrinsic dimensions, taken from the
 * image's own width and height, and paints it stretched into the requested rectangle.
 */
package com.dallator.xml.core.view.css.raster;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.AffineTransform;

public class AwtImage implements LoadedImage {

    private final Image image;

    /**
     * A null image is rejected here, so every later call can use the field without a check.
     */
    public AwtImage(Image image) {
        if (image == null) {
            throw new IllegalArgumentException("image may not be null");
        }
        this.image = image;
    }

    @Override
    public boolean hasIntrinsicWidth() {
        return true;
    }

    @Override
    public boolean hasIntrinsicHeight() {
        return true;
    }

    @Override
    public int getIntrinsicWidth() {
        return this.image.getWidth(null);
    }

    @Override
    public int getIntrinsicHeight() {
        return this.image.getHeight(null);
    }

    @Override
    public void paint(Graphics2D g, float x, float y, float width, float height) {
        final AffineTransform tx = new AffineTransform();
        tx.translate(x, y);
        // The scale factors map the image's pixel size onto the target size; e.g. a 100x50 image
        // painted at width 200 and height 25 gets scale factors 2.0 and 0.5.
        tx.scale(width / this.image.getWidth(null), height / this.image.getHeight(null));
        g.drawImage(this.image, tx, null);
    }

    public Image getImage() {
        return image;
    }
}
