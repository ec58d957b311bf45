package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The merge modes put a merged PDF where Configuration.MergeMode says; image output follows the page order. */
class MergeModeAndPageOrderTest {

  private static String text(PDDocument document, int page) throws Exception {
    PDFTextStripper stripper = new PDFTextStripper();
    stripper.setStartPage(page);
    stripper.setEndPage(page);
    return stripper.getText(document);
  }

  @Test
  void appendPutsTheMergedPdfAfterAndOverlayAbove() throws Exception {
    byte[] merged = new PDFreactor().convertAsBinary(new Configuration().setDocument("<p>Merged</p>"));
    Configuration config = new Configuration().setDocument("<p>Source</p>")
        .setMergeDocuments(new Configuration.Resource().setData(merged));

    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(config))) {
      assertTrue(text(document, 1).contains("Source"), text(document, 1));
      assertTrue(text(document, document.getNumberOfPages() - 1).contains("Merged"));
    }

    // above: the merged page's content is drawn after the source's (content stream order)
    config.setMergeMode(Configuration.MergeMode.OVERLAY);
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(config))) {
      String page = text(document, 1);
      assertTrue(page.indexOf("Source") >= 0 && page.indexOf("Source") < page.indexOf("Merged"), page);
    }
  }

  @Test
  void pdfOnTopKeepsSourcePagesBeyondTheOverlay() throws Exception {
    byte[] merged = new PDFreactor().convertAsBinary(new Configuration().setDocument("<p>Merged</p>"));
    Configuration config = new Configuration().setDocument("<p>One</p><p style='page-break-before:always'>Two</p>")
        .setMergeDocuments(new Configuration.Resource().setData(merged)).setMergeMode(Configuration.MergeMode.OVERLAY);
    config.getMergeSettings().setOverlayContentDocument(Configuration.OverlayContentDocument.PDF);

    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(config))) {
      assertTrue(new PDFTextStripper().getText(document).contains("Two"));
    }
  }

  @Test
  void bookletOfOnePageConverts() throws Exception {
    Configuration config = new Configuration().setPageOrder("BOOKLET").setDocument("<p>One</p>");
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(config))) {
      assertTrue(new PDFTextStripper().getText(document).contains("One"));
    }
  }

  @Test
  void imageOutputTakesThePageOrder() throws Exception {
    Configuration config = new Configuration().setPageOrder("2")
        .setDocument("<body style='margin:0'><p>One</p><div style='page-break-before:always; height:300px; background:#f00'></div></body>")
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    BufferedImage page = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));

    // page 2 holds the red block, page 1 only the paragraph
    assertEquals(Color.RED.getRGB(), page.getRGB(page.getWidth() / 2, 150) | 0xff000000);
  }
}
