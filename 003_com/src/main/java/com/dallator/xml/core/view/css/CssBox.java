/*
 * Models a box whose size is either set directly or derived by padding another box on four sides.
 * Without a base box, the left and top edge values double as width and height. With a base box,
 * the four edge values are offsets added around the base box's size, and getTop and getLeft report
 * them. applyCssValue fills the edges from a parsed CSS value. computeBounds then turns the edges
 * into the width and height of the bounds rectangle, and move positions that rectangle relative to
 * the stored x and y. A based box must run computeBounds after its base does, since it reads the
 * base's computed size.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.ROCSSPropertiesUtil;
import com.dallator.css.dom.CSSValueImpl;
import com.dallator.xml.core.util.BoxRect;

final class CssBox {

  /**
   * Null for a box that is sized directly; fixed at construction, and it decides which edge
   * setters may be called.
   */
  private final CssBox base;
  /**
   * For a box without a base this edge holds the width, just as topEdge holds the height.
   */
  private CssValue leftEdge = CssValue.KEYWORD_TWO;
  private CssValue topEdge = CssValue.KEYWORD_TWO;
  private CssValue rightEdge = CssValue.KEYWORD_TWO;
  private CssValue bottomEdge = CssValue.KEYWORD_TWO;

  private final BoxRect bounds = new BoxRect();
  /**
   * Keyword value from the last string applied to a box without a base; reset to 0 on each
   * non-null applyCssValue call.
   */
  private short numericalValue;
  private float x;
  private float y;

  public CssBox() {
    this(null);
  }

  public CssBox(CssBox base) {
    this.base = base;
  }

  public CssBox getBase() {
    return base;
  }

  /**
   * Adds the offset to the stored x and y, not to the current bounds location, so repeated calls
   * do not accumulate and x and y stay unchanged.
   */
  public void move(float dx, float dy) {
    bounds.setLocation(dx + x, dy + y);
  }

  public void setX(float x) {
    this.x = x;
  }

  public float getX() {
    return x;
  }

  public void setY(float y) {
    this.y = y;
  }

  public float getY() {
    return y;
  }

  /**
   * A box without a base answers from its edge value even before computeBounds; a based box
   * answers only what computeBounds last stored.
   */
  public float getWidth() {
    return base == null ? leftEdge.number : bounds.width;
  }

  public void setLeftEdge(CssValue edge) {
    if (base != null) {
      throw new IllegalStateException("box has a base box");
    }
    leftEdge = edge;
  }

  public float getHeight() {
    return base == null ? topEdge.number : bounds.height;
  }

  public void setTopEdge(CssValue edge) {
    if (base != null) {
      throw new IllegalStateException("box has a base box");
    }
    topEdge = edge;
  }

  /**
   * Zero for a box without a base, since its top edge stores the height rather than an offset.
   */
  public float getTop() {
    return base != null ? topEdge.number : 0;
  }

  public void setTopEdgeInBase(CssValue edge) {
    if (base == null) {
      throw new IllegalStateException("box has no base box");
    }
    topEdge = edge;
  }

  public float getBottom() {
    return bottomEdge.number;
  }

  public void setBottomEdge(CssValue edge) {
    bottomEdge = edge;
  }

  public float getLeft() {
    return base != null ? leftEdge.number : 0;
  }

  public void setLeftEdgeInBase(CssValue edge) {
    if (base == null) {
      throw new IllegalStateException("box has no base box");
    }
    leftEdge = edge;
  }

  public float getRight() {
    return rightEdge.number;
  }

  public void setRightEdge(CssValue edge) {
    rightEdge = edge;
  }

  public BoxRect getBounds() {
    return bounds;
  }

  public short getNumericalValue() {
    return numericalValue;
  }

  /**
   * For example, a base 100 wide with left 5 and right 10 gives a width of 115; if the base has a
   * base of its own, its bounds must already be computed.
   */
  public void computeBounds() {
    if (base == null) {
      bounds.width = leftEdge.number;
      bounds.height = topEdge.number;
    }
    else {
      bounds.width = base.getWidth() + rightEdge.number + leftEdge.number;
      bounds.height = base.getHeight() + bottomEdge.number + topEdge.number;
    }
  }

  public boolean applyCssValue(CSSValueImpl value, ViewRoot viewRoot, float referencWidth) {
    if (value != null) {
      // Reference width scaled to pixels and passed to every length conversion below.
      float size = viewRoot.getPixelConversionFactor() * referencWidth;
      numericalValue = 0;

      if (base == null) {
        // A list supplies the width from item 0 and the height from item 1; any further items are
        // ignored.
        if (value.getCssValueType() == CSSValueImpl.CSS_VALUE_LIST) {
          leftEdge = viewRoot.getLengthFactory().createLength((CSSValueImpl) value.item(0), viewRoot.getCssPixelResolution(), size);
          topEdge = viewRoot.getLengthFactory().createLength((CSSValueImpl) value.item(1), viewRoot.getCssPixelResolution(), size);
          return true;
        }
        else if (value.isString()) {
          numericalValue = ROCSSPropertiesUtil.getNumericalPropertyValue(value.getStringValue());
          return false;
        }
      }
      else {
        // Counts follow the CSS shorthand order. Two values give vertical then horizontal, three
        // give top, horizontal and bottom, and four go clockwise from the top. For example, three
        // lengths 1, 2 and 3 set top 1, left and right 2, and bottom 3.
        switch (value.getLength()) {
          case 2:
            topEdge = viewRoot.getLengthFactory().createLength((CSSValueImpl) value.item(0), viewRoot.getCssPixelResolution(), size);
            setBottomEdge(viewRoot.getLengthFactory().createLength((CSSValueImpl) value.item(0), viewRoot.getCssPixelResolution(), size));

            setRightEdge(viewRoot.getLengthFactory().createLength((CSSValueImpl) value.item(1), viewRoot.getCssPixelResolution(), size));
            leftEdge = viewRoot.getLengthFactory().createLength((CSSValueImpl) value.item(1), viewRoot.getCssPixelResolution(), size);
            return true;
          case 3:
            topEdge = viewRoot.getLengthFactory().createLength((CSSValueImpl) value.item(0), viewRoot.getCssPixelResolution(), size);
            setRightEdge(viewRoot.getLengthFactory().createLength((CSSValueImpl) value.item(1), viewRoot.getCssPixelResolution(), size));
            leftEdge = viewRoot.getLengthFactory().createLength((CSSValueImpl) value.item(1), viewRoot.getCssPixelResolution(), size);
            setBottomEdge(viewRoot.getLengthFactory().createLength((CSSValueImpl) value.item(2), viewRoot.getCssPixelResolution(), size));
            return true;
          case 4:
            topEdge = viewRoot.getLengthFactory().createLength((CSSValueImpl) value.item(0), viewRoot.getCssPixelResolution(), size);
            setRightEdge(viewRoot.getLengthFactory().createLength((CSSValueImpl) value.item(1), viewRoot.getCssPixelResolution(), size));
            setBottomEdge(viewRoot.getLengthFactory().createLength((CSSValueImpl) value.item(2), viewRoot.getCssPixelResolution(), size));
            leftEdge = viewRoot.getLengthFactory().createLength((CSSValueImpl) value.item(3), viewRoot.getCssPixelResolution(), size);
            return true;
        }
        // fall through
      }

      // Reached by a based box with any other item count, or by a box without a base given neither
      // a list nor a string. A single absolute length then sets all four edges, so the width and
      // height of a box without a base both come from it.
      if (value.isAbsoluteLength()) {
        topEdge = viewRoot.getLengthFactory().createLength(value, viewRoot.getCssPixelResolution(), size);
        leftEdge = viewRoot.getLengthFactory().createLength(value, viewRoot.getCssPixelResolution(), size);
        setBottomEdge(viewRoot.getLengthFactory().createLength(value, viewRoot.getCssPixelResolution(), size));
        setRightEdge(viewRoot.getLengthFactory().createLength(value, viewRoot.getCssPixelResolution(), size));
        return true;
      }

    }
    // False when the value is null or no case above matched.
    return false;
  }

}
