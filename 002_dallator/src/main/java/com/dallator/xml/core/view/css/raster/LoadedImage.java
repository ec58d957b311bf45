package com.dallator.xml.core.view.css.raster;

import java.awt.Graphics2D;

/**
 * An image that can be drawn in a graphics context.
 */
public interface LoadedImage {

    /** @return true if the image has an intrinsic width. */
    boolean hasIntrinsicWidth();

    /** @return true if the image has an intrinsic height. */
    boolean hasIntrinsicHeight();

    /** @return -1 if intrinsic width is not known. */
    int getIntrinsicWidth();

    /** @return -1 if intrinsic height is not known. */
    int getIntrinsicHeight();

    void paint(Graphics2D g, float x, float y, float width, float height);

}
