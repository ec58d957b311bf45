/*
 * Turns rendered pages into raster image output, with FormatSettings derived from the OutputType
 * choosing the encoder, compression and pixel type. PageImageOutput.create picks one of four
 * paths: ImageIO encoding into a given stream, the same encoding into a stream from an output
 * provider, one provider item per page, or one in-memory byte array per page. Callers call
 * beginPage for each page, draw on the returned Graphics2D in page units, and end with finish. A
 * page's image is encoded only when the next page begins or at finish. TIFF writes all pages as
 * one image sequence, while other formats take one page per stream, so multi-page results use
 * delegating outputs that open a fresh single-page output for each page.
 */
package com.dallator.pdfreactor.conversion;

import com.dallator.pdfreactor.Configuration.OutputType;
import com.dallator.pdfreactor.Configuration.ResolutionUnit;
import com.dallator.pdfreactor.Exceptions.EnvironmentException;
import com.dallator.pdfreactor.Exceptions.IncompatibleOutputFormatException;
import com.dallator.pdfreactor.Exceptions.InternalException;
import com.dallator.pdfreactor.Exceptions.OutputException;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.pdfreactor.OutputItemGroup;
import com.dallator.pdfreactor.conversion.DocumentRenderer.RenderTarget;
import com.dallator.pdfreactor.events.OutputStreamProvider;
import com.dallator.util.NumberFormatter;
import com.dallator.util.TextUtils;
import com.dallator.util.awt.GraphicsUtil;
import com.dallator.util.awt.ImageCodecs;
import com.dallator.util.exceptions.MissingLibraryException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedList;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Shared base holding the target stream and an optional color space; subclasses supply paging,
 * pixel type and format decisions through the overridable flags.
 */
public abstract class ImageOutput {

	/**
	 * Upper bound on width times height of one page image (500 million pixels), checked in
	 * createImage on a long product so that int overflow cannot slip past it.
	 */
	private static final int MAX_PIXELS = 500000000;

	private OutputStream stream;

	/**
	 * Read only in ImageIoOutput.encodeImage, and only for non-dithered formats; delegating
	 * outputs copy it onto each delegate they create.
	 */
	protected ColorSpace colorSpace = null;

	public ImageOutput(OutputStream stream) {
		this.stream = stream;
	}

	protected OutputStream getStream() {
		return this.stream;
	}

	protected void setStream(OutputStream stream) {
		this.stream = stream;
	}

	public void setColorSpace(ColorSpace colorSpace) {
		this.colorSpace = colorSpace;
	}

	protected boolean isTransparent() {
		return false;
	}

	protected boolean isCcitt() {
		return false;
	}

	protected abstract boolean isPaged();

	protected abstract boolean isGrayscale();

	protected int getColorCount() {
		return 0;
	}

	public abstract void setGrayscale(boolean grayscale);

	public abstract String getFormatName();

	public abstract Graphics2D beginPage(float pageWidth, float pageHeight, int pageNumber, RenderTarget renderTarget) throws PDFreactorException;

	public abstract boolean needsPage();

	public abstract int getPageCount();

	public abstract void finish() throws PDFreactorException;

	/**
	 * Flags and writer settings derived once from an OutputType; compression is an ImageIO
	 * compression type name, and null means the writer's default is kept.
	 */
	protected static class FormatSettings {
		private String formatName = null;
		private String displayName = null;
		private boolean hasAlpha = false;
		private boolean ccitt = false;
		private boolean dithered = false;
		private boolean tiff = false;
		private boolean opaque = false;
		private int paletteSize = 0;
		private String compression = null;

