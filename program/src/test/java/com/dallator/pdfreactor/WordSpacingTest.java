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

/** word-spacing widens the gaps between words in the PDF, both where the glyphs are drawn and in the line's width. */
class WordSpacingTest {

  @Test
  void wordSpacingWidensTheGapsAndTheLine() throws Exception {
    String p = "<p style=\"width:300px; text-align:right; font:12px sans-serif";
    String html = p + "; word-spacing:20px\">xxx yyy zzz</p>" + p + "\">XXX YYY ZZZ</p>";
    Map<String, float[]> words = new HashMap<>(); // by letter (no other text has x, y, z): its first start and last end x in points
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)))) {
      new PDFTextStripper() {
        @Override
        protected void writeString(String text, List<TextPosition> positions) {
          for (TextPosition t : positions) {
            if (!t.getUnicode().isBlank()) {
              words.merge(t.getUnicode(), new float[] {t.getXDirAdj(), t.getXDirAdj() + t.getWidthDirAdj()},
                  (a, b) -> new float[] {Math.min(a[0], b[0]), Math.max(a[1], b[1])});
            }
          }
        }
      }.getText(document);
    }
    float space = words.get("Y")[0] - words.get("X")[1];
    // 20px is 15pt more than a plain space; right-aligned, both lines end at the same place
    assertEquals(space + 15, words.get("y")[0] - words.get("x")[1], 0.5f);
    assertEquals(space + 15, words.get("z")[0] - words.get("y")[1], 0.5f);
    assertEquals(words.get("Z")[1], words.get("z")[1], 0.5f);
  }
}
