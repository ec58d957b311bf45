package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dallator.apache.pdfbox.Loader;
import com.dallator.apache.pdfbox.pdmodel.PDDocument;
import com.dallator.apache.pdfbox.text.PDFTextStripper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/**
 * Grid items fill the rows one after another, and an fr column takes the rest (CSS Grid 7.2, 8.5);
 * rows longer than a page go on over the next pages (CSS Grid 10).
 */
class GridRowsTest {

  @Test
  void itemsFillTwoRowsAndTheFrColumnTakesTheRest() throws Exception {
    String html = "<html><head><style>@page { margin: 0 } body { margin: 0 }"
        + " .g { display: grid; grid-template-columns: 50px 1fr } .g div { height: 20px }</style></head>"
        + "<body><div class='g'><div style='background: #f00'></div><div style='background: #0f0'></div>"
        + "<div style='background: #00f'></div><div style='background: #ff0'></div></div></body></html>";
    Configuration config = new Configuration().setDocument(html)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    BufferedImage page = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));

    assertEquals(0xff0000, page.getRGB(40, 10) & 0xffffff, "row 1, column 1");
    assertEquals(0x00ff00, page.getRGB(page.getWidth() - 10, 10) & 0xffffff, "row 1, the fr column");
    assertEquals(0x0000ff, page.getRGB(40, 30) & 0xffffff, "row 2, column 1");
    assertEquals(0xffff00, page.getRGB(page.getWidth() - 10, 30) & 0xffffff, "row 2, the fr column");
    assertEquals(0xffffff, page.getRGB(40, 45) & 0xffffff, "below the grid");
  }

  @Test
  void rowsLongerThanAPageGoOnOverTheNextPages() throws Exception {
    StringBuilder html = new StringBuilder("<style>@page { size: A6; margin: 10mm } body { margin: 0; font: 12px sans-serif }</style>"
        + "<div style='display: grid; grid-template-columns: 100px 1fr'>");
    for (int i = 10; i < 50; i++) {
      html.append("<div>K").append(i).append("</div><div>V").append(i).append("</div>");
    }
    html.append("</div><p>END</p>");
    StringBuilder rows = new StringBuilder();
    StringBuilder expected = new StringBuilder();
    for (int i = 10; i < 50; i++) {
      expected.append("K").append(i).append(" V").append(i).append(' ');
    }
    int pagesWithRows = 0;
    try (PDDocument document = Loader.loadPDF(new PDFreactor().convertAsBinary(new Configuration().setDocument(html.toString())))) {
      PDFTextStripper stripper = new PDFTextStripper();
      for (int page = 1; page <= document.getNumberOfPages(); page++) {
        stripper.setStartPage(page);
        stripper.setEndPage(page);
        Matcher row = Pattern.compile("K\\d+ V\\d+|END").matcher(stripper.getText(document));
        pagesWithRows += row.find() && !row.group().equals("END") ? 1 : 0;
        for (row.reset(); row.find(); ) {
          rows.append(row.group()).append(' ');
        }
        rows.append("| ");
      }
    }
    assertTrue(pagesWithRows > 1, "the grid is not over pages: " + rows);
    // every row once and in order, and the last row on the page of END, right above it
    assertEquals(expected + "END ", rows.toString().replace("| ", ""));
    assertTrue(rows.toString().contains("K49 V49 END"), rows.toString());
  }

  @Test
  void autoFillRepeatsASmallTrackWhereTheContainerHasRoom() throws Exception {
    String html = "<html><head><style>@page { margin: 0 } body { margin: 0 }"
        + " .g { display: grid; width: 500px; grid-template-columns: repeat(auto-fill, 100px) } .g div { height: 20px }</style></head>"
        + "<body><div class='g'><div style='background: #f00'></div><div style='background: #0f0'></div>"
        + "<div style='background: #00f'></div></div></body></html>";
    Configuration config = new Configuration().setDocument(html)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    BufferedImage page = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));

    assertEquals(0xff0000, page.getRGB(50, 10) & 0xffffff, "first item, first column");
    assertEquals(0x00ff00, page.getRGB(150, 10) & 0xffffff, "second item, second column of the first row");
  }
}
