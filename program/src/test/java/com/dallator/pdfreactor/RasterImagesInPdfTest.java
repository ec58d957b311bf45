package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Raster images in the PDF: drawn at their own size and with their own colours. */
class RasterImagesInPdfTest {

  /** A red 40x30 image in the given format, as a data URI. */
  private static String redImage(String format) throws Exception {
    BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = red.createGraphics();
    g.setColor(Color.RED);
    g.fillRect(0, 0, 40, 30);
    g.dispose();
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    ImageIO.write(red, format, data);
    return "data:image/" + format + ";base64," + Base64.getEncoder().encodeToString(data.toByteArray());
  }

  /** The number of red pixels along the row at y of the first page, rendered at 1 pixel a point. */
  private static int redPixels(String html, int y) throws Exception {
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)))) {
      BufferedImage page = new PDFRenderer(document).renderImage(0, 1f);
      int count = 0;
      for (int x = 0; x < page.getWidth(); x++) {
        Color c = new Color(page.getRGB(x, y));
        count += c.getRed() > 200 && c.getGreen() < 80 ? 1 : 0;
      }
      return count;
    }
  }

  @Test
  void aBackgroundImageWithoutBackgroundSizeKeepsItsOwnSize() throws Exception {
    // 40px are 30pt; drawn as contain it filled the box's height and was 200pt wide
    assertEquals(30, redPixels("<body style='margin:0'><div style='width:300px; height:200px; background:url("
        + redImage("png") + ") no-repeat'></div></body>", 10), 1);
  }

  @Test
  void aBackgroundImagePaintedAfterAPixelatedImageIsDrawn() throws Exception {
    // the positioned box is painted after the image, whose resampling settings cleared its background
    assertEquals(30, redPixels("<body style='margin:0'><div style='position:relative; width:300px; height:100px;"
        + " background:url(" + redImage("png") + ") no-repeat'></div><img style='image-rendering:pixelated' src='"
        + redImage("gif") + "'></body>", 10), 1);
  }

  @Test
  void aGifImageIsDrawnWithItsColours() throws Exception {
    // it was embedded as a black image under a mask that hid all of it
    assertEquals(30, redPixels("<body style='margin:0'><img src='" + redImage("gif") + "'></body>", 10), 1);
  }
}
