/*
 * Decides whether raw image bytes can be embedded directly as a PDF image and, if so, wraps them
 * in an ImageBox. load first checks the JPEG/PNG signature and rejects data whose kind does not
 * match expectJpegOrPng, so one instance handles either JPEG/PNG or all other formats. It then
 * parses the bytes with Image.getInstance and rejects images that need a mask or whose color space
 * conflicts with the conformance output space. A null result means the image is not handled here.
 * The loader arrays from setLoaders are handed to every ImageBox, so until setLoaders runs they
 * are null.
 */
package com.dallator.pdfreactor.image;

import com.dallator.lowagie.text.Image;
import com.dallator.pdfreactor.color.ColorHelper;
import com.dallator.xml.core.color.ColorSpaces2;
import com.dallator.xml.core.view.layout.ViewRoot;
import com.dallator.xml.core.view.image.ImageContent;
import com.dallator.xml.core.view.image.ImageDecoder;
import com.dallator.xml.core.view.image.LoadedImage.LoadContext;

import java.net.URL;

public class ImageDataLoader implements ImageDecoder {

   private final boolean allowUrlSource;
   private ImageDecoder[] primaryLoaders;
   private ImageDecoder[] secondaryLoaders;
   private ImageDecoder[] fallbackLoaders;
   private final boolean expectJpegOrPng;
   private final boolean embedOriginal;

   public ImageDataLoader(boolean allowUrlSource, boolean expectJpegOrPng, boolean embedOriginal) {
      this.allowUrlSource = allowUrlSource;
      this.expectJpegOrPng = expectJpegOrPng;
      this.embedOriginal = embedOriginal;
   }

   @Override
   public ImageContent load(final URL imageSource,
                            final byte[] data,
                            final ViewRoot renderContext,
                            LoadContext context) {
      try {
         // JPEG is detected by its two-byte FF D8 start and PNG by its eight-byte signature. Empty
         // or truncated arrays, such as three bytes starting 89 50 4E, throw on indexing and end
         // as null in the catch.
         final boolean isJpgOrPng = (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8 || // JPG
                                    ((data[0] & 0xFF) == 0x89 && (data[1] & 0xFF) == 0x50 && (data[2] & 0xFF) == 0x4E && (
                                          data[3] & 0xFF) == 0x47 && (data[4] & 0xFF) == 0x0D && (data[5] & 0xFF) == 0x0A
                                    && (data[6] & 0xFF) == 0x1A && (data[7] & 0xFF) == 0x0A); // PNG
         // With expectJpegOrPng true only JPEG/PNG data passes; with it false only other formats
         // do.
         if (expectJpegOrPng != isJpgOrPng) {
            return null;
         }

         final Image image = Image.getInstance(data);
         if (image == null) {
            return null;
         }
         // color spaces: 1 gray, 3 RGB, 4 CMYK; under conformance non-gray images must match the output color space
         if (ColorHelper.isColorSpaceEnabled(ColorHelper.getConformance(renderContext)) && image.getColorspace() != 1
             && (image.getColorspace() != 3
                 && renderContext.getColorContext().getOptions().getOutputSpace() == ColorSpaces2.ColorSpaceType.SRGB
                 || image.getColorspace() != 4
                 && renderContext.getColorContext().getOptions().getOutputSpace() == ColorSpaces2.ColorSpaceType.CMYK)
             || ColorHelper.isImageMaskApplicableFor(image, renderContext)) {
            // For example, with color spaces enabled, a CMYK image (4) under sRGB output is
            // rejected, a gray image (1) passes the color-space test, and any image that needs a
            // mask is rejected.
            return null;
         }
         // The URL is marked usable as a source only when URL sources are allowed and a URL is
         // actually known.
         return new ImageBox(allowUrlSource && imageSource != null,
                             imageSource, data, image, renderContext,
                             primaryLoaders, secondaryLoaders, fallbackLoaders, false, embedOriginal);
      } catch (final Exception ignored) {
         // Any parsing or checking failure becomes null without logging.
         return null;
      }
   }

   public void setLoaders(ImageDecoder[] primaryLoaders, ImageDecoder[] secondaryLoaders, ImageDecoder[] fallbackLoaders) {
      this.primaryLoaders = primaryLoaders;
      this.secondaryLoaders = secondaryLoaders;
      this.fallbackLoaders = fallbackLoaders;
   }

}
