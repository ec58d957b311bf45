/*
 * Computes the rectangle of each margin box around a page from the page's size and its four margin
 * edges. getBounds combines four switches on the anchor code, one each for x, y, width and height.
 * Some codes use only margin sizes and page size; others take lengths from a SpanSplit. Top and
 * bottom row splits divide the inner width by each box's maximum width. Left and right column
 * splits divide the inner height by heights found by laying the boxes out at the margin's width.
 * Each split is computed on first use and kept for the life of the instance.
 */
package com.dallator.xml.core.view.css.floating;

import com.dallator.xml.core.view.css.MarginTypeBox;
import com.dallator.xml.core.view.css.PageBox;

import java.awt.Rectangle;

final class MarginBoxLayout {

  /**
   * Lengths of the three boxes along one row or column; when computeSpanWidths fills it, the three
   * add up to the row or column length.
   */
  static final class SpanSplit {
    public int start;
    public int middle;
    public int end;
  }

  private final PageBox box;

  /**
   * Page width minus left and right margins; this is the length shared among the top and bottom
   * row boxes.
   */
  private final int innerWidth;

  /**
   * Page height minus top and bottom margins; this is the length shared among the left and right
   * column boxes.
   */
  private final int innerHeight;

  /**
   * The split fields are filled lazily by their getters and never reset, so they reflect the
   * margin boxes found when first requested.
   */
  private SpanSplit topRowSpans;

  private SpanSplit bottomRowSpans;

  private SpanSplit leftColumnSpans;

  private SpanSplit rightColumnSpans;

  public MarginBoxLayout(PageBox box) {
    this.box = box;
    innerWidth = box.getSizeWidth() - box.getMarginEdge().left.value - box.getMarginEdge().right.value;
    innerHeight = box.getSizeHeight() - box.getMarginEdge().top.value - box.getMarginEdge().bottom.value;
  }

  // anchor is a margin box identifier as passed to findMarginBox
  public Rectangle getBounds(int anchor) {
    // Coordinates are computed relative to the page size and then shifted by the page's
    // surrounding area on the left and top.
    return new Rectangle(getX(anchor) - box.getSurroundingAreaLeft(), getY(anchor) - box.getSurroundingAreaTop(),
            getWidth(anchor), getHeight(anchor));
  }

  /**
   * In rows 385 to 387 and 397 to 399, the start span sits at the left margin and the middle span
   * follows it. The end span ends at the right margin; for example, innerWidth 500, left margin 40
   * and end span 120 give x = 40 + 500 - 120 = 420.
   */
  private int getX(int anchor) {
    switch (anchor) {
    case 383:
    case 395:
      return 0;
    case 384:
    case 389:
    case 390:
    case 391:
    case 396:
      return 0;
    case 385:
    case 397:
      return box.getMarginEdge().left.value;
    case 386:
      return box.getMarginEdge().left.value + getTopRowSpans().start;
    case 387:
      return box.getMarginEdge().left.value + innerWidth - getTopRowSpans().end;
    case 388:
    case 392:
    case 393:
    case 394:
    case 400:
      return box.getSizeWidth() - box.getMarginEdge().right.value;
    case 398:
      return box.getMarginEdge().left.value + getBottomRowSpans().start;
    case 399:
      return box.getMarginEdge().left.value + innerWidth - getBottomRowSpans().end;
    case 452:
      return box.getSizeWidth();
    default:
      return 0;
    }
  }

  /**
   * Codes 390, 391, 393 and 394 mirror getX along the columns: they offset from the top margin by
   * the start span, or end the end span at the bottom margin. Other codes use 0, the top margin or
   * the bottom margin line.
   */
  private int getY(int anchor) {
    switch (anchor) {
    case 383:
    case 384:
    case 385:
    case 386:
    case 387:
    case 388:
    case 452:
      return 0;
    case 389:
    case 392:
      return box.getMarginEdge().top.value;
    case 390:
      return box.getMarginEdge().top.value + getLeftColumnSpans().start;
    case 391:
      return box.getMarginEdge().top.value + innerHeight - getLeftColumnSpans().end;
    case 393:
      return box.getMarginEdge().top.value + getRightColumnSpans().start;
    case 394:
      return box.getMarginEdge().top.value + innerHeight - getRightColumnSpans().end;
    case 395:
    case 396:
    case 397:
    case 398:
    case 399:
    case 400:
      return box.getSizeHeight() - box.getMarginEdge().bottom.value;
    default:
      return 0;
    }
  }

