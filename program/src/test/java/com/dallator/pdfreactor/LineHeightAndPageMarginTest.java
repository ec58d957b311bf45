package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;
import com.dallator.apache.pdfbox.text.TextPosition;

import java.io.IOException;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

/** Line heights given in CSS and the page area that @page margins leave, measured in the PDF. */
class LineHeightAndPageMarginTest {

  private static final String LOREM = "Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut"
      + " labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea"
      + " commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur.";

  private static Result convert(String html) throws Exception {
    return new PDFreactor().convert(new Configuration().setDocument(html));
  }

  /** The baseline of each line of the first page, keyed by the line's first word. */
  private static TreeMap<Float, String> lines(Result result) throws Exception {
    TreeMap<Float, String> lines = new TreeMap<>();
    try (PDDocument document = Loader.loadPDF(result.getDocument())) {
      PDFTextStripper stripper = new PDFTextStripper() {
        @Override
        protected void writeString(String text, List<TextPosition> positions) throws IOException {
          lines.putIfAbsent(positions.get(0).getYDirAdj(), text);
        }
      };
      stripper.setEndPage(1);
      stripper.getText(document);
    }
    return lines;
  }

  /** The paragraph's lines are lineHeight points apart, and the table's first row is below them. */
  private static void assertLinesApart(String lineHeight, float expected) throws Exception {
    TreeMap<Float, String> lines = lines(convert("<style>body { font-size: 11pt; line-height: " + lineHeight + " }</style><p>"
        + LOREM + "</p><table border=1><tr><td>r1</td></tr><tr><td>r2</td></tr></table>"));
    Float first = lines.entrySet().stream().filter(e -> e.getValue().startsWith("Lorem")).findFirst().orElseThrow().getKey();
    Float second = lines.higherKey(first);
    assertEquals(expected, second - first, 0.1f, lines.toString());
    Float row = lines.entrySet().stream().filter(e -> e.getValue().startsWith("r1")).findFirst().orElseThrow().getKey();
    Float rowTwo = lines.entrySet().stream().filter(e -> e.getValue().startsWith("r2")).findFirst().orElseThrow().getKey();
    assertTrue(row > lines.lowerKey(row) + expected && rowTwo > row + expected, lines.toString());
  }

  @Test
  void aPercentageLineHeightSpacesTheLines() throws Exception {
    assertLinesApart("140%", 15.4f);
  }

  @Test
  void aNumberLineHeightScalesTheFontSize() throws Exception {
    assertLinesApart("2", 22f);
  }

  @Test
  void pagesFillDownToTheirBottomMargin() throws Exception {
    StringBuilder html = new StringBuilder("<style>@page { size: A5; margin: 2cm }</style>");
    for (int i = 1; i <= 30; i++) {
      html.append("<p>Filler paragraph ").append(i).append(" lorem ipsum dolor sit amet consectetur adipiscing elit sed do eiusmod tempor incididunt ut labore.</p>");
    }
    TreeMap<Float, String> lines = lines(convert(html.toString()));
    // A5 is 595pt high: its content area ends 2cm (57pt) above the page's bottom, and 8 paragraphs of 3 lines fit
    assertTrue(lines.containsValue("Filler paragraph 8 lorem ipsum dolor sit amet"), lines.toString());
    float last = lines.entrySet().stream().filter(e -> e.getValue().startsWith("tempor")).reduce((a, b) -> b).orElseThrow().getKey();
    assertTrue(last < 595 - 56.7f, lines.toString());
  }
}
