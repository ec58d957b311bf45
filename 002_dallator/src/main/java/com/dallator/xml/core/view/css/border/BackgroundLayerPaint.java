/*
 * Paints one background layer, which is either a flat color filling a shape or an image tiled over
 * the shape's bounds and clipped to the shape. The color constructor marks the layer opaque from
 * the color's alpha, and the image constructor always marks it non-opaque. paint fills the color
 * first and then draws the tiles. The first tile is placed left of and above the area, lined up
 * with the offset, so the whole area is covered. When the image's base size is 1 along a repeated
 * axis, that row or column of tiles becomes a single stretched draw.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.util.awt.Paintable;
import com.dallator.xml.core.view.css.raster.GenericBox;
import com.dallator.xml.core.view.css.raster.LoadedImage;
import com.dallator.xml.core.view.css.raster.RasterizationHints;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

/**
 * <code>{@link BackgroundLayerPaint}</code> draws each background layer as an independent layer.
 */
final class BackgroundLayerPaint implements Paintable {
    final Shape shape;
    final Color color;
    final GenericBox image;
    final boolean repeatX;
    final boolean repeatY;
    final float offsetX;
    final float offsetY;
    final int tileWidth;
    final int tileHeight;
    final boolean opaque;

    BackgroundLayerPaint(Shape shape, Color color) {
        this.shape = shape;
        this.color = color;
        this.image = null;
        this.repeatX = false;
        this.repeatY = false;
        this.offsetX = 0f;
        this.offsetY = 0f;
        this.tileWidth = 0;
        this.tileHeight = 0;
        // Opaque only when a color is present and its alpha is exactly 255, so a null or
        // translucent color gives false.
        this.opaque = color != null && color.getAlpha() == 255;
    }

    BackgroundLayerPaint(Shape shape, GenericBox image, boolean repeatX, boolean repeatY, float offsetX, float offsetY, int tileWidth, int tileHeight) {
        this.shape = shape;
        this.image = image;
        this.repeatX = repeatX;
        this.repeatY = repeatY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.color = null;
        // Image layers are reported non-opaque whatever the image holds.
        this.opaque = false;
    }

    @Override
    public void paint(final Graphics g) {
        // First draw background color (if present)
        if (color != null) {
            // The cast assumes the caller passes a Graphics2D; any other Graphics would throw
            // ClassCastException.
            final Graphics2D g2d = (Graphics2D) g;
            g2d.setColor(this.color);
            g2d.fill(this.shape);
        }
        // Next paint background image tiles (if present)
        if (image != null) {
            final LoadedImage loadedImage = image.getImage();
            // Nothing is drawn while the image is not loaded or has a zero or negative size.
            if (loadedImage != null && image.getWidth() > 0 && image.getHeight() > 0) {
                final Rectangle2D area = shape.getBounds2D();
                // An empty bounding box leaves nothing to tile, so the method stops here.
                if (area.getHeight() <= 0 || area.getWidth() <= 0) {
                    return;
                }
                if (image == null || tileWidth <= 0 || tileHeight <= 0) {
                    return;
                }
                final float startX;
                final int tilesX;
                if (repeatX) {
                    // Java's % keeps the dividend's sign. A positive remainder is moved back one
                    // tile so the first tile starts at or left of the area edge. Example: offsetX
                    // 30, area x 0, width 100, tileWidth 20: 30 % 20 = 10, xStart becomes -10, and
                    // tilesX = ceil((100 + 10) / 20) = 6, giving tiles at -10, 10 … 90.
                    float xStart = (float) ((offsetX - area.getX()) % tileWidth);
                    if (xStart > 0) {
                        xStart -= tileWidth;
                    }
                    startX = (float) (area.getX() + xStart);
                    tilesX = (int) Math.ceil((area.getX() + area.getWidth() - startX) / tileWidth);
                } else {
                    // Without repeat, a single tile is placed at the offset itself, even if it
                    // falls outside the area. The clip then hides whatever lies outside.
                    startX = offsetX;
                    tilesX = 1;
                }
                final float startY;
                final int tilesY;
                if (repeatY) {
                    float yStart = (float) ((offsetY - area.getY()) % tileHeight);
                    if (yStart > 0) {
                        yStart -= tileHeight;
                    }
                    startY = (float) (area.getY() + yStart);
                    tilesY = (int) Math.ceil((area.getY() + area.getHeight() - startY) / tileHeight);
                } else {
                    startY = offsetY;
                    tilesY = 1;
                }
                // The clip is applied to a copy, so the caller's Graphics keeps its clip. The copy
                // is disposed once the tiles are drawn.
                final Graphics2D g2d = (Graphics2D) g.create();
                g2d.clip(shape);
                int imageWidth = tileWidth;
                int imageHeight = tileHeight;
                int countX = tilesX;
                // A base width of 1 merges the repeated tiles into one draw. Example: 6 tiles of
                // 20 become a single 120-wide draw with countX 1.
                if (repeatX && image.getBaseWidth() == 1) {
                    imageWidth *= tilesX;
                    countX = 1;
                }
                int countY = tilesY;
                if (repeatY && image.getBaseHeight() == 1) {
                    imageHeight *= tilesY;
                    countY = 1;
                }

                // Rows and columns step by imageWidth and imageHeight, which equal the tile size
                // unless the merge above widened them.
                for (int y = 0; y < countY; y++) {
                    for (int x = 0; x < countX; x++) {
                        RasterizationHints.paintWithHints(loadedImage, image.getBox(), g2d,
                                startX + x * imageWidth, startY + y * imageHeight,
                                imageWidth, imageHeight
                        );
                    }
                }
                g2d.dispose();
            }
        }
    }

}