		public FormatSettings(OutputType outputType) {
			switch (outputType) {
				// The transparent PNG variants set alpha and then deliberately fall through to
				// share the plain PNG format name.
				case PNG_TRANSPARENT:
				case PNG_TRANSPARENT_AI:
					hasAlpha = true;
				case PNG:
				case PNG_AI:
					formatName = "png";
					break;
				case GIF:
					paletteSize = 256;
					formatName = "gif";
					break;
				case JPEG:
					formatName = "jpeg";
					opaque = true;
					break;
				case BMP:
					formatName = "bmp";
					break;
				case TIFF_UNCOMPRESSED:
					formatName = "tiff";
					compression = "None";
					tiff = true;
					opaque = true;
					displayName = "TIFF (uncompressed)";
					break;
				// Non-dithered CCITT types set ccitt, so pages are drawn straight into one-bit
				// images; the dithered CCITT types leave it unset, so pages are drawn in colour or
				// gray and converted during encoding.
				case TIFF_CCITT_1D:
					formatName = "tiff";
					compression = "CCITT RLE";
					tiff = true;
					ccitt = true;
					displayName = "TIFF (CCITT RLE / 1D)";
					break;
				case TIFF_CCITT_GROUP_3:
					formatName = "tiff";
					compression = "CCITT T.4";
					tiff = true;
					ccitt = true;
					displayName = "TIFF (CCITT T.4 / group 3)";
					break;
				case TIFF_CCITT_GROUP_4:
					formatName = "tiff";
					compression = "CCITT T.6";
					tiff = true;
					ccitt = true;
					displayName = "TIFF (CCITT T.6 / group 4)";
					break;
				case TIFF_CCITT_1D_DITHERED:
					formatName = "tiff";
					compression = "CCITT RLE";
					tiff = true;
					dithered = true;
					displayName = "TIFF (CCITT RLE / 1D, dithered)";
					break;
				case TIFF_CCITT_GROUP_3_DITHERED:
					formatName = "tiff";
					compression = "CCITT T.4";
					tiff = true;
					dithered = true;
					displayName = "TIFF (CCITT T.4 / group 3, dithered)";
					break;
				case TIFF_CCITT_GROUP_4_DITHERED:
					formatName = "tiff";
					compression = "CCITT T.6";
					tiff = true;
					dithered = true;
					displayName = "TIFF (CCITT T.6 / group 4, dithered)";
					break;
				case GIF_DITHERED:
					formatName = "gif";
					dithered = true;
					displayName = "GIF (dithered)";
					break;
				case TIFF_PACKBITS:
					formatName = "tiff";
					compression = "PackBits";
					tiff = true;
					opaque = true;
					displayName = "TIFF (PackBits)";
					break;
				case TIFF_LZW:
					formatName = "tiff";
					compression = "LZW";
					tiff = true;
					opaque = true;
					displayName = "TIFF (LZW)";
					break;
				case PDF:
					formatName = "pdf";
					break;
				// Unlisted types keep all defaults, including a null formatName.
				default:
			}
		}
	}

	public static abstract class PageImageOutput extends ImageOutput {

		private final int pixelWidth;

		private final int pixelHeight;

		private final int resolution;

		private final ResolutionUnit resolutionUnit;

		private boolean grayscale = false;

		private BufferedImage image;

		private int pageCount = 0;

		protected float pageWidth;

		protected float pageHeight;

		/**
		 * Order of choice: multi-file targets get SplitOutput when a provider exists and
		 * BufferedOutput otherwise; a single PDF target yields null; a single target with no
		 * stream but a provider writes to a provider item; everything else encodes into the given
		 * stream.
		 */
		public static ImageOutput create(final OutputType outputType, final int pixelWidth, final int pixelHeight,
				final int resolution, final ResolutionUnit resolutionUnit, final OutputStream stream, final boolean targetMultipleFiles,
				final OutputStreamProvider outputProvider)
				throws PDFreactorException {

			final FormatSettings format = new FormatSettings(outputType);

			if (targetMultipleFiles) {
				if (outputProvider != null) {
					return new SplitOutput(outputType, pixelWidth, pixelHeight, resolution, resolutionUnit, outputProvider, format);
				}
				return new BufferedOutput(outputType, pixelWidth, pixelHeight, resolution, resolutionUnit, outputProvider, format);
			}
			if (outputType == OutputType.PDF) {
				return null;
			}
			// The provider item is created with index 0 in the DOCUMENT group, and its buffered
			// stream is both the encoder's target and the handle closed in finish.
			if (!targetMultipleFiles && (stream == null) && (outputProvider != null)) {
				OutputItemImpl providerStream = new OutputItemImpl(outputProvider, 0, 1, 1, format.formatName.toLowerCase(), OutputItemGroup.DOCUMENT);
				return new ProviderImageOutput(pixelWidth, pixelHeight, resolution, resolutionUnit, providerStream.getBufferedStream(),
						outputType, format, providerStream);
			}
			return new ImageIoOutput(pixelWidth, pixelHeight, resolution, resolutionUnit, stream, outputType, format);
		}

		private PageImageOutput(final int pixelWidth, final int pixelHeight, final int resolution, final ResolutionUnit resolutionUnit,
				final OutputStream stream) {

			super(stream);

			this.pixelWidth = pixelWidth;
			this.pixelHeight = pixelHeight;
			this.resolution = resolution;
			this.resolutionUnit = resolutionUnit;
		}

