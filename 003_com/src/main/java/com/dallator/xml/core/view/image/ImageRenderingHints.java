package com.dallator.xml.core.view.image;

import com.dallator.css.CssKeyword;
import com.dallator.css.CssProperty;
import com.dallator.css.CssUnit;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.util.TextUtils;
import com.dallator.util.css.CssValues;
import com.dallator.xml.core.view.layout.LayoutBox;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;

/**
 * Rendering hints.
 *
 * @see RenderControl#setAvoidMode(String)
 */
public class ImageRenderingHints {

    /** Use this for the current field's default value. */
    public static final String emptyString = "";

    /**
     * Text rendering mode used if text is painted visually only.
     */
    public static final String vectorizeMode = "vectorize";

	/** Key used to forward the rasterization avoider mode. */
	private static final RasterModeKey rasterModeKey = new RasterModeKey();

    /** The default scaling factor used for rasterization. */
    public static final int defaultSupersampling = 2;
    /** Key to get/set the scaling factor for rasterization. */
    private static final SupersamplingKey supersamplingKey = new SupersamplingKey();

    /** The default size used for restricting rasterization (in MB). */
    public static final float defaultMaxSizeMb = 2f;
    /** Key to get/set the maximum size of a rasterized image. */
    private static final MaxSizeKey maxSizeKey = new MaxSizeKey();

    /** Use this for the current field's default value. */
    public static final String emptyArea = "";

    /** Key to get/set text rendering mode. */
    private static final TextRenderingKey textRenderingKey = new TextRenderingKey();

    /** Key for determining interactivity of vector images. */
    private static final InteractivityKey interactivityKey = new InteractivityKey();

    /**
     * Draws the image content into the graphics context at the given position
     * and size, applying the rendering hints of the box.
     *
     * @param imageContent the image to draw
     * @param box the box using the image
     * @param g the graphics context to paint into
     * @param x X position of upper left corner of image on paint device
     * @param y Y position of upper left corner of image on paint device
     * @param width the desired width within paint device
     * @param height the desired height within paint device
     */
    public static void drawImage(ImageContent imageContent, LayoutBox box, Graphics2D g, float x, float y, float width, float height) {
        Shape clip = null;
        // Hints are set only for render-controlled content, direct or wrapped in a LoadedImage;
        // readRenderingHints reads them back.
        if (imageContent instanceof RenderControl || imageContent instanceof LoadedImage && ((LoadedImage)imageContent).wrapsRenderControl()) {
            final RenderControl control = imageContent instanceof RenderControl ? (RenderControl)imageContent : (RenderControl)((LoadedImage)imageContent).getWrapped();
            // Forced content paints unclipped; the saved clip is put back after the renderer
            // draws.
            if (control.isForced()) {
                clip = g.getClip();
                g.setClip(null);
            }
	        // The trimmed text of the rasterization value, empty when unset.
	        g.setRenderingHint(rasterModeKey, TextUtils.toStringOrEmpty(box.getCssValue(CssProperty.RO_RASTERIZATION)).trim());
            g.setRenderingHint(supersamplingKey, getSupersampling(box));
            // -1 means no size limit; see getMaxSizeBytes.
            g.setRenderingHint(maxSizeKey, getMaxSizeBytes(box, defaultMaxSizeMb));
            // Only visual-only selects vectorize mode; any other keyword sends auto.
            g.setRenderingHint(textRenderingKey, box.getCssValue(CssProperty.RO_PDF_TEXT_RENDERING).getIdentValue() == CssKeyword.VISUAL_ONLY ? vectorizeMode : CssKeyword.AUTO.toString());
        }
        try {
            // Handle paged documents
            if (imageContent instanceof LoadedImage && ((LoadedImage)imageContent).getWrapped() instanceof PagedImage) {
                int pageNumber = getSourcePage(box);
                // Page 0 means unset and selects the first page.
                if (pageNumber == 0) {
                    pageNumber = 1;
                }
                final String sourceArea = getSourceArea(box);
                g.setRenderingHint(interactivityKey, isInteractivityEnabled(box));
                ((PagedImage)((LoadedImage)imageContent).getWrapped()).paintPage(pageNumber, g, x, y, width, height, sourceArea);
                // Paged images paint themselves, so no interpolation hint is applied to them.
                if (clip != null) {
                    g.setClip(clip);
                }
                return;
            }
        } catch (Exception e) {
            // A failing paged paint is logged and falls through to the ordinary renderer below.
            box.getLayoutContext().getLog().throwable(e, "Unable to draw PagedImage");
        }

        // The image-rendering interpolation is applied only for this draw and restored afterwards.
        final Object oldInterpolationHint = applyInterpolationHint(box, g);
        box.getLayoutContext().getSectionManager().getDrawer().paintFragment(imageContent, box, g, x, y, width, height);
        restoreInterpolation(oldInterpolationHint, g);

        if (clip != null) {
            g.setClip(clip);
        }
    }

