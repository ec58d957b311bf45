package com.dallator.pdfreactor.support;

import com.dallator.pdfreactor.Configuration.OutputType;
import com.dallator.pdfreactor.Configuration.ResolutionUnit;
import com.dallator.pdfreactor.Exceptions.InternalException;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;
import com.dallator.util.awt.AwtUtils;
import com.dallator.util.awt.ImageUtil2;
import com.dallator.util.exceptions.MissingLibraryException;
import com.dallator.util.NumberFormatter;

import java.awt.Color;
import java.awt.Graphics2D;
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
 * Encodes image pages and writes them onto a stream.
 */
public abstract class ImageSink {

    // ----- Subclassing Interface -----

    //	Stream value passed to ImageSink constructor.
    private final OutputStream stream;

    /**
     * Creates a new image sink and initializes it with the given stream value.
     * 
     * @param stream
     *            Output stream.
     */
    public ImageSink(OutputStream stream) {
        this.stream = stream;
    }

    /**
     * Returns the stream passed to the constructor.
     * 
     * @return Output stream.
     */
    protected OutputStream getStream() {
        return stream;
    }

    // ----- API -----

    /**
     * Returns name of the sink to be used in a user interface.
     * 
     * @return Display name.
     */
    public abstract String getFormatName();

    /**
     * Starts a new page.
     * 
     * @param width
     *            Width.
     * @param height
     *            Height.
     * @return 2D graphics of page.
     * @throws PDFreactorException
     */
    public abstract Graphics2D beginPage(float width, float height) throws PDFreactorException;

    /**
     * Checks whether more calls to {@link #beginPage(float, float)} are allowed.
     * 
     * @return Whether can add page.
     */
    public abstract boolean canAddPage();

    /**
     * Gets number of pages handled via {@link #beginPage(float, float)} so far.
     * 
     * @return Page count.
     */
    public abstract int getPageCount();

    /**
     * Ends the last encoded page and finishes all output.
     * 
     * @throws PDFreactorException
     */
    public abstract void finish() throws PDFreactorException;

    // Sets whether pages should be rendered in grayscale.
    public abstract void setGrayscale(boolean grayscale);

    // ----- Specialized Support Classes -----

    /**
     * Base class for sinks that encode a BufferedImage to the stream. This is
     * standard, except when the format is PDF.
     */
    public static abstract class BufferedImageEncoder extends ImageSink {

        /**
         * Creates an image sink for the given media format. This method accepts
         * special enumeration values such as
         * {@link OutputType#TIFF_CCITT_GROUP_4}
         * 
         * @param type
         *            Output format.
         * @param width
         *            Desired width or a value below <code>1</code> to derive
         *            it.
         * @param height
         *            Desired height or a value below <code>1</code> to derive
         *            it.
         * @param dpi
         *            Dots per inch or <code>0</code> to use page's natural
         *            resolution. Only used if neither width nor height is
         *            given.
         * @param resolutionUnit
         *            Units for dpi value.
         * @param stream
         *            Output stream.
         * @param isMultipartSink
         *            Whether each page is buffered as a separate image.
         * @return Image sink or null if out of scope.
         */
        public static ImageSink create(OutputType type,
                int width,
                int height,
                int dpi,
                ResolutionUnit resolutionUnit,
                OutputStream stream,
                boolean isMultipartSink) {
            ImageSink sink;
            if (isMultipartSink) {
                sink = new PageBufferSink(type, width, height, dpi, resolutionUnit);
            } else {
                switch (type) {
                    case PDF:
                        sink = null;
                        break;
                    // For Java image I/O.
                    default:
                        sink = new ImageIOEncoder(width,
                                height,
                                dpi,
                                resolutionUnit,
                                stream,
                                type);
                        break;
                }
            }
            return sink;
        }

        /**
         * Creates a sink with the given image size settings.
         */
        private BufferedImageEncoder(int width,
                int height,
                int dpi,
                ResolutionUnit resolutionUnit,
                OutputStream stream) {
            super(stream);
            this.width = width;
            this.height = height;
            this.dpi = dpi;
            this.resolutionUnit = resolutionUnit;
        }

