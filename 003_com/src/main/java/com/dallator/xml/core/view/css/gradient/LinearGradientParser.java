package com.dallator.xml.core.view.css.gradient;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BlockBox;

/**
 * Parses the arguments of a linear gradient: an optional angle or "to" side/corner direction,
 * then the color stops.
 */
public final class LinearGradientParser extends GradientParser {

  private static final String[] toKeywords = new String[] { "to" };

  private static final String[] sideKeywords = new String[] { "left", "right", "top", "bottom" };

  private final LinearGradient descriptor;

  public LinearGradientParser(CSSValueImpl[] values, BlockBox boxView, LinearGradient descriptor) {
    super(values, boxView, descriptor);
    this.descriptor = descriptor;
  }

  /**
   * Returns the number of values consumed, starting at currentIndex.
   */
  public int parseLinear(int currentIndex) {
    int index = currentIndex;
    index += parseAngleOrDirection(index);
    index += parseStops(index);
    return index - currentIndex;
  }

  private int parseAngleOrDirection(int index) {
    float angle = floatAt(index);
    if (!Float.isNaN(angle)) {
      descriptor.setAngle(angle);
      return 1;
    }
    if (stringAt(index, toKeywords) != null) {
      String side = stringAt(index + 1, sideKeywords);
      if (side != null) {
        String side2 = stringAt(index + 2, sideKeywords);
        if (side2 != null) {
          LinearGradient.Direction corner = toCorner(side, side2);
          if (corner != null) {
            descriptor.setDirection(corner);
            return 3;
          }
        }
        descriptor.setAngle(toAngle(side));
        return 2;
      }
    }
    return 0;
  }

  /**
   * The corner of two sides in either order, or null when both lie on the same axis.
   */
  private static LinearGradient.Direction toCorner(String side, String side2) {
    boolean top = isSide("top", side, side2);
    boolean bottom = isSide("bottom", side, side2);
    boolean left = isSide("left", side, side2);
    boolean right = isSide("right", side, side2);
    if (top && right) {
      return LinearGradient.Direction.TO_TOP_RIGHT;
    } else if (bottom && right) {
      return LinearGradient.Direction.TO_BOTTOM_RIGHT;
    } else if (bottom && left) {
      return LinearGradient.Direction.TO_BOTTOM_LEFT;
    } else if (top && left) {
      return LinearGradient.Direction.TO_TOP_LEFT;
    }
    return null;
  }

  private static boolean isSide(String name, String side, String side2) {
    return name.equalsIgnoreCase(side) || name.equalsIgnoreCase(side2);
  }

  /**
   * top 0, right 90, bottom 180, left 270 degrees.
   */
  private static float toAngle(String side) {
    if ("top".equalsIgnoreCase(side)) {
      return 0f;
    } else if ("right".equalsIgnoreCase(side)) {
      return 90f;
    } else if ("bottom".equalsIgnoreCase(side)) {
      return 180f;
    }
    return 270f;
  }
}
