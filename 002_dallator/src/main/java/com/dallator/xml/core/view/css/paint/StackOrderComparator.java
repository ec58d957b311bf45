package com.dallator.xml.core.view.css.paint;

import com.dallator.xml.core.view.css.BoxView;
import com.dallator.xml.core.view.css.MarginTypeBox;

import java.util.Comparator;

/**
 * Comparator that defines the painting/stacking order of box view nodes by
 * their stack level and, for page margin boxes, by their margin type.
 */
final class StackOrderComparator implements Comparator<BoxView> {

  static final StackOrderComparator INSTANCE = new StackOrderComparator();

  /**
   * Lower stack levels sort first; within one level, page margin boxes come before other boxes
   * (order -3 to -1 against 0).
   */
  @Override
  public int compare(BoxView a, BoxView b) {
    int a_stackLevel = a.getStackLevel();
    int b_stackLevel = b.getStackLevel();
    if (a_stackLevel == b_stackLevel) {
      // same stack level: order page margin boxes by their margin type
      int a_mbo = getMarginBoxOrder(a);
      int b_mbo = getMarginBoxOrder(b);

      // Compares the values directly instead of subtracting them, so no overflow can occur.
      return  a_mbo > b_mbo ? 1 : (a_mbo < b_mbo ? -1 : 0);
    } else {
      // not the same stack level
      return a_stackLevel > b_stackLevel ? 1 : -1;
    }
  }

  /**
   * Calculates the margin box paint order on the page.
   * @param boxView The box for which to calculate the order value.
   * @return -3, -2 or -1 for page margin boxes depending on their margin type,
   *         0 for any other box.
   */
  private int getMarginBoxOrder(BoxView boxView) {
    // The cast below depends on isPageMarginBox being true only for MarginTypeBox instances.
    if (boxView.isPageMarginBox()) {
      switch(((MarginTypeBox) boxView).getMarginType()) {
        case 384:
        case 388:
        case 396:
        case 400:
          return -3;
        case 386:
        case 390:
        case 393:
        case 398:
          return -1;
        // Any margin type not listed gets -2, between the two groups above.
        default:
          return -2;
      }
    }
    return 0;
  }
}
