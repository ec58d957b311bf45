/*
 * Holds a page box size read from a CSS value and a Rectangle with the resulting pixel size and
 * position. Without a base box the value is a width and height pair. With a base box it is four
 * edge lengths that are added to the base box's size. loadPropertyValue fills the LengthProperty
 * fields and must run before computeUsedRectangle, which reads their pixel values; setPosition
 * places the rectangle later, shifted by the stored offsets. Without a base box, a string value is
 * stored as a numeric code in useOthersSize and sets no lengths.
 */
package com.dallator.xml.core.view.css;

import com.dallator.css.ROCSSPropertiesUtil;
import com.dallator.css.dom.CSSValueImpl;

import java.awt.Rectangle;

import org.w3c.dom.css.CSSValue;

class PDFPageBox {
  /**
   * Width of a box without a base; in a box with a base this field holds the left edge length, as
   * getLeft and getLeftPixel show.
   */
  private final LengthProperty width = new LengthProperty();

  /**
   * Height of a box without a base; in a box with a base this field holds the top edge length.
   */
  private final LengthProperty height = new LengthProperty();

  private final LengthProperty right = new LengthProperty();

  private final LengthProperty bottom = new LengthProperty();

  private final Rectangle rectangle = new Rectangle();

  /**
   * Numeric code taken from a string size value; 0 means no such value, which is what
   * hasUseOthersSize tests.
   */
  private short useOthersSize = 0;

  /**
   * When set, the lengths are edges added around the base box. The width and height getters then
   * return 0 or null, and the top and left getters return the values.
   */
  private PDFPageBox baseBox;

  /**
   * The offsets are added to the position passed to setPosition.
   */
  private int offsetX = 0;

  private int offsetY = 0;

  public PDFPageBox() {
  }

  public PDFPageBox(final PDFPageBox baseBox) {
    this.baseBox = baseBox;
  }

  public PDFPageBox(final short addition) {
  }

  /**
   * Example with a base box of 600 by 800 pixels, right 20, left 30, bottom 10 and top 40: width
   * 600+20+30 = 650, height 800+10+40 = 850. The base box's own getters give 0 if it has a base
   * itself, so only one level adds up.
   */
  public void computeUsedRectangle() {
    if (baseBox == null) {
      this.rectangle.width = width.pixel;
      this.rectangle.height = height.pixel;
    } else {
      this.rectangle.width = baseBox.getWidthPixel() + right.getPixel() + width.getPixel();
      this.rectangle.height = baseBox.getHeightPixel() + bottom.getPixel() + height.getPixel();
    }
  }

