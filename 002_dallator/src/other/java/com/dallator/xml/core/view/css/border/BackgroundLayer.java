package com.dallator.xml.core.view.css.border;

import com.dallator.css.dom.CSSValueImpl;
import com.dallator.css.dom.util.CSSStyleDeclarationImplStatics;
import com.dallator.xml.core.view.css.BoxModel;
import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.CssLength;
import com.dallator.xml.core.view.css.ViewRoot;
import com.dallator.xml.core.view.css.raster.GenericBox;

import java.awt.Rectangle;

public final class BackgroundLayer {
  /**
   * The style this background layer belongs to.
   */
  private final BoxView style;

  /**
   * The background image.
   */
  private GenericBox image;

  /**
   * The background attachment specification.
   */
  private short attachment = 164;

  /**
   * The background repeat specification.
   */
  private short repeat = 166;

  /**
   * The horizontal background position.
   */
  private CssLength positionX;

  /**
   * The vertical background position.
   */
  private CssLength positionY;

  /**
   * The edge from where the background origin is computed.
   */
  private short origin = 171;

  /**
   * The horizontal background size.
   */
  private CssLength sizeWidth;

  /**
   * The vertical background size.
   */
  private CssLength sizeHeight;

  /**
   * Creates a new BackgroundLayer instance.
   *
   * @param style the style for this background layer
   */
  public BackgroundLayer(final BoxView style) {
    this.style = style;
  }

  /**
   * Returns the style this background layer belongs to.
   *
   * @return the style
   */
  public BoxView getStyle() {
    return style;
  }

  /**
   * Returns the background image.
   *
   * @return the image
   */
  public GenericBox getImage() {
    return image;
  }

  /**
   * Returns the background attachment specification.
   *
   * @return the specification
   */
  public short getAttachment() {
    return attachment;
  }

  /**
   * Returns the background repeat specification.
   *
   * @return the specification
   */
  public short getRepeat() {
    return repeat;
  }

  public CssLength getPositionX() {
    return positionX;
  }

  public CssLength getPositionY() {
    return positionY;
  }

  public short getOrigin() {
    return origin;
  }

  public CssLength getSizeWidth() {
    return sizeWidth;
  }

  public CssLength getSizeHeight() {
    return sizeHeight;
  }

