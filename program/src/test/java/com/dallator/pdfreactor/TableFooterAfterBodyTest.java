package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** A table over pages whose tfoot comes after its tbody, read back from the PDF page by page. */
class TableFooterAfterBodyTest {

  @Test
  void aFooterAfterTheBodyIsRepeatedBelowTheRowsOfEachPage() throws Exception {
    StringBuilder html = new StringBuilder("<style>@page { size: A6; margin: 1cm } td { border: 1px solid black }</style><table><tbody>");
    for (int i = 1; i <= 40; i++) {
      html.append("<tr><td>row ").append(i).append("</td></tr>");
    }
    html.append("</tbody><tfoot><tr><td>Foot</td></tr></tfoot></table>");
    List<Integer> rows = new ArrayList<>();
    int pagesWithRows = 0;
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html.toString())))) {
      PDFTextStripper stripper = new PDFTextStripper();
      for (int page = 1; page <= document.getNumberOfPages(); page++) {
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        String text = stripper.getText(document);
        Matcher row = Pattern.compile("row (\\d+)").matcher(text);
        int end = -1;
        while (row.find()) {
          rows.add(Integer.parseInt(row.group(1)));
          end = row.end();
        }
        if (end >= 0) {
          pagesWithRows++;
          // the footer was drawn only once, below the last row of the table
          assertTrue(text.indexOf("Foot", end) > 0, "no Foot below the rows of page " + page + ": " + text);
        }
      }
    }
    assertTrue(pagesWithRows > 1, "the table is not over pages");
    for (int i = 0; i < 40; i++) {
      assertEquals(i + 1, rows.get(i), "rows: " + rows);
    }
    assertEquals(40, rows.size(), "rows: " + rows);
  }

  @Test
  void bodiesAfterABodySplitAtAPageEndFollowItsRestWithAFooterBeforeThem() throws Exception {
    String html = "<style>@page { size: A6; margin: 10mm }</style><table border=\"1\"><tfoot><tr><td>Foot</td></tr></tfoot><tbody>"
        + "<tr style=\"height:130px\"><td>A1</td></tr><tr style=\"height:130px\"><td>A2</td></tr>"
        + "<tr style=\"height:130px\"><td>A3</td></tr><tr style=\"height:130px\"><td>A4</td></tr></tbody>"
        + "<tbody><tr><td>B1</td></tr></tbody><tbody><tr><td>C1</td></tr></tbody></table>";
    StringBuilder rows = new StringBuilder();
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)))) {
      Matcher row = Pattern.compile("\\b[ABC]\\d\\b").matcher(new PDFTextStripper().getText(document));
      while (row.find()) {
        rows.append(row.group()).append(' ');
      }
    }
    // B1 and C1 came before A4, the rest of the first body
    assertEquals("A1 A2 A3 A4 B1 C1 ", rows.toString());
  }
}
