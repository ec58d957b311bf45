/*
 * Builds the stack of background painters for one layout box. createBackground walks the box's
 * background layouts from last to first, sizes each image tile, resolves a clip shape for it and
 * queues a TiledBackgroundPainter, then adds the box's own background color after all of them.
 * Clip shapes come from the supplied PaintShapes: resolveTableBoxShape is used when a separate
 * clip box is given and resolveBoxShape otherwise. Both can widen the padding box by the corner
 * radii through computeRoundedRect. The layers list is shared across calls and copied into the
 * returned BackgroundLayers.
 */
package com.dallator.xml.core.view.background;

import com.dallator.css.CssKeyword;
import com.dallator.xml.core.color.ColorUtils;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.view.layout.BoxContextHolder;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.image.ImageHolder;
import com.dallator.xml.core.view.bubble.BubbleLine;
import com.dallator.xml.core.view.page.PageBox;
import com.dallator.xml.core.view.table2.TableBox;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

final public class BackgroundPainter extends BoxContextHolder {
    enum BackgroundRepeat {

        REPEAT_X(CssKeyword.REPEAT_X),
        REPEAT_Y(CssKeyword.REPEAT_Y),
        REPEAT(CssKeyword.REPEAT),
        NO_REPEAT(CssKeyword.NO_REPEAT),
        SPACE(CssKeyword.SPACE),
        ROUND(CssKeyword.ROUND);

        private final CssKeyword keyword;

        BackgroundRepeat(CssKeyword keyword) {
            this.keyword = keyword;
        }

        /**
         * Scans the constants comparing keywords by identity. Any keyword without a match,
         * including null, falls back to REPEAT.
         */
        static public BackgroundRepeat fromCss(CssKeyword keyword) {
            BackgroundRepeat[] values = values();
            for (BackgroundRepeat backgroundRepeat : values) {
                if (backgroundRepeat.keyword == keyword) {
                    return backgroundRepeat;
                }
            }
            return REPEAT;
        }

    }

    /**
     * Scratch list that is cleared at the start of each createBackground call. The
     * BackgroundLayers constructor copies it into an array, so a returned result is not affected
     * by later calls.
     */
    private final ArrayList<TiledBackgroundPainter> layers = new ArrayList<TiledBackgroundPainter>();

    public BackgroundPainter(ViewRoot ctx) {
        super(ctx);
    }

