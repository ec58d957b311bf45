package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;

import org.junit.jupiter.api.Test;

/** Inline-blocks in the PDF (CSS 2.1 10.3.9, 10.8.1). */
class InlineBlockTest {

  @Test
  void anInlineBlockWithNoWidthShrinksToFitItsText() throws Exception {
    // it had no content width: one word to a line, the words around it under it
    String html = "<p>A <span style=\"display:inline-block; border:1px solid\">two words</span> B</p>";
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)))) {
      assertEquals("A two words B", new PDFTextStripper().getText(document).split("\\R")[0]);
    }
  }
}
