package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Page sides of a left-to-right document, read back from the :left and :right margin boxes. */
class PageSidesTest {

  @Test
  void theFirstPageIsARightPageAndARightBreakGoesOnToTheNextRightPage() throws Exception {
    // the first rule matches no right page: the pages that it doesn't match take the others alone
    String html = "<style>@page :left { @bottom-left { content: \"LEFT \" counter(page) } }"
        + " @page { size: A6; margin: 2cm }"
        + " @page :right { @bottom-right { content: \"RIGHT \" counter(page) } }"
        + " h1 { break-before: right }</style><h1>One</h1><h1>Two</h1>";
    List<String> pages = pages(html);
    assertEquals(3, pages.size(), pages.toString());
    assertTrue(pages.get(0).contains("One") && pages.get(0).contains("RIGHT 1"), pages.toString());
    assertTrue(pages.get(1).contains("LEFT 2") && !pages.get(1).contains("Two"), pages.toString());
    assertTrue(pages.get(2).contains("Two") && pages.get(2).contains("RIGHT 3"), pages.toString());
  }

  @Test
  void aRightBreakAfterARightPageAddsABlankLeftPageUnlessTheNextBoxBreaksBefore() throws Exception {
    String html = "<style>@page { size: A6; margin: 2cm }"
        + " @page :right { @bottom-right { content: \"RIGHT \" counter(page) } }"
        + " @page :left { @bottom-left { content: \"LEFT \" counter(page) } }"
        + " p { break-after: right }</style><p>One</p><p>Two</p><p style='break-before: left'>Three</p>";
    List<String> pages = pages(html);
    assertEquals(4, pages.size(), pages.toString());
    assertTrue(pages.get(0).contains("One") && pages.get(0).contains("RIGHT 1"), pages.toString());
    assertTrue(pages.get(1).contains("LEFT 2") && !pages.get(1).contains("Two"), pages.toString());
    assertTrue(pages.get(2).contains("Two") && pages.get(2).contains("RIGHT 3"), pages.toString());
    // the break before Three wins over the break after Two: Three on the next page, a left one
    assertTrue(pages.get(3).contains("Three") && pages.get(3).contains("LEFT 4"), pages.toString());
  }

  /** The text of each page that has a margin box: the document's pages. */
  private static List<String> pages(String html) throws Exception {
    List<String> pages = new ArrayList<>();
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html)))) {
      PDFTextStripper stripper = new PDFTextStripper();
      for (int i = 1; i <= document.getNumberOfPages(); i++) {
        stripper.setStartPage(i);
        stripper.setEndPage(i);
        String text = stripper.getText(document);
        if (text.contains("RIGHT") || text.contains("LEFT")) {
          pages.add(text.replaceAll("\\s+", " "));
        }
      }
    }
    return pages;
  }
}
