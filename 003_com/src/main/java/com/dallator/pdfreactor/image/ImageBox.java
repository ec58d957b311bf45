/*
 * Wraps one image so it can be drawn into PDF output or onto any other Graphics2D. For PDF
 * graphics, paint resolves an iText Image, loading it through the primary decoders when only the
 * size was kept. It then applies conformance and ICC adjustments and adds the image to the content
 * byte with a computed matrix. Every other Graphics2D is painted by the LoadedImage built from the
 * tertiary decoders, with a placeholder drawn if that fails. Each decoder set's LoadedImage is
 * held behind a SoftReference and rebuilt after the collector clears it. The nested factory builds
 * boxes from AWT images, converting pixels into iText image bytes in the output color space, plus
 * an optional alpha mask.
 */
package com.dallator.pdfreactor.image;

import com.dallator.lowagie.text.Image;
import com.dallator.lowagie.text.ImgRaw;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.annotation.PdfGraphics2D;
import com.dallator.pdfreactor.annotation.PdfPaintUtils;
import com.dallator.pdfreactor.annotation.conformance.PdfConformance;
import com.dallator.pdfreactor.color.ColorConversionContext;
import com.dallator.pdfreactor.color.ColorHelper;
import com.dallator.pdfreactor.color.ColorSettings;
import com.dallator.util.CollectionUtils;
import com.dallator.util.ResourceType;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.util.awt.ImageCodecs;
import com.dallator.xml.core.util.CssColorConverter;
import com.dallator.xml.core.color.ColorSpaces2;
import com.dallator.xml.core.color.OutputColorConfig;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.image.BitmapImage;
import com.dallator.xml.core.view.image.ImageContent;
import com.dallator.xml.core.view.image.ImageDecoder;
import com.dallator.xml.core.view.image.ImageRenderingHints;
import com.dallator.xml.core.view.image.LoadedImage;
import com.dallator.xml.core.view.layout.replaced.ReplacedElementFactory;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.lang.ref.SoftReference;
import java.net.URL;

/**
 * Wraps one image for two kinds of output. PDF graphics draw the iText Image; every other
 * Graphics2D is painted through the tertiary decoders.
 */
public class ImageBox implements ImageContent, ImageContent.Capabilities {

    /**
     * Supplies the log, error reporting, color context and image pool loader that loading,
     * painting and validation all use.
     */
    private final ViewRoot context;
    private final URL url;
    /**
     * Set only when the box has no URL (see the constructor), so createRenderer decodes these
     * bytes instead of loading from a URL.
     */
    private final byte[] data;
    /**
     * Null for size-only boxes until loadImage fills it from the primary decoders on the first PDF
     * paint; after that first paint the field holds a CopiedImage.
     */
    private Image image;

    /**
     * Rounded from the image passed to the constructor, or -1 when it was null; later setImage or
     * loadImage calls do not change them.
     */
    private final int width, height;
    /**
     * Primary decoders load the image for PDF output, secondary ones feed getImageOrFallback, and
     * tertiary ones serve rasters and non-PDF painting.
     */
    private final ImageDecoder[] primaryRenderers, secondaryRenderers,
                    tertiaryRenderers;
    /**
     * Soft caches for the LoadedImage of each decoder set, so decoded content can be reclaimed
     * under memory pressure and rebuilt on the next use.
     */
    private SoftReference<LoadedImage> primaryCache = null,
                    secondaryCache = null, tertiaryCache = null;

    /**
     * Only reported through isVisible; painting does not consult it.
     */
    private final boolean visible;
    /** Instead of drawing CMYK images, we just paint a debug marker */
    private final boolean rejectCmyk;
    /**
     * True when the PDF conformance requires the default intent; it then forces interpolation off
     * in paint whatever the hints say.
     */
    private final boolean interpolationDisabled;
    /**
     * Set by applyConformance when the conformance accepts the image's ICC profile; paint then
     * removes that profile before adding the image and clears the flag.
     */
    private boolean iccTagged = false;
    /**
     * Limits the CMYK rejection warning to one per box, even though the marker is drawn on every
     * paint.
     */
    private boolean cmykWarned = false;

