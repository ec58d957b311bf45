/*
 * Rewrites the PDF data of replaced and background images just before they are painted. Per-image
 * settings come from the computed resampling and recompression properties of every box that uses
 * the image. The first paint that needs them walks all boxes once and builds a map from loaded
 * image to settings; all uses of a shared image are merged into one entry. Each entry is removed
 * once applied, so later paints leave that image as it is. Recompression decodes 8-bit raw data
 * into a BufferedImage, may scale it down, and re-encodes it as JPEG or raw samples. Images with
 * convertible color then get their 8-bit soft mask reduced to a 1-bit mask, and any failure keeps
 * the current image.
 */
package com.dallator.pdfreactor.paint;

import com.dallator.css.CssProperty;
import com.dallator.css.dom.CSSStyleDeclarationImpl;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.ComputedCSSStyleDeclaration;
import com.dallator.lowagie.text.Image;
import com.dallator.lowagie.text.Jpeg;
import com.dallator.pdfreactor.imaging.CachedImage;
import com.dallator.pdfreactor.support.PdfColorConverter;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.awt.ImageUtil2;
import com.dallator.util.awt.color.CmykColorSpace;
import com.dallator.util.css.CssValueUtil;
import com.dallator.xml.core.util.BoxRect;
import com.dallator.xml.core.view.css.BlockBox;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.border.BackgroundLayer;
import com.dallator.xml.core.view.css.border.BackgroundPainter2;
import com.dallator.xml.core.view.css.image.CssImage;
import com.dallator.xml.core.view.css.image.LazyImage;
import com.dallator.xml.core.view.css.image.LoadedImage;
import com.dallator.xml.core.view.css.paint.BoxPainter;
import com.dallator.xml.replacedElements.ImageReplacedElement;
import com.dallator.xml.replacedElements.ReplacedElement;

import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.HashMap;

public class ImageRecompressor extends BoxPainter.ShapePainter {
    /**
     * Constant order matters: collectSettings replaces a mode only with one of lower ordinal, so
     * when uses disagree AUTO beats LOSSLESS, which beats JPEG.
     */
    private enum CompressionMode {AUTO, LOSSLESS, JPEG};
    private final ViewRoot viewRoot;
    /**
     * Built lazily by settingsFor; it stays null until a painted box has image processing, and
     * entries are removed once applied.
     */
    private HashMap<LoadedImage, ImageSettings> settingsByImage = null;

    public ImageRecompressor(ViewRoot viewRoot) {
        this.viewRoot = viewRoot;
    }

    @Override
    public void paintShape(LoadedImage image, BlockBox box, Graphics2D g2d, float x, float y, float paintWidth, float paintHeight) {
        // Runs before painting so that the superclass paints the rewritten image.
        recompressIfNeeded(image, box);
        super.paintShape(image, box, g2d, x, y, paintWidth, paintHeight);
    }

    private void recompressIfNeeded(LoadedImage image, BlockBox box) {
        // Only lazy images that resolve to a CachedImage are handled, because the result is stored
        // back through setImage.
        if (image instanceof LazyImage && ((LazyImage) image).resolve() instanceof CachedImage) {
            // While no map exists, a box without resampling or recompression skips the whole walk.
            // Once it exists, every cached image is looked up, because another box sharing the
            // image may have asked for processing.
            if (settingsByImage == null && !hasImageProcessing(box)) {
                return;
            }
            ImageSettings settings = settingsFor(image);
            if (settings == null) {
                return;
            }
            CachedImage cachedImage = (CachedImage) ((LazyImage) image).resolve();
            Image pdfImage = cachedImage.getImage();
            // PDF data with a depth other than 8 bits per component is left alone; a null image
            // passes this check.
            if (pdfImage != null && pdfImage.getBpc() != 8) {
                return;
            }
            try {
                Image sourceImage = cachedImage.resolveImage();
                Image recompressedImage = recompressImage(sourceImage, settings);
                if (recompressedImage != null) {
                    // The ICC profile carries over, and the mask is recompressed with the same
                    // settings; if that gives null, the original mask is kept.
                    recompressedImage.tagICC(sourceImage.getICCProfile());
                    Image mask = sourceImage.getImageMask();
                    Image recompressedMask = recompressImage(mask, settings);
                    recompressedImage.setImageMask(recompressedMask != null ? recompressedMask : mask);
                    pdfImage = recompressedImage;
                }
            } catch (Exception e) {
                // keep the current image
            }

            // A convertible image loses its soft mask: an 8-bit mask becomes an inverted 1-bit
            // stencil built from its gray bytes, and any other mask is dropped. If anything
            // throws, including for a missing mask, the mask is dropped as well.
            if (PdfColorConverter.isConvertibleImageIn(pdfImage, viewRoot)) {
                try {
                    Image imageMask = pdfImage.getImageMask();
                    if (imageMask.getBpc() == 8) {
                        int width = Math.round(imageMask.getWidth());
                        int height = Math.round(imageMask.getHeight());
                        imageMask = Image.getInstance(width, height, 1, 1,
                                ImageUtil2.convertGrayBytes(imageMask.getRawData(), width, height, true));
                        imageMask.setInverted(true);
                        imageMask.makeMask();
                        pdfImage.setImageMask(imageMask);
                    } else {
                        pdfImage.setImageMask(null);
                    }
                } catch (Exception e) {
                    try {
                        pdfImage.setImageMask(null);
                    } catch (Exception e1) {
                        // we tried...
                    }
                }
            }
            // The image is stored back even when nothing changed, and its entry is removed so the
            // work happens only once per image.
            cachedImage.setImage(pdfImage);
            settingsByImage.remove(image);
        }
    }

