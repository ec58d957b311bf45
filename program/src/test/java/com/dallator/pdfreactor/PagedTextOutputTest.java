package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/** Text that the converter lays out across nested inline elements and pages, read back from the PDF. */
class PagedTextOutputTest {

  private static String text(Result result) throws Exception {
    try (PDDocument document = Loader.loadPDF(result.getDocument())) {
      return new PDFTextStripper().getText(document);
    }
  }

  private static Result convert(String html) throws Exception {
    return new PDFreactor().convert(new Configuration().setDocument(html));
  }

  @Test
  void nestedInlineElementsKeepTheirTextOnTheLine() throws Exception {
    String text = text(convert("<p>A1 <b>bold <i>bolditalic</i></b> tailA</p><p>A4 <b><i>both</i></b> tailD</p>"));
    assertTrue(text.contains("A1 bold bolditalic tailA"), text);
    assertTrue(text.contains("A4 both tailD"), text);
  }

  @Test
  void nestedInlineElementsSplitAcrossPages() throws Exception {
    StringBuilder html = new StringBuilder("<style>@page { size: A7; margin: 1cm }</style><p>");
    for (int i = 0; i < 60; i++) {
      html.append("w").append(i).append(" <b>bold").append(i).append(" <i>bi").append(i).append("</i></b> lorem ");
    }
    Result result = convert(html.append("END</p>").toString());
    String text = text(result);
    assertTrue(text.contains("bi59") && text.contains("END"), text);
    String log = result.getLog().getRecords() == null ? "" : Arrays.toString(result.getLog().getRecords());
    assertFalse(log.contains("Could not layout"), log);
  }

  @Test
  void pageMarginBoxesCountAllPages() throws Exception {
    String text = text(convert("<style>@page { margin: 2cm; @bottom-right { content: \"Page \" counter(page) \" of \" counter(pages) } }</style>"
        + "<p>One</p><p style=\"break-before: page\">Two</p>"));
    assertTrue(text.contains("Page 1 of 2") && text.contains("Page 2 of 2"), text);
  }

  @Test
  void aResetOnASiblingOpensTheCounterForTheSiblingsAfterIt() throws Exception {
    String text = text(convert("<style>h2 { counter-increment: sec; counter-reset: sub } h3 { counter-increment: sub }"
        + " h3::before { content: counter(sec) \".\" counter(sub) \" \" }</style>"
        + "<h2>A</h2><h3>a1</h3><h3>a2</h3><h2>B</h2><h3>b1</h3>"));
    assertTrue(text.contains("1.1 a1") && text.contains("1.2 a2") && text.contains("2.1 b1"), text);
  }
}
