/*
 * Reads, scales, binarizes and encodes raster images, preferring codecs and operations obtained
 * from OptionalImageSupport and falling back to the standard ImageIO registry and GraphicsUtil
 * whenever the optional path is absent or throws. Decoding runs from createReader, which wraps the
 * bytes in a memory-cached stream and probes reader sources in a fixed order, to
 * readImageWithParam, which asks selectBestType for a preferred destination type before reading
 * image 0. Scaling expands single-band gray images to three bytes per pixel, scales them, and
 * collapses them back. Two nested holders each compute one value once and cache it: the optional
 * color space and the availability flag that the other methods consult.
 */
package com.dallator.util.awt;

import com.dallator.util.CollectionUtils;
import com.dallator.xml.core.color.ColorSpaces2;

import java.awt.Shape;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.WritableRaster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageReaderSpi;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Wrapper providing optional access to various Java image codecs
 * besides the "traditional" awt.{Buffered|}Image classes.
 */
public class ImageCodecs {
    /** The sRGB color space. */
    public static final ColorSpace SRGB = ColorSpace.getInstance(ColorSpace.CS_sRGB);
    /** The gray scale color space. */
    public static final ColorSpace GRAY = ColorSpace.getInstance(ColorSpace.CS_GRAY);
    /** The shared color space. */
    private static final ColorSpace sharedColorSpace = ColorSpaces2.CUSTOM_SPACE;

    /**
     * Holder class: the optional color space is looked up once, when this class is first touched.
     * Any exception or linkage error leaves it null, so comparisons against it simply never match.
     */
    private static final class LazyColorSpace {
        private static final ColorSpace loadedSpace = loadSpace();
        private static final ColorSpace loadSpace() {
            try {
                return OptionalImageSupport.getColorSpace();
            } catch (Exception | LinkageError _ex) {
            }
            return null;
        }
    }

    /**
     * Same holder pattern for availability: a failing probe, including a missing optional library,
     * yields false instead of propagating.
     */
    private static final class LazySupport {
        private static final boolean supported = probe();
        private static final boolean probe() {
            try {
                return OptionalImageSupport.hasAbstractMetadata();
            } catch (Exception | LinkageError _ex) {
            }
            return false;
        }
    }

    /** Returns whether the optional image support is available. */
    public static final boolean isAvailable() { return LazySupport.supported; }

    /** Returns true if the passed color space is null or one of the internally known spaces. */
    public static final boolean isDefaultSpace(ColorSpace cs) {
        // Identity comparison only, so an equal but separately created color space instance is not
        // treated as a default one.
        return cs == null || cs == sharedColorSpace || cs == LazyColorSpace.loadedSpace;
    }

    /** Returns the passed color space if it is not an exposed/standard space, null otherwise. */
    public static final ColorSpace nonDefaultSpace(ColorSpace cs, boolean alpha) {
        // The alpha flag widens the set of rejected spaces: with alpha true, SRGB yields null;
        // with alpha false, SRGB is returned as is.
        return isDefaultSpace(cs) || (alpha && (cs == SRGB || cs == GRAY)) ? null : cs;
    }

    /** Returns the decoded shape or null if not successful. */
    public static final Shape decodeShape(byte[] data) {
        // Checking availability first avoids touching the optional parser when the probe already
        // failed, and any error during parsing also gives null.
        if (isAvailable()) {
            try {
                return OptionalImageSupport.parseShape(data);
            } catch (Exception | LinkageError _ex) {
            }
        }
        return null;
    }

    /** Returns an image that is read with the optimal transfer modes. */
    public static final BufferedImage readImage(byte[] data, boolean ensureTrueColor) {
        // If no reader accepts the data, createReader returns null and the read below returns null
        // as well.
        return readImageWithParam(createReader(data), data, ensureTrueColor);
    }

    /** Returns an image that is read with the optimal transfer modes. */
    public static final BufferedImage readImageWithParam(ImageReader ir, byte[] data, boolean ensureTrueColor) {
        if (ir != null) {
            // A null param means building the tuned parameters failed, so the tuned read is
            // skipped.
            ImageReadParam param = createReadParam(ir, ensureTrueColor);
            if (param != null) {
                try {
                    return ir.read(0, param);
                } catch (Exception | LinkageError _ex) {
                }
            }
            // Second attempt with the reader's defaults, reached when the tuned read failed or no
            // param was built; only the first image (index 0) is ever read.
            try {
                return ir.read(0, null);
            } catch (Exception | LinkageError _ex) {
            }
        }
        return null;
    }

