/*
 * Collects the layers of a box background. A color layer is added when the color is visible, and
 * an image layer when the background view supplies an image. Both layers share the clip shape
 * chosen from the box type or its background-clip keyword. The layers list is a field that is
 * cleared at the start of every call, and the result wraps it together with the border renderer.
 * setTransform and getTransform only store and return the transform.
 */
package com.dallator.xml.core.view.css.border;

import com.dallator.util.awt.ArrowPainter;
import com.dallator.xml.core.view.css.BoxModel;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.PageBox;
import com.dallator.xml.core.view.css.raster.GenericBox;

import java.awt.Color;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.util.ArrayList;

/**
 * <code>{@link BackgroundPainter}</code> creates the paint layers of a box background.
 */
public final class BackgroundPainter {

    AffineTransform transform;
    double originX;
    double originY;

    private final ArrayList<BackgroundLayerPaint> layers = new ArrayList<BackgroundLayerPaint>();

    public void setTransform(final AffineTransform transform) {
        this.transform = transform;
    }

    public AffineTransform getTransform() {
        return this.transform;
    }

    /**
     * @return The background made of color and image layers, or <code>null</code> if there is none.
     */
    public Background createPaints(final BoxView box, final Color backgroundColor, final BorderRenderer borderRenderer, final BoxView background, final BoxModel box3d) {
        // Drops the layers left from the previous call before building new ones.
        layers.clear();
        final Shape clip = selectClipShape(box, borderRenderer);
        // Without a clip shape there is nothing to paint into, so null is returned even when a
        // color is set.
        if (clip != null) {
            // First draw background color (if present)
            if (ArrowPainter.isVisible(backgroundColor)) {
                layers.add(new BackgroundLayerPaint(clip, backgroundColor));
            }
            // Next paint background image tiles (if present)
            if (background != null) {
                final BackgroundLayer bgImage = background.getBackgroundImageData();
                final GenericBox image = bgImage.getImage();
                if (image != null) {
                    // The image is laid out against box3d before its repeat, position, size and
                    // background area are read.
                    bgImage.layoutImage(box3d);
                    final short repeat = bgImage.getRepeat();
                    final CssLength posX = bgImage.getPositionX();
                    final CssLength posY = bgImage.getPositionY();
                    final CssLength width = bgImage.getSizeWidth();
                    final CssLength height = bgImage.getSizeHeight();
                    final Rectangle bgArea = bgImage.getBackgroundArea(box3d);
                    // Repeat code 166 tiles both axes, 167 tiles only X, and 168 tiles only Y; any
                    // other code tiles neither. The offset is the background area's origin plus
                    // the position in pixels, or plus 0 when no position is set. Example: area x
                    // 10 and position 5 give offsetX 15. An explicit size sets the tile size;
                    // otherwise the image's own size is used.
                    layers.add(new BackgroundLayerPaint(
                            clip,
                            image,
                            repeat == 166 || repeat == 167,
                            repeat == 166 || repeat == 168,
                            bgArea.x + (posX != null ? posX.getPixels() : 0),
                            bgArea.y + (posY != null ? posY.getPixels() : 0),
                            width != null ? width.pixels : image.getWidth(),
                            height != null ? height.pixels : image.getHeight()
                    ));
                }
            }
            // Returns null when neither a visible color nor an image produced a layer.
            if (layers.size() > 0) {
                return new Background(layers, borderRenderer);
            }
        }
        return null;
    }

    /**
     * @param box            The box whose background clip is used
     * @param borderRenderer The renderer providing the padding, border and content shapes
     * @return The shape to use as clip for the background
     */
    private Shape selectClipShape(final BoxView box, final BorderRenderer borderRenderer) {
        // Canvas elements use the view root's canvas rectangle, and page boxes use their bleed
        // box. Both take priority over the border renderer's shapes.
        if (box != null) {
            if (box.isCanvasElement()) {
                return box.getViewRoot().getCanvasRectangle();
            } else if (box.isPageBox()) {
                return ((PageBox) box).getBleedBox();
            }
        }
        if (borderRenderer != null) {
            // Keyword 171 clips to the border shape and 172 to the content shape. Any other
            // keyword, including 170 for a null box, uses the border shape when every border paint
            // is opaque and the padding shape otherwise.
            switch (getClipKeyword(box)) {
                case 171:
                    return borderRenderer.getBorderShape();
                case 172:
                    return borderRenderer.getContentShape();
                default:
                    return borderRenderer.isAllOpaque()
                            ? borderRenderer.getBorderShape()
                            : borderRenderer.getPaddingShape();
            }
        } else {
            return null;
        }
    }

    private short getClipKeyword(BoxView box) {
        if (box != null) {
            return box.getBackgroundClip();
        } else {
            // A missing box falls back to 170, which lands in the default branch of
            // selectClipShape.
            return 170;
        }
    }

}