        // Creates a graphics context for next page, encoding pending output
        // first.
        @Override
        public Graphics2D beginPage(float pageWidth, float pageHeight) throws PDFreactorException {
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
            Exception ex = null;
            try {
                if (canAddPage()) {
                    // The count goes up before anything below can fail, so a page whose encoding
                    // or allocation throws is still counted.
                    pageCount++;

                    // Try to encode previous page, if any.
                    flushPendingImage();

                    // Allocate a new image for this page.
                    int imageType =
                            isBilevel()
                                    ? BufferedImage.TYPE_BYTE_BINARY
                                    : hasAlpha()
                                            ? BufferedImage.TYPE_INT_ARGB
                                            : isGrayscale()
                                                    ? BufferedImage.TYPE_BYTE_GRAY
                                                    : BufferedImage.TYPE_INT_RGB;
                    pendingImage = createBufferedImage(width,
                            height,
                            pageWidth,
                            pageHeight,
                            dpi,
                            resolutionUnit,
                            imageType);

                    // Prepare image for drawing.
                    Graphics2D graphics =
                            prepareGraphics(pendingImage,
                                    pageWidth,
                                    pageHeight,
                                    isBilevel(),
                                    !hasAlpha());
                    return graphics;
                }
            } catch (Exception e) {
                // Fall through...
                ex = e;
            }
            // This is reached either when canAddPage() is false, with no cause, or when a step
            // above threw, in which case its message is appended.
            throw new InternalException("cannot add page to image" + (ex != null ? " (" + ex.getMessage() + ")" : ""), ex);
        }

        @Override
        public boolean canAddPage() {
            // Only the first page is accepted unless the sink is compressed, because a
            // non-compressed sink writes a single image; TIFF compression modes allow a multi-page
            // sequence.
            return getPageCount() == 0 || isCompressed();
        }

        // Returns number of times beginPage() has been called.
        @Override
        public int getPageCount() {
            return pageCount;
        }

        @Override
        public void finish() throws PDFreactorException {
            flushPendingImage();
        }

        protected boolean hasAlpha() {
            return false;
        }

        protected boolean isBilevel() {
            return false;
        }

        // Returns whether grayscale rendering was requested.
        protected boolean isGrayscale() {
            return grayscale;
        }

        // Assigns the grayscale state.
        @Override
        public void setGrayscale(boolean grayscale) {
            this.grayscale = grayscale;
        }

        protected boolean isCompressed() {
            return false;
        }

        // Writes an image to output stream.
        protected abstract void writeImage(BufferedImage image, OutputStream stream) throws Exception;

        private void flushPendingImage() throws PDFreactorException {
            // A null pendingImage means nothing is pending, so calling finish() twice or before
            // any page writes nothing.
            if (pendingImage != null) {
                try {
                    writeImage(pendingImage, getStream());
                } catch (Exception e) {
                    throw new InternalException("cannot encode image"
                                                          + (e != null ? " (" + e.getMessage() + ")" : ""),
                            e);
                }
                // Release image.
                pendingImage = null;
            }
        }

        // Requested width / height of each image; below 1 if not given.
        private final int width;
        private final int height;
        // Requested resolution.
        private final int dpi;
        private final ResolutionUnit resolutionUnit;
        // Whether grayscale rendering was requested.
        private boolean grayscale = false;
        // Image buffer for most recently beginPage() call, or null.
        private BufferedImage pendingImage;
        // Number of pages handled via beginPage().
        private int pageCount = 0;
        // Horizontal/vertical size of most recent page.
        protected float pageWidth;
        protected float pageHeight;

