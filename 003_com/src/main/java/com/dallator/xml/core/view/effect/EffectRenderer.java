/*
 * Rasterises a box's effects by rendering the box into an offscreen ARGB image at a pixel scale,
 * running its CSS filters over that image in order, and wrapping the result in a BlendedImage
 * drawn back through an inverse transform. paintEffect is the entry point and reuses a BoxEffect's
 * soft-cached painter when one is present. Otherwise createRenderer decides whether an offscreen
 * pass is needed at all, sizes it with a margin and a pixel-count limit, and builds it. The nested
 * Filter types each transform an image and report how far their ink may spread, which BoxEffect
 * sums into the extra room the image needs.
 */
package com.dallator.xml.core.view.effect;

import com.dallator.apache.batik.ext.awt.image.rendered.BufferedImageCachableRed;
import com.dallator.apache.batik.ext.awt.image.rendered.CachableRed;
import com.dallator.apache.batik.ext.awt.image.rendered.GaussianBlurRed8Bit;
import com.dallator.css.CssKeyword;
import com.dallator.util.CollectionUtils;
import com.dallator.util.LogLevel;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.util.awt.Paintable;
import com.dallator.xml.core.util.FloatRect;
import com.dallator.xml.core.util.ViewUtils;
import com.dallator.xml.core.view.image.ImageRenderingHints;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;

public class EffectRenderer {

    /** supersample scaling factor */
    public static final int SUPERSAMPLE_FACTOR = 2;
    /**
     * Pixels added around the border bounds of shadowed boxes when BoxEffect gathers paint bounds.
     */
    public static final int SHADOW_MARGIN = 6;

    protected final ViewPainter config;
    /**
     * Decides whether paintEffect stores new painters in the box's soft cache (only when false)
     * and whether the filtered image is copied into a BufferedImage.
     */
    protected final boolean cacheResults;

    public EffectRenderer(ViewPainter aConfig, boolean aCacheResults) {
        config = aConfig;
        cacheResults = aCacheResults;
    }

    /**
     * Paints the effect of the given BoxEffect.
     */
    boolean paintEffect(Graphics2D g, BoxEffect aBoxEffect) {
        Paintable renderer = aBoxEffect.getCachedPainter();
        // A missing painter, whether never built or cleared by the garbage collector, is rebuilt
        // here.
        if (renderer == null) {
            renderer = createRenderer(g, aBoxEffect);

            if (renderer == null) {
                // Null means the box needs no offscreen pass or has no area; returning false tells
                // the caller nothing was painted.
                return false;
            }
            if (!cacheResults) {
                aBoxEffect.setCachedPainter(renderer);
            }
        }

        renderer.paint(g);
        return true;
    }

