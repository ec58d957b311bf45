package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** overflow: hidden cuts a box's content at its padding edge. */
class OverflowHiddenTest {

  private static BufferedImage render(String html) throws Exception {
    Configuration config = new Configuration().setDocument(html)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    return ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));
  }

  @Test
  void contentOfAHiddenOverflowBoxIsCutAtItsPaddingEdge() throws Exception {
    BufferedImage page = render("<html><body style='margin:0'><div style='width:40px;height:20px;overflow:hidden'>"
        + "<div style='width:100px;height:100px;background:#f00'></div></div></body></html>");

    assertEquals(0xff0000, page.getRGB(20, 10) & 0xffffff, "inside the box");
    assertEquals(0xffffff, page.getRGB(70, 10) & 0xffffff, "right of the box");
    assertEquals(0xffffff, page.getRGB(20, 50) & 0xffffff, "below the box");
  }

  @Test
  void aHiddenOverflowBoxIsAsTallAsItsFloat() throws Exception {
    BufferedImage page = render("<html><body style='margin:0'><div style='overflow:hidden'>"
        + "<div style='float:left;width:40px;height:60px;background:#f00'></div></div>"
        + "<div style='height:10px;background:#00f'></div></body></html>");

    assertEquals(0xff0000, page.getRGB(20, 50) & 0xffffff, "the float's lower part");
    assertEquals(0x0000ff, page.getRGB(20, 65) & 0xffffff, "the next block, below the float");
  }

  @Test
  void anAbsoluteBoxPlacedByTheCanvasIsNotCutByAHiddenOverflowBox() throws Exception {
    BufferedImage page = render("<html><body style='margin:0'><div style='height:20px;overflow:hidden'>"
        + "<div style='position:absolute;top:50px;left:0;width:30px;height:30px;background:#f00'></div></div>"
        + "<div style='position:relative;height:20px;overflow:hidden'>"
        + "<div style='position:absolute;top:80px;left:0;width:30px;height:30px;background:#00f'></div></div></body></html>");

    assertEquals(0xff0000, page.getRGB(15, 65) & 0xffffff, "containing block outside the box");
    assertEquals(0xffffff, page.getRGB(15, 115) & 0xffffff, "containing block the box itself");
  }
}
