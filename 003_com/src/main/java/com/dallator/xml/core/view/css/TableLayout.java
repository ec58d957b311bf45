package com.dallator.xml.core.view.css;

/**
 * Bottom decoration of a box (padding, border, margin and bottom corner radii) that
 * {@link BlockBox#saveBoxDecorationBottom(boolean)} keeps while the box is split, so that
 * restoreBoxDecorationBottom can bring it back. Lengths left null were not saved.
 */
final class TableLayout {

  CssValue paddingBottomLength;
  float paddingBottom;
  CssValue borderBottomLength;
  CssValue marginBottomLength;
  float marginBottom;
  CssValue bottomLeftHorizontal;
  CssValue bottomLeftVertical;
  CssValue bottomRightHorizontal;
  CssValue bottomRightVertical;
}