    /** Returns a prepared image reader which allows certain parameters to be modified. */
    public static final ImageReader createReader(byte[] data) {
        // The whole byte array is buffered in memory, and the stream stays attached to the
        // returned reader so the caller reads from it afterwards.
        MemoryCacheImageInputStream mcis = new MemoryCacheImageInputStream(new ByteArrayInputStream(data));
        ImageReader ir = findReader(mcis);
        if (ir != null) {
            ir.setInput(mcis);
        }
        return ir;
    }

    /**
     * Probes four reader sources from OptionalImageSupport in fixed order, then the ImageIO
     * registry, and the first that claims the input wins. An exception or linkage error in one
     * source only moves on to the next. Under the ImageReaderSpi contract, canDecodeInput leaves
     * the stream position where it found it, so each probe sees the data from the start.
     */
    private static final ImageReader findReader(ImageInputStream mcis) {
        ImageReaderSpi spi;
        try {
            spi = OptionalImageSupport.getPrimaryImageReaderSpi();
            if (spi.canDecodeInput(mcis)) {
                return spi.createReaderInstance();
            }
        } catch (Exception | LinkageError _ex) {
        }
        try {
            spi = OptionalImageSupport.getExtraImageReaderSpi();
            // The extra and alternate providers are registered with the default registry before
            // use; the primary and fallback providers are used without this call.
            spi.onRegistration(IIORegistry.getDefaultInstance(), ImageReaderSpi.class);
            if (spi.canDecodeInput(mcis)) {
                return spi.createReaderInstance();
            }
        } catch (Exception | LinkageError _ex) {
        }
        try {
            spi = OptionalImageSupport.getAlternateImageReaderSpi();
            spi.onRegistration(IIORegistry.getDefaultInstance(), ImageReaderSpi.class);
            if (spi.canDecodeInput(mcis)) {
                return spi.createReaderInstance();
            }
        } catch (Exception | LinkageError _ex) {
        }
        try {
            spi = OptionalImageSupport.getFallbackImageReaderSpi();
            if (spi.canDecodeInput(mcis)) {
                return spi.createReaderInstance();
            }
        } catch (Exception | LinkageError _ex) {
        }
        // Last resort: the first registered reader that recognizes the stream, or null when none
        // does.
        Iterator<ImageReader> itr = ImageIO.getImageReaders(mcis);
        if (itr.hasNext()) {
            return itr.next();
        }
        return null;
    }

    private static final ImageReadParam createReadParam(ImageReader ir, boolean ensureTrueColor) {
        try {
            // The raw type is appended only if the reader did not already list it, so it never
            // appears twice.
            ArrayList<ImageTypeSpecifier> typeList = new ArrayList<ImageTypeSpecifier>(8);
            for (Iterator<ImageTypeSpecifier> itr = ir.getImageTypes(0); itr.hasNext();) {
                typeList.add(itr.next());
            }
            ImageTypeSpecifier raw = ir.getRawImageType(0);
            if (raw != null && !typeList.contains(raw)) {
                typeList.add(raw);
            }
            ImageTypeSpecifier destType = selectBestType(typeList, raw, ensureTrueColor);
            // When selectBestType returns null because fewer than two candidates exist, the
            // destination type is set to null. Any failure in this method returns null so the
            // caller falls back to a plain read.
            ImageReadParam param = ir.getDefaultReadParam();
            param.setDestinationType(destType);
            return param;
        } catch (Exception | LinkageError ex) {
        }
        return null;
    }

