package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** A flex line is as tall as its items' margin boxes (CSS Flexbox 9.4). */
class FlexItemMarginsTest {

  @Test
  void flexLinesHoldTheirItemsVerticalMargins() throws Exception {
    String html = "<html><head><style>@page { margin: 0 } body { margin: 0 }"
        + " .w { display: flex; flex-wrap: wrap; width: 100px; background: #0f0 }"
        + " .w div { width: 80px; height: 30px; margin: 10px; background: #f00 }</style></head>"
        + "<body><div class='w'><div></div><div></div></div></body></html>";
    Configuration config = new Configuration().setDocument(html)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    BufferedImage page = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));

    assertEquals(0xff0000, page.getRGB(50, 25) & 0xffffff, "first item");
    assertEquals(0x00ff00, page.getRGB(50, 50) & 0xffffff, "margins between the rows");
    assertEquals(0xff0000, page.getRGB(50, 75) & 0xffffff, "second item");
    assertEquals(0x00ff00, page.getRGB(50, 95) & 0xffffff, "second item's bottom margin");
    assertEquals(0xffffff, page.getRGB(50, 105) & 0xffffff, "below the container");
  }

  @Test
  void aShrinkToFitBoxKeepsBorderBoxItemsOnOneLine() throws Exception {
    String html = "<html><head><style>@page { margin: 0 } body { margin: 0; font-size: 16px; line-height: 20px }"
        + " .f { float: left; background: #0f0 } .f div div { box-sizing: border-box; padding: 0 40px }</style></head>"
        + "<body><div class='f'><div style='display: flex'><div>Hello world</div></div></div></body></html>";
    Configuration config = new Configuration().setDocument(html)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    BufferedImage page = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));

    assertEquals(0x00ff00, page.getRGB(10, 10) & 0xffffff, "the float");
    assertEquals(0xffffff, page.getRGB(10, 30) & 0xffffff, "below the one line");
  }
}
