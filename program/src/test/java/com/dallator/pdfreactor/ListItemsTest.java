package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** List items across pages and their markers, read back from the PDF. */
class ListItemsTest {

  /** The non-empty lines of each page, each prefixed with its page number. */
  private static List<String> lines(String html) throws Exception {
    List<String> found = new ArrayList<>();
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convert(new Configuration().setDocument(html)).getDocument())) {
      PDFTextStripper stripper = new PDFTextStripper();
      stripper.setSortByPosition(true);
      for (int page = 1; page <= document.getNumberOfPages(); page++) {
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        for (String line : stripper.getText(document).split("\\R")) {
          if (line.matches("(Para|\\d+\\.|\u2022|END).*")) {
            found.add(page + ":" + line.trim());
          }
        }
      }
    }
    return found;
  }

  @Test
  void aListLongerThanAPageKeepsAllItemsWithTheirMarkers() throws Exception {
    StringBuilder paras = new StringBuilder();
    for (int i = 0; i < 12; i++) {
      paras.append("<p>Para ").append(i).append("</p>");
    }
    StringBuilder items = new StringBuilder();
    for (int i = 0; i < 40; i++) {
      items.append("<li>Item ").append(i).append("</li>");
    }
    String style = "<style>@page { size: A7; margin: 1cm }</style>";
    for (String list : new String[] { "ul", "ol" }) {
      List<String> got = lines(style + paras + "<" + list + ">" + items + "</" + list + "><p>END</p>");
      List<String> want = new ArrayList<>();
      for (int i = 0; i < 12; i++) {
        want.add("Para " + i);
      }
      for (int i = 0; i < 40; i++) {
        want.add((list.equals("ul") ? "\u2022" : (i + 1) + ".") + " Item " + i);
      }
      want.add("END");
      assertEquals(want, got.stream().map(l -> l.substring(l.indexOf(':') + 1)).toList(), got.toString());
      // the list starts on the page of the last paragraph, that paragraph not alone there
      String lastPara = got.get(11).split(":")[0];
      assertEquals(lastPara, got.get(10).split(":")[0], got.toString());
      assertEquals(lastPara, got.get(12).split(":")[0], got.toString());
    }
  }

  @Test
  void anOutsideMarkerStandsBesideTheFirstLineOfItsItem() throws Exception {
    List<String> got = lines("<ol><li>Item 0" + " word".repeat(60) + "</li><li>Item 1</li></ol>");
    assertTrue(got.get(0).startsWith("1:1. Item 0 word") && got.get(got.size() - 1).equals("1:2. Item 1"), got.toString());
  }
}
