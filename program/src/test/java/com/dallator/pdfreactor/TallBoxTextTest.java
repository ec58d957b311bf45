package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A paragraph in a box with a height taller than the page, read back from the PDF. */
class TallBoxTextTest {

  @Test
  void theLinesOfAParagraphInABoxTallerThanThePageGoOnToTheNextPages() throws Exception {
    StringBuilder html = new StringBuilder("<style>@page { size: A7; margin: 1cm }</style><div style=\"height: 15cm\"><p>");
    for (int i = 0; i < 120; i++) {
      html.append("word").append(i).append(' ');
    }
    html.append("</p></div><p>After the box.</p>");
    String text;
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convert(new Configuration().setDocument(html.toString())).getDocument())) {
      text = new PDFTextStripper().getText(document);
    }
    List<String> words = Arrays.asList(text.split("\\s+"));
    for (int i = 0; i < 120; i++) {
      assertTrue(words.contains("word" + i), "word" + i + " is missing: " + text);
    }
    assertTrue(text.contains("After the box."), text);
  }
}