    /**
     * Create renderable paintable for the box effect.
     */
    protected Paintable createRenderer(Graphics2D g, BoxEffect aBoxEffect) {
        // A fully transparent box paints nothing, unless bubble painters are registered.
        if (aBoxEffect.getOpacity() == 0 && !(config.getBubbles() != null && !config.getBubbles().isEmpty())) {
            return createEmptyRenderer();
        }

        int pixelScale = aBoxEffect.getPixelScale();

        List<Filter> filterList = aBoxEffect.getFilterList();

        // An offscreen pass is needed only for filters, partial opacity, a blend mode other than
        // normal, or a box that asks for its own paint group; otherwise null lets the box paint
        // directly.
        if (!CollectionUtils.isNullOrEmpty(filterList)
                || aBoxEffect.getOpacity() != 1
                || aBoxEffect.getMixBlendMode() != CssKeyword.NORMAL
                || aBoxEffect.box.needsPaintGroup()) {
            FloatRect rect = aBoxEffect.getLayoutBounds();

            // Zero or negative sizes, and NaN, all fail this test.
            if (!(rect.width > 0 && rect.height > 0)) {
                return null;
            }

            float supersampling = aBoxEffect.getSupersampleScale();
            // With pixelScale 2 and supersample scale 1, the margin is 4 layout units and the
            // scale is 2, so each layout unit becomes 2 image pixels and sizes round up, e.g.
            // 100.2 units gives 201 pixels.
            float margin = SUPERSAMPLE_FACTOR * supersampling * pixelScale;
            GraphicsUtil.inflateRect(rect, margin);
            float scale = pixelScale / supersampling;
            Rectangle dim = new Rectangle(
                    (int) Math.ceil(rect.width * scale),
                    (int) Math.ceil(rect.height * scale));

            // Limit the image size if rect is very large
            double scaleAdjust = computePixelLimitScale(dim, aBoxEffect.box);
            // A result of -1 means the image fits the limit; otherwise both sides shrink by the
            // same factor and scale follows, so painting still fills the smaller image.
            if (scaleAdjust > 0) {
                dim.width = (int) Math.round(dim.width * scaleAdjust);
                dim.height = (int) Math.round(dim.height * scaleAdjust);
                float originalScale = scale;
                scale *= scaleAdjust;
                aBoxEffect.box.getLayoutContext().getLog().log(
                        LogLevel.DEBUG,
                        describeSizeLimit(aBoxEffect, originalScale, scale) + ViewUtils.describeView(aBoxEffect.box));
            }
            CachableRed bufferedImage = renderToImage(aBoxEffect, dim.width, dim.height,
                    rect.x, rect.y, scale);
            // Opacity is checked again after rendering because, with bubbles registered, a
            // zero-opacity box is still rendered above yet must paint nothing.
            if (aBoxEffect.getOpacity() == 0) {
                return createEmptyRenderer();
            }

            // Filters receive scale times supersampling, which equals pixelScale times any
            // size-limit factor, so a 4px blur at pixelScale 2 blurs by 8 image pixels.
            RenderedImage filtered = applyFilters(bufferedImage, filterList, scale * supersampling);

            // The translation puts image pixel 0,0 at rect's corner relative to the box's
            // margin-box corner, and the following 1/scale shrinks image pixels back to layout
            // units, the inverse of renderToImage's scale-then-translate.
            final AffineTransform t = AffineTransform.getTranslateInstance(
                    -(aBoxEffect.box.getMarginBoxX() - rect.x),
                    -(aBoxEffect.box.getMarginBoxY() - rect.y));
            t.scale(1.0f / scale, 1.0f / scale);
            if (!cacheResults) {
                // Without result caching, the filter chain is copied into a BufferedImage before
                // the soft cache holds it.
                filtered = GraphicsUtil.toBufferedImage(filtered);
            }

            return new BlendedImage(aBoxEffect, filtered, t);
        } else {
            return null;
        }
    }

    private String describeSizeLimit(BoxEffect aBoxEffect, float originalScale, float scale) {
        StringBuilder builder = new StringBuilder();
        builder.append("The size of a rasterized ");
        // The first matching category names the effect in the message, checked from the shadow
        // types through filter and opacity to a plain box.
        if (aBoxEffect instanceof BoxShadowEffect) {
            builder.append("box shadow");
        } else if (aBoxEffect instanceof BoxShadow) {
            builder.append("text shadow");
        } else if (aBoxEffect.hasFilter()) {
            builder.append("box with at least one CSS filter");
        } else if (aBoxEffect.getOpacity() != 1.0f) {
            builder.append("box with opacity");
        } else {
            builder.append("box");
        }
        builder.append(" exceeded the pixel limit (>");
        builder.append(ImageRenderingHints.getMaxSizeBytes(aBoxEffect.box, SUPERSAMPLE_FACTOR));
        builder.append("). ");
        if (originalScale != 1f) {
            builder.append("Its supersampled size has been reduced from ");
            builder.append(Math.round(originalScale * 100));
            builder.append("%");
        } else {
            builder.append("Its size has been reduced");
        }
        builder.append(" to ");
        builder.append(Math.round(scale * 100));
        builder.append("%.");
        builder.append(ViewUtils.describeView(aBoxEffect.box));
        return builder.toString();
    }

    private CachableRed renderToImage(Paintable aPaintable, int width, int height,
            float xOffset, float yOffset, float scale) {
        // new ARGB image, and draw the texture to it
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        // clip to the image
        g.setClip(0, 0, img.getWidth(), img.getHeight());
        GraphicsUtil.applyDefaultRenderHints(g);
        // Scaling before translating means the offset is given in layout units: the point
        // xOffset,yOffset lands on pixel 0,0, and with scale 2 a point 10 units to its right lands
        // on pixel 20.
        g.scale(scale, scale);
        // offset such that the box rectangle starts at 0,0
        g.translate(-xOffset, -yOffset);

        aPaintable.paint(g);

        CachableRed bufferedImage = new BufferedImageCachableRed(img);
        return bufferedImage;
    }

