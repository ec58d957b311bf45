/*
 * Wraps a PDF image so a layout view can know its size up front and load its pixel data only when
 * it is drawn. The constructor records the dimensions and runs the color-space and conformance
 * checks. When drawing to PDF, the image is loaded on demand through the primary loader and added
 * to the content stream; other graphics targets paint through the tertiary loader. Three decoder
 * rule sets back three lazily built loaders held by soft references, so a cleared loader is simply
 * rebuilt. The nested factory turns AWT images into raw PDF image data with an optional alpha
 * mask. The nested image subclasses carry either only a size or a copy without pixel data.
 */
package com.dallator.pdfreactor.imaging;

import com.dallator.lowagie.text.Image;
import com.dallator.lowagie.text.ImgRaw;
import com.dallator.lowagie.text.pdf.PdfContentByte;
import com.dallator.lowagie.text.pdf.PdfGraphics2D;
import com.dallator.lowagie.text.pdf.PdfXConformanceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorPDFConformanceException;
import com.dallator.pdfreactor.annotation.ConformanceGraphics2D;
import com.dallator.pdfreactor.annotation.PdfUtil;
import com.dallator.pdfreactor.annotation.conformance.ConformanceLevel;
import com.dallator.pdfreactor.support.PdfColorConverter;
import com.dallator.util.CollectionUtils;
import com.dallator.util.ResourceType;
import com.dallator.util.StreamLoader;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.awt.ImageUtil2;
import com.dallator.xml.core.util.CssColorConverter;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.image.ImageDecoder;
import com.dallator.xml.core.view.css.image.LazyImage;
import com.dallator.xml.core.view.css.image.LoadedImage;
import com.dallator.xml.core.view.css.image.RasterImage;
import com.dallator.xml.core.view.css.replacedelement.ReplacedElementManager;

import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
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
 * Always reports itself opaque and displayable, and is marked uncacheable. The stored dimensions
 * never change after construction, even when setImage swaps the image.
 */
public class CachedImage implements LoadedImage, LoadedImage.Uncacheable {

    // **************************************************************************************************************************************
    // ** Fields **
    // **************************************************************************************************************************************

    private final ViewRoot context;
    private final URL url;

    /**
     * Null in raw mode or after a failed load; prepareImage then loads it when a URL and a
     * positive size exist. After the first PDF draw it holds a StrippedImage.
     */
    private Image image;
    /**
     * Rounded from the image passed to the constructor, or -1 when none was passed; a non-positive
     * value stops prepareImage from loading.
     */
    private final int width, height;
    /**
     * Decoder lists for the primary, secondary and tertiary loaders; they stay null if the
     * factory's setRules was never called.
     */
    private final ImageDecoder[] primaryRules, secondaryRules, tertiaryRules;
    /**
     * Soft references let the collector drop a loader and its decoded state; each getter rebuilds
     * its loader when the reference is empty.
     */
    private SoftReference<LazyImage> primaryLoaderRef = null, secondaryLoaderRef = null, tertiaryLoaderRef = null;

    // **************************************************************************************************************************************
    // ** Constructors **
    // **************************************************************************************************************************************

    /** Creates a new instance of CachedImage */
    public CachedImage(boolean raw, URL url, Image image, ViewRoot context, ImageDecoder[] primaryRules, ImageDecoder[] secondaryRules, ImageDecoder[] tertiaryRules) {
	// In raw mode the passed image only carries a size, so no image is kept and the real one is
	// loaded later by the primary loader.
	this.image = raw ? null : image;
	this.width = image == null ? -1 : Math.round(image.getWidth());
	this.height = image == null ? -1 : Math.round(image.getHeight());
	this.url = url;
	this.context = context;
	this.primaryRules = primaryRules;
	this.secondaryRules = secondaryRules;
	this.tertiaryRules = tertiaryRules;
	// The checks run on the passed image, so a raw size carrier is checked too; the
	// applyConformance call inside works on the field, which is null in raw mode. The return value
	// is ignored here.
	applyColorRules(context, url, image);
    }

    // **************************************************************************************************************************************
    // ** Readers **
    // **************************************************************************************************************************************

    @Override
    public boolean isOpaque() {
	return true;
    }

    @Override
    public boolean isDisplayable() {
	return true;
    }

    @Override
    public float getWidth2() {
	return width;
    }

    @Override
    public float getHeight2() {
	return height;
    }

