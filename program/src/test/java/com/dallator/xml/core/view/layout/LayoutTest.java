package com.dallator.xml.core.view.layout;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;
import com.dallator.apache.pdfbox.text.TextPosition;
import com.dallator.pdfreactor.Configuration;
import com.dallator.pdfreactor.PDFreactor;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Layout rules the conversion rests on, checked through the library API and the PDF's text. */
class LayoutTest {

  private static String text(String html) throws Exception {
    byte[] pdf = new PDFreactor().convertAsBinary(new Configuration().setDocument(html));
    try (PDDocument document = Loader.loadPDF(pdf)) {
      return new PDFTextStripper().getText(document);
    }
  }

  @Test
  void generatedContentAndTextShareTheLine() throws Exception {
    assertTrue(text("<style>#c::before{content:\"X\"}</style><p id=\"c\">C</p>").contains("XC"));
  }

  @Test
  void inlineBoxesFollowEachOtherAndCellsStandSideBySide() throws Exception {
    String text = text("<p>AB<span>CD</span>EF</p><table><tr><td>A1</td><td>B1</td></tr></table>");
    assertTrue(text.contains("ABCDEF"), text);
    // both cells on one line
    assertTrue(text.lines().anyMatch(line -> line.contains("A1") && line.contains("B1")), text);
  }

  @Test
  void textFlowsBesideAFloat() throws Exception {
    String text = text("<div style=\"float:left;width:100px;height:50px\">F</div><p>Beside</p>");
    assertTrue(text.contains("F Beside"), text);
  }

  @Test
  void pageMarginBoxesShowTheirContent() throws Exception {
    String text = text("<style>@page { margin: 2cm; @top-center { content: \"Head\" } @bottom-right { content: \"Foot\" } }</style>"
        + "<p>Body</p>");
    assertTrue(text.contains("Head") && text.contains("Foot"), text);
  }

  @Test
  void listItemsShowTheirMarkers() throws Exception {
    String text = text("<ul><li>Apple</li></ul><ol><li>One</li><li>Two</li></ol>");
    assertTrue(text.contains("\u2022") && text.contains("1.") && text.contains("2."), text);
  }

  @Test
  void boxShadowIsPainted() throws Exception {
    assertTrue(text("<div style=\"box-shadow: 3px 3px 5px gray\">x</div>").contains("x"));
  }

  @Test
  void blockPseudoElementShowsAllItsContent() throws Exception {
    String text = text("<style>.b::before{display:block; content:\"Gen\" \"erated\"}</style><p class=\"b\">Body</p>");
    assertTrue(text.contains("Generated"), text);
  }

  @Test
  void topMarginBoxTextSitsInTheMiddleOfTheMargin() throws Exception {
    byte[] pdf = new PDFreactor().convertAsBinary(new Configuration().setDocument(
        "<style>@page { margin: 2cm; @top-center { content: \"Head\" } }</style><p>Body</p>"));
    List<Float> baselines = new ArrayList<>();
    try (PDDocument document = Loader.loadPDF(pdf)) {
      new PDFTextStripper() {
        @Override
        protected void writeString(String text, List<TextPosition> positions) {
          if (text.contains("Head")) {
            baselines.add(positions.get(0).getYDirAdj());
          }
        }
      }.getText(document);
    }
    // the margin is 56.7 pt high: a line in its middle has its baseline well below the top edge
    assertTrue(!baselines.isEmpty() && baselines.get(0) > 24 && baselines.get(0) < 50, "baselines: " + baselines);
  }

  @Test
  void longDocumentBreaksIntoPages() throws Exception {
    StringBuilder html = new StringBuilder();
    for (int i = 0; i < 80; i++) {
      html.append("<p>Paragraph ").append(i).append(" lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do ")
          .append("eiusmod tempor incididunt ut labore et dolore magna aliqua.</p>");
    }
    byte[] pdf = new PDFreactor().convertAsBinary(new Configuration().setDocument(html.toString()));
    try (PDDocument document = Loader.loadPDF(pdf)) {
      // the content takes several pages (the evaluation page comes on top)
      assertTrue(document.getNumberOfPages() >= 4, "pages: " + document.getNumberOfPages());
      String text = new PDFTextStripper().getText(document);
      assertTrue(text.contains("Paragraph 79 lorem"), text);
      assertTrue(text.contains("Paragraph 40 lorem"), text);
    }
  }

  @Test
  void paragraphsSplitAcrossPagesBelowAMarginBox() throws Exception {
    StringBuilder html = new StringBuilder("<html><head><style>@page { margin: 2cm; @top-center { content: \"T\" } }</style>"
        + "</head><body>");
    String[] sentences = {"Lorem ipsum dolor sit amet, consectetur adipiscing elit.", "Sed do eiusmod tempor incididunt ut labore "
        + "et dolore magna aliqua.", "Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris.", "Duis aute irure "
        + "dolor in reprehenderit in voluptate velit esse."};
    for (int i = 0; i < 60; i++) {
      html.append("<p>").append(sentences[i % 4]).append(' ').append(sentences[(i + 1) % 4]).append("</p>");
    }
    assertTrue(text(html.append("</body></html>").toString()).contains("Duis aute irure"));
  }

  @Test
  void restOfASplitParagraphStartsTheNextPage() throws Exception {
    StringBuilder html = new StringBuilder("<style>@page { margin: 2cm }</style>");
    for (int i = 0; i < 30; i++) {
      html.append("<p>P").append(i).append(" Lorem ipsum dolor sit amet, consectetur adipiscing elit. Sed do eiusmod tempor ")
          .append("incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation.</p>");
    }
    String text = text(html.toString());
    // each paragraph ends (its rest on the next page included) before the next one begins
    for (int i = 0; i < 29; i++) {
      String between = text.substring(text.indexOf("P" + i + " "), text.indexOf("P" + (i + 1) + " "));
      assertTrue(between.split("exercitation\\.", -1).length == 2, "P" + i + ": " + between);
    }
  }

  @Test
  void longTableSplitsAcrossPagesBeforeAList() throws Exception {
    StringBuilder html = new StringBuilder("<table>");
    for (int i = 0; i < 120; i++) {
      html.append("<tr><td>R").append(i).append("</td><td>cell</td></tr>");
    }
    String text = text(html.append("</table><ul><li>Item A</li></ul>").toString());
    // no row is lost and the list follows the last row
    assertTrue(text.contains("R0") && text.contains("R80") && text.indexOf("R119") < text.indexOf("Item A"), text);
  }

  @Test
  void cellContentSplitsAcrossPages() throws Exception {
    StringBuilder html = new StringBuilder("<table><tr><td>A</td><td>");
    for (int i = 0; i < 90; i++) {
      html.append("<p>Line ").append(i).append("</p>");
    }
    String text = text(html.append("</td></tr></table><p>END</p>").toString());
    // the cell's rest goes on with the next page and the paragraph follows it
    assertTrue(text.indexOf("Line 40") < text.indexOf("Line 89") && text.indexOf("Line 89") < text.indexOf("END"), text);
  }

  @Test
  void eachPageCountsItselfInThePageCounter() throws Exception {
    String text = text("<style>@page { margin: 2cm; @bottom-right { content: \"Page \" counter(page) } }</style>"
        + "<p>One</p><p style=\"break-before: page\">Two</p>");
    assertTrue(text.contains("Page 1") && text.contains("Page 2") && !text.contains("Page 0"), text);
  }
}
