package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** An absolutely positioned box with top auto stands where it would stand in the flow (CSS 2.1 10.6.4). */
class AbsoluteStaticPositionTest {

  private static BufferedImage render(String html) throws Exception {
    Configuration config = new Configuration().setDocument(html)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    return ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));
  }

  private static int firstX(BufferedImage page, int y, int rgb) {
    for (int x = 0; x < page.getWidth(); x++) {
      if ((page.getRGB(x, y) & 0xffffff) == rgb) {
        return x;
      }
    }
    return -1;
  }

  @Test
  void boxesWithTopAutoStandOnTheLineOfTheContentBeforeThem() throws Exception {
    BufferedImage page = render("<html><body style='margin:0;font:20px sans-serif'><div style='height:40px'></div>"
        + "<div style='height:40px'>AB<div style='position:absolute;left:100px;width:20px;height:20px;background:#f00'></div>\n</div>"
        + "<div style='overflow:hidden'>AB<span style='position:absolute;margin-left:20px;width:20px;height:20px;background:#00f'></span>\n</div>"
        + "</body></html>");

    assertEquals(0xffffff, page.getRGB(110, 10) & 0xffffff, "not at the top of the page");
    assertEquals(0xff0000, page.getRGB(110, 50) & 0xffffff, "a block one on the line before it");
    int blue = firstX(page, 90, 0x0000ff);
    assertTrue(blue > 40 && blue < 80, "an inline one after the text before it and its margin, at " + blue);
  }

  @Test
  void aRelativeInlineIsTheContainingBlock() throws Exception {
    BufferedImage page = render("<html><body style='margin:0;font:20px sans-serif'><div style='height:40px'></div>"
        + "<div style='padding:10px 30px'>AB <span style='position:relative'>CD<span style='position:absolute;left:0;top:0;"
        + "width:20px;height:20px;background:#0f0'></span></span> tail</div></body></html>");

    assertEquals(0xffffff, page.getRGB(40, 10) & 0xffffff, "not at the top of the page");
    int green = firstX(page, 60, 0x00ff00);
    assertTrue(green > 50 && green < 90, "at the span's left edge on its line, at " + green);
  }
}
