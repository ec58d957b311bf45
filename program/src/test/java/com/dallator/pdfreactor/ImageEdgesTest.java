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

/** An image's margin, border and padding go around its size; auto margins centre the width max-width gives it. */
class ImageEdgesTest {

  private static String redImage(int width, int height) throws Exception {
    BufferedImage red = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = red.createGraphics();
    g.setColor(Color.RED);
    g.fillRect(0, 0, width, height);
    g.dispose();
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    ImageIO.write(red, "png", png);
    return "data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray());
  }

  /** The runs of blue, red and blue pixels along the row at y. */
  private static int[] runs(BufferedImage page, int y) {
    int[] runs = new int[3];
    for (int x = 0; x < page.getWidth(); x++) {
      Color c = new Color(page.getRGB(x, y));
      if (c.getRed() > 200 && c.getGreen() < 60) {
        runs[1]++;
      } else if (c.getBlue() > 200 && c.getRed() < 60) {
        runs[runs[1] == 0 ? 0 : 2]++;
      }
    }
    return runs;
  }

  @Test
  void edgesGoAroundTheImageAndAutoMarginsCentreIt() throws Exception {
    String html = "<html><body style='margin:0'>"
        + "<div style='width:400px; background:blue'><img src='" + redImage(800, 100)
        + "' style='display:block; margin:0 auto; max-width:50%'></div>"
        + "<div style='margin-top:20px'><img src='" + redImage(40, 30)
        + "' style='margin:10px; border:5px solid black; padding:5px'></div></body></html>";
    Configuration config = new Configuration().setDocument(html)
        .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
    BufferedImage page = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));
    int top = 0;
    while (runs(page, top)[1] == 0) {
      top++;
    }
    // 200x25 in the middle of the 400px div: it was placed from margins worked out for 800px
    int[] wide = runs(page, top + 10);
    assertEquals(100, wide[0], 1);
    assertEquals(200, wide[1], 1);
    assertEquals(100, wide[2], 1);
    // 40px wide inside its margin, border and padding: they were added to the size it was drawn at
    assertEquals(40, runs(page, top + 25 + 20 + 20 + 15)[1], 1);
  }
}