    /**
     * Returns null when there is no base shape or nothing visible was queued. Layouts are added
     * from the highest index down to 0, and BackgroundLayers paints in insertion order, so layout
     * 0 is painted last of the layouts.
     */
    public BackgroundLayers createBackground(LayoutBox box, PaintShapes baseShape,
                                             com.dallator.xml.core.view.inline.LayoutBox clipBox) {
        if (baseShape == null) {
            return null;
        }

        layers.clear();
        // A clip box that differs from the box routes every clip shape through
        // resolveTableBoxShape with that clip box instead of the box.
        boolean tablePaint = clipBox != null && clipBox != box;

        // Render background first
        if (box != null) {
            RoundedCornerFactory src = box.getBackgroundLayers();
            if (src != null) {
                for (int i = src.getIndex() - 1; i >= 0; i--) {
                    BackgroundImageLayout layout = src.getCorner(i);
                    ImageHolder backgroundImage = layout.getImage();
                    Color backgroundColor = layout.getColor();

                    if (backgroundImage != null) {
                        // Positioning area
                        layout.layout(clipBox, baseShape);
                        CssKeyword origin = layout.getRepeatX();
                        CssKeyword clip = layout.getRepeatY();
                        FloatRect originAreaPaint;
                        originAreaPaint = layout.getPositioningArea(clipBox, baseShape);

                        // A null size on an axis means the tile size on that axis comes from the
                        // image or the positioning area. The flags are also handed to the painter.
                        boolean tileX = layout.getSizeWidth() == null;
                        boolean tileY = layout.getSizeHeight() == null;

                        // Horizontal tile size
                        float tileWidth;
                        if (!tileX) {
                            tileWidth = layout.getSizeWidthValue();
                        } else {
                            if (backgroundImage.getContent().hasIntrinsicWidth()) { // x is intrinsic dim
                                tileWidth = backgroundImage.getIntrinsicWidth();
                            } else {
                                // Without an intrinsic width the tile spans the positioning area.
                                // The exception is an image with only an aspect ratio in a
                                // relatively wider area, where the width is scaled from the area
                                // height. Example: a 200x100 area and a 50x50 image give 2 > 1, so
                                // tileWidth = 100 * 50 / 50 = 100.
                                tileWidth = originAreaPaint.width;
                                if (!backgroundImage.getContent().hasIntrinsicWidth() && !backgroundImage.getContent().hasIntrinsicHeight() &&
                                        backgroundImage.getContent().getAspectWidth() > 0 && backgroundImage.getContent().getAspectHeight() > 0 &&
                                        originAreaPaint.width / originAreaPaint.height > backgroundImage.getContent().getAspectWidth() / backgroundImage.getContent().getAspectHeight()) {

                                    tileWidth = originAreaPaint.height * backgroundImage.getWidth() / backgroundImage.getHeight();
                                }
                            }
                        }

                        // Vertical tile size
                        float tileHeight;
                        if (!tileY) {
                            tileHeight = layout.getSizeHeightValue();
                        } else {
                            if (backgroundImage.getContent().hasIntrinsicHeight()) { // y is intrinsic dim
                                tileHeight = backgroundImage.getIntrinsicHeight();
                            } else {
                                // Mirrors the width case: the height is scaled from the area width
                                // only when the area is relatively taller than the image. With the
                                // same 200x100 area and 50x50 image, 2 < 1 fails, so tileHeight
                                // stays 100.
                                tileHeight = originAreaPaint.height;
                                if (!backgroundImage.getContent().hasIntrinsicWidth() && !backgroundImage.getContent().hasIntrinsicHeight() &&
                                        backgroundImage.getContent().getAspectWidth() > 0 && backgroundImage.getContent().getAspectHeight() > 0 &&
                                        originAreaPaint.width / originAreaPaint.height < backgroundImage.getContent().getAspectWidth() / backgroundImage.getContent().getAspectHeight()) {

                                    tileHeight = originAreaPaint.width * backgroundImage.getHeight() / backgroundImage.getWidth();
                                }
                            }
                        }

                        // A tile with zero or negative size on either axis gives no layer for this
                        // image.
                        if (tileWidth > 0 && tileHeight > 0) {
                            Shape clipShape2;
                            if (tablePaint) {
                                clipShape2 = resolveTableBoxShape(clipBox, baseShape, layout.getClip());
                            } else {
                                clipShape2 = resolveBoxShape(box, baseShape, layout.getClip());
                            }

                            // Tiling starts at the positioning-area origin, shifted by the
                            // layout's offsets.
                            layers.add(new TiledBackgroundPainter(clipShape2, originAreaPaint,
                                    backgroundImage, BackgroundRepeat.fromCss(origin), BackgroundRepeat.fromCss(clip),
                                    originAreaPaint.x + layout.getOffsetX(), originAreaPaint.y + layout.getOffsetY(), tileWidth, tileHeight,
                                    tileX, tileY));
                        }
                    } else if (ColorUtils.isVisible(backgroundColor)) {
                        // A layout without an image contributes a plain color layer only when its
                        // color is visible, and it is clipped by the same rule as an image.
                        Shape clipShape;
                        if (tablePaint) {
                            clipShape = resolveTableBoxShape(clipBox, baseShape, layout.getClip());
                        } else {
                            clipShape = resolveBoxShape(box, baseShape, layout.getClip());
                        }

                        layers.add(new TiledBackgroundPainter(clipShape, backgroundColor));
                    }
                }
            }
        }


        // Render CSS background color
        if (box != null) {
            // The box's own color is clipped to the border box whatever clip the layouts use, and
            // is queued after them.
            Color backgroundColor = box.getOwnBackgroundColor();
            if (ColorUtils.isVisible(backgroundColor)) {
                Shape clipShape;
                if (tablePaint) {
                    clipShape = resolveTableBoxShape(clipBox, baseShape, CssKeyword.BORDER_BOX);
                } else {
                    clipShape = resolveBoxShape(box, baseShape, CssKeyword.BORDER_BOX);
                }
                layers.add(new TiledBackgroundPainter(clipShape, backgroundColor));
            }
        }

        return layers.size() > 0 ? new BackgroundLayers(layers) : null;
    }

