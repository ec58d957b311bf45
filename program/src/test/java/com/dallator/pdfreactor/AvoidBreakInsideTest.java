package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** break-inside: avoid (the HTML sheet's print rule for pre) across pages, read back from the PDF. */
class AvoidBreakInsideTest {

  /** The page number of each line of the document that starts with the given word, in order. */
  private static List<String> pagesOfLines(String html, String word) throws Exception {
    List<String> found = new ArrayList<>();
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convert(new Configuration().setDocument(html)).getDocument())) {
      PDFTextStripper stripper = new PDFTextStripper();
      for (int page = 1; page <= document.getNumberOfPages(); page++) {
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        for (String line : stripper.getText(document).split("\\R")) {
          if (line.trim().startsWith(word + " ")) {
            found.add(page + ":" + line.trim());
          }
        }
      }
    }
    return found;
  }

  @Test
  void anAvoidBoxTallerThanAPageSplitsAndAShortOneMovesWhole() throws Exception {
    StringBuilder rows = new StringBuilder();
    for (int i = 0; i < 60; i++) {
      rows.append("row ").append(i).append('\n');
    }
    String style = "<style>@page { size: A7; margin: 1cm }</style>";
    List<String> tall = pagesOfLines(style + "<p>Intro</p><pre>" + rows + "</pre>", "row");
    assertEquals(60, tall.size(), tall.toString());
    for (int i = 0; i < 60; i++) {
      assertTrue(tall.get(i).endsWith(":row " + i), tall.toString());
    }

    // 7 of its 12 lines would fit below the block on the first page
    List<String> shortPre = pagesOfLines(style + "<div style=\"height: 20mm\"></div><pre>" + rows.substring(0, rows.indexOf("row 12")) + "</pre>", "row");
    assertEquals(12, shortPre.size(), shortPre.toString());
    String page = shortPre.get(0).split(":")[0];
    assertTrue(!page.equals("1") && shortPre.stream().allMatch(l -> l.startsWith(page + ":")), shortPre.toString());
  }
}