    @Override
    public RenderedImage getRenderedImage() {
	try {
	    // Any failure while decoding through the tertiary loader yields null instead of an
	    // exception.
	    return getTertiaryLoader().getRenderedImage();
	} catch (Exception e) {
	}
	return null;
    }

    public Image resolveImage() {
	// A raw image already holds usable samples. Otherwise the secondary loader must resolve to a
	// CachedImage, and that object's image is returned.
	return isRawImage(image) ? image : ((CachedImage) getSecondaryLoader().resolve()).image;
    }

    public Image getImage() {
	return image;
    }

    public void setImage(Image image) {
	this.image = image;
	// Re-running the checks may set a terminating exception on the context when the new image's
	// color space does not fit the color mode.
	applyColorRules(context, url, this.image);
    }

    // **************************************************************************************************************************************
    // ** Public Methods **
    // **************************************************************************************************************************************

    @Override
    public void draw(Graphics2D g, float x, float y, float width, float height) {
	// These parameters shadow the width and height fields; a zero-sized box draws nothing.
	if (width <= 0 || height <= 0) return;
	if (g instanceof PdfGraphics2D) {
	    try {
		// Suppressed conformance graphics skip the image entirely.
		if (g instanceof ConformanceGraphics2D && ((ConformanceGraphics2D) g).isSuppressed()) return;

		// The first call hands out the full image and leaves a stripped copy for later draws.
		Image image = prepareImage();

		// Null when there is no URL, when the stored size is not positive, or when loading threw.
		if (image == null) {
		    context.getLog().resourceWarning(ResourceType.IMAGE, "Image %%url%% could not be loaded repeatedly", url + "", null);
		} else {
		    // The left and bottom offsets (set from the rendered image's min X and Y in
		    // convertToImage) shift the placement, and are then zeroed on the image.
		    float left = image.getLeft(), bottom = image.getBottom();
		    image.setLeft(0);
		    image.setBottom(0);
		    PdfContentByte content = ((PdfGraphics2D) g).getContent();
		    // The matrix maps the shifted target box into page space for addImage.
		    double[] matrix = PdfUtil.computePageMatrix(g, content, x + left, y + bottom, width, height);
		    if (g instanceof ConformanceGraphics2D) ((ConformanceGraphics2D) g).setAlpha(255, true);
		    content.addImage(image, (float) matrix[0], (float) matrix[1], (float) matrix[2], (float) matrix[3], (float) matrix[4], (float) matrix[5]);
		}
	    } catch (PdfXConformanceException xEx) {
		// A conformance violation aborts the whole conversion through the context's terminating
		// exception.
		context.setTerminatingException(new PDFreactorPDFConformanceException("could not add image \"" + url + "\"", xEx));
	    } catch (Exception e) {
		// Other failures abort only while the color converter is enabled, and a wrapped
		// PdfXConformanceException is kept as the cause when present. With the converter disabled
		// they are swallowed and nothing is drawn.
		if (((PdfColorConverter) context.getColorConverter()).isEnabled()) if (e.getCause() != null && e.getCause() instanceof PdfXConformanceException) context.setTerminatingException(new PDFreactorPDFConformanceException("could not add image \"" + url + "\"", e.getCause())); else context.setTerminatingException(new PDFreactorPDFConformanceException("could not add image \"" + url + "\"", e));
	    }
	} else {
	    try {
		// Non-PDF targets paint through the tertiary loader's decoded image.
		getTertiaryLoader().draw(g, x, y, width, height);
	    } catch (Exception e) {
		// The placeholder border is painted on a translated copy that is then disposed, so the
		// caller's transform is not changed.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.translate(x, y);
		ReplacedElementManager.paintPlaceholderBorder(g2, width, height, context);
		g2.dispose();
	    }
	}
    }

    /** Loads the image if needed; returns it and keeps a copy without its data for later calls. */
    private Image prepareImage() {
	// Loading needs a URL and a positive recorded size, and happens only while no image is held;
	// once the stripped copy is stored, this branch no longer runs.
	if (url != null && width > 0 && height > 0 && image == null) {
	    try {
		image = ((CachedImage) getPrimaryLoader().resolve()).image;
		// Original data is dropped from the loaded image, and the conformance rules then run on
		// the field that now holds it.
		image.setOriginalData(null);
		applyConformance();
	    } catch (Exception e) {
		// On failure the image stays null, draw logs a warning, and the next draw tries again.
		image = null;
	    }
	}
	// The original keeps its sample data for this one draw; later calls get the StrippedImage,
	// whose raw and original data are null.
	if (image != null && !(image instanceof StrippedImage)) {
	    final Image result = image;
	    image = new StrippedImage(image);
	    return result;
	}
	return image;
    }

