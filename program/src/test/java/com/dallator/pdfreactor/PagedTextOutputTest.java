package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
  void targetCounterGivesThePageOfATargetOnALaterPage() throws Exception {
    Result result = convert("<style>h1 { break-before: page } a.one::after { content: target-counter(attr(href), page) }"
        + " a.two::after { content: \" (page \" target-counter(url(#c3), page) \")\" }</style>"
        + "<p><a class=\"one\" href=\"#c2\">Two is on page </a></p><p><a class=\"two\">Three</a></p>"
        + "<h1 id=\"c2\">Chapter two</h1><h1 id=\"c3\">Chapter three</h1>");
    String text = text(result);
    assertTrue(text.contains("Two is on page 2") && text.contains("Three (page 3)"), text);
    String log = result.getLog().getRecords() == null ? "" : Arrays.toString(result.getLog().getRecords());
    assertFalse(log.contains("Could not layout"), log);
  }

  @Test
  void aLeaderBeforeATargetCounterKeepsThePageNumber() throws Exception {
    String text = text(convert("<style>h1 { break-before: page } a::after { content: leader(\".\") target-counter(url(#c2), page) }</style>"
        + "<p><a>Chapter two</a></p><h1 id=\"c2\">Chapter two</h1>"));
    assertTrue(text.matches("(?s).*Chapter two\\.+ ?2\\R.*"), text);
  }

  @Test
  void aResetOnASiblingOpensTheCounterForTheSiblingsAfterIt() throws Exception {
    String text = text(convert("<style>h2 { counter-increment: sec; counter-reset: sub } h3 { counter-increment: sub }"
        + " h3::before { content: counter(sec) \".\" counter(sub) \" \" }</style>"
        + "<h2>A</h2><h3>a1</h3><h3>a2</h3><h2>B</h2><h3>b1</h3>"));
    assertTrue(text.contains("1.1 a1") && text.contains("1.2 a2") && text.contains("2.1 b1"), text);
  }

  @Test
  void aCounterSetNameGivenLastWithoutANumberSetsTheCounterToZero() throws Exception {
    String text = text(convert("<style>body { counter-reset: a 2 b 3 } p.s { -ro-counter-set: a 5 b }"
        + " p::after { content: \" a=\" counter(a) \" b=\" counter(b) }</style><p class=\"s\">set</p>"));
    assertTrue(text.contains("set a=5 b=0"), text);
  }

  @Test
  void paragraphsKeepTheirOrphansAndWidowsOnEachPage() throws Exception {
    String words = "line text lorem ipsum dolor sit amet consectetur adipiscing elit sed do eiusmod tempor incididunt ut labore"
        + " et dolore magna aliqua ut enim ad minim veniam quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo";
    StringBuilder html = new StringBuilder("<style>@page { size: A6; margin: 1cm } p { orphans: 3; widows: 3; margin: 0 0 6px; font-size: 10pt }</style>");
    for (int i = 1; i <= 12; i++) {
      html.append("<p>P").append(i).append(": ").append(words).append(".</p>");
    }
    Set<String> vocabulary = new HashSet<>(Arrays.asList(words.split(" ")));
    // lines[paragraph][page]: how many lines of each paragraph stand on each page
    int[][] lines = new int[13][];
    try (PDDocument document = Loader.loadPDF(convert(html.toString()).getDocument())) {
      PDFTextStripper stripper = new PDFTextStripper();
      int paragraph = 0;
      for (int page = 1; page <= document.getNumberOfPages(); page++) {
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        for (String line : stripper.getText(document).split("\\R")) {
          List<String> lineWords = new ArrayList<>(Arrays.asList(line.replace(".", "").trim().split(" ")));
          if (lineWords.get(0).matches("P\\d+:")) {
            paragraph = Integer.parseInt(lineWords.remove(0).replaceAll("\\D", ""));
            lines[paragraph] = new int[document.getNumberOfPages() + 1];
          }
          // paragraph lines only (the evaluation marks break into short pieces)
          if (paragraph > 0 && lineWords.size() > 2 && vocabulary.containsAll(lineWords)) {
            lines[paragraph][page]++;
          }
        }
      }
    }
    for (int i = 1; i <= 12; i++) {
      int[] parts = Arrays.stream(lines[i]).filter(n -> n > 0).toArray();
      assertTrue(parts.length == 1 || parts[0] >= 3 && parts[parts.length - 1] >= 3, "P" + i + ": " + Arrays.toString(parts));
    }
  }

  @Test
  void stringSetFirstLetterSkipsTheLeadingLineBreak() throws Exception {
    String text = text(convert("<style>@page { margin: 2cm; @top-center { content: \"[\" string(lead) \"]\" } }"
        + " h1 { string-set: lead first-letter }</style><h1>\n  Heading</h1>"));
    assertTrue(text.contains("[H]"), text);
  }

  @Test
  void anAttributeDateKeepsTheZoneItIsWrittenIn() throws Exception {
    String text = text(convert("<style>p::after { content: -ro-attr-date(data-d, \"HH:mm\" \"UTC\", auto \"Europe/Berlin\") }</style>"
        + "<p data-d=\"2024-01-02T10:00:00Z\">Z </p><p data-d=\"2024-01-02T10:00:00+0100\">O </p>"));
    assertTrue(text.contains("Z 10:00") && text.contains("O 09:00"), text);
  }
}
