/*
 * Paints an image as a CSS-style background inside a shape, either once at the start point or
 * tiled along x, y or both, with each tile scaled to scaleX by scaleY pixels. Drawing happens on a
 * copy of the graphics clipped to the shape, so the caller's clip is left unchanged.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.util.image.Image;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

public class Background {

    public static void paintImageBlock(Graphics2D g2d,
                                       Shape area,
                                       Image image,
                                       boolean repeatX,
                                       boolean repeatY,
                                       float startX,
                                       float startY,
                                       int scaleX,
                                       int scaleY
    ) {

        Rectangle2D bgBounds = area.getBounds2D();
        if (bgBounds.getHeight() <= 0 || bgBounds.getWidth() <= 0) {
            return;
        }

        // A null image or a non-positive tile size paints nothing; the modulo and division below
        // need a positive size.
        if (image == null || scaleX <= 0 || scaleY <= 0) {
            return;
        }

        float tstartX; // tiling/tile start x
        int tcountX = 1; // tiling/tile count x
        if (repeatX) {
            // Java's % keeps the sign of the dividend, so a positive remainder is shifted back one
            // tile so that tiling starts at or left of the bounds. Example: x 10, width 50, startX
            // 35 and scale 20 give 5, then -15, a tile start of -5, and ceil(65/20) = 4 tiles
            // ending at 75.
            tstartX = (float) ((startX - bgBounds.getX()) % scaleX);
            if (tstartX > 0) {
                tstartX -= scaleX;
            }
            tstartX += bgBounds.getX();
            tcountX = (int) Math.ceil((bgBounds.getX() + bgBounds.getWidth() - tstartX)
                                      / scaleX);
        } else {
            tstartX = startX;
        }

        float tstartY; // tiling/tile start y
        int tcountY = 1; // tiling/tile count y
        if (repeatY) {
            tstartY = (float) ((startY - bgBounds.getY()) % scaleY);
            if (tstartY > 0) {
                tstartY -= scaleY;
            }
            tstartY += bgBounds.getY();
            tcountY = (int) Math.ceil((bgBounds.getY() + bgBounds.getHeight() - tstartY)
                                      / scaleY);
        } else {
            tstartY = startY;
        }

        g2d = (Graphics2D) g2d.create();
        g2d.clip(area);

        if (repeatX && image.getWidth() == 1) {
            // optimization: paint 1 pixel wide images on all cols in one go
            scaleX *= tcountX;
            tcountX = 1;
        }
        if (repeatY && image.getHeight() == 1) {
            // optimization: paint 1 pixel high images on all rows in one go
            scaleY *= tcountY;
            tcountY = 1;
        }

        for (int j = 0; j < tcountY; ++j) {
            for (int i = 0; i < tcountX; ++i) {
                image.draw(g2d,
                           tstartX + (i * scaleX),
                           tstartY + (j * scaleY),
                           scaleX,
                           scaleY);
            }
        }

        g2d.dispose();
        return;
    }
}