  /**
   * Returns true once lengths are set. Returns false for a null value, for a string value (which
   * only sets useOthersSize), and for any value that is neither a usable list nor an absolute
   * length. Every length gets the view's CSS pixel resolution and a factor, which is the view's
   * conversion factor times phi.
   */
  public boolean loadPropertyValue(final CSSValueImpl cssValue, final ViewRoot vrt, final float phi) {
    if (cssValue != null) {
      final float factor = vrt.getPixelConversionFactor() * phi;
      // Cleared on each call, so a code from an earlier string value does not stay once lengths
      // are loaded.
      useOthersSize = 0;
      if (baseBox == null) {
        // A list is read as width and then height; items after the second are not read.
        if (cssValue.getCssValueType() == CSSValue.CSS_VALUE_LIST) {
          width.setFromCSSValue((CSSValueImpl) cssValue.item(0), vrt.getCssPixelResolution(), factor);
          height.setFromCSSValue((CSSValueImpl) cssValue.item(1), vrt.getCssPixelResolution(), factor);
          return true;
        } else if (cssValue.isString()) {
          useOthersSize = ROCSSPropertiesUtil.getNumericalPropertyValue(cssValue.getStringValue());
          return false;
        }
      } else {
        // Lists follow the CSS edge order top, right, bottom, left, with height standing for top
        // and width for left. Two items give top and bottom, then right and left. Three items give
        // top, then right and left, then bottom. Four items set each edge.
        switch (cssValue.getLength()) {
        case 2:
          height.setFromCSSValue((CSSValueImpl) cssValue.item(0), vrt.getCssPixelResolution(), factor);
          bottom.setFromCSSValue((CSSValueImpl) cssValue.item(0), vrt.getCssPixelResolution(), factor);
          this.right.setFromCSSValue((CSSValueImpl) cssValue.item(1), vrt.getCssPixelResolution(), factor);
          width.setFromCSSValue((CSSValueImpl) cssValue.item(1), vrt.getCssPixelResolution(), factor);
          return true;
        case 3:
          height.setFromCSSValue((CSSValueImpl) cssValue.item(0), vrt.getCssPixelResolution(), factor);
          this.right.setFromCSSValue((CSSValueImpl) cssValue.item(1), vrt.getCssPixelResolution(), factor);
          width.setFromCSSValue((CSSValueImpl) cssValue.item(1), vrt.getCssPixelResolution(), factor);
          bottom.setFromCSSValue((CSSValueImpl) cssValue.item(2), vrt.getCssPixelResolution(), factor);
          return true;
        case 4:
          height.setFromCSSValue((CSSValueImpl) cssValue.item(0), vrt.getCssPixelResolution(), factor);
          this.right.setFromCSSValue((CSSValueImpl) cssValue.item(1), vrt.getCssPixelResolution(), factor);
          bottom.setFromCSSValue((CSSValueImpl) cssValue.item(2), vrt.getCssPixelResolution(), factor);
          width.setFromCSSValue((CSSValueImpl) cssValue.item(3), vrt.getCssPixelResolution(), factor);
          return true;
        }
      }
      // Reached when nothing above returned. A single absolute length sets all four fields to the
      // same size.
      if (cssValue.isAbsoluteLength()) {
        height.setFromCSSValue(cssValue, vrt.getCssPixelResolution(), factor);
        width.setFromCSSValue(cssValue, vrt.getCssPixelResolution(), factor);
        bottom.setFromCSSValue(cssValue, vrt.getCssPixelResolution(), factor);
        this.right.setFromCSSValue(cssValue, vrt.getCssPixelResolution(), factor);
        return true;
      }
    }
    return false;
  }

  public void setPosition(final int x, final int y) {
    // Offsets are read here, so setOffsetX and setOffsetY must be called first to affect the
    // position.
    this.rectangle.setLocation(x + offsetX, y + offsetY);
  }

  public void setOffsetX(final int anOffsetX) {
    offsetX = anOffsetX;
  }

  public void setOffsetY(final int anOffsetY) {
    offsetY = anOffsetY;
  }

  public int getOffsetX() {
    return offsetX;
  }

  public int getOffsetY() {
    return offsetY;
  }

  /**
   * A box with a base returns 0, so a box built on it adds nothing for its width in
   * computeUsedRectangle.
   */
  public int getWidthPixel() {
    return baseBox == null ? width.pixel : 0;
  }

  public LengthProperty getWidth() {
    return baseBox == null ? width : null;
  }

  public int getHeightPixel() {
    return baseBox == null ? height.pixel : 0;
  }

  public LengthProperty getHeight() {
    return baseBox == null ? height : null;
  }

  /**
   * Only a box with a base has a top edge; that edge is stored in the height field.
   */
  public int getTopPixel() {
    return baseBox != null ? height.pixel : 0;
  }

  public LengthProperty getTop() {
    return baseBox != null ? height : null;
  }

  public int getBottomPixel() {
    return bottom.pixel;
  }

  public LengthProperty getBottom() {
    return bottom;
  }

  /**
   * Only a box with a base has a left edge; that edge is stored in the width field.
   */
  public int getLeftPixel() {
    return baseBox != null ? width.pixel : 0;
  }

  public LengthProperty getLeft() {
    return baseBox != null ? width : null;
  }

  public int getRightPixel() {
    return right.pixel;
  }

  public LengthProperty getRight() {
    return right;
  }

  public Rectangle getRectangle() {
    return rectangle;
  }

  public short getUseOthersSize() {
    return useOthersSize;
  }

  public boolean hasUseOthersSize() {
    return this.useOthersSize != 0;
  }

  public PDFPageBox getBaseBox() {
    return baseBox;
  }
}
