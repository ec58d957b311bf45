package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Items of a column flex container keep their width and height (CSS Flexbox 9.2, 9.4). */
class FlexColumnItemsTest {

  @Test
  void columnItemsKeepTheirWidthAndHeight() throws Exception {
    String html = "<html><head><style>@page { margin: 0 } body { margin: 0 }"
        + " .c { display: flex; flex-direction: column } .c div { width: 50px; height: 20px; background: #f00 }"
        + "</style></head><body><div class='c'><div>A</div><div>B</div></div></body></html>";
    Configuration config = new Configuration().setDocument(html)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    BufferedImage page = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));

    assertEquals(0xff0000, page.getRGB(40, 2) & 0xffffff, "first item");
    assertEquals(0xffffff, page.getRGB(60, 2) & 0xffffff, "right of the 50px item");
    assertEquals(0xff0000, page.getRGB(40, 38) & 0xffffff, "second item, 20px below the first");
    assertEquals(0xffffff, page.getRGB(40, 45) & 0xffffff, "below the items");
  }
}
