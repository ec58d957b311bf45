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

/** Vertical alignment in table cells and the widths of auto columns and table wrappers, checked by glyph positions. */
class TableAlignAndWidthTest {

  /** The first position (page index, x and top in points) of each word of the converted document, by word. */
  private static Map<String, float[]> words(String html) throws Exception {
    Map<String, float[]> words = new HashMap<>();
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)))) {
      new PDFTextStripper() {
        @Override
        protected void writeString(String text, List<TextPosition> positions) {
          int start = 0;
          for (String word : text.split(" ", -1)) {
            if (!word.isEmpty() && !words.containsKey(word)) {
              TextPosition p = positions.get(start);
              words.put(word, new float[] {getCurrentPageNo() - 1, p.getXDirAdj(), p.getYDirAdj() - p.getHeightDir()});
            }
            start += word.length() + 1;
          }
        }
      }.getText(document);
    }
    return words;
  }

  @Test
  void cellsAlignVerticallyWithSeparateAndCollapsedBorders() throws Exception {
    Map<String, float[]> words = words("<body style=\"margin:0\">"
        + "<table border=\"1\" style=\"border-collapse:separate\"><tr><td style=\"height:60px; vertical-align:bottom\">SepBottom</td>"
        + "<td>SepMiddle</td><td style=\"vertical-align:top\">SepTop</td></tr></table>"
        + "<table border=\"1\" style=\"border-collapse:collapse\"><tr><td style=\"height:60px; vertical-align:bottom\">ColBottom</td>"
        + "<td>ColMiddle</td><td style=\"vertical-align:top\">ColTop</td></tr></table></body>");
    for (String table : new String[] {"Sep", "Col"}) {
      float top = words.get(table + "Top")[2];
      float bottom = words.get(table + "Bottom")[2] - top;
      float middle = words.get(table + "Middle")[2] - top;
      // a 60px (45pt) cell with one line of text: bottom moves it by the free space, middle (the default sheet's) by half
      assertTrue(bottom > 25 && bottom < 40, table + ": bottom " + bottom);
      assertEquals(bottom / 2, middle, 2f, table + ": middle " + middle + ", bottom " + bottom);
    }
  }

  @Test
  void tableWrapperIsAsWideAsItsTableAndColumnsTakeTheirContentWidths() throws Exception {
    StringBuilder html = new StringBuilder("<body style=\"margin:0\"><table border=\"1\"><caption>Cap</caption>"
        + "<tr><td>two words</td><td>Next</td></tr></table>"
        + "<table border=\"1\"><tr><td>");
    for (int i = 0; i < 100; i++) {
      html.append("filler ");
    }
    html.append("</td><td>Longestword short</td><td>End</td></tr></table>"
        + "<table border=\"1\" style=\"width:60%\"><thead><tr><th>Num</th></tr></thead>");
    for (int i = 1; i <= 70; i++) {
      html.append("<tr><td>R").append(i).append("</td><td>Name").append(i).append(" text</td></tr>");
    }
    Map<String, float[]> words = words(html.append("</table></body>").toString());
    // the auto column is as wide as its text on one line, and the caption is centred over the table, not the page
    assertEquals(words.get("two")[2], words.get("words")[2], 1f, "two words wrapped");
    float tableCentre = (words.get("two")[1] + words.get("Next")[1] + 20) / 2;
    assertEquals(tableCentre, words.get("Cap")[1] + 8, 15f, "caption at " + words.get("Cap")[1]);
    // a squeezed column keeps its longest word (its min-content width)
    assertTrue(words.get("End")[1] - words.get("Longestword")[1] > 60, "End at " + words.get("End")[1]);
    // a 60% table split across pages with a repeated header keeps its columns on every page (357pt wide)
    float[] first = words.get("Name1");
    float[] last = words.get("Name70");
    assertTrue(last[0] > first[0], "one page");
    assertEquals(first[1], last[1], 1f, "Name70 at " + last[1]);
    assertTrue(first[1] - words.get("R1")[1] > 80 && words.get("text")[1] < 357, "Name1 at " + first[1]);
  }

  @Test
  void aFixedTableGivesItsColumnsEqualWidthsWhateverTheyHold() throws Exception {
    Map<String, float[]> words = words("<body style=\"margin:0\"><table style=\"table-layout:fixed; width:300pt; border-spacing:0\">"
        + "<tr><td style=\"padding:0\">Fx</td><td style=\"padding:0\">A long cell text that would widen the column</td>"
        + "<td style=\"padding:0\">Fz</td></tr></table></body>");
    // three columns of 100pt each (CSS 2.1 17.5.2.1): the last starts at 200pt; the automatic layout gave the long
    // text most of the width
    assertEquals(200f, words.get("Fz")[1], 1f, "Fz at " + words.get("Fz")[1]);
  }
}