    /** Apply color management configuration. */
    private Image applyColorRules(ViewRoot context, URL url, Image image) {
	// Null input is a no-op, and callers here ignore the return value.
	if (image == null) return null;
	image.setUrl(null);
	image.setOriginalData(null);

	// Mismatched profiles are removed first, then the conformance rules run; these act on the
	// field rather than on the parameter.
	stripIncompatibleICC(image);
	applyConformance();

	CssColorConverter colorConverter = context.getColorConverter();
	// Color-space checks apply only when the converter is enabled and ICC handling is disabled.
	if (colorConverter.isEnabled() && !colorConverter.isIccEnabled()) {
	    // Single-component (gray) images pass in every color mode.
	    if (image.getColorspace() == 1) return image;

	    // Searches the image's additional entries for a color-space value matching RGB, CMYK or
	    // Gray.
	    String colorSpace = PdfUtil.findMatchingValue(image.getAdditional(), new String[] { "RGB", "CMYK", "Gray" });
	    // A gray name, matched case-insensitively, falls through to the component-count check
	    // below.
	    if (colorSpace != null && colorSpace.toLowerCase().indexOf("gray") < 0) {
		boolean isSourceCmyk = colorSpace.indexOf("CMYK") > -1, isSourceRgb = colorSpace.indexOf("RGB") > -1;
		// Mode 1 requires a CMYK source and mode 0 an RGB source. For example, in mode 1 an RGB
		// name gives isSourceCmyk false while mode == 1 is true, so the check fails.
		if ((colorConverter.getColorMode() == 1)!=isSourceCmyk || (colorConverter.getColorMode() == 0)!=isSourceRgb) {
		    while (colorSpace.length() > 0 && !Character.isLetterOrDigit(colorSpace.charAt(0))) colorSpace = colorSpace.substring(1);
		    context.setTerminatingException(new PDFreactorPDFConformanceException("Found image with illegal color space \"" + colorSpace + "\"" + (url == null ? "" : (": " + url.toString()))));
		    // This branch returns null; the branch below still returns the image after recording
		    // the error.
		    return null;
		}
	    } else {
		// Four components count as CMYK. In mode 1 a three-component image fails, and in any other
		// mode a four-component image fails.
		boolean isCmyk = image.getColorspace() == 4;
		if ((colorConverter.getColorMode() == 1)!=isCmyk) {
		    context.setTerminatingException(new PDFreactorPDFConformanceException("Found image with illegal color space" + (url == null ? "" : (": " + url.toString()))));
		}
	    }
	}

	return image;
    }

    /** Strip incompatible ICC profiles. */
    private void stripIncompatibleICC(Image image) {
	if (!image.hasICCProfile()) return;

	// The profile stays only when its type matches the component count: 3 with RGB, 4 with CMYK, 1
	// with gray. For example, a three-component image tagged with a CMYK profile loses it.
	int imageColorspace = image.getColorspace(), iccColorspace = image.getICCProfile().getColorSpaceType();
	if (!((imageColorspace == 3 && iccColorspace == ColorSpace.TYPE_RGB) || (imageColorspace == 4 && iccColorspace == ColorSpace.TYPE_CMYK) || (imageColorspace == 1 && iccColorspace == ColorSpace.TYPE_GRAY)))
	    image.tagICC(null);
    }

    /** Apply restrictions of the current conformance */
    private void applyConformance() {
	// Acts on the field, which is null in raw mode or before loading.
	if (image == null) return;
	ConformanceLevel conformance = PdfColorConverter.getConformanceFrom(context);
	// When the conformance level calls for it, the mask is removed and a warning is logged; a
	// failure while removing it is ignored.
	if (PdfColorConverter.isConvertibleImageWith(image, conformance)) {
	    context.getLog().warning("Removed transparency of image \"" + url + "\" to avoid violating " + conformance + " conformance restrictions. Visual discrepancies may occur. ");
	    try {
		image.setImageMask(null);
	    } catch (Exception e) {
	    }
	}
	// The profile is removed when the conformance level restricts it; this call also runs for
	// images without a profile.
	if (conformance.isIccRestricted(image.getICCProfile())) image.tagICC(null);
    }

