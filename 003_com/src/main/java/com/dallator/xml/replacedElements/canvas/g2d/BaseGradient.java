package com.dallator.xml.replacedElements.canvas.g2d;

import java.awt.Color;
import java.awt.Paint;
import java.util.ArrayList;

import org.w3c.dom.DOMException;

/**
 * Base functionality of CanvasGradient implementations.
 */
abstract class BaseGradient implements CanvasGradient {

  /** Private Fields. */
  private final CanvasContext2D context;
  /**
   * Stays null until the first successful addColorStop, so getColorStops returns null, not an
   * empty list, for a gradient without stops.
   */
  private ArrayList<ColorStop> colorStops;

  private Paint paint;

  /**
   * Public Constructor.
   *
   * @param context (CanvasContext2D) The context this gradient is used by
   */
  public BaseGradient(CanvasContext2D context) {
    this.context = context;
  }

  /**
   * Adds a color stop.
   */
  @Override
  public final void addColorStop(double offset, String color) {
    // NaN fails both range comparisons, so it has to be rejected explicitly.
    if (offset < 0 || offset > 1 || Double.isInfinite(offset) || Double.isNaN(offset)) {
      throw new DOMException(DOMException.INDEX_SIZE_ERR, "Invalid color stop offset");
    }
    Color parsedColor = context.parseColor(color);
    if (parsedColor == null) {
      throw new DOMException(DOMException.SYNTAX_ERR, "Invalid color stop color");
    }
    if (colorStops == null) {
      colorStops = new ArrayList<>();
    }
    colorStops.add(new ColorStop(offset, parsedColor));
    // Drops the cached paint so the next getPaint rebuilds it with this stop included.
    paint = null;
  }

  /** Getters */

  /**
   * Gets the color stops in the order they were added.
   *
   * @return color stops, or null if none were added
   */
  final ArrayList<ColorStop> getColorStops() {
    return colorStops;
  }

  final Paint getPaint() {
    if (paint == null) {
      paint = createPaint();
    }
    return paint;
  }

  /** Abstract Methods */

  protected abstract Paint createPaint();

}