    /**
     * Narrows the candidates through a fixed cascade of preferences. Each stage collects the
     * specifiers that pass its test: exactly one match is returned at once, several matches
     * replace the list, and no match leaves the list untouched for the next stage. Example with
     * ensureTrueColor false and candidates [sRGB, sRGB with alpha, gray]: the RGB stage keeps both
     * sRGB entries, the sRGB stage keeps both, and the alpha stage finds one match and returns
     * sRGB with alpha. The list is modified in place.
     */
    private static final ImageTypeSpecifier selectBestType(ArrayList<ImageTypeSpecifier> typeList, ImageTypeSpecifier raw, boolean ensureTrueColor) {
        if (typeList != null && typeList.size() > 1) {
            ArrayList<ImageTypeSpecifier> matches = new ArrayList<ImageTypeSpecifier>(typeList.size());
            // True-color mode starts by preferring CMYK, before the RGB stage that runs in both
            // modes.
            if (ensureTrueColor) {
                for (ImageTypeSpecifier spec : typeList) {
                	if (spec.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_CMYK) {
                        matches.add(spec);
	                }
	            }
	            if (matches.size() == 1) {
	            	return matches.get(0); // exactly cmyk
	            } else if (!matches.isEmpty()) {
	            	typeList.retainAll(matches); // keep the CMYK images
	            	matches.clear();
                }
            }
            for (ImageTypeSpecifier spec : typeList) {
            	if (spec.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_RGB) {
            		matches.add(spec);
                }
            }
            if (matches.size() == 1) {
            	return matches.get(0); // exactly rgb
            } else if (!matches.isEmpty()) {
            	typeList.retainAll(matches); // keep the RGB images
            	matches.clear();
            }
            if (ensureTrueColor) {
                for (ImageTypeSpecifier spec : typeList) {
                	if (spec.getColorModel().getColorSpace() instanceof ICC_ColorSpace) {
                		matches.add(spec);
                    }
                }
                if (matches.size() == 1) {
                	return matches.get(0); // exactly ICC
                } else if (!matches.isEmpty()) {
                	typeList.retainAll(matches); // keep the ICC images
                	matches.clear();
                }
                for (ImageTypeSpecifier spec : typeList) {
                	ColorSpace cs = spec.getColorModel().getColorSpace();
                	// In true-color mode, spaces that are neither sRGB nor the loaded optional
                	// space are preferred, whereas the other mode prefers sRGB.
                	if (!cs.isCS_sRGB() && cs != LazyColorSpace.loadedSpace) { // prefer non-standard color spaces
                		matches.add(spec);
                    }
                }
                if (matches.size() == 1) {
                	return matches.get(0); // exactly non-standard
                } else if (!matches.isEmpty()) {
                	typeList.retainAll(matches); // keep the non-standard color space images
                	matches.clear();
                }
            } else {
                for (ImageTypeSpecifier spec : typeList) {
                	if (spec.getColorModel().getColorSpace().isCS_sRGB()) { // prefer standard color spaces
                		matches.add(spec);
                    }
                }
                if (matches.size() == 1) {
                	return matches.get(0); // exactly sRGB
                } else if (!matches.isEmpty()) {
                	typeList.retainAll(matches); // keep the sRGB images
                	matches.clear();
                }
            }
            for (ImageTypeSpecifier spec : typeList) {
            	if (spec.getColorModel().hasAlpha()) {
                    matches.add(spec);
                }
            }
            if (matches.size() == 1) {
            	return matches.get(0); // exactly alpha
            } else if (!matches.isEmpty()) {
            	typeList.retainAll(matches); // keep the alpha channel images
            	matches.clear();
            }
            // The remaining true-color stages prefer straight alpha, then a component layout
            // checked on bank indices, then one checked on band offsets, using CollectionUtils
            // sequence checks.
            if (ensureTrueColor) {
                for (ImageTypeSpecifier spec : typeList) {
                    if (spec.getColorModel().hasAlpha() && !spec.getColorModel().isAlphaPremultiplied()) {
                        matches.add(spec);
                    }
                }
                if (matches.size() == 1) {
                	return matches.get(0); // exactly non-premultiplied alpha
                } else if (!matches.isEmpty()) {
                	typeList.retainAll(matches); // keep the non-premultiplied alpha channel images
                	matches.clear();
                }
                for (ImageTypeSpecifier spec : typeList) {
                	if (spec.getSampleModel() instanceof ComponentSampleModel && CollectionUtils.isArithmeticSequence(((ComponentSampleModel) spec.getSampleModel()).getBankIndices(), -1, 0, 0)) {
                        matches.add(spec);
                    }
                }
                if (matches.size() == 1) {
                	return matches.get(0); // exactly single bank
                } else if (!matches.isEmpty()) {
                	typeList.retainAll(matches); // keep the single bank images
                	matches.clear();
                }
                for (ImageTypeSpecifier spec : typeList) {
                	if (spec.getSampleModel() instanceof ComponentSampleModel && CollectionUtils.isArithmeticSequence(((ComponentSampleModel) spec.getSampleModel()).getBandOffsets(), -1, 0, 1)) {
                        matches.add(spec);
                    }
                }
                if (matches.size() == 1) {
                	return matches.get(0); // exactly consecutive band offsets
                } else if (!matches.isEmpty()) {
                	typeList.retainAll(matches); // keep the consecutive band offset images
                	matches.clear();
                }
            } else {
                for (ImageTypeSpecifier spec : typeList) {
                    // The reference model comes from GraphicsUtil for the candidate's own alpha
                    // setting and is compared with equals.
                    if (spec.getColorModel().equals(GraphicsUtil.getColorModel2(spec.getColorModel().hasAlpha()))) {
                        matches.add(spec);
                    }
                }
                if (matches.size() == 1) {
                	return matches.get(0); // exactly default color model
                } else if (!matches.isEmpty()) {
                	typeList.retainAll(matches); // keep the default color model images
                	matches.clear();
                }
            }
            for (ImageTypeSpecifier spec : typeList) {
            	if (spec.getColorModel().getNumComponents() == countComponents(spec.getColorModel())) {
                    matches.add(spec);
                }
            }
            if (matches.size() == 1) {
            	return matches.get(0); // exactly matching component count
            } else if (!matches.isEmpty()) {
            	typeList.retainAll(matches); // keep the images with matching component count
            	matches.clear();
            }
            // Among what remains, the reader's raw type is preferred if it survived the earlier
            // stages.
            for (ImageTypeSpecifier spec : typeList) {
            	if (spec.equals(raw)) {
                    matches.add(spec); // original raw image type is good
                }
            }
            if (matches.size() == 1) {
            	return matches.get(0); // exactly raw image type
            } else if (!matches.isEmpty()) {
            	typeList.retainAll(matches); // keep the original image type
            	matches.clear();
            }
            // When no stage singled out one entry, the first survivor in the reader's order wins.
            return typeList.get(0); // first one
        }
        return null;
    }