    /**
     * Returns the cached loader while its soft reference holds one, otherwise builds a loader over
     * the URL with the primary rules and caches it. Only prepareImage uses it, for PDF drawing.
     */
    private LazyImage getPrimaryLoader() {
	LazyImage imageLoader = null;
	if (primaryLoaderRef != null) imageLoader = primaryLoaderRef.get();
	if (imageLoader == null) {
	    imageLoader = new LazyImage(url, new StreamLoader(), primaryRules, true, context, false);
	    primaryLoaderRef = new SoftReference<LazyImage>(imageLoader);
	}
	return imageLoader;
    }

    /**
     * Same pattern with the secondary rules; only resolveImage uses it.
     */
    private LazyImage getSecondaryLoader() {
	LazyImage imageLoader = null;
	if (secondaryLoaderRef != null) imageLoader = secondaryLoaderRef.get();
	if (imageLoader == null) {
	    imageLoader = new LazyImage(url, new StreamLoader(), secondaryRules, true, context, false);
	    secondaryLoaderRef = new SoftReference<LazyImage>(imageLoader);
	}
	return imageLoader;
    }

    /**
     * Same pattern with the tertiary rules; it backs getRenderedImage and drawing on non-PDF
     * graphics.
     */
    private LazyImage getTertiaryLoader() {
	LazyImage imageLoader = null;
	if (tertiaryLoaderRef != null) imageLoader = tertiaryLoaderRef.get();
	if (imageLoader == null) {
	    imageLoader = new LazyImage(url, new StreamLoader(), tertiaryRules, true, context, false);
	    tertiaryLoaderRef = new SoftReference<LazyImage>(imageLoader);
	}
	return imageLoader;
    }

    // **************************************************************************************************************************************
    // ** Statics **
    // **************************************************************************************************************************************

    public static final boolean isRawImage(Image image) {
	// True only for an uncompressed ImgRaw whose buffer holds exactly one byte per component per
	// pixel. For example, a 10 x 20 three-component image needs 600 bytes.
	return image instanceof ImgRaw && image.isImgRaw() && !image.isDeflated() && image.getRawData() != null && image.getRawData().length == Math.round(image.getWidth()) * Math.round(image.getHeight()) * Math.round(image.getColorspace());
    }

    // **************************************************************************************************************************************
    // ** Inner Classes **
    // **************************************************************************************************************************************

    static final class StrippedImage extends Image {

	// **************************************************************************************************************************************
	// ** Constructors **
	// **************************************************************************************************************************************

	public StrippedImage(Image image) {
	    // Copies the image's settings, then clears its sample and original data so the stored copy
	    // holds no pixel buffer.
	    super(image);
	    this.originalData = null;
	    this.rawData = null;
	}

    }

    /**
     * Converts AWT images into CachedImage instances. The decoder lists from setRules are passed
     * to every created image, and they stay null until setRules is called.
     */
    public static class ImageFactory extends RasterImage.RasterImageFactory {

	// **************************************************************************************************************************************
	// ** Fields **
	// **************************************************************************************************************************************

	private final boolean raw, interpolate, colorMode;
	/**
	 * Supplies the color converter for conversion and the context for each created image.
	 * convertToImage uses it without a null check, and any exception there yields null.
	 */
	private final ViewRoot colorContext;
	private ImageDecoder[] primaryRules, secondaryRules, tertiaryRules;

	// **************************************************************************************************************************************
	// ** Constructors **
	// **************************************************************************************************************************************

	public ImageFactory(boolean raw, boolean interpolate, boolean colorMode, ViewRoot colorContext) {
	    super(false);
	    this.raw = raw;
	    // Interpolation is turned off when the color converter is a PdfColorConverter whose
	    // conformance is strict.
	    this.interpolate = interpolate && (colorContext == null || !(colorContext.getColorConverter() instanceof PdfColorConverter) || !((PdfColorConverter) colorContext.getColorConverter()).getConformance().isStrict());
	    this.colorMode = colorMode;
	    this.colorContext = colorContext;
	}

	// **************************************************************************************************************************************
	// ** Writers **
	// **************************************************************************************************************************************