    /**
     * A box whose isPage2() holds is cast to PageBox and returns its bleed area for any keyword. A
     * box marked as the same element as its parent takes the view's default bounds outside paged
     * mode. In paged mode it switches to its page area and that area's cached shapes, answers the
     * two page-box keywords directly and otherwise falls through to the generic switch.
     */
    private Shape resolveBoxShape(LayoutBox box, PaintShapes baseShape, CssKeyword clip) {

        if (box != null) {
            if (box.isPage2()) {
                PageBox pageBox = (PageBox) box;
                return pageBox.getBleedArea();
            }

            if (box.isSameElementAsParent()) {
                if (!getContext().isPagedMode()) {
                    return getContext().getDefaultBounds();
                }
                box = box.getPageArea();
                baseShape = box.getCachedPaint();
                switch (clip) {
                    case RO_BLEED_BOX:
                        return ((PageBox) box).getBleedArea();
                    case RO_PAGE_BOX:
                        return ((PageBox) box).getTrimArea();
                }
            }
        }

        // PADDING_BOX and every keyword other than CONTENT_BOX return the same radius-expanded
        // shape when isClipped holds, and otherwise the padding or border box. Null results when
        // no base shape is available, for example a page area without cached paint.
        if (baseShape != null) {
            switch (clip) {
                case PADDING_BOX:
                    return isClipped(box, baseShape) ? roundedShape(baseShape, box) : baseShape.getPaddingBox();
                case CONTENT_BOX:
                    return baseShape.getContentBox();
                default:
                    return isClipped(box, baseShape) ? roundedShape(baseShape, box) : baseShape.getBorderBox();
            }
        }

        return null;
    }

    /**
     * The table variant decides rounding by baseShape.isSimple() alone instead of isClipped, and
     * never looks at a page area.
     */
    private Shape resolveTableBoxShape(com.dallator.xml.core.view.inline.LayoutBox clipBox, PaintShapes baseShape, CssKeyword clip) {
        if (baseShape != null) {
            switch (clip) {
                case PADDING_BOX:
                    return baseShape.isSimple() ? roundedTableShape(baseShape, clipBox) : baseShape.getPaddingBox();
                case CONTENT_BOX:
                    return baseShape.getContentBox();
                default:
                    return baseShape.isSimple() ? roundedTableShape(baseShape, clipBox) : baseShape.getBorderBox();
            }
        }

        return null;
    }

    /**
     * A simple shape set counts as clipped, and box is read only when it is not simple. Otherwise
     * only a table with collapsed borders that is clipped to its border qualifies.
     */
    private boolean isClipped(LayoutBox box, PaintShapes baseShape) {
        if (baseShape.isSimple()) {
            return true;
        }
        if (box.isTable()) {
            TableBox tableBox = (TableBox) box;
            return tableBox.isBorderCollapse() && tableBox.isClippedToBorder();
        }
        return false;
    }

    private Shape roundedShape(PaintShapes shapes, LayoutBox box) {
        return computeRoundedRect(shapes, box);
    }

    /**
     * Ignores clipBox. computeRoundedRect receives a null box, which it only hands to
     * BubbleLine.lineOffsetOf.
     */
    private Shape roundedTableShape(PaintShapes shapes, com.dallator.xml.core.view.inline.LayoutBox clipBox) {
        return computeRoundedRect(shapes, null);
    }

    /**
     * Without radii, or when any of the four is zero, the padding box is returned unchanged.
     * Otherwise its bounds grow outward by the radii, read as top, right, bottom, left: a box at
     * (10,10) sized 100x50 with radii 2,3,4,5 becomes (5,8) sized 108x56.
     */
    private Shape computeRoundedRect(PaintShapes shapes, LayoutBox box) {
        float[] radii = shapes.getRadii();
        if (radii == null) {
            return shapes.getPaddingBox();
        }

        float t = radii[0], r = radii[1], b = radii[2], l = radii[3];
        if (t == 0 || r == 0 || b == 0 || l == 0) {
            return shapes.getPaddingBox();
        }

        Shape box2 = shapes.getPaddingBox();
        Rectangle2D bounds2D = box2.getBounds2D();

        // With a corner clipper the same expanded edges go to it, and the bottom edge also moves
        // down by the line offset that BubbleLine reports for the box.
        if (shapes.getClipping() != null) {
            float x1 = (float) (bounds2D.getMinX() - l);
            float y1 = (float) (bounds2D.getMinY() - t);
            float x2 = (float) (bounds2D.getMaxX() + r);
            float y2 = (float) (bounds2D.getMaxY() + BubbleLine.lineOffsetOf(box) + b);
            return shapes.getClipping().buildShape(x1, y1, x2, y2, getShapeFactory());
        } else {
            float x = (float) (bounds2D.getMinX() - l);
            float y = (float) (bounds2D.getMinY() - t);
            float w = (float) (bounds2D.getWidth() + l + r);
            float h = (float) (bounds2D.getHeight() + t + b);
            return new Rectangle2D.Float(x, y, w, h);
        }
    }

}
