package com.dallator.xml.core.view.css.gradient;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.BoxView;

/**
 * Parses the direction of a linear gradient.
 * Sets the rotation angle or the target corner of the linear gradient
 * and reads the color stops that follow the direction.
 */
public final class DirectionParser extends GradientReader {

  /**
   * Keyword lists passed to getKeyword, which matches them without regard to case.
   */
  private static final String[] TO_KEYWORD = {"to"};
  private static final String[] SIDE_KEYWORDS = {"left", "right", "top", "bottom"};

  /**
   * Kept with its concrete type because setCorner exists only on the linear gradient.
   */
  private final LinearGradient target;

  /**
   * Creates a new direction parser.
   *
   * @param value The CSS values that defines the direction, if any.
   * @param boxView The box view representing the HTML element on which the linear gradient is rendered.
   * @param gradient The linear gradient to configure.
   */
  public DirectionParser(final CSSValueImpl[] value, final BoxView boxView, final LinearGradient gradient) {
    super(value, boxView, gradient);
    target = gradient;
  }

  /**
   * Parses the direction of the CSS value, if any.
   *
   * @param pos The position within the value list to start parsing.
   * @return The number of CSS values that were actually parsed.
   */
  public int parse(final int pos) {
    // either an angle or the "to" keyword followed by a side or a corner may precede the color stops

    int count = parseSideAngle(pos);
    // Stops are read right after the direction, or from pos itself when no direction was found.
    if (count > 0) {
      count += parseStops(pos + count);
    }
    else {
      count = parseStops(pos);
    }
    return count;
  }

  // Parses a direction keyword or angle, if any.

  private int parseSideAngle(final int pos) {
    // An angle takes precedence; the "to" syntax is only tried when pos holds no angle.
    int count = parseAngle(pos);
    if (count > 0) {
      return count;
    }
    if (getKeyword(pos, TO_KEYWORD) != null) {
      // the "to" keyword must be followed by a side or a corner
      String side1 = getKeyword(pos + 1, SIDE_KEYWORDS);
      if (side1 != null) {
        String side2 = getKeyword(pos + 2, SIDE_KEYWORDS);
        if (side2 != null) {
          // Two sides must form a corner; "to left right" yields 0 and falls back to the single
          // side "left".
          int cornerAngle = cornerAngle(side1, side2);
          if (cornerAngle != 0) {
            target.setCorner(cornerAngle);
            // Consumes "to" plus both sides.
            return 3;
          }
        }
        float sideAngle = sideAngle(side1);
        if (!Float.isNaN(sideAngle)) {
          target.setAngle(sideAngle);
          // Consumes "to" plus one side.
          return 2;
        }
      }
    }
    return 0;
  }

  private int parseAngle(final int pos) {
    int count = 0;
    float angle = getFloat(pos);
    if (!Float.isNaN(angle)) {
      target.setAngle(angle);
      count = 1;
    }
    return count;
  }

  // Returns the corner code for the linear gradient, or 0 if the sides do not form a corner.
  private int cornerAngle(String side1, String side2) {
    // 0 is the "no corner" result, so no real corner may map to 0.
    int angle = 0;
    if (side1 != null && side2 != null) {
      if (side1.equalsIgnoreCase("left")) {
        if (side2.equalsIgnoreCase("top")) {
          angle = 5;
        } else if (side2.equalsIgnoreCase("bottom")) {
          angle = 4;
        }
      } else if (side1.equalsIgnoreCase("right")) {
        if (side2.equalsIgnoreCase("top")) {
          angle = 2;
        } else if (side2.equalsIgnoreCase("bottom")) {
          angle = 3;
        }
      } else if (side1.equalsIgnoreCase("top")) {
        if (side2.equalsIgnoreCase("left")) {
          angle = 5;
        } else if (side2.equalsIgnoreCase("right")) {
          angle = 2;
        }
      } else if (side1.equalsIgnoreCase("bottom")) {
        if (side2.equalsIgnoreCase("left")) {
          angle = 4;
        } else if (side2.equalsIgnoreCase("right")) {
          angle = 3;
        }
      }
    }
    return angle;
  }

  private float sideAngle(String side) {
    // NaN marks an unknown side; callers test it with Float.isNaN.
    float angle = Float.NaN;
    if (side != null) {
      if (side.equalsIgnoreCase("top")) {
        // The side angles are clockwise from top: top 0, right 90, bottom 180, left 270.
        angle = 0;
      } else if (side.equalsIgnoreCase("right")) {
        angle = 90;
      } else if (side.equalsIgnoreCase("bottom")) {
        angle = 180;
      } else if (side.equalsIgnoreCase("left")) {
        angle = 270;
      }
    }
    return angle;
  }
}
