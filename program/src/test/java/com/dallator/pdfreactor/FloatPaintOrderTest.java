package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.rendering.PDFRenderer;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** A float inside a block with a background, looked at in the page pixels. */
class FloatPaintOrderTest {

  @Test
  void aFloatIsPaintedOverTheBackgroundOfItsBlock() throws Exception {
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(
        "<style>@page { size: 200pt 200pt; margin: 0 } body { margin: 0 }</style><div style='background: blue; height: 120px'>"
            + "<div style='float: right; width: 80px; height: 80px; background: red'></div><p>Text.</p></div>")))) {
      BufferedImage image = new PDFRenderer(document).renderImage(0);
      // the middle of the float (60pt square at the right edge); the block's blue was painted over it
      assertEquals(0xff0000, image.getRGB(170, 30) & 0xffffff);
    }
  }
}
