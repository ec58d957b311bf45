package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** bottom on an absolutely positioned box with no positioned ancestor counts from the page area's bottom (CSS 2.1 10.1). */
class AbsoluteBottomTest {

  @Test
  void bottomZeroSitsOnThePageAreasBottom() throws Exception {
    String html = "<html><head><style>@page { margin: 20px } body { margin: 0 }</style></head><body><p>Text</p>"
        + "<div style='position: absolute; bottom: 0; left: 0; width: 50px; height: 30px; background: #00f'></div></body></html>";
    Configuration config = new Configuration().setDocument(html)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    BufferedImage page = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));

    int h = page.getHeight();
    assertEquals(0x0000ff, page.getRGB(40, h - 30) & 0xffffff, "box above the bottom margin");
    assertEquals(0xffffff, page.getRGB(40, h - 10) & 0xffffff, "bottom margin");
  }
}
