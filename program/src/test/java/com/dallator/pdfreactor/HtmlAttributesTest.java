package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The presentational attributes of tables and cells style them, as border does. */
class HtmlAttributesTest {

  @Test
  void tableAndCellAttributesSizeAndColourTheCell() throws Exception {
    String html = "<html><head><style>@page { margin: 0 } body { margin: 0 }</style></head><body>"
        + "<table width='100%' cellspacing='0' cellpadding='5'><tr><td bgcolor='#ff0000' height='50'></td></tr></table>"
        + "</body></html>";
    Configuration config = new Configuration().setDocument(html)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    BufferedImage page = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));

    // the red rows and the widest red run
    int height = 0, width = 0;
    for (int y = 0; y < 200; y++) {
      int run = 0;
      for (int x = 0; x < page.getWidth(); x++) {
        Color c = new Color(page.getRGB(x, y));
        run += c.getRed() > 200 && c.getGreen() < 60 ? 1 : 0;
      }
      height += run > 0 ? 1 : 0;
      width = Math.max(width, run);
    }
    assertEquals(page.getWidth(), width, 1);
    assertEquals(60, height, 1);
  }

  @Test
  void tableAlignAndTableAndRowBgcolorPlaceAndColourTheTable() throws Exception {
    String html = "<html><head><style>@page { margin: 0 } body { margin: 0 }</style></head><body>"
        + "<table width='50%' align='right' cellspacing='0' bgcolor='#ff0000'><tr><td height='50'></td></tr></table>"
        + "<table width='100%' cellspacing='0'><tr bgcolor='#0000ff'><td height='50'></td></tr></table>"
        + "</body></html>";
    Configuration config = new Configuration().setDocument(html)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    BufferedImage page = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));

    // in a row through each table: where the red starts, how many pixels are red, and the blue run from the left
    // (the evaluation mark crosses the blue row at the right)
    int redStart = -1, red = 0, blue = 0;
    for (int x = page.getWidth() - 1; x >= 0; x--) {
      Color c = new Color(page.getRGB(x, 30)), d = new Color(page.getRGB(x, 95));
      redStart = c.getRed() > 200 && c.getBlue() < 60 ? x : redStart;
      red += c.getRed() > 200 && c.getBlue() < 60 ? 1 : 0;
      blue = d.getBlue() > 200 && d.getRed() < 60 ? blue + 1 : 0;
    }
    assertEquals(page.getWidth() / 2, redStart, 2);
    assertEquals(page.getWidth() / 2, red, 2);
    assertTrue(blue > page.getWidth() * 3 / 4, "blue " + blue);
  }
}
