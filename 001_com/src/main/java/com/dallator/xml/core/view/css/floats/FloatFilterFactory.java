/*
 * Supplies three shared, stateless ViewFilter instances for floated boxes. Each filter's accept
 * returns 0 when getFloatType(true) returns 1 and, for the left and right filters, the
 * FloatedBoxView also reports that side; every other node gets 1.
 */
package com.dallator.xml.core.view.css.floats;

import com.dallator.xml.core.view.css.BoxViewNode;
import com.dallator.xml.core.view.css.FloatedBoxView;
import com.dallator.xml.core.view.css.iterator.ViewFilter;

public class FloatFilterFactory {

  public static final ViewFilter LEFT_FLOATS_FILTER = new LeftFloatsFilter();
  public static final ViewFilter RIGHT_FLOATS_FILTER = new RightFloatsFilter();
  public static final ViewFilter BOTH_FLOATS_FILTER = new BothFloatsFilter();

  /**
   * Code 157 gives the right filter, 159 the left and 178 both; any other value returns null, so
   * callers must check the result.
   */
  public static ViewFilter getFilter(short side) {
    switch (side) {
      case 157:
        return RIGHT_FLOATS_FILTER;
      case 159:
        return LEFT_FLOATS_FILTER;
      case 178:
        return BOTH_FLOATS_FILTER;
      default:
        return null;
    }
  }

  private static final class LeftFloatsFilter implements ViewFilter {

    public LeftFloatsFilter() {}

    public short accept(BoxViewNode node) {
      if (node.getFloatType(true) == 1
        && ((FloatedBoxView)node).isLeftFloat(true)) {
        return 0;
      }
      return 1;
    }

  }

  private static final class RightFloatsFilter implements ViewFilter {

    public RightFloatsFilter() {}

    public short accept(BoxViewNode node) {
      if (node.getFloatType(true) == 1
        && ((FloatedBoxView)node).isRightFloat(true)) {
        return 0;
      }
      return 1;
    }

  }

  private static final class BothFloatsFilter implements ViewFilter {

    public BothFloatsFilter() {}

    public short accept(BoxViewNode node) {
      if (node.getFloatType(true) == 1) {
        return 0;
      }
      return 1;
    }
  }

}