    public static boolean isInteractivityEnabled(LayoutBox box) {
        return !CssValues.isNotAuto(box.getCssValue(CssProperty.RO_IMAGE_INTERACTIVITY));
    }

    /**
     * Gets the CSS-defined source page from the specified element, default is
     * <code>0</code>.
     *
     * @param box the element containing a CSS field rendering value
     */
    public static int getSourcePage(LayoutBox box) {
        final ComputedValue sourcePage = box.getCssValue(CssProperty.RO_SOURCE_PAGE);
        if (sourcePage != null && sourcePage.isNumber()) {
            // A non-number or missing value gives 0.
            return sourcePage.getIntegerValueRounded();
        } else {
            return 0;
        }
    }

    /**
     * Gets the CSS-defined source area from the specified element, default is
     * {@link ImageRenderingHints#emptyArea empty string}.
     *
     * @param box the element containing a CSS field rendering value
     */
    public static String getSourceArea(LayoutBox box) {
        final ComputedValue sourceArea = box.getCssValue(CssProperty.RO_SOURCE_AREA);
        if (sourceArea != null && sourceArea.isStringOrIdent()) {
            return sourceArea.getStringValue();
        } else {
            return emptyArea;
        }
    }

    /**
     * Determines whether painted vector content should accept user actions.
     * @param g current context to test
     * @return true if the interactivity hint is set to true
     */
    public static boolean isInteractiveHint(Graphics2D g) {
        final Object flag = g.getRenderingHint(interactivityKey);
        // Anything but a Boolean, including an unset hint, reads as false.
        return flag instanceof Boolean ? (Boolean)flag : false;
    }

    /**
     * @param g current context to test
     * @return true if the interpolation hint is not nearest neighbor
     */
    public static boolean isSmoothInterpolation(Graphics2D g) {
        // An unset hint is null and also counts as smooth.
        return g.getRenderingHint(RenderingHints.KEY_INTERPOLATION) != RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
    }

    /**
     * @param box current drawable container
     * @return the desired hint value or <code>null</code>
     */
    public static Object interpolationHintFor(LayoutBox box) {
        final ComputedValue imageRendering = box.getCssValue(CssProperty.IMAGE_RENDERING);
        if (imageRendering != null && imageRendering.isIdent()) {
            // crisp-edges and pixelated map to nearest neighbour, smooth to bilinear, any other
            // keyword to bicubic; a non-ident or missing value gives null, keeping the current
            // hint.
            switch (imageRendering.getIdentValue()) {
                case CRISP_EDGES:
                case PIXELATED:
                    return RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
                case SMOOTH:
                    return RenderingHints.VALUE_INTERPOLATION_BILINEAR;
                default:
                    return RenderingHints.VALUE_INTERPOLATION_BICUBIC;
            }
        } else {
            return null;
        }
    }