    /**
     * Enumeration of filter effects that can be applied to the image.
     */
    protected static enum FilterType {
        BLUR, BRIGHTNESS, CONTRAST, DROP_SHADOW, GRAYSCALE, HUE_ROTATE, INVERT, OPACITY, SATURATE, SEPIA, SHADOW_LIST}

    /**
     * A filter to an image, describing a static-sized filter effect.
     *
     */
    protected static interface Filter {

        /**
         * pixelScale converts lengths held in layout units into image pixels.
         */
        public RenderedImage render(RenderedImage image, float pixelScale);

        /**
         * Margin of pixels at scale-level 1 that the image will be enlarged
         * by when rendering, in order that no ink is cut off.
         */
        public int getExtent();

        /**
         * Returns the filter type constant.
         */
        public FilterType getType();
    }

    /**
     * Renderer of a simple, parameterized filter effect
     */
    protected static class FilterEffect implements Filter {

        protected final FilterType type;
        protected final float amount;

        public FilterEffect(FilterType aType, float aQuantity) {
            type = aType;
            amount = aQuantity;
        }

        public int getExtent() {
            // Colour adjustments change pixels in place and need no extra margin.
            return 0;
        }

        public FilterType getType() {
            return type;
        }

        public RenderedImage render(RenderedImage image, float pixelScale) {
            switch (type) {
                case BRIGHTNESS:
                    return ImageFilters.brightness(image, amount);

                case CONTRAST:
                    return ImageFilters.contrast(image, amount);

                case GRAYSCALE:
                    return ImageFilters.grayscale(image, amount);

                case HUE_ROTATE:
                    return ImageFilters.hueRotate(image, amount);

                case INVERT:
                    return ImageFilters.invert(image, amount);

                case OPACITY:
                    return ImageFilters.opacity(image, amount);

                case SATURATE:
                    return ImageFilters.saturate(image, amount);

                case SEPIA:
                    return ImageFilters.sepia(image, amount);

                default:
                    return null;
            }
        }
    }

    /**
     * Rendering of a blurred image.
     * Blur filter has two radii: one for horizontal and one for
     * vertical blurring. These may be the same.
     */
    protected static final class BlurEffect implements Filter {

        protected final float radiusX, radiusY;

        public BlurEffect(float aRadiusX, float aRadiusY) {
            radiusX = aRadiusX;
            radiusY = aRadiusY;
        }

        public BlurEffect(float aRadius) {
            this(aRadius, aRadius);
        }

        public RenderedImage render(RenderedImage image, float pixelScale) {
            // Radii are stored in layout units and are scaled to image pixels only here.
            return ImageFilters.blurAxes(image, radiusX * pixelScale, radiusY * pixelScale);
        }

        public int getExtent() {
            // Both sides of the image need room, hence twice the surround of the larger radius.
            return 2 * (GaussianBlurRed8Bit.surroundPixels(Math.max(radiusX, radiusY), null));
        }

        public FilterType getType() {
            return FilterType.BLUR;
        }
    }

    /**
     * Rendering of a drop shadow: a FilterEffect subclass capturing the offset and color
     * to draw the shadow with.
     */
    static final class DropShadow extends FilterEffect {

        private final float offsetX, offsetY, spread;
        private final Color color;
        private final boolean inset, hasOffset;

        public DropShadow(float aDx, float aDy, float aBlurAmount, Color aColor,
                float aSpread, boolean aInset, boolean shadowsOnly) {
            super(FilterType.DROP_SHADOW, aBlurAmount);
            offsetX = aDx;
            offsetY = aDy;
            color = aColor;
            spread = aSpread;
            inset = aInset;
            hasOffset = shadowsOnly;
        }