        // Gets a buffered image for current page's drawing.
        private static final BufferedImage createBufferedImage(int width,
                int height,
                double pageWidth,
                double pageHeight,
                int dpi,
                ResolutionUnit resolutionUnit,
                int imageType) throws Exception {
            // Determine width / height.
            if (width < 1 && height < 1) {
                // Neither was specified: derive both from the page size.
                if (dpi > 0) {
                    // ...scaled by the given resolution.
                    double conversionFactor =
                            resolutionUnit == null ? 96.0 : resolutionUnit.getConversionFactor();
                    // For example, a page of 794 x 1123 at dpi 300 with factor 96 gives 794 * 300
                    // / 96 = 2481.25, which rounds to 2481, and 1123 * 300 / 96 = 3509.375, which
                    // rounds to 3509. A null unit is treated as factor 96.
                    width = (int)Math.round(pageWidth * dpi / conversionFactor);
                    height = (int)Math.round(pageHeight * dpi / conversionFactor);
                } else {
                    // ...use the page size as-is.
                    width = (int)Math.round(pageWidth);
                    height = (int)Math.round(pageHeight);
                }
            } else if (height < 1) {
                // Establish the missing value from the given one,
                // respecting the page's width:height ratio.
                height = (int)Math.round(width * pageHeight / pageWidth);
            } else if (width < 1) {
                width = (int)Math.round(height * pageWidth / pageHeight);
            }

            // Make a buffered image.
            BufferedImage img =
                    new BufferedImage(Math.max(1, width),
                            Math.max(1, height),
                            imageType);
            return img;
        }

        // Gets a Graphics2D handle for given image, configured in preparation
        // for page drawing.
        private static final Graphics2D prepareGraphics(BufferedImage image,
                double pageWidth,
                double pageHeight,
                boolean isBilevel,
                boolean hasSolidBackground)
                throws Exception {
            // Prepare graphics and scale page to image size.
            Graphics2D graphics = image.createGraphics();
            AwtUtils.applyQualityHints(graphics, isBilevel);

            // Set up initial drawing area of image size.
            int imageWidth = image.getWidth();
            int imageHeight = image.getHeight();
            // The clip covers the image in pixels and is set before scale() below, so it is not
            // affected by the page-to-image transform.
            graphics.setClip(0, 0, imageWidth, imageHeight);

            // If image lacks a transparent background, fill it fully with
            // white.
            if (hasSolidBackground) {
                // Make backround white by default.
                Color pageBackground = Color.WHITE;
                graphics.setBackground(pageBackground);
                // Initialize pixel matrix.
                graphics.setColor(pageBackground);
                graphics.clearRect(0, 0, imageWidth, imageHeight);
                graphics.fillRect(0, 0, imageWidth, imageHeight);
            }

            // Initialize drawing context.
            graphics.setColor(Color.BLACK);
            // After this, drawing uses page units. For example, a 794-unit-wide page on a
            // 2481-pixel image is scaled by about 3.125.
            graphics.scale(((double)imageWidth) / pageWidth, ((double)imageHeight) / pageHeight);
            return graphics;
        }

    }

    /**
     * Encodes images with some builtin Java image I/O formats, including JPEG,
     * plus 3rd party encoders if that library is available. PDF is never
     * valid for this class.
     */
    public static class ImageIOEncoder extends BufferedImageEncoder {

