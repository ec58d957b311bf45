/*
 * Holds one shape to fill, its paint and whether the fill is translucent.
 */
package com.dallator.xml.core.view.css.border;

import java.awt.Paint;
import java.awt.Shape;

final class PaintCommand {
  /**
   * The only field that can be reassigned after construction.
   */
  Shape shape;
  final Paint paint;
  final boolean translucent;

  PaintCommand(final Shape s, final Paint paint, final boolean translucent) {
    this.shape = s;
    this.paint = paint;
    this.translucent = translucent;
  }
}
