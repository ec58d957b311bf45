package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;

import org.junit.jupiter.api.Test;

/** A flex row whose items hold plain text running over a page break, read back from the PDF. */
class FlexRowOverPagesTest {

  @Test
  void itemsWithPlainTextGoOnOverThePageBreakSideBySide() throws Exception {
    StringBuilder a = new StringBuilder(), b = new StringBuilder();
    for (int i = 100; i < 200; i++) {
      a.append(" a").append(i);
      b.append(" b").append(i);
    }
    String html = "<style>@page { size: A6; margin: 1cm } body { margin: 0; font: 12px sans-serif }</style>"
        + "<div style='height: 300px'>Filler</div><div style='display: flex'><div style='flex: 1'>" + a
        + "</div><div style='flex: 1'>" + b + "</div></div><p>END</p>";
    String text;
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)))) {
      PDFTextStripper stripper = new PDFTextStripper();
      stripper.setSortByPosition(true);
      text = stripper.getText(document);
    }
    for (int i = 100; i < 200; i++) {
      // each line of the first item has the same words of the second beside it
      assertTrue(text.matches("(?s).*a" + i + "[^\n]* b" + i + "\\b.*"), "a" + i + " without b" + i + " beside it: " + text);
    }
    assertTrue(text.contains("END"), text);
  }
}