        // Creates a sink that encodes images with Java image I/O writers.
        // @param type One of the non-PDF enumeration members.
        public ImageIOEncoder(int width,
                int height,
                int dpi,
                ResolutionUnit resolutionUnit,
                OutputStream stream,
                OutputType type) {
            super(width,
                    height,
                    dpi,
                    resolutionUnit,
                    stream);
            // The alternate library is tried first for every format except BMP and the
            // non-dithered and dithered CCITT RLE variants, which go straight to the built-in
            // writers.
            boolean isAltLibrary = true;
            // This is the compression type name. It stays null for formats written without an
            // explicit compression setting.
            String name = null;
            switch (type) {
                case BMP:
                    isAltLibrary = false;
                    formatName = "bmp";
                    break;
                case JPEG:
                    formatName = "jpeg";
                    break;
                // The missing break is deliberate: the transparent PNG types set the flag and then
                // fall through to share the plain PNG settings.
                case PNG_TRANSPARENT:
                case PNG_TRANSPARENT_AI:
                    transparent = true;
                case PNG:
                case PNG_AI:
                    formatName = "png";
                    break;
                case GIF:
                    formatName = "gif";
                    break;
                case GIF_DITHERED:
                    formatName = "gif";
                    this.dithered = true;
                    displayName = "GIF (dithered)";
                    break;
                case TIFF_LZW:
                    formatName = "tiff";
                    name = "LZW";
                    compressed = true;
                    displayName = "TIFF (LZW)";
                    break;
                case TIFF_PACKBITS:
                    formatName = "tiff";
                    name = "PackBits";
                    compressed = true;
                    displayName = "TIFF (PackBits)";
                    break;
                case TIFF_UNCOMPRESSED:
                    formatName = "tiff";
                    name = "None";
                    compressed = true;
                    displayName = "TIFF (uncompressed)";
                    break;
                case TIFF_CCITT_1D:
                    formatName = "tiff";
                    name = "CCITT RLE";
                    compressed = true;
                    bilevel = true;
                    isAltLibrary = false;
                    displayName = "TIFF (CCITT RLE / 1D)";
                    break;
                case TIFF_CCITT_GROUP_3:
                    formatName = "tiff";
                    name = "CCITT T.4";
                    compressed = true;
                    bilevel = true;
                    displayName = "TIFF (CCITT T.4 / group 3)";
                    break;
                case TIFF_CCITT_GROUP_4:
                    formatName = "tiff";
                    name = "CCITT T.6";
                    compressed = true;
                    bilevel = true;
                    displayName = "TIFF (CCITT T.6 / group 4)";
                    break;
                case TIFF_CCITT_1D_DITHERED:
                    formatName = "tiff";
                    name = "CCITT RLE";
                    compressed = true;
                    dithered = true;
                    isAltLibrary = false;
                    displayName = "TIFF (CCITT RLE / 1D, dithered)";
                    break;
                case TIFF_CCITT_GROUP_3_DITHERED:
                    formatName = "tiff";
                    name = "CCITT T.4";
                    compressed = true;
                    dithered = true;
                    displayName = "TIFF (CCITT T.4 / group 3, dithered)";
                    break;
                case TIFF_CCITT_GROUP_4_DITHERED:
                    formatName = "tiff";
                    name = "CCITT T.6";
                    compressed = true;
                    dithered = true;
                    displayName = "TIFF (CCITT T.6 / group 4, dithered)";
                    break;
                default:
                    break;
            }

            // If an alternate encoder may be used, try loading it.
            if (isAltLibrary) {
                try {
                    // The class name is built from the format name. For example, "tiff" gives the
                    // package segment "tiff" and the class prefix "TIFF".
                    ImageWriterSpi writerSpi =
                            (ImageWriterSpi)Class
                                    .forName("com.twelvemonkeys.imageio.plugins."
                                                     + formatName.toLowerCase()
                                                     + "."
                                                     + formatName.toUpperCase()
                                                     + "ImageWriterSpi")
                                    .newInstance();
                    // Register with the default registry before creating the
                    // writer.
                    writerSpi.onRegistration(IIORegistry.getDefaultInstance(), ImageWriterSpi.class);
                    this.writer = writerSpi.createWriterInstance();
                } catch (Throwable e) {
                    // The class isn't present or couldn't be instantiated.
                    // Fall through...
                    this.writer = null;
                }
            }

            // If no alternate provider was used, search the builtin ones.
            if (this.writer == null) {
                try {
                    Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(formatName);
                    // This prefers a writer whose class name starts with "com.sun.imageio",
                    // skipping others such as the alternate library's. When the iterator runs out,
                    // next() throws and the catch below sets writer to null.
                    for (this.writer = writers.next(); this.writer != null; this.writer = writers.next()) {
                        // Try to avoid accidentally getting the twelvemonkey
                        // writer.
                        String writerClassName = writer.getClass().getName();
                        if (writerClassName.startsWith("com.sun.imageio")) {
                            // This seems to be one of the standard image I/O
                            // implementations.
                            // Keep it.
                            break;
                        }
                    }
                } catch (Throwable e) {
                    // The encoder is not available.
                    this.writer = null;
                }
            }

            // A null writer at this point means neither the alternate library nor a built-in
            // writer could be used, so construction fails instead of returning a sink that cannot
            // write.
            if (this.writer == null) {
                // No writer was found; a necessary library must be missing.
                throw newMissingLibraryException(formatName, name);
            }

            // The image writer is fetched, but it could still be lacking the
            // desired compression.
            if (name != null) {
                // Setting the compression type throws if the writer does not support that name.
                // This is reported as a missing library, so an unsupported compression fails at
                // construction rather than at write time.
                try {
                    writeParam = writer.getDefaultWriteParam();
                    writeParam.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
                    writeParam.setCompressionType(name);
                } catch (Exception e) {
                    throw newMissingLibraryException(formatName, name);
                }
            }
        }