    /**
     * Width and height come from the passed image even when the field is cleared, so a size-only
     * box reports its size without holding pixel data.
     */
    public ImageBox (boolean sizeOnly, URL url, byte[] data, Image image,
                    ViewRoot context, ImageDecoder[] primaryRenderers,
                    ImageDecoder[] secondaryRenderers,
                    ImageDecoder[] tertiaryRenderers, boolean visible,
                    boolean rejectCmyk) {
        // In size-only mode the image is dropped unless the URL uses the blob protocol; without a
        // URL it is always dropped.
        this.image = sizeOnly && (url == null || !"blob".equals(url.getProtocol())) ? null
                        : image;
        width = image != null ? Math.round(image.getWidth()) : -1;
        height = image != null ? Math.round(image.getHeight()) : -1;
        this.url = url;
        // Bytes are kept only without a URL, since createRenderer otherwise reloads from the URL
        // through the image pool.
        this.data = url == null ? data : null;
        this.context = context;
        this.primaryRenderers = primaryRenderers;
        this.secondaryRenderers = secondaryRenderers;
        this.tertiaryRenderers = tertiaryRenderers;
        this.visible = visible;
        this.rejectCmyk = rejectCmyk;
        PdfConformance conformance = ColorHelper.getConformance(context);
        interpolationDisabled = conformance != null
                        && conformance.requiresDefaultIntent();
        // Runs on the constructor argument even when the field was cleared; the applyConformance
        // call inside it reads the field and returns at once when that is null.
        validateImage(context, url, image);
    }

    @Override
    public boolean isSizeKnown () {
        return true;
    }

    @Override
    public boolean supportsRaster () {
        return true;
    }

    @Override
    public float getWidth () {
        return width;
    }

    @Override
    public float getHeight () {
        return height;
    }

