package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Author rules beat the default sheet's rules whatever their specificity (a[href], img[width]). */
class AuthorRulesTest {

  @Test
  void authorRulesBeatMoreSpecificDefaultRules() throws Exception {
    BufferedImage red = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 60; x++) {
      for (int y = 0; y < 40; y++) {
        red.setRGB(x, y, 0xFF0000);
      }
    }
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(red, "png", png);
    String src = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    String html = "<html><head><style>a { color: lime; text-decoration: none } img { width: 30px }</style></head><body>"
        + "<p style='font-size: 30pt'><a href='http://example.test/'>LINK</a></p><p><img src='" + src + "' width='240' height='20'></p></body></html>";

    Configuration config = new Configuration().setDocument(html)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    BufferedImage page = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));

    int green = 0, blue = 0, redRun = 0;
    for (int y = 0; y < 300; y++) {
      int run = 0;
      for (int x = 0; x < page.getWidth(); x++) {
        Color c = new Color(page.getRGB(x, y));
        green += c.getGreen() > 200 && c.getRed() < 60 && c.getBlue() < 60 ? 1 : 0;
        blue += c.getBlue() > 200 && c.getRed() < 60 && c.getGreen() < 60 ? 1 : 0;
        run += c.getRed() > 200 && c.getGreen() < 60 ? 1 : 0;
      }
      redRun = Math.max(redRun, run);
    }
    assertTrue(green > 50, "green link text");
    assertEquals(0, blue, "blue link text");
    assertEquals(30, redRun, 1);
  }
}