        // Converts the image as requested, adds resolution metadata and
        // writes it.
        @Override
        protected void writeImage(BufferedImage image, OutputStream stream) throws Exception {
            // The output is bound once, to the first stream seen. Compressed (TIFF) sinks open a
            // write sequence so that later pages are added to the same file.
            if (!sequenceStarted) {
                writer.setOutput(new MemoryCacheImageOutputStream(stream));
                if (isCompressed()) {
                    writer.prepareWriteSequence(null);
                }
                sequenceStarted = true;
            }

            if (dithered) {
                // Dithered GIF and dithered CCITT are converted here, after drawing, rather than
                // through the image type chosen in beginPage().
                if (formatName.equals("gif")) {
                    image = ImageUtil2.convertWithNative(image);
                } else {
                    image = ImageUtil2.filterToRgb(image, true);
                }
            } else {
                // Quickly convert a color image to grayscale as post-process, if client requested that.
                if (isGrayscale() && image.getType() == BufferedImage.TYPE_INT_ARGB) {
                    // Process the image without using AWT classes. Just works since the image is ARGB.
                    int imageWidth = image.getWidth();
                    int imageHeight = image.getHeight();
                    for (int y = 0; y < imageHeight; y++) {
                        for (int x = 0; x < imageWidth; x++) {
                            int before = image.getRGB(x, y);
                            int red = (before >> 16) & 0xFF;
                            int green = (before >> 8) & 0xFF;
                            int blue = before & 0xFF;
                            // Average the three channels.
                            int unitGray = (red + green + blue) / 3;
                            int after = (unitGray << 16) | (unitGray << 8) | unitGray;
                            // Update image, keeping alpha.
                            image.setRGB(x, y, (before & 0xFF000000) | after);
                        }
                    }
                }
            }

            // Apply horizontal and vertical DPI to the image file if applicable.
            IIOMetadata metadata;
            double horizontalDpi;
            double verticalDpi;
            try {
                // Calculate the assumed horizontal/vertical resolutions.
                horizontalDpi = 96.0 * image.getWidth() / pageWidth;
                verticalDpi = 96.0 * image.getHeight() / pageHeight;
                if (formatName.equals("tiff")) {
                    String writerClassName = writer.getClass().getName();
                    if (writerClassName.startsWith("com.sun.imageio")) {
                        // Writer is the builtin TIFF writer.
                        final String metadataFormat = "javax_imageio_1.0";
                        IIOMetadataNode form = new IIOMetadataNode(metadataFormat);
                        IIOMetadataNode dim = new IIOMetadataNode("Dimension");
                        form.appendChild(dim);
                        IIOMetadataNode node = new IIOMetadataNode("HorizontalPixelSize");
                        // The standard metadata format takes pixel size in millimetres, so 300 dpi
                        // becomes 25.4 / 300, about 0.0847 mm.
                        node.setAttribute("value", NumberFormatter.formatDecimals(25.4 / horizontalDpi,
                                20));
                        dim.appendChild(node);
                        node = new IIOMetadataNode("VerticalPixelSize");
                        node.setAttribute("value", NumberFormatter.formatDecimals(25.4 / verticalDpi, 20));
                        dim.appendChild(node);
                        ImageTypeSpecifier type = new ImageTypeSpecifier(image);
                        metadata = writer.getDefaultImageMetadata(type, writeParam);
                        metadata.mergeTree(metadataFormat, form);
                    } else {
                        // Must be a 3rd party writer.
                        metadata = ImageUtil2.createMetadata(horizontalDpi, verticalDpi);
                    }
                } else if (formatName.equals("png")) {
                    final String metadataFormat = "javax_imageio_png_1.0";
                    IIOMetadataNode form = new IIOMetadataNode(metadataFormat);
                    IIOMetadataNode phyNode = new IIOMetadataNode("pHYs");
                    phyNode.setAttribute("unitSpecifier", "meter");
                    // Pixels per meter (0.0254 meters per inch).
                    phyNode.setAttribute("pixelsPerUnitXAxis", NumberFormatter.format2(horizontalDpi / 0.0254));
                    phyNode.setAttribute("pixelsPerUnitYAxis", NumberFormatter.format2(verticalDpi / 0.0254));
                    form.appendChild(phyNode);
                    ImageTypeSpecifier type = new ImageTypeSpecifier(image);
                    metadata = writer.getDefaultImageMetadata(type, writeParam);
                    // Assign the PNG settings to the file.
                    metadata.mergeTree(metadataFormat, form);
                } else if (formatName.equals("jpeg")) {
                    final String metadataFormat = "javax_imageio_jpeg_image_1.0";
                    ImageTypeSpecifier type = new ImageTypeSpecifier(image);
                    metadata = writer.getDefaultImageMetadata(type, writeParam);
                    final Node tree = metadata.getAsTree(metadataFormat);
                    Node next = tree.getFirstChild();
                    // These loops assume the default JPEG tree has a JPEGvariety node with an
                    // app0JFIF child. If either is absent, the walk reaches null and the catch
                    // below drops the metadata.
                    while (true) {
                        if (next.getNodeName().equals("JPEGvariety")) {
                            break;
                        }
                        next = next.getNextSibling();
                    }
                    next = next.getFirstChild();
                    while (true) {
                        if (next.getNodeName().equals("app0JFIF")) {
                            break;
                        }
                        next = next.getNextSibling();
                    }
                    ((Element)next).setAttribute("resUnits", "1");
                    ((Element)next).setAttribute("Xdensity", NumberFormatter.format2(horizontalDpi));
                    ((Element)next).setAttribute("Ydensity", NumberFormatter.format2(verticalDpi));
                    metadata.setFromTree(metadataFormat, tree);
                } else {
                    metadata = null;
                }
            } catch (Throwable e) {
                // DPI is not badly needed; drop it on the floor.
                metadata = null;
                e.printStackTrace(System.out);
            }
            try {
                IIOImage wrapped = new IIOImage(image, null, metadata);
                // Compressed sinks add to the sequence opened above. Other sinks write one
                // complete image to the stream.
                if (isCompressed()) {
                    writer.writeToSequence(wrapped, writeParam);
                } else {
                    writer.write(null, wrapped, writeParam);
                }
            } catch (Throwable e) {
                // Write errors are passed on to the caller.
                throw e;
            }
        }