  /**
   * Transfers CSS attributes to this background layer.
   *
   * @return true iff the layer has anything to paint
   */
  public boolean updateLayer() {
    // Returns false without touching the stored image, position or size, so values from an earlier
    // call stay in place. Only an image that is loadable or given as a function, and whose
    // numerical string value is not 1, is considered.
    final CSSValueImpl backgroundImage
      = style.getCSSValue("background-image");
    if ((backgroundImage.getNumericalStringValue() != 1)
        && (backgroundImage.isLoadableDestination()
            || (backgroundImage.getFunctionValue() != null))) {
      final CSSValueImpl backgroundSize
        = style.getCSSValue("background-size");
      CSSValueImpl sizeWidth = CSSStyleDeclarationImplStatics.VALUE_AUTO;
      CSSValueImpl sizeHeight = CSSStyleDeclarationImplStatics.VALUE_AUTO;
      // With two or more items, width and height come from the first two. A value whose length is
      // 0 is a single value and becomes the width only. A length of exactly 1 leaves both axes
      // auto.
      if (backgroundSize.getLength() >= 2) {
        sizeWidth = (CSSValueImpl) backgroundSize.item(0);
        sizeHeight = (CSSValueImpl) backgroundSize.item(1);
      } else if (backgroundSize.getLength() == 0) {
        sizeWidth = backgroundSize;
      }
      // A zero length or percentage on either axis means nothing is painted and false is returned.
      // Non-length values such as keywords pass this test.
      if (((!sizeWidth.isLengthOrPercentage())
           || (sizeWidth.getFloatValue(
             sizeWidth.getPrimitiveType()) != 0f))
          && ((!sizeHeight.isLengthOrPercentage())
              || (sizeHeight.getFloatValue(
            sizeHeight.getPrimitiveType()) != 0f))) {
        image = style.getViewRoot().getImageFactory().createImage(style,
          image, backgroundImage, false, 1);
        if (image != null) {
          attachment = style.getCSSNumericalStringValue(
            "background-attachment");
          repeat = style.getCSSNumericalStringValue(
            "background-repeat");
          final ViewRoot root = style.getViewRoot();
          final int resolution = root.getCssPixelResolution();
          final float conversion = root.getPixelConversionFactor();
          final CSSValueImpl backgroundPosition = style.getCSSValue(
            "background-position");
          // Position is kept only when it has exactly two items. Both objects are created together
          // and reused across updates, so positionY is non-null whenever positionX is.
          if (backgroundPosition.getLength() == 2) {
            if (positionX == null) {
              positionX = new CssLength();
              positionY = new CssLength();
            }
            positionX.setFromValue(
              (CSSValueImpl) backgroundPosition.item(0), resolution,
              conversion);
            positionY.setFromValue(
              (CSSValueImpl) backgroundPosition.item(1), resolution,
              conversion);
          } else {
            positionX = null;
            positionY = null;
          }
          origin = style.getCSSNumericalStringValue(
            "background-origin");
          final boolean sizeWidthIsAuto
            = sizeWidth.isAutoBackgroundSize();
          final boolean sizeHeightIsAuto
            = sizeHeight.isAutoBackgroundSize();
          // Size objects exist only when at least one axis is not auto. Before storing, an axis
          // that isAutoBackgroundSize reports as auto is replaced by VALUE_AUTO.
          if (!sizeWidthIsAuto || !sizeHeightIsAuto) {
            if (this.sizeWidth == null) {
              this.sizeWidth = new CssLength();
              this.sizeHeight = new CssLength();
            }
            if (sizeWidthIsAuto) {
              sizeWidth = CSSStyleDeclarationImplStatics.VALUE_AUTO;
            }
            if (sizeHeightIsAuto) {
              sizeHeight = CSSStyleDeclarationImplStatics.VALUE_AUTO;
            }
            this.sizeWidth.setFromValue(sizeWidth, resolution, conversion);
            this.sizeHeight.setFromValue(sizeHeight, resolution, conversion);
          } else {
            this.sizeWidth = null;
            this.sizeHeight = null;
          }
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Releases the background image and clears the background position and
   * size.
   */
  public void reset() {
    if (image != null) {
      image.release();
      image = null;
    }
    positionX = null;
    positionY = null;
    sizeWidth = null;
    sizeHeight = null;
  }

  /**
   * Resolves the background size and position against the background area.
   *
   * @param box the origin area; may be null
   */
  void layoutImage(final BoxModel box) {
    if (image != null) {
      final Rectangle backgroundArea = getBackgroundArea(box);
      final int width;
      final int height;
      if (sizeWidth != null) {
        if (sizeWidth.isAuto() || sizeHeight.isAuto()) {
          if (!sizeWidth.isAuto() && sizeHeight.isAuto()) {
            width = sizeWidth.resolvePixels(backgroundArea.width);
            height = Math.round(width
              * ((float) image.getHeight() / image.getWidth()));
            sizeHeight.setPixels(height);
          } else if (sizeWidth.isAuto() && !sizeHeight.isAuto()) {
            height = sizeHeight.resolvePixels(backgroundArea.height);
            width = Math.round(height
              * ((float) image.getWidth() / image.getHeight()));
            sizeWidth.setPixels(width);
          } else {
            width = image.getWidth();
            height = image.getHeight();
          }
        } else {
          width = sizeWidth.resolvePixels(backgroundArea.width);
          height = sizeHeight.resolvePixels(backgroundArea.height);
        }
      } else {
        width = image.getWidth();
        height = image.getHeight();
      }
      if (positionX != null) {
        positionX.resolvePixels(backgroundArea.width - width);
        positionY.resolvePixels(backgroundArea.height - height);
      }
    }
  }

  /**
   * Returns the area the background is positioned in, depending on the
   * <code>attachment</code> and <code>origin</code>.
   *
   * @param box the origin area; may be null
   * @return the origin area
   */
  Rectangle getBackgroundArea(final BoxModel box) {
    if ((attachment == 165)
        || ((attachment == 164) && style.isCanvasElement())) {
      final ViewRoot root = style.getViewRoot();
      if (root.isPagedMedia()) {
        return style.getPageBox().getPageArea();
      } else {
        return root.getViewport();
      }
    }
    if (box != null) {
      switch (origin) {
        case 170:
          return box.getBorderRectangle();
        case 172:
          return box.getContentRectangle();
      }
      return box.getPaddingRectangle();
    }
    switch (origin) {
      case 170:
        return style.getBorderBounds();
      case 172:
        return style.getContentBounds();
    }
    return style.getPaddingBounds();
  }
}
