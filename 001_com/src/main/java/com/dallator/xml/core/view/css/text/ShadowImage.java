package com.dallator.xml.core.view.css.text;

import com.dallator.util.awt.Paintable;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * This is a pre-rendered shadow image together with the transformation used for painting it.
 * Instances are created by ShadowImageFactory.
 */
final class ShadowImage implements Paintable {
    /**
     * Holds the blurred mask already coloured; the transform maps it back to user space.
     */
    private final BufferedImage image;
    private final AffineTransform transform;

    /**
     * Constructor for a ShadowImage.
     * 
     * @param image buffered image instance
     * @param transform transformation applied when painting the image
     */
    public ShadowImage(BufferedImage image, AffineTransform transform) {
        this.image = image;
        this.transform = transform;
    }

    /**
     * @see com.dallator.util.awt.Paintable#paint(java.awt.Graphics)
     */
    @Override
    public void paint(Graphics g) {
        ((Graphics2D)g).drawImage(image, transform, null);
    }
}
