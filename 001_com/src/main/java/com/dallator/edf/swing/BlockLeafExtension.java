package com.dallator.edf.swing;

import com.dallator.edf.caret.Caret;
import com.dallator.util.swing.ruler.RulerExtension;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Polygon;

/**
 * Ruler extension that draws indent markers; paintExtension draws nothing, so the markers appear
 * only when the draw methods are called directly.
 */
public class BlockLeafExtension extends RulerExtension {

  private Caret caret;

  public BlockLeafExtension(Caret caret) {
    super();
    this.caret = caret;
  }

  public void paintExtension(Graphics2D g) {
  }

  /**
   * Draws the first line indention marker.  Its peak is positioned at the indexed value.
   * @param g the currently used <code>Graphics2D</code>
   * @param indexValue the horizontal position of the peak of the marker
   * @param peakY the vertical position of the peak of the marker
   */
  public void drawFirstLineIndentionMarker(Graphics2D g, int indexValue, int peakY) {
    // Six points close a pentagon pointing down: a 10 px wide box from peakY-10 to peakY-5,
    // tapering to the tip at (indexValue, peakY). The last point repeats the first.
    int[] xValues = new int[]{indexValue - 5, indexValue + 5, indexValue + 5, indexValue, indexValue - 5, indexValue - 5};
    int[] yValues = new int[]{peakY - 10, peakY - 10, peakY - 5, peakY, peakY - 5, peakY - 10};
    Polygon arrow = new Polygon(xValues, yValues, 6);
    // The gradient runs left to right across the marker width only; the y values are equal, so the
    // shading is purely horizontal.
    GradientPaint fill = new GradientPaint(indexValue - 5, 0, Color.LIGHT_GRAY, indexValue + 5, 0, Color.GRAY);
    g.setPaint(fill);
    g.fillPolygon(arrow);
    g.setColor(Color.DARK_GRAY);
    g.drawPolygon(arrow);
    g.setColor(Color.WHITE);
    // White highlight along the left slope and top edge gives a raised look; it sits one pixel
    // inside the dark outline.
    g.drawPolyline(
        new int[]{indexValue, indexValue - 4, indexValue - 4, indexValue - 4, indexValue - 4, indexValue + 4},
        new int[]{peakY - 1, peakY - 5, peakY - 5, peakY - 9, peakY - 9, peakY - 9},
        6
    );
  }

  /**
   * Draws the hanging indention marker.  Its peak is positioned at the indexed value.
   * @param g the currently used <code>Graphics2D</code>
   * @param indexValue the horizontal position of the peak of the marker
   * @param peakY the vertical position of the peak of the marker
   */
  private void drawHangingIndentionMarker(Graphics2D g, int indexValue, int peakY) {
    int[] xValues = new int[]{indexValue - 5, indexValue + 5, indexValue + 5, indexValue, indexValue - 5, indexValue - 5};
    // Same shape as the first-line marker mirrored vertically, so the tip points up and the body
    // lies below peakY.
    int[] yValues = new int[]{peakY + 10, peakY + 10, peakY + 5, peakY, peakY + 5, peakY + 10};
    Polygon arrow = new Polygon(xValues, yValues, 6);
    GradientPaint fill = new GradientPaint(indexValue - 5, 0, Color.LIGHT_GRAY, indexValue + 5, 0, Color.GRAY);
    g.setPaint(fill);
    g.fillPolygon(arrow);
    g.setColor(Color.DARK_GRAY);
    g.drawPolygon(arrow);
    g.setColor(Color.WHITE);
    // Highlight only along the upper-left slope and left edge, again one pixel inside the outline.
    g.drawPolyline(
        new int[]{indexValue - 1, indexValue - 4, indexValue - 4, indexValue - 4},
        new int[]{peakY + 2, peakY + 5, peakY + 5, peakY + 9},
        4
    );
  }

  /**
   * Draws a rectangle that serves as an indention marker.
   * @param g the currently used <code>Graphics2D</code>
   * @param indexValue the horizontal center of the marker
   * @param baseY the vertical reference position; the marker is drawn 10 pixels below it
   */
  private void drawRectangleMarker(Graphics2D g, int indexValue, int baseY) {
    // Vertical gradient over baseY+10..baseY+20, while the filled box is only 6 px tall, so only
    // the lighter part of the gradient shows.
    GradientPaint fill = new GradientPaint(0, baseY + 10, Color.LIGHT_GRAY, 0, baseY + 20, Color.GRAY);
    g.setPaint(fill);
    g.fillRect(indexValue - 5, baseY + 10, 10, 6);
    g.setColor(Color.WHITE);
    g.drawLine(indexValue - 4, baseY + 11, indexValue + 4, baseY + 11);
    g.drawLine(indexValue - 4, baseY + 11, indexValue - 4, baseY + 16);
    g.setColor(Color.DARK_GRAY);
    // Outline drawn last so it covers the fill and highlight edges; drawRect spans width+1, so the
    // outline is 11 px wide.
    g.drawRect(indexValue - 5, baseY + 10, 10, 6);
  }

  /**
   * Holds one marker position and redraws only when the position changes; it keeps the Graphics2D
   * it was built with.
   */
  private class FirstLineIndentionMarker {

    private int indentionValue = 0;
    private Graphics2D g;

    public FirstLineIndentionMarker(Graphics2D g) {
      this.g = g;
    }

    private void drawMarker(int value, int peakY) {
      int[] xValues = new int[]{value - 5, value + 5, value + 5, value, value - 5, value - 5};
      int[] yValues = new int[]{peakY - 10, peakY - 10, peakY - 5, peakY, peakY - 5, peakY - 10};
      Polygon arrow = new Polygon(xValues, yValues, 6);
      GradientPaint fill = new GradientPaint(value - 5, 0, Color.LIGHT_GRAY, value + 5, 0, Color.GRAY);
      g.setPaint(fill);
      g.fillPolygon(arrow);
      g.setColor(Color.DARK_GRAY);
      g.drawPolygon(arrow);
      g.setColor(Color.WHITE);
      xValues = new int[]{value, value - 4, value - 4, value - 4, value - 4, value + 4};
      yValues = new int[]{peakY - 1, peakY - 5, peakY - 5, peakY - 9, peakY - 9, peakY - 9};
      g.drawPolyline(xValues, yValues, 6);
    }

    /**
     * Sets the position where the marker peak points to and draws the marker there.
     * @param value the horizontal position of the peak of the marker
     */
    public void setIndentionValue(int value) {
      // The start value is 0, so setting 0 first draws nothing.
      if (value != this.indentionValue) {
        this.indentionValue = value;
        // Peak at half the ruler height, so the marker sits in the upper half of the ruler.
        drawMarker(this.indentionValue, BlockLeafExtension.this.getRuler().getHeight() / 2);
      }
    }

    /**
     * Returns the position indicated by this marker.
     *
     * @return the horizontal position of the peak of the marker
     */
    public int getIndentionValue() {
      return this.indentionValue;
    }
  }
}
