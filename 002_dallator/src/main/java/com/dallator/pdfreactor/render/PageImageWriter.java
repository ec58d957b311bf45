/*
 * Renders document pages into encoded raster images. beginPage hands out a Graphics2D for a fresh
 * BufferedImage, scaled from page units to image pixels. That image is encoded into the writer's
 * buffer when the next page begins or finish is called, and getBytes then returns the result.
 * createWriter maps an integer type code to a writer that encodes through ImageIO or the Imaging
 * library. MultiPageWriter gives each page its own single-page writer and keeps one encoded image
 * per page; finish must come before reading bytes or the last page is not included.
 */
package com.dallator.pdfreactor.render;

import com.dallator.apache.commons.imaging.ImageFormats;
import com.dallator.apache.commons.imaging.Imaging;
import com.dallator.pdfreactor.Exceptions.InternalException;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * An interface for classes which can create various image formats.
 */
public interface PageImageWriter {

  /**
   * Base for single-image writers: it holds the target size, the image of the page being drawn and
   * the buffer that encoded pages go into. Its constructor is private, so every subclass has to be
   * nested in this interface.
   */
  public static abstract class AbstractImageWriter implements
      PageImageWriter {

    /**
     * Type codes 1 to 13 select a writer and any other code yields null; forceMultiPage wraps the
     * type in MultiPageWriter, which calls this method again with false for each page.
     */
    public static PageImageWriter createWriter(int imageType, int width, int height, boolean forceMultiPage) {
      if (forceMultiPage) {
        return new MultiPageWriter(imageType, width, height);
      }
      else {
        switch (imageType) {
          case 1:
            return new JpegWriter(width, height);
          case 2:
            return new PngWriter(width, height);
          case 3:
            return new TransparentPngWriter(width, height);
          case 4:
            return new BmpWriter(width, height);
          case 5:
            return new GifWriter(width, height);
          case 6:
            return new ApachePngWriter(width, height);
          case 7:
            return new ApacheTransparentPngWriter(width, height);
          case 8:
            return new TiffLzwWriter(width, height);
          case 9:
            return new TiffPackBitsWriter(width, height);
          case 10:
            return new TiffUncompressedWriter(width, height);
          case 11:
            return new CcittFax1dWriter(width, height);
          case 12:
            return new CcittGroup3Writer(width, height);
          case 13:
            return new CcittGroup4Writer(width, height);
          default:
            return null;
        }
      }
    }

    /**
     * Requested image size in pixels; a value below 1 is derived from the page size in
     * createBufferedImage.
     */
    private final int width;
    private final int height;


    private final ByteArrayOutputStream encodedBuffer = new ByteArrayOutputStream();
    /**
     * Image of the page currently being drawn and not yet encoded; null before the first page and
     * after each flush.
     */
    private BufferedImage pendingImage;
    /**
     * Counts beginPage calls that passed canAcceptPage, raised before the image is created.
     */
    private int pageCount = 0;


    private AbstractImageWriter(int width, int height) {
      this.width = width;
      this.height = height;
    }

    @Override
    public Graphics2D beginPage(int pageWidth, int pageHeight)
        throws PDFreactorException {
      // If canAcceptPage is false nothing is tried and control falls through to the throw with no
      // cause; a failure while flushing or creating the image becomes the cause.
      Exception e = null;
      try {
        if (canAcceptPage()) {
          pageCount++;
          // The previous page must be encoded before pendingImage is replaced, or its drawing
          // would be lost.
          flushPendingImage();
          pendingImage = createBufferedImage(width, height, pageWidth, pageHeight, isTransparent());
          // Opaque writers get a white page background; transparent ones keep the image's initial
          // fully transparent pixels.
          return createGraphics(pendingImage, pageWidth, pageHeight,
              isAntialiasDisabled(), !isTransparent());
        }
      }
      catch (Exception e2) {
        e = e2;
      }

      throw new InternalException("cannot add page to image"
          + (e != null ? " (" + e.getMessage() + ")" : ""), e);
    }

    @Override
    public boolean canAcceptPage() {
      // The first page is always accepted; later ones only where allowsMultiplePages is true,
      // which no writer in this interface returns.
      return getPageCount() == 0 || allowsMultiplePages();
    }

    @Override
    public int getPageCount() {
      return pageCount;
    }

    @Override
    public void finish() throws PDFreactorException {
      // Encodes the last drawn page; a second call finds pendingImage null and writes nothing.
      flushPendingImage();
    }

    @Override
    public byte[] getBytes() {
      // Every page encoded so far is written into the same buffer one after another, so several
      // pages would give back-to-back complete images, not one multi-page file; each writer here
      // therefore takes a single page.
      return encodedBuffer.toByteArray();
    }

    protected boolean isTransparent() {
      return false;
    }

    protected boolean isAntialiasDisabled() {
      return false;
    }

    protected boolean allowsMultiplePages() {
      return false;
    }

    /**
     * Encodes one page image and appends it to target; any exception is wrapped by
     * flushPendingImage.
     */
    protected abstract void writeImage(BufferedImage image, ByteArrayOutputStream target) throws Exception;

    private void flushPendingImage() throws PDFreactorException {
      if (pendingImage != null) {
        try {
          writeImage(pendingImage, encodedBuffer);
        }
        catch (Exception e) {
          throw new InternalException("cannot encode image"
              + (e != null ? " (" + e.getMessage() + ")" : ""), e);
        }
        // Cleared only after a successful encode; on failure the image stays pending.
        pendingImage = null;
      }
    }

    private static final BufferedImage createBufferedImage(int imageWidth, int imageHeight, int pageWidth, int pageHeight, boolean isTransparent) throws Exception {
      // Sizes below 1 mean "derive": with both missing the page size is used, and with one missing
      // it follows the page aspect ratio. For width 800, height 0 and a 595 by 842 page, height =
      // round(800 * 842 / 595) = 1132.
      if (imageWidth < 1 && imageHeight < 1) {
        imageWidth = pageWidth;
        imageHeight = pageHeight;
      }
      else if (imageHeight < 1) {
        imageHeight = (int) Math.round(imageWidth * ((double) pageHeight / (double) pageWidth));
      }
      else if (imageWidth < 1) {
        imageWidth = (int) Math.round(imageHeight * ((double) pageWidth / (double) pageHeight));
      }
      // ABGR keeps an alpha channel for transparent output; BGR has none.
      return new BufferedImage(imageWidth,
          imageHeight,
          isTransparent ? BufferedImage.TYPE_4BYTE_ABGR : BufferedImage.TYPE_3BYTE_BGR);

    }

    /**
     * Sets quality rendering hints throughout; disableAntialias switches antialiasing of both
     * shapes and text.
     */
    private static final Graphics2D createGraphics(BufferedImage image, int pageWidth, int pageHeight, boolean disableAntialias, boolean usePageBackground)
        throws Exception {
      Graphics2D g = image.createGraphics();

      g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION,
          RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
      g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
          RenderingHints.VALUE_COLOR_RENDER_QUALITY);
      g.setRenderingHint(RenderingHints.KEY_RENDERING,
          RenderingHints.VALUE_RENDER_QUALITY);
      g.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
          RenderingHints.VALUE_INTERPOLATION_BICUBIC);
      g.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL,
          RenderingHints.VALUE_STROKE_PURE);
      g.setRenderingHint(RenderingHints.KEY_DITHERING,
          RenderingHints.VALUE_DITHER_DISABLE);
      g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
          RenderingHints.VALUE_FRACTIONALMETRICS_ON);
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          disableAntialias ? RenderingHints.VALUE_ANTIALIAS_OFF
              : RenderingHints.VALUE_ANTIALIAS_ON);
      g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
          disableAntialias ? RenderingHints.VALUE_TEXT_ANTIALIAS_OFF
              : RenderingHints.VALUE_TEXT_ANTIALIAS_ON);

      int w = image.getWidth();
      int h = image.getHeight();
      // A new BufferedImage starts with all-zero pixels, which are black in BGR, so opaque pages
      // are painted white first.
      g.setClip(0, 0, w, h);
      if (usePageBackground) {
        Color bg = Color.WHITE;
        g.setBackground(bg);
        g.setColor(bg);
        g.clearRect(0, 0, w, h);
        g.fillRect(0, 0, w, h);
      }
      g.setColor(Color.BLACK);
      // Maps page units onto image pixels: a 595-unit-wide page drawn into 800 pixels scales x by
      // about 1.345; when one side was derived, the two factors differ only by rounding.
      g.scale((float)w / (float)pageWidth, (float)h / (float)pageHeight);
      return g;
    }
  }

  /**
   * Encodes through javax.imageio using the format name from getImageIOFormat.
   */
  public static abstract class ImageIOWriter extends AbstractImageWriter {

    @Override
    protected void writeImage(BufferedImage image, ByteArrayOutputStream target) throws Exception {
      ImageIO.write(image, getImageIOFormat(), target);
    }

    public ImageIOWriter(int width, int height) {
      super(width, height);
    }

    protected abstract String getImageIOFormat();
  }

  /**
   * Classes nested in an interface are implicitly public and static, so createWriter can build
   * these writers without any enclosing instance.
   */
  class JpegWriter extends ImageIOWriter {

    public JpegWriter(int width, int height) {
      super(width, height);
    }

    @Override
    public String getFormatName() {
      return "JPEG";
    }

    @Override
    protected String getImageIOFormat() {
      return "JPEG";
    }
  }

  class PngWriter extends ImageIOWriter {

    public PngWriter(int width, int height) {
      super(width, height);
    }

    @Override
    public String getFormatName() {
      return "PNG";
    }

    @Override
    protected String getImageIOFormat() {
      return "PNG";
    }

  }


  class TransparentPngWriter extends PngWriter {

    public TransparentPngWriter(int width, int height) {
      super(width, height);
    }

    @Override
    public String getFormatName() {
      return "PNG (transparent)";
    }


    @Override
    protected boolean isTransparent() {
      return true;
    }
  }


  /**
   * Encodes through the Imaging library; subclasses choose the format and may pass encoder
   * parameters, none by default.
   */
  public static abstract class ApacheImageWriter extends AbstractImageWriter {

    @Override
    protected void writeImage(BufferedImage image, ByteArrayOutputStream target) throws Exception {
      Imaging.writeImage(image,
          target,
          getImagingFormat(),
          getImagingParams());
    }

    protected abstract ImageFormats getImagingFormat();

    protected Map<String, Object> getImagingParams() {
      return null;
    }

    public ApacheImageWriter(int width, int height) {
      super(width, height);
    }
  }

  class BmpWriter extends ApacheImageWriter {

    public BmpWriter(int width, int height) {
      super(width, height);
    }

    @Override
    public String getFormatName() {
      return "BMP";
    }

    @Override
    protected ImageFormats getImagingFormat() {
      return ImageFormats.BMP;
    }
  }

  class GifWriter extends ApacheImageWriter {

    public GifWriter(int width, int height) {
      super(width, height);
    }

    @Override
    public String getFormatName() {
      return "GIF";
    }

    @Override
    protected ImageFormats getImagingFormat() {
      return ImageFormats.GIF;
    }
  }

  class ApachePngWriter extends ApacheImageWriter {

    public ApachePngWriter(int width, int height) {
      super(width, height);
    }

    @Override
    public String getFormatName() {
      return "PNG (Apache)";
    }

    @Override
    protected ImageFormats getImagingFormat() {
      return ImageFormats.PNG;
    }
  }

  class ApacheTransparentPngWriter extends ApachePngWriter {

    public ApacheTransparentPngWriter(int width, int height) {
      super(width, height);
    }

    @Override
    public String getFormatName() {
      return "PNG (transparent, Apache)";
    }


    @Override
    protected boolean isTransparent() {
      return true;
    }
  }

  /**
   * TIFF output whose compression each subclass picks through getCompressionCode; it still holds
   * one page per writer.
   */
  public static abstract class TiffWriter extends ApacheImageWriter {

    public TiffWriter(int width, int height) {
      super(width, height);
    }

    @Override
    protected boolean allowsMultiplePages() {
      return false;
    }

    @Override
    protected ImageFormats getImagingFormat() {
      return ImageFormats.TIFF;
    }


    @Override
    protected Map<String, Object> getImagingParams() {
      // The compression code goes to the encoder under the "COMPRESSION" key, in a mutable HashMap
      // copy of the singleton map.
      HashMap<String, Object> params = new HashMap<String, Object>(Collections.singletonMap("COMPRESSION", getCompressionCode()));
      return params;
    }

    protected abstract int getCompressionCode();
  }

  class TiffLzwWriter extends TiffWriter {

    public TiffLzwWriter(int width, int height) {
      super(width, height);
    }

    @Override
    public String getFormatName() {
      return "TIFF (LZW)";
    }

    @Override
    protected int getCompressionCode() {
      return 5;
    }
  }

  class TiffPackBitsWriter extends TiffWriter {

    public TiffPackBitsWriter(int width, int height) {
      super(width, height);
    }

    @Override
    public String getFormatName() {
      return "TIFF (PackBits)";
    }

    @Override
    protected int getCompressionCode() {
      return 32773;
    }
  }

  class TiffUncompressedWriter extends TiffWriter {

    public TiffUncompressedWriter(int width, int height) {
      super(width, height);
    }

    @Override
    public String getFormatName() {
      return "TIFF (uncompressed)";
    }

    @Override
    protected int getCompressionCode() {
      return 1;
    }
  }

  /**
   * These TIFF variants draw without antialiasing, so shapes and text get no blended edge pixels.
   */
  public static abstract class TiffCcittWriter extends TiffWriter {

    public TiffCcittWriter(int width, int height) {
      super(width, height);
    }

    @Override
    protected boolean isAntialiasDisabled() {
      return true;
    }
  }

  class CcittFax1dWriter extends TiffCcittWriter {

    public CcittFax1dWriter(int width, int height) {
      super(width, height);
    }

    @Override
    public String getFormatName() {
      return "TIFF (CCITT 1D)";
    }

    @Override
    protected int getCompressionCode() {
      return 2;
    }
  }

  class CcittGroup3Writer extends TiffCcittWriter {

    public CcittGroup3Writer(int width, int height) {
      super(width, height);
    }

    @Override
    public String getFormatName() {
      return "TIFF (CCITT group 3)";
    }

    @Override
    protected int getCompressionCode() {
      return 3;
    }
  }

  class CcittGroup4Writer extends TiffCcittWriter {

    public CcittGroup4Writer(int width, int height) {
      super(width, height);
    }

    @Override
    public String getFormatName() {
      return "TIFF (CCITT group 4)";
    }

    @Override
    protected int getCompressionCode() {
      return 4;
    }
  }

  /**
   * Accepts any number of pages by giving each one a fresh single-page writer of the same type and
   * size, and keeps each page's encoded bytes in page order.
   */
  class MultiPageWriter implements PageImageWriter {

    private final int type;
    private final int width;
    private final int height;

    private final LinkedList<byte[]> pageData = new LinkedList<byte[]>();
    private PageImageWriter currentWriter;

    public MultiPageWriter(int type, int width, int height) {
      this.type = type;
      this.width = width;
      this.height = height;
    }

    @Override
    public String getFormatName() {
      // Creates a throwaway writer only to read its name.
      return AbstractImageWriter.createWriter(type, width, height, false).getFormatName();
    }

    /**
     * The parameters here are page dimensions and shadow the image size fields; flushCurrent first
     * stores the previous page's bytes, then the new writer takes this page.
     */
    @Override
    public Graphics2D beginPage(int width, int height)
        throws PDFreactorException {
      flushCurrent();
      return currentWriter.beginPage(width, height);
    }

    @Override
    public boolean canAcceptPage() {
      return true;
    }

    @Override
    public int getPageCount() {
      // Counts only stored pages; the page being drawn is counted after the next beginPage or
      // finish.
      return pageData.size();
    }

    @Override
    public void finish() throws PDFreactorException {
      flushCurrent();
    }

    @Override
    public byte[] getBytes() {
      // No single byte array exists for several pages; results are read through getPageData.
      return null;
    }

    public byte[][] getPageData() {
      return pageData.toArray(new byte[0][]);
    }


    private void flushCurrent() throws PDFreactorException {
      if (currentWriter != null) {
        currentWriter.finish();
        pageData.add(currentWriter.getBytes());
      }
      // A new writer is created even when called from finish; it stays unused unless another page
      // begins.
      currentWriter = AbstractImageWriter.createWriter(type, width, height, false);
    }
  }


  /**
   * Accepts no pages and draws nothing; getBytes returns whatever was last passed to setData, or
   * null until then.
   */
  class DummyImageWriter implements PageImageWriter {

    private byte[] data;

    @Override
    public String getFormatName() {
      return "dummy";
    }

    @Override
    public Graphics2D beginPage(int width, int height) {
      return null;
    }

    @Override
    public boolean canAcceptPage() {
      return false;
    }

    @Override
    public int getPageCount() {
      return 0;
    }

    @Override
    public void finish() {
    }

    @Override
    public byte[] getBytes() {
      return data;
    }

    public void setData(byte[] data) {
      this.data = data;
    }

  }

  /**
   * Returns a human readable name for the image format.
   *
   * @return a human readable name
   */
  String getFormatName();

  /**
   * Begins a new page which is about to be rendered with the given
   * page dimensions.
   *
   * @param width  the width of the new page
   * @param height the height of the new page
   * @return a <code>Graphics2D</code> instance for the new page
   */
  Graphics2D beginPage(int width, int height) throws PDFreactorException;

  /**
   * Checks whether an additional page can be accepted by this
   * <code>PageImageWriter</code>.
   *
   * @return <code>true</code> if a new page can be accepted,
   *         <code>false</code> otherwise
   */
  boolean canAcceptPage();

  /**
   * Returns the current page count.
   *
   * @return the page count
   */
  int getPageCount();


  /**
   * Encodes any page still being drawn; call it before getBytes, otherwise the last page is not
   * included.
   */
  void finish() throws PDFreactorException;


  /**
   * Encoded output of all flushed pages; MultiPageWriter returns null here and offers getPageData
   * instead.
   */
  byte[] getBytes();



}
