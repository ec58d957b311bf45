package com.dallator.util.awt;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;

/**
 * Paints arrow heads: a triangle in the given box whose tip points to the left edge of the box,
 * at half its height, filled or as an outline.
 */
public final class ArrowPainter {

  private static final ArrowPainter INSTANCE = new ArrowPainter();

  private ArrowPainter() {
  }

  public static ArrowPainter getInstance() {
    return INSTANCE;
  }

  public void fillArrow(Graphics2D g, float x, float y, float width, float height, Color color) {
    Color old = g.getColor();
    g.setColor(color);
    g.fill(arrow(x, y, width, height));
    g.setColor(old);
  }

  public void drawArrow(Graphics2D g, float x, float y, float width, float height, Color color) {
    Color old = g.getColor();
    g.setColor(color);
    g.draw(arrow(x, y, width, height));
    g.setColor(old);
  }

  private static Path2D arrow(float x, float y, float width, float height) {
    Path2D.Float path = new Path2D.Float();
    path.moveTo(x, y + height / 2f);
    path.lineTo(x + width, y);
    path.lineTo(x + width, y + height);
    path.closePath();
    return path;
  }
}