    /// returns the recompressed image or null if the image does not need recompression
    private Image recompressImage(Image image, ImageSettings settings) {
        // Null is also returned for unsupported colorspaces and for any exception, so callers
        // always read null as "keep the original".
        try {
            // only recompress raw images with 8 bits per channel
            if (CachedImage.isRawImage(image) && image.getBpc() == 8) {
                ColorSpace colorSpace;
                // An embedded ICC profile takes precedence; otherwise colorspace values 1, 3 and 4
                // pick gray, sRGB and CMYK, and any other value returns null.
                if (image.getICCProfile() != null) {
                    colorSpace = new ICC_ColorSpace(image.getICCProfile());
                } else
                    switch (image.getColorspace()) {
                    case 1:
                        colorSpace = ImageUtil2.grayColorSpace;
                        break;
                    case 3:
                        colorSpace = ImageUtil2.sRGBSpace;
                        break;
                    case 4:
                        colorSpace = CmykColorSpace.INSTANCE;
                        break;
                    default:
                        return null;
                }
                BufferedImage bImage = AwtUtils.createImage(Math.round(image.getWidth()), Math.round(image.getHeight()),
                        colorSpace, false, image.getRawData());
                // Scale is below 1 only when resampling asked for it; for example, 0.5 halves both
                // dimensions.
                if (settings.scale < 1) {
                    bImage = ImageUtil2.scaleUniform(bImage, settings.scale);
                }
                Image recompressedImage;
                // Masks are never JPEG-encoded. They, like LOSSLESS and AUTO results, become raw
                // 8-bit samples read straight from the raster, keeping the source colorspace
                // value.
                if (settings.mode == CompressionMode.JPEG && !image.isMask()) {
                    recompressedImage = new Jpeg(ImageUtil2.encodeJpeg(bImage, settings.quality));
                } else {
                    recompressedImage = Image.getInstance(bImage.getWidth(), bImage.getHeight(), image.getColorspace(), 8,
                        ((DataBufferByte) bImage.getRaster().getDataBuffer()).getData());                
                }
                // Recreating the image loses its mask flag, so it is set again here.
                if (recompressedImage != null && image.isMask()) {
                    recompressedImage.makeMask();
                }
                return recompressedImage;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null for images not used by any image element or background layer with a raster lazy
     * image, and for images already processed.
     */
    protected ImageSettings settingsFor(LoadedImage image) {
        if (settingsByImage == null) {
            settingsByImage = buildSettingsMap();
        }
        return settingsByImage.get(image);
    }

    private HashMap<LoadedImage, ImageSettings> buildSettingsMap() {
        HashMap<LoadedImage, ImageSettings> settings = new HashMap<LoadedImage, ImageSettings>();
        // Every box is visited, and vector lazy images are skipped, so they never get settings.
        for (BlockBox box = viewRoot.iterateNextBoxView(); box!= null; box = box.iterateNextBoxView()) {
            ReplacedElement re = box.getReplacedElement();
            if (re instanceof ImageReplacedElement) {
                LoadedImage image = ((ImageReplacedElement) re).getImage();
                if (image instanceof LazyImage && !((LazyImage) image).isVector()) {
                    BoxRect contentRect = BoxPainter.computeReplacedBox(box);
                    addSetting(settings, image, contentRect, box);
                }
            }
            BackgroundPainter2 layerList = box.getBackgroundLayerList();
            if (layerList != null) {
                for (int i = 0; i < layerList.getLayerCount(); i++) {
                    BackgroundLayer layer = layerList.getLayer(i);
                    CssImage cssImage = layer.getImage();
                    if (cssImage != null) {
                        LoadedImage image = cssImage.getImage();
                        if (image instanceof LazyImage && !((LazyImage) image).isVector()) {
                            // Layout is ensured before the layer's size values are read; that
                            // size, not the box, is the area the background image fills.
                            layer.ensureLayout(null);
                            BoxRect contentRect = new BoxRect(layer.getSizeWidthValue(), layer.getSizeHeightValue());
                            addSetting(settings, image, contentRect, box);
                        }
                    }
                }
            }
        }
        return settings;
    }

    /**
     * A second use of the same image merges into the existing settings instead of replacing them.
     */
    private void addSetting(HashMap<LoadedImage, ImageSettings> settings, LoadedImage image, BoxRect contentRect, BlockBox box) {
        if (settings.containsKey(image)) {
            ImageSettings existingSettings = settings.get(image);
            existingSettings.collectSettings(box, image, contentRect);
        } else {
            ImageSettings newSetting = new ImageSettings();
            newSetting.collectSettings(box, image, contentRect);
            settings.put(image, newSetting);
        }
    }

    /**
     * True when resampling is a resolution, or when recompression is present with a numeric value
     * other than 2.
     */
    private boolean hasImageProcessing(BlockBox box) {
        ComputedCSSStyleDeclaration computedStyle = box.getComputedStyle();
        CSSValueImpl valueDecl = (CSSValueImpl) computedStyle.getPropertyCSSValueSimple(CssProperty.RO_IMAGE_RESAMPLING);
        if (valueDecl != null && valueDecl.isResolution()) {
            return true;
        }

        valueDecl = (CSSValueImpl) computedStyle.getPropertyCSSValueSimple(CssProperty.RO_IMAGE_RECOMPRESSION);
        return valueDecl != null && valueDecl.getNumericalStringValue() != 2;
    }

    /**
     * Merged settings for one image across every box that uses it; a null mode and a scale of 0
     * mean nothing has been collected yet.
     */
    private class ImageSettings {
        private CompressionMode mode = null;
        private float quality = -1;
        private double scale = 0;

        public ImageSettings() {
        }

        public void collectSettings(BlockBox box, LoadedImage image, BoxRect contentRect) {
            CSSStyleDeclarationImpl computedStyle = box.getComputedStyle();
            
            CSSValueImpl valueDecl;
            // Once scale reaches 1, because some use needs full resolution or has no resampling,
            // it stays there; otherwise each use can only raise it, so the largest requested scale
            // wins.
            if (scale < 1.0) {
                valueDecl = (CSSValueImpl) computedStyle.getPropertyCSSValueSimple(CssProperty.RO_IMAGE_RESAMPLING);
                if (valueDecl != null && valueDecl.isResolution()) {
                    double maxResolution = valueDecl.getFloatValue((short) 9003);
                    // Example: a 2000×1000 image in a box that converts to 500×500 gives ratios 4
                    // and 2, so the actual resolution is 4; a maximum of 2 then yields a scale of
                    // 0.5.
                    double actualResolution = Math.max(image.getWidth2() / viewRoot.getCssPixel(contentRect.width), image.getHeight2() / viewRoot.getCssPixel(contentRect.height));
                    if (actualResolution > maxResolution) {
                        scale = Math.max(scale, maxResolution / actualResolution);
                    } else {
                        scale = 1.0;
                    }
                } else {
                    scale = 1.0;
                }
            }
            valueDecl = (CSSValueImpl)computedStyle.getPropertyCSSValueSimple(CssProperty.RO_IMAGE_RECOMPRESSION);
            CompressionMode mode = CompressionMode.AUTO;
            float quality = -1;
            boolean conditionalCompression = false;
            // A single value is treated as a one-item list. jpeg() defaults to quality 0.8 unless
            // its parameter gives a non-negative fraction, lossless() selects LOSSLESS, and the
            // identifier conditional sets a flag; the last mode in the list wins.
            if (CssValueUtil.hasValue(valueDecl)) {
                int len = valueDecl.isValueList() ? valueDecl.getLength() : 1;
                for (int i = 0; i < len; i++) {
                    CSSValueImpl item = len == 1 ? valueDecl : ((CSSValueImpl)valueDecl.item(i));
                    if (item.isFunction()) {
                        if (item.isFunction("jpeg")) {
                            mode = CompressionMode.JPEG;
                            quality = 0.8f;
                            CSSValueImpl params = item.getFunctionParams();
                            if (params != null) {
                                float fraction = CssValueUtil.getFraction(params, true);
                                if (fraction >= 0) {
                                    quality = fraction;
                                }
                            }
                        } else if (item.isFunction("lossless")) {
                            mode = CompressionMode.LOSSLESS;                            
                        }
                    } else if (item.isIdentifier() && "conditional".equals(item.getStringValue())) {
                        conditionalCompression = true;
                    }
                }
            }
            // Merge rules: a first use with AUTO and downscaling switches to JPEG at 0.8, while
            // conditional without downscaling resets to AUTO. The same mode keeps the higher
            // quality; otherwise a lower-ordinal mode replaces the current one along with its
            // quality. Example: jpeg(0.5), then jpeg(0.9), gives JPEG 0.9; a later lossless()
            // gives LOSSLESS at -1.
            if (this.mode == null && mode == CompressionMode.AUTO && scale < 1) {
                this.mode = CompressionMode.JPEG;
                this.quality = 0.8f;
            } else if (conditionalCompression && !(scale < 1)) {
                this.mode = CompressionMode.AUTO;
                this.quality = -1;
            } else if (this.mode == mode) {
                this.quality = Math.max(quality, this.quality);
            } else if (this.mode == null || this.mode.ordinal() > mode.ordinal()) {
                this.mode = mode;
                this.quality = quality;
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append(getClass().getSimpleName());
            sb.append("[ ");
            sb.append(mode);
            sb.append(" of ");
            sb.append(quality);
            sb.append(" quality; scale factor: ");
            sb.append(scale);
            sb.append("]");
            return sb.toString();
        }
    }
}