		/**
		 * Stores the page size for the resolution metadata, encodes the previous page's image if
		 * any, then allocates a new image and canvas.
		 */
		@Override
		public Graphics2D beginPage(float pageWidth, float pageHeight, int pageNumber, RenderTarget renderTarget) throws PDFreactorException {

			this.pageWidth = pageWidth;
			this.pageHeight = pageHeight;

			Exception cause = null;
			try {
				if (needsPage()) {
					pageCount++;
					flushImage();
					// CCITT wins over transparency, transparency over grayscale; only the RGB,
					// gray and binary types skip the white background.
					final int imageType = isCcitt() ? BufferedImage.TYPE_BYTE_BINARY : isTransparent() ? BufferedImage.TYPE_INT_ARGB
							: isGrayscale() ? BufferedImage.TYPE_BYTE_GRAY : BufferedImage.TYPE_INT_RGB;
					image = createImage(pixelWidth, pixelHeight, pageWidth, pageHeight, resolution, resolutionUnit, imageType);
					return createCanvas(image, pageWidth, pageHeight, isCcitt(), !isTransparent());
				}
			} catch (PDFreactorException e) {
				throw e;
			} catch (Exception e) {
				cause = e;
			}
			// Reached when needsPage is false, for example a second page on a non-sequence format,
			// or when a non-PDFreactor exception occurred; the message carries the cause's text if
			// there is one.
			throw new InternalException("cannot add page to image" + (cause != null ? " (" + cause.getMessage() + ")" : ""), cause);
		}

		@Override
		protected boolean isPaged() {
			return true;
		}

		@Override
		public boolean needsPage() {
			// True for the first page, and for every page when the output is a multi-image
			// sequence.
			return (getPageCount() == 0) || isSequence();
		}

		@Override
		public int getPageCount() {
			return pageCount;
		}

		@Override
		public void finish() throws PDFreactorException {
			flushImage();
		}

		@Override
		public void setGrayscale(boolean grayscale) {
			this.grayscale = grayscale;
		}

		@Override
		protected boolean isGrayscale() {
			return grayscale;
		}

		protected boolean isSequence() {
			return false;
		}

		protected abstract void encodeImage(BufferedImage image2, OutputStream stream) throws Exception;

		/**
		 * Encodes the pending image into the current stream and drops it, so calling it again, or
		 * with no page started, writes nothing.
		 */
		private void flushImage() throws PDFreactorException {

			if (image != null) {
				try {
					encodeImage(image, getStream());
				} catch (Exception e) {
					throw new InternalException("cannot encode image" + ((e != null) ? " (" + e.getMessage() + ")" : ""), e);
				}
				image = null;
			}
		}

		/**
		 * Fixed pixel sizes win; a missing dimension is derived from the page's aspect ratio, and
		 * when both are missing, from resolution over a unit factor (96 without a unit).
		 */
		private static final BufferedImage createImage(int width, int height, double pageWidth, double pageHeight, int resolution,
				ResolutionUnit resolutionUnit, int imageType) throws Exception {

			// Example: page width 794 with resolution 300 and factor 96 gives round(794 * 300 /
			// 96) = 2481 pixels; with resolution 0 the page size itself is rounded.
			if ((width < 1) && (height < 1)) {
				if (resolution > 0) {
					double units = (resolutionUnit == null) ? 96.0 : resolutionUnit.getConversionFactor();
					width = (int)Math.round(pageWidth * resolution / units);
					height = (int)Math.round(pageHeight * resolution / units);
				} else {
					width = (int)Math.round(pageWidth);
					height = (int)Math.round(pageHeight);
				}
			} else if (height < 1) {
				// Example: width 1000 on a 794 by 1123 page gives height round(1000 * 1123 / 794)
				// = 1414.
				height = (int)Math.round(width * pageHeight / pageWidth);
			} else if (width < 1) {
				width = (int)Math.round(height * pageWidth / pageHeight);
			}

			// A negative product, from a negative derived dimension, is rejected along with sizes
			// above the cap.
			long pixels = (long)width * height;
			if ((pixels > MAX_PIXELS) || (pixels < 0)) {
				throw new IncompatibleOutputFormatException("Output image size exceeds 500 MP");
			}

			try {
				// Clamps sizes that round to zero up to one pixel; the catches turn allocation
				// failures into format or environment errors instead of raw runtime errors.
				return new BufferedImage(Math.max(1, width), Math.max(1, height), imageType);
			} catch (NegativeArraySizeException | IllegalArgumentException e) {
				throw new IncompatibleOutputFormatException("Output image size exceeds limitations: " + TextUtils.describeExceptionWith(e, false, ": "));
			} catch (OutOfMemoryError e) {
				throw new EnvironmentException("Insufficient memory to create output image: " + TextUtils.describeExceptionWith(e, false, ": "));
			}
		}

