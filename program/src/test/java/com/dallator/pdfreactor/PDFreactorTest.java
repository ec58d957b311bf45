package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;
import com.dallator.pdfreactor.Exceptions.InvalidConfigurationException;
import com.dallator.pdfreactor.Exceptions.InvalidResourceException;
import com.dallator.pdfreactor.Exceptions.PDFreactorException;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The library API converts an inline HTML document to PDF and to an image (without a key: evaluation mode). */
class PDFreactorTest {

  private static final String HTML = "<html><head><title>T</title></head><body><p>Hello</p></body></html>";

  @Test
  void convertsInlineHtmlToPdf() throws Exception {
    byte[] pdf = new PDFreactor().convertAsBinary(new Configuration().setDocument(HTML));
    assertTrue(new String(pdf, 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    try (PDDocument document = Loader.loadPDF(pdf)) {
      assertTrue(new PDFTextStripper().getText(document).contains("Hello"));
      // the default page is A4 in points (595 x 842)
      assertEquals(595, document.getPage(0).getMediaBox().getWidth(), 1);
    }

    Result result = new PDFreactor().convert(new Configuration().setDocument(HTML));
    assertTrue(new String(result.getDocument(), 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF"));
    assertTrue(result.getNumberOfPages() >= 1);
    assertNotNull(result.getLog());
  }

  @Test
  void convertsInlineHtmlToPng() throws Exception {
    Configuration config = new Configuration().setDocument(HTML)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));
    assertNotNull(image);
    // one A4 page at 96 dpi
    assertEquals(794, image.getWidth(), 1);
  }

  /** The image's stream is ended with the conversion: no finalizer flushes the caller's stream later. */
  @Test
  void pngConversionTouchesNoStreamAfterItReturns() throws Exception {
    boolean[] done = {false};
    boolean[] touchedAfter = {false};
    ByteArrayOutputStream out = new ByteArrayOutputStream() {
      @Override
      public void flush() {
        touchedAfter[0] |= done[0];
      }
    };
    new PDFreactor().convertAsBinary(new Configuration().setDocument(HTML)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG)), out);
    done[0] = true;
    assertNotNull(ImageIO.read(new ByteArrayInputStream(out.toByteArray())));
    for (int i = 0; i < 5 && !touchedAfter[0]; i++) {
      System.gc();
      System.runFinalization();
    }
    assertFalse(touchedAfter[0], "the stream was flushed after the conversion returned");
  }

  /** An image that cannot be written to the caller's stream (e.g. a full disk) fails the conversion. */
  @Test
  void pngIntoAFailingStreamThrows() {
    OutputStream out = new OutputStream() {
      @Override
      public void write(int b) throws IOException {
        throw new IOException("disk full");
      }
    };
    assertThrows(PDFreactorException.class, () -> new PDFreactor().convertAsBinary(new Configuration().setDocument(HTML)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG)), out));
  }

  /** hard-light chooses multiply or screen by the source colour, overlay by the backdrop (Compositing 1, 10.1). */
  @Test
  void hardLightAndOverlayChooseByTheirOwnColour() throws Exception {
    String html = "<html><head><style>@page { size: 200px 200px; margin: 0 } body { margin: 0 }</style></head>"
        + "<body><div style='background: rgb(204,204,204); height: 200px'>"
        + "<div style='background: rgb(51,51,51); height: 100px; mix-blend-mode: hard-light'></div>"
        + "<div style='background: rgb(51,51,51); height: 100px; mix-blend-mode: overlay'></div></div></body></html>";
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(new Configuration()
        .setDocument(html).setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG)))));
    // source 0.2 on backdrop 0.8: hard-light multiplies (0.32), overlay screens (0.68)
    assertEquals(82, image.getRGB(10, 10) & 0xff, 1, "hard-light");
    assertEquals(173, image.getRGB(image.getWidth() - 10, image.getHeight() - 10) & 0xff, 1, "overlay");
  }

  @Test
  void rejectsMissingAndRelativeDocuments() {
    assertThrows(InvalidConfigurationException.class, () -> new PDFreactor().convertAsBinary(new Configuration()));
    assertThrows(InvalidResourceException.class,
        () -> new PDFreactor().convertAsBinary(new Configuration().setDocument("no-such-dir/doc.html")));
  }
}