  /**
   * Codes 385 to 387 and 397 to 399 take width from the row splits; other listed codes use the
   * page box width or a side margin, and unlisted codes give 0.
   */
  private int getWidth(int anchor) {
    switch (anchor) {
    case 383:
    case 395:
      return box.getBoxSize().width;
    case 384:
    case 389:
    case 390:
    case 391:
    case 396:
      return box.getMarginEdge().left.value;
    case 385:
      return getTopRowSpans().start;
    case 386:
      return getTopRowSpans().middle;
    case 387:
      return getTopRowSpans().end;
    case 388:
    case 392:
    case 393:
    case 394:
    case 400:
      return box.getMarginEdge().right.value;
    case 397:
      return getBottomRowSpans().start;
    case 398:
      return getBottomRowSpans().middle;
    case 399:
      return getBottomRowSpans().end;
    default:
      return 0;
    }
  }

  /**
   * Codes 389 to 394 take height from the column splits; other listed codes use the top or bottom
   * margin, and code 452 uses the margin rectangle's height.
   */
  private int getHeight(int anchor) {
    switch (anchor) {
    case 383:
    case 384:
    case 385:
    case 386:
    case 387:
    case 388:
      return box.getMarginEdge().top.value;
    case 389:
      return getLeftColumnSpans().start;
    case 390:
      return getLeftColumnSpans().middle;
    case 391:
      return getLeftColumnSpans().end;
    case 392:
      return getRightColumnSpans().start;
    case 393:
      return getRightColumnSpans().middle;
    case 394:
      return getRightColumnSpans().end;
    case 395:
    case 396:
    case 397:
    case 398:
    case 399:
    case 400:
      return box.getMarginEdge().bottom.value;
    case 452:
      return box.getMarginRectangle().height;
    default:
      return 0;
    }
  }

  private SpanSplit getTopRowSpans() {
    if (topRowSpans == null) {
      topRowSpans = computeSpans(box.findMarginBox((short) 385), box.findMarginBox((short) 386),
              box.findMarginBox((short) 387), innerWidth);
    }
    return topRowSpans;
  }

  private SpanSplit getBottomRowSpans() {
    if (bottomRowSpans == null) {
      bottomRowSpans = computeSpans(box.findMarginBox((short) 397), box.findMarginBox((short) 398),
              box.findMarginBox((short) 399), innerWidth);
    }
    return bottomRowSpans;
  }

  private SpanSplit getLeftColumnSpans() {
    if (leftColumnSpans == null) {
      leftColumnSpans = computeSpansWithSize(box.findMarginBox((short) 389),
              box.findMarginBox((short) 390), box.findMarginBox((short) 391), box.getMarginEdge().left.value,
              innerHeight);
    }
    return leftColumnSpans;
  }

  private SpanSplit getRightColumnSpans() {
    if (rightColumnSpans == null) {
      rightColumnSpans = computeSpansWithSize(box.findMarginBox((short) 392),
              box.findMarginBox((short) 393), box.findMarginBox((short) 394),
              box.getMarginEdge().right.value, innerHeight);
    }
    return rightColumnSpans;
  }

