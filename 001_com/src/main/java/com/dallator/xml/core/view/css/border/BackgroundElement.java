/*
 * Paints one background layer inside a shape: either a fill with a paint, or an image drawn once
 * or tiled along each axis. The first constructor builds a paint layer and works out whether it is
 * opaque; the second builds an image layer with a null paint that is never opaque. paint fills
 * first, then draws any image on a clipped copy of the Graphics, choosing the first tile origin
 * and tile counts so the tiles cover the shape's bounds.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.util.awt.Paintable;
import com.dallator.xml.core.view.css.image.Image;
import com.dallator.xml.core.view.css.image.ImageWrapper;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * A paintable object that represents the background of an object or various characteristics of that
 * object (an inline box, for example). All member fields are final.
 * */
final class BackgroundElement implements Paintable {
	
	final Shape shape;
	final Paint paint;
	final ImageWrapper imageWrapper;
	final boolean repeatX;
	final boolean repeatY;
	/**
	 * Anchor point of the image in the same coordinates as shape; when an axis repeats, the tiles
	 * on that axis line up with it.
	 */
	final float positionX;
	final float positionY;
	/**
	 * Size of one tile in pixels; if either is zero or less, no image is drawn.
	 */
	final int tileWidth;
	final int tileHeight;
	final boolean opaque;
	
	BackgroundElement(Shape shape, Paint paint) {
		this.shape = shape;
		this.paint = paint;
		this.imageWrapper = null;
		this.repeatX = false;
		this.repeatY = false;
		this.positionX = 0;
		this.positionY = 0;
		this.tileWidth = 0;
		this.tileHeight = 0;
		// Opaque only for a Color with alpha 255; a translucent Color or any other Paint gives
		// false.
		this.opaque = paint instanceof Color && ((Color)paint).getAlpha()==255; 
	}
	
	BackgroundElement(
		Shape shape,
		ImageWrapper imageWrapper,
		boolean repeatX,
		boolean repeatY,
		float positionX,
		float positionY,
		int tileWidth, 
		int tileHeight
	) {
		this.shape = shape;
		this.imageWrapper = imageWrapper;
		this.repeatX = repeatX;
		this.repeatY = repeatY;
		this.positionX = positionX;
		this.positionY = positionY;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.paint = null;
		this.opaque = false;
	}

    public void paint(Graphics g) {
        if(paint!=null) {
	        Graphics2D g2D = (Graphics2D)g;
	        g2D.setPaint(paint);
	        g2D.fill(shape);
        }
        if (imageWrapper != null) {
            final Image image = imageWrapper.getImage();
            // A missing image or an image with no core size draws nothing.
            if (image == null 
             || imageWrapper.getCoreWidth() <= 0 
             || imageWrapper.getCoreHeight() <= 0
           ) {
                return;
            }

            Rectangle2D bounds = shape.getBounds2D();
            if (bounds.getHeight() <= 0 || bounds.getWidth() <= 0) {
                return;
            }

            if (imageWrapper != null 
             && tileWidth > 0 
             && tileHeight > 0
            ) {
                float startX;
                int xCount;
                if (repeatX) { // tile horizontally
                    // Java's % keeps the sign of the dividend, so a positive remainder is shifted
                    // back one tile and startX never lies right of the left edge. Example:
                    // bounds.x 10, width 50, positionX 35, tileWidth 20 gives (25 % 20) = 5, then
                    // -15, startX -5, xCount ceil(65/20) = 4, so the tiles start at -5, 15, 35 and
                    // 55.
                    startX = (float) ((positionX - bounds.getX()) % tileWidth);
                    if (startX > 0) {
                        startX -= tileWidth;
                    }
                    startX = (float) (bounds.getX() + startX);
                    xCount = (int) Math.ceil((bounds.getX() + bounds.getWidth()
                            - startX) / tileWidth);
                } else { // x-repeat == false
                    // Without repeat there is a single tile placed at the position itself.
                    startX = positionX;
                    xCount = 1;
                }
                float startY;
                int yCount;
                if (repeatY) { // tile vertically
                    startY = (float) ((positionY - bounds.getY()) % tileHeight);
                    if (startY > 0) {
                        startY -= tileHeight;
                    }
                    startY = (float) (bounds.getY() + startY);
                    yCount = (int) Math.ceil((bounds.getY()
                            + bounds.getHeight() - startY)
                            / tileHeight);
                } else { // y-repeat == false
                    startY = positionY;
                    yCount = 1;
                }
                // The clip is set on a copy so the caller's Graphics keeps its own clip.
                Graphics2D g2 = (Graphics2D) g.create();
                g2.clip(shape);
                int renderWidth = tileWidth;
                int renderHeight = tileHeight;
                // When getCssWidth() returns 1, the whole row is drawn as one image xCount tiles
                // wide instead of separate tiles.
                if (repeatX && (imageWrapper.getCssWidth() == 1)) {
                    renderWidth *= xCount;
                    xCount = 1;
                }
                if (repeatY && (imageWrapper.getCssHeight() == 1)) {
                    renderHeight *= yCount;
                    yCount = 1;
                }
                for (int yIndex = 0; yIndex < yCount; ++yIndex) {
                    for (int xIndex = 0; xIndex < xCount; ++xIndex) {
                        image.draw(g2, startX + xIndex * renderWidth, startY
                                + yIndex * renderHeight, renderWidth,
                                renderHeight);
                    }
                }
                g2.dispose();
            } 
        }
    }	
}
