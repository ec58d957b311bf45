package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** overflow: hidden cuts a box's content at its padding edge. */
class OverflowHiddenTest {

  @Test
  void contentOfAHiddenOverflowBoxIsCutAtItsPaddingEdge() throws Exception {
    String html = "<html><body style='margin:0'><div style='width:40px;height:20px;overflow:hidden'>"
        + "<div style='width:100px;height:100px;background:#f00'></div></div></body></html>";
    Configuration config = new Configuration().setDocument(html)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    BufferedImage page = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));

    assertEquals(0xff0000, page.getRGB(20, 10) & 0xffffff, "inside the box");
    assertEquals(0xffffff, page.getRGB(70, 10) & 0xffffff, "right of the box");
    assertEquals(0xffffff, page.getRGB(20, 50) & 0xffffff, "below the box");
  }
}
