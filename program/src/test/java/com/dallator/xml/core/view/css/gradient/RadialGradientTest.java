package com.dallator.xml.core.view.css.gradient;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.VolatileImage;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;

/** A CSS radial gradient drawn on the screen's surface (needs a display). */
class RadialGradientTest {

  private static void draw(Graphics2D g, RadialGradientDescriptor gradient) {
    // the preview's 2400 dpi units: a box 800 CSS pixels wide at x 600 (15000 units)
    g.scale(0.04, 0.04);
    g.translate(-15000, 0);
    g.setPaint(gradient.getPaint(15000, 0, 20000, 1000));
    g.fill(new Rectangle(15000, 0, 20000, 1000));
    g.dispose();
  }

  @Test
  void aRadialGradientFarFromTheOriginIsDrawnOnTheScreenAsOnAnImage() {
    Assumptions.assumeFalse(GraphicsEnvironment.isHeadless(), "the screen's surface needs a display");
    RadialGradientDescriptor gradient = new RadialGradientDescriptor();
    gradient.setShape(RadialGradientDescriptor.Shape.CIRCLE);
    gradient.addStop(new ColorStop(null, Color.YELLOW));
    gradient.addStop(new ColorStop(null, Color.GREEN));
    VolatileImage screen = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice()
        .getDefaultConfiguration().createCompatibleVolatileImage(800, 40);
    draw(screen.createGraphics(), gradient);
    BufferedImage expected = new BufferedImage(800, 40, BufferedImage.TYPE_INT_RGB);
    draw(expected.createGraphics(), gradient);
    BufferedImage drawn = screen.getSnapshot();
    for (int x = 0; x < 800; x += 10) {
      int a = drawn.getRGB(x, 20), b = expected.getRGB(x, 20);
      assertTrue(Math.abs((a >> 16 & 0xff) - (b >> 16 & 0xff)) < 8 && Math.abs((a >> 8 & 0xff) - (b >> 8 & 0xff)) < 8,
          "x " + x + ": " + Integer.toHexString(a) + " instead of " + Integer.toHexString(b));
    }
  }
}
