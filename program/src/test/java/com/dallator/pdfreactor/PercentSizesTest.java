package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Widths by calc() with percentages (CSS Values 8.1) and percentage heights (CSS 2.1 10.5). */
class PercentSizesTest {

  private static BufferedImage page(String body) throws Exception {
    String html = "<html><head><style>@page { margin: 0 } body { margin: 0 }</style></head><body>" + body + "</body></html>";
    Configuration config = new Configuration().setDocument(html)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    return ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));
  }

  @Test
  void calcWithAPercentageGivesWidthAndMaxWidth() throws Exception {
    // a calc() that mixed a percentage with a length gave no width; as max-width it was ignored
    BufferedImage page = page("<div style='width:calc(50% - 10px);height:20px;background:#f00'></div>"
        + "<div style='max-width:calc(50% * 1);height:20px;background:#f00'></div>");
    int half = page.getWidth() / 2;
    assertEquals(0xff0000, page.getRGB(half - 20, 10) & 0xffffff, "calc(50% - 10px) wide");
    assertEquals(0xffffff, page.getRGB(half, 10) & 0xffffff, "not wider");
    assertEquals(0xff0000, page.getRGB(half - 5, 30) & 0xffffff, "max-width calc(50% * 1)");
    assertEquals(0xffffff, page.getRGB(half + 5, 30) & 0xffffff, "no wider than its max-width");
  }

  @Test
  void calcWithEmGivesWidthAndHeight() throws Exception {
    // an em in calc() dropped the whole value: the box was 0 wide and 0 high
    BufferedImage page = page("<div style='font-size:10px;width:calc(50% - 2em);height:calc(10px + 1em);background:#f00'></div>");
    int half = page.getWidth() / 2;
    assertEquals(0xff0000, page.getRGB(half - 25, 15) & 0xffffff, "calc(50% - 2em) wide, calc(10px + 1em) high");
    assertEquals(0xffffff, page.getRGB(half - 15, 15) & 0xffffff, "not wider");
    assertEquals(0xffffff, page.getRGB(5, 25) & 0xffffff, "not higher");
  }

  @Test
  void aPercentageHeightIsTakenOfTheParentsGivenHeight() throws Exception {
    // the child was auto high: as high as its (empty) content
    BufferedImage page = page("<div style='height:100px'><div style='height:50%;background:#f00'></div></div>");
    assertEquals(0xff0000, page.getRGB(5, 45) & 0xffffff, "in the upper half");
    assertEquals(0xffffff, page.getRGB(5, 55) & 0xffffff, "below it");
  }
}
