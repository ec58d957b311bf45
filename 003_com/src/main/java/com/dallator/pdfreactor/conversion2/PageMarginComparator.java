/*
 * Sorts layout boxes so that page margin boxes on the same page follow a fixed position table. The
 * table is chosen by page direction and the mirrored flag. Pairs with no margin box, or on
 * different pages by isPage2, keep the boxes' natural order.
 */
package com.dallator.pdfreactor.conversion2;

import static com.dallator.css.dom.CSSMarginRuleImpl.PageMarginType.*;

import com.dallator.css.dom.CSSMarginRuleImpl.PageMarginType;
import com.dallator.xml.core.view.layout.LayoutBox;
import com.dallator.xml.core.view.page.PageMarginBox;

import java.util.Comparator;
import java.util.EnumMap;

public class PageMarginComparator implements Comparator<LayoutBox> {
  /**
   * Also the rank of the null slot in every table, so non-margin boxes and unlisted types sit
   * between the middle-left and middle-right margins.
   */
  private static final int DEFAULT_ORDER = 9;
  /**
   * Selects the column tables, which list one whole side before the other instead of alternating
   * sides row by row.
   */
  private final boolean mirrored;

  public PageMarginComparator(boolean mirrored) {
    this.mirrored = mirrored;
  }

  @Override
  public int compare(LayoutBox lb1, LayoutBox lb2) {
    // Natural order unless at least one is a page margin box and isPage2() matches.
    if (!lb1.isPageMargin() && !lb2.isPageMargin() ||
        lb1.isPage2() != lb2.isPage2()) {
      return lb1.compareTo(lb2);
    }
    // Only ranks decide here, so equal ranks compare as 0. In a left-to-right page without
    // mirroring, AT_TOP_LEFT (2) minus AT_TOP_RIGHT (4) gives -2.
    return rankOf(lb1) - rankOf(lb2);
  }

  private int rankOf(LayoutBox lb) {
    if (lb.isPageMargin()) {
      PageMarginType pmt = ((PageMarginBox) lb).getPageMarginType();
      if (pmt != null) {
        // Right-to-left pages use the tables that start from the right, so AT_TOP_RIGHT ranks 2
        // there.
        return lb.getPageArea().isDirectionLtr()
            ? mirrored
            ? LeftColumnOrder.INDEX.getOrDefault(pmt, DEFAULT_ORDER)
            : LeftFirstOrder.INDEX.getOrDefault(pmt, DEFAULT_ORDER)
            : mirrored
            ? RightColumnOrder.INDEX.getOrDefault(pmt, DEFAULT_ORDER)
            : RightFirstOrder.INDEX.getOrDefault(pmt, DEFAULT_ORDER);
      }
    }
    return DEFAULT_ORDER;
  }

  /**
   * Each type maps to its array position. Null slots are skipped so lookups fall back to
   * DEFAULT_ORDER.
   */
  private static EnumMap<PageMarginType, Integer> buildOrderIndex(PageMarginType[] order) {
    EnumMap<PageMarginType, Integer> result = new EnumMap<>(PageMarginType.class);
    for (int i = 0, n = order.length; i < n; i++) {
      PageMarginType pmt = order[i];
      if (pmt != null) {
        result.put(pmt, i);
      }
    }
    return result;
  }

  /**
   * Alternates sides per row: left top, right top, left middle, the content slot, then right
   * middle. Each holder's index is built when the holder is first used.
   */
  private static final class LeftFirstOrder {
    private static final PageMarginType[] ORDER = {
      AT_TOP,
      AT_TOP_LEFT_CORNER, AT_TOP_LEFT, AT_TOP_CENTER, AT_TOP_RIGHT, AT_TOP_RIGHT_CORNER,
      AT_LEFT_TOP, AT_RIGHT_TOP, AT_LEFT_MIDDLE, null, AT_RIGHT_MIDDLE, AT_LEFT_BOTTOM, AT_RIGHT_BOTTOM,
      AT_BOTTOM_LEFT_CORNER, AT_BOTTOM_LEFT, AT_BOTTOM_CENTER, AT_BOTTOM_RIGHT,AT_BOTTOM_RIGHT_CORNER,
      AT_BOTTOM
    };

    private static final EnumMap<PageMarginType, Integer> INDEX = buildOrderIndex(ORDER);
  }

  /**
   * Lists all left margins at ranks 6 to 8 before the content slot, then the right margins at
   * ranks 10 to 12.
   */
  private static final class LeftColumnOrder {
    private static final PageMarginType[] ORDER = {
      AT_TOP,
      AT_TOP_LEFT_CORNER, AT_TOP_LEFT, AT_TOP_CENTER, AT_TOP_RIGHT, AT_TOP_RIGHT_CORNER,
      AT_LEFT_TOP, AT_LEFT_MIDDLE, AT_LEFT_BOTTOM, null, AT_RIGHT_TOP, AT_RIGHT_MIDDLE, AT_RIGHT_BOTTOM,
      AT_BOTTOM_LEFT_CORNER, AT_BOTTOM_LEFT, AT_BOTTOM_CENTER, AT_BOTTOM_RIGHT, AT_BOTTOM_RIGHT_CORNER,
      AT_BOTTOM
    };

    private static final EnumMap<PageMarginType, Integer> INDEX = buildOrderIndex(ORDER);
  }

  private static final class RightFirstOrder {
    private static final PageMarginType[] ORDER = {
      AT_TOP,
      AT_TOP_RIGHT_CORNER, AT_TOP_RIGHT, AT_TOP_CENTER, AT_TOP_LEFT, AT_TOP_LEFT_CORNER,
      AT_RIGHT_TOP, AT_LEFT_TOP, AT_RIGHT_MIDDLE, null, AT_LEFT_MIDDLE, AT_RIGHT_BOTTOM, AT_LEFT_BOTTOM,
      AT_BOTTOM_RIGHT_CORNER, AT_BOTTOM_RIGHT, AT_BOTTOM_CENTER, AT_BOTTOM_LEFT, AT_BOTTOM_LEFT_CORNER,
      AT_BOTTOM
    };

    private static final EnumMap<PageMarginType, Integer> INDEX = buildOrderIndex(ORDER);
  }

  private static final class RightColumnOrder {
    private static final PageMarginType[] ORDER = {
      AT_TOP,
      AT_TOP_RIGHT_CORNER, AT_TOP_RIGHT, AT_TOP_CENTER, AT_TOP_LEFT, AT_TOP_LEFT_CORNER,
      AT_RIGHT_TOP, AT_RIGHT_MIDDLE, AT_RIGHT_BOTTOM, null, AT_LEFT_TOP, AT_LEFT_MIDDLE, AT_LEFT_BOTTOM,
      AT_BOTTOM_RIGHT_CORNER, AT_BOTTOM_RIGHT, AT_BOTTOM_CENTER, AT_BOTTOM_LEFT, AT_BOTTOM_LEFT_CORNER,
      AT_BOTTOM
    };

    private static final EnumMap<PageMarginType, Integer> INDEX = buildOrderIndex(ORDER);
  }
}
