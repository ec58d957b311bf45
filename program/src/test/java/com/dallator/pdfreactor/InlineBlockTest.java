package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;
import com.dallator.apache.pdfbox.text.TextPosition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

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

  @Test
  void anInlineBlockSitsOnTheBaselineOfItsLastLine() throws Exception {
    // its bottom edge was put on the baseline; with the lines found, the first line's baseline was taken
    String html = "<p>xx <span style=\"display:inline-block; height:60px\">one<br>two</span> yy</p>";
    Map<String, Float> baselines = new HashMap<>();
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)))) {
      new PDFTextStripper() {
        @Override
        protected void writeString(String text, List<TextPosition> positions) {
          for (TextPosition p : positions) {
            baselines.putIfAbsent(p.getUnicode(), p.getYDirAdj());
          }
        }
      }.getText(document);
    }
    assertEquals(baselines.get("w"), baselines.get("x"), 0.5f, "xx and two");
    assertEquals(baselines.get("w"), baselines.get("y"), 0.5f, "yy and two");
  }
}
