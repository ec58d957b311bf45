package com.dallator.xml.core.view.image;

import java.awt.Graphics2D;
import java.awt.image.RenderedImage;

/**
 * Content of an image of the layout engine: a decoded bitmap, an SVG document, the pages of a
 * PDF, a gradient or a lazily loaded image wrapping one of these. Sizes are in CSS pixels; a
 * negative size means the content has none on that axis.
 */
public interface ImageContent {

    /**
     * @return the intrinsic width, negative when the content has none
     */
    float getWidth();

    /**
     * @return the intrinsic height, negative when the content has none
     */
    float getHeight();

    /**
     * Paints the content scaled into the given rectangle.
     */
    void paint(Graphics2D g, float x, float y, float w, float h);

    default boolean hasIntrinsicWidth() {
        return getWidth() >= 0;
    }

    default boolean hasIntrinsicHeight() {
        return getHeight() >= 0;
    }

    /**
     * The width part of the intrinsic ratio; 0 when the content has none.
     */
    default float getAspectWidth() {
        return getWidth() > 0 && getHeight() > 0 ? getWidth() : 0;
    }

    default float getAspectHeight() {
        return getWidth() > 0 && getHeight() > 0 ? getHeight() : 0;
    }

    /**
     * @return a raster of the content, or null when it has none
     */
    default RenderedImage getRenderedImage() {
        return null;
    }

    /**
     * @return true while the content is still being loaded
     */
    default boolean isPending() {
        return false;
    }

    /**
     * @return true when loading or decoding the content failed
     */
    default boolean isBroken() {
        return false;
    }

    /**
     * @return the orientation the image data asks for (EXIF), or null
     */
    default ImageOrientation getDefaultOrientation() {
        return null;
    }

    /**
     * What a content can offer before it is painted.
     */
    interface Capabilities {

        /** @return true when the size is known without decoding the pixels */
        boolean isSizeKnown();

        /** @return true when the content can be given as a raster */
        boolean supportsRaster();
    }
}
