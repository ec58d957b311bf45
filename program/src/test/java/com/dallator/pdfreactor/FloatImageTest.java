package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** Floated images among inline text: placed at their own width, the text beside them. */
class FloatImageTest {

  @Test
  void floatedImagesSitBesideTheText() throws Exception {
    BufferedImage red = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = red.createGraphics();
    g.setColor(Color.RED);
    g.fillRect(0, 0, 40, 30);
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(red, "png", png);
    String img = "<img src='data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray()) + "' style='float:%s'>";
    String html = "<html><body><p>" + String.format(img, "left") + String.format(img, "right")
        + "Paragraph text next to a left and a right float.</p></body></html>";

    Configuration config = new Configuration().setDocument(html)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    BufferedImage page = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));

    // one row through both images and the text (body margin 8px, page 794px wide at 96 dpi)
    int y = 16 + 15, left = -1, right = -1, text = -1;
    for (int x = 0; x < page.getWidth(); x++) {
      Color c = new Color(page.getRGB(x, y));
      if (c.getRed() > 200 && c.getGreen() < 60) {
        left = left < 0 ? x : left;
        right = x >= 400 && right < 0 ? x : right;
      }
    }
    for (int x = 48; x < 400 && text < 0; x++) {
      for (int row = y - 12; row < y + 4; row++) {
        if (new Color(page.getRGB(x, row)).getBlue() < 128) {
          text = x;
        }
      }
    }
    assertEquals(8, left, 1);
    // the right float ends at the body's right edge, 40px wide
    assertEquals(794 - 8 - 40, right, 1);
    assertTrue(text >= 48 && text < 60, "text starts beside the left float: " + text);
  }
}