    /**
     * Any failure while building or decoding through the tertiary decoders yields null rather than
     * an exception.
     */
    @Override
    public RenderedImage getRenderedImage () {
        try {
            return getTertiaryRenderer().getRenderedImage();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A raw uncompressed image is returned as it is; otherwise the secondary decoders are run, and
     * the ImageBox they wrap supplies its image, so the cast relies on that LoadedImage wrapping
     * an ImageBox.
     */
    public Image getImageOrFallback () {
        return isRawUncompressed(image) ? image
                        : ((ImageBox) getSecondaryRenderer().getWrapped()).image;
    }

    public Image getImage () {
        return image;
    }

    /**
     * Re-runs validation on the new image, which clears its URL and original data and may strip an
     * ICC profile that does not fit its component count.
     */
    public void setImage (Image image) {
        this.image = image;
        validateImage(context, url, this.image);
    }

    /**
     * Null means the smoothness hint of the target graphics decides; a non-null value overrides
     * the hint but not interpolationDisabled.
     */
    private Boolean interpolation = null;
    public void setInterpolation (Boolean interpolation) {
        this.interpolation = interpolation;
    }

    @Override
    public void paint (Graphics2D graphics, float x, float y, float w, float h) {
        // Empty or negative boxes draw nothing on either path.
        if (w <= 0 || h <= 0) {
            return;
        }
        if (graphics instanceof PdfGraphics2D) {
            try {
                // Hidden PDF graphics skip loading entirely, so a size-only image is not fetched
                // for it.
                if (((PdfGraphics2D) graphics).isHidden()) {
                    return;
                }

                // Uses loadImage's return value rather than the field, because loadImage may
                // replace the field with a copy.
                Image image = loadImage();
                if (image == null) {
                    // message handler
                    context.getLog().resourceWarning(
                                    ResourceType.IMAGE,
                                    "Image %%url%% could not be loaded repeatedly"
                                                    + "",
                                    url + "", null);
                    return;
                }
                // For example, with interpolationDisabled false and interpolation null, a graphics
                // whose hints ask for smooth interpolation yields true; with interpolationDisabled
                // true the result is false whatever is set.
                image.setInterpolation(!interpolationDisabled
                                && (interpolation != null ? interpolation
                                                : ImageRenderingHints
                                                                .isSmoothInterpolation(graphics)));
                // The image is drawn unless CMYK rejection is on and it has four color components.
                if (!rejectCmyk || image.getColorspace() != 4) {
                    // The profile accepted by the conformance is dropped from the image itself,
                    // and the flag is cleared so this happens only once.
                    if (iccTagged) {
                        image.tagICC(null);
                        iccTagged = false;
                    }
                    // The offsets hold the raster origin recorded by convertToImage; they are
                    // zeroed on the image and added to x and y, so the matrix carries them. For
                    // example, left 10 painted at x 100 gives an origin of 110.
                    float left = image.getLeft();
                    image.setLeft(0);
                    float bottom = image.getBottom();
                    image.setBottom(0);

                    // The six matrix values from PdfPaintUtils.computeMatrix are passed unchanged
                    // to addImage.
                    PdfContentByte pdf = ((PdfGraphics2D) graphics).getContentByte();
                    double[] m = PdfPaintUtils.computeMatrix(graphics, pdf, x
                                    + left, y + bottom, w, h);
                    ((PdfGraphics2D) graphics).setOpacity(255, true);
                    pdf.addImage(image, (float) m[0], (float) m[1],
                                    (float) m[2], (float) m[3], (float) m[4],
                                    (float) m[5]);
                } else {
                    // Warns once per box but draws the marker on every paint.
                    if (!cmykWarned) {
                        context.getLog().resourceWarning(
                                        ResourceType.IMAGE,
                                        "CMYK Image was prohibited by license: %%url%%"
                                                        + "", url + "", null);
                        cmykWarned = true;
                    }
                    drawDebugMarker(graphics, x, y, w, h);
                }
            } catch (Exception e) {
                // Errors are silently dropped unless color conversion is on or the exception is
                // itself a PDF/X conformance exception; the remaining ones are reported as
                // conformance errors.
                if (!context.getColorContext().getOptions().isConvertColors()
                                && !(e instanceof PdfXConformanceException)) {
                    return;
                }
                // A wrapped PDF/X exception is unwrapped so that its own message appears in the
                // report.
                if (e.getCause() instanceof PdfXConformanceException) {
                    e = (PdfXConformanceException) e.getCause();
                }
                context.reportError(new PDFreactorPDFConformanceException(
                                "could not add image \"" + url + "\": "
                                                + e.getMessage()));
            }
        } else {
            try {
                // Any failure in the tertiary decoders falls back to the placeholder, drawn on a
                // translated copy so the caller's graphics state is untouched.
                getTertiaryRenderer().paint(graphics, x, y, w, h);
            } catch (Exception e) {
                Graphics2D clone = (Graphics2D) graphics.create();
                clone.translate(x, y);
                ReplacedElementFactory.paintPlaceholder(clone, w, h, context);
                clone.dispose();
            }
        }
    }

    /**
     * The load runs only for URL-backed boxes with a positive size whose image is still null, the
     * size-only case. It takes the image from the ImageBox produced by the primary decoders, drops
     * its original data and reruns conformance. Any failure leaves the field null, which paint
     * reports as a warning.
     */
    private Image loadImage () {
        if (url != null && width > 0 && height > 0 && image == null) {
            try {
                image = ((ImageBox) getPrimaryRenderer().getWrapped()).image;
                image.setOriginalData(null);
                applyConformance();
            } catch (Exception e) {
                image = null;
            }
        }
        // On the first call the loaded image is returned for drawing while the field is swapped
        // for a CopiedImage without original or raw data. Later calls return that copy, and this
        // box keeps only the copy.
        if (image != null && !(image instanceof CopiedImage)) {
            Image image = this.image;
            this.image = new CopiedImage(image);
            return image;
        }
        return image;
    }

    /**
     * Clears the URL and original data, strips a mismatched ICC profile and applies conformance.
     * The color space is checked only when colors are converted without an embedded profile.
     * One-component images always pass. Otherwise PdfPaintUtils.findMatchingString looks for RGB,
     * CMYK or Gray in the image's additional entries.
     */
    private Image validateImage (ViewRoot context, URL url, Image image) {
        if (image == null) {
            return null;
        }
        image.setUrl(null);
        image.setOriginalData(null);
        stripIncompatibleIcc(image);
        applyConformance();

        OutputColorConfig config = context.getColorContext().getOptions();
        if (config.isConvertColors() && !config.isIncludeProfile()) {
            if (image.getColorspace() == 1) {
                return image;
            }

            String match = PdfPaintUtils.findMatchingString(
                            image.getAdditional(), new String[] { "RGB",
                                            "CMYK", "Gray" });
            // Without a named match, or with a gray one, only the component count is compared. A
            // four-component image fits CMYK output, and a three-component image under CMYK output
            // is reported but still returned.
            if (match == null || match.toLowerCase().indexOf("gray") >= 0) {
                boolean outputCMYK = config.getOutputSpace() == ColorSpaces2.ColorSpaceType.CMYK;
                if (outputCMYK == (image.getColorspace() == 4)) {
                    return image;
                }
                context.reportError(new PDFreactorPDFConformanceException(
                                "Found image with illegal color space"
                                                + (url == null ? "" : ": "
                                                                + url.toString())));
            } else {
                // A named match must mention CMYK exactly when the output is CMYK and RGB exactly
                // when the output is sRGB. For example, an RGB match under sRGB output passes,
                // while an RGB match under CMYK output is reported and null is returned.
                boolean outputCMYK = config.getOutputSpace() == ColorSpaces2.ColorSpaceType.CMYK;
                boolean isCMYK = match.indexOf("CMYK") > -1;
                boolean outputSRGB = config.getOutputSpace() == ColorSpaces2.ColorSpaceType.SRGB;
                boolean isSRGB = match.indexOf("RGB") > -1;
                if (outputCMYK != isCMYK || outputSRGB != isSRGB) {
                    // Strips leading non-alphanumeric characters for the message, so a match such
                    // as "/CMYK" is reported as "CMYK".
                    while (match.length() > 0
                                    && !Character.isLetterOrDigit(match
                                                    .charAt(0))) {
                        match = match.substring(1);
                    }
                    context.reportError(new PDFreactorPDFConformanceException(
                                    "Found image with illegal color space \""
                                                    + match
                                                    + "\""
                                                    + (url == null ? ""
                                                                    : ": "
                                                                                    + url.toString())));
                    return null;
                } else {
                    return image;
                }
            }
        }
        return image;
    }

    /**
     * A profile is kept only when its java.awt.color type fits the component count: three
     * components with TYPE_RGB (5), four with TYPE_CMYK (9), one with TYPE_GRAY (6). For example,
     * a three-component image carrying a gray profile loses it.
     */
    private void stripIncompatibleIcc (Image image) {
        if (!image.hasICCProfile()) {
            return;
        }
        int colorspace = image.getColorspace();
        int iccSpace = image.getICCProfile().getColorSpaceType();
        if (!(colorspace == 3 && iccSpace == 5)
                        && !(colorspace == 4 && iccSpace == 9)
                        && !(colorspace == 1 && iccSpace == 6)) {
            image.tagICC(null);
        }
    }

    /**
     * Works on the field, not on a passed image. When ColorHelper says the mask conflicts with the
     * conformance, the transparency is removed with a warning, and a failure to remove it is
     * ignored. It then records whether the conformance accepts the ICC profile, which paint uses
     * to strip the profile.
     */
    private void applyConformance () {
        if (image == null) {
            return;
        }
        PdfConformance conformance = ColorHelper.getConformance(context);
        if (ColorHelper.isImageMaskApplicable(image, conformance)) {
            context.getLog().warn(
                            "[Conformance] Removed transparency of image \""
                                            + url
                                            + "\" to avoid violating "
                                            + conformance
                                            + " conformance restrictions. "
                                            + "Visual discrepancies may occur. ");
            try {
                image.setImageMask(null);
            } catch (Exception e) {
            }
        }
        iccTagged = conformance != null
                        && conformance.validateProfile(image.getICCProfile());
    }

    /**
     * A LoadedImage is built when nothing is cached or the soft reference was cleared, so after
     * collection each call may rebuild and redecode. The secondary and tertiary getters below
     * follow the same pattern.
     */
    private LoadedImage getPrimaryRenderer () {
        LoadedImage renderer = null;
        if (primaryCache != null) {
            renderer = primaryCache.get();
        }
        if (renderer == null) {
            renderer = createRenderer(primaryRenderers);
            primaryCache = new SoftReference<LoadedImage>(renderer);
        }
        return renderer;
    }

    private LoadedImage getSecondaryRenderer () {
        LoadedImage renderer = null;
        if (secondaryCache != null) {
            renderer = secondaryCache.get();
        }
        if (renderer == null) {
            renderer = createRenderer(secondaryRenderers);
            secondaryCache = new SoftReference<LoadedImage>(renderer);
        }
        return renderer;
    }

    private LoadedImage getTertiaryRenderer () {
        LoadedImage renderer = null;
        if (tertiaryCache != null) {
            renderer = tertiaryCache.get();
        }
        if (renderer == null) {
            renderer = createRenderer(tertiaryRenderers);
            tertiaryCache = new SoftReference<LoadedImage>(renderer);
        }
        return renderer;
    }

    /**
     * Stored bytes take precedence; otherwise the URL is loaded through the image pool's loader,
     * with the same flags for all three decoder sets.
     */
    private LoadedImage createRenderer (ImageDecoder[] decoders) {
        if (data != null) {
            return new LoadedImage(data, decoders, true, context, false);
        } else {
            return new LoadedImage(url, context.getImagePool().getLoader(), decoders,
                            true, context, false);
        }
    }

    /**
     * True only for an ImgRaw flagged as raw and not deflated whose raw data holds exactly one
     * byte per component. For example, a 4x2 three-component image needs 24 bytes, and a packed
     * 1-bit 8x1 image with its single byte does not match.
     */
    public static final boolean isRawUncompressed (Image image) {
        return image instanceof ImgRaw
                        && image.isImgRaw()
                        && !image.isDeflated()
                        && image.getRawData() != null
                        && image.getRawData().length == Math.round(image
                                        .getWidth())
                                        * Math.round(image.getHeight())
                                        * Math.round(image.getColorspace());
    }

    public boolean isVisible () {
        return visible;
    }

    /**
     * Placeholder image that only carries the dimensions.
     */
    private static final class SizedImage extends Image {

        /**
         * Fixed dimensions reported in place of the wrapped image's own.
         */
        private final int width, height;

        public SizedImage (int w, int h) {
            super((URL) null);
            width = w;
            height = h;
        }

        public SizedImage (Image image) {
            this(Math.round(image.getWidth()), Math.round(image.getHeight()));
        }

        @Override
        public float getWidth () {
            return width;
        }

        @Override
        public float getHeight () {
            return height;
        }

    }

    /**
     * Copy of an image made with Image's copy constructor, with original and raw data cleared.
     * loadImage uses this type to tell an image already handed to the PDF from a fresh one.
     */
    static final class CopiedImage extends Image {

        public CopiedImage (Image original) {
            super(original);
            originalData = null;
            rawData = null;
        }
    }

    /**
     * Works in device space: the box is transformed by the current transform, its bounds are taken
     * and the transform is reset, so the stroke width is not scaled. A square of side max(w, h) +
     * min(w, h)/16 is centered on the box, with two diagonals and the center vertical and
     * horizontal lines. For example, 160x80 gives a stroke of 5, a dot of 15 and a 165 square
     * shifted by 2.5 and 42.5. Drawing happens on a disposed copy of the graphics.
     */
    private void drawDebugMarker (Graphics2D graphics, float x, float y, float w,
                    float h) {
        graphics = (Graphics2D) graphics.create();
        Rectangle2D.Float rect = new Rectangle2D.Float(x, y, w, h);
        Rectangle2D bounds = graphics.getTransform()
                        .createTransformedShape(rect).getBounds2D();
        x = (float) bounds.getX();
        y = (float) bounds.getY();
        w = (float) bounds.getWidth();
        h = (float) bounds.getHeight();
        graphics.setTransform(new AffineTransform());

        float minSide = Math.min(w, h) / 16;
        float dotSize = minSide * 3;
        float diagonalSize = Math.max(w, h) + minSide;
        x -= (diagonalSize - w) / 2;
        y -= (diagonalSize - h) / 2;
        w = h = diagonalSize;
        graphics.setStroke(new BasicStroke(minSide));
        graphics.setColor(new Color(0, 1f, 1f));
        graphics.draw(new Line2D.Float(x, y, x + w, y + h));
        graphics.setColor(new Color(1f, 0, 1f));
        graphics.draw(new Line2D.Float(x + w / 2, y, x + w / 2, y + h));
        graphics.setColor(new Color(1f, 1f, 0));
        graphics.draw(new Line2D.Float(x + w, y, x, y + h));
        graphics.setColor(new Color(0, 0, 0));
        graphics.draw(new Line2D.Float(x + w, y + h / 2, x, y + h / 2));
        graphics.setColor(new Color(1f, 1f, 1f));
        graphics.fill(new Ellipse2D.Float(x + w / 2 - dotSize / 2, y + h / 2
                        - dotSize / 2, dotSize, dotSize));
        graphics.dispose();
    }

    /**
     * Builds ImageBoxes from AWT images. Boxes receive whichever decoder arrays are set when
     * create is called, so they get null arrays before setRenderers has run.
     */
    public static class ImageBoxFactory extends BitmapImage.Factory {

        private final boolean sizeOnly, interpolate, strictColor, rejectCmyk;
        private final ViewRoot context;
        private ImageDecoder[] primaryRenderers, secondaryRenderers,
                        tertiaryRenderers;

        public ImageBoxFactory (boolean sizeOnly, boolean interpolate,
                        boolean strictColor, boolean rejectCmyk,
                        ViewRoot context) {
            super(false);
            this.sizeOnly = sizeOnly;
            // Interpolation is turned off when the output color space requires the default intent.
            // For a ColorConversionContext, the output config is then a ColorSettings.
            this.interpolate = interpolate
                            && (context == null
                                            || !(context.getColorContext() instanceof ColorConversionContext) || !((ColorSettings) context
                                            .getColorContext().getOptions()).getColorSpace2()
                                            .requiresDefaultIntent());
            this.strictColor = strictColor;
            this.context = context;
            this.rejectCmyk = rejectCmyk;
        }

        public void setRenderers (ImageDecoder[] primaryRenderers,
                        ImageDecoder[] secondaryRenderers,
                        ImageDecoder[] tertiaryRenderers) {
            this.primaryRenderers = primaryRenderers;
            this.secondaryRenderers = secondaryRenderers;
            this.tertiaryRenderers = tertiaryRenderers;
        }

        @Override
        public boolean supportsRaster () {
            // The raster capability follows the size-only flag.
            return sizeOnly;
        }

        @Override
        public ImageBox create (java.awt.Image image, URL url, boolean visible) {
            if (image == null) {
                return null;
            }
            try {
                if (sizeOnly) {
                    return new ImageBox(true, url, null, new SizedImage(
                                    image.getWidth(null),
                                    image.getHeight(null)), context,
                                    primaryRenderers, secondaryRenderers,
                                    tertiaryRenderers, visible, rejectCmyk);
                }
                return createImageBox(
                                image instanceof RenderedImage ? (RenderedImage) image
                                                : GraphicsUtil
                                                                .createImageFromBytes(
                                                                                image.getWidth(null),
                                                                                image.getHeight(null),
                                                                                ColorSpace
                                                                                                .getInstance(ColorSpace.CS_sRGB),
                                                                                true,
                                                                                null),
                                url, visible);
            } catch (Exception e) {
                return null;
            }
        }

        public ImageBox createImageBox (RenderedImage image, URL url,
                        boolean visible) {
            // Whether a soft alpha channel is reduced to a 1-bit mask is decided by
            // ColorHelper.isViewColorSpaceEnabled for this context.
            return new ImageBox(sizeOnly, url, null, convertToImage(image, ColorHelper.isViewColorSpaceEnabled(context)), context,
                            primaryRenderers, secondaryRenderers,
                            tertiaryRenderers, visible, rejectCmyk);
        }

        /** Returns null if the conversion fails. */
        public final Image convertToImage (RenderedImage image, boolean asMask) {
            // Pixels are first taken by a direct byte copy when possible, otherwise converted one
            // at a time. Fully transparent pixels then take a neighbour's color, the image and any
            // mask are built, and a fitting ICC profile is attached.
            try {
                int w = image.getWidth(), h = image.getHeight();
                ColorModel colorModel = image.getColorModel();
                SampleModel sampleModel = image.getSampleModel();
                OutputColorConfig options = context.getColorContext().getOptions();
                // The converter targets CMYK (mode 1) for CMYK output, otherwise mode 0, and uses
                // the output color space's profile only when it is an ICC color space.
                CssColorConverter.PixelConverter colorConverter = new CssColorConverter(
                                options.getOutputSpace() == ColorSpaces2.ColorSpaceType.CMYK ? 1 : 0, true,
                                options.getColorSpace() instanceof ICC_ColorSpace
                                                ? ((ICC_ColorSpace) options.getColorSpace()).getProfile() : null,
                                options.isConvertColors()).createPixelConverter(colorModel, strictColor, false);
                // imgColors counts the source components, which is also the index of alpha in a
                // normalized pixel; colors counts the components written per output pixel.
                int imgColors = colorModel.getNumColorComponents(), colors = colorConverter
                                .getComponentCount();
                boolean alpha = colorModel.hasAlpha();
                // One alpha byte per pixel, allocated only when the color model has alpha.
                byte[] data = null, inlineAlphaMask = alpha ? new byte[w * h]
                                : null;
                // target stays 0 until a fast path has filled data, which sends control to the
                // per-pixel loop; source is the write offset into data.
                int source = 0, target = 0, alphaEntry = 0;
                float[] pixel = null;
                Raster raster = GraphicsUtil.getRaster2(image);
                int bits = 8;
                // softMask becomes true when any alpha lies strictly between 0 and 255,
                // intransparent when any alpha is below 255; as a byte, 255 reads as -1.
                boolean softMask = false, intransparent = false, inverted = false;
                // The direct byte paths need a direct converter, non-premultiplied alpha and byte
                // storage in both the sample model and its transfers.
                if (colorConverter.isDirect()
                                && !colorModel.isAlphaPremultiplied()
                                && sampleModel.getDataType() == DataBuffer.TYPE_BYTE
                                && sampleModel.getTransferType() == DataBuffer.TYPE_BYTE) {
                    // fast path: read the byte raster directly
                    if (colorModel.getTransferType() == DataBuffer.TYPE_BYTE
                                    && colorModel instanceof ComponentColorModel
                                    && sampleModel instanceof ComponentSampleModel
                                    && sampleModel.getNumBands() == sampleModel
                                                    .getNumDataElements()
                                    && sampleModel.getNumBands() == colorModel
                                                    .getNumColorComponents()
                                                    + (alpha ? 1 : 0)
                                    && CollectionUtils.isArithmeticSequence(
                                                    colorModel
                                                                    .getComponentSize(),
                                                    sampleModel.getNumBands(),
                                                    DataBuffer.getDataTypeSize(DataBuffer.TYPE_BYTE),
                                                    0)) {
                        // When the band offsets are not checked as the plain sequence from 0 by 1,
                        // bytes are reordered through them. For example, offsets {2,1,0} for three
                        // colors copy raw[i*3+2] into data[i*3].
                        if (!CollectionUtils
                                        .isArithmeticSequence(
                                                        ((ComponentSampleModel) sampleModel)
                                                                        .getBandOffsets(),
                                                        sampleModel
                                                                        .getNumBands(),
                                                        0, 1)) {
                            byte[] raw = ((DataBufferByte) raster
                                            .getDataBuffer()).getData();
                            data = new byte[w * h * colors];
                            int[] bandOffsets = ((ComponentSampleModel) sampleModel)
                                            .getBandOffsets();
                            int step = colors + (alpha ? 1 : 0);
                            int ai = alpha ? bandOffsets[colors] : -1;
                            for (int i = 0; i < w * h; i++) {
                                for (int j = 0; j < colors; j++) {
                                    data[i * colors + j] = raw[i * step
                                                    + bandOffsets[j]];
                                }
                                if (alpha) {
                                    inlineAlphaMask[i] = raw[i * step + ai];
                                    softMask = softMask
                                                    || inlineAlphaMask[i] != 0
                                                    && inlineAlphaMask[i] != -1;
                                    intransparent = intransparent
                                                    || inlineAlphaMask[i] != -1;
                                }
                            }
                            target = 1;
                        } else if (!alpha) {
                            // Without reordering or alpha the raster's own byte array is used
                            // directly. target is set only when its length is exactly w*h*colors;
                            // otherwise the general loop builds a new array.
                            data = ((DataBufferByte) raster.getDataBuffer())
                                            .getData();
                            if (data.length == w * h * colors) {
                                target = 1;
                            }
                        } else {
                            // With alpha stored as the last band, each pixel's colors are copied
                            // out and its final byte becomes the mask entry.
                            byte[] raw = ((DataBufferByte) raster
                                            .getDataBuffer()).getData();
                            data = new byte[w * h * colors];
                            for (int i = 0; i < w * h; i++) {
                                System.arraycopy(raw, i * (colors + 1), data, i
                                                * colors, colors);
                                inlineAlphaMask[i] = raw[i * (colors + 1)
                                                + colors];
                                softMask = softMask
                                                || inlineAlphaMask[i] != 0
                                                && inlineAlphaMask[i] != -1;
                                intransparent = intransparent
                                                || inlineAlphaMask[i] != -1;
                            }
                            target = 1;
                        }
                    } else if (!alpha && colorModel instanceof IndexColorModel
                                    && ((IndexColorModel) colorModel)
                                                    .getMapSize() == 2
                                    && sampleModel.getNumBands() == 1
                                    && sampleModel.getSampleSize(0) == 1) {
                        int[] palette = new int[2];
                        ((IndexColorModel) colorModel).getRGBs(palette);
                        // Accepted only when the palette is opaque black and opaque white in
                        // either order; white at index 0 sets inverted so that 0 bits still read
                        // as white.
                        if (palette[0] == 0xFF000000 && palette[1] == 0xFFFFFFFF
                                        || palette[0] == 0xFFFFFFFF
                                        && palette[1] == 0xFF000000) {
                            data = ((DataBufferByte) raster.getDataBuffer())
                                            .getData();
                            inverted = palette[0] == 0xFFFFFFFF;
                            colors = 1;
                            bits = 1;
                            target = 1;
                        }
                    }
                }
                // General path: each pixel's normalized components are written by the converter.
                // Alpha is scaled to 0..255 and rounded, so 0.5 gives 128, which counts as soft.
                if (target == 0) {
                    data = new byte[w * h * colors];
                    // The loops start at the image's minimum X and Y, so images whose origin is
                    // not zero are read correctly.
                    for (int y = image.getMinY(); y < h + image.getMinY(); y++) {
                        for (int x = image.getMinX(); x < w + image.getMinX(); x++) {
                            pixel = colorModel.getNormalizedComponents(
                                            raster.getDataElements(x, y, null),
                                            pixel, 0);
                            colorConverter.writePixel(pixel, data, source);
                            source += colors;
                            if (alpha) {
                                inlineAlphaMask[alphaEntry] = (byte) ((int) (pixel[imgColors] * 255
                                                + 0.5f));
                                softMask = softMask
                                                || inlineAlphaMask[alphaEntry] != 0
                                                && inlineAlphaMask[alphaEntry] != -1;
                                intransparent = intransparent
                                                || inlineAlphaMask[alphaEntry] != -1;
                                alphaEntry++;
                            }
                        }
                    }
                }
                // give fully transparent pixels the color of a visible
                // neighbouring pixel
                if (alpha && intransparent) {
                    // Neighbours are tried in the order left, right, above, below, upper-left,
                    // lower-right, upper-right, lower-left, and only their alpha is tested. A
                    // transparent pixel with no visible neighbour keeps its own color.
                    for (int i = 0; i < w * h; i++) {
                        if (inlineAlphaMask[i] == 0) {
                            if (i >= 1 && inlineAlphaMask[i - 1] != 0) {
                                System.arraycopy(data, (i - 1) * colors, data,
                                                i * colors, colors);
                            } else if (i < inlineAlphaMask.length - 1
                                            && inlineAlphaMask[i + 1] != 0) {
                                System.arraycopy(data, (i + 1) * colors, data,
                                                i * colors, colors);
                            } else if (i >= w && inlineAlphaMask[i - w] != 0) {
                                System.arraycopy(data, (i - w) * colors, data,
                                                i * colors, colors);
                            } else if (i < inlineAlphaMask.length - w
                                            && inlineAlphaMask[i + w] != 0) {
                                System.arraycopy(data, (i + w) * colors, data,
                                                i * colors, colors);
                            } else if (i >= w + 1
                                            && inlineAlphaMask[i - w - 1] != 0) {
                                System.arraycopy(data, (i - w - 1) * colors,
                                                data, i * colors, colors);
                            } else if (i < inlineAlphaMask.length - w - 1
                                            && inlineAlphaMask[i + w + 1] != 0) {
                                System.arraycopy(data, (i + w + 1) * colors,
                                                data, i * colors, colors);
                            } else if (i >= w - 1
                                            && inlineAlphaMask[i - w + 1] != 0) {
                                System.arraycopy(data, (i - w + 1) * colors,
                                                data, i * colors, colors);
                            } else if (i < inlineAlphaMask.length - w + 1
                                            && inlineAlphaMask[i + w - 1] != 0) {
                                System.arraycopy(data, (i + w - 1) * colors,
                                                data, i * colors, colors);
                            }
                        }
                    }
                }

                // create the color image
                Image result = Image.getInstance(w, h, colors, bits, data);
                result.setInverted(inverted);
                result.setInterpolation(interpolate);
                // The raster origin is stored as left and bottom, where paint reads it back and
                // folds it into the drawing position.
                result.setLeft(image.getMinX());
                result.setBottom(image.getMinY());

                // add mask (alpha channel)
                if (intransparent) {

                    // collect alpha mask
                    if (!softMask || asMask) {
                        inlineAlphaMask = ImageCodecs.convertToBytes(
                                        inlineAlphaMask, w, h, softMask);
                        bits = 1;
                        inverted = true;
                    } else {
                        inverted = false;
                        bits = 8;
                    }

                    // create alpha image
                    Image sMask = Image.getInstance(w, h, 1, bits,
                                    inlineAlphaMask);
                    sMask.setInverted(inverted);
                    sMask.makeMask();
                    result.setImageMask(sMask);
                }

                // The converter's target space is filtered through ImageCodecs.nonDefaultSpace.
                // Its profile is attached only when its component count equals the image's.
                ColorSpace resultSpace = ImageCodecs.nonDefaultSpace(
                                colorConverter.getTargetSpace(colorModel
                                                .getColorSpace()), true);
                if (resultSpace instanceof ICC_ColorSpace) {
                    ICC_Profile profile = ((ICC_ColorSpace) resultSpace)
                                    .getProfile();
                    if (profile != null
                                    && profile.getNumComponents() == result
                                                    .getColorspace()) {
                        result.tagICC(profile);
                    }
                }
                return result;
            } catch (Exception e) {
                return null;
            }
        }
    }
}
