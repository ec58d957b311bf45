/*
 * Reads the leading part of a radial gradient from a list of CSS values into a radial descriptor.
 * That part is an optional shape and a size or extent in either order, then an optional centre
 * after "at", then the color stops through the inherited parser. Each step starts at an index,
 * writes what it recognises into the descriptor and returns how many values it consumed, or 0 when
 * nothing matches. parseRadial advances by the sum of these counts.
 */
package com.dallator.xml.core.view.css.gradient;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.view.css.CssValue;
import com.dallator.xml.core.view.css.BlockBox;

public final class RadialGradientParser extends GradientParser {

  private static final String[] atKeywords = new String[] { "at" };

  private static final String[] shapeKeywords = new String[] { "circle", "ellipse" };

  private static final String[] extentKeywords = new String[] { "closest-corner", "closest-side", "farthest-corner", "farthest-side" };

  private final RadialGradientDescriptor descriptor;

  public RadialGradientParser(CSSValueImpl[] values, BlockBox boxView, RadialGradientDescriptor descriptor) {
    super(values, boxView, descriptor);
    this.descriptor = descriptor;
  }

  /**
   * Returns the number of values consumed, not the new index. For example, starting at index 2
   * with circle, at, 10px, 20px, the shape takes 1 and the centre takes 3, so the stops are parsed
   * from index 6.
   */
  public int parseRadial(int currentIndex) {
    int index = currentIndex;
    index += parseLeadingSize(index);
    index += parseCenter(index);
    index += parseStops(index);
    return index - currentIndex;
  }

  /**
   * After a shape, an explicit size is tried before an extent keyword, and only one of the two is
   * taken. When a size or extent comes first, a following shape is optional. Nothing is consumed
   * when none of these is present.
   */
  private int parseLeadingSize(int index) {
    int count = parseShape(index);
    if (count > 0) {
      int count2 = parseSize(index + count);
      if (count2 > 0) {
        return count + count2;
      }
      count2 = parseExtent(index + count);
      if (count2 > 0) {
        return count + count2;
      }
      return count;
    }
    count = parseSize(index);
    if (count > 0) {
      count += parseShape(index + count);
      return count;
    }
    count = parseExtent(index);
    if (count > 0) {
      count += parseShape(index + count);
      return count;
    }
    return 0;
  }

  private int parseCenter(int index) {
    String keyword = stringAt(index, atKeywords);
    if (keyword != null) {
      CssValue xCenter = positionAt(index + 1, getBoxView());
      if (xCenter != null) {
        CssValue yCenter = positionAt(index + 2, getBoxView());
        if (yCenter != null) {
          descriptor.setCenterX(xCenter);
          descriptor.setCenterY(yCenter);
          return 3;
        }
        else {
          descriptor.setCenterX(xCenter);
          descriptor.setCenterY(xCenter);
          return 2;
        }
      }
    }
    // An "at" with no position after it is not consumed, so the next step sees it at the same
    // index.
    return 0;
  }

  private int parseShape(int index) {
    String keyword = stringAt(index, shapeKeywords);
    if (keyword != null) {
      if (keyword.equalsIgnoreCase("circle")) {
        descriptor.setShape(RadialGradientDescriptor.Shape.CIRCLE);
        return 1;
      }
      else if (keyword.equalsIgnoreCase("ellipse")) {
        descriptor.setShape(RadialGradientDescriptor.Shape.ELLIPSE);
        return 1;
      }
    }
    return 0;
  }

  /**
   * One length or percentage sets only the horizontal radius. A second adjacent one also sets the
   * vertical radius, so 10px 20px consumes 2 values.
   */
  private int parseSize(int index) {
    CssValue xRadius = lengthOrPercentageAt(index, getBoxView());
    if (xRadius != null) {
      CssValue yRadius = lengthOrPercentageAt(index + 1, getBoxView());
      if (yRadius != null) {
        descriptor.setRadiusX(xRadius);
        descriptor.setRadiusY(yRadius);
        return 2;
      }
      else {
        descriptor.setRadiusX(xRadius);
        return 1;
      }
    }
    return 0;
  }

  private int parseExtent(int index) {
    // stringAt matches against the four extent keywords, and the returned keyword is then compared
    // case-insensitively to choose the descriptor constant.
    String keyword = stringAt(index, extentKeywords);
    if (keyword != null) {
      if (keyword.equalsIgnoreCase("closest-corner")) {
        descriptor.setExtent(RadialGradientDescriptor.Extent.CLOSEST_CORNER);
        return 1;
      }
      else if (keyword.equalsIgnoreCase("closest-side")) {
        descriptor.setExtent(RadialGradientDescriptor.Extent.CLOSEST_SIDE);
        return 1;
      }
      else if (keyword.equalsIgnoreCase("farthest-corner")) {
        descriptor.setExtent(RadialGradientDescriptor.Extent.FARTHEST_CORNER);
        return 1;
      }
      else if (keyword.equalsIgnoreCase("farthest-side")) {
        descriptor.setExtent(RadialGradientDescriptor.Extent.FARTHEST_SIZE);
        return 1;
      }
    }
    return 0;
  }
}
