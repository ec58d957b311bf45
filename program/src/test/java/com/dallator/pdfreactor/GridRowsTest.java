package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Grid items fill the rows one after another, and an fr column takes the rest (CSS Grid 7.2, 8.5). */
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
}