    /**
     * Color components plus one for alpha; for example, RGB with alpha gives 3 + 1 = 4.
     */
    private static final int countComponents(ColorModel model) {
        return model.getNumColorComponents() + (model.hasAlpha() ? 1 : 0);
    }

    /** Converts gray pixel bytes to a binary image and returns its packed pixel data. */
    public static byte[] convertToBytes(byte[] inputData, int width, int height, boolean ensureTrueColor) {
        // Wraps the caller's bytes as an 8-bit gray image with one byte per pixel and rows width
        // bytes apart, so inputData must hold at least width × height bytes.
        int[] bandOffsets = { 0 };
        WritableRaster raster = WritableRaster.createWritableRaster(new ComponentSampleModel(DataBuffer.TYPE_BYTE, width, height, 1, width, bandOffsets), new DataBufferByte(inputData, inputData.length), null);
        BufferedImage image = new BufferedImage(new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), false, false, ColorModel.OPAQUE, DataBuffer.TYPE_BYTE), raster, false, null);
        // The flag is forwarded as applyFilter's dither switch.
        BufferedImage result = applyFilter(image, ensureTrueColor);
        DataBuffer db = result.getRaster().getDataBuffer();
        DataBufferByte byteCodec = (DataBufferByte) db;
        // Returns the backing array of the TYPE_BYTE_BINARY result, packed one bit per pixel with
        // each row padded to whole bytes; a width of 10 gives 2 bytes per row.
        return byteCodec.getData();
    }

    /** Converts the image to a binary image, using the optional dither filter if requested and available. */
    public static BufferedImage applyFilter(BufferedImage image, boolean alpha) {
        int width = image.getWidth();
        int height = image.getHeight();
        BufferedImageOp filter = null;
        // Dithering is only attempted when requested; if the optional op cannot be built, the
        // plain path below is taken.
        if (alpha) {
            try {
                filter = OptionalImageSupport.createDitherOp();
            } catch (Exception | LinkageError _ex) {
            }
        }
        BufferedImage dst = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_BINARY);
        if (filter != null) {
            // The dither op receives an RGB version from ensureRgb rather than the original image.
            filter.filter(ensureRgb(image), dst);
        } else {
            // Without dithering, GraphicsUtil.scaleImage fills the one-bit destination from the
            // image.
            GraphicsUtil.scaleImage(image, dst);
        }
        return dst;
    }

    /** Returns a buffer of encoded JPEG data or null if not successful. */
    public static final byte[] encodeJpeg(BufferedImage image, float quality) {
        ImageWriter writer;
        try {
            // The optional JPEG writer is preferred, and any failure switches to the first writer
            // ImageIO lists for "jpg".
            ImageWriterSpi writerSpi = OptionalImageSupport.getImageWriterSpi();
            writerSpi.onRegistration(IIORegistry.getDefaultInstance(), ImageWriterSpi.class);
            writer = writerSpi.createWriterInstance();
        } catch (Exception | LinkageError _ex) {
            writer = ImageIO.getImageWritersByFormatName("jpg").next();
        }
        ImageWriteParam writeParam = writer.getDefaultWriteParam();
        // ImageWriteParam only accepts setCompressionQuality after explicit mode is set; quality
        // is a value between 0 and 1.
        writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        writeParam.setCompressionQuality(quality);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        writer.setOutput(new MemoryCacheImageOutputStream(bos));
        try {
            // A write failure gives null rather than a partial buffer.
            writer.write(null, new IIOImage(image, null, null), writeParam);
        } catch (IOException _ex) {
            return null;
        }
        return bos.toByteArray();
    }

    /** Returns a properly scaled image from the source. */
    public static final BufferedImage scaleUniform(BufferedImage image, double scale, GraphicsUtil.Interpolation quality) {
        return scaleByFactors(image, scale, scale, quality);
    }

    /** Returns a properly scaled image from the source. */
    public static final BufferedImage scaleByFactors(BufferedImage image, double sx, double sy, GraphicsUtil.Interpolation quality) {
        // Target sizes are rounded, so 101 pixels scaled by 0.5 gives 50.5 and then 51.
        return scaleToSize(image, (int) Math.round((image.getWidth() * sx)), (int) Math.round(image.getHeight() * sy), quality);
    }

    /** Returns a properly scaled image from the source. */
    public static final BufferedImage scaleToSize(BufferedImage image, int nextWidth, int nextHeight, GraphicsUtil.Interpolation quality) {
        // Zero or negative sizes, such as those from a tiny factor, become 1.
        if (nextWidth < 1) { // overwrite invalid sizes systematically
            nextWidth = 1;
        }
        if (nextHeight < 1) {
            nextHeight = 1;
        }
        // The same instance is returned when nothing changes, so callers must not assume a copy.
        if (image == null || (nextWidth == image.getWidth() && nextHeight == image.getHeight())) {
            return image; // keep unchanged or null
        }
        // Gray byte images come back as 3-byte BGR copies, while any other image comes back as the
        // same instance; the identity check further down relies on this.
        BufferedImage gray = grayToRgb(image);
        BufferedImage scaled = GraphicsUtil.createImageFromBytes(nextWidth, nextHeight, gray.getColorModel().getColorSpace(), gray.getColorModel().hasAlpha(), null);
        boolean res = false;
        if (quality == null) {
            // A null quality is treated as AUTO.
            quality = GraphicsUtil.Interpolation.AUTO;
        }
        // AUTO uses the optional resampler only when shrinking below half in either dimension.
        // Going from 1000 to 400 wide qualifies because 800 < 1000, while 1000 to 600 does not
        // because 1200 ≥ 1000.
        if (quality == GraphicsUtil.Interpolation.LANCZOS || (quality == GraphicsUtil.Interpolation.AUTO && (nextWidth * 2 < gray.getWidth() || nextHeight * 2 < gray.getHeight()))) {
            try {
                BufferedImageOp resample = OptionalImageSupport.createResampleOp(scaled.getWidth(), scaled.getHeight());
                resample.filter(gray, scaled);
                res = true;
            } catch (Exception | LinkageError _ex) {
            }
        }
        // Reached when resampling was not chosen or threw.
        if (!res) {
            GraphicsUtil.scaleImage(gray, scaled, quality);
        }
        // A converted gray input is converted back, so gray in gives gray out.
        if (gray != image) {
            return rgbToGray(scaled);
        }
        return scaled;
    }

    /**
     * Expands a one-band 8-bit gray image into a TYPE_3BYTE_BGR copy by repeating each gray byte
     * three times, so a 2×2 image of 4 bytes becomes 12 bytes. Any precondition that does not hold
     * returns the input unchanged, which the caller detects by identity.
     */
    private static final BufferedImage grayToRgb(BufferedImage input) {
        if (input.getColorModel().getNumComponents() != 1) {
            return input;
        }
        WritableRaster wr = input.getRaster();
        if (wr.getNumBands() != 1) {
            return input;
        }
        DataBuffer db = wr.getDataBuffer();
        if (db.getDataType() != DataBuffer.TYPE_BYTE) {
            return input;
        }
        DataBufferByte byteCodec = (DataBufferByte) db;
        byte[] source = byteCodec.getData();
        // Requires the buffer to hold exactly width × height bytes, so buffer byte i is pixel i of
        // the image.
        if (source.length != input.getWidth() * input.getHeight()) {
            return input;
        }

        BufferedImage working = new BufferedImage(input.getWidth(), input.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
        wr = working.getRaster();
        db = wr.getDataBuffer();
        byte[] target = ((DataBufferByte) db).getData();
        // Guards the assumption that the new image has three bytes per pixel with no padding.
        if (target.length != source.length * 3) {
            return input;
        }
        int len = 0;
        for (int i = 0; i < source.length; i++) {
            target[len++] = source[i];
            target[len++] = source[i];
            target[len++] = source[i];
        }
        return working;
    }

    /**
     * Collapses the three-byte layout back to one byte per pixel by taking every third source
     * byte, starting at the first. The input is expected to hold three equal bytes per pixel, as
     * produced from grayToRgb, in a byte buffer of at least three times the pixel count.
     */
    private static final BufferedImage rgbToGray(BufferedImage input) {
        BufferedImage working = new BufferedImage(input.getWidth(), input.getHeight(), BufferedImage.TYPE_BYTE_GRAY);

        WritableRaster wr = input.getRaster();
        DataBuffer db = wr.getDataBuffer();
        byte[] source = ((DataBufferByte) db).getData();

        wr = working.getRaster();
        db = wr.getDataBuffer();
        byte[] target = ((DataBufferByte) db).getData();

        int len = 0;
        for (int i = 0; i < target.length; i++) {
            target[i] = source[len];
            len += 3;
        }
        return working;
    }

    /**
     * Delegates to the optional support, and any failure gives null.
     */
    public static final IIOMetadata createMetadata(double width, double height) {
        try {
            return OptionalImageSupport.createMetadata(width, height);
        } catch (Exception | LinkageError _ex) {
        }
        return null;
    }

    /** Returns an optimized variant of the original image. */
    public static final BufferedImage recompress(BufferedImage original) {
        // Converts to an RGB layout first, then asks the optional support for an indexed image; on
        // any failure the original instance is returned.
        try {
            BufferedImage safe = ensureRgb(original);
            return OptionalImageSupport.createIndexedImage(safe);
        } catch (Exception | LinkageError _ex) {
        }
        return original;
    }

    /**
     * TYPE_INT_RGB and TYPE_3BYTE_BGR pass through as the same instance. Any other type, including
     * ones with alpha, is copied via GraphicsUtil.scaleImage into a new opaque TYPE_INT_RGB image.
     */
    private static final BufferedImage ensureRgb(BufferedImage original) {
        switch (original.getType()) {
            case BufferedImage.TYPE_INT_RGB:
            case BufferedImage.TYPE_3BYTE_BGR:
                return original;
        }
        BufferedImage rgb = new BufferedImage(original.getWidth(), original.getHeight(), BufferedImage.TYPE_INT_RGB);
        GraphicsUtil.scaleImage(original, rgb);
        return rgb;
    }

    /**
     * Unlike the other entry points, this method catches no exception, so errors from the optional
     * support reach the caller.
     */
    public static boolean canUseReader(ImageReader ir) {
        return OptionalImageSupport.canReadImage(ir);
    }
}