		/**
		 * Returns a canvas clipped to the image and scaled so that drawing in page units fills the
		 * whole image.
		 */
		private static final Graphics2D createCanvas(BufferedImage image, double pageWidth, double pageHeight, boolean monochrome,
				boolean needsBackground) throws Exception {

			final Graphics2D canvas = image.createGraphics();
			GraphicsUtil.applyRenderHints(canvas, monochrome);
			final int width = image.getWidth();
			final int height = image.getHeight();
			canvas.setClip(0, 0, width, height);
			// Opaque images are painted white first; transparent ones keep their zeroed, fully
			// transparent pixels.
			if (needsBackground) {
				Color color = Color.WHITE;
				canvas.setBackground(color);
				canvas.setColor(color);
				canvas.clearRect(0, 0, width, height);
				canvas.fillRect(0, 0, width, height);
			}
			canvas.setColor(Color.BLACK);
			// Example: a 2481-pixel image for a 794-unit page scales by about 3.125 horizontally.
			canvas.scale(width / pageWidth, height / pageHeight);

			return canvas;
		}
	}

	/**
	 * Encodes like ImageIoOutput but into a provider item's buffered stream, and hands the item
	 * back through the provider's callback when finished.
	 */
	public static class ProviderImageOutput extends ImageIoOutput {

		OutputItemImpl streamHandle;

		public ProviderImageOutput(final int pixelWidth, final int pixelHeight, final int resolution, final ResolutionUnit resolutionUnit,
								   final OutputStream stream, final OutputType outputType, final FormatSettings formatSettings, OutputItemImpl streamHandle) {
			super(pixelWidth, pixelHeight, resolution, resolutionUnit, stream, outputType, formatSettings);
			this.streamHandle = streamHandle;
		}

		@Override
		public void finish() throws PDFreactorException {
			// Encoding and closing the ImageIO cache stream must come first, so the item's stream
			// holds every byte before it is flushed, reported and closed.
			super.finish();
			closeStream(streamHandle);
		}

	}

	/**
	 * Encodes pages with an ImageIO writer, writing TIFF as a sequence of images and other formats
	 * as a single image, and adds resolution metadata where the format allows it.
	 */
	public static class ImageIoOutput extends PageImageOutput {

		private ImageWriter writer = null;
		private ImageWriteParam writeParam = null;
		private boolean started = false;
		private FormatSettings format;

		public ImageIoOutput(final int pixelWidth, final int pixelHeight, final int resolution, final ResolutionUnit resolutionUnit,
				final OutputStream stream, final OutputType outputType, final FormatSettings format) {

			super(pixelWidth, pixelHeight, resolution, resolutionUnit, stream);

			this.format = format;

			// Prefer the TwelveMonkeys writer, fall back to the JDK's own one
			try {
				// Builds the writer class name from the format, e.g. tiff becomes
				// com.twelvemonkeys.imageio.plugins.tiff.TIFFImageWriterSpi; any failure,
				// including an absent class, just falls through.
				final ImageWriterSpi spi = (ImageWriterSpi)Class.forName("com.twelvemonkeys.imageio.plugins." + format.formatName.toLowerCase() + "."
						+ format.formatName.toUpperCase() + "ImageWriterSpi").newInstance();
				spi.onRegistration(IIORegistry.getDefaultInstance(), ImageWriterSpi.class);
				writer = spi.createWriterInstance();
			} catch (Exception e1) {
				writer = null;
			}

			if (writer == null) {
				try {
					// Walks the registered writers until one from the com.sun.imageio package
					// appears; if none does, next() throws and the writer stays null.
					Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(format.formatName);
					writer = writers.next();
					while (writer != null && !writer.getClass().getName().startsWith("com.sun.imageio")) {
						writer = writers.next();
					}
				} catch (Exception e) {
					writer = null;
				}
			}

			if (writer == null) {
				throw missingLibraryError(format.formatName, format.compression);
			}

			// Explicit compression fails for writers that do not know the type name, which is
			// reported as a missing library rather than an internal error.
			if (format.compression != null) {
				try {
					writeParam = writer.getDefaultWriteParam();
					writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					writeParam.setCompressionType(format.compression);
				} catch (Exception e) {
					throw missingLibraryError(format.formatName, format.compression);
				}
			}
		}

