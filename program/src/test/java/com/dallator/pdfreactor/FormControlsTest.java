package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** Check boxes drawn by the form-control replaced element, looked at in the page pixels. */
class FormControlsTest {

  @Test
  void anUncheckedBoxIsDrawnAsAnEmptyBox() throws Exception {
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(
        "<style>@page { size: 200pt 200pt; margin: 50pt } body { margin: 0 }</style><input type='checkbox'>")))) {
      BufferedImage image = new PDFRenderer(document).renderImage(0);
      // the box's edges are grey on the white page, away from the evaluation notice at the page
      // edges; without its frame nothing was drawn there
      int grey = 0;
      for (int y = 50; y < 80; y++) {
        for (int x = 50; x < 80; x++) {
          if ((image.getRGB(x, y) & 0xff) < 200) {
            grey++;
          }
        }
      }
      assertTrue(grey > 10, "grey pixels of the box: " + grey);
    }
  }
}