	public void setRules(ImageDecoder[] primaryRules, ImageDecoder[] secondaryRules, ImageDecoder[] tertiaryRules) {
	    this.primaryRules = primaryRules;
	    this.secondaryRules = secondaryRules;
	    this.tertiaryRules = tertiaryRules;
	}

	@Override
	public boolean isRemote() {
	    return raw;
	}

	@Override
	public CachedImage create(java.awt.Image image, URL url) {
	    if (image == null) return null;
	    try {
		// In raw mode only the AWT image's width and height are kept, through a SizedImage; the
		// real image is loaded later by the primary loader.
		if (raw) return new CachedImage(true, url, new SizedImage(image.getWidth(null), image.getHeight(null)), colorContext, primaryRules, secondaryRules, tertiaryRules);
		RenderedImage renderedImage;
		// An AWT image that is not a RenderedImage is replaced by a new sRGB image of the same
		// size built by AwtUtils.
		if (image instanceof RenderedImage) renderedImage = (RenderedImage) image;
		else renderedImage = AwtUtils.createImage(image.getWidth(null), image.getHeight(null), ColorSpace.getInstance(ColorSpace.CS_sRGB), true, null);

		return wrapRendered(renderedImage, url);
	    } catch (Exception e) {
		// Any failure yields null rather than an exception.
		return null;
	    }
	}

	public CachedImage wrapRendered(RenderedImage renderedImage, URL url) {
	    // A failed conversion still produces a CachedImage, but without an image and with a size
	    // of -1 x -1.
	    return new CachedImage(raw, url, convertToImage(renderedImage, PdfColorConverter.isStrictContext(colorContext)), colorContext, primaryRules, secondaryRules, tertiaryRules);
	}

