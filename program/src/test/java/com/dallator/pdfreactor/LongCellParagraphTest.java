package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A table cell whose one paragraph is longer than a page, read back from the PDF. */
class LongCellParagraphTest {

  /** Converts a paragraph of the given number of words in the first of two cells (below the given table header) and checks every word and the text after the table. */
  private static void assertEveryWordAndTheTextAfter(String pageRule, String head, int count) throws Exception {
    StringBuilder html = new StringBuilder("<style>" + pageRule + " td { border: 1px solid black }</style><table>" + head + "<tr><td><p>");
    for (int i = 0; i < count; i++) {
      html.append("word").append(i).append(' ');
    }
    html.append("</p></td><td>Side</td></tr></table><p>After the table.</p>");
    String text;
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convert(new Configuration().setDocument(html.toString())).getDocument())) {
      text = new PDFTextStripper().getText(document);
    }
    List<String> words = Arrays.asList(text.split("\\s+"));
    for (int i = 0; i < count; i++) {
      assertTrue(words.contains("word" + i), "word" + i + " is missing: " + text);
    }
    assertTrue(text.contains("After the table."), text);
  }

  @Test
  void aCellParagraphLongerThanAPageGoesOnOverThePagesWithEveryWord() throws Exception {
    assertEveryWordAndTheTextAfter("", "", 1500);
  }

  @Test
  void aCellParagraphBreaksAtTheBottomMarginOfPagesWithMargins() throws Exception {
    // the lines that passed the page area's bottom were lost: those in the bottom margin and below the page's edge
    assertEveryWordAndTheTextAfter("@page { size: A5; margin: 2cm }", "", 600);
  }

  @Test
  void aCellParagraphBreaksBelowTheRepeatedTableHeader() throws Exception {
    // the cell measured its lines from the top of each page, not from below the header: the last lines of a page were lost
    assertEveryWordAndTheTextAfter("", "<thead><tr><th>Head</th><th>Side</th></tr></thead>", 1500);
  }
}
