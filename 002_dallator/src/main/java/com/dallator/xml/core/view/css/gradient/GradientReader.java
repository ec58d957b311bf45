/*
 * Reads color stops from a CSS value list into a gradient, using a box view to resolve colors and
 * lengths; the constructor rejects a null view or gradient, and parseStops returns how many values
 * it consumed so callers can continue after them.
 */
package com.dallator.xml.core.view.css.gradient;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;

import java.awt.Color;

public class GradientReader extends ValueReader {

  private final BoxView boxView;
  private final Gradient gradient;

  public GradientReader(final CSSValueImpl[] value, final BoxView boxView, final Gradient gradient) {
    super(value);
    if (boxView == null) {
      throw new IllegalArgumentException("box view may not be null");
    }
    if (gradient == null) {
      throw new IllegalArgumentException("gradient may not be null");
    }
    this.boxView = boxView;
    this.gradient = gradient;
  }

  public BoxView getBoxView() {
    return boxView;
  }

  public Gradient getGradient() {
    return gradient;
  }

  public int parseStops(final int pos) {
    int count = 0;
    // Checks the whole list's size, not what remains after pos; with fewer than two values no
    // stops are read and 0 is returned.
    if (getCount() > 1) {
      Color stopColor = getColor(pos + count, boxView);
      while (stopColor != null) {
        count++;
        // A position is optional: for "red 10% blue", red gets 10%, blue gets a null position, and
        // 3 is returned.
        CssLength stopPosition = getLengthOrPercentage(pos + count, boxView);
        if (stopPosition != null) {
          count++;
        }
        gradient.addStop(new ColorStop(stopPosition, stopColor));
        stopColor = getColor(pos + count, boxView);
      }
    }
    return count;
  }
}
