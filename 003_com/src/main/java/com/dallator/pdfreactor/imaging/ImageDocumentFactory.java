/*
 * Turns image bytes into a CachedImage, or returns null when the data fails the header test, the
 * colour-space test or the convertibility test. The three delegate arrays given to setDelegates
 * are passed to every CachedImage built after that call, and they are null until it is made.
 */
package com.dallator.pdfreactor.imaging;

import com.dallator.lowagie.text.Image;
import com.dallator.pdfreactor.support.PdfColorConverter;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.image.ImageDecoder;
import com.dallator.xml.core.view.css.image.LazyImage;
import com.dallator.xml.core.view.css.image.LoadedImage;

import java.net.URL;

public class ImageDocumentFactory implements ImageDecoder {
  private ImageDecoder[] primaryDelegates;
  private ImageDecoder[] secondaryDelegates;
  private ImageDecoder[] tertiaryDelegates;
  private final boolean passthroughImages;
  /**
   * When true, only data whose header matches one of the two tested byte patterns is accepted;
   * when false, only data that matches neither is accepted.
   */
  private final boolean rasterCheck;

  public ImageDocumentFactory(boolean passthroughImages, boolean rasterCheck) {
    this.passthroughImages = passthroughImages;
    this.rasterCheck = rasterCheck;
  }

  @Override
  public LoadedImage decode(URL imageSource, byte[] data, ViewRoot context, LazyImage.ImageInfoSink imageInfoSink) {
    try {
      // Matches either the first two bytes of one pattern or the first eight bytes of another.
      // Data too short for the test throws, and the catch below turns that into null.
      boolean isRasterImage = ((data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8) ||
          ((data[0] & 0xFF) == 0x89 && (data[1] & 0xFF) == 0x50 &&
              (data[2] & 0xFF) == 0x4E && (data[3] & 0xFF) == 0x47 &&
              (data[4] & 0xFF) == 0x0D && (data[5] & 0xFF) == 0x0A &&
              (data[6] & 0xFF) == 0x1A && (data[7] & 0xFF) == 0x0A);


      // check header
      if (rasterCheck != isRasterImage) {
        return null;
      }

      Image image = Image.getInstance(data);
      if (image == null) {
        return null;
      }

      // With ICC on and a colour space other than 1, mode 0 accepts only colour space 3 and mode 1
      // accepts only colour space 4; any other mode accepts every colour space.
      if (context.getColorConverter().isIccEnabled() && (image.getColorspace() != 1)) {
        // CMYK image is only allowed in CMYK mode
        if (image.getColorspace() != 3 && context.getColorConverter().getColorMode() == 0) {
          return null;
          // RGB image is only allowed in RGB mode
        } else if (image.getColorspace() != 4 && context.getColorConverter().getColorMode() == 1) {
          return null;
        }
      }
      if (PdfColorConverter.isConvertibleImageIn(image, context)) {
        return null;
      }

      return new CachedImage(
          passthroughImages, imageSource, image, context,
          primaryDelegates, secondaryDelegates, tertiaryDelegates);

    } catch (Exception e) {
    }
    return null;
  }

  public void setDelegates(ImageDecoder[] primaryDelegates, ImageDecoder[] secondaryDelegates, ImageDecoder[] tertiaryDelegates) {
    this.primaryDelegates = primaryDelegates;
    this.secondaryDelegates = secondaryDelegates;
    this.tertiaryDelegates = tertiaryDelegates;
  }
}
