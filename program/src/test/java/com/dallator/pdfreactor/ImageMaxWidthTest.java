package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** An image without a width or height of its own is scaled down to its max-width, keeping its ratio. */
class ImageMaxWidthTest {

  @Test
  void maxWidthScalesAnImageWithoutASizeOfItsOwn() throws Exception {
    BufferedImage red = new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = red.createGraphics();
    g.setColor(Color.RED);
    g.fillRect(0, 0, 300, 200);
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(red, "png", png);
    String src = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    String html = "<html><body><div style='width:150px'><img src='" + src + "' style='max-width:100%'></div></body></html>";

    Configuration config = new Configuration().setDocument(html)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    BufferedImage page = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));

    // the red rows and the widest red run
    int height = 0, width = 0;
    for (int y = 0; y < 400; y++) {
      int run = 0;
      for (int x = 0; x < page.getWidth(); x++) {
        Color c = new Color(page.getRGB(x, y));
        run += c.getRed() > 200 && c.getGreen() < 60 ? 1 : 0;
      }
      height += run > 0 ? 1 : 0;
      width = Math.max(width, run);
    }
    assertEquals(150, width, 1);
    assertEquals(100, height, 1);
  }
}
