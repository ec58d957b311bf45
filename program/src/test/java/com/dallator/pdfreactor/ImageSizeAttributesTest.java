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

/** The width and height attributes of img size the image, the other side following its ratio. */
class ImageSizeAttributesTest {

  @Test
  void widthAndHeightAttributesSizeTheImage() throws Exception {
    BufferedImage red = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = red.createGraphics();
    g.setColor(Color.RED);
    g.fillRect(0, 0, 60, 40);
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(red, "png", png);
    String src = "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
    String html = "<html><body><p>Wide: <img src='" + src + "' width='120'></p><p>Both: <img src='" + src
        + "' width='80' height='50'></p></body></html>";

    Configuration config = new Configuration().setDocument(html)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    BufferedImage page = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));

    // the red rows of each image (the first image's rows come first) and the widest red run
    int[] height = new int[2], width = new int[2];
    int image = -1;
    boolean inImage = false;
    for (int y = 0; y < 300; y++) {
      int run = 0;
      for (int x = 0; x < page.getWidth(); x++) {
        Color c = new Color(page.getRGB(x, y));
        run += c.getRed() > 200 && c.getGreen() < 60 ? 1 : 0;
      }
      if (run > 0 && !inImage) {
        image++;
      }
      inImage = run > 0;
      if (run > 0) {
        height[image]++;
        width[image] = Math.max(width[image], run);
      }
    }
    assertEquals(1, image);
    assertEquals(120, width[0], 1);
    assertEquals(80, height[0], 1);
    assertEquals(80, width[1], 1);
    assertEquals(50, height[1], 1);
  }
}
