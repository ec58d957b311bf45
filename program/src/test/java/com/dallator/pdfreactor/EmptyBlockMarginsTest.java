package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The margins of an empty block collapse through it with those around it (CSS 2.1 8.3.1). */
class EmptyBlockMarginsTest {

  @Test
  void anEmptyBlocksMarginsCollapseThroughItIntoTheGap() throws Exception {
    String html = "<html><head><style>@page { margin: 0 } body { margin: 0 }</style></head><body>"
        + "<div style='height:20px;background:#f00'></div><div style='margin:10px 0 40px'></div>"
        + "<div style='height:20px;background:#0f0'></div></body></html>";
    Configuration config = new Configuration().setDocument(html)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    BufferedImage page = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));

    assertEquals(0xff0000, page.getRGB(5, 10) & 0xffffff, "above");
    assertEquals(0xffffff, page.getRGB(5, 30) & 0xffffff, "in the 40px gap");
    assertEquals(0xffffff, page.getRGB(5, 58) & 0xffffff, "at the gap's end");
    assertEquals(0x00ff00, page.getRGB(5, 62) & 0xffffff, "below");
  }
}
