package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;
import com.dallator.apache.pdfbox.text.TextPosition;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A justified paragraph broken over pages, its word positions read back from the PDF. */
class JustifiedParagraphOverPagesTest {

  @Test
  void theLastLineOnTheNextPageStaysRagged() throws Exception {
    String html = "<style>@page { size: A6; margin: 1cm } p { text-align: justify; margin: 0 }</style>"
        + "<div style=\"height: 300pt\">Filler</div>"
        + "<p>This justified paragraph is long enough to run over the bottom of the first page so that"
        + " a few of its lines continue on the next page. Its last line is short.</p>";
    // word -> {page, start, end}
    Map<String, float[]> words = new HashMap<>();
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)))) {
      new PDFTextStripper() {
        @Override
        protected void writeString(String text, List<TextPosition> positions) {
          // a line comes as one string, its spaces as glyphs: split it into words
          int start = 0;
          for (int i = 0; i <= positions.size(); i++) {
            if (i == positions.size() || positions.get(i).getUnicode().equals(" ")) {
              if (i > start) {
                StringBuilder word = new StringBuilder();
                positions.subList(start, i).forEach(p -> word.append(p.getUnicode()));
                TextPosition last = positions.get(i - 1);
                words.put(word.toString(), new float[] {getCurrentPageNo(), positions.get(start).getXDirAdj(), last.getXDirAdj() + last.getWidthDirAdj()});
              }
              start = i + 1;
            }
          }
        }
      }.getText(document);
    }
    float[] line = words.get("line"), shortWord = words.get("short."), lastWord = words.get("last"), lines = words.get("lines");
    assertTrue(shortWord[0] > 1, "the paragraph's end is not on a later page: " + shortWord[0]);
    // "is" and two spaces of the 12pt font (about 18pt), not "is" and the line's free width (about 170pt)
    assertTrue(shortWord[1] - line[2] < 25, "line ends at " + line[2] + ", short. starts at " + shortWord[1]);
    // the line before it on that page stays justified, to the edge of the page 1 lines
    assertEquals(lines[2], lastWord[2], 1f, "last ends at " + lastWord[2]);
  }
}
