package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.pdmodel.interactive.form.PDListBox;
import com.dallator.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Check boxes drawn by the form-control replaced element, looked at in the page pixels. */
class FormControlsTest {

  @Test
  void anUncheckedBoxIsDrawnAsAnEmptyBox() throws Exception {
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(
        "<style>@page { size: 200pt 200pt; margin: 50pt } body { margin: 0 }</style><input type='checkbox'>")))) {
      BufferedImage image = new PDFRenderer(document).renderImage(0);
      // the box's edges are grey on the white page, away from the evaluation notice at the page
      // edges: dark at the top and left, light at the bottom and right (sunken); without its frame
      // nothing was drawn there, and with white as the lighter shade only two sides showed
      int grey = 0, light = 0;
      for (int y = 50; y < 80; y++) {
        for (int x = 50; x < 80; x++) {
          int value = image.getRGB(x, y) & 0xff;
          if (value < 200) {
            grey++;
          } else if (value < 240) {
            light++;
          }
        }
      }
      assertTrue(grey > 10 && light > 10, "grey and light pixels of the box: " + grey + ", " + light);
    }
  }

  @Test
  void aListFieldKeepsTheSelectedOption() throws Exception {
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(
        "<select size='3' style='-ro-pdf-format: pdf'><option>a</option><option selected>b</option><option>c</option></select>")))) {
      PDListBox list = (PDListBox) document.getDocumentCatalog().getAcroForm().getFields().get(0);
      assertEquals(List.of("b"), list.getValue());
    }
  }
}