  /**
   * Only start present takes the whole size, and start with end but no middle halves it (size 101
   * gives 50 and 51). Only middle or only end takes the whole size, and no boxes leave every span
   * 0. Every path into computeSpansInto has a middle box, which computeSpanWidths reads.
   */
  private SpanSplit computeSpans(MarginTypeBox startBox, MarginTypeBox middleBox, MarginTypeBox endBox, int size) {
    SpanSplit result = new SpanSplit();
    if (startBox != null) {
      if ((middleBox != null) && (endBox != null)) {
        computeSpansInto(startBox, middleBox, endBox, size, result);
      } else if (middleBox != null) {
        computeSpansInto(startBox, middleBox, endBox, size, result);
      } else if (endBox != null) {
        result.start = size / 2;
        result.end = size - result.start;
      } else {
        result.start = size;
      }
    } else {
      if (middleBox != null) {
        if (endBox != null) {
          computeSpansInto(startBox, middleBox, endBox, size, result);
        } else {
          result.middle = size;
        }
      } else {
        if (endBox != null) {
          result.end = size;
        }
      }
    }
    return result;
  }

  private void computeSpansInto(MarginTypeBox startBox, MarginTypeBox middleBox, MarginTypeBox endBox, int size,
          SpanSplit result) {
    computeSpanWidths(startBox, middleBox, endBox, getMaxWidth(startBox, size), getMaxWidth(middleBox, size),
            getMaxWidth(endBox, size), size, result);
  }

  /**
   * A missing box counts as width 0.
   */
  private int getMaxWidth(MarginTypeBox box, int size) {
    if (box != null) {
      return box.computeMaxWidth(size);
    }
    return 0;
  }

  /**
   * Same case analysis as computeSpans, but measurements are heights laid out at startSize, the
   * margin's width.
   */
  private SpanSplit computeSpansWithSize(MarginTypeBox startBox, MarginTypeBox middleBox, MarginTypeBox endBox,
          int startSize, int size) {
    SpanSplit result = new SpanSplit();
    if (startBox != null) {
      if ((middleBox != null) && (endBox != null)) {
        computeSpansWithSizeInto(startBox, middleBox, endBox, startSize, size, result);
      } else if (middleBox != null) {
        computeSpansWithSizeInto(startBox, middleBox, endBox, startSize, size, result);
      } else if (endBox != null) {
        result.start = size / 2;
        result.end = size - result.start;
      } else {
        result.start = size;
      }
    } else {
      if (middleBox != null) {
        if (endBox != null) {
          computeSpansWithSizeInto(startBox, middleBox, endBox, startSize, size, result);
        } else {
          result.middle = size;
        }
      } else {
        if (endBox != null) {
          result.end = size;
        }
      }
    }
    return result;
  }

  private void computeSpansWithSizeInto(MarginTypeBox startBox, MarginTypeBox middleBox, MarginTypeBox endBox,
          int startSize, int size, SpanSplit result) {
    computeSpanWidths(startBox, middleBox, endBox, getComputedHeight(startBox, startSize),
            getComputedHeight(middleBox, startSize), getComputedHeight(endBox, startSize), size, result);
  }

  /**
   * Lays the box out at the given width before reading its height, so the box's layout changes as
   * a side effect; a missing box counts as 0.
   */
  private int getComputedHeight(MarginTypeBox box, int size) {
    if (box != null) {
      box.getViewRoot().getCSSLayouter().layout(box, size);
      return box.getHeight();
    }
    return 0;
  }

  /**
   * An auto middle gets size times its measure divided by its measure plus twice the larger side
   * measure, rounded up; any other middle keeps its measure. The sides split the rest equally,
   * with any odd unit going to the end. Example: size 600, middle 200, start 50, end 100 gives 200
   * * 600 / 400 = 300, so start 150 and end 150.
   */
  private void computeSpanWidths(MarginTypeBox startBox, MarginTypeBox middleBox, MarginTypeBox endBox, int startWidth,
          int middleWidth, int endWidth, int size, SpanSplit result) {

    if (middleBox.getWidthComputedValue().isAuto()) {
      result.middle = (int) Math.ceil(middleWidth * (size / (float) (middleWidth + Math.max(startWidth, endWidth) * 2)));
    } else {
      result.middle = middleWidth;
    }
    result.start = (size - result.middle) / 2;
    result.end = size - result.middle - result.start;
  }
}