    /**
     * @param box current drawable container
     * @param g current context
     * @return the original value for <code>RenderingHints.KEY_INTERPOLATION</code>
     */
    public static Object applyInterpolationHint(LayoutBox box, Graphics2D g) {
        Object retValue = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        Object value = interpolationHintFor(box);
        if (value != null) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, value);
        }
        // Returns the previous hint even when nothing changed, so restoring writes back the same
        // value.
        return retValue;
    }

    /**
     * Restores the original interpolation hint.
     *
     * @param backupHint the original hint
     * @param g the current graphics context
     */
    public static void restoreInterpolation(Object backupHint, Graphics2D g) {
        // Null means no earlier hint was set, and then nothing is written.
        if (backupHint != null) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, backupHint);
        }
    }

    /**
     * @param g a paint context with properties
     * @param receiver an object receiving the properties
     */
    public static void readRenderingHints(Graphics2D g, RenderControl receiver) {
        // Each hint falls back when unset or of another type: empty raster and text mode,
        // supersampling 2, max size -1 meaning no limit.
        String rasterMode = emptyString;
        Object rasterizationValue = g.getRenderingHint(rasterModeKey);
        if (rasterizationValue instanceof String) {
            rasterMode = (String)rasterizationValue;
        }
        receiver.setAvoidMode(rasterMode);
        int scale = defaultSupersampling;
        Object scaleValue = g.getRenderingHint(supersamplingKey);
        if (scaleValue instanceof Integer) {
            scale = (Integer)scaleValue;
        }
        receiver.setScale(scale);
        long maxSize = -1;
        Object maxValue = g.getRenderingHint(maxSizeKey);
        if (maxValue instanceof Long) {
            maxSize = (Long)maxValue;
        }
        receiver.setMaxPixels(maxSize);
        String textRendering = emptyString;
        Object textRenderingValue = g.getRenderingHint(textRenderingKey);
        if (textRenderingValue instanceof String) {
            textRendering = (String)textRenderingValue;
        }
        receiver.setVectorizeMode(textRendering);
    }

    /**
     * @param fromG a painter context with properties
     * @param toG a painter requiring the same properties
     */
    public static void copyRenderingHints(Graphics2D fromG, Graphics2D toG) {
        // Copies only the four rasterization hints; interactivity is not copied.
        toG.setRenderingHint(supersamplingKey, fromG.getRenderingHint(supersamplingKey));
        toG.setRenderingHint(maxSizeKey, fromG.getRenderingHint(maxSizeKey));
        toG.setRenderingHint(rasterModeKey, fromG.getRenderingHint(rasterModeKey));
        toG.setRenderingHint(textRenderingKey, fromG.getRenderingHint(textRenderingKey));
    }

    /**
     * Returns a string describing the applied rendering hints.
     *
     * @param g the graphics
     * @return a string describing some hints
     */
    public static String describeHints(Graphics2D g) {
        // Unset hints print as null, e.g. "null+2+2097152+auto".
        return g.getRenderingHint(rasterModeKey) + "+" + g.getRenderingHint(supersamplingKey) + "+" + g.getRenderingHint(maxSizeKey) + "+" + g.getRenderingHint(textRenderingKey);
    }

    /**
     * Reads the CSS supersampling level from the element box of the specified box.
     *
     * @param box
     *            the element hosting painted pixels, may be <code>null</code>
     */
    public static int getSupersampling(LayoutBox box) {
        // Reads from the element box, not the given box; a null box or element box gives the
        // default 2.
        final LayoutBox elementBox = box != null ? box.findElementBox() : null;
        int retValue = defaultSupersampling;
        if (elementBox != null) {
            final ComputedValue supersampling = elementBox.getBoxInfo().getValue(CssProperty.RO_RASTERIZATION_SUPERSAMPLING);
            if (supersampling != null && supersampling.isNumber()) {
                final int value = supersampling.getIntegerValueRounded();
                // Zero or negative levels keep the default.
                if (value > 0) {
                    retValue = value;
                }
            }
        }
        return retValue;
    }

    /**
     * Reads a maximum size for rasterization.
     *
     * @param box the element hosting painted pixels, may be <code>null</code>
     * @param defaultMb the MB used if no CSS is found
     * @return the desired size
     */
    public static long getMaxSizeBytes(LayoutBox box, float defaultMb) {
        float sizeMb = defaultMb;
        if (box != null) {
            final ComputedValue maxSizeValue = box.getCssValue(CssProperty.RO_RASTERIZATION_MAX_SIZE);
            if (maxSizeValue != null) {
                // none disables the limit with -1; a non-positive number keeps the default.
                if (maxSizeValue.isIdentValue(CssKeyword.NONE)) {
                    return -1L;
                } else {
                    if (maxSizeValue.isNumber()) {
                        float customSizeMb = maxSizeValue.getFloatValue(CssUnit.NUMBER);
                        if (customSizeMb > 0) {
                            sizeMb = customSizeMb;
                        }
                    }
                }
            }
        }
        // A non-positive default also means no limit.
        if (sizeMb <= 0) {
            return -1L;
        } else {
            // MB to bytes with 1024 x 1024, so the default 2 gives 2097152; the fraction is
            // truncated.
            return (long)(sizeMb * 1024 * 1024);
        }
    }

    /**
     * Only String values are compatible. The key is a static singleton because RenderingHints.Key
     * refuses a second key of the same class and id.
     */
    private static final class RasterModeKey extends RenderingHints.Key {
        /**
         * Constructor.
         */
        private RasterModeKey() {
            super(321001);
        }

        @Override
        public boolean isCompatibleValue(Object object) {
            return object instanceof String;
        }
    }

    private static final class SupersamplingKey extends RenderingHints.Key {

        /**
         * Constructor.
         */
        private SupersamplingKey() {
            super(321002);
        }

        @Override
        public boolean isCompatibleValue(Object object) {
            return object instanceof Integer;
        }
    }

    /**
     * Key for the PDF text rendering mode.
     */
    private static final class TextRenderingKey extends RenderingHints.Key {
        private TextRenderingKey() {
            super(321003);
        }

        @Override
        public boolean isCompatibleValue(Object object) {
            return object instanceof String;
        }
    }

    private static final class MaxSizeKey extends RenderingHints.Key {

        /**
         * Constructor.
         */
        private MaxSizeKey() {
            super(321004);
        }

        @Override
        public boolean isCompatibleValue(Object object) {
            return object instanceof Long;
        }
    }

    private static final class InteractivityKey extends RenderingHints.Key {

        /**
         * Constructor.
         */
        private InteractivityKey() {
            super(321005);
        }

        @Override
        public boolean isCompatibleValue(Object object) {
            return object instanceof Boolean;
        }
    }
}
