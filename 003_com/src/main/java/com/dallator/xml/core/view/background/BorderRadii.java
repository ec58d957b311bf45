/*
 * Stores a horizontal and a vertical LengthValue for each of a box's four corners, all starting at
 * zero. Two static parsers fill an instance through the view root's LengthFactory and return null
 * when no component would be visible. parseCorners reads four per-corner values; parseShorthand
 * reads the items after a ROUND keyword, with an optional slash that separates horizontal from
 * vertical radii. clampToBox resolves the radii against the box size and shrinks them all by one
 * factor when neighbouring radii are longer than a side. getRadii and resolveRadii return rows
 * ordered top-left, top-right, bottom-right, bottom-left, each row being {x, y}.
 */
package com.dallator.xml.core.view.background;

import com.dallator.css.CssKeyword;
import com.dallator.css.dom.CssValueExt;
import com.dallator.css.dom.declarations.ComputedValue;
import com.dallator.css.dom.support.CssValueUtils;
import com.dallator.util.FloatTolerance;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.layout.LengthFactory;
import com.dallator.xml.core.view.layout.LengthValue;
import com.dallator.xml.core.view.layout.ViewRoot;

public class BorderRadii {
  /**
   * Sizes the per-corner arrays in parseShorthand.
   */
  private static final int CORNER_COUNT = 4;

  /**
   * Public and mutable, each field starts as the shared zeroValue instance, so an unset corner
   * reads as zero.
   */
  public LengthValue topLeftX = LengthValue.zeroValue;
  public LengthValue topLeftY = LengthValue.zeroValue;
  public LengthValue topRightX = LengthValue.zeroValue;
  public LengthValue topRightY = LengthValue.zeroValue;
  public LengthValue bottomRightX = LengthValue.zeroValue;
  public LengthValue bottomRightY = LengthValue.zeroValue;
  public LengthValue bottomLeftX = LengthValue.zeroValue;
  public LengthValue bottomLeftY = LengthValue.zeroValue;

  public BorderRadii() {
  }

  /**
   * Copies the LengthValue references, not the values. A null argument fails on the first read.
   */
  public BorderRadii(BorderRadii radii) {
    topLeftX = radii.topLeftX;
    topLeftY = radii.topLeftY;
    topRightX = radii.topRightX;
    topRightY = radii.topRightY;
    bottomLeftX = radii.bottomLeftX;
    bottomLeftY = radii.bottomLeftY;
    bottomRightX = radii.bottomRightX;
    bottomRightY = radii.bottomRightY;
  }

  /**
   * True if any of the eight components is nonzero. resolveRadii and getRadii return null when
   * this is false.
   */
  public boolean hasRadius() {
    return !topLeftX.isZero() || !topLeftY.isZero() ||
        !topRightX.isZero() || !topRightY.isZero() ||
        !bottomRightX.isZero() || !bottomRightY.isZero() ||
        !bottomLeftX.isZero() || !bottomLeftY.isZero();
  }

  /**
   * Uses each component's raw value field with no unit resolution. A percentage therefore comes
   * out as its number, not as a length.
   */
  public float[][] getRadii() {
    if (hasRadius()) {
      return new float[][]{
          {topLeftX.value, topLeftY.value},
          {topRightX.value, topRightY.value},
          {bottomRightX.value, bottomRightY.value},
          {bottomLeftX.value, bottomLeftY.value}
      };
    }
    return null;
  }

  /**
   * X components resolve against length and Y components against percentScale. clampToBox passes
   * the box width and height here.
   */
  public float[][] resolveRadii(float length, float percentScale) {
    if (hasRadius()) {
      return new float[][]{
          {topLeftX.resolve(length), topLeftY.resolve(percentScale)},
          {topRightX.resolve(length), topRightY.resolve(percentScale)},
          {bottomRightX.resolve(length), bottomRightY.resolve(percentScale)},
          {bottomLeftX.resolve(length), bottomLeftY.resolve(percentScale)}
      };
    }
    return null;
  }

  public void setAll(LengthValue value) {
    topLeftX = value;
    topLeftY = value;
    topRightX = value;
    topRightY = value;
    bottomRightX = value;
    bottomRightY = value;
    bottomLeftX = value;
    bottomLeftY = value;
  }

  /**
   * The vertical flag picks which pair of corners is set. When vertical is true, start and end
   * select the top or bottom pair. When it is false, they select the left or right pair. left and
   * top fill the first corner's X and Y; right and bottom fill the second's. For example, vertical
   * with start sets top-left from left/top and top-right from right/bottom, while horizontal with
   * start sets top-left and bottom-left.
   */
  public void setCorner(boolean vertical, boolean start,
                        LengthValue left, LengthValue top, LengthValue right, LengthValue bottom) {
    if (vertical) {
      if (start) {
        topLeftX = left;
        topLeftY = top;
        topRightX = right;
        topRightY = bottom;
      } else {
        bottomLeftX = left;
        bottomLeftY = top;
        bottomRightX = right;
        bottomRightY = bottom;
      }
    } else {
      if (start) {
        topLeftX = left;
        topLeftY = top;
        bottomLeftX = right;
        bottomLeftY = bottom;
      } else {
        topRightX = left;
        topRightY = top;
        bottomRightX = right;
        bottomRightY = bottom;
      }
    }
  }

