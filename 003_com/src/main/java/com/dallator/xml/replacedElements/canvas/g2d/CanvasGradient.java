package com.dallator.xml.replacedElements.canvas.g2d;

/**
 * This interface represents an opaque object describing a gradient.
 * <br>
 * It is returned by the methods {@link CanvasRenderingContext2D#createLinearGradient(double, double, double, double)} or {@link CanvasRenderingContext2D#createRadialGradient(double, double, double, double, double, double)}.
 */
public interface CanvasGradient {

  /**
   * Adds a color stop with the given color to the gradient at the given offset.
   * <br>
   * 0.0 is the offset at one end of the gradient, 1.0 is the offset at the other end.
   * <br>
   * Multiple color stops can be added.
   * <br>
   * Throws an "INDEX_SIZE_ERR" {@link org.w3c.dom.DOMException} if offset is out of range.
   * <br>
   * Throws an "SYNTAX_ERR" {@link org.w3c.dom.DOMException} if the color cannot be parsed.
   *
   * @param offset (double) Color stop offset
   * @param color (String) Color stop color
   */
  public void addColorStop(double offset, String color);

}
