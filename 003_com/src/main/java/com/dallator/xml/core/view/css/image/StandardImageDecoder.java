package com.dallator.xml.core.view.css.image;

import com.dallator.util.awt.AwtUtils;
import com.dallator.util.awt.ImageUtil2;
import com.dallator.xml.core.view.css.ViewRoot;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.awt.image.ImageProducer;
import java.net.URL;

import javax.imageio.ImageReader;

/**
 * ImageDecoder implementation that can decode file formats supported by the Java
 * Image I/O API.
 *
 * @see Image
 *
 */
public class StandardImageDecoder implements ImageDecoder {

  /**
   * The mode defines the behavior of the decoder. GUI converts the decoded
   * image into a compatible image for display. PDF is passed on to the image
   * reader when reading the image.
   */
  public enum OutputMode {GUI, IMAGE, PDF, SERIALIZATION};

  private final OutputMode mode;
  private final RasterImage.RasterImageFactory context;

  /**
   * Creates a new instance of StandardImageDecoder.
   *
   * @param mode    the mode defines the behavior of the decoder
   * @param context the object for producing the LoadedImage
   */
  public StandardImageDecoder(OutputMode mode, RasterImage.RasterImageFactory context) {
    this.mode = mode;
    this.context = context;
  }

  /**
   * Decodes the image located at the given URL. The supported file formats
   * depend on the Java Image I/O API. The resulting image is passed to the
   * context that had been provided in the constructor.
   *
   * @param url         the origin of the (already downloaded) image data
   * @param data        the (downloaded) image data
   * @param loadContext the current load context
   * @param infoSink    for reporting the image size in advance, prior to
   *                    decoding the image; may be null
   * @return the possibly still incomplete LoadedImage, or null if image
   * decoding failed
   */
  @Override
  public synchronized LoadedImage decode(URL url, byte[] data, ViewRoot loadContext, LazyImage.ImageInfoSink infoSink) {
    try {
      java.awt.Image image;
      // A null reader skips the early size report; the getWidth(0) calls below then throw and the
      // catch turns that into a null result.
      ImageReader reader = ImageUtil2.createReader(data);
      if (reader != null && infoSink != null) {
        infoSink.setImageInfo(reader.getWidth(0), reader.getHeight(0), true, true, false, false);
      }

      // In remote mode no pixels are decoded; only the first image's dimensions are passed on.
      if (context.isRemote()) {
        // return size information only
        image = new PlaceholderImage(reader.getWidth(0), reader.getHeight(0));
      } else {
        // The flag is true only in PDF mode; GUI mode then copies the result into a
        // display-compatible image.
        BufferedImage bufferedImage = ImageUtil2.readImageWithReader(reader, data, mode == OutputMode.PDF);
        if (mode == OutputMode.GUI) {
          bufferedImage = AwtUtils.copyToCompatibleImage(bufferedImage);
        }
        image = bufferedImage;
      }
      return context.create(image, url);
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Carries only a width and height; it has no pixel source and no graphics, so it must never be
   * drawn.
   */
  private static final class PlaceholderImage extends java.awt.Image {

    private final int width;
    private final int height;

    public PlaceholderImage(int width, int height) {
      this.width = width;
      this.height = height;
    }

    @Override
    public int getWidth(ImageObserver observer) {
      return width;
    }

    @Override
    public int getHeight(ImageObserver observer) {
      return height;
    }

    @Override
    public ImageProducer getSource() {
      return null;
    }

    @Override
    public Graphics getGraphics() {
      return null;
    }

    @Override
    public Object getProperty(String name, ImageObserver observer) {
      return null;
    }
  }
}