  @Override
  public String toString() {
    final StringBuilder buffer = new StringBuilder();
    buffer.append(getClass().getSimpleName()).append("[");
    buffer.append("topLeft=").append(topLeftX).append("/").append(topLeftY).append(", ");
    buffer.append("bottomLeft=").append(bottomLeftX).append("/").append(bottomLeftY).append(", ");
    buffer.append("topRight=").append(topRightX).append("/").append(topRightY).append(", ");
    buffer.append("bottomRight=").append(bottomRightX).append("/").append(bottomRightY);
    buffer.append("]");
    return buffer.toString();
  }

  /**
   * Returns null if any of the four values is missing or has no first item. Each value supplies an
   * X item and a Y item; a single item serves both axes.
   */
  @SuppressWarnings("null")
  public static BorderRadii parseCorners(ComputedValue topLeft, ComputedValue topRight,
                                         ComputedValue bottomRight, ComputedValue bottomLeft,
                                         ViewRoot element) {
    if (topLeft == null || topRight == null || bottomRight == null || bottomLeft == null) {
      return null;
    }

    ComputedValue[] tl = splitPair(topLeft);
    ComputedValue[] tr = splitPair(topRight);
    ComputedValue[] br = splitPair(bottomRight);
    ComputedValue[] bl = splitPair(bottomLeft);
    if (tl == null || tr == null || br == null || bl == null) {
      return null;
    }

    LengthFactory factory = element.getLengthFactory();

    BorderRadii radii = new BorderRadii();
    radii.topLeftX = factory.resolveValue(tl[0]);
    radii.topLeftY = factory.resolveValue(tl[1]);
    radii.topRightX = factory.resolveValue(tr[0]);
    radii.topRightY = factory.resolveValue(tr[1]);
    radii.bottomRightX = factory.resolveValue(br[0]);
    radii.bottomRightY = factory.resolveValue(br[1]);
    radii.bottomLeftX = factory.resolveValue(bl[0]);
    radii.bottomLeftY = factory.resolveValue(bl[1]);

    // Returns null when no component passes isVisible, for example when every radius is zero or
    // negative.
    if (hasAnyRadius(radii)) {
      return radii;
    }

    return null;
  }

  /**
   * Returns null without a ROUND keyword, or when more than nine items follow it. Unlike
   * parseCorners, the result is clamped to the box size before the visibility test.
   */
  public static BorderRadii parseShorthand(ComputedValue value, LayoutBox viewElement) {
    ViewRoot element = viewElement.getLayoutContext();
    int roundIndex = CssValueUtils.findIdentIndex(value, CssKeyword.ROUND);
    int slashIndex = findSlashIndex(value);
    int totalItems = value.getItemCount();

    CssValueExt[] rx;
    CssValueExt[] ry;
    if (roundIndex == -1) {
      return null;
    } else if (totalItems - (roundIndex + 1) > 9) {
      return null;
    }

    rx = new ComputedValue[CORNER_COUNT];
    ry = new ComputedValue[CORNER_COUNT];
    // With a slash, horizontal values run from just after ROUND to the item before slashIndex, and
    // vertical values run from slashIndex to the end. Without a slash, one set of values serves
    // both axes.
    if (slashIndex != -1) {
      rx = CssValueUtils.getBoxValuesInRange(value, roundIndex + 1, slashIndex - 1);
      ry = CssValueUtils.getBoxValuesInRange(value, slashIndex, totalItems);
    } else {
      rx = CssValueUtils.getBoxValuesInRange(value, roundIndex + 1, totalItems);
      ry = rx;
    }

    // Returns null when getBoxValuesInRange yields nothing for either axis.
    if (rx == null || ry == null) {
      return null;
    }

    LengthFactory factory = element.getLengthFactory();

    BorderRadii radii = new BorderRadii();
    radii.topLeftX = factory.resolveValue((ComputedValue) rx[0]);
    radii.topRightX = factory.resolveValue((ComputedValue) rx[1]);
    radii.bottomRightX = factory.resolveValue((ComputedValue) rx[2]);
    radii.bottomLeftX = factory.resolveValue((ComputedValue) rx[3]);
    radii.topLeftY = factory.resolveValue((ComputedValue) ry[0]);
    radii.topRightY = factory.resolveValue((ComputedValue) ry[1]);
    radii.bottomRightY = factory.resolveValue((ComputedValue) ry[2]);
    radii.bottomLeftY = factory.resolveValue((ComputedValue) ry[3]);

    // Clamping only runs when a component is nonzero. clampToBox indexes the array from
    // resolveRadii, which is null when every radius is zero.
    if (radii.hasRadius()) {
      radii = clampToBox(radii, viewElement);
    }

    if (hasAnyRadius(radii)) {
      return radii;
    }

    return null;
  }

