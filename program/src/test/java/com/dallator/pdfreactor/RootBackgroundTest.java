package com.dallator.pdfreactor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** The root's background, or the body's where the root has none, covers the page area (CSS 2.1 14.2). */
class RootBackgroundTest {

  @Test
  void theRootsOrTheBodysBackgroundCoversThePageArea() throws Exception {
    for (String element : new String[] {"html", "body"}) {
      String html = "<html><head><style>@page { margin: 20px } body { margin: 0 } " + element
          + " { background: #ff0 }</style></head><body><p>Short</p></body></html>";
      Configuration config = new Configuration().setDocument(html)
          .setOutputFormat(new Configuration.OutputFormat().setType(Configuration.OutputType.PNG));
      BufferedImage page = ImageIO.read(new ByteArrayInputStream(new PDFreactor().convertAsBinary(config)));

      int w = page.getWidth(), h = page.getHeight();
      assertEquals(0xffff00, page.getRGB(w / 2, h - 30) & 0xffffff, element + ": page area under the text");
      assertEquals(0xffffff, page.getRGB(w / 2, h - 10) & 0xffffff, element + ": bottom margin");
      assertEquals(0xffffff, page.getRGB(w - 10, h / 2) & 0xffffff, element + ": right margin");
    }
  }
}