        @Override
        public int getExtent() {
            // amount holds the blur radius. For example, a blur surround of 3 gives 6; an outer
            // shadow with offsets 4 and -7 adds 7 when hasOffset is set, and spread 2 adds 2, so
            // the result is 15. Inset shadows keep only the blur part.
            float surround = 2 * GaussianBlurRed8Bit.surroundPixels(amount, null);
            if (!inset) {
                if (hasOffset) {
                    surround += Math.max(Math.abs(offsetX), Math.abs(offsetY));
                }
                if (spread > 0) {
                    // A positive spread radius extends the blurred drop shadow
                    surround += spread;
                }
            }
            return (int) Math.ceil(surround);
        }

        @Override
        public RenderedImage render(RenderedImage image, float pixelScale) {
            return null;
        }

        public float getOffsetX() {
            return offsetX;
        }

        public float getOffsetY() {
            return offsetY;
        }

        public float getSpread() {
            return spread;
        }

        public Color getColor() {
            return color;
        }

        public boolean isInset() {
            return inset;
        }

        public float getAmount() {
            return amount;
        }
    }

    /**
     * List of DropShadows including inset and non-inset.
     */
    protected static class ShadowList implements Filter {

        private final DropShadow[] shadows;
        private final int extent;
        private final BoxShadowEffect.BoxShadowMode mode;

        public ShadowList(DropShadow[] lst, BoxShadowEffect.BoxShadowMode aMode) {
            shadows = lst;
            int ex = 0;
            for (DropShadow sh : lst) {
                // The extent is the largest single shadow's extent, not the sum, so shadows of 15
                // and 9 give 15.
                ex = Math.max(ex, sh.getExtent());
            }
            extent = ex;
            mode = aMode;
        }

        public int getExtent() {
            return extent;
        }

        public RenderedImage render(RenderedImage image, float pixelScale) {
            // drawShadows gets the whole array together with the mode, so every shadow in the list
            // is drawn by one call.
            return ImageFilters.drawShadows(image, pixelScale, mode, shadows);
        }

        public FilterType getType() {
            return FilterType.SHADOW_LIST;
        }
    }

    private void debugDumpImage(RenderedImage aVideo) {
        try {
            String interactivePath = "D:\\images\\";
            System.out.println("min:  " + new Rectangle(aVideo.getMinX(), aVideo.getMinY(),
                    aVideo.getWidth(), aVideo.getHeight()));
            System.out.println("tile: " + new Rectangle(aVideo.getMinTileX(),
                    aVideo.getMinTileY(), aVideo.getTileWidth(),
                    aVideo.getTileHeight()));

            System.out.println("Writing image to " + interactivePath);
            ImageIO.write(aVideo, "png", new File(interactivePath
                    + "img-" + System.currentTimeMillis() + ".png"));
        } catch (IOException anE) {
            anE.printStackTrace();
        }
    }

    /**
     * Applies the filters to the image in list order.
     */
    protected RenderedImage applyFilters(RenderedImage image,
            List<Filter> aFilterList, float pixelScale) {

        if (aFilterList != null) {
            for (Filter filter : aFilterList) {
                // Each filter consumes the previous filter's output, so list order fixes the order
                // in which effects apply.
                image = filter.render(image, pixelScale);
            }
        }
        return image;
    }

    /**
     * Create a renderable object that leaves no pixels.
     */
    protected Paintable createEmptyRenderer() {
        return new EmptyPainter();
    }

    /**
     * Compute the limit on the scale at which to render this box.
     *
     * @return {@code -1.0d} if no scale limit.
     */
    protected double computePixelLimitScale(Rectangle bounds, LayoutBox aBox) {
        long limit = ImageRenderingHints.getMaxSizeBytes(aBox, EffectRenderer.SUPERSAMPLE_FACTOR);
        if (limit > 0) {
            // The product is computed as a long so that large dimensions do not overflow int.
            long size = bounds.width * (long)bounds.height;
            if (size > limit) {
                // The square root makes the area, not each side, drop to the limit: a limit of
                // 1,000,000 and 2000 by 1000 pixels gives about 0.707, roughly 1414 by 707.
                return Math.sqrt(limit / (double)size);
            }
        }
        return -1;
    }

    /**
     * A paintable that paints nothing.
     */
    private final static class EmptyPainter implements Paintable {

        public EmptyPainter() {
        }

        public final void paint(Graphics g) {
            // no painting necessary
        }
    }
}