  /**
   * Returns the index after the first item whose operator is SLASH; a slash on item 2 gives 3.
   * Returns -1 when there is none.
   */
  private static int findSlashIndex(ComputedValue value) {
    for (int index = 0; index < value.getItemCount(); index++) {
      ComputedValue item = value.getItemAt(index);
      if (item.getOperator() == CssValueExt.OperatorType.SLASH) {
        return index + 1;
      }
    }
    return -1;
  }

  /**
   * Scales all radii down proportionally if adjacent radii do not fit into the box.
   */
  public static BorderRadii clampToBox(BorderRadii radii, LayoutBox box) {
    // The non-null path assumes at least one nonzero component, because resolveRadii returns null
    // otherwise.
    if (radii == null) {
      return null;
    }

    float layoutWidth = box.getComputedWidth();
    float layoutHeight = box.getComputedHeight();
    float[][] radiusList = radii.resolveRadii(layoutWidth, layoutHeight);

    // Each factor is a side length over the sum of the two radii that meet on it. The top side
    // uses TL and TR x, the bottom uses BR and BL x, the left uses TL and BL y, and the right uses
    // BR and TR y. For example, width 100 with TLx 80 and TRx 40 gives 100/120 ≈ 0.83. A zero sum
    // gives positive infinity, which cannot be the smallest factor unless every factor is.
    float[] factorList = new float[4];
    factorList[0] = layoutWidth / (radiusList[0][0] + radiusList[1][0]);
    factorList[1] = layoutWidth / (radiusList[2][0] + radiusList[3][0]);
    factorList[2] = layoutHeight / (radiusList[0][1] + radiusList[3][1]);
    factorList[3] = layoutHeight / (radiusList[2][1] + radiusList[1][1]);

    // One common factor for every corner keeps the proportions between all the radii.
    float factor = Math.min(Math.min(factorList[0], factorList[1]), Math.min(factorList[2], factorList[3]));

    // Radii are only ever shrunk. When they already fit, the original LengthValues, including
    // percentages, stay untouched. When they are shrunk, all eight become pixel values built from
    // the resolved numbers.
    if (factor < 1) {
      for (int index = 0; index < radiusList.length; index++) {
        radiusList[index][0] *= factor;
        radiusList[index][1] *= factor;
      }

      LengthFactory lengthFactory = box.getLayoutContext().getLengthFactory();
      radii.topLeftX = lengthFactory.ofPixels(radiusList[0][0]);
      radii.topRightX = lengthFactory.ofPixels(radiusList[1][0]);
      radii.bottomRightX = lengthFactory.ofPixels(radiusList[2][0]);
      radii.bottomLeftX = lengthFactory.ofPixels(radiusList[3][0]);
      radii.topLeftY = lengthFactory.ofPixels(radiusList[0][1]);
      radii.topRightY = lengthFactory.ofPixels(radiusList[1][1]);
      radii.bottomRightY = lengthFactory.ofPixels(radiusList[2][1]);
      radii.bottomLeftY = lengthFactory.ofPixels(radiusList[3][1]);
    }

    return radii;
  }

  /**
   * Returns {first, second}, repeating the first item when there is no second. Returns null when
   * there is no first item.
   */
  @SuppressWarnings("null")
  private static ComputedValue[] splitPair(ComputedValue value) {
    ComputedValue item1 = null;
    ComputedValue item2 = null;
    if (value != null) {
      item1 = value.getItemAt(0);
      if (value.getItemCount() > 1) {
        item2 = value.getItemAt(1);
      }
    }

    if (item1 == null) {
      return null;
    } else if (item2 == null) {
      item2 = item1;
    }

    return new ComputedValue[]{item1, item2};
  }

  /**
   * A pixel or percentage value counts only when it is above zero within FloatTolerance. A calc
   * percentage counts whatever its value, and any other unit never counts.
   */
  private static boolean isVisible(LengthValue value) {
    return ((value.isPixel() || value.isPercentage()) && FloatTolerance.isGreaterThan(value.value, 0.0F)) ||
        value.isCalcPercentage();
  }

  private static boolean hasAnyRadius(BorderRadii radii) {
    return isVisible(radii.topLeftX) ||
        isVisible(radii.topLeftY) ||
        isVisible(radii.topRightX) ||
        isVisible(radii.topRightY) ||
        isVisible(radii.bottomRightX) ||
        isVisible(radii.bottomRightY) ||
        isVisible(radii.bottomLeftX) ||
        isVisible(radii.bottomLeftY);
  }
}