		@Override
		protected void encodeImage(BufferedImage image2, OutputStream stream) throws Exception {

			// The writer's output and, for sequences, the sequence header are set up once, on the
			// first encoded page, so later pages of a TIFF append to the same file.
			if (!started) {
				writer.setOutput(new MemoryCacheImageOutputStream(stream));
				if (isSequence()) {
					writer.prepareWriteSequence(null);
				}
				started = true;
			}

			// Average the RGB channels, keeping alpha
			if (isGrayscale() && (image2.getType() != BufferedImage.TYPE_BYTE_GRAY) && (image2.getType() != BufferedImage.TYPE_BYTE_BINARY)) {
				for (int y = 0; y < image2.getHeight(); y++) {
					for (int x = 0; x < image2.getWidth(); x++) {
						int c = image2.getRGB(x, y);
						// Example: 0xFF336699 gives (51 + 102 + 153) / 3 = 102, written back as
						// 0xFF666666.
						int l = (((c >> 16) & 0xFF) + ((c >> 8) & 0xFF) + (c & 0xFF)) / 3;
						image2.setRGB(x, y, (c & 0xFF000000) | (l << 16) | (l << 8) | l);
					}
				}
			}

			// Dithered GIF is recompressed only for colour pages; dithered TIFF always goes
			// through the filter, which prepares it for CCITT compression.
			if (format.dithered) {
				if (format.formatName.equals("gif")) {
					if (!isGrayscale()) {
						image2 = ImageCodecs.recompress(image2);
					}
				} else {
					image2 = ImageCodecs.applyFilter(image2, true);
				}
			} else if (colorSpace != null) {
				// The target image gets the same size and alpha as the page and the chosen color
				// space.
				image2 = GraphicsUtil.scaleImage(image2, GraphicsUtil.createImageFromBytes(image2.getWidth(), image2.getHeight(), colorSpace,
						image2.getColorModel().hasAlpha(), null));
			}

			IIOMetadata metadata = null;
			try {
				// Resolution in pixels per inch from the final image size; example: 2481 pixels
				// over a 794-unit page gives about 299.97.
				double horzRes = 96.0 * image2.getWidth() / pageWidth;
				double vertRes = 96.0 * image2.getHeight() / pageHeight;
				if (format.formatName.equals("tiff")) {
					// The JDK TIFF writer takes the standard metadata tree, whose pixel sizes are
					// millimetres per pixel: 25.4 / 300 is about 0.0847.
					if (writer.getClass().getName().startsWith("com.sun.imageio")) {
						String formatName = "javax_imageio_1.0";
						final IIOMetadataNode rootNode = new IIOMetadataNode(formatName);
						final IIOMetadataNode dimNode = new IIOMetadataNode("Dimension");
						rootNode.appendChild(dimNode);
						final IIOMetadataNode hizNode = new IIOMetadataNode("HorizontalPixelSize");
						hizNode.setAttribute("value", NumberFormatter.formatFixed(25.4 / horzRes, 20));
						dimNode.appendChild(hizNode);
						final IIOMetadataNode vertNode = new IIOMetadataNode("VerticalPixelSize");
						vertNode.setAttribute("value", NumberFormatter.formatFixed(25.4 / vertRes, 20));
						dimNode.appendChild(vertNode);
						metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image2), writeParam);
						metadata.mergeTree(formatName, rootNode);
					} else {
						// Other TIFF writers, found via the TwelveMonkeys lookup, get their
						// metadata from ImageCodecs.
						metadata = ImageCodecs.createMetadata(horzRes, vertRes);
					}
				} else if (format.formatName.equals("png")) {
					// The PNG pHYs chunk counts pixels per metre: 300 per inch divided by 0.0254
					// is about 11811.
					String formatName = "javax_imageio_png_1.0";
					final IIOMetadataNode rootNode = new IIOMetadataNode(formatName);
					final IIOMetadataNode pHYsNode = new IIOMetadataNode("pHYs");
					pHYsNode.setAttribute("unitSpecifier", "meter");
					pHYsNode.setAttribute("pixelsPerUnitXAxis", NumberFormatter.formatPlain(horzRes / 0.0254));
					pHYsNode.setAttribute("pixelsPerUnitYAxis", NumberFormatter.formatPlain(vertRes / 0.0254));
					rootNode.appendChild(pHYsNode);
					metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image2), writeParam);
					metadata.mergeTree(formatName, rootNode);
				} else if (format.formatName.equals("jpeg")) {
					// Edits the default JFIF APP0 marker in place; resUnits 1 means dots per inch,
					// and nothing is changed when the marker is absent.
					String formatName = "javax_imageio_jpeg_image_1.0";
					metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image2), writeParam);
					Node rootNode = metadata.getAsTree(formatName);
					Node node = rootNode.getFirstChild();
					while (node != null && !node.getNodeName().equals("JPEGvariety")) {
						node = node.getNextSibling();
					}
					if (node != null) {
						Node child = node.getFirstChild();
						while (child != null && !child.getNodeName().equals("app0JFIF")) {
							child = child.getNextSibling();
						}
						if (child != null) {
							((Element)child).setAttribute("resUnits", "1");
							((Element)child).setAttribute("Xdensity", NumberFormatter.formatPlain(horzRes));
							((Element)child).setAttribute("Ydensity", NumberFormatter.formatPlain(vertRes));
							metadata.setFromTree(formatName, rootNode);
						}
					}
				}
			} catch (Exception e) {
				// Any metadata failure only drops the resolution info; the image is still written.
				metadata = null;
			}

			final IIOImage iioImage = new IIOImage(image2, null, metadata);
			// Sequence writes append one page to the open TIFF; a plain write emits a complete
			// single-image file.
			if (isSequence()) {
				writer.writeToSequence(iioImage, writeParam);
			} else {
				writer.write(null, iioImage, writeParam);
			}
		}

		@Override
		public void finish() throws PDFreactorException {

			super.finish();

			// Closes the TIFF sequence after the last page has been flushed; an IOException here
			// is ignored.
			if (isSequence()) {
				try {
					writer.endWriteSequence();
				} catch (IOException ignored) {
				}
			}

			// The writer's output is the MemoryCacheImageOutputStream set in encodeImage. Closing
			// it pushes its cached bytes into the wrapped stream (which stays open), so that no
			// finalizer writes to the wrapped stream later. This must come after the last image
			// and the end of the sequence.
			if (writer.getOutput() instanceof ImageInputStream) {
				try {
					((ImageInputStream)writer.getOutput()).close();
				} catch (IOException ignored) {
				}
			}
		}

		@Override
		public String getFormatName() {
			// The display name is set only for TIFF and dithered GIF variants; others show the
			// upper-cased format name, e.g. PNG.
			return format.displayName != null ? format.displayName : format.formatName.toUpperCase();
		}

		@Override
		protected boolean isTransparent() {
			return format.hasAlpha;
		}

		@Override
		protected boolean isCcitt() {
			return format.ccitt;
		}

		/**
		 * Only TIFF formats are written as sequences, so only they accept more than one page per
		 * output.
		 */
		@Override
		protected boolean isSequence() {
			return format.tiff;
		}

		@Override
		public boolean isOpaque() {
			return format.opaque;
		}

		@Override
		protected int getColorCount() {
			return format.paletteSize;
		}
	}

	/**
	 * Example message start: "Image format TIFF (CCITT T.6) cannot be encoded."
	 */
	private static final MissingLibraryException missingLibraryError(String formatName, String compression) {
		return new MissingLibraryException("Image format " + formatName.toUpperCase()
				+ ((compression == null) ? "" : " (" + compression + ")")
				+ " cannot be encoded. Some formats require the latest version of Java or the 3rd party library TwelveMonkeys.");
	}

	/**
	 * Collects each page as a separate encoded file in memory, retrievable through getPages after
	 * finish.
	 */
	public static class BufferedOutput extends DelegatingOutput {

		private final LinkedList<byte[]> pages = new LinkedList<>();
		/**
		 * Shared by all delegates in turn; it is cut into one byte array per page and reset before
		 * the next delegate writes to it.
		 */
		private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		public BufferedOutput(final OutputType outputType, final int pixelWidth, final int pixelHeight, final int resolution,
							  final ResolutionUnit resolutionUnit, final OutputStreamProvider outputProvider, final FormatSettings format) {
			super(outputType, pixelWidth, pixelHeight, resolution, resolutionUnit, null, format);
		}

		/**
		 * Counts only pages completed by rotatePage, so the page being drawn is not included until
		 * the next rotation or finish.
		 */
		public int getPageCount() {
			return pages.size();
		}

		public byte[][] getPages() {
			return pages.toArray(new byte[0][]);
		}

		/**
		 * Finishes the previous delegate, stores its bytes as one page, then opens a fresh
		 * single-stream delegate with the current grayscale and color space.
		 */
		private void rotatePage() throws PDFreactorException {
			if (delegate != null) {
				delegate.finish();
				pages.add(buffer.toByteArray());
			}
			buffer.reset();
			delegate = PageImageOutput.create(outputType, pixelWidth, pixelHeight, resolution, resolutionUnit, buffer, false, provider);
			delegate.setGrayscale(grayscale);
			delegate.setColorSpace(colorSpace);
		}

		@Override
		public Graphics2D beginPage(float pageWidth, float pageHeight, int pageNumber, RenderTarget renderTarget) throws PDFreactorException {
			rotatePage();
			return delegate.beginPage(pageWidth, pageHeight, pageNumber, renderTarget);
		}

		/**
		 * Stores the last page; it also leaves a new, unused delegate behind.
		 */
		@Override
		public void finish() throws PDFreactorException {
			rotatePage();
		}

		@Override
		public boolean isOpaque() {
			return format.opaque;
		}
	}

	/**
	 * Writes each page, and each log render, to its own provider item, closing the previous item
	 * once the next page has started.
	 */
	public static class SplitOutput extends DelegatingOutput {

		private OutputItemImpl currentItem = null;
		private OutputItemImpl previousItem = null;

		/**
		 * itemIndex counts every item created; groupIndex is the 1-based position within the
		 * current group, kept by the separate page and log counters below.
		 */
		private int itemIndex = 0;
		private int groupIndex = 0;

		private int pageCount = 0;
		private int pageIndex = 0;
		private int logIndex = 0;

		public SplitOutput(final OutputType outputType, final int pixelWidth, final int pixelHeight,
						   final int resolution, final ResolutionUnit resolutionUnit, final OutputStreamProvider outputProvider, FormatSettings format) {
			super(outputType, pixelWidth, pixelHeight, resolution, resolutionUnit, outputProvider, format);
		}

		@Override
		public int getPageCount() {
			return pageCount;
		}

		/**
		 * The item made here carries the group and page number just set by setGroup; on the first
		 * page the delegate is null, and the item made in beginPage is used instead.
		 */
		private void openNextItem() throws PDFreactorException {
			if (delegate != null) {
				delegate.finish();
				closeStream(previousItem);
				currentItem = createItem();
			}
			delegate = PageImageOutput.create(outputType, pixelWidth, pixelHeight, resolution, resolutionUnit, currentItem.getBufferedStream(), false,
					provider);
			delegate.setGrayscale(grayscale);
			delegate.setColorSpace(colorSpace);
		}

		/**
		 * previousItem must be captured before openNextItem swaps in the new item, because it is
		 * the one closed there.
		 */
		@Override
		public Graphics2D beginPage(float pageWidth, float pageHeight, int pageNumber, RenderTarget renderTarget) throws PDFreactorException {
			previousItem = currentItem;
			setGroup(renderTarget, pageNumber);
			if (currentItem == null) {
				currentItem = createItem();
			}
			openNextItem();
			return delegate.beginPage(pageWidth, pageHeight, pageNumber, renderTarget);
		}

		/**
		 * Encodes the last page and returns its item through closeStream; it expects at least one
		 * beginPage call first.
		 */
		@Override
		public void finish() throws PDFreactorException {
			delegate.finish();
			closeStream(currentItem);
		}

		/**
		 * The page number recorded by setGroup is passed where single-file outputs pass 1.
		 */
		private OutputItemImpl createItem() throws PDFreactorException {
			return new OutputItemImpl(provider, itemIndex++, groupIndex, pageCount, format.formatName.toLowerCase(), group);
		}

		/**
		 * Example: pages, log, page give PAGE 1, LOG 1, PAGE 2.
		 */
		private void setGroup(RenderTarget renderTarget, int page) {
			pageCount = page;
			switch (renderTarget) {
				case LOG:
					group = OutputItemGroup.LOG;
					groupIndex = ++logIndex;
					break;
				default:
					group = OutputItemGroup.PAGE;
					groupIndex = ++pageIndex;
			}
		}

		@Override
		public boolean isOpaque() {
			return format.opaque;
		}
	}

	/**
	 * Holds the render settings that subclasses pass to a fresh single-page delegate from
	 * PageImageOutput.create for each page.
	 */
	public static abstract class DelegatingOutput extends ImageOutput {

		protected final OutputType outputType;

		protected final int pixelWidth;

		protected final int pixelHeight;

		protected final int resolution;

		protected final ResolutionUnit resolutionUnit;

		protected ImageOutput delegate;

		protected boolean grayscale;

		protected OutputStreamProvider provider;

		protected FormatSettings format;

		protected OutputItemGroup group;

		public DelegatingOutput(final OutputType outputType, final int pixelWidth, final int pixelHeight,
								final int resolution, final ResolutionUnit resolutionUnit, final OutputStreamProvider outputProvider, FormatSettings format) {

			super(null);

			this.provider = outputProvider;
			this.format = format;
			this.outputType = outputType;
			this.pixelWidth = pixelWidth;
			this.pixelHeight = pixelHeight;
			this.resolution = resolution;
			this.resolutionUnit = resolutionUnit;
		}

		@Override
		public String getFormatName() {
			// Builds a throwaway ImageIoOutput only to reuse its naming, so this runs the writer
			// lookup and throws MissingLibraryException when no writer is found.
			return new ImageIoOutput(pixelWidth, pixelHeight, resolution, resolutionUnit, null, outputType, format).getFormatName();
		}

		@Override
		protected boolean isPaged() {
			return true;
		}

		@Override
		protected boolean isTransparent() {
			return format.hasAlpha;
		}

		@Override
		protected boolean isCcitt() {
			return format.ccitt;
		}

		@Override
		public boolean isOpaque() {
			return format.opaque;
		}

		@Override
		protected int getColorCount() {
			return format.paletteSize;
		}

		@Override
		public boolean needsPage() {
			// Always true, since each page opens its own delegate.
			return true;
		}

		@Override
		public void setGrayscale(boolean grayscale) {
			this.grayscale = grayscale;
		}

		@Override
		protected boolean isGrayscale() {
			return grayscale;
		}
	}

	/**
	 * Non-raster output: it renders no pages and only exposes a stream, either the given one or a
	 * provider item's buffered stream, for callers to write to.
	 */
	public static class SimpleOutput extends ImageOutput {

		OutputItemImpl providerStream = null;
		OutputStream outputStream = null;

		public SimpleOutput(OutputStream stream, final OutputStreamProvider outputProvider, final OutputType outputType)
				throws PDFreactorException {

			super(stream);

			// With a provider, the given stream is replaced by the item's buffered stream.
			if (outputProvider != null) {
				FormatSettings format = new FormatSettings(outputType);
				providerStream = new OutputItemImpl(outputProvider, 0, 1, 1, format.formatName.toString(), OutputItemGroup.DOCUMENT);
				setStream(providerStream.getBufferedStream());
			}
		}

		@Override
		public String getFormatName() {
			return "simple";
		}

		/**
		 * No canvas is offered; callers check needsPage, which is always false here.
		 */
		@Override
		public Graphics2D beginPage(float pageWidth, float pageHeight, int pageNumber, RenderTarget renderTarget) {
			return null;
		}

		@Override
		public boolean needsPage() {
			return false;
		}

		@Override
		public int getPageCount() {
			return 0;
		}

		@Override
		protected boolean isPaged() {
			return false;
		}

		/**
		 * Only a provider item is flushed and closed; a stream passed in is left open.
		 */
		@Override
		public void finish() throws PDFreactorException {
			closeStream(providerStream);
		}

		public OutputStream getOutput() {
			return getStream();
		}

		@Override
		public void setGrayscale(boolean grayscale) {
		}

		@Override
		protected boolean isGrayscale() {
			return false;
		}

		@Override
		public boolean isOpaque() {
			return true;
		}
	}

	/**
	 * Flushes the item's buffered stream and invokes its callback while the in-callback flag is
	 * set, then closes the stream, or flushes it again if the item is kept open; a null item does
	 * nothing.
	 */
	private static void closeStream(OutputItemImpl i) throws PDFreactorException {
		if (i != null) {
			i.setInCallback(true);
			try {
				i.getBufferedStream().flush();
			} catch (IOException e) {
				throw new OutputException("cannot flush OutputStream (" + e.getMessage() + ")", e);
			}
			i.invokeCallback();
			if (!i.isKeepOpen()) {
				try {
					i.getBufferedStream().close();
				} catch (IOException e) {
					throw new OutputException("cannot close OutputStream (" + e.getMessage() + ")", e);
				}
			} else {
				try {
					i.getBufferedStream().flush();
				} catch (IOException e) {
					throw new OutputException("cannot flush OutputStream (" + e.getMessage() + ")", e);
				}
			}
		}
	}

	/**
	 * Whether the produced image has no transparency; set for JPEG and the uncompressed, PackBits
	 * and LZW TIFF types, always true for SimpleOutput.
	 */
	public abstract boolean isOpaque();

}