	/**
	 * Builds a raw PDF image from the rendered image's pixels in the converter's target color
	 * space, with an optional mask taken from alpha. Byte-based component layouts and
	 * black-and-white palettes are copied straight from the data buffer; every other layout goes
	 * pixel by pixel through the converter. strict forces a 1-bit mask even when partial alpha is
	 * present. Any exception yields null.
	 */
	public final Image convertToImage(RenderedImage renderedImage, boolean strict) {
	    try {
		final int width = renderedImage.getWidth(), height = renderedImage.getHeight();
		final ColorModel colorModel = renderedImage.getColorModel();
		SampleModel sampleModel = renderedImage.getSampleModel();
		CssColorConverter.PixelConverter converter = colorContext.getColorConverter().createPixelConverter(colorModel, colorMode, false);
		// Alpha follows the source's color components in the normalized array, so it is read at
		// sourceComponentCount, while output strides use componentCount.
		int sourceComponentCount = colorModel.getNumColorComponents(), componentCount = converter.getComponentCount();
		final boolean hasAlpha = colorModel.hasAlpha();
		// One alpha byte per pixel, allocated only when the color model has alpha.
		byte[] data = null, alpha = hasAlpha ? new byte[width * height] : null;
		int i = 0, i2 = 0;
		float[] f = null;
		Raster raster = AwtUtils.getRaster2(renderedImage);
		// Stays 8 unless the black-and-white palette path switches it to 1.
		int bitsPerComponent = 8;
		// computeAlpha: at least one alpha value is neither fully transparent nor fully opaque
		// compare: at least one alpha value is not fully opaque, so a mask is needed
		boolean computeAlpha = false, compare = false, isInverted = false, done = false;

		// Fast paths need a direct converter, straight (non-premultiplied) alpha and byte storage.
		if (converter.isDirect() && !colorModel.isAlphaPremultiplied() && sampleModel.getDataType() == DataBuffer.TYPE_BYTE && sampleModel.getTransferType() == DataBuffer.TYPE_BYTE) {
		    // Accepts interleaved component data where each band is one 8-bit element and the
		    // bands are the color components plus at most one alpha band.
		    if (colorModel.getTransferType() == DataBuffer.TYPE_BYTE && colorModel instanceof ComponentColorModel && sampleModel instanceof ComponentSampleModel && sampleModel.getNumBands() == sampleModel.getNumDataElements() && sampleModel.getNumBands() == colorModel.getNumColorComponents() + (hasAlpha ? 1 : 0) && CollectionUtils.isArithmeticSequence(colorModel.getComponentSize(), sampleModel.getNumBands(), DataBuffer.getDataTypeSize(DataBuffer.TYPE_BYTE), 0)) {
			// Band offsets other than 0, 1, 2, ... need a reorder. With BGR offsets {2, 1, 0}, the
			// first output component of pixel i is read from tmpData[i * 3 + 2].
			if (!CollectionUtils.isArithmeticSequence(((ComponentSampleModel) sampleModel).getBandOffsets(), sampleModel.getNumBands(), 0, 1)) {
			    byte[] tmpData = ((DataBufferByte) raster.getDataBuffer()).getData();
			    data = new byte[width * height * componentCount];
			    final int[] offsets = ((ComponentSampleModel) sampleModel).getBandOffsets();
			    final int nonAlphaComponents = componentCount;
			    final int inW = componentCount + (hasAlpha ? 1 : 0);
			    // The alpha band's offset is the entry after the color components.
			    final int alphaOff = hasAlpha ? offsets[nonAlphaComponents] : -1;
			    // copy the pixel data,ignoring the alpha part, and record the alpha values
			    for (i = 0; i < width * height; i ++) {
				for (int c = 0; c < nonAlphaComponents; c ++) {
				    data[i * nonAlphaComponents + c] = tmpData[i * inW + offsets[c]];
				}
				if (hasAlpha) {
				    alpha[i] = tmpData[i * inW + alphaOff];
				    // computeAlpha marks a partial value such as 128; compare becomes true at the
				    // first value below 255 and stays true.
				    computeAlpha |= alpha[i] != 0 && alpha[i] != (byte) 255;
				    compare |= !(compare == false && alpha[i] == (byte) 0xFF);
				}
			    }
			    done = true;
			} else if (!hasAlpha) {
			    data = ((DataBufferByte) raster.getDataBuffer()).getData();
			    // The buffer is used as is only when its length is exactly width * height *
			    // components; otherwise the general loop below runs.
			    if (data.length == width * height * componentCount) done = true;
			} else {
			    byte[] tmpData = ((DataBufferByte) raster.getDataBuffer()).getData();
			    data = new byte[width * height * componentCount];
			    // Offsets are in order, so alpha is the last byte of each pixel; with three
			    // components, pixel i spans bytes 4i to 4i + 3.
			    final int inW = componentCount + 1;
			    // copy the pixel data,ignoring the alpha part, and record the alpha values
			    for (i = 0; i < width * height; i ++) {
				System.arraycopy(tmpData, i * inW, data, i * componentCount, componentCount);
				alpha[i] = tmpData[i * inW + componentCount];
				computeAlpha |= alpha[i] != 0 && alpha[i] != (byte) 255;
				compare |= !(compare == false && alpha[i] == (byte) 0xFF);
			    }
			    done = true;
			}
		    } else if (!hasAlpha && colorModel instanceof IndexColorModel && ((IndexColorModel) colorModel).getMapSize() == 2) {
			// A two-entry palette of opaque black and white is written as 1-bit gray straight from
			// the packed buffer. If entry 0 is white, the image is marked inverted.
			int[] colors = new int[2];
			((IndexColorModel) colorModel).getRGBs(colors);
			if (colors[0] == 0xFF000000 && colors[1] == 0xFFFFFFFF || colors[0] == 0xFFFFFFFF && colors[1] == 0xFF000000) {
			    data = ((DataBufferByte) raster.getDataBuffer()).getData();
			    isInverted = colors[0] == 0xFFFFFFFF;
			    componentCount = 1;
			    bitsPerComponent = 1;
			    done = true;
			}
		    }
		}

		if (!done) {
		    data = new byte[width * height * componentCount];
		    // flatten each pixel and copy the alpha values
		    for (int y = renderedImage.getMinY(); y < height + renderedImage.getMinY(); y ++) {
			for (int x = renderedImage.getMinX(); x < width + renderedImage.getMinX(); x ++) {
			    f = colorModel.getNormalizedComponents(raster.getDataElements(x, y, null), f, 0);
			    converter.writePixel(f, data, i);
			    i += componentCount;
			    if (hasAlpha) {
				// The alpha value is rounded to a byte: 0.5 * 255 + 0.5 = 128.0 gives 128.
				alpha[i2] = (byte) (int) (f[sourceComponentCount] * 255f + 0.5f);
				// record whether the alpha value is partially transparent
				computeAlpha |= alpha[i2] != 0 && alpha[i2] != (byte) 255;
				compare |= !(compare == false && alpha[i2] == (byte) 0xFF);
				i2 ++;
			    }
			}
		    }
		}

		// Each fully transparent pixel copies the color of the first visible neighbour found,
		// checked left, right, above, below, then the four diagonals. Indexes are linear, so at
		// column 0 the left neighbour is the last pixel of the previous row. Only visible pixels
		// act as sources, so colors spread by one pixel; pixels without a visible neighbour keep
		// their color.
		if (hasAlpha && compare) {
		    // fully transparent pixels take the color of an adjacent visible pixel
		    for (i = 0; i < width * height; i ++) {
			if (alpha[i] == 0) {
			    if (i >= 1 && alpha[i - 1] != 0) System.arraycopy(data, (i - 1) * componentCount, data, i * componentCount, componentCount);
			    else if (i < alpha.length - 1 && alpha[i + 1] != 0) System.arraycopy(data, (i + 1) * componentCount, data, i * componentCount, componentCount);
			    else if (i >= width && alpha[i - width] != 0) System.arraycopy(data, (i - width) * componentCount, data, i * componentCount, componentCount);
			    else if (i < alpha.length - width && alpha[i + width] != 0) System.arraycopy(data, (i + width) * componentCount, data, i * componentCount, componentCount);

			    else if (i >= (width + 1) && alpha[i - width - 1] != 0) System.arraycopy(data, (i - width - 1) * componentCount, data, i * componentCount, componentCount);
			    else if (i < alpha.length - width - 1 && alpha[i + width + 1] != 0) System.arraycopy(data, (i + width + 1) * componentCount, data, i * componentCount, componentCount);

			    else if (i >= (width - 1) && alpha[i - width + 1] != 0) System.arraycopy(data, (i - width + 1) * componentCount, data, i * componentCount, componentCount);
			    else if (i < alpha.length - width + 1 && alpha[i + width - 1] != 0) System.arraycopy(data, (i + width - 1) * componentCount, data, i * componentCount, componentCount);
			}
		    }
		}

		Image image = Image.getInstance(width, height, componentCount, bitsPerComponent, data);
		image.setInverted(isInverted);
		image.setInterpolation(interpolate);
		// The rendered image's min X and Y are stored as left and bottom, which draw adds to the
		// placement.
		image.setLeft(renderedImage.getMinX());
		image.setBottom(renderedImage.getMinY());
		if (compare) {
		    boolean invert = false;
		    // Without partial alpha, or under strict conformance, alpha becomes a 1-bit mask that
		    // is inverted; otherwise an 8-bit soft mask is kept. For example, alpha values of only
		    // 0 and 255 give a 1-bit mask.
		    if (!computeAlpha || strict) {
			alpha = ImageUtil2.convertGrayBytes(alpha, width, height, computeAlpha);
			bitsPerComponent = 1;
			invert = true;
		    }
		    // image mask conformance
		    Image mask = Image.getInstance(width, height, 1, bitsPerComponent, alpha);
		    mask.setInverted(invert);
		    mask.makeMask();
		    image.setImageMask(mask);
		}

		final ColorSpace cs = converter.getTargetSpace(colorModel.getColorSpace());
		ColorSpace filtered = ImageUtil2.filterColorSpace(cs, true);
		if (filtered instanceof ICC_ColorSpace) {
		    ICC_Profile profile = ((ICC_ColorSpace) filtered).getProfile();
		    // The profile is attached only when its component count equals the image's; for
		    // example, a three-component profile is not attached to a one-component image.
		    if (profile != null && profile.getNumComponents() == image.getColorspace()) image.tagICC(profile);
		}

		return image;
	    } catch (Exception e) {
		return null;
	    }
	}

    }

    /**
     * Carries only a width and a height. The raw factory path uses it so CachedImage can record
     * the size without any pixel data.
     */
    private static final class SizedImage extends Image {

	// **************************************************************************************************************************************
	// ** Fields **
	// **************************************************************************************************************************************

	private final int width, height;

	// **************************************************************************************************************************************
	// ** Constructors **
	// **************************************************************************************************************************************

	public SizedImage(int width, int height) {
	    super((URL) null);
	    this.width = width;
	    this.height = height;
	}

	// **************************************************************************************************************************************
	// ** Readers **
	// **************************************************************************************************************************************

	@Override
	public float getWidth() {
	    return width;
	}

	@Override
	public float getHeight() {
	    return height;
	}

    }

}
