/*
 * Paints one background area: a solid colour fill of the clip shape, an image tiled over it, or
 * both, with the colour drawn first. For the image, paint asks computeLayout once per axis for a
 * TileRun (tile count, gap, first-tile position and tile size), derived from the positioning box
 * tileBounds, the clip bounds and the repeat mode. It then draws the tile grid on a clipped copy
 * of the Graphics. When exactly one axis is stretched with ROUND, that axis is laid out first and
 * the other axis gets its tile size through tileAspectRatio, so the image keeps its proportions.
 */
package com.dallator.xml.core.view.background;

import com.dallator.util.FloatTolerance;
import com.dallator.util.awt.Paintable;
import com.dallator.xml.core.view.background.BackgroundPainter.BackgroundRepeat;
import com.dallator.xml.core.view.image.ImageHolder;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

final class TiledBackgroundPainter implements Paintable {

    final Shape clipShape;

    final Shape tileBounds;

    final Color backgroundColor;

    final ImageHolder tileImage;

    final BackgroundRepeat repeatX;

    final BackgroundRepeat repeatY;

    final float offsetX;

    final float offsetY;

    final float tileWidth;

    final float tileHeight;

    final boolean stretchX;

    final boolean stretchY;

    /**
     * True only for the colour-only constructor with an alpha of 255; the image constructor always
     * sets false.
     */
    final boolean opaque;

    /**
     * Width over height of the requested tile, or 0 when tileHeight is not positive; paint uses it
     * only to derive one axis from the other.
     */
    final float tileAspectRatio;

    /**
     * Colour-only painter with no image, so paint only fills clipShape; a null colour makes paint
     * draw nothing.
     */
    TiledBackgroundPainter(Shape clipShape, Color backgroundColor) {
        this.clipShape = clipShape;
        this.tileBounds = clipShape;
        this.backgroundColor = backgroundColor;
        this.tileImage = null;
        this.repeatX = BackgroundRepeat.NO_REPEAT;
        this.repeatY = BackgroundRepeat.NO_REPEAT;
        this.offsetX = 0;
        this.offsetY = 0;
        this.tileWidth = 0;
        this.tileHeight = 0;
        this.tileAspectRatio = 0;
        this.stretchX = false;
        this.stretchY = false;
        this.opaque = backgroundColor != null && backgroundColor.getAlpha() == 255;
    }

    /**
     * Image painter with no colour fill; note that the last two parameters come in the order
     * stretchY, stretchX.
     */
    TiledBackgroundPainter(Shape clipShape, Shape tileBounds, ImageHolder tileImage, BackgroundRepeat repeatX,
            BackgroundRepeat repeatY, float offsetX, float offsetY, float tileWidth, float tileHeight, boolean stretchY,
            boolean stretchX) {
        this.clipShape = clipShape;
        this.tileBounds = tileBounds;
        this.tileImage = tileImage;
        this.repeatX = repeatX;
        this.repeatY = repeatY;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.stretchY = stretchY;
        this.stretchX = stretchX;
        this.tileAspectRatio = (this.tileHeight > 0) ? this.tileWidth / this.tileHeight : 0;
        this.backgroundColor = null;
        this.opaque = false;
    }

    @Override
    public void paint(Graphics g) {
        if (backgroundColor != null) {
            Graphics2D g2 = (Graphics2D) g;
            g2.setColor(backgroundColor);
            g2.fill(clipShape);
        }

        if (tileImage != null && tileImage.getContent() != null) {
            // computeLayout divides by the tile size, so non-positive sizes draw nothing.
            if (tileWidth <= 0 || tileHeight <= 0) {
                return;
            }
            Rectangle2D clipBounds = clipShape.getBounds2D();
            // An empty clip area has nothing to cover.
            if (clipBounds.getHeight() <= 0 || clipBounds.getWidth() <= 0) {
                return;
            }
            TileRun tilesX;
            TileRun tilesY;
            Rectangle2D tileBounds = this.tileBounds.getBounds2D();
            // Example: a 40x20 tile (ratio 2) with X stretched ROUND over a 100-wide box becomes
            // 100/round(2.5) = 100/3 ≈ 33.3 wide, so the Y tiles are 33.3/2 ≈ 16.7 tall.
            if (stretchX && repeatX == BackgroundRepeat.ROUND && repeatY != BackgroundRepeat.ROUND) {
                tilesX = computeLayout(tileBounds.getX(), tileBounds.getWidth(), clipBounds.getX(), clipBounds.getWidth(), tileWidth, offsetX, repeatX, tileImage.getWidth());
                tilesY = computeLayout(tileBounds.getY(), tileBounds.getHeight(), clipBounds.getY(), clipBounds.getHeight(), tilesX.size / tileAspectRatio, offsetY, repeatY, tileImage.getHeight());
            } else if (stretchY && repeatY == BackgroundRepeat.ROUND && repeatX != BackgroundRepeat.ROUND) {
                tilesY = computeLayout(tileBounds.getY(), tileBounds.getHeight(), clipBounds.getY(), clipBounds.getHeight(), tileHeight, offsetY, repeatY, tileImage.getHeight());
                tilesX = computeLayout(tileBounds.getX(), tileBounds.getWidth(), clipBounds.getX(), clipBounds.getWidth(), tilesY.size * tileAspectRatio, offsetX, repeatX, tileImage.getWidth());
            } else {
                tilesX = computeLayout(tileBounds.getX(), tileBounds.getWidth(), clipBounds.getX(), clipBounds.getWidth(), tileWidth, offsetX, repeatX, tileImage.getWidth());
                tilesY = computeLayout(tileBounds.getY(), tileBounds.getHeight(), clipBounds.getY(), clipBounds.getHeight(), tileHeight, offsetY, repeatY, tileImage.getHeight());
            }

            // The copy carries the added clip, so the caller's Graphics keeps its own clip;
            // dispose at the end releases the copy.
            Graphics2D g2 = (Graphics2D) g.create();
            g2.clip(clipShape);

            for (int yIndex = 0; yIndex < tilesY.count; yIndex++) {
                for (int xIndex = 0; xIndex < tilesX.count; xIndex++) {
                    // Tile i sits at offset + i·(size + spacing) on each axis, and the Graphics
                    // clip trims tiles that overhang the clip shape.
                    tileImage.paint(g2, tilesX.offset + xIndex * (tilesX.size + tilesX.spacing),
                            tilesY.offset + yIndex * (tilesY.size + tilesY.spacing), tilesX.size, tilesY.size);
                }
            }

            g2.dispose();

        }
    }

