package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;

import org.junit.jupiter.api.Test;

/** Text at line ends between inline elements and a text node that runs over many pages, read back from the PDF. */
class LineEndAndLongTextTest {

  private static String text(String html) throws Exception {
    Result result = new PDFreactor().convert(new Configuration().setDocument(html));
    try (PDDocument document = Loader.loadPDF(result.getDocument())) {
      return new PDFTextStripper().getText(document);
    }
  }

  @Test
  void aSpaceBetweenInlineElementsAtALineEndIsDropped() throws Exception {
    StringBuilder html = new StringBuilder("<p style=\"width:140px\">");
    for (int i = 0; i < 30; i++) {
      html.append("w").append(i).append(" <b>b").append(i).append("</b> <i>e").append(i).append("</i> ");
    }
    String text = text(html.append("</p>").toString());
    assertTrue(text.contains("w0 b0 e0") && text.contains("e29"), text);
  }

  @Test
  void aTextNodeOverManyPagesKeepsItsEnd() throws Exception {
    StringBuilder html = new StringBuilder("<style>@page { size: A7; margin: 1cm }</style><p>");
    for (int i = 0; i < 600; i++) {
      html.append("word").append(i).append(' ');
    }
    String text = text(html.append("</p>").toString());
    assertTrue(text.contains("word599"), text);
  }
}