        @Override
        public void finish() throws PDFreactorException {
            // Flush any pending image first.
            super.finish();
            // Also terminate the compressed sequence if any.
            if (isCompressed()) {
                try {
                    writer.endWriteSequence();
                } catch (IOException e) { // Fall through...
                }
            }

            // Flush pending output.
            if (writer.getOutput() instanceof ImageInputStream) {
                try {
                    ImageInputStream imageStream = (ImageInputStream)writer.getOutput();
                    imageStream.flush();
                } catch (IOException e) { // Fall through...
                }
            }
        }

        @Override
        public String getFormatName() {
            // Types that have no display name show the upper-cased format name, for example "PNG"
            // or "JPEG".
            return displayName != null ? displayName : formatName.toUpperCase();
        }

        // Whether media's background remains transparent.
        @Override
        protected boolean hasAlpha() {
            return transparent;
        }

        @Override
        protected boolean isBilevel() {
            return bilevel;
        }

        // By default false, but true for TIFF compression modes.
        @Override
        protected boolean isCompressed() {
            return compressed;
        }

        // Image writer used for encoding.
        private ImageWriter writer = null;
        // May apply compression to desired media encoding.
        private ImageWriteParam writeParam = null;
        // Name of java image I/O encoder.
        private String formatName = null;
        // Name of sink.
        private String displayName = null;
        // Whether media's background remains transparent.
        private boolean transparent = false;

        private boolean bilevel = false;
        private boolean dithered = false;
        // By default not, but true for TIFF compression modes.
        private boolean compressed = false;
        // Whether we started writing images to sink.
        private boolean sequenceStarted = false;

    }

    /**
     * Buffers encoded pages that use the same output format. This is a
     * generalization of the concept for 1 page, but for >1 case, it becomes
     * distinct from a <code>BufferedImageEncoder</code>.
     */
    public static class PageBufferSink extends ImageSink {

