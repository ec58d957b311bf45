package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.rendering.PDFRenderer;
import com.dallator.apache.pdfbox.text.PDFTextStripper;
import com.dallator.apache.pdfbox.text.TextPosition;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Tables with border-collapse: collapse, their row lines found in the page pixels and the rows' baselines. */
class CollapsedTableBordersTest {

  private static PDDocument convert(String style, String rows) throws Exception {
    return Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(
        "<style>table { border-collapse: collapse } " + style + "</style><table>" + rows + "</table><p>After.</p>")));
  }

  @Test
  void aTableOverPagesHasALineUnderItsLastRowOnEachPage() throws Exception {
    StringBuilder rows = new StringBuilder();
    for (int i = 1; i <= 40; i++) {
      rows.append("<tr><td>r").append(i).append("</td></tr>");
    }
    try (PDDocument document = convert("@page { size: A6; margin: 1cm } td { border: 2px solid black; width: 100px }", rows.toString())) {
      int tablePages = 0;
      for (int page = 0; page < document.getNumberOfPages(); page++) {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(page + 1);
        stripper.setEndPage(page + 1);
        int rowsOnPage = stripper.getText(document).split("\\br\\d+\\b", -1).length - 1;
        if (rowsOnPage > 0) {
          tablePages++;
          // a column through the cells right of their text, down to the page area's bottom (2 pixels a point)
          BufferedImage image = new PDFRenderer(document).renderImage(page, 2f);
          int lines = 0;
          boolean dark = false;
          for (int y = 0; y < (419 - 28) * 2; y++) {
            boolean d = (image.getRGB(2 * 90, y) & 0xff) < 128;
            lines += d && !dark ? 1 : 0;
            dark = d;
          }
          assertEquals(rowsOnPage + 1, lines, "lines on page " + (page + 1));
        }
      }
      assertTrue(tablePages >= 2, "pages with rows: " + tablePages);
    }
  }

  /** The baselines of the rows' text, in points. */
  private static List<Float> baselines(String cellStyle) throws Exception {
    List<Float> baselines = new ArrayList<>();
    try (PDDocument document = convert("td { padding: 0; " + cellStyle + " }", "<tr><td>One</td></tr><tr><td>Two</td></tr>")) {
      new PDFTextStripper() {
        @Override
        protected void writeString(String text, List<TextPosition> positions) {
          if (text.equals("One") || text.equals("Two")) {
            baselines.add(positions.get(0).getYDirAdj());
          }
        }
      }.getText(document);
    }
    return baselines;
  }

  @Test
  void rowsHoldHalfOfEachBorderBetweenThem() throws Exception {
    List<Float> bare = baselines("border: 0");
    List<Float> bordered = baselines("border: 4px solid black");
    // each row holds half of the 4px (3 pt) border above and below it, so the rows are 3 pt further apart
    assertEquals(bare.get(1) - bare.get(0) + 3f, bordered.get(1) - bordered.get(0), 0.05f, bare + " " + bordered);
  }

  @Test
  void aColumnGroupDrawsItsBorderAroundItsColumns() throws Exception {
    try (PDDocument document = convert("td { width: 40px; height: 30px; border: 1px solid black } colgroup.g { border: 6px solid red }",
        "<colgroup><col></colgroup><colgroup class=\"g\"><col><col></colgroup>"
            + "<tr><td>a</td><td>b</td><td>c</td></tr><tr><td>d</td><td>e</td><td>f</td></tr>")) {
      BufferedImage image = new PDFRenderer(document).renderImage(0, 1f);
      int red = 0;
      for (int y = 0; y < image.getHeight(); y++) {
        for (int x = 0; x < image.getWidth(); x++) {
          int rgb = image.getRGB(x, y);
          if (((rgb >> 16) & 0xff) > 200 && ((rgb >> 8) & 0xff) < 80 && (rgb & 0xff) < 80) {
            red++;
          }
        }
      }
      // the group's two columns are framed by a 6px (4.5pt) red line
      assertTrue(red > 200, "red pixels: " + red);
    }
  }
}
