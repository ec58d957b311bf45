/*
 * Draws bevelled ruler indent markers: a pentagon pointing down to (x, y) for the first line, a
 * pentagon pointing up to (x, y) for a hanging indent, and a small box below that for a block
 * indent. Each marker is filled with a gray gradient, outlined in dark gray, then given a white
 * highlight one pixel inside its left and top edges, so the fill must come before the lines. The
 * inner IndentMarker keeps a position and the Graphics2D it was built with, and redraws only when
 * the position changes.
 */
package com.dallator.edf.swing;

import com.dallator.edf.caret.Caret;
import com.dallator.util.swing.ruler.RulerExtension;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;

public class BlockLeafExtension extends RulerExtension {
  private Caret caret;

  public BlockLeafExtension(Caret caret) {
    this.caret = caret;
  }

  public void paintExtension(Graphics2D g) {

  }

  public void drawFirstLineIndentionMarker(Graphics2D g, int x, int y) {
    // Points run from the top-left: the top edge at y - 10 spans x - 5 to x + 5, the sides drop to
    // y - 5, and both slant in to the tip at (x, y), so the marker sits above the given point.
    int xpoints[] = new int[]{x - 5, x + 5, x + 5, x, x - 5, x - 5};
    int ypoints[] = new int[]{y - 10, y - 10, y - 5, y, y - 5, y - 10};
    Polygon shape = new Polygon(xpoints, ypoints, 6);

    // Both gradient points share y = 0, so the colour changes only along x, from light gray on the
    // left to gray across the 10-pixel width.
    g.setPaint(new GradientPaint(x - 5, 0, Color.LIGHT_GRAY, x + 5, 0, Color.GRAY));
    g.fillPolygon(shape);

    g.setColor(Color.DARK_GRAY);
    g.drawPolygon(shape);

    g.setColor(Color.WHITE);
    // The highlight climbs the left slant from just above the tip to the left side, then runs
    // along the top edge, one pixel inside the outline.
    g.drawPolyline(new int[]{x, x - 4, x - 4, x - 4, x - 4, x + 4}, new int[]{y - 1, y - 5, y - 5, y - 9, y - 9, y - 9}, 6);
  }

  private void drawHangingIndentMarker(Graphics2D g, int x, int y) {
    int xpoints[] = new int[]{x - 5, x + 5, x + 5, x, x - 5, x - 5};
    // Mirror of the first-line shape: the body spans y + 5 to y + 10, below the tip at (x, y).
    int ypoints[] = new int[]{y + 10, y + 10, y + 5, y, y + 5, y + 10};
    Polygon shape = new Polygon(xpoints, ypoints, 6);

    g.setPaint(new GradientPaint(x - 5, 0, Color.LIGHT_GRAY, x + 5, 0, Color.GRAY));
    g.fillPolygon(shape);

    g.setColor(Color.DARK_GRAY);
    g.drawPolygon(shape);

    g.setColor(Color.WHITE);
    g.drawPolyline(new int[]{x - 1, x - 4, x - 4, x - 4}, new int[]{y + 2, y + 5, y + 5, y + 9}, 4);
  }

  private void drawBlockIndentMarker(Graphics2D g, int x, int y) {
    // The gradient spans 10 pixels but the box is only 6 tall, so the fill reaches about 60
    // percent of the way to the darker gray.
    g.setPaint(new GradientPaint(0, y + 10, Color.LIGHT_GRAY, 0, y + 20, Color.GRAY));
    // The box starts at y + 10, where the hanging marker's body ends, so the two stack when drawn
    // at the same point.
    g.fillRect(x - 5, y + 10, 10, 6);

    g.setColor(Color.WHITE);
    g.drawLine(x - 4, y + 11, x + 4, y + 11);
    g.drawLine(x - 4, y + 11, x - 4, y + 16);

    g.setColor(Color.DARK_GRAY);
    // The outline is drawn last so it covers the ends of the highlight lines at the box edges.
    g.drawRect(x - 5, y + 10, 10, 6);
  }

  private class IndentMarker {
    private int position = 0;
    private Graphics2D g;

    public IndentMarker(Graphics2D g) {
      this.g = g;
    }

    private void drawFirstLineMarker(int x, int y) {
      int[] xpoints = new int[]{x - 5, x + 5, x + 5, x, x - 5, x - 5};
      int[] ypoints = new int[]{y - 10, y - 10, y - 5, y, y - 5, y - 10};
      Polygon shape = new Polygon(xpoints, ypoints, 6);

      g.setPaint(new GradientPaint(x - 5, 0, Color.LIGHT_GRAY, x + 5, 0, Color.GRAY));
      g.fillPolygon(shape);

      g.setColor(Color.DARK_GRAY);
      g.drawPolygon(shape);

      g.setColor(Color.WHITE);
      xpoints = new int[]{x, x - 4, x - 4, x - 4, x - 4, x + 4};
      ypoints = new int[]{y - 1, y - 5, y - 5, y - 9, y - 9, y - 9};
      g.drawPolyline(xpoints, ypoints, 6);
    }

    public void setPosition(int position) {
      // Redraws only on change, so calling setPosition(0) on a new marker draws nothing; the tip
      // is placed at half the ruler's height using the stored Graphics2D.
      if(position != this.position) {
        this.position = position;
        drawFirstLineMarker(this.position, getRuler().getHeight()/2);
      }
    }

    public int getPosition() {
      return position;
    }
  }

}