        public PageBufferSink(OutputType outputType,
                int width,
                int height,
                int dpi,
                ResolutionUnit resolutionUnit) {
            // This sink writes to no stream of its own. Each page is encoded into the shared
            // buffer, and the results are returned by getPages().
            super(null);

            this.outputType = outputType;
            this.width = width;
            this.height = height;
            this.dpi = dpi;
            this.resolutionUnit = resolutionUnit;
        }

        @Override
        public String getFormatName() {
            // This builds a throwaway encoder with no stream just to get its name. It runs the
            // writer lookup, so it can throw MissingLibraryException.
            return BufferedImageEncoder
                    .create(outputType,
                            width,
                            height,
                            dpi,
                            resolutionUnit,
                            null,
                            false)
                    .getFormatName();
        }

        @Override
        public Graphics2D beginPage(float pageWidth, float pageHeight) throws PDFreactorException {
            // Retire previous page.
            rotateEncoder();

            // Start new page.
            return encoder.beginPage(pageWidth, pageHeight);
        }

        @Override
        public boolean canAddPage() {
            // Always; this sink is never constrained.
            return true;
        }

        @Override
        public int getPageCount() {
            // This counts only stored pages, so the page in progress is not included until the
            // next beginPage() or finish().
            return pageData.size();
        }

        // Assigns the grayscale state, passed on to each page encoder.
        @Override
        public void setGrayscale(boolean grayscale) {
            // The value is applied when the next encoder is created; an encoder that is already
            // running keeps its earlier setting.
            this.grayscale = grayscale;
        }

        @Override
        public void finish() throws PDFreactorException {
            // Close out a final page.
            rotateEncoder();
        }

        // Encoded image files, one per page.
        public byte[][] getPages() {
            return pageData.toArray(new byte[0][]);
        }

        // Closes the current page (if possible) and starts a new one.
        private void rotateEncoder() throws PDFreactorException {
            // Retire previous page, by storing cached data.
            if (encoder != null) {
                // Close out previous page by finishing the encoder. This will
                // flush any pending output.
                encoder.finish();
                // toByteArray() is taken after encoder.finish(), so the stored bytes include the
                // writer's flushed output and end of sequence.
                pageData.add(buffer.toByteArray());
            }
            // Reset buffer. This has to happen after the above flush; otherwise
            // output would stream to wrong page.
            buffer.reset();
            // Start new page.
            encoder = BufferedImageEncoder.create(outputType,
                    width,
                    height,
                    dpi,
                    resolutionUnit,
                    buffer,
                    false);
            encoder.setGrayscale(grayscale);
        }

        // Whether grayscale rendering was requested.
        private boolean grayscale;
        private final OutputType outputType;
        private final int width;
        private final int height;
        private final int dpi;
        private final ResolutionUnit resolutionUnit;
        private final LinkedList<byte[]> pageData = new LinkedList<>();
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        private ImageSink encoder;

    }

    /**
     * Discard pages and do nothing.
     */
    public static class NullImageSink extends ImageSink {

        public NullImageSink(OutputStream stream) {
            super(stream);
        }

        @Override
        public String getFormatName() {
            return "simple";
        }

        // Returns null to signal that no graphics context is offered.
        @Override
        public Graphics2D beginPage(float pageWidth, float pageHeight) {
            // Callers must handle a null graphics context; canAddPage() already reports false for
            // this sink.
            return null;
        }

        // Never accept a page.
        @Override
        public boolean canAddPage() {
            return false;
        }

        // Never tracks a page.
        @Override
        public int getPageCount() {
            return 0;
        }

        @Override
        public void finish() {
            // Do nothing.
        }

        public OutputStream getOutput() {
            return getStream();
        }

        @Override
        public void setGrayscale(boolean grayscale) {
            // Do nothing.
        }

    }

    private static final MissingLibraryException newMissingLibraryException(String formatName,
            String compression) {
        // The compression name is added only when one was requested. For example: "Image format
        // TIFF (CCITT T.6) cannot be encoded."
        return new MissingLibraryException("Image format "
                                                   + formatName.toUpperCase()
                                                   + (compression == null ? "" : " ("
                                                                                 + compression
                                                                                 + ")")
                                                   + " cannot be encoded. "
                                                   + "Some formats require the latest version of Java or the 3rd party library TwelveMonkeys.");
    }

}