    /**
     * Lays out one axis; the X-named parameters serve the Y axis as well. start and width describe
     * the positioning box, clipStartX and clipWidth the visible area, and the count covers the
     * clip end from the aligned first tile.
     */
    private TileRun computeLayout(double startX, double width, double clipStartX, double clipWidth, double tileWidth, double offsetX, BackgroundRepeat repeatX, double imageWidth) {
        double spacing = 0;
        int count;
        switch (repeatX) {
            case SPACE:
                // Example: box width 100 and tile 30 give maxTiles 3; the leftover 100 % 30 = 10
                // split over 2 gaps gives spacing 5 and advance 35. The grid is aligned to the box
                // start, so the given offset is ignored here.
                int maxTiles = (int) Math.floor(width / tileWidth);
                if (maxTiles > 1) {
                    float totalSpace = (float) (width % tileWidth);
                    spacing = totalSpace / ((maxTiles - 1));
                    double tileAdvance = tileWidth + spacing;
                    offsetX = alignOffset(tileAdvance, clipStartX, startX);
                    count = (int) Math.ceil((clipStartX + clipWidth - offsetX) / tileAdvance);
                    break;
                }
                // fewer than two tiles fit: a single tile at the given offset
            case NO_REPEAT:
                // One tile at the given offset, with no alignment against the clip.
                count = 1;
                break;
            case ROUND:
                // The tile is resized so a whole number fits the box: width 100 with tile 30 gives
                // round(3.33) = 3 tiles of 33.3.
                tileWidth = (float) (width / roundToPositive(width / tileWidth));
                offsetX = alignOffset(tileWidth, clipStartX, offsetX);
                count = (int) Math.ceil((clipStartX + clipWidth - offsetX) / tileWidth);
                break;
            default:
                // The first tile is moved back to or before the clip start, and one extra tile is
                // added when the remainder exceeds FloatTolerance. Example: clip 0..100, tile 30,
                // aligned offset -10 leaves 110 remaining, floor 3, remainder 20, count 4.
                offsetX = alignOffset(tileWidth, clipStartX, offsetX);
                double remaining = clipStartX + clipWidth - offsetX;
                count = (int) Math.floor(remaining / tileWidth);
                if (FloatTolerance.isGreaterThan((float) (remaining % tileWidth), 0)) {
                    count++;
                }
                break;
        }
        // A one-pixel image along this axis becomes a single tile spanning all count tiles, so one
        // draw covers the run.
        if (repeatX != BackgroundRepeat.NO_REPEAT && imageWidth == 1) {
            tileWidth *= count;
            count = 1;
        }
        return new TileRun(count, (float) spacing, (float) offsetX, (float) tileWidth);
    }

    /**
     * Shifts offsetX by whole tiles to the last tile start at or before clipStartX. Java % keeps
     * the sign of the dividend, which is why positive remainders subtract one more tile. Example
     * with tile 30 and clip 0: offset 50 gives 20 - 30 = -10, and offset -40 gives -10 directly.
     */
    private float alignOffset(double tileWidth, double clipStartX, double offsetX) {
        float o = (float) ((offsetX - clipStartX) % tileWidth);
        if (o > 0) {
            o -= tileWidth;
        }
        return (float) (clipStartX + o);
    }

    /**
     * Rounds half up (2.5 gives 3) and turns 0 or less into 1, so the ROUND layout always divides
     * by at least one tile.
     */
    private static double roundToPositive(double x) {
        long round = Math.round(x);
        return (round > 0) ? round : 1;
    }

    /**
     * Per-axis layout result, in the same units as the bounds it came from.
     */
    private class TileRun {

        final int count;

        final float spacing;

        final float offset;

        final float size;

        public TileRun(int count, float spacing, float offset, float size) {
            this.count = count;
            this.spacing = spacing;
            this.offset = offset;
            this.size = size;
        }

    }

}
